/*
 * Drives LotteryActivity against the stub server, using PointsHarness helpers for signed-in users
 * and their stored points. Tests first rewrite the lottery config through onlyPrize or direct JSON
 * edits, then open the page, draw once or ten times and compare the dialog, the shown points and
 * the server's balance. A single draw plays a wheel spin before the server is asked, so that test
 * pauses the choreographer and moves the clock in steps.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

public class LotteryTest extends PointsHarness {
    static final String CONFIG = "/app/config/lottery.json";

    private LotteryActivity open() {
        LotteryActivity a = Robolectric.buildActivity(LotteryActivity.class).setup().get();
        // The page loads points and config separately; open waits only for the points text.
        waitUntil("points from the server", () -> text(a, R.id.tvUserPoints).length() > 0);
        return a;
    }

    private LotteryActivity openReady() {
        LotteryActivity a = open();
        // The draw buttons stay disabled until the config has loaded, so their enabled state marks
        // the page as ready.
        waitUntil("config", () -> a.findViewById(R.id.btnDrawOnce).isEnabled());
        return a;
    }

    private static String text(LotteryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Only the named prize can be drawn. */
    private void onlyPrize(String name) throws Exception {
        JSONObject config = server.json(CONFIG);
        JSONArray prizes = config.getJSONArray("prizes");
        for (int i = 0; i < prizes.length(); i++) {
            JSONObject p = prizes.getJSONObject(i);
            p.put("probability", p.getString("name").equals(name) ? 100 : 0);
        }
        server.putJson(CONFIG, config);
    }

    @Test
    public void showsConfiguredCostAndProbabilities() throws Exception {
        JSONObject config = server.json(CONFIG).put("cost_per_draw", 30);
        server.putJson(CONFIG, config);
        signIn("alice");
        LotteryActivity a = openReady();
        assertEquals("消耗 30 积分/次", text(a, R.id.tvLotteryCost));
        // Each probability cell shows the prize name, a newline and the configured percentage with
        // one decimal.
        assertEquals("谢谢参与\n40.0%", text(a, R.id.tvProbability1));
        assertEquals("普通代理\n1.0%", text(a, R.id.tvProbability6));
        assertEquals("1200", text(a, R.id.tvUserPoints));
    }

    @Test
    public void drawOnceSpinsThenShowsTheServersPrizeAndPoints() throws Exception {
        onlyPrize("50积分");
        signIn("alice");
        LotteryActivity a = openReady();
        View wheel = a.findViewById(R.id.ivLotteryWheel);
        ShadowChoreographer.setPaused(true); // frames only as idle() moves the clock
        a.findViewById(R.id.btnDrawOnce).performClick();
        assertFalse(a.findViewById(R.id.btnDrawTen).isEnabled());
        idle(100); // the first frame starts the spin
        idle(1000);
        // After 1100 ms of clock the wheel has turned past a full circle, yet the balance is
        // untouched because the draw is requested only when the spin ends.
        assertTrue("still spinning", wheel.getRotation() > 360);
        assertEquals("no draw before the spin ends", 1200, points("alice"));
        idle(1100);
        AlertDialog d = alert("恭喜获得");
        assertTrue(texts(d.getWindow().getDecorView()).contains("🎉 恭喜获得 50积分"));
        assertTrue(texts(d.getWindow().getDecorView()).contains("获得 50 积分"));
        // 1200 - 25 for the draw + 50 won = 1225.
        waitUntil("new points", () -> text(a, R.id.tvUserPoints).equals("1225"));
        assertEquals(1225, points("alice"));
        assertTrue(a.findViewById(R.id.btnDrawOnce).isEnabled());
    }

    @Test
    public void drawTenShowsTenPrizesAndTheirTotal() throws Exception {
        onlyPrize("10积分");
        signIn("alice");
        LotteryActivity a = openReady();
        a.findViewById(R.id.btnDrawTen).performClick();
        AlertDialog d = alert("十连抽结果");
        LinearLayout prizes = d.findViewById(R.id.llPrizes);
        assertEquals(10, prizes.getChildCount());
        assertEquals("第10抽: 10积分", ((TextView) prizes.getChildAt(9)).getText().toString());
        assertEquals("获得总积分: 100", ((TextView) d.findViewById(R.id.tvTotalPoints)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.llAgentWin).getVisibility());
        // Ten draws cost 250 and win ten times 10: 1200 - 250 + 100 = 1050.
        assertEquals("1050", text(a, R.id.tvUserPoints));
        assertEquals(1050, points("alice"));
    }

    @Test
    public void historyListsPastDrawsAfterReopening() throws Exception {
        onlyPrize("普通代理");
        signIn("alice");
        LotteryActivity a = openReady();
        a.findViewById(R.id.btnDrawOnce).performClick();
        idle(2100);
        AlertDialog d = alert("恭喜获得 普通代理");
        // An agent prize shows the contact line; the reopened page must then load that one draw
        // from the server's history.
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvAgentContact).getVisibility());
        d.dismiss();
        a.finish();

        LotteryActivity again = open();
        RecyclerView history = again.findViewById(R.id.rvHistory);
        waitUntil("history", () -> history.getAdapter().getItemCount() == 1 && history.getChildCount() == 1);
        assertTrue(texts(history).contains("🎁 普通代理"));
    }

    @Test
    public void tooFewPointsShowsTheServersMessage() throws Exception {
        signIn("carol");
        LotteryActivity a = openReady();
        a.findViewById(R.id.btnDrawOnce).performClick();
        // The spin runs before the request, so the clock is moved past it to reach the refusal.
        idle(2100);
        waitForToast("积分不足，需要 25 积分");
        // A refused draw leaves the balance of 20 unchanged, against a cost of 25 for one draw and
        // 250 for ten.
        assertEquals(20, points("carol"));
        a.findViewById(R.id.btnDrawTen).performClick();
        waitForToast("积分不足，需要 250 积分");
        assertEquals("20", text(a, R.id.tvUserPoints));
    }

    @Test
    public void disabledConfigKeepsTheButtonsOff() throws Exception {
        server.putJson(CONFIG, server.json(CONFIG).put("enabled", false).put("message", "抽奖维护中"));
        signIn("alice");
        // Uses open, not openReady, because a disabled config never enables the buttons.
        LotteryActivity a = open();
        waitForToast("抽奖维护中");
        assertFalse(((Button) a.findViewById(R.id.btnDrawOnce)).isEnabled());
        assertFalse(((Button) a.findViewById(R.id.btnDrawTen)).isEnabled());
    }
}
