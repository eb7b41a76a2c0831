/*
 * Drives the sign-in flow under Robolectric against a local API server that is started fresh
 * before every test and stopped after it. Each test builds an activity and acts on its views. It
 * then takes the intent that activity started through nextStarted and builds the next screen from
 * it, so one flow can span several activities. The tests share state only through PreferenceConfig
 * on the application context: they seed it (endpoint, token, online flag) and then read it to
 * check the session the screens stored or dropped. Server answers arrive on other threads, so
 * every check that follows a request goes through waitFor or nextStarted, which keep running the
 * main looper.
 */
package com.elreVex;

import static com.elreVex.TestSupport.nextStarted;
import static com.elreVex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elreVex.utils.PreferenceConfig;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;
    private PreferenceConfig prefs;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Reads the same application preferences the activities write, so the assertions see the
        // session those screens stored or cleared.
        prefs = new PreferenceConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Tests that need the form itself open LoginActivity with 1 under this key, the same value the
     * logout, offline and forgotten-password screens put on the intent they send back to login.
     */
    private Intent loginForm() {
        return new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.show_login_screen_key), 1);
    }

    @Test
    public void coursePickThenSignInShowsTheUserInTheDrawerHeader() {
        LangSelectActivity picker = Robolectric.buildActivity(LangSelectActivity.class).setup().get();
        // Picking the course starts LoginActivity, whose intent builds the form below; no endpoint
        // is set by hand here, unlike the tests that open the form directly.
        picker.findViewById(R.id.btn_domino_chinese).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(picker)).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("admin@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("admin2");
        // The click sends the request; nextStarted then runs the main looper for up to ten
        // seconds, until the answer has started the next activity.
        login.findViewById(R.id.btn_login).performClick();

        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The session is already stored once MainActivity has been started, before that activity
        // is even built.
        assertTrue(prefs.isLoggedIn());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Header view 0 of the drawer holds the name, e-mail and subscription lines checked below.
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Ada Admin", ((TextView) header.findViewById(R.id.nav_user_name)).getText().toString());
        assertEquals("admin@example.com", ((TextView) header.findViewById(R.id.nav_user_email)).getText().toString());
        assertEquals("Staff (active)", ((TextView) header.findViewById(R.id.nav_subscription_name)).getText().toString());
        // the impersonate entry shows for IMPERSONATE_USER
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().getItem(8).isVisible());
    }

    @Test
    public void aStoredTokenSignsInAgainWithoutTheForm() {
        // Stores a session through the form first; the activity below is built without the form
        // extra and must go straight on to MainActivity.
        TestSupport.signIn("anna@example.com", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStaysOnTheFormWithAnError() {
        // Opening the form directly skips the course picker, so the endpoint is stored by hand,
        // the same way TestSupport.signIn does it.
        prefs.setEndpoint("DC", RuntimeEnvironment.getApplication().getString(R.string.dc_api));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginForm()).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();

        TextView error = login.findViewById(R.id.login_error);
        // The refusal arrives on an OkHttp thread, so the test waits until the error view is shown
        // rather than checking at once.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.sign_in_failed), error.getText().toString());
        // A refused sign-in starts no activity and leaves no session behind.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.isLoggedIn());

        // an empty field is refused before any request
        ((EditText) login.findViewById(R.id.login_password)).setText("");
        // Checked without waiting: the empty password is refused on the click itself, before any
        // request is sent.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.email_and_password_required), error.getText().toString());
    }

    @Test
    public void anUnreachableServerKeepsTheFormWithoutASessionAndOpensTheOfflineShellWithOne() {
        // Stopping the server before the click makes the connection fail, rather than returning an
        // error answer.
        server.stop();
        prefs.setEndpoint("DC", RuntimeEnvironment.getApplication().getString(R.string.dc_api));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginForm()).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The login button is enabled again once the failure has been handled, which is the signal
        // to read the error text.
        waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(login.getString(R.string.failed_to_connect_to_server), ((TextView) login.findViewById(R.id.login_error)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // With a token stored, the same connection failure opens OfflineActivity and marks the app
        // offline instead of showing the form error.
        prefs.setToken("stored");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(OfflineActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertFalse(prefs.isOnline());
    }

    @Test
    public void aStoredTokenTheServerRefusesIsDroppedAndTheEmptyFormShows() throws java.io.IOException {
        TestSupport.signIn("anna@example.com", "secret1");
        // The test relies on a fresh server not accepting the token the earlier one issued; that
        // refusal is the case under test.
        server.stop();
        server = ApiServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The token is cleared only when the refusal arrives, so waiting on it keeps the form
        // checks from running too early.
        waitFor(() -> prefs.getToken() == null);
        // The refused token is dropped silently: no error is shown and no activity is started.
        assertEquals(View.GONE, login.findViewById(R.id.login_error).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordRefusesAnEmptyEmailAndSendsAKnownOne() {
        prefs.setEndpoint("DC", RuntimeEnvironment.getApplication().getString(R.string.dc_api));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginForm()).setup().get();
        // Only the forgotten-password activity is started; its intent builds it below.
        login.findViewById(R.id.btn_forgot_password).performClick();
        ForgottenPasswordActivity forgot =
                Robolectric.buildActivity(ForgottenPasswordActivity.class, nextStarted(login)).setup().get();

        forgot.findViewById(R.id.btn_reset_password).performClick();
        // A blank e-mail is refused with a toast and no request.
        assertEquals(forgot.getString(R.string.email_must_not_be_blank), ShadowToast.getTextOfLatestToast());

        EditText email = forgot.findViewById(R.id.forgot_email);
        email.setText("anna@example.com");
        forgot.findViewById(R.id.btn_reset_password).performClick();
        // The field is cleared when the reset answer arrives, which is what this wait watches for.
        waitFor(() -> email.getText().length() == 0);
        assertEquals(forgot.getString(R.string.password_reset_email_sent), ShadowToast.getTextOfLatestToast());

        // Back does not simply finish: it starts LoginActivity with the form extra set to 1.
        forgot.onBackPressed();
        Intent back = nextStarted(forgot);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra(forgot.getString(R.string.show_login_screen_key), 0));
    }

    @Test
    public void logoutReturnsToTheLoginForm() {
        TestSupport.signIn("anna@example.com", "secret1");
        // Built without an intent, the activity runs on the session that signIn stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);

        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(main.getString(R.string.show_login_screen_key), 0));
        // Logout clears both the stored token and the stored user.
        assertNull(prefs.getToken());
        assertNull(prefs.getUser());
    }

    @Test
    public void switchCourseReturnsToThePicker() {
        TestSupport.signIn("anna@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_switch_course, 0);

        Intent next = nextStarted(main);
        assertEquals(LangSelectActivity.class.getName(), next.getComponent().getClassName());
        // The stored course is cleared, so the picker built next stays open rather than finishing.
        assertNull(prefs.getCourse());
        LangSelectActivity picker = Robolectric.buildActivity(LangSelectActivity.class, next).setup().get();
        assertFalse(picker.isFinishing());
    }

    @Test
    public void offlineNoticePingReturnsToTheLoginForm() {
        TestSupport.signIn("anna@example.com", "secret1");
        // Marks the app offline, as a failed sign-in with a stored token does, so OfflineActivity
        // can be built directly.
        prefs.setOnline(false);
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // Tapping the notice sets the app online again and sends the user back to the login form.
        offline.findViewById(R.id.offline_notice).performClick();

        Intent next = nextStarted(offline);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra(offline.getString(R.string.show_login_screen_key), 0));
        assertTrue(prefs.isOnline());
    }
}
