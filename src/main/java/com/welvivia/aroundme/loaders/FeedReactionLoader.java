/*
 * Loads who has seen one feed post, plus the post's reaction and seen totals. The totals go into
 * the static reactionCount and seenCount fields, for callers to read after the load. The returned
 * list holds each viewing user with that user's seen record.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.FeedStore;

import java.util.ArrayList;

public class FeedReactionLoader extends AsyncTaskLoader<ArrayList<UserWholeData>>
{
    String feedId;
    public static int reactionCount, seenCount;

    public FeedReactionLoader(Context context, String feedId, TextView tvCount, TextView tvSeenCount)
    {
        super(context);
        this.feedId = feedId;
    }

    @Override
    public ArrayList<UserWholeData> loadInBackground()
    {
        ArrayList<UserWholeData> userItems = new ArrayList<>();

        //Counts
        Cursor cursor = FeedStore.queryFeedSeenCounts(getContext(), feedId);
        // Only the first count row is read; with no row, the static totals keep their values from
        // the previous load.
        if(cursor.moveToNext())
        {
            long totalCount = cursor.getInt(cursor.getColumnIndexOrThrow("reaction_count"));
            long seenCount = cursor.getInt(cursor.getColumnIndexOrThrow("seen_count"));

            reactionCount = (int) totalCount;
            // Qualified because the local seenCount above hides the static field.
            FeedReactionLoader.seenCount = (int) seenCount;
        }
        cursor.close();

        cursor = FeedStore.queryFeedSeenUsers(getContext(), feedId);
        while (cursor.moveToNext())
        {
            UserWholeData userData = UserListLoader.readUser(cursor, true);
            userData.feedSeenData = FeedStore.readFeedSeenData(cursor);
            userItems.add(userData);
        }
        cursor.close();
        return userItems;
    }
}
