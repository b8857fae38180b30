package com.torletro.layout;

import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.player.MediaPlayerController;
import com.torletro.powerdvd.PMA140804_01.R;

/**
 * Maps seek bar progress to a time position and keeps the script side informed of seek start,
 * progress and end.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final VideoPlayerController controller;

    SeekBarChangeListener(VideoPlayerController videoplayercontroller) {
        controller = videoplayercontroller;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user drags seek; progress set from code must not trigger a seek.
        if (!flag)
            return;
        // Fraction of the bar, e.g. 250 of 1000 gives 0.25.
        double d = (double)i / controller.progressMax;
        String as[] = new String[2];
        as[0] = String.valueOf(d);
        if (controller.isNetworkStream)
            as[1] = "true";
        else
            as[1] = "false";
        // The script side hears about every drag, even for network streams, which never seek here.
        controller.CallJSFunction("huf.pal.VideoPlayer.isSeeking", as);
        if (controller.isNetworkStream)
            return;
        int j = controller.getDuration();
        // Clamped to the duration, e.g. 0.25 of 120000 ms gives 30000.
        int k = Math.max(0, Math.min(j, (int)((double)j * d)));
        if (controller.seeking) {
            // While a seek is running only the latest target is kept, so drags do not queue seeks.
            controller.pendingSeekTo = k;
        } else {
            if (controller.getCurState() == MediaPlayerController.PlayState.PLAYING) {
                // Playback pauses during the drag and the play button is locked until the touch
                // ends.
                controller.changePlayBtnEnabled = false;
                controller.pauseVideo(false, true);
            }
            controller.seekTo(k, true);
        }
        TextView textview = (TextView)controller.playerLayout.findViewById(R.id.textViewCurrent);
        if (textview != null) {
            // Shows m:ss under an hour and h:mm:ss above, e.g. 3725000 ms gives 1:02:05.
            int l = k / 1000;
            int i1 = l / 60;
            int j1 = i1 / 60;
            int k1 = l % 60;
            i1 %= 60;
            String s;
            if (j1 == 0) {
                StringBuilder stringbuilder = new StringBuilder();
                stringbuilder = stringbuilder.append(i1).append(":");
                Object obj;
                if (k1 > 9)
                	obj = Integer.valueOf(k1);
                else
                	obj = (new StringBuilder("0")).append(String.valueOf(k1)).toString();
                s = stringbuilder.append(obj).toString();
            } else {
                StringBuilder stringbuilder1 = (new StringBuilder()).append(j1).append(":");
                Object obj1;
                if (i1 > 9)
                	obj1 = Integer.valueOf(i1);
                else
                	obj1 = (new StringBuilder("0")).append(String.valueOf(i1)).toString();
                StringBuilder stringbuilder2 = stringbuilder1.append(obj1).append(":");
                Object obj2;
                if (k1 > 9)
                	obj2 = Integer.valueOf(k1);
                else
                	obj2 = (new StringBuilder("0")).append(String.valueOf(k1)).toString();
                s = stringbuilder2.append(obj2).toString();
            }
            textview.setText(s);
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
        // A new drag drops any resume or pause left over from an earlier one.
        controller.resumeAfterSeek = false;
        controller.pendingPause = false;
        String as[] = new String[2];
        as[0] = String.valueOf((double)seekbar.getProgress() / controller.progressMax);
        as[1] = "false";
        controller.CallJSFunction("huf.pal.VideoPlayer.startSeeking", as);
        controller.setControlsVisible(true);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        String as[] = new String[1];
        if (controller.isNetworkStream)
            as[0] = "true";
        else
            as[0] = "false";
        controller.CallJSFunction("huf.pal.VideoPlayer.endSeeking", as);
        if (controller.isNetworkStream) {
            controller.showControlsIfAllowed();
            return;
        }
        boolean flag;
        // After completion, playback is toggled again so the new position can play.
        if (controller.getCurState() == MediaPlayerController.PlayState.PLAYBACK_COMPLETED)
            flag = true;
        else
            flag = false;
        if (flag)
            controller.togglePlayPause(true);
        if (controller.getCurState() == MediaPlayerController.PlayState.PAUSED) {
            ImageButton imagebutton = (ImageButton)controller.playerLayout.findViewById(R.id.ImageButtonPause);
            // A visible pause button means playback was running before the drag, so it resumes
            // unless it had just completed.
            if (imagebutton.getVisibility() == 0 && !flag) {
                controller.pendingPause = true;
                controller.playPauseVideo(false);
            }
        }
        // Re-enables the play button that was locked when the drag paused playback.
        controller.changePlayBtnEnabled = true;
        if (controller.isControlBarShowUp())
            controller.setControlsVisible(false);
    }
}
