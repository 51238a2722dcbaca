/*
 * Builds and fills view holders for trending hashtag rows without being a RecyclerView.Adapter
 * itself. createTagViewHolder inflates a row, and bindTagHolder casts the generic holder and data
 * and calls bindTag, which sets the texts and attaches the listeners. A plain click goes to an
 * optional OnTagClickListener. A long press, or a click on the popup-menu view, records the tag in
 * static fields and opens the context menu this class inflates.
 */
package com.welvivia.aroundme.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.R;

import java.util.ArrayList;

public class TrendingTagsAdapter implements View.OnCreateContextMenuListener {
    /**
     * These static fields are shared by all instances. They are set just before the context menu
     * is shown, so they name the tag the menu was opened for; until then they are -1 and null.
     */
    public static int selectedPosition = -1;
    public static TrendingTagData selectedTag = null;
    Activity activity;
    OnTagClickListener listener;

    public TrendingTagsAdapter(Activity activity) {
        this.activity = activity;
        ArrayList<TrendingTagData> tags = new ArrayList<>();
    }


    public void bindTag(TagViewHolder tagViewHolder, TrendingTagData tag, int position) {
        String hashChar = "#";
        // hashTag must not be empty, or charAt(0) throws. A tag that already starts with '#' is
        // shown as it is, so "#news" and "news" both display as "#news".
        if (tag.hashTag.charAt(0) == '#') {
            hashChar = "";
        }
        tagViewHolder.hashTagText.setText(hashChar + tag.hashTag);
        tagViewHolder.trendingTag.setVisibility(View.VISIBLE);
        // Values 1, 2 and 3 choose the scope line. Any other value hides the line and empties its
        // text, undoing what a recycled row showed before, just as VISIBLE was set above for the
        // same reason.
        if (tag.trendingContextType == 1) {
            tagViewHolder.trendingTag.setText("Trending in your country");
        } else if (tag.trendingContextType == 2) {
            tagViewHolder.trendingTag.setText("Trending with your contacts");
        } else if (tag.trendingContextType == 3) {
            tagViewHolder.trendingTag.setText("Trending in your locality");
        } else {
            tagViewHolder.trendingTag.setVisibility(View.GONE);
            tagViewHolder.trendingTag.setText("");
        }
        // postCount chooses the plural form and also fills in the number.
        tagViewHolder.countText.setText(activity.getResources().getQuantityString(R.plurals.x_posts_count, tag.postCount, tag.postCount));
        setupClickListeners(tagViewHolder.itemView, tagViewHolder.popupMenu, tag, position);
    }

    /**
     * The caller must pass a TagViewHolder and a TrendingTagData, or the casts throw
     * ClassCastException.
     */
    public void bindTagHolder(RecyclerView.ViewHolder holder, Object data, int position) {
        TagViewHolder tagViewHolder = (TagViewHolder) holder;
        TrendingTagData tag = (TrendingTagData) data;
        bindTag(tagViewHolder, tag, position);
    }

    public RecyclerView.ViewHolder createTagViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_trending_hash_tags, parent, false);
        return new TagViewHolder(view, activity);
    }

    public void setListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    void setupClickListeners(View itemView, View popUpMenu, TrendingTagData tag,
                             int position) {
        itemView.setOnCreateContextMenuListener(this);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a plain click does nothing.
                if (listener != null) {
                    listener.onTagClick(tag);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selectedPosition = position;
                selectedTag = tag;
                view.showContextMenu();
                return true;
            }
        });
        // The popup view opens the same menu on a plain click, after recording the same selection
        // as a long press.
        popUpMenu.setOnCreateContextMenuListener(this);
        popUpMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                selectedTag = tag;
                view.showContextMenu();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu conMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        conMenu.clear();
        MenuInflater menuInflater = new MenuInflater(activity);
        menuInflater.inflate(R.menu.context_menu_trending_tags, conMenu);
    }

    public interface OnTagClickListener {
        public void onTagClick(TrendingTagData tag);
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder {
        TextView hashTagText, trendingTag, countText;
        View popupMenu;

        public TagViewHolder(View itemView, Context context) {
            super(itemView);
            this.hashTagText = itemView.findViewById(R.id.hashTagText);
            this.trendingTag = itemView.findViewById(R.id.trendingTag);
            this.countText = itemView.findViewById(R.id.trendingCountText);
            this.popupMenu = itemView.findViewById(R.id.popup_menu);
        }
    }
}
