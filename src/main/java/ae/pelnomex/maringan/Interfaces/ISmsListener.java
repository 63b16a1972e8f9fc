/*
 * Callback that hands an implementer the text of a received message.
 */
package ae.pelnomex.maringan.Interfaces;

public interface ISmsListener {

    void messageReceived(String messageText);
}
