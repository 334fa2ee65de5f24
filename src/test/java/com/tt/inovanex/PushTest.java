/*
 * Tests MyFirebaseMessagingService by handing it an Intent whose extras are the message data and
 * then reading the notification posted to the shadow NotificationManager. The image tests start
 * the station server so image addresses resolve. Their custom big view is inflated to check which
 * views are shown. A separate test starts MyFirebaseInstanceIdService with a token and checks the
 * topic subscription.
 */
package com.tt.inovanex;

import static com.tt.inovanex.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tt.inovanex.fcm.MyFirebaseInstanceIdService;
import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit makes a new instance per test, so this starts null; push creates the service once and
     * reuses it, and later pushes in one test reach the same service object.
     */
    private ServiceController<MyFirebaseMessagingService> service;

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** Hands the message's data to the service as the push stand-in does, and waits for the notification. */
    private Notification push(String... data) {
        Intent message = new Intent();
        // The data alternates key and value, so the length must be even; push("title", "Hola")
        // puts one extra, title=Hola.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        if (service == null) service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        // Clearing first means the wait below is satisfied only by the new notification, and
        // get(0) returns that one.
        notifications.cancelAll();
        service.withIntent(message).startCommand(0, 1);
        waitFor("the notification", 10000, () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private View bigView(Notification notification) {
        // RemoteViews.apply inflates the big layout into real views with no parent, so
        // findViewById and visibility checks work on it.
        return notification.bigContentView.apply(app, null);
    }

    @Test
    public void messageWithImageUrlShowsTheImageAndOpensTheHomeScreen() throws Exception {
        StationServer server = AppHost.startServer();
        // With an image address, the text goes into R.id.message while R.id.message2 stays hidden,
        // and tapping opens HomeActivity.
        Notification notification = push("title", "Hola", "message", "Nuevo programa", "img_url", server.url("/push/promo.png"));
        View big = bigView(notification);
        assertEquals(View.VISIBLE, big.findViewById(R.id.image).getVisibility());
        assertEquals("Nuevo programa", ((TextView) big.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, big.findViewById(R.id.message2).getVisibility());
        assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithImageNameTakesItFromThePushImageAddress() throws Exception {
        StationServer server = AppHost.startServer();
        // The service showed a message with an image address before this one.
        push("title", "Hola", "message", "Antes", "img_url", server.url("/push/promo.png"));
        // This push has only an image name; it shows the image only because the earlier push went
        // to the same service object.
        View big = bigView(push("title", "Hola", "message", "Promo", "img_name", "promo.png"));
        assertEquals(View.VISIBLE, big.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void imageThatFailsToLoadLeavesTheTextAlone() throws Exception {
        AppHost.startServer();
        // The server does not serve missing.png, so the image view is hidden and the text moves to
        // R.id.message2 instead of R.id.message.
        View big = bigView(push("title", "Hola", "message", "Promo", "img_name", "missing.png"));
        assertEquals(View.GONE, big.findViewById(R.id.image).getVisibility());
        assertEquals("Promo", ((TextView) big.findViewById(R.id.message2)).getText().toString());
    }

    @Test
    public void messageWithoutImageIsBigTextAndItsLinkOpensThePage() {
        Notification notification = push("title", "Hola", "message", "Solo texto", "link", "https://radio-inovanex.example/news");
        // Without an image there is no custom big view; the text goes into the big-text extra, and
        // the link becomes an ACTION_VIEW intent for that address.
        assertNull(notification.bigContentView);
        assertEquals("Solo texto", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("https://radio-inovanex.example/news", opens.getDataString());
    }

    @Test
    public void newTokenSubscribesToTheStationTopic() {
        // The token travels as the "token" extra, and the expected topic is the station id from
        // R.string.radio_id.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent().putExtra("token", "token-1")).create().startCommand(0, 1);
        assertTrue(FirebaseMessaging.getInstance().isSubscribed(app.getString(R.string.radio_id)));
    }
}
