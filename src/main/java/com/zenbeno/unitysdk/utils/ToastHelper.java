package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
    /**
     * Shows a short toast on the activity's UI thread, so any thread may call it.
     */
    public static void ShowToast(final Activity activity, final String msg) {
        // The toast runs later on the UI thread, or right away when the caller is already on it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
