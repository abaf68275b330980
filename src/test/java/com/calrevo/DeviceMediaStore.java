package com.calrevo;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The test host's part of a device's media store, as PlayStoreBilling serves billing: a device lets an app that
 * targets 23 register a file it names (an insert with _data, and the "scan_file" call that Android makes for a
 * camera's file:// output), which Robolectric's media provider refuses or answers with null. Registered in its
 * place, this one registers the named file for both and hands everything else to Robolectric's.
 */
public class DeviceMediaStore extends ContentProvider {
    private final ContentProvider media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    public static void serve() {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The album's image of that title, decoded, as a gallery app shows it. */
    public static Bitmap albumImage(ContentResolver resolver, String title) throws IOException {
        Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.TITLE + "=?", new String[] {title}, null);
        assertTrue("no image titled " + title, row.moveToFirst());
        try (InputStream image = resolver.openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
            return BitmapFactory.decodeStream(image);
        } finally {
            row.close();
        }
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return media.call(method, arg, extras);
        }
        // a file scanned again keeps its row
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor known = media.query(files, new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[] {arg}, null);
        ContentValues file = new ContentValues();
        file.put(MediaStore.MediaColumns.DATA, arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, known.moveToFirst() ? ContentUris.withAppendedId(files, known.getLong(0)) : insert(files, file));
        known.close();
        return out;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) {
            return media.insert(uri, values);
        }
        ContentValues named = new ContentValues(values);
        named.remove(MediaStore.MediaColumns.DATA);
        if (!named.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            named.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
        }
        Uri row = media.insert(uri, named);
        ContentValues path = new ContentValues();
        path.put(MediaStore.MediaColumns.DATA, data);
        media.update(row, path, null, null);
        return row;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return media.query(uri, projection, selection, args, order);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return media.update(uri, values, selection, args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return media.delete(uri, selection, args);
    }

    @Override public String getType(Uri uri) {
        return media.getType(uri);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return media.openFile(uri, mode);
    }
}
