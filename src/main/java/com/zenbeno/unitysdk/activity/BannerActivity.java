/*
 * Shows a run of banner images from a JSON list that Unity hands in, then reports back to Unity
 * when it closes. initBanner stores the "message" array, and shouldShow builds the static banners
 * list from it, so shouldShow must run before the activity starts, because onCreate and showBanner
 * read that list. onCreate downloads the images through ImageItemDownloader and calls showBanner
 * when it finishes. showBanner queues the enabled banners and showNext takes them one at a time,
 * each fade-out leading to the next, until the queue is empty and the activity fades out and
 * finishes.
 */
package com.zenbeno.unitysdk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.common.AnimatorUtils;
import com.zenbeno.unitysdk.common.TextId;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.protocol.BannerItem;
import com.zenbeno.unitysdk.protocol.BannerList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 廣告
 */
public class BannerActivity extends PreventDisposeActivity {
    /**
     * Method name that finish() calls on SDK_BANNER_MENU_OBJ through UnitySendMessage, with an
     * empty argument.
     */
    public static String UNITY_SEND_CALLBACK = "OnBannerResult";

    /**
     * Keeps the payload only when "result" equals "0", ignoring case; any other result, or a parse
     * exception such as a missing "result" key, is logged and leaves bannerJSON as it was.
     */
    static public void initBanner(String jsonData) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            String result = jsonObj.getString("result");
            if (!result.equalsIgnoreCase("0")) {
                Log.d("ZenbeNoSDKPlugin", "initBanner jsonData: " + result);
                return;
            }


