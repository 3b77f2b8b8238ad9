package juggle.siteswap;

/**
 * Screen point in pixels; values are cast to short when stored.
 */
public class Position {


    /**
     * Return a String with both x and y.
     */
    public String toString() {
        return "x = " + x + " y = " + y;
    }

    public short x;
    public short y;

}
