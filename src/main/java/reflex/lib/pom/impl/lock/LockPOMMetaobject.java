/*
 * Admits calls through the scheduler under one ReentrantLock. callTrap takes a pooled request,
 * makes it the thread's current request with the previous one as parent, and passes it to enter.
 * It then parks outside the lock until permission arrives. returnTrap must follow on the same
 * thread: it passes the request to exit, restores the parent as current and pools the request.
 */
package reflex.lib.pom.impl.lock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import reflex.lib.pom.Category;
import reflex.lib.pom.POMScheduler;
import reflex.lib.pom.impl.POMMetaobject;

/**
 * POM implementation based on locks. It relies on the thread-safe feature of
 * ReentrantLock to keep consistency.
 * 
 */
public class LockPOMMetaobject extends POMMetaobject<LockPOMRequest> {

    private ReentrantLock lock = new ReentrantLock();
    private List<LockPOMRequest> itsRequestsPool = new ArrayList<LockPOMRequest>();

    private int failed = 0;
    private int called = 0;

    public LockPOMMetaobject(POMScheduler aScheduler) {
        super(aScheduler);
    }

    // It does not need to be synchronized, since it is always called from a
    // lock
    private LockPOMRequest getFreeRequest() {
        // Pool is used last-in first-out, so the most recently freed request is reused first.
        if (itsRequestsPool.isEmpty())
            return new LockPOMRequest(this);
        else
            return itsRequestsPool.remove(itsRequestsPool.size() - 1);
    }

    private void freeRequest(LockPOMRequest aRequest) {
        // Clearing links, thread and exception keeps stale state out of the next call that reuses
        // this request.
        aRequest.reset();
        itsRequestsPool.add(aRequest);
    }

    @Override
    public final void callTrap(Category aCategory, String aName) {
        LockPOMRequest theRequest;
        ThreadInfo<LockPOMRequest> theThreadInfo = getThreadInfo();
        try {
            lock.lock();
            ++called;
            theRequest = getFreeRequest();
            // The parent is the thread's prior current request, null for an outermost call.
            theRequest.set(aCategory, aName, theThreadInfo.getRequest(), null);
            theThreadInfo.setRequest(theRequest);
            getScheduler().enter(theRequest);
            // If enter did not grant permission at once, the call is counted as failed and will
            // wait.
            if (!theRequest.hasPermission) {
                ++failed;
            }
        } finally {
            // The lock is released before waiting, so another thread's returnTrap can take it and
            // let the scheduler wake this one.
            lock.unlock();
        }
        // ...and wait for permission, if needed
        theRequest.await();
    }

    @Override
    public final void returnTrap() {
        ThreadInfo<LockPOMRequest> theThreadInfo = getThreadInfo();
        LockPOMRequest theRequest = theThreadInfo.getRequest();
        try {
            lock.lock();

            getScheduler().exit(theRequest);
            theThreadInfo.setRequest((LockPOMRequest) theRequest.getParent());

            freeRequest(theRequest);

        } finally {
            lock.unlock();
        }
    }

    public void monstats() {
        System.out.println("called= " + called + "  failed= " + failed);
    }
}
