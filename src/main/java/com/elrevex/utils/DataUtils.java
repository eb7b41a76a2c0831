/*
 * Finds a URL's file suffix from its last path segment, lowercased.
 */
package com.elrevex.utils;

import android.net.Uri;

/** File kinds by address. */
public class DataUtils {
    /** The file suffix of the address, dot included (".jpg", ".mp4"), or null when it has none. */
    public static String getSuffixesByUrl(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // For ".../Clip.MP4?x=1" the segment is "Clip.MP4", giving ".mp4"; "notes." and "readme"
        // give null, and the query never takes part.
        return dot < 0 || dot == name.length() - 1 ? null : name.substring(dot).toLowerCase();
    }
}
