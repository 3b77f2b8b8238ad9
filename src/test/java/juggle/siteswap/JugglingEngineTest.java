/*
 * Checks JugglingEngine's siteswap check, where 0 means every throw lands on a beat of its own and
 * 1 means two throws land together, and checks its ball count.
 */
package juggle.siteswap;

import static org.junit.Assert.*;

import org.junit.Test;

public class JugglingEngineTest {
    private final JugglingEngine engine = new JugglingEngine();

    private int check(String siteswap) {
        // Pads with spaces to exactly 40 characters; digits are read only up to the first other
        // character, as the last case of the first test shows.
        return engine.checkPattern((siteswap + "                                        ").substring(0, 40).toCharArray());
    }

    @Test
    public void checkPatternAcceptsThrowsThatLandOnFreeBeats() {
        assertEquals(0, check("744"));
        assertEquals(0, check("441"));
        assertEquals("an empty hand", 0, check("40"));
        assertEquals("digits up to the first other character", 0, check("55555555999990000 x"));
    }

    @Test
    public void checkPatternRefusesThrowsThatLandTogether() {
        // In 54, the 5 thrown on beat 0 and the 4 thrown on beat 1 both land on beat 5, so the
        // result is 1.
        assertEquals(1, check("54"));
        assertEquals(1, check("432"));
        assertEquals("a throw onto an empty hand", 1, check("50"));
    }

    @Test
    public void averageOfIsTheBallCount() {
        assertEquals(5, engine.averageOf("744 ".toCharArray()));
        assertEquals(5, engine.averageOf("55555555999990000 ".toCharArray()));
        // (4 + 3) / 2 is 3.5, which is cut to 3.
        assertEquals("whole balls", 3, engine.averageOf("43 ".toCharArray()));
    }
}
