/*
 * Drives the jump-to-top button from grid scrolling. A fast upward scroll shows and arms it, and
 * reaching the top or scrolling down hides it. Once scrolling stops, an armed button stays for 4.5
 * s and then fades out over 0.5 s. The armed flag and the animator live on the fragment, reached
 * through the registering LoadPhotosTask, so the button's own click handler can cancel the same
 * animation.
 */
package com.torletro.face;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

final class PhotoScrollListener extends RecyclerView.OnScrollListener {
    final LoadPhotosTask task;
    PhotoScrollListener(LoadPhotosTask task) {
        this.task = task;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only an armed button gets a fade; the flag is reset, so later idle states leave it
        // alone.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && task.fragment.jumpButtonArmed) {
            if (task.fragment.scrollAnimator != null) {
                task.fragment.scrollAnimator.cancel();
                task.fragment.scrollAnimator = null;
            }
            task.fragment.jumpButtonArmed = false;
            // Animating alpha from 1 to 1 keeps the button opaque for 4500 ms, which serves as the
            // wait before the fade.
            ObjectAnimator delay = ObjectAnimator.ofFloat(task.fragment.jumpToTopButton, View.ALPHA, 1.0f, 1.0f);
            delay.setDuration(4500);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(task.fragment.jumpToTopButton, View.ALPHA, 1.0f, 0.0f);
            fadeOut.setDuration(500);
            task.fragment.scrollAnimator = new AnimatorSet();
            task.fragment.scrollAnimator
                    .play(delay)
                    .before(fadeOut);
            // After the fade, FadeOutListener sets the button to GONE.
            task.fragment.scrollAnimator.addListener(new FadeOutListener(this));
            task.fragment.scrollAnimator.start();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Reset animator for explicit scrolls
        if (first == 0) {
            if (task.fragment.scrollAnimator != null) {
                task.fragment.scrollAnimator.cancel();
                task.fragment.scrollAnimator = null;
            }
            task.fragment.jumpButtonArmed = false;
            task.fragment.jumpToTopButton.setAlpha(1.0f);
            task.fragment.jumpToTopButton.setVisibility(View.GONE);
        }
        else if (dy < -50) {
            if (task.fragment.scrollAnimator != null) {
                // Cancelling ends the old animation, whose listener hides the button, so
                // visibility is set only after the cancel.
                task.fragment.scrollAnimator.cancel();
                task.fragment.scrollAnimator = null;
            }
            task.fragment.jumpButtonArmed = true;
            task.fragment.jumpToTopButton.setAlpha(1.0f);
            task.fragment.jumpToTopButton.setVisibility(View.VISIBLE);
        } else if (dy > 4) {
            if (task.fragment.scrollAnimator != null) {
                task.fragment.scrollAnimator.cancel();
                task.fragment.scrollAnimator = null;
            }
            task.fragment.jumpButtonArmed = false;
            task.fragment.jumpToTopButton.setAlpha(1.0f);
            task.fragment.jumpToTopButton.setVisibility(View.GONE);
        }
    }
}
