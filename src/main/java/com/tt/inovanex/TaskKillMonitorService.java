/*
 * Companion service that PlayerService starts in onCreate and stops in onDestroy. It cannot be
 * bound, and its one reaction is onTaskRemoved, which Android calls when the user removes the
 * app's task from the recent-apps list.
 */
package com.tt.inovanex;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class TaskKillMonitorService extends Service {
    public TaskKillMonitorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("appdebug", "task removed");

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        super.onTaskRemoved(rootIntent);
    }
}
