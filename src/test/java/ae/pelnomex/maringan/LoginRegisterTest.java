/*
 * Drives the login and register fragments of MainActivity against the server from ServerTest and
 * checks what TBL_CUSTOMERS stores. Password login is first refused, then accepted, and the screen
 * that asked for login must open afterwards. A Google sign-in result is simulated by calling
 * onActivityResult with LoginFragment.REQ_CODE: a first result registers a customer, a repeat
 * signs in the same one, and a cancelled result opens the register form. Registration covers
 * button enabling, an email already in use, and the mobile code the server sends. Between phases
 * deleteCurrentUser forgets the customer instead of restarting the activity.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.maringan.Activities.InsertItemActivity;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;
import ae.pelnomex.maringan.Fragments.ChatListFragment;
import ae.pelnomex.maringan.Fragments.LoginFragment;
import ae.pelnomex.maringan.Fragments.OptionsFragment;
import ae.pelnomex.maringan.Fragments.RegisterFragment;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in (password and Google sign-in result) and register. */
public class LoginRegisterTest extends ServerTest {

    /**
     * The toast text shown both for a refused login and for a refused registration.
     */
    static final String REFUSED = "Can not login, check the Email";
    /**
     * A field rather than a local, so the lambdas given to waitFor can read it.
     */
    MainActivity a;

    @Test
    public void loginRefusesAWrongPasswordThenStoresTheCustomer() throws Exception {
        a = startMain();
        LoginFragment f = openLogInFromMySpace(a);
        // Login stays disabled until both email and password have text.
        assertFalse(f.btnLogin.isEnabled());
        f.txbEmail.setText(SEED_EMAIL);
        assertFalse(f.btnLogin.isEnabled());
        f.txbPassword.setText("654321");
        assertTrue(f.btnLogin.isEnabled());
        f.btnLogin.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        // A CST_ID of 0 means no customer is stored.
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
        assertSame(f, a.getCurrentFragment());

        // btnShow switches the password box to plain text and its label to "hide"; the second
        // click puts back the password variation and "show".
        f.btnShow.performClick();
        assertEquals(a.getString(R.string.hide), f.btnShow.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, f.txbPassword.getInputType());
        f.btnShow.performClick();
        assertEquals(a.getString(R.string.show), f.btnShow.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, f.txbPassword.getInputType());

        f.txbPassword.setText(SEED_PASSWORD);
        f.btnLogin.performClick();
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        // Id 1 is the seeded customer; the session id and key stored with it come from the login
        // answer.
        assertEquals(1, TBL_CUSTOMERS.getCST_ID(a));
        assertTrue(TBL_CUSTOMERS.getSON_ID(a) > 0);
        assertNotNull(TBL_CUSTOMERS.getSON_KEY(a));
        assertEquals("0912345678", TBL_CUSTOMERS.getCST_MOBILE(a));
    }

    @Test
    public void loginOpensTheScreenThatAskedForIt() throws Exception {
        a = startMain();
        // Chat asks for login first; after logging in, the chat list opens instead of the options
        // screen.
        a.btnChat.performClick();
        settle();
        answerConfirmation(true);
        submitSeedCredentials(a);
        waitFor(() -> a.getCurrentFragment() instanceof ChatListFragment);

        // Forgetting the customer makes the Add button ask for login again.
        TBL_CUSTOMERS.deleteCurrentUser(a);
        a.btnAdd.performClick();
        settle();
        answerConfirmation(true);
        submitSeedCredentials(a);
        // The location permission request of the start is a started activity too, without a component.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null
                && shadowOf(a).peekNextStartedActivity().getComponent() != null);
        assertEquals(InsertItemActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInResultRegistersThenSignsInAndWithoutAccountOpensRegister() throws Exception {
        a = startMain();
        Intent account = new Intent().putExtra("email", "gee@maringan.example")
                .putExtra("displayName", "Gee").putExtra("id", "g-42");
        openLogInFromMySpace(a);
        // The extras carry the account's email, display name and id that the fragment reads from
        // the result.
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_OK, account);
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        final long id = TBL_CUSTOMERS.getCST_ID(a);
        // An id above 1 is a new customer, not the seeded one.
        assertTrue(id > 1);
        assertEquals("Gee", TBL_CUSTOMERS.getCST_NAME(a));
        assertTrue(storedProfile(a).isNull("CST_MOBILE")); // sent as JSON null, not the text "null"

        TBL_CUSTOMERS.deleteCurrentUser(a);
        openLogInFromMySpace(a);
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_OK, account);
        // The same account a second time signs in the existing customer, so the id matches the
        // first one.
        waitFor(() -> TBL_CUSTOMERS.getCST_ID(a) == id && a.getCurrentFragment() instanceof OptionsFragment);

