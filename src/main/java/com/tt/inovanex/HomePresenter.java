/*
 * Loads the radio configuration once in start, then polls the stream metadata every 8 seconds, but
 * only when config.showMeta is set. It also polls the current program every 60 seconds. All
 * results are delivered on the main thread to HomeActivity. latestSong and latestProgramming are
 * shared between the polls. They decide when the artist, song, program name and cover image are
 * refreshed, and when a play broadcast is sent. Every subscription goes into one
 * CompositeDisposable that stop clears. The player callbacks reset latestSong, and
 * onPlayerStartPlaying restarts any poll that ended with an error.
 */
package com.tt.inovanex;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.tt.inovanex.data.Config;
import com.tt.inovanex.data.ConfigRepository;
import com.tt.inovanex.data.CoverSearcher;
import com.tt.inovanex.data.MetadataRepository;
import com.tt.inovanex.data.ProgrammingRepository;
import com.tt.inovanex.data.Song;
import com.tt.inovanex.programation.Programation;
import com.tt.inovanex.utils.MemoryStats;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class HomePresenter {

    private CoverSearcher coversSearcher;
    private MetadataRepository metadataRepository;
    private ProgrammingRepository programmingRepository;
    private ConfigRepository configService;
    /**
     * Set when a metadata poll errors. The error ends the interval stream, and resumeUpdates uses
     * this flag to start it again.
     */
    private boolean metadataUpdatesBreaked;
    private boolean programmingUpdatesBreaked;
    private Song latestSong;
    private Programation latestProgramming;
    private Config config;
    private HomeActivity view;
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Counts found cover images, used only in a trace log.
     */
    int imagesFound = 0;

    HomePresenter(HomeActivity view) {
        this.view = view;
        programmingRepository = new ProgrammingRepository();
        metadataRepository = new MetadataRepository();
        configService = new ConfigRepository(programmingRepository,
                PreferenceManager.getDefaultSharedPreferences(InovanexApplication.getContext()));
        coversSearcher = new CoverSearcher();
    }

    public void start() {
        // If the config cannot be loaded, a toast is shown, the error message is shown as the
        // artist, and no polling or player start happens.
        subscriptions.add(configService.getConfig(view.getString(R.string.radio_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    this.config = config;
                    view.onGetConfigReady(config);
                    // Without metadata, fixed on-air texts replace the artist and song, and only
                    // program polling runs.
                    if(config.showMeta) {
                        scheduleMetadataUpdates(config.streamUrl);
                    }else{
                        view.showArtist("EN VIVO | ON AIR");
                        view.showSong("En vivo 24hs | Streaming HD LIVE | On AIR 24hs");
                    }
                    scheduleProgrammingUpdates();
                    view.startRadioPlayer();
                }, e -> {
                    Toast.makeText(InovanexApplication.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    Log.e(HomePresenter.class.getSimpleName(), "Error getting config", e);
                    view.showArtist(e.getMessage());
                }));
    }

    private void scheduleMetadataUpdates(String streamUrl) {
        metadataRepository.setStreamUrl(streamUrl);
        metadataUpdatesBreaked = false;
        // interval(0, 8) emits immediately and then every 8 seconds. flatMap does not wait for a
        // request to finish, so a request slower than 8 seconds can overlap the next one.
        subscriptions.add(Observable.interval(0, 8, TimeUnit.SECONDS)
                .flatMap(l -> metadataRepository.getCurrentSong())
                .doOnNext(new Consumer<Song>() {
                    @Override
                    public void accept(Song song) throws Exception {
                        Log.e(HomePresenter.class.getSimpleName(), "Song: " + song.song);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(latestSong -> {
                    view.hideErrorView();
                    Log.d("trace", MemoryStats.getHeapInfo());
                    // Songs are compared by streamTitle. The first song after a reset, when
                    // latestSong is null, always counts as a change.
                    boolean songChanged = this.latestSong == null || !this.latestSong.streamTitle.equals(latestSong.streamTitle);
                    if(songChanged) {
                        this.latestSong = latestSong;
                        view.showArtist(latestSong.artist);
                        view.showSong(latestSong.song);

                        // A program that supplies its own image takes priority. Covers are only
                        // searched when there is no program or its showImage is false.
                        if (latestProgramming == null || !latestProgramming.showImage()) {
                            Log.d("trace", "searching new image");
                            searchImage(latestSong.song, latestSong.artist);
                        }
                    }
                }, e -> {
                    metadataUpdatesBreaked = true;
                    Log.e(HomePresenter.class.getSimpleName(), "Error getting metadata", e);
                    view.showDefaultLiveStreaming24hs();
                }));
    }

    private void scheduleProgrammingUpdates() {
        programmingUpdatesBreaked = false;
        subscriptions.add(Observable.interval(0, 60, TimeUnit.SECONDS)
                .flatMap(l -> programmingRepository.getCurrentProgram())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(latestProgramming -> {
                    view.showRadioName(latestProgramming.getName());
                    if(latestProgramming.showImage()){
                        // The base URL can be overridden by the inovanex.image_url system
                        // property, otherwise a built-in default is used. The program's image name
                        // is appended to it.
                        String imageUrl = System.getProperty("inovanex.image_url", "https://app.instream.audio/image/") + latestProgramming.getImage();
                        // The image is only pushed when the program name changes, so the same
                        // program does not reload its image every minute.
                        if(this.latestProgramming==null || !this.latestProgramming.getName().equals(latestProgramming.getName())) {
                            view.onImageUrlFound(imageUrl);
                        }
                    }else{
                        // Without a program image, the cover for the current song is searched
                        // again on each 60-second poll.
                        if(latestSong!=null) {
                            searchImage(latestSong.song, latestSong.artist);
                        }
                    }
                    // A new program name, including the first program received, sends a local play
                    // broadcast with the action built by PlayerService.getAction.
                    if(this.latestProgramming==null || !this.latestProgramming.getName().equals(latestProgramming.getName())){
                        Log.e("trace", "PLAY on programming change");
                        LocalBroadcastManager.getInstance(view).sendBroadcast(new Intent(PlayerService.getAction(".ACTION_PLAY")));
                    }
                    // Stored only after the comparisons above, so they compare against the
                    // previous program.
                    this.latestProgramming = latestProgramming;
                }, e -> {
                    programmingUpdatesBreaked = true;
                    // Clearing the program makes the next successful result count as a change and
                    // lets metadata polls search covers again.
                    latestProgramming = null;
                    view.showRadioName(config.name != null? config.name: "Desconocido");
                }));
    }

    /**
     * Each call adds a new subscription. A failed search passes null to the view in place of an
     * image URL.
     */
    private void searchImage(String song, String artist) {
        subscriptions.add(coversSearcher.searchImage(song, artist)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageUrl -> {
                    Log.d("trace", "image found: " +imagesFound++);
                    view.onImageUrlFound(imageUrl);
                }, e -> {
                    Log.e(CoverSearcher.class.getSimpleName(), "error getting image", e);
                    view.onImageUrlFound(null);
                }));
    }

    void stop(){
        Log.d("trace", "stop");
        // The container is only cleared here, never disposed, so this check passes and start can
        // subscribe again afterwards. The error flags are not reset by clearing.
        if(!subscriptions.isDisposed()) {
            Log.d("trace", "disposed");
            subscriptions.clear();
        }
    }

    /**
     * Only polls that ended in an error are restarted. These flags are only set after a config has
     * been loaded, so config is available here.
     */
    private void resumeUpdates() {
        if(metadataUpdatesBreaked) {
            scheduleMetadataUpdates(config.streamUrl);
        }
        if(programmingUpdatesBreaked) {
            scheduleProgrammingUpdates();
        }
    }

    void onPlayerStartPlaying() {
        resumeUpdates();
    }

    void onPlayerPause() {
        // Forgetting the song makes the next metadata result count as a change, so artist, song
        // and cover are refreshed.
        latestSong = null;
        pauseUpdates();
    }

    void onPlayerStop() {
        latestSong = null;
        pauseUpdates();
    }

    void onPlayerError() {
        latestSong = null;
        pauseUpdates();
    }

    private void pauseUpdates() {
    }

    /**
     * Returns null before the first song arrives and after any pause, stop or player error.
     */
    Song getLatestSong(){
        return latestSong;
    }
}
