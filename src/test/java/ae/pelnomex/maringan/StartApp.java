package ae.pelnomex.maringan;

import ae.pelnomex.maringan.Activities.MainActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The README's start command: the stand-in server, then MainActivity launched under Robolectric (the host),
 * printing the texts of the screen it shows. Kept out of the plain test run.
 */
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        System.out.println("== " + activity.getCurrentFragment().getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        for (JSONObject location : MainActivity.rootLocation)
            System.out.println("location: " + location.getString("LOC_NAME_EN"));
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
