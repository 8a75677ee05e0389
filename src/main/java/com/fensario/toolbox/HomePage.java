/*
 * Home screen: it draws the window edge to edge, reads the stored user id, and wires the shortcut
 * cards and bottom navigation. It then loads a notice text from the API. Shortcut taps open
 * browser links or other activities, and the notice card opens the announcement history page.
 * Spacer views at the top and bottom are sized from the system bar heights so content clears the
 * bars drawn over the layout.
 */
package com.fensario.toolbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.HashMap;
import java.util.Map;

public class HomePage extends BaseActivity {

    private TextView noticeText;
    private CardView buyButton, agencyButton, tokenButton, aboutButton;
    private LinearLayout toolsNav, profileNav;
    private SharedPreferences sharedPreferences;
    private String userId = "";
    private ImageView appIcon;
    private CardView noticeCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏和底部导航栏
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // These flags let the layout extend under both system bars, which is why the spacer views
        // are resized in setupViews.
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // On API 26 and later the light flags switch the bar icons to dark so they stay visible on
        // the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_home);

        // Private "user_data" preferences; the id is re-read in onResume.
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        userId = sharedPreferences.getString("user_id", "");

        setupViews();
        loadNotice();
    }

    private void setupViews() {
        noticeText = findViewById(R.id.noticeText);
        buyButton = findViewById(R.id.buyButton);
        agencyButton = findViewById(R.id.agencyButton);
        tokenButton = findViewById(R.id.tokenButton);
        aboutButton = findViewById(R.id.aboutButton);
        toolsNav = findViewById(R.id.toolsNav);
        profileNav = findViewById(R.id.profileNav);
        appIcon = findViewById(R.id.appIcon);
        noticeCard = findViewById(R.id.noticeCard);

        try {
            // If the package icon lookup throws, the platform's default app icon is shown instead.
            appIcon.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (Exception e) {
            appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        buyButton.setOnClickListener(v -> openBrowser("https://portal.example/vendor/buy/"));
        agencyButton.setOnClickListener(v -> openBrowser("https://portal.example/vendor/agency/rd/"));
        tokenButton.setOnClickListener(v -> startActivity(new Intent(this, TokenGeneratorActivity.class)));
        aboutButton.setOnClickListener(v -> startActivity(new Intent(this, AboutAplxActivity.class)));

        // The current page finishes after starting the target, so the bottom tabs replace each
        // other instead of piling up on the back stack.
        toolsNav.setOnClickListener(v -> { startActivity(new Intent(this, ToolsPage.class)); finish(); });
        profileNav.setOnClickListener(v -> { startActivity(new Intent(this, ProfilePage.class)); finish(); });

        if (noticeCard != null) {
            noticeCard.setClickable(true);
            noticeCard.setFocusable(true);
            noticeCard.setOnClickListener(v -> {
                // Press feedback: the card shrinks to 95% over 80 ms and springs back. The history
                // page is started right away, not after the animation ends.
                v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80)
                        .withEndAction(() -> v.animate().scaleX(1f).scaleY(1f).setDuration(80).start())
                        .start();
                Intent intent = new Intent(this, Hislog.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

        View statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            // The top spacer is exactly the status bar height, so it holds 0 px when that
            // dimension is unavailable.
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        View bottomSafeArea = findViewById(R.id.bottomSafeArea);
        if (bottomSafeArea != null) {
            ViewGroup.LayoutParams params = bottomSafeArea.getLayoutParams();
            // Example: at density 2.0 with a 48 px navigation bar, the height is 40 + 48 = 88 px.
            params.height = dpToPx(20) + getNavigationBarHeight();
            bottomSafeArea.setLayoutParams(params);
        }
    }

    private void loadNotice() {
        Map<String, String> params = new HashMap<>();
        // The request sends no parameters; only the action name selects the notice.
        ApiHelper.asyncPostRequest("get_notice", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    // Success is detected by the exact substring "success":true, so a space after
                    // the colon would be treated as a failure.
                    if (result.contains("\"success\":true")) {
                        String notice = ApiHelper.extractValue(result, "notice");
                        // A missing or empty notice shows the "no notice" placeholder instead of a
                        // blank card.
                        if (notice == null || notice.isEmpty()) {
                            noticeText.setText("暂无公告");
                        } else {
                            String decodedNotice = decodeUnicode(notice);
                            noticeText.setText(decodedNotice);
                        }
                    } else {
                        noticeText.setText("公告加载失败");
                    }
                });
            }
        });
    }

    private void openBrowser(String url) {
        try {
            // If no installed app can handle the link, startActivity throws and the toast is shown
            // instead.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // The value is rounded to the nearest pixel: 20 dp at density 2.75 gives 55 px.
        return Math.round(dp * density);
    }

    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public int getNavigationBarHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                noticeCard.setForeground(getDrawable(android.R.drawable.list_selector_background));
            } catch (Exception e) {}
        } else {
            try {
                noticeCard.setBackground(getDrawable(android.R.drawable.list_selector_background));
            } catch (Exception e) {}
        }
        // Uses the system navigation_bar_height dimension. If it is absent, it falls back to 48 dp
        // converted to pixels.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return dpToPx(48);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so a user id changed on another screen is picked up when
        // returning here.
        userId = sharedPreferences.getString("user_id", "");
    }
}
