/*
 * Receives a decoded video frame; Data is null when no frame could be decoded.
 */
package com.google.mediaapp;

public interface IGetVideoFrameCallback
{
	void OnGetVideoFrame(FrameData frame);
}
