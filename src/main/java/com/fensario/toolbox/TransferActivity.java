/*
 * Lets a logged-in user send points to another user. onCreate reads the token from the "user_data"
 * preferences, builds the views, restores the saved agreement choice, shows the cached balance,
 * then fetches the transfer settings; the server's limits and balance replace the field defaults.
 * The user first confirms a recipient through check_user_exists, which fills targetUserId and
 * targetUsername. A transfer click then passes the enabled flag, the agreement dialog,
 * validateInput and a confirm dialog before calling transfer_points. Each server reply is handled
 * inside runOnUiThread, and a successful transfer writes the new balance back to preferences and
 * clears the form.
 */
package com.fensario.toolbox;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity {

    // 控件
    private ImageView ivBack, ivHistory;
    private TextView tvCurrentPoints, tvCheckResult;
    /**
     * These labels show the limits loaded by loadTransferConfig; they are filled only when that
     * request succeeds.
     */
    private TextView tvMinTransfer, tvMaxTransfer, tvFeeRate, tvDailyLimit;
    private EditText etToUsername, etPoints, etRemark;
    private Button btnCheckUser, btnTransfer;
    private LinearLayout llTransferRules, llRecentTransfers;
    private ScrollView scrollView;

    // 状态栏占位视图
    private View statusBarPlaceholder;

    // 数据
    private SharedPreferences sharedPreferences;
    /**
     * The login token read from preferences and sent with every request; an empty value closes the
     * screen in onCreate.
     */
    private String token;
    /**
     * Mirrors the "transfer_agreement_accepted" preference; while false, a transfer click opens
     * the agreement dialog instead of transferring.
     */
    private boolean hasAgreed = false;
    /**
     * Starts from the cached "points" preference, then is overwritten by the settings response and
     * by each successful transfer response.
     */
    private int currentPoints = 0;
    /**
     * These defaults apply until get_transfer_settings succeeds; the same numbers are the optInt
     * fallbacks when a key is missing from the config.
     */
    private int minTransfer = 10;
    private int maxTransfer = 10000;
    /**
     * A whole-number percentage used by calculateFee; 0 means no fee.
     */
    private int feeRate = 0;
    /**
     * Only displayed in the rules block; no check in this class compares a transfer against it.
     */
    private int dailyLimit = 50000;
    /**
     * Set from the config, where only transfer_enabled == 1 keeps transfers open.
     */
    private boolean transferEnabled = true;
    /**
     * -1 means no recipient has been confirmed; set by checkUserExists, and reset when a lookup
     * fails or after a successful transfer. Editing the username field afterwards does not reset
     * it.
     */
    private int targetUserId = -1;
    private String targetUsername = "";

    /**
     * Shown as the body of the agreement dialog.
     */
    private static final String TRANSFER_AGREEMENT = 
        "积分转账协议\n\n" +
        "1. 积分不可用于金钱交易，被发现即面临封禁账号\n\n" +
        "2. 积分赠送/转账后不可退还\n\n" +
        "3. 开发有权管理撤销违规交易或没收积分，请勿用于违法金钱交易\n\n" +
        "4. 转账前请确认接收方信息正确，因输入错误导致的损失由用户自行承担\n\n" +
        "5. 如发现异常交易，平台有权冻结相关账号进行调查\n\n" +
        "6. 使用本功能即表示您同意以上条款";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        
        // 检查登录状态
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Without a token, finish() is called and the method returns, so no views, listeners or
        // requests are set up.
        token = sharedPreferences.getString("token", "");
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化状态栏
        setupStatusBar();
        
        // 初始化视图
        initViews();
        
        // 恢复协议状态
        hasAgreed = sharedPreferences.getBoolean("transfer_agreement_accepted", false);
        
        // 设置点击事件
        setupClickListeners();
        
        // 按钮始终可点击
        btnTransfer.setEnabled(true);
        // The button stays clickable in every state; validateTransferButton only changes its
        // alpha, and the click handler does the real checks.
        btnTransfer.setAlpha(1.0f);
        btnTransfer.setClickable(true);
        btnTransfer.setFocusable(true);
        
        // 加载用户积分
        loadUserPoints();
        
        // 加载转账配置
        loadTransferConfig();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateTransferButton();
        }
    };

    /**
     * Lets the window draw behind transparent status and navigation bars; initViews pads the top
     * with a placeholder of status-bar height so content isn't hidden. On API 26 and later the
     * light flags switch the bar icons to dark.
     */
    private void setupStatusBar() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    private void initViews() {
        // Repeats the token check from onCreate, so initViews also stops early with a toast when
        // called without a login.
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        token = sharedPreferences.getString("token", "");
        
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
		
        // Because the layout is fullscreen, this placeholder's height is set to the system status
        // bar height; it is skipped if the layout has no such view.
        statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        if (statusBarPlaceholder != null) {
            ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        
        ivBack = findViewById(R.id.ivBack);
        ivHistory = findViewById(R.id.ivHistory);
        tvCurrentPoints = findViewById(R.id.tvCurrentPoints);
        tvCheckResult = findViewById(R.id.tvCheckResult);
        tvMinTransfer = findViewById(R.id.tvMinTransfer);
        tvMaxTransfer = findViewById(R.id.tvMaxTransfer);
        tvFeeRate = findViewById(R.id.tvFeeRate);
        tvDailyLimit = findViewById(R.id.tvDailyLimit);
        etToUsername = findViewById(R.id.etToUsername);
        etPoints = findViewById(R.id.etPoints);
        etRemark = findViewById(R.id.etRemark);
        btnCheckUser = findViewById(R.id.btnCheckUser);
        btnTransfer = findViewById(R.id.btnTransfer);
        llTransferRules = findViewById(R.id.llTransferRules);
        llRecentTransfers = findViewById(R.id.llRecentTransfers);
        scrollView = findViewById(R.id.scrollView);
        
        // The shared watcher recomputes the button's look whenever the username or points text
        // changes.
        etToUsername.addTextChangedListener(textWatcher);
        etPoints.addTextChangedListener(textWatcher);
    }

    /**
     * Computes whether the form looks ready and shows that only through alpha: 1.0 when agreed, a
     * recipient is confirmed and the amount is valid, otherwise 0.8. Here the balance check
     * compares the bare amount with currentPoints and leaves out the fee that validateInput adds.
     */
    private void validateTransferButton() {
        // 检查输入是否有效
        String pointsStr = etPoints.getText().toString().trim();
        
        boolean isUserChecked = targetUserId != -1;
        boolean isPointsValid = false;
        
        if (!TextUtils.isEmpty(pointsStr)) {
            try {
                // Non-numeric text, or a number outside the int range, throws
                // NumberFormatException and counts as invalid.
                int points = Integer.parseInt(pointsStr);
                isPointsValid = points >= minTransfer && points <= maxTransfer && points <= currentPoints;
            } catch (NumberFormatException e) {
                isPointsValid = false;
            }
        }
        
        // 根据输入状态调整按钮透明度
        boolean buttonEnabled = hasAgreed && isUserChecked && isPointsValid;
        btnTransfer.setAlpha(buttonEnabled ? 1.0f : 0.8f);
    }

    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());
        
        // Opens TransferHistoryActivity on top of this screen.
        ivHistory.setOnClickListener(v -> {
            Intent intent = new Intent(this, TransferHistoryActivity.class);
            startActivity(intent);
        });
        
        btnCheckUser.setOnClickListener(v -> {
            String username = etToUsername.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(this, "请输入用户名或邮箱", Toast.LENGTH_SHORT).show();
                return;
            }
            // The trimmed text is sent as the lookup keyword; the toast above allows a username or
            // an email.
            checkUserExists(username);
        });
        
        // 转账按钮点击事件
        btnTransfer.setOnClickListener(v -> {
            // 检查是否开启转账功能
            if (!transferEnabled) {
                Toast.makeText(this, "转账功能暂时关闭", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 检查是否同意协议
            if (!hasAgreed) {
                showAgreementDialog();
                return;
            }
            
            // 检查用户和积分输入是否有效
            if (!validateInput()) {
                return;
            }
            
            // 显示确认对话框
            showConfirmDialog();
        });
    }

    /**
     * Stops at the first failing rule with a toast and returns false. For example, with min 10,
     * max 10000, fee rate 5 and balance 100, an amount of 96 passes the range checks, but fee
     * ceil(4.8) = 5 gives 101 > 100, so the result is "积分不足".
     */
    private boolean validateInput() {
        String pointsStr = etPoints.getText().toString().trim();
        
        if (targetUserId == -1) {
            Toast.makeText(this, "请先检查用户是否存在", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (TextUtils.isEmpty(pointsStr)) {
            Toast.makeText(this, "请输入积分数量", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        int points;
        try {
            points = Integer.parseInt(pointsStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入积分数量", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (points < minTransfer) {
            Toast.makeText(this, "最少转账 " + minTransfer + " 积分", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (points > maxTransfer) {
            Toast.makeText(this, "最多转账 " + maxTransfer + " 积分", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        if (points + calculateFee(points) > currentPoints) {
            Toast.makeText(this, "积分不足", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        return true;
    }

    /**
     * The dialog cannot be dismissed without a choice. Accepting saves the flag and goes straight
     * on to validation and the confirm dialog, so the user doesn't have to press the transfer
     * button again.
     */
    private void showAgreementDialog() {
        new AlertDialog.Builder(this)
            .setTitle("📜 积分转账协议")
            .setMessage(TRANSFER_AGREEMENT)
            .setPositiveButton("同意并继续", (dialog, which) -> {
                hasAgreed = true;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("transfer_agreement_accepted", true);
                editor.apply();
                
                // 更新按钮状态
                validateTransferButton();
                
                // 继续验证输入
                if (validateInput()) {
                    showConfirmDialog();
                }
            })
            .setNegativeButton("拒绝", (dialog, which) -> {
                // A refusal is saved too, so the next transfer click shows the agreement again.
                hasAgreed = false;
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("transfer_agreement_accepted", false);
                editor.apply();
                
                // 更新按钮状态
                validateTransferButton();
                
                Toast.makeText(this, "您已拒绝协议，无法使用转账功能", Toast.LENGTH_SHORT).show();
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Parsing without a try is reached only after validateInput has accepted the same text. The
     * fee shown is computed locally, while the success dialog later shows the fee the server
     * returns.
     */
    private void showConfirmDialog() {
        int points = Integer.parseInt(etPoints.getText().toString().trim());
        String remark = etRemark.getText().toString().trim();
        
        int fee = calculateFee(points);
        int totalDeduct = points + fee;
        
        String message = "转账给：" + targetUsername + "\n" +
                        "转账积分：" + points + "\n" +
                        (fee > 0 ? "手续费：" + fee + "\n" : "") +
                        "实际扣除：" + totalDeduct + "\n" +
                        (TextUtils.isEmpty(remark) ? "" : "备注：" + remark) + "\n\n" +
                        "⚠️ 重要提醒：\n" +
                        "• 积分不可用于金钱交易\n" +
                        "• 转账后不可退还\n" +
                        "• 违规交易将被封禁账号";
        
        new AlertDialog.Builder(this)
            .setTitle("确认转账")
            .setMessage(message)
            .setPositiveButton("确认转账", (dialog, which) -> {
                // The agreed flag is always true here and is sent as the string "true".
                transferPoints(points, remark, true);
            })
            .setNegativeButton("取消", null)
            .show();
    }

    /**
     * The fee a transfer of points costs on top of the points, rounded up to a whole point.
     */
    private int calculateFee(int points) {
        // Dividing by 100.0 keeps the fraction before rounding up: rate 5 and 30 points give 150 /
        // 100.0 = 1.5, so the fee is 2; a rate of 0 always gives 0.
        return (int) Math.ceil((feeRate * points) / 100.0);
    }

    private void loadUserPoints() {
        // The balance is stored as a string; a value that won't parse shows 0 until the server
        // replies.
        String pointsStr = sharedPreferences.getString("points", "0");
        try {
            currentPoints = Integer.parseInt(pointsStr);
        } catch (NumberFormatException e) {
            currentPoints = 0;
        }
        tvCurrentPoints.setText(String.valueOf(currentPoints));
    }

    private void loadTransferConfig() {
        // The dialog is not cancelable and is dismissed in the callback whatever the outcome, so
        // the screen stays blocked until the reply arrives.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        
        // The reply is handled inside runOnUiThread so views and fields are changed on the main
        // thread.
        ApiHelper.asyncPostRequest("get_transfer_settings", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String response) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing "success", "data" or "config" key throws JSONException and
                        // ends in the parse-failure toast, leaving the default limits in place.
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            JSONObject config = data.getJSONObject("config");
                            
                            minTransfer = config.optInt("min_transfer", 10);
                            maxTransfer = config.optInt("max_transfer", 10000);
                            feeRate = config.optInt("transfer_fee_rate", 0);
                            dailyLimit = config.optInt("daily_limit", 50000);
                            transferEnabled = config.optInt("transfer_enabled", 1) == 1;
                            
                            // The server balance replaces the cached one on screen but is not
                            // written back to preferences here.
                            currentPoints = data.optInt("current_points", 0);
                            tvCurrentPoints.setText(String.valueOf(currentPoints));
                            
                            llTransferRules.setVisibility(View.VISIBLE);
                            tvMinTransfer.setText("最低转账：" + minTransfer + " 积分");
                            tvMaxTransfer.setText("最高转账：" + maxTransfer + " 积分");
                            tvFeeRate.setText("手续费：" + feeRate + "%" + (feeRate > 0 ? "（四舍五入）" : "（免费）"));
                            tvDailyLimit.setText("每日限额：" + dailyLimit + " 积分");
                            
                            // Recomputes the button's look against the new limits and balance.
                            validateTransferButton();
                        } else {
                            Toast.makeText(TransferActivity.this, "获取配置失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TransferActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * On success this stores the server's user id and username; transfer_points later sends that
     * returned username, not the text the user typed.
     */
    private void checkUserExists(String keyword) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("检查中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("keyword", keyword);
        
        ApiHelper.asyncPostRequest("check_user_exists", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String response) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            // If either key is missing, JSONException skips the rest of this
                            // branch and the previous target stays as it was.
                            targetUserId = data.getInt("user_id");
                            targetUsername = data.getString("username");
                            
                            tvCheckResult.setVisibility(View.VISIBLE);
                            tvCheckResult.setText("✅ 找到用户：" + targetUsername);
                            tvCheckResult.setTextColor(Color.parseColor("#38A169"));
                            tvCheckResult.setBackgroundColor(Color.parseColor("#F0FFF4"));
                            
                            validateTransferButton();
                        } else {
                            // Clearing the target keeps the button dimmed and makes validateInput
                            // refuse until another lookup succeeds.
                            targetUserId = -1;
                            targetUsername = "";
                            
                            tvCheckResult.setVisibility(View.VISIBLE);
                            tvCheckResult.setText("❌ 用户不存在");
                            tvCheckResult.setTextColor(Color.parseColor("#E53E3E"));
                            tvCheckResult.setBackgroundColor(Color.parseColor("#FFF5F5"));
                            
                            validateTransferButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TransferActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The recipient is sent as to_username, taken from the last successful lookup; remark is left
     * out of the request when it is empty.
     */
    private void transferPoints(int points, String remark, boolean agreed) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("转账中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("to_username", targetUsername);
        params.put("points", String.valueOf(points));
        params.put("agreed", String.valueOf(agreed));
        if (!TextUtils.isEmpty(remark)) {
            params.put("remark", remark);
        }
        
        ApiHelper.asyncPostRequest("transfer_points", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String response) {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (jsonResponse.getBoolean("success")) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            
                            // All three keys must be present, or JSONException goes to the
                            // parse-failure toast even though the server reported success.
                            int newPoints = data.getInt("current_points");
                            int fee = data.getInt("fee");
                            int totalDeducted = data.getInt("total_deducted");
                            
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Saving the server balance makes loadUserPoints show it the next time
                            // the screen opens.
                            editor.putString("points", String.valueOf(newPoints));
                            editor.apply();
                            
                            currentPoints = newPoints;
                            tvCurrentPoints.setText(String.valueOf(newPoints));
                            
                            String successMsg = "转账成功！\n" +
                                               "转账积分：" + points + "\n" +
                                               (fee > 0 ? "手续费：" + fee + "\n" : "") +
                                               "当前积分：" + newPoints;
                            
                            new AlertDialog.Builder(TransferActivity.this)
                                .setTitle("✅ 转账成功")
                                .setMessage(successMsg)
                                .setPositiveButton("确定", (dialog, which) -> {
                                    // Clearing the fields fires the text watcher while the old
                                    // target is still set; the target is reset afterwards and the
                                    // alpha is then forced back to 1.0.
                                    etToUsername.setText("");
                                    etPoints.setText("");
                                    etRemark.setText("");
                                    tvCheckResult.setVisibility(View.GONE);
                                    targetUserId = -1;
                                    targetUsername = "";
                                    
                                    // 重新启用按钮
                                    btnTransfer.setEnabled(true);
                                    btnTransfer.setAlpha(1.0f);
                                })
                                .show();
                                
                        } else {
                            // The server's message is shown when present, otherwise the generic
                            // failure text.
                            String message = jsonResponse.optString("message", "转账失败");
                            Toast.makeText(TransferActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(TransferActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension; if it is not found, the id is 0 and
        // the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
