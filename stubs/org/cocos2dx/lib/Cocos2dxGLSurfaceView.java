/*
 * Stand-in for cocos2d-x's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView), on which the native
 * engine draws the book. No renderer is rebuilt: it is a plain black view.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
}
