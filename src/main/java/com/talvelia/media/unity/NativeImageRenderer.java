package com.talvelia.media.unity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Renderer that utilizes built-in android libraries.
 * Supports processing provided source bitmap to correspond to the source.
 */
public class NativeImageRenderer extends BaseRenderer {
    private Bitmap bitmap;
    private Paint paint;

    /**
     * Apply Paint to a Canvas.
     *
     * @param canvas Canvas which is used.
     * @param paint Visual effects paint.
     */
    protected static void applyVisualEffects(Canvas canvas, Bitmap bitmap, Paint paint) {
        // based on bitmap size, fit the canvas as much as possible
        Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAlpha(255);
        // Draws the whole bitmap into the clip bounds, which is the full frame for a new Canvas,
        // stretching if the aspect ratios differ.
        canvas.drawBitmap(bitmap, source, canvas.getClipBounds(), paint);
    }

    public void init(ImageFileSource imageSource, int width, int height) throws Throwable {
        // Upscaling is on, so small sources are enlarged before the final draw.
        bitmap = load(imageSource, width, height, true);
        paint = new Paint();
        paint.setFilterBitmap(true);
    }

    public void apply(Bitmap frame) throws Throwable {
        applyVisualEffects(new Canvas(frame), bitmap, paint);
    }

    public void release() throws Throwable {
        // dispose used resources
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
