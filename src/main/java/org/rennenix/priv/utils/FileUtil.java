package org.rennenix.priv.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.rennenix.priv.AppConfig;

public class FileUtil {

	private static final String TAG = FileUtil.class.getSimpleName();

	/** Creates the directory and any missing parents. */
	public static void realizeDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "could not create directory " + path);
		}
	}

	/**
	 * True when the file exists and its MD5, as hex, equals md5 ignoring case. A null or empty md5
	 * never matches.
	 */
	public static boolean checkMD5(String md5, File file) {
		if (md5 == null || md5.trim().length() == 0 || file == null || !file.isFile()) {
			return false;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			Log.e(TAG, "md5 check failed for " + file, e);
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	/**
	 * Copies the asset fileName into AppConfig.DEFAULT_TONE_FILE under the same name, replacing
	 * any earlier copy.
	 */
	public static void copyFromAssetsToSD(Context context, String fileName) throws IOException {
		realizeDirectory(AppConfig.DEFAULT_TONE_FILE);
		InputStream in = context.getAssets().open(fileName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(AppConfig.DEFAULT_TONE_FILE + fileName);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
