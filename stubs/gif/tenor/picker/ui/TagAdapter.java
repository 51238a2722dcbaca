// Stand-in for the Tenor GIF picker's TagAdapter: tag tiles (the tag's GIF with its name over
// it); a tap hands the tag's search term to the listener's onQuerySelected.
package gif.tenor.picker.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tenor.android.core.model.impl.Tag;
import com.tenor.android.core.widget.adapter.AbstractRVItem;

import gif.tenor.picker.ui.item.TagItem;
import gif.tenor.picker.ui.view.TagListView;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter<CTX extends TagListView> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final CTX context;
    private final Object querySelectListener;
    private final List<TagItem> items = new ArrayList<>();

    /** querySelectListener is the app's listener with onQuerySelected(String). */
    public TagAdapter(CTX context, Object querySelectListener) {
        this.context = context;
        this.querySelectListener = querySelectListener;
    }

    public void insert(List<? extends AbstractRVItem> list, boolean append) {
        if (!append) items.clear();
        for (AbstractRVItem item : list) if (item instanceof TagItem) items.add((TagItem) item);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        FrameLayout tile = new FrameLayout(ctx);
        tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(100 * ctx.getResources().getDisplayMetrics().density)));
        ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView name = new TextView(ctx);
        name.setTextColor(Color.WHITE);
        name.setShadowLayer(4, 0, 0, Color.BLACK);
        name.setGravity(Gravity.CENTER);
        tile.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new RecyclerView.ViewHolder(tile) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Tag tag = items.get(position).getTag();
        FrameLayout tile = (FrameLayout) holder.itemView;
        ImageView image = (ImageView) tile.getChildAt(0);
        image.setBackgroundColor(tag.getImage().getPlaceholderColor());
        Glide.with(context.getContext()).load(tag.getImage().getUrl()).into(image);
        ((TextView) tile.getChildAt(1)).setText(tag.getName());
        tile.setOnClickListener(v -> Listeners.call(querySelectListener, "onQuerySelected", tag.getSearchTerm()));
    }
}
