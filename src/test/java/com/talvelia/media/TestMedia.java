package com.talvelia.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Makes the tests' images and videos. */
public class TestMedia {
    /** A JPEG of vertical stripes of equal width, one per colour, with the EXIF orientation given (0: none). */
    public static File jpeg(File file, int width, int height, int orientation, int... colors) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(width * i / colors.length, 0, width * (i + 1) / colors.length, height, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (orientation != 0) {
            orient(file, orientation);
        }
        return file;
    }

    /** Writes the EXIF orientation into a JPEG. */
    public static void orient(File file, int orientation) throws IOException {
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    /** An H.264 MP4 of the given number of grey frames at 25 fps. */
    public static File video(File file, int width, int height, int frames) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
        for (int i = 0; i < frames; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            Arrays.fill(picture.getPlaneData(0), (byte) (i - 100));
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }
}
