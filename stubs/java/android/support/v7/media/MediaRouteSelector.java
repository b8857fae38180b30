// Stand-in for the support media router v7 (not served): no route is ever found.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The control categories a route must support. */
public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            // A null category is accepted here; the support library's builder throws
            // IllegalArgumentException.
            if (!categories.contains(category)) categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(Collections.unmodifiableList(new ArrayList<String>(categories)));
        }
    }
}
