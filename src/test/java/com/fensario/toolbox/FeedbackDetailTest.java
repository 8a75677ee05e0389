/*
 * Checks FeedbackDetailActivity against the stub server: for a signed-in user it opens entries by
 * feedback_id and compares the status label and colour, which attachment and reply sections are
 * visible, and how a reply renders. Two more tests cover an entry the server refuses and a launch
 * with no id, which must close without making any request.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 15's rules: status colours, which attachment and reply sections show, whose entry it is. */
public class FeedbackDetailTest extends AppHarness {

    /**
     * Loading is asynchronous, so open waits for either a filled status or any toast; the refusal
     * path fills no status and only toasts.
     */
    private FeedbackDetailActivity open(int feedbackId) {
        Intent intent = new Intent(context(), FeedbackDetailActivity.class).putExtra("feedback_id", feedbackId);
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class, intent).setup().get();
        waitUntil("the answer", () -> ((TextView) detail.findViewById(R.id.tvStatus)).length() > 0
                || ShadowToast.getTextOfLatestToast() != null);
        return detail;
    }

    private static boolean shown(FeedbackDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachStatusHasItsColourAndOnlyPresentAttachmentsAndRepliesShow() throws Exception {
        signIn("alice");
        int[] colours = {R.color.status_pending, R.color.status_processing, R.color.status_resolved, R.color.status_closed};
        String[] texts = {"待处理", "处理中", "已解决", "已关闭"};
        // id -> status id-1; attachments: 1 none, 2 screenshot+log, 3 all, 4 recording; replies: 2 and 3
        for (int id = 1; id <= 4; id++) {
            FeedbackDetailActivity detail = open(id);
            TextView status = detail.findViewById(R.id.tvStatus);
            assertEquals(texts[id - 1], status.getText().toString());
            assertEquals(detail.getColor(colours[id - 1]), ((ColorDrawable) status.getBackground()).getColor());
            assertEquals(id != 1, shown(detail, R.id.llAttachments));
            assertEquals(id == 2 || id == 3, shown(detail, R.id.llScreenshot));
            assertEquals(id >= 3, shown(detail, R.id.llRecording));
            assertEquals(id == 2 || id == 3, shown(detail, R.id.llLog));
            assertEquals(id == 2 || id == 3, shown(detail, R.id.llReplies));
        }
        FeedbackDetailActivity resolved = open(3);
        LinearLayout replies = resolved.findViewById(R.id.llRepliesList);
        assertEquals(1, replies.getChildCount());
        TextView replyer = replies.getChildAt(0).findViewById(R.id.tvReplyer);
        assertEquals("管理员", replyer.getText().toString());
        // The replyer name colour is compared with a literal opaque ARGB value, not with a colour
        // resource.
        assertEquals(0xFF3B82F6, replyer.getCurrentTextColor());
    }

    @Test
    public void anotherUsersEntryShowsTheServersMessage() throws Exception {
        signIn("alice");
        // Entry 5 is not this user's: the toast carries the server's message and no field gets
        // filled.
        FeedbackDetailActivity detail = open(5);
        assertEquals("反馈不存在或无权查看", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
        assertFalse(shown(detail, R.id.llReplies));
    }

    @Test
    public void withoutAFeedbackIdTheScreenClosesWithoutAsking() {
        FeedbackDetailActivity detail = Robolectric.buildActivity(FeedbackDetailActivity.class).setup().get();
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // The toast and the finish happen during setup; idle(200) gives any stray request time to
        // reach the server log before the log is searched.
        idle(200);
        assertFalse(server.log.stream().anyMatch(line -> line.endsWith("get_feedback_detail")));
    }
}
