/*
 * Runs the first step of an item-insertion flow. Creating the activity shows a progress dialog and
 * posts a request for base categories and locations. The parsed arrays go into public static
 * fields, which outlive any single instance. Dismissing the dialog places the location fragment in
 * the frame layout. Refresh repeats that load, and back, back-press and stop all ask for
 * confirmation before opening the main activity.
 */
package ae.pelnomex.maringan.Activities;

import ae.pelnomex.AmtExtensions.ActiveAndroid;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Fragments.InsertItemLocationFragment;
import ae.pelnomex.maringan.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertItemActivity extends AppCompatActivity implements View.OnClickListener {

    public static JSONArray categoriesList;
    public static JSONArray locationsList;
    public static JSONArray rootsCategoriesList;
    public static JSONObject selectedCategory;
    /**
     * Only ever appended to here and never cleared, so picks persist across instances of the
     * activity.
     */
    public static List<JSONObject> selectedCategories = new ArrayList<>();
    public static JSONObject mainLocation, subLocation;

    public static void addSelectedCategory(JSONObject cat) {
        selectedCategories.add(cat);
    }

    @AnnView
    public LinearLayout layoutHeader, layoutFooter;
    @AnnView
    public Button btnBackFrame, btnNextFrame, btnRefresh, btnStop;
    @AnnView
    public ImageButton btnBack;

    public ProgressbarDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveAndroid.initialize(this);
        setContentView(R.layout.activity_insert_item);
        // Listeners are attached to the annotated buttons just below, so this runs after
        // setContentView and before them.
        AmtIni.initializeComponents(this);
        // Must exist before initializeLocationFragment, which shows it and hangs the fragment load
        // on its dismissal.
        dialog = new ProgressbarDialog(this);
        initializeLocationFragment();
        // For any language other than Arabic, the arrow drawables are rotated; Arabic keeps them
        // as drawn.
        if (!getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            AmtExt.rotateButtonDrawable(btnBackFrame, getResources().getDrawable(R.drawable.left_arw));
            AmtExt.rotateButtonDrawable(btnBack, R.drawable.left_arw);
            AmtExt.rotateButtonDrawable(btnNextFrame, getResources().getDrawable(R.drawable.right_arw));
        }
        btnBack.setOnClickListener(this);
        btnBackFrame.setOnClickListener(this);
        btnNextFrame.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnStop.setOnClickListener(this);
    }

    private void initializeLocationFragment() {
        dialog.show();
        // Setting a new dismiss listener replaces the old one, so each refresh adds the fragment
        // again once loading ends, whether the request succeeded or failed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AmtExt.initializeFragment(InsertItemActivity.this, InsertItemLocationFragment.class, R.id.frameLayout);
            }
        });
        getLists();
    }

    @Override
    public void onClick(View v) {
        // btnBackFrame and btnNextFrame also send clicks here, but they fall to the default branch
        // and do nothing.
        switch (v.getId()) {
            case R.id.btnBack:
                btnBack_OnClick();
                break;
            case R.id.btnRefresh:
                initializeLocationFragment();
                break;
            case R.id.btnStop:
                btnBack_OnClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        btnBack_OnClick();
    }

    private void btnBack_OnClick() {
        ConfirmationDialog dialog = new ConfirmationDialog(this, R.string.are_you_sure_to_cancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The callback's parameter shadows the outer dialog. Closing it without confirming
                // leaves this activity open.
                if (((ConfirmationDialog) dialog).isConfirm) {
                    Intent intent = new Intent(InsertItemActivity.this, MainActivity.class);
                    // This activity is not finished, so it stays on the back stack under the main
                    // activity.
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards a granted result (the location request asks for two permissions). The fragment
        // in frameLayout must already exist.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first grant result is checked before forwarding.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public void getLists() {
        new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                if (AmtExt.isNotNullOrEmpty(msg)) {
                    try {
                        JSONObject dataSet = new JSONObject(msg);
                        // Each key holds JSON array text, not an array, so it is read as a string
                        // and parsed again. If Locations fails to parse, rootsCategoriesList is
                        // already replaced, while locationsList keeps its earlier value.
                        rootsCategoriesList = new JSONArray(dataSet.getString("Categories"));
                        locationsList = new JSONArray(dataSet.getString("Locations"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Dismissing on both success and failure triggers the fragment load, even when the
                // lists are still null or stale.
                dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String msg) {
                dialog.dismiss();
            }

        }).sendPostRequest("getNewItemBaseCategories");
    }

}
