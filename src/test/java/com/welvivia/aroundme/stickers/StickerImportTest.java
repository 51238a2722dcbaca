package com.welvivia.aroundme.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AlertDialog;

import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.Views.Sticker.StickerReceiver;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.welvivia.sticker_view.sticker.StickerPack;
import com.welvivia.sticker_view.sticker.database.StickerDbHelper;
import com.welvivia.sticker_view.sticker.database.StickerPackLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Another app offers a sticker pack through its provider; the app imports it with its stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerImportTest {

    static final String AUTHORITY = "org.example.stickermaker.provider";

    /** The other app: serves pack 7's metadata, its sticker list and the image files. */
    public static class OtherAppProvider extends ContentProvider {
        static int version = 1;
        static String[] stickers = {"wave.webp", "smile.webp"};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.getPathSegments().get(0).equals("metadata")) {
                MatrixCursor c = new MatrixCursor(new String[]{"sticker_pack_identifier", "sticker_pack_name",
                        "sticker_pack_publisher", "image_data_version", "sticker_pack_icon"});
                if (uri.getLastPathSegment().equals("7")) c.addRow(new Object[]{7, "Cats", "Maker", version, "tray.png"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
            for (String name : stickers) c.addRow(new Object[]{name, "\uD83D\uDE00"});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "other_" + uri.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(image(uri.getLastPathSegment()));
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /** A one-pixel PNG, followed by the file's name so that each file differs. */
        static byte[] image(String name) {
            byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP438AAAAQBAYDFKhhdAAAAAElFTkSuQmCC");
            byte[] tail = name.getBytes();
            byte[] file = Arrays.copyOf(png, png.length + tail.length);
            System.arraycopy(tail, 0, file, png.length, tail.length);
            return file;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        freshStoreWithOtherApp();
    }

    /** An empty sticker database for this test's application, and the other app installed. */
    static void freshStoreWithOtherApp() {
        AppTestSupport.newProcess();
        StickerDbHelper.instance = null;
        new StickerManager(RuntimeEnvironment.getApplication());
        OtherAppProvider.version = 1;
        OtherAppProvider.stickers = new String[]{"wave.webp", "smile.webp"};
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(OtherAppProvider.class).create(info);
    }

    static ActivityController<StickerReceiver> offer(String packId) {
        // the other app's intent, resolved by the manifest's filter as the system would
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + AUTHORITY + "/metadata/" + packId), "vnd.android.cursor.item/sticker_pack")
                .putExtra("sticker_pack_authority", AUTHORITY)
                .putExtra("sticker_pack_id", packId);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(StickerReceiver.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(StickerReceiver.class, intent).setup();
    }

    static List<StickerPack> storedPacks() {
        List<StickerPack> packs = new ArrayList<>();
        try (Cursor c = StickerPackLoader.queryPacks(RuntimeEnvironment.getApplication(), true)) {
            while (c.moveToNext()) packs.add(StickerPackLoader.readPack(c));
        }
        return packs;
    }

    static List<StickerItem> storedStickers(long packId) {
        List<StickerItem> items = new ArrayList<>();
        try (StickerManager.StickerCursor c = new StickerManager.StickerCursor(
                StickerManager.getInstance(RuntimeEnvironment.getApplication()).queryStickersByPack(String.valueOf(packId)))) {
            for (StickerItem i = c.readNextSticker(); i != null; i = c.readNextSticker()) items.add(i);
        }
        return items;
    }

    private byte[] read(String contentUri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(contentUri))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void packOfferedByAnotherAppIsImportedWithItsStickers() throws IOException {
        StickerReceiver receiver = offer("7").get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        List<StickerPack> packs = storedPacks();
        assertEquals(1, packs.size());
        StickerPack pack = packs.get(0);
        assertEquals("Cats", pack.title);
        assertEquals("Maker", pack.author);
        assertEquals(7, pack.authorityStickerId);
        assertArrayEquals(OtherAppProvider.image("tray.png"), read(pack.iconUri));

        List<StickerItem> stickers = storedStickers(pack.localId);
        assertEquals(2, stickers.size());
        assertEquals("wave.webp", stickers.get(0).name);
        assertArrayEquals(OtherAppProvider.image("smile.webp"), read(stickers.get(1).filePath));
    }

    @Test
    public void newerVersionOfAnImportedPackReplacesItsStickersAfterAsking() {
        offer("7");
        OtherAppProvider.version = 2;
        OtherAppProvider.stickers = new String[]{"wink.webp"};
        StickerReceiver receiver = offer("7").get();
        assertFalse(receiver.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        List<StickerPack> packs = storedPacks();
        assertEquals(1, packs.size());
        assertEquals(2, packs.get(0).version);
        List<StickerItem> stickers = storedStickers(packs.get(0).localId);
        assertEquals(1, stickers.size());
        assertEquals("wink.webp", stickers.get(0).name);
    }

    @Test
    public void packIsImportedIntoTheStoreOfAnEarlierVersion() {
        // the store as version 2 left it: its stickers had no authority id and no favourite yet
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("sticker.db"), null)) {
            db.execSQL("CREATE TABLE sticker_pack_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, authority TEXT NOT NULL, "
                    + "sticker_authority_sticker_id TEXT NOT NULL, sticker_pack_key TEXT NOT NULL, sticker_pack_title TEXT NOT NULL, "
                    + "sticker_pack_author TEXT NOT NULL, sticker_pack_installed INTEGER NOT NULL DEFAULT 0, "
                    + "pack_version INTEGER NOT NULL DEFAULT 0, file_path TEXT, pack_icon TEXT)");
            db.execSQL("CREATE TABLE sticker_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, sticker_pack_id INTEGER NOT NULL, "
                    + "sticker_name TEXT NOT NULL, file_path TEXT NOT NULL, sticker_emoji TEXT NOT NULL, last_used INTEGER, "
                    + "UNIQUE(sticker_pack_id, sticker_name) ON CONFLICT IGNORE)");
            db.execSQL("INSERT INTO sticker_pack_table VALUES (1, 'org.example.dogs', '3', 'org.example.dogs_3', 'Dogs', 'Maker', 1, 1, NULL, 'content://x/tray.png')");
            db.execSQL("INSERT INTO sticker_table VALUES (1, 1, 'bark.webp', 'content://x/bark.webp', 'x', NULL)");
            db.setVersion(2);
        }

        StickerReceiver receiver = offer("7").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(receiver).getResultCode());
        List<StickerPack> packs = storedPacks();
        assertEquals(2, packs.size());
        assertEquals("bark.webp", storedStickers(1).get(0).name);
        assertEquals(2, storedStickers(packs.get(1).localId).size());
    }

    @Test
    public void packTheProviderDoesNotHaveIsCancelled() {
        StickerReceiver receiver = offer("8").get();
        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
        assertTrue(storedPacks().isEmpty());
    }
}
