package com.welvivia.aroundme.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OnlineSearchActivity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.feed2.FeedSearchLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A search typed in the online search screen lists the matching users, tags and posts. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

    String me;

    @Before
    public void server() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        me = AppTestSupport.signIn("+12015550123");
        ExploreTestSupport.user(me, "Me", null);
        ExploreTestSupport.user("u-joe", "Joe Coffey", null);
        ExploreTestSupport.user("u-ann", "Ann Lee", null);
        ExploreTestSupport.post("u-ann", "Morning #coffee in Paris");
        ExploreTestSupport.post("u-ann", "Rainy #tea day");
    }

    OnlineSearchActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineSearchActivity.class);
        intent.putExtra("activity_status", OnlineSearchActivity.SearchMode.CUSTOM_SEARCH);
        return Robolectric.buildActivity(OnlineSearchActivity.class, intent).setup().get();
    }

    @Test
    public void typedSearchListsMatchingUsersAndTags() {
        OnlineSearchActivity search = open();
        ((EditText) search.findViewById(R.id.search_box)).setText("Coff");
        // The search waits 2 s for more typing before it asks the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView state = search.findViewById(R.id.empty_search);
        AppTestSupport.idleUntil(() -> state.getText().toString().startsWith("Showing results for Coff"), 10000);
        System.out.println("STATE " + state.getText());

        RecyclerView list = search.findViewById(R.id.feedRView);
        search.findViewById(R.id.hostspotsButton).performClick();
        List<String> tags = new ArrayList<>();
        for (Object item : ((FeedAdapter) list.getAdapter()).items) tags.add(((TrendingTagData) item).hashTag);
        assertEquals(List.of("coffee"), tags);

        search.findViewById(R.id.trendingUserButton).performClick();
        List<String> users = new ArrayList<>();
        for (UserWholeData user : ((ContactListAdapter) list.getAdapter()).items) users.add(user.user_name);
        assertEquals(List.of("Joe Coffey"), users);

        search.findViewById(R.id.trendingFeedsButton).performClick();
        List<String> posts = new ArrayList<>();
        for (Object item : ((FeedAdapter) list.getAdapter()).items) posts.add(((GroupFeedData) item).text);
        assertEquals(List.of("Morning #coffee in Paris"), posts);
    }

    /** A requested post that is gone from the server ends the load as failed instead of leaving it waiting. */
    @Test
    public void goneFeedFailsTheLoad() {
        boolean[] failed = {false};
        FeedSearchLoader loader = new FeedSearchLoader(RuntimeEnvironment.getApplication(), new FeedSearchLoader.FeedListener() {
            public void onFeedsLoaded(ArrayList<GroupFeedData> result, boolean pinglistSearch) { }
            public void onSearchEmpty() { }
            public void onFeedUpdated(GroupFeedData feed, boolean pinglistSearch) { }
            public void onLoadComplete() { }
            public void onLoadFailed() { failed[0] = true; }
        });
        loader.loadFeeds(new ArrayList<>(List.of("goneFeed")), System.currentTimeMillis(), null);
        assertTrue(AppTestSupport.idleUntil(() -> failed[0], 5000));
    }
}
