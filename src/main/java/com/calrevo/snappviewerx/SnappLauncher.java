/*
 * Entry activity that reads the launch extras and decides where the book comes from using the
 * resource_type string resource. It prepares that source and starts the viewer activity for a
 * result. onCreate configures the shared SnappExpansionFileManager singleton and resolves a book
 * path for ZIP, MGB, or local and expansion sources. startMainActivity then builds the viewer's
 * extras, branching on the same resourceType. When the viewer returns, its result code is passed
 * back to the caller and the launcher finishes.
 */
package com.calrevo.snappviewerx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.calrevo.snappviewerx.helper.SnappExpansionFileManager;
import com.calrevo.snappviewerx.helper.SnappUnZip;

public class SnappLauncher extends Activity {

	private static final String TAG = "SnappLauncher";
	/**
	 * Static, so the last launch's paths stay shared across launcher instances.
	 */
	private static String bookFilePath;
	private static String zipFilePath;
	private static String mgbFilePath;
	private static final int SNAPP_VIEWER_REQUESTCODE = 2;
	private boolean isStoreMode;
	/**
	 * Static, and set in onCreate before startMainActivity branches on it again.
	 */
	private static String resourceType;
	private String mBookEngineName;
	private String mDisplaySystemMenu;
	private String mUserDataString;
	private Class<?> mSnappViewerXClass = SnappViewerX.class;

	public SnappLauncher() {
		super();
	}
	
	/**
	 * Launches the given viewer activity class instead of the default SnappViewerX.
	 * 
	 * @param nativeClass viewer activity class to start
	 */
	public SnappLauncher(Class<?> nativeClass) {
		this();
		mSnappViewerXClass = nativeClass;
	}
	
