/*
 * Lists asset files by extension and copies an asset or a plain file to a path, reporting the
 * outcome as an int that is 0 on success and negative otherwise. listAssets wraps its single
 * extension in an array for the filter, and copyFile turns both paths into File objects for the
 * stream copy.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AssetUtils {


	public static String[] listAssets(String path, String ext, Context ctx) {

		String[] extArr = new String[]{ext};

		return filterAssetsByExtensions(path, extArr, ctx);
	}


	/**
	 * Returns paths built as path plus separator plus name, or null rather than an empty array
	 * when nothing matches. Example: with path tips and extension .png, asset A.PNG is lowercased
	 * to a.png, matches, and is returned as tips/A.PNG.
	 */
	private static String[] filterAssetsByExtensions(String path, String[] extensions, Context ctx) {

		String[] files = null;

		AssetManager assetManager = ctx.getAssets();

		try {

			files = assetManager.list(path);

		} catch (IOException e) {

		}

		List<String> fileList = new ArrayList<String>();

		int fileCount = 0;
		for (String filePath : files) {

			// check extension
			boolean extFound = false;
			for (int i = 0; i <= 0; i++) {

				// Only the file name is lowercased, so an extension containing capitals never
				// matches.
				if (filePath.toLowerCase(Locale.US).endsWith(extensions[i])) {

					extFound = true;

				}

			}

			if (extFound) {

				String fullPath = path + File.separatorChar + filePath;

				fileList.add(fullPath);

				fileCount++;

			}

		}

		if (fileCount > 0) {

			return fileList.toArray(new String[fileList.size()]);

		} else {

			return null;

		}

	}


	/**
	 * Returns 0 on success and -1 if opening or copying failed. A failed output flush or close
	 * subtracts 2 and a failed input close subtracts 4, so a copy error plus a bad output close
	 * gives -3.
	 */
	public static int copyAsset(String fromPath, String toPath, Context ctx) {

		int result = 0;

		AssetManager assetManager = ctx.getAssets();

		File targetFile = new File(toPath);

		InputStream in = null;
		OutputStream out = null;

		try {

			in = assetManager.open(fromPath);
			out = new FileOutputStream(targetFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {

				out.write(buffer, 0, read);

			}

		} catch(Exception e) {

			result = -1;

		}  finally {

			if(out != null) {

				try {

					out.flush();
					out.close();

				} catch (Exception e) {

					result -= 2;

				}

			}

			if (in != null) {

				try {

					in.close();

				} catch (Exception e) {

					result -= 4;

				}

			}

		}

		return result;
	}


	public static int copyFile(String fromFile, String toFile) {

		File from = new File(fromFile);
		File to = new File(toFile);

		return copyFileStreams(from, to);

	}


	/**
	 * Results add up: -1 when the input could not open, -2 more when the output was not opened, -4
	 * and -8 for failed closes. A failure after both open gives -16.
	 */
	private static int copyFileStreams(File from, File to) {

		int result = 0;

		InputStream in = null;
		OutputStream out = null;

		try {

			in = new FileInputStream(from);
			out = new FileOutputStream(to);

			byte[] buff = new byte[1024];
			int len;
			while ((len = in.read(buff)) > 0){

				out.write(buff, 0, len);

			}

		} catch(Exception e) {

			if (in == null)	{

				result = -1;

			}

			if (out == null) {

				result -= 2;

			}

			if (result == 0) {

				result = -16;

			}

		} finally {

			if (in != null) {

				try {

					in.close();

				} catch (Exception e) {

					result -= 4;

				}

			}

			if (out != null) {

				try {

					out.close();

				} catch (Exception e) {

					result -= 8;

				}

			}

		}

		return result;

	}


}
