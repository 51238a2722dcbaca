/*
 * Builds the call list with one row per called user, joined with that user's stored profile. Each
 * row becomes a CallListData holding the call from CallDataStore.cursorToCallData and the user
 * from UserListLoader.readUser. Rows whose user cannot be read are dropped.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallListData;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.data.LocalDatabase;

import java.util.ArrayList;

public class CallListLoader extends AsyncTaskLoader<ArrayList<CallListData>>
{
    public CallListLoader(Context context, TextView tv_badge)
    {
        super(context);
    }

    @Override
    public ArrayList<CallListData> loadInBackground()
    {
        ArrayList<CallListData> userDatas = new ArrayList<>();

        // The left join keeps calls that have no user_data row; those give a null userid column,
        // which the check below sends down the skip path. GROUP BY call_userid collapses each
        // user's calls into one row, and rows come back ordered by call_timestamp ascending.
        String query = "SELECT * FROM call_data_table"
                + " LEFT JOIN user_data"
                + " ON call_data_table.call_userid = user_data.userid"
                + " GROUP BY call_userid"
                + " ORDER BY call_data_table.call_timestamp";
        Cursor cursor = LocalDatabase.getHelper(getContext()).getReadableDatabase().rawQuery(query, null);

        while (cursor.moveToNext())
        {
            CallListData callListData = new CallListData();
            callListData.setCallData(CallDataStore.cursorToCallData(cursor));

            //Load user data
            try
            {
                callListData.userData = UserListLoader.readUser(cursor, true);
                if (callListData.userData.user_id == null) throw new IllegalArgumentException();
            } catch (IllegalArgumentException ex)
            {
                // Such calls are left out of this result, and a loadUserWithDefaults for that user is started
                // instead.
                MainServiceThread.loadUserWithDefaults(getContext(), callListData.callData.userid, callListData.userData.type, null, null);
                continue;
            }

            userDatas.add(callListData);
        }
        cursor.close();

        return userDatas;
    }
}
