package com.pelronor.hybird.md.engine.util;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class MDGsonUtil {

    /**
     * Gson instances are thread-safe, so one is shared.
     */
    private static final Gson gson = new Gson();

    public static Gson getInstance() {
        return gson;
    }

    /**
     * The page's JSON object as name to value; a value that is not a string is given as its JSON
     * text, a null one as null.
     */
    public static HashMap<String, String> jsonToMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Null or empty text gives an empty map, as does text that is not a JSON object.
        if (MDTextUtil.isEmpty(json)) {
            return map;
        }
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Example: {"a":1,"b":"x","c":null} gives a to "1", b to "x" and c to null.
                map.put(key, obj.isNull(key) ? null : obj.get(key).toString());
            }
        } catch (JSONException e) {
            MDModlueUtil.log("not a JSON object: " + json);
        }
        return map;
    }

    public static String mapToJson(HashMap<String, Object> map) {
        return gson.toJson(map);
    }
}
