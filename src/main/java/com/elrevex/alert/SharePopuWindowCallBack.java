/*
 * Tells the popup's owner whether a share intent was started.
 */
package com.elrevex.alert;

public interface SharePopuWindowCallBack {
    void onSuccess(String result);
    void onFailure(String result);
}
