/*
 * Renders a visual source into a new ARGB_8888 bitmap of exactly the requested size using
 * NativeImageRenderer. Only image sources are handled, and any other source yields null. The
 * renderer is released after a failed init and, through finally, after every apply, so its loaded
 * bitmap is recycled in every case.
 */
package com.talvelia.media.unity;

import android.graphics.Bitmap;

/**
 * Cover image creator that uses native (built-in) Android renderers.
 */
public class NativeCoverImageMaker {

    /**
     * Rounds up to a multiple of 16, so 100 becomes 112 and 96 stays 96.
     */
    protected static int getAligned(int number) {
        return (int) (Math.ceil(number / 16d) * 16);
    }

    public static Bitmap create(VisualFileSource visualSource, int width, int height) throws Throwable {
        Bitmap bitmap = null;
        // Image file
        if (visualSource instanceof ImageFileSource) {
            bitmap = create((ImageFileSource) visualSource, width, height);
        }
        return bitmap;
    }

    private static Bitmap create(ImageFileSource imageSource, int width, int height) throws Throwable {
        NativeImageRenderer renderer = new NativeImageRenderer();
        try {
            renderer.init(imageSource, width, height);
        } catch (Throwable e) {
            renderer.release();
            throw e;
        }
        return render(renderer, width, height);
    }

    private static Bitmap render(final NativeImageRenderer renderer, int width, int height) throws Throwable {
        // If apply throws, the exception propagates after the release and this frame is not
        // returned.
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            renderer.apply(frame);
        } finally {
            renderer.release();
        }
        return frame;
    }
}
