/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import android.graphics.RectF;

public class TileImageView {
    public int width() {
        return 0;
    }

    public int height() {
        return 0;
    }

    public void draw(GLCanvas canvas, int x, int y, int width, int height) {
    }

    public void draw(GLCanvas canvas, RectF source, RectF target) {
    }
}
