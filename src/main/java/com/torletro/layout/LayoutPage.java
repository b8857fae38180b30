/*
 * Lists the app's pages, each pairing a layout resource with a text label, and lets a label be
 * turned back into its page.
 */
package com.torletro.layout;

import com.torletro.powerdvd.PMA140804_01.R;

public enum LayoutPage
{
  /**
   * MusicBrowser and PhotoBrowser share view_content_browser, so layoutId is not unique, but every
   * label is different.
   */
  Home(R.layout.view_home, "Home"),  About(R.layout.view_about, "About"),  SidePanel(R.layout.view_sidepanel, "SidePanel"),  DMSSetting(R.layout.view_dmssetting, "DMSSetting"),  MusicPlayer(R.layout.view_musicplayer, "MusicPlayer"),  PhotoPlayer(R.layout.view_photoplayer, "PhotoPlayer"),  CloudSetting(R.layout.view_cloudsetting, "CloudSetting"),  VideoSetting(R.layout.view_videosetting, "VideoSetting"),  MusicBrowser(R.layout.view_content_browser, "MusicBrowser"),  PhotoBrowser(R.layout.view_content_browser, "PhotoBrowser"),  VideoBrowser(R.layout.view_content_browser_video, "VideoBrowser"),  VideoPlayerDMR(R.layout.view_videoplayerdmr, "VideoPlayerDMR"),  BackgroundSetting(R.layout.view_background_setting, "BackgroundSetting");
  
  final int layoutId;
  public final String label;
  
  private LayoutPage(int layoutId, String label)
  {
    this.layoutId = layoutId;
    this.label = label;
  }
  
  /**
   * Scans pages in declaration order and compares labels exactly, so case matters. An unknown
   * label gives null, and so does a null argument, because page.label.equals(null) is false.
   */
  public static LayoutPage fromLabel(String label)
  {
    LayoutPage[] pages = values();
    int count = pages.length;
    for (int i = 0; i < count; i++)
    {
      LayoutPage page = pages[i];
      if (page.label.equals(label)) {
        return page;
      }
    }
    return null;
  }
}
