/*
 * Tests the update path that opens when update_config.json serves a newer version (1.0.1, code 2).
 * It covers the foreground download through UpdateDownloadService and UpdateProgressActivity,
 * ending in an install intent. It also covers skip and later, forced updates, and background
 * downloads that first need the notification permission. Each test starts from a stored agreement,
 * and the served download URL is kept so the service's extras can be compared with it.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.fensario.toolbox.services.UpdateDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a newer version on the config host, its dialog and the download. */
public class UpdateTest extends StartupHarness {
    static final String NEWER = "发现新版本 1.0.1";
    String url;

    @Before
    public void newerVersion() throws Exception {
        agreed();
        // The changelog check below reads the current version as 1.0.0, so served code 2 counts as
        // newer.
        config("update_config.json", "version_code", 2);
        config("update_config.json", "version_name", "1.0.1");
        url = server.json(CONFIG + "update_config.json").getString("download_url");
    }

    /**
     * With this permission granted up front, no permission request comes between the tap and the
     * download.
     */
    void grantNotifications() {
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void updateNowDownloadsWithProgressAndOffersTheInstall() throws Exception {
        grantNotifications();
        MainActivity app = start();
        AlertDialog update = dialog(NEWER);
        String changelog = ((TextView) update.findViewById(R.id.tv_changelog)).getText().toString();
        assertTrue(changelog, changelog.startsWith("当前版本: 1.0.0\n新版本: 1.0.1"));
        click(update, AlertDialog.BUTTON_POSITIVE);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(url, service.getStringExtra("download_url"));
        assertFalse(service.getBooleanExtra("is_background", true));
        // The service is run by hand. It enqueues the download, stores its id in download_prefs
        // and stops itself.
        UpdateDownloadService running = Robolectric.buildService(UpdateDownloadService.class, service).create().startCommand(0, 1).get();
        assertTrue(shadowOf(running).isStoppedBySelf());
        // An id of -1 means the service stored none, and the request lookup below would find
        // nothing.
        long id = context().getSharedPreferences("download_prefs", 0).getLong("download_id", -1);
        DownloadManager downloads = context().getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        assertEquals(url, request.getUri().toString());

        UpdateProgressActivity progress = launchNext(app, UpdateProgressActivity.class);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Robolectric's DownloadManager cursor answers getInt (which the screen reads byte counts with) only for the status
        TextView status = progress.findViewById(R.id.tv_status);
        waitUntil("download running", () -> "正在下载...".equals(status.getText().toString()));

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the download's id, as DownloadManager's own completion broadcast
        // does.
        context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        androidx.appcompat.app.AlertDialog done = (androidx.appcompat.app.AlertDialog) waitForDialog();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog button run before the started intent is read.
        idle(10);
        Intent install = shadowOf(progress).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.fensario.toolbox.fileprovider", install.getData().getAuthority());
        // The install goes through a content URI from the app's file provider for the
        // update_<version>.apk file.
        assertTrue(install.getData().getPath().endsWith("update_1.0.1.apk"));

        // 关闭 on a finished forced download leaves the screen and keeps the downloaded file
        UpdateProgressActivity reopened = Robolectric.buildActivity(UpdateProgressActivity.class,
                new Intent().putExtra("force_update", true)).setup().get();
        TextView close = reopened.findViewById(R.id.btn_cancel);
        waitUntil("download done", () -> "关闭".contentEquals(close.getText()));
        close.performClick();
        assertTrue(reopened.isFinishing());
        // The download request is still there after closing, so the file was not removed.
        assertNotNull(shadowOf(downloads).getRequest(id));
    }

    @Test
    public void skipWithTheBoxTickedIsRememberedAndLaterGoesOn() {
        start();
        // The neutral and negative buttons without the box both go on to the announcement, and the
        // next start asks again.
        click(dialog(NEWER), AlertDialog.BUTTON_NEUTRAL);
        dialog("欢迎使用");

        start();
        click(dialog(NEWER), AlertDialog.BUTTON_NEGATIVE);
        dialog("欢迎使用");

        start();
        AlertDialog update = dialog(NEWER);
        update.findViewById(R.id.cb_skip_version).performClick();
        click(update, AlertDialog.BUTTON_NEGATIVE);
        dialog("欢迎使用");

        server.log.clear();
        start();
        dialog("欢迎使用");
        // After a skip with the box ticked, the update dialog no longer appears, even though the
        // update file is still fetched.
        assertTrue(requested(CONFIG + "update_config.json"));
    }

    @Test
    public void forcedUpdateHidesSkipLaterAndTheModeChoice() throws Exception {
        grantNotifications();
        config("update_config.json", "force_update", true);
        MainActivity app = start();
        AlertDialog update = dialog(NEWER);
        // A forced update hides every way out: the skip box, the mode choice, and the negative and
        // neutral buttons.
        assertEquals(View.GONE, update.findViewById(R.id.cb_skip_version).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.rg_update_mode).getVisibility());
        assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("force_update", false));
        assertTrue(started(app, UpdateProgressActivity.class).getBooleanExtra("force_update", false));
        // Both the service and the progress screen get force_update, and MainActivity finishes,
        // leaving only the progress screen.
        assertTrue(app.isFinishing());
    }

    @Test
    public void backgroundUpdateAsksForNotificationsThenDownloadsWithoutTheProgressScreen() {
        MainActivity app = start();
        AlertDialog update = dialog(NEWER);
        update.findViewById(R.id.rb_background).performClick();
        click(update, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        // Without the permission, the background choice asks for notifications with request code
        // 1002 and starts nothing yet.
        assertEquals(1002, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        grantNotifications();
        // The permission result is delivered by hand. Only a grant starts the background service
        // and its toast.
        app.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(service.getBooleanExtra("is_background", false));
        assertEquals(url, service.getStringExtra("download_url"));
        assertEquals("开始在后台下载更新...", ShadowToast.getTextOfLatestToast());
        // The only activity started is the permission request; no progress screen opens for a
        // background download.
        assertEquals("the permission request only", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isFinishing());
    }

    @Test
    public void nonForcedUpdateGoesOnToTheAnnouncementAfterRefusalBackOrBackgroundDownload() throws Exception {
        config("video_manifest.json", "videos", new org.json.JSONArray());
        prefs().edit().putString(MainActivity.KEY_LAST_CHECKIN_DATE, today()).commit();
        MainActivity app = start();
        AlertDialog update = dialog(NEWER);
        update.findViewById(R.id.rb_background).performClick();
        click(update, AlertDialog.BUTTON_POSITIVE);
        app.onRequestPermissionsResult(1002, shadowOf(app).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial only toasts, and the start goes on to the announcement.
        assertEquals("通知权限被拒绝，无法显示下载进度", ShadowToast.getTextOfLatestToast());
        dialog("欢迎使用");

        start();
        // Back on the update dialog acts like a refusal and goes on to the announcement.
        dialog(NEWER).onBackPressed();
        dialog("欢迎使用");

        grantNotifications();
        app = start();
        update = dialog(NEWER);
        update.findViewById(R.id.rb_background).performClick();
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("is_background", false));
        // The announcement shows while the background download runs, and the start goes on to
        // HomePage without finishing MainActivity.
        click(dialog("欢迎使用"), AlertDialog.BUTTON_POSITIVE);
        started(app, HomePage.class);
        assertFalse(app.isFinishing());
    }
}
