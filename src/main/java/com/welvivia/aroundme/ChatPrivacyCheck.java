/*
 * Opens a chat with a user according to that user's privacy settings. When the loaded privacy data
 * asks for a chat request, a snackbar offers to send one through SendChatRequestClick. Otherwise
 * the chat is started at once, and the optional callback gets "1".
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserPrivacyData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserPrivacyListener;

final class ChatPrivacyCheck implements UserPrivacyListener {
    final Activity activity;
    final String userId;
    final StringListener callback;

    public ChatPrivacyCheck(Activity activity, String userId, StringListener callback) {
        this.activity = activity;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void onPrivacyChanged(UserPrivacyData user) {
        // Only the value 2 takes the request path; null or any other value opens the chat
        // directly.
        if(user.priv_anyonemessage != null && user.priv_anyonemessage == 2){//send chat request
            Snackbar snF = Snackbar
                    .make(activity.findViewById(android.R.id.content), R.string.this_user_is_having_private_account_chat, Snackbar.LENGTH_LONG);
            // SendChatRequestClick reads this check's activity, userId and callback once the
            // request finishes.
            snF.setAction(R.string.send, new SendChatRequestClick(this));
            TextView snacText = snF.getView().findViewById(R.id.snackbar_text);
            // Raising the line limit lets the longer private-account message show without being
            // cut.
            snacText.setMaxLines(5);
            ViewGroup.LayoutParams params = snF.getView().getLayoutParams();

            snF.show();
        }else{
            MainServiceThread.startChatDirectly(activity, userId);
            // A null callback is allowed; the chat still starts.
            if(callback != null)callback.onStringSelected(String.valueOf(1));
        }
    }
}
