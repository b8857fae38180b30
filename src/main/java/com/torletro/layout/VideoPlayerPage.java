/*
 * Drives a player screen controlled by a JavaScript controller, which pushes titles, position,
 * duration, playlist size, module type and the current image URL through the @JavascriptInterface
 * setters. Button, seek-bar and media-key events go back as calls to huf.VideoPlayerDMRController
 * functions. Values pushed while no view exists are kept in fields, and activate replays them
 * after building the play-from and play-to BitmapLoaders. Setters that touch views post their
 * changes to the UI thread. deactivate recycles and drops both loaders and forgets the URL.
 */
package com.torletro.layout;

import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.browser.BrowserPage;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.TopBarController.ModuleInfo;

public class VideoPlayerPage extends BrowserPage {

	private static final String TAG = "t";

	private BitmapLoader playFromLoader = null;
	private BitmapLoader playToLoader = null;
	private Boolean randomOn = false;
	private Boolean repeatOn = false;
	private Boolean playing = false;

	/**
	 * Starts at 1, so Previous and Next stay disabled until JS sends a larger size and
	 * setNextPrevious runs again; setPlayList alone does not refresh the buttons.
	 */
	private int playlistSize = 1;
	/**
	 * Last non-empty URL given to refreshUI, kept even when no loaders exist so activate can show
	 * it.
	 */
	private String currentUrl;
	private String durationText = null;
	private String playFromTitle = null;
	private String playToTitle = null;
	long startNanos = System.nanoTime();
	int maxCount = 3;

	public VideoPlayerPage(HufHost host) {
		super(host,LayoutPage.VideoPlayerDMR);
	}

	@Override
	public void preConfigChanged() {
		super.preConfigChanged();

		// Both loaders exist only between activate and deactivate; otherwise the layouts are left
		// alone.
		BitmapLoader playFromLoader = this.playFromLoader; 
		BitmapLoader playToLoader = this.playToLoader; 

		if (playFromLoader != null && playToLoader != null) {

			ViewGroup playFrom_layout = (ViewGroup) getRootView().findViewById(R.id.playFromLayout);
			ViewGroup playTo_layout = (ViewGroup) getRootView().findViewById(R.id.playToLayout);
			// Detaches the loaders' containers so postConfigChanged can add them to a ViewGroup
			// again, since a view that still has a parent cannot be added elsewhere.
			playFrom_layout.removeAllViews();
			playTo_layout.removeAllViews();
		}
	}

	private ModuleInfo topBarSpec = null;

