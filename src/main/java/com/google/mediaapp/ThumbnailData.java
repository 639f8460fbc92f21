/*
 * Carries PNG thumbnail bytes, which are empty when none were loaded, and whether the request was
 * cancelled.
 */
package com.google.mediaapp;

public class ThumbnailData
{
	public byte[] Data;
	public boolean Cancelled = false;
	
	public ThumbnailData(byte[] data, boolean cancelled)
	{
		this.Data = data;
		this.Cancelled = cancelled;
	}
}
