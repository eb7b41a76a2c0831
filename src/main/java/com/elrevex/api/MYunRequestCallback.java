/*
 * Receives one outcome per request: onSuccess with the typed value, or onFailure with an error
 * message.
 */
package com.elrevex.api;

public interface MYunRequestCallback<T> {

    public void onSuccess(T result);

    public void onFailure(String error);
}
