/*
 * Stand-in for the Play APK expansion zip library's APKExpansionSupport
 * (com.android.vending.expansion.zipfile), which no registry serves: finds and opens the app's main
 * expansion file, main.<version>.<package>.obb in Android/obb/<package> on external storage.
 * Patch files are not read (the viewer asks for none).
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/** The paths of the expansion files of these versions that are on the device: the main one, if there. */
	public static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
		File main = mainFile(ctx, mainVersion);
		return main.isFile() ? new String[] {main.getPath()} : new String[0];
	}

	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		return new ZipResourceFile(mainFile(ctx, mainVersion).getPath());
	}

	private static File mainFile(Context ctx, int mainVersion) {
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
		return new File(obbDir, "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
	}
}
