/*
 * Mutable per-ball record that JugglingEngine sets on each throw and advances per tick.
 */
package juggle.siteswap;

public class BallState {
    public int ticksSinceThrow;
    public int targetOffset;
    public int hand;
    public int throwValue;
}
