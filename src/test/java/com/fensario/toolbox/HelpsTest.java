/*
 * Opens Helps the way a user does, through ToolsPage's tutorial button, and checks its
 * RecyclerView rows: their texts, title and card colours, the browser link, a video row that plays
 * through FileProvider and a folder row that toasts its MP4 listing. Row lookups scroll each
 * position into view first, so only bound rows are read. The video and folder tests learn the
 * expected file locations from the toasts the rows give when nothing exists, then create files
 * there and tap again.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-14: ToolsPage's tutorial button opens Helps; its rows, links, videos and folder. */
public class HelpsTest extends AppHarness {
    private Helps helps;
    private RecyclerView list;

    @Before
    public void openHelpsFromTools() {
        ToolsPage tools = Robolectric.buildActivity(ToolsPage.class).setup().get();
        // launchNext picks up the activity the tap started, so each test begins on a Helps
        // instance opened by ToolsPage.
        tools.findViewById(R.id.tutorialButton).performClick();
        helps = launchNext(tools, Helps.class);
        list = helps.findViewById(R.id.recyclerView);
    }

    private View row(int position) {
        // RecyclerView binds only rows near the viewport, and findViewHolderForAdapterPosition
        // returns null for unbound positions, so the row is scrolled to and laid out first.
        list.scrollToPosition(position);
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row with a text that contains this. */
    private View rowWith(String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Positions are scanned in adapter order, so the first matching row wins even when a
            // later row holds the same text.
            if (texts(row(i)).stream().anyMatch(t -> t.contains(text))) return row(i);
        }
        throw new AssertionError("no row shows " + text);
    }

    private int color(int id) {
        return helps.getColor(id);
    }

    private static int titleColor(View row) {
        return ((TextView) row.findViewById(R.id.tvTitle)).getCurrentTextColor();
    }

    private static int cardColor(View row) {
        // Assumes every row view is itself a CardView.
        return ((CardView) row).getCardBackgroundColor().getDefaultColor();
    }

