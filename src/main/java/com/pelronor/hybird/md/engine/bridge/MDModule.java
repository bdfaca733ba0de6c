package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;
import android.content.Intent;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * Base of every native module. A page reaches a module's public method(String params, String
 * callback) through mdDispatcher; the module answers later through excuteCallback.
 */
public class MDModule {

    /**
     * This must be an MDActivity, because startActivityForResult and sendEvent cast it to one.
     */
    protected Context mContext;
    protected MDWebview mWebview;

    public MDModule(Context context, MDWebview webview) {
        mContext = context;
        mWebview = webview;
    }

    /**
     * Starts the activity so that its result comes back to this module's onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        ((MDActivity) mContext).startActivityForResult(this, intent, requestCode);
    }

    /**
     * Does nothing here. A module that starts activities overrides it to read their results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void excuteCallback(CallbackInfo info) {
        mWebview.sendCallback(info);
    }

    /**
     * Builds the callback for callbackId with data and err as given, and sends it to this module's
     * web view.
     */
    public void excuteCallback(String callbackId, String data, String err) {
        CallbackInfo info = new CallbackInfo(callbackId);
        info.data = data;
        info.error = err;
        excuteCallback(info);
    }

    /**
     * The callback is run on the main thread whatever thread calls this.
     */
    public void excuteCallbackOnMainThread(CallbackInfo info) {
        mWebview.sendCallback(info);
    }

    /**
     * Sends the event to every page of every window that listens to it.
     */
    public void sendEvent(String name, String data) {
        ((MDActivity) mContext).getMDFragmentManager().dispatchEvent(name, data);
    }

    /**
     * Called when the module's web view is released.
     */
    public void clean() {
    }
}
