/*
 * Builds and drives a floating menu overlay for the Unity activity. initMenu parses the image list
 * and downloads the images in the background, redrawing the entry row if it is open when they
 * finish. setMainBtnVisibility creates the overlay on demand through attachMenu and shows or hides
 * it, and placeMenu positions it from the stored alignment fields. The views and settings are
 * static and shared across calls; destroyMenu drops the views, while resetMenu clears only the
 * settings and items.
 */
package com.zenbeno.unitysdk.menu;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A main button floating over the game's activity that opens and closes a row of entries; a tap
 * on an entry sends its image id to SDKProxyHelper.SDK_BANNER_MENU_OBJ as "OnMenuResult". The
 * view methods run on the UI thread.
 */
public class MenuWrapper {
    public static String UNITY_SEND_CALLBACK = "OnMenuResult";

    /**
     * Replaced by initMenu only after a complete successful parse, so a malformed list leaves the
     * previous entries in place.
     */
    private static ImageItemList menuItems = new ImageItemList();
    private static boolean isAlignToRight = false;
    private static float posY = 0f;
    private static float alignGap = 0f;

    /**
     * Null until the first show; attachMenu and destroyMenu set or clear all four views together,
     * so either all are set or all are null.
     */
    private static FrameLayout menuOverlay;
    private static LinearLayout menuBar;
    private static Button mainBtn;
    private static LinearLayout entryRow;

    /**
     * imageSet is a JSON array of {"imageId": number, "imageUrl": text}; the images are downloaded
     * with the prefix "gt_menu".
     */
    public static void initMenu(String imageSet) {
        final ImageItemList items = new ImageItemList();
        try {
            JSONArray imageArray = new JSONArray(imageSet);
            for (int i = 0; i < imageArray.length(); i++) {
                // One element that is not an object aborts the whole parse through the
                // JSONException catch, and no partial list is kept.
                items.add(new ImageItem(imageArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.w("ZenbeNoSDKPlugin", "initMenu: " + e.getMessage());
            return;
        }
        menuItems = items;

        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ImageItemDownloader(activity, items, "gt_menu", new Runnable() {
                    @Override
                    public void run() {
                        // The download's completion only redraws entries that are already open, so
                        // new images appear without opening the row for the user.
                        if (entryRow != null && entryRow.getVisibility() == View.VISIBLE) {
                            showEntries();
                        }
                    }
                }).execute();
            }
        });
    }

    /**
     * Showing works from any state because attachMenu builds the views first; hiding before any
     * show does nothing since the views are still null.
     */
    public static void setMainBtnVisibility(boolean isShow) {
        if (isShow) {
            attachMenu();
            mainBtn.setVisibility(View.VISIBLE);
        } else if (menuOverlay != null) {
            entryRow.setVisibility(View.GONE);
            mainBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Places the button against the right edge when alignToRight is 1, else the left; its top at
     * relativePosY times the screen's height, align the gap to that edge as a fraction of the
     * screen's width.
     */
    public static void setMainBtnVisibility(boolean isShow, int alignToRight, float relativePosY, float align) {
        // Stored before placing so a later attachMenu uses them too; placing now matters only when
        // the overlay already exists. Example: relativePosY 0.25 on a 2000-pixel-high screen puts
        // the top margin at 500.
        isAlignToRight = alignToRight == 1;
        posY = relativePosY;
        alignGap = align;
        if (menuOverlay != null) {
            placeMenu();
        }
        setMainBtnVisibility(isShow);
    }

    public static void destroyMenu() {
        if (menuOverlay != null && menuOverlay.getParent() != null) {
            ((ViewGroup) menuOverlay.getParent()).removeView(menuOverlay);
        }
        menuOverlay = null;
        menuBar = null;
        mainBtn = null;
        entryRow = null;
    }

    public static void resetMenu() {
        menuItems = new ImageItemList();
        isAlignToRight = false;
        posY = 0f;
        alignGap = 0f;
    }

    private static void attachMenu() {
        Activity activity = UnityPlayer.currentActivity;
        // The overlay is reused only while it belongs to the current activity; after Unity
        // switches or recreates its activity, the old views are removed and built again.
        if (menuOverlay != null && menuOverlay.getContext() == activity) {
            return;
        }
        destroyMenu();

        menuOverlay = new FrameLayout(activity);
        menuBar = new LinearLayout(activity);
        menuBar.setOrientation(LinearLayout.HORIZONTAL);
        menuBar.setGravity(Gravity.CENTER_VERTICAL);

        mainBtn = new Button(activity);
        mainBtn.setText("Menu");
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the row; opening goes through showEntries so the entries reflect the
                // current items and downloaded images.
                if (entryRow.getVisibility() == View.VISIBLE) {
                    entryRow.setVisibility(View.GONE);
                } else {
                    showEntries();
                }
            }
        });
        menuBar.addView(mainBtn);

        entryRow = new LinearLayout(activity);
        entryRow.setOrientation(LinearLayout.HORIZONTAL);
        entryRow.setVisibility(View.GONE);
        menuBar.addView(entryRow);

        menuOverlay.addView(menuBar);
        activity.addContentView(menuOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        placeMenu();
    }

    private static void placeMenu() {
        DisplayMetrics metrics = menuOverlay.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | (isAlignToRight ? Gravity.RIGHT : Gravity.LEFT));
        params.topMargin = (int) (posY * metrics.heightPixels);
        // Example: align 0.05 on a 1080-pixel-wide screen gives a 54-pixel margin from the chosen
        // edge; the cast truncates toward zero.
        int gap = (int) (alignGap * metrics.widthPixels);
        if (isAlignToRight) {
            params.rightMargin = gap;
        } else {
            params.leftMargin = gap;
        }
        menuBar.setLayoutParams(params);
        // Entries open away from the edge the button stands against.
        menuBar.setLayoutDirection(isAlignToRight ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    private static void showEntries() {
        // Rebuilt from scratch on each opening so a new item list or newly downloaded images
        // replace the old views.
        entryRow.removeAllViews();
        // 48 density-independent pixels, e.g. 144 pixels at density 3.
        int size = (int) (48 * entryRow.getResources().getDisplayMetrics().density);
        for (final ImageItem item : menuItems) {
            ImageView entry = new ImageView(entryRow.getContext());
            entry.setBackgroundColor(Color.LTGRAY);
            // Items not yet downloaded show as plain light-gray squares.
            if (item.getLocalFilePath() != null) {
                entry.setImageBitmap(BitmapFactory.decodeFile(item.getLocalFilePath()));
            }
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the row before reporting, so each tap sends one id and leaves only
                    // the main button visible.
                    entryRow.setVisibility(View.GONE);
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, String.valueOf(item.getImageId()));
                }
            });
            entryRow.addView(entry, new LinearLayout.LayoutParams(size, size));
        }
        entryRow.setVisibility(View.VISIBLE);
    }
}
