package com.zenbeno.unitysdk.common;

import com.zenbeno.unitysdk.R;

/**
 * Texts of the SDK's own screens; the name is the key in setLang's map, the string resource the
 * default.
 */
public enum TextId {
    /**
     * Its name, not_show_today, is the key the game's text map must use.
     */
    not_show_today(R.string.not_show_today);

    final int defaultResId;

    TextId(int defaultResId) {
        this.defaultResId = defaultResId;
    }
}
