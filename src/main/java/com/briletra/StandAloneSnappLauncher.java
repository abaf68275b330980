/*
 * Hands the StandAloneSnappViewerX class to the SnappLauncher constructor and adds no other
 * behaviour.
 */
package com.briletra;

import com.calrevo.snappviewerx.SnappLauncher;

/**
 * SnappLauncher for StandAloneSnappViewerX.
 */
@SuppressWarnings("serial")
public class StandAloneSnappLauncher extends SnappLauncher {
	public StandAloneSnappLauncher() {
		super(StandAloneSnappViewerX.class);
	}
}
