/*
 * Tests ToolsPage. Its bottom navigation starts another page and finishes itself, and its feedback
 * button loads the signed-in user's feedback from the server into lvFeedback. A tapped row opens
 * FeedbackDetailActivity with that entry's id, and the detail screen fills its texts, status
 * colour and attachment sections once the details arrive.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 15: ToolsPage's bottom navigation and the signed-in user's feedback list. */
public class ToolsPageTest extends AppHarness {

    /**
     * Reads each adapter item through String.valueOf, so rows show as the adapter's text. It gives
     * an empty list while no adapter is set yet, so waits can poll it before the load.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() == null) return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(String.valueOf(list.getAdapter().getItem(i)));
        return rows;
    }

    @Test
    public void bottomNavigationReplacesThePage() {
        ToolsPage tools = Robolectric.buildActivity(ToolsPage.class).setup().get();
        tools.findViewById(R.id.homeNav).performClick();
        assertEquals(HomePage.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
        // The page finishes itself after starting the other page, so pages replace one another
        // rather than stacking.
        assertTrue(tools.isFinishing());

        tools = Robolectric.buildActivity(ToolsPage.class).setup().get();
        tools.findViewById(R.id.profileNav).performClick();
        assertEquals(ProfilePage.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tools.isFinishing());
    }

    @Test
    public void feedbackButtonListsOwnEntriesAndOneOpensItsDetails() throws Exception {
        signIn("alice");
        ToolsPage tools = Robolectric.buildActivity(ToolsPage.class).setup().get();
        ListView list = tools.findViewById(R.id.lvFeedback);
        tools.findViewById(R.id.feedbackButton).performClick();
        waitUntil("the feedback list", () -> !rows(list).isEmpty());
        // Each row reads "title  [status]", in the order the server returns alice's entries.
        assertEquals(Arrays.asList("重复提交的反馈  [已关闭]", "希望增加夜间模式  [已解决]",
                "无法修改邮箱  [处理中]", "签到后积分没有增加  [待处理]"), rows(list));

        idle(100);
        // Position 2 is the third row, "无法修改邮箱", whose extra must carry feedback_id 2.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        assertEquals(2, shadowOf(tools).peekNextStartedActivity().getIntExtra("feedback_id", 0));
        FeedbackDetailActivity detail = launchNext(tools, FeedbackDetailActivity.class);
        TextView status = detail.findViewById(R.id.tvStatus);
        // The details load after the screen opens, so the test waits until the status text is
        // filled.
        waitUntil("the details", () -> status.length() > 0);

        assertEquals(Arrays.asList("账号问题", "处理中", "无法修改邮箱", "2026-02-03 14:30", "收不到旧邮箱的验证码。",
                "附件", "📷 截图", "📄 日志",
                "回复", "管理员", "2026-02-03 16:00:00", "请检查垃圾邮件箱。", "用户", "2026-02-03 18:20:00", "垃圾邮件箱里也没有。"),
                texts(detail.findViewById(R.id.scrollView)));
        // The status 处理中 maps to the status_processing colour, set as a plain ColorDrawable
        // background.
        assertEquals(detail.getColor(R.color.status_processing), ((ColorDrawable) status.getBackground()).getColor());
        // This entry has no recording, so its section is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.llRecording).getVisibility());
    }

    @Test
    public void feedbackListWithoutSignInShowsTheServersMessage() {
        // Not signed in: the server's refusal message is shown as a toast and the list stays
        // empty.
        ToolsPage tools = Robolectric.buildActivity(ToolsPage.class).setup().get();
        tools.findViewById(R.id.feedbackButton).performClick();
        waitUntil("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(tools.findViewById(R.id.lvFeedback)).isEmpty());
    }
}
