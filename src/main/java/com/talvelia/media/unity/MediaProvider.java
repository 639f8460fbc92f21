/*
 * Serves images from the device's external MediaStore image list, addressed by position in order
 * of newest modification first. init queries the list once, records its size and hands the open
 * cursor to a worker thread, which is the only code that moves it. requestImage queues positions
 * below that count at the front of the deque, so the latest request is handled first. The worker
 * renders each item to JPEG, stores the bytes under the request id and notifies the Unity object.
 * The Unity object's handler then fetches the bytes with getImageBytes, which removes them.
 */
package com.talvelia.media.unity;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class MediaProvider {
    private static final String TAG = "MediaProvider";
    private static String[] projection = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MEDIA_TYPE
    };
    /**
     * Keeps only rows whose MEDIA_TYPE is image, so video, audio and other rows in the Files table
     * are excluded.
     */
    private static String selection =
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
    /**
     * volatile, so threads calling getCount or requestImage see the value written by init.
     */
    private volatile int count = 0;
    private final BlockingDeque<QueueItem> queue = new LinkedBlockingDeque<QueueItem>();
    private final Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<String, byte[]>());

    public void init(Activity activity) {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, sortOrder);
        // count is set only here. Before init it is 0, so requestImage drops every request.
        count = cursor.getCount();
        Log.d(TAG, "count=" + count);
        new Thread(new WorkThread(cursor)).start();
    }

    public int getCount() {
        return count;
    }

    public void requestImage(String unityObjectName, String methodName, String id, int position, int width, int height) {
        // Negative positions pass this check. The worker's moveToPosition then returns false and
        // the item is dropped.
        if (position < count) {
            QueueItem item = new QueueItem();
            item.unityObjectName = unityObjectName;
            item.methodName = methodName;
            item.id = id;
            item.position = position;
            item.width = width;
            item.height = height;
            queue.addFirst(item);
            Log.d(TAG, "added to queue " + id);
        }
    }

    public byte[] getImageBytes(String id) {
        byte[] imageData = null;
        if (cache.containsKey(id)) {
            imageData = cache.get(id);
            cache.remove(id);
        }
        return imageData;
    }

    private class WorkThread implements Runnable {
        private final Cursor cursor;

        public WorkThread(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void run() {
            while (true) {
                QueueItem item;
                try {
                    item = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                Log.d(TAG, "taken from queue " + item.id);
                // An item whose row cannot be reached is skipped without a cache entry or a Unity
                // message.
                if (cursor.moveToPosition(item.position)) {
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    SourceManager sourceManager = new SourceManager((float) item.width / item.height);
                    try {
                        ImageFileSource src = sourceManager.getImageSource(path);
                        Bitmap bitmap = NativeCoverImageMaker.create(src, item.width, item.height);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] imageData = stream.toByteArray();
                        cache.put(item.id, imageData);
                        UnityPlayer.UnitySendMessage(item.unityObjectName, item.methodName, item.id);
                    } catch (Throwable e) {
                        // A rendering or encoding failure drops the item silently, and its id is
                        // never cached or sent.
                        continue;
                    }
                }
            }
        }
    }

    private class QueueItem {
        String unityObjectName;
        String methodName;
        int position;
        String id;
        int width;
        int height;
    }
}
