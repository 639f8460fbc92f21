package com.talvelia.media.stubs;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;
import org.jcodec.scale.ColorUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * Stand-in for the device's video decoder: a Robolectric shadow of MediaMetadataRetriever whose
 * setDataSource(String) and getFrameAtTime(long, int) decode H.264 in MP4 for real with jcodec.
 * Robolectric's own shadow, whose other members this one keeps, only gives frames registered
 * beforehand.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever extends ShadowMediaMetadataRetriever {
    private File source;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) {
            throw new IllegalArgumentException("Cannot read " + path);
        }
        source = file;
    }

    /** The sync frame at or before timeUs, whatever the option; null when there is none. */
    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (source == null) {
            return null;
        }
        try (FileChannelWrapper channel = NIOUtils.readableChannel(source)) {
            FrameGrab grab = FrameGrab.createFrameGrab(channel);
            double seconds = timeUs / 1e6;
            if (seconds < 0 || seconds >= grab.getVideoTrack().getMeta().getTotalDuration()) {
                return null;
            }
            Picture frame = grab.seekToSecondSloppy(seconds).getNativeFrame();
            return frame == null ? null : toBitmap(frame);
        } catch (Exception e) {
            return null;
        }
    }

    /** Converts to ARGB and crops the decoder's padding to the shown size. */
    private static Bitmap toBitmap(Picture frame) {
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        Rect crop = frame.getCrop() != null ? frame.getCrop() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[crop.getWidth() * crop.getHeight()];
        for (int y = 0; y < crop.getHeight(); y++) {
            for (int x = 0; x < crop.getWidth(); x++) {
                int i = ((crop.getY() + y) * frame.getWidth() + crop.getX() + x) * 3;
                // jcodec keeps samples as signed bytes, 128 below their value.
                pixels[y * crop.getWidth() + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
