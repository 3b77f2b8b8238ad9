/*
 * Integer constants from zero to sixteen, each equal to the number its name spells.
 */
package juggle.siteswap;

public class KeywordTokens {
    public static final int zeroToken = 0;
    public static final int oneToken = 1;
    public static final int twoToken = 2;
    public static final int threeToken = 3;
    public static final int fourToken = 4;
    public static final int fiveToken = 5;
    public static final int sixToken = 6;
    public static final int sevenToken = 7;
    public static final int eightToken = 8;
    public static final int nineToken = 9;
    /**
     * Values from ten up exceed the single-digit throw values the engine reads with
     * Character.digit.
     */
    public static final int tenToken = 10;
    public static final int elevenToken = 11;
    public static final int twelveToken = 12;
    public static final int thirteenToken = 13;
    public static final int fourteenToken = 14;
    public static final int fifteenToken = 15;
    public static final int sixteenToken = 16;
}
