package com.welvivia.aroundme.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.PrefHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Reads device contacts, sends them to the server and keeps the contact markers in the local user
 * table in step. The context is held weakly, so methods that use contextRef need it to still be
 * alive.
 */
public class ContactSyncManager {
	WeakReference<Context> contextRef;
	String ownNumber;

	public ContactSyncManager(Context context, String ownNumber) {
		contextRef = new WeakReference<>(context);
		this.ownNumber = ownNumber;
	}

	/**
	 * Returns an upper-case ISO country code from the SIM, falling back to the network only when
	 * the SIM value is null. It may still return null.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = null;
		countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

		if (countryCode == null) {
			countryCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		}

		countryCode = countryCode != null ? countryCode.toUpperCase() : countryCode;
		return countryCode;
	}

	/**
	 * Newest last-update time among phone rows, or 0 without permission or when there are no rows.
	 * Sorting descending makes the first row the maximum.
	 */
	public static long getLastContactUpdateTimestamp(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED)
			return 0;

		long ret;
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP},
				null, null,
				ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC ");
		if (cursor != null && cursor.moveToNext()) {
			ret = cursor.getLong(0);
		} else
			ret = 0;
		if (cursor != null)
			cursor.close();
		return ret;
	}

	/**
	 * Counts phone rows, not contacts, so a contact with two numbers counts twice. Returns 0
	 * without permission or when the query fails.
	 */
	public static long getContactCount(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED)
			return 0;

		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			return 0;
		}

		return cursor.getCount();
	}

	/**
	 * On the first share only, while the flag is still unset, this blocks the calling thread until
	 * the lookup callback counts the latch down. It then writes all collected contact flags in one
	 * call. An empty list gives a latch of 0, so await returns at once. The flag is set even when
	 * the write throws, so the blocking branch runs at most once.
	 */
	void uploadContacts(final Context context, final ArrayList<UserContactData> phones, boolean checkFinished) {
		final boolean checkIfShareFinished = !(PrefHelper.getBoolean2(context, PrefHelper.KEY_FIRST_TIME_CONTACT_SHARE, false));
		CountDownLatch countDownLatch = new CountDownLatch(phones.size());
		final HashMap contactFlags = new HashMap();
		// A later duplicate number overwrites the earlier name.
		Map numNames = new HashMap();
		for (int i = 0; i < phones.size(); i++) {
			numNames.put(phones.get(i).number, phones.get(i).user_name);
		}
		ServerRequests.uploadContacts(context, phones, new ContactLookupCallback(this, numNames, context, checkIfShareFinished, contactFlags, phones, countDownLatch));
		if (checkIfShareFinished) {
			try {
				// waits until the lookup callback has counted down every contact
				countDownLatch.await();
				FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid())
						.child("contacts").setValue(contactFlags);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				PrefHelper.putBoolean2(context, PrefHelper.KEY_FIRST_TIME_CONTACT_SHARE, true);
				throw e;
			}
		}
		PrefHelper.putBoolean2(context, PrefHelper.KEY_FIRST_TIME_CONTACT_SHARE, true);
	}

	/**
	 * Numbers without "+" are formatted to E.164 using the device country code. With no country
	 * code, or when parsing fails, only parentheses, whitespace and dashes are removed, e.g.
	 * "(555) 123-4567" becomes "5551234567".
	 */
	String normalizeNumber(String number) {
		if (!number.contains("+")) {
			String cc = getCountryCode(contextRef.get());

			if (cc != null) {
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				try {
					return phoneUtil.format(phoneUtil.parse(number, cc), PhoneNumberUtil.PhoneNumberFormat.E164);
				} catch (NumberParseException e) {
					System.err.println("NumberParseException was thrown: " + e.toString());
				}
			}
		}
		number = number.replaceAll("[()\\s-]", "");
		return number;
	}

	/**
	 * Sets userme to 1 on the row matched by userid alone.
	 */
	void markUserAsContact(Context context, String userid, String number) {
		SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("userme", 1);
		db.update("user_data", values, "userid=?", new String[]{userid});
	}

	/**
	 * Rows with userme 2 whose number is no longer among the phones lose their remote contact
	 * flag. On success they are set back to userme 1 locally, and they are also sent to
	 * removeContacts in one batch. Matching is an exact string compare, so stored numbers must use
	 * the same normalized form. At the end it stores the phone-row count and newest timestamp.
	 */
	void syncContactsWithServer(final Context context, final ArrayList<UserContactData> phones) {
		ArrayList<String> numbers = new ArrayList<>();
		for (int i = 0; i < phones.size(); i++) {
			numbers.add(phones.get(i).number);
		}
		final ArrayList<String> userids = new ArrayList<>();
		final ArrayList<String> fetchedNumbers = new ArrayList<>();

		SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();

		Cursor cursor = db.query("user_data",
				new String[]{"userid", "name", "number", "local_url", "global_url"},
				"userme =?",
				new String[]{"2"}, null, null, null, null);
		while (cursor.moveToNext()) {
			final UserContactData c = new UserContactData();
			c.number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			c.user_id = cursor.getString(cursor.getColumnIndexOrThrow("userid"));
			userids.add(c.user_id);
			fetchedNumbers.add(c.number);
		}
		cursor.close();

		ArrayList<String> differences = new ArrayList<>();
		for (int i = 0; i < fetchedNumbers.size(); i++) {
			if (!numbers.contains(fetchedNumbers.get(i))) {
				differences.add(fetchedNumbers.get(i));
				// userids and fetchedNumbers share indexes, so the listener reads both at this
				// position.
				final int position = i;
				FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid())
						.child("contacts").child(userids.get(i)).child("contact")
						.removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						markUserAsContact(context, userids.get(position), fetchedNumbers.get(position));
					}
				});
			}
		}
		if (differences.size() > 0) {
			ServerRequests.deleteContacts(context, differences, null);
		}

		// contacts that are not stored locally yet are not acted upon here
		for (int i = 0; i < numbers.size(); i++) {
			fetchedNumbers.contains(numbers.get(i));
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PrefHelper.KEY_COUNT_ACT_SIZE, getContactCount(context)).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PrefHelper.KEY_COUNT_ACT_LAST_TIMESTAMP, getLastContactUpdateTimestamp(context)).commit();
	}

	/**
	 * Does nothing without contacts permission. Collects name and number pairs for contacts that
	 * have at least one number. It skips the own number and any number equal to the one added just
	 * before, then uploads and reconciles.
	 */
	public void syncContacts() {
		if (!(PermissionHelper.checkContactsPermission(contextRef.get()))) {
			return;
		}
		// Selection argument for HAS_PHONE_NUMBER > 0.
		String[] cont = {"0"};
		String ownNumber = this.ownNumber;

		ArrayList<UserContactData> phones = new ArrayList<>();

		Cursor builder = contextRef.get().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + " >?", cont, null);
		if (builder == null) {
			return;
		}
		// the last added number, so that consecutive duplicates are skipped
		String previousNumber = "9999999999";
		Cursor phoneCursor = null;

		while (builder.moveToNext()) {
			String contactId = builder.getString(builder.getColumnIndex(ContactsContract.Contacts._ID));
			String contactName = builder.getString(builder.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			phoneCursor = contextRef.get().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[]{contactId}, null);
			while (phoneCursor != null && phoneCursor.moveToNext()) {
				String number = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA1));
				String cname = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

				// compare ignores formatting differences, but only the previous number is checked,
				// so duplicates that are not adjacent remain.
				if ((!PhoneNumberUtils.compare(number, previousNumber)) && (!PhoneNumberUtils.compare(number, ownNumber))) {
					UserContactData c = new UserContactData();
					c.user_name = cname;
					c.number = normalizeNumber(number);
					phones.add(c);
					// Keeps the raw form, which is what the next compare sees.
					previousNumber = number;
				}
			}
		}
		if (builder != null) {
			builder.close();
		}

		// Runs on the calling thread and, on a first share, blocks until the lookup callback
		// fires.
		uploadContacts(contextRef.get(), phones, false);

		syncContactsWithServer(contextRef.get(), phones);
	}
}
