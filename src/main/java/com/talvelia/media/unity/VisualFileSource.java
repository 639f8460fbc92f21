package com.talvelia.media.unity;

import android.graphics.Rect;

/**
 * A file source with dimensions, a crop area and a rotation.
 */
public interface VisualFileSource extends FileSource {
  int getWidth();

  int getHeight();

  Rect getCropArea();

  float getRotation();
}
