/*
 * Holds default screen dimensions and the folder where images are saved and looked up first.
 */
package com.elrevex.config;

import com.elrevex.utils.SDPATH;

public class Config {

    public static int width = 1080;
    public static int height = 1920;

    public static String getSaveRoot() {
        return SDPATH.SD_PATH;
    }
}
