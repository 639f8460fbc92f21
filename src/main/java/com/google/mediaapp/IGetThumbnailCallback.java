/*
 * Receives the result of a thumbnail load, which may be empty or cancelled.
 */
package com.google.mediaapp;

public interface IGetThumbnailCallback
{
	void OnGetThumbnail(ThumbnailData data);
}
