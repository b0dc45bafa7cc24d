package com.brirato.vyslib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class StorageUtils {


	/**
	 * Returns 1 if external storage is writable, 0 if read-only, -1 if unavailable and -2 if the
	 * state lookup threw.
	 */
	private static int getStorageState() {

		int result = -1;

		String state;
		try {

			state = Environment.getExternalStorageState();

		} catch (NullPointerException e) {

			result = -2;
			return result;

		}

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else{
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable != true) {

			result = -1;

		} else if (mExternalStorageAvailable == true && mExternalStorageWriteable == false) {

			result = 0;

		} else if (mExternalStorageAvailable == true && mExternalStorageWriteable == true) {

			result = 1;

		}

		return result;

	}



	/**
	 * Returns the app's external files dir when external storage is writable,
	 * otherwise the internal files dir, and the cache dir as a last resort.
	 */
	private static File getBaseDir(Activity activity) {
		final int storageState = getStorageState();
		File out = null;
		if (storageState == 1) {
			out = activity.getExternalFilesDir(null);
			// External dir counts only when it exists or can be made.
			if ((out == null) || ((out.exists() == false) && (out.mkdirs() == false))) {
				out = null;
			}
			if (out != null) {
				// add a .nomedia file to stop gallery loader finding Media files
				try {
					final File nomediaFile = new File(out, ".nomedia");
					// createNewFile does nothing when .nomedia already exists.
					nomediaFile.createNewFile();
				} catch (IOException e) {
				}
				return out;
			}
		}
		// try internal storage
		try {
			out = activity.getFilesDir();
			if (out == null) {
				out = activity.getFilesDir();
			}
		} catch (Exception e1) {
			out = activity.getFilesDir();
		}
		// mkdirs's result is ignored; the exists() test below decides whether to fall back to the
		// cache dir.
		if (out != null) {
			out.mkdirs();
		}
		// if nothing above has worked, use the cache dir
		if ((out == null) || (out.exists() == false)) {
			out = activity.getCacheDir();
		}
		return out;
	}
	
	
	/**
	 * Returns the given sub-dir of the app's base dir, creating it if needed,
	 * or the base dir itself if the sub-dir can't be made. A .nomedia file is
	 * added to the returned dir.
	 * 
	 * @param subDir name of the sub-dir
	 * @param activity
	 * @return the dir, or null if no base dir is available
	 */
	public static File getAppSubDirectory(String subDir, Activity activity) {
		final File baseDir = getBaseDir(activity);
		if(baseDir==null){
			return null;
		}
		File result = baseDir;
		File out = new File(baseDir, subDir);
		if ((out.exists() == false)) {
			out.mkdirs();
		}
		// If the sub-dir can't be made, or the name is an existing plain file, the base dir is
		// returned in its place.
		if (out.exists() && out.isDirectory()) {
			result = out;
		}
		// add a .nomedia file to the chosen dir
		final File nomediaFile = new File(result, ".nomedia");
		if (nomediaFile.exists() == false) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
			}
		}
		return result;
	}
	
	
	public static File getPictureFile(Activity activity, String applicationName) {
		return createMediaFile(activity, applicationName, Environment.DIRECTORY_PICTURES, "jpg");
	}

	public static File getVideoFile(Activity activity, String applicationName) {
		return createMediaFile(activity, applicationName, Environment.DIRECTORY_MOVIES, "mp4");
	}
	
	/**
	 * Returns the file to write, not yet created, named by the current millisecond: e.g.
	 * 1700000000000.jpg. Two calls in the same millisecond give the same name.
	 */
	private static File createMediaFile(Activity activity, String applicationName, String directoryType, String fileExt) {
		File result = null;
		// try the public storage dir
		try {
			// The public dir comes first; the app's external dir is used if it can't be made.
			File storageDir = Environment.getExternalStoragePublicDirectory(directoryType);
			result = new File(storageDir, applicationName);
			if (!result.isDirectory() && !result.mkdirs()) result = null;
		} catch (Exception e1) {
			// well try private files dir on sd card
		}
		if (result == null) {
			// try app root dir on sdcard
			try {
				File storageDir = activity.getExternalFilesDir(null);
				if (storageDir!=null) {
					result = new File(storageDir, applicationName);
				}
			} catch (Exception e1) {
				result = null;
			}

		}
		// if nothing works
		if (result == null) {
			return null;
		}
		// make dir if it does not exist
		try {
			if (result.exists() == false) {
				result.mkdirs();
			}
			if(result.exists()==false){
				result = null;
			}
		} catch (Exception e) {
			result = null;
		}
		if(result==null){
			return null;
		}
		long ts = System.currentTimeMillis();
		String new_file_name = String.valueOf(ts);
		String file_name = new_file_name +"."+ fileExt;
		// name the file after the current time
		result = new File(result, file_name);
		return result;
	}


}
