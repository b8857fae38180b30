/*
 * Row holder filled by MediaQuery. Identity rests on filePath alone, so a set keeps only the first
 * row seen for a path, whatever its size or MIME type.
 */
package com.torletro.face.service;

/**
 * An image row of the media store; two items are equal when their file paths are.
 */
final class MediaItem {
    String filePath;
    int width;
    int height;
    String mimeType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaItem)) return false;
        String other = ((MediaItem) o).filePath;
        return filePath == null ? other == null : filePath.equals(other);
    }

    @Override
    public int hashCode() {
        return filePath == null ? 0 : filePath.hashCode();
    }
}
