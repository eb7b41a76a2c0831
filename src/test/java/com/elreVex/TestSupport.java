package com.elreVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.elreVex.utils.PreferenceConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared steps of the app's tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (OkHttp answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one starts next, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in and opens the main shell on the given destination of its graph. */
    static MainActivity openMain(String email, String password, int destination, Bundle args) {
        signIn(email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        navController(main).navigate(destination, args);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static NavController navController(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment);
    }

    /** The text of the activity's TextView with that id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the view is shown. */
    static void waitUntilVisible(Activity activity, int id) {
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Picks the Chinese course and signs in through the login form; the session is then stored. */
    static void signIn(String email, String password) {
        new PreferenceConfig(RuntimeEnvironment.getApplication())
                .setEndpoint("DC", RuntimeEnvironment.getApplication().getString(R.string.dc_api));
        Intent form = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.show_login_screen_key), 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
