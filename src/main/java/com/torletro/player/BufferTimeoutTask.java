/*
 * A one-shot timer task that hands itself back to its BufferWatcher, which first checks that it is
 * still the armed task.
 */
package com.torletro.player;

import java.util.TimerTask;

/**
 * Fires when the player has been buffering for too long; the timeout is handled on the UI thread.
 */
final class BufferTimeoutTask extends TimerTask {
    final MediaPlayerController.BufferWatcher watcher;

    BufferTimeoutTask(MediaPlayerController.BufferWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.onTimeout(this);
    }
}
