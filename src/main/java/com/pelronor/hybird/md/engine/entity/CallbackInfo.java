package com.pelronor.hybird.md.engine.entity;

/**
 * One answer to a page: the page's callback id, the result and the error, each a JSON string or
 * null.
 */
public class CallbackInfo {
    public String callbackId;
    public String data;
    public String error;

    public CallbackInfo() {
    }

    /**
     * For an answer still to be filled in: data and error start as null.
     */
    public CallbackInfo(String callbackId) {
        this.callbackId = callbackId;
    }
}
