/*
 * Tests the data layer against the local station server. ConfigRepository downloads the config,
 * stores it with its schedule and falls back to the stored copy offline. ProgrammingRepository
 * finds the programme on air, MetadataRepository and IcyStreamMeta read the stream title, and
 * CoverSearcher finds cover art. Observables are subscribed with TestObserver and waited on while
 * the looper turns. The server contents are altered per test through edits passed to
 * AppHost.startServer.
 */
package com.tt.inovanex;

import static com.tt.inovanex.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.android.volley.ServerError;
import com.orm.SugarRecord;
import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.ConfigRepository;
import com.tt.inovanex.data.CoverSearcher;
import com.tt.inovanex.data.MetadataRepository;
import com.tt.inovanex.data.ProgrammingRepository;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.utils.IcyStreamMeta;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StationDataTest {
    /**
     * Index 0 is unused so Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, index
     * the weekday JSON keys directly.
     */
    private static final String[] DAYS = {"", "domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado"};
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final ConfigRepository configs = new ConfigRepository(new ProgrammingRepository(), prefs);

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** Subscribes as the presenter does and turns the main looper until the result arrives. */
    private static <T> TestObserver<T> await(Observable<T> source) {
        TestObserver<T> observer = source.test();
        // Stops waiting at the first value or error, up to ten seconds; completion without a value
        // does not count.
        waitFor("a result", 10000, () -> observer.valueCount() + observer.errorCount() > 0);
        return observer;
    }

    private TestObserver<Config> configServed(String... edits) throws Exception {
        // As the calls show, edits come in groups of three: a served file, a text in it and its
        // replacement, where a null text stands for the whole file. The server is closed after
        // each result, so every call gets a fresh server with only its own edits.
        AppHost.startServer(edits);
        TestObserver<Config> result = await(configs.getConfig("7"));
        AppHost.close();
        return result;
    }

    private static long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads by scanning every thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void configIsStoredWithItsScheduleAndUsedOffline() throws Exception {
        StationServer server = AppHost.startServer();
        long threads = volleyThreads();
        Config config = await(configs.getConfig("7")).values().get(0);
        // Checks that the download leaves no dispatcher threads beyond those that were running
        // before it.
        waitFor("the download's threads to end", 5000, () -> volleyThreads() <= threads);
        assertEquals("Radio Inovanex", config.name);
        assertEquals(server.url("/stream"), config.streamUrl);
        assertEquals(7, config.radio_id);
        assertTrue(config.showMeta && config.showImg && config.show_prog && !config.fixed_color);
        // All four schedule entries from the served config are stored as Programation rows.
        assertEquals(4, SugarRecord.count(Programation.class));
        assertEquals(server.url("/stream"), prefs.getString("streamUrl", null));

        server.stop();
        // With the server stopped, the result comes from the stored copy: name and stream url
        // survive, an absent field reads as an empty string, and the schedule is not rebuilt into
        // the Config.
        Config saved = await(configs.getConfig("7")).values().get(0);
        assertEquals("Radio Inovanex", saved.name);
        assertEquals(server.url("/stream"), saved.streamUrl);
        assertEquals("", saved.google_plus);
        assertNull(saved.programmings);
    }

    @Test
    public void withNothingSavedTheDownloadErrorArrives() throws Exception {
        AppHost.startServer();
        // Nothing is stored for id 404, so the download error itself reaches the subscriber as a
        // Volley ServerError or a subclass of it.
        TestObserver<Config> result = await(configs.getConfig("404"));
        assertTrue(result.errors().get(0) instanceof ServerError);
    }

    @Test
    public void configParsingRules() throws Exception {
        // A config replaced by an empty array gives "Configuracion incompleta", and renaming the
        // twitter key gives "Datos incorrectos".
        assertEquals("Configuracion incompleta", configServed("config/7.json", null, "[]").errors().get(0).getMessage());
        assertEquals("Datos incorrectos", configServed("config/7.json", "\"twitter\"", "\"tweet\"").errors().get(0).getMessage());
        // Four edits to one file: metadata 2 gives showMeta false, fixed_color 1 gives true,
        // removing show_prog gives false, and "6 am" makes one schedule entry unparseable.
        Config config = configServed("config/7.json", "\"metadata\": 1", "\"metadata\": 2", "config/7.json", "\"fixed_color\": 0",
                "\"fixed_color\": 1", "config/7.json", "\"show_prog\": 1,", "", "config/7.json", "\"start\": \"06:00\"", "\"start\": \"6 am\"").values().get(0);
        assertFalse(config.showMeta);
        assertTrue(config.fixed_color);
        assertFalse(config.show_prog);
        // The entry that fails to parse is skipped; the rest of the schedule loads.
        assertEquals(3, config.programmings.size());
        assertEquals("Tarde Latina", config.programmings.get(0).getName());
    }

    private static Programation entry(String name, String start, String end, boolean today) throws Exception {
        JSONObject o = new JSONObject().put("name", name).put("image", "").put("show_image", 0).put("start", start).put("end", end);
        // With today true only the current weekday's key is 1; with today false every other day is
        // 1. For example, on a Tuesday (3) with today false, martes is 0 and the other six are 1.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int d = 1; d <= 7; d++) {
            o.put(DAYS[d], (d == day) == today ? 1 : 0);
        }
        return new Programation(o);
    }

    @Test
    public void programmeOnAirIsFoundByWeekdayAndTimeOfDay() throws Exception {
        // The two entries for today meet at the current minute, and the test expects the one that
        // starts then; a minute rollover between here and the lookup could change the outcome.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        ProgrammingRepository programming = new ProgrammingRepository();
        programming.updateProgrammings(Arrays.asList(entry("Otro dia", "00:00", "24:00", false),
                entry("Ya termino", "00:00", now, true), entry("Ahora", now, "24:00", true)));
        assertEquals("Ahora", Observable.wrap(programming.getCurrentProgram()).blockingFirst().getName());

        programming.updateProgrammings(Arrays.asList(entry("Otro dia", "00:00", "24:00", false)));
        // updateProgrammings replaces the stored entries rather than adding to them, leaving one
        // row.
        assertEquals(1, SugarRecord.count(Programation.class));
        try {
            // With nothing on air, the call itself throws rather than returning an observable that
            // errs; the AssertionError is an Error, so the catch below does not swallow it.
            programming.getCurrentProgram();
            throw new AssertionError("nothing is on air");
        } catch (Exception e) {
            assertEquals("No current programming", e.getMessage());
        }
    }

    @Test
    public void metadataRepositoryAndIcyStreamMetaReadTheTitleOnAir() throws Exception {
        // StreamTitle='Luz de Luna - Sol'; fills its two 16-byte units, with no padding after it.
        StationServer server = AppHost.startServer("playlist.txt", null, "Luz de Luna - Sol\n");
        MetadataRepository metadata = new MetadataRepository();
        metadata.setStreamUrl(server.url("/stream"));
        // MetadataRepository splits the title at " - ", taking the song from the first part and
        // the artist from the second.
        Song song = metadata.getCurrentSong().blockingFirst();
        assertEquals("Luz de Luna", song.song);
        assertEquals("Sol", song.artist);
        assertEquals("Luz de Luna - Sol", song.streamTitle);

        IcyStreamMeta icy = new IcyStreamMeta();
        icy.setStreamUrl(new URL(server.url("/stream")));
        assertEquals("Luz de Luna - Sol", icy.getStreamTitle());
        // IcyStreamMeta gives the roles the other way round, and its artist keeps the trailing
        // space before the dash.
        assertEquals("Luz de Luna ", icy.getArtist());
        assertEquals("Sol", icy.getTitle());
    }

    @Test
    public void metadataRulesForApostrophesAndStreamsWithoutMetadata() throws Exception {
        StationServer server = AppHost.startServer("playlist.txt", null, "Don't Stop the Radio - The Wavelengths\n");
        MetadataRepository metadata = new MetadataRepository();
        metadata.setStreamUrl(server.url("/stream"));
        // An apostrophe in the title is kept in the song name.
        assertEquals("Don't Stop the Radio", metadata.getCurrentSong().blockingFirst().song);

        metadata.setStreamUrl(server.url("/image/rock.png"));
        // A PNG has no stream metadata, so the observable errs; await blocks until it terminates.
        assertEquals("Metadata Offset is 0", metadata.getCurrentSong().test().await().errors().get(0).getMessage());
        IcyStreamMeta icy = new IcyStreamMeta();
        icy.setStreamUrl(new URL(server.url("/image/rock.png")));
        // For the same address, IcyStreamMeta sets an error flag and reports an empty title
        // instead of throwing.
        icy.refreshMeta();
        assertTrue(icy.isError());
        assertEquals("", icy.getTitle());
    }

    @Test
    public void coverSearchGivesThe700CoverOfAMatchAndErrsOnNone() throws Exception {
        StationServer server = AppHost.startServer();
        // The presenter hands in the song, then the artist; the artist is searched.
        TestObserver<String> found = await(new CoverSearcher().searchImage("Luz de Luna", "Los Faros"));
        // The match is returned as its 700x700 art address on the local server.
        assertEquals(server.url("/art/700x700/faros.png"), found.values().get(0));
        TestObserver<String> none = await(new CoverSearcher().searchImage("Sin Portada", "Voces Nuevas"));
        assertEquals("No images found", none.errors().get(0).getMessage());
    }
}
