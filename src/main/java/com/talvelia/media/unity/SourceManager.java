/*
 * Builds an ImageFileSource for an image file together with a crop rectangle that fits the target
 * aspect ratio inside the image. The crop is measured in stored pixels, centred horizontally and
 * anchored at the top edge.
 */
package com.talvelia.media.unity;

import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SourceManager {
  /**
   * Target width divided by height, as seen after rotation.
   */
  private final float aspectRatio;

  public SourceManager(float aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  /**
   * Only existence is checked here; unreadable or undecodable files fail later in the metadata
   * step.
   */
  private static void ensureFileExists(String path) throws FileNotFoundException {
    if (!new File(path).exists()) {
      throw new FileNotFoundException();
    }
  }

  public ImageFileSource getImageSource(String path) throws IOException {
    ensureFileExists(path);
    ImageMetadata metadata = NativeMetadataRetriever.getImageMetadata(path);
    float sourceAspectRatio = metadata.getWidthPixels() / (float) metadata.getHeightPixels();

    int width = metadata.getWidthPixels();
    int height = metadata.getHeightPixels();
    // A quarter turn swaps the sides, so the crop in stored pixels takes the inverse ratio.
    float storedAspectRatio = metadata.getRotationDegrees() % 180 == 0 ? aspectRatio : 1 / aspectRatio;

    // Example: a 4000x3000 image (ratio 1.333) with no rotation and a target of 1.0 gives -0.25,
    // so the width becomes 3000 and left becomes 500, giving the rect 500,0,3500,3000.
    float aspectRatioError = storedAspectRatio / sourceAspectRatio - 1.0f;
    if (aspectRatioError > 0.0f) {
      height = Math.round(metadata.getWidthPixels() / storedAspectRatio);
    } else {
      width = Math.round(metadata.getHeightPixels() * storedAspectRatio);
    }

    // When the height was cut instead, the width is unchanged and left is 0.
    int left = (metadata.getWidthPixels() - width) / 2;
    int top = 0;

    Rect cropArea = new Rect(
            left,
            top,
            left + width,
            top + height);

    return new ImageSourceImpl(
            path,
            metadata.getRotationDegrees(),
            cropArea,
            metadata.getWidthPixels(),
            metadata.getHeightPixels());
  }
}
