/*
 * Handles the download-URL result of an upload started by MediaUtils.uploadMediaFile. For types
 * other than image, video and gif it reports the remote uri at once. For those three it uploads
 * sourceUri again via DownloadManager.uploadFile, under a type-1 name with the source's extension.
 * UploadFileCallback then finishes the report with both urls.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadUploadData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.util.MessageFormatter;

final class UploadCompleteHandler implements OnCompleteListener<Uri> {

	/**
	 * Kept package-visible so UploadFileCallback can read context, uploadData, uploadUrl and
	 * sourceUri from this handler.
	 */
	final int mediaType;
	final String sourceUri;
	final Context context;
	final StorageReference storageRef;
	final DownloadUploadData uploadData;
	final String uploadUrl;
	final ChatListener chatListener;

	UploadCompleteHandler(int mediaType, String sourceUri, Context context, StorageReference storageRef, DownloadUploadData uploadData, String uploadUrl, ChatListener chatListener) {
		this.mediaType = mediaType;
		this.sourceUri = sourceUri;
		this.context = context;
		this.storageRef = storageRef;
		this.uploadData = uploadData;
		this.uploadUrl = uploadUrl;
		this.chatListener = chatListener;
	}

	@Override
	public void onComplete(Task<Uri> task) {
		// A failed or cancelled task does nothing here; uploadMediaFile's failure listener has
		// already shown the toast.
		if(task.isSuccessful()){
			String remoteUri = task.getResult().toString();
			if(!task.isCanceled()){
				// image, video and gif also get a thumbnail upload
				if(mediaType!=1 && mediaType!=3 && mediaType!=5){
					chatListener.onChatUpdated(remoteUri, null, uploadUrl, sourceUri);
				} else {
					String extension = MediaUtils.getExtensionFromUrl(sourceUri);
					StorageReference thumbnailStorageReference = storageRef.child(MessageFormatter.createMediaFileName(1)+"."+extension);
					DownloadManager.uploadFile(context, thumbnailStorageReference, Uri.parse(sourceUri), new UploadFileCallback(this, remoteUri));
				}
			}
			else{
				FirebaseStorage.getInstance().getReferenceFromUrl(remoteUri).delete();
			}
		}
	}

}
