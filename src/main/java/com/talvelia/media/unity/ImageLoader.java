/*
 * Renders requested image files into JPEG bytes on a background worker and notifies a Unity object
 * as each one is ready. requestImage pushes to the front of a deque and the worker takes from the
 * front, so the newest request is served first. The worker renders through SourceManager and
 * NativeCoverImageMaker, stores the bytes under the request id, and sends that id with
 * UnitySendMessage. The receiver then fetches the bytes with getImageBytes. Nothing is processed
 * until init starts the worker, and each init call starts another one.
 */
package com.talvelia.media.unity;

import android.graphics.Bitmap;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private final BlockingDeque<QueueItem> queue = new LinkedBlockingDeque<QueueItem>();
    /**
     * Bytes wait here between the worker's put and getImageBytes. A later result with the same id
     * replaces the earlier bytes.
     */
    private final Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<String, byte[]>());

    public void init() {
        new Thread(new WorkThread()).start();
    }

    public void requestImage(String unityObjectName, String methodName, String id, String path, int width, int height) {
        QueueItem item = new QueueItem();
        item.unityObjectName = unityObjectName;
        item.methodName = methodName;
        item.id = id;
        item.path = path;
        item.width = width;
        item.height = height;
        // addFirst combined with take() from the head makes the order LIFO, so the most recent
        // request is rendered next.
        queue.addFirst(item);
        Log.d(TAG, "added to queue " + id);
    }

    public byte[] getImageBytes(String id) {
        byte[] imageData = null;
        // Each entry is handed out once and then removed, so a second call for the same id returns
        // null.
        if (cache.containsKey(id)) {
            imageData = cache.get(id);
            cache.remove(id);
        }
        return imageData;
    }

    private class WorkThread implements Runnable {

        @Override
        public void run() {
            while (true) {
                QueueItem item;
                try {
                    item = queue.take();
                } catch (InterruptedException e) {
                    // An interrupt ends the worker loop and its thread.
                    return;
                }
                Log.d(TAG, "taken from queue " + item.id);
                SourceManager sourceManager = new SourceManager((float) item.width / item.height);
                try {
                    ImageFileSource src = sourceManager.getImageSource(item.path);
                    Bitmap bitmap = NativeCoverImageMaker.create(src, item.width, item.height);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byte[] imageData = stream.toByteArray();
                    cache.put(item.id, imageData);
                    UnityPlayer.UnitySendMessage(item.unityObjectName, item.methodName, item.id);
                } catch (Throwable e) {
                    continue;
                }
            }
        }
    }

    private class QueueItem {
        String unityObjectName;
        String methodName;
        String path;
        String id;
        int width;
        int height;
    }
}
