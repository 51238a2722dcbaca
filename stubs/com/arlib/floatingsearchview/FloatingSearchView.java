// Stand-in for FloatingSearchView: a search bar (home button, query field, action menu) over a
// list of suggestions. It holds the query and calls its listeners: query changes, search action,
// suggestion taps, focus, home and menu clicks. The action menu comes from inflateOverflowMenu or
// the layout attribute app:floatingSearch_menu.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.List;

public class FloatingSearchView extends FrameLayout {
    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    public interface OnHomeActionClickListener {
        void onHomeClicked();
    }

    public interface OnMenuItemClickListener {
        void onActionMenuItemSelected(MenuItem item);
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private final EditText input;
    private final LinearLayout menuBar;
    private final RecyclerView suggestionsList;
    private final SearchSuggestionsAdapter adapter;
    private String oldQuery = "";
    private CharSequence title;
    private boolean skipTextChange;
    private OnQueryChangeListener queryChangeListener;
    private OnSearchListener searchListener;
    private OnFocusChangeListener focusChangeListener;
    private OnHomeActionClickListener homeActionClickListener;
    private OnMenuItemClickListener menuItemClickListener;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(pad, 0, pad, 0);
        column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageButton home = new ImageButton(context);
        home.setImageResource(android.R.drawable.ic_menu_search);
        home.setBackgroundColor(Color.TRANSPARENT);
        home.setOnClickListener(v -> {
            if (isSearchBarFocused()) clearSearchFocus();
            else if (homeActionClickListener != null) homeActionClickListener.onHomeClicked();
        });
        bar.addView(home);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setBackgroundColor(Color.TRANSPARENT);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        menuBar = new LinearLayout(context);
        bar.addView(menuBar);

        adapter = new SearchSuggestionsAdapter(item -> {
            if (searchListener != null) searchListener.onSuggestionClicked(item);
        });
        suggestionsList = new RecyclerView(context);
        suggestionsList.setLayoutManager(new LinearLayoutManager(context));
        suggestionsList.setAdapter(adapter);
        suggestionsList.setBackgroundColor(Color.WHITE);
        suggestionsList.setVisibility(GONE);
        column.addView(suggestionsList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newQuery = s.toString();
                if (!skipTextChange && input.hasFocus() && !newQuery.equals(oldQuery) && queryChangeListener != null)
                    queryChangeListener.onSearchTextChanged(oldQuery, newQuery);
                oldQuery = newQuery;
            }
        });
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (searchListener != null) searchListener.onSearchAction(getQuery());
            clearSearchFocus();
            return true;
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                setText(oldQuery);
                if (focusChangeListener != null) focusChangeListener.onFocus();
            } else {
                if (focusChangeListener != null) focusChangeListener.onFocusCleared();
                if (title != null) setText(title);
            }
        });

        int menuRes = attrs == null ? 0 : attrs.getAttributeResourceValue(APP_NS, "floatingSearch_menu", 0);
        if (menuRes != 0) inflateOverflowMenu(menuRes);
    }

    private void setText(CharSequence text) {
        skipTextChange = true;
        input.setText(text);
        input.setSelection(input.getText().length());
        skipTextChange = false;
    }

    public String getQuery() {
        return oldQuery;
    }

    /** Shows the menu's items as buttons in the bar (icon, else title). */
    public void inflateOverflowMenu(int menuId) {
        menuBar.removeAllViews();
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new android.view.MenuInflater(getContext()).inflate(menuId, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            ImageButton button = new ImageButton(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            if (item.getIcon() != null) button.setImageDrawable(item.getIcon());
            button.setContentDescription(item.getTitle());
            button.setOnClickListener(v -> {
                if (menuItemClickListener != null) menuItemClickListener.onActionMenuItemSelected(item);
            });
            menuBar.addView(button);
        }
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        queryChangeListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    public void setOnHomeActionClickListener(OnHomeActionClickListener listener) {
        homeActionClickListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnBindSuggestionCallback(SearchSuggestionsAdapter.OnBindSuggestionCallback callback) {
        adapter.setOnBindSuggestionCallback(callback);
    }

    /** Sets the query without reporting it as a change. */
    public void setSearchText(CharSequence text) {
        oldQuery = text == null ? "" : text.toString();
        setText(oldQuery);
    }

    /** The text the bar shows while it has no focus. */
    public void setSearchBarTitle(CharSequence title) {
        this.title = title;
        if (!input.hasFocus()) setText(title);
    }

    public void setSearchFocused(boolean focused) {
        if (focused) input.requestFocus();
        else clearSearchFocus();
    }

    public boolean isSearchBarFocused() {
        return input.hasFocus();
    }

    public void clearSearchFocus() {
        input.clearFocus();
    }

    public void swapSuggestions(List<? extends SearchSuggestion> newSearchSuggestions) {
        adapter.swapData(newSearchSuggestions);
        suggestionsList.setVisibility(adapter.getItemCount() == 0 ? GONE : VISIBLE);
    }

    public void clearSuggestions() {
        swapSuggestions(null);
    }
}
