/*
 * Shows a settings menu that lets the user change email and QQ number together, or change the
 * username, each through its own dialog, and sends each change as a POST through ApiHelper. Token,
 * email, QQ, points and the last username change time are read from the "user_data"
 * SharedPreferences. A successful server reply writes the new values back there and then notifies
 * the SettingsCallback. Username changes are free when no change time is stored or seven days have
 * passed since it; otherwise they cost 299 points. Result handlers cast the context to Activity to
 * get back to the UI thread, so the context must be an Activity.
 */
package com.fensario.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class UserSettingsManager {

    /**
     * Used to build dialogs and toasts, and cast to Activity when a server reply arrives.
     */
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Assigned only in the constructor, so a token stored after construction is not seen by this
     * instance.
     */
    private String token;
    /**
     * May be null; every use checks for null first.
     */
    private SettingsCallback callback;

    // 用户名修改成本
    private static final int USERNAME_MODIFY_COST = 299;
    /**
     * 604,800,000 ms, compared against the time since the stored last username change.
     */
    private static final long USERNAME_MODIFY_INTERVAL = 7 * 24 * 60 * 60 * 1000; // 7天in millis

    /**
     * Both methods run on the UI thread, after the server confirms success and the local
     * preference edits have been applied.
     */
    public interface SettingsCallback {
        void onProfileUpdated();
        void onUsernameUpdated(String newUsername);
    }

    public UserSettingsManager(Context context, SettingsCallback callback) {
        this.context = context;
        this.callback = callback;
        this.sharedPreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Falls back to an empty string, which is still sent as the token parameter.
        this.token = sharedPreferences.getString("token", "");
    }

    // 显示设置菜单
    public void showSettingsMenu() {
        String[] items = {"📧 修改邮箱", "💬 修改QQ号", "👤 修改用户名"};
        new AlertDialog.Builder(context)
                .setTitle("⚙️ 个人设置")
                .setItems(items, (dialog, which) -> {
                    // which is the index into items, so indices 0 and 1 both open the combined
                    // email and QQ dialog.
                    switch (which) {
                        case 0: // 修改邮箱
                        case 1: // 修改QQ号
                            showEditProfileDialog();
                            break;
                        case 2: // 修改用户名
                            showEditUsernameDialog();
                            break;
                    }
                })
                .show();
    }

    // 显示修改邮箱/QQ对话框
    private void showEditProfileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("📝 修改个人资料");

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_edit_profile, null);
        builder.setView(dialogView);

        EditText etEmail = dialogView.findViewById(R.id.etEmail);
        EditText etQq = dialogView.findViewById(R.id.etQq);
        Button btnSave = dialogView.findViewById(R.id.btnSave);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        // 预填当前值
        etEmail.setText(sharedPreferences.getString("email", ""));
        etQq.setText(sharedPreferences.getString("qq", ""));

        AlertDialog dialog = builder.create();
        dialog.show();

        btnSave.setOnClickListener(v -> {
            String newEmail = etEmail.getText().toString().trim();
            String newQq = etQq.getText().toString().trim();

            // A blank field means leave that value unchanged, so the save is rejected only when
            // both fields are blank.
            if (newEmail.isEmpty() && newQq.isEmpty()) {
                Toast.makeText(context, "请至少填写一项修改内容", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is passed along so it closes only on success and stays open for a retry
            // on failure.
            updateProfile(newEmail, newQq, dialog);
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // 显示修改用户名对话框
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

        // 获取上次修改时间
        long lastModifiedTime = sharedPreferences.getLong("last_username_modify_time", 0);
        String lastModifiedStr = lastModifiedTime > 0 ?
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModifiedTime)) :
                "从未修改";
        tvLastModified.setText("上次修改: " + lastModifiedStr);

        // 计算距离下次免费修改时间
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastModifiedTime;

        // Example: a change 3 days ago gives timeDiff 259,200,000, below the interval, so the paid
        // branch shows 345,600,000 ms left, formatted as "4天". If the device clock is earlier than
        // the stored time, timeDiff is negative and the paid branch is taken.
        if (lastModifiedTime == 0 || timeDiff >= USERNAME_MODIFY_INTERVAL) {
            // 可以免费修改
            tvCostInfo.setText("✅ 当前可以免费修改");
            tvCostInfo.setTextColor(0xFF38A169);
            tvTimeLeft.setVisibility(View.GONE);

            btnPayWithPoints.setText("免费修改");
            btnPayWithPoints.setOnClickListener(v -> {
                String newUsername = etNewUsername.getText().toString().trim();
                if (!newUsername.isEmpty()) {
                    // false means no use_points parameter is sent with the request.
                    updateUsername(newUsername, false, dialog);
                } else {
                    Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // 需要付费修改
            tvCostInfo.setText("💎 使用 " + USERNAME_MODIFY_COST + " 积分立即修改");

            long remainingTime = USERNAME_MODIFY_INTERVAL - timeDiff;
            String timeLeftStr = formatRemainingTime(remainingTime);
            tvTimeLeft.setText("⏳ 距离下次免费修改还有: " + timeLeftStr);
            tvTimeLeft.setVisibility(View.VISIBLE);
            tvTimeLeft.setTextColor(0xFFDD6B20);

            // 检查积分是否足够
            String pointsText = sharedPreferences.getString("points", "0");
            int userPoints = 0;
            try {
                userPoints = Integer.parseInt(pointsText);
            } catch (NumberFormatException e) {
                userPoints = 0;
            }

            // This check uses only the locally stored points; the server reply decides whether the
            // change succeeds.
            if (userPoints >= USERNAME_MODIFY_COST) {
                btnPayWithPoints.setText("使用 " + USERNAME_MODIFY_COST + " 积分修改");
                btnPayWithPoints.setEnabled(true);
                btnPayWithPoints.setOnClickListener(v -> {
                    String newUsername = etNewUsername.getText().toString().trim();
                    if (!newUsername.isEmpty()) {
                        updateUsername(newUsername, true, dialog);
                    } else {
                        Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                btnPayWithPoints.setText("积分不足 (需要 " + USERNAME_MODIFY_COST + ")");
                btnPayWithPoints.setEnabled(false);
                // No click listener is attached in this case, and the lowered alpha only dims the
                // button.
                btnPayWithPoints.setAlpha(0.5f);
            }
        }

        // Shown after every view has been set up for whichever branch was taken.
        dialog.show();

        btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // 格式化剩余时间
    private String formatRemainingTime(long millis) {
        // Example: 90,061,000 ms gives 90,061 s, which is 1 day with 3,661 s left over, so 1 hour
        // and 1 minute: "1天1小时1分钟". Leftover seconds are dropped and zero units are skipped, so
        // anything under 60,000 ms yields "不足1分钟".
        long seconds = millis / 1000;
        long days = seconds / (24 * 3600);
        seconds = seconds % (24 * 3600);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("天");
        if (hours > 0) sb.append(hours).append("小时");
        if (minutes > 0) sb.append(minutes).append("分钟");
        if (sb.length() == 0) sb.append("不足1分钟");
        return sb.toString();
    }

    // 更新个人资料
    private void updateProfile(String email, String qq, AlertDialog dialog) {
        // Not cancelable, so the user waits for the reply; the result handler dismisses it before
        // parsing, on every path.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("保存中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        // Blank fields are left out, so the server receives only the fields being changed.
        if (!email.isEmpty()) {
            params.put("email", email);
        }
        if (!qq.isEmpty()) {
            params.put("qq", qq);
        }

        ApiHelper.asyncPostRequest("update_profile", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity)context).runOnUiThread(() -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject response = new JSONObject(result);
                        // getBoolean throws JSONException if "success" is missing or not a
                        // boolean, and that case is reported as a parse failure.
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Toast.makeText(context, "资料更新成功", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();

                            // 更新本地存储
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Only the fields that were sent are written locally, matching the
                            // request.
                            if (!email.isEmpty()) {
                                editor.putString("email", email);
                            }
                            if (!qq.isEmpty()) {
                                editor.putString("qq", qq);
                            }
                            editor.apply();

                            if (callback != null) {
                                callback.onProfileUpdated();
                            }
                        } else {
                            // The server's message is shown if it has one, otherwise a generic
                            // failure text.
                            String message = response.optString("message", "更新失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // On a parse failure the edit dialog stays open and the stored preferences
                        // are not changed.
                        e.printStackTrace();
                        Toast.makeText(context, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // 更新用户名
    private void updateUsername(String newUsername, boolean usePoints, AlertDialog dialog) {
        // Same blocking progress pattern as updateProfile, with a different message when points
        // are spent.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(usePoints ? "积分支付中..." : "修改中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("username", newUsername);
        if (usePoints) {
            // The cost is sent as the string "299".
            params.put("use_points", String.valueOf(USERNAME_MODIFY_COST));
        }

        ApiHelper.asyncPostRequest("update_username", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                ((Activity)context).runOnUiThread(() -> {
                    progressDialog.dismiss();

                    try {
                        JSONObject response = new JSONObject(result);
                        boolean success = response.getBoolean("success");

                        if (success) {
                            Toast.makeText(context, usePoints ? "用户名修改成功 (消耗" + USERNAME_MODIFY_COST + "积分)" : "用户名修改成功", Toast.LENGTH_SHORT).show();

                            // 更新本地存储的上次修改时间
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Stores the device time at the moment the reply arrives, which starts
                            // the next seven-day free window.
                            editor.putLong("last_username_modify_time", System.currentTimeMillis());

                            // 更新本地积分（如果付费）
                            if (usePoints) {
                                // Points are read again at reply time; for example, 500 stored
                                // becomes "201". If the stored value is not numeric, points stay
                                // as they were but the change time is still saved.
                                String currentPoints = sharedPreferences.getString("points", "0");
                                try {
                                    int points = Integer.parseInt(currentPoints);
                                    editor.putString("points", String.valueOf(points - USERNAME_MODIFY_COST));
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            editor.apply();

                            // 关闭对话框
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            // 回调更新用户信息
                            if (callback != null) {
                                // The new username goes only to the callback; this method does not
                                // write it to the preferences.
                                callback.onUsernameUpdated(newUsername);
                            }
                        } else {
                            // Failure leaves the dialog open so the user can try another name.
                            String message = response.optString("message", "修改失败");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
