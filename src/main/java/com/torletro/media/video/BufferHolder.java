/*
 * Declares access to a held buffer, with calls to render it or release it.
 */
package com.torletro.media.video;

/**
 * Holds a decoded buffer until it is rendered or given back.
 */
interface BufferHolder<T> {
    T getBuffer();

    void release();

    void render();
}
