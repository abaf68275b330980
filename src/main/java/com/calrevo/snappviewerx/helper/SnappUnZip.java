package com.calrevo.snappviewerx.helper;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts snapp book files (.mgb, .snapp) from their zip. Files already there are overwritten;
 * failures are only logged, as the callers go on with whatever was extracted.
 */
public class SnappUnZip {
	private static final String TAG = "SnappUnZip";

	/**
	 * Extracts every entry under destDirPath, keeping the folders of the zip; an entry that would
	 * land outside destDirPath is skipped.
	 */
	public static void unzipAll(String zipFilePath, String destDirPath) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			try {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					extract(zipFile, entries.nextElement(), destDirPath);
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "unzipAll " + zipFilePath + ": " + e.getMessage());
		}
	}

	/**
	 * Extracts the one entry entryName to destDirPath/entryName, unless that lands outside
	 * destDirPath.
	 */
	public static void unzipFile(String zipFilePath, String destDirPath, String entryName) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			try {
				ZipEntry entry = zipFile.getEntry(entryName);
				if (entry != null) {
					extract(zipFile, entry, destDirPath);
				} else {
					Log.e(TAG, "unzipFile " + zipFilePath + ": no " + entryName);
				}
			} finally {
				zipFile.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "unzipFile " + zipFilePath + ": " + e.getMessage());
		}
	}

	private static void extract(ZipFile zipFile, ZipEntry entry, String destDirPath) throws IOException {
		File dest = new File(destDirPath, entry.getName());
		String destDirCanonical = new File(destDirPath).getCanonicalPath() + File.separator;
		if (!dest.getCanonicalPath().startsWith(destDirCanonical)) {
			Log.e(TAG, "extract: skipping entry outside " + destDirPath + ": " + entry.getName());
			return;
		}
		if (entry.isDirectory()) {
			dest.mkdirs();
			return;
		}
		dest.getParentFile().mkdirs();

		InputStream in = zipFile.getInputStream(entry);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
