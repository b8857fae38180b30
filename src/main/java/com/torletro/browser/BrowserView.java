/*
 * Contract between the browser screen and its GL grid: setters wire in the parent view, listeners,
 * mode, type and caption field. addData and replaceData feed in items, the checked-state methods
 * manage selection, and start, reload, the config-change pair and destroy drive the lifecycle.
 */
package com.torletro.browser;

import android.view.ViewGroup;

import com.torletro.callback.Callback;
import com.torletro.data.MediaItem;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.model.PlaylistType;

import java.util.ArrayList;

public interface BrowserView {
    enum CaptionType {
        Unknown,
        Title,
        Artist,
        Album,
        AddSong
    }

    /**
     * Receives the index of the item that was tapped or long-pressed.
     */
    interface ItemClickListener {
        void onClick(int index);
        void onLongClick(int index);
    }

    interface DataListener {
        void onSelect(String type);
        void onSync(String type, PlaylistType.SyncState state);
        void querySyncState(String file_code, Callback<PlaylistType.SyncState, CloudException> callback);
    }

    /**
     * BrowserPresenter passes isCheck false only when every countable item is checked, and size is
     * the number of checked items.
     */
    interface CheckedListener {
        void onChecked(boolean isCheck, int size);
    }

    void setParentView(ViewGroup parentView);
    void setItemClickListener(ItemClickListener listener);
    void setDataListener(DataListener listener);
    void setCheckedListener(CheckedListener listener);
    void setCheckable(boolean value);
    void setHeaderButton(String addString);
    void setMode(BrowserPresenter.Mode mode);
    void setType(String newType);

    void setCaptionType(CaptionType type);

    boolean isStopped();

    /**
     * finish true marks the last message of a batch.
     */
    void addData(boolean finish, int state, String json);
    void replaceData(int id, String file, String thumb, String caption);

    void setChecked(int id, boolean isCheck);

    ArrayList<MediaItem> getCheckedData();
    boolean isChecked(int id);

    void reload(int total, boolean showSelectMenuItems);

    void toggleView(boolean show);
    /** The number of items the page is going to add. */
    void onUnused(int total);

    void start();
    void destroy();

    /**
     * preConfigChanged detaches the view before a configuration change, and postConfigChanged
     * reattaches it afterwards.
     */
    void preConfigChanged();
    void postConfigChanged();
}
