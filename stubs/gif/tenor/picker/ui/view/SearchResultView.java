// Stand-in for the Tenor GIF picker's SearchResultView: the screen that shows search results.
package gif.tenor.picker.ui.view;

import android.content.Context;

import com.tenor.android.core.response.impl.GifsResponse;

public interface SearchResultView {
    Context getContext();

    void onSearchSucceeded(GifsResponse response, boolean fetchMore);

    void onSearchFailed(Throwable throwable, boolean fetchMore);
}
