package com.welvivia.aroundme.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.Sticker.management.StickerManagementActivity;
import com.welvivia.aroundme.chat.ChatWindowTest;
import com.welvivia.sticker_view.sticker.StickerDialog;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The sticker drawer of an open chat (EmojiLayout's StickerTabBar with its pager of StickerFragments)
 * over an imported pack: send a sticker, favourite it from its message, delete the pack. Native
 * graphics, as the shown chat binds the sent sticker's row, whose image file only they decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerDrawerTest {

    private ActivityController<ChatWindow> controller;
    private ChatWindow window;

    @Before
    public void setUp() throws ReflectiveOperationException {
        StickerImportTest.freshStoreWithOtherApp();
        StickerImportTest.offer("7");
        ChatWindowTest.clearStatics();
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("+15550001111");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        UserWholeData bob = new UserWholeData();
        bob.user_id = "bob";
        bob.user_name = "Bob";
        bob.type = 2;
        MainServiceThread.saveUser(context, bob, null, true, true);
        controller = Robolectric.buildActivity(ChatWindow.class, new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup();
        window = controller.get();
        window.findViewById(R.id.stickerEmojiimg).performClick();
        waitFor(() -> buttons() != null && buttons().getChildCount() == 4);
    }

    private LinearLayout buttons() {
        return window.findViewById(R.id.sticker_button_container);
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
        ViewPager pager = window.findViewById(R.id.sticker_pager);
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
    public void pickedStickerIsSentAndShowsUnderRecent() {
        assertTrue(cells(page(0)).isEmpty());
        List<View> pack = cells(page(2));
        assertEquals(2, pack.size());
        pack.get(1).performClick();

        assertEquals(1, window.messages.size());
        GroupChatData sent = window.messages.get(0);
        assertEquals(11, sent.type);
        Object[] sticker = StickerPack.parse("<<>>", sent.metaData);
        assertEquals("Cats", ((StickerPack) sticker[0]).title);
        assertEquals("smile.webp", ((StickerItem) sticker[1]).name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cells(page(0)).size());
    }

    @Test
    public void drawerPagesAreRestoredWhenTheChatIsRecreated() {
        assertEquals(2, cells(page(2)).size());
        controller.recreate();
        window = controller.get();
        window.findViewById(R.id.stickerEmojiimg).performClick();
        waitFor(() -> buttons() != null && buttons().getChildCount() == 4);
        assertEquals(2, cells(page(2)).size());
        // with both chats destroyed, no drawer watches the sticker store any more
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(window.getContentResolver()).getContentObservers(StickerManager.Sticker.CONTENT_URI).size());
    }

    @Test
    public void sentStickerFavouritedFromItsPackDialogShowsUnderFavourites() {
        assertTrue(cells(page(1)).isEmpty());
        cells(page(2)).get(0).performClick();
        // what a tap on the sent sticker does in ChatAdapter (binding the row under Robolectric's
        // legacy graphics fails to decode the sticker's content uri)
        GroupChatData sent = window.messages.get(0);
        Object[] sticker = StickerPack.parse("<<>>", sent.metaData);
        ((StickerItem) sticker[1]).filePath = sent.final_url;
        StickerDialog.showStickerDialog(window, (StickerPack) sticker[0], (StickerItem) sticker[1], null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(window.getString(R.string.add_favourite), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cells(page(1)).size());
    }

    @Test
    public void deletedPackLeavesTheDrawer() {
        buttons().getChildAt(3).performClick();
        Intent started = shadowOf(window).getNextStartedActivity();
        assertEquals(StickerManagementActivity.class.getName(), started.getComponent().getClassName());
        StickerManagementActivity manage = Robolectric.buildActivity(StickerManagementActivity.class, started).setup().get();
        RecyclerView list = manage.findViewById(R.id.sticker_management_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout(list);
        list.getChildAt(0).findViewById(R.id.sticker_management_action_button).performClick();

        waitFor(() -> list.getAdapter().getItemCount() == 0);
        waitFor(() -> buttons().getChildCount() == 3);
        assertEquals(2, ((ViewPager) window.findViewById(R.id.sticker_pager)).getAdapter().getCount());
    }
}
