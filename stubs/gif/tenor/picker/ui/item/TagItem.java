// Stand-in for the Tenor GIF picker's TagItem: a tag row of the tag list.
package gif.tenor.picker.ui.item;

import com.tenor.android.core.model.impl.Tag;
import com.tenor.android.core.widget.adapter.AbstractRVItem;

public class TagItem extends AbstractRVItem {
    private final Tag tag;

    public TagItem(int type, Tag tag) {
        super(type);
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }
}
