package com.valdador.hdvideoplayer.Models;

public class Video extends MediaItem {

    private static final long serialVersionUID = 1L;

    // Width x height as the media store gives it, e.g. "1280x720".
    private String resolution;

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }
}
