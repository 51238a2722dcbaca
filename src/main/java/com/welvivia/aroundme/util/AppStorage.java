/*
 * Builds the app's "AroundMe Files" directory tree on demand and returns absolute paths into it.
 * It also has small helpers for checking that a uri exists, making unique file names and
 * vibrating. Each getter picks its own root. Some follow the static useExternalStorage flag,
 * choosing between the external storage root and app-private storage. Others always use the
 * external storage root. Many directories also get a .nomedia marker so media scanners skip them.
 * "Sent" subdirectories are built through their parent's getter, which creates the parent first.
 * The flag is read on every call, so changing it redirects later calls but moves no existing
 * files.
 */
package com.welvivia.aroundme.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class AppStorage {

    /**
     * Every flag-dependent directory getter reads this on each call. When true, those directories
     * go under the external storage root instead of app-private storage.
     */
    public static boolean useExternalStorage = false;

    // Others //

    /** Returns true if given uri exists (for both File and Content Uri) */
    public static boolean uriExists(Context context, Uri uri) {
        if (uri.toString().contains("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A content uri counts as existing only when the resolver returns at least one row. A
            // null cursor counts as missing.
            boolean exists = (cursor != null && cursor.moveToFirst());
            if (cursor != null)
                cursor.close();
            return exists;
        }
        else
            return new File(uri.getPath()).exists();
    }

    /** Creates a nomedia file if it does not exist at the given path  */
    static void createNoMediaFile(String path) {
        try {
            File noMedia = new File(path, ".nomedia");
            if (noMedia.exists())
                return;

            // Appending an empty string only creates an empty marker file. IOExceptions are
            // swallowed, so a failed write leaves the directory unmarked and nothing is reported.
            FileOutputStream outputStream = new FileOutputStream(noMedia, true);
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            writer.append("");
            writer.close();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }

    /** Generates unique file name in resources directory based on given file name */
    public static String uniqueFileName(String resources_card, String file_name,
                                        boolean hasExtension, String ext) {
        // Tries the plain name first, then name(1), name(2) and so on. For example, "photo" with
        // ext "jpg", when photo.jpg and photo(1).jpg already exist, returns "photo(2).jpg". Only
        // the name is returned, so the caller joins it to the directory.
        int x = 0;
        String fileName = file_name + (hasExtension ? "." + ext : "");
        while (new File(resources_card, fileName).exists()) {
            ++x;
            fileName = file_name + "(" + x + ")" + (hasExtension ? "." + ext : "");
        }
        return fileName;
    }

    // Chat //

    public static String chatCacheDir(Context context) {
        // The .nomedia marker is written only by the call that creates the directory. Unlike
        // profileDir, a marker deleted later is not restored.
        File chatCacheDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getFilesDir()).getPath(), "AroundMe Files/Chat Data/cache");
        if (!chatCacheDir.exists()) {
            chatCacheDir.mkdirs();
            createNoMediaFile(chatCacheDir.getAbsolutePath());
        }
        return chatCacheDir.getAbsolutePath();
    }

    // Post //

    public static String postCacheDir(Context context) {
        File postCacheDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getFilesDir()).getPath(), "AroundMe Files/Post Data/cache");
        if (!postCacheDir.exists()) {
            postCacheDir.mkdirs();
            AppStorage.createNoMediaFile(postCacheDir.getAbsolutePath());
        }
        return postCacheDir.getAbsolutePath();
    }

    public static String postDataDir(Context context) {
        File postDataDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getFilesDir()).getPath(), "AroundMe Files/Post Data");
        if (!postDataDir.exists()) {
            postDataDir.mkdirs();
            AppStorage.createNoMediaFile(postDataDir.getAbsolutePath());
        }
        return postDataDir.getAbsolutePath();
    }

    public static String sentPostDataDir(Context context) {
        // Calling postDataDir first makes sure Post Data and its marker exist before Sent is
        // created inside it.
        File sentPostDataDir = new File(AppStorage.postDataDir(context), "Sent");
        if (!sentPostDataDir.exists()) {
            sentPostDataDir.mkdirs();
            AppStorage.createNoMediaFile(sentPostDataDir.getAbsolutePath());
        }
        return sentPostDataDir.getAbsolutePath();
    }

    // Files //

    public static String fileTransferDir(Context context) {
        // Always sits under the external storage root, whatever useExternalStorage says. It gets
        // no .nomedia marker, so media scanners can index its files.
        File fileTransferDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/FileTransfer");
        if (!fileTransferDir.exists())
            fileTransferDir.mkdirs();
        return fileTransferDir.getAbsolutePath();
    }

    public static String othersFilesDir(Context context) {
        // When the flag is false, the base is the app-specific external files directory named
        // "AroundMe Files". That needs shared storage to be mounted, because getExternalFilesDir
        // returns null otherwise and getPath would then throw.
        File resourceCardDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getExternalFilesDir("AroundMe Files")).getPath(), "Others");
        if (!resourceCardDir.exists())
            resourceCardDir.mkdirs();

        // The marker is checked on every call here, so a deleted .nomedia is recreated the next
        // time the path is requested.
        createNoMediaFile(resourceCardDir.getAbsolutePath());
        return resourceCardDir.getAbsolutePath();
    }

    public static String profileDir(Context context) {
        File profileDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getFilesDir()).getPath(), "AroundMe Files/Profile");
        if (!profileDir.exists())
            profileDir.mkdirs();

        createNoMediaFile(profileDir.getAbsolutePath());
        return profileDir.getAbsolutePath();
    }

    public static String audioMediaDir(Context context) {
        // Always under the external storage root and unmarked. Only its Sent child below gets a
        // .nomedia marker.
        File audioMediaDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/Audio Media");
        if (!audioMediaDir.exists())
            audioMediaDir.mkdirs();
        return audioMediaDir.getAbsolutePath();
    }

    public static String sentAudioMediaDir(Context context) {
        File audioMediaDir = new File(AppStorage.audioMediaDir(context), "Sent");
        if (!audioMediaDir.exists())
            audioMediaDir.mkdirs();
        createNoMediaFile(audioMediaDir.getAbsolutePath());
        return audioMediaDir.getAbsolutePath();
    }

    public static String chatMediaDir(Context context) {
        File chatMediaDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/Chat Media");
        if (!chatMediaDir.exists())
            chatMediaDir.mkdirs();
        return chatMediaDir.getAbsolutePath();
    }

    public static String sentChatMediaDir(Context context) {
        File chatMediaDir = new File(AppStorage.chatMediaDir(context), "Sent");
        if (!chatMediaDir.exists())
            chatMediaDir.mkdirs();
        createNoMediaFile(chatMediaDir.getAbsolutePath());
        return chatMediaDir.getAbsolutePath();
    }

    public static String documentMediaDir(Context context) {
        File documentMediaDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/Document Media");
        if (!documentMediaDir.exists())
            documentMediaDir.mkdirs();
        return documentMediaDir.getAbsolutePath();
    }

    public static String postMediaDir(Context context) {
        File postMediaDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/Post Media");
        if (!postMediaDir.exists())
            postMediaDir.mkdirs();
        return postMediaDir.getAbsolutePath();
    }

    public static String sharedOthersDir(Context context) {
        File othersDir = new File(Environment.getExternalStorageDirectory().getPath(),
                "AroundMe Files/Others");
        if (!othersDir.exists())
            othersDir.mkdirs();
        return othersDir.getAbsolutePath();
    }

    // Stickers //

    public static String stickersDir(Context context) {
        // Neither sticker directory gets a .nomedia marker.
        File stickersDir = new File((useExternalStorage ? Environment.getExternalStorageDirectory()
                : context.getFilesDir()).getPath(), "AroundMe Files/stickers");
        if (!stickersDir.exists())
            stickersDir.mkdirs();
        return stickersDir.getAbsolutePath();
    }

    public static String othersStickersDir(Context context) {
        File stickersDir = new File(AppStorage.stickersDir(context), "others");
        if (!stickersDir.exists())
            stickersDir.mkdirs();
        return stickersDir.getAbsolutePath();
    }

    // Device //

    public static void vibrate2(Context context, long millis) {
        // The app must hold the VIBRATE permission for this call to succeed.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }
}
