package com.fensario.toolbox.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdateDownloadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
