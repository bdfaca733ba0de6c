package com.pelronor.hybird.md.engine.window;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.pelronor.hybird.md.engine.bridge.MDModule;

/**
 * An activity holding windows: owns the MDFragmentManager and hands activity results to the module
 * that asked for them.
 */
public class MDActivity extends FragmentActivity {

    protected MDFragmentManager mdFragmentManager;
    private final SparseArray<MDModule> resultModules = new SparseArray<MDModule>();

    public MDFragmentManager getMDFragmentManager() {
        return mdFragmentManager;
    }

    public void startActivityForResult(MDModule module, Intent intent, int requestCode) {
        // A second request with the same code replaces the module waiting on it.
        resultModules.put(requestCode, module);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MDModule module = resultModules.get(requestCode);
        if (module != null) {
            // Removed before the call, so a module hears each request once. Codes no module
            // started reach only super.
            resultModules.remove(requestCode);
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back closes the top window; on the root window it ends the activity.
     */
    @Override
    public void onBackPressed() {
        // windowNames holds the open windows; with only one left, back finishes the activity.
        if (mdFragmentManager != null && mdFragmentManager.windowNames.size() > 1) {
            mdFragmentManager.back();
        } else {
            finish();
        }
    }
}
