/*
 * Runs a screen recording as a foreground service, taking its target file and microphone choice
 * from the static fields of Constance, which must be set before the service is started. A start
 * intent carrying the consent resultCode and data puts the service in the foreground and obtains
 * the MediaProjection. ScreenModule.recordScreen then wires the recorder to a VirtualDisplay, and
 * the service starts recording and broadcasts startCapture. A STOP_RECORDING intent, or any
 * failure during start, runs stopRecording, which releases everything, clears isRecording under
 * the class monitor and wakes any thread waiting there.
 */
package com.ralvodex.uniplugin_screen;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

/**
 * 录屏前台服务：ScreenModule 在用户同意录屏后带 resultCode、data 启动它，录到 Constance.fileNew；
 * 收到 STOP_RECORDING 时停止
 */
public class ScreenCaptureService extends Service {
    //是否正在录制
    public static boolean isRecording;

    private static final String TAG = "ScreenCaptureService";
    private static final String CHANNEL_ID = "screen_capture";
    /**
     * startForeground rejects a notification id of 0, so the service uses 1.
     */
    private static final int NOTIFICATION_ID = 1;
    private MediaRecorder recorder;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request skips the notification and projection setup entirely.
        if ("STOP_RECORDING".equals(intent.getAction())) {
            stopRecording();
            return START_NOT_STICKY;
        }
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("录屏").build());
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("正在录屏")
                .build();
        // The foreground start with the media projection type comes before getMediaProjection,
        // because recent Android versions refuse a projection to an app that has no such service
        // running.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data"));
        recorder = new MediaRecorder();
        try {
            virtualDisplay = ScreenModule.recordScreen(this, recorder, mediaProjection, Constance.fileNew, Constance.isMicrophone);
            recorder.start();
            // Set only after start succeeds, so a failed start never reports recording.
            isRecording = true;
            /*通知 ScreenModule 录屏已开始*/
            Intent started = new Intent("MY_CUSTOM_ACTION");
            started.putExtra("data", "startCapture");
            started.setPackage(getPackageName());
            sendBroadcast(started);
        } catch (Exception e) {
            Log.d(TAG, "startRecording: " + e);
            stopRecording();
        }
        return START_NOT_STICKY;
    }

    private void stopRecording() {
        if (recorder != null) {
            // MediaRecorder.stop throws when nothing valid was recorded; catching it lets reset
            // and release still free the recorder.
            try {
                recorder.stop();
            } catch (Exception e) {
                Log.d(TAG, "stopRecording: " + e);
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        // notifyAll needs the monitor the waiter uses, the class object, and the flag is changed
        // under that same monitor.
        synchronized (ScreenCaptureService.class) {
            isRecording = false;
            //ScreenModule.stopRecording 在等它
            ScreenCaptureService.class.notifyAll();
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
