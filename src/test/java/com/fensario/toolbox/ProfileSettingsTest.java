/*
 * Exercises the settings dialogs opened from the profile page's settings icon. These are the email
 * change with codes sent to the old and the new address, the QQ change, the username change that
 * is free once in seven days and costs points otherwise, and sign-out. openSetting clicks the
 * icon, picks an item from the list dialog and waits for the dialog holding a given view, so each
 * step relies on the dialog it wants being the latest one. Checks read the user_data preferences,
 * the profile page's texts and the server's records, and verification codes are taken from the
 * server's mailbox.
 */
package com.fensario.toolbox;

import static com.fensario.toolbox.ProfilePageTest.login;
import static com.fensario.toolbox.ProfilePageTest.openSignedIn;
import static com.fensario.toolbox.ProfilePageTest.text;
import static com.fensario.toolbox.ProfilePageTest.userData;
import static com.fensario.toolbox.ProfilePageTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** SettingsManager as the profile page's settings icon opens it. */
public class ProfileSettingsTest extends AppHarness {
    /**
     * Item positions in the settings list dialog.
     */
    private static final int EMAIL = 0, QQ = 1, USERNAME = 2;
    /**
     * One day in milliseconds, used to backdate last_username_modify_time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Dialog dialogWith(int viewId) {
        // Only a showing latest dialog that contains the view matches, so an earlier dialog still
        // on screen is not taken.
        waitUntil("dialog with view " + viewId, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog openSetting(ProfilePage page, int item, int viewId) {
        page.findViewById(R.id.ivSettings).performClick();
        // The menu is cast to the platform AlertDialog so its shadow can click a list item by
        // position.
        AlertDialog menu = (AlertDialog) waitForDialog();
        shadowOf(menu).clickOnItem(item);
        return dialogWith(viewId);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private String mailTo(String address) {
        // Waits for the code in the server's mailbox and removes it, so a later call for the same
        // address waits for a fresh code.
        waitUntil("mail to " + address, () -> server.mailbox.containsKey(address));
        waitForToast("验证码已发送"); // the app has the answer too, so no later toast hides the next one
        return server.mailbox.remove(address);
    }

    private boolean sent(String action) {
        // True once any request with this action appears in the log.
        return server.log.contains("POST /assets/api/app/index.php " + action);
    }

    @Test
    public void emailChangesAfterCodesToTheOldAndTheNewAddress() throws Exception {
        signIn("alice");
        ProfilePage page = openSignedIn();
        Dialog verify = openSetting(page, EMAIL, R.id.btnVerify);
        assertEquals("alice@mail.example", ((TextView) verify.findViewById(R.id.etEmail)).getText().toString());
        click(verify, R.id.btnSendCode);
        String code = mailTo("alice@mail.example");

        // Picks a code that cannot equal the one that was sent.
        type(verify, R.id.etCode, code.equals("123456") ? "654321" : "123456");
        click(verify, R.id.btnVerify);
        waitForToast("验证码错误或已过期");
        // A wrong code keeps the verify dialog open.
        assertTrue(verify.isShowing());

        type(verify, R.id.etCode, code);
        click(verify, R.id.btnVerify);
        Dialog edit = dialogWith(R.id.etNewEmail);
        idle(61000); // the send button waits out the first code's 60 s countdown

        // The app's own format check and then the server's taken-address check both refuse, and
        // only the third address is sent a code.
        type(edit, R.id.etNewEmail, "not-an-email");
        click(edit, R.id.btnSendCode);
        waitForToast("请输入有效的邮箱地址");
        type(edit, R.id.etNewEmail, "bob@mail.example");
        click(edit, R.id.btnSendCode);
        waitForToast("该邮箱已被其他账号使用");

        type(edit, R.id.etNewEmail, "alice.new@mail.example");
        click(edit, R.id.btnSendCode);
        type(edit, R.id.etCode, mailTo("alice.new@mail.example"));
        click(edit, R.id.btnConfirm);
        waitForToast("邮箱修改成功");
        assertEquals("alice.new@mail.example", userData().getString("email", ""));
        // User 1001 is alice's record; the username tests use the same id.
        assertEquals("alice.new@mail.example", server.users.byId(1001).getString("email"));
        assertEquals("邮箱: alice.new@mail.example", text(page, R.id.tvEmail));
        assertFalse(edit.isShowing());
    }

    @Test
    public void qqChangesAndLettersAreRefused() throws Exception {
        signIn("carol");
        ProfilePage page = openSignedIn();
        Dialog dialog = openSetting(page, QQ, R.id.etNewQq);
        // carol has no QQ set, which the input hint shows.
        assertEquals("当前QQ: 未设置", ((TextView) dialog.findViewById(R.id.etNewQq)).getHint().toString());

        // A QQ with letters is refused in the app, and no update_qq request is sent.
        type(dialog, R.id.etNewQq, "12ab34");
        click(dialog, R.id.btnConfirm);
        waitForToast("QQ号只能包含数字");
        assertFalse(sent("update_qq"));

        type(dialog, R.id.etNewQq, "123456789");
        click(dialog, R.id.btnConfirm);
        waitForToast("QQ号修改成功");
        assertEquals("123456789", userData().getString("qq", ""));
        assertEquals("123456789", server.users.find("carol").getString("qq"));
        assertEquals("QQ: 123456789", text(page, R.id.tvQq));
    }

    @Test
    public void usernameChangesFreeOnceThenForPointsWithinSevenDays() throws Exception {
        signIn("alice");
        ProfilePage page = openSignedIn();
        Dialog dialog = openSetting(page, USERNAME, R.id.etNewUsername);
        // An account with no recorded rename may change its name once for free.
        assertEquals("✅ 当前可以免费修改", text(dialog, R.id.tvCostInfo));
        type(dialog, R.id.etNewUsername, "alice_new");
        click(dialog, R.id.btnPayWithPoints);
        waitForToast("用户名修改成功");
        assertEquals("alice_new", userData().getString("username", ""));
        assertEquals("alice_new", server.users.byId(1001).getString("username"));
        assertEquals("alice_new", text(page, R.id.tvUsername));
        // The free change leaves alice's 1200 points as they were.
        assertEquals(1200, server.users.byId(1001).getInt("points"));

        Dialog paid = openSetting(page, USERNAME, R.id.etNewUsername);
        // After the change, the time-left line appears and the button asks for 299 points, so
        // paying leaves 1200 - 299 = 901.
        assertTrue(paid.findViewById(R.id.tvTimeLeft).getVisibility() == View.VISIBLE);
        assertEquals("使用 299 积分修改", text(paid, R.id.btnPayWithPoints));
        type(paid, R.id.etNewUsername, "alice2");
        click(paid, R.id.btnPayWithPoints);
        waitForToast("用户名修改成功 (消耗299积分)");
        assertEquals("alice2", server.users.byId(1001).getString("username"));
        assertEquals(901, server.users.byId(1001).getInt("points"));
        assertEquals("901", userData().getString("points", ""));
        assertEquals("积分: 901", text(page, R.id.tvPoints));
    }

    @Test
    public void usernameRulesOfTheAppAndTheServer() throws Exception {
        signIn("alice");
        ProfilePage page = openSignedIn();
        Dialog dialog = openSetting(page, USERNAME, R.id.etNewUsername);
        // One character is too short, and a space is outside the allowed characters; the app
        // refuses both without an update_username request.
        type(dialog, R.id.etNewUsername, "a");
        click(dialog, R.id.btnPayWithPoints);
        waitForToast("用户名长度必须在2-20个字符之间");
        type(dialog, R.id.etNewUsername, "al ice");
        click(dialog, R.id.btnPayWithPoints);
        waitForToast("用户名只能包含中文、英文、数字和下划线");
        assertFalse(sent("update_username"));

        // The server refuses Bob as already in use, and alice keeps her name.
        type(dialog, R.id.etNewUsername, "Bob");
        click(dialog, R.id.btnPayWithPoints);
        waitForToast("用户名已被使用");
        assertEquals("alice", server.users.byId(1001).getString("username"));

        // Chinese characters pass the app's rule.
        type(dialog, R.id.etNewUsername, "爱丽丝");
        click(dialog, R.id.btnPayWithPoints);
        waitForToast("用户名修改成功");

        // The server keeps the 7-day rule even when the app has lost its record of the change.
        userData().edit().remove("last_username_modify_time").commit();
        Dialog again = openSetting(page, USERNAME, R.id.etNewUsername);
        type(again, R.id.etNewUsername, "alice3");
        click(again, R.id.btnPayWithPoints);
        waitForToast("7天内只能免费修改一次用户名，可使用299积分修改");
        assertEquals("爱丽丝", server.users.byId(1001).getString("username"));
        assertEquals(1200, server.users.byId(1001).getInt("points"));
    }

    @Test
    public void paidChangeNeedsEnoughPointsAndTheFreeOneReturnsAfterSevenDays() throws Exception {
        signIn("carol");
        ProfilePage page = openSignedIn();
        // Backdating by one day leaves six days until the next free change, and the time that
        // passes before the check makes it read 5 days 23 hours. carol has 20 points, so the
        // 299-point button is disabled.
        userData().edit().putLong("last_username_modify_time", System.currentTimeMillis() - DAY).commit();
        Dialog dialog = openSetting(page, USERNAME, R.id.etNewUsername);
        Button pay = dialog.findViewById(R.id.btnPayWithPoints);
        assertFalse(pay.isEnabled());
        assertEquals("积分不足 (需要 299)", pay.getText().toString());
        assertTrue(text(dialog, R.id.tvTimeLeft).startsWith("⏳ 距离下次免费修改还有: 5天23小时"));
        click(dialog, R.id.btnCancel);

        // Eight days ago is past the seven-day window, so the change is free again and carol keeps
        // her 20 points.
        userData().edit().putLong("last_username_modify_time", System.currentTimeMillis() - 8 * DAY).commit();
        Dialog free = openSetting(page, USERNAME, R.id.etNewUsername);
        assertEquals("免费修改", text(free, R.id.btnPayWithPoints));
        type(free, R.id.etNewUsername, "carol_2");
        click(free, R.id.btnPayWithPoints);
        waitForToast("用户名修改成功");
        assertEquals("carol_2", server.users.byId(1003).getString("username"));
        assertEquals(20, server.users.byId(1003).getInt("points"));
        // find looks up by username, so the old name no longer resolves.
        assertNull(server.users.find("carol"));
    }

    @Test
    public void signingOutLeavesNothingOfTheAccountToTheNextUser() throws Exception {
        signIn("alice");
        // Plants account data for alice: an accepted transfer agreement and one cached lottery
        // draw. After signing out and in as carol, neither may appear.
        userData().edit().putBoolean("transfer_agreement_accepted", true).putString("lottery_history",
                "[{\"prizeName\":\"10积分\",\"prizeValue\":10,\"drawTime\":\"12:00\",\"isWin\":true}]").commit();
        ProfilePage page = openSignedIn();
        Dialog rename = openSetting(page, USERNAME, R.id.etNewUsername);
        type(rename, R.id.etNewUsername, "alice_new");
        click(rename, R.id.btnPayWithPoints);
        waitForToast("用户名修改成功");
        // Sign-out is followed by carol's login on the same page, and alice's rename must not
        // carry over, so carol is offered a free change.
        page.findViewById(R.id.btnLogout).performClick();
        login(page, "carol", "carol123");
        waitForToast("登录成功");
        assertEquals("✅ 当前可以免费修改", text(openSetting(page, USERNAME, R.id.etNewUsername), R.id.tvCostInfo));

        server.failing.add("lottery"); // the screen shows its cached draws until the history answers
        page.findViewById(R.id.btnLottery).performClick();
        RecyclerView draws = launchNext(page, LotteryActivity.class).findViewById(R.id.rvHistory);
        // With the lottery request failing, only cached draws could appear, so zero items means
        // alice's cached draw is gone.
        assertEquals(0, draws.getAdapter().getItemCount());

        page.findViewById(R.id.btnTransfer).performClick();
        TransferActivity transfer = launchNext(page, TransferActivity.class);
        // Once the transfer rules are shown, pressing transfer must bring up the agreement,
        // because alice's acceptance does not carry over to carol.
        waitUntil("rules", () -> transfer.findViewById(R.id.llTransferRules).getVisibility() == View.VISIBLE);
        transfer.findViewById(R.id.btnTransfer).performClick();
        PointsHarness.alert("积分转账协议");
    }
}
