package com.teldavan.musiccutter.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * One audio file. The lists keep the file's path in artist and its duration in ms, as a String,
 * in album. Two SongInfo of the same file are equal.
 */
public class SongInfo implements Serializable {
    private String title;
    private String artist;
    private String album;
    private String uri;
    private String name;
    private long duration;
    private int bitrate;
    private long fileSize;
    private int sampleRate;
    private int start;
    public boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setUri(Uri uri) {
        this.uri = uri.toString();
    }

    public String getUriString() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public int getBitrate() {
        return bitrate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SongInfo)) {
            return false;
        }
        String otherPath = ((SongInfo) other).artist;
        return artist == null ? otherPath == null : artist.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return artist == null ? 0 : artist.hashCode();
    }
}
