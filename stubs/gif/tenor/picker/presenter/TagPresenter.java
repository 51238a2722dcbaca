// Stand-in for the Tenor GIF picker's TagPresenter.
package gif.tenor.picker.presenter;

import android.content.Context;

public interface TagPresenter {
    /** type is the kind of tags to load; null loads the default list. */
    void loadTags(Context context, String type);
}
