/* Stand-in for the GL grid renderer of com.torletro.data (not part of the first commit, never constructed by it): plain members only, so the grid classes compile. */
package com.torletro.data.gl;

public class GLCanvas {
    public void save(int flags) {
    }

    public void restore() {
    }
}
