/*
 * Checks the pattern store of a MIDlet started in the emulator, with its animation stopped at
 * once. Names the store does not hold are refused by findPattern and by deletePattern with the
 * same message, and a pattern object can be saved only once.
 */
package app.juggling;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Phone;

public class PatternStoreTest {
    @Test
    public void namesNotStoredAndStoredPatternsAreRefused() throws Exception {
        Phone phone = Phone.start();
        phone.menu.animation.stopAndJoin();
        PatternStore store = phone.menu.store;
        try {
            store.findPattern("Nothing");
            fail("found a pattern that is not stored");
        } catch (Exception e) {
            assertEquals("Record not found with name (Nothing)", e.getMessage());
        }
        try {
            store.deletePattern("Nothing");
            fail("deleted a pattern that is not stored");
        } catch (Exception e) {
            assertEquals("Record not found with name (Nothing)", e.getMessage());
        }
        Pattern flash = store.findPattern("5BallFlash");
        assertEquals(5, flash.ballCount);
        // The 5BallFlash found by name saves once as a second record, so the store ends up with
        // two, but a second save of that same object is refused.
        store.savePattern(flash);
        try {
            store.savePattern(flash);
            fail("saved a stored pattern again");
        } catch (Exception e) {
            assertEquals("Editing of pattterns not supported", e.getMessage());
        }
        assertEquals(2, store.loadPatterns().length);
    }
}
