/*
 * Keeps one shared recording session as instance state: the projection, virtual display, recorder
 * and output path are set together in startCapture and cleared together in stopRecording, and
 * isRecording looks only at the recorder. Starting is a chain of startRecording, then the
 * forwarded audio permission result, then the forwarded capture consent result; only after consent
 * does startCapture run, either here or inside the service. Pausing and resuming need Android N
 * and touch only the recorder.
 */
package com.zenbeno.unitysdk.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenbeno.unitysdk.Const;
import com.zenbeno.unitysdk.utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen with the microphone to an MP4 through MediaProjection. The game calls
 * startRecording and stopRecording; SDKProxyHelper hands on the permission and capture results and
 * pauses and resumes the recording with the activity. On Q and later the recording runs inside
 * ScreenRecordService, a foreground service of type mediaProjection.
 */
public class ScreenRecordHelper {
    /**
     * Request codes that identify this helper's permission and consent results when the caller
     * forwards them.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 10006;
    public static final int REQUEST_RECORD_AUDIO = 10007;

    private static ScreenRecordHelper INSTANCE;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private String videoPath;
    private boolean isPaused = false;

    public static synchronized ScreenRecordHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ScreenRecordHelper();
        }
        return INSTANCE;
    }

    /**
     * Asks for RECORD_AUDIO when it is not granted, else asks for the screen capture.
     */
    public void startRecording() {
        Activity activity = UnityPlayer.currentActivity;
        // With the permission already granted the consent screen opens at once; otherwise it opens
        // from onRequestPermissionsResult after the user agrees.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        } else {
            requestScreenCapture(activity);
        }
    }

    private static void requestScreenCapture(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a denial and
        // nothing starts.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestScreenCapture(UnityPlayer.currentActivity);
        } else {
            Log.d("ZenbeNoSDKPlugin", "ScreenRecord: RECORD_AUDIO denied");
        }
    }

    /**
     * The screen-capture result: RESULT_OK starts the recording, anything else records nothing.
     */
    public static void onActivityResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.d("ZenbeNoSDKPlugin", "ScreenRecord: capture not allowed, resultCode=" + resultCode);
            return;
        }
        Activity activity = UnityPlayer.currentActivity;
        // The consent result travels to the service in the intent, so the capture starts only
        // after the service is in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent service = new Intent(activity, ScreenRecordService.class);
            service.putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode);
            service.putExtra(ScreenRecordService.EXTRA_RESULT_DATA, data);
            activity.startForegroundService(service);
        } else {
            getInstance().startCapture(activity, resultCode, data);
        }
    }

    void startCapture(Context context, int resultCode, Intent data) {
        // A second consent while a session runs is ignored and the first recording continues.
        if (isRecording()) {
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            Log.w("ZenbeNoSDKPlugin", "ScreenRecord: no MediaProjection");
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Encoders want even sizes.
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;
        String name = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        String path = FileUtils.getNewFilePath(Environment.DIRECTORY_MOVIES, Const.directoryName + name);

        MediaRecorder recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: sources, then output format, then file and encoders,
            // then size and rates, then prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(path);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            // Five bits per pixel per second, e.g. 1080 by 2400 gives 12,960,000 bits per second.
            recorder.setVideoEncodingBitRate(5 * width * height);
            recorder.prepare();
        } catch (Exception e) {
            Log.w("ZenbeNoSDKPlugin", "ScreenRecord: recorder not prepared: " + e);
            // After a failed prepare, the recorder and the projection are both released and no
            // field is set, so isRecording stays false.
            recorder.release();
            projection.stop();
            return;
        }

        // A projection must have a callback before it makes a display.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // An outside end of the projection tears the session down through stopRecording.
                stopRecording();
            }
        }, new Handler(Looper.getMainLooper()));
        mediaProjection = projection;
        mediaRecorder = recorder;
        videoPath = path;
        // The display renders into the recorder's input surface, which exists only after prepare.
        virtualDisplay = projection.createVirtualDisplay("ZenbeNoScreenRecord", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        recorder.start();
        isPaused = false;
        Log.d("ZenbeNoSDKPlugin", "ScreenRecord: recording to " + path);
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    public void pausedRecording() {
        // Below N these do nothing, and the recording keeps running while the activity is paused.
        if (isRecording() && !isPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
            isPaused = true;
        }
    }

    public void resumeRecording() {
        if (isRecording() && isPaused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
            isPaused = false;
        }
    }

    /**
     * Stops and releases the recorder, the display and the projection, stops the service, and
     * returns the video's path (null when nothing was recorded).
     */
    public String stopRecording() {
        String path = videoPath;
        MediaRecorder recorder = mediaRecorder;
        // The fields are cleared first, so a second call, or the nested call from the projection's
        // onStop, finds nothing left to stop and returns null.
        mediaRecorder = null;
        videoPath = null;
        if (recorder != null) {
            try {
                // stop throws a RuntimeException when no valid data was recorded, as right after
                // start; the failure is logged and the recorder is still released.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w("ZenbeNoSDKPlugin", "ScreenRecord: stop failed: " + e);
            }
            recorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
        // Stopping the service here makes its onDestroy run, and it finds the session already
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UnityPlayer.currentActivity != null) {
            UnityPlayer.currentActivity.stopService(new Intent(UnityPlayer.currentActivity, ScreenRecordService.class));
        }
        return path;
    }
}
