package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.Heading1Data;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.feed.ExploreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The explore tab shows the tags trending among posts from the user's country, and the trending posts. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTrendingTest {

    @Test
    public void exploreTabShowsTrendingTags() throws Exception {
        AppTestSupport.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        String me = AppTestSupport.signIn("+12015550123");
        ExploreTestSupport.user(me, "Me Myself", null);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = "Me Myself";
        self.type = 1;
        TabbedActivity.saveUserData(app, self, null, true, true);
        ExploreTestSupport.rest("POST", "user/users/u-a", "u-a", "{\"user_name\":\"Ann\",\"img_url\":\"null\",\"country_iso\":\"US\"}");
        ExploreTestSupport.rest("POST", "user/users/u-b", "u-b", "{\"user_name\":\"Bo\",\"img_url\":\"null\",\"country_iso\":\"FR\"}");
        ExploreTestSupport.post("u-a", "evening #sunset");
        ExploreTestSupport.post("u-a", "again #sunset #beach");
        ExploreTestSupport.post("u-b", "far away #paris");

        TabbedActivity tabs = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ((ViewPager) tabs.findViewById(R.id.container)).setCurrentItem(TabbedActivity.nearbyTab);
        ExploreFragment[] explore = new ExploreFragment[1];
        assertTrue(AppTestSupport.idleUntil(() -> {
            explore[0] = find(tabs.getSupportFragmentManager().getFragments());
            return explore[0] != null && explore[0].isResumed();
        }, 5000));
        List<String> shown = new ArrayList<>();
        List<String> posts = new ArrayList<>();
        assertTrue(AppTestSupport.idleUntil(() -> {
            shown.clear();
            posts.clear();
            RecyclerView list = explore[0].getView().findViewById(R.id.feedRView);
            for (Object item : ((FeedAdapter) list.getAdapter()).items) {
                if (item instanceof TrendingTagData) shown.add(((TrendingTagData) item).hashTag);
                if (item instanceof Heading1Data) posts.add(((Heading1Data) item).title);
                if (item instanceof GroupFeedData) posts.add(((GroupFeedData) item).text);
            }
            return !shown.isEmpty() && posts.contains("Trending posts") && posts.size() > 4;
        }, 10000));
        assertEquals(List.of("sunset", "beach"), shown);
        // the first opening shows the loaded posts under their heading, as a cached opening does
        assertEquals(List.of("#trending", "Trending posts"), posts.subList(0, 2));
        assertEquals(Set.of("evening #sunset", "again #sunset #beach", "far away #paris"), new HashSet<>(posts.subList(2, posts.size())));
    }

    static ExploreFragment find(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            if (f instanceof ExploreFragment) return (ExploreFragment) f;
            ExploreFragment inner = find(f.getChildFragmentManager().getFragments());
            if (inner != null) return inner;
        }
        return null;
    }
}
