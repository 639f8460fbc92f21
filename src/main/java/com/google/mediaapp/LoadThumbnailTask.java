/*
 * Loads the MediaStore mini thumbnail for an image or video path on a background thread and
 * delivers it as PNG bytes through a callback. doInBackground resolves the path to a content URI,
 * fetches the thumbnail and encodes it, checking isCancelled between steps so a cancelled task
 * stops early. Both onPostExecute and onCancelled hand the callback a non-null ThumbnailData,
 * which is empty when nothing was loaded. Only a completed, uncancelled task tells MediaUtilities
 * to drop it from its pending queue.
 */
package com.google.mediaapp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

public class LoadThumbnailTask extends AsyncTask<Void, Void, ThumbnailData>
{
	private ContentResolver contentResolver;
	private String path;
	private IGetThumbnailCallback callback;
	private MediaUtilities mediaUtilities;

	public LoadThumbnailTask(MediaUtilities mediaUtilities, ContentResolver cr, String path, IGetThumbnailCallback callback)
	{
		this.contentResolver = cr;
		this.path = path;
		this.callback = callback;
		this.mediaUtilities = mediaUtilities;
	}

	@Override
	protected ThumbnailData doInBackground(Void... params)
	{
		ThumbnailData result = null;
		if (!isCancelled())
		{
			Uri uri = MediaUtilities.GetContentUri(this.contentResolver, this.path);
			if (uri != null)
			{
				Bitmap bitmap = null;
				if (!isCancelled())
				{
					if (MediaUtilities.IsImageFile(this.path))
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(this.contentResolver, ContentUris.parseId(uri), MediaStore.Images.Thumbnails.MINI_KIND, null);
					else if (MediaUtilities.IsVideoFile(this.path))
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(this.contentResolver, ContentUris.parseId(uri), MediaStore.Video.Thumbnails.MINI_KIND, null);

					if (!isCancelled() && bitmap != null)
					{
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						if (!isCancelled())
						{
							byte[] data = stream.toByteArray();
							result = new ThumbnailData(data, false);
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(ThumbnailData result)
	{
		// A null result covers three cases: a cancel seen in the background, no matching
		// MediaStore row, or no thumbnail. Each becomes an empty array so the callback never
		// receives null.
		if (result == null)
			result = new ThumbnailData(new byte[0], false);

		if (this.isCancelled())
			result.Cancelled = true;
		
		this.callback.OnGetThumbnail(result);
		if (!this.isCancelled())
			this.mediaUtilities.OnGetThumbnailComplete(this);
	}
	
	@Override
	protected void onCancelled(ThumbnailData result)
	{
		// Runs instead of onPostExecute after cancel(). It does not call OnGetThumbnailComplete,
		// because tasks cancelled by MediaUtilities.GetThumbnail were already polled out of its
		// queue.
		if (result == null)
			result = new ThumbnailData(new byte[0], true);
		else
			result.Cancelled = true;
			
		this.callback.OnGetThumbnail(result);		
	}
}
