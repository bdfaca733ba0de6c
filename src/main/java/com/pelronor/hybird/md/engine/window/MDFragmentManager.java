/*
 * Manages a stack of hybrid web windows, each an MDWindow fragment in one container, and
 * broadcasts events to every webview they hold. Opening goes through dispathcTranscation, which
 * drops rapid repeat calls, then through startWindow. startWindow either adds a new window in one
 * transaction or loads the requested url into an existing one and pops back to it. windowNames is
 * the shared state: every open, pop and close updates it together with the back stack, and top and
 * previous window lookups read only its tail. dispatchEvent and dispatchAllWebView walk every
 * window's main webview, its frames and its frame groups.
 */
package com.pelronor.hybird.md.engine.window;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDAnimation;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jsbridge.LogUtil;
import jsbridge.WindowUtil;

/**
 * Keeps a stack of window fragments in one container. windowNames mirrors the back stack in push
 * order (less the windows closed in place), and the last entry is the top window. Each window's
 * fragment tag and back stack entry name are both its window name.
 */
public class MDFragmentManager implements FragmentManager.OnBackStackChangedListener {
    /**
     * Minimum gap in milliseconds between two accepted dispathcTranscation calls.
     */
    private static final int CLICK_SPACE_TIME = 400;
    public static final String ARG_REQUEST_CODE = "arg_request_code";
    public static final String ARG_RESULT_CODE = "arg_result_code";
    public static final String ARG_RESULT_BUNDLE = "arg_bundle";

    private MDActivity context;
    private FragmentManager mFragmentManager;
    private int containerViewId;
    public LinkedList<String> windowNames;

    /**
     * Time of the last accepted dispathcTranscation call; 0 until the first, so the first call
     * always passes the gap check.
     */
    private long mCurrentTime;

