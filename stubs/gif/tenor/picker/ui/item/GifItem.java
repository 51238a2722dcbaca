// Stand-in for the Tenor GIF picker's GifItem: a GIF of the search results.
package gif.tenor.picker.ui.item;

import com.tenor.android.core.model.impl.Result;
import com.tenor.android.core.widget.adapter.AbstractRVItem;

public class GifItem extends AbstractRVItem {
    private final Result result;

    public GifItem(int type, Result result) {
        super(type);
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
