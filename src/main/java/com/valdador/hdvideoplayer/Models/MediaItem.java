/*
 * A plain bean with one field per media-store column it carries, with getters and setters only and
 * no checks.
 */
package com.valdador.hdvideoplayer.Models;

import java.io.Serializable;

/**
 * One row of the media store, video or audio. Serializable, so lists of items travel in intents
 * and are kept in the play history.
 */
public class MediaItem implements Serializable {

    /**
     * A fixed id keeps serialized items readable after the class is rebuilt, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private long _ID;
    private String name;
    private String title;
    /**
     * The added date is stored twice, as text and as milliseconds. The setters are independent, so
     * each must be set by whoever fills the item.
     */
    private String dateAdded;
    private long dateAddedMillis;
    /**
     * Stored as a String, not a number, so any arithmetic on it needs parsing first.
     */
    private String duration;
    private long size;
    /**
     * The readable size is separate text that is not derived from size. Changing one does not
     * update the other.
     */
    private String sizeReadable;
    private String data;
    private String mime;
    // "video" or "audio"
    private String mediaType;

    public long get_ID() {
        return _ID;
    }

    public void set_ID(long _ID) {
        this._ID = _ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateAddedMillis() {
        return dateAddedMillis;
    }

    public void setDateAddedMillis(long dateAddedMillis) {
        this.dateAddedMillis = dateAddedMillis;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSizeReadable() {
        return sizeReadable;
    }

    public void setSizeReadable(String sizeReadable) {
        this.sizeReadable = sizeReadable;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
