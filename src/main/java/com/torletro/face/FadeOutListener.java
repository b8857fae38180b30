/*
 * Hides the jump-to-top button when its fade animation ends. It reaches the fragment through the
 * scroll listener's load task. Cancelling the animator also ends it, so a cancel hides the button
 * as well.
 */
package com.torletro.face;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class FadeOutListener extends AnimatorListenerAdapter {
    private final PhotoScrollListener scrollListener;

    FadeOutListener(PhotoScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        scrollListener.task.fragment.jumpToTopButton.setVisibility(View.GONE);
    }
}
