package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.NotificationHelper2;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.UserListLoader;
import com.welvivia.aroundme.util.ChatSender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates a group ("type" 15) or channel (16): a name, an optional photo and the contacts picked
 * as members. The creator is its admin (member_type 1). The group is written under groups/{id},
 * marked active for every member, who is told of it as a member added later is, and then loaded
 * locally as the service loads any group.
 */
public class CreateNewGroup extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<UserWholeData>> {

    public static final int PICK_IMAGE_REQUEST = 71;
    static final int CROP_REQUEST = 5;

    ImageView groupImage;
    EditText nameText;
    ContactListAdapter membersAdapter;
    ArrayList<UserWholeData> contacts = new ArrayList<>();
    Uri selectedImageUri, cameraImageUri;
    int groupType;

    /**
     * Builds a chooser for a new picture: the gallery, the camera when isCameraAvailable (writing
     * to a new file) and, when hasImage, the removal screen. Returns {camera uri or null, chooser}.
     */
    public static Object[] buildImageResult(Activity activity, boolean hasImage, boolean isCameraAvailable) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        ArrayList<Intent> extraIntents = new ArrayList<>();
        Uri cameraUri = null;
        if (isCameraAvailable) {
            try {
                File photoFile = MediaUtils.createImageFile(activity);
                cameraUri = FileProvider.getUriForFile(activity, "com.welvivia.aroundme.fileprovider", photoFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                extraIntents.add(cameraIntent);
            } catch (IOException | IllegalArgumentException e) {
                cameraUri = null;
            }
        }
        if (hasImage) {
            Intent removeIntent = new Intent(activity, ClearAvatarActivity.class);
            removeIntent.putExtra("type", 1);
            extraIntents.add(removeIntent);
        }
        Intent chooser = Intent.createChooser(pickIntent, activity.getString(R.string.create_group_choose_photo));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[0]));
        return new Object[]{cameraUri, chooser};
    }

    void writeGroup(final String groupId, final String name, String imageUrl) {
        final String selfId = UserDataManager.getCurrentUser().getUid();
        final ArrayList<String> memberIds = new ArrayList<>(membersAdapter.selectedItems.keySet());
        HashMap<String, Object> members = new HashMap<>();
        members.put(selfId, memberEntry(selfId, 1));
        for (String id : memberIds)
            members.put(id, memberEntry(id, 0));
        HashMap<String, Object> group = new HashMap<>();
        group.put("user_id", groupId);
        group.put("user_name", name);
        group.put("type", groupType);
        group.put("status", "");
        if (imageUrl != null)
            group.put("img_url", imageUrl);
        group.put("group_members", members);
        FirebaseDatabase.getInstance().getReference().child("groups").child(groupId).setValue(group)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        DatabaseReference profiles = FirebaseDatabase.getInstance().getReference().child("user_profile");
                        // stored locally at once: group message 21 is sent from the local group
                        UserWholeData saved = new UserWholeData();
                        saved.user_id = groupId;
                        saved.user_name = name;
                        saved.type = groupType;
                        TabbedActivity.saveUserData(getApplicationContext(), saved, null, false, false);
                        for (final String id : memberIds) {
                            profiles.child(id).child("groups").child(groupId).child("active").setValue(1);
                            // told as a member added on the group's profile: notice 15, then group message 21
                            NotificationHelper2.sendNotification(getApplicationContext(), id, 15, groupId, new StringListener() {
                                @Override
                                public void onStringSelected(String s) {
                                    ChatSender.sendOrScheduleMessage(getApplicationContext(), 21, null, id, null, null, UserDataManager.getUserById(getApplicationContext(), groupId), null, false, false);
                                }
                            });
                        }
                        MainServiceThread.addGroup(getApplicationContext(), groupId, System.currentTimeMillis());
                        FeedDialogs.dismissProgress();
                        Toast.makeText(CreateNewGroup.this, getString(R.string.create_group_created, name), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .addOnFailureListener(failureListener());
    }

    static HashMap<String, Object> memberEntry(String userId, int memberType) {
        HashMap<String, Object> member = new HashMap<>();
        member.put("userid", userId);
        member.put("member_type", memberType);
        return member;
    }

    OnFailureListener failureListener() {
        return new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                FeedDialogs.dismissProgress();
                Toast.makeText(CreateNewGroup.this, R.string.create_group_failed, Toast.LENGTH_SHORT).show();
            }
        };
    }

    void createGroup() {
        final String name = nameText.getText().toString().trim();
        if (!SetProfile.validateName(this, name, true))
            return;
        final String groupId = FirebaseDatabase.getInstance().getReference().child("groups").push().getKey();
        FeedDialogs.showProgress(this, null, R.string.create_group_creating, true);
        if (selectedImageUri == null) {
            writeGroup(groupId, name, null);
            return;
        }
        final StorageReference imageRef = FirebaseStorage.getInstance().getReference().child("group_images").child(groupId);
        imageRef.putFile(selectedImageUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        writeGroup(groupId, name, uri.toString());
                    }
                }).addOnFailureListener(failureListener());
            }
        }).addOnFailureListener(failureListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_group);
        groupType = getIntent().getIntExtra("type", 15);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(groupType == 16 ? R.string.create_channel_title : R.string.create_group_title);
        }
        groupImage = findViewById(R.id.groupImage);
        nameText = findViewById(R.id.groupName);
        RecyclerView membersList = findViewById(R.id.groupMembersRView);
        membersList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        membersAdapter = new ContactListAdapter(this, contacts, false, true, true, null);
        membersList.setAdapter(membersAdapter);
        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object[] result = buildImageResult(CreateNewGroup.this, selectedImageUri != null, true);
                cameraImageUri = (Uri) result[0];
                startActivityForResult((Intent) result[1], PICK_IMAGE_REQUEST);
            }
        });
        findViewById(R.id.createGroupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });
        LoaderManager.getInstance(this).initLoader(3556, null, this).forceLoad();
    }

    /**
     * As in SetProfile: a pick or capture goes through ImageCropActivity, a "delete" result clears
     * the photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("delete", false)) {
                selectedImageUri = null;
                groupImage.setImageResource(R.drawable.ic_launcher);
                return;
            }
            Uri picked = data != null ? data.getData() : null;
            if (picked == null)
                picked = cameraImageUri;
            if (picked == null)
                return;
            Intent intent = new Intent(this, ImageCropActivity.class);
            intent.putExtra("uri", picked.toString());
            intent.putExtra("mode", 1);
            startActivityForResult(intent, CROP_REQUEST);
        } else if (requestCode == CROP_REQUEST && resultCode == RESULT_OK && data != null) {
            selectedImageUri = data.getData();
            groupImage.setImageURI(selectedImageUri);
        }
    }

    @Override
    public Loader<ArrayList<UserWholeData>> onCreateLoader(int id, Bundle args) {
        // Type 2 rows are the contacts registered on the app.
        return new UserListLoader(this, 2, false, null, false, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<UserWholeData>> loader, ArrayList<UserWholeData> data) {
        contacts.clear();
        contacts.addAll(data);
        membersAdapter.allItems = new ArrayList<>(contacts);
        membersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<UserWholeData>> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
