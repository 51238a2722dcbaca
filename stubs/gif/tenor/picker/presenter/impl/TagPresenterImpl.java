// Stand-in for the Tenor GIF picker's TagPresenterImpl: tags come from the local catalogue and
// reach the view on the main looper.
package gif.tenor.picker.presenter.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tenor.android.core.network.LocalCatalogue;
import com.tenor.android.core.model.impl.Tag;

import gif.tenor.picker.presenter.TagPresenter;
import gif.tenor.picker.ui.view.TagListView;

import java.util.List;

public class TagPresenterImpl implements TagPresenter {
    private final TagListView view;

    public TagPresenterImpl(TagListView view) {
        this.view = view;
    }

    @Override
    public void loadTags(Context context, String type) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Tag> tags;
            try {
                tags = LocalCatalogue.tags();
            } catch (RuntimeException e) {
                view.onTagsFailed(e);
                return;
            }
            view.onTagsLoaded(tags);
        });
    }
}
