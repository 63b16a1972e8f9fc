/*
 * Callback reporting whether mobile number verification ended as verified.
 */
package ae.pelnomex.maringan.Interfaces;

public interface IVerificationMobileNo {
    void OnFinishVerificationMobileNo(boolean isVerified);
}
