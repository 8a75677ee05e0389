/*
 * Tests MainActivity's start from the launcher, step by step: the privacy agreement, the app
 * status check, screenshot protection, the announcement and the main screen. Each test sets saved
 * preferences or edits a served config file through the StartupHarness helpers, starts the
 * activity, then waits on dialogs, toasts or the server's request log. The tests also pin down the
 * order of steps. The status file is asked for only after the agreement is confirmed, the security
 * file is skipped when the app is marked unusable, and the video manifest is fetched only after
 * the announcement is dismissed.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;

/** Jobs 1, 2, 3, 5 and 8: agreement, app status, screenshot protection, announcement, main screen. */
public class StartupFlowTest extends StartupHarness {

    @Test
    public void refusingTheAgreementClosesAndConfirmNeedsTheSwitch() {
        // With no stored agreement, the agreement dialog shows, and its exit button must toast and
        // finish the activity.
        MainActivity refused = start();
        waitForDialog().findViewById(R.id.btn_exit).performClick();
        assertEquals("您必须同意协议才能使用本应用", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // The agreement shows again on this second start, so the refusal above stored nothing that
        // skips it.
        start();
        Dialog agreement = waitForDialog();
        Button confirm = agreement.findViewById(R.id.btn_confirm);
        // Confirm starts disabled, and a tap on it before the switch is turned on must leave the
        // dialog open.
        assertFalse(confirm.isEnabled());
        confirm.performClick();
        assertTrue(agreement.isShowing());
        agreement.findViewById(R.id.switch_agree).performClick();
        assertTrue(confirm.isEnabled());
        // Nothing is fetched while the agreement is open, so the config chain waits for the
        // confirmation.
        assertFalse(requested(CONFIG + "app_status.json"));
        confirm.performClick();
        assertFalse(agreement.isShowing());
        // This is the same flag that agreed() writes for the other tests, so they start past the
        // agreement.
        assertTrue(prefs().getBoolean("user_agreed_privacy", false));
        waitUntil("app status asked", () -> requested(CONFIG + "app_status.json"));
    }

    @Test
    public void appMarkedNotUsableShowsItsToastAndCloses() throws Exception {
        agreed();
        // A false value under this key makes the app toast the maintenance message and finish, and
        // the next step (the security file) is never requested.
        config("app_status.json", "是否可以正常使用", false);
        MainActivity app = start();
        waitUntil("app closed", app::isFinishing);
        assertEquals("系统维护中，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(requested(CONFIG + "security_config.json"));
    }

    @Test
    public void screenshotProtectionFollowsTheConfig() throws Exception {
        agreed();
        config("security_config.json", "是否开启防截图", true);
        MainActivity secured = start();
        // FLAG_SECURE is a bit in the window flags, so the mask is non-zero only when protection
        // is on.
        waitUntil("FLAG_SECURE set", () -> (secured.getWindow().getAttributes().flags & FLAG_SECURE) != 0);

        config("security_config.json", "是否开启防截图", false);
        // The log is cleared so that requested() below sees only this second start's requests.
        server.log.clear();
        MainActivity open = start();
        // The update request is the test's sign that the screenshot step is already over before
        // the flag is read.
        waitUntil("update asked", () -> requested(CONFIG + "update_config.json"));
        assertEquals(0, open.getWindow().getAttributes().flags & FLAG_SECURE);
    }

    @Test
    public void unreachableConfigsLetTheStartGoOn() {
        agreed();
        // Every config fetch fails, yet the start must still reach the check-in reminder, stay
        // open and leave screenshots allowed.
        for (String file : new String[] {"app_status", "security_config", "update_config", "announcement", "video_manifest"}) {
            server.failing.add(CONFIG + file + ".json");
        }
        MainActivity app = start();
        dialog(REMINDER);
        assertFalse(app.isFinishing());
        assertEquals(0, app.getWindow().getAttributes().flags & FLAG_SECURE);
    }

    @Test
    public void announcementShowsAndThenGoesOn() throws Exception {
        agreed();
        // An empty video list keeps the patch step from showing anything after the announcement.
        config("video_manifest.json", "videos", new org.json.JSONArray());
        start();
        AlertDialog announcement = dialog("欢迎使用");
        assertEquals(server.json(CONFIG + "announcement.json").getString("content"),
                ((TextView) announcement.findViewById(R.id.tv_announcement_content)).getText().toString());
        // The manifest is not fetched while the announcement is open; only the positive button
        // lets the start go on.
        assertFalse(requested(CONFIG + "video_manifest.json"));
        click(announcement, AlertDialog.BUTTON_POSITIVE);
        dialog(REMINDER);
        assertTrue(requested(CONFIG + "video_manifest.json"));
    }

    @Test
    public void mainScreenOpensHomePageAndNavigates() throws Exception {
        agreed();
        // No announcement and no patches, the check-in already done today and notifications
        // granted, so nothing should interrupt the way to HomePage.
        quiet();
        prefs().edit().putString(MainActivity.KEY_LAST_CHECKIN_DATE, today()).commit();
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity app = start();
        started(app, HomePage.class);
        assertNull("no reminder after today's check-in", ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getLastRequestedPermission());
        // The texts are the title and the three bottom navigation labels, in layout order.
        assertEquals(Arrays.asList("工具箱", "首页", "工具", "我的"), texts(app.findViewById(android.R.id.content)));
        app.findViewById(R.id.toolsNav).performClick();
        started(app, ToolsPage.class);
        app.findViewById(R.id.profileNav).performClick();
        started(app, ProfilePage.class);
        app.findViewById(R.id.homeNav).performClick();
        started(app, HomePage.class);
    }
}
