package com.welvivia.aroundme.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatWindow;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.chat.ChatWindowTest;

import com.welvivia.tenor_android.activity.SearchActivity;
import com.welvivia.tenor_android.activity.TenorWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gif.tenor.picker.R;

/** A GIF search from a chat lists matching GIFs and the chosen one is sent; one letter is too short. */
@RunWith(RobolectricTestRunner.class)
public class GifSearchTest {

    private static void search(TenorWindowActivity window, String text) {
        window.searchInput.setText(text);
        window.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gifSearchedFromAChatIsSent() throws ReflectiveOperationException {
        ChatWindowTest.clearStatics();
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.signIn("+15550001111");
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        UserWholeData bob = new UserWholeData();
        bob.user_id = "bob";
        bob.user_name = "Bob";
        bob.type = 2;
        MainServiceThread.saveUser(context, bob, null, true, true);
        ChatWindow chat = Robolectric.buildActivity(ChatWindow.class, new Intent(context, ChatWindow.class).putExtra("userid", "bob")).setup().get();
        chat.findViewById(com.welvivia.aroundme.R.id.attachments).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(com.welvivia.aroundme.R.id.giphy_button).performClick();
        Intent toWindow = shadowOf(chat).getNextStartedActivityForResult().intent;
        TenorWindowActivity window = Robolectric.buildActivity(TenorWindowActivity.class, toWindow).setup().get();
        search(window, "cat");

        Intent started = shadowOf(window).getNextStartedActivityForResult().intent;
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = results.findViewById(R.id.search_results);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertEquals(2, list.getAdapter().getItemCount());
        View first = ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView).getChildAt(0);
        assertTrue(String.valueOf(first.getContentDescription()).contains("cat"));
        first.performClick();
        shadowOf(window).receiveResult(started, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        shadowOf(chat).receiveResult(toWindow, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());

        // the chosen GIF goes on to the media sender of the chat
        Intent send = shadowOf(chat).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getStringExtra("uri").endsWith("/1016.gif"));
        assertEquals("bob", send.getStringExtra("userid"));
        // Send on the preview delivers it as a GIF message
        Robolectric.buildActivity(UploadActivity.class, send).setup().get().findViewById(com.welvivia.aroundme.R.id.uploadSend).performClick();
        AppTestSupport.idleUntil(() -> chat.messages.size() == 1, 3000);
        Robolectric.buildService(FileUploadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AppTestSupport.idleUntil(() -> ChatWindowTest.read("chat_data/bob").getChildrenCount() == 1, 5000));
        assertEquals(5L, ((Number) ChatWindowTest.read("chat_data/bob").getChildren().iterator().next().child("type").getValue()).longValue());
    }

    @Test
    public void oneLetterSearchIsTooShort() {
        TenorWindowActivity window = Robolectric.buildActivity(TenorWindowActivity.class).setup().get();
        search(window, " a ");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.query_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(window).getNextStartedActivity());
    }
}
