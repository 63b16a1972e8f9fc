/*
 * Lets the signed-in customer view and edit their profile. onCreateView binds the annotated views,
 * fills the fields from the local customer table, asks for permissions, and then calls
 * initializeData. initializeData fetches getMyProfile and overwrites the fields and jsonProfile
 * with the server's values. A new photo comes from TakePhotoDialog through a camera or gallery
 * intent and returns in onActivityResult as imageBitmap. Save writes the form to the local table,
 * sends jsonProfile through editCustomer, and returns to the options list on success; it stays
 * enabled only while mobile and name are filled.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.RoundedImageView;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.TakePhotoDialog;
import ae.pelnomex.maringan.Interfaces.IVerificationMobileNo;
import ae.pelnomex.maringan.Interfaces.OnRegistrationComplete;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.VerifyMobileNo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements TextWatcher,TextView.OnEditorActionListener {
    /**
     * This request code and SELECT_IMAGE tell onActivityResult whether a camera result or a
     * gallery result has arrived.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int SELECT_IMAGE = 2;
    @AnnView
    public ImageButton btnBack;
    @AnnView
    public Spinner spinnerGender;
    @AnnView
    public Button btnSave;
    @AnnView
    public Button btnConfirm;
    @AnnView
    public Button btnUpdateImage;
    @AnnView
    public EditText txbEmail;
    @AnnView
    public EditText txbMobileNo;
    @AnnView
    public EditText txbName;
    @AnnView
    public CheckBox chbNewsletter;
    @AnnView
    public CheckBox chbHideMyName;
    @AnnView
    public CheckBox chbOffers;
    /**
     * Holds the photo chosen in this session. While it is null, Save neither sends nor stores a
     * photo, so the stored one is kept.
     */
    Bitmap imageBitmap;
    @AnnView
    public RoundedImageView imagePhoto;
    /**
     * The payload for Save. Server fields that the form does not show pass back unchanged, because
     * Save only overwrites the keys it knows.
     */
    JSONObject jsonProfile = new JSONObject();

    public ProfileFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Every listener and setter below uses the @AnnView fields, so this binding has to happen
        // first.
        AmtIni.initializeComponents(view, this);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).initializeFragment(OptionsFragment.class);
            }
        });

        // Request 3885 has no branch in onRequestPermissionsResult, so granting it starts nothing
        // in this fragment.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    3885);

        }
