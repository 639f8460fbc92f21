/*
 * Checks MediaUtilities' asynchronous thumbnails and video frames against a fresh Activity for
 * each test. The helpers thumbnail and frame make one request, wait through
 * UnityHostExample.idleUntil for its callback, and fail the test if none comes within 10 s. The
 * cases cover PNG output for stored images and videos, empty data for other files, frame scaling
 * and past-the-end failure, two pending frames of different videos, cancelling the oldest of
 * eleven pending requests, and the name-only type checks.
 */
package com.google.mediaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.talvelia.media.TestMedia;
import com.talvelia.media.example.MediaScanner;
import com.talvelia.media.example.UnityHostExample;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private MediaUtilities utilities;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        utilities = new MediaUtilities();
        utilities.SetCurrentActivity(activity);
    }

    /**
     * The one-element array lets the lambda hand the result out; assertTrue fails the test if no
     * callback comes in time.
     */
    private ThumbnailData thumbnail(String path) throws Exception {
        ThumbnailData[] result = new ThumbnailData[1];
        utilities.GetThumbnail(path, data -> result[0] = data);
        assertTrue(UnityHostExample.idleUntil(() -> result[0] != null, 10000));
        return result[0];
    }

    private FrameData frame(String path, long positionMs, int height) throws Exception {
        FrameData[] result = new FrameData[1];
        utilities.GetFrameForVideo(path, positionMs, height, data -> result[0] = data);
        assertTrue(UnityHostExample.idleUntil(() -> result[0] != null, 10000));
        return result[0];
    }

    /**
     * Returns null for undecodable bytes, so a following getWidth fails with a
     * NullPointerException rather than an assertion.
     */
    private static Bitmap decode(byte[] png) {
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void thumbnailOfStoredImageAndVideoIsPngAndOtherFilesGiveEmptyData() throws Exception {
        // The image and video are scanned so their paths are the store's; the text file stays an
        // unstored plain path.
        String image = MediaScanner.scan(activity.getContentResolver(), TestMedia.jpeg(folder.newFile("photo.jpg"), 64, 48, 0, Color.RED));
        String video = MediaScanner.scan(activity.getContentResolver(), TestMedia.video(folder.newFile("clip.mp4"), 320, 180, 10));
        File text = folder.newFile("notes.txt");

        ThumbnailData imageThumbnail = thumbnail(image);
        assertEquals(64, decode(imageThumbnail.Data).getWidth());
        assertFalse(imageThumbnail.Cancelled);
        assertEquals(320, decode(thumbnail(video).Data).getWidth());
        // A file that is neither image nor video still calls back, with an empty array rather than
        // null.
        assertEquals(0, thumbnail(text.getPath()).Data.length);
    }

    @Test
    public void frameIsScaledToHeightKeepingAspectAndEchoesPosition() throws Exception {
        String video = TestMedia.video(folder.newFile("clip.mp4"), 320, 180, 50).getPath();

        // Height 90 of a 320x180 video keeps the 16:9 ratio: width 320 * 90 / 180 = 160.
        FrameData frame = frame(video, 1500, 90);

        assertEquals(1500, frame.PositionMilliseconds);
        Bitmap bitmap = decode(frame.Data);
        assertEquals(160, bitmap.getWidth());
        assertEquals(90, bitmap.getHeight());
    }

    @Test
    public void frameHeightZeroKeepsDecodedSizeAndPastTheEndFails() throws Exception {
        // 25 frames at TestMedia's 25 fps make a one-second video, so 5000 ms lies past its end.
        String video = TestMedia.video(folder.newFile("clip.mp4"), 320, 180, 25).getPath();

        Bitmap decoded = decode(frame(video, 0, 0).Data);
        assertEquals(320, decoded.getWidth());
        assertEquals(180, decoded.getHeight());
        FrameData pastEnd = frame(video, 5000, 90);
        assertNull(pastEnd.Data);
        // On failure the position comes back as 0, not the asked 5000.
        assertEquals(0, pastEnd.PositionMilliseconds);
    }

    @Test
    public void pendingFrameKeepsItsVideoWhenAnotherVideoIsAsked() throws Exception {
        String wide = TestMedia.video(folder.newFile("wide.mp4"), 320, 180, 10).getPath();
        String small = TestMedia.video(folder.newFile("small.mp4"), 160, 120, 10).getPath();
        // The paused executor holds all AsyncTask work until runAll, so both requests are pending
        // at once before either runs.
        PausedExecutorService pool = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(pool);
        FrameData[] frames = new FrameData[2];

        utilities.GetFrameForVideo(wide, 0, 0, data -> frames[0] = data);
        utilities.GetFrameForVideo(small, 0, 0, data -> frames[1] = data);
        pool.runAll();
        // Delivers the callbacks that the finished tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(320, decode(frames[0].Data).getWidth());
        assertEquals(160, decode(frames[1].Data).getWidth());
    }

    @Test
    public void eleventhPendingRequestCancelsTheOldest() throws Exception {
        String image = MediaScanner.scan(activity.getContentResolver(), TestMedia.jpeg(folder.newFile("photo.jpg"), 64, 48, 0, Color.RED));
        List<String> order = new ArrayList<String>();
        ThumbnailData[] first = new ThumbnailData[1];
        // The oldest of eleven requests; order records every callback, cancelled or not.
        utilities.GetThumbnail(image, data -> { first[0] = data; order.add("first"); });
        for (int i = 0; i < 10; i++) {
            utilities.GetThumbnail(image, data -> order.add("other"));
        }

        // All eleven callbacks still come; the first carries Cancelled instead of being dropped.
        assertTrue(UnityHostExample.idleUntil(() -> order.size() == 11, 10000));
        assertTrue(first[0].Cancelled);
    }

    @Test
    public void typeComesFromTheNameAloneAndUnstoredPathsHaveNoUri() {
        assertTrue(MediaUtilities.IsImageFile("/no/such/photo.png"));
        assertFalse(MediaUtilities.IsVideoFile("/no/such/photo.png"));
        assertTrue(MediaUtilities.IsVideoFile("/no/such/clip.mp4"));
        assertFalse(MediaUtilities.IsImageFile("/no/such/notes.txt"));
        // A path that was never scanned has no store row, so no content URI.
        assertNull(MediaUtilities.GetContentUri(activity.getContentResolver(), "/no/such/photo.png"));
    }
}
