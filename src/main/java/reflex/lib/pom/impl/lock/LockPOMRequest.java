package reflex.lib.pom.impl.lock;

import java.util.concurrent.locks.LockSupport;

import reflex.lib.pom.Category;
import reflex.lib.pom.Request;
import reflex.lib.pom.impl.StdRequest;

/**
 * A request to enter a POM protected method
 * 
 */
public class LockPOMRequest extends StdRequest {
	/**
	 * The metaobject that created this request
	 */
	private final LockPOMMetaobject itsMetaobject;

	/**
	 * The thread corresponding to the caller request. (JVM and OS dependant)
	 */
	public Thread thread;

	/**
	 * Does this request has permission to run?
	 */
	public boolean hasPermission;

	/**
	 * Creates a request of some kind.
	 * 
	 * @param aMetaobject
	 *            the metaobject that created the request
	 */
	public LockPOMRequest(LockPOMMetaobject aMetaobject) {
		super();
		itsMetaobject = aMetaobject;
	}

	/**
	 * Creates a request of some kind
	 * 
	 * @param aMetaobject
	 *            the metaobject that created the request
	 * @param aCategory
	 *            the request's category
	 * @param aName
	 *            the request's name
	 * @param aParent
	 *            the parent request
	 * @param aParams
	 *            the call's actual parameters
	 */
	public LockPOMRequest(LockPOMMetaobject aMetaobject, Category aCategory, String aName, LockPOMRequest aParent,
			Object[] aParams) {
		super(aCategory, aName, aParent, aParams);
		itsMetaobject = aMetaobject;
	}

	@Override
	public void set(Category aCategory, String aName, Request aParent, Object[] aParams) {
		super.set(aCategory, aName, aParent, aParams);
		// I add the infos of the thread that issued this request.
		// (Thread info is passed to the scheduler)
		thread = Thread.currentThread();
		// Every reuse starts without permission, so await blocks until awake.
		hasPermission = false;
	}

	@Override
	public void reset() {
		super.reset();
		// hasPermission is cleared by set, not here.
		thread = null;
	}

	@Override
	public Thread getThread() {
		return thread;
	}

	@Override
	protected final void await0() {
		// park may return without an unpark for this request, so the flag is checked again in a
		// loop.
		while (!hasPermission)
			LockSupport.park();
	}

	@Override
	public final void awake() {
		hasPermission = true;
		// If unpark comes before park, the saved permit makes park return at once, so the wakeup
		// is not lost.
		LockSupport.unpark(thread);
	}
}
