package com.welvivia.aroundme.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.chat.ChatMediaTest;
import com.welvivia.aroundme.util.MessageFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Text with an emoji and a held voice note are sent from the chat input; a clip under the minimum is not. */
@RunWith(RobolectricTestRunner.class)
public class ChatInputTest {

    private static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first press starts recording; a tap (a second press and release) ends it after holdMs. */
    private static void record(View button, long holdMs) throws InterruptedException {
        press(button, MotionEvent.ACTION_DOWN);
        press(button, MotionEvent.ACTION_UP);
        // the recording timer reads the wall clock
        Thread.sleep(holdMs);
        press(button, MotionEvent.ACTION_DOWN);
        press(button, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsEmojiTextAndVoiceNoteButNotShortClip() throws Exception {
        // each test has a new application: drop the app's static handles on the last one
        for (String[] f : new String[][]{{"com.welvivia.aroundme.data.LocalDatabase", "dbHelper"}, {"com.welvivia.aroundme.TabbedActivity", "dbHelper"},
                {"com.welvivia.aroundme.ChatWindow", "activeInstance"}, {"com.welvivia.aroundme.ChatWindow", "createdInstance"},
                {"com.welvivia.aroundme.ChatWindow", "currentUserId"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("+15550002222");
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserWholeData bob = new UserWholeData();
        bob.user_id = "bob";
        bob.user_name = "Bob";
        bob.type = 2;
        MainServiceThread.saveUser(app, bob, null, true, true);
        ChatWindow window = Robolectric.buildActivity(ChatWindow.class,
                new Intent(app, ChatWindow.class).putExtra("userid", "bob")).setup().get();

        ((EditText) window.findViewById(R.id.chat_message)).setText("Hi \uD83D\uDE00");
        window.findViewById(R.id.sendMsgButton).performClick();
        assertEquals(1, window.messages.size());
        assertEquals("Hi \uD83D\uDE00", window.messages.get(0).msg);

        View mic = window.findViewById(R.id.recordMsgButton);
        record(mic, 2500);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), AppTestSupport.idleUntil(() -> window.messages.size() == 2, 3000));
        assertEquals(2, window.messages.get(1).type);

        record(mic, 1000);
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(2, window.messages.size());
    }

    /** A typed `code` word gets the code colour, and a mid-word '_' opens no italics; a shown message keeps every letter. */
    @Test
    public void markdownSkipsMidWordMarkers() throws Exception {
        ChatWindow window = ChatMediaTest.openChat();
        EditText input = window.findViewById(R.id.chat_message);
        input.setText("snake_case word_ and `code`");
        Editable typed = input.getText();
        assertEquals(0, typed.getSpans(0, typed.length(), StyleSpan.class).length);
        BackgroundColorSpan[] code = typed.getSpans(0, typed.length(), BackgroundColorSpan.class);
        assertEquals(1, code.length);
        assertEquals(ContextCompat.getColor(window, R.color.monospace), code[0].getBackgroundColor());
        assertEquals("snake_case word_ and code", MessageFormatter.applyMarkdownSpans(window, "snake_case word_ and `code`", true).toString());
    }
}
