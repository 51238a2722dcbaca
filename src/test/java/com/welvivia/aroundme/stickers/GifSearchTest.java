package com.welvivia.aroundme.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.tenor_android.activity.SearchActivity;
import com.welvivia.tenor_android.activity.TenorWindowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gif.tenor.picker.R;

/** S5: a GIF search lists matching GIFs and hands the chosen one back; one letter is too short. */
@RunWith(RobolectricTestRunner.class)
public class GifSearchTest {

    private static void search(TenorWindowActivity window, String text) {
        window.searchInput.setText(text);
        window.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchListsMatchingGifsAndReturnsTheChosenOne() {
        TenorWindowActivity window = Robolectric.buildActivity(TenorWindowActivity.class).setup().get();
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
        assertTrue(results.isFinishing());
        Intent chosen = shadowOf(results).getResultIntent();
        assertTrue(chosen.getStringExtra("url").endsWith("/1016.gif"));

        shadowOf(window).receiveResult(started, Activity.RESULT_OK, chosen);
        assertTrue(window.isFinishing());
        assertEquals(chosen.getStringExtra("url"), shadowOf(window).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void oneLetterSearchIsTooShort() {
        TenorWindowActivity window = Robolectric.buildActivity(TenorWindowActivity.class).setup().get();
        search(window, " a ");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.query_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(window).getNextStartedActivity());
    }
}
