/*
 * Contract for objects that must be given an AnimationControl.
 */
package juggle.siteswap;

public interface DisplayAware {
    void attachDisplay(AnimationControl control);
}
