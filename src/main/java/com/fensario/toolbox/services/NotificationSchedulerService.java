/*
 * Started as a foreground service, it shows a low-importance notification, registers the daily
 * check-in alarm through NotificationUtils in one synchronous call and stops at once.
 */
package com.fensario.toolbox.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fensario.toolbox.utils.NotificationUtils;

/**
 * 前台服务：启动后立即进入前台，设置每日签到提醒闹钟，然后结束自己
 */
public class NotificationSchedulerService extends Service {
    private static final String TAG = "NotificationScheduler";
    private static final String CHANNEL_ID = "scheduler_channel";
    /**
     * Differs from the alarm's request code and from the update service's notification id.
     */
    private static final int NOTIFICATION_ID = 2002;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService 之后必须在5秒内调用 startForeground
        startForeground(NOTIFICATION_ID, buildNotification());
        Log.d(TAG, "🚀 通知调度服务已进入前台");

        NotificationUtils.scheduleDailyCheckinReminder(this);

        // stopSelf(startId) stops only if no newer start has arrived; START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // Channels exist only from Android O on; creating a channel that already exists again
        // leaves it as it is, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "后台服务", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("正在设置签到提醒")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
