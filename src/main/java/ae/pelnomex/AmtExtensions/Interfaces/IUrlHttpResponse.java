package ae.pelnomex.AmtExtensions.Interfaces;

/**
 * Receives the outcome of one server request: the response body, or the error text.
 */
public interface IUrlHttpResponse {

    void onResponseCompleted(String msg);

    void onResponseFailed(String msg);
}
