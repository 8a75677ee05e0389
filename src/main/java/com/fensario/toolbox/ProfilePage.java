/*
 * Shows either a login form or the signed-in user's details; a non-empty token in the "user_data"
 * preferences is what counts as signed in. Login and the user-info refresh write the same keys
 * through saveUser, and check-in updates points and day count. The shown texts are re-read from
 * preferences by showUserData, not taken from the server answers directly. Each server call
 * returns on a worker thread and moves to the UI thread before touching views. A check-in asked
 * for while signed out is remembered and carried out after the next successful login.
 */
package com.fensario.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Profile page: login, the signed-in user's info, daily check-in, settings and the way to the
 * lottery, the points mall and transfers. The session lives in the "user_data" preferences that
 * the other screens read.
 */
public class ProfilePage extends BaseActivity {

    /**
     * Holds the session; logout clears every key in it.
     */
    private SharedPreferences sharedPreferences;
    private LinearLayout loginCard, mainContent, homeNav, toolsNav;
    private EditText etUsername, etPassword;
    private TextView tvUsername, tvUserId, tvEmail, tvQq, tvPoints, tvCheckinDays;
    private ImageView ivSettings;
    // 从签到提醒进入但尚未登录：登录成功后继续签到
    private boolean checkinAfterLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        setupViews();

        Intent intent = getIntent();
        // Asks for a check-in as soon as the page opens.
        boolean openCheckin = intent.getBooleanExtra("open_checkin", false);
        // Cached data is shown at once, then refreshed from the server.
        if (isSignedIn()) {
            showUser();
            // 签到在用户信息返回之后进行，以免旧的积分覆盖签到后的积分
            loadUserInfo(openCheckin ? this::checkin : null);
        } else {
            showLoginForm();
            if (openCheckin) {
                checkinAfterLogin = true;
                Toast.makeText(this, "请先登录后再签到", Toast.LENGTH_SHORT).show();
            }
        }
        if (intent.getBooleanExtra("open_login", false)) {
            showLoginForm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 积分可能在抽奖、商城或转账页面中变化
        if (isSignedIn()) showUserData();
    }

    private void setupViews() {
        loginCard = findViewById(R.id.login_card);
        mainContent = findViewById(R.id.main_content);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        tvUsername = findViewById(R.id.tvUsername);
        tvUserId = findViewById(R.id.tvUserId);
        tvEmail = findViewById(R.id.tvEmail);
        tvQq = findViewById(R.id.tvQq);
        tvPoints = findViewById(R.id.tvPoints);
        tvCheckinDays = findViewById(R.id.tvCheckinDays);
        ivSettings = findViewById(R.id.ivSettings);
        homeNav = findViewById(R.id.homeNav);
        toolsNav = findViewById(R.id.toolsNav);
        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnCheckin = findViewById(R.id.btnCheckin);
        Button btnLottery = findViewById(R.id.btnLottery);
        Button btnPointsMall = findViewById(R.id.btnPointsMall);
        Button btnTransfer = findViewById(R.id.btnTransfer);
        Button btnLogout = findViewById(R.id.btnLogout);

        btnLogin.setOnClickListener(v -> login());
        btnCheckin.setOnClickListener(v -> checkin());
        // Each tap builds a new SettingsManager whose callbacks re-read preferences into the
        // views; a new username is written to user_data first so the refresh shows it.
        ivSettings.setOnClickListener(v -> new SettingsManager(this, new SettingsManager.SettingsCallback() {
            @Override
            public void onProfileUpdated() {
                showUserData();
            }

            @Override
            public void onUsernameUpdated(String newUsername) {
                sharedPreferences.edit().putString("username", newUsername).apply();
                showUserData();
            }

            @Override
            public void onEmailVerified(String email, String code) {
                showUserData();
            }
        }).showSettingsMenu());
        btnLottery.setOnClickListener(v -> startActivity(new Intent(this, LotteryActivity.class)));
        btnPointsMall.setOnClickListener(v -> startActivity(new Intent(this, PointsMallActivity.class)));
        btnTransfer.setOnClickListener(v -> startActivity(new Intent(this, TransferActivity.class)));
        btnLogout.setOnClickListener(v -> logout());

        // 与首页一样，底部导航页面互相替换而不叠加
        homeNav.setOnClickListener(v -> { startActivity(new Intent(this, HomePage.class)); finish(); });
        toolsNav.setOnClickListener(v -> { startActivity(new Intent(this, ToolsPage.class)); finish(); });
    }