        TBL_CUSTOMERS.deleteCurrentUser(a);
        openLogInFromMySpace(a);
        // A cancelled result with no data stores no customer and leads to the register form.
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_CANCELED, null);
        waitFor(() -> a.getCurrentFragment() instanceof RegisterFragment);
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
    }

    @Test
    public void afterAGoogleCustomerLogsOutTheRegisterFormMakesANewCustomer() throws Exception {
        a = startMain();
        openLogInFromMySpace(a);
        // This account has no display name.
        shadowOf(a).callOnActivityResult(LoginFragment.REQ_CODE, Activity.RESULT_OK,
                new Intent().putExtra("email", "gee@maringan.example").putExtra("id", "g-42"));
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        long googleCustomerId = TBL_CUSTOMERS.getCST_ID(a);
        TBL_CUSTOMERS.deleteCurrentUser(a);
        openLogInFromMySpace(a).btnRegister.performClick();
        settle();
        RegisterFragment f = (RegisterFragment) a.getCurrentFragment();
        f.txbFullName.setText("Sam");
        f.txbEmail.setText("sam@maringan.example");
        f.txbPassword.setText("secret");
        f.txbMobileNo.setText("0500000001");
        f.chbAgreement.setChecked(true);
        f.btnRegister.performClick();
        answerMobileConfirmation(null);
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        // A different id shows the register form made a new customer instead of reusing the Google
        // one.
        assertNotEquals(googleCustomerId, TBL_CUSTOMERS.getCST_ID(a));
    }

    @Test
    public void registerNeedsNameMobilePasswordAndAgreementAndRefusesAUsedEmail() throws Exception {
        a = startMain();
        openLogInFromMySpace(a).btnRegister.performClick();
        settle();
        RegisterFragment f = (RegisterFragment) a.getCurrentFragment();
        // Enabling needs name, mobile, password and the agreement box; email is not checked for
        // it, and emptying the mobile disables the button again.
        assertFalse(f.btnRegister.isEnabled());
        f.txbFullName.setText("Sam");
        f.txbMobileNo.setText("0500000001");
        f.txbPassword.setText("secret");
        assertFalse(f.btnRegister.isEnabled());
        f.chbAgreement.setChecked(true);
        assertTrue(f.btnRegister.isEnabled());
        f.txbMobileNo.setText("");
        assertFalse(f.btnRegister.isEnabled());
        f.txbMobileNo.setText("0500000001");

        // The seeded email is already used, so the server refuses and nothing is stored.
        f.txbEmail.setText(SEED_EMAIL);
        f.btnRegister.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(0, TBL_CUSTOMERS.getCST_ID(a));
        assertSame(f, a.getCurrentFragment());

        f.txbEmail.setText("sam@maringan.example");
        f.btnRegister.performClick();
        // register itself has the server send the code, which confirms the new customer's number.
        answerMobileConfirmation(sentCode("0500000001"));
        waitFor(() -> a.getCurrentFragment() instanceof OptionsFragment);
        // Answering with the code the server sent marks the number verified on the server.
        assertEquals(1, storedProfile(a).getInt("CST_MOBILE_VERIFIED"));
        assertTrue(TBL_CUSTOMERS.getCST_ID(a) > 1);
        assertEquals("Sam", TBL_CUSTOMERS.getCST_NAME(a));
        // The server keeps the new customer with the MD5 of the password.
        assertTrue(post("login", "{\"CST_EMAIL\":\"sam@maringan.example\",\"CST_PASSWORD\":\""
                + AmtExt.md5("secret") + "\"}", null).contains("\"CST_ID\":" + TBL_CUSTOMERS.getCST_ID(a)));
    }
}
