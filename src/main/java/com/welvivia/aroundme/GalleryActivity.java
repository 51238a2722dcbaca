package com.welvivia.aroundme;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.Views.MediaCursorLoader;

import java.util.ArrayList;

/**
 * Picks one image from the device. The chosen image's uri comes back as the result's data with
 * RESULT_OK; "forChat" and "userid" name the chat it is for. The other grid screens extend it
 * and show their own items through bindItem and itemCount.
 */
public class GalleryActivity extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ArrayList<Uri> images = new ArrayList<>();
    protected RecyclerView grid;

    public static class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        ImageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.galleryItemImage);
        }
    }

    class ImageAdapter extends RecyclerView.Adapter<ImageHolder> {
        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return itemCount();
        }
    }

    protected void bindItem(ImageHolder holder, int position) {
        final Uri uri = images.get(position);
        Glide.with(this).load(uri).into(holder.imageView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.setData(uri);
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    protected int itemCount() {
        return images.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.gallery_title);
        }
        grid = findViewById(R.id.galleryGrid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.setAdapter(new ImageAdapter());
        load();
    }

    /**
     * Lists the items; here the loader finds the device's images.
     */
    protected void load() {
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
        return new MediaCursorLoader(this);
    }

    /**
     * The loader gives images and videos; the chat sends the pick as an image, so only images
     * are listed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        images.clear();
        if (data != null)
            data.moveToPosition(-1);
        while (data != null && data.moveToNext()) {
            if (data.getInt(data.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        data.getLong(data.getColumnIndexOrThrow(MediaStore.Images.Media._ID))));
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
