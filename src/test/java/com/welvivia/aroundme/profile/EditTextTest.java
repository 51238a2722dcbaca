package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.EditAnyTextActivity;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.UserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The own name edited from the profile reaches the local database and the server; an empty one is refused; an admin edits a group's name. */
@RunWith(RobolectricTestRunner.class)
public class EditTextTest {

    @Test
    public void newNameIsSavedAndEmptyOneRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = ProfileTestSupport.signedInUser("Ann");

        Intent open = new Intent(app, Profile_Activity.class).putExtra("userid", me);
        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class, open).setup().get();
        profile.findViewById(R.id.profileName).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(EditAnyTextActivity.class.getName(), edit.intent.getComponent().getClassName());

        EditAnyTextActivity editor = Robolectric.buildActivity(EditAnyTextActivity.class, edit.intent).setup().get();
        EditText text = editor.findViewById(R.id.editableTextContent);
        assertEquals("Ann", text.getText().toString());
        text.setText("  ");
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals(app.getString(R.string.please_enter_some_text), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        text.setText("Ann Lee");
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(AppTestSupport.idleUntil(editor::isFinishing, 10000));
        assertEquals("Ann Lee", UserDataManager.getUserById(app, me).user_name);
        assertEquals("Ann Lee", ProfileTestSupport.read("user_profile/" + me + "/user_name"));

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, result);
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.profileName)).getText().toString());
    }

    @Test
    public void adminEditsTheGroupName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.newProcess();
        String me = ProfileTestSupport.signedInUser("Ann");
        // A group this user administers, as CreateNewGroup leaves it: on the server and stored locally.
        FirebaseDatabase.getInstance().getReference("groups/g-hikers").setValue(Map.of("user_id", "g-hikers", "user_name", "Hikers", "type", 15, "status", "",
                "group_members", Map.of(me, Map.of("userid", me, "member_type", 1))));
        UserWholeData group = new UserWholeData();
        group.user_id = "g-hikers";
        group.user_name = "Hikers";
        group.type = 15;
        TabbedActivity.saveUserData(app, group, null, true, true);
        GroupMemberData admin = new GroupMemberData();
        admin.userid = me;
        admin.member_type = 1;
        MainServiceThread.addGroupMember(app, admin, "g-hikers");

        Profile_Activity profile = Robolectric.buildActivity(Profile_Activity.class,
                new Intent(app, Profile_Activity.class).putExtra("userid", "g-hikers")).setup().get();
        profile.findViewById(R.id.profileName).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
        EditAnyTextActivity editor = Robolectric.buildActivity(EditAnyTextActivity.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.editableTextContent)).setText("Hill Hikers");
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(AppTestSupport.idleUntil(editor::isFinishing, 10000));
        assertEquals("Hill Hikers", ProfileTestSupport.read("groups/g-hikers/user_name"));
        assertEquals("Hill Hikers", UserDataManager.getUserById(app, "g-hikers").user_name);
    }
}
