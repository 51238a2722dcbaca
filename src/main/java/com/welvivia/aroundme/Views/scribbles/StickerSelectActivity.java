package com.welvivia.aroundme.Views.scribbles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.welvivia.aroundme.GalleryActivity;
import com.welvivia.aroundme.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the sticker images in the app's assets folder "stickers". The chosen one comes back as its
 * asset path under "extra_sticker_file" with RESULT_OK.
 */
public class StickerSelectActivity extends GalleryActivity {

    static final String STICKERS_DIR = "stickers";
    ArrayList<String> stickers = new ArrayList<>();

    @Override
    protected void bindItem(ImageHolder holder, int position) {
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
    protected int itemCount() {
        return stickers.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(R.string.sticker_select_title);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
    }

    @Override
    protected void load() {
        try {
            String[] names = getAssets().list(STICKERS_DIR);
            if (names != null)
                for (String name : names)
                    stickers.add(STICKERS_DIR + "/" + name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
