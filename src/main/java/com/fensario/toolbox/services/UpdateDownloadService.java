/*
 * Reads the address, version and mode flags from the start intent and enters the foreground before
 * any other work. It then deletes an earlier file of the same version and enqueues the new
 * download. The service stops itself whether enqueueing worked or failed.
 */
package com.fensario.toolbox.services;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fensario.toolbox.R;

import java.io.File;

/**
 * 前台服务：把新版本安装包交给 DownloadManager 下载，并把下载ID存入 download_prefs
 * （UpdateProgressActivity 据此查询进度）
 */
public class UpdateDownloadService extends Service {
    private static final String TAG = "UpdateDownloadService";
    private static final String CHANNEL_ID = "update_channel";
    private static final int NOTIFICATION_ID = 2003;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every extra tolerates a null intent, and both flags default to false.
        String downloadUrl = intent != null ? intent.getStringExtra("download_url") : null;
        String versionName = intent != null ? intent.getStringExtra("version_name") : null;
        boolean forceUpdate = intent != null && intent.getBooleanExtra("force_update", false);
        boolean isBackground = intent != null && intent.getBooleanExtra("is_background", false);

        // Called first because a service started in the foreground must promptly call
        // startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(versionName));
        Log.d(TAG, "⬇️ 开始下载更新 " + versionName + (forceUpdate ? "（强制）" : "") + (isBackground ? "，后台模式" : "") + ": " + downloadUrl);

        try {
            // The file name depends only on the version, so downloading the same version again
            // first removes the earlier file at that path.
            String fileName = "update_" + versionName + ".apk";
            File oldFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            if (oldFile.exists()) {
                oldFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle(getString(R.string.app_name) + " " + versionName);
            request.setDescription(isBackground ? "后台下载中，完成后点击通知安装" : "正在下载新版本");
            request.setMimeType("application/vnd.android.package-archive");
            // The system's download notification stays visible while it runs and after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloadManager.enqueue(request);
            // commit writes synchronously, so the id is stored before the service stops.
            getSharedPreferences("download_prefs", MODE_PRIVATE).edit()
                    .putLong("download_id", downloadId)
                    .commit();
            Log.d(TAG, "✅ 已加入下载队列, ID: " + downloadId);
        } catch (Exception e) {
            // Any failure, such as an address that cannot be parsed, is logged and shown as a
            // toast, and no id is stored then.
            Log.e(TAG, "❌ 创建下载任务失败", e);
            Toast.makeText(this, "下载更新失败", Toast.LENGTH_LONG).show();
        }

        // 下载由 DownloadManager 完成，服务到此结束（前台通知随服务一起移除）
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String versionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在准备下载新版本 " + versionName)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
