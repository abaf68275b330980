/*
 * Singleton holding settings that callers set (expansion flag, key string, resource type, zip path
 * and version number). getAssetFileDescriptor reads these fields to open one file from one of
 * three sources: the APK expansion zip for the stored version, a standalone .zip named inside the
 * path, or the app's bundled assets. The setters must therefore run before any lookup. An open
 * failure is printed and gives a null descriptor.
 */
package com.calrevo.snappviewerx.helper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public final class SnappExpansionFileManager {
  
	private static final SnappExpansionFileManager INSTANCE = new SnappExpansionFileManager();

	private boolean mHasExpansionFile = false;
	
	private String mBase64KeyString;
	
	private String mResourceType;
	
	private String mZipFilePath;
	
	private int mVersionNumber;
	
	private SnappExpansionFileManager() {
		// INSTANCE is still null while the static initializer runs this constructor, so only that
		// first construction passes. Any later construction, such as through reflection, throws.
		if (INSTANCE != null)
			throw new IllegalStateException("Already instantiated");

	}
	

	public static SnappExpansionFileManager getInstance() {
		return INSTANCE;
	}
	
	public int getVersionNumber() {
		return this.mVersionNumber;
	}
	
	public String getResourceType() {
		return this.mResourceType;
	}
	
	public void setResourceType(String resourceType) {
		mResourceType = resourceType;
	}
	
	public void setVersionNumber(int versionNumber) {
		mVersionNumber = versionNumber;
	}
	
	public String getBase64KeyString() {
		return this.mBase64KeyString;
	}
	
	public void setBase64KeyString(String base64string) {
		// An empty string is ignored and the earlier key is kept. A null argument throws
		// NullPointerException.
		if(base64string.length() > 0) 
			this.mBase64KeyString = base64string;
	}
	
	public boolean getHasExpansionFile() {
		return this.mHasExpansionFile;
	}
	
	public void setHasExpansionFile(boolean hasExpansionFile) {
		this.mHasExpansionFile = hasExpansionFile;
	}
	
	public void setZipFilePath(String path) {
		this.mZipFilePath = path;
	}
	
	public String getZipFilePath() {
		return this.mZipFilePath;
	}
	
	public AssetFileDescriptor getAssetFileDescriptor(Context context, String path) {
		AssetFileDescriptor afd = null;
		String fullPath = path;
		
		
		if(this.getZipFilePath() != null) {
			// Strips the zip path and one separator character, so the path must start with the zip
			// path. For example, zip path /data/book and path /data/book/img/a.png give img/a.png.
			fullPath = fullPath.substring(this.getZipFilePath().length() + 1, fullPath.length());
			Log.d("getAssetFileDescriptor", fullPath);
		}
		
		if (this.getHasExpansionFile()) {
			try {
				// Opens the expansion zip with mVersionNumber as the main version and 0 as the
				// patch version.
				ZipResourceFile expansionFile = APKExpansionSupport
						.getAPKExpansionZipFile(context, this.getVersionNumber(), 0);
				expansionFile = APKExpansionSupport
						.getAPKExpansionZipFile(context, this.getVersionNumber(), 0);
				afd = expansionFile
						.getAssetFileDescriptor(fullPath);


				Log.d("Zip Resource fullPath : ", "length : " + expansionFile.getAllEntries().length);
				Log.d("getAssetFileDescriptor USE EXPANSION afd fullPath : ", fullPath);
				
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// zip file or android assets
			if(mResourceType.equalsIgnoreCase("ZIP")) {
				Log.d("getAssetFileDescriptor USE ZIP afd fullPath : ", fullPath);
				// Splits the unstripped path, not fullPath. For example, /data/b.zip/img/a.png
				// splits into /data/b and img/a.png, and .zip is added back to the first part.
				String paths[] = path.split("\\.zip/");
				String zipFilePath = paths[0] + ".zip";
				String filePathFromZip = paths[1];
				try {
					  ZipResourceFile dFile = new ZipResourceFile(zipFilePath);
					  afd = dFile.getAssetFileDescriptor(filePathFromZip);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Here fullPath is treated as a path relative to the app's assets folder.
					afd = context.getAssets().openFd(fullPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return afd;
	}
	
}
