/*
 * Static helpers for chat and feed media. They map type codes and MIME types, build JPEG
 * thumbnails, turn content URIs into file paths, copy streams into app directories, and read the
 * media_info table of the local database. Uploads run compressOrUpload, then checkRemoteExists
 * when a stored remote copy may exist, then compressOrUploadVideo, then uploadMediaFile, and end
 * in UploadCompleteHandler. The static list pendingUploads links these steps. addOrUpdateUpload
 * appends entries keyed by uploadUrl, and progress callbacks and notifyChatUpdated reach every
 * entry with a matching url. notifyUploadFinished, removePendingUpload and cancelUpload take
 * entries out again.
 */
package com.welvivia.aroundme.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.welvivia.aroundme.OtherClasses.DataTypes.DownloadUploadData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.callbacks.ChatListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Services.FileUploadService;
import com.welvivia.aroundme.Views.Medias.AroundCircularImageView;
import com.welvivia.aroundme.Views.Medias.MediaDownloadHelper.MediaType;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.FileProviderHelper;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.bitmap.BitmapUtils;
import com.welvivia.videocompressor.compression.VideoCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import pl.droidsonroids.gif.GifImageView;

// media type codes: 1 image, 2 audio, 3 video, 5 gif, 6 document, 11 sticker
public class MediaUtils {

    /**
     * Destination folders for saveUriToDirectory. OTHER_DIR falls through to the final else branch
     * there, which is the shared-others directory.
     */
    public enum MediaDirType {
        PUBLIC_CHAT_SEND_DIR,
        PUBLIC_FEED_SEND_DIR,
        PROFILE_DIR,
        PUBLIC_AUDIO_SEND,
        DOCUMENTS_DIR,
        OTHER_DIR
    }

    /**
     * URIs issued by this app's FileProvider authority start with this prefix. resolveLocalPath
     * strips it to reach a real path, and compressOrUploadVideo uses it to tell app-owned copies,
     * which may be deleted, from outside content.
     */
    public static String contentUriPrefix = "content://com.welvivia.aroundme.fileprovider/";
    /**
     * Only codes 3, 1, 2 and 5 have an icon; any other code, such as 6 or 11, gives null. A null
     * argument throws NullPointerException when it is unboxed in the first comparison.
     */
    public static Integer getMediaIcon(Integer mediaType){
        if(mediaType==3){
            return R.drawable.ic_video_fg;
        } else if(mediaType==1){
            return R.drawable.ic_photo_camera_fg;
        } else if(mediaType==2){
            return R.drawable.ic_audio_white_fg;
        } else if(mediaType==5){
            return R.drawable.ic_gif_white;
        } else {
            return null;
        }
    }

    /**
     * Decodes the whole bitmap at sample size 1 just to read its size. For example, a 1920 by 1080
     * image gives "1920x1080"; a failed decode gives null.
     */
    public static String getImageDimensions(Context context, String absoluteLocalPath){
        Bitmap fullSize = (Bitmap) decodeBitmapWithOptions(context, Uri.parse(absoluteLocalPath), null)[0];
        if(fullSize!=null){
            int width = fullSize.getWidth();
            int height = fullSize.getHeight();
            return width + "x" + height;
        } else{
            return null;
        }
    }

