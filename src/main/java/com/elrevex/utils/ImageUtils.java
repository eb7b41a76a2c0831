/*
 * Saves and finds pictures by file name in the shared SD_PATH folder, and hands bitmaps to the
 * gallery.
 */
package com.elrevex.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures saved to the shell's folder or the gallery. */
public class ImageUtils {
    /** The saved picture's path, or null if there is none of that name. */
    public static String fileIsExists(String fileName) {
        File file = new File(SDPATH.SD_PATH, fileName);
        // An existing folder of that name counts as well as a file.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Saves the picture as a JPEG of that name and answers its path (null if it cannot be written). */
    public static String tmpAndCompressSave(Bitmap bitmap, String fileName) {
        File file = new File(SDPATH.SD_PATH, fileName);
        // If the folder cannot be made, opening the stream throws and the method answers null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 out of 100; an existing file of that name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    public static String insertImage(ContentResolver resolver, Bitmap bitmap, String title, String description) {
        // Answers the inserted image's content URI as a string, or null when the store rejects it.
        return MediaStore.Images.Media.insertImage(resolver, bitmap, title, description);
    }
}
