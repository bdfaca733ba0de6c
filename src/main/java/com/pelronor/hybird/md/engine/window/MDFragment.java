package com.pelronor.hybird.md.engine.window;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A window fragment that can be handed a new bundle while it is open.
 */
public class MDFragment extends Fragment {

    private Bundle newBundle;

    public Bundle getNewBundle() {
        // Returns the latest bundle from onNewBundle, or else the arguments the fragment was made
        // with.
        return newBundle != null ? newBundle : getArguments();
    }

    public void onNewBundle(Bundle bundle) {
        newBundle = bundle;
    }
}
