/*
 * Keeps a single process-wide media notification and the matching lock-screen remote control
 * client in static state. Callers set metadata and artwork, then call update with the playing
 * state. update pushes metadata to the remote control client, rebuilds the notification and posts
 * it under id 1357, then sets the playback state. Building first makes sure a low-importance
 * channel exists on API 26+, then fills small and large RemoteViews whose buttons broadcast
 * NOTIFICATION_COMMAND values 1 to 4. reset cancels the notification and restores the defaults;
 * release also unregisters the client that registerMediaButton created.
 */
package com.torletro.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapUtil;

import java.lang.reflect.InvocationTargetException;

public class MediaNotification {
    private static final String    TAG             = "g";
    /**
     * Created lazily in buildNotification and reused between builds; on API 23 and above the build
     * methods replace it with a freshly built object each time.
     */
    private static Notification        notification    = null;
    
	/**
	 * Slot 0 caches the content intent that reopens the player; reset swaps in a fresh empty
	 * array.
	 */
	private static PendingIntent[]	pendingIntents	= new PendingIntent[5];		// [1]~[4] are the values of NOTIFICATION_COMMAND
	/**
	 * Both views are created on first use by updateSmallView and updateLargeView, then reused
	 * until reset; update only posts on API above 15 once one of them exists.
	 */
	private static RemoteViews		smallView		= null;
	private static RemoteViews		largeView		= null;
	
	/**
	 * Placeholder metadata, shown until setMetadata is called and restored by reset.
	 */
	private static String			title			= "Title";
	private static String			artist			= "Artist";
	private static String			album			= "Album";
	/**
	 * Path of the artwork last loaded, used by setArtwork to skip decoding the same image again.
	 */
	private static String			artPath			= null;
	/**
	 * albumArt goes into the notification views and remoteArt into the remote control client; both
	 * are 128-pixel center crops of the same decoded image.
	 */
	private static Bitmap			albumArt		= null;
	private static Bitmap 			remoteArt		= null;
	
	private static boolean 			playing			= false;
    /**
     * Set back to false by reset; nothing else in this class writes it.
     */
    public  static boolean			active			= false;
    /**
     * Created by registerMediaButton and cleared by release; while it is null, update skips the
     * lock-screen metadata and playback state.
     */
    private static RemoteControlClient remoteControlClient = null;

    /**
     * Builds and returns a MusicPlayerNotification.
     *
     * @param context The Context for the notification.
     * @return MusicPlayerNotification for the specified parameters.
     */
    public static Notification getNotification(Activity context) {
        // The notification is rebuilt from the current static state on every call, so metadata,
        // artwork and playing state must be set beforehand.
        return buildNotification(context);
    }

	/**
	 * Sets the metadata information for the notification.
	 *
	 * @param title The notification title.
	 * @param artist The notification artist.
	 * @param album The notification album.
	 */
	public static void setMetadata(String title, String artist, String album) {
	    // Only stores the values; nothing changes on screen until update or getNotification
	    // rebuilds the notification.
	    MediaNotification.title		= title;
	    MediaNotification.artist	= artist;
	    MediaNotification.album		= album;
	}
	
