/*
 * Ends the second upload that UploadCompleteHandler starts. On success it passes both remote urls
 * to every pending entry through notifyChatUpdated. On failure it shows the error and deletes the
 * main object that was already uploaded.
 */
package com.welvivia.aroundme.data;

import android.widget.Toast;

import com.google.firebase.storage.FirebaseStorage;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;

class UploadFileCallback implements ExtendedStringListener {

	final UploadCompleteHandler handler;
	final String globalUrl;

	UploadFileCallback(UploadCompleteHandler handler, String globalUrl) {
		this.handler = handler;
		this.globalUrl = globalUrl;
	}

	@Override
	public void onStringChanged(String e) {
		Toast.makeText(handler.context, e, Toast.LENGTH_LONG).show();
		// remove main global uri
		FirebaseStorage.getInstance().getReferenceFromUrl(globalUrl).delete();
	}

	@Override
	public void onStringSelected(String path) {
		MediaUtils.notifyChatUpdated(handler.uploadData.uploadUrl, globalUrl, path, handler.uploadUrl, handler.sourceUri);
	}
}
