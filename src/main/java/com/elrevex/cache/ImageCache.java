/*
 * Loads bitmaps by name, preferring a file under the save root and falling back to bundled
 * "image/" assets, and keeps them in two static tables. Names listed in imgs go to pinnedCache,
 * which removeAll never clears. All other names go to cache, which is emptied when the system
 * reports low memory before a read. Loads, clears and saves synchronize on the cache table, so
 * fills and clears never interleave.
 */
package com.elrevex.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elrevex.Base;
import com.elrevex.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;

public class ImageCache {
    /**
     * Names decoded with alpha. argbNameSet is built from this list on the first read.
     */
    private final static String[] RGB_8888 = new String[]{

    };
    /**
     * Names to pin. They are copied into imgNameSet on the first successful load.
     */
    private final static String[] imgs = new String[]{

    };
    private static HashSet argbNameSet;
    private static HashSet imgNameSet;

    private static Hashtable<String, Bitmap> cache = new Hashtable<String, Bitmap>();
    /**
     * 此缓存用于缓存固定图片，不会在任何情况下被删除与回收
     */
    private static Hashtable<String, Bitmap> pinnedCache = new Hashtable<String, Bitmap>();

    /**
     * Adds straight to the evictable table, even for names in imgs, and replaces any bitmap
     * already under that name.
     */
    public static void put(String name, Bitmap img) {
        synchronized (cache) {
            cache.put(name, img);
        }
    }

    /**
     * 根据图片名称取得已缓存的图片资源
     *
     * @param name 图片名
     * @return 图片资源，若未缓存时返回空
     */
    private static Bitmap get(String name) {
        Bitmap bitmap = null;
        if (name != null) {
            // A pinned entry wins when a name is in both tables.
            if (pinnedCache.containsKey(name)) {
                bitmap = pinnedCache.get(name);
            } else if (cache.containsKey(name))
                bitmap = cache.get(name);
        }
        return bitmap;
    }

    /**
     * Returns the cached bitmap, or reads the image once and caches it. A null name or an
     * unreadable image gives null and caches nothing, so a failed read is retried on the next
     * call.
     */
    public static Bitmap load(String name) {
        synchronized (cache) {
            if (name == null)
                return null;
            Bitmap img = get(name);
            if (img == null) {
                img = readImage(name);
                if (img != null) {
                    if (imgNameSet == null) {
                        imgNameSet = new HashSet();
                        for (int i = 0; i < imgs.length; i++) {
                            imgNameSet.add(imgs[i]);
                        }
                    }
                    if (imgNameSet.contains(name)) {
                        pinnedCache.put(name, img);
                    } else
                        cache.put(name, img);
                }
            }
            return img;
        }
    }

    public static Bitmap readImage(String name) {
        Bitmap img = null;
        // The memory check runs before every read, so a low-memory state drops all evictable
        // bitmaps while pinned ones stay.
        ActivityManager am = (ActivityManager) Base.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        if (mi.lowMemory) {
            removeAll();
            System.gc();
        }
        InputStream is = null;
        try {
            // A file under the save root overrides the asset with the same name, for example one
            // written by saveImage.
            File f = new File(Config.getSaveRoot(), name);
            if (f.exists()) {
                is = new FileInputStream(f);
            } else {
                is = Base.getInstance().getAssets().open("image/" + name);
            }
            if (is == null)
                return null;
            BitmapFactory.Options opt;
            if (argbNameSet == null) {
                argbNameSet = new HashSet();
                for (int i = 0; i < RGB_8888.length; i++) {
                    argbNameSet.add(RGB_8888[i]);
                }
            }
            // ARGB_8888 keeps alpha at 4 bytes per pixel. RGB_565 uses 2 bytes and has no alpha,
            // so a 100x100 image needs 40000 bytes versus 20000.
            if (argbNameSet.contains(name)) {
                opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
            } else {
                opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
            }
            img = BitmapFactory.decodeStream(is, null, opt);
        } catch (Exception e) {
            // A missing asset makes open throw, which lands here, and the method returns null.
            e.printStackTrace();
        } finally {
            try {
                // If opening failed, is is still null here, and the resulting exception is
                // swallowed by the inner catch.
                is.close();
            } catch (Exception e) {

            }
        }
        return img;
    }

    public static void removeAll() {
        synchronized (cache) {
            // The bitmaps are not recycled: views given them by load may still draw them.
            cache.clear();
            System.gc();
        }
    }

    /**
     * Writes the bitmap as PNG to the save root, overwriting any existing file, and the next
     * readImage prefers that file. The memory tables are not updated, so a name already loaded
     * keeps its old bitmap until evicted.
     */
    public static void saveImage(Bitmap img, String name) {
        try {
            synchronized (cache) {
                File f = new File(Config.getSaveRoot() + "/" + name);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(f);
                if (fos != null) {
                    img.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
