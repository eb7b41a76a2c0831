/*
 * Wraps one shared OkHttpClient to send GET, POST, DELETE and PUT requests asynchronously and
 * report results on the main thread. Each public request method builds its URL or body and then
 * calls execute. execute adds the X-Access-Token header from getBaseHead and tags the call with
 * Base.getInstance().getTag(), so cancelTag can find it, then enqueues it. Responses arrive on an
 * OkHttp worker thread and reach the HttpRequestCallback through mDelivery, a Handler on the main
 * looper, where the optional loading indicator is also shown and hidden. A 401 skips the callback
 * and instead logs the user out and opens LoginActivity.
 */
package com.elrevex.net;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elrevex.Base;
import com.elrevex.R;
import com.elrevex.activity.LoginActivity;
import com.elrevex.activity.MainActivity;
import com.elrevex.cache.MYunUserDataCache;
import com.elrevex.utils.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OKHttpUtil {

    /**
     * Created lazily by getInstance and dropped by ClearInstance; the next getInstance then builds
     * a new client with its own 30-second timeouts.
     */
    private static OKHttpUtil instance;

    public static final MediaType jsonContentType = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType fileContentType = MediaType.parse("application/octet-stream");

    /**
     * Method codes read by execute's switch; any other value makes execute return null without
     * sending anything.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int DELETE = 2;
    public static final int PUT = 3;

    private OkHttpClient mOkHttpClient = null;
    /**
     * Bound to the main looper, so callbacks and loading-indicator calls posted here run on the UI
     * thread.
     */
    private Handler mDelivery;

    public static OKHttpUtil getInstance() {
        if (instance == null) {
            synchronized (OKHttpUtil.class) {
                if (instance == null) {
                    instance = new OKHttpUtil();
                }
            }
        }
        return instance;
    }

    public static void ClearInstance() {
        instance = null;
    }

    public OKHttpUtil() {
        mDelivery = new Handler(Looper.getMainLooper());

        // Connect and read each time out after 30 seconds; a timeout arrives through onFailure
        // carrying the IOException message.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Matches with tag.equals, so tag must not be null; it scans both waiting and in-flight calls,
     * and a cancelled enqueued call still ends in onFailure.
     */
    public void cancelTag(Object tag) {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public Call get(String url, boolean showload, HttpRequestCallback callback) {
        return get(url, null, null, showload, callback);
    }

    /**
     * Query pairs are appended by addQueryForUrl; a non-null heads map gets the base headers
     * merged into it by execute.
     */
    public Call get(String url, Map<String, String> querys, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(addQueryForUrl(url, querys), OKHttpUtil.GET, null, heads, showload, mOkHttpClient, callback);
    }


    public Call post(String url, String postBody, boolean showload, HttpRequestCallback callback) {
        return post(url, postBody, null, showload, callback);
    }

    /**
     * postString goes out as a JSON body in UTF-8; its content is not checked.
     */
    public Call post(String url, String postString, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(url, OKHttpUtil.POST, RequestBody.create(jsonContentType, postString), heads, showload, mOkHttpClient, callback);
    }

    /**
     * Copies the shared client with retry-on-connection-failure turned off, so OkHttp does not
     * silently resend this POST after a dropped connection; the timeouts carry over.
     */
    public Call postNoRetry(String url, String postString, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        OkHttpClient client = mOkHttpClient.newBuilder()
                .retryOnConnectionFailure(false)
                .build();
        return execute(url, OKHttpUtil.POST, RequestBody.create(jsonContentType, postString), heads, showload, client, callback);
    }

    public Call postFile(String url, File file, boolean showload, HttpRequestCallback callback) {
        return postFile(url, file, null, showload, callback);
    }

    /**
     * The file is sent as an application/octet-stream body.
     */
    public Call postFile(String url, File file, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(url, OKHttpUtil.POST, RequestBody.create(fileContentType, file), heads, showload, mOkHttpClient, callback);
    }


    public Call postForm(String url, Map<String, String> forms, boolean showload, HttpRequestCallback callback) {
        return postForm(url, forms, null, showload, callback);
    }

    /**
     * A null forms map still produces a POST, with an empty form body.
     */
    public Call postForm(String url, Map<String, String> forms, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        FormBody.Builder requestbuilder = new FormBody.Builder();
        if (forms != null) {
            for (Map.Entry<String, String> entry : forms.entrySet()) {
                requestbuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return execute(url, OKHttpUtil.POST, requestbuilder.build(), heads, showload, mOkHttpClient, callback);
    }


    public Call delete(String url, Map<String, String> querys, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(addQueryForUrl(url, querys), OKHttpUtil.DELETE, null, heads, showload, mOkHttpClient, callback);
    }

    public Call deleteBody(String url, String postBody, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(url, OKHttpUtil.DELETE, RequestBody.create(jsonContentType, postBody), heads, showload, mOkHttpClient, callback);
    }

    /**
     * Only query parameters are sent; execute supplies an empty body because OkHttp refuses a PUT
     * without one.
     */
    public Call put(String url, Map<String, String> querys, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(addQueryForUrl(url, querys), OKHttpUtil.PUT, null, heads, showload, mOkHttpClient, callback);
    }

    public Call putBody(String url, String postBody, Map<String, String> heads, boolean showload, HttpRequestCallback callback) {
        return execute(url, OKHttpUtil.PUT, RequestBody.create(jsonContentType, postBody), heads, showload, mOkHttpClient, callback);
    }

    /**
     * The mOkHttpClient parameter hides the field, so the client passed in (the shared one or
     * postNoRetry's copy) is the one that runs the call.
     */
    public Call execute(String url, int type, RequestBody body, Map<String, String> head, final boolean showload, OkHttpClient mOkHttpClient, final HttpRequestCallback callback) {
        Call call = null;

        Request.Builder requestBuilder = new Request.Builder().url(url).tag(Base.getInstance().getTag());

        // With no headers given, a fresh base map is used; otherwise the base headers are written
        // into the caller's own map, replacing any caller value for X-Access-Token.
        if (head == null) {
            head = getBaseHead();
        } else {
            head.putAll(getBaseHead());
        }

        if (head != null) {
            for (Map.Entry<String, String> entry : head.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        switch (type) {
            case OKHttpUtil.GET:
                requestBuilder.get();
                break;
            case OKHttpUtil.POST:
                if (body != null) {
                    requestBuilder.post(body);
                }

                break;
            case OKHttpUtil.DELETE:
                if (body == null)
                    requestBuilder.delete();
                else
                    requestBuilder.delete(body);
                break;
            case OKHttpUtil.PUT:
                if (body == null)
                    requestBuilder.put(RequestBody.create(null, new byte[0]));
                else
                    requestBuilder.put(body);
                break;
            // Unknown type: returns null, shows no loader and never calls the callback.
            default:
                return call;
        }

        call = mOkHttpClient.newCall(requestBuilder.build());

        // Posted to the main thread before enqueueing; the success and failure senders hide the
        // loader only when showload is true, while the 401 path hides it always.
        if (showload) {
            mDelivery.post(new Runnable() {
                @Override
                public void run() {
                    Base.getInstance().showLoad();
                }
            });
        }

        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                sendFailureCallBack(e.getMessage(), callback, showload);
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // Only exactly 200 counts as success: a 201 or 204 passes isSuccessful yet falls
                // to the last branch and reaches onFailure with its body text.
                if (response.isSuccessful() && response.code() == 200) {
                    // string() reads and closes the body, so it can be read only once. A body cut
                    // off by the network is a failure.
                    try {
                        sendSuccessCallBack(response.body().string(), callback, showload);
                    } catch (IOException e) {
                        sendFailureCallBack(e.getMessage(), callback, showload);
                    }
                } else if (response.code() == 401) {
                    // The body is not read on this path, so it is closed here to release the
                    // connection.
                    response.close();
                    // On 401 the callback is never called; on the main thread the cached login is
                    // cleared, LoginActivity is started, then the current Base instance and any
                    // MainActivity are finished, in that order.
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            Base.getInstance().hideLoad();

                            UIHelper.ToastMessage(Base.getInstance(), "用户登录过期");

                            MYunUserDataCache.getInstance().loginOut();//退出登录状态
                            //退出到登录界面
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            intent.setClass(Base.getInstance(), LoginActivity.class);
                            Base.getInstance().startActivity(intent);

                            Base.getInstance().overridePendingTransition(0, R.anim.zoomout);
                            //noinspection ConstantConditions
                            Base.getInstance().finish();

                            // 先给主界面开启登录界面，然后关闭主界面
                            if (MainActivity.getMainInstance() != null) {
                                MainActivity.getMainInstance().finish();
                            }
                        }
                    });
                } else {
                    try {
                        // Error responses pass their body text, for example a server error page,
                        // to onFailure; if reading it fails, the exception message is passed
                        // instead.
                        sendFailureCallBack(response.body().string(), callback, showload);
                    } catch (IOException e) {
                        sendFailureCallBack(e.getMessage(), callback, showload);
                    }
                }
            }
        });

        return call;
    }

    /**
     * onSuccess runs before hideLoad, so the loader is still visible while the callback runs.
     */
    protected void sendSuccessCallBack(final String result, final HttpRequestCallback callback, final boolean showload) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
                if (showload) {
                    Base.getInstance().hideLoad();
                }
            }
        });
    }

    protected void sendFailureCallBack(final String result, final HttpRequestCallback callback, final boolean showload) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(result);
                if (showload) {
                    Base.getInstance().hideLoad();
                }
            }
        });
    }

    /**
     * Example: "a/b" with {x=1, y=2} becomes "a/b?x=1&y=2", in the map's iteration order. A null
     * map returns the URL unchanged, while an empty map still adds a trailing "?".
     */
    public String addQueryForUrl(String url, Map<String, String> querys) {
        if (querys != null) {
            if (!url.contains("?")) {
                url += ("?");
            }
            for (Map.Entry<String, String> entry : querys.entrySet()) {
                // Adds "&" only when the URL does not already end in "?" or "&", so "a/b?k=v" with
                // {x=1} gives "a/b?k=v&x=1"; keys and values are inserted exactly as given.
                if (!(url.endsWith("?") || url.endsWith("&"))) {
                    url += ("&");
                }
                url += String.format("%s=%s", entry.getKey(), entry.getValue());
            }
        }

        return url;
    }

    /**
     * Builds a new map on every call, with the token read from the cache at request time, so a
     * changed token applies from the next request on.
     */
    public Map<String, String> getBaseHead() {
    Map<String, String> head = new HashMap<>();
        head.put("X-Access-Token", MYunUserDataCache.getInstance().getToken());

        return head;
    }
}
