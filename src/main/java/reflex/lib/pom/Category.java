package reflex.lib.pom;

/**
 * The category of a supervised method, such as read or write.
 * 
 */
public class Category {
    /**
     * ReadersWriters tells the categories apart by this name.
     */
    private final String itsName;

    public Category(String aName) {
        itsName = aName;
    }

    public String getName() {
        return itsName;
    }
}
