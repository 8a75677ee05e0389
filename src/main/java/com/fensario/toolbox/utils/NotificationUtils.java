/*
 * Static helpers: one registers a repeating daily alarm that fires CheckinReminderReceiver at the
 * set hour in local time, the other tells whether the app may post notifications on the running
 * Android version.
 */
package com.fensario.toolbox.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fensario.toolbox.CheckinReminderReceiver;

import java.util.Calendar;

/**
 * 通知工具：每日签到提醒闹钟、通知权限检查
 */
public class NotificationUtils {
    private static final String TAG = "NotificationUtils";
    private static final int CHECKIN_REMINDER_HOUR = 15;
    /**
     * A fixed request code lets every rescheduling match the same PendingIntent.
     */
    private static final int CHECKIN_ALARM_REQUEST_CODE = 2001;

    /**
     * 设置每天下午3点的签到提醒，到点由 CheckinReminderReceiver 发出通知
     */
    public static void scheduleDailyCheckinReminder(Context context) {
        // At 09:30 the first trigger is 15:00 today; at 15:00 exactly or at 16:10 it moves to
        // 15:00 tomorrow, since after() is false for equal times.
        Calendar now = Calendar.getInstance();
        Calendar triggerTime = (Calendar) now.clone();
        triggerTime.set(Calendar.HOUR_OF_DAY, CHECKIN_REMINDER_HOUR);
        triggerTime.set(Calendar.MINUTE, 0);
        triggerTime.set(Calendar.SECOND, 0);
        triggerTime.set(Calendar.MILLISECOND, 0);
        // 今天的提醒时间已过，从明天开始
        if (!triggerTime.after(now)) {
            triggerTime.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, CheckinReminderReceiver.class);
        // The same request code and intent match the existing PendingIntent, so setRepeating
        // replaces the earlier alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                CHECKIN_ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "❌ 无法获取 AlarmManager");
            return;
        }
        // RTC_WAKEUP uses wall-clock time and wakes the device; the alarm repeats every 24 hours
        // from the first trigger, and from API 19 on the system may shift when repeating alarms
        // are delivered.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d(TAG, "⏰ 已设置每日签到提醒: " + triggerTime.getTime());
    }

    /**
     * 是否可以发送通知（Android 13+ 需要 POST_NOTIFICATIONS 权限）
     */
    public static boolean hasNotificationPermission(Context context) {
        // Before Android 13 there is no runtime permission, so the app's notification setting
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
