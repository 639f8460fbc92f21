/*
 * Reads an image file's pixel size without decoding its pixels and, for files with a JPEG
 * extension, its EXIF rotation, and returns them as an immutable ImageMetadata value.
 * getImageMetadata does this in one pass: it asks BitmapFactory for bounds only, rejects sizes
 * that are not positive, then maps the EXIF orientation tag to degrees. Two other private helpers
 * open media through the platform retriever and extractor classes; each turns a failure into an
 * IOException.
 */
package com.talvelia.media.unity;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.IOException;
import java.util.Locale;

/**
 * Utility for getting metadata from media files.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NativeMetadataRetriever {

  private static MediaMetadataRetriever createMediaMetadataRetriever(String path)
          throws IOException {
    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    try {
      metaRetriever.setDataSource(path);
    } catch (RuntimeException e) {
      throw new IOException(e);
    }
    return metaRetriever;
  }

  private static MediaFormat getMediaFormat(String path, String mimePrefix)
          throws IOException {
    MediaExtractor mediaExtractor = new MediaExtractor();
    mediaExtractor.setDataSource(path);
    for (int i = 0; i < mediaExtractor.getTrackCount(); ++i) {
      MediaFormat mf = mediaExtractor.getTrackFormat(i);
      String mime = mf.getString(MediaFormat.KEY_MIME);
      if (mime.startsWith(mimePrefix)) {
        mediaExtractor.release();
        return mf;
      }
    }
    mediaExtractor.release();
    throw new IOException("No track for " + mimePrefix);
  }

  public static ImageMetadata getImageMetadata(String imagePath) throws IOException {
    // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and returns null,
    // so no pixel memory is allocated and the ignored return value is expected.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(imagePath, options);

    int width = options.outWidth;
    int height = options.outHeight;
    // Zero dimensions, and the -1 that a file which can't be decoded gives, are rejected here,
    // before any caller divides by them to get an aspect ratio.
    if (width <= 0 || height <= 0) {
      throw new IOException("Invalid image width/height");
    }

    float rotation = 0.0f;
    // EXIF orientation is read only for these JPEG extensions, in any case: cameras write ".JPG".
    String lowerCasePath = imagePath.toLowerCase(Locale.ROOT);
    if (lowerCasePath.endsWith(".jpg")
            || lowerCasePath.endsWith(".jpeg")
            || lowerCasePath.endsWith(".jpe")
            || lowerCasePath.endsWith(".jif")
            || lowerCasePath.endsWith(".jfif")
            || lowerCasePath.endsWith(".jfi")) {
      // The constructor reads the file again and throws IOException if it cannot, which reaches
      // the caller unchanged.
      ExifInterface ei = new ExifInterface(imagePath);
      // A file without an orientation tag counts as normal, which gives a rotation of zero.
      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      // Width and height stay in stored order whatever the rotation: a photo stored 4000x3000 with
      // ROTATE_90 gives width 4000, height 3000 and rotation 90, and callers must swap the sides
      // themselves.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          rotation = 90.0f;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          rotation = 180.0f;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          rotation = 270.0f;
          break;
        // Mirrored orientations such as FLIP_HORIZONTAL, TRANSPOSE and TRANSVERSE land here as
        // well, so the result reports no rotation for them and no mirroring.
        default:
          rotation = 0.0f;
          break;
      }
    }

    // A still image has no duration or audio, so those three fields are set to zero.
    return new MetadataImpl(
            /* durationMicros= */ 0L,
            /* widthPixels= */ width,
            /* heightPixels= */ height,
            /* rotationDegrees= */ rotation,
            /* sampleRate= */ 0,
            /* channelCount= */ 0);
  }

  /**
   * Immutable value holder; for this type only the width, height and rotation are readable through
   * the interface getters.
   */
  static class MetadataImpl implements ImageMetadata {
    private final long durationMicros;
    private final int widthPixels;
    private final int heightPixels;
    private final float rotationDegrees;
    private final int sampleRate;
    private final int channelCount;

    MetadataImpl(
            long durationMicros,
            int widthPixels,
            int heightPixels,
            float rotationDegrees,
            int sampleRate,
            int channelCount) {
      this.durationMicros = durationMicros;
      this.widthPixels = widthPixels;
      this.heightPixels = heightPixels;
      this.rotationDegrees = rotationDegrees;
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
    }

    @Override
    public int getWidthPixels() {
      return widthPixels;
    }

    @Override
    public int getHeightPixels() {
      return heightPixels;
    }

    @Override
    public float getRotationDegrees() {
      return rotationDegrees;
    }
  }

}
