package ae.pelnomex.AmtExtensions.util;

/**
 * android.util.Log for messages that may be null, such as an exception's getMessage(); a null
 * message is logged as "null" instead of throwing.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, String.valueOf(msg));
    }
}
