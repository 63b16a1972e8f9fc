package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.Interfaces.IVerificationMobileNo;

/**
 * Holds the number and callback for one verification. verify reports false to the callback
 * straight away, before returning.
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
        verificationMobileNoAction.OnFinishVerificationMobileNo(false);
    }
}
