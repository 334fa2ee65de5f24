/*
 * Exercises four screens built with Robolectric's buildActivity and setup: the recordings list,
 * favourites, the web view and the video player. List rows are obtained straight from each adapter
 * rather than from on-screen children. Controls are clicked, and results are read from the next
 * started activity intent, the latest toast, the files on disk and the Sugar ORM table.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.orm.SugarRecord;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouritesActivity;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.video.VideoActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on each call, so rows must be
        // fetched again after the list changes.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Creates an empty file, sets its modification time and registers a duration for its path with
     * ShadowMediaMetadataRetriever; the file must not already exist, or the assertion fails.
     */
    private File recording(File folder, String name, long modified, String durationMillis) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile() && file.setLastModified(modified));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis);
        return file;
    }

    @Test
    public void recordingsAreListedNewestFirstAndEachRowPlaysSharesOrDeletes() throws Exception {
        // The screen is expected to list the folder named after this preference, which is the
        // folder created under external storage just below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("radioName", "Radio Inovanex").commit();
        File folder = new File(Environment.getExternalStorageDirectory(), "Radio Inovanex");
        assertTrue(folder.mkdirs());
        // The modification times order the list newest first: the 02 file at 1.1e12 ms, this older
        // 01 file at 1.0e12, and the "kept" folder at 9e11 last.
        File older = recording(folder, "Grab 01-12-26 10-00-00.mp3", 1000000000000L, "125000");
        recording(folder, "Grab 02-12-26 10-00-00.mp3", 1100000000000L, "61000");
        File locked = new File(folder, "kept");
        // The folder holds a file, so File.delete on it returns false; this makes the second
        // delete below fail.
        assertTrue(new File(locked, "inside").mkdirs() && locked.setLastModified(900000000000L));

        // The screen starts with the extra playing=true, and clicking play is then expected to
        // have muted the music stream.
        DroidGarListAudio screen = Robolectric.buildActivity(DroidGarListAudio.class, new Intent().putExtra("playing", true)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Grab 02-12-26 10-00-00.mp3", text(row(list, 0), R.id.name));
        // Durations show as minutes:seconds without zero padding: 61000 ms is 1 min 1 s, giving
        // "1:1", and 125000 ms gives "2:5".
        assertEquals("1:1", text(row(list, 0), R.id.time));
        assertEquals("2:5", text(row(list, 1), R.id.time));

        // Row 1 is the older file, so play, share and delete all act on it.
        row(list, 1).findViewById(R.id.action_play).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(older), play.getData());
        assertEquals("audio/*", play.getType());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        row(list, 1).findViewById(R.id.action_share).performClick();
        // Sharing goes through a chooser whose wrapped intent carries the file uri in
        // EXTRA_STREAM.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(older), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        row(list, 1).findViewById(R.id.action_delete).performClick();
        assertFalse(older.exists());
        assertEquals(app.getString(R.string.audioborrado), ShadowToast.getTextOfLatestToast());
        // After the delete the list is the 02 file and "kept", so row 1 below is now the non-empty
        // folder.
        assertEquals(2, list.getAdapter().getCount());

        row(list, 1).findViewById(R.id.action_delete).performClick();
        // The failed delete shows the "not deleted" message and leaves both rows in place.
        assertEquals(app.getString(R.string.audionoborrado), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void favouritesAreListedDeletedAndSearchedInOtherApps() {
        // Both favourites are saved before the screen is built, and row 0 is the first one saved.
        new Favourite("Los Faros", "Luz de Luna").save();
        new Favourite("Marea Alta", "Camino al Sur").save();
        FavouritesActivity screen = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.favourites_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Los Faros", text(row(list, 0), R.id.artist));

        row(list, 0).findViewById(R.id.iv_spotify).performClick();
        Intent spotify = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, spotify.getAction());
        // The media search query joins artist and song with " - ", while the package-targeted
        // search below sends only the song name.
        assertEquals("Los Faros - Luz de Luna", spotify.getStringExtra(SearchManager.QUERY));
        row(list, 0).findViewById(R.id.iv_youtube).performClick();
        Intent youtube = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("Luz de Luna", youtube.getStringExtra(SearchManager.QUERY));

        // Without the app installed, starting it fails and a toast says so.
        shadowOf(app).checkActivities(true);
        row(list, 0).findViewById(R.id.iv_youtube).performClick();
        // This message is a literal string in the screen, not a string resource.
        assertEquals("No se encontro la aplicación.", ShadowToast.getTextOfLatestToast());

        // Deleting removes the favourite both from the adapter and from the database table,
        // leaving only the second one.
        row(list, 0).findViewById(R.id.delete).performClick();
        assertEquals(app.getString(R.string.favourite_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, SugarRecord.count(Favourite.class));
        assertEquals("Marea Alta", SugarRecord.first(Favourite.class).getArtist());
    }

    @Test
    public void webViewLoadsTheUrlWithProgressUntilThePageFinishes() {
        String url = "https://twitter.com/radioinovanex";
        MyWebView screen = Robolectric.buildActivity(MyWebView.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.load_url_web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The client's callbacks are called by hand to drive the page lifecycle, since the shadow
        // WebView loads nothing; the progress view shows from start to finish.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void videoPlaysTheGivenUrlAndCloses() {
        String url = "https://radio-inovanex.example/video.mp4";
        // The video path arrives in the VideoActivity.URL_VIDEO extra, and the close button
        // finishes the activity.
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra(VideoActivity.URL_VIDEO, url)).setup().get();
        assertEquals(url, shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoPath());
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }
}
