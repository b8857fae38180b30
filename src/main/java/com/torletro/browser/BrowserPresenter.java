/*
 * Drives a GL-rendered media grid: it turns JSON messages into MediaItem entries and pushes
 * selection, edit-mode and layout settings into a shared DataRenderer. It also ties the GLRootView
 * to the host activity's lifecycle. Items arrive through addData under the presenter's lock, which
 * is signalled with notifyAll when the last item of a batch arrives or when the list is cleared.
 * pause, resume and clearAll change the renderer only between lockRenderThread and
 * unlockRenderThread. A static temporary GL view can hold the surface until postConfigChanged
 * attaches the instance's own view, and destroy releases everything, leaving glRootView and
 * dataRenderer null.
 */
package com.torletro.browser;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.data.DataRenderer;
import com.torletro.data.MediaDataController;
import com.torletro.data.MediaItem;
import com.torletro.data.MediaLayout;
import com.torletro.data.ThumbnailRenderer;
import com.torletro.data.gl.GLOverlay;
import com.torletro.data.gl.GLRootView;
import com.torletro.data.gl.GLRootViewApi14;
import com.torletro.data.gl.GLRootViewLegacy;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.BitmapRef;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserPresenter implements BrowserView {
    static final String TAG = "b";

    /**
     * One GL view shared by all presenters, created lazily by addGLTempView and dropped by
     * removeGLTempView.
     */
    private static GLRootView glTemp = null;
    /**
     * Attaches the shared temporary view to root. An Android view can have only one parent, so it
     * is first detached from any previous one. A null root does nothing.
     */
    public static void addGLTempView(Activity activity, ViewGroup root) {
        if (root == null)
            return;
        if (glTemp == null)
            glTemp = createGLRootView(activity);
        if (glTemp.getView().getParent() != null) {
            Log.w(TAG, "addGLTemp: mGLTemp already got a parent");
            ((ViewGroup)glTemp.getView().getParent()).removeView(glTemp.getView());
        }
        root.addView(glTemp.getView());
    }
    /**
     * Detaches the temporary view and clears the static reference, so the next addGLTempView
     * builds a fresh one. If the view has no parent, the reference is kept and reused.
     */
    public static void removeGLTempView() {
        if (glTemp == null)
            return;
        if (glTemp.getView().getParent() != null) {
            ((ViewGroup)glTemp.getView().getParent()).removeView(glTemp.getView());
            glTemp = null;
        }
    }
    /**
     * Chooses the implementation by platform level: API 14 and above get GLRootViewApi14, older
     * devices get GLRootViewLegacy.
     */
    private static GLRootView createGLRootView(Activity activity) {
        if (Build.VERSION.SDK_INT >= 14)
            return new GLRootViewApi14(activity);
        else
            return new GLRootViewLegacy(activity);
    }

    /**
     * setMode turns on the renderer's edit mode only for Edit. Normal and Add both switch it off,
     * which clears the checked items.
     */
    public enum Mode {
        Normal,
        Edit,
        Add
    }

    public interface Listener {
        void loadRange(int start, int end);
        void onItemCountChanged();
    }

    /**
     * Chooses the JSON field that addData uses as the caption: artist for Artist, album for Album,
     * and title for every other value, including null.
     */
    private CaptionType type;

    private Activity activity;
    private ViewGroup parentView;
    private MediaDataController dataController;
    GLRootView glRootView;
    DataRenderer dataRenderer;
    private GLOverlay overlay;
    private ItemClickListener itemClickListener;
    private CheckedListener checkedListener;
    private DataListener dataListener;
    private Mode mode;
    /**
     * Guards items and itemCounter. A thread waiting on it is woken by addData when a batch ends
     * and by clearAll when the list is reset.
     */
    private final Object lock = new Object();
    private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * Next id that addData hands out. clearAll resets it to 0, so after a clear the items are
     * numbered 0, 1, 2 and so on.
     */
    private int itemCounter;
    /**
     * Set by setType. setTopBottomHeight treats a null paddingSpec (before any setType) as zero
     * padding.
     */
    private MediaLayout.Transform labelSpec;
    private MediaLayout.Spacing paddingSpec;
    private MediaLayout.LayoutSpec slotSpec;
    private boolean stopped;
    /**
     * True while addData is receiving messages with end false.
     */
    private boolean loading;

    /**
     * These helpers turn a missing or mistyped key into a default instead of an exception: null
     * for strings, 0 for ints and false for booleans. For example, a message without "orientation"
     * gives rotation 0.
     */
    private static String getJsonString(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }
    private static int getJsonInt(JSONObject obj, String key) {
        try {
            return obj.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }
    private static boolean getJsonBoolean(JSONObject obj, String key) {
        try {
            return obj.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public final void addData(boolean end, int state, String messege) {
        this.loading = !end;
        synchronized (lock) {
            // Post-increment: this item takes the current value and the next call gets one higher.
            final int counter = this.itemCounter++;
            final MediaLayout.LayoutRegistry l = MediaLayout.LayoutRegistry.getInstance();
            MediaItem item = new MediaItem(counter, (byte) 0);
            try {
                final JSONObject json = new JSONObject(messege);
                item.filePath = BrowserPresenter.getJsonString(json, "filePath");
                item.id = counter;
                // The disabled flag is recorded in the renderer's set under renderer.lock, but
                // only while the renderer has a view; otherwise the flag is dropped.
                if (BrowserPresenter.getJsonBoolean(json, "disableSelected")) {
                    DataRenderer renderer = dataRenderer;
                    if (renderer.view != null) {
                        synchronized (renderer.lock) {
                            renderer.disabledIndices.add(Integer.valueOf(counter));
                        }
                    }
                }
                if (BrowserPresenter.getJsonBoolean(json, "isTranscodingByPDVDDMS"))
                    item.selected = true;
                item.orientation = BrowserPresenter.getJsonInt(json, "estimatedSize");
                item.thumbnailPath = BrowserPresenter.getJsonString(json, "thumbPath");
                // The layout is chosen per item from its own "type" string, not from the
                // presenter's setType.
                item.layoutSpec = l.findLayout(
                        BrowserPresenter.getJsonString(json, "type"));
                item.caption = "";
                item.state = state;
                item.rotation = BrowserPresenter.getJsonInt(json, "orientation");
                // Overwrites the empty default, so a missing field leaves the caption null.
                if (this.type == CaptionType.Artist)
                    item.caption = BrowserPresenter.getJsonString(json, "artist");
                else if (this.type == CaptionType.Album)
                    item.caption = BrowserPresenter.getJsonString(json, "album");
                else
                    item.caption = BrowserPresenter.getJsonString(json, "title");
            } catch (JSONException e) {
                Log.w(TAG, "addData but failed: " + e.getMessage());
            }
            // Added outside the try, so a bad message still takes a list slot. Since the last
            // clear, the list size therefore always equals itemCounter.
            this.items.add(item);
            if (end) {
                Log.i(TAG, "onGetDataPreLoadSync addData: notifyAll");
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Pauses the GL view first, then pauses the renderer while the render thread is locked. The
     * finally block releases the lock even if the renderer throws. resume runs these steps in
     * reverse order.
     */
    public final void pause() {
        if (this.glRootView == null) {
            Log.e(TAG, "onPause mGLRootView is null!");
            return;
        }
        if (this.dataRenderer == null) {
            Log.e(TAG, "onPause mDataRenderer is null!");
            return;
        }
        Log.i(TAG, "onPause");
        this.glRootView.onPause();
        this.glRootView.lockRenderThread();
        try {
            this.dataRenderer.pause();
        } finally {
            this.glRootView.unlockRenderThread();
        }
        Log.i(TAG, "onPause End");
    }
    /**
     * The renderer is resumed under the render-thread lock before the GL view resumes, so the view
     * restarts with the renderer already running. postInvalidate then requests a redraw from any
     * thread.
     */
    public final void resume() {
        if (this.glRootView == null) {
            Log.e(TAG, "onResume mGLRootView is null!");
            return;
        }
        if (this.dataRenderer == null) {
            Log.e(TAG, "onResume mDataRenderer is null!");
            return;
        }
        Log.i(TAG, "onResume");
        this.glRootView.lockRenderThread();
        try {
            this.dataRenderer.resume();
        } finally {
            this.glRootView.unlockRenderThread();
        }
        this.glRootView.onResume();
        this.glRootView.getView().postInvalidate();
        // Blocks the calling thread for 300 ms. An interrupt only prints the stack trace and ends
        // the wait early.
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onResume End");
    }

    @Override
    public final void setCheckable(boolean value) {
        DataRenderer renderer = this.dataRenderer;
        if (renderer.window != null)
            renderer.window.checkable = value;
    }

    public final void setWaterMark(BitmapRef value) {
        this.glRootView.setWaterMark(value);
    }

    public final void setBackground(BitmapRef value) {
        if (this.glRootView == null) {
            Log.e(TAG, "setBackground mGLRootView is null!");
            return;
        }
        this.glRootView.setBackground(value);
    }

    /**
     * The top and bottom bars cover the GL view, so their heights are added to the type's
     * padding (same top, left, bottom, right order as in setType).
     */
    public final void setTopBottomHeight(int topHeight, int bottomHeight) {
        if (this.glRootView == null) {
            Log.e(TAG, "setTopBottomHeight mGLRootView is null!");
            return;
        }
        MediaLayout.Spacing spacing = this.paddingSpec;
        int top = (spacing == null) ? 0 : spacing.top;
        int left = (spacing == null) ? 0 : spacing.left;
        int bottom = (spacing == null) ? 0 : spacing.bottom;
        int right = (spacing == null) ? 0 : spacing.right;
        // Example: with padding top 10 and bottom 5, and bars of 48 and 56, this calls
        // setPaddings(58, left, 61, right).
        this.glRootView.setPaddings(top + topHeight, left, bottom + bottomHeight, right);
        this.glRootView.requestLayoutContentPane();
    }
    
    /**
     * Resets everything while the render thread is locked: pause the renderer, empty its source
     * and view, reset the item list, clear the controller, then resume. If any of the three
     * references is null, nothing is touched.
     */
    private void clearAll() {
        if (this.glRootView == null) {
            Log.e(TAG, "clearAll mGLRootView is null!");
            return;
        }
        if (this.dataRenderer == null) {
            Log.e(TAG, "clearAll mDataRenderer is null!");
            return;
        }
        if (this.dataController == null) {
            Log.e(TAG, "clearAll mDataController is null!");
            return;
        }
        Log.i(TAG, "clearAll");
        this.glRootView.lockRenderThread();
        try {
            this.dataRenderer.pause();
            DataRenderer renderer = this.dataRenderer;
            // The view is cleared only when a source exists, so both are emptied together.
            if (renderer.source != null) {
                renderer.source.clearAll();
                renderer.view.clear();
            }
            synchronized (this.lock) {
                this.itemCounter = 0;
                this.items.clear();
                this.lock.notifyAll(); // wake threads waiting for data
            }
            this.dataController.clearAll();
            this.dataRenderer.resume();
        } finally {
            this.glRootView.unlockRenderThread();
        }
        Log.i(TAG, "clearAll End");
    }
    @Override
    public final void setParentView(ViewGroup parentView) {
        Log.v(TAG, "setParentView " + parentView);
        this.parentView = parentView;
    }
    @Override
    public final boolean isStopped() {
        return this.stopped;
    }
    /**
     * Only detaches the view and keeps glRootView, so postConfigChanged can attach the same
     * instance again.
     */
    private void removeGLView() {
        if (this.glRootView == null) {
            Log.e(TAG, "removeGLView mGLRootView is null!");
            return;
        }
        Log.i(TAG, "removeGLView");
        if (this.glRootView.getView().getParent() != null) {
            ((ViewGroup) this.glRootView.getView().getParent()).removeView(this.glRootView.getView());
        }
    }
    @Override
    public final void setItemClickListener(ItemClickListener listener) {
        Log.v(TAG, "setOnClickListener " + listener);
        this.itemClickListener = listener;
    }
    @Override
    public final void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }
    @Override
    public final void setMode(Mode mode) {
        if (this.dataRenderer == null) {
            Log.e(TAG, "setMode mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setMode " + mode);
        this.mode = mode;
        DataRenderer renderer = this.dataRenderer;
        boolean clone = this.mode == Mode.Edit;
        if (renderer.view == null)
            return;
        synchronized (renderer.lock) {
            renderer.editMode = clone;
            if (!renderer.editMode)
                renderer.checkedIndices.clear();
            renderer.view.invalidate();
        }
    }
    @Override
    public final boolean isChecked(int id) {
        if (this.dataRenderer == null) {
            Log.e(TAG, "isCheckedData mDataRenderer is null!");
            return false;
        }
        return this.dataRenderer.isChecked(id);
    }
    @Override
    public final void setChecked(int id, boolean isCheck) {
        if (this.dataRenderer == null) {
            Log.e(TAG, "setCheckedData mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setCheckedData index:" + id + " ischecked:" + isCheck);
        if (isCheck && !this.dataRenderer.isChecked(id)) {
            DataRenderer renderer = this.dataRenderer;
            if (renderer.view != null) {
                synchronized (renderer.lock) {
                    renderer.checkedIndices.add(Integer.valueOf(id));
                    renderer.view.invalidate();
                }
            }
        } else if (!isCheck && this.dataRenderer.isChecked(id)) {
            DataRenderer renderer = this.dataRenderer;
            if (renderer.view != null) {
                synchronized (renderer.lock) {
                    renderer.checkedIndices.remove(Integer.valueOf(id));
                    renderer.view.invalidate();
                }
            }
        }

        ArrayList<Integer> checkedIDs = this.dataRenderer.getCheckedIndices();
        final DataRenderer renderer = this.dataRenderer;
        // Countable items are the source size minus the renderer's getTotalCount(). For example, a
        // source of 10 and a total count of 2 give 8.
        int totalCount = (renderer.source == null ? 0: renderer.source.size) - this.dataRenderer.getTotalCount();
        int selectedCount = checkedIDs.size();

        // onChecked gets false only when at least one item is checked and every countable item is
        // checked. Continuing the example, 8 of 8 checked gives onChecked(false, 8), while 0 or 5
        // checked gives onChecked(true, n).
        if (checkedIDs.size() > 0 && checkedIDs.size() == totalCount)
            this.checkedListener.onChecked(false, selectedCount);
        else
            this.checkedListener.onChecked(true, selectedCount);
    }
    @Override
    public final ArrayList<MediaItem> getCheckedData() {
        if (this.dataRenderer == null) {
            Log.e(TAG, "getCheckedData mDataRenderer is null!");
            return null;
        }
        ArrayList<MediaItem> selectedData = new ArrayList<MediaItem>();
        Log.v(TAG, "getCheckedData");
        final ArrayList<Integer> checkedIDs = this.dataRenderer.getCheckedIndices();
        Log.v(TAG, "checkedIDs.length: " + checkedIDs.size());
        for(int id : checkedIDs) {
            Log.v(TAG, "selected id: " + id);
            selectedData.add(this.dataRenderer.getEntry(id));
        }
        return selectedData;
    }

    private void setConfigChangedState(boolean value) {
        if (this.glRootView == null) {
            Log.e(TAG, "setOnConfigChangedState mGLRootView is null!");
            return;
        }
        Log.v(TAG, "setOnConfigChangedState " + value);
        this.glRootView.setOnConfigChangedState(value);
    }

    @Override
    public final void toggleView(boolean show) {
        Log.v(TAG, "toggleView:" + show);
        if (show) {
            if (this.glRootView == null) {
                Log.e(TAG, "toggleView mGLRootView is null!");
                return;
            }
            this.glRootView.getView().postInvalidate();
        }
    }

    @Override
    public final void replaceData(int id, String file, String thumb, String caption) {
        if (this.dataRenderer == null) {
            Log.e(TAG, "replaceData mDataRenderer is null!");
            return;
        }
        MediaItem item = this.dataRenderer.getEntry(id);
        if (item == null)
            return;
        Log.d(TAG, "replaceData: " + item);
        if ((file != null) && (file.length() > 0))
            item.thumbnailPath = file;
        if ((caption != null) && (caption.length() > 0))
            item.caption = caption;
        final DataRenderer renderer = this.dataRenderer;
        if (renderer.source != null)
            renderer.source.putItem(id, item);
    }

    @Override
    public final void start() {
        Log.i(TAG, "start");
        this.stopped = false;
    }

    @Override
    public final void destroy() {
        Log.i(TAG, "leave");
        this.pause();
        this.toggleView(false);
        this.clearAll();

        Log.i(TAG, "onDestroy");
        if (this.dataController != null) {
            this.dataController.clearAll();
            this.dataController = null;
        }
        if (this.overlay != null) {
            this.overlay = null;
        }
        if (this.glRootView != null) {
            this.glRootView.setContentPane(null);
            this.removeGLView();
            this.glRootView = null;
        }
        if (this.dataRenderer != null) {
            DataRenderer renderer = this.dataRenderer;
            if (renderer.view != null) {
                renderer.view.invalidate();
                renderer.view = null;
            }
            if (renderer.source != null) {
                renderer.source.terminate();
                renderer.source.clearAll();
                renderer.source = null;
            }
            if (renderer.window != null) {
                ThumbnailRenderer thumbs = renderer.window;
                thumbs.pause();
                // shutdownNow attempts to stop running thumbnail tasks and discards queued ones,
                // so the executor cannot be reused after this.
                thumbs.pool.executor.shutdownNow();
                renderer.window = null;
            }
            if (renderer.focusedSlot != null) {
                renderer.focusedSlot.reset();
                renderer.focusedSlot = null;
            }
            this.dataRenderer = null;
        }
        Log.i(TAG, "onDestroy End");
    }

    @Override
    public final void preConfigChanged() {
        Log.i(TAG, "preConfigChanged");
        this.setConfigChangedState(true);
        this.pause();
        this.removeGLView();
    }

    @Override
    public final void postConfigChanged() {
        Log.i(TAG, "postConfigChanged");
        this.setConfigChangedState(false);

        Log.i(TAG, "addGLView");
        BrowserPresenter.removeGLTempView();
        if (this.glRootView == null)
            this.glRootView = BrowserPresenter.createGLRootView(this.activity);
        RelativeLayout glrootViewLayout = (RelativeLayout) this.parentView.findViewById(R.id.gl_root_view_layout);
        if (glrootViewLayout != null) {
            glrootViewLayout.removeAllViews();
            glrootViewLayout.addView(this.glRootView.getView(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        this.resume();
    }

    @Override
    public final void reload(int total, boolean showSelectMenuItems) {
        Log.i(TAG, "reload: totalSize:" + total + " withReset:" + showSelectMenuItems);

        this.clearAll();
        if (this.dataController == null) {
            Log.e(TAG, "setTotalMediaSize mDataController is null!");
            return;
        }
        Log.v(TAG, "setTotalMediaSize: " + total);
        this.dataController.setTotalMediaSize(total);
    }

    @Override
    public final void onUnused(int total) {
        if (this.dataController != null)
            this.dataController.setTotalMediaSize(total);
    }

    @Override
    public final void setType(String newType) {
        Log.v(TAG, "setType: " + newType);
        MediaLayout.LayoutRegistry reg = MediaLayout.LayoutRegistry.getInstance();
        final int op = newType.compareTo("music_file");
        // compareTo returning 0 means an exact match: "music_file" and "music_folder" get
        // videoTransform, and any other string gets photoTransform.
        MediaLayout.Transform t = (op == 0) ? reg.videoTransform :
                            (0 == newType.compareTo("music_folder")) ? reg.videoTransform :
                                reg.photoTransform;
        this.labelSpec = t;
        MediaLayout.LayoutSpec spec = reg.findLayout(newType);
        this.slotSpec = spec;
        // Any string not listed here falls through to photoSpacing.
        MediaLayout.Spacing space = ( 0 == newType.compareTo("photo_folder") ) ? reg.musicSpacing :
                            (0 == newType.compareTo("photo_file")) ? reg.videoSpacing :
                                (0 == newType.compareTo("video_folder")) ? reg.thumbSpacing :
                                    (0 == newType.compareTo("video_file")) ? reg.dmsSpacing :
                                        (0 == newType.compareTo("music_folder")) ? reg.folderSpacing : reg.photoSpacing;
        this.paddingSpec = space;
        MediaLayout.LayoutSpec layout = this.slotSpec;
        if (this.dataRenderer == null)
            Log.e(TAG, "setSlotSpec mDataRenderer is null!");
        else {
            Log.v(TAG, "setSlotSpec: " + layout);
            DataRenderer renderer = this.dataRenderer;
            // The layout is applied only when the view, focusedSlot and window all exist. loadAll
            // reloads the focused slot with the new layout, and the grid's column count is copied
            // into the window.
            if ((renderer.view != null) && (renderer.focusedSlot != null) && (renderer.window != null)) {
                renderer.focusedSlot.layout = layout;
                renderer.focusedSlot.loadAll();
                renderer.view.slotLayout.spec = layout;
                renderer.window.columnCount = layout.gridColumns;
            }
        }
        MediaLayout.Transform transform = this.labelSpec;
        if (this.dataRenderer == null)
            Log.e(TAG, "setLabelSpec mDataRenderer is null!");
        else {
            Log.v(TAG, "setLabelSpec " + transform);
            DataRenderer renderer = this.dataRenderer;
            if (renderer.window != null)
                renderer.window.labelView.transform = transform;
        }

        MediaLayout.Spacing spacing = this.paddingSpec;
        int top = spacing.top;
        int left = spacing.left;
        int bottom = spacing.bottom;
        int right = spacing.right;
        if (this.glRootView == null) {
            Log.e(TAG, "setPaddings mGLRootView is null!");
        } else {
            this.glRootView.setPaddings(top, left, bottom, right);
            this.glRootView.requestLayoutContentPane();
        }

        this.setHeaderVisible(true);
    }

    @Override
    public final void setHeaderButton(String addString) {
        Log.d(TAG, "setHeaderButton: Do nothing");
    }

    @Override
    public final void setCaptionType(CaptionType type) {
        Log.v(TAG, "setCaptionType " + type);
        this.type = type;
    }

    /**
     * Ignored when there is no renderer.
     */
    public final void setHeaderVisible(boolean value) {
        if (this.dataRenderer == null)
            return ;
        this.dataRenderer.headerVisible = value;
    }

    @Override
    public final void setCheckedListener(CheckedListener listener) {
        this.checkedListener = listener;
    }

    public final void targetVisible(int offset) {
    }
}
