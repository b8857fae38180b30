/*
 * Opens a video on a MediaPlayerController when run: it logs the request, then calls openVideo
 * directly if the controller has no player thread, or otherwise sends an OPEN_VIDEO command to
 * that thread. Any Throwable raised on either route is logged and not rethrown.
 */
package com.torletro.player;

import android.util.Log;

public final class SourceLoader implements Runnable {
    final MediaPlayerController player;
    final String videoPath;
    final int    seekMSec;
    final String secondaryPath;
    final String extra;
    
    public SourceLoader(final MediaPlayerController player, String videoPath, int seekMSec, String secondaryPath, String extra)
    {
        this.player = player;
        this.videoPath = videoPath;
        this.seekMSec = seekMSec;
        this.secondaryPath = secondaryPath;
        this.extra = extra;
    }
    
    @Override
    public final void run()
    {
        MediaPlayerController.logOpenVideo(player, "openVideo: videoPath:[" + videoPath + "] filePath:[]" + " seekMSec:[" + seekMSec +"]");
        
        try 
        {
            if (null == player.playerThread) {
                player.openVideo(videoPath, secondaryPath, seekMSec, extra);
            }
            else {
                // The command arguments are positional: video path, secondary path, then the seek
                // position in milliseconds as text.
                player.playerThread.sendCommand(MediaPlayerController.Command.OPEN_VIDEO, new String[]{videoPath, secondaryPath, String.valueOf(seekMSec)});
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable keeps a failed open from propagating out of run to whatever
            // thread executes this loader.
            Log.e("VideoPlayer", "openVideo error ", e);
        }
    }
}
