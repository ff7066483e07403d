package com.zenbeno.unitysdk.protocol;

import org.json.JSONObject;

/**
 * A banner of initBanner's list: {"bannerId": number, "imageUrl": text, "clickURL": text}. The
 * banner id is also its image id.
 */
public class BannerItem extends ImageItem {
    private final String clickURL;
    private boolean enable = true;

    public BannerItem(JSONObject json) {
        // A missing bannerId reads as 0, and a missing URL as an empty text.
        super(json.optLong("bannerId"), json.optString("imageUrl"));
        clickURL = json.optString("clickURL");
    }

    public Long getBannerId() {
        return getImageId();
    }

    public String getClickURL() {
        return clickURL;
    }

    /**
     * False once the banner is ignored for today.
     */
    public boolean isEnable() {
        return enable;
    }

    /**
     * Package-private, so only BannerList can turn a banner off.
     */
    void setEnable(boolean enable) {
        this.enable = enable;
    }
}