    public static String createThumbnail(Context context, String chosenUri, int mediaDir, int mediaType){
        String thumbnailSavedLocation = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap thumbnail = null;
        if(mediaType == 1) {
            try{
                // If loadScaledBitmap returns null, the compress call throws NullPointerException.
                // The empty catch absorbs that, so thumbnail stays null and the fallback below
                // runs.
                thumbnail = new BitmapUtils().loadScaledBitmap(context, Uri.parse(chosenUri), 0.1f);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e){}
            if(thumbnail == null){
                // The fallback decodes with a sample size from calculateSampleSize. For example, a
                // 4000 px wide image with defaultSampleSize 50 gives 4000 / 50 = 80, so about 50
                // px across. It then compresses at JPEG quality 10.
                Bitmap fullSize = (Bitmap) decodeBitmapWithOptions(context, Uri.parse(chosenUri), calculateSampleSize(context, chosenUri, defaultSampleSize))[0];
                fullSize.compress(Bitmap.CompressFormat.JPEG, 10, out);
            }
            thumbnailSavedLocation = MediaUtils.saveBytesToFile(context, out.toByteArray(), mediaDir, MessageFormatter.createMediaFileName(1)+".jpg");
        } else if(mediaType == 3){
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(context, Uri.parse(chosenUri));
                // getFrameAtTime takes microseconds, so this asks for the sync frame closest to 30
                // µs, which in practice is the first frame. The frame is scaled with
                // FeedListFragment.scaleBitmap and encoded at quality 30.
                FeedListFragment.scaleBitmap(mmr.getFrameAtTime(30, MediaMetadataRetriever.OPTION_CLOSEST_SYNC), 1000).compress(Bitmap.CompressFormat.JPEG, 30, out);
            } finally {
                // Release runs in finally, so the retriever's native resources are freed even when
                // setDataSource or frame extraction throws. An exception from release itself is
                // ignored.
                try { mmr.release(); } catch (Exception e) {}
            }
            thumbnailSavedLocation = MediaUtils.saveBytesToFile(context, out.toByteArray(), mediaDir, MessageFormatter.createMediaFileName(1)+".jpg");
        } else if(mediaType == 5){
            if(chosenUri.contains("https")){
                if(MessageFormatter.LinkHelper.isTenorUrl(chosenUri)){
                    return chosenUri;
                }
            }
            // A GifImageView is created only to turn the URI into a drawable. That drawable is
            // then painted onto a plain bitmap to get a still image.
            GifImageView gifImageView = new GifImageView(context);
            gifImageView.setImageURI(Uri.parse(chosenUri));
            Drawable drawable = gifImageView.getDrawable();
            Bitmap bitmap ;
            // A drawable without a known size reports a width or height of 0 or less, and
            // createBitmap throws for such values. A 1x1 bitmap keeps the method going.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            Bitmap scaled = FeedListFragment.scaleBitmap(bitmap, 500);
            // Quality 1 gives the smallest JPEG, so the gif preview is very low detail.
            scaled.compress(Bitmap.CompressFormat.JPEG, 1, out);
            thumbnailSavedLocation = MediaUtils.saveBytesToFile(context, out.toByteArray(), mediaDir, MessageFormatter.createMediaFileName(1)+".jpg");
        }
        return thumbnailSavedLocation;
    }

    /**
     * Integer division truncates, so 2,999,999 ns gives 2 ms.
     */
    public static long nanosToMillis(long nanoTime){
        return (long) nanoTime/1000000;
    }

    /**
     * Looked up once when the class loads. getMediaTypeFromMime compares against it with equals,
     * so only this exact MIME string counts as a gif.
     */
    public static String gifMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("gif");
    /**
     * The gif MIME type always gives 5, even when defaultMediaType is set. Otherwise a non-null
     * default wins, and only then are substrings checked. For example, ("video/mp4", null) gives
     * 3, ("image/png", 6) gives 6, and ("text/plain", null) gives -1. A null mimeType throws on
     * equals.
     */
    public static int getMediaTypeFromMime(String mimeType, Integer defaultMediaType){
        if(mimeType.equals(gifMimeType)){
            return 5;
        }

        if(defaultMediaType != null) {
            return defaultMediaType;
        } else if(mimeType.contains("image")){
            return 1;
        } else if(mimeType.contains("audio")){
            return 2;
        } else if(mimeType.contains("video")){
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Reads the row the cursor is already on. The query must expose a "rowid" column and the four
     * uri columns, or getColumnIndexOrThrow throws IllegalArgumentException. This is why both find
     * methods select "media_info.rowid as rowid" together with "*".
     */
    static MediaData cursorToMediaData(Cursor cursor){
        MediaData mediaData = new MediaData();
        mediaData.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("rowid"));
        mediaData.globalUri = cursor.getString(cursor.getColumnIndexOrThrow("media_global_uri"));
        mediaData.globalLiteUri = cursor.getString(cursor.getColumnIndexOrThrow("media_lite_global"));
        mediaData.localUri = cursor.getString(cursor.getColumnIndexOrThrow("media_local_uri"));
        mediaData.localLiteUri = cursor.getString(cursor.getColumnIndexOrThrow("media_lite_local"));
        return mediaData;
    }

    /**
     * Entries are matched only by uploadUrl, and one url can appear several times:
     * addOrUpdateUpload always appends and queueUpload can register listeners early. Every lookup
     * therefore scans the whole list, and removal loops run backwards so indices stay valid.
     */
    static final ArrayList<DownloadUploadData> pendingUploads = new ArrayList<>();
    /**
     * Measures content by reading it all in 4 KB chunks, so cost grows with size. A null stream
     * throws inside the try, and that is swallowed by the empty catch, as are read errors. In
     * those cases the method returns the bytes counted so far, which is 0 if nothing was read.
     * Only close can throw out of the method.
     */
    public static long getStreamSize(Context context, Uri uri) throws IOException {
        long fileSize = 0;
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("Couldn't obtain input stream.");
            }
            byte[] buffer = new byte[4096];
            int n ;
            while ((n = input.read(buffer)) != -1) {
                fileSize += n;
            }
        } catch (Exception e){
        } finally {
            if (input != null){
                input.close();
                input.close();
            }
        }
        return fileSize;
    }

    /**
     * Target width in pixels that createThumbnail passes to calculateSampleSize for its fallback
     * decode.
     */
    public static int defaultSampleSize = 50;
    /**
     * Decodes only the bounds (inJustDecodeBounds) of the file that getRealPath resolves, and
     * looks only at width. For example, a width of 1200 with expectedSize 50 gives 1200 / 50 = 24;
     * a width at or below expectedSize gives 1. If the bounds cannot be read, outWidth stays 0 or
     * less, so the result is 1.
     */
    public static int calculateSampleSize(Context context, String chosenUri, int expectedSize){
        int sampleSize = 1;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getRealPath(context, Uri.parse(chosenUri)), bounds);

        if(bounds.outWidth>expectedSize){
            sampleSize = bounds.outWidth/expectedSize;
        }
        return sampleSize;
    }

    /**
     * Gives 100 times getBytesTransferred() over getTotalByteCount() as a double. For example, 250 and 1000 give 25.0. The 100.0
     * literal keeps the division in floating point.
     */
    static double uploadPercent(@SuppressWarnings("TypeMayBeWeakened") UploadTask.TaskSnapshot snapshot){
        //calculating progress percentage
        return (100.0 * snapshot.getBytesTransferred() / snapshot.getTotalByteCount());
    }

    /**
     * First, a content: URI's MIME type from the ContentResolver is mapped to an extension. If
     * that gives nothing (another scheme or an unknown type), the URI is queried for the
     * MediaStore MIME_TYPE column and that value is mapped.
     */
    public static String getMimeExtension(Context context, Uri uri){
        String extension = null;
        if (uri.getScheme() != null && uri.getScheme().startsWith(android.content.ContentResolver.SCHEME_CONTENT)) {
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } if (extension == null || extension.length() < 1) {
            // if extension is still empty, read from database
            String column_http = MediaStore.MediaColumns.MIME_TYPE;
            String[] filePathColumn_http = {column_http};
            // loadInBackground runs the query at once on the calling thread; it does not use the
            // Loader framework here.
            CursorLoader cursorLoader = new CursorLoader(context, uri, filePathColumn_http, null, null, null);
            Cursor curcalc = cursorLoader.loadInBackground();
            try {
                int column_index_http = curcalc.getColumnIndexOrThrow(column_http);
                // Only the first row's MIME value is used.
                curcalc.moveToFirst();
                extension = curcalc.getString(column_index_http);
                if (extension != null) {
                    extension = getExtensionFromMime(extension);
                }
            } finally {
                curcalc.close();
            }
        } return extension;
    }

    /**
     * Turns a FileProvider URI back into an absolute path. It strips contentUriPrefix, decodes
     * only %20 into spaces, and swaps the leading path name for the matching directory. For
     * example, contentUriPrefix + "internal_cache/x%20y.jpg" becomes getCacheDir() + "/x y.jpg".
     * Unmatched names return localPath unchanged. The input must be at least as long as the
     * prefix, or substring throws.
     */
    public static String resolveLocalPath(Context context, String localPath){
        String truncated = localPath.substring(contentUriPrefix.length()).replace("%20", " ");
        if(truncated.startsWith("external_cache")){
            return context.getExternalCacheDir().getPath() + truncated.substring("external_cache".length());
        } else if(truncated.startsWith("external_path")){
            return Environment.getExternalStorageDirectory().getPath() + truncated.substring("external_path".length());
        } else if(truncated.startsWith("external_files")){
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + truncated.substring("external_files".length());
        } else if(truncated.startsWith("internal_cache")){
            return context.getCacheDir().getPath() + truncated.substring("internal_cache".length());
        } else if(truncated.startsWith("internal_files")){
            return context.getFilesDir().getPath() + truncated.substring("internal_files".length());
        } else {
            return localPath;
        }
    }

    /**
     * App-owned URIs are resolved by path rules without a query. Other URIs are queried for the
     * MediaStore DATA column, and the first row's value is returned, which can be null.
     */
    public static String getFilePath(Context context, Uri uri){
        if(uri.toString().startsWith(contentUriPrefix)){
            return resolveLocalPath(context, uri.toString());
        } else {
            String column = MediaStore.MediaColumns.DATA;
            String[] filePathColumn = {column};
            CursorLoader cursorLoader = new CursorLoader(context, uri, filePathColumn, null, null, null);
            Cursor curcalc = cursorLoader.loadInBackground();
            int column_index_http = curcalc.getColumnIndexOrThrow(column);
            curcalc.moveToFirst();
            String extension = curcalc.getString(column_index_http);
            curcalc.close();
            return extension;
        }
    }

    /**
     * uploadMediaFile uses this for every image, so image uploads are always JPEG bytes at quality
     * 100, whatever the source format or the extension in the remote name.
     */
    static ByteArrayOutputStream compressToJpegStream(Context context, Uri uri){
        // get short-size
        Bitmap scaledBitmap = new BitmapUtils().loadScaledBitmap(context, uri, 1.0f);
        // compress to jpeg
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out;
    }

    /**
     * Cuts the largest centred square. For example, 1000x600 gives x offset 500 - 300 = 200 and a
     * 600x600 result; a tall image is cut the same way on the y axis.
     */
    public static Bitmap centerSquareCrop(Bitmap original) {
        Bitmap result = null;
        if(original.getWidth() >= original.getHeight()) {
            result = Bitmap.createBitmap(original, original.getWidth() / 2 - original.getHeight() / 2, 0, original.getHeight(), original.getHeight());
        } else {
            result = Bitmap.createBitmap(original, 0, original.getHeight() / 2 - original.getWidth() / 2, original.getWidth(), original.getWidth());
        }
        return result;
    }

    /**
     * Sets read, plus write when isWrite, on the intent. It also grants the same rights directly
     * to every package with an activity that resolves it. Intent flags cover only the data and
     * clip data, while a URI passed as an extra, as startCameraCapture does with EXTRA_OUTPUT,
     * needs the explicit grant.
     */
    public static void grantUriPermissions(Context context, Intent intent, Uri fileUri, boolean isWrite){
        int perm = (isWrite) ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
        intent.addFlags(perm);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, fileUri, perm);
        }
    }

    /**
     * Non-content paths must exist on disk and are wrapped in a FileProvider URI so another app
     * can read them; content URIs are used as given. If getUriForFile throws, for example for a
     * file outside the provider's paths, photoURI stays null. The method then returns silently at
     * the null check.
     */
    public static void openFile(Context context, String localPathString){
        Uri fileUri = Uri.parse(localPathString);
        File file;
        if(fileUri.getScheme() == null || !fileUri.getScheme().equals("content")){
            file = new File(fileUri.toString());
            if(!file.exists()){
                Toast.makeText(context, "The file does not exists", Toast.LENGTH_SHORT).show();
                return;
            } else{
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(localPathString));
                Uri photoURI = null;
                try {
                    photoURI = FileProvider.getUriForFile(context, "com.welvivia.aroundme.fileprovider", file);
                } catch (Exception e){}
                fileUri = photoURI;
            }
        }
        if(fileUri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(fileUri);
        // setFlags replaces any flags with the read grant, so the viewer can open the provider URI
        // without storage permission.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Checking resolveActivity first avoids ActivityNotFoundException from startActivity; the
        // toast covers the case where no app can view the file.
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
        else
            Toast.makeText(context, "No applications found on your device to open this file", Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes every entry for fileUrl, not just the first one.
     */
    public static void removePendingUpload(String fileUrl){
        for(int i=pendingUploads.size()-1;i>=0;i--){
            if(pendingUploads.get(i).uploadUrl.equals(fileUrl)){
                pendingUploads.remove(i);
            }
        }
    }

    public static boolean deleteFileDelayed(Context context, String path){
        if(path==null || path.equals("null")) return false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                File file = new File(Uri.parse(path).getPath());
                // Deletes in three steps, each only if the file still exists: the plain path, then
                // the canonical path with symlinks resolved, then context.deleteFile by name. The
                // last step only matches a file of that name in the app's private files directory.
                file.delete();
                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (file.exists()) {
                        context.deleteFile(file.getName());
                    }
                }
            }
        }, 100);
        return true;
    }

    /**
     * Returns a row only when exactly one media_info row has this local uri. Zero or several
     * matches give null, unlike findMediaByAnyUri, which takes the first of any number.
     */
    public static MediaData findMediaByLocalUri(Context context, String localUri){
        final SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        Cursor mediaCursor = db.query("media_info", new String[]{"media_info.rowid as rowid", "*"},
                "media_local_uri =?",
                new String[]{localUri},
                null, null, null, null);

        try {
            if(mediaCursor.getCount()==1){
                mediaCursor.moveToNext();
                return cursorToMediaData(mediaCursor);
            } else{
                return null;
            }
        } finally {
            mediaCursor.close();
        }
    }

    public static String saveBytesToFile(Context context, byte[] bytes, int mediaDir, String filename){
        File fullDir = new File((mediaDir==0) ? AppStorage.chatCacheDir(context) : AppStorage.postCacheDir(context));
        // map picture data to file
        try
        {
            FileOutputStream fos = new FileOutputStream(new File(fullDir.getAbsolutePath(), filename));
            try {
                fos.write(bytes);
            } finally {
                fos.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Uri.fromFile(new File(fullDir, filename)).toString();
    }

    /**
     * Opens a chooser over ACTION_OPEN_DOCUMENT for type, with optional EXTRA_MIME_TYPES. When
     * clearPhoto1 is set, a custom CLEAR_PROFILE_PHOTO intent with extra type 2 is added as an
     * extra chooser option. A second ActivityNotFoundException in the catch is swallowed, so
     * missing pickers never throw out of here.
     */
    public static void openFilePicker(Activity activity, String type, String[] mimeTypes, int requestCode, boolean clearPhoto1) {
        Intent intent = new Intent();
        intent.setType(type);
        if(mimeTypes!=null){
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        Intent finalIntent = null;
        final int IMAGE_ID = 2;

        finalIntent = Intent.createChooser(intent, "Choose Audio");
        List<Intent> extraIntents = new LinkedList<>();
        //adding intent to delete the existing display picture
        if (clearPhoto1){
            Intent clearIntent = new Intent("com.welvivia.aroundme.action.CLEAR_PROFILE_PHOTO");
            clearIntent.putExtra("type", IMAGE_ID);
            extraIntents.add(clearIntent);
        }

        if(!extraIntents.isEmpty()){
            finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
        }
        try {
            activity.startActivityForResult(finalIntent, requestCode);
        } catch (ActivityNotFoundException e){
            intent.setAction(Intent.ACTION_GET_CONTENT);
            try {
                activity.startActivityForResult(finalIntent, requestCode);
            } catch (ActivityNotFoundException e2){}
        }
    }

    /**
     * Calls onChatUpdated on the fileListener of every entry whose uploadUrl equals downloadUrl,
     * and leaves the entries in the list. compressOrUpload calls it with the local uri as the key,
     * and UploadFileCallback calls it with the uploading entry's url.
     */
    static void notifyChatUpdated(String downloadUrl, String globalRemoteUri, String localRemoteUri, String uploadUrl, String optionalPath){
        for(int i=pendingUploads.size()-1;i>=0;i--){
            if(pendingUploads.get(i).uploadUrl.equals(downloadUrl)){
                pendingUploads.get(i).fileListener.onChatUpdated(globalRemoteUri, localRemoteUri, uploadUrl, optionalPath);
            }
        }
    }

    /**
     * Calls each matching entry's uploadListener, when one is set, then removes all entries for
     * that url. A registration is therefore told at most once.
     */
    public static void notifyUploadFinished(String uploadUrl, Object class1){
        for(int i=pendingUploads.size()-1;i>=0;i--){
            if(pendingUploads.get(i).uploadUrl.equals(uploadUrl)){
                if(pendingUploads.get(i).uploadListener!=null){
                    pendingUploads.get(i).uploadListener.onObjectAdded(class1);
                }
            }
        }
        removePendingUpload(uploadUrl);
    }

    /**
     * Avoids a second upload when media_info already holds remote uris for localUri. A stored
     * global uri that is null, starts with "null" or passes isTenorUrl, a missing row, or a null
     * localUri all lead straight to compressOrUploadVideo. Otherwise checkRemoteExists decides: if
     * both remote objects still exist, the stored uris are reported and nothing is uploaded.
     * fragTag is passed on as the uploadId.
     */
    public static void compressOrUpload(final Context context,
                                         final String chosenUri,
                                         final MediaType mediaDir,
                                         final int mediaType,
                                         final String localUri,
                                         final StorageReference storageRef,
                                         final String fragTag,
                                         final ChatListener chatListener,
                                        final VideoCompressor.VideoCompressionListener compressionListener){
        // Every upload branch starts by calling onObjectAdded(null) on this listener, so the
        // compress-or-upload call sits in one place.
        final ObjectListener uploadListener = new ObjectListener() {
            @Override
            public void onObjectRemoved(Object class1) {
                ObjectActions.applyObject(this, class1);
            }
            @Override
            public void onObjectAdded(Object class1) {
                compressOrUploadVideo(context, chosenUri, mediaDir, mediaType, localUri, storageRef, fragTag, chatListener, compressionListener);
            }
        };
        if(localUri == null){
            // if local is null, just upload the file without modifying
            uploadListener.onObjectAdded(null);
        } else {
            // check first if file exists in media data
            final MediaData mediaData = findMediaByLocalUri(context, localUri);
            if(mediaData != null){
                if(mediaData.globalUri != null && !mediaData.globalUri.startsWith("null") && !MessageFormatter.LinkHelper.isTenorUrl(mediaData.globalUri)){
                    // check if remote file exists
                    checkRemoteExists(mediaData.globalUri, mediaData.globalLiteUri, new ObjectListener() {
                        @Override
                        public void onObjectRemoved(Object class1) {
                            uploadListener.onObjectAdded(null);
                        }
                        @Override
                        public void onObjectAdded(Object class1) {
                            // The pending entries keyed by localUri and the caller's chatListener
                            // both receive the stored remote uris. chatListener must not be null
                            // on this path.
                            notifyChatUpdated(localUri, mediaData.globalUri, mediaData.globalLiteUri, localUri, chosenUri);
                            chatListener.onChatUpdated(mediaData.globalUri, mediaData.globalLiteUri, localUri, chosenUri);
                        }
                    });
                } else {
                    // no remote file exists
                    uploadListener.onObjectAdded(null);
                }
            } else {
                // no media exists
                uploadListener.onObjectAdded(null);
            }
        }
    }

    /**
     * Always appends uploadData. Returns true only when an entry with the same uploadUrl already
     * existed. For the first such match that has a task, the new fileListener at once gets that
     * task's current percent via onUnreadCount, so a view that joins late shows progress. For
     * example, 300 of 1200 bytes sent gives 25.
     */
    public static boolean addOrUpdateUpload(DownloadUploadData uploadData) {
        for(int i=0; i< pendingUploads.size(); i++){
            if(pendingUploads.get(i).uploadUrl.equals(uploadData.uploadUrl)){
                if(pendingUploads.get(i).task!=null) {
                    if(pendingUploads.get(i).task!=null){
                        double progressPercent = uploadPercent(pendingUploads.get(i).task.getSnapshot());
                        uploadData.fileListener.onUnreadCount((int) progressPercent);
                    }
                }
                pendingUploads.add(uploadData);
                return true;
            }
        }
        pendingUploads.add(uploadData);
        return false;
    }

    /**
     * Only video (3) is compressed first. Every other type goes straight to uploadMediaFile with
     * localUri as the source. The compressed file is written to the sent-media folder from
     * getUploadDir as VID_ plus a yyyyMMdd_HHmmss time stamp and ".mp4".
     */
    public static void compressOrUploadVideo(final Context context,
                                              final String chosenUri,
                                              final MediaType mediaDir,
                                              final int mediaType,
                                              final String localUri,
                                              final StorageReference storageRef,
                                              final String uploadId,
                                              final ChatListener chatListener,
                                              final VideoCompressor.VideoCompressionListener compressionListener){

        if(mediaType == 3){
            File dir = new File(MediaUtils.getUploadDir(context, mediaDir, true, mediaType));
            // file to save the compressed data to
            File final_file = new File(dir, "VID_"+
                    new SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.ENGLISH).format(new Date()) + ".mp4");
            // The target width is always the shorter screen side. In landscape widthPixels is the
            // long side, so heightPixels is used instead; a 1080x2340 phone gives 1080 in both
            // orientations.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            int deviceWidth = displaymetrics.widthPixels;
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                deviceWidth = displaymetrics.heightPixels;
            }
            VideoCompressor.compress(getFilePath(context, Uri.parse(localUri)), final_file.getPath(), deviceWidth,
                    (mediaDir== MediaType.MEDIA_FEED),
                    new VideoCompressor.VideoCompressionListener() {
                        @Override
                        public void onProgress(float progress) {
                            if(compressionListener!=null){
                                compressionListener.onProgress(progress);
                            }
                        }

                        @Override
                        public void onComplete() {
                            // If FileUploadService no longer holds data for this localUri and
                            // uploadId, the upload counts as cancelled. The compressed file is
                            // deleted, and so is the original when it is an app-owned copy under
                            // contentUriPrefix. Then onCancelled is reported.
                            DownloadUploadData existingUploadData = FileUploadService.getUploadData(localUri, uploadId);
                            if(existingUploadData==null){
                                // delete the compressed file
                                if(localUri.startsWith(contentUriPrefix)){
                                    deleteFileDelayed(context, getFilePath(context, Uri.parse(localUri)));
                                }
                                deleteFileDelayed(context, MediaUtils.getFilePath(context, FileProviderHelper.getUriForFile(context, final_file)));
                                onCancelled();
                                return;
                            }
                            // If reading fails, originalSize stays 0, so originalSize <
                            // compressedSize holds and the original is uploaded.
                            long originalSize = 0;
                            long compressedSize = 0;
                            try {
                                originalSize = getStreamSize(context, Uri.parse(localUri)) ;
                                compressedSize = final_file.length() ;
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            String uploadSourceFileUri ;
                            // Keeps the smaller file. For example, an 8 MB original and a 10 MB
                            // result delete the result and upload the original. Otherwise,
                            // including equal sizes, the compressed file is uploaded, an app-owned
                            // original is deleted, and onNameChanged moves the listener from
                            // localUri to the compressed URI.
                            if(originalSize<compressedSize){
                                // compressed file is larger than original file
                                // delete the compressed file
                                deleteFileDelayed(context, final_file.getPath());
                                uploadSourceFileUri = localUri;
                            } else {
                                // compressed file is smaller than original file
                                // delete original file if its copy in our system
                                if(localUri.startsWith(contentUriPrefix)){
                                    deleteFileDelayed(context, getFilePath(context, Uri.parse(localUri)));
                                }
                                // shift listener to point to this compressed video
                                Uri compressedUri = FileProviderHelper.getUriForFile(context, final_file);
                                if(chatListener!=null) chatListener.onNameChanged(localUri, compressedUri.toString());
                                uploadSourceFileUri = compressedUri.toString();
                            }
                            // The upload starts before the caller's onComplete fires, so upload
                            // progress can arrive before the compression-complete callback.
                            uploadMediaFile(context, mediaDir, chosenUri, mediaType, uploadSourceFileUri, storageRef, uploadId, chatListener);
                            if(compressionListener!=null){
                                compressionListener.onComplete();
                            }
                        }

                        @Override
                        public void onCancelled() {
                            if(compressionListener!=null){
                                compressionListener.onCancelled();
                            }
                        }

                        @Override
                        public void onStart() {
                            if(compressionListener!=null){
                                compressionListener.onStart();
                            }
                         }
                    });
        } else {
            uploadMediaFile(context, mediaDir, chosenUri, mediaType, localUri, storageRef, uploadId, chatListener);
        }
    }

    /**
     * Registers listeners for a url that may have no task yet, so later progress,
     * notifyChatUpdated and notifyUploadFinished calls for that url reach them. optionalLocalUri
     * becomes the uploadId only when it is not null.
     */
    public static void queueUpload(String uploadUrl, String optionalLocalUri, ChatListener fileListener, ObjectListener uploadListener){
        DownloadUploadData uploadData = new DownloadUploadData();
        uploadData.fileListener = fileListener;
        uploadData.uploadListener = uploadListener;
        uploadData.uploadUrl = uploadUrl;

        if(optionalLocalUri!=null){
            uploadData.uploadId = optionalLocalUri;
        }
        addOrUpdateUpload(uploadData);
    }

    /**
     * Type 0 reports the literal string "null" for all four uris and returns. An https source
     * equal to chosenUri is already remote and is reported as its own uris. Otherwise the file
     * gets a remote name by type and is uploaded, added to pendingUploads and reported to
     * onChatSelected with its size. The getDownloadUrl result then goes to UploadCompleteHandler.
     */
    public static void uploadMediaFile(final Context context,
                                       final MediaType mediaDir,
                                       final String chosenUri,
                                       final int mediaType,
                                       final String sourceUrl,
                                       final StorageReference storageRef,
                                       final String fragTag,
                                       final ChatListener chatListener){
        if(mediaType == 0){
            if(chatListener!=null) {
                chatListener.onChatUpdated("null", "null", "null", "null");
            }
            return;
        }
        if(MessageFormatter.LinkHelper.isHttpsUrl(sourceUrl) && (chosenUri.equals(sourceUrl))){
            chatListener.onChatUpdated(sourceUrl, sourceUrl, sourceUrl, sourceUrl);
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream() ;
        Long fileSize = null;
        // The extension comes from the url first, then from a MIME lookup whose errors are
        // ignored. If both fail, types 3, 5 and 2 get the text "null" as their extension through
        // string concatenation.
        String extension = getExtensionFromUrl(sourceUrl);
        if (extension == null || extension.length() < 1) {
            try {
                extension = MediaUtils.getMimeExtension(context, Uri.parse(sourceUrl));
            } catch (Exception e){};
        }

        final UploadTask uploadTask ;
        String final_file_name ;
        if(mediaType == 1){
            if (extension == null || extension.length() < 1) {
                extension = "jpg";
            }
            final_file_name = MessageFormatter.createMediaFileName(1) + "." + extension ;
        }  else if(mediaType == 11){
            // Type 11 always uses ".webp" with a random lowercase base name, ignoring the
            // looked-up extension.
            final_file_name = MessageFormatter.randomLowerString() + ".webp";
        } else if(mediaType == 3){
            final_file_name = MessageFormatter.createMediaFileName(mediaType) + "." + extension ;
        } else if(mediaType == 5){
            final_file_name = MessageFormatter.createMediaFileName(5) + "." + extension ;
        } else if(mediaType == 2){
            final_file_name = MessageFormatter.createMediaFileName(2) + "." + extension ;
        } else if(mediaType == 6){
            // Documents (6) keep the source's display name, so the remote object carries the
            // user-visible file name.
            final_file_name = MediaUtils.getDisplayName(context, Uri.parse(sourceUrl));
        } else {
            // Unknown types return after a toast. No listener is called and nothing is added to
            // pendingUploads.
            Toast.makeText(context, "Un-identified media type found.", Toast.LENGTH_SHORT).show();
            return;
        }
        final StorageReference riversRef = storageRef.child(final_file_name);
        final DownloadUploadData finalUploadData = new DownloadUploadData();
        finalUploadData.fileListener = chatListener;
        finalUploadData.uploadUrl = sourceUrl;
        // Images are re-encoded in memory, and fileSize is the encoded byte count. Other types
        // upload the source file as it is, and their size is measured below by reading the whole
        // stream.
        if(mediaType == 1){
            String sourceFile = getRealPath(context, Uri.parse(sourceUrl));
            out = compressToJpegStream(context, Uri.parse(sourceUrl));
            uploadTask = riversRef.putBytes(out.toByteArray());
            fileSize = Long.valueOf(out.size()) ;
        }  else {
            uploadTask = riversRef.putFile(Uri.parse(sourceUrl));
        }

        // fileSize can stay null only if getStreamSize throws from close. onChatSelected then
        // receives a null Long.
        if(fileSize==null){
            try {
                fileSize = getStreamSize(context, Uri.parse(sourceUrl)) ;
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        finalUploadData.task = uploadTask;
        if(fragTag!=null){
            finalUploadData.uploadId = fragTag;
        }
        // The entry is added before the listeners are attached. Its uploadUrl is sourceUrl, so the
        // progress loop below also updates entries that queueUpload added earlier for the same
        // source.
        addOrUpdateUpload(finalUploadData);
        chatListener.onChatSelected(fileSize);

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // For example, 512 of 2048 bytes gives 25.0. The int value goes to each matching
                // fileListener and is also stored in the entry's progress field.
                double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                for(int i=pendingUploads.size()-1;i>=0;i--){
                    if(pendingUploads.get(i).uploadUrl.equals(finalUploadData.uploadUrl)){
                        pendingUploads.get(i).fileListener.onUnreadCount((int) progress);
                        pendingUploads.get(i).progress = (int) progress;
                    }
                }
            }
        });

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failure only shows a toast. The entry stays in pendingUploads, and the failed
                // task also passes through the continuation below.
                Toast.makeText(context, "Failed to upload File", Toast.LENGTH_LONG).show() ;
            }
        });

        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing passes the failure on, so getDownloadUrl is asked for only after a
                // successful upload. The completion handler then sees an unsuccessful task.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return riversRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new UploadCompleteHandler(mediaType, chosenUri, context, storageRef, finalUploadData, sourceUrl, chatListener));
    }


    /**
     * Asks the service to drop its entry and clears our own matching entries, calling cancel() on any
     * task first. Returns true if a local entry was removed or the service still reports data for
     * the url.
     */
    public static boolean cancelUpload(Context context, String sourceUrl, String uploadId){
        boolean cancelledFinal = false;

        // tell service to remove its entry
        Intent intent = new Intent(context, FileUploadService.class);
        intent.putExtra("fileUri", sourceUrl);
        intent.putExtra("uploadType", FileUploadService.UploadType.REMOVE_DOWNLOAD);
        intent.putExtra("uploadId", uploadId);
        // startService only queues the REMOVE_DOWNLOAD request, and the service handles it later.
        // So the getUploadData check at the end may still find the service's entry.
        context.startService(intent);

        // remove our entry
        for(int i=pendingUploads.size()-1;i>=0;i--){
            if(pendingUploads.get(i).uploadUrl.equals(sourceUrl)){
                if(pendingUploads.get(i).task!=null){
                    pendingUploads.get(i).task.cancel();
                }
                pendingUploads.remove(i);
                cancelledFinal = true;
            }
        }
        cancelledFinal = cancelledFinal || FileUploadService.getUploadData(sourceUrl, uploadId)!=null ;
        return cancelledFinal;
    }


    /**
     * Returns the FileProvider URI string of the empty target file, so the caller can read the
     * photo once the result arrives. Returns null when no app handles ACTION_IMAGE_CAPTURE or the
     * file could not be created. Write access is granted because the camera app writes into the
     * URI.
     */
    public static String startCameraCapture(Context context, Activity activity, int requestCode){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent stillImageIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(context);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.welvivia.aroundme.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,  photoURI);
                grantUriPermissions(context, takePictureIntent, photoURI, true);
                activity.startActivityForResult(takePictureIntent, requestCode);
                return photoURI.toString();
            }
        }
        return null;
    }

    /**
     * The lite uri is checked only after the main request completes. With a real lite uri,
     * onObjectAdded requires isSuccessful() to be true for both tasks. Otherwise only the main task decides.
     */
    public static void checkRemoteExists(String remoteLocation, String remoteLocationLite, ObjectListener listener){
        // getMetadata is the existence test. Any failure, whether a missing object, a network
        // error or a permission error, counts as absent and ends in onObjectRemoved.
        FirebaseStorage.getInstance()
                .getReferenceFromUrl(remoteLocation)
                .getMetadata()
                .addOnCompleteListener(task -> {
                    if(remoteLocationLite!=null && !remoteLocationLite.startsWith("null")){
                        // check for both main uri and lite uri
                        FirebaseStorage.getInstance()
                                .getReferenceFromUrl(remoteLocationLite)
                                .getMetadata()
                                .addOnCompleteListener(taskLite -> {
                                    if(task.isSuccessful() && taskLite.isSuccessful()){
                                        listener.onObjectAdded(null);
                                    } else {
                                        listener.onObjectRemoved(null);
                                    }
                                });
                    } else {
                        if (!task.isSuccessful()) {
                            // doesn't exists
                            listener.onObjectRemoved(null);
                        } else {
                            // exists
                            listener.onObjectAdded(null);
                        }
                    }
                });
    }

    /**
     * remoteUri wins whenever it is not null; localUri is used only in its absence, and both null
     * give null. Any number of matches above zero returns the first row.
     */
    public static MediaData findMediaByAnyUri(Context context, String remoteUri, String localUri){
        String whereColumnName = null;
        String[] whereArg = null;
        if(remoteUri!=null){
            whereColumnName = "media_global_uri";
            whereArg = new String[]{remoteUri};
        } else if(localUri!=null){
            whereColumnName = "media_local_uri";
            whereArg = new String[]{localUri};
        } else{
            return null;
        }
        final SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        Cursor mediaCursor = db.query("media_info", new String[]{"media_info.rowid as rowid", "*"},
                whereColumnName +" =?",
                whereArg,
                null, null, null, null);

        try {
            if(mediaCursor.getCount()>=1){
                mediaCursor.moveToNext();
                return cursorToMediaData(mediaCursor);
            } else{
                return null;
            }
        } finally {
            mediaCursor.close();
        }
    }

   /**
    * isPlaying throws IllegalStateException when the player is in an invalid state, such as after
    * release. That case is reported as not playing.
    */
   public static boolean isPlaying(MediaPlayer mediaPlayer){
        try{
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e2){
            return false;
        }
    }

    /**
     * Counts feed_data and chat_data rows that point at rowId, against a threshold of 1, or 0 when
     * includeMsgId is set. The media is in use when the feed count, the chat count or their sum is
     * above the threshold. With threshold 1, one feed row and one chat row give 2 > 1 and so true,
     * while a single reference gives false. With threshold 0, any reference gives true.
     */
    static boolean isMediaInUse(Context context, long rowId, boolean includeMsgId){
        // media row 1 always counts as in use
        if(rowId == 1){
            return true;
        }
        int consistentMediaAmount = 1;
        if(includeMsgId){
            consistentMediaAmount --;
        }

        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        Cursor postCursor = db.query("feed_data", null, "feed_media_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
        if(postCursor.getCount() > consistentMediaAmount){
            postCursor.close();
            return true;
        } else {
            Cursor chatCursor = db.query("chat_data", null, "chat_media_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
            if(chatCursor.getCount() > consistentMediaAmount){
                postCursor.close();
                chatCursor.close();
                return true;
            } else if(postCursor.getCount() + chatCursor.getCount() > consistentMediaAmount){
                postCursor.close();
                chatCursor.close();
                return true;
            } else {
                postCursor.close();
                chatCursor.close();
                return false;
            }
        }
    }

    /**
     * Copies in 8 KB chunks and returns the byte count, e.g. 20,000 bytes take three reads of
     * 8192, 8192 and 3616. Both streams are closed here only when the copy finishes normally; if
     * read or write throws, they stay open for the caller to close.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int bufferSize = 1024*8;
        long count=0;
        int n=0;
        byte[] buffer = new byte[bufferSize];
        while (-1 != (n=inputStream.read(buffer))) {
            outputStream.write(buffer, 0, n);
            count+=n;
        }
        inputStream.close();
        outputStream.close();
        return count;
    }

    /**
     * file: URIs are read straight from disk; other schemes go through the ContentResolver. The
     * callback runs before the method returns: onStringSelected with the destination path on
     * success, and onStringChanged with the error text on any exception. An exception thrown from
     * onStringSelected is caught too, so onStringChanged then also runs and null is returned.
     */
    public static String copyUriToFile(Context context, Uri sourceFileUri, File destFile, ExtendedStringListener savedCallback){
        InputStream inputStream = null ;
        OutputStream outputStream = null ;
        try {
            if ("file".equals(sourceFileUri.getScheme() )) {
                inputStream = new FileInputStream(sourceFileUri.getPath());
            } else {
                inputStream = context.getContentResolver().openInputStream(sourceFileUri);
            }
            outputStream = new FileOutputStream(destFile);
            long writtenSize = copyStream(inputStream, outputStream);
            savedCallback.onStringSelected(destFile.getAbsolutePath());
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            savedCallback.onStringChanged(e.getMessage() + " " + e.toString());
            return null;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (IOException ignored) {}
            try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * createTempFile inserts a random part between prefix and suffix, so names do not clash within
     * the same second. If getExternalFilesDir returns null, createTempFile falls back to the
     * system temp directory.
     */
    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    /**
     * The file goes in the internal cache as filename plus the extension mapped from mimeType. An
     * IOException is only printed, and a file URI for the destination is still returned.
     */
    public static Uri saveStreamToCache(Context context, InputStream inputStream, long size, String mimeType, String filename, Long orientationSave){
        File destcacheFile = null;
        try {
            destcacheFile = new File(context.getCacheDir(), filename + "." + MediaUtils.getExtensionFromMime(mimeType));
            //this copies the data from your inputstream to your cache file
            MediaUtils.copyStream(inputStream, new FileOutputStream(destcacheFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(destcacheFile);
    }

    /**
     * URLDecoder also turns '+' into a space, so a name containing '+' changes. The catch returns
     * path unchanged, but UTF-8 is always supported, so in practice that branch does not run.
     */
    public static String urlDecode(String path){
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * MEDIA_CHAT selects the chat folders. Any other MediaType selects the post folders, so feed
     * media goes there. includeSentDir picks the sent-media subfolder.
     */
    public static String getUploadDir(Context context, MediaType mediaDir, boolean includeSentDir, int mediaType){
        if(mediaDir == MediaType.MEDIA_CHAT){
            return (includeSentDir) ? AppStorage.sentChatMediaDir(context) : AppStorage.chatMediaDir(context);
        } else {
            return (includeSentDir) ? AppStorage.sentPostDataDir(context) : AppStorage.postDataDir(context);
        }
    }

    /**
     * A BitmapDrawable returns its own backing bitmap, ignoring width and height. Vector drawables
     * are painted at width by height, and any other type throws IllegalArgumentException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height){
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        if(drawable instanceof VectorDrawableCompat){
            return vectorCompatToBitmap((VectorDrawableCompat) drawable, width, height);
        } else if(drawable instanceof VectorDrawable){
            return vectorToBitmap((VectorDrawable) drawable, width, height);
        } else {
            throw new IllegalArgumentException("Unsupported drawable type");
        }
    }

    /**
     * Stretches the vector to fill a new width by height ARGB bitmap. Both sizes must be positive,
     * or createBitmap throws.
     */
    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    private static Bitmap vectorCompatToBitmap(VectorDrawableCompat vectorDrawable, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns a two-slot array: [0] the Bitmap or null, [1] the Options used, so callers can read
     * outWidth and outHeight. content and file URIs are read through the ContentResolver; any
     * other string is used as a raw path. A null inSampleSize means full resolution. If the stream
     * can't be opened, decodeStream gets null and returns null.
     */
    public static Object[] decodeBitmapWithOptions(Context context, Uri uri, Integer inSampleSize){
        Object outputStream[] = new Object[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = (inSampleSize==null) ? 1 : inSampleSize ;
        Bitmap image;
        if("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            image = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e) {}
            }
        } else {
            File file = new File(uri.toString());
            image = BitmapFactory.decodeFile(file.getPath(), options);
        }
        outputStream[0] = image;
        outputStream[1] = options;
        return outputStream;
    }

    public static String getExtensionFromMime(String contentType){
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
    }

    /**
     * Splits at the last dot: "a.tar.gz" gives ["a.tar", "gz"], and a name without a dot gives
     * [name, ""].
     */
    public static String[] splitFileName(String fileName) {
        int dotIdx = fileName.lastIndexOf('.');
        String part = dotIdx == -1 ? fileName : fileName.substring(0, dotIdx);
        String ext = dotIdx == -1 ? "" : fileName.substring(dotIdx + 1);
        return new String[] { part, ext };
    }


    /**
     * getFileExtensionFromUrl returns an empty string when it finds no extension, which is why
     * callers check length < 1 as well as null.
     */
    public static String getExtension(Uri uri){
        return MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    }

    public static String getExtensionFromUrl(String url){
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }

    public static String getDisplayName(Context context, Uri uri){
        String displayName = null;
        if(uri.getScheme()!=null && uri.getScheme().equals("content")){
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
            }
            if (cursor != null) cursor.close();
        }
        if(displayName == null){
            String[] arr = uri.toString().split(Pattern.quote(File.separator));
            displayName = arr[arr.length-1];
        }
        return displayName;
    }

    /**
     * Adds a counter before the extension until no file of that name exists. For example, with
     * photo.jpg and photo(1).jpg present, "photo.jpg" gives "photo(2).jpg".
     */
    public static String makeUniqueName(File dir, String fileName){
        File file = new File(dir, fileName);
        int i = 0;
        String format[] = splitFileName(fileName);
        while(file.exists()){
            fileName = format[0] + '(' + ++i + ')' + '.' + format[1];
            file = new File(dir, fileName);
        }
        return fileName;
    }

    /**
     * Returns the MediaStore DATA column of the first row for content URIs. In every other case it
     * returns uri.toString(): another scheme, no cursor, an empty cursor, a missing DATA column or
     * a null value.
     */
    public static String getRealPath(Context context, Uri uri){
        String realPath = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    for (String columnName :
                            cursor.getColumnNames()) {
                    }
                    try {
                        realPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    } catch (IllegalArgumentException e2){
                        cursor.close();
                        return uri.toString();
                    }
                } catch (IllegalStateException e2){
                }

                if(cursor!=null) cursor.close();
            }
        }
        return (realPath != null) ? realPath : uri.toString();
    }

    /**
     * copied is false when saveUriToDirectory passed the URI through unchanged, and true after a
     * copy into an app folder.
     */
    public interface MediaSaveCallback{
        public void onSaved(Uri savedUri, boolean copied);
        public void onFailed();
    }

    /**
     * Canonical paths resolve ".." and symlinks. For example, "../x" inside /a/b becomes /a/x,
     * which fails the /a/b/ prefix. The appended separator stops /a/bc from counting as inside
     * /a/b. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file){
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e){
            return false;
        }
    }

    public static void saveUriToDirectory(Context context, Uri uri, MediaDirType dirId, int mediaType, MediaSaveCallback callback){
        // MediaStore URIs and any URI under this app's authority, including the FileProvider
        // prefix, are returned as they are with copied false, and no copy is made.
        if(uri.toString().startsWith("content://media/")  || uri.toString().startsWith("content://com.welvivia.aroundme")) {
            callback.onSaved(uri, false);
            return;
        }
        String extension = MediaUtils.getExtension(uri);
        if (extension == null || extension.length() < 1) {
            try {
                extension = MediaUtils.getMimeExtension(context, uri);
            } catch (Exception e){};
        }
        boolean hasExtension = true;
        if(extension==null || extension.length()<=0){
            hasExtension = false;
        }
        // getName drops any folder parts of the display name. The extension is then removed when
        // one is known, since it is added back below.
        String fileName = new File(getDisplayName(context, uri)).getName();
        fileName = (hasExtension) ? splitFileName(fileName)[0] : fileName;
        String dirPath = "";
        if(dirId == MediaDirType.PUBLIC_CHAT_SEND_DIR){
            dirPath = AppStorage.sentChatMediaDir(context);
        } else if(dirId == MediaDirType.PROFILE_DIR){
            dirPath = AppStorage.profileDir(context);
        } else if(dirId == MediaDirType.PUBLIC_FEED_SEND_DIR){
            dirPath = AppStorage.sentPostDataDir(context);
        } else if(dirId == MediaDirType.PUBLIC_AUDIO_SEND){
            dirPath = AppStorage.sentAudioMediaDir(context);
        } else if(dirId == MediaDirType.DOCUMENTS_DIR){
            dirPath = AppStorage.documentMediaDir(context);
        } else{
            dirPath = AppStorage.sharedOthersDir(context);
        }
        // Types other than documents get a generated name plus the extension, and the display name
        // is dropped. Documents (6) keep their original name, made unique by
        // AppStorage.uniqueFileName.
        String tentativeName = MessageFormatter.createMediaFileName(mediaType) + ((hasExtension) ? ("."+extension) : "") ;
        if(6==mediaType){
            tentativeName = AppStorage.uniqueFileName(dirPath, fileName, hasExtension, extension);
        }
        File destFile = new File(dirPath, tentativeName);
        // Fails when the resolved destination would leave dirPath, for example when a display name
        // resolves upward through "..".
        if(!isInsideDir(new File(dirPath), destFile)){
            callback.onFailed();
            return;
        }
        // copyUriToFile runs synchronously, so callback.onSaved or onFailed has fired before
        // saveUriToDirectory returns.
        MediaUtils.copyUriToFile(context, uri, destFile, new ExtendedStringListener() {
            @Override
            public void onStringChanged(String e) {
                callback.onFailed();
            }

            @Override
            public void onStringSelected(String path) {
                Uri finalSavedUri = FileProviderHelper.getUriForFile(context, new File(path));
                callback.onSaved(finalSavedUri, true);
            }
        });
    }

    /** A circle cut at the bitmap's smaller side. */
    public static Bitmap roundBitmap(Bitmap bitmap){ return AroundCircularImageView.cropToCircle(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight())); }
    /** 0 (no icon) where getMediaIcon gives null, since the callers take an int. */
    public static int getTypeIconResource(Integer mediaType){
        Integer icon = getMediaIcon(mediaType);
        return icon == null ? 0 : icon;
    }

    /** Size in whole megabytes, e.g. 52,428,800 bytes give 50. */
    public static long getFileSize(long length){
        return length / (1024 * 1024);
    }
}
