/*
 * Shows a searchable list of countries and returns the one the user taps to the caller as an
 * activity result. onCreate wires a reversed vertical RecyclerView to an adapter that shares the
 * countries list, then starts a loader whose results are copied into that list in onLoadFinished.
 * The search field in the menu calls filterCountries on each text change, which gives the adapter
 * either a filtered copy or the full list again. A tap builds a UserWholeData and passes it
 * through countryListener, which sets the result extras and finishes the activity.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.loaders.CountryListLoader;

import java.util.ArrayList;

public class CountriesListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<CountriesListActivity.CountryItem>>
{
  RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  CountriesAdapter adapter;
  UserStateListener countryListener;
  /**
   * Full, unfiltered list. The adapter starts with this same reference, so in-place updates here
   * reach it directly until a filter swaps in another list.
   */
  ArrayList<CountryItem> countries = new ArrayList<>();
  public static class CountryViewHolder extends RecyclerView.ViewHolder
  {
    public TextView countryName;
    public TextView countryNick;
    public TextView countryCode;
    public CountryViewHolder(View v)
    {
      super(v);
      countryName = (TextView)v.findViewById(R.id.countryName);
      countryNick = (TextView)v.findViewById(R.id.countryNick);
      countryCode = (TextView)v.findViewById(R.id.countryCode);
    }

  }
  public static class CountryItem
  {
    public String name;
    public String nick;
    public int dialCode;
  }

  /**
   * setItems can replace the list it reads from, so the caller must call notifyDataSetChanged
   * afterwards, as filterCountries does.
   */
  private class CountriesAdapter extends RecyclerView.Adapter<CountryViewHolder>
  {
    ArrayList<CountryItem> items;
    UserStateListener listener;
    public CountriesAdapter(Context context,ArrayList<CountryItem> items,UserStateListener listener)
    {
      super();
      this.items = items;
      this.listener = listener;
    }
    @Override
    public void onBindViewHolder(final CountryViewHolder holder,final int position)
    {
      holder.countryName.setText(items.get(position).name);
      holder.countryNick.setText(items.get(position).nick);
      // The dial code is shown with a plus sign, so 44 becomes "+44".
      holder.countryCode.setText("+"+items.get(position).dialCode);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          // The position is the one captured at bind time. If the list has since shrunk below it,
          // for example after filtering, the tap is ignored instead of indexing past the end.
          if (position >= items.size())
          {
            return;
          }
          UserWholeData data = new UserWholeData();
          data.user_name = items.get(position).name;
          // The dial code travels in the chatType field, and countryListener reads it back from
          // there.
          data.chatType = items.get(position).dialCode;
          listener.onUserStateChanged(data);
        }
      });
    }
    @Override
    public int getItemCount()
    {
      return items.size();
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_country_view, parent, false);
      return new CountryViewHolder(v);
    }
    public void setItems(ArrayList<CountryItem> newitems)
    {
      this.items = newitems;
    }

  }
  @Override
  public void onLoadFinished(Loader<ArrayList<CountryItem>> loader, ArrayList<CountryItem> data)
  {
    // Refills the shared list in place rather than replacing it, so the adapter's reference to it
    // stays valid.
    countries.clear();
    countries.addAll(data);
    adapter.notifyDataSetChanged();
  }
  @Override
  public void onLoaderReset(Loader<ArrayList<CountryItem>> loader)
  {

  }
  /**
   * Keeps entries whose name contains the filter, ignoring case, so "an" keeps "Canada" and
   * "Japan". An empty filter restores the full list. Either way the view returns to position 0.
   */
  void filterCountries(final String filter)
  {
    if (filter.equals(""))
    {
      adapter.setItems(countries);
      adapter.notifyDataSetChanged();
      recyclerView.scrollToPosition(0);
      return;
    }
    ArrayList<CountryItem> newlist = new ArrayList<>();
    for (int i = 0; i < countries.size(); ++i)
    {
      if (countries.get(i).name.toLowerCase().contains(filter.toLowerCase()))
        newlist.add(countries.get(i));
    }
    adapter.setItems(newlist);
    adapter.notifyDataSetChanged();
    recyclerView.scrollToPosition(0);
  }
  @Override
  public Loader<ArrayList<CountryItem>> onCreateLoader(int id, Bundle args)
  {
    return new CountryListLoader(this);
  }
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.countries_list_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setTitle(R.string.select_country);

    recyclerView = (RecyclerView) findViewById(R.id.rView);
    recyclerView.setHasFixedSize(true);
    // With a reversed layout, position 0 sits at the bottom, so scrolling to 0 shows the first
    // entry at the bottom edge.
    layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, true);
    layoutManager.setReverseLayout(true);
    recyclerView.setLayoutManager(layoutManager);
    countryListener = new UserStateListener() {
      @Override
      public void onUserStateChanged(UserWholeData userObj)
      {
        // The launching intent is reused as the result, so any extras the caller put in it come
        // back alongside country_name and country_code.
        Intent result = getIntent();
        result.putExtra("country_name",userObj.user_name);
        result.putExtra("country_code", userObj.chatType);
        setResult(RESULT_OK, result);
        finish();
      }

      @Override
      public void onUserStateReset()
      {

      }
    };
    adapter = new CountriesAdapter(this, countries,countryListener);
    recyclerView.setAdapter(adapter);
    // forceLoad starts the load now, and its data arrives in onLoadFinished.
    getSupportLoaderManager().initLoader(0, null, this).forceLoad();
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.country_list_menu, menu);
    MenuItem item = menu.findItem(R.id.action_search_alluser);
    SearchView searchView = (SearchView) item.getActionView();
    // Opens the search field as soon as the menu is built.
    item.expandActionView();
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query)
      {
        filterCountries(query);
        // Returning false leaves the submit to SearchView's default handling. Filtering has
        // already run by this point.
        return false;
      }
      @Override
      public boolean onQueryTextChange(String newText)
      {
        // Typing filters as the text changes; clearing the text restores the full list.
        filterCountries(newText);
        return true;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    item.getItemId();
    // Every item, including the up arrow enabled in onCreate, goes to the default handling.
    return super.onOptionsItemSelected(item);
  }
}
