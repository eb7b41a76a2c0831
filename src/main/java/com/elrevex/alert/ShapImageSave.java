/*
 * Downloads a batch of image URLs to local files and hands the file paths to its callback once
 * every URL has finished, showing a loading dialog with a done/total counter in the meantime. A
 * URL whose file already exists is counted at once; any other goes through Universal Image Loader,
 * whose callbacks save the bitmap and count it. LoadEnd is the single completion point for cached,
 * loaded and failed images. The counters and file list are instance fields reset at the start of
 * each batch.
 */
package com.elrevex.alert;

import android.graphics.Bitmap;
import android.view.View;

import com.elrevex.Base;
import com.elrevex.imageloadoption.ImageConstants;
import com.elrevex.utils.ImageUtils;
import com.elrevex.utils.SystemHelp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ShapImageSave {
    private LoadingByMsgAlert loadingAlert;
    /**
     * Images finished so far, failures included; LoadEnd compares it with allImageNub to find the
     * end of the batch.
     */
    int saveNub = 0;
    int allImageNub = 0;
    List<String> saveFiles = new ArrayList<String>();
    ShapImageSaveCallBack callBack;

    public ShapImageSave(ShapImageSaveCallBack shapImageSaveCallBack) {
        callBack = shapImageSaveCallBack;
    }

    public void SaveImagesByUrlsNoCache(List<String> imageUrls) {
        List<String> urls = new ArrayList<>();

        // 去除重复的地址
        for (String url : imageUrls) {
            // Duplicates are dropped and first occurrences are kept, so each URL's position in
            // urls is the index written into its file name.
            if (!urls.contains(url)) {
                urls.add(url);
            }
        }
        saveFiles.clear();
        saveNub = 0;
        allImageNub = urls.size();
        // The dialog shows 0/N before anything loads, for example 0/3 for three distinct URLs.
        showLoad(String.format("下载图片中%s/%s", saveNub, allImageNub));
        for (int i = 0; i < urls.size(); i++) {
            // The leading index lets LoadEnd restore URL order, and the hash ties the file to its
            // URL, so a later batch reuses a file only when the same URL sits at the same index.
            final String imageName = i + "pic" + SystemHelp.Md5(urls.get(i)) + ".jpg";
            final String filename = ImageUtils.fileIsExists(imageName);
            if (filename != null) {
                saveFiles.add(filename);
                // A cached hit completes synchronously, inside this loop.
                LoadEnd();
            } else {
                ImageLoader.getInstance().loadImage(urls.get(i), ImageConstants.updateimgOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // A compressed copy is saved under imageName and its returned path
                                // is recorded; the bitmap is recycled because nothing reads it
                                // afterwards.
                                saveFiles.add(ImageUtils.tmpAndCompressSave(loadedImage, imageName));
                                loadedImage.recycle();
                                LoadEnd();
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                // A failed URL still counts toward the total but adds no path, so
                                // the reported list can be shorter than the URL list.
                                LoadEnd();
                            }
                        });
            }
        }
    }

    public void LoadEnd() {
        saveNub++;
        // With 3 images, the first two completions show 1/3 and 2/3, and the third hides the
        // dialog.
        if (saveNub < allImageNub) {
            showLoad(String.format("下载图片中%s/%s", saveNub, allImageNub));
        } else {
            hideLoad();
            // Sorted by the URL index that begins each file name, so "2pic…" comes before "10pic…".
            Collections.sort(saveFiles, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return Integer.compare(index(a), index(b));
                }
            });
            // Completion order follows load timing, which is why the sort runs first; files
            // finishing as 1pic… then 0pic… are passed on as 0pic…, 1pic….
            callBack.onSuccess(saveFiles);

        }
    }

    private static int index(String path) {
        String name = new File(path).getName();
        // Parses the digits before the first "pic" in the bare file name; File.getName removes the
        // directory part first.
        return Integer.parseInt(name.substring(0, name.indexOf("pic")));
    }

    public void showLoad(String msg) {
        if (loadingAlert == null) {
            // Created on first use with the context from Base.getInstance(), then reused by later
            // batches.
            loadingAlert = new LoadingByMsgAlert(Base.getInstance());
        }
        loadingAlert.setMessage(msg);
        if (!loadingAlert.isShowing()) {
            loadingAlert.show();
        }
    }

    public void hideLoad() {
        if (loadingAlert != null) {
            if (loadingAlert.isShowing()) {
                loadingAlert.dismiss();
            }
        }
    }

}
