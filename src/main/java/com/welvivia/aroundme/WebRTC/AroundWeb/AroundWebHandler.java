/*
 * Bridges a WebRTC data channel to the app's chats, contacts, hotspots, feed filters and file
 * storage. Each incoming buffer passes through onMessage. In HEADER state a buffer is parsed as a
 * JSON request and dispatched by its "request_type". STARTING_FILE_TRANSFER switches to
 * FILE_TRANSFER, so later buffers are copied into a preallocated array until it is full and then
 * written to disk. All replies are JSON objects handed to the OutgoingListener, and a broadcast
 * receiver registered in the constructor forwards chat and seen-status events from elsewhere in
 * the app through the same listener.
 */
package com.welvivia.aroundme.WebRTC.AroundWeb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupChatListener;
import com.welvivia.aroundme.loaders.ChatListLoader;
import com.welvivia.aroundme.loaders.LocationListLoader;
import com.welvivia.aroundme.loaders.UserListLoader;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

public class AroundWebHandler {


	/**
	 * Decides how onMessage treats the next buffer; it starts as HEADER and goes back to HEADER
	 * after a file is saved or skipped, or on the buffer after a failure.
	 */
	private WebReceiveState state;
	/**
	 * File being received: created by STARTING_FILE_TRANSFER, and set back to null once it is
	 * saved, rejected, or a chunk fails.
	 */
	private ByteWriter incomingFile;
	/**
	 * Turns broadcasts on ACTION_WEB_OUTGOING into outgoing messages; the "web_action" extra picks
	 * the kind, and a broadcast without it is ignored.
	 */
	private BroadcastReceiver actionReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context c,Intent intent) {
			MessageType action= (MessageType) intent.getSerializableExtra("web_action");
			if(action==null)return;
			switch (action)
			{
				case CHAT_UPDATE:
					try {
						GroupChatData data = (GroupChatData) intent.getSerializableExtra("data");
						String targetid=intent.getStringExtra("targetid");
						// Defaults to true, so a broadcast without this extra is sent as
						// CHAT_UPDATE rather than NEW_CHAT_OUTGOING.
						boolean update=intent.getBooleanExtra("update",true);
						sendChatUpdate(targetid,update,data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case CHAT_SEEN_UPDATE:
					String id=intent.getStringExtra("targetid");
					int seenstatus=intent.getIntExtra("seen_status",-1);
					long chatid=intent.getLongExtra("chatid",-1l);
					// -1 marks a missing extra; if either value is missing, the broadcast is
					// dropped and nothing is sent.
					if(seenstatus==-1l||chatid==-1l)return;
					else {
						try {
							sendSeenStatus(id,chatid,seenstatus);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					}
			}
		}
	};
	private Context context;
	private OutgoingListener listener;
	/**
	 * Set when a header request or a file chunk fails; the next onMessage call sees it and starts
	 * over at HEADER.
	 */
	private boolean failed=false;



	AroundWebHandler(Context oncontext)
	{
		this.context=oncontext;
		setState(WebReceiveState.HEADER);
		// From Android 13 a runtime receiver must declare whether it is exported; registering it
		// as not exported keeps other apps from delivering to it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(actionReceiver,new IntentFilter("ACTION_WEB_OUTGOING"),Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(actionReceiver,new IntentFilter("ACTION_WEB_OUTGOING"));
	}



	/**
	 * Copies the channel payload into a new array sized by the buffer's limit, which advances the
	 * buffer's position.
	 */
	private byte[] readBytes(DataChannel.Buffer buffer) {
		byte[]arr=new byte[buffer.data.limit()];
		buffer.data.get(arr);
		return arr;
	}

	private WebReceiveState getState() {
		return state;
	}

	/**
	 * Decodes the whole payload with the default charset and parses it as a single JSON object; a
	 * payload that is not JSON throws.
	 */
	private JSONObject parseJson(byte[] buffer) throws IOException, JSONException {
		ByteArrayInputStream baus =
				new ByteArrayInputStream(buffer);
		DataInputStream dis =
				new DataInputStream(baus);
		byte[] result = new byte[baus.available()];
		dis.read(result);
		String datas=new String(result);
		JSONObject obj=new JSONObject(datas);
		return obj;
	}

	private boolean isFailed(WebReceiveState mystate) {
		return failed;
	}

	/**
	 * Copies bytes into the preallocated buffer and throws as soon as ByteWriter refuses one; the
	 * file is saved when position reaches the buffer length. Example: a fileSize of 10 sent as
	 * chunks of 6 and 4 bytes is saved right after the second chunk.
	 */
	private void receiveFileChunk(byte[] readBytes) throws Exception {
		for(byte b:readBytes)
		{
			if(!incomingFile.write(b))throw new Exception();
		}
		if(incomingFile.position==incomingFile.buffer.length)saveFile();
	}

	private void handleRequest(JSONObject input) throws JSONException {
		// valueOf throws IllegalArgumentException for an unknown request_type, and onMessage
		// counts that as a failure.
		switch (MessageType.valueOf(input.getString("request_type")))
		{
			case GET_CHATLIST:sendChatList();break;
			case GET_ALL_CONTACTS:sendContacts();break;
			// Any error while loading or sending hotspots is swallowed here, so it never marks the
			// message as failed.
			case GET_ALL_HOTSPOTS:
				try {
					sendHotspots();
				} catch (Exception e) {

				}
				break;
			case NEW_CHAT_OUTGOING:
				String targetId=input.getString("targrtid");
				GroupChatData data=GroupChatData.getGroupChatDataFromJsonObject(input.getJSONObject("data"));
				sendNewChat(data,targetId);
				break;
			case GET_PREVIOUS_CHATS:
				sendPreviousChats(input.getString("userid"),input.getInt("amountLimit"),input.getLong("timestampLimit"));
				break;
			case GET_FEED_FILTER_STATUS:
				sendFeedFilterStatus();
				break;
			case CHAT_SEEN_UPDATE:
				long s=input.getJSONObject("data").getLong("sl");
				int b=input.getJSONObject("data").getInt("seen_status");
				markSeen(input.getString("targrtid"),s,b);
				break;
			// Every later buffer is taken as raw file bytes until fileSize bytes have arrived; a
			// fileSize of 0 saves at once, which only resets the state because the buffer is
			// empty.
			case STARTING_FILE_TRANSFER:
				setState(WebReceiveState.FILE_TRANSFER);
				incomingFile=new ByteWriter();
				incomingFile.name=input.getString("fileName");
				incomingFile.length=input.getInt("fileSize");
				incomingFile.buffer=new byte[incomingFile.length];
				incomingFile.position=0;
				if(incomingFile.length<1)saveFile();
				break;
		}

	}

	private void clearFailed() {
		failed=false;
	}

	/**
	 * Writes the finished buffer into the transfer directory. Every path after the null check
	 * clears incomingFile and returns to HEADER, whether the file was saved, skipped or hit an I/O
	 * error.
	 */
	private void saveFile() {
		if(incomingFile==null)return;
		if(incomingFile.buffer==null||incomingFile.buffer.length<1)
		{
			incomingFile=null;
			setState(WebReceiveState.HEADER);
			return;
		}
		// Keeps only the last segment of the sender's name, so directory parts cannot place the
		// file outside the transfer directory; names that are empty, "." or ".." are dropped.
		String baseName=new File(incomingFile.name).getName();
		if(baseName.isEmpty()||baseName.equals(".")||baseName.equals(".."))
		{
			incomingFile=null;
			setState(WebReceiveState.HEADER);
			return;
		}
		try {
			File file=new File(AppStorage.fileTransferDir(context)+"/"+baseName);
			if(file.exists())
			{
				// Append "(n)" before the extension until the name is free
				int count=0;
				// Example: if report.pdf exists, report(1).pdf is tried and then report(2).pdf; a
				// name without a dot gets the suffix at its end.
				while (file.exists())
				{
					String file_name = baseName;
					int pos = file_name.lastIndexOf('.');
					String name_without = pos == -1 ? file_name : file_name.substring(0, pos);
					String extension = pos == -1 ? null : file_name.substring(pos + 1);
					count++;
					file_name = name_without + "(" + count + ")" + (extension != null ? "." + extension : "");
					file=new File(AppStorage.fileTransferDir(context)+"/"+file_name);
				}
			}
			file.createNewFile();
			FileOutputStream fos=new FileOutputStream(file);
			// The finally block closes the stream even if the write throws.
			try {
				fos.write(incomingFile.buffer);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		incomingFile=null;
		setState(WebReceiveState.HEADER);
	}

	private void setState(WebReceiveState newstate) {
		state=newstate;
	}

	private void markFailed() {
		failed=true;
	}

	/**
	 * Lets other app code push a seen-status change to the web side by broadcasting to the
	 * receiver of any live handler; if no handler is registered, nothing is sent.
	 */
	public static void sendSeenUpdate(Context context, String id,long chatid, int seenstatus) {
		Intent intent=new Intent();
		intent.setAction("ACTION_WEB_OUTGOING");
		intent.putExtra("web_action",MessageType.CHAT_SEEN_UPDATE);
		intent.putExtra("targetid",id);
		intent.putExtra("seen_status",seenstatus);
		intent.putExtra("chatid",chatid);
		context.sendBroadcast(intent);
	}

	void sendContacts() throws JSONException {
		// The loader runs synchronously on the calling thread, and each user is sent as JSON in
		// one PUT_ALL_CONTACTS array.
		ArrayList<UserWholeData> list=new UserListLoader(context,  2,false,null,true,null).loadInBackground();
		JSONArray array=new JSONArray();
		for(int i=0;i<list.size();i++)
		{
			array.put(list.get(i).getJSONObject());
		}
		JSONObject output=new JSONObject();
		output.put("request_type",MessageType.PUT_ALL_CONTACTS.toString());
		output.put("data",array);
		if(listener!=null)listener.send(output);

	}

	/**
	 * Sends the saved hotspots, then the saved current location as a separate PUT_CURRENT_LOCATION
	 * message.
	 */
	void sendHotspots() throws JSONException {
		ArrayList<LocationData> list=new LocationListLoader(context).loadInBackground();
		JSONArray array=new JSONArray();
		for(int i=0;i<list.size();i++)
		{
			array.put(list.get(i).getJSONObject());
		}
		JSONObject output=new JSONObject();
		output.put("request_type",MessageType.PUT_ALL_HOTSPOTS.toString());
		output.put("data",array);
		if(listener!=null)listener.send(output);
		sendCurrentLocation();

	}

	void sendFeedFilterStatus() throws JSONException {
		// Uses PrefHelper's set when no filters are saved; each of the three filters is reported
		// as true only if its constant's string form is in the set.
		Set<String> savedfilters = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filter_feed", PrefHelper.getThreadIdSet());
		JSONObject object=new JSONObject();
		object.put("PEOPLE_NEARBY",savedfilters.contains(MainServiceThread.FILTER_NONE+""));
		object.put("PEOPLE_FOLLOW",savedfilters.contains(MainServiceThread.FILTER_FOLLOWING+""));
		object.put("HOTSPOTS",savedfilters.contains(MainServiceThread.FILTER_NEARBY+""));

		JSONObject output=new JSONObject();
		output.put("request_type",MessageType.PUT_FEED_FILTER_STATUS.toString());
		output.put("data",object);
		if(listener!=null)listener.send(output);
	}

	void sendChatList() throws JSONException {
		ArrayList<ChatListData> list=new ChatListLoader(context,true,null).loadInBackground();
		JSONArray array=new JSONArray();
		for(int i=0;i<list.size();i++)
		{
			array.put(list.get(i).getJSONObject());
		}
		JSONObject output=new JSONObject();
		output.put("request_type",MessageType.PUT_CHATLIST.toString());
		output.put("data",array);
		if(listener!=null)listener.send(output);
	}

	void sendCurrentLocation() throws JSONException {
		Location location= HotspotUtils.getSavedLocation(context);
		JSONObject output=new JSONObject();
		output.put("latitude",location.getLatitude());
		output.put("longitude",location.getLongitude());
		JSONObject output2=new JSONObject();
		output2.put("request_type",MessageType.PUT_CURRENT_LOCATION.toString());
		output2.put("data",output);
		if(listener!=null)listener.send(output2);
	}

	void markSeen(String id, long s, int b) {
		LocalDatabase.markChatSeen(context,id,s,b,true,true);
	}

	/**
	 * Sent as CHAT_UPDATE when update is true and as NEW_CHAT_OUTGOING otherwise; send errors are
	 * ignored, so the broadcast receiver calling this method keeps running.
	 */
	void sendChatUpdate(String id, boolean update, GroupChatData data) throws JSONException {
		JSONObject output=null;
		output= GroupChatData.getJSONObjectFromGroupChatData(data);
		JSONObject toWeb=new JSONObject();
		toWeb.put("request_type",(update?MessageType.CHAT_UPDATE:MessageType.NEW_CHAT_OUTGOING).toString());
		toWeb.put("data",output);
		toWeb.put("targrtid",id);
		try{if(listener!=null)listener.send(toWeb);}catch (Exception e){}
	}

	void sendPreviousChats(String id, Integer integer, Long aLong) throws JSONException {
		JSONArray array=new JSONArray();
		SQLiteDatabase database=LocalDatabase.getHelper(context).getReadableDatabase();
		// Pages backwards through one chat: rows older than the given timestamp, newest first,
		// capped at the given count, with media and reply rows joined in. Example: a limit of 20
		// and a timestamp T return the 20 latest messages before T.
		Cursor cursor=database.rawQuery(
				"SELECT *,chat_data.rowid AS rowID FROM "+"chat_data"+" LEFT JOIN "+"media_info"+" ON "+"chat_data.chat_media_id"+" = "+"media_info.rowid"+" LEFT JOIN "+"replay_data"+" ON "+"chat_data.chat_replay_id"+" = "+"replay_data.replay_sl_no"+" WHERE chat_id =? AND "+"chat_timestamp"+" <? ORDER BY "+"chat_timestamp"+" DESC LIMIT "+integer+" ", new String[]{id,String.valueOf(aLong)});
		try {
			while (cursor.moveToNext())
			{
				GroupChatData temp= ChatQueries.readChat(cursor,false);
				array.put(GroupChatData.getJSONObjectFromGroupChatData(temp));
			}
		} finally {
			cursor.close();
		}
		// The request's user id and both limits are sent back in the reply along with the rows.
		JSONObject output=new JSONObject();
		output.put("request_type",MessageType.PUT_PREVIOUS_CHATS.toString());
		output.put("amountLimit",integer);
		output.put("data",array);
		output.put("userid",id);
		output.put("timestampLimit",aLong);
		if(listener!=null)listener.send(output);
	}

	void onMessage(DataChannel.Buffer buffer) {
		// A failure on the previous buffer ends any file transfer in progress, and this buffer is
		// read as a new header.
		if(isFailed(getState()))setState(WebReceiveState.HEADER);
		byte[] readBytes=readBytes(buffer);
		JSONObject readData=null;
		switch (getState())
		{
			case HEADER:
				clearFailed();
				try {
					readData = parseJson(readBytes);
				} catch (Exception e) {}
				// A payload that is not JSON is dropped without marking a failure.
				if(readData==null)return;
				else
				{
					try {
						handleRequest(readData);
					} catch (JSONException | IllegalArgumentException e) {
						// JSON errors and unknown request types mark a failure, so the next buffer
						// starts over at HEADER.
						markFailed();
					}
				}
				break;
			case FILE_TRANSFER:
				try {
					receiveFileChunk(readBytes);
				} catch (Exception e) {
					// A refused chunk discards the partial file, and the next buffer resets to
					// HEADER.
					incomingFile=null;
					markFailed();
				}
				break;

		}
	}

	/**
	 * Builds the same CHAT_SEEN_UPDATE shape that handleRequest reads, with the chat number under
	 * "sl".
	 */
	void sendSeenStatus(String id, long chatid, int seenstatus) throws JSONException {
		JSONObject object = new JSONObject();
		object.put("seen_status", seenstatus);
		object.put("sl", chatid);
		JSONObject input = new JSONObject();
		input.put("request_type", MessageType.CHAT_SEEN_UPDATE.toString());
		input.put("data", object);
		input.put("targrtid",id);
		if (listener != null) listener.send(input);
	}

	/**
	 * Passes a message written on the web side to ChatSender for the target user, then reports
	 * each resulting chat change back as CHAT_UPDATE; a removal is reported the same way as an
	 * addition.
	 */
	void sendNewChat(GroupChatData chatData,final String targetid)
	{
		UserWholeData wholeData= UserDataManager.getUserById(context,targetid);
		ChatSender.sendOrScheduleMessage(context,chatData.type,null,chatData.msg,null,null,wholeData, new GroupChatListener() {
			@Override
			public void onChatAdded(GroupChatData newchat) {
				try {
					JSONObject output = null;
					output=GroupChatData.getJSONObjectFromGroupChatData(newchat);
					JSONObject toWeb=new JSONObject();
					toWeb.put("request_type",MessageType.CHAT_UPDATE.toString());
					toWeb.put("data",output);
					toWeb.put("targrtid",targetid);
					if(listener!=null)listener.send(toWeb);
				} catch (Exception e) {

				}
			}

			@Override
			public void onChatRemoved(GroupChatData removedchat) {
				onChatAdded(removedchat);
			}
		},false,true);
	}

	/**
	 * Until a listener is set, every outgoing message is built and then dropped.
	 */
	public void setListener(OutgoingListener listener) {
		this.listener=(listener);
	}

	/**
	 * Must be called when the handler is discarded, because the constructor registered the
	 * receiver on the context.
	 */
	void unregister() {
		context.unregisterReceiver(actionReceiver);
	}


	/**
	 * Receives each JSON object bound for the web side; every caller here ignores the returned
	 * boolean.
	 */
	interface OutgoingListener
	{
		boolean send(JSONObject messagetoweb);
	}

}
