/*
 * Collects a new customer's name, email, mobile number and password, stores them through
 * TBL_CUSTOMERS and starts registration. After a successful registration it runs mobile
 * verification, then switches MainActivity to onFinishFragment, or to OptionsFragment when that is
 * null. The Register button stays disabled until name, mobile and password are filled and the
 * agreement box is checked. The text watchers and the checkbox listener re-check this on every
 * change. The mobile field is filled in from the device's line number once READ_PHONE_STATE is
 * held, either during view creation or when the permission result arrives.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Interfaces.IVerificationMobileNo;
import ae.pelnomex.maringan.Interfaces.OnRegistrationComplete;
import ae.pelnomex.maringan.R;
import ae.pelnomex.maringan.VerifyMobileNo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class RegisterFragment extends AmtBaseFragment implements TextWatcher,
        TextView.OnEditorActionListener {
    @AnnView
    public EditText txbFullName;
    @AnnView
    public EditText txbEmail;
    @AnnView
    public EditText txbMobileNo;
    @AnnView
    public EditText txbPassword;
    @AnnView
    public Button btnRegister;
    @AnnView
    public Button btnShow;
    @AnnView
    public CheckBox chbAgreement;

    /**
     * Destination after verification; null selects OptionsFragment. It is also handed to
     * LoginFragment on back, so the login path keeps the same destination.
     */
    public Fragment onFinishFragment;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // The view is built whether or not this permission is granted. Request code 4885 has no
        // branch in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECEIVE_SMS}, 4885);
        }
        // The @AnnView fields are used right after this call, so it has to come before any
        // listener is attached.
        AmtIni.initializeComponents(view, this);

        // Created anew with each view. register() shows it and hands it to registerCustomer, which
        // is the only place here that could dismiss it.
        dialog = new ProgressbarDialog(getActivity());
        chbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRegisterButtonEnabled();
            }
        });

        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label decides the mode. On the "show" label, plain TYPE_CLASS_TEXT
                // reveals the password and the label flips to "hide". Otherwise the password
                // variation masks it again.
                if (btnShow.getText().equals(getActivity().getResources().
                        getString(R.string.show))) {
                    btnShow.setText(getActivity().getResources().getString(R.string.hide));
                    txbPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    btnShow.setText(getActivity().getResources().getString(R.string.show));
                    txbPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // The password starts masked so the initial state matches the "show" branch of the toggle.
        txbPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        // All four fields share this fragment as watcher, so any keystroke runs
        // setRegisterButtonEnabled through onTextChanged.
        txbPassword.addTextChangedListener(this);
        txbEmail.addTextChangedListener(this);
        txbFullName.addTextChangedListener(this);
        txbMobileNo.addTextChangedListener(this);
        txbMobileNo.setOnEditorActionListener(this);
        // Request code 4881 is matched in onRequestPermissionsResult, which fills the field once
        // the grant arrives. If the permission is already held, the field is filled now.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, 4881);
        } else {
            TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            txbMobileNo.setText(tMgr.getLine1Number());
        }
        return view;
    }
    ProgressbarDialog dialog;
    /**
     * The four values are written to TBL_CUSTOMERS before registerCustomer runs, and the password
     * is stored as the AmtExt.md5 of the typed text. On success, the mobile number passed to
     * verification is read back from TBL_CUSTOMERS rather than from the field.
     */
    private void register() {
        dialog.show();
        TBL_CUSTOMERS.setCST_EMAIL(getActivity(), txbEmail.getText().toString());
        TBL_CUSTOMERS.setCST_NAME(getActivity(), txbFullName.getText().toString());
        TBL_CUSTOMERS.setCST_PASSWORD(getActivity(), AmtExt.md5(txbPassword.getText().toString()));
        TBL_CUSTOMERS.setCST_MOBILE(getActivity(), txbMobileNo.getText().toString());
        TBL_CUSTOMERS.registerCustomer(getActivity(), dialog, new OnRegistrationComplete() {
            @Override
            public void onRegistrationSuccessful() {
                new VerifyMobileNo(((MainActivity) getActivity()), TBL_CUSTOMERS.getCST_MOBILE(getContext()), false, new IVerificationMobileNo() {
                    @Override
                    public void OnFinishVerificationMobileNo(boolean isVerified) {
                        // isVerified is not consulted, so the same navigation happens whether or
                        // not the number was verified.
                        if (onFinishFragment != null) {
                            ((MainActivity) getActivity()).initializeFragment(onFinishFragment);
                        } else
                            ((MainActivity) getActivity()).initializeFragment(OptionsFragment.class);
                    }
                }).verify();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The length check covers an empty grantResults array, which is possible when the request
        // is interrupted. The lint suppression covers getLine1Number, whose permission is
        // confirmed here by the grant result instead of by checkSelfPermission.
        if (requestCode == 4881)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                txbMobileNo.setText(tMgr.getLine1Number());
            }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setRegisterButtonEnabled();
    }

    /**
     * Email is not part of the check. For example, name "A", mobile "050" and an empty password
     * give false. Typing a password and ticking the box gives true.
     */
    private void setRegisterButtonEnabled() {
        btnRegister.setEnabled(AmtExt.isNotNullOrEmpty(txbFullName,
                txbMobileNo, txbPassword) && chbAgreement.isChecked());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the mobile field registers only when the button is enabled, so the keyboard
        // follows the same rule as the button. Returning false leaves the action unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (btnRegister.isEnabled()) {
                register();
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        if (getActivity() instanceof MainActivity) {
            // Passes onFinishFragment on so that logging in afterwards can still reach the same
            // destination.
            LoginFragment fragment = LoginFragment.create(onFinishFragment);
            ((MainActivity) getActivity()).initializeFragment(fragment);
        }
    }
}
