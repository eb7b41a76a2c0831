package com.elrevex.imageloadoption;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** Image loading options of the shell. */
public class ImageConstants {
    /** Title bar icons: cached, no placeholder. */
    public static final DisplayImageOptions noLoadOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /** Pictures to save or send: callers recycle the bitmap, so it is not kept in the memory cache. */
    public static final DisplayImageOptions updateimgOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).build();
}
