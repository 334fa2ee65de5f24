package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/**
 * Plays Android's and the network's part for the tests and the start command: runs the stand-in
 * station server and points the app's server settings at it, hosts PlayerService (binds it and
 * runs its start commands as the system would) and turns the paused main looper.
 */
public class AppHost {
    public static StationServer server;
    public static ServiceController<PlayerService> player;
    public static ActivityController<HomeActivity> home;

    /**
     * Serves stubs/station/data, or a copy with edits: triples of a data file, a text in it and
     * its replacement (a null text replaces the whole file).
     */
    public static StationServer startServer(String... edits) throws IOException {
        Path data = new File("stubs/station/data").toPath();
        if (edits.length > 0) {
            Path copy = Files.createTempDirectory("station");
            for (Path from : (Iterable<Path>) Files.walk(data)::iterator) {
                Path to = copy.resolve(data.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to); else Files.copy(from, to);
            }
            for (int i = 0; i < edits.length; i += 3) {
                Path file = copy.resolve(edits[i]);
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                text = edits[i + 1] == null ? edits[i + 2] : text.replace(edits[i + 1], edits[i + 2]);
                Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            }
            data = copy;
        }
        server = new StationServer(0, data.toFile());
        System.setProperty("inovanex.config_url", server.url("/api/config/"));
        System.setProperty("inovanex.search_url", server.url("/search?"));
        System.setProperty("inovanex.image_url", server.url("/image/"));
        System.setProperty("inovanex.push_image_url", server.url("/push/"));
        // The device's media player: Robolectric's stands in for it once it knows the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/stream")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return server;
    }

    /** Creates PlayerService and answers the app's bindService with it. */
    public static PlayerService hostPlayerService() {
        player = Robolectric.buildService(PlayerService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), player.get().onBind(null));
        return player.get();
    }

    /** Opens the launcher activity as the user does, with PlayerService hosted. */
    public static HomeActivity launchHome() {
        hostPlayerService();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    /** Ends what a test left running, so that it reaches no later test. */
    public static void close() throws IOException {
        if (home != null) home.destroy();
        if (player != null) player.destroy();
        if (server != null) server.stop();
        home = null;
        player = null;
        server = null;
    }

    /** Turns the main looper until the condition holds; fails after timeoutMillis. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!turn(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Turns the main looper for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) turn(() -> false);
    }

    private static boolean turn(BooleanSupplier condition) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (player != null && started.getComponent().getClassName().equals(PlayerService.class.getName())) {
                player.withIntent(started).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (condition.getAsBoolean()) return true;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return false;
    }
}
