/*
 * Continues setup after a contact lookup by downloading the contact's image, unless the lookup
 * failed.
 */
package com.welvivia.aroundme;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.data.DownloadManager;

class UserContactCallback implements MainServiceThread.ContactLookupCallback{
        final UserContactListener listener;
        final UserContactData data;

        public UserContactCallback(UserContactListener listener, UserContactData data) {
            this.listener = listener;
            this.data = data;
        }

        @Override
        public void onContactFound(long lookupId, int mode) {
            // Mode -1 stops the chain, so no image download, group refresh or member listening
            // happens.
            if(mode == -1){
                return;
            }
            // ProfileImageUploadCallback receives the resulting URL, along with the lookup id
            // found here.
            DownloadManager.download(listener.context, data.img_url, false, 2, null, new ProfileImageUploadCallback(this, lookupId));
        }

    }
