package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * A frame: the view that holds one MDWebview.
 */
public class MDBrowser extends FrameLayout {

    private final MDWebview mdWebview;
    private String url;

    public MDBrowser(Context context, String windowName, String frameName) {
        super(context);
        mdWebview = new MDWebview(context, windowName, frameName);
        addView(mdWebview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads url unless it is the page already loaded here.
     */
    public void load(String url) {
        // A null url, or the same url again, does nothing; to reload, load another url. The page's
        // own navigation does not change this.url.
        if (url != null && !url.equals(this.url)) {
            this.url = url;
            mdWebview.loadUrl(url);
        }
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }
}
