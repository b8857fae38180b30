/*
 * Shows one face album as a photo grid with a full-screen, wrap-around preview pager. It also
 * offers a select mode for splitting faces out or picking a cover, and renaming of the album.
 * onCreate reads the album id, name, mode and position from the arguments and creates the handler.
 * onCreateView then builds the grid, top bar, menu and tab bar and starts LoadPhotosTask, which
 * later creates both adapters and binds the preview controls. The package-private fields are
 * shared state that the listener and task classes read and replace directly, and the host activity
 * learns of name, photo and cover changes through PhotoFragmentCallback. Background work runs on
 * one shared cached thread pool, while timed slideshow steps run on the handler.
 */
package com.torletro.face;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.face.database.DatabaseHolder;
import com.torletro.face.database.model.FaceSample;
import com.torletro.face.database.model.IdPair;
import com.torletro.face.service.FaceUtil;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PhotoFragment extends Fragment {
    /**
     * Shared by every instance and by the tasks and listeners; a cached pool runs tasks submitted
     * close together in parallel, not one after another.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool();

    private String albumName;
    private TopBar topBar;

    /**
     * Position of this album in the host's list; it is passed back in onNameChanged and
     * onCoverChanged.
     */
    int position;

    View faceRectButton;
    ImageButton playButton;

    private RelativeLayout tabBar;
    long albumId;
    private int mode = 1;

    /**
     * Null until LoadPhotosTask finishes.
     */
    RecyclerView.Adapter adapter;

    View rootView;
    ViewPager viewPager;
    /**
     * Replaced by a new instance whenever every page must be rebuilt, for example after a delete
     * or a face-rect toggle.
     */
    PreviewPagerAdapter pagerAdapter;
    RelativeLayout previewLayout;
    /**
     * Created in onCreate, on the main thread; it runs slideshow steps and the delete
     * notification, and it is cleared entirely in onDestroyView and whenever autoplay stops.
     */
    Handler handler;
    /**
     * Photos in grid order, one per file path; the load tasks replace the whole list, while
     * DeleteConfirmListener removes single entries.
     */
    List<PhotoItem> photos = new ArrayList<>();
    public boolean previewShown = false;
    // When set, grid thumbnails are cropped to the face rect
    private boolean bitmapLoading = false;
    public boolean selectMode = false;
    /**
     * Face ids of the checked grid items, matched against PhotoItem.photoId; it is cleared each
     * time select mode is entered.
     */
    HashSet<Long> selectedIds = new HashSet<>();

    PopupWindow deletePopup;
    PopupWindow menuPopup;

    /**
     * Records whether entering select mode stopped the detection service, so that leaving select
     * mode restarts it.
     */
    private boolean keepScreenOn = false;
    PhotoFragmentCallback callback;

    ImageButton jumpToTopButton;
    /**
     * Set when a fast upward scroll shows the jump-to-top button; the next idle scroll state then
     * starts its fade-out.
     */
    boolean jumpButtonArmed = false;
    /**
     * The running hold-then-fade animation of the jump-to-top button, or null.
     */
    AnimatorSet scrollAnimator;

    /**
     * onCreate reads these arguments back; mode is 2 for every instance made here, and pos is
     * returned to the host in the callbacks.
     */
    public static PhotoFragment newInstance(long albumId, String albumName, int pos) {
        PhotoFragment res = new PhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 2);
        bundle.putLong("albumId", albumId);
        bundle.putString("name", albumName);
        bundle.putInt("pos", pos);
        res.setArguments(bundle);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        Bundle bundle = getArguments();
        // Without arguments the field defaults stay: albumId 0, mode 1, position 0.
        if (bundle != null) {
            albumName = bundle.getString("name");
            albumId = bundle.getLong("albumId");
            mode = bundle.getInt("mode");
            position = bundle.getInt("pos");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_face, container, false);

        if (rootView != null) {
            View fragmentBackground = rootView.findViewById(R.id.fragment_bg);
            if (fragmentBackground != null) {
                AppPreferences pref = AppPreferences.getInstance(App.getAppContext());

                if (pref != null) {
                    int backgroundID = pref.getBackgroundID();
                    // A stored background id of 0 or less falls back to the default drawable.
                    fragmentBackground.setBackgroundResource(backgroundID > 0 ? backgroundID : R.drawable.bg);
                }
            }
        }

        // Setup jump-to-top button click listener
        jumpToTopButton = (ImageButton) rootView.findViewById(R.id.jump_to_top);
        jumpToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.face_recycler_view);
                // Jumping to the top also cancels any pending fade and restores full alpha, so the
                // button is ready to show again.
                recyclerView.scrollToPosition(0);
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                    scrollAnimator = null;
                }
                jumpToTopButton.setAlpha(1.0f);
                jumpToTopButton.setVisibility(View.GONE);
            }
        });

        // More columns in landscape
        int spanCount = App.isLandscape() ? 6 : 3;
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.face_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        // Load data for RecyclerView on background
        new LoadPhotosTask(this, recyclerView).executeOnExecutor(executor);

        bindTopBar(rootView);

        // Setup menu for top bar
        if (menuPopup == null) {
            int menuWidth = (int) getResources().getDimension(R.dimen.f240dp);
            menuPopup = new PopupWindow(getActivity());
            menuPopup.setWidth(menuWidth);
            menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.drawable_drawer_background));
            menuPopup.setOutsideTouchable(true);
            menuPopup.setFocusable(true);

            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_face_photo_menu,
                    container, false);

            layout.findViewById(R.id.txt_edit_name).setOnClickListener(new EditNameClickListener(this));
            layout.findViewById(R.id.txt_select).setOnClickListener(new SelectClickListener(this));

            menuPopup.setContentView(layout);
        }

        // Inflate tab bar, and bind events
        tabBar = (RelativeLayout) rootView.findViewById(R.id.tab_bar);
        // attachToRoot is true, so the tab layout is added to tabBar and tabBar itself is
        // returned; the button lookups below search inside it.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_face_tab_photo_mode, tabBar, true);

        layout.findViewById(R.id.btn_not_this_person).setOnClickListener(new NotThisPersonListener(this));
        layout.findViewById(R.id.btn_set_cover).setOnClickListener(new SetCoverClickListener(this));

        // Must run after tabBar and topBar are bound, because setSelectMode uses both; it hides
        // the tab bar and resets the top bar buttons.
        setSelectMode(false);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the layout manager is replaced, with 6 columns in landscape or 3 in portrait; the
        // adapter and its data stay.
        int spanCount = App.isLandscape() ? 6 : 3;
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.face_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the callback, and any other context fails right away
        // with a RuntimeException.
        if (context instanceof PhotoFragmentCallback) {
            callback = (PhotoFragmentCallback)context;
        }
        else {
            throw new RuntimeException(context + " must implement " + PhotoFragmentCallback.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Drops the pending slideshow step and any posted delete notification before the views go
        // away.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Host-side hooks; position is this fragment's pos argument, so the host can tell which album
     * changed.
     */
    public interface PhotoFragmentCallback {
        void onNameChanged(String name, int position);
        void onPhotosChanged();
        void onCloseRequested();
        void onCoverChanged(final String name, int position);
    }

    /**
     * One grid cell and preview page; photoId holds the id of the face sample chosen for the photo
     * and serves as the selection key.
     */
    public final class PhotoItem {
        long photoId;
        String filePath;
        String thumbnailPath;
        Rect faceRect;
        public PhotoItem(long photoId, String filePath) {
            this.photoId = photoId;
            this.filePath = filePath;
        }
    }

    public final class PhotoGridAdapter extends RecyclerView.Adapter {
        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View myView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_face_photo_element,
                    parent, false);
            return new PhotoViewHolder(myView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Selection state and box visibility are set again on every bind, because recycled
            // holders move between positions.
            PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
            photoHolder.item = photos.get(position);
            String path = photoHolder.item.filePath;
            if (selectMode) {
                boolean isSelected = selectedIds.contains(photoHolder.item.photoId);
                photoHolder.itemView.setSelected(isSelected);
                photoHolder.selectBox.setVisibility(View.VISIBLE);
            }
            else {
                photoHolder.itemView.setSelected(false);
                photoHolder.selectBox.setVisibility(View.GONE);
            }
            Rect faceRect = photoHolder.item.faceRect;
            // When bitmapLoading is set, ThumbnailTarget crops the face; otherwise Glide loads the
            // whole file center-cropped into the image view.
            if (bitmapLoading) {
                Glide.with(getActivity()).asBitmap().load(path).into(new ThumbnailTarget(this, faceRect, path, photoHolder));
            }
            else {
                Glide.with(getActivity())
                        .load(path)
                        .apply(RequestOptions.centerCropTransform())
                        .into(photoHolder.faceImage);
            }
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            PhotoItem item;
            ImageView faceImage;
            RelativeLayout faceBorder;
            RelativeLayout selectBox;
            PhotoViewHolder(View itemView) {
                super(itemView);
                selectBox = (RelativeLayout) itemView.findViewById(R.id.select_box);
                faceBorder = (RelativeLayout) itemView.findViewById(R.id.img_face_border);
                faceImage = (ImageView) itemView.findViewById(R.id.img_face);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            @Override
            public void onClick(View v) {
                if (!selectMode) {
                    // Pager page = grid position + 1, because page 0 is the wrap-around copy of
                    // the last photo; grid item 0 opens page 1. Smooth scrolling is off, so the
                    // pager jumps straight there.
                    previewShown = true;
                    previewLayout.setVisibility(View.VISIBLE);
                    // add 1 for the leading wrap-around page
                    viewPager.setCurrentItem(getAdapterPosition() + 1, false);
                }
                else {
                    boolean isSelected = selectedIds.contains(item.photoId);
                    itemView.setSelected(!isSelected);
                    if (!isSelected)
                        selectedIds.add(item.photoId);
                    else
                        selectedIds.remove(item.photoId);
                    // The tab buttons depend on how many items are selected, so they are refreshed
                    // after each toggle.
                    updateSelectButtons();
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // A long press enters select mode, which clears the selection, and then toggles
                // this item through onClick, so it becomes the first checked item.
                if (!selectMode) {
                    setSelectMode(true);
                }
                onClick(v);
                return true;
            }
        }
    }
    public final class PreviewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // With 4 photos getCount is 6: page 0 shows photo 3, pages 1 to 4 show photos 0 to 3,
            // and page 5 shows photo 0.
            int index;
            if (position == 0) {
                index = photos.size() - 1;
            }
            else if (position == photos.size() + 1) {
                index = 0;
            }
            else {
                index = position - 1;
            }
            // Inflate layout
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_face_photo_preview_element,
                    container, false);

            // Start loading cursor animation
            final ImageView loading = (ImageView) layout.findViewById(R.id.loading_cursor);
            AnimationDrawable drawable = (AnimationDrawable) loading.getBackground();
            // The spinner keeps animating until the image view reports the image loaded.
            drawable.start();

            SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) layout.findViewById(R.id.img);

            // Use EXIF orientation
            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            // The spinner goes once the photo is loaded
            imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                @Override
                public void onImageLoaded() {
                    loading.setVisibility(View.GONE);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Tapping a page stops the slideshow.
                                                 setAutoPlay(false);
                                             }
                                         }
            );
            // Draw face rects on the photo if faceRectButton is selected
            if (faceRectButton.isSelected()) {
                // Rendering runs on the executor, and the task sets the image itself when it is
                // done.
                PreviewRenderTask rendertask = new PreviewRenderTask(PhotoFragment.this, imageView,
                        photos.get(index).filePath);
                rendertask.executeOnExecutor(executor);
            }
            else {
                imageView.setImage(ImageSource.uri(photos.get(index).filePath));
            }

            // The inflated layout is both the page object and its view, which isViewFromObject
            // relies on.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Left and right wrap-around items
            return photos.size() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Entering select mode stops the face detection service if it is running and records that in
     * keepScreenOn; leaving restarts the service only when that flag is set.
     */
    public void setSelectMode(boolean select) {
        if (select) {
            keepScreenOn = App.isFaceDetectServiceRunning();
            if (keepScreenOn) {
                App.stopFaceDetectService();
            }
        }
        else {
            if (keepScreenOn)
                App.startFaceDetectService();
        }
        selectMode = select;

        // Adjust bar visibility according to select mode
        tabBar.setVisibility(select ? View.VISIBLE : View.GONE);
        if (select) {
            selectedIds.clear();
            updateSelectButtons();
            // In select mode the top bar shows button 5, which bindTopBar wires to leave select
            // mode, and hides button 2.
            topBar.showButton(5).hideButton(2);
        }
        else {
            // Leaving select mode rebinds every top bar listener and restores the normal buttons
            // and the title.
            bindTopBar(rootView);
        }

        // The adapter may not exist yet when this runs from onCreateView.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void updateSelectButtons() {
        // If only one photo exists
        if (photos.size() == 1) {
            // With a single photo, NotThisPersonListener would refuse anyway, since the selection
            // would equal the whole album.
            tabBar.findViewById(R.id.btn_not_this_person).setVisibility(View.GONE);
        }
        else {
            tabBar.findViewById(R.id.btn_not_this_person).setVisibility(View.VISIBLE);
        }

        // If more than one photo selected, cannot set cover
        if (selectedIds.size() > 1) {
            tabBar.findViewById(R.id.btn_set_cover).setVisibility(View.GONE);
        }
        else {
            tabBar.findViewById(R.id.btn_set_cover).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the top bar's numbered buttons through chained calls: 2 asks the host to close, 3
     * opens the menu popup, 5 leaves select mode and 4 opens the name dialog. It ends with
     * setAlbumName(albumName); since the name is unchanged, that call only refreshes the title and
     * button 4, with no rename or reload.
     */
    private void bindTopBar(final View view) {
        topBar = (TopBar) view.findViewById(R.id.top_bar);
        topBar.

                // Set back button click listener
                        setButtonListener(2, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCloseRequested();
                    }
                }).

                // Set menu button click listener
                        setButtonListener(3, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menuPopup.showAtLocation(view, Gravity.RIGHT | Gravity.TOP, 0,
                                (int) getResources().getDimension(R.dimen.top_bar_height));
                    }
                }).

                // Set done button click listener
                        setButtonListener(5, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectMode(false);
                    }
                }).

                        setButtonListener(4, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same dialog as the menu's edit-name entry; setAlbumName shows
                                // button 4 only while the name is empty.
                                FaceNameDialog nameDialog = new FaceNameDialog(getActivity(), albumId,
                                        new FaceNameDialog.OnNameSelectedListener() {

                                            @Override
                                            public void onNameSelected(String name) {

                                                setAlbumName(name);
                                            }
                                        });
                                nameDialog.show();
                            }
                        })

                        // Hide done and name buttons, show menu button
                        .hideButton(5)
                        .hideButton(4)
                        .showButton(3);
        setAlbumName(albumName);
    }

    /**
     * Stops the slideshow before hiding, so no step keeps moving a hidden pager.
     */
    public void hidePreview() {
        previewShown = false;
        setAutoPlay(false);
        previewLayout.setVisibility(View.GONE);
    }

    /**
     * Starting posts a step after 1000 ms that advances one page, wrapping from the last page to
     * 0, and reposts itself every 3500 ms. Stopping removes every pending message on the handler.
     * The play button's selected state mirrors whether autoplay is on, and PlayPauseClickListener
     * reads it.
     */
    void setAutoPlay(boolean start) {
        if (start) {
            final Runnable countDownRunnable = new Runnable() {

                @Override
                public void run() {
                    int index = viewPager.getCurrentItem();
                    if (index == pagerAdapter.getCount() - 1) {
                        viewPager.setCurrentItem(0);
                    } else
                        viewPager.setCurrentItem(index + 1);

                    handler.postDelayed(this, 3500);
                }
            };

            handler.postDelayed(countDownRunnable, 1000);
            playButton.setSelected(true);
        }
        else {
            handler.removeCallbacksAndMessages(null);
            playButton.setSelected(false);
        }
    }

    @SuppressLint("StaticFieldLeak")
    void setAlbumName(final String name) {
        // An empty name shows button 4 so the user can name the album; any other name becomes the
        // title and hides that button.
        if (name.equals("")) {
            topBar.showButton(4);
        }
        else {
            topBar.setTitle(name);
            topBar.hideButton(4);
        }
        // Name changed: notify, rename faces and reload photos
        if (!name.equals(albumName)) {
            // Only a different name triggers the callback, the rename and the reload; setting the
            // same name again only updates the top bar.
            callback.onNameChanged(name, position);
            renameFaces(albumId, name);

            // Load data for RecyclerView on background
            new AsyncTask() {
                // The list is built off the UI thread and swapped into photos in onPostExecute.
                List<PhotoItem> loaded;

                @Override
                protected void onPostExecute(Object isNeedUpdate) {
                    super.onPostExecute((Boolean) isNeedUpdate);
                    photos = loaded;
                    adapter.notifyDataSetChanged();
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    IdPair cluster2tag = DatabaseHolder.getInstance().tagMapDao().getByCid(albumId);
                    if (cluster2tag == null) {
                        loaded = new ArrayList<PhotoItem>();
                    } else {
                        List<FaceSample> faces = DatabaseHolder.getInstance().faceDao().
                                getSummariesByTagId(cluster2tag.secondId);

                        // Collect paths and their last modified dates
                        List<String> paths = FaceUtil.extractPaths(faces);
                        final Map<String, Long> dates = new HashMap<>();
                        for (String path : paths) {
                            long date = new File(path).lastModified();
                            if (!dates.containsKey(path)) {
                                dates.put(path, date);
                            }
                        }
                        // Sort in-place, latest modified first
                        Collections.sort(faces, new FaceDateComparator(PhotoFragment.this, dates));
                        // Translate FaceSample to photos.

                        List<PhotoItem> items = new ArrayList<>();
                        Set<String> visiblePaths = new HashSet<>();
                        for (FaceSample face : faces) {
                            String path = face.path;
                            // Prevent duplicate items
                            if (!visiblePaths.contains(path)) {
                                PhotoItem item = new PhotoItem(face.faceId, path);
                                item.faceRect = FaceUtil.toRect(face.feature);
                                items.add(item);
                                visiblePaths.add(path);
                            }
                        }
                        Log.d("PhotoFragment", "Get photos: " + items.size());
                        loaded = items;
                    }
                    return false;
                }

            }.executeOnExecutor(executor);
        }
        // Stored last, so the comparison above still sees the previous name.
        albumName = name;
    }

    @SuppressLint("StaticFieldLeak")
    private void renameFaces(final long id, final String name) {
        final long cluster = id;
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                List<IdPair> tagIds = DatabaseHolder.getInstance().tagMapDao().getRelatedByCid(cluster);
                for (IdPair pair : tagIds) {
                    DatabaseHolder.getInstance().clusterDao().updateName(pair.firstId, name);
                }

                return false;
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Returns null while the fragment has no activity; ShareClickListener checks for that before
     * querying.
     */
    final ContentResolver getResolver() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        } else {
            return activity.getContentResolver();
        }
    }

    /**
     * Returns -1, 0 or 1, as Long.compare does; compareLong(5, 9) is -1 and compareLong(9, 5) is
     * 1.
     */
    public static int compareLong(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
