/*
 * Callback interface: implementers run the action selected by an integer request code.
 */
package ae.pelnomex.maringan.Interfaces;

public interface IRequestForAction {
    void doAction(int requestCode);
}
