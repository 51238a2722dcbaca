// Stand-in for the Tenor GIF picker's SearchPresenterImpl: searches the local catalogue and hands
// the page to the view on the main looper.
package gif.tenor.picker.presenter.impl;

import android.os.Handler;
import android.os.Looper;

import com.tenor.android.core.network.LocalCatalogue;
import com.tenor.android.core.response.impl.GifsResponse;

import gif.tenor.picker.presenter.SearchPresenter;
import gif.tenor.picker.ui.view.SearchResultView;

public class SearchPresenterImpl implements SearchPresenter {
    private final SearchResultView view;

    public SearchPresenterImpl(SearchResultView view) {
        this.view = view;
    }

    @Override
    public void search(String query, int limit, String pos, boolean fetchMore) {
        new Handler(Looper.getMainLooper()).post(() -> {
            GifsResponse response;
            try {
                response = LocalCatalogue.search(query, limit, pos);
            } catch (RuntimeException e) {
                view.onSearchFailed(e, fetchMore);
                return;
            }
            view.onSearchSucceeded(response, fetchMore);
        });
    }
}
