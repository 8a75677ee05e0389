package com.fensario.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Ways to start the app from the launcher and to change what the config host serves. */
abstract class StartupHarness extends AppHarness {
    static final String CONFIG = "/app/config/";
    static final String REMINDER = "📅 每日签到提醒";

    /** Changes one key of a served config file. */
    void config(String file, String key, Object value) throws Exception {
        JSONObject json = server.json(CONFIG + file);
        server.putJson(CONFIG + file, json.put(key, value));
    }

    /** No announcement and no patch files: the start goes straight on to the check-in reminder. */
    void quiet() throws Exception {
        config("announcement.json", "show", false);
        config("video_manifest.json", "videos", new org.json.JSONArray());
    }

    boolean requested(String path) {
        return server.log.contains("GET " + path);
    }

    static SharedPreferences prefs() {
        return context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    /** The user agreed to the privacy agreement on an earlier start. */
    static void agreed() {
        prefs().edit().putBoolean("user_agreed_privacy", true).commit();
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /** Starts the app as the launcher does (dialogs of earlier starts are forgotten). */
    static MainActivity start() {
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The start-up dialog with this title, once it shows. */
    static AlertDialog dialog(String title) {
        waitUntil("dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button and runs what the click posts. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next page that this activity started (passing over permission requests). */
    static Intent started(Activity from, Class<?> page) {
        Intent[] found = new Intent[1];
        waitUntil(page.getSimpleName() + " started", () -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(page.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
