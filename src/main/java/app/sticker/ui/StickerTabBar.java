/*
 * Builds a sticker tab bar: a vertical layout holding a ViewPager, a separator and a row of image
 * buttons, with one button per loaded sticker pack plus fixed buttons before and after. Packs
 * arrive through a loader that the constructor starts and that a content observer re-runs whenever
 * sticker content changes. Each finished load hands the packs to the pager adapter and rebuilds
 * the buttons. Button clicks move the pager, and page changes come back through onPageSelected,
 * which marks the matching button and recolors it unless it shows a loaded icon.
 */
package app.sticker.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.StickerPagerAdapter;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class StickerTabBar extends LinearLayout implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<ArrayList<StickerPack>> {

    final private static long DELAY = TimeUnit.SECONDS.toMillis(1) / 2;

    /**
     * Tint for unselected placeholder icons; a 0 constructor argument means it is taken from the
     * theme attribute, then from the default color resource.
     */
    @ColorInt
    private final int tintColor;
    /**
     * Read straight from the theme attribute's data with no fallback resource, so it stays 0 when
     * the attribute does not resolve.
     */
    @ColorInt
    private final int selectedTint;
    final ViewPager pager;
    final LinearLayout buttonContainer;
    StickerFragment.StickerPackListener listener;

    private final StickerPagerAdapter adapter;
    /**
     * Null until the first load finishes, then rebuilt on every load: index 0 placeholder, 1
     * store, 2 to n+1 one per pack, last add or edit.
     */
    private ImageButton[] buttons;

    /**
     * -1 means no button is marked yet, so onPageSelected has nothing to clear on its first call.
     */
    private int selectedIndex = -1;

    public StickerTabBar(Context context,
                         FragmentManager fm,
                         @ColorInt int backgroundColor,
                         @ColorInt int tint,
                         @ColorInt int separatorTint,
                         StickerFragment.StickerPackListener listener,
                         final WeakReference<AppCompatActivity> activity) {
        super(context);
        // Inflates the tab bar layout into this view, so the findViewById calls below find its
        // children.
        inflate(context, LayoutIds.tabBar, this);
        this.listener = listener;
        setOrientation(VERTICAL);

        // A 0 argument means no color was given, so fully transparent black cannot be passed in;
        // resolveColor then tries the theme attribute and then the default color resource.
        setBackgroundColor(backgroundColor == 0 ?
                ThemeUtils.resolveColor(context, AttrIds.background, ColorIds.defaultBackground) :
                backgroundColor);

        tintColor = tint == 0 ?
                ThemeUtils.resolveColor(context, AttrIds.tint, ColorIds.defaultTint) :
                tint;

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds.selectedTint, typedValue, true);
        selectedTint = typedValue.data;

        pager = findViewById(ViewIds.pager);

        findViewById(ViewIds.separator).setBackgroundColor(separatorTint == 0 ?
                ThemeUtils.resolveColor(context, AttrIds.separator, ColorIds.defaultSeparator) :
                separatorTint);
        buttonContainer = findViewById(ViewIds.buttonContainer);

        pager.addOnPageChangeListener(this);

        adapter = new StickerPagerAdapter(fm, listener);
        // reload the packs whenever the sticker content changes
        final ContentObserver contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                loadStickers(activity);
            }
        };
        // Registered with descendants set to true, so a change under any URI below the sticker
        // content URI also triggers a reload.
        getContext().getContentResolver().registerContentObserver(StickerManager.Sticker.CONTENT_URI, true, contentObserver);
        // the observer reloads through the activity, so it goes when the activity is destroyed
        activity.get().getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY)
                    getContext().getContentResolver().unregisterContentObserver(contentObserver);
            }
        });

        pager.setAdapter(adapter);
        loadStickers(activity);
    }

    /**
     * Each button i first gets a listener that moves the pager to page i; the last button's
     * listener is then replaced, so that button never changes the page.
     */
    private void bindClickListeners(ViewPager pager) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(new PageClickListener(pager, i));
        }

        // the last button opens the store when there are no packs, otherwise notifies the listener
        buttons[buttons.length - 1].setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no packs the last button shows the add icon, and its click opens
                        // the store.
                        if (adapter.getPacks().size() < 1) {
                            openStore();
                        } else {
                            if (listener != null) {
                                listener.onPackSelected();
                            }
                        }
                    }
                });
    }

    private ImageButton createButton(Context context, Uri imageUrl, @DrawableRes int placeholder, ViewGroup tabBar) {
        // Inflated with attachToRoot false and added explicitly below, so the inflated button
        // itself is returned rather than its parent.
        final ImageButton ib = (ImageButton) LayoutInflater.from(context).inflate(LayoutIds.tabButton, tabBar, false);
        if (imageUrl != null) {
            // The tag records whether the icon comes from a URI, and onPageSelected reads it to
            // leave such icons untinted.
            ib.setTag(ViewIds.customIconTag, true);
            Glide.with(context)
                    .load(imageUrl)
                    .into(ib);
        } else {
            ib.setTag(ViewIds.customIconTag, false);
            ib.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(context, placeholder));
            ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tabBar.addView(ib);
        return ib;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // Selecting the current page again does nothing. Example: going from page 1 to page 3
        // unselects button 1 and resets it to tintColor if it is a placeholder, then selects
        // button 3 with selectedTint.
        if (selectedIndex != position) {
            // The old index is checked because buttons may have been rebuilt shorter since it was
            // stored.
            if (selectedIndex >= 0 && selectedIndex < buttons.length) {
                buttons[selectedIndex].setSelected(false);
                //if custom icon, they set their own tint
                if (!(Boolean) buttons[selectedIndex].getTag(ViewIds.customIconTag)) {
                    buttons[selectedIndex].setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }

            // position is not bounds-checked here, so it must be below buttons.length.
            buttons[position].setSelected(true);
            //if custom icon, they set their own tint
            if (!(Boolean) buttons[position].getTag(ViewIds.customIconTag)) {
                buttons[position].setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            }

            selectedIndex = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Example: 2 packs give 5 buttons, with 0 placeholder, 1 store, 2 and 3 the pack icons and 4
     * edit.
     */
    void populateButtons(ArrayList<StickerPack> packs) {
        buttonContainer.removeAllViews();
        // Three extra slots: two fixed leading buttons and one trailing button.
        buttons = new ImageButton[packs.size() + 3];


        buttons[0] = createButton(getContext(), null, IconIds.placeholderIcon, buttonContainer);
        buttons[1] = createButton(getContext(), null, IconIds.storeIcon, buttonContainer);

        for (int i = 0; i < packs.size(); i++) {
            StickerPack sp = packs.get(i);
            // Pack icons pass a URI, so they load through Glide and are not tinted.
            buttons[i + 2] = createButton(getContext(), Uri.parse(sp.iconUri), IconIds.placeholderIcon, buttonContainer);
        }

        buttons[buttons.length - 1] = createButton(getContext(), null,
                packs.size() < 1 ? IconIds.addIcon : IconIds.editIcon,
                buttonContainer);

        bindClickListeners(pager);
        // Marks button 0 through the normal selection path, so its selected state and tint are set
        // the same way as after a page change.
        onPageSelected(0);
    }

    void openStore() {
        // The store address comes from a string resource; startActivity throws
        // ActivityNotFoundException if no app handles the view intent.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getContext().getString(StringIds.storeUrl)));
        getContext().startActivity(intent);
    }

    @Override
    public Loader<ArrayList<StickerPack>> onCreateLoader(int id, Bundle args) {
        return new StickerPackLoader(getContext(), true);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<StickerPack>> loader, final ArrayList<StickerPack> data) {
        // A non-empty result with the same count as the adapter's current packs is treated as
        // unchanged and skips the rebuild. An empty result always rebuilds, which leaves the
        // placeholder, store and add buttons.
        if (data.size() > 0 && adapter.getPacks().size() == data.size()) {
            return;
        }
        adapter.setPacks(data);
        populateButtons(data);
        // The highest page a pack button can select is data.size()+1; with 3 packs, a pager left
        // on page 6 moves back to page 4.
        if (pager.getCurrentItem() > data.size() + 1) {
            pager.setCurrentItem(data.size() + 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<StickerPack>> loader) {

    }

    /**
     * initLoader returns the existing loader for id 245 when there is one, and forceLoad starts a
     * fresh load either way, so repeated calls reuse a single loader; the activity reference must
     * still be set.
     */
    void loadStickers(final WeakReference<AppCompatActivity> activity) {
        activity.get().getSupportLoaderManager().initLoader(245, null, StickerTabBar.this).forceLoad();
    }

    /**
     * Keeps the pager and a fixed page index, so each button keeps its own target page.
     */
    static class PageClickListener implements OnClickListener {

        private final ViewPager pager;
        private final int position;

        PageClickListener(ViewPager pager, int position) {
            this.pager = pager;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            pager.setCurrentItem(position);
        }
    }
}
