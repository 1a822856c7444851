/*
 * Immutable value object for the video and music lists. Headers set header and sectionTitle and
 * leave the rest null, which is why size and duration are boxed Longs. Tracks carry a title, path,
 * size, duration and formatted date.
 */
package com.dortano.sender.model;

/**
 * A video or music row, or the header of its folder or letter group (header, sectionTitle).
 */
public class MediaItem {
    boolean header;
    String sectionTitle;
    String title;
    String path;
    Long size;
    Long duration;
    String date;

    public MediaItem(boolean header, String sectionTitle, String title, String path, Long size, Long duration, String date) {
        this.header = header;
        this.sectionTitle = sectionTitle;
        this.title = title;
        this.path = path;
        this.size = size;
        this.duration = duration;
        this.date = date;
    }

    public boolean isHeader() {
        return header;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public Long getSize() {
        return size;
    }

    public Long getDuration() {
        return duration;
    }
}
