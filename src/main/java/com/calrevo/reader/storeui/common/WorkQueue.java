package com.calrevo.reader.storeui.common;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs the back end's tasks one at a time on one background thread, in the order they were
// scheduled: the messages they send to Unity depend on that order.
public class WorkQueue
{
	private static final String LOG_TAG = "WorkQueue";

	private static ExecutorService sExecutor = null;

	private WorkQueue() {
	}

	// Returns at once.  A task that throws is logged on the work queue thread, and the tasks
	// scheduled after it still run.  The first schedule after terminate() starts a new thread.
	public static synchronized void schedule(final Runnable task) {
		if (sExecutor == null) {
			sExecutor = Executors.newSingleThreadExecutor();
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.e(LOG_TAG, "Work queue task failed", e);
				}
			}
		});
	}

	// Ends the work queue thread once the tasks already scheduled have run.
	public static synchronized void terminate() {
		if (sExecutor != null) {
			sExecutor.shutdown();
			sExecutor = null;
		}
	}
}
