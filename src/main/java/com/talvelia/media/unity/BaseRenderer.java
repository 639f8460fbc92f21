/*
 * Decodes a visual file source into a bitmap sized for a target, then crops it to the source's
 * crop area and applies the source's rotation. Crop coordinates are in the source's full pixel
 * size and are rescaled to the downsampled bitmap. Each intermediate bitmap is recycled once a
 * distinct replacement exists.
 */
package com.talvelia.media.unity;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileNotFoundException;

public class BaseRenderer {
    protected static Bitmap load(final VisualFileSource source, int width, int height, boolean defaultUpscale) throws Throwable {
        // A missing file throws FileNotFoundException before any decoding is attempted.
        if (!new File(source.getFilePath()).exists()) {
            throw new FileNotFoundException("No source file");
        }

        BitmapLoader loader = new BitmapLoader(source.getFilePath(), source.getWidth(), source.getHeight());
        Bitmap loadedBitmap = loader.loadScaled(width, height);
        if (loadedBitmap == null) {
            throw new NullPointerException("Loaded bitmap is null");
        }
        // crop the loaded bitmap to the source crop area and apply the source rotation
        int x = loadedBitmap.getWidth() * source.getCropArea().left / source.getWidth();
        int y = loadedBitmap.getHeight() * source.getCropArea().top / source.getHeight();
        int w = loadedBitmap.getWidth() * source.getCropArea().width() / source.getWidth();
        int h = loadedBitmap.getHeight() * source.getCropArea().height() / source.getHeight();
        Matrix m = new Matrix();
        if (source.getRotation() != 0f) {
            m.postRotate(source.getRotation());
        }
        // createBitmap may return the same instance when no change is needed, so the original is
        // recycled only if a new bitmap came back.
        Bitmap loadedBitmapCropped = Bitmap.createBitmap(loadedBitmap, x, y, w, h, m, true);
        if (loadedBitmapCropped != loadedBitmap) {
            loadedBitmap.recycle();
        }

        // Upscaling happens only when both sides are smaller than the target. The bitmap is then
        // stretched to exactly width x height, without keeping its aspect ratio.
        if (defaultUpscale && loadedBitmapCropped.getWidth() < width && loadedBitmapCropped.getHeight() < height) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(loadedBitmapCropped, width, height, true);

            if (loadedBitmapCropped != scaledBitmap) {
                loadedBitmapCropped.recycle();
                loadedBitmapCropped = scaledBitmap;
            }
        }

        return loadedBitmapCropped;
    }
}
