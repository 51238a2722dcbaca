/*
 * Lets the user pick chats or contacts and then either forwards content to them, returns the
 * chosen ids to the caller, or, with neither, acts as a contact list whose taps open a chat.
 * onCreate picks the mode from the launching intent: a "BUNDLE" extra carries items to forward, a
 * "returnData" flag asks for a result, and share or get-content actions turn shared text and
 * streams into forwardItems through addSharedItem. LoadChatsTask runs queryChats off the main
 * thread, which also sets firstRecentIndex and firstOtherIndex for the header logic in bindHeader
 * and shouldShowItem, then refills users on the main thread. The send button hands every forward
 * item to every selected contact through forwardItem, and the search box narrows the list through
 * filterContacts.
 */
package com.welvivia.aroundme;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.GenericListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.UserListLoader;
import com.welvivia.aroundme.util.ChatSender;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.util.ViewAnimations;
import com.welvivia.aroundme.Views.CustomMakers.ChatForwardDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatForwardActivity extends androidx.appcompat.app.AppCompatActivity {

    RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    ContactListAdapter adapter;
    ArrayList<UserWholeData> users;
    /**
     * Items to send, taken from the caller's bundle or built from a share intent; they are only
     * read when selectionMode is true, and stay null in the other modes.
     */
    ArrayList<GroupChatData> forwardItems;
    LinearLayout newFeedButton;
    boolean isFeedShare;
    FloatingActionButton fab;
    /**
     * True when there is content to forward; it switches the send button, makes rows selectable
     * and makes the title count the selected chats.
     */
    boolean selectionMode=false;
    /**
     * True when the items come from a share or get-content intent; forwardItem then sends them
     * through ChatSender.sendOrScheduleMessage instead of sendChatMessage.
     */
    boolean fromShare=false;
    boolean returnResult=false; //result to activity onActivityResult()

    /**
     * Reloads the whole list on each CONTACTS_UPDATED broadcast; it is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver contactsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContacts(getApplicationContext());
        }
    };

    private void handleSearchIntent(Intent intent) {

        if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getStringExtra(SearchManager.QUERY);
        }
    }

    /**
     * A file path counts as internal when, once resolved with getCanonicalPath, it is the app's
     * data directory or lies under it; adding File.separator keeps a sibling such as
     * "/data/.../pkgX/f" from matching a data directory ".../pkg". A content uri is internal when
     * its provider belongs to this package, and an unknown authority counts as external. Null
     * paths, unreadable paths and null authorities return false; any other scheme returns true.
     */
    private boolean isExternalUri(Uri uri){
        String scheme = uri.getScheme();
        if(ContentResolver.SCHEME_FILE.equals(scheme)){
            String path = uri.getPath();
            if(path==null) return false;
            try{
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return !(canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator));
            }catch (IOException e){
                return false;
            }
        }
        if(ContentResolver.SCHEME_CONTENT.equals(scheme)){
            String authority = uri.getAuthority();
            if(authority==null) return false;
            ProviderInfo info = getPackageManager().resolveContentProvider(authority,0);
            return info==null || !getPackageName().equals(info.packageName);
        }
        return true;
    }

    /**
     * Turns one shared stream and/or text into a GroupChatData whose type code comes from the MIME
     * prefix, and appends it to forwardItems; when nothing usable remains it shows a toast and
     * finishes the activity instead.
     */
    void addSharedItem(Uri mediaUri, String test, String mediaType){

        // A stream that isExternalUri rejects is dropped. Example: a file uri under the app's data
        // directory with no text leaves mediaType empty and mediaUri null, so the generic branch
        // gives -1 and the activity closes.
        if(mediaUri!=null && !isExternalUri(mediaUri)){
            //only the shared text (if any) is forwarded
            mediaUri = null;
            mediaType = test!=null ? "text/plain" : "";
        }
        if(mediaType==null)
            mediaType = "";     //unknown type falls through to the generic branch
        ChatData sharedItem = new GroupChatData();
        //identify the type of forwarded content
        if (mediaType.startsWith("text/")) {
            sharedItem.type = 0;      //has text that can be forwarded as text message
            // Without text, a text-typed share falls back to 6 when a stream is present and to -1
            // when nothing is left.
            if(test==null){
                if(mediaUri!=null)
                    sharedItem.type = 6;
                else
                    sharedItem.type = -1;
            }
        } else if (mediaType.startsWith("image/")) {
            sharedItem.type = 1;
        } else if (mediaType.startsWith("audio/")) {
            sharedItem.type = 2;
        } else if (mediaType.equals("video/gif")) {
            // This check sits before the generic video/ one, so "video/gif" gets 5 and not 3.
            sharedItem.type = 5;
        } else if (mediaType.startsWith("video/")) {
            sharedItem.type = 3;
        } else {
            // Any other or empty type is kept only as a stream, type 6; with no stream there is
            // nothing to send.
            if(mediaUri!=null)
                sharedItem.type = 6;
            else
                sharedItem.type = -1;
        }
        // finish() does not stop the caller, so this return is what keeps the unusable item out of
        // forwardItems; onCreate still runs to its end.
        if(sharedItem.type ==-1){
            Toast.makeText(this,"Could not identify the content",Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if(test!=null)  sharedItem.msg =test;
        else    sharedItem.msg =test;
        // A missing stream is stored as a null final_url, which forwardItem treats as a message
        // with no media to copy.
        if(mediaUri!=null)  sharedItem.final_url =mediaUri.toString();
        else    sharedItem.final_url=null;
        // The cast holds because sharedItem was created as a GroupChatData.
        forwardItems.add((GroupChatData) sharedItem);
    }

    /**
     * Adapter positions of the first chat row and the first contact-only row, set by queryChats
     * only while they are still -1; the header code compares positions against firstOtherIndex.
     */
    int firstRecentIndex = -1, firstOtherIndex = -1;
    /**
     * Sets a section title: the current user's row gets your_space, any row during a search gets a
     * plural count of the shown items, the row at firstOtherIndex gets other_users_and_groups, and
     * the first row or the row right after the current user gets recents_chats. Example with
     * [self, chatA, chatB, contactC] and firstOtherIndex 3: position 1 follows self so it is
     * recents, position 3 is other users, and position 2 matches no case and leaves the text
     * unchanged.
     */
    public void bindHeader(RecyclerView.ViewHolder view, int position){
        TextView header = (TextView)view.itemView.findViewById(R.id.decorator_text);
        if(adapter.items.get(position).user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
        {   header.setText(R.string.your_space); }
        else if(searchActive){header.setText(getApplicationContext().getResources().getQuantityString(R.plurals.contact_result,adapter.items.size(),adapter.items.size())); }
        else if(position-1>=0 && !adapter.items.get(position-1).user_id.equals(TabbedActivity.getFirebaseUser().getUid())){
            if(position==firstOtherIndex)  header.setText(R.string.other_users_and_groups);
        }
        else  {    header.setText(R.string.recents_chats); }
    }

    /**
     * Returns true for the rows that start a section: the current user's row, the first row, the
     * row right after the current user, and firstOtherIndex. With the list above, positions 0, 1
     * and 3 give true and 2 gives false.
     */
    public boolean shouldShowItem(int position, boolean inParticipantsMode){
        if(adapter.items.get(position).user_id.equals(TabbedActivity.getFirebaseUser().getUid()))
            return true;
        if(position-1>=0 && !adapter.items.get(position-1).user_id.equals(TabbedActivity.getFirebaseUser().getUid()) && position!=firstOtherIndex)
            return false;
        return true;
    }

    /**
     * True while filterContacts shows a filtered list; bindHeader then shows the result count
     * instead of section titles.
     */
    boolean searchActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_forward_activity);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Forward to...");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        newFeedButton = (LinearLayout) findViewById(R.id.newFeed);
        // The "BUNDLE" extra carries the chat items as a serialized list under "ARRAYLIST";
        // isAFeedShare set to true hides the post-to-feed button.
        Intent mIntent = getIntent();
        Bundle extras = mIntent.getBundleExtra("BUNDLE");
        if(extras!=null){
            selectionMode =true;
            forwardItems =(ArrayList)extras.getSerializable("ARRAYLIST");
            isFeedShare = extras.getBoolean("isAFeedShare",false);
        }
        else{
            if(getIntent().getBooleanExtra("returnData",false)){
                returnResult=true;
            }
        }
        // Both share handlers run after the bundle check and may override selectionMode, fromShare
        // and forwardItems, and everything below reads those values, so this order matters.
        handleGetContentIntent();
        handleSendIntent(savedInstanceState);
        if(selectionMode){
            if(!isFeedShare){
                //post to feed button
                newFeedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postToFeed(forwardItems);
                    }
                });
                // The feed button is hidden as soon as any item has type 4, 5, or 6 and above.
                // Example: sharing a "video/gif" gives type 5 and hides it.
                for(GroupChatData item: forwardItems){
                    if(item.type!=4 && item.type!=5 && item.type<6)
                        continue;
                    newFeedButton.setVisibility(View.GONE);
                    break;
                }
            }
            else
                newFeedButton.setVisibility(View.GONE);
        }

        fab = (FloatingActionButton)findViewById(R.id.contactFloatButton);
        if(selectionMode){
            //Shows forward button
            fab.setImageResource(R.drawable.ic_send_white);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int totalSelected = adapter.selectedItems.size();
                    // Exactly one selection opens that chat; any other count returns to
                    // TabbedActivity.
                    boolean isAPrivate = totalSelected ==1?true:false;
                    String userId = null;
                    // Each item goes to each selected contact, so 2 contacts and 3 items make 6
                    // sends. userId ends as the last contact seen, which is used only when there
                    // is exactly one.
                    for(Map.Entry<String,UserWholeData> item: adapter.selectedItems.entrySet()){
                        UserWholeData user = item.getValue();
                        userId = user.user_id;
                        for(int i=0;i<forwardItems.size();i++){
                            GroupChatData forwardItem = forwardItems.get(i);
                            // fromShare picks the send path: shared content is sent as a new
                            // message, while forwarded chat items are resent together with their
                            // chatReply.
                            forwardItem(fromShare,user,forwardItem);
                        }
                    }
                    StringListener listener = (selectedId) ->{closeAfterSelection(selectedId);};
                    if(isAPrivate){
                        //If sending to a single contact, move to that chat
                        Intent chatIntent = new Intent(getApplicationContext(), ChatWindow.class);
                        chatIntent.putExtra("userid",userId);
                        // NEW_TASK is needed because the start uses the application context, and
                        // CLEAR_TASK replaces the activities already in the task.
                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        DimensionUtils.startActivityWithCallback(getApplicationContext(),chatIntent,listener);
                    }
                    else{
                        //If sending to a multiple contacts, move to TabbedActivity
                        Intent tabbedIntent = new Intent(getApplicationContext(), TabbedActivity.class);
                        tabbedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        DimensionUtils.startActivityWithCallback(getApplicationContext(),tabbedIntent,listener);
                    }
                    adapter.selectedItems.clear();
                }

                private void closeAfterSelection(String comingUserId) {
                    finish();
                }
            });
        }
        else if(returnResult){
            //Shows send button that returns the selection
            fab.setImageResource(R.drawable.ic_send_white);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected map's keys are returned as ids, wrapped like the input: an
                    // "ARRAYLIST" inside a "BUNDLE" extra.
                    ArrayList<String> userList = new ArrayList<>();
                    for(Map.Entry<String,UserWholeData> entry: adapter.selectedItems.entrySet()){
                        String userId = entry.getKey();
                        userList.add(userId);
                    }
                    adapter.selectedItems.clear();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("ARRAYLIST", userList);
                    intent.putExtra("BUNDLE", bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else{
            fab.setImageResource(R.drawable.ic_plus_fg);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In plain list mode the button opens the system editor for a new contact.
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                    startActivity(intent);
                }
            });
        }
        recyclerView = (RecyclerView)findViewById(R.id.rView);
        recyclerView.setNestedScrollingEnabled(true);
        layoutManager = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false) ;
        recyclerView.setLayoutManager(layoutManager);
        users = new ArrayList<>();
        // The adapter gets the users list itself and LoadChatsTask refills it in place. Rows are
        // selectable when forwarding or returning a result.
        adapter = new ContactListAdapter(this,users,true,selectionMode||returnResult,selectionMode||returnResult, new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row tap re-evaluates the send button and the count shown in the title.
                updateFabVisibility();
            }
        });
        // As a plain contact list, a tapped contact opens its chat.
        adapter.setItemClickCallback(new GenericListener() {
            @Override
            public <T> void accept(T item, Integer position) {
                startActivity(new Intent(getApplicationContext(), ChatWindow.class).putExtra("userid", ((UserWholeData) item).user_id));
            }
        });
        adapter.setSelectionListener(new ContactListAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(HashMap<String,UserWholeData> selectedItems) {
                adapter.updateSelectionSnackbar(findViewById(R.id.rootView));
            }
        });
        recyclerView.setAdapter(adapter);
        ChatForwardDecoration did = new ChatForwardDecoration(this,this);
        recyclerView.addItemDecoration(did);
        // Loading is asynchronous, so the list starts empty and fills when LoadChatsTask finishes;
        // updateFabVisibility needs the adapter and fab created above.
        loadContacts(getApplicationContext());
        updateFabVisibility();

        // While the activity exists, each CONTACTS_UPDATED broadcast reloads the list.
        IntentFilter contactUpdateIntentFilter = new IntentFilter("CONTACTS_UPDATED");
        registerReceiver(contactsUpdateReceiver, contactUpdateIntentFilter);


    }

    /**
     * Sends one item to one contact. An item with media is first copied by MediaUtils into the
     * public chat send directory and is sent from the copy once it is saved; a failed copy only
     * shows a toast naming the contact. An item without media is sent at once. isSimpleMessage
     * picks sendOrScheduleMessage, built from the item's fields, over sendChatMessage with the
     * item and its chatReply.
     */
    void forwardItem(boolean isSimpleMessage, UserWholeData user, GroupChatData forwardItem){
        String uri = forwardItem.final_url;
        // A null url, or one whose text begins with "null", counts as no media.
        if(uri!=null && !uri.startsWith("null")) {
            MediaUtils.MediaSaveCallback callback = new MediaUtils.MediaSaveCallback() {
                @Override
                public void onSaved(Uri mediaUri, boolean md5) {
                    // forwardItem is the element of forwardItems itself, so once this runs, later
                    // forwards of the same item to other contacts copy from the saved uri.
                    forwardItem.final_url = mediaUri.toString();
                    if(!isSimpleMessage){
                        ChatSender.sendChatMessage(getApplicationContext(), forwardItem, forwardItem.chatReply, user.user_id, null);
                    }
                    else{
                        ChatSender.sendOrScheduleMessage(getApplicationContext(), forwardItem.type, forwardItem.final_url, forwardItem.msg, forwardItem.metaData,
                                null, user, null, false, false);
                    }
                }

                @Override
                public void onFailed() {
                    Toast.makeText(getApplicationContext(), "Could not forward to " + user.user_name, Toast.LENGTH_LONG).show();
                }
            };
            Uri sourceUri = Uri.parse(forwardItem.final_url);
            MediaUtils.MediaDirType pathType = MediaUtils.MediaDirType.PUBLIC_CHAT_SEND_DIR;
            int mediaType = forwardItem.type;
            MediaUtils.saveUriToDirectory(getApplicationContext(),sourceUri,pathType,mediaType,callback);
        }
        else{
            if(!isSimpleMessage)
                ChatSender.sendChatMessage(getApplicationContext(), forwardItem, forwardItem.chatReply, user.user_id, null);
            else{
                ChatSender.sendOrScheduleMessage(getApplicationContext(), forwardItem.type , forwardItem.final_url, forwardItem.msg, forwardItem.metaData,
                        null, user, null, false, false);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(contactsUpdateReceiver);
    }

    /**
     * Each call starts a new LoadChatsTask; if two tasks overlap, the one that finishes last sets
     * the list.
     */
    void loadContacts(Context context){
        LoadChatsTask loadTask = new LoadChatsTask();
        loadTask.execute();

    }
    /**
     * ACTION_SEND gives one item from EXTRA_TEXT and EXTRA_STREAM, and ACTION_SEND_MULTIPLE gives
     * one item per stream; both need a MIME type, and both turn on selection and share mode.
     */
    void handleSendIntent(Bundle savedInstanceState){
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            selectionMode =true;
            fromShare=true;
            forwardItems = new ArrayList<>();
            String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri soundUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            addSharedItem(soundUri,msg,type);
        }  else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            selectionMode =true;
            fromShare=true;
            forwardItems =new ArrayList<>();
            handleSendMultiple(intent); // Handle multiple items being sent
        }
    }
    /**
     * The custom gallery action is handled like a single share, but its type may be null here;
     * addSharedItem then treats it as an unknown type.
     */
    void handleGetContentIntent(){
        Intent intent = getIntent();
        String type = intent.getType();
        if ("com.welvivia.gallery.ACTION_GET_CONTENT".equals(intent.getAction())) {
            selectionMode =true;
            fromShare=true;
            forwardItems =new ArrayList<>();
            String msg = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri soundUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            addSharedItem(soundUri,msg,type);
        }

    }

    void handleSendMultiple(Intent intent) {

        // A missing stream list adds nothing and leaves forwardItems empty. Each stream becomes
        // its own item, with no text.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String type = intent.getType();
        if (imageUris != null) {
            for(int i=0;i<imageUris.size();i++){
                Uri mediaUri = imageUris.get(i);
                String itemType = type;
                if(type.length()<=3){
                    //no usable shared type, guess it from the file extension
                    String url = mediaUri.toString();
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    itemType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
                addSharedItem(mediaUri,null,itemType);


            }
        }
    }
    /**
     * Runs queryChats off the main thread and hands its list to onPostExecute on the main thread.
     */
    class LoadChatsTask extends AsyncTask<Void,Void,ArrayList<UserWholeData> >{

        @Override
        protected ArrayList<UserWholeData> doInBackground(Void... voids) {
            return queryChats(getApplicationContext());
        }

        @Override
        protected void onPostExecute(ArrayList<UserWholeData> loaded) {
            super.onPostExecute(loaded);
            //the adapter holds the same list: it changes here, on the main thread, then refreshes
            users.clear();
            users.addAll(loaded);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Builds a new list of users, for LoadChatsTask to show, in this order: the current user first,
     * then chats newest first, then loader contacts of type 2, 15 or 16 that aren't listed yet.
     */
    ArrayList<UserWholeData> queryChats(Context mContext){
        // This is a new local list, not the field users, so the adapter's list is not touched off
        // the main thread.
        ArrayList<UserWholeData> users = new ArrayList<>();
        String userid = TabbedActivity.getFirebaseUser().getUid();
        SQLiteDatabase db = LocalDatabase.getHelper(mContext).getReadableDatabase();
        // One row per chat, newest first; the group_members join only matches rows where the
        // current user, bound to ?, is the member.
        String query_count = "SELECT *,chat_data.rowid AS rowID FROM chat_data LEFT JOIN user_data ON chat_data.chat_id = user_data.userid" +
                " LEFT JOIN group_members ON chat_data.chat_id = group_members.groupid AND ? = group_members.group_userid" +
                " GROUP BY chat_id ORDER BY chat_timestamp DESC";
        Cursor cursor = db.rawQuery(query_count,new String[]{userid});
        // The current user goes first whether or not any chat exists.
        UserWholeData selfUser = UserDataManager.getUserById(mContext,TabbedActivity.getFirebaseUser().getUid());
        users.add(selfUser);
        //first check for any active chats
        while(cursor.moveToNext()){
            //iterate through the chat_data table to get all contacts involved in a chat
            UserContactData thisUser = UserListLoader.readUser(cursor,false);
            // Rows read with type 0 are left out.
            if(thisUser.type==0) continue;
            ((ArrayList) users).add(thisUser);
            // Only set while still -1, so the first chat row kept, position 1 after the current
            // user, fixes the value.
            if(firstRecentIndex==-1)    firstRecentIndex = users.size()-1;
        }
        cursor.close();

        UserListLoader loader = new UserListLoader(mContext,-1,false,null,false,null);
        // The loader is called directly, so it runs synchronously on this background thread.
        ArrayList<UserWholeData> newUsers = loader.loadInBackground();

        if(newUsers!=null)
        for(UserWholeData user:newUsers){
            // && binds tighter than ||, so a contact is skipped when its type is none of 2, 15 or
            // 16, or when its id is already in the list.
            if(user.type!= 2 && user.type!= 15 && user.type!= 16 ||UserDataManager.containsUser(users,user.user_id))
                continue;
            users.add(user);
            // Marks the first contact-only row for the header code.
            if(firstOtherIndex==-1)    firstOtherIndex = users.size()-1;
        }
        return users;
    }


    /**
     * An empty query restores the full list and the normal headers. Otherwise matching is a
     * case-insensitive substring test on user_name, walking users from the end, so matches come
     * out reversed. Example: users [self, Ann, Anna] with "AN" give [Anna, Ann], plus the current
     * user if their name matches.
     */
    void filterContacts(String filterString){
        if(filterString.equals("")){
            searchActive = false;
            adapter.setItems(users);
            adapter.notifyDataSetChanged();
            return;
        }
        ArrayList<UserWholeData> contacts = new ArrayList<>();
        int sizeOfList = users.size();
        for(int i=sizeOfList-1;i>=0;i--){
            UserWholeData user = users.get(i);
            String userName = user.user_name.toLowerCase();
            if(userName.contains(filterString.toLowerCase())){
                contacts.add(users.get(i));
            }
        }
        searchActive = true;
        adapter.setItems(contacts);
        adapter.notifyDataSetChanged();

    }

    //Shares the shared forwarded content as a feed item
    void postToFeed(ArrayList<GroupChatData> items){
        ArrayList<MediaData> sharedMediaArray = new ArrayList<>();
        Intent intent = new Intent(this, UploadActivity.class);
        for(GroupChatData data: items){
            MediaData mediaData = data.getMediaData();
            if(mediaData !=null){
                sharedMediaArray.add(mediaData);
                if(mediaData.uri!=null && mediaData.uri.startsWith("content://")){
                    MediaUtils.grantUriPermissions(getApplicationContext(),intent,Uri.parse(mediaData.uri),false);
                }
            }
        }
        if(sharedMediaArray.size()>0){
            intent.putExtra("mediaarray",sharedMediaArray);
            intent.putExtra("forChat",2);
            // finish() only schedules the close, so the start below still runs.
            finish();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
            Toast.makeText(this,"Can't post as feed",Toast.LENGTH_SHORT).show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_forward_activity, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_alluser).getActionView();
        // Each keystroke refilters; onQueryTextSubmit returns true so the search view does not
        // launch a search intent on submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                filterContacts(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In selection mode the title shows the selected count, and the send button animates in at the
     * first selection and out when none remain; the visibility checks stop repeated animations.
     * Outside selection mode the button is always brought in.
     */
    void updateFabVisibility(){
        if(selectionMode){
            if(adapter.selectedItems.size()>0){
                getSupportActionBar().setTitle(adapter.selectedItems.size()+" selected");
                if(fab.getVisibility()== View.GONE){
                    ViewAnimations.toggleIn(fab,getApplicationContext());
                }
            }
            else{
                getSupportActionBar().setTitle(R.string.select_chats);
                if(fab.getVisibility()== View.VISIBLE){
                    ViewAnimations.toggleOut(fab,getApplicationContext());
                }
            }
        }
        else{
            if(fab.getVisibility() == View.GONE)
                ViewAnimations.toggleIn(fab,getApplicationContext());
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new_group) {
            Intent intent = new Intent(this, CreateNewGroup.class);
            intent.putExtra("type",15);
            startActivity(intent);
        }
        else if(id == R.id.action_refresh){
            // Refresh only broadcasts GET_CONTACTS_UPDATED; the list reloads when a
            // CONTACTS_UPDATED broadcast reaches contactsUpdateReceiver.
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                Toast.makeText(this,R.string.refreshing,Toast.LENGTH_SHORT).show();
                Intent myIntent = new Intent("GET_CONTACTS_UPDATED");
                sendBroadcast(myIntent);
            }
            else{
                Toast.makeText(this,R.string.no_network_connection,Toast.LENGTH_SHORT).show();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The online flag is set only while this screen is in the foreground.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    protected void onPause() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents to the running activity go only to the search handler and do not change the
        // forward mode.
        handleSearchIntent(intent);
    }

}
