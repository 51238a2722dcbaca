package com.welvivia.aroundme.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.UserListLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    /** The phone's contacts: the two tables the app queries, in an in-memory database. */
    public static class PhoneContacts extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT, contact_last_updated_timestamp INTEGER)");
            return true;
        }

        void add(long id, String name, String number) {
            db.execSQL("INSERT INTO contacts VALUES (?, ?, 1)", new Object[]{id, name});
            db.execSQL("INSERT INTO phones VALUES (?, ?, ?, ?)", new Object[]{id, name, number, System.currentTimeMillis()});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String table = uri.equals(ContactsContract.Contacts.CONTENT_URI) ? "contacts" : "phones";
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The service's contact sync finds the phone contact who uses the app, and only that one, and lists them. */
    @Test
    public void syncListsTheRegisteredContact() throws Exception {
        ChatWindowTest.clearStatics();
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
        // Bob registered his profile on the server from his own phone
        String bob = AppTestSupport.signIn("+15550002222");
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("user_name", "Bob");
        profile.put("img_url", "null");
        profile.put("number", "+15550002222");
        boolean[] registered = {false};
        ServerRequests.updateUser(app, profile, new ObjectListener() {
            @Override
            public void onObjectAdded(Object obj) {
                registered[0] = true;
            }

            @Override
            public void onObjectRemoved(Object obj) {
            }
        });
        assertTrue(AppTestSupport.idleUntil(() -> registered[0], 5000));

        AppTestSupport.signIn("+15550001111");
        PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        contacts.add(1, "Bobby", "+1 555-000-2222");
        contacts.add(2, "Carol", "+1 555-000-3333");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        Robolectric.buildService(MainServiceThread.class).create().startCommand(0, 0);
        assertTrue(AppTestSupport.idleUntil(() -> UserDataManager.getUserById(app, bob) != null, 10000));

        // the contact list, as the new group screen loads it
        ArrayList<UserWholeData> listed = new UserListLoader(app, 2, false, null, false, null).loadInBackground();
        assertEquals(1, listed.size());
        assertEquals(bob, listed.get(0).user_id);
        assertEquals("Bobby", listed.get(0).user_name);
    }
}
