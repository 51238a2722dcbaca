package com.welvivia.aroundme.util;

import android.content.Context;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Handles the server's matches for uploaded numbers. Each match takes the device name for its
 * number when known, gets type 2 and is saved locally. On a first share its user id also gets a
 * {contact: 1} entry in the shared flag map.
 */
class ContactLookupCallback implements ObjectListener {
	final Map nameByNumber;
	final Context context;
	final boolean shouldUpload;
	final HashMap contactFlags;
	final ArrayList contacts;
	final CountDownLatch latch;

	ContactLookupCallback(ContactSyncManager owner, Map nameByNumber, Context context, boolean shouldUpload, HashMap contactFlags, ArrayList contacts, CountDownLatch latch) {
		this.nameByNumber = nameByNumber;
		this.context = context;
		this.shouldUpload = shouldUpload;
		this.contactFlags = contactFlags;
		this.contacts = contacts;
		this.latch = latch;
	}

	@Override
	public void onObjectAdded(Object obj) {
		ArrayList<UserWholeData> users = (ArrayList<UserWholeData>) obj;
		for (UserWholeData user : users) {
			String name = (String) nameByNumber.get(user.number);
			if (name != null) {
				user.user_name = name;
			}
			user.type = 2;

			UserWholeListener listener = new ContactUpdateListener(this);
			MainServiceThread.saveUser(context, user, listener, true, false);
			if (shouldUpload) {
				HashMap contactMentionAdder = new HashMap();
				contactMentionAdder.put("contact", 1);
				contactFlags.put(user.user_id, contactMentionAdder);
			}
		}
		// Counts down once per uploaded contact, releasing uploadContacts however many numbers
		// matched.
		for (int i = 0; i < contacts.size(); i++) {
			latch.countDown();
		}
	}

	@Override
	public void onObjectRemoved(Object obj) {
	}
}
