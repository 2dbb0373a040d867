package reflex.lib.pom;

import java.util.ArrayList;
import java.util.List;

import reflex.lib.pom.impl.POMMetaobject;
import reflex.lib.pom.impl.RequestQueue;
import reflex.lib.pom.impl.StdRequest;

/**
 * Superclass of the scheduling policies. The metaobject hands each request to
 * {@link #enter(Request)} and, once it returned, to {@link #exit(Request)},
 * always under its lock; the policy lets waiting requests run in
 * {@link #schedule()}.
 * 
 */
public abstract class POMScheduler {
    /**
     * Oldest first. It is only touched from enter and exit, which the metaobject calls under its
     * lock.
     */
    private final RequestQueue itsQueue = new RequestQueue();
    private final List<Object> itsScheduledObjects = new ArrayList<Object>();
    private POMMetaobject<?> itsMetaobject;

    public void _setMetaobject(POMMetaobject<?> aMetaobject) {
        itsMetaobject = aMetaobject;
    }

    public POMMetaobject<?> getMetaobject() {
        return itsMetaobject;
    }

    public void addScheduledObject(Object aObject) {
        itsScheduledObjects.add(aObject);
    }

    public Iterable<Object> getScheduledObjects() {
        return itsScheduledObjects;
    }

    public void enter(Request aRequest) {
        // Only StdRequest instances can be queued; any other Request subclass throws
        // ClassCastException here.
        itsQueue.add((StdRequest) aRequest);
        schedule();
    }

    public void exit(Request aRequest) {
        // Frees the policy's state before scheduling, so a request waiting for this one can run in
        // the same pass.
        leave(aRequest);
        schedule();
    }

    /**
     * The policy: lets some of the waiting requests run.
     */
    protected abstract void schedule();

    /**
     * Tells the policy that a running request returned.
     */
    protected abstract void leave(Request aRequest);

    /**
     * @return the waiting requests, oldest first
     */
    protected RequestIterator iterator() {
        return itsQueue.iterator();
    }

    /**
     * Removes a waiting request from the queue and lets it run.
     */
    protected void execute(Request aRequest) {
        StdRequest theRequest = (StdRequest) aRequest;
        // The request leaves the queue before it wakes, so a later pass cannot execute it a second
        // time.
        itsQueue.remove(theRequest);
        theRequest.awake();
    }

    /**
     * Lets the oldest waiting request run.
     * 
     * @return false if no request waits
     */
    protected boolean executeOldest() {
        StdRequest theRequest = itsQueue.removeOldest();
        // An empty queue yields null.
        if (theRequest == null)
            return false;
        theRequest.awake();
        return true;
    }
}
