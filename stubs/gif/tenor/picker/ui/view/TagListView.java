// Stand-in for the Tenor GIF picker's TagListView: the screen that shows the tag list.
package gif.tenor.picker.ui.view;

import android.content.Context;

import com.tenor.android.core.model.impl.Tag;

import java.util.List;

public interface TagListView {
    Context getContext();

    void onTagsLoaded(List<Tag> tags);

    void onTagsFailed(Throwable throwable);
}
