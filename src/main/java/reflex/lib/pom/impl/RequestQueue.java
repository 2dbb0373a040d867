package reflex.lib.pom.impl;

/**
 * A Queue of requests, using doubly linked lists.
 * 
 */
public class RequestQueue extends StdRequestIterator {
        
    // First dummy request. headReq.nextReq is the real oldest one
    public StdRequest headReq = new FakeRequest();

    // Last dummy request. tailReq.prevReq is the newest one.
    public StdRequest tailReq = new FakeRequest();
    
    private int itsSize = 0;
    
    /**
     * Creates an empty request queue
     */
    public RequestQueue() {
        // Linking the two dummies to each other means add and remove never meet a null neighbour.
        // The queue is empty exactly when the dummies are adjacent.
        headReq.nextReq = tailReq;
        tailReq.prevReq = headReq;
        // The queue is also its own iterator, starting over itself.
        setRequestQueue(this);
    }

    /**
     * @return true if the request queue is empty
     */
    public final boolean isEmpty() {
        return headReq.nextReq == tailReq;
    }

    /**
     * Adds a request to the queue.
     * 
     * @param req the request to be added
     * 
     */
    public final void add(StdRequest req) {
        StdRequest tailReq = this.tailReq;
        StdRequest prevReq = tailReq.prevReq;
        req.nextReq = tailReq;
        req.prevReq = prevReq;
        tailReq.prevReq = req;
        prevReq.nextReq = req;
        // A non-null queue marks membership, and remove depends on it.
        req.queue = this;
        ++itsSize;
    }

    /**
     * Gives the oldest request in the queue, without removing it
     * @return the oldest request in the queue, or null if the queue is empty
     */
    public final StdRequest getOldest() {
        StdRequest req = headReq.nextReq;
        return req == tailReq ? null : req;
    }

    /**
     * Removes the oldest request in the queue
     * @return the oldest request in the queue, or null if the queue is empty
     */
    public final StdRequest removeOldest() {
        StdRequest req = headReq.nextReq;
        if (req == tailReq)
            return null;
        else {
            // Unlinks the oldest request from both sides so that head points to its successor.
            headReq.nextReq = req.nextReq;
            req.nextReq.prevReq = headReq;
            // Clearing queue makes a later remove of this request return false.
            req.queue = null;
            --itsSize;
            return req;
        }
    }

    /**
     * Removes an arbitrary request from the queue
     * @return false if the request is not in the queue
     */
    public final boolean remove(StdRequest req) {
        // A request in no queue is left alone, so removing it twice returns false the second time.
        if (req.queue == null)
            return false;
        else {
            StdRequest prevReq = req.prevReq;
            StdRequest nextReq = req.nextReq;
            prevReq.nextReq = nextReq;
            nextReq.prevReq = prevReq;
            req.queue = null;
            --itsSize;
            return true;
        }
    }

    /**
     * Each call gives a separate iterator, so iterating does not move the queue's own cursors.
     */
    public final StdRequestIterator iterator() {
        return new StdRequestIterator(this);
    }

    public int size() {
        return itsSize;
    }

    /**
     * Sentinel requests are never queued for scheduling, so awaiting or awakening one throws.
     */
    private static class FakeRequest extends StdRequest {
        public FakeRequest() {
            super(null, null, null, null);
        }

        @Override
        protected void await0() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void awake() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Thread getThread() {
            return null;
        }
    }
}
