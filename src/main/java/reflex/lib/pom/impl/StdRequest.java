package reflex.lib.pom.impl;

import reflex.lib.pom.Category;
import reflex.lib.pom.Request;

/**
 * Request types for the standard metaobjects.
 * 
 */
public abstract class StdRequest extends Request {
    /** These fields are accessed by {@link RequestQueue} **/
    public StdRequest nextReq = null;
    public StdRequest prevReq = null;
    public RequestQueue queue = null; // points to the request queue where this resides
    
    // Exception thrown by await once the waiting thread resumes
    private RuntimeException itsException;
    
    public StdRequest() {
        super();
    }
    
    public StdRequest(Category aCategory, String aName, Request aParent, Object[] aParams) {
        super(aCategory, aName, aParent, aParams);
    }
    
    @Override
    public void reset() {
        // Clearing links and any pending exception lets a pooled request be reused as if new.
        super.reset();
        prevReq = null;
        nextReq = null;
        queue = null;
        itsException = null;
    }
    
    /**
     * The callee thread waits this method until permission is given
     * by a scheduler. The implementation is platform dependent.
     */
    public final void await() {
        // await0 returns once the thread may go on. A stored exception is then thrown in the
        // waiting thread, not in the one that set it.
        await0();
        if (itsException != null)
            throw itsException;
    }
    
    protected abstract void await0(); // Implementation defined
    
    /**
     * The caller thread awakes the callee's awaiting thread.
     */
    public abstract void awake(); // Implementation defined
    
    /**
     * Sets an exception to be thrown by {@link #await()} in the
     * awaiting thread once it resumes. Null means no exception.
     */
    public void setException(RuntimeException aException) {
        // Must be set before awake for the resumed thread to throw it.
        itsException = aException;
    }
}