            // optJSONArray gives null when "message" is missing or not an array, and shouldShow
            // then returns false.
            bannerJSON = jsonObj.optJSONArray("message");

        } catch (Exception e) {
            Log.d("ZenbeNoSDKPlugin", "initBanner : " + e.getMessage());
        }
    }

    /**
     * Static and shared between the static setup calls and the activity instance: shouldShow sets
     * it, while onCreate, showBanner, onDontShowToday and finish read it.
     */
    private static BannerList banners;
    private static JSONArray bannerJSON;
    /**
     * This activity's own copy of the enabled banners, emptied as showNext takes each one.
     */
    private Queue<BannerItem> bannerQueue;
    private BannerItem curBanner;
    // Set while a fade-out runs, so another tap does not start a second one.
    private boolean fadingOut;

    /**
     * Clears both static fields, so shouldShow returns false until initBanner stores new data.
     */
    public static void resetBanner(){
        bannerJSON = null;
        banners = null;
    }
    /**
     * Builds a new BannerList on every call, so the activity shows whatever list the latest call
     * produced; returns true only when at least one enabled banner exists.
     */
    public static boolean shouldShow() {

        if (bannerJSON == null) {
            return false;
        }
        banners = new BannerList(bannerJSON, SDKProxyHelper.getActivity());

        if (banners.getEnableBanners().isEmpty()) {
            return false;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When checkStatus fails it has already ended the activity without going through this
        // class's finish(), so no ignore list is saved and no Unity callback is sent.
        if(!checkStatus(getLocalClassName())){
            return;
        }

        setContentView(R.layout.gt_banner);

        TextView dontShowTextView = findViewById(R.id.not_show_today_text);

        dontShowTextView.setText(i18n.get(this, TextId.not_show_today));

        // Exceptions thrown while building or starting the downloader are only logged; showBanner
        // then does not run.
        try {
            // 圖片下載完成後再顯示廣告
            new ImageItemDownloader(BannerActivity.this, banners, "gt_banner", new Runnable() {
                @Override
                public void run() {
                    showBanner(banners);
                }
            }).execute();
        } catch (Exception e) {
            Log.w("ZenbeNoSDKPlugin", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // After super.finish() the ignore list is saved, which keeps the choices made through
        // onDontShowToday, and Unity is told the banner screen is done.
        super.finish();
        if(banners != null){
            banners.saveIgnoreList(SDKProxyHelper.getActivity());
        }

        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "");
    }

    /**
     * Opens the current banner's click URL with an ACTION_VIEW intent; does nothing before the
     * first banner is shown or when the banner has no URL.
     */
    public void openURL(View v) {
        if (curBanner == null)
            return;

        String clickURL = curBanner.getClickURL();
        if (clickURL == null || clickURL.isEmpty())
            return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickURL));
        startActivity(intent);
    }

    public void onNext(View v) {
        fadeNext();
    }

    /**
     * Marks the current banner as ignored in the shared list, which finish() saves, and then moves
     * on to the next one.
     */
    public void onDontShowToday(View v) {
        banners.setIgnoreBanner(curBanner.getBannerId());
        fadeNext();
    }

    /**
     * The queue holds the enabled banners, and showNext checks each one again before it is shown.
     */
    public void showBanner(BannerList banners) {
        this.bannerQueue = new LinkedList<>(banners.getEnableBanners());

        findViewById(R.id.banner_progress_view).setVisibility(View.INVISIBLE);
        findViewById(R.id.banner_main_view).setVisibility(View.VISIBLE);

        //螢幕旋轉
        int currentOrientation = UnityPlayer.currentActivity.getResources().getConfiguration().orientation;
        Log.i("ZenbeNoSDKPlugin", "MainActivity orientation:" + currentOrientation);
        // In portrait the banner view gets the screen height as its width and the screen width as
        // its height, then turns 90 degrees. On a 1080x2340 screen the view becomes 2340 wide and
        // 1080 tall and, once rotated, covers the screen. The orientation comes from
        // UnityPlayer.currentActivity, not from this activity.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            View bannerView = findViewById(R.id.banner);
            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
            params.height = screenWidth;
            params.width = screenHeight;
            bannerView.setLayoutParams(params);
            bannerView.setRotation(90);
        }

        showNext();
    }

    private void showNext() {
        // An empty queue fades the view out and finishes; a disabled banner is skipped by calling
        // this method again.
        if (bannerQueue.isEmpty()) {
            fadeClose();
        } else {
            curBanner = bannerQueue.remove();
            if (!curBanner.isEnable()) {
                showNext();
                return;
            }
            // Reads the image from the local path that the download step filled in.
            Bitmap myBitmap = BitmapFactory.decodeFile(curBanner.getLocalFilePath());
            BitmapDrawable backgroundImage = new BitmapDrawable(getResources(), myBitmap);

            ImageView mainBannerImageView = findViewById(R.id.banner_main_image);

            mainBannerImageView.setImageDrawable(backgroundImage);

            fadeIn();
        }
    }

    /**
     * Alpha goes from 0 to 1 over 300 ms with no listener, so taps during a fade-in are not
     * blocked.
     */
    private void fadeIn() {
        View view = findViewById(R.id.banner_main_view);
        Animator fadeInAnimator = ObjectAnimator.ofPropertyValuesHolder(view, AnimatorUtils.alpha(0, 1));
        fadeInAnimator.setInterpolator(new DecelerateInterpolator());
        fadeInAnimator.setDuration(300L);
        List<Animator> animators = new ArrayList<>();
        animators.add(fadeInAnimator);
        AnimatorSet fadeInAnimSet = new AnimatorSet();
        fadeInAnimSet.playSequentially(animators);
        fadeInAnimSet.start();
    }

    private void fadeNext() {
        fadeOut(findViewById(R.id.banner_main_view), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // fadingOut is cleared before showNext, because showNext may call fadeClose, and
                // fadeOut would drop that call while the flag was still set.
                fadingOut = false;
                showNext();
            }
        });
    }

    private void fadeClose() {
        fadeOut(findViewById(R.id.banner_main_view), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // fadingOut stays set here, so any later tap is ignored while the activity closes.
                finish();
            }
        });
    }

    private void fadeOut(View view, AnimatorListenerAdapter listenerAdapter) {
        // Drops calls made while a fade-out is running, together with their listener, so a double
        // tap on next moves on by only one banner.
        if (fadingOut) return;
        fadingOut = true;
        Animator fadeOutAnimator = ObjectAnimator.ofPropertyValuesHolder(view, AnimatorUtils.alpha(1, 0));
        fadeOutAnimator.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimator.setDuration(300L);
        fadeOutAnimator.addListener(listenerAdapter);
        List<Animator> animators = new ArrayList<>();
        animators.add(fadeOutAnimator);
        AnimatorSet fadeOutAnimSet = new AnimatorSet();
        fadeOutAnimSet.playSequentially(animators);
        fadeOutAnimSet.start();
    }
} //BannerActivity
