package com.welvivia.aroundme.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.Sticker.management.StickerManagementActivity;
import com.welvivia.sticker_view.sticker.StickerDialog;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.sticker.ui.StickerTabBar;

/**
 * The sticker drawer (StickerTabBar with its pager of StickerFragments) over an imported pack:
 * S1 pick a sticker, S2 favourite it from the pack dialog, S4 delete the pack.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerDrawerTest {

    private AppCompatActivity host;
    private StickerTabBar drawer;
    private final List<StickerItem> picked = new ArrayList<>();
    private boolean managePacks;

    @Before
    public void setUp() {
        StickerImportTest.freshStoreWithOtherApp();
        StickerImportTest.offer("7");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StickerFragment.StickerPackListener listener = new StickerFragment.StickerPackListener() {
            @Override
            public void onStickerSelected(StickerItem sticker) {
                picked.add(sticker);
                StickerManager.getInstance(host).updateLastUsed(host, sticker.id);
            }

            @Override
            public void onPackSelected() {
                managePacks = true;
            }
        };
        drawer = new StickerTabBar(host, host.getSupportFragmentManager(), 0, 0xff616161, 0, listener, new WeakReference<>(host));
        host.setContentView(drawer);
        waitFor(() -> buttons().getChildCount() == 4);
    }

    private LinearLayout buttons() {
        return drawer.findViewById(R.id.sticker_button_container);
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(AppTestSupport.idleUntil(condition, 5000));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 400);
    }

    /** The stickers shown on the drawer page the button at index opens. */
    private RecyclerView page(int button) {
        buttons().getChildAt(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = drawer.findViewById(R.id.sticker_pager);
        for (int pass = 0; pass < 2; pass++) {
            layout(pager);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the pager's adapter hands back the page it already holds for the current position
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        RecyclerView list = page.requireView().findViewById(R.id.recycler_view);
        layout(list);
        return list;
    }

    private static List<View> cells(RecyclerView list) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cells.add(list.getChildAt(i).findViewById(R.id.image));
        return cells;
    }

    @Test
    public void pickedStickerIsHandedOnAndShowsUnderRecent() {
        assertTrue(cells(page(0)).isEmpty());
        List<View> pack = cells(page(2));
        assertEquals(2, pack.size());
        pack.get(1).performClick();

        assertEquals(1, picked.size());
        assertEquals("smile.webp", picked.get(0).name);
        StickerPack sent = StickerPackLoader.loadPackById(host, picked.get(0).packId);
        assertEquals("Cats", sent.title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cells(page(0)).size());
    }

    @Test
    public void stickerFavouritedFromItsPackDialogShowsUnderFavourites() {
        assertTrue(cells(page(1)).isEmpty());
        cells(page(2)).get(0).performClick();
        StickerItem item = picked.get(0);
        // a sticker message carries its pack and name as ChatWindow serialises them; ChatAdapter parses them back
        Object[] message = StickerPack.parse("<<>>",
                StickerPackLoader.loadPackById(host, item.packId).serialize("<<>>", item.name, item.emoji));
        StickerDialog.showStickerDialog(host, (StickerPack) message[0], (StickerItem) message[1], null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.add_favourite), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cells(page(1)).size());
    }

    @Test
    public void deletedPackLeavesTheDrawer() {
        buttons().getChildAt(3).performClick();
        assertTrue(managePacks);
        StickerManagementActivity manage = Robolectric.buildActivity(StickerManagementActivity.class,
                new Intent(host, StickerManagementActivity.class)).setup().get();
        RecyclerView list = manage.findViewById(R.id.sticker_management_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        list.getChildAt(0).findViewById(R.id.sticker_management_action_button).performClick();

        waitFor(() -> list.getAdapter().getItemCount() == 0);
        waitFor(() -> buttons().getChildCount() == 3);
        assertEquals(2, ((ViewPager) drawer.findViewById(R.id.sticker_pager)).getAdapter().getCount());
    }
}
