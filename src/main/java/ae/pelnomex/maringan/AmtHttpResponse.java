/*
 * Builds a POST from the server address plus a method name, a body and three header pairs, then
 * runs it on an AsyncTask: doInBackground sends it and reads the reply or records an error, and
 * onPostExecute hands one of the two to the listener on the UI thread. The context comes from
 * Cache, so ActiveAndroid.initialize must have run before any send, or context.getString throws.
 * DeviceId is shared by all requests and is read when each is sent.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.Cache;
import ae.pelnomex.AmtExtensions.Interfaces.IUrlHttpResponse;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request to the app's server (the server_url setting followed by the method name) off the
 * UI thread, with the device id and the session (SON_ID, SON_KEY) as headers. The listener, when
 * there is one, gets the response text or the error on the UI thread.
 */
public class AmtHttpResponse {

    /**
     * While unset, String.valueOf puts the text "null" in the header rather than leaving it out.
     */
    public static String DeviceId;
    private IUrlHttpResponse listener;

    /**
     * Requests sent through this instance still go out, but their result and errors are dropped.
     */
    public AmtHttpResponse() {
    }

    public AmtHttpResponse(IUrlHttpResponse listener) {
        this.listener = listener;
    }

    public void sendPostRequest(String method) {
        // An empty body is still written, so every request sends output.
        sendPostRequest(method, "");
    }

    public void sendPostRequest(String method, JSONObject body) {
        sendPostRequest(method, body.toString());
    }

    /**
     * The address and the session are read now, on the calling thread, so a later log out does
     * not change a request already sent.
     */
    public void sendPostRequest(String method, String body) {
        Context context = Cache.getContext();
        // Headers travel as a flat name, value, name, value array; with these six entries
        // doInBackground sets three headers.
        new PostTask(context.getString(R.string.server_url) + method, body,
                new String[]{"DeviceId", String.valueOf(DeviceId),
                        "SON_ID", String.valueOf(TBL_CUSTOMERS.getSON_ID(context)),
                        "SON_KEY", String.valueOf(TBL_CUSTOMERS.getSON_KEY(context))},
                listener).execute();
    }

    /**
     * A new task is made per request because an AsyncTask can execute only once.
     */
    private static class PostTask extends AsyncTask<Void, Void, String> {

        private final String url;
        private final String body;
        private final String[] headers;
        private final IUrlHttpResponse listener;
        /**
         * Written in doInBackground and read in onPostExecute; a non-null value marks failure,
         * since the result is null on failure.
         */
        private String error;

        PostTask(String url, String body, String[] headers, IUrlHttpResponse listener) {
            this.url = url;
            this.body = body;
            this.headers = headers;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                for (int i = 0; i < headers.length; i += 2)
                    connection.setRequestProperty(headers[i], headers[i + 1]);
                // The body has to be written and closed before getResponseCode, which completes
                // the request and waits for the reply.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();

                int status = connection.getResponseCode();
                // A 4xx or 5xx status becomes text such as "404 Not Found", and the error body is
                // not read.
                if (status >= 400) {
                    error = status + " " + connection.getResponseMessage();
                    return null;
                }
                return readText(connection.getInputStream());
            } catch (IOException e) {
                // Connection and read failures end here, with the exception's class and message as
                // the error text.
                error = e.toString();
                return null;
            } finally {
                // Runs on every path, including both early returns.
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
         * two reads is decoded whole.
         */
        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
            in.close();
            return bytes.toString("UTF-8");
        }

        @Override
        protected void onPostExecute(String response) {
            if (listener == null)
                return;
            if (error != null)
                listener.onResponseFailed(error);
            else
                listener.onResponseCompleted(response);
        }
    }
}
