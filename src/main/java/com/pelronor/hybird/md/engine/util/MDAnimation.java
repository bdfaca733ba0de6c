package com.pelronor.hybird.md.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The animation asked for by the last closeWin ("none", or {"type": "none", ...}); the closing
 * window takes it.
 */
public class MDAnimation {

    /**
     * Set before a window closes; read and cleared by takeWindowAnimationType.
     */
    public static String currentWindowAnimation;

    /**
     * The type of the current window animation, which is then spent; null when none was asked.
     */
    public static String takeWindowAnimationType() {
        String animation = currentWindowAnimation;
        currentWindowAnimation = null;
        // A plain name such as "none" is returned as is; only text starting with "{" is parsed.
        if (animation == null || !animation.startsWith("{")) {
            return animation;
        }
        try {
            return new JSONObject(animation).optString("type", null);
        } catch (JSONException e) {
            // Bad JSON counts as no animation.
            return null;
        }
    }
}
