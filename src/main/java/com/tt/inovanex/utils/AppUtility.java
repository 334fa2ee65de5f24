package com.tt.inovanex.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AppUtility {

    /**
     * Sends an app-wide local broadcast whose action is the given name, e.g. "onStartPlaying".
     */
    public static void sendBroadCastMessages(Context context, String message) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(message));
    }
}
