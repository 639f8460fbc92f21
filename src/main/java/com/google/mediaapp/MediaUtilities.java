/*
 * Starts thumbnail and video frame loads on AsyncTask's thread pool, and classifies paths as image
 * or video by their guessed MIME type. Thumbnail tasks are kept in a FIFO queue capped at ten.
 * Each completed task removes itself through OnGetThumbnailComplete, and overflow cancels the
 * oldest. SetCurrentActivity must be called before GetThumbnail, which needs the activity's
 * ContentResolver. GetContentUri maps a file path to its MediaStore content URI by matching the
 * DATA column.
 */
package com.google.mediaapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;

public class MediaUtilities
{
	private static final int MAX_SIMULTANEOUS_THUMBNAIL_REQUEST = 10;
	private Activity currentActivity;
	private MediaMetadataRetriever retriever;
	private String retrieverSource;
	/**
	 * Tasks are held in start order with the oldest at the head, so poll() always cancels the
	 * oldest first.
	 */
	private Queue<LoadThumbnailTask> thumbnailTasks = new LinkedList<LoadThumbnailTask>();

	public MediaUtilities()
	{
		this.retriever = new MediaMetadataRetriever();
	}

	public void SetCurrentActivity(Activity activity)
	{
		this.currentActivity = activity;
	}

	public void GetThumbnail(String path, IGetThumbnailCallback callback)
	{
		LoadThumbnailTask task = new LoadThumbnailTask(this, this.currentActivity.getContentResolver(), path, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		this.thumbnailTasks.add(task);

		// Cancel the oldest requests when too many are pending
		while (this.thumbnailTasks.size() > MediaUtilities.MAX_SIMULTANEOUS_THUMBNAIL_REQUEST)
		{
			// With 10 pending, an 11th request makes the size 11 and one poll cancels the oldest.
			// cancel(false) does not interrupt a running doInBackground; its isCancelled checks
			// stop it at the next step.
			task = this.thumbnailTasks.poll();
			if (task != null)
				task.cancel(false);
		}
	}
	
	public void OnGetThumbnailComplete(LoadThumbnailTask task)
	{
		// A task already polled out by GetThumbnail is no longer in the queue, so removing it
		// changes nothing.
		this.thumbnailTasks.remove(task);
	}
	
	public void GetFrameForVideo(String path, long positionMilliseconds, int height, IGetVideoFrameCallback callback)
	{
		// Frame tasks for one path share its retriever. A new path gets a new retriever, so tasks
		// still pending for the previous path keep decoding their own video.
		if (!TextUtils.equals(this.retrieverSource, path))
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// setDataSource runs on the calling thread before any frame task for this path starts.
			retriever.setDataSource(path);
			this.retriever = retriever;
			this.retrieverSource = path;
		}

		LoadVideoFrameTask task = new LoadVideoFrameTask(this.retriever, callback, positionMilliseconds, height);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static Uri GetContentUri(ContentResolver cr, String path)
	{
		Uri uri = null;
		Uri MEDIA_EXTERNAL_CONTENT_URI = null;
		String MEDIA_DATA = null;
	    String MEDIA_ID = null;
	
	    if (IsImageFile(path))
	    {
	        MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	        MEDIA_DATA = MediaStore.Images.Media.DATA;
	        MEDIA_ID = MediaStore.Images.Media._ID;
	    }
	    else if (IsVideoFile(path))
	    {
	        MEDIA_EXTERNAL_CONTENT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	        MEDIA_DATA = MediaStore.Video.Media.DATA;
	        MEDIA_ID = MediaStore.Video.Media._ID;
	    }
	    else
	    {
	        return uri;
	    }
	
		// The query matches DATA exactly, so a relative path is made absolute first.
		String fullPath = new File(path).getAbsolutePath();
	    Cursor cursor = cr.query(MEDIA_EXTERNAL_CONTENT_URI,
	                         new String[] { MEDIA_ID } , MEDIA_DATA + "=? ",
	                         new String[] { fullPath }, null);
	    if (cursor != null && cursor.moveToFirst())
	    {
	      // If several rows share the path, the first row returned is used.
	      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	      cursor.close();
	      uri = Uri.withAppendedPath(MEDIA_EXTERNAL_CONTENT_URI, "" + id);
	    }
	    else if (cursor != null)
	    {
	      cursor.close();
	    }
	
	    return uri;
	}

	public static boolean IsImageFile(String path)
	{
		boolean result = false;
		// Only the name's extension is examined, so a ".png" name gives "image/png" and true. An
		// unknown extension gives null, which makes both IsImageFile and IsVideoFile false.
		String type = URLConnection.guessContentTypeFromName(path);
		if (type != null && type.startsWith("image"))
			result = true;
		return result;
	}

	public static boolean IsVideoFile(String path)
	{
		boolean result = false;
		String type = URLConnection.guessContentTypeFromName(path);
		if (type != null && type.startsWith("video"))
			result = true;
		return result;
	}
}
