/*
 * Builds, posts and removes one ongoing playback-control notification for a station.
 * showControlsNotification wraps the play and stop actions as broadcasts to MyBroadcast, and a tap
 * on the body as a launch of HomeActivity, each in a PendingIntent. On Android O and later it also
 * sets up a silent channel, then fills a collapsed and an expanded RemoteViews layout through the
 * two private builders. Posting and cancelling share NOTIFICATION_ID, so each new call updates the
 * notification already shown and cancelControlNotification removes it.
 */
package com.tt.inovanex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MyBroadcast;
import com.tt.inovanex.R;

public class NotificationUtils {

    /**
     * One id for every call, so showControlsNotification replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Shows an ongoing notification with the station name and playback controls in the status bar.
     */
    public static void showControlsNotification(Context context, Bitmap imgBitmap, String name, String category, boolean playing, String ACTION_PLAY, String ACTION_STOP) {

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        // Both intents target the same receiver class; only the caller-supplied action string
        // tells the receiver whether play or stop was pressed.
        Intent playIntent = new Intent(context, MyBroadcast.class).setAction(ACTION_PLAY);
        Intent closeIntent = new Intent(context, MyBroadcast.class).setAction(ACTION_STOP);

        // The request codes 100 and 200 keep the two PendingIntents apart. With flags 0, a
        // matching PendingIntent from an earlier call is reused; these intents carry only an
        // action, so nothing stale comes with it.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 100, playIntent, 0);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 200, closeIntent, 0);

        Intent openIntent = new Intent(context, HomeActivity.class);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);

        // The channel id is fixed so that repeated calls post to the same channel; builders on
        // versions before O ignore it.
        String CHANNEL_ID = "channel-newstationradio.radio-ok";

        NotificationChannel notificationChannel;

        // Channels only exist from API 26. Creating a channel whose id already exists does not add
        // a second one, so running this on every update is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Low importance, no sound, no lights and no vibration keep each play/pause update
            // from alerting the user.
            notificationChannel = new NotificationChannel(CHANNEL_ID, "Notificaciones Barra", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(notificationChannel);

            // Remove channels left over from older versions
            try {
                // Each deletion has its own try block, so a failure on one id does not stop the
                // remaining deletions.
                mNotificationManager.deleteNotificationChannel("channel-newstationradio.radio");
            } catch (Exception e) {
                Log.e("radiodev", "error borrando canal", e);
            }

            try {
                mNotificationManager.deleteNotificationChannel("channel-newstationradio.radio-new");
            } catch (Exception e) {
                Log.e("radiodev", "error borrando canal 2", e);
            }

            try {
                mNotificationManager.deleteNotificationChannel("channel-newstationradio.radio-final");
            } catch (Exception e) {
                Log.e("radiodev", "error borrando canal 3", e);
            }

        }

        // setContent supplies the collapsed layout and setCustomBigContentView the expanded one;
        // both get the same text, image and PendingIntents.
        notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(openPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(buildRemoteView(context, imgBitmap, name, category, playing, playPendingIntent, closePendingIntent))
                .setCustomBigContentView(buildExpandedRemoteView(context, imgBitmap, name, category, playing, playPendingIntent, closePendingIntent))
                .setOngoing(true);

        Notification notification = notificationBuilder.build();

        // Assigning rather than OR-ing replaces every flag the builder set with FLAG_ONGOING_EVENT
        // alone, which keeps the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }

    /**
     * Fills the expanded layout. While playing is true the play button shows the pause drawable,
     * otherwise the play drawable; its play and close buttons fire the two broadcasts.
     */
    private static RemoteViews buildExpandedRemoteView(Context context, Bitmap icon, String stationName, String category, boolean playing, PendingIntent playPendingIntent, PendingIntent closePendingIntent) {
        RemoteViews remoteViewsExpanded = new RemoteViews(context.getPackageName(),
                R.layout.notification_expanded);

        remoteViewsExpanded.setTextViewText(R.id.notification_line_one, stationName);
        remoteViewsExpanded.setTextViewText(R.id.notification_line_two, category);

        remoteViewsExpanded.setImageViewResource(R.id.notification_expanded_play, playing ? R.drawable.iconopausa : R.drawable.botonplay);
        remoteViewsExpanded.setImageViewBitmap(R.id.notification_image, icon);

        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_play, playPendingIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_close, closePendingIntent);
        return remoteViewsExpanded;
    }

    /**
     * Fills the collapsed layout with the same name, category and image, choosing the play button
     * icon the same way as the expanded builder.
     */
    private static RemoteViews buildRemoteView(Context context, Bitmap icon, String stationName, String category, boolean playing, PendingIntent playPendingIntent, PendingIntent closePendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification);

        remoteViews.setTextViewText(R.id.notification_line_one, stationName);
        remoteViews.setTextViewText(R.id.notification_line_two, category);

        remoteViews.setImageViewResource(R.id.notification_play, playing ? R.drawable.iconopausa : R.drawable.botonplay);
        remoteViews.setImageViewBitmap(R.id.notification_image, icon);

            remoteViews.setOnClickPendingIntent(R.id.notification_play, playPendingIntent);

            remoteViews.setOnClickPendingIntent(R.id.notification_expanded_close, closePendingIntent);


        return remoteViews;
    }

    /**
     * Cancels the currently displayed station notification if it is being shown.
     */
    public static void cancelControlNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as showControlsNotification, so it removes only that notification.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
