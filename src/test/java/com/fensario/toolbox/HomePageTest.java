/*
 * Builds HomePage against the stub server and checks the notice text in its loaded, failed and
 * empty forms, the cards that open browser links or other pages, and the bottom navigation. The
 * last test calls decodeUnicode through both HomePage and Hislog as BaseActivity, so both pages
 * must give the same results for the same input.
 */
package com.fensario.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 9, 11 and 12: the home page's notice, cards and bottom navigation, the about and token pages. */
public class HomePageTest extends AppHarness {
    /**
     * Placeholder shown until the notice answer arrives; noticeOf waits until the text differs
     * from it.
     */
    private static final String LOADING = "公告加载中…";

    private HomePage home() {
        return Robolectric.buildActivity(HomePage.class).setup().get();
    }

    private static String noticeOf(HomePage home) {
        TextView notice = home.findViewById(R.id.noticeText);
        waitUntil("the notice", () -> !LOADING.contentEquals(notice.getText()));
        return notice.getText().toString();
    }

    private static Intent clickAndGetIntent(HomePage home, int id) {
        home.findViewById(id).performClick();
        // Returns the intent the click started, or null if it started none.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void noticeShowsTheServersTextDecoded() {
        assertEquals("欢迎使用工具箱！首次使用请先到「工具」里看使用教程，遇到问题可以提交反馈。", noticeOf(home()));
        // The server log records each call as the method, the API path and the action name.
        assertTrue(server.log.contains("POST " + stubs.StubServer.API_PATH + " get_notice"));
    }

    @Test
    public void noticeFailureAndEmptyNotice() throws Exception {
        server.failing.add("get_notice");
        // A failed request and an empty notice must give two different texts.
        assertEquals("公告加载失败", noticeOf(home()));

        server.failing.clear();
        // putJson replaces the notice file with one whose notice is empty.
        server.putJson("/announcement/notice.json", new JSONObject().put("notice", ""));
        assertEquals("暂无公告", noticeOf(home()));
    }

    @Test
    public void buyAndAgencyCardsOpenTheBrowser() {
        HomePage home = home();
        Intent buy = clickAndGetIntent(home, R.id.buyButton);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://portal.example/vendor/buy/", buy.getDataString());
        Intent agency = clickAndGetIntent(home, R.id.agencyButton);
        assertEquals(Intent.ACTION_VIEW, agency.getAction());
        assertEquals("https://portal.example/vendor/agency/rd/", agency.getDataString());
        // Browser cards leave the home page open, unlike the bottom navigation below.
        assertFalse(home.isFinishing());
    }

    @Test
    public void tokenCardOpensTheTokenPageInTheBrowserAndCloses() {
        HomePage home = home();
        home.findViewById(R.id.tokenButton).performClick();
        TokenGeneratorActivity token = launchNext(home, TokenGeneratorActivity.class);
        Intent browser = shadowOf(token).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/vendor/token/", browser.getDataString());
        // The token page opens the browser itself and finishes at once.
        assertTrue(token.isFinishing());
    }

    @Test
    public void aboutCardOpensTheAboutPageWhoseBackButtonClosesIt() {
        HomePage home = home();
        home.findViewById(R.id.aboutButton).performClick();
        AboutAplxActivity about = launchNext(home, AboutAplxActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).contains("关于"));
        int safeArea = about.findViewById(R.id.bottomSafeArea).getLayoutParams().height;
        // The safe area must be taller than 20dp once converted, which shows the navigation bar
        // inset is added on top.
        assertTrue("the bottom space holds the navigation bar besides its 20dp: " + safeArea, safeArea > about.dpToPx(20));
        assertFalse(about.isFinishing());
        about.findViewById(R.id.btnBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void bottomNavigationReplacesHomeWithToolsOrProfile() {
        HomePage home = home();
        Intent tools = clickAndGetIntent(home, R.id.toolsNav);
        assertEquals(ToolsPage.class.getName(), tools.getComponent().getClassName());
        // Each navigation tap finishes HomePage, so a fresh one is built for the second tap.
        assertTrue(home.isFinishing());

        home = home();
        Intent profile = clickAndGetIntent(home, R.id.profileNav);
        assertEquals(ProfilePage.class.getName(), profile.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void decodeUnicodeTurnsEscapesIntoCharactersAndKeepsTheRest() {
        HomePage home = home();
        Hislog hislog = Robolectric.buildActivity(Hislog.class).setup().get();
        for (BaseActivity page : new BaseActivity[] {home, hislog}) {
            String name = page.getClass().getSimpleName();
            assertEquals(name, "公告: ok", page.decodeUnicode("\\u516c\\u544a: ok"));
            assertEquals(name, "plain text", page.decodeUnicode("plain text"));
            assertEquals(name, "bad \\uZZZZ", page.decodeUnicode("bad \\uZZZZ"));
            assertEquals(name, "A then short \\u12", page.decodeUnicode("\\u0041 then short \\u12"));
            assertNull(name, page.decodeUnicode(null));
        }
    }
}
