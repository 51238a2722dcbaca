package com.welvivia.aroundme.Views.scribbles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the sticker images in the app's assets folder "stickers". The chosen one comes back as its
 * asset path under "extra_sticker_file" with RESULT_OK.
 */
public class StickerSelectActivity extends androidx.appcompat.app.AppCompatActivity {

    static final String STICKERS_DIR = "stickers";
    ArrayList<String> stickers = new ArrayList<>();

    static class StickerHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        StickerHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.galleryItemImage);
        }
    }

    class StickerAdapter extends RecyclerView.Adapter<StickerHolder> {
        @Override
        public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false));
        }

        @Override
        public void onBindViewHolder(StickerHolder holder, int position) {
            final String file = stickers.get(position);
            try (InputStream stream = getAssets().open(file)) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (IOException e) {
                holder.imageView.setImageDrawable(null);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent result = new Intent();
                    result.putExtra("extra_sticker_file", file);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.sticker_select_title);
        }
        try {
            String[] names = getAssets().list(STICKERS_DIR);
            if (names != null)
                for (String name : names)
                    stickers.add(STICKERS_DIR + "/" + name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RecyclerView grid = findViewById(R.id.galleryGrid);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        grid.setAdapter(new StickerAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
