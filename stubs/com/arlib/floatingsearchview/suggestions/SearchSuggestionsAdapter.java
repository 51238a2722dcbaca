// Stand-in for FloatingSearchView's SearchSuggestionsAdapter: one row per suggestion (icon and
// body text); the bind callback may adjust a row, a tap reports the suggestion.
package com.arlib.floatingsearchview.suggestions;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition);
    }

    public interface Listener {
        void onItemSelected(SearchSuggestion item);
    }

    private final List<SearchSuggestion> suggestions = new ArrayList<>();
    private final Listener listener;
    private OnBindSuggestionCallback bindCallback;

    public SearchSuggestionsAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setOnBindSuggestionCallback(OnBindSuggestionCallback callback) {
        bindCallback = callback;
        notifyDataSetChanged();
    }

    public void swapData(List<? extends SearchSuggestion> data) {
        suggestions.clear();
        if (data != null) suggestions.addAll(data);
        notifyDataSetChanged();
    }

    public List<SearchSuggestion> getDataSet() {
        return suggestions;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int pad = Math.round(12 * parent.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(parent.getContext());
        row.addView(icon, new LinearLayout.LayoutParams(2 * pad, 2 * pad));
        TextView text = new TextView(parent.getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(pad, 0, 0, 0);
        row.addView(text);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchSuggestion item = suggestions.get(position);
        LinearLayout row = (LinearLayout) holder.itemView;
        ImageView icon = (ImageView) row.getChildAt(0);
        TextView text = (TextView) row.getChildAt(1);
        icon.setImageDrawable(null);
        icon.setVisibility(View.VISIBLE);
        text.setText(item.getBody());
        row.setOnClickListener(v -> listener.onItemSelected(item));
        if (bindCallback != null) bindCallback.onBindSuggestion(row, icon, text, item, position);
    }
}
