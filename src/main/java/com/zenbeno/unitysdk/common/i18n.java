package com.zenbeno.unitysdk.common;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * Holds the text map the game passes through SDKProxyHelper.setLang.
 */
public class i18n {
    private static i18n INSTANCE;

    private JSONObject map;

    public static synchronized i18n getIns() {
        if (INSTANCE == null) {
            INSTANCE = new i18n();
        }
        return INSTANCE;
    }

    /**
     * A later call replaces the whole map, and a null map makes get fall back to the string
     * resources.
     */
    public void init(Activity activity, JSONObject map) {
        this.map = map;
    }

    /**
     * The map's text under the id's name, else the id's default string resource.
     */
    public static String get(Context context, TextId id) {
        JSONObject map = getIns().map;
        // A key that is present wins, even when its text is empty.
        if (map != null && map.has(id.name())) {
            return map.optString(id.name());
        }
        return context.getString(id.defaultResId);
    }
}
