/*
 * Copies the content behind a Uri to a local file on a background thread, checks the result as an
 * image, and reports a status code to the listener on the UI thread. doInBackground runs download,
 * and onPostExecute passes its return value on with the Uri and destination path.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/** AsyncTask to download files from Uri to storage.
 * The results are sent to the caller through the OnDownloadListener interface listener.
 * The task uses an activity context to get the content resolver.
 * 
 */
public final class UriDownloadTask extends AsyncTask<Void, Void, Integer> {
	/**
	 * Held weakly so a running task does not keep a finished activity alive; download returns -8
	 * if the activity has been collected.
	 */
	private WeakReference<Activity> activityRef;
	private OnDownloadListener listener;
	private Uri uri;
	private String destPath;
	private int timeoutMs;


	public UriDownloadTask(OnDownloadListener listener, Uri uri, String destPath, Activity activity) {

		this.listener = listener;
		this.activityRef = new WeakReference<Activity>(activity);
		this.uri = uri;
		this.destPath = destPath;
		this.timeoutMs = 6000;

	}


	@Override
	protected final void onPreExecute() {

		super.onPreExecute();

	}


	@Override
	protected final Integer doInBackground(Void... params) {

		return download();

	}


	@Override
	protected final void onPostExecute(Integer result){

		super.onPostExecute(result);

		listener.onDownloadResult(result, uri, destPath);

	}


	/**
	 * Codes: -8 no activity, -2 the input could not be opened, -5 the resolver gave no stream, -3
	 * the file could not be created, -1 cancelled mid-copy, -7 one byte or less copied, -4 any
	 * later exception. Otherwise the image check result is returned, with 1000 mapped to 0.
	 */
	private Integer download() {

		int result = 0;

		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {

			Activity activity = activityRef.get();
			if (activity == null) {

				result = -8;

				return result;

			}

			ContentResolver contentResolver = activity.getContentResolver();

			inputStream = contentResolver.openInputStream(uri);

		} catch (Exception e) {

			result = -2;

			return result;

		}

		try {

			if (inputStream != null) {

				File destFile = new File(destPath);
				try {

					outputStream = new FileOutputStream(destFile);

				} catch (Exception e1) {

					result = -3;

					inputStream.close();

					return result;

				}

			} else {

				result = -5;

				return result;

			}

			// read from the URI . copy bytes to ouput stream
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			int totalRead = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {

				// Cancellation is checked once per 1 KB chunk, so a cancelled copy leaves a
				// partial file behind.
				if (isCancelled()) {

					result = -1;

					outputStream.close();
					if (inputStream != null) {

						inputStream.close();

					}

					return result;

				}

				totalRead = totalRead + bytesRead;

				outputStream.write(buffer, 0, bytesRead);

			}

			// close the streams
			outputStream.close();
			if (inputStream != null) {

				inputStream.close();

			}


			if (totalRead > 1) {


				int imageResult = BitmapUtil.checkImageFile(destPath);

				if (imageResult == 1000) {

					result = 0;      	

				} else {

					result = imageResult;

				}

			} else {

				result = -7;

			}

		} catch (Exception e) {

			result = -4;

			String s = "Exception: "+e.getMessage();

			if (outputStream != null) {

				try {

					outputStream.close();

				} catch (IOException e1) {}

			}

			if (inputStream != null) {

				try {

					inputStream.close();

				} catch (IOException e2) {}

			}

		}

		return result;

	}



	public static interface OnDownloadListener {

		public abstract void onDownloadResult(int result, Uri remote, String local);

	}


}
