/*
 * Result listener for the download helpers: onSuccess receives the saved file entries, and
 * onFailure receives a message.
 */
package com.elrevex.utils;

import java.util.List;

public interface ImageFileDownLoadCallBack {
	void onSuccess(List<String> files);
	void onFailure(String msg);
}
