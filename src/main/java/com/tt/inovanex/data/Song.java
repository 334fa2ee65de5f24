/*
 * One parsed now-playing entry: song and artist split from the stream title, plus the raw title.
 */
package com.tt.inovanex.data;

public class Song {
    public String song;
    public String artist;
    public String streamTitle;

    public Song(String song, String artist, String streamTitle) {
        this.song = song;
        this.artist = artist;
        this.streamTitle = streamTitle;
    }
}
