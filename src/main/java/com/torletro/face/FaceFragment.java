/*
 * Shows a grid of face clusters with their photo counts, read from the face database, and lets the
 * user hide unnamed faces, select faces, rename them or clear their names, and pause or resume the
 * face detection service. On resume the fragment registers an image content observer and, when
 * autoRefresh is set, starts a refresh loop on the main-thread handler. While detection runs, that
 * loop posts a load task each second; the task runs loadFaceItems on the single-thread executor,
 * and onPostExecute sorts the result with sortFaces and swaps it into faces for FaceAdapter. Name
 * changes update the in-memory FaceInfo at once and are written to the cluster table through the
 * same executor. faces, hiddenIds and selectedFaces are shared by the adapter, the menu handlers
 * and select mode on the UI thread, and showFaces and hiddenIds are saved to shared preferences
 * and read back in onCreate.
 */
package com.torletro.face;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.arch.persistence.db.SimpleSQLiteQuery;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.dao.PhotoCountQueries;
import com.torletro.face.database.model.IdLink;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.database.model.Person;
import com.torletro.face.service.MediaChangeObserver;
import com.torletro.huf4android.App;
import com.torletro.huf4android.MainPage;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host activity must implement FaceTagListener, or onAttach throws. The logging helpers below
 * implement com.base.Component and tag each line with the simple class name.
 */
public final class FaceFragment extends Fragment implements com.base.Component {

    /**
     * Static, so it is shared by every FaceFragment instance. Non-null means a load is queued or
     * running, and startRefresh will not start another until onPostExecute or stopRefresh clears
     * it.
     */
    private static AsyncTask<Void, Integer, List<FaceInfo>> loadTask;
    /**
     * Rows in display order as sortFaces leaves them: named faces, then visible unnamed faces,
     * then hidden faces. onPostExecute replaces the whole list, while the menu and name handlers
     * reorder it in place.
     */
    public List<FaceInfo> faces = new ArrayList<>();
    /**
     * When true, taps on items toggle entries in selectedFaces instead of calling listener, and
     * the tab bar shows the select-mode buttons.
     */
    public boolean selectMode = false;
    public RecyclerView.Adapter adapter;
    /**
     * Single thread created in onCreate. Load tasks and name writes both run here in the order
     * they are submitted, so a name write queued before a load is in the database before that load
     * reads it.
     */
    ExecutorService executor;
    /**
     * Keyed by face id, so selecting the same face twice keeps a single entry.
     */
    HashMap<Long, FaceInfo> selectedFaces = new HashMap<>();
    PopupWindow menuPopup;
    /**
     * Face ids are kept as decimal strings because the set is stored as a string set in shared
     * preferences. sortFaces both reads this set and adds to it.
     */
    Set<String> hiddenIds = new HashSet<>();
    /**
     * When false, the adapter leaves out the hidden tail of faces. It is saved together with
     * hiddenIds whenever a menu item changes it.
     */
    boolean showFaces = true;
    private FaceTagListener listener;
    private RelativeLayout tabBar;
    private View rootView;
    private ImageButton jumpToTopButton;
    private AnimatorSet fadeAnimator;
    private final Handler handler = new Handler();
    /**
     * Gates the detection service start and the refresh loop in onResume.
     */
    private boolean autoRefresh = true;
    /**
     * Set by stopRefresh and cleared by startRefresh. It is checked before the background load and
     * again in onPostExecute, so a result that arrives after a stop is dropped.
     */
    private AtomicBoolean refreshCancelled = new AtomicBoolean(false);
    private boolean showCounts = true;
    /**
     * True after a fast upward scroll has shown the jump button; when scrolling then goes idle,
     * the hold-and-fade animation starts and this flag is reset.
     */
    private boolean jumpButtonShown = false;
    private MediaChangeObserver contentObserver = new MediaChangeObserver();