btnUpdateImage.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {

        // Both camera and storage must already be granted to open the picker. Otherwise both are
        // requested together, and getPhoto runs from the 3882 result.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ProfileFragment.this.getActivity(),
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    3882);

        } else {
            getPhoto();
        }


    }
});
        ((MainActivity) getActivity()).dialog.show();

        txbName.setText(TBL_CUSTOMERS.getCST_NAME(getActivity()));
        txbEmail.setText(TBL_CUSTOMERS.getCST_EMAIL(getActivity()));
        txbMobileNo.setText(TBL_CUSTOMERS.getCST_MOBILE(getContext()));
        // The stored photo string is decoded here; a null bitmap keeps the layout's default image.
        Bitmap bitmap = AmtExt.getBitmapFromString(TBL_CUSTOMERS.getCST_PHOTO(getContext()));
        if (bitmap != null) {
            imagePhoto.setImageBitmap(bitmap);

        }
        // Watchers are attached after the local values are filled, so those first setText calls do
        // not run checkBtnSaveEnabled. The server values set later in initializeData do run it.
        txbMobileNo.addTextChangedListener(this);
        txbEmail.addTextChangedListener(this);
        txbName.addTextChangedListener(this);


        // updatePhoneNo runs at once only when phone state is already granted; otherwise it waits
        // for the 3881 result.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    3881);
        }else{

            updatePhoneNo();
        }


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                btnSave_OnClick();


            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mobileNo = txbMobileNo.getText().toString();
                // The number is read at the moment of the tap, so it is the edited value and not
                // the loaded one.
                new VerifyMobileNo((MainActivity) getActivity(), mobileNo, true, new IVerificationMobileNo() {
                    @Override
                    public void OnFinishVerificationMobileNo(boolean result) {
                        // A verified number disables the confirm button, as the load step does.
                        btnConfirm.setEnabled(!result);
                    }
                }).verify();


            }
        });


        // This is called last so that all watchers and listeners exist before the server values
        // arrive. Its callbacks dismiss the dialog shown above.
        initializeData();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3881 is the phone-state request and 3882 is the camera/storage request. The action runs
        // only when every permission asked for is granted.
        if (requestCode == 3881) {

            // A cancelled request gives an empty grantResults, which fails the length check, so
            // nothing runs.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updatePhoneNo();

            }
        } else if (requestCode == 3882) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                getPhoto();

            }
        }
    }

    private void btnSave_OnClick() {
        try {
            ((MainActivity) getActivity()).dialog.show();

            // The local table is updated before the server call and is not rolled back if that
            // call fails.
            TBL_CUSTOMERS.setCST_NAME(getActivity(), txbName.getText().toString());
            TBL_CUSTOMERS.setCST_EMAIL(getActivity(), txbEmail.getText().toString());
            TBL_CUSTOMERS.setCST_MOBILE(getActivity(), txbMobileNo.getText().toString());


            // jsonProfile is replaced by the getMyProfile response in initializeData. Until that
            // arrives it is empty, so only the form's values are saved.
            jsonProfile.put("CST_NAME", txbName.getText());
            jsonProfile.put("CST_EMAIL", txbEmail.getText());
            jsonProfile.put("CST_MOBILE", txbMobileNo.getText());
            // A new photo is stored locally as a string first, and that same stored string is then
            // sent.
            if (imageBitmap != null) {
                TBL_CUSTOMERS.setCST_PHOTO(getActivity(), AmtExt.getStringFromBitmap(imageBitmap));
                jsonProfile.put("CST_PHOTO", TBL_CUSTOMERS.getCST_PHOTO(getContext()));
            }
            // The selected item id is sent, while loading selects by position with setSelection.
            // The two agree when the adapter's ids equal positions.
            jsonProfile.put("CST_GENDER", spinnerGender.getSelectedItemId());


            if (chbNewsletter.isChecked())
                jsonProfile.put("CST_SEND_NEWS", 1);
            else
                jsonProfile.put("CST_SEND_NEWS", 0);

            if (chbOffers.isChecked())
                jsonProfile.put("CST_SEND_OFFERS", 1);
            else
                jsonProfile.put("CST_SEND_OFFERS", 0);

            // The hide checkbox is inverted: checked sends CST_SHOW_PHOTO 0, and unchecked sends
            // 1.
            if (!chbHideMyName.isChecked())
                jsonProfile.put("CST_SHOW_PHOTO", 1);
            else
                jsonProfile.put("CST_SHOW_PHOTO", 0);



            // editCustomer receives the dialog shown above, and only success navigates back to the
            // options list.
            TBL_CUSTOMERS.editCustomer(jsonProfile, ((MainActivity) getActivity()).dialog, new OnRegistrationComplete() {
                @Override
                public void onRegistrationSuccessful() {
                    ((MainActivity) getActivity()).initializeFragment(OptionsFragment.class);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initializeData() {

        final JSONObject cst = new JSONObject();
        try {
            // If this put fails, the request is still sent, with an empty object.
            cst.put("CST_ID", TBL_CUSTOMERS.getCST_ID(getActivity()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AmtHttpResponse amtHttpResponse = new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(final String msg) {

                // The fields are applied in order, so a missing or non-integer key throws and
                // skips every field after it. Fields set before the throw keep their new values.
                try {


                    jsonProfile = AmtExt.getFirstJsonObject(msg);
                    txbName.setText(jsonProfile.getString("CST_NAME"));
                    txbEmail.setText(jsonProfile.getString("CST_EMAIL"));
                    // A JSON null comes back from getString as the text "null". Such a null leaves
                    // the locally filled mobile number or photo in place.
                    if (!jsonProfile.getString("CST_MOBILE").equals("null")) {
                        txbMobileNo.setText(jsonProfile.getString("CST_MOBILE"));
                    }
                    if (!jsonProfile.getString("CST_PHOTO").equals("null")) {
                        imagePhoto.setImageBitmap(AmtExt.getBitmapFromString(jsonProfile.getString("CST_PHOTO")));
                    }
                    spinnerGender.setSelection(jsonProfile.getInt("CST_GENDER"));
                    // These checkboxes are only ever set to checked here, so an unchecked server
                    // value leaves the layout's default state.
                    if (jsonProfile.getInt("CST_SHOW_PHOTO") == 0)
                        chbHideMyName.setChecked(true);
                    if (jsonProfile.getInt("CST_SEND_NEWS") == 1)
                        chbNewsletter.setChecked(true);

                    if (jsonProfile.getInt("CST_SEND_OFFERS") == 1)
                        chbOffers.setChecked(true);

                    if (jsonProfile.getInt("CST_MOBILE_VERIFIED") == 1)
                        btnConfirm.setEnabled(false);
                } catch (Exception e) {
                    // An answer without a profile leaves an empty one, so Save still sends the form.
                    if (jsonProfile == null)
                        jsonProfile = new JSONObject();
                }
                // This is reached after both a full load and a failed parse, so the dialog always
                // closes once a reply arrives.
                MainActivity.mainActivity.dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String message) {
                MainActivity.mainActivity.dialog.dismiss();
            }
        });


        amtHttpResponse.sendPostRequest("getMyProfile", cst.toString());


    }

    private void getPhoto() {
        final TakePhotoDialog takePhotoDialog = new TakePhotoDialog(getActivity());
        takePhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The choice is read when the dialog closes. A result that is neither camera nor
                // gallery starts nothing.
                if (takePhotoDialog.result == TakePhotoDialog.dialogResult.camera) {

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If no app can take a picture, nothing is started and nothing is shown to the
                    // user.
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // The intent is started through the activity and not the fragment, using
                        // request code REQUEST_IMAGE_CAPTURE.
                        getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }

                } else if (takePhotoDialog.result == TakePhotoDialog.dialogResult.gallery) {

                    Intent intent = new Intent(Intent.ACTION_PICK);


                    String pictureDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                    Uri data = Uri.parse(pictureDirectoryPath);
                    intent.setDataAndType(data, "image/*");
                    getActivity().startActivityForResult(intent, SELECT_IMAGE);
                }


            }
        });

        takePhotoDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A capture intent without an output target returns only a small bitmap, in the "data"
        // extra.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == getActivity().RESULT_OK) {
            Bundle extras = data.getExtras();
            imageBitmap = (Bitmap) extras.get("data");
        } else if (requestCode == SELECT_IMAGE) {
            if (resultCode == getActivity().RESULT_OK) {
                if (data != null) {
                    try {
                        Uri selectedImageUri = data.getData();
                        InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImageUri);
                        // decodeStream returns null for data it cannot decode, which leaves
                        // imageBitmap null and skips the preview below.
                        imageBitmap = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // imageBitmap keeps its value from an earlier pick. A later cancelled result therefore
        // resizes and shows that earlier photo again.
        if (imageBitmap != null) {
            imageBitmap = AmtExt.getResizedBitmap(imageBitmap, 300);
            imagePhoto.setImageBitmap(imageBitmap);
            imagePhoto.setVisibility(View.VISIBLE);



            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            InputStream in = new ByteArrayInputStream(bos.toByteArray());

            Bitmap bitmap = BitmapFactory.decodeStream(in);

        }
        // The Save state is checked again after every result, whether or not a photo arrived.
        checkBtnSaveEnabled();


    }

    private void checkBtnSaveEnabled() {

        // Only mobile and name decide the Save state; email may be empty.
        boolean check = AmtExt.isNotNullOrEmpty(txbMobileNo, txbName);
        btnSave.setEnabled(check);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This runs on every edit of the three watched fields, so the Save state follows each
        // keystroke.
        checkBtnSaveEnabled();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


        return false;
    }

    public void updatePhoneNo() {
        try {
            // The field is filled only when the device reports a non-empty line number. Any
            // exception leaves the field as it was.
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(AmtExt.isNotNullOrEmpty(tMgr.getLine1Number()))
                txbMobileNo.setText(tMgr.getLine1Number());
        }catch (Exception e){
        }

    }
}
