package com.talvelia.media.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads bitmap from file and scales it to specified size.
 */
public class BitmapLoader {

    /**
     * load always uses HighQuality. MemoryEfficient would take the larger raw ratio, not a power
     * of two.
     */
    public enum Mode {
        HighQuality,
        MemoryEfficient
    }

    private final String srcPath;
    private int srcWidth;
    private int srcHeight;
    /**
     * Creates bitmap loader.
     *
     * @param srcPath Absolute path to the source bitmap file.
     */
    public BitmapLoader(String srcPath) {
        this(srcPath, -1, -1);
    }
    /**
     * Creates bitmap loader.
     *
     * @param srcPath Absolute path to the source bitmap file.
     * @param srcWidth Width of the source bitmap.
     * @param srcHeight Height of the source bitmap.
     */
    public BitmapLoader(String srcPath, int srcWidth, int srcHeight) {
        this.srcPath = srcPath;
        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
    }
    /**
     * Loads bitmap from file and scales it down to try fit in specified size.
     *
     * @param maxWidth Max width of the scaled bitmap.
     * @param maxHeight Max height of the scaled bitmap.
     *
     * @return Bitmap loaded from file and scaled to specified size.
     */
    public Bitmap loadScaled(int maxWidth, int maxHeight) {
        // Negative dimensions mean unknown. They are read from the file header once and kept for
        // later calls.
        if (srcWidth < 0 || srcHeight < 0) {
            // determine source (orignal size) bitmap size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decodes bounds only, without pixel memory. outWidth and outHeight are -1 if the file
            // cannot be decoded.
            BitmapFactory.decodeFile(srcPath, options);
            srcWidth = options.outWidth;
            srcHeight = options.outHeight;
        }

        return load(srcPath, maxWidth, maxHeight, srcWidth, srcHeight);
    }
    /**
     * Loads bitmap from file without scaling.
     */
    public Bitmap load() {
        // With Integer.MAX_VALUE both ratios round to 0, giving sample size 0, which BitmapFactory
        // treats as 1.
        return loadScaled(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private static Bitmap load(String srcPath, int maxWidth, int maxHeight, int srcWidth, int srcHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(srcWidth, srcHeight, maxWidth, maxHeight, Mode.HighQuality);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(srcPath, options);
    }

    private static int calculateInSampleSize(int imageWidth, int imageHeight, int reqWidth, int reqHeight, Mode scaleMode) {
        // Ratio of the image size to the requested size
        int stretch_width = Math.round((float)imageWidth / reqWidth);
        int stretch_height = Math.round((float)imageHeight / reqHeight);

        // HighQuality takes the smaller power-of-two ratio. For example, ratios 3 and 5 give
        // min(2, 4) = 2, so neither side is shrunk past the less-stretched one.
        int sampleSize = scaleMode == Mode.HighQuality ? Math.min(
                getPreviousPowerOfTwo(stretch_width),
                getPreviousPowerOfTwo(stretch_height)) :
                Math.max(
                        stretch_width,
                        stretch_height);

        return sampleSize;
    }

    // use the most significant bit method to find the greatest power of two not larger than the input value
    private static int getPreviousPowerOfTwo(int i) {
        i = i | (i >> 1);
        i = i | (i >> 2);
        i = i | (i >> 4);
        i = i | (i >> 8);
        i = i | (i >> 16);
        return i - (i >> 1);
    }
}
