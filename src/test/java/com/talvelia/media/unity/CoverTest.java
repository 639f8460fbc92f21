/*
 * Checks the plug-in's cover path: ImageLoader and MediaProvider report through UnityPlayer
 * messages and hand out JPEG bytes by id. Below them, SourceManager picks the crop, BitmapLoader
 * subsamples, NativeMetadataRetriever reads the EXIF rotation, and NativeCoverImageMaker renders
 * the exact size. setUp empties the static message queue so that a message left by an earlier test
 * cannot satisfy awaitMessage.
 */
package com.talvelia.media.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.talvelia.media.TestMedia;
import com.talvelia.media.example.MediaScanner;
import com.talvelia.media.example.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
    }

    private static Bitmap decode(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Asserts the colour within a JPEG's tolerance. */
    private static void assertColor(int expected, int actual) {
        // A tolerance of 40 per channel absorbs JPEG's lossy colour shifts.
        assertEquals(Color.red(expected), Color.red(actual), 40);
        assertEquals(Color.green(expected), Color.green(actual), 40);
        assertEquals(Color.blue(expected), Color.blue(actual), 40);
    }

    @Test
    public void imageLoaderSendsIdThenGivesJpegOfAskedSizeOnce() throws Exception {
        File image = TestMedia.jpeg(folder.newFile("photo.jpg"), 400, 300, 0, Color.RED);
        ImageLoader loader = new ImageLoader();
        loader.init();

        // A 400x300 photo asked for as 320x180 must come back at exactly that size.
        loader.requestImage("Host", "OnCover", "id1", image.getPath(), 320, 180);

        assertNotNull(UnityHostExample.awaitMessage("OnCover", "id1", 10000));
        Bitmap cover = decode(loader.getImageBytes("id1"));
        assertEquals(320, cover.getWidth());
        assertEquals(180, cover.getHeight());
        // The bytes are handed out once; a second read for the same id gives null.
        assertNull(loader.getImageBytes("id1"));
    }

    @Test
    public void imageLoaderSendsNothingForUnreadableFile() throws Exception {
        ImageLoader loader = new ImageLoader();
        loader.init();

        loader.requestImage("Host", "OnCover", "bad", folder.newFile("notes.txt").getPath(), 320, 180);

        // With a null message, any OnCover message would fail this check, not only one for "bad".
        assertNull(UnityHostExample.awaitMessage("OnCover", null, 2000));
        assertNull(loader.getImageBytes("bad"));
    }

    @Test
    public void mediaProviderCountsStoreImagesNewestModifiedFirst() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // scan stores lastModified divided by 1000, so these become 1000, 3000 and 2000 s, and
        // newest first orders GREEN, BLUE, RED.
        long[] modified = {1000000L, 3000000L, 2000000L};
        for (int i = 0; i < colors.length; i++) {
            File image = TestMedia.jpeg(folder.newFile("photo" + i + ".jpg"), 40, 30, 0, colors[i]);
            image.setLastModified(modified[i]);
            MediaScanner.scan(activity.getContentResolver(), image);
        }
        // The video is stored too, yet the count stays 3: only images count.
        MediaScanner.scan(activity.getContentResolver(), TestMedia.video(folder.newFile("clip.mp4"), 32, 16, 2));
        MediaProvider provider = new MediaProvider();
        provider.init(activity);

        assertEquals(3, provider.getCount());
        // Position 3 equals the count. It is asked before g0, and the last line checks that it
        // never sends a message.
        provider.requestImage("Host", "OnGallery", "g3", 3, 32, 18);
        provider.requestImage("Host", "OnGallery", "g0", 0, 32, 18);
        assertNotNull(UnityHostExample.awaitMessage("OnGallery", "g0", 10000));
        // (16, 9) is the centre of the 32x18 cover, away from edge artefacts.
        assertColor(Color.GREEN, decode(provider.getImageBytes("g0")).getPixel(16, 9));
        assertNull(provider.getImageBytes("g0"));
        assertNull(UnityHostExample.awaitMessage("OnGallery", null, 1000));
    }

    @Test
    public void sourceCropKeepsFullWidthFromTopOrFullHeightCentred() throws Exception {
        String path = TestMedia.jpeg(folder.newFile("photo.jpg"), 400, 200, 0, Color.RED).getPath();

        // The SourceManager value is width over height. For 400x200, 4 gives 400 by 400 / 4 = 100
        // from the top, and 1 gives a centred 200x200 square whose left edge is (400 - 200) / 2 =
        // 100.
        assertEquals(new Rect(0, 0, 400, 100), new SourceManager(4f).getImageSource(path).getCropArea());
        assertEquals(new Rect(100, 0, 300, 200), new SourceManager(1f).getImageSource(path).getCropArea());
    }

    @Test
    public void sampleSizeIsTheSmallerPowerOfTwoOfTheSideRatios() throws Exception {
        // Side ratios 3 and 5 give sample sizes 2 and 4; the smaller one, 2, is used.
        String path = TestMedia.jpeg(folder.newFile("photo.jpg"), 1200, 1000, 0, Color.RED).getPath();

        Bitmap bitmap = new BitmapLoader(path).loadScaled(400, 200);

        // Only subsampling happens here: 600x500 stays larger than the asked 400x200 rather than
        // being scaled to it.
        assertEquals(600, bitmap.getWidth());
        assertEquals(500, bitmap.getHeight());
    }

    @Test
    public void exifOrientationGivesRotationWhateverTheCaseOfTheJpegName() throws Exception {
        File image = TestMedia.jpeg(folder.newFile("photo.jpg"), 40, 30, 0, Color.RED);
        int[] orientations = {ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
        float[] rotations = new float[orientations.length];
        for (int i = 0; i < orientations.length; i++) {
            // Each round rewrites the orientation in the same file, so each reading sees only the
            // latest tag.
            TestMedia.orient(image, orientations[i]);
            rotations[i] = NativeMetadataRetriever.getImageMetadata(image.getPath()).getRotationDegrees();
        }
        File upperCase = new File(folder.getRoot(), "PHOTO.JPG");
        // After the loop the tag is ROTATE_270, so the upper-case name must read back 270.
        image.renameTo(upperCase);

        assertArrayEquals(new float[] {90f, 180f, 270f}, rotations, 0f);
        assertEquals(270f, NativeMetadataRetriever.getImageMetadata(upperCase.getPath()).getRotationDegrees(), 0f);
    }

    @Test
    public void coverHasExactlyTheAskedSizeRotatedAsExifSays() throws Throwable {
        // Stored left red, right blue; orientation 6 turns it a quarter clockwise: top red, bottom blue.
        String path = TestMedia.jpeg(folder.newFile("photo.jpg"), 400, 200, ExifInterface.ORIENTATION_ROTATE_90, Color.RED, Color.BLUE).getPath();

        // 0.5 matches the asked 100x200 cover, so the crop needs no further trimming before
        // rotation.
        Bitmap cover = NativeCoverImageMaker.create(new SourceManager(0.5f).getImageSource(path), 100, 200);

        assertEquals(100, cover.getWidth());
        assertEquals(200, cover.getHeight());
        assertColor(Color.RED, cover.getPixel(50, 20));
        assertColor(Color.BLUE, cover.getPixel(50, 180));
        // A landscape cover of the turned photo crops the stored pixels to the inverse ratio.
        assertEquals(new Rect(150, 0, 250, 200), new SourceManager(2f).getImageSource(path).getCropArea());
    }

    @Test
    public void coverOfMissingFileThrowsFileNotFoundAndSourceOfUndecodableFileThrows() throws Throwable {
        ImageSourceImpl missing = new ImageSourceImpl(new File(folder.getRoot(), "none.jpg").getPath(), 0f, new Rect(0, 0, 10, 10), 10, 10);
        try {
            // The missing file is noticed only when the cover is made, and shows up as
            // FileNotFoundException.
            NativeCoverImageMaker.create(missing, 10, 10);
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // A file that does not decode as an image fails already when its source is built.
            new SourceManager(1f).getImageSource(folder.newFile("notes.txt").getPath());
            fail();
        } catch (IOException expected) {
        }
    }
}
