package com.elrevex.net;

/**
 * OKHttpUtil calls both methods through its Handler, never on the network thread.
 */
public interface HttpRequestCallback {
    /**
     * 服务请求成功
     *
     * @param response String返回值
     */
    void onSuccess(String response);

    /**
     * 服务请求失败
     *
     * @param response String返回值
     */
    void onFailure(String response);
}
