/*
 * Stand-in for the Play APK expansion zip library's APKExpansionSupport
 * (com.android.vending.expansion.zipfile), which no registry serves: opens the app's main
 * expansion file, main.<version>.<package>.obb in Android/obb/<package> on external storage.
 * Patch files are not read (the viewer asks for none).
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
		File main = new File(obbDir, "main." + mainVersion + "." + ctx.getPackageName() + ".obb");
		return new ZipResourceFile(main.getPath());
	}
}