    @SuppressLint("HandlerLeak")
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // A message's obj must be a WindowParam, or the cast throws.
            startWindow((WindowParam) message.obj);
        }
    };

    public MDFragmentManager(MDActivity context, int containerViewId) {
        this.context = context;
        this.mFragmentManager = context.getSupportFragmentManager();
        this.containerViewId = containerViewId;
        // The listener callback, onBackStackChanged, has an empty body.
        this.mFragmentManager.addOnBackStackChangedListener(this);
        windowNames = new LinkedList<String>();
    }

    public void dispathcTranscation(WindowParam wp, int requestCode, int launchMode) {
        // With 400 ms spacing, if a call is accepted at t=1000 then a call at 1300 is dropped
        // because the gap is 300 < 400, and a call at 1400 is accepted because the gap of 400 is
        // not less than 400.
        if (System.currentTimeMillis() - mCurrentTime < CLICK_SPACE_TIME) {
            return;
        }
        mCurrentTime = System.currentTimeMillis();
        // handleLaunchMode returns false in every case, so startWindow runs for each accepted
        // call, after any bundle refresh.
        if (!handleLaunchMode(wp, launchMode))
            startWindow(wp);
    }

    private boolean handleLaunchMode(WindowParam wp, int launchMode) {
        MDWindow win = findWindowFragment(wp.name);
        if (win != null) {
            switch (launchMode) {
                case 1:
                    // Launch mode 1 refreshes an existing window's bundle only when its index in
                    // the fragment list equals the top back stack position. This delivers the new
                    // bundle but still returns false, so startWindow then finds the window open.
                    if (mFragmentManager.getFragments().indexOf(win) == mFragmentManager.getBackStackEntryCount() - 1) {
                        handleNewBundle(win);
                    }
                    break;
                default:
                    break;
            }

        }
        return false;
    }

    private boolean handleNewBundle(Fragment fragment) {
        boolean handle = false;
        if (fragment != null && fragment instanceof MDFragment) {
            ((MDFragment) fragment).onNewBundle(((MDFragment) fragment).getNewBundle());
            handle = true;
        }
        return handle;
    }

    public void startWindow(WindowParam wp) {
        // The returned list is discarded.
        getAllWindows();
        MDWindow fragment = findWindowFragment(wp.name);
        // The lookup is by fragment tag, which openWinDelay sets to the window name.
        if (fragment == null) { //当前并不存在要加载的webview，需要新加一个webview

            LogUtil.log("old fragment:----" + wp.name + "is null");

            Fragment oldFragment = getTopWindowFragment();//当前面对的webview,需要公 oldFragmnet进行隐藏，newFragment显示

            Bundle mBundle = new Bundle();
            mBundle.putParcelable("WindowParam", wp);
            final WindowParam param = wp;

            final String windowName = wp.name;
            if (windowName.equals("root")) {
                // The root window is flagged in its arguments so MDWindow can tell it apart.
                mBundle.putBoolean("isroot", true);
            }
            // Each window is an MDWindow built from the WindowParam parcelled into its arguments.
            final Fragment newFragment = Fragment.instantiate(context, MDWindow.class.getName(), mBundle);
            if (wp.delay != 0) {
                // The delay is served on the main looper, where the transaction is then begun and
                // committed.
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openWinDelay(newFragment, windowName, oldFragment);
                    }

                }, param.delay);
            } else {
                openWinDelay(newFragment, windowName, oldFragment);
            }
        } else {
            //已经存在需要加载的webview,另外，判断是否需要重刷，重载url
            fragment = findWindowFragment(wp.name);
            // The url is loaded again when reload is set or when the main webview already shows
            // realUrl; otherwise the current page is kept.
            if (wp.reload || (fragment.getMainWebview().getUrl().equals(wp.realUrl))) {//需要重新刷新
                fragment.getMainWebview().loadUrl(wp.realUrl);

            }
            // Brings the existing window back to the top by popping every window above it. Nothing
            // is popped when its name is not in windowNames.
            popTo(wp.name);
        }
    }

    /**
     * One transaction adds the new window, hides the previous top and pushes a back stack entry
     * named after the window. popTo and handleBack can then pop by that name. The name is recorded
     * with the transaction, which runs at once, so each listed name has its window.
     */
    private void openWinDelay(Fragment newFragment, String windowName, Fragment oldFragment) {
        // Adds the name before the transaction, so getTopWindowName returns the new window as soon
        // as it is shown.
        addWindowName(windowName);
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(containerViewId, newFragment, windowName);
        if (oldFragment != null) {
            transaction.hide(oldFragment);
        }
        // Back stack entries and windowNames entries correspond one to one, but for a window
        // closed in place (handleBack), whose entry stays; closeWindow counts windowNames.
        transaction.addToBackStack(windowName);
        transaction.commit();
        // Runs the commit at once instead of queueing it, so the new fragment is findable by tag
        // as soon as this returns.
        mFragmentManager.executePendingTransactions();
    }

    /**
     * Looks up the fragment tagged with the last name in windowNames. The cast means a fragment of
     * another type under that tag throws ClassCastException.
     */
    public MDWindow getTopWindowFragment() {
        MDWindow mdWindow = (MDWindow) mFragmentManager.findFragmentByTag(getTopWindowName());
        return mdWindow;
    }

    /**
     * Uses the second-to-last name, or null when fewer than two windows are listed.
     */
    public MDWindow getPreWindowFragment() {
        return (MDWindow) mFragmentManager.findFragmentByTag(getPreWindowName());
    }

    public MDWindow findWindowFragment(String windowName) {
        if (null == mFragmentManager) {
            // The manager is set in the constructor, so this throws only if that lookup gave null.
            throw new RuntimeException("FragmentManager is null");
        }
        MDWindow fragment = (MDWindow) mFragmentManager.findFragmentByTag(windowName);
        return fragment;
    }

    public List<Fragment> getAllWindows() {
        return mFragmentManager.getFragments();
    }


    public void popTo(String windowName) {
        // A name that is not listed (never opened, or closed) has no window to go back to.
        if (!windowNames.contains(windowName)) {
            return;
        }
        // Trims windowNames before popping. For [root,a,b,c] and popTo("a"), the names become
        // [root,a], and b and c are released.
        remvoeWindowNameTo(windowName);
        // Flag 0 keeps the named entry and pops only the entries above it. This pop is queued
        // rather than run at once.
        mFragmentManager.popBackStack(windowName, 0);
    }

    public void popTo(WindowParam param) {
        popTo(param.name);
    }

    public Fragment findStackFragment(String windowName, FragmentManager mFragmentManager) {
        Fragment fragment = mFragmentManager.findFragmentByTag(windowName);
        return fragment;
    }

    public void close(WindowParam winInfo) {
        // The animation goes into a static field, so it applies to whatever window transition runs
        // next.
        if (winInfo != null && winInfo.animation != null)
            MDAnimation.currentWindowAnimation = winInfo.animation;
        // A null param or an empty name closes the top window instead.
        if (winInfo != null && !MDTextUtil.isEmpty(winInfo.name)) {
            closeTagWindow(winInfo.name);
        } else {
            closeCurrentWindow();
        }
    }

    public void back() {
        closeCurrentWindow();
    }

    public void closeCurrentWindow() {
        // A null name sends handleBack down its pop path, which closes the top window.
        closeWindow(mFragmentManager, null, true);
    }

    public void closeTagWindow(String windowName) {
        closeWindow(mFragmentManager, windowName, true);
    }

    public void closeWindow(FragmentManager manager, String windowName, boolean immediate) {
        // The last remaining window is never closed. With one or zero windows this call does
        // nothing.
        if (windowNames.size() > 1) {
            handleBack(windowName, immediate);
        }
    }

    private void handleBack(String wname, boolean immediate) {
        String topName = getTopWindowName();
        // A named window that is not on top is removed in place with no back stack pop, so its
        // back stack entry remains until a pop below it; windowNames, not the back stack, counts
        // the windows. An unknown name closes nothing. Closing the top window, or passing no
        // name, takes the pop path below.
        if (!MDTextUtil.isEmpty(wname) && !TextUtils.equals(topName, wname)) {
            FragmentTransaction fs = mFragmentManager.beginTransaction();
            Fragment f = mFragmentManager.findFragmentByTag(wname);
            if (f != null) {
                fs.remove(f);
            }
            // Commits even after the activity has saved state, since no back stack entry is
            // recorded here.
            fs.commitAllowingStateLoss();
            windowNames.remove(wname);
        } else {
            Pair<String, Integer> pair = getNeedCloseWindowName();
            if (pair != null) {
                String needClosename = pair.first;
                // Keeps names up to and including the target. For [root,a,b] with target a at
                // index 1, idx is 2 and b is removed from the list.
                int idx = pair.second + 1;
                if ((idx) <= windowNames.size()) {
                    while (windowNames.size() > idx) {
                        windowNames.removeLast();
                    }
                } else {
                    windowNames.removeLast();
                }

                if (!immediate)
                    mFragmentManager.popBackStack(needClosename, 0);
                else
                    mFragmentManager.popBackStackImmediate(needClosename, 0);
            }

        }
    }

    private void backToTargWindow(String tagwindow) {

    }

    private Pair<String, Integer> getNeedCloseWindowName() {
        Pair<String, Integer> pair = null;
        if (windowNames.size() < 2)
            return pair;
        // Scans downward from the second-to-last name for the nearest window still added.
        for (int i = windowNames.size() - 2; i >= 0; i--) {
            String localName = windowNames.get(i);
            // A window removed in place by handleBack is no longer added, so it is skipped. This
            // matters only if its name is still listed.
            if (mFragmentManager.findFragmentByTag(localName).isAdded()) {
                pair = new Pair<String, Integer>(localName, i);
                return pair;
            }
        }
        // Null when no listed window below the top is still added, in which case handleBack
        // changes nothing.
        return pair;
    }

    @Override
    public void onBackStackChanged() {
    }

    public void dispatchEvent(String evt, String data) {
        List<Fragment> fragments = getAllWindows();
        // With no fragments, nothing is dispatched.
        if (fragments == null)
            return;
        for (Fragment f : fragments) {
            if (f instanceof MDWindow) {
                MDWindow mdWindow = (MDWindow) f;
                dispatchEvent(evt, data, mdWindow.getMainWebview());
                HashMap<String, MDBrowser> frames = mdWindow.getFrames();
                if (frames != null) {
                    Iterator<Map.Entry<String, MDBrowser>> it = frames.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, MDBrowser> entry = it.next();
                        // Every frame webview of the window receives the event, as well as the
                        // main webview.
                        dispatchEvent(evt, data, entry.getValue().getMdWebview());
                    }
                }
                HashMap<String, HashMap<String, MDBrowser>> frameGroups = mdWindow.getFrameGroups();
                if (frameGroups != null) {
                    Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> groupIt = frameGroups.entrySet().iterator();
                    while (groupIt.hasNext()) {
                        Map.Entry<String, HashMap<String, MDBrowser>> wspage = groupIt.next();
                        Iterator<Map.Entry<String, MDBrowser>> groups = wspage.getValue().entrySet().iterator();
                        while (groups.hasNext()) {
                            Map.Entry<String, MDBrowser> entry = groups.next();
                            // Frame groups are nested maps, and each browser inside every group is
                            // reached.
                            dispatchEvent(evt, data, entry.getValue().getMdWebview());
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the same webviews in the same order as dispatchEvent, but hands each one to the
     * listener. A null listener still walks the windows and calls nothing.
     */
    public <T> void dispatchAllWebView(T t, IDispatchWebView<T> l) {
        List<Fragment> fragments = getAllWindows();
        if (fragments == null)
            return;
        for (Fragment f : fragments) {
            if (f instanceof MDWindow) {
                MDWindow mdWindow = (MDWindow) f;
                MDWebview mainWebview = mdWindow.getMainWebview();
                if (l != null)
                    l.dispatch(t, mainWebview);
                HashMap<String, MDBrowser> frames = mdWindow.getFrames();
                if (frames != null) {
                    Iterator<Map.Entry<String, MDBrowser>> it = frames.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, MDBrowser> entry = it.next();
                        if (l != null)
                            l.dispatch(t, entry.getValue().getMdWebview());
                    }
                }
                HashMap<String, HashMap<String, MDBrowser>> frameGroups = mdWindow.getFrameGroups();
                if (frameGroups != null) {
                    Iterator<Map.Entry<String, HashMap<String, MDBrowser>>> groupIt = frameGroups.entrySet().iterator();
                    while (groupIt.hasNext()) {
                        Map.Entry<String, HashMap<String, MDBrowser>> wspage = groupIt.next();
                        Iterator<Map.Entry<String, MDBrowser>> groups = wspage.getValue().entrySet().iterator();
                        while (groups.hasNext()) {
                            Map.Entry<String, MDBrowser> entry = groups.next();
                            if (l != null)
                                l.dispatch(t, entry.getValue().getMdWebview());
                        }
                    }
                }
            }
        }
    }

    public void dispatchEvent(String evt, String data, MDWebview webView) {
        // Only webviews that registered evt receive it; the others are skipped silently.
        HashMap<String, CallbackInfo> listeners = webView.getEvents();
        if (listeners != null && listeners.containsKey(evt)) {
            CallbackInfo callbackInfo = listeners.get(evt);
            // The data is written into the CallbackInfo stored in the webview's map, so that
            // stored object keeps the latest data.
            callbackInfo.data = data;
            webView.sendCallback(callbackInfo);
        }
    }

    /**
     * Looks up a window by fragment tag. It returns the main webview's listeners only when evt is
     * empty, and null otherwise or when no MDWindow has that tag.
     */
    public String getEnentListeners(String frameName, String evt) {
        Fragment fragemt = mFragmentManager.findFragmentByTag(frameName);
        String events = null;
        if (fragemt != null && fragemt instanceof MDWindow) {
            MDWindow mdWindow = (MDWindow) fragemt;
            if (MDTextUtil.isEmpty(evt)) {
                events = mdWindow.getMainWebview().getEventListeners();
            }
        }
        return events;
    }


    public interface IDispatchWebView<T> {
        void dispatch(T t, MDWebview webView);
    }

    /**
     * 添加并维护window的名字
     */
    public void addWindowName(String windowName) {
        // Duplicates are ignored, so each name appears at most once and reopening an open name
        // keeps its first position.
        if (!windowNames.contains(windowName))
            windowNames.add(windowName);
    }

    public boolean removeWindowName(String windowName) {
        return windowNames.remove(windowName);
    }

    public void remvoeWindowNameTo(String wname) {
        int len = windowNames.size();
        int idx = len;
        // Searches from the end. If wname is absent, idx stays at len and nothing is removed.
        for (int i = len - 1; i >= 0; i--) {
            if (wname.equals(windowNames.get(i))) {
                idx = i;
                break;
            }
        }
        // Removes from the end downward, so the lower indices stay valid as the list shrinks.
        for (int i = len - 1; i > idx; i--) {
            String s = windowNames.remove(i);
            //回收webview
            MDWindow fragment = findWindowFragment(s);
            // Each dropped window is told it is disappearing before WindowUtil releases it under
            // its name.
            fragment.handleViewDisapper();
            WindowUtil.releaseWindow(s);
        }
    }

    public String getPreWindowName() {
        String result;
        if (windowNames == null)
            result = "";
        else {
            int size = windowNames.size();
            if (size - 2 >= 0) {
                result = windowNames.get(size - 2);
            } else {
                result = null;
            }
        }
        return result;
    }

    public String getTopWindowName() {
        return (windowNames == null || windowNames.size() == 0) ? null : windowNames.getLast();
    }
}
