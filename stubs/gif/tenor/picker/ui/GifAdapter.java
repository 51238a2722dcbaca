// Stand-in for the Tenor GIF picker's GifAdapter: search results as GIFs with their tags; a tap
// on a GIF hands its URL to the listener's onUrlSelected, a tap on a tag goes to the tag listener.
package gif.tenor.picker.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tenor.android.core.model.impl.Result;
import com.tenor.android.core.widget.adapter.AbstractRVItem;

import gif.tenor.picker.ui.item.GifItem;
import gif.tenor.picker.ui.view.SearchResultView;
import gif.tenor.picker.widget.tag.TagView;

import java.util.ArrayList;
import java.util.List;

public class GifAdapter<CTX extends SearchResultView> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_MESSAGE = -1;
    private static final int MAX_TAGS = 3;
    private final CTX context;
    private final Object urlSelectListener;
    private final List<GifItem> items = new ArrayList<>();
    private TagView.OnTagClickListener tagClickListener;
    private String searchQuery;
    private boolean error;

    /** urlSelectListener is the app's listener with onUrlSelected(String). */
    public GifAdapter(CTX context, Object urlSelectListener) {
        this.context = context;
        this.urlSelectListener = urlSelectListener;
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void insert(List<? extends AbstractRVItem> list, boolean append) {
        if (!append) items.clear();
        for (AbstractRVItem item : list) if (item instanceof GifItem) items.add((GifItem) item);
        error = false;
        notifyDataSetChanged();
    }

    public void clearList() {
        items.clear();
    }

    public void notifyListEmpty() {
        error = false;
        notifyDataSetChanged();
    }

    /** Shows one line that says the GIFs could not be loaded, until the next insert. */
    public void notifyListError() {
        error = true;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.isEmpty() && error ? 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.isEmpty() ? TYPE_MESSAGE : items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        if (viewType == TYPE_MESSAGE) {
            TextView message = new TextView(ctx);
            message.setText("No GIFs could be loaded.");
            return new RecyclerView.ViewHolder(message) {
            };
        }
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView image = new ImageView(ctx) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                Object size = getTag();
                if (!(size instanceof int[])) {
                    super.onMeasure(widthSpec, heightSpec);
                    return;
                }
                int width = MeasureSpec.getSize(widthSpec);
                setMeasuredDimension(width, width * ((int[]) size)[1] / Math.max(1, ((int[]) size)[0]));
            }
        };
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        column.addView(image);
        LinearLayout tags = new LinearLayout(ctx);
        for (int i = 0; i < MAX_TAGS; i++) tags.addView(new TagView(ctx));
        column.addView(tags);
        return new RecyclerView.ViewHolder(column) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (items.isEmpty()) return;
        Result gif = items.get(position).getResult();
        LinearLayout column = (LinearLayout) holder.itemView;
        ImageView image = (ImageView) column.getChildAt(0);
        image.setTag(new int[]{gif.getWidth(), gif.getHeight()});
        image.setBackgroundColor(gif.getPlaceholderColor());
        image.setContentDescription(gif.getTitle());
        Glide.with(context.getContext()).asGif().load(gif.getUrl()).into(image);
        image.setOnClickListener(v -> Listeners.call(urlSelectListener, "onUrlSelected", gif.getUrl()));
        LinearLayout tags = (LinearLayout) column.getChildAt(1);
        for (int i = 0; i < MAX_TAGS; i++) {
            TagView tag = (TagView) tags.getChildAt(i);
            boolean shown = i < gif.getTags().size();
            tag.setVisibility(shown ? android.view.View.VISIBLE : android.view.View.GONE);
            if (shown) tag.render(holder.getAdapterPosition(), gif.getId(), gif.getTags().get(i), tagClickListener);
        }
    }
}
