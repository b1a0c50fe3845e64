/*
 * HttpUtils.post delivers one of these on the main looper. Failures arrive as an IOException that
 * names the request.
 */
package com.fenvabex.network.callback;

/**
 * The result of a request: the response body, or why it failed. Called on the main thread.
 */
public abstract class StringCallback {
    public abstract void onSuccess(String response);

    public abstract void onFailure(Throwable throwable);
}
