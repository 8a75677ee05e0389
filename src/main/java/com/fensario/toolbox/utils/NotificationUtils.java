package com.fensario.toolbox.utils;

import android.content.Context;

public class NotificationUtils {
    public static void scheduleDailyCheckinReminder(Context context) {
    }

    public static boolean hasNotificationPermission(Context context) {
        return false;
    }
}
