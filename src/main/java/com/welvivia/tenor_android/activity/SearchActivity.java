/*
 * Shows GIF search results for the query in the launching intent, in a two-column staggered grid.
 * onCreate wires the views, adapter and presenter, then asks SearchPresenter for the first page.
 * Replies arrive in onSearchSucceeded or onSearchFailed, and a scroll listener requests later
 * pages using the nextPosition token from the previous reply. Picking a GIF returns its url under
 * "url", and tapping a tag returns it under "new_search", both with RESULT_OK.
 */
package com.welvivia.tenor_android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.welvivia.tenor_android.widget.TenorStaggeredGridLayoutManager;
import com.tenor.android.core.model.impl.Result;
import com.tenor.android.core.response.impl.GifsResponse;
import com.tenor.android.core.util.AbstractLayoutManagerUtils;
import com.tenor.android.core.util.AbstractListUtils;
import com.tenor.android.core.util.AbstractUIUtils;
import com.tenor.android.core.widget.adapter.AbstractRVItem;

import gif.tenor.picker.R;
import gif.tenor.picker.presenter.SearchPresenter;
import gif.tenor.picker.presenter.impl.SearchPresenterImpl;
import gif.tenor.picker.ui.GifAdapter;
import gif.tenor.picker.ui.decoration.GifItemDecoration;
import gif.tenor.picker.ui.item.GifItem;
import gif.tenor.picker.ui.view.SearchResultView;
import gif.tenor.picker.widget.tag.TagView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for app to display search result accordingly
 */

public class SearchActivity extends AppCompatActivity implements SearchResultView {

  // Key-value pairs
  private static final String KEY_QUERY = "KEY_QUERY";

  private TextView titleView;
  private RecyclerView recyclerView;
  private ImageView backButton;

  private GifAdapter<SearchActivity> adapter;
  private TenorStaggeredGridLayoutManager layoutManager;

  /**
   * Blocks a second page request while one is in flight. It is set by the scroll listener and
   * cleared in onSearchSucceeded and onSearchFailed.
   */
  private boolean loadingMore;

  private SearchPresenter presenter;

  private String query;
  /**
   * Paging token from the last successful reply. An empty string asks for the first page, and
   * performSearch resets it to empty before each fresh search.
   */
  private String nextPosition = "";

  /**
   * Each result becomes a GifItem whose relative position counts from 0 within this page, so a
   * page of 18 results gives positions 0 to 17. A null or empty result list gives an empty item
   * list.
   */
  private static List<AbstractRVItem> buildItems(List<Result> gifs) {
    List<AbstractRVItem> items = new ArrayList<>();
    if (AbstractListUtils.isEmpty(gifs)) {
      return items;
    }
    AbstractRVItem item;
    for (int i = 0; i < gifs.size(); i++) {
      item = new GifItem(2, gifs.get(i)).setRelativePosition(i);
      items.add(item);
    }
    return items;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    titleView = findViewById(R.id.search_title);
    recyclerView = findViewById(R.id.search_results);
    backButton = findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    Intent intent = getIntent();
    // The extra key matches the one TenorWindowActivity writes. When the trimmed query is empty,
    // none of the setup below runs: no search is made, and presenter and adapter stay null.
    query = intent.getStringExtra(KEY_QUERY).trim();
    if (!TextUtils.isEmpty(query)) {
      titleView.setText(query);
      presenter = new SearchPresenterImpl(this);
      adapter = new GifAdapter<>(this, new UrlSelectListener() {
        @Override public void onUrlSelected(String url) {
          Intent i = new Intent();
          i.putExtra("url", url);
          setResult(RESULT_OK, i);
          finish();
        }
      });
      adapter.setOnTagClickListener(new TagView.OnTagClickListener() {
        @Override public void onTagClicked(int position, String gifId, String searchTag) {
          Intent i = new Intent();
          i.putExtra("new_search", searchTag);
          setResult(RESULT_OK, i);
          finish();
        }
      });
      adapter.setSearchQuery(query);
      layoutManager = new TenorStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
      recyclerView.addItemDecoration(new GifItemDecoration(AbstractUIUtils.dpToPx(this, 4f)));
      recyclerView.setAdapter(adapter);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          // Only downward scrolls can trigger paging. With 2 spans and 40 items, once the last
          // visible position reaches 34, 34 + 2 * 3 = 40 is at least the item count, so the next
          // page is requested.
          if (dy > 0) { //going down
            int itemCount = recyclerView.getLayoutManager().getItemCount();
            int lastVisibleItem = AbstractLayoutManagerUtils.findLastVisibleItemPosition(layoutManager);
            int spanCount = AbstractLayoutManagerUtils.getSpanCount(recyclerView.getLayoutManager());
            // load the next page when close to the end of the list
            if (!loadingMore && itemCount <= lastVisibleItem + spanCount * 3) {
              loadingMore = true;
              performSearch(query, true);
            }
          }
        }
      });
      performSearch(query, false);
    }
  }

  /**
   * A fresh search (fetchMore false) clears the token and the list before asking for 18 results. A
   * paging call keeps both, so the presenter continues from nextPosition.
   */
  private void performSearch(String query, boolean fetchMore) {
    if (!fetchMore) {
      nextPosition = "";
      adapter.clearList();
      adapter.notifyListEmpty();
    }
    if (!TextUtils.isEmpty(query)) {
      presenter.search(query, 18, nextPosition, fetchMore);
    }
  }

  @Override public void onSearchSucceeded(GifsResponse gifsResponse, boolean fetchMore) {
    // The next token is stored from each reply, and fetchMore tells the adapter whether to append
    // to the list or replace it.
    nextPosition = gifsResponse.getNext();
    adapter.insert(buildItems(gifsResponse.getResults()), fetchMore);
    loadingMore = false;
  }

  @Override public void onSearchFailed(Throwable t, boolean fetchMore) {
    // Clearing the flag lets a later scroll retry a failed page. Only a failed first page switches
    // the list to its error state; a failed later page leaves the shown results untouched.
    loadingMore = false;
    if (!fetchMore) {
      adapter.notifyListError();
    }
  }

  /**
   * Presenters receive the base context rather than the activity itself.
   */
  @Override public Context getContext() {
    return getBaseContext();
  }
  public interface UrlSelectListener {
    void onUrlSelected(String url);
  }

}
