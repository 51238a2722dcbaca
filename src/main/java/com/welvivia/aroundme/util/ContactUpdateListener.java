package com.welvivia.aroundme.util;

import android.content.Intent;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;

/**
 * Per-user save callback: a finished update broadcasts CONTACTS_UPDATED through the lookup's
 * context, and a load goes to UserUtils.updateUser.
 */
class ContactUpdateListener implements UserWholeListener {
	final ContactLookupCallback lookup;

	ContactUpdateListener(ContactLookupCallback lookup) {
		this.lookup = lookup;
	}

	@Override
	public void onUserUpdated(UserWholeData user) {
		Intent i = new Intent("CONTACTS_UPDATED");
		lookup.context.sendBroadcast(i);
	}

	@Override
	public void onUserLoaded(UserWholeData user) {
		UserUtils.updateUser(this, user);
	}
}
