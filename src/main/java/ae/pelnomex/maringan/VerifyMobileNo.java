/*
 * The constructor only stores the activity, number, callback and send flag. verify optionally
 * fires the code request, then opens the code dialog at once, without waiting for that request to
 * finish. When the dialog closes, a confirmed code is posted to verifyMobileNo together with the
 * number, and the callback is told the result.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Dialogs.MobileConfirmationDialog;
import ae.pelnomex.maringan.Interfaces.IVerificationMobileNo;

import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a mobile number: asks the server to send a code to it (unless the server has already
 * sent one, as on registering), asks for the code in MobileConfirmationDialog and lets the server
 * check it. The callback gets the server's answer, or false when the dialog is cancelled.
 */
public class VerifyMobileNo {
    MainActivity activity;
    String mobileNo;
    IVerificationMobileNo verificationMobileNoAction;
    boolean sendVerificationRequest;

    public VerifyMobileNo(MainActivity activity, String mobileNo, boolean sendVerificationRequest, IVerificationMobileNo verificationMobileNoAction) {
        this.sendVerificationRequest = sendVerificationRequest;
        this.activity = activity;
        this.mobileNo = mobileNo;
        this.verificationMobileNoAction = verificationMobileNoAction;
    }

    public void verify() {
        // Posted with no response handler, so its outcome is ignored and never reaches the
        // callback.
        if (sendVerificationRequest)
            new AmtHttpResponse().sendPostRequest("sendVerificationCode", getParameters(null));
        final MobileConfirmationDialog dialog = new MobileConfirmationDialog(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // A dialog closed without isConfirm reports false and sends no request.
                if (!dialog.isConfirm) {
                    verificationMobileNoAction.OnFinishVerificationMobileNo(false);
                    return;
                }
                new AmtHttpResponse(new IUrlHttpResponse() {
                    @Override
                    public void onResponseCompleted(String msg) {
                        // Only a body that is exactly "true" counts as verified; "True" or a
                        // quoted "\"true\"" gives false.
                        verificationMobileNoAction.OnFinishVerificationMobileNo(msg.equals("true"));
                    }

                    @Override
                    public void onResponseFailed(String s) {
                        verificationMobileNoAction.OnFinishVerificationMobileNo(false);
                    }
                }).sendPostRequest("verifyMobileNo", getParameters(dialog.code));
            }
        });
        dialog.show();
    }

    /**
     * Builds the body with CST_MOBILE and CODE; org.json's put with a null value removes the key,
     * so the send request carries only CST_MOBILE.
     */
    private JSONObject getParameters(String code) {
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("CST_MOBILE", mobileNo);
            parameters.put("CODE", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameters;
    }
}
