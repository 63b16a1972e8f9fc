package ae.pelnomex.AmtExtensions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database file and keeps it for the whole process. dispose closes it, so
 * the file can be deleted and initialize called again for a fresh one.
 */
public final class ActiveAndroid {

    private static final String DATABASE_NAME = "maringan.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    /**
     * Remembers context in Cache; a second call before dispose keeps the database already open.
     */
    public static synchronized void initialize(Context context) {
        Cache.setContext(context);
        if (sHelper != null)
            return;
        sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Opens the file on first use, creating it when missing; throws NullPointerException before
     * initialize.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
    }
}
