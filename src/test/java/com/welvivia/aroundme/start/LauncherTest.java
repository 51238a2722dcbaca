package com.welvivia.aroundme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.feed.ChatListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher opens its tabs, starts MainServiceThread and runs the version check. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void signedIn() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.startRestServer();
        AppTestSupport.signIn("+12015550123");
    }

    @Test
    public void opensTheTabsAndStartsTheService() {
        AppTestSupport.seedAroundInfo();
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);

        assertFalse(activity.isFinishing());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Chats", "Calls", "Feed", "Explore"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.container);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ChatListFragment);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, ((View) pager.getParent()).getVisibility());

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MainServiceThread.class.getName(), service.getComponent().getClassName());
        MainServiceThread thread = Robolectric.buildService(MainServiceThread.class, service).create().startCommand(0, 0).get();
        assertSame(thread, MainServiceThread.serviceRef.get());
    }

    /** An expired version (40 at most expired_version_max) keeps the tabs hidden behind the update dialog. */
    @Test
    public void expiredVersionBlocksTheStart() {
        AppTestSupport.seedAroundInfo(40, 40, System.currentTimeMillis() + 86400000L);
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);

        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.container).getParent()).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
