/*
 * Runs after the group is marked active in the signed-in user's profile. It then saves the group
 * locally as a user record.
 */
package com.welvivia.aroundme;

import com.google.android.gms.tasks.OnSuccessListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;

class GroupActiveSuccessListener implements OnSuccessListener<Void> {
    final ProfileImageUploadCallback profileUploadCallback;
    final String oldImgUrl;

    public GroupActiveSuccessListener(ProfileImageUploadCallback profileUploadCallback, String oldImgUrl) {
        this.profileUploadCallback = profileUploadCallback;
        this.oldImgUrl = oldImgUrl;
    }

    @Override
    public void onSuccess(Void aVoid) {
        UserContactCallback callback = this.profileUploadCallback.contactCallback;
        // The group contact is paired with fully public privacy data. The old image URL is passed
        // along with it.
        TabbedActivity.saveUserData(callback.listener.context, new UserWholeData(callback.data, new UserPrivacyData().setFullPublicPrivacy()), oldImgUrl, true, false);
    }
}
