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
	 * Extracts every entry under destDirPath, keeping the folders of the zip.
	 */
	public static void unzipAll(String zipFilePath, String destDirPath) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				extract(zipFile, entries.nextElement(), destDirPath);
			}
			zipFile.close();
		} catch (IOException e) {
			Log.e(TAG, "unzipAll " + zipFilePath + ": " + e.getMessage());
		}
	}

	/**
	 * Extracts the one entry entryName to destDirPath/entryName.
	 */
	public static void unzipFile(String zipFilePath, String destDirPath, String entryName) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry != null) {
				extract(zipFile, entry, destDirPath);
			} else {
				Log.e(TAG, "unzipFile " + zipFilePath + ": no " + entryName);
			}
			zipFile.close();
		} catch (IOException e) {
			Log.e(TAG, "unzipFile " + zipFilePath + ": " + e.getMessage());
		}
	}

	private static void extract(ZipFile zipFile, ZipEntry entry, String destDirPath) throws IOException {
		File dest = new File(destDirPath, entry.getName());
		if (entry.isDirectory()) {
			dest.mkdirs();
			return;
		}
		dest.getParentFile().mkdirs();

		InputStream in = zipFile.getInputStream(entry);
		OutputStream out = new FileOutputStream(dest);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.close();
		in.close();
	}
}
