/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

import com.torletro.data.MediaLayout;

public class GLView {
    public interface Renderer {
        int draw(GLCanvas canvas, int pos, int width, int height);

        void setVisibleRange(int start, int end);

        void setOrientation(int orientation);
    }

    public static class SlotLayout {
        public MediaLayout.LayoutSpec spec;
    }

    public final SlotLayout slotLayout = new SlotLayout();

    public void invalidate() {
    }

    public void clear() {
    }
}
