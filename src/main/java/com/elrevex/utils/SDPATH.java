/*
 * Holds one absolute folder path ending in "/", fixed when the class loads.
 */
package com.elrevex.utils;

import android.os.Environment;

/** Where the shell keeps its files (skin images, shared pictures, downloads). */
public class SDPATH {
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/elrevex/";
}
