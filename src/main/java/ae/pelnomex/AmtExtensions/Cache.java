package ae.pelnomex.AmtExtensions;

import android.content.Context;

/**
 * Holds the context given to ActiveAndroid.initialize, so code without one of its own can reach
 * resources and preferences.
 */
public final class Cache {

    private static Context sContext;

    private Cache() {
    }

    static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
