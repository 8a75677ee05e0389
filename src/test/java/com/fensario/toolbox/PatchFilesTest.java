/*
 * Drives the start-up patch step against the test server. Each test starts the app, acts on the
 * patch-offer dialog, and then checks three things: the files under the app's external videos
 * folder, the counters in the video_versions preferences, and the server's request log. The
 * before-hook runs ahead of every test. The helpers build local and served paths from the same
 * patch ids, so each downloaded file can be compared byte for byte with what the server serves
 * under PATCHES.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the patch files that video_manifest.json names. */
public class PatchFilesTest extends StartupHarness {
    /**
     * Path prefix of the patch files on the server. The byte comparison uses it, and so does the
     * check that a second start requests nothing below it.
     */
    static final String PATCHES = "/app/patches/";

    /**
     * Runs before every test: after agreed(), it sets the announcement config's show flag to
     * false, so the tests expect the patch offer with no announcement dialog ahead of it.
     */
    @Before
    public void noAnnouncement() throws Exception {
        agreed();
        config("announcement.json", "show", false);
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Where a downloaded patch is expected on the device: <external files dir>/videos/<id>.mp4, so
     * patch_base becomes videos/patch_base.mp4.
     */
    static File local(String id) {
        return new File(new File(context().getExternalFilesDir(null), "videos"), id + ".mp4");
    }

    /**
     * Holds one version per patch id plus manifest_version; the assertions read a missing key
     * through the default 0, which stands for not downloaded.
     */
    static SharedPreferences versions() {
        return context().getSharedPreferences("video_versions", 0);
    }

    /**
     * Reads the bytes the server gives for a patch id from the same path the app downloads, so the
     * comparison needs no knowledge of the file contents.
     */
    static byte[] served(String id) throws Exception {
        try (InputStream in = new URL("http://api.appconfig.example" + PATCHES + id + ".mp4").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Accepts the offer and waits until every download has ended. */
    static AlertDialog download(AlertDialog offer) {
        // Clearing toasts first means a completion toast from an earlier run cannot satisfy the
        // wait below.
        ShadowToast.reset();
        click(offer, AlertDialog.BUTTON_POSITIVE);
        // The completion toast is the sign that every download has ended, skipped failures
        // included.
        waitUntil("patches done", () -> "补丁缓存完成".equals(ShadowToast.getTextOfLatestToast()));
        // Finds the progress dialog by its title among all dialogs ever shown, so it is returned
        // even after dismissal and its final texts can still be read.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if ("正在缓存补丁".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) return (AlertDialog) shown;
        }
        // Fails the test when no dialog with the progress title was shown at all.
        throw new AssertionError("no progress dialog");
    }

    @Test
    public void missingPatchesAreOfferedDownloadedWithProgressAndRemembered() throws Exception {
        start();
        AlertDialog offer = dialog("补丁更新");
        // On a fresh install both patches are new, so the offer counts two additions and no
        // updates.
        assertEquals("新增 2个补丁", text(offer, R.id.tv_video_update_message));
        assertEquals("总大小: 3MB", text(offer, R.id.tv_video_update_size));
        AlertDialog progress = download(offer);
        // By the time of the completion toast the progress dialog has closed, but its views still
        // hold the final 100 percent, the byte total and the 2/2 count.
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("100%", text(progress, R.id.tv_progress_percent));
        assertEquals("2.0MB/2.0MB", text(progress, R.id.tv_progress_size));
        assertEquals("2/2 已完成", text(progress, R.id.tv_video_progress));
        // Each patch's local copy must equal the served bytes, and its stored version must be 1.
        for (String id : new String[] {"patch_base", "patch_extra"}) {
            assertArrayEquals(served(id), Files.readAllBytes(local(id).toPath()));
            assertEquals(1, versions().getInt(id, 0));
        }
        // The manifest's own version is stored alongside the per-patch versions.
        assertEquals(1, versions().getInt("manifest_version", 0));
        // After the patch step, start-up goes on to the REMINDER dialog.
        dialog(REMINDER);

        // Clearing the request log isolates the second start: it must still fetch the manifest but
        // request no patch file, because the stored versions already match.
        server.log.clear();
        start();
        dialog(REMINDER);
        assertTrue(requested(CONFIG + "video_manifest.json"));
        assertFalse(server.log.toString().contains(PATCHES));
    }

    @Test
    public void laterSkipsAFailedDownloadIsLeftOutAndANewerVersionIsReplaced() throws Exception {
        start();
        // Pressing the negative button skips the download, and start-up continues with no patch
        // file written.
        click(dialog("补丁更新"), AlertDialog.BUTTON_NEGATIVE);
        dialog(REMINDER);
        assertFalse(local("patch_base").exists());

        // With patch_extra failing on the server, the run skips it with a toast, keeps patch_base
        // at version 1 and leaves patch_extra at 0.
        server.failing.add(PATCHES + "patch_extra.mp4");
        start();
        download(dialog("补丁更新"));
        assertTrue(ShadowToast.showedToast("扩展补丁 下载失败，已跳过"));
        assertEquals(1, versions().getInt("patch_base", 0));
        assertEquals(0, versions().getInt("patch_extra", 0));

        server.failing.clear();
        JSONObject manifest = server.json(CONFIG + "video_manifest.json");
        // Raising manifest_version to 2 and the first video entry, patch_base, to version 2 makes
        // patch_base an update while patch_extra is still missing, so the offer reports one new
        // patch and one updated patch.
        manifest.put("manifest_version", 2).getJSONArray("videos").getJSONObject(0).put("version", 2);
        server.putJson(CONFIG + "video_manifest.json", manifest);
        start();
        AlertDialog offer = dialog("补丁更新");
        assertEquals("新增 1个补丁，更新 1 个补丁", text(offer, R.id.tv_video_update_message));
        download(offer);
        assertEquals(2, versions().getInt("patch_base", 0));
        assertEquals(1, versions().getInt("patch_extra", 0));
        // The retry writes patch_extra in full once the server stops failing it.
        assertArrayEquals(served("patch_extra"), Files.readAllBytes(local("patch_extra").toPath()));
    }
}
