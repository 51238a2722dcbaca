package com.welvivia.aroundme.media;

import android.content.ContentResolver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.FileNotFoundException;
import java.io.InputStream;

/** As on a device, a bare path (a Uri without scheme) has no content provider: FileNotFoundException. */
@Implements(ContentResolver.class)
public class PathUriContentResolver extends ShadowContentResolver {
    @Implementation
    @Override
    protected InputStream openInputStream(Uri uri) throws FileNotFoundException {
        if (uri.getScheme() == null) throw new FileNotFoundException("No content provider: " + uri);
        return super.openInputStream(uri);
    }
}
