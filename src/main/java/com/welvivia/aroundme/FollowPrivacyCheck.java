/*
 * Follows a user according to that user's privacy settings. A value of 2 shows a snackbar whose
 * action sends a follow request through SendFollowRequestClick. Any other value follows the user
 * at once and reports the default chat type to the optional callback.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserPrivacyListener;
import com.welvivia.aroundme.data.UserDataManager;

final class FollowPrivacyCheck implements UserPrivacyListener{
    final Activity activity;
    final String userId;
    final StringListener callback;

    public FollowPrivacyCheck(Activity activity, String userId, StringListener callback) {
        this.activity = activity;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void onPrivacyChanged(UserPrivacyData user) {
        // A null setting counts as open, so the user is followed directly.
        if(user.priv_anyonefollow != null && user.priv_anyonefollow == 2){//send follow request
            Snackbar snF = Snackbar
                    .make(activity.findViewById(android.R.id.content), R.string.this_user_is_having_private_account, Snackbar.LENGTH_LONG);
            // SendFollowRequestClick keeps this check so its result callback can reach the
            // activity, userId and callback.
            snF.setAction(R.string.send, new SendFollowRequestClick(this));
            TextView snacText = snF.getView().findViewById(R.id.snackbar_text);
            snacText.setMaxLines(5);
            ViewGroup.LayoutParams params = snF.getView().getLayoutParams();

            snF.show();
        }else{
            MainServiceThread.followUserDirectly(activity, userId);
            // The direct path reports defaultChatType, whereas a request that has been sent
            // reports pendingChatType.
            if(callback != null)callback.onStringSelected(String.valueOf(UserDataManager.defaultChatType));
        }
    }
}
