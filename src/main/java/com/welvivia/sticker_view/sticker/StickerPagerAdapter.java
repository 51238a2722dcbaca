/*
 * Supplies the sticker pages of a ViewPager: position 0 is the recent list, 1 the favourites, and
 * each later position one pack from the list given to setPacks. Every page gets the same
 * StickerPackListener, and only the recent and favourite pages observe database changes.
 */
package com.welvivia.sticker_view.sticker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPagerAdapter extends FragmentStatePagerAdapter
{
    /**
     * Negative strings, distinct from the positive row ids SQLite assigns to inserted packs;
     * StickerFragment compares packKey against them.
     */
    public static String RECENT_KEY = "-1";
    public static String FAVOURITE_KEY = "-2";
    private final Map<String, Integer> positions;
    private final List<StickerPack> packs = new ArrayList<>();
    private final StickerFragment.StickerPackListener listener;

    //
    // Constructors
    //

    public StickerPagerAdapter(FragmentManager fragmentManager, StickerFragment.StickerPackListener listener)
    {
        super(fragmentManager);
        this.listener = listener;
        this.positions = new HashMap<>();
    }

    //
    // Overrides
    //

    // Page count: the recent and favourite pages plus one page per pack
    @Override
    public int getCount()
    {
        return packs.size() + 2;
    }

    // Page for the given position
    @Override
    public Fragment getItem(int position)
    {
        StickerFragment fragment;
        if (position == 0)
            fragment = StickerFragment.newInstance(RECENT_KEY, true);
        else if (position == 1)
            fragment = StickerFragment.newInstance(FAVOURITE_KEY, true);
        else
            fragment = StickerFragment.newInstance(String.valueOf(packs.get(position - 2).localId), false);
        fragment.setListener(listener);
        return fragment;
    }

    // Pages are rebuilt after the pack list changes
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }

    //
    // Public Methods
    //

    public List<StickerPack> getPacks()
    {
        // Returns the live internal list, so changes made to it show up only after a later
        // notifyDataSetChanged.
        return packs;
    }


    public void setPacks(List<StickerPack> packs)
    {
        positions.clear();
        this.packs.clear();
        // The given list is copied, so the caller keeps control of its own.
        this.packs.addAll(packs);
        notifyDataSetChanged();
    }
}
