/*
 * Covers the profile page's sign-in, user refresh, daily check-in and navigation buttons. Results
 * are read from three places: the page's views, the user_data and user_prefs preferences, and the
 * server's user records. A page is built either with a plain intent, after which openSignedIn
 * waits for the user info to be stored, or with an open_login or open_checkin extra that decides
 * what the page does when it starts. ProfileSettingsTest imports several of these static helpers,
 * so a change to their signatures affects both classes.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfilePageTest extends AppHarness {
    /**
     * The request-log entry that a login POST leaves; when it is absent, the app stopped the
     * request itself.
     */
    private static final String LOGIN = "POST /assets/api/app/index.php login";

    /**
     * Account data the app writes on sign-in and refresh; points and user_id are stored there as
     * strings.
     */
    static SharedPreferences userData() {
        return context().getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The page as HomePage's profile navigation opens it, once its user info has come back. */
    static ProfilePage openSignedIn() {
        ProfilePage page = Robolectric.buildActivity(ProfilePage.class, new Intent(context(), ProfilePage.class)).setup().get();
        // The test takes checkin_days appearing in user_data as the sign that the user-info answer
        // has been stored.
        waitUntil("user info", () -> userData().contains("checkin_days"));
        return page;
    }

    /**
     * The named extra is set to true; the tests pass open_login or open_checkin.
     */
    private static ProfilePage open(String extra) {
        Intent intent = new Intent(context(), ProfilePage.class).putExtra(extra, true);
        return Robolectric.buildActivity(ProfilePage.class, intent).setup().get();
    }

    /**
     * Fills both fields and presses login; the result arrives asynchronously, so callers wait on a
     * toast or a view text.
     */
    static void login(ProfilePage page, String username, String password) {
        ((TextView) page.findViewById(R.id.etUsername)).setText(username);
        ((TextView) page.findViewById(R.id.etPassword)).setText(password);
        page.findViewById(R.id.btnLogin).performClick();
    }

    private static String today() {
        // Formats today in the same yyyy-MM-dd form as the stored last check-in date it is
        // compared with.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    private static String lastCheckinDate() {
        // An empty string means no check-in has been recorded.
        return context().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .getString(MainActivity.KEY_LAST_CHECKIN_DATE, "");
    }

    @Test
    public void checkInNowFromStartUpSignsInThenChecksIn() throws Exception {
        // MainActivity's 立即签到 with nobody signed in
        Intent intent = new Intent(context(), ProfilePage.class).putExtra("open_checkin", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With nobody signed in, the check-in intent first shows the login card and hides the main
        // content.
        ProfilePage page = Robolectric.buildActivity(ProfilePage.class, intent).setup().get();
        assertTrue(shown(page, R.id.login_card));
        assertFalse(shown(page, R.id.main_content));

        login(page, "alice", "alice123");
        // alice has 1200 points, and one check-in adds 10, so 1210 shows that the check-in ran
        // right after the login.
        waitUntil("check-in after login", () -> text(page, R.id.tvPoints).equals("积分: 1210"));

        SharedPreferences data = userData();
        // The stored user_id must resolve on the server to the same record as the username alice.
        assertEquals(server.users.find("alice"), server.users.byId(Integer.parseInt(data.getString("user_id", ""))));
        assertFalse(data.getString("token", "").isEmpty());
        assertEquals("alice", data.getString("username", ""));
        assertEquals("alice@mail.example", data.getString("email", ""));
        assertEquals("10001", data.getString("qq", ""));
        assertEquals("1210", data.getString("points", ""));
        // The default is true, so this passes only if false was actually stored.
        assertFalse(data.getBoolean("is_agent", true));
        assertEquals(1210, server.users.find("alice").getInt("points"));
        assertEquals(today(), lastCheckinDate());
        assertTrue(shown(page, R.id.main_content));
        assertFalse(shown(page, R.id.login_card));
        assertEquals("alice", text(page, R.id.tvUsername));
    }

    @Test
    public void emptyFieldOrWrongPasswordStoresNothingAndEmailSignsIn() {
        ProfilePage page = open("open_login");
        assertTrue(shown(page, R.id.login_card));

        // An empty password is refused in the app with a toast, and no login request is sent.
        login(page, "alice", "");
        waitForToast("请输入用户名和密码");
        assertFalse(server.log.contains(LOGIN));

        // A wrong password stores neither token nor points and keeps the login card.
        login(page, "alice", "wrong");
        waitForToast("用户名或密码错误");
        assertFalse(userData().contains("token"));
        assertFalse(userData().contains("points"));
        assertTrue(shown(page, R.id.login_card));

        // Signing in with an email address works. carol is an agent with 20 points, and no
        // check-in follows because the page was opened with open_login.
        login(page, "carol@mail.example", "carol123");
        waitForToast("登录成功");
        assertEquals("carol", userData().getString("username", ""));
        assertEquals("20", userData().getString("points", ""));
        assertTrue(userData().getBoolean("is_agent", false));
        assertEquals("", lastCheckinDate());
    }

    @Test
    public void openingThePageRefreshesTheUserFromTheServer() throws Exception {
        signIn("bob");
        // Changing the server record after signIn shows that opening the page refreshes the data
        // from the server and stores the new points.
        server.users.find("bob").put("qq", "778899").put("points", 450);
        ProfilePage page = openSignedIn();
        assertEquals("QQ: 778899", text(page, R.id.tvQq));
        assertEquals("积分: 450", text(page, R.id.tvPoints));
        assertEquals("450", userData().getString("points", ""));
    }

    @Test
    public void checkInAddsPointsOnceADay() throws Exception {
        signIn("bob");
        ProfilePage page = openSignedIn();

        // bob's first check-in brings him to 310, so 300 + 10; a second one on the same day is
        // refused, and neither the screen nor the server changes.
        page.findViewById(R.id.btnCheckin).performClick();
        waitForToast("签到成功，获得10积分");
        assertEquals("积分: 310", text(page, R.id.tvPoints));
        assertEquals("310", userData().getString("points", ""));
        assertEquals(today(), lastCheckinDate());

        page.findViewById(R.id.btnCheckin).performClick();
        waitForToast("今天已经签到过了，明天再来吧");
        assertEquals("积分: 310", text(page, R.id.tvPoints));
        assertEquals(310, server.users.find("bob").getInt("points"));
    }

    @Test
    public void openCheckinChecksInAtOnceWhenSignedIn() throws Exception {
        signIn("bob");
        server.users.find("bob").put("points", 500);
        // With someone signed in, open_checkin checks in without a click: 500 + 10 = 510.
        ProfilePage page = open("open_checkin");
        waitForToast("签到成功，获得10积分");
        assertEquals("积分: 510", text(page, R.id.tvPoints));
        assertEquals(today(), lastCheckinDate());
    }

    @Test
    public void buttonsOpenLotteryMallTransferAndNavigation() throws Exception {
        signIn("alice");
        ProfilePage page = openSignedIn();
        // Parallel arrays: buttons[i] must start screens[i]; getNextStartedActivity takes each
        // intent off the queue, so every pass reads the intent of its own click.
        int[] buttons = {R.id.btnLottery, R.id.btnPointsMall, R.id.btnTransfer, R.id.homeNav, R.id.toolsNav};
        Class<?>[] screens = {LotteryActivity.class, PointsMallActivity.class, TransferActivity.class, HomePage.class, ToolsPage.class};
        for (int i = 0; i < buttons.length; i++) {
            page.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // After the navigation clicks, the page is finishing.
        assertTrue(page.isFinishing());
    }
}
