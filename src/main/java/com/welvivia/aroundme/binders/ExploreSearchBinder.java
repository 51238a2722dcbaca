/*
 * Binds the search-box row of a RecyclerView and forwards what the user types to a SearchListener.
 * createViewHolder inflates the row. bindViewHolder casts the item to ExploreSearchViewData, sets
 * the container click handler and puts the item's title into the box. One TextWatcher instance is
 * shared by every holder this binder binds, and it passes each text change to the listener given
 * to the constructor.
 */
package com.welvivia.aroundme.binders;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.ExploreSearchViewData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.vanniktech.emoji.EmojiEditText;

public class ExploreSearchBinder {

    SearchListener listener;

    public ExploreSearchBinder(RequestManager glide, View.OnClickListener listener, UserWholeData selfUser, SearchListener sListener) {
        this.listener = sListener;
    }

    /**
     * Reports the full current text on every change, including an empty string when the box is
     * cleared. The listener is called without a null check, so it must be set before any text
     * changes.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            listener.onQueryChanged(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public void bindViewHolder(RecyclerView.ViewHolder genericHolder, Object data, int position) {
        ExploreSearchViewData viewData = (ExploreSearchViewData) data;
        ExploreSearchViewHolder holder = (ExploreSearchViewHolder) genericHolder;

        holder.setContainerClickListener(viewData.clickListener);
        // Detach the watcher so setting the text does not report a query change
        holder.searchBox.removeTextChangedListener(searchWatcher);
        holder.searchBox.setText(viewData.title);
        // Re-adding the watcher after setText keeps typing reported. Removing it first also means
        // a rebound holder never carries the watcher twice, which would report each change twice.
        holder.searchBox.addTextChangedListener(searchWatcher);
    }

    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rbinder_explore_search, parent, false);
        return new ExploreSearchViewHolder(view);
    }

    public static class ExploreSearchViewHolder extends RecyclerView.ViewHolder {
        EmojiEditText searchBox;
        View dismissButton;
        View searchContainer;

        public ExploreSearchViewHolder(View itemView) {
            super(itemView);
            ImageView profileImageView = (ImageView) itemView.findViewById(R.id.selfUserImage);
            searchBox = (EmojiEditText) itemView.findViewById(R.id.search_box);
            dismissButton = itemView.findViewById(R.id.quote_dismiss);
            // The dismiss button starts hidden; a tap on it clears the box, and the watcher, if
            // attached, reports that as an empty query.
            dismissButton.setVisibility(View.GONE);
            searchContainer = itemView.findViewById(R.id.search_container);

            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearch();
                }
            });
        }

        void clearSearch() {
            searchBox.setText("");
        }

        public void setContainerClickListener(View.OnClickListener clickListener) {
            searchContainer.setOnClickListener(clickListener);
        }
    }

    public interface SearchListener {
        void onQueryChanged(String query);
    }
}
