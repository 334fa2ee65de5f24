/*
 * Turns each incoming Firebase data message into a high-priority notification built from its
 * title, message, img_url, img_name and link fields. Tapping the notification opens the link when
 * one is given, otherwise HomeActivity. When the message names an image, the notification is
 * posted only after a Volley request for that image returns, using a custom expanded view built by
 * remoteView. Without an image it is posted at once in big-text style. Every post uses the same
 * notification id, so a newer push replaces the one shown.
 */
package com.tt.inovanex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "Llego una notificacion!");
        Log.e(TAG, "From: " + remoteMessage);
        // Per message: a message with an image URL does not decide how a later one is shown.
        boolean hasImgUrl = false;

        // Absent keys give null; link, img_url and img_name are used only when they are non-null
        // and non-empty.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");
        String imgUrl = remoteMessage.getData().get("img_url");
        String imgName = remoteMessage.getData().get("img_name");
        String link = remoteMessage.getData().get("link");

        Intent intent = new Intent(this, HomeActivity.class);

        // A non-empty link replaces the HomeActivity intent, so a tap opens the link in whatever
        // app handles it.
        if (link != null && !link.equals("")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once; request code 0 is shared by every
        // notification this service builds.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating the channel again on each message keeps
        // an existing channel with this id rather than replacing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Creamos un canal por el cual se emitira la notificacion
            // => ponemos un id al canal
            // => le damos un nombre al canal
            NotificationChannel notificationChannel = new NotificationChannel("channel-newstationradio.radio-pushs", "Notificaciones Pushs", NotificationManager.IMPORTANCE_HIGH);

            //Habilitamos las luces en el canal
            // => mencionamos el tipo de importancia del mensaje en el canal
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(true);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            //Finalmente creamos el canal con las caracteristicas ya establecidas
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id must match the one created above, or on O and later the notification does
        // not get that channel's settings.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel-newstationradio.radio-pushs")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(message);

        notificationManager.cancel(1234);
        // Image sources are tried in order: img_url first, then img_name joined to a base URL, and
        // only when neither is given the plain big-text layout.
        if (imgUrl != null && !imgUrl.equals("")) {
            Log.e(TAG, "opcion 1");
            hasImgUrl = true;
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            // The queue's threads stop once the image request has finished.
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            Log.e(TAG, "Try to load image: " + imgUrl);
            // Max width and height of 0 decode the bitmap at full size; Volley delivers both
            // callbacks on the main thread, where the captured builder is finished and posted.
            ImageRequest imageRequest = new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    notificationBuilder.setCustomBigContentView(remoteView(true, title, message, bitmap));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "opcion 1 fallo la imagen!");
                    // A failed image still posts the notification, with the image hidden and the
                    // message moved to the layout's second text view.
                    notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            });
            requestQueue.add(imageRequest);
        } else if (!hasImgUrl && imgName != null && !imgName.equals("")) {
            Log.e(TAG, "opcion 2");
            // The base comes from the inovanex.push_image_url system property or the default
            // shown; no separator is added, so img_name "a.png" becomes the base followed directly
            // by "a.png".
            String url = System.getProperty("inovanex.push_image_url", "https://app.radiostream.example/") + imgName;
            Log.e(TAG, "Try to load image: " + url);

            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    notificationBuilder.setCustomBigContentView(remoteView(true, title, message, bitmap));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "opcion 2 fallo la imagen!");
                    notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            });

            // As in the first branch, the finish listener is registered before add, so the queue
            // stops once this request finishes.
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(imageRequest);

        } else {
            Log.e(TAG, "opcion 3");
            // With no image, the standard big-text style is the expanded view and the notification
            // posts without waiting for the network.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message).setBigContentTitle(title));
            notificationManager.notify(1243, notificationBuilder.build());
        }
    }

    /**
     * Fills big_notification: a null bitmap or title hides that view, and contains picks where a
     * non-null message goes, to message when true or message2 when false, hiding the other. A null
     * message leaves both as the layout defines them. The error path passes false and null, giving
     * no image and the text in message2.
     */
    private RemoteViews remoteView(boolean contains, String title, String message, Bitmap bitmap) {
        Log.i("title", String.valueOf(title));
        Log.i("message", String.valueOf(message));
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.big_notification);
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.image, bitmap);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.image, View.GONE);
        }

        if (title != null) {
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.title, View.GONE);
        }

        if (message != null) {
            if (contains) {
                remoteViews.setTextViewText(R.id.message, message);
                remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.message, View.GONE);
            }

            if (!contains) {
                remoteViews.setTextViewText(R.id.message2, message);
                remoteViews.setViewVisibility(R.id.message2, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.message2, View.GONE);
            }
        }

        return remoteViews;
    }

}
