/*
 * Supplies rows for a menu list from a list of MenuItem objects, with the row kind chosen by the
 * item's class. There are icon-with-text rows, blank rows, and a media-location row with three
 * source buttons and their refresh buttons. getItemViewType maps the class to a type number;
 * getView uses that number to reuse or inflate a layout and fill it, and isEnabled uses it so only
 * icon-text rows can be disabled. The items list is stored by reference, so later changes to it
 * show up in the count and the rows.
 */
package com.torletro.layout;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletro.mediasource.MediaSource;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.SingleLineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MenuAdapter
  extends BaseAdapter
{
  /**
   * Pixel size of the square icon bounds, read once in the constructor.
   */
  private final int iconSize;
  private List<MenuItem> items;
  private LayoutInflater inflater;
  private HufHost host;
  /**
   * Three entries, so getViewTypeCount returns 3, matching the types 0, 1 and 2 from
   * getItemViewType.
   */
  List<Integer> viewTypes = new ArrayList<>(Arrays.asList(new Integer[] { Integer.valueOf(0), Integer.valueOf(1), Integer.valueOf(2) }));
  
  public MenuAdapter(HufHost host, List<MenuItem> items)
  {
    this.inflater = LayoutInflater.from(host);
    this.items = items;
    this.host = host;
    this.iconSize = host.getResources().getDimensionPixelSize(R.dimen.more_icon_btn_size);
  }
  
  @Override
  public final int getCount()
  {
    return this.items.size();
  }
  
  @Override
  public final Object getItem(int position)
  {
    return this.items.get(position);
  }
  
  @Override
  public final long getItemId(int position)
  {
    return position;
  }
  
  @Override
  public final int getViewTypeCount()
  {
    return this.viewTypes.size();
  }
  
  @Override
  public final int getItemViewType(int position)
  {
    MenuItem item = this.items.get(position);
    if ((item instanceof IconTextItem)) {
      return 0;
    }
    if ((item instanceof EmptyItem)) {
      return 1;
    }
    if ((item instanceof MediaLocationItem)) {
      return 2;
    }
    return -1;
  }
  
  @Override
  public final boolean isEnabled(int position)
  {
    // Only icon-text rows carry an enabled flag; every other row counts as enabled.
    if (getItemViewType(position) == 0) {
      return ((IconTextItem)this.items.get(position)).enabled;
    }
    return true;
  }
  
  @Override
  public final View getView(int position, View view, ViewGroup parent)
  {
    int viewType = getItemViewType(position);
    // Icon-text and empty rows reuse the recycled view; media-location and unknown rows are inflated
    // fresh on every call.
    if (viewType != 2) {
      switch (viewType)
      {
      // Unknown rows get a new blank view, inflated without a parent.
      case -1: 
        view = this.inflater.inflate(R.layout.view_empty, null);
        break;
      case 1: 
        if (view == null) {
          view = this.inflater.inflate(R.layout.view_empty, parent, false);
        }
        break;
      case 0: 
        {
          if (view == null) {
            view = this.inflater.inflate(R.layout.more_menu_item_icon_text, parent, false);
          }
          IconTextItem iconTextItem = (IconTextItem)this.items.get(position);
          TextView textView = (TextView)view.findViewById(R.id.itemIconText);
          textView.setText(iconTextItem.text);
          // Density is cut to an int before multiplying, so density 1.5 gives 1 × 10 = 10 px and
          // density 2.0 gives 20 px.
          textView.setCompoundDrawablePadding((int)this.host.getResources().getDisplayMetrics().density * 10);
          Drawable drawable = this.host.getResources().getDrawable(iconTextItem.iconRes);
          // SRC_ATOP keeps the icon's shape but paints it in the drawer icon colour.
          drawable.setColorFilter(new PorterDuffColorFilter(this.host.getResources().getColor(R.color.color_drawer_icon), PorterDuff.Mode.SRC_ATOP));
          if (drawable != null)
          {
            // Bounds are set explicitly because setCompoundDrawablesRelative draws with the
            // drawable's own bounds.
            drawable.setBounds(0, 0, this.iconSize, this.iconSize);
            android.support.v4.widget.TextViewCompat.setCompoundDrawablesRelative(textView, drawable, null, null, null);
          }
          view.setEnabled(iconTextItem.enabled);
          break;
        }
      default: 
        break;
      }
    }
    else
    {
      MediaLocationItem locationItem = (MediaLocationItem)this.items.get(position);
      // The media-location row is inflated from the item's layoutId on every call, so the recycled
      // view is ignored.
      view = this.inflater.inflate(locationItem.layoutId, null);
      HufHost.PalCore palCore = this.host.getHufPalCore();
      View cloudButton = view.findViewById(R.id.BtnCLCloud);
      // The value 8 is View.GONE and 0 is View.VISIBLE. The cloud button shows only when the PAL
      // core enables the cloud, and the home-media button only when DMC is enabled.
      int hidden = 8;
      int visibility;
      if (palCore.isEnableCLCloud()) {
        visibility = 0;
      } else {
        visibility = 8;
      }
      cloudButton.setVisibility(visibility);
      View homeMediaButton = view.findViewById(R.id.BtnHomeMedia);
      visibility = hidden;
      if (palCore.isEnabledDMC()) {
        visibility = 0;
      }
      homeMediaButton.setVisibility(visibility);
      // One listener serves all six source and refresh buttons and receives whichever view was
      // clicked.
      view.findViewById(R.id.BtnLocalDevice).setOnClickListener(locationItem.clickListener);
      view.findViewById(R.id.BtnCLCloud).setOnClickListener(locationItem.clickListener);
      view.findViewById(R.id.BtnHomeMedia).setOnClickListener(locationItem.clickListener);
      view.findViewById(R.id.BtnRefreshLocalDevice).setOnClickListener(locationItem.clickListener);
      view.findViewById(R.id.BtnRefreshHomeMedia).setOnClickListener(locationItem.clickListener);
      view.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(locationItem.clickListener);
      // The highlighted source is read from the current content-browser controller, not from the
      // item's own mediaSource.
      MediaSource mediaSource = this.host.getLayoutManager().getCurrentContentBrowserController().getMediaSource();
      View localDeviceView = view.findViewById(R.id.BtnLocalDevice);
      View cloudView = view.findViewById(R.id.BtnCLCloud);
      View homeMediaView = view.findViewById(R.id.BtnHomeMedia);
      // The selected source is highlighted: shown as selected, bold, with its refresh button visible
      if (localDeviceView != null)
      {
        // The value also serves as the Typeface style: 1 is Typeface.BOLD and 0 is
        // Typeface.NORMAL. For example, a Local source gives 1, which selects the button, shows
        // its refresh button and makes its text bold.
        int selected;
        if (mediaSource == MediaSource.Local) {
          selected = 1;
        } else {
          selected = 0;
        }
        localDeviceView.setSelected(selected != 0);
        if (selected != 0) {
          view.findViewById(R.id.BtnRefreshLocalDevice).setVisibility(0);
        } else {
          view.findViewById(R.id.BtnRefreshLocalDevice).setVisibility(8);
        }
        ((SingleLineTextView)localDeviceView.findViewById(R.id.BtnLocalDeviceTextView)).setTypeface(null, selected);
      }
      if (homeMediaView != null)
      {
        // Same highlighting rule for home media, which counts as selected when the source is
        // DLNA_DMS.
        int selected = 0;
        if (mediaSource == MediaSource.DLNA_DMS) {
          selected = 1;
        }
        homeMediaView.setSelected(selected != 0);
        if (selected != 0) {
          view.findViewById(R.id.BtnRefreshHomeMedia).setVisibility(0);
        } else {
          view.findViewById(R.id.BtnRefreshHomeMedia).setVisibility(8);
        }
        ((SingleLineTextView)homeMediaView.findViewById(R.id.BtnHomeMediaTextView)).setTypeface(null, selected);
      }
      if (cloudView != null)
      {
        // Same highlighting rule for the cloud button, which counts as selected when the source is
        // CL_Cloud.
        int selected;
        if (mediaSource == MediaSource.CL_Cloud) {
          selected = 1;
        } else {
          selected = 0;
        }
        cloudView.setSelected(selected != 0);
        if (selected != 0) {
          view.findViewById(R.id.BtnRefreshCLCloud).setVisibility(0);
        } else {
          view.findViewById(R.id.BtnRefreshCLCloud).setVisibility(8);
        }
        ((SingleLineTextView)cloudView.findViewById(R.id.BtnCLCloudTextView)).setTypeface(null, selected);
      }
    }
    return view;
  }
  
  /**
   * A blank spacer row. Its id is never assigned, so getId returns 0.
   */
  public static final class EmptyItem
    implements MenuAdapter.MenuItem
  {
    private int id;
    
    @Override
    public final int getId()
    {
      return id;
    }
  }
  
  /**
   * The adapter reads these package-private fields directly when it builds the row.
   */
  public static final class IconTextItem
    implements MenuAdapter.MenuItem
  {
    private int id;
    int iconRes;
    String text;
    boolean enabled;
    
    public IconTextItem(int id, int iconRes, String text, boolean enabled)
    {
      this.id = id;
      this.iconRes = iconRes;
      this.text = text;
      this.enabled = enabled;
    }
    
    @Override
    public final int getId()
    {
      return id;
    }
  }
  
  /**
   * The whole source-picker row. getId always returns 6, and the layout is fixed to
   * more_menu_item_media_location.
   */
  public static final class MediaLocationItem
    implements MenuAdapter.MenuItem
  {
    int layoutId = R.layout.more_menu_item_media_location;
    View.OnClickListener clickListener;
    private int id = 6;
    private MediaSource mediaSource;
    
    public MediaLocationItem(MediaSource mediaSource, View.OnClickListener clickListener)
    {
      this.mediaSource = mediaSource;
      this.clickListener = clickListener;
    }
    
    @Override
    public final int getId()
    {
      return id;
    }
  }
  
  /**
   * Exposes only an id; the adapter decides the row kind from the item's concrete class.
   */
  public static abstract interface MenuItem
  {
    public abstract int getId();
  }
}
