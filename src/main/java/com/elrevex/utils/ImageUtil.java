/*
 * Turns a file path into a media store content URI. It reuses the store's row when one already
 * points at that path and adds a row otherwise. It also compresses bitmaps to JPEG bytes.
 */
package com.elrevex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Content URIs of saved files, and pictures as bytes. */
public class ImageUtil {
    /** The media store's content URI of the file, added to the store if it is not there; null if that fails. */
    public static Uri getImageContentUri(Context context, File file) {
        Uri files = MediaStore.Files.getContentUri("external");
        String path = file.getAbsolutePath();
        // Looks up the row whose _data column equals the absolute path. The try closes the cursor,
        // and a null or empty cursor falls through to adding a row.
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Appending the row's _ID to the files collection URI gives the item's own URI.
                return Uri.withAppendedPath(files, String.valueOf(cursor.getLong(0)));
            }
        }
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATA, path);
            // Before Android 10 only the path is stored, so the new row points at the existing
            // file; a failed insert answers null.
            return context.getContentResolver().insert(files, values);
        }
        // From Android 10 the store sets _data itself: the picture is added as a copy of the file.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A failed insert answers null before anything is copied.
        if (uri == null) return null;
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
            return uri;
        } catch (IOException e) {
            return null;
        }
    }

    /** A JPEG of the picture (for message thumbnails). */
    public static byte[] getBytesByBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 85 out of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}
