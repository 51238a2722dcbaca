/*
 * Loader that queries the external MediaStore files table on a background thread for images and
 * videos only, newest modified first, returning id, path, date added, media type, MIME type, title
 * and size.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaCursorLoader extends androidx.loader.content.CursorLoader {
	public static Uri queryUri = MediaStore.Files.getContentUri("external");

	private static final String[] projection = {
			MediaStore.Images.Media._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DATE_ADDED,
			MediaStore.Files.FileColumns.MEDIA_TYPE,
			MediaStore.Files.FileColumns.MIME_TYPE,
			MediaStore.Files.FileColumns.TITLE,
			MediaStore.MediaColumns.SIZE
	};
	private final Context appContext;



	public MediaCursorLoader(Context ctx) {
		super(ctx);
		// Keeping the application context means the loader holds no reference to the caller's
		// Activity.
		this.appContext = ctx.getApplicationContext();
	}

	@Override
	public Cursor loadInBackground() {
		// The where clause is built as literal text, media type equal to the image or the video
		// constant, so no selection arguments are passed.
		return appContext.getContentResolver().query(queryUri, MediaCursorLoader.projection,
				MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
						+ " OR "
						+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
				,
				null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
	}
}
