/*
 * Covers the Hislog announcement history, which is fed by the stub server's history file: how rows
 * are formatted and ordered, their divider colours, and the loading, empty and error states with
 * retry. state() reads which of the four state views are visible, and settledState() waits for
 * loading to end before reading it. rows() waits until the list has exactly the expected number of
 * children.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 10: the announcement history opened from the home page's notice card, and its states. */
public class HislogTest extends AppHarness {
    /**
     * Stub-server path of the history file, which single tests replace or make fail.
     */
    private static final String HISLOG = "/announcement/hislog.json";

    private static Hislog open() {
        return Robolectric.buildActivity(Hislog.class).setup().get();
    }

    /** The one state among list, loading, empty and error that shows, once the load is done. */
    private static String settledState(Hislog page) {
        waitUntil("the load to end", () -> !visible(page, R.id.layoutLoading));
        return state(page);
    }

    private static String state(Hislog page) {
        List<String> shown = new ArrayList<>();
        if (visible(page, R.id.rvAnnouncements)) shown.add("list");
        if (visible(page, R.id.layoutLoading)) shown.add("loading");
        if (visible(page, R.id.layoutEmpty)) shown.add("empty");
        if (visible(page, R.id.layoutError)) shown.add("error");
        // Every visible state is joined with "+", so two states showing at once give a value like
        // "list+error" and fail any single-state check.
        return String.join("+", shown);
    }

    private static boolean visible(Hislog page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Each row as "date|content|author|position", once the list shows all rows. */
    private static List<String> rows(Hislog page, int count) {
        RecyclerView list = page.findViewById(R.id.rvAnnouncements);
        // Rows arrive after an asynchronous load, so the wait also needs exactly count laid-out
        // children before they are read.
        waitUntil("the list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tvDate) + "|" + text(row, R.id.tvContent) + "|"
                    + text(row, R.id.tvAuthor) + "|" + text(row, R.id.tvPosition));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int dividerColor(Hislog page, int row) {
        View divider = ((RecyclerView) page.findViewById(R.id.rvAnnouncements)).getChildAt(row).findViewById(R.id.vDivider);
        return ((ColorDrawable) divider.getBackground()).getColor();
    }

    @Test
    public void noticeCardOpensTheHistoryNewestFirst() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.findViewById(R.id.noticeCard).performClick();
        Hislog page = launchNext(home, Hislog.class);

        assertEquals("历史公告", ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(Arrays.asList(
                "03-08 09:00|新版本已发布，请在启动时按提示更新。|系统|Acme 开发组",
                "03-01 10:30|请勿向他人透露账号密码，官方不会索要验证码。|林工|Acme 安全组",
                "2025-02-14|积分商城上新，代理和解绑服务可用积分兑换。|小周|Acme 运营组",
                "2025-01-20|每日签到可领取积分，记得开启签到提醒。|阿杰|Acme 客服"), rows(page, 4));
        // Only the second row carries the red divider; the other three share the blue one.
        int blue = Color.parseColor("#4299e1");
        assertEquals(blue, dividerColor(page, 0));
        assertEquals(Color.parseColor("#E53E3E"), dividerColor(page, 1));
        assertEquals(blue, dividerColor(page, 2));
        assertEquals(blue, dividerColor(page, 3));

        page.findViewById(R.id.ivBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void orderPutsLaterTimesFirstAndUnreadableDatesLast() {
        // The doubled backslashes leave a literal backslash-u escape in the parsed content, which
        // the page must turn into characters.
        server.putFile(HISLOG, "{\"announcements\":["
                + "{\"date\":\"soon\",\"content\":\"d\"},"
                + "{\"date\":\"2025-03-01\",\"content\":\"b\"},"
                + "{\"date\":\"2024-12-31 23:59\",\"content\":\"c\"},"
                + "{\"date\":\"2025-03-01 10:30\",\"content\":\"\\\\u516c\\\\u544a a\"}]}");
        // Expected order puts the timed entry first, then the same day with no time, then the
        // earlier year, and the unparseable "soon" last. Timed entries are shortened to month-day
        // and time while the date-only one keeps its full form, and entries with no author or
        // position show the same defaults.
        assertEquals(Arrays.asList(
                "03-01 10:30|公告 a|系统|Acme 开发组",
                "2025-03-01|b|系统|Acme 开发组",
                "12-31 23:59|c|系统|Acme 开发组",
                "soon|d|系统|Acme 开发组"), rows(open(), 4));
    }

    @Test
    public void emptyListShowsTheEmptyState() {
        server.putFile(HISLOG, "{\"announcements\":[]}");
        assertEquals("empty", settledState(open()));
    }

    @Test
    public void serverFailureShowsTheErrorStateAndRetryLoadsTheList() {
        server.failing.add(HISLOG);
        Hislog page = open();
        assertEquals("error", settledState(page));

        server.failing.clear();
        page.findViewById(R.id.btnRetry).performClick();
        // Retry must show the loading state at once, before the reload finishes, and only the list
        // afterwards.
        assertEquals("loading", state(page));
        assertEquals(4, rows(page, 4).size());
        assertEquals("list", state(page));
    }

    @Test
    public void answerWithoutAnnouncementsShowsTheErrorState() {
        // An answer that lacks the announcements array counts as an error, not as an empty list.
        server.putFile(HISLOG, "{\"success\":true}");
        assertEquals("error", settledState(open()));
    }
}
