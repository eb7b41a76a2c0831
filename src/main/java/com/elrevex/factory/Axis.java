/*
 * Converts sizes on the design grid in Config to pixels on this screen, reading the display
 * metrics again on every call. Width and height are scaled separately, and scale takes the smaller
 * result so shapes keep their proportions.
 */
package com.elrevex.factory;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.elrevex.config.Config;

/** Scales sizes of the 1080×1920 design (Config) to this screen, in pixels. */
public class Axis {
    /**
     * System resources need no Context, which lets every helper here be static.
     */
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /** A design width in pixels of this screen. */
    public static int scaleX(int designPixels) {
        // Example: 100 design pixels on a 720-pixel-wide screen give round(100 × 720 / 1080) = 67.
        return Math.round(designPixels * metrics().widthPixels / (float) Config.width);
    }

    /** A design height in pixels of this screen, plus an offset in pixels. */
    public static int scaleY(int designPixels, int offsetPixels) {
        // The offset is added after rounding and is not scaled: scaleY(100, 24) on a
        // 1280-pixel-high screen gives 67 + 24 = 91.
        return Math.round(designPixels * metrics().heightPixels / (float) Config.height) + offsetPixels;
    }

    /** A design size scaled evenly, by the smaller of the two screen ratios. */
    public static int scale(int designPixels) {
        // On a 1080×2400 screen, width gives 100 and height gives 125, so 100 is used.
        return Math.min(scaleX(designPixels), scaleY(designPixels, 0));
    }

    /** A design text size as sp for TextView.setTextSize. */
    public static float scaleTextSize(int designPixels) {
        // setTextSize multiplies sp by scaledDensity, so the text ends up at the scaled pixel size
        // whatever the user's font scale.
        return scale(designPixels) / metrics().scaledDensity;
    }
}
