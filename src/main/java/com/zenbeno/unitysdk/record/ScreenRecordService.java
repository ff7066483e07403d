/*
 * Enters the foreground with a low-importance notification first, then hands the forwarded consent
 * result to ScreenRecordHelper.startCapture; destroying the service ends any running session.
 */
package com.zenbeno.unitysdk.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service of type mediaProjection that Android Q and later want a screen recording
 * to run in. It starts the capture that ScreenRecordHelper got permission for, and stops the
 * recording when it is stopped.
 */
public class ScreenRecordService extends Service {
    static final String EXTRA_RESULT_CODE = "resultCode";
    static final String EXTRA_RESULT_DATA = "resultData";
    private static final String CHANNEL_ID = "ZenbeNoScreenRecord";
    private static final int NOTIFICATION_ID = 10006;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing, so every start may call this.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Screen recording")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .build();
        // startForeground with the media-projection type runs before startCapture, because on
        // recent Android versions getMediaProjection fails unless such a service is already in the
        // foreground.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        // A null intent starts nothing; with START_NOT_STICKY the system does not restart the
        // service after killing it, so a lost session is not resumed.
        if (intent != null) {
            Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
            ScreenRecordHelper.getInstance().startCapture(this, intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ScreenRecordHelper.getInstance().isRecording()) {
            ScreenRecordHelper.getInstance().stopRecording();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
