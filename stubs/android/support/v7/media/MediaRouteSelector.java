/*
 * Stand-in for the support library's MediaRouteSelector (media router library, not served by any
 * registry): the set of control categories a route must offer to be of interest to a caller.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    /** True if the given categories contain at least one of this selector's categories. */
    boolean matchesControlCategories(List<String> categories) {
        for (String category : mControlCategories) {
            if (categories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {

        private final List<String> mControlCategories = new ArrayList<String>();

        public Builder() {
        }

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
