package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.util.ChatSender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduledMessageTest {

    static final String BOB = "bobUid0000000000000000000001";
    Context context;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        context = RuntimeEnvironment.getApplication();
        String me = AppTestSupport.signIn("+15550001111");
        save(me, "Me", 0);
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
    }

    UserWholeData save(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        user.img_url = "null";
        MainServiceThread.saveUser(context, user, null, true, true);
        return user;
    }

    /** C10: a message scheduled for later waits for its alarm; the alarm's broadcast sends it. */
    @Test
    public void sendsScheduledMessageWhenAlarmFires() {
        UserWholeData bob = save(BOB, "Bob", 2);
        bob.chat_scheduletime = System.currentTimeMillis() + 3600_000L;
        ChatSender.sendOrScheduleMessage(context, 0, null, "Later, Bob", null, null, bob, null, false, false);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(0, ChatWindowTest.read("chat_data/" + BOB).getChildrenCount());

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.welvivia.aroundme.MESSAGE_SCHEDULE", fired.getAction());
        context.sendBroadcast(fired);
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/" + BOB).getChildrenCount() == 1, 10000));
        assertEquals("Later, Bob", ChatWindowTest.read("chat_data/" + BOB).getChildren().iterator().next().child("msg").getValue());
    }
}
