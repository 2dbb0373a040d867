package reflex.lib.pom;

/**
 * Iterator over waiting requests, forward and back.
 * 
 */
public abstract class RequestIterator {
    public abstract boolean hasNext();

    public abstract Request next();

    public abstract boolean hasPrev();

    /**
     * After next, prev returns the same request again, as the queue test shows.
     */
    public abstract Request prev();

    public abstract void resetIterator();
}
