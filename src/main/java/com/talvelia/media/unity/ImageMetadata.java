package com.talvelia.media.unity;

/**
 * Metadata of an image.
 */
public interface ImageMetadata {
    /*
     * Image width in pixels.
     */
    int getWidthPixels();

    /*
     * Image height in pixels.
     */
    int getHeightPixels();

    /**
     * Gets the rotation of the visual, in the clockwise direction in degrees.
     */
    float getRotationDegrees();
}
