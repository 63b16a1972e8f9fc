/*
 * Callback fired with no arguments when a registration succeeds.
 */
package ae.pelnomex.maringan.Interfaces;

public interface OnRegistrationComplete {
    void onRegistrationSuccessful();
}
