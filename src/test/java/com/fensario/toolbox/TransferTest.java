/*
 * Tests point transfers through TransferActivity and TransferHistoryActivity against the server
 * accounts kept by PointsHarness. A transfer runs as: open the screen and wait for the rules,
 * check the recipient, enter an amount, tap transfer, then answer the agreement and confirmation
 * dialogs. Balances are then read back from the server with points(). The cases cover the fee, the
 * minimum, maximum, balance and daily limits, lookup by name or email, and history tabs with
 * paging. The last test checks that a late answer for a tab the user has left is dropped.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

public class TransferTest extends PointsHarness {
    /**
     * The rules block turns visible once the screen has loaded its settings, so the limits are
     * known before any tap.
     */
    private TransferActivity open() {
        TransferActivity a = Robolectric.buildActivity(TransferActivity.class).setup().get();
        waitUntil("rules", () -> a.findViewById(R.id.llTransferRules).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * With this flag in user_data, a transfer tap skips the agreement dialog and goes straight to
     * the confirmation.
     */
    private static void acceptedAgreementBefore() {
        context().getSharedPreferences("user_data", 0).edit().putBoolean("transfer_agreement_accepted", true).commit();
    }

    /** Checks the recipient; the result line it shows. */
    private static String check(TransferActivity a, String who) {
        ((EditText) a.findViewById(R.id.etToUsername)).setText(who);
        a.findViewById(R.id.btnCheckUser).performClick();
        // The check shows a dialog while it runs; once that dialog closes, the result line is
        // written.
        waitUntil("check", () -> !ShadowDialog.getLatestDialog().isShowing());
        return text(a, R.id.tvCheckResult);
    }

    /** Enters the amount and taps transfer (the agreement is already accepted). */
    private static void tapTransfer(TransferActivity a, int points) {
        ((EditText) a.findViewById(R.id.etPoints)).setText(String.valueOf(points));
        a.findViewById(R.id.btnTransfer).performClick();
    }

    private static List<String> row(ListView lv, int position) {
        // Builds a fresh view for the position from the adapter, so rows outside the visible part
        // of the list can be read too.
        return texts(lv.getAdapter().getView(position, null, lv));
    }

    @Test
    public void transferToAnotherUserMovesThePointsOnBothSides() throws Exception {
        signIn("alice");
        TransferActivity a = open();
        assertEquals("手续费：2%（四舍五入）", text(a, R.id.tvFeeRate));
        assertEquals("✅ 找到用户：bob", check(a, "bob"));
        ((EditText) a.findViewById(R.id.etRemark)).setText("午饭");
        tapTransfer(a, 160);
        answer("积分转账协议", DialogInterface.BUTTON_POSITIVE);
        // 160 points plus a fee of 4 deducts 164; alice's 1200 becomes 1036, while bob's 300 rises
        // by just 160 to 460.
        answer("转账积分：160\n手续费：4\n实际扣除：164\n备注：午饭", DialogInterface.BUTTON_POSITIVE);
        alert("转账成功！\n转账积分：160\n手续费：4\n当前积分：1036");
        assertEquals("1036", text(a, R.id.tvCurrentPoints));
        assertEquals(1036, points("alice"));
        assertEquals(460, points("bob"));
        // The new balance is also saved locally as a string in user_data.
        assertEquals("1036", context().getSharedPreferences("user_data", 0).getString("points", ""));
    }

    @Test
    public void theAppRefusesUncheckedRecipientsAmountsOutOfRangeAndOverTheBalance() throws Exception {
        signIn("bob");
        acceptedAgreementBefore();
        TransferActivity a = open();
        // Each refusal is a toast and comes before any request. The order is: no recipient
        // checked, 9 below the minimum of 10, 801 above the maximum of 800, and 301 over bob's
        // balance of 300.
        tapTransfer(a, 100);
        waitForToast("请先检查用户是否存在");
        check(a, "alice");
        tapTransfer(a, 9);
        waitForToast("最少转账 10 积分");
        tapTransfer(a, 801);
        waitForToast("最多转账 800 积分");
        tapTransfer(a, 301);
        waitForToast("积分不足");
        // No transfer_points request reached the server in any of the refused cases.
        assertFalse(server.log.toString().contains("transfer_points"));
        assertEquals(300, points("bob"));
    }

    @Test
    public void recipientsAreFoundByNameOrEmailButNeverOneself() throws Exception {
        signIn("alice");
        acceptedAgreementBefore();
        TransferActivity a = open();
        assertEquals("❌ 用户不存在", check(a, "nobody"));
        // The lookup matches the email case-insensitively and finds alice herself. The
        // self-transfer is refused only after the confirmation, with no points moved.
        assertEquals("✅ 找到用户：alice", check(a, "ALICE@mail.example"));
        tapTransfer(a, 100);
        answer("转账给：alice", DialogInterface.BUTTON_POSITIVE);
        waitForToast("不能给自己转账");
        assertEquals(1200, points("alice"));
    }

    @Test
    public void theServerKeepsTheDailyLimitAndTheAppCountsTheFeeAgainstTheBalance() throws Exception {
        signIn("alice");
        acceptedAgreementBefore();
        TransferActivity a = open();
        check(a, "bob");
        tapTransfer(a, 800);
        // 800 points at 2% gives a fee of 16. Alice's 1200 drops to 384, and bob's 300 becomes
        // 1100.
        answer("手续费：16", DialogInterface.BUTTON_POSITIVE);
        answer("转账成功！", DialogInterface.BUTTON_POSITIVE);
        check(a, "bob");
        tapTransfer(a, 300);
        answer("转账积分：300", DialogInterface.BUTTON_POSITIVE);
        // After 800 today, the server allows only 200 more, so the 300 is refused and alice keeps
        // 384.
        waitForToast("超出每日转账限额，今日还可转 200 积分");
        assertEquals(384, points("alice"));

        signIn("carol");
        TransferActivity c = open();
        check(c, "bob");
        tapTransfer(c, 20);
        // Carol holds exactly 20, so a 20-point transfer fails once the fee is added on top, and
        // nobody's balance changes.
        waitForToast("积分不足");
        assertEquals(20, points("carol"));
        assertEquals(1100, points("bob"));
    }

    @Test
    public void historyShowsEachSideFiltersByTabAndLoadsMorePagesOnScroll() throws Exception {
        signIn("bob");
        assertTrue(post("transfer_points", "to_username", "alice", "points", "20", "agreed", "true", "remark", "还你").getBoolean("success"));
        signIn("alice");
        // 21 sent transfers plus bob's one give 22 records. Each sent row shows -11, the 10 points
        // plus the fee.
        for (int i = 0; i < 21; i++) post("transfer_points", "to_username", "bob", "points", "10", "agreed", "true");
        TransferActivity t = open();
        t.findViewById(R.id.ivHistory).performClick();
        TransferHistoryActivity h = launchNext(t, TransferHistoryActivity.class);
        ListView lv = h.findViewById(R.id.lvHistory);
        waitUntil("first page", () -> lv.getAdapter().getCount() == 20);
        assertEquals("bob", row(lv, 0).get(0));
        assertEquals("-11", row(lv, 0).get(2));
        // Scrolling to the last of the 20 loaded rows asks for the next page, which brings the
        // remaining 2.
        lv.setSelection(19);
        waitUntil("second page", () -> lv.getAdapter().getCount() == 22);
        // The oldest row is bob's transfer, which has a remark line between the time and the
        // amount.
        assertEquals(List.of("bob", row(lv, 21).get(1), "备注：还你", "+20"), row(lv, 21));

        h.findViewById(R.id.tabReceived).performClick();
        waitUntil("received only", () -> lv.getAdapter().getCount() == 1);
        assertEquals("+20", row(lv, 0).get(3));
        h.findViewById(R.id.tabSent).performClick();
        // The sent tab holds 21 records, but its first page shows only 20.
        waitUntil("sent only", () -> lv.getAdapter().getCount() == 20);
        for (int i = 0; i < 20; i++) assertEquals("-11", row(lv, i).get(2));

        signIn("bob");
        TransferHistoryActivity b = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
        ListView blv = b.findViewById(R.id.lvHistory);
        waitUntil("bob's history", () -> blv.getAdapter().getCount() == 20);
        assertEquals("alice", row(blv, 0).get(0));
        // Bob sees alice as the sender and +10, since the fee was charged on alice's side.
        assertEquals("+10", row(blv, 0).get(2));
    }

    @Test
    public void anAnswerForTheTabLeftBehindIsDropped() throws Exception {
        CountDownLatch switched = new CountDownLatch(1);
        AtomicBoolean allAnswered = new AtomicBoolean();
        // Requests for the all tab block until the tab has switched. Each record's peer name is
        // the request's type, so a row shows which request it came from.
        server.action("get_transfer_history", r -> {
            boolean all = r.get("type").equals("all");
            if (all) switched.await(10, TimeUnit.SECONDS);
            JSONObject record = new JSONObject().put("id", 1).put("from_user_id", 1001).put("to_user_id", 1002)
                    .put("points", 10).put("fee", 0).put("total_deducted", 10)
                    .put("direction", all ? "sent" : "received").put("peer_name", r.get("type"));
            allAnswered.set(all);
            return StubServer.ok().put("data", new JSONObject().put("records", new JSONArray().put(record)).put("total_pages", 1));
        });
        signIn("alice");
        TransferHistoryActivity h = Robolectric.buildActivity(TransferHistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.lvHistory);
        h.findViewById(R.id.tabReceived).performClick();
        waitUntil("received", () -> lv.getAdapter().getCount() == 1);
        switched.countDown();
        // The wait runs for a second past the old answer's arrival, giving a wrong update time to
        // show before the list is checked.
        long until = System.currentTimeMillis() + 1000;
        waitUntil("the old tab's answer", () -> allAnswered.get() && System.currentTimeMillis() > until);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("received", row(lv, 0).get(0));
    }
}
