package com.tt.inovanex.favourite;

import com.orm.SugarRecord;

/**
 * A song the listener saved from the home screen.
 */
public class Favourite extends SugarRecord {
    private String artist;
    private String song;

    public Favourite() {
    }

    public Favourite(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
