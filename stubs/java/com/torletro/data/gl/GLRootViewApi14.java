/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import android.app.Activity;
import android.view.View;

public class GLRootViewApi14 extends GLRootView {
    public GLRootViewApi14(Activity activity) {
        super(new View(activity));
    }
}
