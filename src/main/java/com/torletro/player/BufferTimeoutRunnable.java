/*
 * When run, stops the watched player's media player, then reports ERROR_BUFFER_TIME_OUT through
 * that player's own onError handler with extra value 0.
 */
package com.torletro.player;

final class BufferTimeoutRunnable implements Runnable
{
    final BufferTimeoutTask task;
    
    BufferTimeoutRunnable(BufferTimeoutTask task)
    {
        this.task = task;
    }
    
    @Override
    public final void run()
    {
        task.watcher.player.mediaPlayer.stop();
        task.watcher.player.onError(task.watcher.player.mediaPlayer, PlaybackErrors.ERROR_BUFFER_TIME_OUT, 0);
    }
}
