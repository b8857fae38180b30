// Stand-in for Facebook Audience Network (not served): serves no ad.
package com.facebook.ads;

/** An ad placement. */
public interface Ad {
    String getPlacementId();
}
