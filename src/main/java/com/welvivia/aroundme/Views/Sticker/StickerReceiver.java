/*
 * Imports a sticker pack that another app publishes through a content provider. onCreate reads the
 * pack's metadata row, then checks StickerManager for a local pack with the same authority and id.
 * If one exists, the user is asked to continue; otherwise the import starts at once. The import
 * callback copies the pack icon and each sticker asset into a per-pack directory under the app's
 * stickers directory, records the pack and its stickers through StickerManager, and finishes with
 * RESULT_OK or RESULT_CANCELED. Canonical-path checks reject any authority, pack id or file name
 * that would resolve outside the stickers directory. The static appContext holds the running
 * activity for dialogs and StickerManager lookups.
 */
package com.welvivia.aroundme.Views.Sticker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.FileProviderHelper;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StickerReceiver extends AppCompatActivity {

    static Context appContext;

    /**
     * The result is stickers/<authority>/pack_<id>. An authority of ".." resolves above the
     * stickers directory and fails the first check with IllegalArgumentException, before any
     * directory is created.
     */
    public static File getStickerPackDir(Context context, String authority, String id) {
        File stickersDir = new File(AppStorage.stickersDir(context));
        File authorityDir = new File(stickersDir, authority);
        File f = new File(authorityDir, "pack_"  + id);
        if (!isWithin(stickersDir, authorityDir) || !isWithin(authorityDir, f))
            throw new IllegalArgumentException("Invalid sticker pack location");
        if (!authorityDir.exists()) authorityDir.mkdir();
        if (!f.exists())
            f.mkdir();

        return f;
    }

    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is added so that a sibling such as "stickersX" does not count as inside
            // "stickers". The base directory itself is not within itself, and a path that cannot
            // be resolved counts as outside.
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    static Uri assetUri(String authority, String packId, String assetName) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath("stickers_asset").appendPath(packId).appendPath(assetName);
        return uriBuilder.build();
    }

    private static Uri stickersUri(String authority, String packId) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("stickers")
                .appendPath(packId)
                .build();
    }

    private static Uri metadataUri(String authority, String packId) {
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .appendPath("metadata")
                .appendPath(packId)
                .build();
    }

    static interface StickerPackCallback {
        void onPackReady(StickerPack pack);
    }

    /**
     * isUpgrayed only selects the message. Continue calls onStringSelected and Cancel calls
     * onStringChanged, each with an empty string that the listener in onCreate ignores.
     */
    void showAlreadyExistsDialog(boolean isUpgrayed, ExtendedStringListener listener) {
        AlertDialog.Builder build = new AlertDialog.Builder(appContext);
        build.setTitle("Already Exists!");
        if (!isUpgrayed)
            build.setMessage("The sticker pack that you are trying to add already exists, Click Continue to add remaining stickers from the pack.");
        else
            build.setMessage("The sticker pack that you are trying to add is a upgraded version. Warning: Installation will overwrite the existing pack.");
        build.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null)
                    listener.onStringSelected("");
            }
        });
        build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null)
                    listener.onStringChanged("");
            }
        });
        build.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StickerManager.getInstance(this);
        appContext = this;
        final String authority = getIntent().getStringExtra("sticker_pack_authority");
        final String packId = getIntent().getStringExtra("sticker_pack_id");
        getIntent().getStringExtra("pack_title");

        Cursor cursor = getContentResolver().query(metadataUri(authority, packId), null, null, null, null);

        final StickerPack stickerPack = new StickerPack();
        stickerPack.authority = authority;
        // With no metadata row, the activity cancels before checking for a local pack.
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) cursor.close();
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            stickerPack.authorityStickerId = cursor.getInt(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
            stickerPack.title = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_name"));
            stickerPack.author = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            stickerPack.version = cursor.getInt(cursor.getColumnIndexOrThrow("image_data_version"));
            // The description field holds the provider's icon file name; the callback uses it as
            // the asset name to copy.
            stickerPack.description = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_icon"));
            cursor.close();
        }

        final StickerPackCallback callback = new StickerPackCallback() {
            @Override
            public void onPackReady(StickerPack existingRecord) {
                try{
                    // Any exception while opening the icon or building its URI is swallowed, and
                    // the import continues without filePath or iconUri. A copy that returns null,
                    // however, cancels the import.
                    AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(assetUri(authority, packId, stickerPack.description), "r");
                    File packImg = copyStickerFile(assetFileDescriptor, authority, packId, stickerPack.description);
                    if (packImg == null) {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    stickerPack.filePath = packImg.getAbsolutePath();
                    Uri packImgUri = FileProviderHelper.getUriForFile(getApplicationContext(), packImg);
                    stickerPack.iconUri = packImgUri.toString();
                }catch (Exception e){ }

                // A zero result from the update, or having no existing record, falls through to
                // inserting a new pack. An insert result of -1 cancels the import.
                long updatedPackId = 0;
                if (existingRecord != null)
                    updatedPackId = StickerManager.getInstance(appContext).updateStickerPack(stickerPack, false, true, authority, packId);
                long localStickerId;
                if (updatedPackId == 0) {
                    localStickerId = StickerManager.getInstance(appContext).insertStickerPack(stickerPack, false, true);
                } else {
                    // After a nonzero update result, the stickers attach to the existing pack's
                    // local id.
                    localStickerId = existingRecord.localId;
                }
                if (updatedPackId == 0 && localStickerId == -1) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                Cursor cursor1 = getContentResolver().query(stickersUri(authority, packId), null, null, null, null);
                // Old stickers are deleted only when the incoming version is higher. On a plain
                // Continue, stickers are inserted without deleting first.
                if (existingRecord != null && existingRecord.version < stickerPack.version) {
                    //this sticker pack is already here and it needs updating
                    StickerManager.getInstance(appContext).deleteStickersByPack(localStickerId);
                }

                while (cursor1 != null && cursor1.moveToNext()) {
                    final StickerItem stickerItem = new StickerItem();
                    stickerItem.packId = localStickerId;
                    stickerItem.name = cursor1.getString(cursor1.getColumnIndexOrThrow("sticker_file_name"));
                    stickerItem.emoji = cursor1.getString(cursor1.getColumnIndexOrThrow("sticker_emoji"));
                    stickerItem.authorityStickerId = 1;

                    try {
                        AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(assetUri(authority, packId, stickerItem.name), "r");
                        File stickerF = copyStickerFile(assetFileDescriptor, authority, packId, stickerItem.name);
                        // A sticker whose file cannot be copied is skipped, and the loop goes on
                        // with the rest.
                        if (stickerF == null) continue;
                        Uri stickerImgUri = FileProviderHelper.getUriForFile(getApplicationContext(), stickerF);
                        // Sticker rows keep a content URI string in filePath, whereas the pack
                        // stores an absolute file path.
                        stickerItem.filePath = stickerImgUri.toString();
                        StickerManager.getInstance(appContext).insertSticker(stickerItem, false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (cursor1 != null) cursor1.close();
                // Listeners are notified once, after all stickers are inserted, not per sticker.
                StickerManager.getInstance(appContext).notifyStickerChanged(getApplicationContext());
                Toast.makeText(StickerReceiver.this, "Sticker pack added!", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        };
        // Only the first matching local pack is read; the loop breaks after one row.
        Cursor existingPackCursor = StickerManager.getInstance(appContext).queryStickerPack(authority, packId);
        StickerPack existingStickerPack = null;
        while (existingPackCursor.moveToNext()) {
            existingStickerPack = StickerPackLoader.readPack(existingPackCursor);
            break;
        }
        existingPackCursor.close();
        if (existingStickerPack != null) {
            final StickerPack existingPack = existingStickerPack;
            // The warning text appears when the local version is lower, for example local 2
            // against incoming 3.
            showAlreadyExistsDialog(existingStickerPack.version < stickerPack.version, new ExtendedStringListener() {
                @Override
                public void onStringChanged(String text) {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onStringSelected(String text) {
                    callback.onPackReady(existingPack);
                }
            });
        } else {
            // A pack not yet stored imports immediately, with no dialog and no existing record.
            callback.onPackReady(null);
            Cursor leftoverCursor = getContentResolver().query(Uri.parse("content://com.welvivia.samplestickerapp.stickercontentprovider/metadata/1"), null, null, null, null);
            if (leftoverCursor != null) leftoverCursor.close();
        }
    }

    /**
     * Returns the written file, or null when the name resolves outside the pack directory or any
     * step throws. An existing file of the same name is truncated and overwritten.
     */
    File copyStickerFile(AssetFileDescriptor assetFileDescriptor, String authority, String packId, String name) {
        FileInputStream inputStream = null;
        OutputStream os = null;
        try {
            inputStream = assetFileDescriptor.createInputStream();
            File toDir = getStickerPackDir(getApplicationContext(), authority, packId);
            File stickerF = new File(toDir, name);
            // Rejects provider-supplied names such as "../x" that would land outside the pack
            // directory.
            if (!isWithin(toDir, stickerF)) {
                inputStream.close();
                return null;
            }
            os = new FileOutputStream(stickerF);
            byte[] buff = new byte[1024];
            int p = 0;
            // Copies in 1024-byte chunks until read returns -1, writing only the bytes each read
            // filled.
            while ((p = inputStream.read(buff)) != -1) {
                os.write(buff, 0, p);
            }
            inputStream.close();
            os.flush();
            os.close();
            return stickerF;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The streams may already be closed on the success path; closeQuietly ignores that
            // case and the nulls left by an early failure.
            closeQuietly(inputStream);
            closeQuietly(os);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
