/*
 * Runs under native graphics mode so drawing the screen produces real pixels rather than an empty
 * bitmap. The run time comes from a system property. The printed fields are read straight from the
 * home activity's views, and the playing state is read from AppHost.player.
 */
package com.tt.inovanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * The start command (see README): opens the launcher activity against the stand-in station
 * server, lets it run, prints what the home screen shows and saves it as target/home.png.
 * Not a test; surefire runs it only when named with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static String text(HomeActivity home, int id) {
        // Any visibility other than VISIBLE, including INVISIBLE, prints "(hidden)", so a hidden
        // field can be told apart from an empty one.
        TextView view = (TextView) home.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void run() throws Exception {
        StationServer server = AppHost.startServer();
        System.out.println("Stand-in station server at " + server.url(""));
        HomeActivity home = AppHost.launchHome();
        // Long.getLong reads the system property "seconds" with a default of 10; for example,
        // -Dseconds=30 runs for 30000.
        AppHost.run(Long.getLong("seconds", 10) * 1000);
        System.out.println("Station: " + text(home, R.id.radio_name));
        System.out.println("Artist:  " + text(home, R.id.artist));
        System.out.println("Song:    " + text(home, R.id.song));
        System.out.println("Live:    " + text(home, R.id.live_view));
        System.out.println("Playing: " + AppHost.player.get().isPlayerPlaying());

        View screen = home.getWindow().getDecorView();
        // Measuring with EXACTLY at 720 by 1280 and laying out at that size gives the view the
        // same size as the bitmap, so drawing fills the whole picture.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws before anything is
        // written.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/home.png");
        AppHost.close();
    }
}
