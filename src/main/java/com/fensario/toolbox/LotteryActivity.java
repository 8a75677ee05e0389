/*
 * Shows a points-spending prize wheel. It loads the draw cost, the daily free count and the prize
 * table from a remote JSON config, and only then enables the single and ten-draw buttons. A single
 * draw spins the wheel image first and posts the draw request only when the animation ends. A ten
 * draw posts at once behind a non-cancelable progress dialog. Both paths share the isSpinning flag
 * and the buttons' enabled state, replace userPoints with the server's current_points, save it to
 * the "user_data" preferences and push each prize onto an in-memory history list shown in a
 * RecyclerView.
 */
package com.fensario.toolbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotteryActivity extends BaseActivity {

    /**
     * CONFIG_URL is read with a GET for the prize table and the cost, while API_BASE_URL is the
     * target of the user-info and history POSTs.
     */
    private static final String CONFIG_URL = "https://config.example/app/config/lottery.json";
    private static final String API_BASE_URL = "https://api.example/assets/api/app/index.php";
    private static final String TAG = "LotteryActivity";

    private ImageView ivBack, ivAppIcon;
    private TextView tvPageTitle, tvUserPoints, tvLotteryCost;
    private TextView navIconHome, navIconTools, navIconProfile;
    private TextView navTextHome, navTextTools, navTextProfile;
    /**
     * Bottom navigation containers; each click starts another page and finishes this one.
     */
    private LinearLayout navHome, navTools, navProfile;

    // 划分区域的View
    private View statusBarPlaceholder, bottomSafeArea;

    // 转盘相关
    private CardView cardLotteryWheel;
    /**
     * The image rotated by spinWheel; when it is absent, a draw goes straight to the request with
     * no animation.
     */
    private ImageView ivLotteryWheel;

    // 概率显示
    private TextView tvProbability1, tvProbability2, tvProbability3;
    private TextView tvProbability4, tvProbability5, tvProbability6;

    // 抽奖按钮
    private Button btnDrawOnce, btnDrawTen;

    // 抽奖记录
    private TextView tvWinRecord;
    private RecyclerView rvHistory;
    private LotteryHistoryAdapter historyAdapter;
    /**
     * The adapter holds this same list object, so every change here must be followed by
     * notifyDataSetChanged to redraw; the newest record sits at index 0.
     */
    private List<LotteryRecord> historyList = new ArrayList<>();

    // 用户数据
    private SharedPreferences sharedPreferences;
    private String token;
    /**
     * A local copy of the balance; server values after a draw or refresh overwrite it, and it is
     * written back to preferences as a string.
     */
    private int userPoints = 0;
    private boolean isAgent = false;
    private String userId;

    // 状态控制
    private boolean isSpinning = false;
    /**
     * A main-thread handler whose pending callbacks are cleared in onDestroy.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView tvTodayFree;

    // 配置参数
    private int lotteryCost = 25;
    private int freeCountPerDay = 1;
    /**
     * Gates both draw buttons; it becomes true only after a config parses with enabled not false,
     * so a failed or disabled config leaves it false.
     */
    private boolean isConfigLoaded = false;

    // 奖品信息
    private class PrizeInfo {
        String name;
        int value;
        double probability;
        String display;

        /**
         * Builds the default label as the name, a newline, then the probability and a percent
         * sign; a probability of 5 prints as "5.0%" because it is a double. The config may replace
         * display after construction.
         */
        PrizeInfo(String name, int value, double probability) {
            this.name = name;
            this.value = value;
            this.probability = probability;
            this.display = name + "\n" + probability + "%";
        }
    }

    /**
     * Prizes keep the config's order, which matches the six probability labels by index; entries
     * past the sixth are kept but not shown.
     */
    private List<PrizeInfo> prizeList = new ArrayList<>();

    // 转盘转动完成监听器接口
    interface OnSpinCompleteListener {
        /**
         * Called when the wheel animation ends, or at once when there is no wheel view, so the
         * draw request starts only after the spin.
         */
        void onComplete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);

        setupStatusBar();
        // initViews must run before loadLotteryHistory, because it creates historyAdapter, which
        // the history load notifies.
        initViews();

        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        token = sharedPreferences.getString("token", "");
        userId = sharedPreferences.getString("user_id", "");
        // Points are stored as a string, so they are parsed here; a non-numeric stored value makes
        // parseInt throw NumberFormatException.
        userPoints = Integer.parseInt(sharedPreferences.getString("points", "0"));
        isAgent = sharedPreferences.getBoolean("is_agent", false);

        // The config and history loads run at the same time; the draw buttons stay disabled until
        // the config callback turns them on.
        loadLotteryConfig();
        loadLotteryHistory();
        setAppIcon();
    }

    /**
     * Makes both system bars transparent and lays content out beneath them, which is why initViews
     * sizes top and bottom placeholder views to the bar heights.
     */
    private void setupStatusBar() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        // The light-bar flags ask for dark bar icons over the light background and are added only
        // on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    private void initViews() {
        // 获取划分区域的View
        statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            // Takes the system status bar height so the header starts below the bar that content
            // now draws under.
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }

        ivAppIcon = findViewById(R.id.ivAppIcon);
        tvPageTitle = findViewById(R.id.tvPageTitle);
        ivBack = findViewById(R.id.ivBack);

        tvPageTitle.setText("积分抽奖");

        // 转盘相关
        cardLotteryWheel = findViewById(R.id.cardLotteryWheel);
        ivLotteryWheel = findViewById(R.id.ivLotteryWheel);

        // 用户信息
        tvUserPoints = findViewById(R.id.tvUserPoints);
        tvLotteryCost = findViewById(R.id.tvLotteryCost);
        tvTodayFree = findViewById(R.id.tvTodayFree);
        // Shows the default cost; the config callback rewrites this label with the loaded value.
        tvLotteryCost.setText("消耗 " + lotteryCost + " 积分/次");

        // 概率显示
        tvProbability1 = findViewById(R.id.tvProbability1);
        tvProbability2 = findViewById(R.id.tvProbability2);
        tvProbability3 = findViewById(R.id.tvProbability3);
        tvProbability4 = findViewById(R.id.tvProbability4);
        tvProbability5 = findViewById(R.id.tvProbability5);
        tvProbability6 = findViewById(R.id.tvProbability6);

        // 抽奖按钮
        btnDrawOnce = findViewById(R.id.btnDrawOnce);
        btnDrawTen = findViewById(R.id.btnDrawTen);
        // Both draw buttons start disabled, and only a config that loads and is enabled turns them
        // on.
        btnDrawOnce.setEnabled(false);
        btnDrawTen.setEnabled(false);

        // 抽奖记录
        tvWinRecord = findViewById(R.id.tvWinRecord);
        rvHistory = findViewById(R.id.rvHistory);
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps historyList itself rather than a copy, so later changes to the list
        // show up after a notify.
        historyAdapter = new LotteryHistoryAdapter(historyList);
        rvHistory.setAdapter(historyAdapter);

        // 底部安全区域
        bottomSafeArea = findViewById(R.id.bottomSafeArea);
        if (bottomSafeArea != null) {
            ViewGroup.LayoutParams params = bottomSafeArea.getLayoutParams();
            // Adds 60 dp to the navigation bar height so the last history rows clear the bottom
            // navigation and the system bar; at density 2.0 with a 96 px bar this gives 120 + 96 =
            // 216 px.
            params.height = dpToPx(60) + getNavigationBarHeight();
            bottomSafeArea.setLayoutParams(params);
        }

        // 底部导航
        navHome = findViewById(R.id.navHome);
        navTools = findViewById(R.id.navTools);
        navProfile = findViewById(R.id.navProfile);

        navIconHome = findViewById(R.id.navIconHome);
        navIconTools = findViewById(R.id.navIconTools);
        navIconProfile = findViewById(R.id.navIconProfile);

        navTextHome = findViewById(R.id.navTextHome);
        navTextTools = findViewById(R.id.navTextTools);
        navTextProfile = findViewById(R.id.navTextProfile);

        // Listeners are attached last because they reference the views found above.
        setupClickListeners();
    }

    /**
     * Uses the package's own launcher icon; if it can't be loaded, the image is hidden and a text
     * emoji shows in its place.
     */
    private void setAppIcon() {
        try {
            Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
            ivAppIcon.setImageDrawable(appIcon);
        } catch (Exception e) {
            ivAppIcon.setVisibility(View.GONE);
            TextView iconText = findViewById(R.id.tvAppIcon);
            if (iconText != null) {
                iconText.setVisibility(View.VISIBLE);
                iconText.setText("🎰");
            }
        }
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());

        btnDrawOnce.setOnClickListener(v -> {
            // Taps during a spin or a ten draw are dropped with no message; before the config
            // loads they show a wait toast instead.
            if (isSpinning) return;
            if (!isConfigLoaded) {
                Toast.makeText(this, "配置加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            performLottery(false);
        });

        btnDrawTen.setOnClickListener(v -> {
            if (isSpinning) return;
            if (!isConfigLoaded) {
                Toast.makeText(this, "配置加载中，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            performTenLottery();
        });

        // Each navigation target finishes this activity, so it isn't left on the back stack.
        navHome.setOnClickListener(v -> {
            startActivity(new Intent(this, HomePage.class));
            finish();
        });

        navTools.setOnClickListener(v -> {
            startActivity(new Intent(this, ToolsPage.class));
            finish();
        });

        navProfile.setOnClickListener(v -> {
            startActivity(new Intent(this, ProfilePage.class));
            finish();
        });
    }

    private void loadLotteryConfig() {
        ApiHelper.asyncGetRequest(CONFIG_URL, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                // The callback may arrive off the main thread, so parsing and every view update
                // run through runOnUiThread.
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);

                        // Missing keys fall back to 25 points per draw and 1 free draw per day.
                        lotteryCost = json.optInt("cost_per_draw", 25);
                        freeCountPerDay = json.optInt("free_draws_per_day", 1);
                        tvLotteryCost.setText("消耗 " + lotteryCost + " 积分/次");

                        // With no prizes array the old list and labels stay as they are; with one,
                        // the list is cleared and rebuilt in array order.
                        JSONArray prizesArray = json.optJSONArray("prizes");
                        if (prizesArray != null) {
                            prizeList.clear();
                            for (int i = 0; i < prizesArray.length(); i++) {
                                // getString, getInt and getDouble throw JSONException on a missing
                                // or mistyped field, which jumps to the catch and disables both
                                // buttons even though the cost was already updated.
                                JSONObject prizeObj = prizesArray.getJSONObject(i);
                                PrizeInfo prize = new PrizeInfo(
                                        prizeObj.getString("name"),
                                        prizeObj.getInt("value"),
                                        prizeObj.getDouble("probability")
                                );
                                // A display string from the config wins; otherwise it uses the
                                // same default label the constructor builds.
                                prize.display = prizeObj.optString("display",
                                        prize.name + "\n" + prize.probability + "%");
                                prizeList.add(prize);
                            }
                            updateProbabilityDisplay();
                        }

                        // enabled defaults to true; when it is false, the method returns before
                        // isConfigLoaded is set, so the buttons stay off and the config's message
                        // is shown.
                        boolean enabled = json.optBoolean("enabled", true);
                        if (!enabled) {
                            String message = json.optString("message", "抽奖系统维护中");
                            Toast.makeText(LotteryActivity.this, message, Toast.LENGTH_LONG).show();
                            btnDrawOnce.setEnabled(false);
                            btnDrawTen.setEnabled(false);
                            return;
                        }

                        isConfigLoaded = true;
                        btnDrawOnce.setEnabled(true);
                        btnDrawTen.setEnabled(true);

                        Log.d(TAG, "抽奖配置加载成功");

                    } catch (JSONException e) {
                        // Any body that isn't a JSON object, or a prize entry that lacks a
                        // required field, ends up here.
                        Log.e(TAG, "解析抽奖配置失败", e);
                        Toast.makeText(LotteryActivity.this, "加载抽奖配置失败，请检查网络后重试",
                                Toast.LENGTH_LONG).show();
                        btnDrawOnce.setEnabled(false);
                        btnDrawTen.setEnabled(false);
                    }
                });
            }
        });
    }

    /**
     * Pairs the six label views with prizeList by index and stops at whichever runs out first;
     * four prizes fill labels 1 to 4 and leave 5 and 6 with their layout text.
     */
    private void updateProbabilityDisplay() {
        TextView[] tvProbs = {tvProbability1, tvProbability2, tvProbability3,
                tvProbability4, tvProbability5, tvProbability6};

        for (int i = 0; i < tvProbs.length && i < prizeList.size(); i++) {
            if (tvProbs[i] != null) {
                tvProbs[i].setText(prizeList.get(i).display);
            }
        }
    }

    /**
     * Sets the label and saves the balance as a string under "points", the same key onCreate
     * parses; apply() writes in the background.
     */
    private void updateUserPointsDisplay() {
        if (tvUserPoints != null) {
            tvUserPoints.setText(String.valueOf(userPoints));
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("points", String.valueOf(userPoints));
        editor.apply();
    }

    private void performLottery(boolean isFree) {
        // Sets the busy flag and disables both buttons before the spin so a second tap can't start
        // another draw; the last lines of the response callback restore them.
        isSpinning = true;
        btnDrawOnce.setEnabled(false);
        btnDrawTen.setEnabled(false);

        Log.d(TAG, "===== 开始抽奖 =====");
        Log.d(TAG, "token: ***");
        Log.d(TAG, "isFree: " + isFree);
        Log.d(TAG, "userPoints: " + userPoints);
        Log.d(TAG, "isConfigLoaded: " + isConfigLoaded);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "lottery");
        params.put("sub_action", "draw_once");
        params.put("token", token);
        // The free flag is sent as the text "true" or "false".
        params.put("is_free", String.valueOf(isFree));

        Log.d(TAG, "发送参数: " + params.keySet());

        String urlStr = API_BASE_URL + "?action=lottery";
        Log.d(TAG, "请求URL: " + urlStr);

        // The request is sent only from the spin's completion callback, so the result appears
        // after the two-second animation.
        spinWheel(() -> {
            ApiHelper.asyncPostRequest("lottery", params, new ApiHelper.ApiCallback() {
                @Override
                public void onResult(String result) {
                    runOnUiThread(() -> {
                        Log.d(TAG, "服务器返回: " + result);

                        try {
                            JSONObject json = new JSONObject(result);
                            Log.d(TAG, "解析成功: " + json.toString());

                            // optBoolean gives false when success is missing, which takes the
                            // failure branch.
                            if (json.optBoolean("success")) {
                                JSONObject data = json.getJSONObject("data");

                                String prizeName = data.getString("prize_name");
                                int prizeValue = data.getInt("prize_value");
                                boolean gotAgent = data.optBoolean("got_agent");
                                int serverPoints = data.getInt("current_points");

                                Log.d(TAG, "抽奖结果: prizeName=" + prizeName + ", prizeValue=" + prizeValue);

                                // The server's current_points replace the local balance instead of
                                // subtracting lotteryCost here, so the display follows the
                                // server's count.
                                userPoints = serverPoints;
                                updateUserPointsDisplay();

                                showWinDialog(prizeName, prizeValue, gotAgent);
                                // The dialog shows first, then the record is added; a record
                                // counts as a win when gotAgent is true even if prizeValue is 0.
                                addHistoryRecord(prizeName, prizeValue, gotAgent);

                            } else {
                                String message = json.optString("message", "抽奖失败");
                                Log.e(TAG, "抽奖失败: " + message);
                                Toast.makeText(LotteryActivity.this, message, Toast.LENGTH_SHORT).show();
                                // After a refused draw the balance is fetched again, since the
                                // server's count may differ from the local one.
                                refreshUserPoints();
                            }

                        } catch (JSONException e) {
                            Log.e(TAG, "解析抽奖结果失败", e);
                            Log.e(TAG, "原始数据: " + result);
                            Toast.makeText(LotteryActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                        }

                        // Runs after success, a refusal and a parse error alike; the buttons come
                        // back only if the config is still marked loaded.
                        isSpinning = false;
                        btnDrawOnce.setEnabled(isConfigLoaded);
                        btnDrawTen.setEnabled(isConfigLoaded);
                    });
                }
            });
        });
    }

    /**
     * Unlike a single draw there is no wheel animation; the progress dialog can't be cancelled, so
     * the user waits for the callback.
     */
    private void performTenLottery() {
        Log.d(TAG, "===== 开始十连抽 =====");
        Log.d(TAG, "token: ***");
        Log.d(TAG, "userPoints: " + userPoints);
        Log.d(TAG, "isConfigLoaded: " + isConfigLoaded);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "lottery");
        params.put("sub_action", "draw_ten");
        params.put("token", token);

        Log.d(TAG, "发送参数: " + params.keySet());

        isSpinning = true;
        btnDrawOnce.setEnabled(false);
        btnDrawTen.setEnabled(false);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("十连抽进行中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiHelper.asyncPostRequest("lottery", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    // The dialog is dismissed first, before any parsing, so it closes on every
                    // path.
                    progressDialog.dismiss();
                    Log.d(TAG, "服务器返回: " + result);

                    try {
                        JSONObject json = new JSONObject(result);

                        if (json.optBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            JSONArray prizesArray = data.getJSONArray("prizes");
                            int totalPoints = data.getInt("total_points");
                            boolean gotAgent = data.optBoolean("got_agent");
                            int serverPoints = data.getInt("current_points");

                            // As with a single draw, the balance is taken from the server rather
                            // than computed from lotteryCost.
                            userPoints = serverPoints;
                            updateUserPointsDisplay();
                            showTenLotteryResult(prizesArray, totalPoints, gotAgent);

                            // Each prize is inserted at index 0 in array order, so the last of the
                            // ten ends up on top; prizes A, B, C are listed as C, B, A.
                            for (int i = 0; i < prizesArray.length(); i++) {
                                JSONObject prizeObj = prizesArray.getJSONObject(i);
                                addHistoryRecord(
                                        prizeObj.getString("name"),
                                        prizeObj.getInt("value"),
                                        prizeObj.optBoolean("is_agent")
                                );
                            }

                        } else {
                            String message = json.optString("message", "十连抽失败");
                            Toast.makeText(LotteryActivity.this, message, Toast.LENGTH_SHORT).show();
                            refreshUserPoints();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "解析十连抽结果失败", e);
                        Toast.makeText(LotteryActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
                    }

                    isSpinning = false;
                    btnDrawOnce.setEnabled(isConfigLoaded);
                    btnDrawTen.setEnabled(isConfigLoaded);
                });
            }
        });
    }

    /**
     * Fetches the balance from the server; on failure, or with no points field, the current value
     * is kept, and on success the label and preference are rewritten. It runs on every resume and
     * after a refused draw.
     */
    private void refreshUserPoints() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "get_user_info");
        params.put("token", token);

        ApiHelper.asyncPostRequest(API_BASE_URL, params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            userPoints = data.optInt("points", userPoints);
                            updateUserPointsDisplay();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "刷新积分失败", e);
                    }
                });
            }
        });
    }

    /**
     * Rotates the wheel by whole turns plus a random offset and calls the listener when the
     * animation ends; the stop angle is picked here, while the prize comes from the server
     * afterwards.
     */
    private void spinWheel(OnSpinCompleteListener listener) {
        if (ivLotteryWheel == null) {
            listener.onComplete();
            return;
        }

        Random random = new Random();
        // Five full turns plus an offset from 0 to 359; an offset of 90 starting from rotation 0
        // animates 0 to 1890 degrees.
        int targetAngle = random.nextInt(360);
        int spinRounds = 5;
        int finalAngle = spinRounds * 360 + targetAngle;

        ObjectAnimator animator = ObjectAnimator.ofFloat(ivLotteryWheel, "rotation",
                ivLotteryWheel.getRotation(), ivLotteryWheel.getRotation() + finalAngle);
        animator.setDuration(2000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the stored rotation back to the offset alone, so the value stays below 360
                // instead of growing with each spin.
                ivLotteryWheel.setRotation(targetAngle);
                listener.onComplete();
            }
        });
        animator.start();
    }

    /**
     * An agent win shows the contact row and replaces the points text in the description; any
     * other prize shows its point value.
     */
    private void showWinDialog(String prizeName, int prizeValue, boolean gotAgent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_lottery_win, null);
        builder.setView(dialogView);

        TextView tvPrizeName = dialogView.findViewById(R.id.tvPrizeName);
        TextView tvPrizeDesc = dialogView.findViewById(R.id.tvPrizeDesc);
        TextView tvAgentContact = dialogView.findViewById(R.id.tvAgentContact);
        ImageView ivClose = dialogView.findViewById(R.id.ivClose);

        tvPrizeName.setText("🎉 恭喜获得 " + prizeName);

        if (gotAgent) {
            tvAgentContact.setVisibility(View.VISIBLE);
            tvPrizeDesc.setText("请联系微信 demo_contact 激活代理权限");
        } else {
            tvPrizeDesc.setText("获得 " + prizeValue + " 积分");
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        // The close listener is set after create() because it needs the dialog it dismisses.
        ivClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Builds the ten-draw summary: the total points, an agent banner shown only when gotAgent is
     * true, and one numbered row per prize.
     */
    private void showTenLotteryResult(JSONArray prizes, int totalPoints, boolean gotAgent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_lottery_ten, null);
        builder.setView(dialogView);

        TextView tvTotalPoints = dialogView.findViewById(R.id.tvTotalPoints);
        TextView tvAgentResult = dialogView.findViewById(R.id.tvAgentResult);
        LinearLayout llPrizes = dialogView.findViewById(R.id.llPrizes);
        ImageView ivClose = dialogView.findViewById(R.id.ivClose);
        LinearLayout llAgentWin = dialogView.findViewById(R.id.llAgentWin);

        tvTotalPoints.setText("获得总积分: " + totalPoints);

        if (gotAgent) {
            llAgentWin.setVisibility(View.VISIBLE);
            tvAgentResult.setText("🎉 获得普通代理资格！");
        } else {
            llAgentWin.setVisibility(View.GONE);
        }

        // Clears any placeholder rows in the inflated layout before adding one TextView per prize.
        llPrizes.removeAllViews();
        try {
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.getJSONObject(i);
                TextView tvPrize = new TextView(this);
                // Rows count from 1, so the first entry reads "第1抽".
                tvPrize.setText("第" + (i + 1) + "抽: " + prize.getString("name"));
                tvPrize.setTextColor(Color.parseColor("#4299e1"));
                tvPrize.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
                llPrizes.addView(tvPrize);
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, but the rows already added stay and the dialog
            // still opens.
            Log.e(TAG, "解析奖品列表失败", e);
        }

        AlertDialog dialog = builder.create();
        dialog.show();

        ivClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Stamps the record with the local time as HH:mm and marks it a win when it carries points or
     * agent status.
     */
    private void addHistoryRecord(String prizeName, int prizeValue, boolean gotAgent) {
        LotteryRecord record = new LotteryRecord();
        record.setPrizeName(prizeName);
        record.setPrizeValue(prizeValue);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        record.setDrawTime(sdf.format(new Date()));
        record.setIsWin(prizeValue > 0 || gotAgent);

        historyList.add(0, record);
        // Keeps at most 50 entries by dropping the oldest from the end; only additions here are
        // capped, so a longer server history is not trimmed.
        if (historyList.size() > 50) {
            historyList.remove(historyList.size() - 1);
        }

        // The whole list is redrawn, because the insert at index 0 shifts every position.
        historyAdapter.notifyDataSetChanged();

        if (tvWinRecord != null) {
            // The header count follows the list size, including entries with no win.
            tvWinRecord.setText("中奖记录 (" + historyList.size() + ")");
        }
    }

    /**
     * Fills the history in two stages: first from the cached JSON string in preferences so the
     * list shows at once, then from the server, whose result replaces the list and is cached
     * again.
     */
    private void loadLotteryHistory() {
        String historyJson = sharedPreferences.getString("lottery_history", "");
        // An empty string means nothing is cached yet, so parsing is skipped.
        if (!historyJson.isEmpty()) {
            try {
                // The cached keys are camelCase and must match the ones written when the server
                // result is cached below.
                JSONArray array = new JSONArray(historyJson);
                historyList.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    LotteryRecord record = new LotteryRecord();
                    record.setPrizeName(obj.getString("prizeName"));
                    record.setPrizeValue(obj.getInt("prizeValue"));
                    record.setDrawTime(obj.getString("drawTime"));
                    record.setIsWin(obj.getBoolean("isWin"));
                    historyList.add(record);
                }
                historyAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                // A bad cache is only logged; the server request below still runs and can replace
                // the list.
                Log.e(TAG, "解析历史记录失败", e);
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "lottery");
        params.put("sub_action", "history");
        params.put("token", token);

        ApiHelper.asyncPostRequest(API_BASE_URL, params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success")) {
                            JSONObject data = json.getJSONObject("data");
                            JSONArray historyArray = data.getJSONArray("history");

                            // A successful server reply replaces the whole list, including records
                            // added during this session.
                            historyList.clear();
                            for (int i = 0; i < historyArray.length(); i++) {
                                JSONObject historyObj = historyArray.getJSONObject(i);
                                LotteryRecord record = new LotteryRecord();
                                record.setPrizeName(historyObj.getString("prize_name"));
                                record.setPrizeValue(historyObj.getInt("prize_value"));

                                String timeStr = historyObj.getString("draw_time");
                                try {
                                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                    // Parses the server's "yyyy-MM-dd HH:mm:ss" text and reformats
                                    // it as HH:mm.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStr);
                                    record.setDrawTime(sdf.format(date));
                                } catch (Exception e) {
                                    // When parsing fails, this takes characters 11 to 15, which is
                                    // where hour and minute sit in that fixed layout; a shorter
                                    // string throws StringIndexOutOfBoundsException here.
                                    record.setDrawTime(timeStr.substring(11, 16));
                                }

                                // The server sends agent wins as the integer 1, not a boolean.
                                boolean isWin = historyObj.getInt("prize_value") > 0 ||
                                        historyObj.getInt("is_agent_win") == 1;
                                record.setIsWin(isWin);
                                historyList.add(record);
                            }

                            historyAdapter.notifyDataSetChanged();

                            // The list is cached with the same camelCase keys the first stage
                            // reads, so the next launch shows this list before the server replies.
                            JSONArray saveArray = new JSONArray();
                            for (LotteryRecord record : historyList) {
                                JSONObject obj = new JSONObject();
                                obj.put("prizeName", record.getPrizeName());
                                obj.put("prizeValue", record.getPrizeValue());
                                obj.put("drawTime", record.getDrawTime());
                                obj.put("isWin", record.getIsWin());
                                saveArray.put(obj);
                            }
                            sharedPreferences.edit().putString("lottery_history", saveArray.toString()).apply();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "加载历史记录失败", e);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up balance changes made on other pages.
        refreshUserPoints();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending message and callback on mainHandler so none runs after the
        // activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 when it can't be found.
     */
    @Override
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses the live bottom inset on API 23 and above; getRootWindowInsets returns null while the
     * view isn't attached, as during onCreate, so the platform's navigation_bar_height dimension
     * is used then, or 0 when neither is there.
     */
    @Override
    public int getNavigationBarHeight() {
        WindowInsets insets = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            insets = getWindow().getDecorView().getRootWindowInsets();
        }

        if (insets != null && insets.getSystemWindowInsetBottom() > 0) {
            return insets.getSystemWindowInsetBottom();
        }

        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Rounds to the nearest pixel; 8 dp at a density of 2.75 gives 22 px.
     */
    @Override
    protected int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Holds one history row; isWin is saved and restored with the cache, but the adapter doesn't
     * display it.
     */
    private class LotteryRecord {
        private String prizeName;
        private int prizeValue;
        private String drawTime;
        private boolean isWin;

        public String getPrizeName() { return prizeName; }
        public void setPrizeName(String prizeName) { this.prizeName = prizeName; }

        public int getPrizeValue() { return prizeValue; }
        public void setPrizeValue(int prizeValue) { this.prizeValue = prizeValue; }

        public String getDrawTime() { return drawTime; }
        public void setDrawTime(String drawTime) { this.drawTime = drawTime; }

        public boolean getIsWin() { return isWin; }
        public void setIsWin(boolean isWin) { this.isWin = isWin; }
    }

    /**
     * Holds the activity's historyList object, so rows reflect that list's current state after
     * each notify.
     */
    private class LotteryHistoryAdapter extends RecyclerView.Adapter<LotteryHistoryAdapter.ViewHolder> {
        private List<LotteryRecord> records;

        public LotteryHistoryAdapter(List<LotteryRecord> records) {
            this.records = records;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_lottery_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            LotteryRecord record = records.get(position);
            holder.tvPrizeName.setText("🎁 " + record.getPrizeName());
            holder.tvDrawTime.setText(record.getDrawTime());
        }

        @Override
        public int getItemCount() { return records.size(); }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvPrizeName, tvDrawTime;
            public ViewHolder(View itemView) {
                super(itemView);
                tvPrizeName = itemView.findViewById(R.id.tvPrizeName);
                tvDrawTime = itemView.findViewById(R.id.tvDrawTime);
            }
        }
    }
}
