/*
 * Loads the station configuration and keeps a local copy as a fallback. getConfig downloads and
 * parses the JSON, replaces the stored schedule through ProgrammingRepository and writes every
 * field to SharedPreferences. On any failure it switches to getSavedConfig, which rebuilds a
 * Config from those preferences. Preference keys come from string resources read through the
 * application context.
 */
package com.tt.inovanex.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.tt.inovanex.InovanexApplication;
import com.tt.inovanex.R;
import com.tt.inovanex.data.networking.VolleyGet;
import com.tt.inovanex.programation.Programation;

import io.reactivex.Observable;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRepository {
    private static final String TAG = ConfigRepository.class.getSimpleName();
    private ProgrammingRepository programmingRepository;
    private SharedPreferences sharedPref;

    public ConfigRepository(ProgrammingRepository programmingRepository, SharedPreferences sharedPreferences) {
        this.programmingRepository = programmingRepository;
        sharedPref = sharedPreferences;
    }

    /**
     * Nothing runs until subscription; the download then runs on Volley's threads and the later
     * steps on the main thread, where Volley answers. An error in any step, whether network,
     * parsing or storage, reaches onErrorResumeNext and is answered with the saved configuration.
     */
    public Observable<Config> getConfig(String id) {
        String url = System.getProperty("inovanex.config_url", "https://config.radio-app.example/api/config/") + id;
        return VolleyGet.downloadJson(url)
                .map(this::parseConfig)
                .doOnNext(config -> programmingRepository.updateProgrammings(config.programmings))
                .flatMap(c -> {
            // Each field goes under a resource key that getSavedConfig reads back. Only show_prog
            // uses a literal key, which both methods must keep identical. apply() writes
            // asynchronously.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.radioName), c.name);
            editor.putString(getString(R.string.streamUrl), c.streamUrl);
            editor.putString(getString(R.string.twitter), c.twitter);
            editor.putString(getString(R.string.face), c.facebook);
            editor.putString(getString(R.string.google), c.google_plus);
            editor.putString(getString(R.string.instagram), c.instagram);
            editor.putString(getString(R.string.web), c.web);
            editor.putInt(getString(R.string.radioId), c.radio_id);
            editor.putBoolean(getString(R.string.fixedColor), c.fixed_color);
            editor.putBoolean(getString(R.string.metadata), c.showMeta);
            editor.putBoolean("show_prog", c.show_prog);
            editor.putBoolean(getString(R.string.show_image), c.showImg);
            editor.apply();
            return Observable.just(c);
        }).onErrorResumeNext((e) -> {
            Log.e("appdebug", "error descargando config", e);
            return getSavedConfig(e);
        });
    }

    /**
     * Only the first element of the response array is used, and an empty array throws. Missing
     * required keys make getString or getInt throw, which is rethrown as a generic Exception. The
     * required keys are stream_url, name, twitter, face, google, instagram, fixed_color, metadata
     * and show_image; programation, show_prog and web are optional.
     */
    private Config parseConfig(String response) throws Exception {
        Config config;
        try{
            JSONArray jsonArray = new JSONArray(response);
            if(jsonArray.length() == 0) throw new Exception("Configuracion incompleta");
            JSONObject o = jsonArray.getJSONObject(0);
            Log.e(TAG, o.toString());
            config = new Config();
            if(o.has("programation")){
                config.programmings = new ArrayList<>();
                JSONArray jsonProgramaciones = o.getJSONArray("programation");
                for (int j = 0; j < jsonProgramaciones.length(); j++) {
                    // An entry that fails to parse is skipped, so the rest of the schedule still
                    // loads.
                    try {
                        config.programmings.add(new Programation(jsonProgramaciones.getJSONObject(j)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The station id comes from the app's resources, not from the response. A non-numeric
            // resource throws NumberFormatException, which the JSONException catch does not cover.
            config.radio_id = Integer.valueOf(InovanexApplication.getContext().getString(R.string.radio_id));
            config.streamUrl = o.getString("stream_url");
            config.name = o.getString("name");
            config.twitter = o.getString("twitter");
            config.facebook = o.getString("face");
            config.google_plus = o.getString("google");
            config.instagram = o.getString("instagram");
            config.show_prog = false;
            if (o.has("show_prog")) {
                // Integer flags become true only when equal to 1; 0, 2 or any other value gives
                // false.
                config.show_prog = o.getInt("show_prog") == 1;
            }

            config.web = "";
            if (o.has("web"))
                config.web = o.getString("web");
            config.fixed_color = false;
            if (o.getInt("fixed_color") == 1) config.fixed_color = true;
            config.showMeta = o.getInt("metadata") == 1;
            config.showImg = o.getInt("show_image") == 1;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new Exception("Datos incorrectos");
        }
        return config;
    }

    /**
     * A saved stream URL marks that a configuration was stored. Without it the original download
     * error is emitted, so subscribers see the failure only when no fallback exists.
     */
    public Observable<Config> getSavedConfig(final Throwable throwable) {
        return Observable.create(e -> {
            String streamUrl = sharedPref.getString(getString(R.string.streamUrl), null);
            if (streamUrl != null) {
                // Programmings are not kept in preferences, so the rebuilt Config leaves that list
                // null. radio_id again comes from the resource, and missing flags default to
                // false.
                Config config = new Config();
                config.radio_id = Integer.valueOf(InovanexApplication.getContext().getString(R.string.radio_id));
                config.streamUrl = streamUrl;
                config.name = sharedPref.getString(getString(R.string.radioName), null);
                config.twitter = sharedPref.getString(getString(R.string.twitter), null);
                config.facebook = sharedPref.getString(getString(R.string.face), null);
                config.google_plus = sharedPref.getString(getString(R.string.google), null);
                config.instagram = sharedPref.getString(getString(R.string.instagram), null);
                config.show_prog = sharedPref.getBoolean("show_prog", false);
                config.web = sharedPref.getString(getString(R.string.web), null);
                config.fixed_color = sharedPref.getBoolean(getString(R.string.fixedColor), false);
                config.showMeta = sharedPref.getBoolean(getString(R.string.metadata), false);
                config.showImg = sharedPref.getBoolean(getString(R.string.show_image), false);
                // Emits only while the subscriber is still attached.
                if (!e.isDisposed()) {
                    e.onNext(config);
                    e.onComplete();
                }
            } else {
                if (!e.isDisposed())
                    e.onError(throwable);
            }
        });
    }

    private String getString(int resId){
        return InovanexApplication.getContext().getString(resId);
    }
}
