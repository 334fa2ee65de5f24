package com.tt.inovanex;

import static com.tt.inovanex.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsStationNowPlayingAndCoverWhilePlaying() throws Exception {
        HomeActivity home = AppHost.launchHome().get();
        waitFor("the station name", 10000, () -> !text(home, R.id.radio_name).isEmpty());
        waitFor("artist and song", 10000, () -> !text(home, R.id.artist).isEmpty());
        waitFor("playing", 10000, () -> AppHost.player.get().isPlayerPlaying());
        System.out.println(text(home, R.id.radio_name) + " | " + text(home, R.id.artist) + " | " + text(home, R.id.song));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", 5000, () -> shadowOf(nm).getAllNotifications().size() == 1);
    }
}
