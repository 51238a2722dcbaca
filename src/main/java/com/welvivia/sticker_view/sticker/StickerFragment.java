/*
 * Shows one page of stickers in a grid: the recent list, the favourites, or the stickers of one
 * pack, chosen by packKey. onViewCreated builds the adapter and grid and sizes the columns from
 * the screen width. onResume registers a content observer when observeChanges is set and loads the
 * stickers, and onPause removes that observer. Each load reads rows through StickerManager, hands
 * them to the adapter and updates the empty text, while taps go on to the StickerPackListener that
 * the pager set.
 */
package com.welvivia.sticker_view.sticker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sticker.ui.DimenIds;
import app.sticker.ui.R;

import java.util.ArrayList;

public final class StickerFragment extends Fragment implements StickerAdapter.StickerClickListener
{
    ArrayList<StickerItem> stickers = new ArrayList<>();
    private String packKey;
    private GridLayoutManager layoutManager;
    private StickerAdapter adapter;
    private RecyclerView recyclerView;
    private StickerPackListener listener;
    private boolean observeChanges;
    StickerManager stickerManager;
    private TextView emptyText;
    private ContentObserver observer;

    /**
     * Runs on every resume. The observer watches Sticker.CONTENT_URI and its descendants and
     * reloads on any change notice, such as those StickerManager posts after favourite or
     * last-used updates; the load at the end runs whether or not observing is on.
     */
    private void registerObserver()
    {
        if (observeChanges)
        {
            getContext().getContentResolver().registerContentObserver(StickerManager.Sticker.CONTENT_URI,
                                                                      true,
                                                                      observer = new ContentObserver(new Handler())
            {
                @Override
                public void onChange(boolean selfChange)
                {
                    super.onChange(selfChange);
                    loadStickers();
                }
            });
        }
        loadStickers();
    }

    /**
     * packKey must be RECENT_KEY, FAVOURITE_KEY, or a pack row id as a string. Both values are
     * kept in fields and in args, so they survive recreation.
     */
    public static StickerFragment newInstance(String packKey, boolean observeChanges)
    {
        Bundle args = new Bundle();
        StickerFragment fragment = new StickerFragment();
        args.putString("packKey", packKey);
        args.putBoolean("observeChanges", observeChanges);
        fragment.setArguments(args);
        fragment.packKey = packKey;
        fragment.observeChanges = observeChanges;
        return fragment;
    }

    /**
     * Does nothing before onViewCreated has built the grid.
     */
    private void updateLayout(int screenWith)
    {
        if (layoutManager != null)
        {
            int columnCount = columnCount(screenWith);
            layoutManager.setSpanCount(columnCount);
            adapter.setItemHeight(itemWidth(screenWith));
        }
    }

    /**
     * Subtracts the large dimension from the width, divides by the small one and truncates. For
     * example, a width of 1080 px with 40 and 200 px gives 1040 / 200 = 5.2, so 5 columns. The
     * width must leave room for at least one column, as the grid needs a span count of one or
     * more.
     */
    private int columnCount(int screenWith)
    {
        return (int) (
                ((float) screenWith - getResources().getDimensionPixelOffset(DimenIds.largeSize))
                        / getResources().getDimensionPixelOffset(DimenIds.smallSize)
        );
    }

    /**
     * Splits the width, minus count + 1 medium gaps, among the columns: with 5 columns, 1080 px
     * and 8 px gaps, (1080 - 48) / 5 = 206.4, so cells are 206 px.
     */
    private int itemWidth(int screenWith)
    {

        float space = getResources().getDimensionPixelOffset(DimenIds.mediumSize);
        final int count = columnCount(screenWith);
        return (int) ((screenWith - (count + 1) * space) / count);
    }

    /**
     * Width of the default display in pixels, not of the fragment's own view.
     */
    private int screenWidth()
    {
        Point size = new Point();
        requireActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    //
    // Public Methods
    //

    public void setListener(StickerPackListener listener)
    {
        this.listener = listener;
    }

    /**
     * Takes a string resource id and needs onViewCreated to have run, since emptyText is null
     * before that.
     */
    void showEmptyText(Integer res)
    {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(res);
    }

    @Override
    public void onStickerClick(StickerItem sticker)
    {
        if (listener != null)
            listener.onStickerSelected(sticker);
    }

    @Override
    public void onStickerLongClick(View sticker)
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateLayout(screenWidth());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        stickerManager = StickerManager.getInstance(getContext());
        Bundle args = getArguments();
        if (args != null)
        {
            packKey = args.getString("packKey");
            observeChanges = args.getBoolean("observeChanges");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.sticker_fragment, container, false);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerObserver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so each resume leaves at most one observer
        // registered.
        if (observer != null)
        {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        recyclerView =  view.findViewById(R.id.recycler_view);
        emptyText =  view.findViewById(R.id.empty_text);
        adapter = new StickerAdapter(getContext(), this);
        // The span count of 2 is replaced right away by updateLayout with the value worked out
        // from the screen width.
        layoutManager = new GridLayoutManager(requireContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        updateLayout(screenWidth());
    }

    void loadStickers()
    {
        {
            stickers.clear();
            // RECENT_KEY and FAVOURITE_KEY select their own queries; any other key is used as the
            // pack row id.
            Cursor cursor = StickerPagerAdapter.RECENT_KEY.equals(packKey) ?
                    stickerManager.queryRecentStickers() : StickerPagerAdapter.FAVOURITE_KEY.equals(packKey) ?
                    stickerManager.queryFavouriteStickers(true) : stickerManager.queryStickersByPack(packKey);
            try (StickerManager.StickerCursor stickerCursor1 = new StickerManager.StickerCursor(cursor))
            {
                // readNextSticker returns null once the cursor is exhausted, which ends the loop;
                // the try block closes the cursor.
                for (StickerItem stickerItem = stickerCursor1.readNextSticker(); stickerItem != null; stickerItem = stickerCursor1.readNextSticker())
                    stickers.add(stickerItem);
            }
        }
        adapter.setStickers(stickers);
        updateEmptyState();
    }

    void updateEmptyState()
    {
        // Only the recent and favourite pages show a message; an empty pack page leaves the empty
        // text as it is.
        if (stickers.size() < 1)
        {
            if (packKey.equals(StickerPagerAdapter.RECENT_KEY))
            {
                showEmptyText(R.string.empty_recent);
            }
            if (packKey.equals(StickerPagerAdapter.FAVOURITE_KEY))
            {
                showEmptyText(R.string.empty_favourite);
            }
        }
        else
            hideEmptyText();
    }

    void hideEmptyText()
    {
        emptyText.setVisibility(View.GONE);
    }

    //
    // Child Interfaces
    //

    public interface StickerItemListener
    {
        void onStickerSelected(StickerItem sticker);
    }

    public interface StickerPackListener extends StickerItemListener
    {
        void onPackSelected();
    }
}
