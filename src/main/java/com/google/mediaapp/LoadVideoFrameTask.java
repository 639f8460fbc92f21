/*
 * Decodes one video frame at a millisecond position on a background thread. It can scale the frame
 * to a given height, and it passes PNG bytes to the callback when done. The retriever is supplied
 * by MediaUtilities and is shared, so several tasks for the same video may use it.
 */
package com.google.mediaapp;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

public class LoadVideoFrameTask extends AsyncTask<Void, Void, FrameData>
{
	private MediaMetadataRetriever retriever;
	private IGetVideoFrameCallback callback;
	private long positionMilliseconds;
	private int height;

	public LoadVideoFrameTask(MediaMetadataRetriever retriever, IGetVideoFrameCallback callback, long positionMilliseconds, int height)
	{
		this.retriever = retriever;
		this.callback = callback;
		this.positionMilliseconds = positionMilliseconds;
		this.height = height;
	}

	@Override
	protected FrameData doInBackground(Void... params)
	{
		FrameData result;
		
		// getFrameAtTime takes microseconds, so 1500 ms becomes 1,500,000 µs. OPTION_PREVIOUS_SYNC
		// picks the sync frame at or before that time.
		Bitmap bitmap = retriever.getFrameAtTime(positionMilliseconds * 1000L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
		if (bitmap != null)
		{
			// Scale the bitmap if 'height' parameter was given
			if (height > 0)
			{
				int srcWidth = bitmap.getWidth();
				int srcHeight = bitmap.getHeight();
				// The width keeps the aspect ratio. For a 1920x1080 frame at height 270, the
				// fraction is about 1.778 and the width is 480.
				float fraction = (float)srcWidth / srcHeight;
				int width = (int)(height * fraction);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
			byte[] data = stream.toByteArray();
			result = new FrameData(data, positionMilliseconds);
		}
		else
		{
			// When no frame is decoded, the position is reported as 0 rather than the requested
			// value.
			result = new FrameData(null, 0);
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(FrameData result)
	{
		this.callback.OnGetVideoFrame(result);
	}
}
