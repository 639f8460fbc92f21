/*
 * Holds an image file's path, rotation, crop rectangle and full pixel size in final fields, for
 * BaseRenderer.load to read.
 */
package com.talvelia.media.unity;

import android.graphics.Rect;

public class ImageSourceImpl implements ImageFileSource {
    private final String filePath;
    private final float rotation;
    /**
     * The crop rectangle uses the same pixel coordinates as width and height. BaseRenderer
     * rescales it by the ratio of the decoded size to these values.
     */
    private final Rect cropArea;
    private final int width;
    private final int height;

    public ImageSourceImpl(String filePath, float rotation, Rect cropArea, int width, int height) {
        this.filePath = filePath;
        this.rotation = rotation;
        this.cropArea = cropArea;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public Rect getCropArea() {
        return cropArea;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
