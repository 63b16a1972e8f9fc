/*
 * Binds one service item, a JSONObject, into a list row. Each optional part (call button and
 * contact, location button, description, distance) is shown or hidden depending on whether its key
 * has a value, and it is reset in the other branch so recycled rows do not keep old values. The
 * call button asks for confirmation before MainActivity places the call. The location button opens
 * the item's coordinates in a map.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDisplayRecyclerViewHolder extends AMTRecyclerViewHolder {
    @AnnView
    public TextView lblTitle;
    @AnnView
    public RatingBar rtbRate;
    @AnnView
    public TextView lblCity;
    @AnnView
    public TextView lblDescription;
    @AnnView
    public ImageButton imvCall;
    @AnnView
    public ImageButton imvLocation;
    @AnnView
    public TextView lblContact;
    @AnnView
    public TextView lblDistance;
    JSONObject item;
    MainActivity activity;
    View itemView;

    public ServiceDisplayRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter Adapter) {
        super(itemView, Adapter);
        this.itemView=itemView;
        // The row view's context must be a MainActivity, or construction fails with a
        // ClassCastException.
        activity = (MainActivity) itemView.getContext();
        AmtIni.initializeComponents(itemView, this);
    }


    @Override
    protected void onBinding() {
        try {
            // Stored in a field that the click listeners read when tapped, so a tap acts on the
            // item of the latest binding, not the one bound when the listener was made.
            this.item = (JSONObject) currentItem;


            if(AmtExt.isNotNullOrEmpty(item,"ITM_CONTACT")) {
                imvCall.setVisibility(View.VISIBLE);

                imvCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The number is read again at tap time, and the call goes ahead only
                            // when the dialog was dismissed with isConfirm set.
                            final String phoneNo = item.getString("ITM_CONTACT");
                            final ConfirmationDialog lDialog = new ConfirmationDialog(activity, activity.getString(R.string.do_want_to_make_call) + ": " + phoneNo);
                            lDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (lDialog.isConfirm) {
                                        activity.makeCall(phoneNo);
                                    }
                                }
                            });
                            lDialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                lblContact.setText(item.getString("ITM_CONTACT"));
                lblContact.setVisibility(View.VISIBLE);
            }else{
                lblContact.setText(null);
                imvCall.setVisibility(View.GONE);
                lblContact.setVisibility(View.GONE);
            }

            if(AmtExt.isNotNullOrEmpty(item,"ITM_LATITUDE")) {
                imvLocation.setVisibility(View.VISIBLE);
                imvLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }else{
                imvLocation.setVisibility(View.GONE);
            }

            // One try block covers the whole binding, so a missing ITM_TITLE throws here and the
            // rate, description, city and distance steps are skipped for this row.
            this.lblTitle.setText(item.getString("ITM_TITLE"));

            if(AmtExt.isNotNullOrEmpty(item,"ITM_RATE")) {
                // Read with its fraction, so a rate of 4.5 shows four and a half stars.
                this.rtbRate.setRating((float) item.getDouble("ITM_RATE"));
            }else{
                this.rtbRate.setRating(0);
            }

            if(AmtExt.isNotNullOrEmpty(item,"ITM_DESCRIPTION")){
                lblDescription.setText(item.getString("ITM_DESCRIPTION"));
                lblDescription.setVisibility(View.VISIBLE);
            }else{
                lblDescription.setVisibility(View.GONE);
            }
            lblCity.setText(AmtExt.getString(item,"LOC_NAME_AR"));

            // Only a distance above zero is shown, using the raw ITM_DISTANCE text followed by a
            // fixed unit; for 3.2 the label reads the distance string, then 3.2, then the unit.
            if(AmtExt.getDouble(item,"ITM_DISTANCE")>0) {
                lblDistance.setText(activity.getString(R.string.distance) + " " + item.getString("ITM_DISTANCE") + " كلم ");
                lblDistance.setVisibility(View.VISIBLE);
            }else{
                lblDistance.setVisibility(View.GONE);
                lblDistance.setText(null);
            }


            // Replaces the empty listener set above, so the location button's tap ends up opening
            // the map with ITM_LATITUDE, ITM_LONGITUDE and ITM_TITLE.
            imvLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AmtExt.openGoogleMaps(activity, item.getDouble("ITM_LATITUDE"), item.getDouble("ITM_LONGITUDE"), item.getString("ITM_TITLE"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }
}