    /**
     * Gives the fragment an empty arguments bundle; no arguments are read back in this class.
     */
    public static FaceFragment newInstance() {
        FaceFragment fragment = new FaceFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logE("onCreate %s", this);
        // Created per instance; onDestroy shuts it down, and after that it accepts no new tasks.
        executor = Executors.newSingleThreadExecutor();
        SharedPreferences sp = getActivity().getSharedPreferences("sp_face_pmp", Context.MODE_PRIVATE);
        showFaces = sp.getBoolean("sp_face_pmp_show", true);
        // Copies the stored set, because SharedPreferences requires that the set it returns not be
        // changed in place, and sortFaces edits hiddenIds.
        hiddenIds = new HashSet<>(sp.getStringSet("sp_face_pmp_hidden_set", new HashSet<String>()));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logE("onCreateView %s", this);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_face, container, false);
        // Must follow the inflate, since updateBackground returns early while rootView is null.
        updateBackground();
        jumpToTopButton = rootView.findViewById(R.id.jump_to_top);
        // Any running fade is cancelled before alpha is reset to 1, so a half-faded alpha does not
        // stay on the button the next time it is shown.
        jumpToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ((RecyclerView) rootView.findViewById(R.id.face_recycler_view)).scrollToPosition(0);
                if (fadeAnimator != null) {
                    fadeAnimator.cancel();
                    fadeAnimator = null;
                }
                jumpToTopButton.setAlpha(1.0f);
                jumpToTopButton.setVisibility(View.GONE);
            }
        });

        // Five columns in landscape and two in portrait; onConfigurationChanged repeats this
        // choice.
        final int column = App.isLandscape() ? 5 : 2;
        RecyclerView recyclerView = rootView.findViewById(R.id.face_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), column));
        adapter = new FaceAdapter();
        recyclerView.setAdapter(adapter);
        // Three cases by position and dy in pixels. At the very top (first fully visible item is
        // 0) the button hides; a fast upward scroll, for example dy = -80, shows it fully opaque;
        // a downward scroll of more than 4 pixels hides it. A move with dy from -50 to 4 leaves
        // the button as it is.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstPos = lm.findFirstCompletelyVisibleItemPosition();
                if (firstPos == 0) {
                    if (fadeAnimator != null) {
                        fadeAnimator.cancel();
                        fadeAnimator = null;
                    }
                    jumpButtonShown = false;
                    jumpToTopButton.setAlpha(1.0f);
                    jumpToTopButton.setVisibility(View.GONE);
                } else if (dy < -50) {
                    // The cancel must come before setVisibility(VISIBLE): cancelling an
                    // AnimatorSet runs onAnimationEnd, which sets the button to GONE.
                    if (fadeAnimator != null) {
                        fadeAnimator.cancel();
                        fadeAnimator = null;
                    }
                    jumpButtonShown = true;
                    jumpToTopButton.setAlpha(1.0f);
                    jumpToTopButton.setVisibility(View.VISIBLE);
                } else if (dy > 4) {
                    if (fadeAnimator != null) {
                        fadeAnimator.cancel();
                        fadeAnimator = null;
                    }
                    jumpButtonShown = false;
                    jumpToTopButton.setAlpha(1.0f);
                    jumpToTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Runs once per show, because jumpButtonShown is cleared below; a later idle state
                // without another fast upward scroll starts no new fade.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && jumpButtonShown) {
                    if (fadeAnimator != null) {
                        fadeAnimator.cancel();
                        fadeAnimator = null;
                    }
                    jumpButtonShown = false;
                    // Keep the button visible for a while, then fade it out
                    ObjectAnimator holdAnimator = ObjectAnimator.ofFloat(jumpToTopButton, View.ALPHA, 1.0f, 1.0f);
                    holdAnimator.setDuration(4500);
                    ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(jumpToTopButton, View.ALPHA, 1.0f, 0.0f);
                    fadeOutAnimator.setDuration(500);
                    fadeAnimator = new AnimatorSet();
                    // The fade starts only after the 4500 ms hold ends, so the button disappears
                    // about 5000 ms (4500 + 500) after scrolling stops.
                    fadeAnimator.play(holdAnimator).before(fadeOutAnimator);
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Also runs when the set is cancelled, which is why each branch that
                            // cancels sets the visibility itself afterwards.
                            jumpToTopButton.setVisibility(View.GONE);
                        }
                    });
                    fadeAnimator.start();
                }
            }
        });
        tabBar = rootView.findViewById(R.id.tab_bar);
        setupTopBar(rootView);

        // Built once per fragment instance; on later onCreateView calls the existing popup and its
        // handlers are reused.
        if (menuPopup == null) {
            menuPopup = new PopupWindow(getActivity());
            menuPopup.setWidth((int) getResources().getDimension(R.dimen.f240dp));
            menuPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            //noinspection deprecation
            menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_drawer_background));
            menuPopup.setOutsideTouchable(true);
            menuPopup.setFocusable(true);
            LayoutInflater inflater1 = LayoutInflater.from(getActivity());
            // The container only supplies layout parameters here; the menu view becomes the
            // popup's content and is not attached to the container.
            final View menuRoot = inflater1.inflate(R.layout.fragment_face_menu, container, false);

            View btnHide = menuRoot.findViewById(R.id.txt_hide);
            // With showTemp false, showFaces becomes false and hiddenIds is kept. sortFaces with
            // hideNewFaces true then adds the id of each unnamed face to the set, so the adapter
            // drops every unnamed face.
            btnHide.setOnClickListener(new View.OnClickListener() {
                final boolean showTemp = false;

                @Override
                public final void onClick(View v) {
                    showFaces = this.showTemp;
                    if (showFaces) {
                        hiddenIds.clear();
                    }
                    sortFaces(faces, true);
                    adapter.notifyDataSetChanged();
                    menuPopup.dismiss();
                    // Saved after sortFaces so that the stored set includes the ids that sortFaces
                    // has just added.
                    getActivity().getSharedPreferences("sp_face_pmp", Context.MODE_PRIVATE).edit()
                            .putBoolean("sp_face_pmp_show", showFaces)
                            .putStringSet("sp_face_pmp_hidden_set", hiddenIds)
                            .apply();
                    updateEmptyView();
                }
            });

            View btnShow = menuRoot.findViewById(R.id.txt_show);
            // With showTemp true, hiddenIds is cleared before sorting, so every face is shown and
            // an empty set is saved.
            btnShow.setOnClickListener(new View.OnClickListener() {
                final boolean showTemp = true;

                @Override
                public final void onClick(View v) {
                    showFaces = this.showTemp;
                    if (showFaces) {
                        hiddenIds.clear();
                    }
                    sortFaces(faces, false);
                    adapter.notifyDataSetChanged();
                    menuPopup.dismiss();
                    getActivity().getSharedPreferences("sp_face_pmp", Context.MODE_PRIVATE).edit()
                            .putBoolean("sp_face_pmp_show", showFaces)
                            .putStringSet("sp_face_pmp_hidden_set", hiddenIds)
                            .apply();
                    updateEmptyView();
                }
            });

            View txtEditName = menuRoot.findViewById(R.id.txt_edit_name);
            txtEditName.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    setSelectMode(true);
                    adapter.notifyDataSetChanged();
                    menuPopup.dismiss();
                }
            });

            TextView pauseResumeFaceDetect = menuRoot.findViewById(R.id.pause_resume_face_detect);
            // The service and the refresh loop are switched together. The service starts before
            // startRefresh, because the posted poll step checks whether the service is running
            // when it decides to repost.
            pauseResumeFaceDetect.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (App.isFaceDetectServiceRunning()) {
                        App.stopFaceDetectService();
                        stopRefresh();
                    } else {
                        App.startFaceDetectService();
                        startRefresh();
                    }
                    menuPopup.dismiss();
                }
            });

            menuPopup.setContentView(menuRoot);
        }
        return rootView;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logE("onConfigurationChanged %s", newConfig);
        final int column = App.isLandscape() ? 5 : 2;
        RecyclerView recyclerView = rootView.findViewById(R.id.face_recycler_view);
        // Applies the new column count; the adapter stays the same.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), column));
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        logE("onAttach %s", this);
        if (context instanceof FaceTagListener) {
            listener = (FaceTagListener) context;
        } else {
            // Fails fast, because item taps outside select mode call listener without a null
            // check.
            throw new RuntimeException(context + " must implement " + FaceTagListener.class.getSimpleName());
        }
    }

    @Override
    public final String _fmt(String format, Object... args) {
        // Locale.US keeps number formatting in log lines independent of the device locale.
        return String.format(Locale.US, format, args);
    }

    @Override
    public final String LTag() {
        return getClass().getSimpleName();
    }

    @Override
    public final void logE(String message) {
        Log.e(LTag(), message);
    }

    @Override
    public final void logE(String format, Object... args) {
        logE(_fmt(format, args));
    }

    @Override
    public final void onPause() {
        super.onPause();
        logE("onPause %s", this);
        // Stops observing and polling while paused. A load already running finishes, but
        // refreshCancelled makes its result be dropped.
        unregisterObserver();
        stopRefresh();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        logE("onDetach %s", this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        logE("onDestroy %s", this);
        // shutdown still runs name writes that are already queued, but no later submission is
        // accepted.
        executor.shutdown();
        listener = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        logE("onResume %s", this);
        registerObserver();
        if (autoRefresh) {
            if (!App.isFaceDetectServiceRunning()) {
                App.startFaceDetectService();
            }
            // Updates the info text from the current list before the first load returns.
            updateEmptyView();
            startRefresh();
        }
    }

    /**
     * Public and safe to call before the view exists, because it returns early then. A stored
     * background id of zero or less falls back to R.drawable.bg.
     */
    public final void updateBackground() {
        if (rootView == null) {
            return;
        }
        View background = rootView.findViewById(R.id.fragment_bg);
        if (background == null) {
            return;
        }
        AppPreferences preferences = AppPreferences.getInstance(App.getAppContext());
        if (preferences != null) {
            int backgroundResId = preferences.getBackgroundID();
            if (backgroundResId <= 0) {
                backgroundResId = R.drawable.bg;
            }
            background.setBackgroundResource(backgroundResId);
        }
    }

    /**
     * Also called from setSelectMode(false) to restore the bar after select mode hid slot 1 and
     * set slot 5. The slot 1 listener calls onBackPressed, and the slot 3 listener opens the popup
     * menu just below the top bar, offset by top_bar_height.
     */
    private void setupTopBar(View root) {
        ((((TopBar) root.findViewById(R.id.top_bar)).setTitle(getString(R.string.Faces)).setButton(1, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        }))).setButton(3, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TextView pauseResumeFaceDetect = menuPopup.getContentView().findViewById(R.id.pause_resume_face_detect);
                if (listener != null) {
                    // The label is refreshed each time the menu opens, so it matches the current
                    // service state.
                    pauseResumeFaceDetect.setText(App.isFaceDetectServiceRunning() ? "Pause face detection" : "Resume face detection");
                }
                menuPopup.showAtLocation(root, Gravity.RIGHT | Gravity.TOP, 0, (int) getResources().getDimension(R.dimen.top_bar_height));
            }
        });

    }


    /**
     * Unregisters first so that repeated onResume calls never leave the same observer registered
     * twice. The true flag also delivers changes for descendant URIs of the images URI.
     */
    public final void registerObserver() {
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getResolver();
        if (resolver != null) {
            resolver.unregisterContentObserver(this.contentObserver);
            resolver.registerContentObserver(imageUri, true, this.contentObserver);
        }
    }

    /**
     * Returns null while detached, and both observer methods then do nothing.
     */
    private ContentResolver getResolver() {
        Activity activity = this.getActivity();
        return activity == null ? null : activity.getContentResolver();
    }

    public final void unregisterObserver() {
        ContentResolver resolver = getResolver();
        if (resolver != null) {
            resolver.unregisterContentObserver(this.contentObserver);
        }
    }

    /**
     * Entering select mode hides slot 1, makes slot 5 leave select mode, inflates the select-mode
     * tab into tabBar and stops refreshing, so the list does not change while faces are selected.
     * Leaving it restores the top bar, clears the selection, empties the tab bar and restarts
     * refreshing. Both paths rebind every row.
     */
    public final void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (selectMode) {
            ((TopBar) rootView.findViewById(R.id.top_bar))
                    .hideButton(1)
                    .setButton(5, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            setSelectMode(false);
                        }
                    });
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // With attachToRoot true, inflate returns tabBar itself, so the lookups below search
            // the whole bar.
            View tabRoot = inflater.inflate(R.layout.fragment_face_tab_select_mode, tabBar, true);
            tabRoot.findViewById(R.id.btn_select_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Toggle: if fewer faces are selected than loaded, all are selected; otherwise
                    // all are cleared. For example, 3 of 5 selected becomes 5, and 5 of 5 becomes
                    // none.
                    if (selectedFaces.size() < faces.size()) {
                        for (FaceInfo info : faces) {
                            selectedFaces.put(info.id, info);
                        }
                    } else {
                        selectedFaces.clear();
                    }
                    adapter.notifyDataSetChanged();
                    updateTabButtons();
                }
            });
            tabRoot.findViewById(R.id.btn_remove_tag).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only faces that still have a name are changed. The in-memory name is cleared
                    // at once, and the database write for each related cluster runs later on the
                    // executor.
                    for (FaceInfo faceData : selectedFaces.values()) {
                        if (!"".equals(faceData.name)) {
                            faceData.name = "";
                            final long faceId = faceData.id;
                            executor.submit(new Runnable() {
                                @Override
                                public final void run() {
                                    // Each pair related to this face id has the cluster named by
                                    // its firstId renamed; the same loop is used by both rename
                                    // paths.
                                    for (IdPair pair : DatabaseHolder.getInstance().tagMapDao().getRelatedByCid(faceId)) {
                                        DatabaseHolder.getInstance().clusterDao().updateName(pair.firstId, "");
                                    }
                                }
                            });
                        }
                    }
                    // Moves the faces that were cleared out of the named group;
                    // setSelectMode(false) then rebinds the rows and restarts refreshing, and the
                    // next load is queued behind these writes.
                    sortFaces(faces, false);
                    setSelectMode(false);
                }
            });
            tabRoot.findViewById(R.id.btn_rename).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Only the first selected face is renamed; updateTabButtons shows this button
                    // only when exactly one face is selected.
                    if (selectedFaces.size() != 0) {
                        Iterator<FaceInfo> iterator = selectedFaces.values().iterator();
                        final FaceInfo facedata = iterator.next();
                        new FaceNameDialog(getActivity(), facedata.id, new FaceNameDialog.OnNameSelectedListener() {
                            @Override
                            public void onNameSelected(String newName) {
                                facedata.name = newName;
                                final long faceId = facedata.id;
                                final String faceName = newName;
                                executor.submit(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (IdPair pair : DatabaseHolder.getInstance().tagMapDao().getRelatedByCid(faceId)) {
                                            DatabaseHolder.getInstance().clusterDao().updateName(pair.firstId, faceName);
                                        }
                                    }
                                });
                                // Re-sorts in place so the renamed face joins the named group
                                // before select mode ends.
                                sortFaces(faces, false);
                                setSelectMode(false);
                            }
                        }).show();
                    }
                }
            });
            updateTabButtons();
            stopRefresh();
        } else {
            setupTopBar(rootView);
            selectedFaces.clear();
            tabBar.removeAllViews();
            startRefresh();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 0 selected hides both buttons, 1 selected shows both, and 2 or more show only remove tag. It
     * needs the select-mode tab to be inflated into tabBar.
     */
    final void updateTabButtons() {
        if (selectedFaces.size() == 0) {
            tabBar.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            tabBar.findViewById(R.id.btn_remove_tag).setVisibility(View.GONE);

        } else if (selectedFaces.size() == 1) {
            tabBar.findViewById(R.id.btn_remove_tag).setVisibility(View.VISIBLE);
            tabBar.findViewById(R.id.btn_rename).setVisibility(View.VISIBLE);
        } else {
            tabBar.findViewById(R.id.btn_remove_tag).setVisibility(View.VISIBLE);
            tabBar.findViewById(R.id.btn_rename).setVisibility(View.GONE);
        }

    }

    /**
     * Clears the cancel flag, then posts a step that starts a load unless one is pending and
     * reposts itself every 1000 ms while detection runs. When detection is not running, the step
     * runs once. For example, if a load takes 2500 ms, the ticks at 1000 and 2000 ms skip, and the
     * tick at 3000 ms starts the next load.
     */
    final void startRefresh() {
        refreshCancelled.set(false);
        handler.post(new Runnable() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public final void run() {
                if (loadTask == null) {
                    loadTask = createLoadTask();
                    loadTask.executeOnExecutor(executor);
                }
                // Keep polling while face detection is running
                if (App.isFaceDetectServiceRunning()) {
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    final void stopRefresh() {
        refreshCancelled.set(true);
        // Clearing loadTask lets the next startRefresh create a new task while an older one may
        // still run; the older one also sets loadTask to null when it ends.
        loadTask = null;
        // A null token removes every pending callback on this handler, which ends the poll loop.
        handler.removeCallbacksAndMessages(null);
    }

    final void updateEmptyView() {
        TextView info = rootView.findViewById(R.id.txt_info);
        if (info == null) {
            return;
        }
        // The empty view appears when every loaded face is hidden, and also when there are no
        // faces (0 == 0).
        if (faces.size() == hiddenCount()) {
            if (!App.isFaceDetectServiceRunning()) {
                // With detection stopped, message_no_face_found is used once any scan has counted,
                // otherwise There_are_no_media_items; for example, 0 faces and scannedCount 12
                // selects message_no_face_found.
                int message = (MainPage.scannedCount.get() != 0 || MainPage.completedCount.get() != 0) ? R.string.message_no_face_found : R.string.There_are_no_media_items;
                info.setText(getString(message));
            } else {
                info.setText(getString(R.string.message_prepare_face_tagging));
            }
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
    }

    // Number of loaded faces whose ids are in hiddenIds; ids of faces not loaded are not counted.
    final int hiddenCount() {
        // Walks all of faces on each call; getItemCount calls it on every layout pass while
        // showFaces is false.
        int hidden = 0;
        for (FaceInfo info : faces) {
            if (hiddenIds.contains(Long.toString(info.id))) {
                hidden++;
            }
        }
        return hidden;
    }

    // Sorts by count (descending), then orders named, unnamed and hidden faces
    public final void sortFaces(List<FaceInfo> faces, boolean hideNewFaces) {
        Collections.sort(faces, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                FaceInfo l = (FaceInfo) o1;
                FaceInfo r = (FaceInfo) o2;
                // Descending by count; for example, counts 3, 9, 5 become 9, 5, 3.
                // Collections.sort is stable, so faces with equal counts keep their earlier order.
                return r.count < l.count ? -1 : (r.count == l.count ? 0 : 1);
            }
        });

        List<FaceInfo> namedFaces = new ArrayList<>();
        List<FaceInfo> unnamedFaces = new ArrayList<>();
        List<FaceInfo> hiddenFaces = new ArrayList<>();

        // Each bucket keeps the count order because the list is walked in sorted order. A named
        // face is always removed from hiddenIds, so naming a hidden face brings it back. An
        // unnamed face is hidden when hideNewFaces is set or its id is already in the set.
        // Example: A(9, unnamed, hidden), B(5, named), C(3, unnamed) becomes B, C, A.
        for (FaceInfo faceData : faces) {
            String faceId = Long.toString(faceData.id);
            if (!faceData.name.equals("")) {
                if (hiddenIds.contains(faceId)) {
                    hiddenIds.remove(faceId);
                }
                namedFaces.add(faceData);
            } else {
                if (hideNewFaces || hiddenIds.contains(faceId)) {
                    hiddenFaces.add(faceData);
                    hiddenIds.add(faceId);
                } else {
                    unnamedFaces.add(faceData);
                }
            }
        }
        // Refills the same list object, so callers holding faces, including the adapter, see the
        // new order; this keeps hidden faces at the tail that getItemCount trims.
        faces.clear();
        faces.addAll(namedFaces);
        faces.addAll(unnamedFaces);
        faces.addAll(hiddenFaces);
    }

    /**
     * The anonymous task holds FaceFragment.this and runs doInBackground on executor. Only persons
     * with a photo count above zero become rows, and each person's type field becomes
     * FaceInfo.imagePath, the file that onBindViewHolder loads.
     */
    public final AsyncTask<Void, Integer, List<FaceInfo>> createLoadTask() {
        return new AsyncTask<Void, Integer, List<FaceInfo>>() {
            @Override
            protected List<FaceInfo> doInBackground(Void[] params) {
                // Bails out early when refresh was cancelled. onPostExecute skips a null result,
                // so this null is never assigned to faces.
                if (refreshCancelled.get()) {
                    return null;
                }
                List<FaceInfo> updatedList = new ArrayList<>();
                List<Person> personList = loadFaceItems();
                for (Person p : personList) {
                    if (p.photoCount > 0) {
                        FaceInfo face = new FaceInfo(p.personId, p.name, p.type, p.photoCount);
                        updatedList.add(face);
                    }
                }
                // Sorting is done in onPostExecute on the UI thread, because it reads and changes
                // the shared hiddenIds set that the UI thread also uses.
                Log.i("FDS", "Updated UI with " + updatedList.size());
                return updatedList;
            }

            @Override
            protected void onPostExecute(List<FaceInfo> faces) {
                super.onPostExecute(faces);
                // Cleared first, even when the result is dropped, so the next poll tick can start
                // another load.
                loadTask = null;
                if (!refreshCancelled.get() && faces != null) {
                    FaceFragment.this.sortFaces(faces, false);
                    // The sorted new list replaces faces; rows are rebound from it right after.
                    FaceFragment.this.faces = faces;
                    if (FaceFragment.this.adapter != null) {
                        FaceFragment.this.adapter.notifyDataSetChanged();
                    }
                    updateEmptyView();
                }
            }
        };
    }

    /**
     * Runs on the executor thread. It maps source ids to counts (the targetId column) from
     * leftJoinQuery and persons by id, keeps the first pair per secondId, and returns the person
     * named by each kept pair's firstId with the count for its secondId. Example: pairs (7,100),
     * (8,100), (9,101) keep 100→7 and 101→9; with counts {100: 4}, person 7 gets 4 and person 9
     * keeps its stored count. A person reached by two kept pairs is added twice, carrying the
     * count set last. The result follows HashMap order, which sortFaces fixes later.
     */
    @SuppressLint("UseSparseArrays")
    private static List<Person> loadFaceItems() {
        SimpleSQLiteQuery query = new SimpleSQLiteQuery(PhotoCountQueries.leftJoinQuery);
        List<IdLink> links = DatabaseHolder.getInstance().tagMapDao().getPhotoCounts(query);
        HashMap<Long, Long> photoCountMap = new HashMap<>();

        for (IdLink link : links) {
            photoCountMap.put(link.sourceId, link.targetId);
        }

        List<Person> personEntities = DatabaseHolder.getInstance().clusterDao().getAll();
        Map<Long, Person> personMap = new HashMap<>();
        for (Person person : personEntities) {
            personMap.put(person.personId, person);
        }

        List<IdPair> facePairs = DatabaseHolder.getInstance().tagMapDao().getAll();
        Map<Long, IdPair> facePairMap = new HashMap<>();

        // Keep only the first pair for each second id
        for (IdPair pair : facePairs) {
            if (facePairMap.get(pair.secondId) == null) {
                facePairMap.put(pair.secondId, pair);
            }
        }

        List<Person> persons = new ArrayList<>();

        for (IdPair pair : facePairMap.values()) {
            Person person = personMap.get(pair.firstId);
            if (person != null) {
                Long count = photoCountMap.get(pair.secondId);
                if (count != null) {
                    person.photoCount = count.intValue();
                }
                persons.add(person);
            }
        }
        return persons;
    }

    /**
     * Called when a row is tapped outside select mode, with the face id, its current name and the
     * adapter position.
     */
    public interface FaceTagListener {
        void onFaceItemClick(long faceDataId, String faceName, int position);
    }

    /**
     * Reads the outer fragment's faces and selection directly and has no stable ids, so every
     * change is followed by notifyDataSetChanged.
     */
    public final class FaceAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            if (showFaces) {
                return faces.size();
            } else {
                // When hidden faces are not shown, the count drops by the number of loaded faces
                // whose ids are in hiddenIds. This trims exactly the tail that sortFaces filled
                // with hidden faces. Example: 10 faces with 3 hidden gives 7 rows, positions 0 to
                // 6. Ids in hiddenIds that are not in faces are not counted.
                return faces.size() - hiddenCount();
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FaceViewHolder vh = (FaceViewHolder) holder;
            // Positions stay inside faces, because getItemCount never reports more rows than faces
            // holds.
            FaceInfo info = faces.get(position);
            vh.info = info;
            // Loads the face image from the file at imagePath, center-cropped into the item.
            Glide.with(getActivity())
                    .load(new File(info.imagePath))
                    .apply(RequestOptions.centerCropTransform())
                    .into(vh.faceImage);

            if (selectMode) {
                boolean containsKey = selectedFaces.containsKey(info.id);
                vh.itemView.setSelected(containsKey);
                vh.selectBox.setVisibility(View.VISIBLE);
            } else {
                vh.itemView.setSelected(false);
                vh.selectBox.setVisibility(View.GONE);
            }
            // An empty name shows the add button in place of the name; both open the same naming
            // dialog.
            if ("".equals(info.name)) {
                vh.addButton.setVisibility(View.VISIBLE);
                vh.nameView.setVisibility(View.GONE);
            } else {
                vh.addButton.setVisibility(View.GONE);
                vh.nameView.setText(info.name);
                vh.nameView.setVisibility(View.VISIBLE);
            }
            // INVISIBLE, not GONE, keeps the count's space in the layout when counts are off.
            vh.countView.setVisibility(showCounts ? View.VISIBLE : View.INVISIBLE);
            vh.countView.setText(Integer.toString(info.count));
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_face_category_element, parent, false);
            viewHolder = new FaceViewHolder(view);
            return viewHolder;
        }

        public final FaceFragment getOuterFragment() {
            return FaceFragment.this;
        }

        /**
         * info is set on each bind, and the click handlers read it when clicked, so they always
         * act on the face currently bound to this holder.
         */
        public final class FaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ImageView faceImage;
            TextView nameView;
            TextView countView;
            Button addButton;
            FaceInfo info;
            RelativeLayout selectBox;
            RelativeLayout borderView;

            FaceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.txt_name);
                countView = itemView.findViewById(R.id.txt_number);
                addButton = itemView.findViewById(R.id.btn_top_bar_add_name);
                faceImage = itemView.findViewById(R.id.img_face);
                selectBox = itemView.findViewById(R.id.select_box);
                borderView = itemView.findViewById(R.id.img_face_border);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                // Refresh stops while the dialog is open so the list is not replaced under it. On
                // dismiss, select mode is left, which restarts refreshing, or refreshing is
                // restarted directly. A null or empty name is stored as "", which puts the face
                // back in the unnamed group.
                View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Dialog dialog = new FaceNameDialog(getActivity(), info.id, new FaceNameDialog.OnNameSelectedListener() {
                            @Override
                            public void onNameSelected(String newName) {
                                info.name = TextUtils.isEmpty(newName) ? "" : newName;
                                final long faceId = info.id;
                                final String faceName = info.name;
                                getOuterAdapter().getOuterFragment().executor.submit(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (IdPair pair : DatabaseHolder.getInstance().tagMapDao().getRelatedByCid(faceId)) {
                                            DatabaseHolder.getInstance().clusterDao().updateName(pair.firstId, faceName);
                                        }
                                    }
                                });
                                // Re-sorts in place so the new name moves the face between groups
                                // before rows are rebound.
                                getOuterAdapter().getOuterFragment().sortFaces(getOuterAdapter().getOuterFragment().faces, false);
                                getOuterAdapter().notifyDataSetChanged();
                            }
                        });

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public final void onDismiss(DialogInterface dialog) {
                                if (selectMode) {
                                    setSelectMode(false);
                                } else {
                                    startRefresh();
                                }
                            }
                        });
                        stopRefresh();
                        dialog.show();
                    }
                };
                nameView.setOnClickListener(onClick);
                addButton.setOnClickListener(onClick);
            }

            final FaceAdapter getOuterAdapter() {
                return FaceAdapter.this;
            }

            /**
             * In select mode the tap toggles this face and updates the tab buttons; otherwise it
             * reports the face to listener. getAdapterPosition can be RecyclerView.NO_POSITION
             * (-1) while the adapter is updating.
             */
            @Override
            public final void onClick(View view) {
                long faceId = info.id;
                if (selectMode) {
                    boolean select = !selectedFaces.containsKey(faceId);
                    itemView.setSelected(select);
                    if (select) {
                        selectedFaces.put(faceId, info);
                    } else {
                        selectedFaces.remove(faceId);
                    }
                    updateTabButtons();
                } else {
                    listener.onFaceItemClick(faceId, info.name, getAdapterPosition());
                }
            }

            @Override
            public final boolean onLongClick(View view) {
                if (!selectMode) {
                    setSelectMode(true);
                }
                onClick(view);
                return true;
            }
        }
    }

    /**
     * One grid row. id is the person id used for database updates, and count is the photo count
     * used for sorting and display; it is an inner class, so each instance holds the fragment.
     */
    public final class FaceInfo {
        public String name;
        public String imagePath;
        long id;
        int count;

        FaceInfo(long id, String name, String imagePath, int count) {
            this.id = id;
            this.name = name;
            this.imagePath = imagePath;
            this.count = count;
        }
    }

}
