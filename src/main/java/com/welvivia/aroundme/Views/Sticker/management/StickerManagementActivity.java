/*
 * Shows the user's sticker packs in a vertical list and lets each be deleted. onCreate builds the
 * list and its adapter, then starts a loader whose result replaces the adapter's rows. A
 * successful delete reloads the list and announces the change through StickerManager. The
 * toolbar's up arrow acts as back.
 */
package com.welvivia.aroundme.Views.Sticker.management;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import java.util.ArrayList;

public class StickerManagementActivity extends AppCompatActivity
        implements StickerManagementAdapter.OnStickerActionListener, LoaderManager.LoaderCallbacks<ArrayList<StickerPack>> {

    private StickerManagementAdapter adapter;
    private RecyclerView recyclerView;

    private void setupActionBar() {
        getSupportActionBar().setTitle("Stickers");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.sticker_management_list);
        // The activity is both the adapter's context and its click listener, so row taps call back
        // into onItemClick, onShareClick and onDeleteClick below.
        adapter = new StickerManagementAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    void loadStickers() {
        // initLoader hands back the loader already registered under this id, so forceLoad is
        // needed to make it read again; without it a second call, as after a delete, could just
        // redeliver the old result.
        getSupportLoaderManager().initLoader(345345, null, this).forceLoad();
    }

    @Override
    public Loader<ArrayList<StickerPack>> onCreateLoader(int id, Bundle args) {
        return new StickerPackLoader(this, true);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<StickerPack>> loader, ArrayList<StickerPack> data) {
        // The adapter copies this list into its own and redraws every row.
        adapter.setStickers(data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<StickerPack>> loader) {

    }

    @Override
    public void onItemClick(long localId, String identifier) {

    }

    @Override
    public void onDeleteClick(long localId, String identifier) {
        // deleteStickerPack reports success as a boolean; on false nothing is reloaded or
        // announced, and the row stays.
        if (StickerManager.getInstance(getApplicationContext()).deleteStickerPack(localId)) {
            loadStickers();
            StickerManager.getInstance(getApplicationContext()).notifyStickerChanged(getApplicationContext());
        }
    }

    @Override
    public void onShareClick(long localId, String identifier) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_management_activity);

        // The adapter must exist before loadStickers, because onLoadFinished writes straight into
        // it.
        setupRecyclerView();
        setupActionBar();

        loadStickers();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
