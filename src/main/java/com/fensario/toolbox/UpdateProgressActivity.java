/*
 * Shows the progress of an update download run by the system DownloadManager, using a download id
 * read from the download_prefs preferences. A background thread polls that download once a second
 * and posts each status to updateUI on the main thread. A registered receiver meanwhile waits for
 * the completion broadcast and offers to install the APK. Polling stops on success, failure or
 * interruption, or once onDestroy sets isDestroyed. Cancelling removes the download, and for a
 * forced update the whole task is closed after the user confirms.
 */
package com.fensario.toolbox;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateProgressActivity extends AppCompatActivity {
    private ProgressBar progressBar;
    private TextView tvProgressPercent;
    private TextView tvProgressSize;
    private TextView tvSpeed;  // 速度显示
    private TextView tvStatus;
    private Button btnBackground;
    private Button btnCancel;
    
    /**
     * -1 means no download is known: the poll loop then never runs, and cancelling removes
     * nothing.
     */
    private long downloadId = -1;
    private String versionName;
    private boolean forceUpdate;
    private DownloadManager downloadManager;
    /**
     * Carries poll results from the worker thread to the main thread, where views may be changed.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadProgressReceiver progressReceiver;
    /**
     * volatile so that the worker thread sees the write made in onDestroy and ends its loop.
     */
    private volatile boolean isDestroyed = false;
    
    private static final String TAG = "UpdateProgressActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_progress);
        
        versionName = getIntent().getStringExtra("version_name");
        // Defaults to false, so cancel just closes this screen unless the caller sets the extra.
        forceUpdate = getIntent().getBooleanExtra("force_update", false);
        
        progressBar = findViewById(R.id.progress_bar);
        tvProgressPercent = findViewById(R.id.tv_progress_percent);
        tvProgressSize = findViewById(R.id.tv_progress_size);
        tvSpeed = findViewById(R.id.tv_speed);
        tvStatus = findViewById(R.id.tv_status);
        btnBackground = findViewById(R.id.btn_background);
        btnCancel = findViewById(R.id.btn_cancel);
        
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        
        SharedPreferences prefs = getSharedPreferences("download_prefs", MODE_PRIVATE);
        // Id of a download started elsewhere and stored under download_id; -1 if nothing was
        // saved.
        downloadId = prefs.getLong("download_id", -1);
        
        // Registered before polling starts, so completion broadcasts that arrive while this screen
        // exists are received.
        registerProgressReceiver();
        
        btnBackground.setOnClickListener(v -> moveToBackground());
        btnCancel.setOnClickListener(v -> cancelDownload());
        
        startProgressQuery();
        setTitle("正在下载更新 " + versionName);
    }
    
    private void registerProgressReceiver() {
        progressReceiver = new DownloadProgressReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // From API 33 registerReceiver takes an export flag. The receiver is exported because the
        // broadcasts come from the DownloadManager, outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(progressReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(progressReceiver, filter);
        }
    }
    
    private void startProgressQuery() {
        new Thread(() -> {
            while (!isDestroyed && downloadId != -1) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                
                Cursor cursor = null;
                try {
                    cursor = downloadManager.query(query);
                    // If the id matches no download, for example after it was removed, the cursor
                    // is empty and nothing is posted; the loop keeps polling until the activity is
                    // destroyed.
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int downloadedBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        
                        // 获取下载速度（Android 7.0+）
                        long downloadSpeed = 0;  // 默认为0
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // 直接按列名查询，该列可能不存在
                                int speedColumnIndex = cursor.getColumnIndex("current_speed");
                                if (speedColumnIndex != -1) {
                                    downloadSpeed = cursor.getLong(speedColumnIndex);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "获取下载速度失败", e);
                            }
                        }

                        final long finalSpeed = downloadSpeed;  // 创建final变量
                        
                        // The posted lambda captures this iteration's values, so each update shows
                        // that second's figures.
                        mainHandler.post(() -> {
                            updateUI(status, downloadedBytes, totalBytes, finalSpeed);
                        });
                        
                        // Success and failure end polling after their final update is posted; any
                        // other state continues after the one-second sleep.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "查询下载进度失败", e);
                } finally {
                    // Closed on every iteration, including after an exception.
                    if (cursor != null) cursor.close();
                }
                
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }).start();
    }
    
    private void updateUI(int status, int downloadedBytes, int totalBytes, long downloadSpeed) {
        switch (status) {
            case DownloadManager.STATUS_RUNNING:
                tvStatus.setText("正在下载...");
                // COLUMN_TOTAL_SIZE_BYTES is -1 until the size is known; until then only the
                // status text changes.
                if (totalBytes > 0) {
                    // 100L makes the product a long, so downloads over about 21 MB do not overflow
                    // int. For example, 5,242,880 of 20,971,520 bytes gives 25 and shows 5.00MB /
                    // 20.00MB.
                    int progress = (int) ((downloadedBytes * 100L) / totalBytes);
                    progressBar.setProgress(progress);
                    tvProgressPercent.setText(progress + "%");
                    
                    String downloadedMB = String.format("%.2f", downloadedBytes / 1024.0 / 1024.0);
                    String totalMB = String.format("%.2f", totalBytes / 1024.0 / 1024.0);
                    tvProgressSize.setText(downloadedMB + "MB / " + totalMB + "MB");
                    
                    // 显示下载速度
                    if (downloadSpeed > 0) {
                        String speedMB = String.format("%.2f", downloadSpeed / 1024.0 / 1024.0);
                        tvSpeed.setText(speedMB + "MB/s");
                    } else {
                        tvSpeed.setText("--");
                    }
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                tvStatus.setText("下载暂停");
                tvSpeed.setText("--");
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                tvStatus.setText("下载完成");
                tvSpeed.setText("--");
                // Once the download finishes, the background button is disabled and the cancel
                // button becomes a close button that only finishes this screen.
                btnBackground.setEnabled(false);
                btnCancel.setText("关闭");
                btnCancel.setOnClickListener(v -> finish());
                break;
            case DownloadManager.STATUS_FAILED:
                tvStatus.setText("下载失败");
                tvSpeed.setText("--");
                // On failure only the label changes; the button still runs cancelDownload, which
                // removes the download before closing.
                btnBackground.setEnabled(false);
                btnCancel.setText("关闭");
                break;
            case DownloadManager.STATUS_PENDING:
                tvStatus.setText("等待下载...");
                tvSpeed.setText("--");
                break;
        }
    }
    
    private void moveToBackground() {
        Toast.makeText(this, "已切换到后台下载", Toast.LENGTH_SHORT).show();
        // Only this screen closes; the download carries on in the DownloadManager, which runs
        // outside the activity.
        finish();
    }
    
    private void cancelDownload() {
        // After removal, later polls find no row for this id.
        if (downloadId != -1) downloadManager.remove(downloadId);
        // For a forced update, confirming the dialog closes every activity in this task through
        // finishAffinity, not just this screen.
        if (forceUpdate) {
            new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("此版本为强制更新，取消后将退出应用")
                .setPositiveButton("确定", (dialog, which) -> finishAffinity())
                .show();
        } else {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The poll loop sees this flag at its next check, at most about one second later.
        isDestroyed = true;
        if (progressReceiver != null) {
            // Exceptions from unregistering are printed and ignored, so teardown continues.
            try { unregisterReceiver(progressReceiver); } catch (Exception e) { e.printStackTrace(); }
        }
    }
    
    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only completion broadcasts for this download id are handled; notification clicks
            // pass the filter but are ignored here.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        // The status is checked again because the completion broadcast is also
                        // sent for failed downloads. Only success offers the install dialog, and
                        // that dialog cannot be dismissed without choosing a button.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String fileUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                            new AlertDialog.Builder(UpdateProgressActivity.this).setTitle("下载完成")
                                .setMessage("新版本已下载完成，是否现在安装？")
                                .setPositiveButton("立即安装", (dialog, which) -> installApk(Uri.parse(fileUri)))
                                .setNegativeButton("稍后", (dialog, which) -> finish())
                                .setCancelable(false).show();
                        }
                    }
                    cursor.close();
                }
            }
        }
        
        private void installApk(Uri apkUri) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String path = apkUri.getPath();
                if (path != null && path.startsWith("file://")) path = path.substring(7);
                File file = new File(path != null ? path : apkUri.getPath());
                // From API 24 a file URI cannot be passed to another app, so the file is wrapped
                // in a content URI from this app's FileProvider. Its authority is the package name
                // plus .fileprovider and must match the provider declared in the manifest.
                Uri uri = FileProvider.getUriForFile(UpdateProgressActivity.this, 
                    getPackageName() + ".fileprovider", file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }
            startActivity(intent);
            // This screen closes once the installer has been started.
            finish();
        }
    }
}
