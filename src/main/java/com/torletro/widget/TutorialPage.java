/*
 * Shows one-time full-screen tutorial overlays on a given parent view and records in
 * AppPreferences which named pages have been seen. showIfNotShown inflates the page's layout into
 * the parent, and the first touch on the overlay marks the page shown and removes it.
 * showVrFullTutorial works apart from that record: it shows an animated overlay on every call and
 * removes it after a fixed delay.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Simple Tutorial class that can display a fullscreen
 * image to tell the user how to do thing.
 */
public class TutorialPage {
	private static final String TAG = "i";
	/**
	 * Maps page names to layouts; inflateInto accepts only these two names.
	 */
	private static HashMap<String, Integer> layoutMap = new HashMap<>();
	static {
		layoutMap.put("Browse_Tutorial", R.layout.view_tutorial);
		layoutMap.put("Video_Gesture_Tutorial", R.layout.view_video_gesture_tutorial);
	}

	public Context context = null;
	public ViewGroup parent = null;
	public View view = null;
	private String pageName = null;

	public void dismiss() {
		// The page is marked shown before its view is removed, so it will not appear again.
		AppPreferences.getInstance(context).setTutorialPageIsShown(pageName, true);
		// Removes the view only while it is still attached, so a repeated dismiss does not try to
		// remove it twice.
		if (parent != null && view != null && parent.indexOfChild(view) >= 0) {
			parent.removeView(view);
		}
		// Clearing the references lets the overlay, its parent and the context be collected.
		context = null;
		parent = null;
		view = null;
	}

	private TutorialPage(final String pageName, Context context, ViewGroup parent, View view) {
		this.pageName = pageName;
		this.context = context;
		this.parent = parent;
		this.view = view;
	}

	public static View inflateInto(String pageName, Context context, ViewGroup parent) {
		// An unknown name gives a null Integer, and unboxing it throws NullPointerException.
		int layoutId = layoutMap.get(pageName);
		View view = View.inflate(context, layoutId, null);
		parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	public static TutorialPage showIfNotShown(final String pageName, Context context, ViewGroup parent) {
		if (parent == null)
			return null;

		// Locking on the parent serializes concurrent requests for the same container across the
		// shown check and the insertion.
		synchronized (parent) {
			if (AppPreferences.getInstance(context).isTutorialPageShown(pageName))
				return null;

			View view = inflateInto(pageName, context, parent);
			final TutorialPage page = new TutorialPage(pageName, context, parent, view);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch dismisses the page; returning false lets the event go on to the
					// view's own handling.
					page.dismiss();
					return false;
				}
			});

			// An empty click listener makes the overlay clickable, so it consumes touches instead
			// of passing them to views beneath.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});

			// The returned page is a separate instance from the one the touch listener dismisses;
			// both refer to the same view.
			return new TutorialPage(pageName, context, parent, view);
		}
	}

	public static boolean showVrFullTutorial(Activity activity, final ViewGroup parent) {
		if (null != activity && null != parent) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.view_vr_full_tutorial, parent, false);
			final Activity ui = activity;
			parent.addView(view);
			ImageView img = (ImageView) view.findViewById(R.id.img_phone_tilt);
			img.clearAnimation();
			AnimationDrawable animation = (AnimationDrawable) img.getBackground();
			// Stopping and then starting restarts the frame animation from its first frame, since
			// start has no effect on an animation that is already running.
			animation.stop();
			animation.start();
			Timer timer = new Timer();
			// The timer fires on a background thread, so the removal is posted back to the UI
			// thread 2500 ms after showing.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ui.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							parent.removeView(view);
						}
					});
				}
			}, 2500);
			return true;
		}
		else {
			Log.d(TAG, "updateVRFullTutorialPage() skip!! null argument");
			return false;
		}
	}
}
