/*
 * Runs the app's launch sequence and then hands off to the main screen. It shows a white splash
 * and writes a login token, then requires the privacy agreement. After that it fetches a chain of
 * remote JSON files through NetworkTask: app status, screenshot protection, app update,
 * announcement and video manifest. Each step's onPostExecute or dialog button starts the next
 * step, and a missing or unparsable response falls through to it. When the chain ends,
 * afterAllChecks starts reminder scheduling, shows a login or check-in prompt, asks for
 * notification permission and ends in goToMainUI. State lives in the "user_prefs" preferences
 * field, the dialog fields, the "video_versions" and "update_prefs" preference files, and a
 * skipped-versions text file.
 */
package com.fensario.toolbox;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.fensario.toolbox.services.NotificationSchedulerService;
import com.fensario.toolbox.services.UpdateDownloadService;
import com.fensario.toolbox.utils.NotificationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Each NetworkTask appends its file name to this prefix, so every launch check is a plain GET
     * of a sibling JSON file under one directory.
     */
    private static final String BASE_URL = "https://api.appconfig.example/app/config/";
    
    // 视频清单文件名
    private static final String VIDEO_MANIFEST_FILE = "video_manifest.json";
    /**
     * Plain text file in internal storage holding one version code per line; isVersionSkipped
     * scans it and saveSkippedVersion rewrites it whole.
     */
    private static final String SKIP_VERSIONS_FILE = "skipped_versions.txt";
    
    /**
     * Once true, checkUserAgreement skips the agreement dialog on every later launch; only the
     * agreement's confirm button sets it, together with an "agreed_time" timestamp.
     */
    private static final String KEY_USER_AGREED = "user_agreed_privacy";
    /**
     * This class only reads this key: a check-in counts for today only when the stored value
     * equals getCurrentDateString() exactly, a string in yyyy-MM-dd form.
     */
    public static final String KEY_LAST_CHECKIN_DATE = "last_checkin_date";
    /**
     * Set to true when permission is already held, after the user grants or denies it, or on
     * devices below Android 13; once true, requestNotificationPermission returns early and never
     * prompts again at launch.
     */
    public static final String KEY_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    
    /**
     * The only write in this class sets this to false, when the user denies the notification
     * permission requested with code 1001.
     */
    public static final String KEY_CHECKIN_REMINDER = "checkin_reminder_enabled";
    /**
     * Set by the "never remind" button and checked before every other check-in condition, so it
     * outweighs today's skip and today's check-in state.
     */
    public static final String KEY_CHECKIN_NEVER_REMIND = "checkin_never_remind";
    /**
     * Only honoured together with "last_skip_date" equal to today. The flag alone can stay true
     * across days, but it is ignored once the stored date differs from the current date.
     */
    public static final String KEY_CHECKIN_TODAY_SKIP = "checkin_today_skip";
    
    private static final String NOTIFICATION_CHANNEL_ID = "checkin_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "签到提醒";
    /**
     * Distinct from the literal codes 1002 and 1003 used by the update flow. That is how
     * onRequestPermissionsResult tells the launch-time notification request apart from the
     * update's request, even though 1001 and 1002 both ask for POST_NOTIFICATIONS.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 1001;
    private static final int CHECKIN_REMINDER_HOUR = 15;
    
    /**
     * Assigned in onCreate before anything reads it; every read and write of "user_prefs" in this
     * class goes through this one instance.
     */
    private SharedPreferences sharedPreferences;
    
    // 对话框引用，用于管理
    private AlertDialog privacyDialog;
    /**
     * These fields keep the dialog currently on screen so that a re-show can dismiss the previous
     * instance and onDestroy can close whatever is still open. Button handlers set them back to
     * null after dismissing.
     */
    private AlertDialog updateDialog;
    private AlertDialog announcementDialog;
    private AlertDialog checkinDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawableResource(android.R.color.white);
        // The splash layout stays in place through the whole check chain until goToMainUI swaps in
        // activity_main.
        setContentView(R.layout.activity_splash);
        
        // Must be assigned before the two calls below, because both of them read and write through
        // this field.
        sharedPreferences = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        // apply() updates the in-memory preferences at once, so isUserLoggedIn() returns true for
        // the rest of this launch and handlePreMainTasks takes the check-in branch.
        forceLogin();
        // Entry to the launch chain. Everything after this runs later, from dialog clicks or
        // AsyncTask callbacks on the main thread.
        checkUserAgreement();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs still showing when the activity is destroyed are dismissed here so their windows
        // do not outlive the activity.
        dismissAllDialogs();
    }
    
    /**
     * Dismisses and nulls only the tracked dialogs that are currently showing; a non-null dialog
     * that is hidden stays referenced. Dialogs held only in locals, such as the login, video and
     * progress dialogs, are not reached here.
     */
    private void dismissAllDialogs() {
        if (checkinDialog != null && checkinDialog.isShowing()) {
            checkinDialog.dismiss();
            checkinDialog = null;
        }
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        if (announcementDialog != null && announcementDialog.isShowing()) {
            announcementDialog.dismiss();
            announcementDialog = null;
        }
    }
    
    /**
     * Writes "temp_token_" plus the current milliseconds, so each launch overwrites the previous
     * token with a new value. It also sets is_logged_in to true.
     */
    private void forceLogin() {
        sharedPreferences.edit()
                .putString("user_token", "temp_token_" + System.currentTimeMillis())
                .putBoolean("is_logged_in", true)
                .apply();
        
        Log.d(TAG, "✅ 已强制设置登录状态");
    }
    
    /**
     * A missing key reads as false, so a fresh install always sees the agreement dialog before any
     * network check runs.
     */
    private void checkUserAgreement() {
        boolean hasAgreed = sharedPreferences.getBoolean(KEY_USER_AGREED, false);
        
        if (!hasAgreed) {
            Log.d(TAG, "📋 用户未同意协议，显示协议对话框");
            showPrivacyAgreementDialog();
        } else {
            Log.d(TAG, "✅ 用户已同意协议，继续启动流程");
            checkAppStatus();
        }
    }
    
    private void showPrivacyAgreementDialog() {
        // Returning here leaves the launch chain stopped, because nothing else starts
        // checkAppStatus.
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "⏭️ Activity已销毁，不显示协议对话框");
            return;
        }
        
        // runOnUiThread runs the action immediately when already on the UI thread, which is the
        // case when this is called from onCreate.
        runOnUiThread(() -> {
            try {
                // Closes any earlier agreement dialog before a new one is built, so two copies
                // never stack.
                if (privacyDialog != null && privacyDialog.isShowing()) {
                    privacyDialog.dismiss();
                }
                
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_agreement, null);
                
                TextView tvTitle = dialogView.findViewById(R.id.tv_agreement_title);
                TextView tvContent = dialogView.findViewById(R.id.tv_agreement_content);
                SwitchCompat switchAgree = dialogView.findViewById(R.id.switch_agree);
                Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
                Button btnExit = dialogView.findViewById(R.id.btn_exit);
                
                String agreementContent = getPrivacyAgreementText();
                // The agreement text is HTML; fromHtml turns its headings and bold tags into
                // styled text, and LinkMovementMethod makes any links in it tappable.
                tvContent.setText(Html.fromHtml(agreementContent));
                tvContent.setMovementMethod(LinkMovementMethod.getInstance());
                
                // Confirm starts disabled and half transparent, and the switch listener below is
                // the only thing that enables it, so agreement needs an explicit toggle.
                btnConfirm.setEnabled(false);
                btnConfirm.setAlpha(0.5f);
                
                switchAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    btnConfirm.setEnabled(isChecked);
                    btnConfirm.setAlpha(isChecked ? 1.0f : 0.5f);
                });
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the back key cannot close the dialog; the user has to choose
                // confirm or exit.
                builder.setView(dialogView)
                        .setCancelable(false);
                
                privacyDialog = builder.create();
                
                btnConfirm.setOnClickListener(v -> {
                    // Re-checks the switch, so a click can only record agreement while the switch
                    // is on.
                    if (switchAgree.isChecked()) {
                        // Records consent with a timestamp; from now on checkUserAgreement goes
                        // straight to checkAppStatus.
                        sharedPreferences.edit()
                                .putBoolean(KEY_USER_AGREED, true)
                                .putLong("agreed_time", System.currentTimeMillis())
                                .apply();
                        
                        Log.d(TAG, "✅ 用户已同意隐私协议");
                        privacyDialog.dismiss();
                        privacyDialog = null;
                        
                        // Continues the launch chain exactly as a returning user would.
                        checkAppStatus();
                    }
                });
                
                // Exit stores nothing, so the same dialog appears on the next launch.
                btnExit.setOnClickListener(v -> {
                    Log.d(TAG, "🚫 用户拒绝协议，退出应用");
                    Toast.makeText(this, "您必须同意协议才能使用本应用", Toast.LENGTH_SHORT).show();
                    privacyDialog.dismiss();
                    privacyDialog = null;
                    finish();
                });
                
                privacyDialog.show();
                
            } catch (Exception e) {
                Log.e(TAG, "❌ 显示协议对话框失败", e);
                // Without a shown agreement the chain cannot continue, so any failure while
                // building the dialog closes the activity.
                finish();
            }
        });
    }
    
    /**
     * Returns a fixed HTML string made of one h2 heading and several p blocks; no runtime values
     * are inserted into it.
     */
    private String getPrivacyAgreementText() {
        return "<h2>用户账户与数字资产管理及安全协议</h2>" +
                "<p><b>1. 账户性质与注册承诺</b><br>" +
                "1.1 唯一凭证：用户中心是访问 AplxToolbox 的唯一法定入口。您的账户（用户名/邮箱及密码）是您在平台所有行为的法律主体标识，也是您持有及处置平台内数字资产（包括但不限于积分、权益、操作记录）的唯一权属凭证。<br>" +
                "1.2 信息真实性：您承诺在注册时提供真实、准确、完整的个人信息。因信息不实导致无法找回账户或接收重要通知的，平台不承担相应责任。</p>" +
                
                "<p><b>2. 登录安全与访问限制</b><br>" +
                "2.1 密码错误次数过多锁定：当同一账号在连续5次登录尝试中密码输入错误时，系统将自动锁定该账号30分钟。锁定期间，该账号无法进行登录操作。锁定期满后自动解锁，或用户可通过身份验证流程提前解锁。<br>" +
                "2.2 异地登录二次验证：当系统检测到账号在非常用地区（以省级行政区或国家/地区为单位）尝试登录时，将触发二次验证。用户需通过预留的手机号码、电子邮箱或已绑定的身份验证应用完成验证后，方可成功登录。<br>" +
                "2.3 异机登录二次验证：当系统检测到账号在未信任的设备上尝试登录时，将触发二次验证。用户需通过预留的联系方式或已验证设备完成授权验证。用户可在常用设备上选择“信任此设备”，以减少后续验证频率。<br>" +
                "2.4 指纹识别与生物识别验证：在支持相关功能的设备上，用户可选择开启指纹识别、面部识别等生物特征验证方式作为登录或敏感操作的辅助验证手段。生物特征信息由设备本地存储，本平台不采集、不保存用户的原始生物特征数据。</p>" +
                
                "<p><b>3. 隐私安全与不可逆加密</b><br>" +
                "3.1 零知识加密：我们采用行业标准的不可逆加密技术处理您的密码。包括开发组、管理员在内的任何个人，在技术层面均无法从存储的哈希值逆向推导出您的原始密码。<br>" +
                "3.2 验证码安全策略：所有验证码均为一次性且具备时效性。平台员工严禁且不会以任何形式向您索要验证码。验证信息的传输全程采用 TLS 加密。<br>" +
                "3.3 举证责任：任何声称来自平台方的验证码索取行为，均属诈骗。因您主动泄露验证码导致的资产损失，平台在确认无系统漏洞后，不予补偿。</p>" +
                
                "<p><b>4. 积分：数字化权益与通证化治理</b><br>" +
                "4.1 积分性质定义：积分是平台发行的数字化权益凭证，不具备法定货币属性，严禁用于场外人民币交易、炒作、做市或任何形式的套现行为。<br>" +
                "4.2 积分产生与消耗：积分仅可通过平台内置机制获取，仅可用于兑换平台指定的服务权限、功能解锁、虚拟道具或参与特定活动。<br>" +
                "4.3 积分流通与转赠：转赠行为自愿且不可逆，一经确认，不得以任何理由要求撤销或返还。平台有权对异常的积分流动进行监控，若判定为恶意行为，有权冻结相关积分、限制账户功能或永久封禁。若用户利用积分参与洗钱等违法行为，平台有权移交公安机关处理。<br>" +
                "4.4 积分存续与灭失：积分严格绑定于特定用户账户，账户注销后积分同步清零且不可恢复。</p>" +
                
                "<p><b>5. 账号：生命周期与数字遗产</b><br>" +
                "5.1 活跃度与回收：若账户连续365天未登录，将进入休眠期；若在随后的635天内（总计1000天）仍未进行任何写入操作，平台有权在不另行通知的情况下永久回收该账户。<br>" +
                "5.2 账户安全与责任边界：您需确保登录设备及网络环境的安全。因设备中毒、使用公共WiFi未加密、向钓鱼网站提交凭证等非平台系统漏洞导致的信息泄露，由您自行承担。<br>" +
                "5.3 数字遗产与账户继承：用户对账户仅享有使用权，而非所有权。账户本身不可作为财产进行继承、转让或分割。针对账户内的积分等虚拟资产，在符合法律法规及平台政策的前提下，继承人可通过提交法定有效证明文件向平台申请资产转移。</p>" +
                
                "<p><b>6. 责任限制与不可抗力</b><br>" +
                "6.1 间接损失免责：在任何情况下，平台均不对因账户或积分使用问题导致的任何间接、偶然、特殊或惩罚性损害赔偿负责。<br>" +
                "6.2 不可抗力：因网络攻击、政府管制、自然灾害等不可抗力因素导致的服务中断、数据丢失，平台在能力范围内尽快恢复，但不承担由此引发的赔偿责任。</p>" +
                
                "<p><b>重要提示：</b> 如果您不同意本协议的全部条款，请立即停止使用本应用。继续使用即表示您已阅读、理解并同意接受本协议的所有条款。</p>";
    }
    
    /**
     * Both values are required: a token with the flag false, or the flag true with no token,
     * counts as logged out.
     */
    private boolean isUserLoggedIn() {
        String token = sharedPreferences.getString("user_token", null);
        boolean isLoggedIn = sharedPreferences.getBoolean("is_logged_in", false);
        return token != null && isLoggedIn;
    }
    
    /**
     * A value of 0 when the package lookup fails means any positive remote version_code counts as
     * newer in checkUpdate.
     */
    private int getLocalVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    
    private void checkAppStatus() {
        // AsyncTask delivers onPostExecute on the main thread, so the toast, finish and the next
        // step are all safe to run directly in it.
        new NetworkTask("app_status.json") {
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only an explicit false stops the app. A missing key or bad JSON throws,
                        // and the catch continues the chain just as a true value would.
                        boolean isAvailable = json.getBoolean("是否可以正常使用");
                        
                        if (!isAvailable) {
                            String toastMsg = json.getString("falsetoast");
                            Toast.makeText(MainActivity.this, toastMsg, Toast.LENGTH_LONG).show();
                            // Return stops this callback after finish, so checkSecurityConfig is
                            // not started for a closing activity.
                            finish();
                            return;
                        }
                        checkSecurityConfig();
                    } catch (Exception e) {
                        checkSecurityConfig();
                    }
                } else {
                    checkSecurityConfig();
                }
            }
        }.execute();
    }
    
    private void checkSecurityConfig() {
        // The outcome applies to this activity's window: FLAG_SECURE blocks screenshots and screen
        // recording of it.
        new NetworkTask("security_config.json") {
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean preventScreenshot = json.getBoolean("是否开启防截图");
                        
                        // The flag is set only when the key is explicitly true; a false value, an
                        // unreadable response or no response all clear it before moving on to
                        // checkUpdate.
                        if (preventScreenshot) {
                            getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                            );
                        } else {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                        checkUpdate();
                    } catch (Exception e) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        checkUpdate();
                    }
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    checkUpdate();
                }
            }
        }.execute();
    }
    
    private void checkUpdate() {
        // Read on the main thread before the task starts, and captured by the callback for the
        // comparison.
        int localVersionCode = getLocalVersionCode();
        
        new NetworkTask("update_config.json") {
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        // All five fields must be present. If any is missing, getInt, getBoolean
                        // or getString throws and the catch skips straight to the announcement
                        // without offering an update.
                        JSONObject json = new JSONObject(result);
                        int remoteVersionCode = json.getInt("version_code");
                        boolean forceUpdate = json.getBoolean("force_update");
                        String downloadUrl = json.getString("download_url");
                        String changelog = json.getString("changelog");
                        String versionName = json.getString("version_name");
                        
                        // The skip list is consulted first. Example: local 12, remote 13 not
                        // skipped shows the dialog; remote 13 listed in the skip file, or remote
                        // 12, goes on to checkAnnouncement.
                        if (!isVersionSkipped(remoteVersionCode) && remoteVersionCode > localVersionCode) {
                            showUpdateDialog(forceUpdate, remoteVersionCode, versionName, downloadUrl, changelog);
                        } else {
                            checkAnnouncement();
                        }
                    } catch (Exception e) {
                        checkAnnouncement();
                    }
                } else {
                    checkAnnouncement();
                }
            }
        }.execute();
    }
    
    private void checkAnnouncement() {
        // Besides the normal chain, this step is also reached from update dialog buttons, from
        // startUpdate for optional updates, and after update permission results.
        new NetworkTask("announcement.json") {
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        boolean showAnnouncement = json.getBoolean("show");
                        
                        // title and content are read only when show is true; if either is missing,
                        // the catch moves on to the video check without showing anything.
                        if (showAnnouncement) {
                            String title = json.getString("title");
                            String content = json.getString("content");
                            showAnnouncementDialog(title, content);
                        } else {
                            checkVideoUpdates();
                        }
                    } catch (Exception e) {
                        checkVideoUpdates();
                    }
                } else {
                    checkVideoUpdates();
                }
            }
        }.execute();
    }
    
    /**
     * 检查视频更新
     */
    private void checkVideoUpdates() {
        Log.d(TAG, "==================================");
        Log.d(TAG, "🎬 开始检查视频更新");
        Log.d(TAG, "==================================");
        
        // Last network step of the chain; every path out of its callback ends in afterAllChecks,
        // either directly or through the video dialogs.
        new NetworkTask(VIDEO_MANIFEST_FILE) {
            @Override
            protected void onPostExecute(String result) {
                // No manifest means there is nothing to compare against, so the pre-main tasks run
                // at once.
                if (result == null) {
                    Log.e(TAG, "❌ 获取视频清单失败：返回null");
                    afterAllChecks();
                    return;
                }
                
                try {
                    Log.d(TAG, "📦 视频清单原始数据: " + result);
                    JSONObject manifest = new JSONObject(result);
                    int remoteManifestVersion = manifest.getInt("manifest_version");
                    JSONArray videos = manifest.getJSONArray("videos");
                    
                    Log.d(TAG, "📋 清单版本: " + remoteManifestVersion);
                    Log.d(TAG, "🎥 视频总数: " + videos.length());
                    
                    // Maps each video id to the version installed on this device; an id that has
                    // never been downloaded reads as 0.
                    SharedPreferences sp = getSharedPreferences("video_versions", MODE_PRIVATE);
                    
                    // 需要更新的视频列表
                    List<JSONObject> needUpdateVideos = new ArrayList<>();
                    // needUpdateVideos is the union of the two lists below, kept in manifest
                    // order, and each video lands in at most one of them.
                    List<JSONObject> needDownloadVideos = new ArrayList<>();
                    List<JSONObject> needReplaceVideos = new ArrayList<>();
                    
                    for (int i = 0; i < videos.length(); i++) {
                        JSONObject video = videos.getJSONObject(i);
                        String videoId = video.getString("id");
                        String videoTitle = video.getString("title");
                        int remoteVideoVersion = video.getInt("version");
                        
                        // 获取本地版本
                        int localVideoVersion = sp.getInt(videoId, 0);
                        
                        // 检查文件是否存在
                        File videoFile = resolveVideoFile(videoId);
                        // resolveVideoFile returns null for an id that would point outside the
                        // videos directory, such as one containing "../". Such an entry is neither
                        // compared nor downloaded.
                        if (videoFile == null) {
                            Log.e(TAG, "❌ 视频ID无效，已跳过: " + videoId);
                            continue;
                        }
                        boolean fileExists = videoFile.exists();
                        long fileSize = fileExists ? videoFile.length() : 0;
                        // A file needs more than 1024 bytes to count as valid; a 1024-byte or
                        // empty file is treated as broken and downloaded again.
                        boolean isValid = fileExists && fileSize > 1024; // 至少1KB
                        
                        Log.d(TAG, "🔍 视频[" + videoId + "] " + videoTitle);
                        Log.d(TAG, "   - 远程版本: " + remoteVideoVersion + ", 本地版本: " + localVideoVersion);
                        Log.d(TAG, "   - 文件存在: " + fileExists + ", 大小: " + fileSize + " 字节");
                        Log.d(TAG, "   - 文件有效: " + isValid);
                        
                        // Because isValid already implies existence, this branch runs exactly when
                        // the file is missing or too small. The version is not compared here, so a
                        // missing file is fetched even if its recorded version is current.
                        if (!fileExists || !isValid) {
                            // 文件不存在或损坏，需要下载
                            needDownloadVideos.add(video);
                            needUpdateVideos.add(video);
                            Log.d(TAG, "   ⬇️ 需要下载");
                        } else if (remoteVideoVersion > localVideoVersion) {
                            // 版本有更新，需要替换
                            needReplaceVideos.add(video);
                            needUpdateVideos.add(video);
                            Log.d(TAG, "   🔄 需要更新");
                        } else {
                            Log.d(TAG, "   ✅ 已是最新");
                        }
                    }
                    
                    // With nothing to fetch the dialog is skipped; otherwise the dialog's buttons
                    // decide when afterAllChecks runs.
                    if (!needUpdateVideos.isEmpty()) {
                        // 有需要更新的视频，显示提示
                        Log.d(TAG, "🎯 需要更新的视频数量: " + needUpdateVideos.size());
                        Log.d(TAG, "   - 新增: " + needDownloadVideos.size());
                        Log.d(TAG, "   - 更新: " + needReplaceVideos.size());
                        showVideoUpdateDialog(needUpdateVideos, needDownloadVideos, needReplaceVideos, manifest, remoteManifestVersion);
                    } else {
                        // 所有视频都是最新的
                        Log.d(TAG, "✅ 所有视频已是最新");
                        afterAllChecks();
                    }
                    
                } catch (Exception e) {
                    // A single entry missing id, title or version throws here and abandons the
                    // whole video check, not just that entry.
                    Log.e(TAG, "❌ 解析视频清单失败", e);
                    afterAllChecks();
                }
            }
        }.execute();
    }
    
    /**
     * 所有检查完成后的处理
     */
    private void afterAllChecks() {
        Log.d(TAG, "✅ 所有检查完成，开始处理签到和通知权限");
        handlePreMainTasks();
    }
    
    /**
     * Starts scheduling first, then shows the login or check-in step, then asks for notification
     * permission without waiting for that dialog to close.
     */
    private void handlePreMainTasks() {
        startNotificationScheduler();

        if (isUserLoggedIn()) {
            checkUserCheckinStatusBeforeMain();
        } else {
            showLoginReminderDialogBeforeMain();
        }
    
        requestNotificationPermission();
    }

    private void checkUserCheckinStatusBeforeMain() {
        // The three early exits run in order: never remind, skipped today, already checked in.
        // Each one goes straight to the main UI.
        boolean neverRemind = sharedPreferences.getBoolean(KEY_CHECKIN_NEVER_REMIND, false);
        if (neverRemind) {
            Log.d(TAG, "⏭️ 用户已设置不再提醒签到");
            goToMainUI();
            return;
        }
    
        boolean todaySkip = sharedPreferences.getBoolean(KEY_CHECKIN_TODAY_SKIP, false);
        String todayDate = getCurrentDateString();
        String lastSkipDate = sharedPreferences.getString("last_skip_date", "");
        
        // Example: with the skip flag true but last_skip_date from yesterday, the test fails and
        // the check-in state decides.
        if (todaySkip && lastSkipDate.equals(todayDate)) {
            Log.d(TAG, "⏭️ 用户今天已选择跳过签到提醒");
            goToMainUI();
            return;
        }
    
        if (hasCheckedInToday()) {
            Log.d(TAG, "✅ 用户今天已签到");
            goToMainUI();
            return;
        }
    
        Log.d(TAG, "📢 用户未签到，显示签到提醒");
        // From here the dialog's buttons decide whether the main UI is built or ProfilePage opens
        // instead.
        showCheckinReminderDialogBeforeMain();
    }
    
    private void showLoginReminderDialogBeforeMain() {
        // A closing activity skips the prompt and still proceeds to the main UI path.
        if (isFinishing() || isDestroyed()) {
            goToMainUI();
            return;
        }
    
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("🔐 登录提醒")
                    .setMessage("您当前未登录，登录后可以享受更多功能并参与每日签到获取积分。")
                    .setCancelable(false)
                    .setPositiveButton("去登录", (dialog, which) -> {
                        Log.d(TAG, "👆 用户点击去登录");
                        dialog.dismiss();
                        Intent loginIntent = new Intent(this, ProfilePage.class);
                        loginIntent.putExtra("open_login", true);
                        startActivity(loginIntent);
                        // Finishing here means goToMainUI never runs on this path; ProfilePage
                        // receives the open_login extra instead.
                        finish();
                    })
                    .setNegativeButton("稍后", (dialog, which) -> {
                        Log.d(TAG, "👆 用户选择稍后登录");
                        dialog.dismiss();
                        goToMainUI();
                    });
            
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

/**
 * Same checks as the plain reminder, but every button leaves the launch flow: check in now opens
 * ProfilePage with NEW_TASK and CLEAR_TOP and finishes this activity, while both skip choices go
 * on to the main UI.
 */
private void showCheckinReminderDialogBeforeMain() {
    if (isFinishing() || isDestroyed()) {
        goToMainUI();
        return;
    }

    runOnUiThread(() -> {
        try {
            if (checkinDialog != null && checkinDialog.isShowing()) {
                checkinDialog.dismiss();
                checkinDialog = null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("📅 每日签到提醒")
                    .setMessage("您今天还没有签到哦！\n\n每日签到可以获取积分，连续签到还有额外奖励～")
                    .setCancelable(false)
                    .setPositiveButton("立即签到", (dialog, which) -> {
                        Log.d(TAG, "👆 用户点击立即签到");
                        dialog.dismiss();
                        checkinDialog = null;
                        
                        Intent profileIntent = new Intent(this, ProfilePage.class);
                        profileIntent.putExtra("open_checkin", true);
                        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(profileIntent);
                        finish();
                    })
                    .setNegativeButton("今天不再提示", (dialog, which) -> {
                        Log.d(TAG, "👆 用户选择今天不再提示");
                        
                        // Stores today's date alongside the flag, because
                        // checkUserCheckinStatusBeforeMain honours the flag only when the dates
                        // match.
                        sharedPreferences.edit()
                                .putBoolean(KEY_CHECKIN_TODAY_SKIP, true)
                                .putString("last_skip_date", getCurrentDateString())
                                .apply();
                        
                        dialog.dismiss();
                        checkinDialog = null;
                        goToMainUI();
                    })
                    .setNeutralButton("以后都不再提示", (dialog, which) -> {
                        Log.d(TAG, "👆 用户选择以后都不再提示");
                        
                        // Clears today's skip together with setting never remind, leaving a single
                        // active setting.
                        sharedPreferences.edit()
                                .putBoolean(KEY_CHECKIN_NEVER_REMIND, true)
                                .putBoolean(KEY_CHECKIN_TODAY_SKIP, false)
                                .apply();
                        
                        dialog.dismiss();
                        checkinDialog = null;
                        goToMainUI();
                    });
            
            checkinDialog = builder.create();
            checkinDialog.setCanceledOnTouchOutside(false);
            checkinDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "❌ 显示签到对话框失败", e);
            // A failure to build the dialog still lets the user reach the main screen.
            goToMainUI();
        }
    });
}

    /**
     * On Android 8 and later the service must be started with startForegroundService. If starting
     * it throws, NotificationUtils schedules the daily reminder directly instead.
     */
    private void startNotificationScheduler() {
        try {
            Intent serviceIntent = new Intent(this, NotificationSchedulerService.class);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
                Log.d(TAG, "🚀 已启动前台服务 (需在5秒内调用 startForeground)");
            } else {
                startService(serviceIntent);
                Log.d(TAG, "🚀 已启动普通服务");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ 启动通知调度服务失败", e);
            setupAlarmManagerDirectly();
        }
    }
    
    private void setupAlarmManagerDirectly() {
        Log.d(TAG, "⚠️ 使用降级方案：直接设置 AlarmManager");
        NotificationUtils.scheduleDailyCheckinReminder(this);
    }

    /**
     * Applies the same three checks as the pre-main variant, but returns without navigating and
     * shows the dialog whose buttons leave this activity open.
     */
    private void checkUserCheckinStatus() {
        boolean neverRemind = sharedPreferences.getBoolean(KEY_CHECKIN_NEVER_REMIND, false);
        if (neverRemind) {
            Log.d(TAG, "⏭️ 用户已设置不再提醒签到");
            return;
        }
    
        boolean todaySkip = sharedPreferences.getBoolean(KEY_CHECKIN_TODAY_SKIP, false);
        String todayDate = getCurrentDateString();
        String lastSkipDate = sharedPreferences.getString("last_skip_date", "");
        
        if (todaySkip && lastSkipDate.equals(todayDate)) {
            Log.d(TAG, "⏭️ 用户今天已选择跳过签到提醒");
            return;
        }
    
        if (hasCheckedInToday()) {
            Log.d(TAG, "✅ 用户今天已签到");
            return;
        }
    
        Log.d(TAG, "📢 用户未签到，显示签到提醒");
        showCheckinReminderDialog();
    }
    
    /**
     * Compares whole yyyy-MM-dd strings; the empty default never equals a date, so a missing value
     * means not checked in.
     */
    private boolean hasCheckedInToday() {
        String lastCheckinDate = sharedPreferences.getString(KEY_LAST_CHECKIN_DATE, "");
        String todayDate = getCurrentDateString();
        return todayDate.equals(lastCheckinDate);
    }
    
    /**
     * Uses the device's default time zone, so "today" changes at local midnight.
     */
    private String getCurrentDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }
    
    /**
     * A version of the check-in dialog that keeps this activity alive: check in now opens
     * ProfilePage without finishing, and both skip choices only record preferences.
     */
    private void showCheckinReminderDialog() {
        if (isFinishing() || isDestroyed()) {
            Log.d(TAG, "⏭️ Activity已销毁，不显示对话框");
            return;
        }

    
        runOnUiThread(() -> {
            try {
                if (checkinDialog != null && checkinDialog.isShowing()) {
                    checkinDialog.dismiss();
                    checkinDialog = null;
                }
    
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("📅 每日签到提醒")
                        .setMessage("您今天还没有签到哦！\n\n每日签到可以获取积分，连续签到还有额外奖励～")
                        .setCancelable(false)
                        .setPositiveButton("立即签到", (dialog, which) -> {
                            Log.d(TAG, "👆 用户点击立即签到");
                            dialog.dismiss();
                            checkinDialog = null;
                            
                            Intent profileIntent = new Intent(this, ProfilePage.class);
                            profileIntent.putExtra("open_checkin", true);
                            startActivity(profileIntent);
                        })
                        .setNegativeButton("今天不再提示", (dialog, which) -> {
                            Log.d(TAG, "👆 用户选择今天不再提示");
                            
                            sharedPreferences.edit()
                                    .putBoolean(KEY_CHECKIN_TODAY_SKIP, true)
                                    .putString("last_skip_date", getCurrentDateString())
                                    .apply();
                            
                            dialog.dismiss();
                            checkinDialog = null;
                        })
                        .setNeutralButton("以后都不再提示", (dialog, which) -> {
                            Log.d(TAG, "👆 用户选择以后都不再提示");
                            
                            sharedPreferences.edit()
                                    .putBoolean(KEY_CHECKIN_NEVER_REMIND, true)
                                    .putBoolean(KEY_CHECKIN_TODAY_SKIP, false)
                                    .apply();
                            
                            dialog.dismiss();
                            checkinDialog = null;
                        });
                
                checkinDialog = builder.create();
                checkinDialog.setCanceledOnTouchOutside(false);
                checkinDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "❌ 显示签到对话框失败", e);
            }
        });
    }
    
    /**
     * A version of the login reminder that neither finishes the activity nor goes to the main UI;
     * "later" only closes the dialog.
     */
    private void showLoginReminderDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
    
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("🔐 登录提醒")
                    .setMessage("您当前未登录，登录后可以享受更多功能并参与每日签到获取积分。")
                    .setCancelable(false)
                    .setPositiveButton("去登录", (dialog, which) -> {
                        Log.d(TAG, "👆 用户点击去登录");
                        dialog.dismiss();
                        Intent loginIntent = new Intent(this, ProfilePage.class);
                        loginIntent.putExtra("open_login", true);
                        startActivity(loginIntent);
                    })
                    .setNegativeButton("稍后", (dialog, which) -> {
                        Log.d(TAG, "👆 用户选择稍后登录");
                        dialog.dismiss();
                    });
            
            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }
    
    /**
     * Returns early when permission is already held or was already asked for. Only Android 13 and
     * up show a system prompt; older versions only record that the request happened.
     */
    private void requestNotificationPermission() {
        boolean permissionRequested = sharedPreferences.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false);
        
        if (NotificationUtils.hasNotificationPermission(this)) {
            Log.d(TAG, "✅ 已有通知权限");
            sharedPreferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).apply();
            return;
        }
        
        if (permissionRequested) {
            Log.d(TAG, "ℹ️ 已经请求过通知权限但被拒绝");
            return;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST_CODE);
        } else {
            sharedPreferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).apply();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Three request codes share this callback: 1001 from the launch, 1002 and 1003 from the
        // update flow.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == NOTIFICATION_REQUEST_CODE) {
            // An empty grantResults array, which happens when the request is interrupted, counts
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "✅ 用户授予通知权限");
                sharedPreferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true).apply();
            } else {
                Log.d(TAG, "❌ 用户拒绝通知权限");
                // Denial also turns the check-in reminder preference off, and it marks the request
                // as done so the launch never asks again.
                sharedPreferences.edit()
                        .putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, true)
                        .putBoolean(KEY_CHECKIN_REMINDER, false)
                        .apply();
            }
        } else if (requestCode == 1002) {
            // Restores the update arguments that startUpdate saved before asking, since the
            // permission result arrives in a separate callback.
            SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
            String downloadUrl = prefs.getString("download_url", "");
            String versionName = prefs.getString("version_name", "");
            boolean forceUpdate = prefs.getBoolean("force_update", false);
            boolean isBackground = prefs.getBoolean("is_background", false);
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "✅ 用户授予通知权限，继续更新");
                startUpdate(downloadUrl, versionName, forceUpdate, isBackground);
            } else {
                Log.d(TAG, "❌ 用户拒绝通知权限");
                // A forced update cannot go ahead without notifications, so the activity closes;
                // an optional one resumes the chain at the announcement.
                if (forceUpdate) {
                    Toast.makeText(this, "强制更新需要通知权限", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, "通知权限被拒绝，无法显示下载进度", Toast.LENGTH_LONG).show();
                    checkAnnouncement();
                }
            }
            // The stored arguments are cleared whatever the outcome, so a later result cannot
            // reuse them.
            prefs.edit().clear().apply();
        } else if (requestCode == 1003) {
            SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
            String downloadUrl = prefs.getString("download_url", "");
            String versionName = prefs.getString("version_name", "");
            boolean forceUpdate = prefs.getBoolean("force_update", false);
            boolean isBackground = prefs.getBoolean("is_background", false);
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "✅ 用户授予存储权限，继续更新");
                startUpdate(downloadUrl, versionName, forceUpdate, isBackground);
            } else {
                Log.d(TAG, "❌ 用户拒绝存储权限");
                Toast.makeText(this, "需要存储权限才能下载更新文件", Toast.LENGTH_LONG).show();
                // With storage denied, only an optional update resumes the chain at the
                // announcement. For a forced update nothing further is started, and the splash
                // stays up.
                if (!forceUpdate) checkAnnouncement();
            }
            prefs.edit().clear().apply();
        }
    }
    
    /**
     * 显示视频更新对话框
     */
    private void showVideoUpdateDialog(List<JSONObject> needUpdateVideos, 
                                      List<JSONObject> needDownloadVideos,
                                      List<JSONObject> needReplaceVideos,
                                      JSONObject remoteManifest,
                                      int manifestVersion) {
        Log.d(TAG, "📢 显示视频更新对话框");
        
        // 计算总大小
        long totalSizeMB = 0;
        // The dialog message depends on how many videos are missing and how many are outdated.
        int newCount = needDownloadVideos.size();
        int updateCount = needReplaceVideos.size();
        
        try {
            for (JSONObject video : needUpdateVideos) {
                // optLong falls back to 10 when size_mb is absent. Example: three videos with
                // size_mb 25, missing and 5 give a total of 40MB.
                totalSizeMB += video.optLong("size_mb", 10); // 默认10MB
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 构建提示消息
        String message;
        // This method is reached only with a non-empty update list, so at least one count is
        // positive; the last branch therefore covers only outdated videos. Example: 2 missing and
        // 0 outdated gives "新增 2个补丁".
        if (newCount > 0 && updateCount > 0) {
            message = "新增 " + newCount + "个补丁，更新 " + updateCount + " 个补丁";
        } else if (newCount > 0) {
            message = "新增 " + newCount + "个补丁";
        } else {
            message = "更新 " + updateCount + "个补丁";
        }
        
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_video_update, null);
        TextView tvMessage = dialogView.findViewById(R.id.tv_video_update_message);
        TextView tvSize = dialogView.findViewById(R.id.tv_video_update_size);
        TextView tvList = dialogView.findViewById(R.id.tv_video_update_list);
        
        tvMessage.setText(message);
        tvSize.setText("总大小: " + totalSizeMB + "MB");
        // The per-video list view is hidden, so the dialog shows only the summary line and the
        // total size.
        tvList.setVisibility(View.GONE);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("补丁更新")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    Log.d(TAG, "👆 用户点击【立即更新】");
                    dialog.dismiss();
                    // Passes the combined list, so missing and outdated videos are fetched in one
                    // sequence in manifest order.
                    startVideoDownloads(needUpdateVideos, remoteManifest, manifestVersion);
                })
                .setNegativeButton("稍后", (dialog, which) -> {
                    Log.d(TAG, "👆 用户点击【稍后】");
                    dialog.dismiss();
                    // No versions are recorded, so the same videos are offered again on the next
                    // launch.
                    afterAllChecks();
                });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * 开始下载视频（逐个下载）
     */
    private void startVideoDownloads(List<JSONObject> needUpdateVideos, 
                                    JSONObject remoteManifest, 
                                    int manifestVersion) {
        Log.d(TAG, "⬇️ 开始下载任务，共 " + needUpdateVideos.size() + " 个视频");
        
        // 显示进度对话框
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_video_progress, null);
        TextView tvFileName = dialogView.findViewById(R.id.tv_video_filename);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        TextView tvProgressPercent = dialogView.findViewById(R.id.tv_progress_percent);
        TextView tvProgressSize = dialogView.findViewById(R.id.tv_progress_size);
        TextView tvVideoProgress = dialogView.findViewById(R.id.tv_video_progress);
        
        // Not cancelable; downloadNextVideo dismisses it only after the last index has been
        // handled.
        AlertDialog progressDialog = new AlertDialog.Builder(this)
                .setTitle("正在缓存补丁")
                .setView(dialogView)
                .setCancelable(false)
                .create();
        progressDialog.show();
        
        // 确保视频目录存在
        File videoDir = new File(getExternalFilesDir(null), "videos");
        // The directory must exist before FileOutputStream opens the .tmp files inside it; mkdirs
        // creates any missing parents too.
        if (!videoDir.exists()) {
            videoDir.mkdirs();
            Log.d(TAG, "📁 创建视频目录: " + videoDir.getPath());
        }
        
        // 逐个下载
        downloadNextVideo(needUpdateVideos, 0, progressDialog, tvFileName, progressBar, 
                         tvProgressPercent, tvProgressSize, tvVideoProgress, 
                         remoteManifest, manifestVersion);
    }
    
    /**
     * Downloads run strictly one after another. Each call starts one DownloadTask, and its
     * onSuccess or onFailure calls this method again with index + 1 on the main thread. Example
     * with three videos: indices 0, 1 and 2 download, then index 3 dismisses the dialog, shows a
     * toast and runs afterAllChecks.
     */
    private void downloadNextVideo(List<JSONObject> videos, int index, 
                                   AlertDialog progressDialog, TextView tvFileName,
                                   ProgressBar progressBar, TextView tvProgressPercent,
                                   TextView tvProgressSize, TextView tvVideoProgress,
                                   JSONObject remoteManifest, int manifestVersion) {
        
        // The end condition also covers an empty list, which would close the dialog at once.
        if (index >= videos.size()) {
            // 全部下载完成
            Log.d(TAG, "✅ 所有视频下载完成");
            progressDialog.dismiss();
            Toast.makeText(this, "补丁缓存完成", Toast.LENGTH_SHORT).show();
            afterAllChecks();
            return;
        }
        
        try {
            JSONObject video = videos.get(index);
            String videoId = video.getString("id");
            int videoVersion = video.getInt("version");
            String videoUrl = video.getString("url");
            String videoTitle = video.getString("title");
            // The manifest size is only an estimate for the progress display until the server's
            // Content-Length arrives.
            long videoSizeMB = video.optLong("size_mb", 10); // 默认10MB
            
            // 更新进度文字
            String progressText = (index + 1) + "/" + videos.size() + " 已完成";
            // Shows the position of the video being fetched, e.g. "2/3 已完成" while the second of
            // three downloads.
            tvVideoProgress.setText(progressText);
            
            Log.d(TAG, "⬇️ 正在下载 [" + (index + 1) + "/" + videos.size() + "] " + videoTitle);
            
            // 删除旧文件
            File oldFile = resolveVideoFile(videoId);
            // The IOException is caught below, which skips this video and moves on to the next
            // one.
            if (oldFile == null) {
                throw new IOException("视频ID无效: " + videoId);
            }
            // 下载新文件到临时文件，成功后才替换旧文件
            String savePath = oldFile.getPath() + ".tmp";
            Log.d(TAG, "💾 保存路径: " + savePath);
            Log.d(TAG, "🔗 下载地址: " + videoUrl);
            
            // Data goes to a ".tmp" file next to the final one, so the existing video stays intact
            // unless this download succeeds.
            new DownloadTask(videoUrl, savePath, videoTitle, videoSizeMB, new DownloadCallback() {
                @Override
                public void onProgress(int progress, long downloadedKB, long totalKB) {
                    // Called on the main thread through onProgressUpdate, so the views can be
                    // updated directly.
                    progressBar.setProgress(progress);
                    tvProgressPercent.setText(progress + "%");
                    
                    // 显示 MB 大小
                    String downloadedMB = String.format("%.1f", downloadedKB / 1024.0);
                    // Sizes arrive in KB and are shown in MB with one decimal; for example 5120 KB
                    // becomes "5.0".
                    String totalMB = String.format("%.1f", totalKB / 1024.0);
                    tvProgressSize.setText(downloadedMB + "MB/" + totalMB + "MB");
                    
                    Log.d(TAG, "📊 " + videoTitle + " 下载进度: " + progress + "% (" + downloadedMB + "MB/" + totalMB + "MB)");
                }

                
                @Override
                public void onSuccess() {
                    // The old file is deleted first, then the temp file is renamed to the final
                    // name.
                    if (oldFile.exists()) {
                        oldFile.delete();
                        Log.d(TAG, "🗑️ 删除旧文件: " + oldFile.getPath());
                    }
                    new File(savePath).renameTo(oldFile);
                    // 更新版本记录
                    SharedPreferences sp = getSharedPreferences("video_versions", MODE_PRIVATE);
                    // The video's version is recorded only after the rename, so a failed download
                    // leaves the old version in place and the video is offered again next launch.
                    sp.edit()
                        .putInt(videoId, videoVersion)
                        .putInt("manifest_version", manifestVersion)
                        .apply();
                    
                    Log.d(TAG, "✅ 下载成功: " + videoTitle);
                    Log.d(TAG, "   - 保存路径: " + oldFile.getPath());
                    Log.d(TAG, "   - 文件大小: " + oldFile.length() + " 字节");
                    
                    // 继续下载下一个
                    downloadNextVideo(videos, index + 1, progressDialog, tvFileName, 
                                    progressBar, tvProgressPercent, tvProgressSize, 
                                    tvVideoProgress, remoteManifest, manifestVersion);
                }
                
                @Override
                public void onFailure(String error) {
                    Log.e(TAG, "❌ 下载失败: " + videoTitle + ", 错误: " + error);
                    // The partial temp file is removed, and no version is stored for this video.
                    new File(savePath).delete();
                    Toast.makeText(MainActivity.this, videoTitle + " 下载失败，已跳过", Toast.LENGTH_SHORT).show();
                    
                    // 失败也继续下载下一个
                    downloadNextVideo(videos, index + 1, progressDialog, tvFileName, 
                                    progressBar, tvProgressPercent, tvProgressSize, 
                                    tvVideoProgress, remoteManifest, manifestVersion);
                }
                
                @Override
                public void onStart(String fileName) {
                    // onPreExecute calls this on the main thread before any bytes are read,
                    // resetting the views left over from the previous video.
                    tvFileName.setText("正在下载: " + fileName);
                    progressBar.setProgress(0);
                    tvProgressPercent.setText("0%");
                    // Until the first progress update the total shown is the manifest estimate,
                    // e.g. "0.0MB/10.0MB" when size_mb is absent.
                    tvProgressSize.setText("0.0MB/" + String.format("%.1fMB", (float) videoSizeMB));
                }
            }).execute();
            
        } catch (Exception e) {
            // A missing JSON key or an invalid id lands here, and the queue moves on to the next
            // index without starting a task.
            Log.e(TAG, "❌ 下载异常", e);
            // 出错也继续下载下一个
            downloadNextVideo(videos, index + 1, progressDialog, tvFileName, 
                            progressBar, tvProgressPercent, tvProgressSize, 
                            tvVideoProgress, remoteManifest, manifestVersion);
        }
    }
    
    /**
     * 获取视频文件，文件必须位于视频目录内，否则返回null
     */
    private File resolveVideoFile(String videoId) throws IOException {
        // getExternalFilesDir(null) is the app-specific external directory, so every video lives
        // under its "videos" folder.
        File videoDir = new File(getExternalFilesDir(null), "videos");
        File videoFile = new File(videoDir, videoId + ".mp4");
        // Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling
        // folder such as "videos2" from passing the prefix test, so only files strictly inside the
        // directory are returned.
        String dirPath = videoDir.getCanonicalPath() + File.separator;
        if (!videoFile.getCanonicalPath().startsWith(dirPath)) {
            return null;
        }
        return videoFile;
    }
    
    /**
     * 下载回调
     */
    private interface DownloadCallback {
        /**
         * All four calls arrive on the main thread: onStart once, onProgress zero or more times,
         * then either onSuccess or onFailure once.
         */
        void onStart(String fileName);
        /**
         * progress is a percentage, and both sizes are in KB.
         */
        void onProgress(int progress, long downloadedKB, long totalKB);
        void onSuccess();
        void onFailure(String error);
    }
    
    /**
     * A one-shot AsyncTask that streams one URL into one file and reports through the
     * DownloadCallback; a new instance is needed for each video.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private String url;
        private String savePath;
        private DownloadCallback callback;
        private String videoTitle;
        /**
         * Starts as the manifest estimate and is replaced by the server's Content-Length when that
         * is positive.
         */
        private long totalSize; // 总大小（字节）
        
        public DownloadTask(String url, String savePath, String videoTitle, long videoSizeMB, DownloadCallback callback) {
            this.url = url;
            this.savePath = savePath;
            this.videoTitle = videoTitle;
            // Multiplication happens in long arithmetic; for example 10 MB becomes 10485760 bytes.
            this.totalSize = videoSizeMB * 1024 * 1024; // MB转字节
            this.callback = callback;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callback.onStart(videoTitle);
        }
        
        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            
            try {
                URL downloadUrl = new URL(url);
                connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setRequestMethod("GET");
                // The connect and read timeouts are 15 seconds each; the read timeout applies to
                // each blocking read, not to the whole download.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "📡 " + videoTitle + " 响应码: " + responseCode);
                
                // 获取真实文件大小（优先使用HTTP头）
                long realSize = 0;
                // getContentLengthLong needs API 24. On older devices, or when the header is
                // absent and the call returns -1, the manifest estimate stays in use.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    realSize = connection.getContentLengthLong();
                }
                if (realSize > 0) {
                    totalSize = realSize;
                    Log.d(TAG, "📏 " + videoTitle + " 真实大小: " + totalSize + " 字节");
                }
                
                // Only HTTP 200 writes a file; any other code returns false without creating the
                // temp file.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                    output = new FileOutputStream(savePath);
                    
                    byte[] buffer = new byte[8192]; // 8KB缓冲区
                    long totalDownloaded = 0;
                    int bytesRead;
                    long lastUpdateTime = System.currentTimeMillis();
                    
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        totalDownloaded += bytesRead;
                        
                        // 限流：每200毫秒更新一次进度（避免UI卡顿）
                        long currentTime = System.currentTimeMillis();
                        // Percentages are computed before and after this chunk. Example: with a
                        // total of 10485760 bytes, reaching 1048576 bytes gives 10.
                        int currentProgress = (int) ((totalDownloaded * 100) / totalSize);
                        int lastProgress = (int) (((totalDownloaded - bytesRead) * 100) / totalSize);
                        
                        // An update is published only when the whole percent has risen and more
                        // than 200 ms have passed since the last one, which limits UI work on fast
                        // connections.
                        if (currentProgress > lastProgress && currentTime - lastUpdateTime > 200) {
                            // 传递字节大小（转换为KB用于显示）
                            publishProgress(currentProgress, (int) (totalDownloaded / 1024), (int) (totalSize / 1024));
                            lastUpdateTime = currentTime;
                        }
                    }
                    
                    // 最后更新一次确保100%
                    publishProgress(100, (int) (totalSize / 1024), (int) (totalSize / 1024));
                    
                    // Reached only at end of stream; the forced update just before this reports
                    // 100% and the full size even if the throttle suppressed the last step.
                    return true;
                }
                
                // A non-200 response is reported as a failure through onPostExecute.
                return false;
                
            } catch (Exception e) {
                Log.e(TAG, "❌ " + videoTitle + " 下载异常", e);
                return false;
            } finally {
                // The streams are closed in the finally block whether the download succeeded,
                // failed or threw.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Progress is always published as three values; the length check guards the array
            // indexing.
            if (progress.length >= 3) {
                callback.onProgress(progress[0], progress[1], progress[2]);
            }
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            // doInBackground returns only true or false, so unboxing here cannot meet a null.
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure("下载失败");
            }
        }
    }
    
    private void showAnnouncementDialog(String title, String content) {
        Log.d(TAG, "📢 显示公告: " + title);
        
        // If the activity is closing, the chain skips the dialog and goes on to the video check.
        if (isFinishing() || isDestroyed()) {
            checkVideoUpdates();
            return;
        }
        
        runOnUiThread(() -> {
            try {
                // Closes any earlier announcement before a new one replaces the reference.
                if (announcementDialog != null && announcementDialog.isShowing()) {
                    announcementDialog.dismiss();
                }
                
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_announcement, null);
                TextView tvContent = dialogView.findViewById(R.id.tv_announcement_content);
                // The content is set as plain text, so any markup in the JSON is shown literally.
                tvContent.setText(content);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title)
                        .setView(dialogView)
                        .setPositiveButton("我知道了", (dialog, which) -> {
                            Log.d(TAG, "👆 用户关闭公告");
                            dialog.dismiss();
                            announcementDialog = null;
                            // The dialog is not cancelable, so this button is the only way the
                            // chain continues past an announcement.
                            checkVideoUpdates();
                        })
                        .setCancelable(false);
                
                announcementDialog = builder.create();
                announcementDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "❌ 显示公告失败", e);
                checkVideoUpdates();
            }
        });
    }

    private void showUpdateDialog(boolean forceUpdate, int versionCode, String versionName, String downloadUrl, String changelog) {
        Log.d(TAG, "📢 显示APP更新对话框, 版本: " + versionName);
        
        // If the activity is closing, no dialog is shown and the chain moves on as if the update
        // were declined.
        if (isFinishing() || isDestroyed()) {
            checkAnnouncement();
            return;
        }
        
        runOnUiThread(() -> {
            try {
                if (updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }
                
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_update, null);
                
                TextView tvChangelog = dialogView.findViewById(R.id.tv_changelog);
                CheckBox cbSkipVersion = dialogView.findViewById(R.id.cb_skip_version);
                RadioGroup rgUpdateMode = dialogView.findViewById(R.id.rg_update_mode);
                RadioButton rbForeground = dialogView.findViewById(R.id.rb_foreground);
                RadioButton rbBackground = dialogView.findViewById(R.id.rb_background);
                
                String currentVersion = getLocalVersionName();
                // Shows the installed and offered version names above the remote changelog.
                String changelogText = "当前版本: " + currentVersion + "\n" +
                        "新版本: " + versionName + "\n\n" +
                        "更新内容:\n" + changelog;
                tvChangelog.setText(changelogText);
                
                // A forced update hides both the skip checkbox and the mode chooser, so it can
                // only run as a foreground update.
                if (forceUpdate) {
                    cbSkipVersion.setVisibility(View.GONE);
                    rgUpdateMode.setVisibility(View.GONE);
                }
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("发现新版本 " + versionName)
                        .setView(dialogView)
                        .setCancelable(!forceUpdate);
                
                // Only optional updates get the skip and later buttons; a forced dialog offers
                // nothing but update now.
                if (!forceUpdate) {
                    builder.setNegativeButton("跳过此版本", (dialog, which) -> {
                        // The version is written to the skip file only when the box is ticked; an
                        // unticked box makes this behave like "later".
                        if (cbSkipVersion.isChecked()) {
                            saveSkippedVersion(versionCode);
                            Log.d(TAG, "⏭️ 用户跳过版本: " + versionCode);
                        }
                        dialog.dismiss();
                        updateDialog = null;
                        checkAnnouncement();
                    });
                    
                    builder.setNeutralButton("稍后再说", (dialog, which) -> {
                        Log.d(TAG, "⏳ 用户稍后更新");
                        dialog.dismiss();
                        updateDialog = null;
                        checkAnnouncement();
                    });
                }
                
                builder.setPositiveButton("立即更新", (dialog, which) -> {
                    // A hidden group means foreground. A visible group with nothing checked
                    // returns -1, which also resolves to foreground.
                    int selectedId = rgUpdateMode.getVisibility() == View.VISIBLE ? 
                            rgUpdateMode.getCheckedRadioButtonId() : R.id.rb_foreground;
                    boolean isBackground = selectedId == R.id.rb_background;
                    
                    Log.d(TAG, "⬇️ 用户立即更新，模式: " + (isBackground ? "后台" : "前台") + ", URL: " + downloadUrl);
                    dialog.dismiss();
                    updateDialog = null;
                    startUpdate(downloadUrl, versionName, forceUpdate, isBackground);
                });
                
                updateDialog = builder.create();
                updateDialog.setCanceledOnTouchOutside(false);
                // The cancel listener fires when back closes an optional update, which keeps the
                // chain moving; the button handlers dismiss rather than cancel, so they do not
                // trigger it a second time.
                updateDialog.setOnCancelListener(dialog -> checkAnnouncement());
                
                if (forceUpdate) {
                    updateDialog.setCancelable(false);
                }
                
                updateDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "❌ 显示更新对话框失败", e);
                checkAnnouncement();
            }
        });
    }
    
    /**
     * Checks permissions in order: storage on devices below Android 10 using code 1003, then
     * notifications on Android 13 and up using code 1002. While a request is pending, the
     * arguments are kept in "update_prefs" so that onRequestPermissionsResult can call this method
     * again with them.
     */
    private void startUpdate(String downloadUrl, String versionName, boolean forceUpdate, boolean isBackground) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                // apply() updates the in-memory values at once, so they are readable by the time
                // the permission result arrives.
                SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
                prefs.edit()
                    .putString("download_url", downloadUrl)
                    .putString("version_name", versionName)
                    .putBoolean("force_update", forceUpdate)
                    .putBoolean("is_background", isBackground)
                    .apply();
                Toast.makeText(this, "需要存储权限才能下载更新", Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
                SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
                prefs.edit()
                    .putString("download_url", downloadUrl)
                    .putString("version_name", versionName)
                    .putBoolean("force_update", forceUpdate)
                    .putBoolean("is_background", isBackground)
                    .apply();
                return;
            }
        }
        
        // The download itself happens in UpdateDownloadService; this activity only passes it the
        // four values.
        Intent updateServiceIntent = new Intent(this, UpdateDownloadService.class);
        updateServiceIntent.putExtra("download_url", downloadUrl);
        updateServiceIntent.putExtra("version_name", versionName);
        updateServiceIntent.putExtra("force_update", forceUpdate);
        updateServiceIntent.putExtra("is_background", isBackground);
        
        // Android 8 and later require startForegroundService for a service started this way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(updateServiceIntent);
        } else {
            startService(updateServiceIntent);
        }
        
        // Background mode only shows a toast, while foreground mode opens UpdateProgressActivity
        // to show progress.
        if (isBackground) {
            Toast.makeText(this, "开始在后台下载更新...", Toast.LENGTH_SHORT).show();
        } else {
            Intent progressIntent = new Intent(this, UpdateProgressActivity.class);
            progressIntent.putExtra("version_name", versionName);
            progressIntent.putExtra("force_update", forceUpdate);
            progressIntent.putExtra("is_background", false);
            startActivity(progressIntent);
        }
        
        // A forced foreground update closes this activity and leaves the progress screen in front.
        // An optional update resumes the chain at the announcement while the download continues.
        if (forceUpdate && !isBackground) {
            finish();
        } else if (!forceUpdate) {
            checkAnnouncement();
        }
    }

    /**
     * Follows the same permission steps as startUpdate, but checks storage only on API 23 to 28
     * and always starts in background mode. Its stored preferences have no is_background entry, so
     * a result delivered through onRequestPermissionsResult reads false and resumes as a
     * foreground startUpdate.
     */
    private void startBackgroundUpdate(String downloadUrl, String versionName, boolean forceUpdate) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
                prefs.edit()
                    .putString("download_url", downloadUrl)
                    .putString("version_name", versionName)
                    .putBoolean("force_update", forceUpdate)
                    .apply();
                Toast.makeText(this, "需要存储权限才能下载更新", Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
                SharedPreferences prefs = getSharedPreferences("update_prefs", Context.MODE_PRIVATE);
                prefs.edit()
                    .putString("download_url", downloadUrl)
                    .putString("version_name", versionName)
                    .putBoolean("force_update", forceUpdate)
                    .apply();
                return;
            }
        }
        
        Intent updateServiceIntent = new Intent(this, UpdateDownloadService.class);
        updateServiceIntent.putExtra("download_url", downloadUrl);
        updateServiceIntent.putExtra("version_name", versionName);
        updateServiceIntent.putExtra("force_update", forceUpdate);
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(updateServiceIntent);
        } else {
            startService(updateServiceIntent);
        }
        Toast.makeText(this, "开始后台下载更新...", Toast.LENGTH_SHORT).show();
        
        if (forceUpdate) {
            finish();
        }
    }
    
    /**
     * Replaces the splash with the main layout and wires the three navigation items, then
     * immediately opens HomePage. This activity is not finished, so it stays beneath HomePage in
     * the back stack.
     */
    private void goToMainUI() {
        Log.d(TAG, "🏠 进入主界面 - 开始");
        
        setContentView(R.layout.activity_main);

        LinearLayout homeNav = findViewById(R.id.homeNav);
        LinearLayout toolsNav = findViewById(R.id.toolsNav);
        LinearLayout profileNav = findViewById(R.id.profileNav);

        // Each navigation item is null-checked, so a layout lacking one of these ids still loads.
        if (homeNav != null) {
            homeNav.setOnClickListener(v -> {
                Intent intent = new Intent(MainActivity.this, HomePage.class);
                startActivity(intent);
            });
            Log.d(TAG, "🏠 homeNav 设置完成");
        }

        if (toolsNav != null) {
            toolsNav.setOnClickListener(v -> {
                Intent intent = new Intent(MainActivity.this, ToolsPage.class);
                startActivity(intent);
            });
            Log.d(TAG, "🛠️ toolsNav 设置完成");
        }

        if (profileNav != null) {
            profileNav.setOnClickListener(v -> {
                Intent intent = new Intent(MainActivity.this, ProfilePage.class);
                startActivity(intent);
            });
            Log.d(TAG, "👤 profileNav 设置完成");
        }
        
        Intent intent = new Intent(MainActivity.this, HomePage.class);
        startActivity(intent);
        Log.d(TAG, "🏠 已跳转到 HomePage");
        Log.d(TAG, "🏠 进入主界面 - 结束");
    }
    
    /**
     * Matches each trimmed line against the decimal version code. A missing file or any read error
     * yields false, so the update is offered.
     */
    private boolean isVersionSkipped(int versionCode) {
        try {
            File skipFile = new File(getFilesDir(), SKIP_VERSIONS_FILE);
            if (!skipFile.exists()) {
                Log.d(TAG, "📄 跳过版本文件不存在");
                return false;
            }
            
            BufferedReader reader = new BufferedReader(new FileReader(skipFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equals(String.valueOf(versionCode))) {
                    reader.close();
                    return true;
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Reads the existing lines into a set, adds the new code and rewrites the file, so repeated
     * skips of one version collapse into one line. HashSet iteration decides the line order, and
     * errors are only printed.
     */
    private void saveSkippedVersion(int versionCode) {
        try {
            File skipFile = new File(getFilesDir(), SKIP_VERSIONS_FILE);
            Set<String> skippedVersions = new HashSet<>();
            
            if (skipFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(skipFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    skippedVersions.add(line.trim());
                }
                reader.close();
            }
            
            skippedVersions.add(String.valueOf(versionCode));
            
            FileWriter writer = new FileWriter(skipFile, false);
            for (String version : skippedVersions) {
                writer.write(version + "\n");
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Falls back to "1.0.0" when the package lookup fails; the result is used only for the
     * changelog text.
     */
    private String getLocalVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }
    
    /**
     * Base class for the launch checks: subclasses supply only onPostExecute, which receives the
     * response body, or null for a non-200 response or any exception. Example: a 404 logs the
     * error body and delivers null, which each check treats as "continue".
     */
    private abstract class NetworkTask extends AsyncTask<Void, Void, String> {
        private String configFileName;
        
        public NetworkTask(String configFileName) {
            this.configFileName = configFileName;
        }
        
        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            
            try {
                URL url = new URL(BASE_URL + configFileName);
                Log.d(TAG, "🌐 请求URL: " + url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Eight seconds each to connect and per read, shorter than the video downloads, so
                // a failing config server delays each launch step by at most roughly that much per
                // stage.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "📡 " + configFileName + " 响应码: " + responseCode);
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body arrives joined into one
                    // string; JSON parsing is unaffected.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String result = response.toString();
                    Log.d(TAG, "📦 " + configFileName + " 返回数据: " + result);
                    return result;
                } else {
                    Log.e(TAG, "❌ " + configFileName + " 请求失败，响应码: " + responseCode);
                    try {
                        // The error body is only logged, and the method still returns null below.
                        InputStream errorStream = connection.getErrorStream();
                        if (errorStream != null) {
                            reader = new BufferedReader(new InputStreamReader(errorStream));
                            StringBuilder errorResponse = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                errorResponse.append(line);
                            }
                            Log.e(TAG, "❌ " + configFileName + " 错误信息: " + errorResponse);
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 网络请求失败: " + configFileName, e);
            } finally {
                try {
                    if (reader != null) reader.close();
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Reached after any non-200 response or exception, which gives the caller its null.
            return null;
        }
    }
}
