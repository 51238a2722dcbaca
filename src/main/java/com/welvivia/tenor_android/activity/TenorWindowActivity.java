/*
 * Entry screen of the GIF picker: shows a grid of tags loaded by TagPresenter next to a search
 * box, and opens SearchActivity for a typed query or a tapped tag. SearchActivity is started for a
 * result with request code 1001. A url it returns is passed on to this activity's own caller,
 * while a returned tag starts a new search, so the user can move from search to search before
 * picking.
 */
package com.welvivia.tenor_android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.welvivia.tenor_android.widget.TenorStaggeredGridLayoutManager;
import com.tenor.android.core.model.impl.Tag;
import com.tenor.android.core.util.AbstractUIUtils;

import gif.tenor.picker.R;
import gif.tenor.picker.presenter.TagPresenter;
import gif.tenor.picker.presenter.impl.TagPresenterImpl;
import gif.tenor.picker.ui.TagAdapter;
import gif.tenor.picker.ui.decoration.TagItemDecoration;
import gif.tenor.picker.ui.item.TagItem;
import gif.tenor.picker.ui.view.TagListView;
import gif.tenor.picker.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class TenorWindowActivity extends AppCompatActivity implements TagListView {

  public EditText searchInput;
  public RecyclerView tagsRecyclerView;
  private TagPresenter presenter;
  private TagAdapter adapter;
  public interface QuerySelectListener {
    void onQuerySelected(String query);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tenor_window);
    ActivityUtils.init(this);
    searchInput = findViewById(R.id.search_input);
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      // The length check runs before the action id test. Any editor action on a query shorter than
      // 2 characters after trimming, such as "a ", therefore shows the toast and is consumed. A
      // long enough query starts a search only for the search action; other actions return false
      // so the system handles them.
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        final String query = v.getText().toString().trim();
        if (query.length() < 2) {
          Toast.makeText(TenorWindowActivity.this, getString(R.string.query_too_short), Toast.LENGTH_LONG).show();
          return true;
        }
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          startSearch(query);
          return true;
        }
        return false;
      }
    });
    tagsRecyclerView = findViewById(R.id.tag_list);
    tagsRecyclerView.addItemDecoration(new TagItemDecoration(getContext(),
        AbstractUIUtils.dpToPx(TenorWindowActivity.this, 0f)));
    TenorStaggeredGridLayoutManager layoutManager = new TenorStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    tagsRecyclerView.setLayoutManager(layoutManager);
    adapter = new TagAdapter<>(this, new QuerySelectListener() {
      @Override public void onQuerySelected(String query) {
        startSearch(query);
      }
    });
    tagsRecyclerView.setAdapter(adapter);
    presenter = new TagPresenterImpl(this);
    // request the tags shown in the list
    presenter.loadTags(getContext(), null);
  }

  private void startSearch(CharSequence query) {
    // A null or empty query is sent as an empty string, for which SearchActivity makes no request.
    String queryStr = !TextUtils.isEmpty(query) ? query.toString().trim() : "";
    final Intent intent = new Intent(this, SearchActivity.class);
    intent.putExtra("KEY_QUERY", queryStr);
    startActivityForResult(intent, 1001);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1001) {
      // Data is null when SearchActivity finishes without setting a result, as with its back
      // button, and then nothing happens. When both extras are present, the url takes precedence
      // over the new search tag.
      if (data == null) return;
      String url = data.getStringExtra("url");
      String newSearch = data.getStringExtra("new_search");
      if (url != null) {
        Intent i = new Intent();
        i.putExtra("url", url);
        setResult(RESULT_OK, i);
        finish();
      } else if (newSearch != null) {
        startSearch(newSearch);
      }
    }
  }

  @Override public void onTagsLoaded(List<Tag> tags) {
    // Each loaded tag becomes one TagItem, kept in the order the presenter delivered them.
    List<TagItem> items = new ArrayList<>();
    for (Tag t : tags) {
      items.add(new TagItem(0, t));
    }
    adapter.insert(items, false);
  }

  @Override public void onTagsFailed(Throwable t) {
  }

  @Override public Context getContext() {
    return getBaseContext();
  }
}
