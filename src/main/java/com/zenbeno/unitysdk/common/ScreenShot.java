/*
 * Captures the current Unity activity's window to a PNG on the UI thread and reports the result to
 * Unity. The decor view is drawn into a bitmap at its own size, scaled to the requested size, and
 * written to a new file path under the pictures directory. The callback fires after every attempt,
 * with the path on success or the empty text on any failure.
 */
package com.zenbeno.unitysdk.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.zenbeno.unitysdk.Const;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;

/**
 * Saves a PNG of the game's screen and sends its path to SDKProxyHelper.SDK_CAPTURE_OBJ as
 * "OnCaptureResult", or an empty text when it could not be made.
 */
public class ScreenShot {
    public static String UNITY_SEND_CALLBACK = "OnCaptureResult";

    /**
     * width and height are the saved image's size in pixels, as text.
     */
    public void startAccountScreenShot(final String saveName, final String width, final String height) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String savedPath = "";
                // Parsing inside the try means non-numeric width or height text ends in the
                // empty-path reply instead of an uncaught exception on the UI thread.
                try {
                    int saveWidth = Integer.parseInt(width);
                    int saveHeight = Integer.parseInt(height);

                    View screen = activity.getWindow().getDecorView();
                    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                    screen.draw(new Canvas(shot));
                    Bitmap scaled = Bitmap.createScaledBitmap(shot, saveWidth, saveHeight, true);

                    String filePath = FileUtils.getNewFilePath(Environment.DIRECTORY_PICTURES, Const.directoryName + saveName);
                    FileOutputStream out = new FileOutputStream(filePath);
                    try {
                        // savedPath is set only when compress reports success, so a failed write
                        // still reports an empty path; the finally closes the stream either way.
                        if (scaled.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                            savedPath = filePath;
                        }
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.w("ZenbeNoSDKPlugin", "startAccountScreenShot: " + e);
                }
                // Sent outside the try so Unity gets one reply per call, whether or not the
                // capture worked.
                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_CAPTURE_OBJ, UNITY_SEND_CALLBACK, savedPath);
            }
        });
    }
}
