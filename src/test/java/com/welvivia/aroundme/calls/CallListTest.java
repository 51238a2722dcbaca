package com.welvivia.aroundme.calls;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The calls tab lists the logged calls, one row a caller. */
@RunWith(RobolectricTestRunner.class)
public class CallListTest {
    final CallTestSupport support = new CallTestSupport();

    @After
    public void close() {
        support.close();
    }

    @Test
    public void callsTabShowsTheLoggedCalls() {
        support.contact("bob", "Bob");
        support.contact("carol", "Carol");
        CallDataStore.insertCall(support.app, CallDataStore.createCallData("bob", false, false, 1000L));
        CallDataStore.insertCall(support.app, CallDataStore.createCallData("bob", true, true, 2000L));
        CallDataStore.insertCall(support.app, CallDataStore.createCallData("carol", true, false, 3000L));

        TabbedActivity tabs = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(TabbedActivity.callsTab);
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(support.until(() -> {
            View page = tabs.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof com.welvivia.aroundme.feed.CallListFragment).findFirst().get().getView();
            list[0] = page.findViewById(R.id.rView);
            list[0].measure(0, 0);
            list[0].layout(0, 0, 1080, 1920);
            return list[0].getAdapter().getItemCount() == 2 && list[0].getChildCount() == 2;
        }));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list[0].getChildCount(); i++) {
            shown.append(((TextView) list[0].getChildAt(i).findViewById(R.id.callername)).getText()).append(';');
        }
        assertTrue(shown.toString(), shown.toString().contains("Bob") && shown.toString().contains("Carol"));
    }
}
