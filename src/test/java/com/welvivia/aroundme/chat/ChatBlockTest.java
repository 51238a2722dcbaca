package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.widget.EditText;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatBlockTest {

    static final String BOB = "bobUid0000000000000000000001";
    Context context;
    String me;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        me = AppTestSupport.signIn("+15550001111");
        contact(me, "Me", 0);
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }

    void contact(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        user.img_url = "null";
        MainServiceThread.saveUser(context, user, null, true, true);
    }

    /** Block and unblock, unmute and mute, and clear a chat from the chat's menu. */
    @Test
    public void blocksUnmutesAndClearsChat() {
        contact(BOB, "Bob", 2);
        UserDataManager.setChatMute(context, BOB, System.currentTimeMillis() + 3600_000L, true);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", BOB)).setup().get();
        ((EditText) window.findViewById(R.id.chat_message)).setText("Hello Bob");
        window.findViewById(R.id.sendMsgButton).performClick();

        shadowOf(window).clickMenuItem(R.id.action_chat_block_user);
        assertTrue(AppTestSupport.idleUntil(() -> UserDataManager.getUserById(context, BOB).blockType == 1, 5000));
        assertEquals("1", ChatWindowTest.read("user_profile/" + me + "/contacts/" + BOB + "/block").getValue());
        assertEquals(1L, ((Number) ChatWindowTest.read("server_transfer/block_unblock_info/" + me + "/" + BOB + "/block").getValue()).longValue());

        shadowOf(window).clickMenuItem(R.id.action_chat_block_user);
        assertTrue(AppTestSupport.idleUntil(() -> UserDataManager.getUserById(context, BOB).blockType == 0, 5000));
        assertFalse(ChatWindowTest.read("user_profile/" + me + "/contacts/" + BOB + "/block").exists());

        shadowOf(window).clickMenuItem(R.id.action_chat_mute_user);
        assertEquals(0L, UserDataManager.getUserById(context, BOB).muteTime);
        shadowOf(window).clickMenuItem(R.id.action_chat_mute_user); // muted again, for the first choice: 8 hours from now
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserDataManager.getUserById(context, BOB).muteTime > System.currentTimeMillis());

        shadowOf(window).clickMenuItem(R.id.action_chat_clear);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> false, 200);
        assertEquals(0, window.adapter.getItemCount());
        Cursor cursor = ChatQueries.queryChatsOrdered(context, BOB, ChatQueries.ChatSortOrder.TIMESTAMP_ASC, false);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
