package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.PopUp_Notification;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.feed.NotificationsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    static final String BOB = "bobUid0000000000000000000001";
    Context context;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        save(AppTestSupport.signIn("+15550001111"), "Me", 0);
    }

    void save(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        user.img_url = "null";
        MainServiceThread.saveUser(context, user, null, true, true);
    }

    void notice(int type, String link) {
        NotificationData data = new NotificationData();
        data.userid = BOB;
        data.type = type;
        data.link = link;
        MainServiceThread.saveNotification(context, data);
    }

    /** The notifications screen lists notices and requests on their own tabs, and marks all seen. */
    @Test
    public void listsNotificationsAndRequests() {
        save(BOB, "Bob", 2);
        notice(3001, "feed1");
        notice(11, null);
        PopUp_Notification screen = Robolectric.buildActivity(PopUp_Notification.class).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);

        List<Integer> counts = new ArrayList<>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof NotificationsFragment)
                counts.add(((RecyclerView) f.getView().findViewById(R.id.rView)).getAdapter().getItemCount());
        assertEquals(List.of(1, 1), counts);

        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.action_mark_all_as_read);
        AppTestSupport.idleUntil(() -> false, 200);
        Cursor cursor = LocalDatabase.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT seen_status FROM notification_data WHERE not_type = 11", null);
        assertTrue(cursor.moveToFirst());
        assertTrue(cursor.getInt(0) != 2);
        cursor.close();
    }

    RecyclerView requestList() {
        return soloList(true);
    }

    RecyclerView soloList(boolean requests) {
        PopUp_Notification screen = Robolectric.buildActivity(PopUp_Notification.class, new android.content.Intent()
                .putExtra("soloActivity", true).putExtra("soloActivity_isRequest", requests)).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        RecyclerView list = screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.rView);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** A chat request accepted from the requests list opens the chat and tells the sender. */
    @Test
    public void acceptsChatRequest() {
        save(BOB, "Bob", 2);
        notice(12, null);
        requestList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.actionButton).performClick();

        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("notifi_data/" + BOB).getChildrenCount() == 1, 5000));
        assertEquals(4L, ((Number) ChatWindowTest.read("notifi_data/" + BOB).getChildren().iterator().next().child("type").getValue()).longValue());
        assertEquals(1, com.welvivia.aroundme.data.UserDataManager.getUserById(context, BOB).chatType);
    }

    /** A declined chat request tells the sender (type 27), leaves the chat closed and leaves the list. */
    @Test
    public void declinesChatRequest() {
        save(BOB, "Bob", 2);
        notice(12, null);
        requestList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.actionButtonCancel).performClick();

        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("notifi_data/" + BOB).getChildrenCount() == 1, 5000));
        assertEquals(27L, ((Number) ChatWindowTest.read("notifi_data/" + BOB).getChildren().iterator().next().child("type").getValue()).longValue());
        assertTrue(com.welvivia.aroundme.data.UserDataManager.getUserById(context, BOB).chatType != 1);
        assertTrue(AppTestSupport.idleUntil(() -> LocalDatabase.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT rowid FROM notification_data WHERE not_type = 12", null).getCount() == 0, 5000));
    }

    /** A comment from a sender not stored here is listed; after a rotation, clear all still empties the requests. */
    @Test
    public void listsUnknownSenderAndClearsAfterRotation() {
        notice(3001, "feed1");
        RecyclerView list = soloList(false);
        android.widget.TextView text = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notificationText);
        assertTrue(text.getText().toString().contains(context.getString(R.string.notification_commented_on_your_feed, "")));

        save(BOB, "Bob", 2);
        notice(11, null);
        org.robolectric.android.controller.ActivityController<PopUp_Notification> screen = Robolectric.buildActivity(PopUp_Notification.class,
                new android.content.Intent().putExtra("soloActivity", true).putExtra("soloActivity_isRequest", true)).setup();
        screen.recreate();
        org.robolectric.Shadows.shadowOf(screen.get()).clickMenuItem(R.id.action_clear_all);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, LocalDatabase.getHelper(context).getReadableDatabase()
                .rawQuery("SELECT rowid FROM notification_data WHERE not_type = 11", null).getCount());
    }
}
