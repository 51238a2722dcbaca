package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Services.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    Context context;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        UserWholeData me = new UserWholeData();
        me.user_id = AppTestSupport.signIn("+15550001111");
        me.user_name = "Me";
        me.type = 0;
        me.img_url = "null";
        MainServiceThread.saveUser(context, me, null, true, true);
    }

    /** A special-info push shows its notice, which opens the special info screen. */
    @Test
    public void specialInfoPushShowsNotice() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "9999").addData("title", "News").addData("description", "Something new").build());
        AppTestSupport.idleUntil(() -> false, 200);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(open.getComponent().getClassName().endsWith("SpecialInfoExposeActivity"));
        assertEquals("Something new", open.getStringExtra("specialDescription"));
    }
}
