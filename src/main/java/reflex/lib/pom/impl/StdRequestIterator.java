package reflex.lib.pom.impl;

import reflex.lib.pom.Request;
import reflex.lib.pom.RequestIterator;

/**
 * Iterator over requests in a request queue.
 * The iterator is implementation dependant, and here it is based on a doubly linked list
 */
public class StdRequestIterator extends RequestIterator {
	/** These fields are accessed by {@link RequestQueue}*/
	RequestQueue queue;
	StdRequest iterNextReq;
	StdRequest iterPrevReq;
			
	/**
	 * Creates a request iterator 
	 */
	StdRequestIterator() {}                         
															
	/** 
	 * Creates a request iterator over <code>queue</code> .
	 */										   
	StdRequestIterator(RequestQueue queue) {
		setRequestQueue(queue);
	}	
															
	/**
	 * Resets this iterator to iterate over <b>queue</b>
	 * It is called by the RequestQueue
	 * 
	 *@param queue the request queue
	 */
	final void setRequestQueue(RequestQueue queue) {
		this.queue = queue;
		resetIterator();
	}
	
	@Override
	public final boolean hasNext() {
		// Forward iteration stops at the tail dummy, which is never returned.
		return iterNextReq != queue.tailReq;
	}
	
	@Override
	public final Request next() {
		StdRequest req = iterNextReq;
		// Call only after hasNext returned true.
		iterNextReq = req.nextReq;
		return req;
	}
	
	@Override
	public final boolean hasPrev() {
		// Backward iteration stops at the head dummy.
		return iterPrevReq != queue.headReq;
	}
	
	@Override
	public final Request prev() {
		StdRequest req = iterPrevReq;
		iterPrevReq = req.prevReq;
		return req;
	}	
		
	@Override
	public final void resetIterator() {
		// The two cursors are independent and start at the real ends. On an empty queue each
		// points at the opposite dummy, so hasNext and hasPrev are false.
		iterNextReq = queue.headReq.nextReq;
		iterPrevReq = queue.tailReq.prevReq;
	}
}
