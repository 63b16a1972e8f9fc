/*
 * Binds one JSON item row to labels for title, rating, price, date, location and category, plus a
 * thumbnail button. If the item's small photo is the text "null", retrievePhotos posts the item id
 * to "getItemSmallPhoto" and shows a progress bar. The reply is written back into the bound JSON
 * object, and setBtnImage then redraws the thumbnail. setBtnImage reads only the bound item's
 * ITM_SMALL_PHOTO, so that JSON object carries the photo from one bind to the next.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDisplayRecyclerViewHolder extends AMTRecyclerViewHolder {

    View itemView;
    @AnnView
    public TextView lblInsertionDate;
    @AnnView
    public TextView lblPrice;
    @AnnView
    public TextView lblTitle;
    @AnnView
    public RatingBar rtbRate;
    @AnnView
    public TextView lblLocation;
    @AnnView
    public TextView lblCategory;
    @AnnView
    public ImageView btnImage;
    @AnnView
    public ProgressBar progressBar;
    MainActivity activity;

    public ItemDisplayRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter adapter) {
        super(itemView, adapter);
        this.itemView = itemView;
        // The cast requires the row's context to be a MainActivity; any other context throws
        // ClassCastException here.
        activity = (MainActivity) itemView.getContext();
        // progressBar and btnImage are used just after this call, so it must have filled the
        // @AnnView fields from itemView.
        AmtIni.initializeComponents(itemView, this);
        // Both start hidden until onBinding decides whether to fetch or to show a stored photo.
        progressBar.setVisibility(View.GONE);
        btnImage.setVisibility(View.GONE);
    }

    /**
     * Holds the row from the latest bind; the asynchronous reply in retrievePhotos compares its id
     * with this field.
     */
    JSONObject item;

    @Override
    protected void onBinding() {
        try {
            // currentItem must be a JSONObject. A missing key lands in the outer catch, which
            // still shows any stored photo and hides the progress bar.
            item = (JSONObject) currentItem;
            lblTitle.setText(item.getString("ITM_TITLE"));
            // A missing or non-numeric rating is swallowed here, so the remaining fields are still
            // filled.
            try {
                if (AmtExt.isNotNullOrEmpty(item, "ITM_RATE"))
                    rtbRate.setRating((float) item.getDouble("ITM_RATE"));
            } catch (Exception e) {

            }
            // The currency is appended to the raw text, e.g. "1500" becomes "1500 SDG".
            lblPrice.setText(item.getString("ITM_PRICE") + " SDG");
            lblInsertionDate.setText(MainActivity.getFormattedDate(context, item.getString("ITM_INSERTION_DATE")));
            lblLocation.setText(activity.getString(R.string.location) + item.getString("LOC_NAME_AR"));
            lblCategory.setText(activity.getString(R.string.category) + item.getString("CAT_NAME_AR"));

            // org.json's getString returns "null" for a JSON null value, so only a row whose photo
            // is JSON null triggers a fetch. A row without the key, or one holding photo text,
            // goes to the else branch.
            if (item.has("ITM_SMALL_PHOTO") && item.getString("ITM_SMALL_PHOTO").equals("null")) {
                retrievePhotos();
            } else {
                progressBar.setVisibility(View.GONE);
                setBtnImage();
            }

        } catch (Exception ex) {
            setBtnImage();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void retrievePhotos() throws JSONException {
        progressBar.setVisibility(View.VISIBLE);
        btnImage.setVisibility(View.GONE);
        JSONObject jObject = new JSONObject();
        jObject.put("ITM_ID", item.getLong("ITM_ID"));
        // Captures the item bound when the request is sent, because the item field may point at
        // another row by the time the reply arrives.
        final JSONObject requestedItem = item;
        AmtHttpResponse response = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject firstRow = AmtExt.getFirstJsonObject(msg);
                        try {
                            // The holder may have been rebound while the request was pending. The
                            // ITM_ID check compares the reply with the item bound now, and a reply
                            // for another item leaves the bound one as it is. A reply without a
                            // picture marks the item asked for: putting null removes the key, so
                            // a later bind takes the non-fetch branch.
                            if (firstRow == null || !firstRow.has("ITM_ID"))
                                requestedItem.put("ITM_SMALL_PHOTO", null);
                            else if (firstRow.getLong("ITM_ID") == item.getLong("ITM_ID"))
                                setPhoto(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after every reply, even a dropped one, and redraws from whatever
                        // item is bound now.
                        setBtnImage();
                        progressBar.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onResponseFailed(String error) {
                // On failure ITM_SMALL_PHOTO stays "null", so the next bind of this item asks
                // again.
                progressBar.setVisibility(View.GONE);
            }
        });
        response.sendPostRequest("getItemSmallPhoto", jObject);
    }


    /**
     * Writes into the item bound now: ITM_SMALL_PHOTO from the first row's ICP_PHOTO, and the
     * whole reply as ITEM_PICTURES.
     */
    private void setPhoto(String msg) {
        if (AmtExt.isNotNullOrEmpty(msg)) {
            JSONObject jPhoto = AmtExt.getFirstJsonObject(msg);
            try {
                ((JSONObject) currentItem).put("ITM_SMALL_PHOTO", jPhoto.getString("ICP_PHOTO"));
                ((JSONObject) currentItem).put("ITEM_PICTURES", msg);
            } catch (JSONException e) {
                // If the first row has no ICP_PHOTO, the key is removed, so later binds do not
                // fetch again.
                try {
                    ((JSONObject) currentItem).put("ITM_SMALL_PHOTO", null);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private void setBtnImage() {
        // Clears the previous bitmap first, so a recycled row does not show another item's
        // picture.
        btnImage.setImageBitmap(null);
        try {
            String imageString = (((JSONObject) currentItem)).getString("ITM_SMALL_PHOTO");
            // The text "null" counts as no photo, just like an empty string. If the key is
            // missing, getString throws and the image stays cleared.
            if (AmtExt.isNotNullOrEmpty(imageString) && !imageString.equals("null")) {
                Bitmap bitmap = AmtExt.getBitmapFromString((((JSONObject) currentItem)).getString("ITM_SMALL_PHOTO"));
                btnImage.setImageBitmap(bitmap);
                btnImage.setVisibility(View.VISIBLE);
            } else {
                btnImage.setImageDrawable(null);
            }
            btnImage.invalidate();
        } catch (Exception ex) {
        }

    }

}
