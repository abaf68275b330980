/*
 * Stand-in for cocos2d-x's Java activity (org.cocos2dx.lib.Cocos2dxActivity). The engine is not
 * rebuilt: the content is a RelativeLayout (id 119933) holding a plain Cocos2dxGLSurfaceView
 * (id 119934), the ids the viewer looks up, and the activity is the Cocos2dxHelper listener.
 * Work for the GL thread runs at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity implements Cocos2dxHelper.Cocos2dxHelperListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.sCocos2dxHelperListener = this;

		RelativeLayout layout = new RelativeLayout(this);
		layout.setId(119933);
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		glSurfaceView.setId(119934);
		layout.addView(glSurfaceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(layout);
	}

	@Override
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
