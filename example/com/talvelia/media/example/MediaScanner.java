package com.talvelia.media.example;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * The device's part: adds a file to the media store as the device's scanner would. The store
 * (Robolectric's) keeps the bytes under a path of its own.
 */
public class MediaScanner {
    /** Returns the path the store holds an image or video under, or the file's own path for the rest. */
    public static String scan(ContentResolver resolver, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        boolean image = type != null && type.startsWith("image/");
        if (!image && (type == null || !type.startsWith("video/"))) {
            return file.getAbsolutePath();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        Uri uri = resolver.insert(image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        }
        ContentValues mediaType = new ContentValues();
        mediaType.put(MediaStore.Files.FileColumns.MEDIA_TYPE,
                image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        resolver.update(uri, mediaType, null, null);
        try (Cursor cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
