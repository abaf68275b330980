/*
 * Empty SnappViewerX subclass that StandAloneSnappLauncher passes to its superclass constructor.
 */
package com.briletra;

import com.calrevo.snappviewerx.SnappViewerX;

public class StandAloneSnappViewerX extends SnappViewerX {}
