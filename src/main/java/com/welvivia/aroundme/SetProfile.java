/*
 * Profile setup screen where the user enters a name, may pick and crop a photo, and has the device
 * location fetched. On start it launches three asynchronous requests, for the messaging token, the
 * location and any existing profile, and each one sets a flag that validateInputs or saveProfile
 * check before saving. Saving uploads a chosen photo, sends the profile map to the server and
 * hands over to LocationSaveCallback. That chain writes the location, syncs followed contacts and
 * groups, stores the local user row and ends in goToHome.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.DatabaseHelper;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.IntStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.EmojiIconImage;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.DownloadManager;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.ContactSyncManager;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.NetworkUtils;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.vanniktech.emoji.EmojiEditText;

import java.util.HashMap;

public class SetProfile extends AppCompatActivity {
    public SharedPreferences user_preferences;
    private StorageReference storage;
    public DatabaseHelper dbHelper;
    TextView locationText;
    EmojiEditText profileNameEdit;
    Toolbar toolbar;
    /**
     * Falls back to TabbedActivity's user when FirebaseAuth has none; its uid keys the server
     * record, the location entry, the uploaded photo and the local row.
     */
    FirebaseUser currentUser;
    /**
     * Output Uri given to the camera by the picker. It is kept across recreation through the saved
     * instance state and used when a picker result carries no data Uri.
     */
    Uri cameraImageUri;
    StorageReference profileImageRef;
    /**
     * Stays null until the user_privacy node is read; saveProfile then assigns default values.
     */
    UserPrivacyData privacy = null;
    String location;
    Button completeButton;
    /**
     * Both stay 0.0 until fetchLocation receives a fix, and LocationSaveCallback reads them for
     * the GeoFire write.
     */
    double latitude, longitude;
    CircularImageView profileImage;
    /**
     * Local Uri of the profile photo, either a cropped pick or a downloaded existing one. Null
     * means no photo, and the save then sends the string "null" as the image URL.
     */
    Uri selectedImageUri = null;
    /**
     * Checked by validateInputs; fetchLocation sets it once coordinates arrive, even if no place
     * name can be resolved.
     */
    boolean locationFound = false;
    String fcm_token = null;
    /**
     * registeredFcmToken turns true when the token request completes, successful or not, and
     * saveProfile refuses to save before that. loadedForProfile turns true once the existing
     * profile or its privacy node has answered.
     */
    boolean registeredFcmToken = false, loadedForProfile = false;
    ImageView imageButton;
    /**
     * buildImageResult returns null, in which case nothing opens, or a pair holding the camera
     * output Uri and the chooser Intent. The Uri is kept so onActivityResult can find a camera
     * photo. The first flag tells the builder whether a photo is already selected.
     */
    private void openImagePicker(boolean isCameraAvailable) {
        Object[] imagePickerResult = CreateNewGroup.buildImageResult(this, selectedImageUri != null, isCameraAvailable);
        if (imagePickerResult != null) {
            cameraImageUri = (Uri) imagePickerResult[0];
            Intent chooserIntent = (Intent) imagePickerResult[1];
            startActivityForResult(chooserIntent, CreateNewGroup.PICK_IMAGE_REQUEST);
        }
    }
    ImageButton locationFinderButton;
    ProgressBar loadingBar;

    /**
     * Offers to open the system location settings, with startUp choosing only the message text.
     * The listener is optional. Open settings reports through onStringSelected and Cancel through
     * onStringChanged, both with an empty string, so a caller tells the outcomes apart by which
     * method fires.
     */
    public static void showLocationDisabledDialog(final Activity activity, boolean startUp, final ExtendedStringListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.enable_location)
                .setMessage(startUp ? R.string.gps_location_off_details_startup : R.string.gps_location_off_details)
                .setPositiveButton(activity.getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent gpsOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(gpsOptionsIntent);
                        if (listener != null) listener.onStringSelected("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (listener != null) listener.onStringChanged("");
                    }
                });
        builder.show();
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false; val must not
     * be null. The first-letter test uses the untrimmed value, so " Bob" passes the empty check
     * but fails because it starts with a space. A person's name may hold only ASCII letters,
     * spaces and dots, so "Anna-Marie" and "José" are rejected. A group name is refused only if it
     * contains one of # * _ - ~ ` ^ &, so "Team_A" fails while "Team A!" passes.
     */
    public static boolean validateName(Context context, String val, boolean isGroup) {
        if (val.trim().length() < 1) {
            Toast.makeText(context, R.string.name_cannot_beempty_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (!Character.isLetter(val.charAt(0))) {
            Toast.makeText(context, R.string.name_should_start_with_letter, Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (!isGroup && !val.matches("^[ A-Za-z.]+$")) {
            Toast.makeText(context, R.string.username_must_contain_only_letters, Toast.LENGTH_LONG).show();
            return false;
        }
        else if (isGroup && val.matches(".*[#*_\\-~`^&]+.*")) {
            Toast.makeText(context, R.string.group_should_not_contain_special_characters, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Shows the place name resolved by HotspotUtils. When none is found, the text stays as it is
     * and locationFound is not changed here.
     */
    public void updateLocationText(Location location) {
        String locationString = HotspotUtils.getLocationName(this, location, true);
        if (locationString != null) {
            locationText.setText(locationString);
            locationFound = true;
        }
    }

    /**
     * Asks for a device fix only when location services are on. Otherwise it shows the settings
     * dialog with the startup message and no listener, so turning location on there does not by
     * itself retry this fetch.
     */
    public void fetchLocation() {
        if (TabbedActivity.isLocationEnabled(this)) {
            TabbedActivity.requestDeviceLocation(new LocationListener2() {
                @Override
                public void onLocationChanged(Location location) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // The placeholder replaces any older name first, and updateLocationText
                    // overwrites it only when the new position can be named.
                    locationText.setText(R.string.unknown_location);
                    HotspotUtils.saveLocation(getApplicationContext(), location, null);
                    // Coordinates alone are enough to allow saving, so the flag is set whether or
                    // not a name is found.
                    locationFound = true;
                    updateLocationText(location);
                }
            }, this, false, true);
        }
        else showLocationDisabledDialog(this, true, null);
    }

    /**
     * Prompts Google Play services to become available if needed, then requests the messaging
     * token asynchronously.
     */
    void registerFcmToken() {
        new com.google.android.gms.common.GoogleApiAvailability().makeGooglePlayServicesAvailable(this);
       NetworkUtils.checkPlayServices(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // Set before the success check, so a failed request also unblocks saveProfile, and
                // the profile is then saved with a null device token.
                registeredFcmToken = true;
                if (!task.isSuccessful()) {
                    fcm_token = null;
                    return;
                }
                fcm_token = task.getResult();
                PrefHelper.putBoolean2(getApplicationContext(), "TEMP__FCM_ERROR_CORRECTION_1618876212712", true);
            }
        });
    }

    /**
     * Finishes this screen and starts TabbedActivity with the new-task and clear-task flags, which
     * clear the existing task, so Back cannot return to profile setup.
     */
    public void goToHome() {
        Intent homeIntent = new Intent(this, TabbedActivity.class);
        finish();
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
    }
    /**
     * Runs only with storage permission. Without it nothing is requested, loadedForProfile stays
     * false and saving is blocked until the permission result calls this again. Any exception
     * thrown while starting the load is swallowed.
     */
    void loadUserData() {
        if (PermissionHelper.checkStoragePermission(this)) {
            try {
                MainServiceThread.loadUserProfile(getApplicationContext(), currentUser.getUid(), null, true, true,
                        new UserStateListener() {
                    @Override
                    public void onUserStateReset() {
                        // This callback fills no fields and only marks loading as done.
                        loadedForProfile = true;
                    }

                    @Override
                    public void onUserStateChanged(UserWholeData userData) {
                        // A stored name only fills an empty field, so text the user already typed
                        // is kept.
                        if (profileNameEdit.getText().length() < 1) profileNameEdit.setText(userData.user_name);
                        // Only an https URL is downloaded; null, the string "null" written by
                        // saves without a photo, and other schemes are skipped.
                        if (userData.img_url != null && !userData.img_url.equals("null") && MessageFormatter.LinkHelper.isHttpsUrl(userData.img_url)) {
                            loadingBar.setVisibility(View.VISIBLE);
                            DownloadManager.download(getApplicationContext(), userData.img_url, false,
                                    2, null, new IntStringListener() {
                                        @Override
                                        public void onTextChanged(String imageText) {
                                            // The downloaded copy becomes the selected photo, so a
                                            // later save uploads it again as the profile image.
                                            selectedImageUri = Uri.parse(imageText);
                                            profileImage.setImageURI(selectedImageUri);
                                            loadingBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onIndexSelected(int index) {

                                        }

                                        @Override
                                        public void onIndexRemoved(int index) {

                                        }
                                    });
                        }
                        // Privacy is read separately. A missing node still marks loading done and
                        // leaves privacy null for the defaults in saveProfile. A cancelled read
                        // leaves loadedForProfile false, so validateInputs starts the load again.
                        FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("user_privacy").addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                loadedForProfile = true;
                                if (dataSnapshot.getValue() == null) return;
                                privacy = MainServiceThread.readPrivacy(dataSnapshot);
                                MainServiceThread.saveUserPrivacy(getApplicationContext(), privacy);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                });
            } catch (Exception ignore){}
        }
    }
    /**
     * Inserts one row into the local user_data table. The user's own row, matched by uid, gets
     * userme 0 whatever its type. In the save flow global_url receives the uploaded URL or "null",
     * and local_url the local image Uri string or null.
     */
    void saveUserToDatabase(UserContactData userContactDataMy, String globalImageUrl) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues details = new ContentValues();
        details.put("userid", userContactDataMy.user_id);
        details.put("name", userContactDataMy.user_name);
        details.put("device_token", userContactDataMy.device_token);
        details.put("status", userContactDataMy.status);
        details.put("status_timestamp", userContactDataMy.status_timestamp);
        details.put("number", userContactDataMy.number);
        if (userContactDataMy.user_id.equals(currentUser.getUid()))
            details.put("userme", 0);
        else details.put("userme", userContactDataMy.type);
        details.put("global_url", globalImageUrl);
        details.put("local_url", userContactDataMy.img_url);
        db.insert("user_data", null, details);
    }

    /**
     * Needs network and a completed token request. If either is missing it shows a toast, closes
     * the progress dialog opened by the click handler and returns false; in the token case it also
     * starts a new request so a later tap can succeed. Otherwise it returns true right after
     * dispatching the update, and the result arrives later in LocationSaveCallback.
     */
    boolean saveProfile(String imageUrl) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (!registeredFcmToken) {
                Toast.makeText(this,"Something went wrong: Please try again!", Toast.LENGTH_SHORT).show();
                registerFcmToken();
                FeedDialogs.dismissProgress();
                return false;
            }
            // saveData travels through the callback chain for the local copy, while server_data
            // below is the map sent to the server. Both get the same name, uid, image URL, phone
            // number, unique id and token.
            final UserContactData saveData = new UserContactData();
            saveData.user_name = profileNameEdit.getText().toString();
            saveData.user_id = currentUser.getUid();
            saveData.type = 1;
            saveData.img_url = imageUrl;
            saveData.status = null; saveData.status_timestamp = null;
            saveData.location = location;
            saveData.number = currentUser.getPhoneNumber();
            saveData.music_url = null; saveData.music_timestamp = null;
            saveData.unique_id = UserDataManager.getUniqueId(this);
            saveData.device_token = fcm_token;

            HashMap<String, Object> server_data = new HashMap<>();
            server_data.put("user_name", profileNameEdit.getText().toString());
            server_data.put("user_id", currentUser.getUid());
            server_data.put("img_url", imageUrl);
            server_data.put("status", null); server_data.put("status_timestamp", null);
            server_data.put("location", location);
            server_data.put("number", currentUser.getPhoneNumber());
            server_data.put("music_url", null); server_data.put("music_timestamp", null);
            server_data.put("unique_id", UserDataManager.getUniqueId(this));
            server_data.put("device_token", fcm_token);
            // With no loaded privacy node, the number is set to contacts-only and the location to
            // nearby-only. The object stays in the field for later saves.
            if (privacy == null) {
                privacy = new UserPrivacyData();
                privacy.priv_number = UserPrivacyData.PRIV_VAL_CONTACTS_ONLY;
                privacy.priv_location = UserPrivacyData.PRIV_VAL_NEARBY_ONLY;
            }
            server_data.put("user_privacy", privacy);
            server_data.put("country_iso", ContactSyncManager.getCountryCode(
                    getApplicationContext()));
            // Passing imageUrl lets the chain store it as global_url after saveData.img_url has
            // been replaced by the local Uri.
            ServerRequests.updateUser(SetProfile.this, server_data, new LocationSaveCallback(this, saveData, imageUrl));
        }
        else {
            Toast.makeText(this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
            FeedDialogs.dismissProgress();
            return false;
        }
        return true;
    }

    /**
     * Checks stop at the first failure. A missing location or unloaded profile also restarts that
     * request, so a later tap can pass once it has answered.
     */
    boolean validateInputs(){
        if (!validateName(this, profileNameEdit.getText().toString(), false)) return false;
        else if (!locationFound) {
            Toast.makeText(this, getString(R.string.couldnot_identify_your_location), Toast.LENGTH_SHORT).show();
            locationfinder(null);
            return false;
        }
        else if (!loadedForProfile) {
            Toast.makeText(this, getString(R.string.couldnot_connect_to_the_server), Toast.LENGTH_SHORT).show();
            loadUserData();
            return false;
        }
        return true;
    }

    public void locationfinder(View view){
        if (PermissionHelper.checkLocationPermission(this, null)) fetchLocation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image is not used directly. It goes to ImageCropActivity in mode 1, whose
        // result returns under request code 5.
        if (requestCode == CreateNewGroup.PICK_IMAGE_REQUEST && resultCode == RESULT_OK ) {
            Uri selectedImage2 = null;
            // The delete extra restores the default avatar and clears the selection, so the next
            // save sends "null" as the image URL.
            if (data != null && data.getBooleanExtra("delete", false)) {
                profileImage.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.default_user));
                selectedImageUri = null;
            }
            else {
                if (data != null) selectedImage2 = data.getData();
                // A camera capture may return without a data Uri, so the Uri given to the camera
                // beforehand is used instead; if neither exists, the result is ignored.
                if (selectedImage2 == null && cameraImageUri != null) selectedImage2 = cameraImageUri;
                if (selectedImage2 == null) return;
                Intent intent = new Intent(this, ImageCropActivity.class );
                intent.putExtra("uri", selectedImage2.toString());
                intent.putExtra("mode", 1);
                startActivityForResult(intent, 5);
            }
        }
        else if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                selectedImageUri = data.getData();
                profileImage.setImageURI(selectedImageUri);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage() + e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {// Intentionally empty: back press is ignored on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_profile_activity);
        dbHelper = new DatabaseHelper(getApplicationContext());
        toolbar = (Toolbar) findViewById(R.id.commontoolbar);
        // The editor obtained below is never committed in this method.
        user_preferences = getSharedPreferences("user_preferences", 0);
        SharedPreferences.Editor editor = user_preferences.edit();
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.profile_setup));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        locationText = findViewById(R.id.locationEdit);
        MessageFormatter.tintCompoundDrawable(this, locationText, 0, R.color.arnd_text_color_primary);
        profileImage = findViewById(R.id.circular_image);
        EmojiIconImage emotImg = findViewById(R.id.emotimg);
        profileNameEdit = (EmojiEditText) findViewById(R.id.profilenametext);
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Every later uid lookup relies on one of these two sources returning a user.
        if (currentUser == null) currentUser = TabbedActivity.getFirebaseUser();
        FirebaseDatabase.getInstance().getReference();

        locationFinderButton = findViewById(R.id.locationCheck);
        loadingBar = findViewById(R.id.profileloading);

        DimensionUtils.setupForUser(this, currentUser);
        storage = FirebaseStorage.getInstance().getReference();
        // The upload target is user_datas/<uid>/user_profile_image/<uid>.png, so each save with a
        // photo overwrites the same file.
        profileImageRef = storage.child("user_datas").child(TabbedActivity.getFirebaseUser().getUid()).child("user_profile_image");
        imageButton = (ImageView) findViewById(R.id.imageButton1);
        completeButton = (Button) findViewById(R.id.completeButton);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation may restart a missing request and return early; only a passing check
                // opens the progress dialog.
                if (!validateInputs()) return;
                FeedDialogs.showProgress(SetProfile.this, null, R.string.updating_profile, true);
                // Without storage permission, a picked photo is not uploaded and the profile is
                // saved with "null" as the image URL.
                if (selectedImageUri != null && PermissionHelper.checkStoragePermission(SetProfile.this)) {
                    StorageReference finalUpload = profileImageRef.child(TabbedActivity.getFirebaseUser().getUid() + ".png");
                    // The string passed to onStringSelected becomes the image URL given to
                    // saveProfile; on error the message is shown and the dialog closed.
                    DownloadManager.uploadFile(getApplicationContext(), finalUpload, selectedImageUri, new ExtendedStringListener() {
                        @Override
                        public void onStringChanged(String errorMessage) {
                            Toast.makeText(SetProfile.this, errorMessage, Toast.LENGTH_LONG).show();
                            FeedDialogs.dismissProgress();
                        }
                        @Override
                        public void onStringSelected(String selected) {
                            saveProfile(selected);
                        }
                    });
                }
                else saveProfile("null");
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {openImagePicker(true);}
        });
        locationFinderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(SetProfile.this, "Fetching current location", Toast.LENGTH_SHORT).show();
                locationfinder(v);
            }
        });
        // Starts the three asynchronous prerequisites, whose callbacks set registeredFcmToken,
        // locationFound and loadedForProfile.
        registerFcmToken();
        locationfinder(null);
        loadUserData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A location grant retries the lookup. A storage grant reloads the stored profile only if
        // no photo has been picked yet, so the download cannot replace the user's choice.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationfinder(null);
            }
        }
        else if (requestCode == PermissionHelper.STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && selectedImageUri == null) loadUserData();
        }
        else if (requestCode == 9877)
            openImagePicker(false);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera output Uri saved in onSaveInstanceState, so a photo taken while the
        // activity was recreated is still found in onActivityResult.
        String contentUri = savedInstanceState.getString("contentUri");
        if (contentUri != null) cameraImageUri = Uri.parse(contentUri);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (cameraImageUri != null) savedInstanceState.putString("contentUri", cameraImageUri.toString());
    }

    /**
     * Request code checked in onRequestPermissionsResult to retry the location lookup.
     */
    private final static int REQUEST_LOCATION = 9875;
}
