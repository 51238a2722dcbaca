/*
 * Lets the user edit one piece of profile text: a name (text_type 0) or a status or description
 * (text_type 1), for a user, a group (usertype 15) or a channel (usertype 16). onCreate reads the
 * intent extras, picks the heading and the remote target reference, and wires the buttons. Saving
 * validates the text, then writes it through ServerRequests.updateUser when the contact table is
 * "user_profile", or straight to the Realtime Database reference otherwise. On success it copies
 * the change into the local user_data table and returns the text to the caller in the "result"
 * extra. For statuses a tappable list of earlier texts is shown, and its items can be deleted from
 * a context menu.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.RecyclerTouchListener;
import com.welvivia.aroundme.Utils.Activity.EmojiLayout;
import com.welvivia.aroundme.Views.EmojiIconImage;
import com.welvivia.aroundme.adapters.TextListAdapter;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.api.ServerRequests;
import com.vanniktech.emoji.EmojiEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class EditAnyTextActivity extends Activity {
    EmojiLayout emojiLayout;
    EmojiEditText editText;

    TextView heading;
    RecyclerView textList;
    /**
     * Backing list handed to TextListAdapter. onItemClick reads from it by position, and the
     * delete action removes from it by the same index it reads from adapter.items, so both must
     * stay in the same order.
     */
    ArrayList<String> texts = new ArrayList<String>();
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 0 for a name or 1 for a status, from the text_type extra (default 0). The save
     * handler switches on it again to pick the write path.
     */
    int textType;
    TextListAdapter adapter;

    EmojiIconImage emojiIcon;

    /**
     * Points at the user_name (type 0) or status (type 1) child of the contact's node in the table
     * from UserDataManager.getContactTable. It stays null for any other text type.
     */
    com.google.firebase.database.DatabaseReference dbReference;

    /**
     * Appends one row stamped with the current time. Nothing checks for an existing row with the
     * same text, so saving the same text twice stores two rows.
     */
    public static void saveSearch(String text, int type) {
        SQLiteDatabase db = LocalDatabase.getSharedHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("search_text", text);
        values.put("search_type", type);
        values.put("search_timestamp", System.currentTimeMillis());
        db.insert("search_data", null, values);
    }

    /**
     * The where clause matches on search_text alone, so this removes every row with that text,
     * whatever its search_type.
     */
    public static void deleteSearch(String text) {
        SQLiteDatabase db = LocalDatabase.getSharedHelper().getWritableDatabase();

        // Define 'where' part of query.
        String selection = "search_text =?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {text};

        db.delete("search_data", selection, selectionArgs);

    }

    /**
     * Only columns whose argument is non-null are written, so callers pass null for fields to
     * leave unchanged. A new status also refreshes status_timestamp. The row is matched by userid,
     * and if no row matches nothing is written.
     */
    final public static void updateUser(String userid, String name, String status, String url) {
        SQLiteDatabase db = LocalDatabase.getSharedHelper().getWritableDatabase();

        ContentValues values = new ContentValues();

        if (name != null)
            values.put("name", name);

        if (status != null) {
            values.put("status", status);
            values.put("status_timestamp", System.currentTimeMillis());
        }

        if (url != null)
            values.put("local_url", url);

        String selection = "userid =?";
        String[] selectionArgs = {userid};


        db.update(
                "user_data",
                values,
                selection,
                selectionArgs
        );


    }

    /**
     * Returns the saved text to the launching activity under "result" with RESULT_OK, then closes.
     */
    void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Falls back to a fresh findViewById when the field is not yet set. The edit field and icon
     * are passed as weak references.
     */
    void setupEmojiViews() {
        emojiLayout.attachTo(new WeakReference<EditText>((EditText) (editText == null ? findViewById(R.id.editableTextContent) : editText))
                , new WeakReference<>((EmojiIconImage) (emojiIcon == null ? findViewById(R.id.emotimg) : emojiIcon)),
                false);
    }

    /**
     * Called only for statuses (textType 1). Registering the list for the context menu is what
     * lets onContextItemSelected delete entries, and tapping an item copies its text into the edit
     * field for reuse.
     */
    void setupTextList() {

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        textList.setLayoutManager(layoutManager);
        adapter = new TextListAdapter(EditAnyTextActivity.this, texts);
        textList.setAdapter(adapter);
        registerForContextMenu(textList);

        textList.addOnItemTouchListener(new RecyclerTouchListener(EditAnyTextActivity.this, textList, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String mSelected = texts.get(position);
                editText.setText(mSelected);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }


    /**
     * Input that is empty after trimming, for example three spaces, is rejected with a toast. The
     * save handler still reads the untrimmed text.
     */
    boolean validateText() {
        boolean res = true;
        if (editText.getText().toString().trim().length() < 1) {
            res = false;
            Toast.makeText(EditAnyTextActivity.this, R.string.please_enter_some_text, Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = TextListAdapter.selectedPosition;
        switch (item.getItemId()) {
            case R.id.action_delete_text:
                // TextListAdapter.selectedPosition is static and names the row that opened the
                // menu. The local row is deleted by its text first, then the same index is removed
                // from texts and the list redrawn.
                deleteSearch(adapter.items.get(TextListAdapter.selectedPosition));
                texts.remove(TextListAdapter.selectedPosition);
                adapter.notifyDataSetChanged();
                break;

        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_any_text);
        // A touch outside the window closes the activity, as it would a dialog.
        setFinishOnTouchOutside(true);

        heading = (TextView) findViewById(R.id.editTextHeading);
        textList = (RecyclerView) findViewById(R.id.rViewTextList);
        editText = (EmojiEditText) findViewById(R.id.editableTextContent);
        emojiIcon = (EmojiIconImage) findViewById(R.id.emotimg);
        emojiLayout = (EmojiLayout) findViewById(R.id.emojiLayout);

        // Missing extras fall back to 0. Without text_type the screen edits a name, and a usertype
        // of 0 matches neither the group (15) nor the channel (16) headings.
        textType = getIntent().getIntExtra("text_type", 0);
        final String userid = getIntent().getStringExtra("userid");
        final String currentValue = getIntent().getStringExtra("currentValue");
        final Integer userType = getIntent().getIntExtra("usertype", 0);

        // Emoji input is hidden for types that UserDataManager.isIndividualType accepts.
        if (userType == null || UserDataManager.isIndividualType(userType))
            emojiIcon.setVisibility(View.GONE);


        editText.setText(currentValue);
        // Select-all and focus are posted so they run after the view is attached. Because
        // select-all-on-focus is set first, the current value comes up fully selected and typing
        // replaces it.
        editText.post(new Runnable() {

            public void run() {

                editText.setSelectAllOnFocus(true);
                editText.requestFocus();
            }
        });

        editText.jumpDrawablesToCurrentState();

        final TextView saveButton = (TextView) findViewById(R.id.saveButton);
        TextView cancelButton = (TextView) findViewById(R.id.cancelButton);


        switch (textType) {
            case 0:

                // 15 is a group, 16 a channel
                if (userType == 15)
                    heading.setText(R.string.update_group_name);
                else if (userType == 16)
                    heading.setText(R.string.update_channel_name);
                else
                heading.setText(R.string.update_profile_username);

                // Names get no list of earlier entries, so the list view is hidden.
                textList.setVisibility(View.GONE);

                // The reference path is <contact table>/<userid extra>/user_name. It is only used
                // when the table is not "user_profile".
                dbReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference(UserDataManager.getContactTable(userType)).child(userid).child("user_name");

                break;

            case 1:
                if (userType == 15)
                    heading.setText(R.string.update_group_description);
                else if (userType == 16)
                    heading.setText(R.string.update_channel_description);
                else
                    heading.setText(R.string.update_aboutme);

                dbReference = com.google.firebase.database.FirebaseDatabase.getInstance().getReference(UserDataManager.getContactTable(userType)).child(userid).child("status");
                setupTextList();
                break;

        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails, the toast is the only feedback and the screen stays open.
                if (!validateText())
                    return;

                final String text = editText.getText().toString();

                switch (textType) {

                    case 0:
                        // Groups (15) and channels (16) are validated with group rules by
                        // SetProfile.validateName. When it returns false, nothing is sent and no
                        // progress dialog is shown.
                        boolean isGroup = userType == 15 || userType == 16;
                        boolean ok = SetProfile.validateName(EditAnyTextActivity.this, text,  isGroup);

                        if (ok) {

                            FeedDialogs.showProgress(EditAnyTextActivity.this, null,
                                    R.string.updating_profile_username, true);

                            // Both write paths share this outcome handler. Success dismisses the
                            // progress dialog, copies the name into the local user_data row and
                            // returns it to the caller. Failure shows a toast and dismisses the
                            // dialog, leaving the screen open for another try.
                            final ObjectListener listener = new ObjectListener() {
                                @Override
                                public void onObjectAdded(Object name) {
                                    FeedDialogs.dismissProgress();
                                    updateUser(userid, text, null, null);
                                    finishWithResult(text);
                                }

                                @Override
                                public void onObjectRemoved(Object o) {
                                    Toast.makeText(EditAnyTextActivity.this, R.string.failed_to_update_profile, Toast.LENGTH_SHORT).show();
                                    FeedDialogs.dismissProgress();
                                }
                            };

                            // Rows in the user_profile table are updated through the server API
                            // with a user_name parameter. Any other table is written directly at
                            // dbReference.
                            if (UserDataManager.getContactTable(userType).equals("user_profile"))
                                ServerRequests.updateUser(EditAnyTextActivity.this, ServerRequests.buildParams("user_name", text), new ObjectListener() {
                                    @Override
                                    public void onObjectAdded(Object o) {
                                        listener.onObjectAdded(text);
                                    }

                                    @Override
                                    public void onObjectRemoved(Object o) {
                                        listener.onObjectRemoved(null);
                                    }
                                });
                            else {
                                dbReference.setValue(text).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        listener.onObjectAdded(text);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        listener.onObjectRemoved(null);
                                    }
                                });
                            }

                        }
                        break;

                    case 1:
                        FeedDialogs.showProgress(EditAnyTextActivity.this, null,
                                (userType == 15 || userType == 16) ?
                                        R.string.updating_description :
                                        R.string.updating_profile_aboutme, true);


                        // Same shape as the name handler, but the text lands in the local status
                        // and status_timestamp columns. The progress message depends on whether
                        // this is a group or channel description.
                        final ObjectListener listener = new ObjectListener() {
                            @Override
                            public void onObjectAdded(Object status) {
                                FeedDialogs.dismissProgress();
                                updateUser(userid, null, (String) status, null);
                                finishWithResult((String) status);
                            }

                            @Override
                            public void onObjectRemoved(Object status) {
                                Toast.makeText(EditAnyTextActivity.this, R.string.failed_to_update_profile, Toast.LENGTH_SHORT).show();
                                FeedDialogs.dismissProgress();
                            }
                        };

                        // Chooses between the same two write paths as for names, this time sending
                        // the "status" field.
                        if (UserDataManager.getContactTable(userType).equals("user_profile"))
                            ServerRequests.updateUser(EditAnyTextActivity.this, ServerRequests.buildParams("status", text), new ObjectListener() {
                                @Override
                                public void onObjectAdded(Object o) {
                                    listener.onObjectAdded(text);
                                }

                                @Override
                                public void onObjectRemoved(Object o) {
                                    listener.onObjectRemoved(null);
                                }
                            });
                        else {
                            dbReference.setValue(text).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    listener.onObjectAdded(text);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    listener.onObjectRemoved(null);
                                }
                            });
                        }
                        // This runs as soon as the write is started, before either callback fires,
                        // so the text is added to search_data whatever the outcome.
                        saveSearch(text, textType);
                        break;

                }

            }
        });

        setupEmojiViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Suppresses the window transition animation.
        overridePendingTransition(0, 0);
        // The heartbeat goes offline here and back online in onResume, so it follows whether this
        // screen is in the foreground.
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }



}
