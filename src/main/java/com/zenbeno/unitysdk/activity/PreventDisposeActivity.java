/*
 * Base activity for the SDK's screens: it sets a placeholder layout and keeps immersive
 * full-screen mode on create, on resume and when focus returns. Subclasses call checkStatus right
 * after super.onCreate. When AppStatusManager reports -1, checkStatus closes the activity through
 * FinishDispose and returns false, so the subclass skips its own setup.
 */
package com.zenbeno.unitysdk.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.common.AppStatusManager;

/**
 * 防止Android Dispose 機制造成的狀態不一致
 *
 */
public class PreventDisposeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prevent_dispose);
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

    /**
     * Returns true for every status except -1.
     */
    protected boolean checkStatus(String activityName) {
        Log.d("ZenbeNoSDKPlugin", activityName + " checked");
        Log.d("ZenbeNoSDKPlugin", "AppStatusManager.getInstance().getAppStatus() : " + AppStatusManager.getInstance().getAppStatus());
        if (AppStatusManager.getInstance().getAppStatus() == -1) {
            Log.d("ZenbeNoSDKPlugin", " reStartApp()");
            FinishDispose();
            return false;
        }
        return true;
    }

    // 直接結束頁面，不經過子類覆寫的 finish()
    public void FinishDispose() {
        // Calls Activity.finish directly, so overrides such as BannerActivity.finish, which saves
        // the ignore list and calls Unity, do not run.
        super.finish();
    }

    // 設置全螢幕沉浸模式
    private void setFullScreenMode() {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // 隱藏導航
                    | View.SYSTEM_UI_FLAG_FULLSCREEN       // 全螢幕
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;       // 沉浸式

            // The flags are set again on each resume and each time focus returns, because the
            // system can show the bars again after user input.
            decorView.setSystemUiVisibility(uiOptions);
        }

        // 隱藏 ActionBar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
