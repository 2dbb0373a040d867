/*
 * Exercises RequestQueue with three requests. It adds them in arrival order, removes the middle
 * one twice to check that the second removal reports false, walks the remaining two forwards and
 * back with its iterator, then drains the queue with removeOldest until it yields null.
 */
package reflex.lib.pom.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import reflex.lib.pom.RequestIterator;
import reflex.lib.pom.impl.lock.LockPOMRequest;

/**
 * The queue of waiting requests, a doubly linked list.
 * 
 */
class RequestQueueTest {

    @Test
    void queueKeepsArrivalOrder() {
        RequestQueue theQueue = new RequestQueue();
        assertFalse(theQueue.hasNext());
        StdRequest theFirst = new LockPOMRequest(null);
        StdRequest theMiddle = new LockPOMRequest(null);
        StdRequest theLast = new LockPOMRequest(null);
        theQueue.add(theFirst);
        theQueue.add(theMiddle);
        theQueue.add(theLast);
        assertEquals(3, theQueue.size());
        assertTrue(theQueue.remove(theMiddle));
        assertFalse(theQueue.remove(theMiddle));
        assertEquals(2, theQueue.size());

        RequestIterator theIterator = theQueue.iterator();
        assertSame(theFirst, theIterator.next());
        assertSame(theLast, theIterator.next());
        assertFalse(theIterator.hasNext());
        // Right after next() returned theLast and hasNext() turned false, prev() hands back that
        // same last element before stepping on to theFirst.
        assertSame(theLast, theIterator.prev());
        assertSame(theFirst, theIterator.prev());
        assertFalse(theIterator.hasPrev());

        // removeOldest takes from the head of the queue, whatever the iterator did before it.
        assertSame(theFirst, theQueue.removeOldest());
        assertSame(theLast, theQueue.removeOldest());
        assertNull(theQueue.removeOldest());
        assertTrue(theQueue.isEmpty());
    }
}
