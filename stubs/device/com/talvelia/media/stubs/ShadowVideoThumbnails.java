/*
 * This stub ignores kind and options: every kind gives a frame at time 0 scaled down to fit
 * 512x384, unlike Android, where MICRO_KIND gives a 96x96 thumbnail.
 */
package com.talvelia.media.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's video thumbnails, which Robolectric's media store lacks: a shadow of
 * MediaStore.Video.Thumbnails whose getThumbnail decodes a frame of the row's video through
 * MediaMetadataRetriever (so through {@link ShadowVideoRetriever}), scaled down to fit MINI_KIND's
 * 512x384.
 */
@Implements(MediaStore.Video.Thumbnails.class)
public class ShadowVideoThumbnails {
    private static final int MINI_WIDTH = 512;
    private static final int MINI_HEIGHT = 384;

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
        String path;
        try (Cursor cursor = cr.query(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId),
                new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            path = cursor.getString(0);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (frame == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) MINI_WIDTH / frame.getWidth(), (float) MINI_HEIGHT / frame.getHeight()));
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }
}
