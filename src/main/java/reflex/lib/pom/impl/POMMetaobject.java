/*
 * Base for metaobjects that pass calls on supervised objects through a POMScheduler. The
 * constructor registers the metaobject with its scheduler, and each supervised object is both kept
 * in a list and handed to the scheduler. A per-thread cell holds that thread's current request, so
 * subclasses can chain nested calls to a parent request.
 */
package reflex.lib.pom.impl;

import java.util.ArrayList;
import java.util.List;

import reflex.lib.pom.Category;
import reflex.lib.pom.POMScheduler;

/**
 * Superclass of metaobject behavior
 *  
 */
public abstract class POMMetaobject<R extends StdRequest> {
    /**
     * Thread local cell, handling reentrance and the current request
     */
    protected static class ThreadInfo<R extends StdRequest> {
        private R itsRequest = null;

        public R getRequest() {
            return itsRequest;
        }

        public void setRequest(R aRequest) {
            itsRequest = aRequest;
        }
    }

    /**
     * Each thread lazily gets its own ThreadInfo on first access, starting with no current
     * request.
     */
    private ThreadLocal<ThreadInfo<R>> itsReenterLocal = new ThreadLocal<ThreadInfo<R>>() {
        @Override
        public ThreadInfo<R> initialValue() {
            return new ThreadInfo<>();
        }
    };

    private List<Object> itsSupervisedObjects = new ArrayList<Object>();
    private POMScheduler itsScheduler;

    public POMMetaobject(POMScheduler aScheduler) {
        itsScheduler = aScheduler;
        itsScheduler._setMetaobject(this);
    }

    public void addSupervisedObject(Object aObject) {
        itsSupervisedObjects.add(aObject);
        itsScheduler.addScheduledObject(aObject);
    }

    public Iterable<Object> getSupervisedObjects() {
        return itsSupervisedObjects;
    }

    public POMScheduler getScheduler() {
        return itsScheduler;
    }

    protected ThreadInfo<R> getThreadInfo() {
        return itsReenterLocal.get();
    }

    public abstract void callTrap(Category aCategory, String aName);

    public abstract void returnTrap();

    /**
     * True only when the request has a parent, that is, it was issued while the same thread was
     * already inside another request.
     */
    public final boolean reentering(R req) {
        return req.getParent() != null;
    }

}