	/**
	 * Finds a resource id by reflection rather than through compiled R constants. It loads
	 * packageName + ".R", picks the nested class whose name after '$' equals className (for
	 * example R$string for "string"), and reads its static int field called name. Returns 0 when
	 * the class or field is missing or reflection fails.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		Class r = null;
		int id = 0;
		try {
			r = Class.forName(packageName + ".R");
			Class[] classes = r.getClasses();
			Class desireClass = null;
			
			for (int i = 0 ; i < classes.length ; ++i) {
				if ((classes[i].getName().split("\\$"))[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}
			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean isExternal = false;
		super.onCreate(savedInstanceState);

		resourceType = getString(getResourceIdByName(getPackageName(), "string", "resource_type"));

		Intent intent = getIntent();
		bookFilePath = intent.getStringExtra("mgl__book_root_path");
		zipFilePath = intent.getStringExtra("mgl__book_zip_path");
		mgbFilePath = intent.getStringExtra("mgl__book_mgb_path");
		isStoreMode = intent.getBooleanExtra("is_store_mode", false);
		mBookEngineName = intent.getStringExtra("book_engine_name");
		mDisplaySystemMenu = intent.getStringExtra("mgl__display_system_menu");
		// An absent or empty menu extra falls back to the system_menu_type string resource.
		if(mDisplaySystemMenu==null || mDisplaySystemMenu.isEmpty())
			mDisplaySystemMenu = getString(getResourceIdByName(getPackageName(), "string", "system_menu_type"));

		mUserDataString = intent.getStringExtra("mgl__book_user_data_path");
		
		// a book root path passed in the intent means the book was opened from outside
		if (bookFilePath != null) {
			if (!bookFilePath.equals(""))
				isExternal = true;
		}

		// The resource type and expansion flag set on this singleton are what the sound code later
		// reads to choose between expansion, zip and plain file access.
		SnappExpansionFileManager manager = SnappExpansionFileManager
				.getInstance();

		if (resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)) {
			// In ZIP mode the intent's zip path is ignored, and a fixed book.zip under external
			// storage is used instead.
			zipFilePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ExampleBooks/book.zip";
			manager.setResourceType(Constants.RESOURCE_TYPE_ZIP);
			
			Log.d("zipFilePath : ", zipFilePath);

			startMainActivity(true, zipFilePath, isExternal);
		} else if (resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_MGB)) {
			manager.setResourceType(Constants.RESOURCE_TYPE_LOCAL);

			// Without a root path, the MGB path minus its extension becomes the unzip folder. For
			// example, /sdcard/a/b.mgb gives /sdcard/a/b, and the book then lives in
			// /sdcard/a/b/book/. In that case mgbFilePath must be non-null and contain a dot.
			if (bookFilePath == null || bookFilePath.equals("")) {
				int endFolderIndex = mgbFilePath.lastIndexOf(".");
				bookFilePath = mgbFilePath.substring(0, endFolderIndex);
			}
			Log.d("mgbFilePath : ", mgbFilePath);
			Log.d("bookFilePath : ", bookFilePath);

			SnappUnZip.unzipAll(mgbFilePath, bookFilePath);
			bookFilePath += "/book/";

			startMainActivity(false, bookFilePath, isExternal);
		} else {
			// A book opened from inside the app takes its root from the path_name string resource,
			// while an external root path is kept as given.
			if (!isExternal) {
				bookFilePath = getString(getResourceIdByName(getPackageName(), "string", "path_name"));
			}
			manager.setResourceType(Constants.RESOURCE_TYPE_LOCAL);
			if (resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_GOOGLE_EXPANSION)) {
				// The expansion_version_code resource must parse as an int. The expansion flag is
				// set when at least one expansion file exists for that main version with patch
				// version 0.
				int version = Integer.parseInt(getString(getResourceIdByName(getPackageName(), "string", "expansion_version_code")));
				manager.setResourceType(Constants.RESOURCE_TYPE_GOOGLE_EXPANSION);
				manager.setVersionNumber(version);
				manager.setHasExpansionFile(APKExpansionSupport.getAPKExpansionFiles(this, version, 0).length > 0);
			}

			startMainActivity(false, bookFilePath, isExternal);
		}

	}

	/**
	 * path is the zip file in ZIP mode and the book root folder otherwise.
	 */
	private void startMainActivity(boolean useZipFile, String path, boolean fromOutside) {
		Intent intent = null;

		intent = new Intent(this, mSnappViewerXClass);

		if (resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_ZIP)) {
			intent.putExtra("mgl__is_launched_from_outside", false);
			intent.putExtra("mgl__resource_type",
					Constants.RESOURCE_TYPE_ZIP);
			intent.putExtra("mgl__book_zip_path", path);
			intent.putExtra("mgl__book_root_path", "/book/");
			intent.putExtra("is_store_mode", isStoreMode);
			intent.putExtra("book_engine_name", mBookEngineName);
			intent.putExtra("mgl__display_system_menu", mDisplaySystemMenu);
			intent.putExtra("mgl__book_user_data_path", mUserDataString);

			intent.putExtra("is_standalone_book", false);

		} else if (resourceType.equalsIgnoreCase(Constants.RESOURCE_TYPE_MGB)) {
			intent.putExtra("mgl__is_launched_from_outside", true);
			intent.putExtra("mgl__resource_type",
					Constants.RESOURCE_TYPE_LOCAL);
			intent.putExtra("mgl__book_root_path", path);
			intent.putExtra("is_store_mode", isStoreMode);
			intent.putExtra("book_engine_name", mBookEngineName);
			// MGB books always get the full system menu and are flagged as launched from outside.
			intent.putExtra("mgl__display_system_menu", "full");
			intent.putExtra("mgl__book_user_data_path", mUserDataString);

			intent.putExtra("is_standalone_book", false);

		} else {
			// Store mode overrides the configured menu with the full one.
			if (isStoreMode)
				intent.putExtra("mgl__display_system_menu", "full");
			else{
				intent.putExtra("mgl__display_system_menu", mDisplaySystemMenu);	
			}
				
			intent.putExtra("mgl__resource_type",
					Constants.RESOURCE_TYPE_LOCAL);
			intent.putExtra("mgl__book_root_path", path);
			intent.putExtra("is_store_mode", isStoreMode);
			intent.putExtra("book_engine_name", mBookEngineName);
			intent.putExtra("mgl__book_user_data_path", mUserDataString);

			// A book is standalone only when the resource type is none and it was opened without
			// an external root path. Any other case is not standalone.
			if (resourceType.equalsIgnoreCase("none") && !fromOutside) {
				intent.putExtra("is_standalone_book", true);
			} else {
				intent.putExtra("is_standalone_book", false);
			}
		}

		startActivityForResult(intent, SNAPP_VIEWER_REQUESTCODE);
	}

	/**
	 * Passes the viewer's result back to the caller and closes the launcher.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any reply to the viewer request finishes the launcher. A result other than OK or
		// CANCELED leaves the default result in place.
		switch (requestCode) {
		case (SNAPP_VIEWER_REQUESTCODE):
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "result ok");
				String result_code = data.getStringExtra("result_code");
				Log.d(TAG, "result ok: " + result_code);

				Intent returnIntent = new Intent();
				returnIntent.putExtra("result_code", result_code);
				setResult(Activity.RESULT_OK, returnIntent);
			}

			if (resultCode == RESULT_CANCELED) {
				Log.d(TAG, "result cancelled");
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		default:
			break;
		}
	}

}
