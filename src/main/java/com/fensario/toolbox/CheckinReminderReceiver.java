/*
 * Handles a broadcast by posting a check-in reminder notification that opens ProfilePage with an
 * extra asking it to show check-in. onReceive first reads two switches from the "user_prefs"
 * preferences and returns early if either disables reminders; otherwise sendNotification builds
 * the tap intent and the notification, registers the channel on API 26 and later, and posts under
 * a fixed ID.
 */
package com.fensario.toolbox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 每日签到提醒广播接收器
 */
public class CheckinReminderReceiver extends BroadcastReceiver {
    
    private static final String TAG = "CheckinReminderReceiver";
    private static final String NOTIFICATION_CHANNEL_ID = "checkin_channel";
    /**
     * A fixed ID means a new reminder replaces an earlier one still shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "📅 接收到签到提醒广播");
        
        // 检查用户是否开启了签到提醒
        SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        // Defaults make reminders active when neither key has been saved yet.
        boolean isReminderEnabled = sp.getBoolean("checkin_reminder_enabled", true);
        boolean isNeverRemind = sp.getBoolean("checkin_never_remind", false);
        
        // Either switch alone is enough to suppress the notification.
        if (!isReminderEnabled || isNeverRemind) {
            Log.d(TAG, "⏭️ 用户已关闭签到提醒");
            return;
        }
        
        // 发送通知提醒
        sendNotification(context);
    }
    
    private void sendNotification(Context context) {
        try {
            // 创建跳转到ProfilePage的Intent
            Intent openIntent = new Intent(context, ProfilePage.class);
            openIntent.putExtra("open_checkin", true); // 自动打开签到界面
            // NEW_TASK is required to start an activity from a receiver's context; combined with
            // CLEAR_TASK it makes ProfilePage the root of a fresh task.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            
            // Request code 0 plus FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras; FLAG_IMMUTABLE is required when targeting API 31 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 
                0, 
                openIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // 构建通知
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info) // 使用系统图标
                .setContentTitle("📅 每日签到提醒")
                .setContentText("您今天还没有签到哦！点击立即签到获取积分～")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500, 200, 500}) // 震动模式
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            
            NotificationManager notificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // Android 8.0及以上需要创建通知通道
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating an existing channel does not reset the user's settings for it, so
                // repeating this on every notification only updates its name and description.
                NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "签到提醒",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("每日签到提醒，下午3点准时提醒");
                notificationManager.createNotificationChannel(channel);
            }
            
            // On API 26 and later the channel must exist before notify, which is why it is created
            // first.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "✅ 已发送签到提醒通知");
            
        } catch (Exception e) {
            // Any failure is logged and swallowed so the receiver never throws.
            Log.e(TAG, "❌ 发送通知失败", e);
        }
    }
}
