/*
 * Shows cropped bitmaps in one of two stacked ImageViews and crossfades between them.
 * showThumbnail puts a decoded thumbnail straight into the current slot with no animation.
 * showResource and crossfadeThumbnail decode, crop through applyCrop and pass the result to
 * crossfadeBitmap, which swaps slots on the UI thread and fades the old view out and the new one
 * in. After each completed fade the outgoing view is emptied and the bitmap stored by the previous
 * fade is recycled, so currentBitmap holds the bitmap from the last completed fade. recycle drops
 * the host references, after which the thumbnail methods return early.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapUtil;

class BitmapCrossfader
{
    private static final String TAG = "j";
    private Activity activity = null;
    private HomeController pageHost = null;
    private int pageIndex = -1;
    private ViewGroup container = null;
    /**
     * Holds the two ImageView ids, slot 0 then slot 1; activeSlot and previousSlot index into it,
     * and -1 means no slot has been used yet.
     */
    private int[] imageViewIds = new int[2];
    private Bitmap currentBitmap = null;
    /**
     * Crop bounds passed to applyCrop; stays null until setClipRect is called.
     */
    private Rect clipRect = null;
    int borderResId = -1;
    /**
     * Slot of the view currently showing; stays -1 until the first thumbnail or crossfade picks
     * slot 0.
     */
    private int activeSlot = -1;
    private int previousSlot = -1;


    /**
     * The container is looked up from the host's root view at once, so that root view must already
     * exist when this object is built.
     */
    BitmapCrossfader(Activity activity, HomeController pageHost, int pageIndex, int containerId, int firstImageViewId, int secondImageViewId)
    {
        this.activity = activity;
        this.pageHost = pageHost;
        this.pageIndex = pageIndex;
        this.container = ((ViewGroup)this.pageHost.getRootView().findViewById(containerId));
        this.imageViewIds[0] = firstImageViewId;
        this.imageViewIds[1] = secondImageViewId;
    }

    /**
     * Expects at least four values in Rect order: left, top, right, bottom.
     */
    final void setClipRect(int[] bounds) {
        this.clipRect = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    final synchronized void showThumbnail(String uri)
    {
        if (this.activity == null) {
            return;
        }
        int maxSize = this.activity.getResources().getInteger(R.integer.thumbnail_maximum_size);
        Bitmap thumbnail = applyCrop(BitmapUtil.decodeSampledBitmapFromUri(uri, maxSize, maxSize, -1));
        if (thumbnail == null) {
            return;
        }

        if (this.pageHost == null) {
            return;
        }
        View rootView = this.pageHost.getRootView();

        if (rootView == null) {
            return;
        }

        // The first display claims slot 0; later calls reuse whichever slot the last crossfade
        // made active and replace its image without a fade.
        if (this.activeSlot == -1)
            this.activeSlot = 0;

        ImageView imageView = (ImageView)rootView.findViewById(this.imageViewIds[this.activeSlot]);

        if (imageView == null) {
            return;
        }
        imageView.setImageBitmap(thumbnail);
        imageView.setVisibility(View.VISIBLE);
    }

    final synchronized void showResource(int resId) {
        crossfadeBitmap(applyCrop(BitmapFactory.decodeResource(this.activity.getResources(), resId)));
    }

    final synchronized void crossfadeThumbnail(String uri)
    {
        if (this.activity == null) {
            return;
        }

        int maxSize = this.activity.getResources().getInteger(R.integer.thumbnail_maximum_size);
        crossfadeBitmap(applyCrop(BitmapUtil.decodeSampledBitmapFromUri(uri, maxSize, maxSize, -1)));
    }

    private synchronized void crossfadeBitmap(final Bitmap bitmap){
        if (bitmap == null){
            return;
        }

        // View changes must happen on the UI thread; the slot swap also runs there, after this
        // method's lock has been released.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Log.i(TAG, "setNewBitmap");

                if (pageHost == null) {
                    return;
                }
                View rootView = pageHost.getRootView();

                if (rootView == null) {
                    return;
                }

                previousSlot = activeSlot;
                // Alternates slots: -1 becomes 0 on the first call, with previousSlot left at -1;
                // after that 0 becomes 1 and 1 becomes 0.
                activeSlot = ((activeSlot + 1) % 2);

                ImageView newView;
                if (activeSlot != -1){
                    newView = (ImageView)rootView.findViewById(imageViewIds[activeSlot]);
                }else
                    newView = null;

                if (newView == null) {
                    return;
                }

                newView.setImageBitmap(bitmap);

                ImageView previousView = null;
                // On the first crossfade previousSlot is -1, so previousView stays null and
                // transition returns without animating; the new image is set with no fade, and
                // because onEnd never runs, currentBitmap is not updated.
                if (previousSlot != -1)
                    previousView = (ImageView)rootView.findViewById(imageViewIds[previousSlot]);


                final ImageView previousViewCopy = (ImageView)previousView;
                transition(previousView, newView, new Runnable()
                {
                    public final void run() {
                        ImageView outgoingView = previousViewCopy;
                        if (outgoingView == null)
                            return;
                        // Clearing the view before recycling keeps it from drawing a recycled
                        // bitmap; the bitmap recycled here is the one stored by the previous
                        // completed fade, and the newly shown bitmap takes its place.
                        outgoingView.setImageBitmap(null);
                        if (currentBitmap != null)
                            currentBitmap.recycle();
                        currentBitmap = bitmap;
                    }
                });
            }
        });
    }

    /**
     * After this call the thumbnail methods stop at their activity check, and a crossfade runnable
     * still queued on the UI thread stops at its pageHost check.
     */
    final synchronized void recycle() {
        Log.v(TAG, "recycle");
        this.activity = null;
        this.pageHost = null;
        this.container = null;
        if (this.currentBitmap != null) {
            this.currentBitmap.recycle();
            this.currentBitmap = null;
        }
    }

    private synchronized void transition(final View outView, final View inView, final Runnable onEnd)
    {
        if ((outView == null) || (inView == null)) {
            return;
        }
        Log.i(TAG, "transitionView");

        // Both views are made visible so the incoming view can fade in over the outgoing one for
        // the full second.
        outView.setVisibility(View.VISIBLE);
        inView.setVisibility(View.VISIBLE);
        long durationMs = 1000L;

        final AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        fadeOut.setDuration(durationMs);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            // Hiding the faded view matters because an AlphaAnimation without fillAfter does not
            // keep its final alpha, so the view would otherwise reappear at full opacity.
            public final void onAnimationEnd(Animation animation) {
                outView.setVisibility(View.INVISIBLE);
                onEnd.run();
                fadeOut.setAnimationListener(null);
            }

            public final void onAnimationRepeat(Animation animation) {
            }

            public final void onAnimationStart(Animation animation) {
            }
        });

        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(durationMs);

        // Both animations start together with the same 1000 ms duration, so the end of the
        // fade-out marks the end of the whole crossfade.
        outView.startAnimation(fadeOut);
        inView.startAnimation(fadeIn);
    }

    /**
     * Crops into the border drawable borderResId at clipRect (-1: a reflected copy instead).
     */
    private synchronized Bitmap applyCrop(Bitmap bitmap) {
        return BitmapUtil.createThumbBitmap(this.activity, bitmap, this.clipRect, this.borderResId, 1, true);
    }
}
