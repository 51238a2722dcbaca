package com.welvivia.aroundme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.Views.AroundUserMediaRailView;

import java.util.ArrayList;

/**
 * The media shared in one chat ("userid") as a grid; a tile opens it in MediaViewer.
 */
public class GallerySubDirectoryActivity extends GalleryActivity {

    ArrayList<GroupChatData> items = new ArrayList<>();
    String userId;

    @Override
    protected void bindItem(ImageHolder holder, int position) {
        final GroupChatData chat = items.get(position);
        String shown = chat.temp_url != null ? chat.temp_url : chat.final_url;
        if (shown != null)
            Glide.with(this).load(Uri.parse(shown)).into(holder.imageView);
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
    protected int itemCount() {
        return items.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("userid");
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.gallery_chat_media_title);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AroundUserMediaRailView.MediaCursorLoader(this, userId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        MediaViewer.readMedia(data, items, 0);
        grid.getAdapter().notifyDataSetChanged();
    }
}
