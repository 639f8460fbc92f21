package com.talvelia.media.unity;

/**
 * Generic file source.
 */
public interface FileSource {
    /**
     * Returns the absolute path of the specified file.
     */
    String getFilePath();
}