	/**
	 * Sets the artwork for the notification.
	 *
	 * @param albumArtUrl The path of the album art.
	 */
	public static void setArtwork(String albumArtUrl) {
		if (!TextUtils.equals(artPath, albumArtUrl) || albumArt == null) {	// Don't set other album art for the same song.
			artPath = albumArtUrl;
			
		    // An empty or null path falls back to the bundled default image; any other path is
		    // decoded with a 128 by 128 target size.
		    Bitmap bitmap;
		    if (TextUtils.isEmpty(albumArtUrl))
		    	bitmap = BitmapFactory.decodeResource(App.fetchResources(), R.drawable.playback_default);
		    else
				bitmap = BitmapUtil.decodeSampledBitmapFromUri(artPath, 128, 128, 1);
			
			// If decoding fails the previous art stays; when albumArt is still null, the next call
			// with the same path tries again.
			if (bitmap != null) {
				albumArt = BitmapUtil.cropCenterSquare(bitmap, 128);
				remoteArt = BitmapUtil.cropCenterSquare(bitmap, 128);
				// The decoded source is recycled once both crops exist, and only the cropped
				// bitmaps are kept.
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Records the playing state and pushes it to the lock-screen client and the status bar
	 * notification, in that order.
	 */
	public static void update(Activity context, boolean isplaying) {
		playing = isplaying;
		
		// Lock-screen metadata is sent only when the artwork exists and is not recycled, and a
		// remote control client is registered on API 14+.
		if (remoteArt != null && !remoteArt.isRecycled() &&
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			remoteControlClient != null)
		{
			RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, remoteArt);
			editor.apply();
		}
		
		// The notification is posted only once album art exists, and on API above 15 only after a
		// RemoteViews was already built, so the first build there must come through
		// getNotification.
		if ((Build.VERSION.SDK_INT <= 15 || largeView != null || smallView != null) &&
			albumArt != null && !albumArt.isRecycled())
		{
			// A RuntimeException from notify is logged and swallowed so the playback state update
			// below still runs.
			try {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
	            		1357, buildNotification(context));
			} catch (RuntimeException e) {
				Log.d(TAG, "notify failed because of Runtime Exception");
				e.printStackTrace();
			}
		}
		
		// The playback state is set whether or not artwork or a notification was posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			remoteControlClient != null)
		{
		    remoteControlClient.setPlaybackState(playing ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}

    /**
     * Updates the notification when the player is in expanded view.
     */
    private synchronized static void updateLargeView() {
		// The buttons map to commands 1 previous, 2 play, 3 next and 4 close; the same numbers are
		// used for the small view.
		if (largeView == null) {
    		largeView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.view_notificationbar_large);
    	}
    	
		largeView.setOnClickPendingIntent(R.id.notificationLargePrev,		getPendingIntent(1));
    	largeView.setOnClickPendingIntent(R.id.notificationLargeNext,		getPendingIntent(3));
    	largeView.setOnClickPendingIntent(R.id.notificationLargePlay,		getPendingIntent(2));
    	largeView.setOnClickPendingIntent(R.id.notificationLargeClose,		getPendingIntent(4));
    	
    	largeView.setImageViewBitmap(R.id.notificationLargeAlbumArt, 		albumArt);
    	largeView.setTextViewText(R.id.notificationLargeTitle,	 			title);
    	largeView.setTextViewText(R.id.notificationLargeArtist,	 			artist);
    	largeView.setTextViewText(R.id.notificationLargeAlbum, 				album);
    	// While playing, the play button shows the pause image, and while paused it shows the play
    	// image.
    	largeView.setImageViewResource(R.id.notificationLargePlay, 			playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }

    /**
     * Updates the notification when the player is in compact view.
     */
    private synchronized static void updateSmallView() {
    	// Same as the large view but without an album line; the view is created once and refreshed
    	// on every build.
    	if (smallView == null) {
    		smallView = new RemoteViews(App.getAppContext().getPackageName(), R.layout.view_notificationbar_small);
    	}
    	
    	smallView.setOnClickPendingIntent(R.id.notificationPrev, 		getPendingIntent(1));
    	smallView.setOnClickPendingIntent(R.id.notificationNext, 		getPendingIntent(3));
    	smallView.setOnClickPendingIntent(R.id.notificationPlay, 		getPendingIntent(2));
    	smallView.setOnClickPendingIntent(R.id.notificationClose, 		getPendingIntent(4));
    	
    	smallView.setImageViewBitmap(R.id.notificationAlbumArt, 		albumArt);
    	smallView.setTextViewText(R.id.notificationTitle, 				title);
    	smallView.setTextViewText(R.id.notificationArtist, 				artist);
    	smallView.setImageViewResource(R.id.notificationPlay, 			playing ? R.drawable.state_notification_pause : R.drawable.state_notification_play);
    }
    
	/**
	 * @param buttonId Identifies the action to use for this event.
	 * @return {@link android.app.PendingIntent} for invoking an action like play/pause.
	 */
	public static PendingIntent getPendingIntent(int buttonId) {
		// buttonId indexes the cache directly, so only 0 to 4 are valid indexes and 1 to 4 are the
		// button commands.
		if (pendingIntents[buttonId] != null)
		    return pendingIntents[buttonId];
		
		final Intent action = new Intent("com.android.music.musicservicecommand").putExtra("NOTIFICATION_COMMAND", buttonId);
		// The button id doubles as the request code, which keeps the four broadcasts as distinct
		// PendingIntents even though they share one action; FLAG_UPDATE_CURRENT refreshes the
		// extras of any existing one.
		return pendingIntents[buttonId] = PendingIntent.getBroadcast(App.getAppContext(), buttonId, action, PendingIntent.FLAG_UPDATE_CURRENT);
    }
	
	/**
	 * @return {@link android.app.PendingIntent} that opens the player when the notification is clicked.
	 */
	private static PendingIntent getContentIntent(Activity context) {
		// Built once from the activity's current intent and cached until reset, so activities
		// passed in later do not change it.
		if (pendingIntents[0] != null)
		    return pendingIntents[0];
		
		// Uses request code 1357, the notification id; SINGLE_TOP lets an instance already on top
		// receive the intent, and the extra marks the launch as coming from the notification.
		return pendingIntents[0] = PendingIntent.getActivity(
	            context,
	            1357,
	            context.getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("NOTIFICATION_TO_MUSICPLAYER", true),
	            PendingIntent.FLAG_UPDATE_CURRENT);
	}

    @TargetApi(11)
    private synchronized static Notification buildNotification(Activity activity) {

        // The channel id and display name both come from the Music string, and the channel is
        // created only if the manager does not already have it.
        if (activity != null) {
            final String CHANNEL_ID = activity.getString(com.torletro.powerdvd.PMA140804_01.R.string.Music);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                // Notification channels exist only on API 26+
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    if (null == notificationManager.getNotificationChannel(CHANNEL_ID)) {
                        CharSequence name = activity.getString(com.torletro.powerdvd.PMA140804_01.R.string.Music);
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                        notificationManager.createNotificationChannel(mChannel);
                    }
                }
            }
        }

        // API 15 and below take the legacy path that fills fields on a plain Notification; newer
        // versions start from a builder-made notification.
        if (Build.VERSION.SDK_INT <= 15) {
            if (notification == null)
                notification = new Notification();

            buildSimpleNotification2(activity);
        }
        else {
            // The builder result here is only a starting object; the expanded build then fills in
            // its fields or replaces it.
            if (notification == null)
                notification = newBuilder(activity).build();

            if (Build.VERSION.SDK_INT <= 15)
                buildCompatNotification(activity);
            else
                buildExpandedNotification(activity);
        }

        return notification;
    }
    
    private synchronized static void buildSimpleNotification2(Activity context) {
    	// setLatestEventInfo is reached through reflection because the method no longer exists
    	// from API 23, where this path returns early.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		Log.e(TAG, "buildSimpleNotification() Skip. \"setLatestEventInfo\" was removed from sdk 23");
    		return;
    	}
    	// While playing, the icon shows the play image, and while paused it shows the pause image.
    	notification.icon 			= playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
    	notification.tickerText 	= title;
    	notification.flags 			= Notification.FLAG_ONGOING_EVENT;
    	// If the reflective call fails, the error is printed and the notification keeps only the
    	// icon, ticker and flags set above.
    	try {
	    	notification.getClass()
	    		.getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class)
	    		.invoke(notification, context, title, artist, getContentIntent(context));
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
    
    private static NotificationCompat.Builder newBuilder(Activity context) {
        // The channel id must match the one buildNotification creates, and both read the same
        // Music string.
        String CHANNEL_ID = context.getString(R.string.Music);
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }

	/**
	 * Builds a simple play/next/close notification given the state of the view
	 * and whether the media is playing.
	 *
	 * @param context The Context for the media player view.
	 */
    private synchronized static void buildCompatNotification(Activity context)
    {
        // The small view is refreshed first because both branches below attach it to the
        // notification.
        updateSmallView();
    	int version = android.os.Build.VERSION.SDK_INT;
    	// On API 23 and above a new notification built by the compat builder replaces the cached
    	// one; below that the cached object's fields are set directly.
    	if (version >= Build.VERSION_CODES.M) {
    		notification.flags = Notification.FLAG_ONGOING_EVENT;
    		NotificationCompat.Builder builder = newBuilder(context)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContent(smallView);
            builder.setContentIntent(getContentIntent(context));
            notification = builder.setSmallIcon(playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p)
                    .build();
    	}
    	else {
    		notification.flags 			= Notification.FLAG_ONGOING_EVENT;
    		notification.icon 			= playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
	    	notification.tickerText 	= title;
	    	notification.contentView 	= smallView;
	    	notification.contentIntent 	= getContentIntent(context);
    	}
    }

    /**
     * Builds an expanded play/next/close notification given the state of the
     * view and whether the media is playing.
     *
     * @param context The Context for the media player view.
     */
	@TargetApi(16)
    private synchronized static void buildExpandedNotification(Activity context)
    {
		// Both views are refreshed before use so they carry the current metadata, artwork and play
		// or pause image.
		updateSmallView();
    	updateLargeView();

    	int version = android.os.Build.VERSION.SDK_INT;
    	if (version >= Build.VERSION_CODES.M) {
    		notification.flags = Notification.FLAG_ONGOING_EVENT;
    		NotificationCompat.Builder builder = newBuilder(context)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContent(smallView);
            builder.setContentIntent(getContentIntent(context));
            notification = builder.setSmallIcon(playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p)
                    .build();
            // The builder is given only the small view, so the expanded layout is attached to the
            // built notification afterwards.
            notification.bigContentView = largeView;
    	}
    	else {
    		notification.flags 			= Notification.FLAG_ONGOING_EVENT;
	    	notification.icon 			= playing ? R.drawable.btn_notify_play_p : R.drawable.btn_notify_pause_p;
	    	notification.tickerText 	= title;
	    	notification.contentView 	= smallView;
	    	notification.bigContentView = largeView;
	    	notification.contentIntent 	= getContentIntent(context);
	    }
    }
    
    public static void reset(Activity context)
    {
        // With a null context the posted notification is not cancelled, but all static state below
        // is still cleared.
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1357);
        }
        
