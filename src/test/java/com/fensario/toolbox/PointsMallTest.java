/*
 * Checks the points mall screen against the shop.json config and the server's user records. It
 * covers the order and contents of the list, the buttons that the signed-in user's points enable,
 * and what an exchange changes on the server, in the user_data preferences and on screen. Tests
 * that edit shop.json before opening the screen change what the screen shows. The last test edits
 * it after opening, so the price the app shows and the price the server charges differ.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PointsMallTest extends PointsHarness {
    /**
     * Server path of the shop config, which tests read, edit and write back.
     */
    static final String SHOP = "/app/config/shop.json";

    /**
     * Sets the activity up and waits until the list has three rows; every test here expects
     * exactly three visible products.
     */
    private PointsMallActivity open() {
        PointsMallActivity a = Robolectric.buildActivity(PointsMallActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvProducts);
        waitUntil("products", () -> rv.getChildCount() == 3);
        return a;
    }

    private static List<String> names(PointsMallActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvProducts);
        List<String> out = new ArrayList<>();
        // Reads row names in on-screen child order; only rows that are attached count, which
        // covers all three here.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        return out;
    }

    private static Button exchange(PointsMallActivity a, String name) {
        RecyclerView rv = a.findViewById(R.id.rvProducts);
        // Returns the exchange button of the row with that name; an unknown name gives indexOf -1,
        // getChildAt(-1) returns null, and the lookup then fails with a NullPointerException.
        return rv.getChildAt(names(a).indexOf(name)).findViewById(R.id.btnExchange);
    }

    @Test
    public void listsProductsBySortWithoutHiddenOnesAndDisablesUnaffordable() throws Exception {
        signIn("alice");
        PointsMallActivity a = open();
        // Three names in their sort order, with any hidden product left out.
        assertEquals(List.of("高级代理", "普通代理", "解绑所有设备"), names(a));
        // alice starts with 1200 points.
        assertEquals("1200", ((TextView) a.findViewById(R.id.tvPoints)).getText().toString());
        assertTrue(exchange(a, "高级代理").isEnabled());
        ImageView icon = ((RecyclerView) a.findViewById(R.id.rvProducts)).getChildAt(0).findViewById(R.id.ivIcon);
        // The first row's icon background must come from the drawable that shop.json's icon_bg
        // names.
        assertEquals("shop.json's icon_bg", R.drawable.bg_product_premium, shadowOf(icon.getBackground()).getCreatedFromResId());
        Button unbind = exchange(a, "解绑所有设备");
        // At 1200 points, alice cannot afford the unbind product, so its button is disabled and
        // shows the not-enough-points label.
        assertFalse(unbind.isEnabled());
        assertEquals("积分不足", unbind.getText().toString());
    }

    @Test
    public void affordableExchangeTakesThePointsAndMarksTheUserAsAgent() throws Exception {
        signIn("alice");
        PointsMallActivity a = open();
        exchange(a, "普通代理").performClick();
        // The confirmation quotes the price of 500, and the success dialog repeats it.
        answer("确定兑换「普通代理」吗？\n需要 500 积分", DialogInterface.BUTTON_POSITIVE);
        alert("恭喜您成功兑换普通代理！\n已扣除 500 积分");
        // 1200 - 500 = 700, checked first on screen and then on the server.
        waitUntil("new points", () -> ((TextView) a.findViewById(R.id.tvPoints)).getText().toString().equals("700"));
        assertEquals(700, points("alice"));
        assertEquals(1, server.users.find("alice").getInt("is_agent"));
        assertTrue(context().getSharedPreferences("user_data", 0).getBoolean("is_agent", false));
        // The rows are rebound with 700 points, so the premium product's button turns disabled.
        waitUntil("rebound rows", () -> !exchange(a, "高级代理").isEnabled());
    }

    @Test
    public void unbindChargesTheUnbindProductsPriceWithoutMakingAnAgent() throws Exception {
        JSONObject shop = server.json(SHOP);
        // Lowering the third product's price to 1100 lets alice afford it; 1200 - 1100 = 100
        // remains afterwards, and the agent flag stays 0.
        shop.getJSONArray("products").getJSONObject(2).put("points", 1100);
        server.putJson(SHOP, shop);
        signIn("alice");
        PointsMallActivity a = open();
        exchange(a, "解绑所有设备").performClick();
        answer("确定要解绑所有设备吗？", DialogInterface.BUTTON_POSITIVE);
        alert("设备解绑成功！");
        assertEquals(100, points("alice"));
        assertEquals(0, server.users.find("alice").getInt("is_agent"));
        assertFalse(context().getSharedPreferences("user_data", 0).getBoolean("is_agent", false));
    }

    @Test
    public void theServerChargesItsOwnPriceAndRefusesWhenShort() throws Exception {
        signIn("alice");
        PointsMallActivity a = open();
        JSONObject shop = server.json(SHOP);
        // products[0] is the ordinary agent product, as the 1500 in the refusal toast confirms,
        // even though it is second on screen. Changing its price after the screen has loaded makes
        // the app still ask for 500 while the server wants 1500 and refuses, so points and agent
        // flag stay unchanged.
        shop.getJSONArray("products").getJSONObject(0).put("points", 1500);
        server.putJson(SHOP, shop);
        exchange(a, "普通代理").performClick();
        // Matches only the price part of the confirmation text.
        answer("需要 500 积分", DialogInterface.BUTTON_POSITIVE);
        waitForToast("积分不足，需要 1500 积分");
        assertEquals(1200, points("alice"));
        assertEquals(0, server.users.find("alice").getInt("is_agent"));
        assertFalse(context().getSharedPreferences("user_data", 0).getBoolean("is_agent", false));
    }
}
