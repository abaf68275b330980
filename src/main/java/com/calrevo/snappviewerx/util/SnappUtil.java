/*
 * Holds one book archive path that all callers share. Each extraction unzips a named entry into a
 * folder named after the archive without its extension, then returns the extracted file's path.
 * getMetaData adds a file read and a JSON parse to this. getInstance overwrites the shared path,
 * so a later call with another path changes what earlier holders read.
 */
package com.calrevo.snappviewerx.util;

import com.calrevo.snappviewerx.helper.SnappUnZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappUtil {
	public static final String ZIP_ROOT = "mgl__book_zip_path";
	public static final String MGB_ROOT = "mgl__book_mgb_path";
	public static final String BOOK_FILE = "mgl__book_root_path";

	private String filePath = "";

	/**
	 * Initializing this holder class creates the single instance on the first getInstance call.
	 */
	private static final class SnappUtilHolder {
		private static final SnappUtil INSTANCE = new SnappUtil();
	}

	private SnappUtil() { }
	
	public static SnappUtil getInstance(String filePath) {
		SnappUtilHolder.INSTANCE.setFilePath(filePath);
		return SnappUtilHolder.INSTANCE;
	}

	public String getFilePath() {
		return filePath;
	}

	private void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return snapp file thumbnail path.
	 */
	public String getThumbnailPath() {
		// Cuts at the last dot: /books/story.snapp gives folder /books/story and result
		// /books/story/thumbnail.png. A path with no dot makes substring throw.
		int endFolderIndex = filePath.lastIndexOf(".");
		String thumbnailFilePath = filePath.substring(0, endFolderIndex);
		SnappUnZip.unzipFile(filePath, thumbnailFilePath, "thumbnail.png");
		return thumbnailFilePath + "/thumbnail.png";
	}

	/**
	 * @return snapp file metadata path.
	 */
	public String getMetaDataPath() {
		int endFolderIndex = filePath.lastIndexOf(".");
		String metadataFilePath = filePath.substring(0, endFolderIndex);
		SnappUnZip.unzipFile(filePath, metadataFilePath, "metadata.json");
		return metadataFilePath + "/metadata.json";
	}

	/**
	 * @return snapp file metadata json object.
	 */
	public JSONObject getMetaData() {
		// Extracts metadata.json again on every call before reading it.
		File contentfile = new File(getMetaDataPath());
		try {
			FileInputStream readJsonTextfile = new FileInputStream(contentfile);
			InputStreamReader input = new InputStreamReader(readJsonTextfile);

			// convert data to a string, in the format of a json.
			try {
				JSONObject jsondata = new JSONObject(getStringFromInputStream(input));
				return jsondata;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Reached when the file is missing or its text is not valid JSON.
		return null;
	}

	/**
	 * @param is the json file input stream.
	 * @return file content string.
	 */
	private String getStringFromInputStream(InputStreamReader is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			br = new BufferedReader(is);
			while ((line = br.readLine()) != null) {
				// Lines are joined without their line breaks, and valid JSON still parses.
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					// Closing the buffered reader also closes the wrapped reader and the file
					// stream.
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// After a read error, this returns whatever text was read before it.
		return sb.toString();
	}
}
