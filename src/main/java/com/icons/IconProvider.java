/*
 * Declares a single lookup from a resolved app entry and a name to the file path of an icon image.
 */
package com.icons;

import android.content.pm.ResolveInfo;

/** Gives the path of an image file holding an app's launcher icon. */
public interface IconProvider {
    String getIconFilePath(ResolveInfo info, String name);
}
