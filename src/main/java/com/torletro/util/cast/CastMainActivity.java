/*
 * Shows a cast page that watches media routes for a cast device and returns the progress it was
 * started with. onCreate builds the views and takes the shared MediaRouter. onStart registers the
 * route callback with active discovery and replays the routes already known, and onStop
 * unregisters it. finish always sets an OK result carrying the received progress.
 */
package com.torletro.util.cast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The cast page for a media URL (extra "playToUrl", served by the local media server): it looks
 * for a cast device among the remote-playback routes and shows the title and what it found, with
 * a button to go back. The result gives back "progress" on the scale the caller sent it, so the
 * caller's player goes on from where casting began.
 */
public class CastMainActivity extends Activity {
    /**
     * Only routes offering remote playback are discovered or replayed.
     */
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();
    private MediaRouter router;
    private TextView status;
    /**
     * Read from the starting intent with a default of 0 and handed back unchanged by finish.
     */
    private int progress;

    /**
     * Runs on route changes while the activity is started; status ends up showing the id of the
     * last matching route added.
     */
    private final MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) {
            // The same test as CastHelper: a known device type whose id names a cast device.
            if (route != null && route.getDeviceType() != MediaRouter.RouteInfo.DEVICE_TYPE_UNKNOWN
                    && route.getId().toLowerCase().contains("cast")) {
                status.setText(route.getId());
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo route) {
            status.setText("No cast device");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        progress = intent.getIntExtra("progress", 0);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(String.valueOf(intent.getCharSequenceExtra("title")));
        status = new TextView(this);
        status.setText("No cast device");
        Button back = new Button(this);
        back.setText(android.R.string.cancel);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(title);
        layout.addView(status);
        layout.addView(back);
        setContentView(layout);

        // onStart and onStop use this router, and the callback writes to status, so both must be
        // set here before the activity starts.
        router = MediaRouter.getInstance(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The active scan and discovery request make the router search for devices while the page
        // is started; removeCallback in onStop ends this.
        router.addCallback(selector, routerCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN
                | MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Routes the router already knows are fed through the same callback, so a device found
        // earlier shows up at once.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(selector)) {
                routerCallback.onRouteAdded(router, route);
            }
        }
    }

    @Override
    protected void onStop() {
        router.removeCallback(routerCallback);
        super.onStop();
    }

    @Override
    public void finish() {
        Intent result = new Intent();
        result.putExtra("progress", progress);
        setResult(RESULT_OK, result);
        super.finish();
    }
}
