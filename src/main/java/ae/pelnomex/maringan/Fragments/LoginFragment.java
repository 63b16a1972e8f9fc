/*
 * Shows an email and password login form and signs the customer in through one of two paths. The
 * typed email and a hashed password are posted to "login" through AmtHttpResponse, and the reply
 * goes to TBL_CUSTOMERS.registerCompleted. A Google sign-in result arriving in onActivityResult
 * has its account fields stored and is passed to TBL_CUSTOMERS.registerCustomer. On success both
 * paths call onSuccessfulLogin, which navigates to the destination set by whichever create factory
 * built the fragment. The login button stays enabled only while both fields hold text, and the
 * keyboard Done action triggers the same login.
 */
package ae.pelnomex.maringan.Fragments;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtIni;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.AmtExtensions.annotation.AnnView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.AmtHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ProgressbarDialog;
import ae.pelnomex.maringan.Interfaces.OnRegistrationComplete;
import ae.pelnomex.maringan.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends AmtBaseFragment implements TextWatcher, TextView.OnEditorActionListener {
    private String pictureUri;

    @AnnView
    public EditText txbEmail;
    @AnnView
    public EditText txbPassword;
    @AnnView
    public Button btnLogin;
    @AnnView
    public Button btnRegister;
    @AnnView
    public Button btnShow;

    /**
     * Created in onCreateView and shown by login(). The Google path hands it to registerCustomer.
     */
    ProgressbarDialog dialog;
    /**
     * At most one of the two destinations is set by the factories; when both are null,
     * onSuccessfulLogin falls back to OptionsFragment.
     */
    public Fragment onFinishFragment;
    private Class<? extends Activity> onFinishActivity;
    /**
     * Only activity results carrying this request code are read as Google sign-in results.
     */
    public static final int REQ_CODE = 9001;

    /**
     * Sets only the fragment destination, which onSuccessfulLogin then takes ahead of an activity
     * destination.
     */
    public static synchronized LoginFragment create(Fragment onFinishFragment) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.onFinishFragment = onFinishFragment;
        return loginFragment;
    }

    /**
     * Sets only the activity destination, so a successful login starts this activity instead of
     * swapping fragments.
     */
    public static synchronized LoginFragment create(Class<? extends Activity> onFinishActivity) {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.onFinishActivity = onFinishActivity;
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        dialog = new ProgressbarDialog(getActivity());
        AmtIni.initializeComponents(v, this);

        // Prefills the email stored for the customer, which login() also writes.
        txbEmail.setText(TBL_CUSTOMERS.getCST_EMAIL(getActivity()));
        // Starts disabled even when the email is prefilled, because the text listeners are
        // attached only later and onTextChanged does not run for the setText above.
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the host is MainActivity; any other host throws ClassCastException here.
                MainActivity activity = (MainActivity) getActivity();
                activity.initializeFragment(RegisterFragment.class);
            }
        });
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label holds the toggle state: while it reads "show", the field
                // switches to plain text so the password is visible, and otherwise the password
                // variation is restored.
                if (btnShow.getText().equals(getActivity().getResources().getString(R.string.show))) {
                    btnShow.setText(getActivity().getResources().getString(R.string.hide));
                    txbPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    btnShow.setText(getActivity().getResources().getString(R.string.show));
                    txbPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        txbPassword.addTextChangedListener(this);
        txbEmail.addTextChangedListener(this);
        txbPassword.setOnEditorActionListener(this);

        return v;
    }

    /**
     * Precedence is onFinishFragment, then onFinishActivity, then OptionsFragment as the default.
     */
    private void onSuccessfulLogin() {
        if (onFinishFragment != null) {
            ((MainActivity) getActivity()).initializeFragment(onFinishFragment);
        } else if (onFinishActivity != null) {
            // Starts the target activity on top of the current one; the current activity is not
            // finished here.
            Intent i = new Intent(getActivity(), onFinishActivity);
            getActivity().startActivity(i);
        } else {
            ((MainActivity) getActivity()).initializeFragment(OptionsFragment.class);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE) {
            // A failed or cancelled sign-in gives a result whose isSuccess() is false, which leads
            // to the registration screen below.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount googleAccount = result.getSignInAccount();
                TBL_CUSTOMERS.setCST_GOOGLE_ID(getActivity(), googleAccount.getId());
                TBL_CUSTOMERS.setCST_NAME(getActivity(), googleAccount.getDisplayName());
                TBL_CUSTOMERS.setCST_EMAIL(getActivity(), googleAccount.getEmail());
                // Reset first so a photo from an earlier account does not linger when this account
                // has none.
                pictureUri = null;
                if (googleAccount.getPhotoUrl() != null) {
                    pictureUri = googleAccount.getPhotoUrl().toString();
                }

                // The customer fields set just above are in place before registration runs. Only
                // the success callback leads onward.
                TBL_CUSTOMERS.registerCustomer(getActivity(), dialog, new OnRegistrationComplete() {
                    @Override
                    public void onRegistrationSuccessful() {
                        onSuccessfulLogin();
                    }
                });

            }
            else {
                // When sign-in is not successful, the user is sent to RegisterFragment instead of
                // staying on the login screen.
                MainActivity activity = (MainActivity) getActivity();
                activity.initializeFragment(RegisterFragment.class);
            }
        }
    }

    /**
     * Shows the progress dialog before the asynchronous request. Both response callbacks dismiss
     * it.
     */
    private void login() {
        dialog.show();
        JSONObject mainObject = new JSONObject();
        // Kept for the screens that read it (a refused login clears it again).
        TBL_CUSTOMERS.setCST_EMAIL(getActivity(), txbEmail.getText().toString());
        try {
            mainObject.put("CST_EMAIL", txbEmail.getText().toString());
            // The password is sent as its AmtExt.md5 digest, not as the typed text.
            mainObject.put("CST_PASSWORD", AmtExt.md5(txbPassword.getText().toString()));
            // Both social ids are sent as 0 on this email and password path.
            mainObject.put("CST_GOOGLE_ID",0);
            mainObject.put("CST_FACEBOOK_ID",0);
            SharedPreferences sh = getActivity().getApplicationContext().getSharedPreferences(getActivity().getString(R.string.FCM_PREF), Context.MODE_PRIVATE);
            // Reads the messaging token from private preferences. It defaults to an empty string
            // when none has been stored.
            String token = sh.getString(getActivity().getString(R.string.FCM_TOKEN), "");
            mainObject.put("Token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        new AmtHttpResponse(new IUrlHttpResponse() {
            @Override
            public void onResponseCompleted(String msg) {
                try {
                    // The raw reply and MainActivity's own dialog go to registerCompleted. Any
                    // exception is printed, and this fragment's dialog is still dismissed
                    // afterwards.
                    TBL_CUSTOMERS.registerCompleted(msg, getActivity(), ((MainActivity) getActivity()).dialog, new OnRegistrationComplete() {
                        @Override
                        public void onRegistrationSuccessful() {
                            onSuccessfulLogin();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

            @Override
            public void onResponseFailed(String msg) {
                // On failure the dialog closes and the user stays on the form with the entered
                // values intact.
                dialog.dismiss();
            }
        }).sendPostRequest("login", mainObject.toString());
    }

    /**
     * Empty body: back presses routed to this fragment take no action.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Re-evaluated on every change in either field, so clearing either one disables login
        // again.
        btnLogin.setEnabled(AmtExt.isNotNullOrEmpty(txbEmail, txbPassword));
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done submits only when the button is enabled. Returning false leaves the editor's
        // default Done handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnLogin.isEnabled()) {
            login();
        }
        return false;
    }

    class RetrievePicture extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }
}
