package com.valdador.hdvideoplayer.Models;

/**
 * A directory that holds media, with the count and total size of the media in it. Two folders
 * are equal when their paths are, so media of one directory gather in one Folder.
 */
public class Folder {

    private String name;
    private String path;
    private int totalVideos;
    private long totalSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTotalVideos() {
        return totalVideos;
    }

    public long getTotalSize() {
        return totalSize;
    }

    // Counts one more media item in this folder.
    public void videosPP() {
        totalVideos++;
    }

    // Adds one media item's size to the folder's total.
    public void sizePP(long size) {
        totalSize += size;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Folder && path != null && path.equals(((Folder) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
