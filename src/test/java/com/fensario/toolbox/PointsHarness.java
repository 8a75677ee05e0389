/*
 * Gives points-screen tests four tools: wait for a showing dialog that contains a given text,
 * press one of that dialog's buttons, wait for a toast, and call the app's ApiHelper with the
 * stored token to read the server's answer directly. Points are read from the server's user
 * records rather than from the screen.
 */
package com.fensario.toolbox;

import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Waits for the points screens' dialogs and toasts; calls the API as a signed-in user would. */
abstract class PointsHarness extends AppHarness {
    /** The showing AlertDialog whose texts include this one. */
    static AlertDialog alert(String text) {
        // Polls until the latest dialog is a showing androidx AlertDialog whose view texts contain
        // the text; a platform dialog or a dismissed one never matches.
        waitUntil("a dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && texts(d.getWindow().getDecorView()).toString().contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void answer(String dialogText, int button) {
        alert(dialogText).getButton(button).performClick();
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The API's answer to action with the signed-in user's token and these key/value pairs. */
    static JSONObject post(String action, String... keyValues) throws Exception {
        // The token comes from the user_data preferences and is empty when nobody is signed in; a
        // token pair among keyValues would replace it.
        Map<String, String> params = new HashMap<>();
        params.put("token", context().getSharedPreferences("user_data", 0).getString("token", ""));
        // keyValues is read in pairs of key then value, so callers must pass an even count.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        AtomicReference<String> result = new AtomicReference<>();
        // The latch turns the asynchronous callback into a blocking call that returns the raw
        // answer parsed as JSON.
        CountDownLatch done = new CountDownLatch(1);
        ApiHelper.asyncPostRequest(action, params, r -> {
            result.set(r);
            done.countDown();
        });
        // The wait gives up after 10 seconds without raising an error; result then holds whatever
        // the callback has set by that time.
        done.await(10, TimeUnit.SECONDS);
        return new JSONObject(result.get());
    }

    int points(String username) throws Exception {
        return server.users.find(username).getInt("points");
    }
}
