/*
 * Keeps the activity in immersive full-screen mode by hiding the navigation bar, the status bar
 * and the action bar. The flags are set again on create, on resume and whenever the window gets
 * focus back, since the system can show the bars again. The base class sets the same flags at each
 * of these points, so each event applies them twice.
 */
package com.zenbeno.unitysdk.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;

/**
 * 全螢幕 Activity
 */
public class FullScreenAcivity extends PreventDisposeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreenMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullScreenMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            setFullScreenMode();
        }
    }

    // 設置全螢幕沉浸模式
    private void setFullScreenMode() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // 隱藏導航
                          | View.SYSTEM_UI_FLAG_FULLSCREEN       // 全螢幕
                          | View.SYSTEM_UI_FLAG_IMMERSIVE;       // 沉浸式

            // SYSTEM_UI_FLAG_IMMERSIVE without the sticky flag lets a swipe bring the bars back
            // until focus or resume sets the flags again.
            decorView.setSystemUiVisibility(uiOptions);
        }

        // 隱藏 ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
