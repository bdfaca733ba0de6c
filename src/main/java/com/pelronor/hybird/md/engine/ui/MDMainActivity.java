package com.pelronor.hybird.md.engine.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.md.engine.window.MDFragmentManager;
import com.pelronor.mdloader.R;

/**
 * The launcher: one container for the windows, and the window "root" on the config's start page.
 */
public class MDMainActivity extends MDActivity {

    public static final String ROOT_WINDOW = "root";

    private ImageView launchView;
    /** The data of the push notification the app was opened from, until a page listens for it. */
    private String notifyClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        // The window fragments go into this container by its id, the same id MDFragmentManager is
        // given below.
        container.setId(R.id.framelayout);
        content.addView(container);
        launchView = new ImageView(this);
        launchView.setImageResource(R.drawable.splash);
        launchView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the container, so the launch view draws over the windows until
        // removeLaunchView.
        content.addView(launchView);
        setContentView(content);
        mdFragmentManager = new MDFragmentManager(this, R.id.framelayout);
        // On a restore the fragment manager brings the windows back itself, so root is opened only
        // on a fresh start.
        if (savedInstanceState == null) {
            ConfigInfo config = MDConfigLoad.loadConfigInfo(this);
            WindowParam wp = new WindowParam();
            wp.name = ROOT_WINDOW;
            wp.url = config.startPage;
            wp.realUrl = MDModlueUtil.getRealFilePath(config.startPage, this);
            mdFragmentManager.dispathcTranscation(wp, 0, 0);
        }
        // Read on every create, a restore too, and held until sendNotifyClicked hands it to a
        // page.
        if ("jpush".equals(getIntent().getAction())) {
            notifyClicked = getIntent().getStringExtra("jpushData");
        }
    }

    /**
     * A page listens for notifyclicked: the notification the app was opened from is told, once.
     */
    public void sendNotifyClicked() {
        if (notifyClicked != null) {
            mdFragmentManager.dispatchEvent("notifyclicked", notifyClicked);
            notifyClicked = null;
        }
    }

    /**
     * Takes away the launch view shown over the root window since the start.
     */
    public void removeLaunchView() {
        if (launchView != null) {
            ((ViewGroup) launchView.getParent()).removeView(launchView);
            launchView = null;
        }
    }
}
