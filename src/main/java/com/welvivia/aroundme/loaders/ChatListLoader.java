/*
 * Loads the chat list, archived or active according to the flag given at construction, and
 * publishes the total unread count as a tab badge. Rows come from ChatQueries.queryChatList and
 * are turned into items by ChatQueries.readChatListItem. After the loop, one broadcast carries the
 * summed msgQueue values to the chat tab.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.LocalDatabase;

import java.util.ArrayList;

public class ChatListLoader extends AsyncTaskLoader<ArrayList<ChatListData>>
{
    boolean archived;

    public ChatListLoader(Context context, boolean archived, TextView tv_badge)
    {
        super(context);
        this.archived = archived;
    }

    @Override
    public ArrayList<ChatListData> loadInBackground()
    {
        ArrayList<ChatListData> userDatas = new ArrayList<>();
        LocalDatabase.getHelper(getContext()).getReadableDatabase();

        //Load chat list
        int badgeCount = 0;
        Cursor cursor = ChatQueries.queryChatList(getContext(), archived);
        while (cursor.moveToNext())
        {
            ChatListData chatListData = ChatQueries.readChatListItem(getContext(), cursor);
            // Rows the reader rejects are skipped and add nothing to the badge.
            if (chatListData == null) continue;
            badgeCount += chatListData.msgQueue;
            userDatas.add(chatListData);
        }
        cursor.close();

        // Sent on every load, even when the list is empty, in which case the count is 0.
        Intent updateBadgeIntent = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
        updateBadgeIntent.putExtra("broadcastType", 1);
        updateBadgeIntent.putExtra("tabtype", TabbedActivity.TAB_CHATS);
        updateBadgeIntent.putExtra("count", badgeCount);
        getContext().sendBroadcast(updateBadgeIntent);
        return userDatas;
    }
}
