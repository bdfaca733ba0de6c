package com.pelronor.hybird.md.engine;

import android.webkit.WebView;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Test code: Robolectric's web view, which loads no page and runs no script, keeping every URL
 * each web view is given; finishLoads plays the system web view's part of ending a page load.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /** Every URL given to any web view, in order, after its window (and frame) name. */
    static final List<String> log = new ArrayList<String>();
    /**
     * These are views with a page load pending, in the order they were asked. Only non-javascript
     * URLs start a page load.
     */
    private static final List<WebView> loading = new ArrayList<WebView>();

    final List<String> urls = new ArrayList<String>();

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        urls.add(url);
        // Only engine pages have a window and frame name for the log.
        if (view instanceof MDWebview) {
            MDWebview page = (MDWebview) view;
            log.add(page.getWindowName() + (page.getFrameName() == null ? "" : "/" + page.getFrameName()) + ": " + url);
        }
        if (!url.startsWith("javascript:")) {
            loading.add(view);
        }
        // The shadow still records the URL as last loaded, which finishLoads hands to
        // onPageFinished.
        super.loadUrl(url);
    }

    public static List<String> urls(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).urls;
    }

    public static void clear() {
        log.clear();
        loading.clear();
    }

    /** Each page that was asked to load has loaded. */
    static void finishLoads() {
        // The loop re-checks the list rather than walking a copy, so pages asked to load during
        // onPageFinished are finished in the same call.
        while (!loading.isEmpty()) {
            WebView view = loading.remove(0);
            ShadowWebView shadow = Shadow.extract(view);
            // A view destroyed in the meantime gets no onPageFinished.
            if (!shadow.wasDestroyCalled()) {
                shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
            }
        }
    }
}