    /**
     * A missing or empty token means signed out; the token is not checked with the server here.
     */
    private boolean isSignedIn() {
        return !sharedPreferences.getString("token", "").isEmpty();
    }

    private void showLoginForm() {
        loginCard.setVisibility(View.VISIBLE);
        mainContent.setVisibility(View.GONE);
        ivSettings.setVisibility(View.GONE);
    }

    /**
     * The login card and the user content are switched together so only one of them is visible.
     */
    private void showUser() {
        loginCard.setVisibility(View.GONE);
        mainContent.setVisibility(View.VISIBLE);
        ivSettings.setVisibility(View.VISIBLE);
        showUserData();
    }

    /**
     * Missing points shows 0, an empty qq shows the not-set text, and missing check-in days shows
     * 0.
     */
    private void showUserData() {
        String qq = sharedPreferences.getString("qq", "");
        tvUsername.setText(sharedPreferences.getString("username", ""));
        tvUserId.setText("ID: " + sharedPreferences.getString("user_id", ""));
        tvEmail.setText("邮箱: " + sharedPreferences.getString("email", ""));
        tvQq.setText("QQ: " + (qq.isEmpty() ? "未设置" : qq));
        tvPoints.setText("积分: " + sharedPreferences.getString("points", "0"));
        tvCheckinDays.setText("累计签到: " + sharedPreferences.getInt("checkin_days", 0) + " 天");
    }

    /** Stores what the other screens read from a login or user-info answer. */
    private void saveUser(JSONObject data, String token) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null token keeps the stored one, as the user-info refresh does; login passes the new
        // token.
        if (token != null) editor.putString("token", token);
        // optInt turns a missing or non-numeric field into 0, so a reply without user_id stores
        // "0"; is_agent is true only for the value 1.
        editor.putString("user_id", String.valueOf(data.optInt("user_id")))
                .putString("username", data.optString("username"))
                .putString("email", data.optString("email"))
                .putString("qq", data.optString("qq"))
                .putString("points", String.valueOf(data.optInt("points")))
                .putBoolean("is_agent", data.optInt("is_agent") == 1)
                .putInt("checkin_days", data.optInt("checkin_days"))
                .apply();
    }

    private void login() {
        // The username is trimmed, but the password is sent exactly as typed.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        ApiHelper.asyncPostRequest("login", params, result -> runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(result);
                // A missing success, data or token field throws into the catch and shows the
                // generic failure; a network error from ApiHelper arrives as success false with
                // its own message.
                if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    saveUser(data, data.getString("token"));
                    etPassword.setText("");
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
                    showUser();
                    // Cleared before the check-in runs, so a later login does not trigger a second
                    // one.
                    if (checkinAfterLogin) {
                        checkinAfterLogin = false;
                        checkin();
                    }
                } else {
                    Toast.makeText(this, json.optString("message", "登录失败"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /** Refreshes the shown user from the server, then runs next (if any). */
    private void loadUserInfo(Runnable next) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", sharedPreferences.getString("token", ""));
        ApiHelper.asyncPostRequest("get_user_info", params, result -> runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(result);
                // On failure the cached data stays on screen and no message is shown.
                if (json.getBoolean("success")) {
                    saveUser(json.getJSONObject("data"), null);
                    showUserData();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // next runs whether the refresh succeeded, failed or could not be parsed, so a pending
            // check-in still goes ahead.
            if (next != null) next.run();
        }));
    }

    private void checkin() {
        // Guards both the button and the path that follows a login.
        if (!isSignedIn()) {
            showLoginForm();
            Toast.makeText(this, "请先登录后再签到", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("token", sharedPreferences.getString("token", ""));
        ApiHelper.asyncPostRequest("checkin", params, result -> runOnUiThread(() -> {
            try {
                JSONObject json = new JSONObject(result);
                if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    // current_points is required, and a missing one throws into the catch;
                    // checkin_days falls back to 0.
                    sharedPreferences.edit()
                            .putString("points", String.valueOf(data.getInt("current_points")))
                            .putInt("checkin_days", data.optInt("checkin_days"))
                            .apply();
                    // 记录今天已签到，启动时不再提醒
                    getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                            .putString(MainActivity.KEY_LAST_CHECKIN_DATE,
                                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()))
                            .apply();
                    showUserData();
                }
                // The server's message is shown after both success and refusal; without a message
                // the generic check-in failure text appears.
                Toast.makeText(this, json.optString("message", "签到失败"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "签到失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void logout() {
        // Removes the token and every cached field, so isSignedIn turns false and onResume no
        // longer refills the views.
        sharedPreferences.edit().clear().apply();
        showLoginForm();
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
    }
}
