package com.google.mediaapp;

/**
 * Video frame result; Data is null and position 0 when retrieval failed.
 */
public class FrameData
{
	public byte[] Data; // Data is PNG encoded.
	public long PositionMilliseconds; // The requested frame position in [msec].
	
	public FrameData(byte[] data, long positionMilliseconds)
	{
		Data = data;
		PositionMilliseconds = positionMilliseconds;
	}
}
