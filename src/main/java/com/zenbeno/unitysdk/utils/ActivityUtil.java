/*
 * Static helpers that start an activity by class with string extras, finish an activity on its UI
 * thread, and read a trimmed string extra from a bundle.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class ActivityUtil {
    /**
     * An ActivityNotFoundException is swallowed, so the caller gets no signal that nothing
     * started.
     */
    public static void nextActivity(Context currentActivity, Class<?> activity, HashMap<String,String> extra) {
        try {
            currentActivity.startActivity(getNextLayout(currentActivity, activity, extra));
        }
        catch (ActivityNotFoundException e) {
        }
    }

    public static void nextActivityForResult(Activity currentActivity, Class<?> activity, HashMap<String,String> extra, int requestCode) {
        try {
            currentActivity.startActivityForResult(getNextLayout(currentActivity, activity, extra), requestCode);
        }
        catch (ActivityNotFoundException e) {
        }
    }

    /**
     * finish is posted through runOnUiThread so this can be called from any thread; a null
     * activity is ignored.
     */
    public static void closeActivity(final Activity currentActivity) {
        if (currentActivity == null) {
            return;
        }

        try {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    currentActivity.finish();
                }
            });
        }
        catch (Exception e) {
        }
    }

    /**
     * Builds an explicit intent for the given class and copies every map entry as a string extra;
     * a null map gives an empty bundle. The flag turns off the transition animation.
     */
    public static Intent getNextLayout(Context currentActivity, Class<?> activity, HashMap<String,String> extra) {
        Intent intent = new Intent();
        intent.setClass(currentActivity, activity);

        Bundle extraBundle = new Bundle();

        if (extra != null) {
            for (String key : extra.keySet()) {
                extraBundle.putString(key, extra.get(key));
            }
        }

        intent.putExtras(extraBundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    public static String getExtraString(Bundle extras, String keyName) {
        String value = extras != null ? extras.getString(keyName) : null;
        // A missing bundle, a missing key or a null value all give an empty string; otherwise
        // surrounding whitespace is trimmed.
        return value == null ? "" : value.trim();
    }
}
