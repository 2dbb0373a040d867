/*
 * Drives LockPOMMetaobject's callTrap/returnTrap pairs with OneAtATime as the policy and checks
 * what callers see: mutual exclusion across threads, parent links on nested calls, an exception
 * set by the policy surfacing in the caller, the scheduler being linked to its supervised objects,
 * and the monstats report. JUnit builds a fresh test instance per test by default, so each test
 * gets its own scheduler and metaobject. The separate-thread timeout makes a call that never wakes
 * fail the test instead of hanging it.
 */
package reflex.lib.pom.impl.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import reflex.lib.pom.Category;
import reflex.lib.pom.POMScheduler;
import reflex.lib.pom.Request;
import reflex.lib.pom.RequestIterator;
import reflex.lib.pom.impl.StdRequest;

/**
 * Calls through LockPOMMetaobject, scheduled by a policy written here.
 * 
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LockPOMMetaobjectTest {
    private static final Category WRITE = new Category("write");

    /**
     * Lets one call run at a time, oldest first; nested calls pass, and
     * requests named "refused" are given itsError.
     */
    static class OneAtATime extends POMScheduler {
        final RuntimeException itsError = new IllegalStateException("refused");
        /**
         * Volatile because the monstats test spins on this field in one thread while another
         * thread's enter writes it.
         */
        volatile Request itsLast;
        private boolean itsBusy = false;

        @Override
        public void enter(Request aRequest) {
            itsLast = aRequest;
            super.enter(aRequest);
        }

        @Override
        protected void schedule() {
            RequestIterator theWaiting = iterator();
            while (theWaiting.hasNext()) {
                Request theRequest = theWaiting.next();
                // A refused request gets the error set and then still falls through to execute,
                // which removes it from the queue and wakes it. itsBusy stays untouched, so a
                // refused call does not hold the policy.
                if ("refused".equals(theRequest.getName()))
                    ((StdRequest) theRequest).setException(itsError);
                else if (theRequest.getParent() == null) {
                    if (itsBusy)
                        continue;
                    itsBusy = true;
                }
                execute(theRequest);
            }
        }

        @Override
        protected void leave(Request aRequest) {
            // A nested call's return leaves itsBusy set, so the outer call keeps exclusive access
            // until it returns.
            if (aRequest.getParent() == null)
                itsBusy = false;
        }
    }

    private final OneAtATime itsScheduler = new OneAtATime();
    private final LockPOMMetaobject itsMetaobject = new LockPOMMetaobject(itsScheduler);

    @Test
    void callsWaitForThePolicy() throws InterruptedException {
        // An unsynchronised counter: each increment reads, yields, then writes, so two threads
        // inside at once would lose updates. 4 threads times 2000 calls must give 8000.
        int[] theCounter = { 0 };
        AtomicInteger theInside = new AtomicInteger();
        AtomicInteger theMostInside = new AtomicInteger();
        Thread[] theThreads = new Thread[4];
        for (int i = 0; i < theThreads.length; i++) {
            theThreads[i] = new Thread(() -> {
                for (int j = 0; j < 2000; j++) {
                    itsMetaobject.callTrap(WRITE, "increment");
                    // Records the peak number of threads between callTrap and returnTrap; a peak
                    // of 1 shows that no two calls ran together.
                    theMostInside.accumulateAndGet(theInside.incrementAndGet(), Math::max);
                    int theValue = theCounter[0];
                    Thread.yield();
                    theCounter[0] = theValue + 1;
                    theInside.decrementAndGet();
                    itsMetaobject.returnTrap();
                }
            });
            theThreads[i].start();
        }
        for (Thread theThread : theThreads)
            theThread.join();
        assertEquals(8000, theCounter[0]);
        assertEquals(1, theMostInside.get());
    }

    @Test
    void nestedCallHasItsParentAndPasses() {
        itsMetaobject.callTrap(WRITE, "outer");
        Request theOuter = itsScheduler.itsLast;
        // Issued from the same thread while "outer" is still running, so the request carries outer
        // as parent and passes despite itsBusy.
        itsMetaobject.callTrap(WRITE, "inner");
        LockPOMRequest theInner = (LockPOMRequest) itsScheduler.itsLast;
        assertSame(theOuter, theInner.getParent());
        assertTrue(itsMetaobject.reentering(theInner));
        itsMetaobject.returnTrap();
        itsMetaobject.returnTrap();
        itsMetaobject.callTrap(WRITE, "next");
        // After both returns, a new call from this thread has no parent again.
        assertNull(itsScheduler.itsLast.getParent());
        itsMetaobject.returnTrap();
    }

    @Test
    void refusedCallThrowsInItsCaller() {
        // assertThrows returns the thrown exception, and assertSame checks that it is the
        // scheduler's own instance.
        assertSame(itsScheduler.itsError,
                assertThrows(IllegalStateException.class, () -> itsMetaobject.callTrap(WRITE, "refused")));
    }

    @Test
    void supervisedObjectIsScheduled() {
        Object theAccount = new Object();
        itsMetaobject.addSupervisedObject(theAccount);
        assertSame(theAccount, itsMetaobject.getSupervisedObjects().iterator().next());
        assertSame(theAccount, itsScheduler.getScheduledObjects().iterator().next());
        assertSame(itsMetaobject, itsScheduler.getMetaobject());
    }

    @Test
    void monstatsCountsTheCallsThatWaited() throws InterruptedException {
        itsMetaobject.callTrap(WRITE, "first");
        Request theFirst = itsScheduler.itsLast;
        Thread theSecond = new Thread(() -> {
            itsMetaobject.callTrap(WRITE, "second");
            itsMetaobject.returnTrap();
        });
        theSecond.start();
        // Waits until the second thread's request has reached enter; it stays queued, since
        // "first" still holds the policy.
        while (itsScheduler.itsLast == theFirst)
            Thread.onSpinWait();
        itsMetaobject.returnTrap();
        theSecond.join();
        PrintStream theOut = System.out;
        ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(theBytes));
        try {
            itsMetaobject.monstats();
        } finally {
            System.setOut(theOut);
        }
        // Two calls went through callTrap, and only "second" had to wait; the report line is
        // expected to count it as failed= 1.
        assertEquals("called= 2  failed= 1", theBytes.toString().trim());
    }
}
