/*
 * Looks up cover art for a search term with the iTunes search endpoint and emits a larger version
 * of the first result's artwork URL. The request is made only when the Observable is subscribed.
 */
package com.tt.inovanex.data;

import android.util.Log;

import com.tt.inovanex.data.networking.VolleyGet;

import io.reactivex.Observable;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoverSearcher {
    public Observable<String> searchImage(String artist, String q) {
        // Only q forms the search term. It is URL-encoded so that spaces and symbols survive the
        // query string.
        String query = "term="+ URLEncoder.encode(q);
        String url = System.getProperty("inovanex.search_url", "https://itunes.apple.com/search?") + query;

        return VolleyGet.downloadJson(url)
                .map(res -> {
                    JSONObject obj = new JSONObject(res);
                    JSONArray results = obj.getJSONArray("results");
                    if (results.length() > 0) {
                        JSONObject first = results.getJSONObject(0);
                        String strUrl = first.getString("artworkUrl100");
                        // A larger image is requested by rewriting the size text in the URL: every
                        // "100x100" becomes "700x700". An empty result list is emitted as an error
                        // instead.
                        strUrl = strUrl.replace("100x100", "700x700");
                        Log.d("Fabric", "Encontro portada url: " + strUrl);
                        return strUrl;
                    } else {
                        throw new Exception("No images found");
                    }
                });
    }
}
