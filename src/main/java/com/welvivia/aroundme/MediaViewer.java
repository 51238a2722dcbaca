package com.welvivia.aroundme;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.Views.AroundUserMediaRailView;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.MediaUtils;

import java.util.ArrayList;

/**
 * Pages through the media of one chat ("userID"), opening at the message whose media id is
 * "mediaID". Images show here; other media open in the app that handles them.
 */
public class MediaViewer extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ViewPager pager;
    ArrayList<GroupChatData> items = new ArrayList<>();
    String userId;
    long mediaId;

    /**
     * Tints every menu icon with color, e.g. -1 (white).
     */
    public static void tintMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = DrawableCompat.wrap(icon.mutate());
                DrawableCompat.setTint(icon, color);
                item.setIcon(icon);
            }
        }
    }

    class MediaPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final GroupChatData chat = items.get(position);
            ImageView imageView = new ImageView(MediaViewer.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Images show themselves; videos and GIFs their thumbnail; audio has none.
            String shown = chat.type == 1 || chat.temp_url == null ? chat.final_url : chat.temp_url;
            if (shown != null)
                Glide.with(MediaViewer.this).load(Uri.parse(shown)).into(imageView);
            if (chat.type != 1) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaUtils.openFile(MediaViewer.this, chat.final_url);
                    }
                });
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_viewer);
        userId = getIntent().getStringExtra("userID");
        mediaId = getIntent().getLongExtra("mediaID", 0L);
        pager = findViewById(R.id.mediaPager);
        pager.setAdapter(new MediaPagerAdapter());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
        int start = readMedia(data, items, mediaId);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(start, false);
    }

    /**
     * Puts the media chats of the loader's cursor into items; gives the index of the one whose
     * media id is mediaId, 0 when none is.
     */
    static int readMedia(Cursor data, ArrayList<GroupChatData> items, long mediaId) {
        items.clear();
        int start = 0;
        if (data != null)
            data.moveToPosition(-1);
        while (data != null && data.moveToNext()) {
            GroupChatData chat = ChatQueries.readChatFromCursor(data, false, true, false);
            // As in the media rail, a missing final url falls back to the uploaded copy.
            if (chat.final_url == null || chat.final_url.equals("null"))
                chat.final_url = data.getString(data.getColumnIndexOrThrow("media_global_uri"));
            if (chat.media_id == mediaId)
                start = items.size();
            items.add(chat);
        }
        return start;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