    	notification    = null;
    	
    	pendingIntents	= new PendingIntent[5];		// [1]~[4] are the values of NOTIFICATION_COMMAND
    	// Dropping the views forces the next build to inflate fresh RemoteViews with new click
    	// intents.
    	smallView		= null;
    	largeView		= null;
    		
    	title			= "Title";
    	artist			= "Artist";
    	album			= "Album";
    	artPath			= null;
    	albumArt		= null;
    	remoteArt 		= null;
    		
    	playing			= false;
        active			= false;
    }
    
    public static void release(Activity context)
    {
        // With a null context reset is skipped, so metadata and views survive and only the remote
        // control client is released.
        if (context != null) {
            reset(context);
        }
        
    	if (remoteControlClient != null) {
    		// On API below 14 the client reference is cleared without calling unregister.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    			((AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE)).unregisterRemoteControlClient(remoteControlClient);
    		remoteControlClient = null;
    	}
    }    
    
    @TargetApi(14)
	public static void registerMediaButton(ComponentName mediaButtonReceiver) {
    	// Only the first call registers a client; later calls do nothing until release clears it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && remoteControlClient == null) {
	    	Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		    mediaButtonIntent.setComponent(mediaButtonReceiver);
		    
			// Media button presses from the remote control client are broadcast to the given
			// receiver component, using request code 0 and no flags.
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(App.getAppContext(), 0, mediaButtonIntent, 0 /* flags */);
			remoteControlClient = new RemoteControlClient(mediaPendingIntent);
			// The lock-screen controls are limited to play/pause, previous and next.
			remoteControlClient.setTransportControlFlags(
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
					);
			((AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE)).registerRemoteControlClient(remoteControlClient);
    	}
	}
}
