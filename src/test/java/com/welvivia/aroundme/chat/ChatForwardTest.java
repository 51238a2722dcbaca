package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.LocalDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest {

    /** Uids as the sign-in service gives them: 28 characters (list rows take their ids from the first 8 bytes). */
    static final String BOB = "bobUid0000000000000000000001", CAROL = "carolUid00000000000000000002";
    Context context;
    String me;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        me = AppTestSupport.signIn("+15550001111");
        contact(me, "Me");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }

    void contact(String id, String name) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = id.equals(me) ? 0 : 2;
        user.img_url = "null";
        MainServiceThread.saveUser(context, user, null, true, true);
    }

    /** Text shared from another app (ACTION_SEND) goes to every chat chosen in the list. */
    @Test
    public void sharesTextToSeveralChats() {
        contact(BOB, "Bob");
        contact(CAROL, "Carol");
        Intent share = new Intent(context, ChatForwardActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        ChatForwardActivity activity = Robolectric.buildActivity(ChatForwardActivity.class, share).setup().get();
        RecyclerView list = activity.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 3, 5000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 1; i < 3; i++)
            list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.singleContact).performClick();

        activity.findViewById(R.id.contactFloatButton).performClick();

        for (String to : new String[]{BOB, CAROL}) {
            assertTrue(to, AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/" + to).getChildrenCount() == 1, 10000));
            DataSnapshot sent = ChatWindowTest.read("chat_data/" + to).getChildren().iterator().next();
            assertEquals("Look at this", sent.child("msg").getValue());
            assertEquals(me, sent.child("userid").getValue());
        }
    }

    /** A shared file that can't be copied for sending is reported, and nothing goes to the chat. */
    @Test
    public void sharedFileThatCannotBeCopiedIsReported() {
        contact(BOB, "Bob");
        Intent share = new Intent(context, ChatForwardActivity.class).setAction(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/gone.jpg"));
        ChatForwardActivity activity = Robolectric.buildActivity(ChatForwardActivity.class, share).setup().get();
        RecyclerView list = activity.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.singleContact).performClick();

        activity.findViewById(R.id.contactFloatButton).performClick();

        assertEquals("Could not forward to Bob", ShadowToast.getTextOfLatestToast());
        AppTestSupport.idleUntil(() -> false, 500);
        assertEquals(0, ChatWindowTest.read("chat_data/" + BOB).getChildrenCount());
    }

    /** A contacts update reloads the list off the main thread; the rows shown change only on the main thread. */
    @Test
    public void contactsUpdateChangesTheListOnTheMainThread() {
        contact(BOB, "Bob");
        ChatForwardActivity activity = Robolectric.buildActivity(ChatForwardActivity.class, new Intent(context, ChatForwardActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));
        contact(CAROL, "Carol");
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        context.sendBroadcast(new Intent("CONTACTS_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, background.size());
        background.get(0).run();
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** An audio message forwarded from an open chat keeps its duration in that chat. */
    @Test
    public void forwardedAudioKeepsItsDurationInTheChat() {
        contact(BOB, "Bob");
        GroupChatData audio = new GroupChatData(1, 2, null, null, "file:///sdcard/note.m4a", 3, System.currentTimeMillis());
        audio.userid = BOB;
        audio.metaData = "{\"content_duration\":5000}";
        LocalDatabase.insertChat(context, audio, null);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(context, ChatWindow.class).putExtra("userid", BOB)).setup().get();
        RecyclerView list = window.findViewById(R.id.rView_message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // a long press on the message selects it; the selection's forward opens the forward screen
        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0);
        list.dispatchTouchEvent(down);
        down.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ChatWindow.actionMode.getMenu().performIdentifierAction(R.id.action_chat_forward, 0);

        assertEquals(ChatForwardActivity.class.getName(), shadowOf(window).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{\"content_duration\":5000}", window.messages.get(0).metaData);
    }
}
