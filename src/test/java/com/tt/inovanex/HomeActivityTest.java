/*
 * Drives HomeActivity end to end under Robolectric against the station server that AppHost starts,
 * often with edited data files. Each test launches the screen and turns the main looper with
 * waitFor until the expected state appears. It then checks views, the player, notifications,
 * started activities, saved favourites or the recorded file. launchPlaying also waits until the
 * hosted service plays. The @After method stops the screen, the service and the server, so nothing
 * carries into the next test.
 */
package com.tt.inovanex;

import static com.tt.inovanex.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouritesActivity;
import com.tt.inovanex.social.MyWebView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Split at the dash, the part before shows as the song and the part after as the artist, as
     * the first test checks.
     */
    private static final String ONE_SONG = "Luz de Luna - Los Faros\n";
    /** With no programme on air, no programme change restarts the player while a test runs. */
    private static final String PROGRAMMES = "\"programation\": [";
    /**
     * Renames the original array to "off", so its entries stay in the file as valid JSON while
     * "programation" becomes empty.
     */
    private static final String NO_PROGRAMMES = "\"programation\": [], \"off\": [";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id that the shadow recorded for the cover's drawable with the logo's.
     */
    private static boolean showsLogo(HomeActivity home) {
        return shadowOf(((ImageView) home.findViewById(R.id.cover)).getDrawable()).getCreatedFromResId() == R.mipmap.ic_logo;
    }

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /**
     * Starts the server with the given edits and launches the screen, then waits up to 10 s for
     * the hosted service to play.
     */
    private HomeActivity launchPlaying(String... edits) throws Exception {
        AppHost.startServer(edits);
        HomeActivity home = AppHost.launchHome();
        waitFor("playing", 10000, () -> AppHost.player.get().isPlayerPlaying());
        return home;
    }

    private boolean showsPause(HomeActivity home) {
        View button = home.findViewById(R.id.play_pause);
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.iconopausa;
    }

    @Test
    public void launchShowsStationSongAndCoverAndPlaysWithTheControlsNotification() throws Exception {
        // Two edits: a one-song playlist, and a config without programmes, so the station name
        // stays on screen.
        HomeActivity home = launchPlaying("playlist.txt", null, ONE_SONG, "config/7.json", PROGRAMMES, NO_PROGRAMMES);
        waitFor("the cover", 10000, () -> !showsLogo(home));
        assertEquals("Radio Inovanex", text(home, R.id.radio_name));
        assertEquals("Los Faros", text(home, R.id.artist));
        assertEquals("Luz de Luna", text(home, R.id.song));
        // The notification is checked only after the pause icon shows, which is the sign that
        // showPlaying posted it.
        waitFor("the pause button", 5000, () -> showsPause(home));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // Inflating the remote views shows the texts the notification actually carries.
        View content = posted.get(0).contentView.apply(app, null);
        assertEquals("Radio Inovanex", ((TextView) content.findViewById(R.id.notification_line_one)).getText().toString());
        assertEquals("Luz de Luna", ((TextView) content.findViewById(R.id.notification_line_two)).getText().toString());
    }

    @Test
    public void playPauseButtonAndNotificationToggleAndCloseEndsTheScreen() throws Exception {
        HomeActivity home = launchPlaying("config/7.json", PROGRAMMES, NO_PROGRAMMES);
        // Each click is awaited on both sides: the service state and the icon, which changes only
        // when the broadcast comes back.
        home.findViewById(R.id.play_pause).performClick();
        waitFor("paused", 5000, () -> !AppHost.player.get().isPlayerPlaying() && !showsPause(home));
        home.findViewById(R.id.play_pause).performClick();
        waitFor("playing again", 5000, () -> AppHost.player.get().isPlayerPlaying() && showsPause(home));
        // The notification's buttons, as MyBroadcast receives them.
        PendingIntent.getBroadcast(app, 100, new Intent(app, MyBroadcast.class).setAction(HomeActivity.NOTIFICATION_INTENT_PLAY_PAUSE), 0).send();
        waitFor("paused from the notification", 5000, () -> !AppHost.player.get().isPlayerPlaying());
        // Close must stop the player, cancel the notification and finish the screen.
        PendingIntent.getBroadcast(app, 200, new Intent(app, MyBroadcast.class).setAction(HomeActivity.NOTIFICATION_INTENT_CLOSE), 0).send();
        waitFor("closed", 5000, home::isFinishing);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutMetadataFlagShowsFixedLiveText() throws Exception {
        // Only the config's metadata flag changes; the programmes stay as the stub has them.
        HomeActivity home = launchPlaying("config/7.json", "\"metadata\": 1", "\"metadata\": 0");
        assertEquals("EN VIVO | ON AIR", text(home, R.id.artist));
    }

    @Test
    public void streamWithoutMetadataShowsDefaultLiveViewAndSavesNoFavourite() throws Exception {
        // Points the config's stream address at an image, a stream with no readable metadata; this
        // test does not wait for playback.
        AppHost.startServer("config/7.json", "{server}/stream", "{server}/image/rock.png");
        HomeActivity home = AppHost.launchHome();
        waitFor("the live view", 10000, () -> home.findViewById(R.id.live_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.artist).getVisibility());
        // The favourite click must store nothing.
        home.findViewById(R.id.favourite).performClick();
        assertEquals(0, SugarRecord.count(Favourite.class));
    }

    @Test
    public void songWithoutCoverShowsLogo() throws Exception {
        HomeActivity home = launchPlaying("playlist.txt", null, "Sin Portada - Voces Nuevas\n", "config/7.json", PROGRAMMES, NO_PROGRAMMES);
        waitFor("the song", 10000, () -> text(home, R.id.song).equals("Sin Portada"));
        // Gives the cover lookup two seconds to answer before checking that the logo stayed.
        AppHost.run(2000);
        assertTrue(showsLogo(home));
    }

    @Test
    public void programmeOnAirNamesTheScreenShowsItsImageAndPlays() throws Exception {
        // Counts the app's ACTION_PLAY broadcasts; exactly one is expected across the launch and
        // the programme's start.
        int[] plays = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays[0]++;
            }
        }, new IntentFilter(app.getPackageName() + ".ACTION_PLAY"));
        // Both edits change config/7.json in turn: first metadata off, then an all-day, every-day
        // programme put ahead of the stub's entries. "24:00" parses leniently as the next
        // midnight, so the span covers the whole day.
        HomeActivity home = launchPlaying("config/7.json", "\"metadata\": 1", "\"metadata\": 0", "config/7.json", PROGRAMMES,
                "\"programation\": [{\"name\": \"Noche de Rock\", \"image\": \"rock.png\", \"show_image\": 1, \"start\": \"00:00\", \"end\": \"24:00\", "
                        + "\"lunes\": 1, \"martes\": 1, \"miercoles\": 1, \"jueves\": 1, \"viernes\": 1, \"sabado\": 1, \"domingo\": 1},");
        waitFor("the programme", 10000, () -> text(home, R.id.radio_name).equals("Noche de Rock"));
        waitFor("the programme image", 10000, () -> !showsLogo(home));
        assertEquals(1, plays[0]);
    }

    @Test
    public void offlineWithNothingSavedShowsTheError() throws Exception {
        // Starting and then stopping the server leaves the settings pointing at a closed port, so
        // every request is refused.
        AppHost.startServer().stop();
        HomeActivity home = AppHost.launchHome();
        waitFor("the error", 10000, () -> text(home, R.id.artist).contains("Connection refused"));
        // The refusal text reaches the artist label, and nothing plays.
        assertFalse(AppHost.player.get().isPlayerPlaying());
    }

    @Test
    public void recordButtonSavesTheStreamIntoTheStationFolder() throws Exception {
        HomeActivity home = launchPlaying();
        TextView record = (TextView) home.findViewById(R.id.record);
        record.performClick();
        // Progress shows whole kilobytes, for example "Grabando 12 KB".
        waitFor("recording progress", 10000, () -> record.getText().toString().matches("Grabando \\d+ KB"));
        record.performClick();
        // After the second click, the button shows the file name: "Grab" followed by six two-digit
        // groups and ".mp3".
        waitFor("the file name", 10000, () -> record.getText().toString().startsWith("Grab "));
        String name = record.getText().toString();
        assertTrue(name, name.matches("Grab \\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp3"));
        // The file must exist and be non-empty, in a folder named after the station under external
        // storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Radio Inovanex/" + name).length() > 0);
    }

    @Test
    public void recordingsFavouritesAndLinkButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = launchPlaying();
        home.findViewById(R.id.recordings).performClick();
        Intent recordings = shadowOf(home).getNextStartedActivity();
        assertEquals(DroidGarListAudio.class.getName(), recordings.getComponent().getClassName());
        // launchPlaying waited for playback, so the recordings screen is told true.
        assertTrue(recordings.getBooleanExtra("playing", false));

        home.findViewById(R.id.favourites).performClick();
        assertEquals(FavouritesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.findViewById(R.id.twitter).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("https://twitter.com/radioinovanex", web.getStringExtra("url"));
        // The stub config gives no usable Google+ address, so that button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.google_plus).getVisibility());
    }

    @Test
    public void favouriteButtonSavesTheSongPlaying() throws Exception {
        // The config is left unedited here; only the song must appear before the click.
        AppHost.startServer("playlist.txt", null, ONE_SONG);
        HomeActivity home = AppHost.launchHome();
        waitFor("the song", 10000, () -> !text(home, R.id.song).isEmpty());
        home.findViewById(R.id.favourite).performClick();
        Favourite saved = SugarRecord.first(Favourite.class);
        assertEquals("Los Faros", saved.getArtist());
        assertEquals("Luz de Luna", saved.getSong());
        // Any toast text proves the toast showed; its wording is not checked.
        assertNotEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
