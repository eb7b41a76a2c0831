/*
 * Helpers the activity tests share to run asynchronous flows step by step under Robolectric.
 * waitFor is the core: it keeps running the main looper and sleeping until a condition holds or
 * ten seconds pass, so answers that OkHttp delivers on other threads get handled. nextStarted,
 * waitUntilVisible and the other waits build on it. signIn drives the real login form to store a
 * session, and openMain relies on that session to build MainActivity and move its navigation
 * graph. Every helper that talks to the API needs the local server the test classes start before
 * each test.
 */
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

import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import apiserver.ApiServer;

/** Shared steps of the app's tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (OkHttp answers arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once ten seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives OkHttp threads time to deliver before the looper runs
                // again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs whatever the answer posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one starts next, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda hand back the intent; getNextStartedActivity takes
        // the intent off the queue, so each started intent is returned once.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in and opens the main shell on the given destination of its graph. */
    static MainActivity openMain(String email, String password, int destination, Bundle args) {
        signIn(email, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Depends on the session signIn stored, because MainActivity is built without an intent.
        navController(main).navigate(destination, args);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static NavController navController(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment);
    }

    /**
     * Opens the screen, runs the step that sends its form (if any), then leaves the screen before
     * any answer is handled: forward (its view is destroyed, it stays on the back stack) or back (it
     * is gone). The answers that then arrive must crash nothing, on any thread.
     */
    static void leaveBeforeTheAnswers(MainActivity main, boolean back, int destination, Bundle args, Runnable send) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on OkHttp or other threads instead of letting them end the
        // run; the previous handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Reaches the app's shared OkHttpClient through its private static CLIENT field, to watch
        // how many calls are still running.
        Field client = ApiClient.class.getDeclaredField("CLIENT");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(null)).dispatcher();
        FragmentManager screens = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
        try {
            navController(main).navigate(destination, args);
            screens.executePendingTransactions(); // the screen is up and has sent its requests
            if (send != null) send.run();
            // Back removes the screen entirely; forward moves to the privacy screen, which
            // destroys the view but keeps the screen on the back stack.
            if (back) navController(main).popBackStack(); else navController(main).navigate(R.id.nav_privacy);
            screens.executePendingTransactions();
            // Waits until no call is still running, so every answer has reached the screen that
            // was left.
            waitFor(() -> calls.runningCallsCount() == 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared as a string so that a failure message prints the collected exceptions.
        assertEquals("[]", crashes.toString());
    }

    /** A network's sign-in page where the API was: status 200 and a body that is no JSON. */
    static HttpServer htmlInsteadOfTheApi() throws IOException {
        // Binds the API server's default port, so the ApiServer must be stopped first; the app
        // then gets this page where it expects JSON.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", ApiServer.DEFAULT_PORT), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to use this network.</body></html>".getBytes(StandardCharsets.UTF_8);
            // The length is known in advance, so the response is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        return html;
    }

    /** The text of the activity's TextView with that id. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the view is shown. */
    static void waitUntilVisible(Activity activity, int id) {
        // Checks for null first, because the view does not exist until its fragment has been
        // inflated.
        waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Picks the Chinese course and signs in through the login form; the session is then stored. */
    static void signIn(String email, String password) {
        // Sets the endpoint directly, then opens the form with 1 under the show-login-screen key,
        // the same intent the sign-in tests build.
        new PreferenceConfig(RuntimeEnvironment.getApplication())
                .setEndpoint("DC", RuntimeEnvironment.getApplication().getString(R.string.dc_api));
        Intent form = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.show_login_screen_key), 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Fails the calling test if the credentials are refused or no answer arrives within ten
        // seconds.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }
}
