package com.talvelia.media.unity;

/**
 * Image (photo/bitmap) file source.
 */
public interface ImageFileSource extends VisualFileSource {
}
