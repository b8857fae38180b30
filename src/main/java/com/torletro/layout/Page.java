/*
 * Declares what every layout page provides: a root view and background drawables, an
 * activate/deactivate and resume/pause life cycle, hooks before and after configuration changes,
 * and media key handling and Component behaviour through its parent interfaces.
 */
package com.torletro.layout;

import android.view.View;

import com.base.Component;
import com.torletro.widget.MediaKeyRelay;

public abstract interface Page extends MediaKeyRelay.MediaKeyListener, Component
{
    public abstract View getRootView();

    public abstract void loadBackground(boolean force);

    public abstract int getBGDrawable();

    public abstract int getHeadBGDrawable();

    public abstract void activate();

    public abstract void setDomVisibility(String domID, boolean visible, boolean animate);

    public abstract void deactivate();

    public abstract void invokeViewBottomBarShowHide(boolean show);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void exitPage();

    public abstract void preConfigChanged();

    public abstract void postConfigChanged();
}
