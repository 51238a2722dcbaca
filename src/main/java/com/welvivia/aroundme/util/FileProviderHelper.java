package com.welvivia.aroundme.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileProviderHelper {
	/**
	 * The authority must match the app's declared provider, or getUriForFile throws.
	 */
	public static Uri getUriForFile(Context context, File file) {
		return FileProvider.getUriForFile(context, "com.welvivia.aroundme.fileprovider", file);
	}
}
