/*
 * Checks WorkQueue's scheduling contract. A hundred tasks run in submission order on one
 * background thread, and task 10 throwing does not stop the rest. terminate then ends that thread,
 * and a later schedule starts work on a new one.
 */
package com.calrevo.reader.storeui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueTest {

    @Test
    public void runsTasksInOrderOnOneThreadPastAFailingTaskAndAgainAfterTerminate() throws Exception {
        // Synchronized collections, since the worker writes while the test thread later reads.
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        final Set<Thread> threads = Collections.synchronizedSet(new HashSet<Thread>());
        // Expected ends up as 0 to 99 without 10, 99 numbers in all.
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 0; i < 100; i++) {
            final int n = i;
            WorkQueue.schedule(() -> {
                threads.add(Thread.currentThread());
                if (n == 10) {
                    throw new RuntimeException("task " + n + " fails");
                }
                ran.add(n);
            });
            if (i != 10) {
                expected.add(i);
            }
        }
        final CountDownLatch firstDone = new CountDownLatch(1);
        // A final marker task. Tasks run in order, so its countdown means all 100 earlier tasks
        // have been tried.
        WorkQueue.schedule(firstDone::countDown);
        assertTrue(firstDone.await(10, TimeUnit.SECONDS));
        assertEquals(expected, ran);
        // One distinct thread across all tasks shows they share a single worker.
        assertEquals(1, threads.size());
        Thread firstThread = threads.iterator().next();
        assertNotSame(Thread.currentThread(), firstThread);

        WorkQueue.terminate();
        // Waits up to ten seconds for the worker to exit after terminate.
        firstThread.join(10000);
        assertFalse(firstThread.isAlive());

        final Thread[] secondThread = new Thread[1];
        final CountDownLatch secondDone = new CountDownLatch(1);
        WorkQueue.schedule(() -> {
            secondThread[0] = Thread.currentThread();
            secondDone.countDown();
        });
        assertTrue(secondDone.await(10, TimeUnit.SECONDS));
        // After terminate the queue still accepts work, and it runs on a thread other than the
        // ended one.
        assertNotSame(firstThread, secondThread[0]);
    }
}