    /** What a tap on the row toasts, and no activity started by it. */
    private String toastOfTap(View row) {
        // Resetting first means the latest toast can only come from this tap.
        ShadowToast.reset();
        row.performClick();
        assertNull(shadowOf(helps).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsEveryKindOfRowWithItsTextsAndColours() {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) all.addAll(texts(row(i)));
        for (String text : Arrays.asList("Aplx Helps", "Aplx 完整使用教程", "4. 登录验证", "ABCD−1234-5478-EFGH",
                "Q [没有QQ邮箱怎么办]", "A <用自动填充，然后看QQ消息>", "Q [网络错误怎么办]", "A <等待60秒后重试，不需要大退重进>",
                "1. 打开 官网", "下载用户后台", "📋 Logs视频教程 2", "📁 /Helps mp4/Logs/",
                "🎬 Screenrecorder-2026-02-06-21-53-26-624.mp4", "Logs工具教程 - 第二部分", "📁 Logs工具教程",
                "📂 目录包含多个视频文件", "Helps mp4/ 目录结构", "2026. Aplx & Corvin", "AUTHENTIC TUTORIAL")) {
            // all.contains needs an exact whole-text match; the multi-line folder tree below is
            // checked only by its prefix.
            assertTrue(text, all.contains(text));
        }
        assertTrue(all.stream().anyMatch(t -> t.startsWith("📂 Helps mp4/\n├── 📁 Download/")));

        View link = rowWith("下载用户后台");
        // Link rows take the blue title colour, warning and error rows take red titles on the
        // warning background, and plain steps stay black on white.
        assertEquals(color(R.color.ios_blue), titleColor(link));
        View warning = rowWith("教程均在用户后台和群公告的链接里");
        assertEquals(color(R.color.ios_red), titleColor(warning));
        assertEquals(color(R.color.ios_warning_bg), cardColor(warning));
        View error = rowWith("注意！不要犯以下问题：");
        assertEquals("⚠️ 注意！不要犯以下问题：", ((TextView) error.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(color(R.color.ios_red), titleColor(error));
        assertEquals(color(R.color.ios_warning_bg), cardColor(error));
        View normal = rowWith("4. 登录账号");
        assertEquals(color(R.color.black), titleColor(normal));
        assertEquals(color(R.color.white), cardColor(normal));
    }

    @Test
    public void linkRowOpensTheBrowser() {
        rowWith("下载用户后台").performClick();
        Intent browser = shadowOf(helps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://site.example/assets/download/appusers/app_sign.apk"), browser.getData());
    }

    /**
     * Helps fixes its base path when the class is first loaded, and Robolectric gives each test
     * its own external storage, so external storage is pointed at that base and FileProvider's
     * roots, cached for the whole JVM, are dropped (again afterwards, for other tests).
     */
    private File useExternalStorageOf(String pathShown) throws Exception {
        // The base is everything before "/Helps mp4/": for "/s/ext/Helps mp4/Tokens/a.mp4" it is
        // "/s/ext". The path must contain that segment, or indexOf gives -1 and substring throws.
        File base = new File(pathShown.substring(0, pathShown.indexOf("/Helps mp4/")));
        ShadowEnvironment.setExternalStorageDirectory(base.toPath());
        dropFileProviderRoots();
        return new File(pathShown);
    }

    @After
    public void dropFileProviderRoots() throws Exception {
        // FileProvider keeps its parsed roots in the private static sCache; clearing it by
        // reflection makes the roots get built again from the storage directory just set.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void videoRowPlaysItsFileThroughFileProviderOrSaysItIsMissing() throws Exception {
        View video = rowWith("🎬 新版本教程Screenrecorder-0.mp4");
        String missing = toastOfTap(video);
        // The toast names the absolute path Helps looks at; the doubled slash after Tokens is part
        // of the expected text.
        assertTrue(missing, missing.startsWith("视频文件不存在: /"));
        assertTrue(missing, missing.endsWith("/Helps mp4/Tokens//新版本教程Screenrecorder-0.mp4"));

        // The toasted path is reused so the file lands exactly where Helps will look once storage
        // points at its base.
        File file = useExternalStorageOf(missing.substring("视频文件不存在: ".length()));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "mp4 bytes".getBytes(StandardCharsets.UTF_8));
        video.performClick();
        Intent player = shadowOf(helps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals("content", player.getData().getScheme());
        assertEquals("com.fensario.toolbox.fileprovider", player.getData().getAuthority());
        assertTrue((player.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file must come back as a content URI under the app's provider authority with a read
        // grant, and its path starts with the provider's root name instead of the file's own path.
        assertEquals("/external/Helps mp4/Tokens/新版本教程Screenrecorder-0.mp4", player.getData().getPath());
    }

    @Test
    public void folderRowListsOnlyTheMp4FilesOfLogs() throws Exception {
        View folder = rowWith("📁 Logs工具教程");
        String absent = toastOfTap(folder);
        assertTrue(absent, absent.startsWith("目录不存在: /") && absent.endsWith("/Helps mp4/Logs"));

        File dir = new File(absent.substring("目录不存在: ".length()));
        dir.mkdirs();
        // An existing but empty directory gets its own message, separate from the one for a
        // missing directory.
        assertEquals("目录中没有MP4视频文件", toastOfTap(folder));

        // Of these four files only part1.mp4 and part2.MP4 may be listed: the text file and the
        // mixed-case .Mp4 both stay out.
        for (String name : Arrays.asList("part1.mp4", "part2.MP4", "notes.txt", "part3.Mp4")) {
            Files.write(new File(dir, name).toPath(), new byte[1]);
        }
        String listed = toastOfTap(folder);
        assertTrue(listed, listed.startsWith("📁 /Helps mp4/Logs/\n\n"));
        assertTrue(listed, listed.contains("🎬 part1.mp4\n") && listed.contains("🎬 part2.MP4\n"));
        assertTrue(listed, !listed.contains("notes.txt") && !listed.contains("part3.Mp4"));
    }
}
