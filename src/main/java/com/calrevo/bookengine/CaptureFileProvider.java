package com.calrevo.bookengine;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera app write a capture into a file of this app's private files, through a content
 * uri that the capture intent grants it, so that the file need not be writable by every app.
 */
public class CaptureFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.calrevo.bookengine.capture";

    /**
     * The uri the camera app writes to: a file in this app's private files as this provider's
     * content uri, any other file uri as it is.
     */
    public static Uri share(Context context, Uri fileUri) {
        File file = new File(fileUri.getPath());
        if (!context.getFilesDir().equals(file.getParentFile())) {
            return fileUri;
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(file.getName()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the name is used, so the file stays inside the private files folder.
        File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
