package com.fendalia.templog.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyRestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MyRestartServiceReceiver", "Service Restarted");
        Intent serviceIntent = new Intent(context, TemplogNotificationService.class);
        // From the background (Android 8+) only a foreground start is allowed; the service calls startForeground
        context.startForegroundService(serviceIntent);
    }
}
