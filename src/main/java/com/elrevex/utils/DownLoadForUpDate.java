/*
 * Downloads one URL to update.apk in the shared SD_PATH folder on an OkHttp background thread,
 * reports bytes through a progress listener, and posts the outcome to the main thread.
 * downLoadFile builds a one-off client whose network interceptor wraps each response body. The
 * listener therefore sees progress while onResponse copies the stream to disk.
 */
package com.elrevex.utils;

import android.os.Handler;
import android.os.Looper;

import com.elrevex.net.OKHttpUtil;
import com.elrevex.net.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads the app's update package, reporting progress, into the shell's folder. */
public class DownLoadForUpDate {
    public interface DownLoadCallBack {
        void onsuccess(File file);

        void onfaile(String errMsg);
    }

    /**
     * Both callbacks are posted through this handler, so onsuccess and onfaile always run on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public void downLoadFile(String url, final ProgressResponseBody.ProgressResponseListener listener, final DownLoadCallBack callBack) {
        // newBuilder copies the shared client's settings, so the interceptor is added only to this
        // client and not to every call of the shared one.
        OKHttpUtil.getInstance().getOkHttpClient().newBuilder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    // Wrapping the body here means every byte that onResponse reads passes through
                    // ProgressResponseBody, which is how the listener gets its counts.
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
                })
                .build()
                .newCall(new Request.Builder().url(url).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of passing null on.
                        main.post(() -> callBack.onfaile(String.valueOf(e.getMessage())));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Every download writes the same name, so a new package replaces the
                        // previous one.
                        File file = new File(SDPATH.SD_PATH, "update.apk");
                        file.getParentFile().mkdirs();
                        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                            // The check sits inside the try so that a non-2xx status still closes
                            // the streams. It then reaches onfaile as "HTTP " plus the code, for
                            // example "HTTP 404".
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                            main.post(() -> callBack.onsuccess(file));
                        } catch (IOException e) {
                            main.post(() -> callBack.onfaile(String.valueOf(e.getMessage())));
                        }
                    }
                });
    }
}
