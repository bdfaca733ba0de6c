/*
 * Holds one window as a fragment. onCreate takes the WindowParam from its arguments, and
 * onCreateView builds a FrameLayout with the main MDWebview, given the window name and page
 * parameter, and loads realUrl. Showing and hiding run the page's open and close scripts.
 * onDestroyView runs the destroy script, then releases the main web view and every frame and
 * frame-group web view held in the maps. Callers fill those maps through the getters.
 */
package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;

import jsbridge.BridgeScript;

/**
 * One window: a main web view on WindowParam.realUrl, with the frames and frame groups opened in
 * it.
 */
public class MDWindow extends MDFragment {

    private WindowParam windowParam;
    private FrameLayout rootView;
    private MDWebview mainWebview;
    private final HashMap<String, MDBrowser> frames = new HashMap<String, MDBrowser>();
    private final HashMap<String, HashMap<String, MDBrowser>> frameGroups = new HashMap<String, HashMap<String, MDBrowser>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the arguments must carry the WindowParam under the key WindowParam, since
        // onCreateView reads its fields.
        windowParam = getArguments().getParcelable("WindowParam");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(getActivity());
        mainWebview = new MDWebview(getActivity(), windowParam.name, null);
        // Set before loadUrl so the page parameter is in place when the first page finishes
        // loading.
        mainWebview.setPageParam(windowParam.pageParam);
        rootView.addView(mainWebview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mainWebview.loadUrl(windowParam.realUrl);
        return rootView;
    }

    public WindowParam getWindowParam() {
        return windowParam;
    }

    public FrameLayout getRootView() {
        return rootView;
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The view may not exist yet, and then no script runs.
        if (mainWebview != null) {
            mainWebview.runScript(hidden ? BridgeScript.onViewCloseScript : BridgeScript.onViewOpenScript);
        }
    }

    /**
     * A closing window takes the animation its closeWin asked for: "none" closes it at once, with
     * the animation of R.anim.loading_no_anim (made here: aapt 1 keeps type id 1, where R puts
     * anim, for attr, so that resource cannot ship at its id).
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only the exiting side reads the stored animation. takeWindowAnimationType clears it, so
        // one closeWin request affects one exit. An entering animation never calls it and leaves
        // the value for the next exit.
        if (!enter && "none".equals(MDAnimation.takeWindowAnimationType())) {
            // Alpha from 1 to 1 over 0 ms leaves the view unchanged and ends at once.
            Animation none = new AlphaAnimation(1f, 1f);
            none.setDuration(0);
            return none;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The window is about to go away: its page hears onViewClose.
     */
    public void handleViewDisapper() {
        if (mainWebview != null) {
            mainWebview.runScript(BridgeScript.onViewCloseScript);
        }
    }

    @Override
    public void onDestroyView() {
        // The destroy script runs first because release marks the web view released, after which
        // runOnMain loads nothing.
        mainWebview.runScript(BridgeScript.onViewDestroyScript);
        mainWebview.release();
        for (MDBrowser browser : frames.values()) {
            browser.getMdWebview().release();
        }
        for (HashMap<String, MDBrowser> group : frameGroups.values()) {
            for (MDBrowser browser : group.values()) {
                browser.getMdWebview().release();
            }
        }
        // Emptied so that a recreated view does not find the released browsers again.
        frames.clear();
        frameGroups.clear();
        super.onDestroyView();
    }
}
