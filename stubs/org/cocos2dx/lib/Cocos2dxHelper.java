/*
 * Stand-in for cocos2d-x's Java helper (org.cocos2dx.lib.Cocos2dxHelper): gives the running
 * Cocos2dxActivity as the listener. end() has no engine sound to stop, and terminateProcess()
 * does not end the process, which is the host's (here the test run's) own.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	static Cocos2dxHelperListener sCocos2dxHelperListener;

	public interface Cocos2dxHelperListener {
		void runOnGLThread(Runnable runnable);
	}

	public static Cocos2dxHelperListener getCocos2dHelperListener() {
		return sCocos2dxHelperListener;
	}

	public static void end() {
	}

	public static void terminateProcess() {
	}
}
