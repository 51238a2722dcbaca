package com.welvivia.aroundme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.Views.AroundUserMediaRailView;
import com.welvivia.aroundme.data.ChatQueries;

import java.util.ArrayList;

/**
 * The media shared in one chat ("userid") as a grid; a tile opens it in MediaViewer.
 */
public class GallerySubDirectoryActivity extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ArrayList<GroupChatData> items = new ArrayList<>();
    RecyclerView grid;
    String userId;

    class MediaAdapter extends RecyclerView.Adapter<GalleryActivity.ImageHolder> {
        @Override
        public GalleryActivity.ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new GalleryActivity.ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(GalleryActivity.ImageHolder holder, int position) {
            final GroupChatData chat = items.get(position);
            String shown = chat.temp_url != null ? chat.temp_url : chat.final_url;
            if (shown != null)
                Glide.with(GallerySubDirectoryActivity.this).load(Uri.parse(shown)).into(holder.imageView);
            else
                holder.imageView.setImageDrawable(null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GallerySubDirectoryActivity.this, MediaViewer.class);
                    intent.putExtra("userID", userId);
                    intent.putExtra("mediaID", chat.media_id);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        userId = getIntent().getStringExtra("userid");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.gallery_chat_media_title);
        }
        grid = findViewById(R.id.galleryGrid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new MediaAdapter());
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AroundUserMediaRailView.MediaCursorLoader(this, userId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        items.clear();
        while (data != null && data.moveToNext()) {
            GroupChatData chat = ChatQueries.readChatFromCursor(data, false, true, false);
            // As in the media rail, a missing final url falls back to the uploaded copy.
            if (chat.final_url == null || chat.final_url.equals("null"))
                chat.final_url = data.getString(data.getColumnIndexOrThrow("media_global_uri"));
            items.add(chat);
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
