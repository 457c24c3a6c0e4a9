/*
 * A media item with audio tags: artist, album and an album id, on top of MediaItem's fields.
 */
package com.valdador.hdvideoplayer.Models;

public class Audio extends MediaItem {

    /**
     * A fixed id lets saved Audio objects be read back after the class is rebuilt.
     */
    private static final long serialVersionUID = 1L;

    private String artist;
    private String album;
    // Key of the album art in the media store.
    private long albumId;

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

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }
}
