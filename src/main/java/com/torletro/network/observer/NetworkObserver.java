/*
 * Keeps the notice badge state in three enum-keyed maps, filled at construction from a named
 * SharedPreferences file with 0 or false wherever a key is absent. Each key is a fixed prefix plus
 * the enum constant's name, such as Badge_Notice or Item_MoreItem. The maps are public, so callers
 * can read or change them directly. clearEvent is the one method here that changes state: it
 * writes the item flag through PreferenceUtil and passes a real change on to the NetworkManager
 * through listener.
 */
package com.torletro.network.observer;

import android.content.Context;
import android.content.SharedPreferences;

import com.torletro.huf4android.App;
import com.torletro.network.NetworkManager;
import com.torletro.wonton.PreferenceUtil;

import java.util.EnumMap;
import java.util.Map;

/**
 * The "new" badge state of the notice service: when the server's notice list last changed
 * (badgeTimes), which items carry a badge (itemFlags) and when each view was last seen
 * (viewTimes). Every value is also kept in the preferences under getBadgeKey/getItemKey/
 * getViewKey, and loaded from there when the observer is made.
 */
public final class NetworkObserver {
    public enum BadgeType { Notice }

    public enum ItemType { NoticeItem, MoreItem }

    public enum ViewType { NoticeView }

    public interface Listener {
        void onBadgeChanged();
    }

    private static final String PREFS = "YOUPERFECT_ANDROID_SETTING";

    public final Map<BadgeType, Long> badgeTimes = new EnumMap<BadgeType, Long>(BadgeType.class);
    public final Map<ItemType, Boolean> itemFlags = new EnumMap<ItemType, Boolean>(ItemType.class);
    public final Map<ViewType, Long> viewTimes = new EnumMap<ViewType, Long>(ViewType.class);
    public final Listener listener;

    public NetworkObserver(final NetworkManager manager) {
        // A badge change goes to the manager's badge listeners (Home, About).
        listener = new Listener() {
            @Override
            public void onBadgeChanged() {
                manager.notifyBadgeAdded();
            }
        };
        Context context = App.getInstance();
        // Without an application instance, no preferences are read and every map gets its
        // defaults, so each enum constant still has an entry.
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, 0);
        for (BadgeType type : BadgeType.values()) {
            badgeTimes.put(type, prefs == null ? 0L : prefs.getLong(getBadgeKey(type), 0L));
        }
        for (ItemType type : ItemType.values()) {
            itemFlags.put(type, prefs != null && prefs.getBoolean(getItemKey(type), false));
        }
        for (ViewType type : ViewType.values()) {
            viewTimes.put(type, prefs == null ? 0L : prefs.getLong(getViewKey(type), 0L));
        }
    }

    public static String getBadgeKey(BadgeType type) {
        return "Badge_" + type.name();
    }

    public static String getItemKey(ItemType type) {
        return "Item_" + type.name();
    }

    public static String getViewKey(ViewType type) {
        return "View_" + type.name();
    }

    /** The item has been seen: its badge goes, and the badge listeners hear of it. */
    public void clearEvent(ItemType type) {
        // put returns the previous flag, which decides below whether the listeners are told.
        Boolean old = itemFlags.put(type, Boolean.FALSE);
        // The preference is written even when the flag was already false.
        PreferenceUtil.setBoolean(getItemKey(type), Boolean.FALSE, App.getInstance());
        // Listeners are told only on a change from true to false, so clearing an unbadged item
        // notifies no one.
        if (old != null && old.booleanValue()) {
            listener.onBadgeChanged();
        }
    }
}
