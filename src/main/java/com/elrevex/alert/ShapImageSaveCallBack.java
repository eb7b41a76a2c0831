/*
 * Receives the saved image paths when a ShapImageSave batch finishes.
 */
package com.elrevex.alert;

import java.util.List;

interface ShapImageSaveCallBack {
    void onSuccess(List<String> files);
    void onFailure(String result);
}
