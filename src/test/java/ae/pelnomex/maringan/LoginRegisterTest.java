package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Dialogs.ConfirmationDialog;
import ae.pelnomex.maringan.Fragments.ChatListFragment;
import ae.pelnomex.maringan.Fragments.LoginFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;
import ae.pelnomex.maringan.Fragments.RegisterFragment;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: log in (password and Google sign-in result) and register. */
public class LoginRegisterTest extends ServerTest {

    static final String EMAIL = "info@maringan.example";
    static final String REFUSED = "Can not login, check the Email";
    MainActivity a;

    private LoginFragment openLogin() throws Exception {
        a.btnMySpace.performClick();
        settle();
        shadowOf(((OptionsFragment) a.getCurrentFragment()).getListView())
                .clickFirstItemContainingText(a.getString(R.string.option_login));
        settle();
        return (LoginFragment) a.getCurrentFragment();
    }

    private void logInOnTheShownScreen() {
        LoginFragment f = (LoginFragment) a.getCurrentFragment();
        f.txbEmail.setText(EMAIL);
        f.txbPassword.setText("123456");
        f.btnLogin.performClick();
    }

    @Test
    public void loginRefusesAWrongPasswordThenStoresTheCustomer() throws Exception {
        a = startMain();
        LoginFragment f = openLogin();
        assertFalse(f.btnLogin.isEnabled());
        f.txbEmail.setText(EMAIL);
        assertFalse(f.btnLogin.isEnabled());
        f.txbPassword.setText("654321");
        assertTrue(f.btnLogin.isEnabled());
        f.btnLogin.performClick();
        settle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
        assertSame(f, a.getCurrentFragment());

        f.btnShow.performClick();
        assertEquals(a.getString(R.string.hide), f.btnShow.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, f.txbPassword.getInputType());
        f.btnShow.performClick();
        assertEquals(a.getString(R.string.show), f.btnShow.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, f.txbPassword.getInputType());

        f.txbPassword.setText("123456");
        f.btnLogin.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        assertEquals(1, TBL_CUSTOMERS.getCST_ID(a));
        assertTrue(TBL_CUSTOMERS.getSON_ID(a) > 0);
        assertNotNull(TBL_CUSTOMERS.getSON_KEY(a));
        assertEquals("0912345678", TBL_CUSTOMERS.getCST_MOBILE(a));
    }

    @Test
    public void loginOpensTheScreenThatAskedForIt() throws Exception {
        a = startMain();
        a.btnChat.performClick();
        settle();
        ((ConfirmationDialog) ShadowDialog.getLatestDialog()).btnOk.performClick();
        settle();
        logInOnTheShownScreen();
        waitFor(() -> a.getCurrentFragment() instanceof ChatListFragment);

        TBL_CUSTOMERS.deleteCurrentUser(a);
        a.btnAdd.performClick();
        settle();
        ((ConfirmationDialog) ShadowDialog.getLatestDialog()).btnOk.performClick();
        settle();
        logInOnTheShownScreen();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(InsertItemActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInResultRegistersThenSignsInAndWithoutAccountOpensRegister() throws Exception {
        a = startMain();
        Intent account = new Intent().putExtra("email", "gee@maringan.example")
                .putExtra("displayName", "Gee").putExtra("id", "g-42");
        openLogin();
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_OK, account);
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        final long id = TBL_CUSTOMERS.getCST_ID(a);
        assertTrue(id > 1);
        assertEquals("Gee", TBL_CUSTOMERS.getCST_NAME(a));

        TBL_CUSTOMERS.deleteCurrentUser(a);
        openLogin();
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_OK, account);
        waitFor(() -> TBL_CUSTOMERS.getCST_ID(a) == id && a.getCurrentFragment() instanceof OptionsFragment);

        TBL_CUSTOMERS.deleteCurrentUser(a);
        openLogin();
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_CANCELED, null);
        waitFor(() -> a.getCurrentFragment() instanceof RegisterFragment);
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
    }

    @Test
    public void registerNeedsNameMobilePasswordAndAgreementAndRefusesAUsedEmail() throws Exception {
        a = startMain();
        openLogin().btnRegister.performClick();
        settle();
        RegisterFragment f = (RegisterFragment) a.getCurrentFragment();
        f.txbFullName.setText("Sam");
        f.txbMobileNo.setText("0500000001");
        f.txbPassword.setText("secret");
        assertFalse(f.btnRegister.isEnabled());
        f.chbAgreement.setChecked(true);
        assertTrue(f.btnRegister.isEnabled());
        f.txbMobileNo.setText("");
        assertFalse(f.btnRegister.isEnabled());
        f.txbMobileNo.setText("0500000001");

        f.txbEmail.setText(EMAIL);
        f.btnRegister.performClick();
        settle();
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
        assertSame(f, a.getCurrentFragment());

        f.txbEmail.setText("sam@maringan.example");
        f.btnRegister.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        assertTrue(TBL_CUSTOMERS.getCST_ID(a) > 1);
        assertEquals("Sam", TBL_CUSTOMERS.getCST_NAME(a));
        // The server keeps the new customer with the MD5 of the password.
        assertTrue(post("login", "{\"CST_EMAIL\":\"sam@maringan.example\",\"CST_PASSWORD\":\""
                + AmtExt.md5("secret") + "\"}").contains("\"CST_ID\":" + TBL_CUSTOMERS.getCST_ID(a)));
    }

    private String post(String method, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.server_url) + method).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
}
