/*
 * Shows one feedback entry loaded from the server: type, title, time, description, a colored
 * status badge, which attachments exist, and the replies. onCreate reads the entry ID from the
 * intent and the token from the "user_data" preferences, binds views, then loadFeedbackDetail
 * posts "get_feedback_detail" through ApiHelper behind a progress dialog. The callback moves to
 * the UI thread and, on a success response, passes the "data" object to displayFeedback, which
 * fills the views and inflates one row per reply through addReplyItem. initViews must run before
 * loading because the callback writes into the bound fields.
 */
package com.fensario.toolbox;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDetailActivity extends AppCompatActivity {
    
    private ImageView ivBack;
    private TextView tvType, tvStatus, tvTitle, tvTime, tvDescription;
    private LinearLayout llAttachments, llScreenshot, llRecording, llLog;
    private LinearLayout llReplies, llRepliesList;
    private ScrollView scrollView;
    private View statusBarPlaceholder;
    
    private SharedPreferences sharedPreferences;
    private int feedbackId;
    private String token;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);
        
        // 获取反馈ID
        feedbackId = getIntent().getIntExtra("feedback_id", 0);
        // getIntExtra returns 0 when the extra is absent, so both a missing and a zero ID close
        // the screen before any request is made.
        if (feedbackId == 0) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 获取用户信息
        sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // An empty token is sent unchanged when none is stored.
        token = sharedPreferences.getString("token", "");
        
        // 初始化视图
        initViews();
        setupClickListeners();
        
        // 加载反馈详情
        loadFeedbackDetail();
    }
    
    private int getStatusBarHeight() {
        // 获取状态栏高度
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform dimen is not found, collapsing the placeholder.
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    private void initViews() {
        // 设置状态栏占位高度
        statusBarPlaceholder = findViewById(R.id.statusBarPlaceholder);
        if (statusBarPlaceholder != null) {
            android.view.ViewGroup.LayoutParams params = statusBarPlaceholder.getLayoutParams();
            params.height = getStatusBarHeight();
            statusBarPlaceholder.setLayoutParams(params);
        }
        
        ivBack = findViewById(R.id.ivBack);
        tvType = findViewById(R.id.tvType);
        tvStatus = findViewById(R.id.tvStatus);
        tvTitle = findViewById(R.id.tvTitle);
        tvTime = findViewById(R.id.tvTime);
        tvDescription = findViewById(R.id.tvDescription);
        
        llAttachments = findViewById(R.id.llAttachments);
        llScreenshot = findViewById(R.id.llScreenshot);
        llRecording = findViewById(R.id.llRecording);
        llLog = findViewById(R.id.llLog);
        
        llReplies = findViewById(R.id.llReplies);
        llRepliesList = findViewById(R.id.llRepliesList);
        scrollView = findViewById(R.id.scrollView);
    }
    
    private void setupClickListeners() {
        ivBack.setOnClickListener(v -> finish());
    }
    
    private void loadFeedbackDetail() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        // The dialog cannot be dismissed by the user; only the callback closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("id", String.valueOf(feedbackId));
        
        ApiHelper.asyncPostRequest("get_feedback_detail", params, new ApiHelper.ApiCallback() {
            @Override
            public void onResult(String result) {
                // The callback may arrive off the main thread, so dialog and view updates are
                // posted to the UI thread.
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    
                    try {
                        JSONObject jsonResponse = new JSONObject(result);
                        // getBoolean throws JSONException if "success" is missing or not boolean,
                        // which lands in the catch below and shows the parse-failure toast.
                        boolean success = jsonResponse.getBoolean("success");
                        
                        if (success) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            displayFeedback(data);
                        } else {
                            // Falls back to a generic failure text when the server sends no
                            // message.
                            String message = jsonResponse.optString("message", "加载失败");
                            Toast.makeText(FeedbackDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(FeedbackDetailActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    
    private void displayFeedback(JSONObject data) throws JSONException {
        // 基本信息
        tvType.setText(data.optString("feedback_type_text"));
        tvTitle.setText(data.optString("title"));
        tvTime.setText(data.optString("created_at_formatted"));
        tvDescription.setText(data.optString("description"));
        
        // 状态
        int status = data.optInt("status");
        String statusText = data.optString("status_text");
        tvStatus.setText(statusText);
        
        // 设置状态颜色
        int statusColorResId = R.color.status_pending;
        switch (status) {
            case 0: statusColorResId = R.color.status_pending; break;
            case 1: statusColorResId = R.color.status_processing; break;
            case 2: statusColorResId = R.color.status_resolved; break;
            case 3: statusColorResId = R.color.status_closed; break;
        }
        tvStatus.setBackgroundResource(statusColorResId);
        
        // 附件列表
        boolean hasAttachment = false;
        
        // 显示截图
        if (data.has("screenshot_url") && !TextUtils.isEmpty(data.optString("screenshot_url"))) {
            llScreenshot.setVisibility(View.VISIBLE);
            hasAttachment = true;
        }
        
        // 显示录屏
        if (data.has("screenrecording_url") && !TextUtils.isEmpty(data.optString("screenrecording_url"))) {
            llRecording.setVisibility(View.VISIBLE);
            hasAttachment = true;
        }
        
        // 显示日志
        if (data.has("log_url") && !TextUtils.isEmpty(data.optString("log_url"))) {
            llLog.setVisibility(View.VISIBLE);
            hasAttachment = true;
        }
        
        // Example: only log_url set turns on the log row and the section; with none, the whole
        // section is hidden.
        llAttachments.setVisibility(hasAttachment ? View.VISIBLE : View.GONE);
        
        // 回复列表
        if (data.has("replies")) {
            // getJSONArray throws if "replies" is not an array; the exception propagates to the
            // catch in loadFeedbackDetail.
            JSONArray replies = data.getJSONArray("replies");
            if (replies.length() > 0) {
                llReplies.setVisibility(View.VISIBLE);
                
                for (int i = 0; i < replies.length(); i++) {
                    JSONObject reply = replies.getJSONObject(i);
                    addReplyItem(reply);
                }
            }
        }
    }
    
    private void addReplyItem(JSONObject reply) throws JSONException {
        // Inflating against llRepliesList gives the row correct layout params, while attachToRoot
        // false defers adding it until its texts are set.
        View replyView = getLayoutInflater().inflate(R.layout.item_feedback_reply, llRepliesList, false);
        
        TextView tvReplyer = replyView.findViewById(R.id.tvReplyer);
        TextView tvReplyTime = replyView.findViewById(R.id.tvReplyTime);
        TextView tvReplyContent = replyView.findViewById(R.id.tvReplyContent);
        
        // Only is_admin equal to 1 marks an administrator; 0, a missing key or any other value
        // shows the user label.
        int isAdmin = reply.optInt("is_admin");
        String nickname = isAdmin == 1 ? "管理员" : "用户";
        
        tvReplyer.setText(nickname);
        
        // 管理员使用不同颜色
        if (isAdmin == 1) {
            tvReplyer.setTextColor(0xFF3B82F6); // 蓝色
        } else {
            tvReplyer.setTextColor(0xFF64748B); // 灰色
        }
        
        // Reply times are shown as received, unlike the header, which uses the server's formatted
        // field.
        tvReplyTime.setText(reply.optString("created_at"));
        tvReplyContent.setText(reply.optString("content"));
        
        llRepliesList.addView(replyView);
    }
}
