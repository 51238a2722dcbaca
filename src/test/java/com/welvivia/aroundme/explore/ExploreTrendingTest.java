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
import java.util.List;

/** E1: the explore tab shows the tags trending among posts from the user's country. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTrendingTest {

    @Test
    public void exploreTabShowsTrendingTags() throws Exception {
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
        assertTrue(AppTestSupport.idleUntil(() -> {
            shown.clear();
            RecyclerView list = explore[0].getView().findViewById(R.id.feedRView);
            for (Object item : ((FeedAdapter) list.getAdapter()).items) {
                if (item instanceof TrendingTagData) shown.add(((TrendingTagData) item).hashTag);
            }
            return !shown.isEmpty();
        }, 10000));
        assertEquals(List.of("sunset", "beach"), shown);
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
