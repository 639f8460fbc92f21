/*
 * Sets up one run of the media plug-in inside Robolectric. It first adds every file of the media
 * folder to the media store, keeping the path each file gets there. It then asks MediaUtilities
 * for a thumbnail of every file and a frame of every video, ImageLoader for a cover of every file,
 * MediaProvider for every gallery position, and finally PermissionRequester for permissions,
 * answering the permission dialog itself. Each wait pumps the main looper through idleUntil, or
 * reads UnityPlayer.messages through awaitMessage. report prints each result and writes its bytes
 * under out, which run sets before any report.
 */
package com.talvelia.media.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.google.mediaapp.FrameData;
import com.google.mediaapp.MediaUtilities;
import com.google.mediaapp.ThumbnailData;
import com.talvelia.media.unity.ImageLoader;
import com.talvelia.media.unity.MediaProvider;
import com.talvelia.media.unity.PermissionRequester;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part, as no Unity engine can load the plug-in here: it calls the plug-in's classes
 * as Unity would, implements its callbacks and reads UnitySendMessage's messages from the
 * UnityPlayer stand-in. It also plays the device's part: it adds the media of a folder to the media
 * store and answers the permission dialog. Run by Robolectric:
 *
 * mvn -q test -Dtest=UnityHostExample -Dmedia=DIR -Dout=DIR [-Dcover=WxH] [-Dframe=MS] [-Dheight=PX] [-Dpermissions=A,B] [-Dgrant=A]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * One limit used by every wait, and also quoted in the "nothing within" lines.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * The object name given to every request; PermissionRequesterTest shows it coming back as the
     * first element of each sent message.
     */
    private static final String HOST = "UnityHost";
    private File out;

    @Test
    public void run() throws Exception {
        File media = new File(System.getProperty("media", "media"));
        out = new File(System.getProperty("out", "out"));
        out.mkdirs();
        // "320x180" gives width 320 and height 180; a value with no "x" has no cover[1] and
        // throws.
        String[] cover = System.getProperty("cover", "320x180").split("x");
        int width = Integer.parseInt(cover[0]);
        int height = Integer.parseInt(cover[1]);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call: PermissionRequester.request is given no activity, yet its
        // dialog is looked for on this one.
        UnityPlayer.currentActivity = activity;
        // The filter skips subfolders. Sorting by path fixes the order, so repeated runs print the
        // same sequence.
        File[] files = media.listFiles(File::isFile);
        Arrays.sort(files);
        // The insertion order follows the sort. An image or video maps to the path the store gave
        // it; any other file maps to its own path.
        Map<File, String> paths = new LinkedHashMap<File, String>();
        for (File file : files) {
            paths.put(file, MediaScanner.scan(activity.getContentResolver(), file));
        }

        MediaUtilities utilities = new MediaUtilities();
        utilities.SetCurrentActivity(activity);
        for (File file : files) {
            // A one-element array, so the callback lambda can set a result that this method reads.
            ThumbnailData[] thumbnail = new ThumbnailData[1];
            utilities.GetThumbnail(paths.get(file), data -> thumbnail[0] = data);
            boolean came = idleUntil(() -> thumbnail[0] != null, TIMEOUT_MS);
            // A null note tells report that the thumbnail never came.
            report("thumbnail", file.getName(), came ? thumbnail[0].Data : null, "thumb-" + file.getName() + ".png", came ? "Cancelled=" + thumbnail[0].Cancelled : null);
        }
        for (File file : files) {
            if (MediaUtilities.IsVideoFile(file.getName())) {
                FrameData[] frame = new FrameData[1];
                // The frame position comes from -Dframe in milliseconds, default 1000. A height of
                // 0 keeps the decoded size, as MediaUtilitiesTest checks.
                utilities.GetFrameForVideo(paths.get(file), Long.getLong("frame", 1000), Integer.getInteger("height", 0), data -> frame[0] = data);
                boolean came = idleUntil(() -> frame[0] != null, TIMEOUT_MS);
                report("frame", file.getName(), came ? frame[0].Data : null, "frame-" + file.getName() + ".png", came ? "position=" + frame[0].PositionMilliseconds : null);
            }
        }

        ImageLoader loader = new ImageLoader();
        loader.init();
        for (File file : files) {
            String id = "cover-" + file.getName();
            // The id is the message sent with OnCover. The bytes are read afterwards even on
            // timeout, but report then prints only "nothing".
            loader.requestImage(HOST, "OnCover", id, paths.get(file), width, height);
            boolean came = awaitMessage("OnCover", id, TIMEOUT_MS) != null;
            report("cover", file.getName(), loader.getImageBytes(id), id + ".jpg", came ? "" : null);
        }

        MediaProvider provider = new MediaProvider();
        provider.init(activity);
        System.out.println("gallery count=" + provider.getCount());
        // The loop runs up to getCount() inclusive. As CoverTest shows for position 3 of 3, a
        // position equal to the count gets no message, so that last round waits the full timeout.
        for (int position = 0; position <= provider.getCount(); position++) {
            String id = "gallery-" + position;
            provider.requestImage(HOST, "OnGallery", id, position, width, height);
            boolean came = awaitMessage("OnGallery", id, TIMEOUT_MS) != null;
            report("gallery", "position " + position, provider.getImageBytes(id), id + ".jpg", came ? "" : null);
        }

        String[] permissions = permissions("permissions", "CAMERA,RECORD_AUDIO");
        System.out.println("permissions request=" + PermissionRequester.request(HOST, "OnPermissions", permissions));
        // Runs the request's queued main-thread work, so a dialog it starts is there to be found.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no dialog was started; then no answer is given, and only the wait below runs.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog != null) {
            List<String> granted = Arrays.asList(permissions("grant", "CAMERA"));
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // Results follow the order of the asked permissions: the defaults
                // CAMERA,RECORD_AUDIO with grant CAMERA give {GRANTED, DENIED}.
                results[i] = granted.contains(permissions[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer(permissions, results));
        }
        // A null message matches any OnPermissions message, whatever permissions it lists.
        if (awaitMessage("OnPermissions", null, TIMEOUT_MS) == null) {
            System.out.println("permissions: no message within " + TIMEOUT_MS + " ms");
        }
    }

    /** The permission dialog's answer, as the device gives it. */
    public static Intent answer(String[] permissions, int[] results) {
        // The two extras are parallel arrays: results[i] is the answer for permissions[i].
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    }

    /** Runs the main looper, where the plug-in's callbacks come, until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is tested before the deadline, so one that already holds returns true even
        // with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Running queued main-looper tasks delivers posted callbacks. The sleep gives
            // background threads time to post theirs.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    /** The first UnitySendMessage to the method (and with the message, unless null) that comes in time, else null. */
    public static String[] awaitMessage(String method, String message, long timeoutMs) throws InterruptedException {
        String[][] found = new String[1][];
        List<String[]> others = new ArrayList<String[]>();
        idleUntil(() -> {
            // Polling stops at the first match, so later messages stay queued.
            for (String[] sent; found[0] == null && (sent = UnityPlayer.messages.poll()) != null; ) {
                // A sent message is {object, method, message}; only the last two are compared.
                if (sent[1].equals(method) && (message == null || sent[2].equals(message))) {
                    found[0] = sent;
                } else {
                    others.add(sent);
                }
            }
            return found[0] != null;
        }, timeoutMs);
        // Non-matching messages go back at the tail, behind any still queued, so a later wait can
        // still find them.
        UnityPlayer.messages.addAll(others);
        // idleUntil's result is not needed: found[0] is still null when time ran out.
        return found[0];
    }

    /** Prints and writes a result; a null note means that it never came. */
    private void report(String job, String input, byte[] data, String name, String note) throws Exception {
        if (note == null) {
            System.out.println(job + " " + input + ": nothing within " + TIMEOUT_MS + " ms");
            return;
        }
        String size = "no image";
        // Null or empty data writes no file and leaves the size as "no image".
        if (data != null && data.length > 0) {
            Files.write(new File(out, name).toPath(), data);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the header; BitmapFactory sets outWidth and outHeight to -1 when the
            // bytes cannot be decoded.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            size = bounds.outWidth + "x" + bounds.outHeight;
        }
        System.out.println(job + " " + input + ": " + (data == null ? "null" : data.length) + " bytes, " + size + " " + note);
    }

    private static String[] permissions(String property, String defaults) {
        String[] names = System.getProperty(property, defaults).split(",");
        for (int i = 0; i < names.length; i++) {
            // A name with a dot is kept as given; "CAMERA" becomes "android.permission.CAMERA".
            names[i] = names[i].contains(".") ? names[i] : "android.permission." + names[i];
        }
        return names;
    }
}
