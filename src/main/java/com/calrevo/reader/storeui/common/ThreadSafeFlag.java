package com.calrevo.reader.storeui.common;

import android.os.SystemClock;

/**
 * Encapsulates a thread-safe, inter-thread condition flag that threads can wait on until it is set.
 */
public class ThreadSafeFlag {
    public ThreadSafeFlag() {}

    /**
     * Waits indefinitely for the condition flag to be set.  The flag is left unchanged.
     * @throws InterruptedException
     *      Occurs when the thread that waits for the flag is interrupted while waiting.  The flag
     *      will remain untouched.
     */
    public void waitForFlag() throws InterruptedException {
        synchronized (mMonitor) {
            // The loop re-checks the flag after every wake-up. Spurious wake-ups and the notifyAll
            // in resetFlag both return control here while the flag is still false.
            while (!mFlag) {
                mMonitor.wait();
            }
        }
    }

    /**
     * Waits for at most the given duration for the condition flag to be set.  The flag is left
     * unchanged.
     *
     * @param waitTime
     *      The number of milliseconds to wait.
     *
     * @return true if and only if the flag was set within the specified maximum wait time.
     *
     * @throws InterruptedException
     *      Occurs when the thread that waits for the flag is interrupted while waiting.  The flag
     *      will remain untouched.
     */
    public boolean waitForFlag(long waitTime) throws InterruptedException {
        // uptimeMillis is monotonic, so changes to the wall clock cannot stretch or shorten the
        // wait.
        long waitStartTime = SystemClock.uptimeMillis();
        long millisTilDeadline;

        synchronized (mMonitor) {
            while (!mFlag) {
                long millisSoFar = SystemClock.uptimeMillis() - waitStartTime;
                // The remaining time is recomputed after each wake-up. For example, with waitTime
                // 500 and a wake-up after 200 ms, the next wait lasts 300 ms.
                millisTilDeadline = waitTime - millisSoFar;
                // Required because wait(0) would block forever. It also makes a zero or negative
                // waitTime return false at once when the flag is unset.
                if(millisTilDeadline <= 0) {
                    return false;
                }
                mMonitor.wait(millisTilDeadline);
            }
        }
        return true;
    }

    /**
     * Sets the condition flag and wakes all waiting threads.
     */
    public void setFlag() {
        synchronized (mMonitor) {
            mFlag = true;
            mMonitor.notifyAll();
        }
    }

    /**
     * Resets the condition flag and wakes all waiting threads.
     */
    public void resetFlag() {
        // Waiting threads are woken but see the flag false, so they wait again until the flag is
        // set or a timeout expires.
        synchronized (mMonitor) {
            mFlag = false;
            mMonitor.notifyAll();
        }
    }

    private boolean mFlag = false;
    private Object mMonitor = new Object();
}
