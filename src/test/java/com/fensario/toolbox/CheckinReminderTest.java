/*
 * Drives MainActivity's start-up check-in reminder, its notification permission request and the
 * scheduler service's daily alarm, using StartupHarness helpers such as start(), dialog(),
 * click(), started() and prefs(). Preferences persist across the start() calls inside one test, so
 * each later start sees the choices that earlier dialog clicks wrote. The last test does not use
 * the activity: it starts NotificationSchedulerService directly, reads the alarm left in
 * AlarmManager and hands that alarm's intent to CheckinReminderReceiver.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fensario.toolbox.services.NotificationSchedulerService;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the check-in reminder at start, the notification permission and the daily 15:00 reminder. */
public class CheckinReminderTest extends StartupHarness {

    /**
     * Every test expects start() to reach the reminder dialog, which depends on the harness state
     * these two calls set before each test.
     */
    @Before
    public void straightToTheReminder() throws Exception {
        agreed();
        quiet();
    }

    @Test
    public void reminderOffersThreeChoicesEachRemembered() {
        MainActivity first = start();
        AlertDialog reminder = dialog(REMINDER);
        assertEquals("立即签到", reminder.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("今天不再提示", reminder.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("以后都不再提示", reminder.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The positive choice opens ProfilePage with open_checkin set and finishes MainActivity,
        // so the next start() builds a fresh activity.
        click(reminder, AlertDialog.BUTTON_POSITIVE);
        assertTrue(started(first, ProfilePage.class).getBooleanExtra("open_checkin", false));
        assertTrue(first.isFinishing());

        MainActivity second = start();
        click(dialog(REMINDER), AlertDialog.BUTTON_NEGATIVE);
        started(second, HomePage.class);
        // Skipping today writes both a flag and today's date; on the third start the stored date
        // equals today, so it goes straight to HomePage with no dialog.
        assertTrue(prefs().getBoolean(MainActivity.KEY_CHECKIN_TODAY_SKIP, false));
        assertEquals(today(), prefs().getString("last_skip_date", ""));
        started(start(), HomePage.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving the skip date into the past makes the skip stale, so the reminder returns on the
        // fourth start and the neutral button can be tested in the same run.
        prefs().edit().putString("last_skip_date", "2000-01-01").commit();
        MainActivity fourth = start();
        click(dialog(REMINDER), AlertDialog.BUTTON_NEUTRAL);
        started(fourth, HomePage.class);
        assertTrue(prefs().getBoolean(MainActivity.KEY_CHECKIN_NEVER_REMIND, false));
        // The default of true makes this fail if the key were simply absent, so it proves that
        // choosing never-remind writes false to the today-skip flag.
        assertFalse(prefs().getBoolean(MainActivity.KEY_CHECKIN_TODAY_SKIP, true));
        started(start(), HomePage.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startRunsTheSchedulerAndARefusedPermissionTurnsTheReminderOff() {
        MainActivity app = start();
        dialog(REMINDER);
        assertEquals(NotificationSchedulerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // The denial is fed back with the request code Robolectric recorded; the reminder
        // preference, read with a default of true, must then have been written as false.
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs().getBoolean(MainActivity.KEY_CHECKIN_REMINDER, true));
        assertTrue(prefs().getBoolean(MainActivity.KEY_NOTIFICATION_PERMISSION_REQUESTED, false));

        MainActivity again = start();
        dialog(REMINDER);
        assertNull("asked only once", shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void dailyAlarmAtThreePostsTheCheckinNotification() {
        // startCommand(0, 1) passes flags 0 and start id 1; the service must go to the foreground
        // and then stop itself, leaving the daily alarm behind.
        NotificationSchedulerService service = Robolectric.buildService(NotificationSchedulerService.class)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(context().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(15, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The trigger must be the next 15:00 in local time: at 16:00 it lies 23 hours ahead and at
        // 09:00 six hours ahead, both within one day.
        long ahead = alarm.getTriggerAtMs() - Calendar.getInstance().getTimeInMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CheckinReminderReceiver.class.getName(), fired.getComponent().getClassName());
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        prefs().edit().putBoolean(MainActivity.KEY_CHECKIN_REMINDER, false).commit();
        // The receiver is called directly with the alarm's saved intent, first with the reminder
        // off and then with never-remind set; the single check below covers both calls.
        new CheckinReminderReceiver().onReceive(context(), fired);
        prefs().edit().putBoolean(MainActivity.KEY_CHECKIN_REMINDER, true).putBoolean(MainActivity.KEY_CHECKIN_NEVER_REMIND, true).commit();
        new CheckinReminderReceiver().onReceive(context(), fired);
        assertNull(shadowOf(notifications).getNotification(1001));

        prefs().edit().putBoolean(MainActivity.KEY_CHECKIN_NEVER_REMIND, false).commit();
        // With both preferences allowing it, the receiver posts id 1001, whose content intent
        // opens ProfilePage with open_checkin, the same target as the dialog's positive button.
        new CheckinReminderReceiver().onReceive(context(), fired);
        Notification posted = shadowOf(notifications).getNotification(1001);
        assertEquals("📅 每日签到提醒", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ProfilePage.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("open_checkin", false));
    }
}
