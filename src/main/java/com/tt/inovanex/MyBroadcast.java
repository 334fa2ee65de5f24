/*
 * Turns notification button intents into in-app local broadcasts. Play/pause becomes "PLAY" with
 * play=true, close becomes "CLOSE" with close_activity=true, and other actions are ignored.
 */
package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class MyBroadcast extends BroadcastReceiver {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(HomeActivity.NOTIFICATION_INTENT_PLAY_PAUSE)){
            Intent i = new Intent("PLAY");
            i.putExtra("play", true);
            // LocalBroadcastManager delivers only to receivers registered with it inside this
            // app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }else if(action.equals(HomeActivity.NOTIFICATION_INTENT_CLOSE)){
            Intent c = new Intent("CLOSE");
            c.putExtra("close_activity", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(c);
        }
    }
}
