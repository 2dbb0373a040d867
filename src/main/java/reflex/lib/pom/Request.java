package reflex.lib.pom;

/**
 * A call to a supervised method, as a scheduler sees it: its category, its
 * name, the request that issued it (null unless nested) and its parameters.
 * 
 */
public abstract class Request {
    private Category itsCategory;
    private String itsName;
    private Request itsParent;
    private Object[] itsParams;

    public Request() {
    }

    public Request(Category aCategory, String aName, Request aParent, Object[] aParams) {
        itsCategory = aCategory;
        itsName = aName;
        // Null for a top-level call; schedulers treat any other value as a nested call.
        itsParent = aParent;
        itsParams = aParams;
    }

    /**
     * Overwrites all four fields, so one instance can carry one call after another; reset drops
     * the references it held.
     */
    public void set(Category aCategory, String aName, Request aParent, Object[] aParams) {
        itsCategory = aCategory;
        itsName = aName;
        itsParent = aParent;
        itsParams = aParams;
    }

    public void reset() {
        itsCategory = null;
        itsName = null;
        itsParent = null;
        itsParams = null;
    }

    public Category getCategory() {
        return itsCategory;
    }

    public String getName() {
        return itsName;
    }

    public Request getParent() {
        return itsParent;
    }

    public Object[] getParams() {
        return itsParams;
    }

    /**
     * @return the thread that issued this request
     */
    public abstract Thread getThread();
}
