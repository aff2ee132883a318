/*
 * A Serializable holder filled through setters, as AppUtils.getSongs does for each MediaStore row.
 * equals and hashCode both use only path, so a HashSet keeps one entry per file whatever the other
 * fields hold.
 */
package com.teldavan.musiccutter.model;

import android.net.Uri;

import java.io.Serializable;

/**
 * One audio file: its title, path and duration in ms (as a String). Two SongInfo of the same file
 * are equal.
 */
public class SongInfo implements Serializable {
    private String title;
    private String path;
    /**
     * Kept as the String the cursor returns; it may be null or non-numeric, and
     * AppUtils.formatDuration shows both as 00:00.
     */
    private String durationMs;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(String durationMs) {
        this.durationMs = durationMs;
    }

    public void setUri(Uri uri) {
        // Stored as its String form; the uri passed in must not be null.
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
        String otherPath = ((SongInfo) other).path;
        // Two paths that are both null count as equal, so two songs without a path compare equal.
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: the same path gives the same hash, and a null path gives 0.
        return path == null ? 0 : path.hashCode();
    }
}
