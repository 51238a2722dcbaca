package com.welvivia.aroundme;

import static org.junit.Assert.assertTrue;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An unknown info page key closes the screen (the reputation page: ProfileTest). */
@RunWith(RobolectricTestRunner.class)
public class ContentInfoActivityTest {

    private static Intent open(String content) {
        return new Intent(RuntimeEnvironment.getApplication(), ContentInfoActivity.class)
                .putExtra("content", content);
    }

    @Test
    public void unknownKeyClosesTheScreen() {
        ContentInfoActivity activity = Robolectric.buildActivity(ContentInfoActivity.class, open("nothing")).setup().get();
        assertTrue(activity.isFinishing());
    }
}
