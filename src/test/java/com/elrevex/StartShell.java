/*
 * Shares ShellTest's proxy setup but not resetShell's clearing of static state. The finally block
 * stops the server and clears the proxy properties even when building the activity or saving the
 * screenshot throws.
 */
package com.elrevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elreVex.StartApp;
import com.elrevex.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import apiserver.ApiServer;

/**
 * Starts the web-view shell: the stand-in API server, the shell's API host aimed at it as ShellTest does,
 * and MainActivity on its default page under Robolectric; says which screen is up with its title and
 * saves a screenshot to target/screens/shell.png. Not a *Test class, so plain `mvn test` skips it: run it
 * with `mvn test -Dtest=StartShell`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartShell {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ApiServer.DEFAULT_PORT));
        try {
            // MainActivity is built from a plain Intent, without the url extra that ShellTest.home
            // adds.
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            File file = StartApp.saveScreenshot(activity, "shell");
            System.out.println("Screen up: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\" on "
                    + shadowOf(ShellTest.webView(activity)).getLastLoadedUrl() + "; screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
