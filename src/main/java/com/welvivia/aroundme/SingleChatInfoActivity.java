/*
 * Shows the delivery details of a single chat message, read by the row id and user id passed in
 * the intent. Three timeline rows show the sent, received and seen times, with the latest step
 * that has a time marked. The message's counterpart is shown by name and picture. The message
 * itself is drawn by building one ChatAdapter view holder by hand and adding it to a plain
 * LinearLayout. The online heartbeat is on while the activity is resumed and off when it pauses.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Views.AroundChatInfoTimelineView;
import com.welvivia.aroundme.Views.Medias.AroundCircularImageView;
import com.welvivia.aroundme.adapters.ChatAdapter;
import com.welvivia.aroundme.data.ChatQueries;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;

public class SingleChatInfoActivity extends AppCompatActivity {

    String userId;
    long chatRowId;
    TextView receiverNameView;
    TextView receiverTypeView;
    AroundCircularImageView receiverImageView;
    AroundChatInfoTimelineView seenTimeView;
    AroundChatInfoTimelineView receiveTimeView;
    AroundChatInfoTimelineView sentTimeView;

    /**
     * When sender is 1, the two time fields swap roles: chat_rece_time is shown as the sent time
     * and timestamp as the received time. Otherwise timestamp is sent and chat_rece_time is
     * received. Rows are numbered 1 to 3 in order. A time of 0 counts as not yet reached.
     */
    void bindChatStatus(GroupChatData groupChatData){
        if(groupChatData.sender == 1){
            sentTimeView.setInfo(groupChatData.chat_rece_time,
                    getString(R.string.chat_status_sent),1);
            receiveTimeView.setInfo(groupChatData.timestamp,
                    getString(R.string.chat_status_received),2);
        }
        else {
            sentTimeView.setInfo(groupChatData.timestamp,
                    getString(R.string.chat_status_sent),1);
            receiveTimeView.setInfo(groupChatData.chat_rece_time,
                    getString(R.string.chat_status_received),2);
        }
        seenTimeView.setInfo(groupChatData.chat_seen_time,getString(R.string.chat_status_seen),3);

        // Mark the latest step that has a time
        if(groupChatData.chat_seen_time != 0){
            seenTimeView.resetTimeline();
        }
        else if((groupChatData.sender == 1 ? groupChatData.timestamp : groupChatData.chat_rece_time) != 0){
            receiveTimeView.resetTimeline();
        }
        else if((groupChatData.sender == 1 ? groupChatData.chat_rece_time : groupChatData.timestamp) != 0){
            sentTimeView.resetTimeline();
        }
    }

    /**
     * Sender 0 shows the "sent to" label and any other value shows "received from". A null user
     * hides the name and picture but keeps the label.
     */
    void bindReceiver(int sender,UserWholeData user){
        if(sender == 0){
            receiverTypeView.setText(R.string.chat_sent_to);
        }
        else {
            receiverTypeView.setText(R.string.chat_received_from);
        }
        if(user == null){
            receiverNameView.setVisibility(View.GONE);
            receiverImageView.setVisibility(View.GONE);
            return;
        }
        receiverNameView.setText(user.user_name);
        receiverImageView.setImageURI(Uri.parse(user.img_url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_info_activity);

        sentTimeView = findViewById(R.id.sentTimeInfo);
        receiveTimeView = findViewById(R.id.receiveTimeInfo);
        seenTimeView = findViewById(R.id.seenTimeInfo);
        receiverNameView = findViewById(R.id.chatReceiverName);
        receiverImageView = findViewById(R.id.chatReceiverImage);
        receiverTypeView = findViewById(R.id.chatReceiverType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (null != actionBar) {
            actionBar.setTitle(null);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.chat_details);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // A custom up button handles going back, since the action bar's home-as-up arrow is
        // disabled below.
        findViewById(R.id.up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleChatInfoActivity.super.onBackPressed();
            }
        });

        Intent intent = getIntent();
        // chatRow defaults to 0 when the extra is missing.
        chatRowId = intent.getLongExtra("chatRow",0);
        userId = intent.getStringExtra("userid");
        UserWholeData userWholeData = UserDataManager.getUserById(this, userId);
        // User types 15 and 16 are not individual chats
        boolean individual = userWholeData.type.intValue() != 15 && userWholeData.type.intValue() != 16;

        // The group flag passed to the query is the inverse of individual, so type 15 and 16 users
        // read from the group chat data.
        GroupChatData groupChatData = ChatQueries.readChatById(getApplicationContext(),chatRowId,!individual);
        bindChatStatus(groupChatData);

        // The counterpart is looked up by the message's own userid, not by the userid from the
        // intent.
        bindReceiver(groupChatData.sender,UserDataManager.getUserById(getApplicationContext(),groupChatData.userid));

        // Render the single chat item with the regular chat adapter
        LinearLayout linear = findViewById(R.id.itemHolder);
        ArrayList<GroupChatData> theChats = new ArrayList<>();
        theChats.add(groupChatData);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full screen width is passed to the adapter as the maximum width of the message
        // bubble.
        int maxChatWidth = displayMetrics.widthPixels;

        ChatAdapter adapter = new ChatAdapter(this,
                theChats,individual,
                null,userWholeData, maxChatWidth);
        // Without a RecyclerView, the holder is created for position 0's view type, bound by hand,
        // and its view is added directly to the layout.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(linear,adapter.getItemViewType(0));
        adapter.bindViewHolder(holder,0);
        linear.addView(holder.itemView);
    }

    @Override
    protected void onPause() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }
}
