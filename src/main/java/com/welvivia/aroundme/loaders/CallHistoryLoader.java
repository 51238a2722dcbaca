/*
 * Loads, off the main thread, the call records of the one user given at construction, by handing
 * the read to CallDataStore.getCallsForUser and returning its list as the loader result.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;

import java.util.ArrayList;

public class CallHistoryLoader extends AsyncTaskLoader<ArrayList<CallData>>
{
    String userId;

    public CallHistoryLoader(Context context, String userId)
    {
        super(context);
        this.userId = userId;
    }

    @Override
    public ArrayList<CallData> loadInBackground()
    {
        return CallDataStore.getCallsForUser(getContext(), userId);
    }
}
