package com.welvivia.aroundme.Views.CustomMakers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

/**
 * Search action view that tells its listener when its menu item expands or collapses it.
 */
public class AroundSearchView extends SearchView {

    public interface SearchViewEventListener {

        void onSearchExpanded();

        void onSearchCollapsed();
    }

    private SearchViewEventListener eventListener;

    public AroundSearchView(Context context) {
        super(context);
    }

    public AroundSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSearchViewEventListener(SearchViewEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        if (eventListener != null) eventListener.onSearchExpanded();
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        if (eventListener != null) eventListener.onSearchCollapsed();
    }
}
