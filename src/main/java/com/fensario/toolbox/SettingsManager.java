/*
 * Runs the profile settings screens: a menu opens one of three flows, each building a dialog from
 * a layout, checking input locally, posting a request through ApiHelper and, on success, writing
 * the new value to the "user_data" preferences and notifying the callback. Changing the email
 * takes two steps: a code is sent to and checked against the stored address, and only then does
 * the dialog for the new address open, which has its own code and the final update request. The
 * username flow reads the last change time and the stored points to choose between a free change
 * and a paid one costing USERNAME_MODIFY_COST points. The send-code buttons in both email dialogs
 * share one isSendingCode flag and one CountDownTimer, so a send from either dialog blocks the
 * other until the countdown ends or the send fails. Each server callback casts the context to
 * Activity, so the context passed in must be an Activity.
 */
package com.fensario.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    /**
     * Used for dialogs, toasts and preferences; every server callback casts it to Activity to
     * reach runOnUiThread, so any other Context type would fail there.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    private SettingsCallback callback;
    /**
     * Read once in the constructor and sent with every request, so a token stored later is not
     * picked up by this instance.
     */
    private String token;
    /**
     * Only one timer exists per manager; startCountDown cancels the previous one before starting
     * another, so two dialogs never run countdowns at once.
     */
    private CountDownTimer countDownTimer;

    /**
     * Receives results after the local store has been updated; every call site checks for null
     * first, so passing null is allowed.
     */
    public interface SettingsCallback {
        void onProfileUpdated();
        void onUsernameUpdated(String newUsername);
        void onEmailVerified(String email, String code);
    }
    /**
     * Seven days in milliseconds, 604,800,000, which still fits in int arithmetic before being
     * widened to long.
     */
    private static final long USERNAME_MODIFY_INTERVAL = 7 * 24 * 60 * 60 * 1000;
    /**
     * Sent to the server as the "use_points" value and also subtracted from the locally stored
     * points after a paid change.
     */
    private static final int USERNAME_MODIFY_COST = 299;

    /**
     * Set before a send request and cleared on failure or when the countdown ends, so taps during
     * a send and for the 60 seconds after a successful one are ignored.
     */
    private boolean isSendingCode = false;

    public SettingsManager(Context context, SettingsCallback callback) {
        this.context = context;
        this.callback = callback;
        // Keys used by this class are "token", "email", "qq", "points" and
        // "last_username_modify_time".
        this.sharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        this.token = sharedPreferences.getString("token", "");
    }

    //显示设置菜单
    public void showSettingsMenu() {
        // The switch below maps these by index, so reordering this array without changing the
        // cases would open the wrong dialog.
        String[] options = {"📧 修改邮箱", "💬 修改QQ号", "👤 修改用户名"};

        new AlertDialog.Builder(context)
            .setTitle("⚙️ 个人设置")
            .setItems(options, (dialog, which) -> {
                switch (which) {
                    case 0: showEmailVerificationDialog(); break;
                    case 1: showQQEditDialog(); break;
                    case 2: showEditUsernameDialog(); break;
                }
            })
            .show();
    }

    //显示邮箱验证对话框
    private void showEmailVerificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("📧 验证原邮箱");

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout supplies its own buttons instead of builder buttons, so taps on them do not
        // close the dialog automatically; each flow dismisses it itself.
        View dialogView = inflater.inflate(R.layout.dialog_email_verify, null);
        builder.setView(dialogView);

        EditText etEmail = dialogView.findViewById(R.id.etEmail);
        EditText etCode = dialogView.findViewById(R.id.etCode);
        Button btnSendCode = dialogView.findViewById(R.id.btnSendCode);
        Button btnVerify = dialogView.findViewById(R.id.btnVerify);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        TextView tvTimer = dialogView.findViewById(R.id.tvTimer);

        //获取当前邮箱并自动填充
        String currentEmail = sharedPreferences.getString("email", "");
        etEmail.setText(currentEmail);
        // The code is always sent to the stored address; if none is stored the field is empty and
        // the send handler stops with a toast.
        etEmail.setEnabled(false); //禁止编辑邮箱

        AlertDialog dialog = builder.create();
        // The dialog is shown before the listeners are set; findViewById already works on the
        // inflated view, so the order does not matter for lookup.
        dialog.show();

        //发送验证码按钮
        btnSendCode.setOnClickListener(v -> {
            // Shared with the new-email dialog, so a countdown started there also blocks this
            // button.
            if (isSendingCode) return;

            String email = etEmail.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                Toast.makeText(context, "邮箱不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            sendVerificationCode(email, btnSendCode, tvTimer);
        });

        //验证按钮
        btnVerify.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            String code = etCode.getText().toString().trim();

            if (TextUtils.isEmpty(code)) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is passed along so it can be closed only when the server accepts the
            // code; on failure it stays open for another try.
            verifyEmailCode(email, code, dialog);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    //发送验证码到原邮箱
    private void sendVerificationCode(String email, Button btnSendCode, TextView tvTimer) {
        // The flag and disabled button stay set on success; the countdown's onFinish is what
        // clears them.
        isSendingCode = true;
        btnSendCode.setEnabled(false);
        btnSendCode.setText("发送中...");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("email", email);
        params.put("type", "verify");

        ApiHelper.asyncPostRequest("send_verify_code", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        // getBoolean throws JSONException if "success" is missing or not a
                        // boolean, which lands in the catch branch and restores the button just
                        // like a refusal.
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
                            startCountDown(btnSendCode, tvTimer);
                        } else {
                            String message = jsonResponse.optString("message", "发送失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            isSendingCode = false;
                            btnSendCode.setEnabled(true);
                            btnSendCode.setText("发送验证码");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                        isSendingCode = false;
                        btnSendCode.setEnabled(true);
                        btnSendCode.setText("发送验证码");
                    }
                });
            }
        });
    }

    //验证邮箱验证码
    private void verifyEmailCode(String email, String code, AlertDialog dialog) {
        // Not cancelable, so the user cannot start a second request; every branch of the callback
        // dismisses it first.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("验证中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("email", email);
        params.put("code", code);

        ApiHelper.asyncPostRequest("verify_email_code", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, "验证成功", Toast.LENGTH_SHORT).show();
                            // The verify dialog is closed before the edit dialog opens, so the
                            // user cannot return to it; restarting means reopening the menu.
                            dialog.dismiss();

                            //验证成功，显示修改邮箱对话框
                            showEmailEditDialog();
                        } else {
                            String message = jsonResponse.optString("message", "验证失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "验证失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //显示修改邮箱对话框（验证成功后）
    private void showEmailEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("📧 修改邮箱");

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_email, null);
        builder.setView(dialogView);

        EditText etNewEmail = dialogView.findViewById(R.id.etNewEmail);
        EditText etCode = dialogView.findViewById(R.id.etCode);
        Button btnSendCode = dialogView.findViewById(R.id.btnSendCode);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        TextView tvTimer = dialogView.findViewById(R.id.tvTimer);

        AlertDialog dialog = builder.create();
        dialog.show();

        //发送验证码到新邮箱
        btnSendCode.setOnClickListener(v -> {
            if (isSendingCode) return;

            String newEmail = etNewEmail.getText().toString().trim();
            // The format is checked here before any request; a value like "user@" fails and
            // nothing is sent.
            if (!isValidEmail(newEmail)) {
                Toast.makeText(context, "请输入有效的邮箱地址", Toast.LENGTH_SHORT).show();
                return;
            }

            // Shares the same flag and timer as the first step, so if the old-address countdown is
            // still running this tap does nothing.
            sendNewEmailCode(newEmail, btnSendCode, tvTimer);
        });

        //确认修改
        btnConfirm.setOnClickListener(v -> {
            String newEmail = etNewEmail.getText().toString().trim();
            String code = etCode.getText().toString().trim();

            // The address is checked again on confirm because the field may have been edited after
            // the code was sent.
            if (!isValidEmail(newEmail)) {
                Toast.makeText(context, "请输入有效的邮箱地址", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }

            updateEmail(newEmail, code, dialog);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    //发送验证码到新邮箱
    private void sendNewEmailCode(String email, Button btnSendCode, TextView tvTimer) {
        isSendingCode = true;
        btnSendCode.setEnabled(false);
        btnSendCode.setText("发送中...");

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("new_email", email);
        // Unlike the first step, the address goes under "new_email" and the type is "update", to a
        // different endpoint.
        params.put("type", "update");

        ApiHelper.asyncPostRequest("send_update_email_code", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, "验证码已发送", Toast.LENGTH_SHORT).show();
                            startCountDown(btnSendCode, tvTimer);
                        } else {
                            String message = jsonResponse.optString("message", "发送失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            isSendingCode = false;
                            btnSendCode.setEnabled(true);
                            btnSendCode.setText("发送验证码");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
                        isSendingCode = false;
                        btnSendCode.setEnabled(true);
                        btnSendCode.setText("发送验证码");
                    }
                });
            }
        });
    }

    //更新邮箱
    private void updateEmail(String newEmail, String code, AlertDialog dialog) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("更新中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("new_email", newEmail);
        params.put("code", code);

        ApiHelper.asyncPostRequest("update_email", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, "邮箱修改成功", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                            //更新本地存储
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("email", newEmail);
                            editor.apply();

                            if (callback != null) {
                                callback.onProfileUpdated();
                            }
                        } else {
                            String message = jsonResponse.optString("message", "修改失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //显示编辑QQ对话框
    private void showQQEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("💬 修改QQ号");

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_qq, null);
        builder.setView(dialogView);

        EditText etNewQq = dialogView.findViewById(R.id.etNewQq);
        Button btnConfirm = dialogView.findViewById(R.id.btnConfirm);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        //显示当前QQ号
        String currentQq = sharedPreferences.getString("qq", "");
        // The current value appears only as a hint, so the field starts empty and must be filled
        // in.
        etNewQq.setHint("当前QQ: " + (currentQq.isEmpty() ? "未设置" : currentQq));

        AlertDialog dialog = builder.create();
        dialog.show();

        btnConfirm.setOnClickListener(v -> {
            String newQq = etNewQq.getText().toString().trim();

            if (newQq.isEmpty()) {
                Toast.makeText(context, "QQ号不能为空", Toast.LENGTH_SHORT).show();
                return;
            }

            // Runs on the trimmed text; "12345" passes while "12a45" or "+12345" are rejected with
            // a toast.
            if (!newQq.matches("\\d+")) {
                Toast.makeText(context, "QQ号只能包含数字", Toast.LENGTH_SHORT).show();
                return;
            }

            updateQQ(newQq, dialog);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    //更新QQ号
    private void updateQQ(String newQq, AlertDialog dialog) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("更新中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("qq", newQq);

        ApiHelper.asyncPostRequest("update_qq", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, "QQ号修改成功", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                            //更新本地存储
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The stored QQ value is replaced only on success, and
                            // onProfileUpdated fires after it is written.
                            editor.putString("qq", newQq);
                            editor.apply();

                            if (callback != null) {
                                callback.onProfileUpdated();
                            }
                        } else {
                            String message = jsonResponse.optString("message", "修改失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //显示编辑用户名对话框（带积分支付）
    private void showEditUsernameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("👤 修改用户名");

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_username, null);
        builder.setView(dialogView);

        EditText etNewUsername = dialogView.findViewById(R.id.etNewUsername);
        TextView tvLastModified = dialogView.findViewById(R.id.tvLastModified);
        TextView tvCostInfo = dialogView.findViewById(R.id.tvCostInfo);
        TextView tvTimeLeft = dialogView.findViewById(R.id.tvTimeLeft);
        Button btnPayWithPoints = dialogView.findViewById(R.id.btnPayWithPoints);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        AlertDialog dialog = builder.create();

        // A value of 0 means the username was never changed and leads to the free branch below.
        long lastModifiedTime = sharedPreferences.getLong("last_username_modify_time", 0);
        String lastModifiedStr = lastModifiedTime > 0 ?
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModifiedTime)) :
            "从未修改";
        tvLastModified.setText("上次修改: " + lastModifiedStr);

        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastModifiedTime;

        // Example: changed two days ago gives timeDiff 172,800,000 and remaining 432,000,000 ms,
        // shown as "5天"; at seven days or more, or at 0, the free branch is chosen.
        if (lastModifiedTime != 0 && timeDiff < USERNAME_MODIFY_INTERVAL) {
            long remainingTime = USERNAME_MODIFY_INTERVAL - timeDiff;
            String timeLeftStr = formatRemainingTime(remainingTime);

            tvTimeLeft.setText("⏳ 距离下次免费修改还有: " + timeLeftStr);
            tvTimeLeft.setVisibility(View.VISIBLE);
            tvTimeLeft.setTextColor(0xFFDD6B20);

            tvCostInfo.setText("💎 使用 " + USERNAME_MODIFY_COST + " 积分立即修改");

            // Points are stored as text; an unparseable value is left at 0, which disables the
            // paid button.
            String pointsStr = sharedPreferences.getString("points", "0");
            int userPoints = 0;
            try {
                userPoints = Integer.parseInt(pointsStr);
            } catch (NumberFormatException e) {
            }

            // This local check only gates the button; the server still decides whether the points
            // are charged.
            if (userPoints >= USERNAME_MODIFY_COST) {
                btnPayWithPoints.setText("使用 " + USERNAME_MODIFY_COST + " 积分修改");
                btnPayWithPoints.setEnabled(true);
                btnPayWithPoints.setOnClickListener(v -> {
                    String newUsername = etNewUsername.getText().toString().trim();
                    if (validateUsername(newUsername)) {
                        updateUsername(newUsername, true, dialog); // 使用积分
                    }
                });
            } else {
                btnPayWithPoints.setText("积分不足 (需要 " + USERNAME_MODIFY_COST + ")");
                btnPayWithPoints.setEnabled(false);
                btnPayWithPoints.setAlpha(0.5f);
            }

        } else {
            tvCostInfo.setText("✅ 当前可以免费修改");
            tvCostInfo.setTextColor(0xFF38A169);
            tvTimeLeft.setVisibility(View.GONE);

            // 显示免费修改按钮
            btnPayWithPoints.setText("免费修改");
            // Sends no "use_points" value, so updateUsername treats it as a free change.
            btnPayWithPoints.setOnClickListener(v -> {
                String newUsername = etNewUsername.getText().toString().trim();
                if (validateUsername(newUsername)) {
                    updateUsername(newUsername, false, dialog); // 不消耗积分
                }
            });
        }

        dialog.show();

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private boolean validateUsername(String username) {
        if (username == null || username.trim().isEmpty()) {
            Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        String trimmedUsername = username.trim();
        // Length is counted on the trimmed text: "a" fails, "ab" and a 20-character name pass, 21
        // characters fail.
        if (trimmedUsername.length() < 2 || trimmedUsername.length() > 20) {
            Toast.makeText(context, "用户名长度必须在2-20个字符之间", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Letters, digits, underscore and the common CJK ideograph range are allowed; a space,
        // hyphen or emoji makes the whole name fail.
        if (!trimmedUsername.matches("^[\\u4e00-\\u9fa5a-zA-Z0-9_]+$")) {
            Toast.makeText(context, "用户名只能包含中文、英文、数字和下划线", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    //修改用户名（支持积分支付）
    private void updateUsername(String newUsername, boolean usePoints, AlertDialog dialog) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Both paths share this method; usePoints only changes the message, the extra parameter
        // and the local points update.
        progressDialog.setMessage(usePoints ? "积分支付中..." : "修改中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("username", newUsername);
        if (usePoints) {
            // The amount is sent as the string "299", the same constant used for the local
            // deduction.
            params.put("use_points", String.valueOf(USERNAME_MODIFY_COST));
        }

        ApiHelper.asyncPostRequest("update_username", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity) context).runOnUiThread(() -> {
                    progressDialog.dismiss();
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        if (jsonResponse.getBoolean("success")) {
                            Toast.makeText(context, usePoints ? "用户名修改成功 (消耗" + USERNAME_MODIFY_COST + "积分)" : "用户名修改成功", Toast.LENGTH_SHORT).show();

                            //更新本地存储
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Recorded for paid changes as well, so a paid change also starts a
                            // new seven-day wait.
                            editor.putLong("last_username_modify_time", System.currentTimeMillis());
                            if (usePoints) {
                                String currentPoints = sharedPreferences.getString("points", "0");
                                try {
                                    int points = Integer.parseInt(currentPoints);
                                    // Example: a stored "500" becomes "201"; an unparseable value
                                    // leaves the stored points unchanged while the time is still
                                    // saved.
                                    editor.putString("points", String.valueOf(points - USERNAME_MODIFY_COST));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            editor.apply();

                            // All shown callers pass the dialog, so this guard only matters if
                            // another caller passes null.
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            if (callback != null) {
                                callback.onUsernameUpdated(newUsername);
                            }
                        } else {
                            String message = jsonResponse.optString("message", "修改失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private boolean isValidEmail(String email) {
        // Empty or null text fails before the pattern is tried; anything else must match Android's
        // EMAIL_ADDRESS pattern in full.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Seconds are dropped and zero parts are left out: 90,061,000 ms gives "1天1小时1分钟", 3,600,000
     * ms gives "1小时", and anything under 60,000 ms gives "不足1分钟".
     */
    private String formatRemainingTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        // The remainder modulo 3600 is the same as what is left after removing days and hours,
        // since 86400 is a multiple of 3600.
        long minutes = (totalSeconds % 3600) / 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (minutes > 0) {
            sb.append(minutes).append("分钟");
        }
        if (sb.length() == 0) {
            sb.append("不足1分钟");
        }
        return sb.toString();
    }

    //倒计时
    private void startCountDown(Button btnSendCode, TextView tvTimer) {
        // Cancelling first keeps an older timer's onFinish from later re-enabling a button or
        // clearing the flag in the middle of the new countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        btnSendCode.setEnabled(false);
        tvTimer.setVisibility(View.VISIBLE);

        // Runs for 60 seconds with a tick every second; the button stays disabled and the flag
        // stays set for that whole time.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 59,400 ms remaining shows "59秒后重新发送".
                tvTimer.setText((millisUntilFinished / 1000) + "秒后重新发送");
            }

            public void onFinish() {
                // The only place a successful send clears the flag; it still runs if the dialog is
                // closed, so sending stays blocked until the minute ends.
                isSendingCode = false;
                btnSendCode.setEnabled(true);
                btnSendCode.setText("发送验证码");
                tvTimer.setVisibility(View.GONE);
            }
        }.start();
    }

}
