/*
 * Boots the launcher screen, LangSelectActivity, under Robolectric with native graphics, so the
 * window is drawn to real pixels. saveScreenshot renders that window's decor view to a PNG, and
 * the test prints the file's path. main runs the same test through JUnitCore for callers outside
 * Maven.
 */
package com.elreVex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host would: launches the launcher activity under Robolectric, says which
 * screen is up and saves a screenshot to target/screens/start.png. Not a *Test class, so plain `mvn test`
 * skips it: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(LangSelectActivity.class).setup().get();
        File file = saveScreenshot(activity, "start");
        System.out.println("Screen up: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle()
                + "\"; screenshot: " + file.getAbsolutePath());
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File saveScreenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so it works only after setup has measured the
        // window; Bitmap.createBitmap throws when the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, so the folder is created under wherever
        // the run was started.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void main(String[] args) {
        // Exits with 0 only when every test in StartApp passed, so a calling script can check the
        // status.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }
}
