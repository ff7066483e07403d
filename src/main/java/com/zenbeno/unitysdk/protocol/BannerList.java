/*
 * Builds the banner list from JSON, then disables each banner whose stored ignore date equals
 * today. setIgnoreBanner disables a banner and records today for it in memory only; saveIgnoreList
 * prunes other days and persists the map. An ignore survives a restart only after saveIgnoreList
 * has run.
 */
package com.zenbeno.unitysdk.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenbeno.unitysdk.Const;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banners of initBanner's list. A banner ignored with "don't show today" stays hidden until the
 * day ends; the ignore list, {"bannerId": "yyyyMMdd"}, is kept in the SharedPreferences Const.SDK_PREF.
 */
public class BannerList extends ImageItemList {
    private static final String KEY_IGNORE_BANNERS = "IgnoreBanners";

    private final JSONObject ignoreList;

    public BannerList(JSONArray bannerArray, Activity activity) {
        for (int i = 0; i < bannerArray.length(); i++) {
            // Elements that are not objects are skipped instead of failing the whole list.
            JSONObject bannerJson = bannerArray.optJSONObject(i);
            if (bannerJson != null) {
                add(new BannerItem(bannerJson));
            }
        }

        ignoreList = loadIgnoreList(activity);
        String today = today();
        for (ImageItem item : this) {
            BannerItem banner = (BannerItem) item;
            // A banner is hidden only when its date matches today exactly, so entries from any
            // earlier day stop hiding it without being deleted first.
            if (today.equals(ignoreList.optString(String.valueOf(banner.getBannerId())))) {
                banner.setEnable(false);
            }
        }
    }

    public List<BannerItem> getEnableBanners() {
        List<BannerItem> enableBanners = new ArrayList<>();
        for (ImageItem item : this) {
            if (((BannerItem) item).isEnable()) {
                enableBanners.add((BannerItem) item);
            }
        }
        return enableBanners;
    }

    public void setIgnoreBanner(Long bannerId) {
        for (ImageItem item : this) {
            // Every banner with a matching id is disabled, duplicates included; the id is recorded
            // even when no banner in the list has it.
            if (item.getImageId().equals(bannerId)) {
                ((BannerItem) item).setEnable(false);
            }
        }
        try {
            ignoreList.put(String.valueOf(bannerId), today());
        } catch (JSONException e) {
            Log.w("ZenbeNoSDKPlugin", "setIgnoreBanner: " + e.getMessage());
        }
    }

    /**
     * Saves the banners ignored today; entries of earlier days are dropped.
     */
    public void saveIgnoreList(Activity activity) {
        String today = today();
        Iterator<String> keys = ignoreList.keys();
        while (keys.hasNext()) {
            // Keeps only today's entries so the stored map does not grow from day to day.
            if (!today.equals(ignoreList.optString(keys.next()))) {
                keys.remove();
            }
        }
        preferences(activity).edit().putString(KEY_IGNORE_BANNERS, ignoreList.toString()).apply();
    }

    private static JSONObject loadIgnoreList(Activity activity) {
        try {
            // A missing key reads as an empty object, and corrupt stored text is discarded, so
            // loading does not fail.
            return new JSONObject(preferences(activity).getString(KEY_IGNORE_BANNERS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences(Const.SDK_PREF, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Locale.US keeps the digits ASCII in any device locale; the date uses the default time
        // zone, so today ends at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
