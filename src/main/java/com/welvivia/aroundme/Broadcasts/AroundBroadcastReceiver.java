/*
 * Routes incoming broadcasts by their action string. A scheduled-message intent either resends a
 * stored chat row or deletes it. A TURN-server response is parsed from JSON into a list of
 * password/uri/username maps, and that list is written to Firebase Realtime Database under
 * around_info. When that JSON is missing, unparsable or empty, a fixed two-entry server list is
 * written instead. Boot, restart and connectivity actions are matched but lead to no sends or
 * writes.
 */
package com.welvivia.aroundme.Broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.welvivia.aroundme.Managers.JobManagers.ChatSenderJobService;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ChatSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AroundBroadcastReceiver extends BroadcastReceiver {
    GroupChatData   chatData;
    @Override
    public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)||intent.getAction().equals("com.welvivia.aroundme.RESTART")) {
                // Nothing is done on boot or restart.
            }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null )
                {
                    if(activeNetInfo.isConnected())
                    {

                    }
                }
            }else if(intent.getAction().equals("com.welvivia.aroundme.MESSAGE_SCHEDULE")){
                // A chatrow of 0 is what getLongExtra returns when the extra is absent, and the
                // chatrow!=0 check below treats it as no row, so nothing is sent or deleted.
                long    chatrow = intent.getLongExtra("chatrow",0L);
                int     intent_action = intent.getIntExtra("intent_type",0);
                String  userid = intent.getStringExtra("userid");
                intent.getIntExtra("usertype", 0);
                // The user record is looked up before branching but is only used by the
                // file-upload path.
                UserWholeData userDetails = UserDataManager.getUserById(context,userid);

                if(chatrow!=0){
                    // With intent_type 0, the row is reloaded and nothing happens unless userid is
                    // present. A media_id other than 0 or 1 goes to file upload with the stored
                    // final_url; for example, media_id 3 uploads. A media_id of 0 or 1 is handed
                    // to the job service by row id alone.
                    if(intent_action==0) {
                        chatData = LocalDatabase.getChatData(context,chatrow);
                        if(userid!=null){
                            if (chatData.media_id!=1&&chatData.media_id!=0)
                                ChatSender.startFileUpload(context, chatData.final_url,chatData, userDetails, null, null);
                            else ChatSenderJobService.enqueue(context, null, chatrow, userid, false, false);

                        }
                    }
                    else if(intent_action==1){
                        // The row is deleted first, and status 2 is pushed for that row and user
                        // only when deleteChatRow returns exactly 1.
                        long res = ChatQueries.deleteChatRow(context, chatrow, true);
                        if (res == 1L) {
                            ChatSender.updateMessageStatus(context, 2, chatrow, userid, null);
                        }
                    }
                }
            }else if (intent.getAction().equals("ACTION_GENERATE_TURN_SERVER_INFO__RESPONSE")) {
                String serverListJson = intent.getStringExtra("serverListJson");
                JSONArray serverListArray = null;
                try {
                    // A null or malformed string leaves serverListArray null, which sends control
                    // to the fallback list below.
                    serverListArray = new JSONArray(serverListJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(serverListArray != null && serverListArray.length()>0) {
                    List<Map<String, String>> servers = new ArrayList<>();
                    // servers.add comes after the three getString calls, so an element missing any
                    // of password, uri or username is skipped. The written list can therefore be
                    // shorter than the array.
                    for (int i = 0; i < serverListArray.length(); i++) {
                        Map<String, String> data = new HashMap<>();
                        try {
                            data.put("password", serverListArray.getJSONObject(i).getString("password"));
                            data.put("uri", serverListArray.getJSONObject(i).getString("uri"));
                            data.put("username", serverListArray.getJSONObject(i).getString("username"));
                            servers.add(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The same list goes to two paths. Only the write to around_info/ice_server is
                    // followed by setting last_ice_server_update to the server timestamp, and
                    // onComplete runs whether that write succeeded or failed.
                    FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers").child("ice_server").setValue(servers);
                    FirebaseDatabase.getInstance().getReference("around_info").child("ice_server").setValue(servers).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers").child("last_ice_server_update").setValue(ServerValue.TIMESTAMP);
                        }
                    });
                    Toast.makeText(context,"Turn request RESOLVED : "+servers.size(),Toast.LENGTH_SHORT).show();
                    // Local time of the last parsed TURN response is stored here; the fallback
                    // branch leaves it unchanged.
                    PrefHelper.putLong2(context, PrefHelper.KEY_LAST_TURN_REQUEST, System.currentTimeMillis());
                }else {
                    // Fallback holds one STUN entry with empty credentials followed by one TURN
                    // entry. It is written to fallback_ice_server and to the shared ice_server
                    // path, and no update timestamp is written.
                    List<Map<String, String>> servers = new ArrayList<>();
                    Map<String, String> stunserver = new HashMap<>();
                    stunserver.put("password","");
                    stunserver.put("uri","stun:stun1.l.google.com:19302");
                    stunserver.put("username","");
                    servers.add(stunserver);
                    Map<String, String> turnserver = new HashMap<>();
                    turnserver.put("password","password");
                    turnserver.put("uri","turn:relay.example:3478");
                    turnserver.put("username","username");
                    servers.add(turnserver);
                    FirebaseDatabase.getInstance().getReference("around_info").child("turn_servers").child("fallback_ice_server").setValue(servers);
                    FirebaseDatabase.getInstance().getReference("around_info").child("ice_server").setValue(servers);
                    Toast.makeText(context,"Turn request FALLBACK : "+servers.size(),Toast.LENGTH_SHORT).show();

                }
            }
    }
}
