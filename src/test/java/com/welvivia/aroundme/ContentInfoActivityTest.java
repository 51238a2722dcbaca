package com.welvivia.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P9: an info page chosen by its key; an unknown key closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class ContentInfoActivityTest {

    private static Intent open(String content) {
        return new Intent(RuntimeEnvironment.getApplication(), ContentInfoActivity.class)
                .putExtra("content", content);
    }

    @Test
    public void reputationPageShowsTitleAndText() {
        ContentInfoActivity activity = Robolectric.buildActivity(ContentInfoActivity.class, open("reputation")).setup().get();
        assertEquals("Reputation", activity.getSupportActionBar().getTitle().toString());
        TextView text = activity.findViewById(R.id.descriptionTextView);
        assertTrue(text.getText().toString().contains("Reputations are specially granted points"));
    }

    @Test
    public void unknownKeyClosesTheScreen() {
        ContentInfoActivity activity = Robolectric.buildActivity(ContentInfoActivity.class, open("nothing")).setup().get();
        assertTrue(activity.isFinishing());
    }
}