	@Override
	public void activate() {
		super.activate();
		View rootView = getRootView();
		
		if(rootView == null)
			return;
		
		Log.i(TAG, "initLayout");
		// New loaders on every activate, because deactivate recycled and dropped the previous
		// ones.
		playFromLoader = new BitmapLoader(this.mHufHost, this, R.id.playFromObjects, R.id.playFromImageView);
		playToLoader = new BitmapLoader(this.mHufHost, this, R.id.playToObjects, R.id.playToImageView);		
		
		// The placeholder and crop array follow moduleType, so setCurrentModule must run before
		// activate for them to match; the play-to side always uses the device icon and the video
		// play-to crop array.
		int moduleResourceId = moduleType == ModuleType.VIDEO? R.drawable.video:
					moduleType == ModuleType.MUSIC? R.drawable.music: R.drawable.photo;
		int moduleArrayId = moduleType == ModuleType.VIDEO? R.array.videoPlayToDMR_playfrom_revise:
					moduleType == ModuleType.MUSIC? R.array.musicPlayToDMR_playfrom_revise: R.array.photoPlayToDMR_playfrom_revise;
		
		((BitmapLoader) playFromLoader).placeholderId = moduleResourceId;
		((BitmapLoader) playFromLoader).setCropRect(mHufHost.getResources().getIntArray(moduleArrayId));
		((BitmapLoader) playToLoader).placeholderId = R.drawable.device;
		((BitmapLoader) playToLoader).setCropRect(mHufHost.getResources().getIntArray(R.array.videoPlayToDMR_playto_revise));
		
		// Replays what the setters stored while no view existed: the last URL (null shows the
		// module's default image), the duration, button states and titles.
		refreshUI(currentUrl);
		updateDuration();
		
		setNextPrevious();
		setRepeatRandom();

		updatePlayTitles();
		initModule();

		rootView.findViewById(R.id.ImageButtonRepeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeat and random flip local state and the button at once, then notify JS, which
				// can later overwrite both through setIsRepeatPressed or setIsRandomPressed.
				if(repeatOn){
					repeatOn = false;
					v.setSelected(false);
				}else{
					repeatOn = true;
					v.setSelected(true);
				}
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.repeatPressed", null);
			}
		});
		rootView.findViewById(R.id.ImageButtonPrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.previousPressed", null);
			}
		});
		rootView.findViewById(R.id.ImageButtonNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.nextPressed", null);
			}
		});
		rootView.findViewById(R.id.ImageButtonRandom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(randomOn){
					randomOn = false;
					v.setSelected(false);
				}else{
					randomOn = true;
					v.setSelected(true);
				}
				HufHost.callJSFunction(mHufHost,  "huf.VideoPlayerDMRController.randomPressed", null);
			}
		});
		rootView.findViewById(R.id.ImageButtonPlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HufHost.callJSFunction(mHufHost,  "huf.VideoPlayerDMRController.playClicked", null);
			}
		});
		rootView.findViewById(R.id.ImageButtonPause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.pauseClicked", null);
			}
		});
		
		// Re-applies the last play state that JS pushed.
		togglePlayPause(this.playing);

		((SeekBar) rootView.findViewById(R.id.seekBarTime)).setMax(100);
		((SeekBar) rootView.findViewById(R.id.seekBarTime)).setOnSeekBarChangeListener(
													new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by setPosition also fires this callback, so only user drags are
				// sent and JS updates are not echoed back. A drag to 42 sends "0.42", a fraction
				// of the 0-100 range.
				if (!fromUser) {
					return;
				}
				double ds = ((double) progress) / 100.0;
				String[] jsParams = new String[] { String.valueOf(ds) };
				Log.v(TAG, "dseek = " + String.valueOf(ds));
				HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.updateSeek", jsParams);
			}
		});
		
		// Only video and music have a timeline; for photos the seek bar is hidden.
		if (moduleType == ModuleType.VIDEO || moduleType == ModuleType.MUSIC) {
			rootView.findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.linearLayoutSeekBar).setVisibility(View.GONE);
		}
	}

	@Override
	public void postConfigChanged() {
		super.postConfigChanged();

		BitmapLoader playFromLoader = this.playFromLoader; 
		BitmapLoader playToLoader = this.playToLoader; 

		// Re-attaches the containers found in activate, clearing each layout first so no leftover
		// children remain beside them.
		if (playFromLoader != null && playToLoader != null) {

			ViewGroup playFrom_layout = (ViewGroup) getRootView().findViewById(R.id.playFromLayout);
			ViewGroup playTo_layout = (ViewGroup) getRootView().findViewById(R.id.playToLayout);
			playFrom_layout.removeAllViews();
			playTo_layout.removeAllViews();
			playFrom_layout.addView(playFromLoader.container);
			playTo_layout.addView(playToLoader.container);
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Without a stored URL, the next activate shows the module's default image unless JS sends
		// a new one.
		this.currentUrl = null;
		
		// Recycling sets each loader's recycled flag, so images still queued for the UI thread are
		// not shown.
		if(this.playFromLoader != null) {
			this.playFromLoader.recycle2();
			this.playFromLoader = null;
		}
		
		if(this.playToLoader != null) {
			this.playToLoader.recycle2();
			this.playToLoader = null;
		}
	}

	@JavascriptInterface
	public void setPlayList(int size){
		playlistSize = size;
	}
	
	@JavascriptInterface
	public void setVolume(String volume) {}
	
	@JavascriptInterface
	public void setPlayFromTitle(String playFrom) {
		this.playFromTitle = playFrom;
		updatePlayTitles();
	}
	
	@JavascriptInterface
	public void setPlayToTitle(String playTo) {
		this.playToTitle = playTo;
		updatePlayTitles();
	}
	
	/**
	 * The Runnable reads both title fields when it runs, so the text shown is whatever was set
	 * last; activate calls this to restore titles.
	 */
	private void updatePlayTitles() {
		HufHost.runOnUiThread(mHufHost, new Runnable() {
			@Override
			public void run() {
				View rootView = getRootView();
					if(rootView == null)
						return;

				((TextView) rootView.findViewById(R.id.textViewPlayFromDevice)).setText(playFromTitle);
				((TextView) rootView.findViewById(R.id.textViewPlayToDevice)).setText(playToTitle);
			}
		});
	}
	
	@JavascriptInterface
	public void refreshUI(final String urlPath){
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			@Override
			public void run() {
				// Null and empty are treated alike: both clear currentUrl and show the current
				// module's default image.
				if (urlPath != null && !"".equals(urlPath)) {
					currentUrl = urlPath;
					// A loader is null before activate and after deactivate; the URL is then kept
					// for activate to replay.
					if (playFromLoader == null || playToLoader == null)
						return;
					// Both slots load the same URL, and each loader applies its own crop and
					// placeholder.
					playFromLoader.setImageFrom(urlPath);
					playToLoader.setImageFrom(urlPath);
				} else {
					currentUrl = null;
					int defaultImg = moduleType == ModuleType.VIDEO? R.drawable.play_to_def_video:
								moduleType == ModuleType.MUSIC? R.drawable.play_to_def_music: R.drawable.play_to_def_photo;
					
					if (playFromLoader == null || playToLoader == null)
						return;
					playFromLoader.setResourceImage(defaultImg);
					playToLoader.setResourceImage(defaultImg);
				}
				
			}
		});
	}
	
	@JavascriptInterface
	public void togglePlayPause(final boolean isPlaying){
		Log.i(TAG, "togglePlayPause: isplay: "+isPlaying);
		// Stored before posting, so activate and onMediaKeyPlayPause see the value even when there
		// is no view yet.
		this.playing = isPlaying;
		this.mHufHost.runOnUiThread(new Runnable() {
			public void run() {
				if (getRootView() == null)
					return;
				if (isPlaying) {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.VISIBLE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.GONE);
				} else {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.GONE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.VISIBLE);					
				}
				
			}
		});
	}
	
	@JavascriptInterface
	public void setCurrent(final String current){
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				View rootView = getRootView();
				if (rootView == null)
					return;
				((TextView) rootView.findViewById(R.id.textViewCurrent)).setText(current);
			}
		});
	}
	
	@JavascriptInterface
	public void setDuration(final String duration)
	{
		this.durationText = duration;
		updateDuration();
	}
	
	/**
	 * durationText is read when the Runnable runs, which lets activate restore a value set while
	 * no view existed.
	 */
	private void updateDuration(){
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				View rootView = getRootView();
					if(rootView == null)
						return;

				((TextView) rootView.findViewById(R.id.textViewDuration)).setText(durationText);
			}
		});
	}
	
	@JavascriptInterface
	public void setPosition(final float position){
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				View rootView = getRootView();
					if(rootView == null)
						return;

				((SeekBar) rootView.findViewById(R.id.seekBarTime)).setProgress((int) Math.floor(100 * position));
			}
		});
	}

	@JavascriptInterface
	public void setNextPrevious() {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				
				Log.v(TAG, "setNextPrevious");
				
				// Previous and Next are enabled only when the playlist has more than one item.
				if(playlistSize > 1){
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(true);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(true);
				}else{
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(false);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(false);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setRepeatRandom() {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				
				View rootView = getRootView();
				if(rootView == null)
					return;
				
				View repeatButton = rootView.findViewById(R.id.ImageButtonRepeat);
				if (repeatButton != null)
					repeatButton.setSelected(repeatOn);
								
				View randomButton = rootView.findViewById(R.id.ImageButtonRandom);
				if (randomButton != null)
					randomButton.setSelected(randomOn);
			}
		});
	}

	@JavascriptInterface
	public void setIsRepeatPressed(final boolean isRepeat) {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				
				// The field is set even with no root view, so setRepeatRandom in activate restores
				// the button later.
				repeatOn = isRepeat;
				
				View rootView = getRootView();
				if(rootView == null)
					return;

				View repeatButton = rootView.findViewById(R.id.ImageButtonRepeat);
				if (repeatButton != null)
					repeatButton.setSelected(isRepeat);
			}
		});
	}

	@JavascriptInterface
	public void setIsRandomPressed(final boolean isRandom) {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				
				// As with repeat, the state is kept before the view check so activate can restore
				// it.
				randomOn = isRandom;
				
				View rootView = getRootView();
				if(rootView == null)
					return;
				
				View randomButton = rootView.findViewById(R.id.ImageButtonRandom);
				if (randomButton != null)
					randomButton.setSelected(isRandom);
			}
		});
	}
	
	@JavascriptInterface
	public void drawArrow(){
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				ImageView imgVe = ((ImageView) getRootView().findViewById(R.id.ArrowVImageView));
				ClipDrawable clipDrawablev = (ClipDrawable) imgVe.getDrawable();
				// Each call reveals another fifth of both arrows: levels go 0, 2000, and so on up
				// to 10000 on the fifth call. On the sixth call 12000 exceeds 10000 and the level
				// resets to 0, restarting the sweep.
				clipDrawablev.setLevel(clipDrawablev.getLevel()+2000);
	            
				if(clipDrawablev.getLevel()>10000)
					clipDrawablev.setLevel(0);	
				
				ImageView imgH = ((ImageView) getRootView().findViewById(R.id.ArrowHImageView));
	            ClipDrawable clipDrawableH = (ClipDrawable) imgH.getDrawable();
	            clipDrawableH.setLevel(clipDrawableH.getLevel()+2000);
	            	
	            if(clipDrawableH.getLevel()>10000)
					clipDrawableH.setLevel(0);
				
			}
		}); 	
	}
	
	@JavascriptInterface
	public void hideArrowAnimation() {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
				getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
			}
		});
	}
	
	@JavascriptInterface
	public void showArrowAnimation() {
		HufHost.runOnUiThread(this.mHufHost, new Runnable() {
			public void run() {
				// Only the arrow matching the current orientation is shown; any other orientation
				// value leaves both visibilities unchanged.
				if (mHufHost.getResources().getConfiguration().orientation 
						== Configuration.ORIENTATION_LANDSCAPE) {
				getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.VISIBLE);
				getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);					
				} else if (mHufHost.getResources().getConfiguration().orientation 
						== Configuration.ORIENTATION_PORTRAIT) {
				getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
				getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.VISIBLE);					
				}
			}
		});
	}
	
	/**
	 * Photo until JS calls setCurrentModule; it selects placeholders, crop arrays, default images
	 * and seek-bar visibility.
	 */
	private int moduleType = ModuleType.PHOTO;
	
	@JavascriptInterface
	public void setCurrentModule(String module) {
		Log.i(TAG, "setCurrentModule: "+module);
		
		// Any value other than "video" or "music" selects photo.
		if (module.equals("video")) {
			moduleType = ModuleType.VIDEO;
		} else if (module.equals("music")) {
			moduleType = ModuleType.MUSIC;
		} else {
			moduleType = ModuleType.PHOTO;
		}
	}
		
	/**
	 * Plain int constants used as moduleType values.
	 */
	static final class ModuleType {

		public static final int MUSIC = 1;
		public static final int PHOTO = 2;
		public static final int VIDEO = 3;

		private static final int[] VALUES = { MUSIC, PHOTO, VIDEO };

		protected ModuleType() {
		}
	}

	@Override
	public ModuleInfo getTopBarSpec() {
		// Built once and cached; its module name is the same JS controller that the button and key
		// handlers call.
		if (topBarSpec == null) {
			topBarSpec = new ModuleInfo();

			topBarSpec.moduleName = "huf.VideoPlayerDMRController";
		}

		return topBarSpec;
	}

	@Override
	public void onMediaKeyPrevious() {
		HufHost.callJSFunction(mHufHost,  "huf.VideoPlayerDMRController.previousPressed", null);
	}

	@Override
	public void onMediaKeyNext() {
		HufHost.callJSFunction(mHufHost,  "huf.VideoPlayerDMRController.nextPressed", null);
	}

	@Override
	public void onMediaKeyPlayPause() {
		if (this.playing) {
			HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.playClicked", null);
		} else {
			HufHost.callJSFunction(mHufHost, "huf.VideoPlayerDMRController.pauseClicked", null);
		}
	}

}
