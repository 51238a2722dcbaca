package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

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

    void save(String id, String name, int type) {
        UserWholeData user = new UserWholeData();
        user.user_id = id;
        user.user_name = name;
        user.type = type;
        user.img_url = "null";
        MainServiceThread.saveUser(context, user, null, true, true);
    }

    /** A message scheduled in the chat for tomorrow at this time waits for its alarm; the alarm's broadcast sends it. */
    @Test
    public void sendsScheduledMessageWhenAlarmFires() {
        save(BOB, "Bob", 2);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class, new Intent(context, ChatWindow.class).putExtra("userid", BOB)).setup().get();
        window.findViewById(R.id.scheduledMessage).performClick();
        AlertDialog schedule = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        schedule.findViewById(R.id.datelayout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.findViewById(R.id.timerLayout).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialogs' clicks, in turn
        ((EditText) window.findViewById(R.id.chat_message)).setText("Later, Bob");
        window.findViewById(R.id.sendMsgButton).performClick();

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
