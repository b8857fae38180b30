/*
 * Names the two kinds of elementary stream in a DVD title: audio and video.
 */
package com.torletro.media.dvd;

/** The elementary streams of a DVD title. */
public enum DvdStream {
    Audio,
    Video
}
