/*
 * Drives the MIDlet's local jobs through Phone. Each test starts the MIDlet afresh in the
 * emulator, picks list items, types into forms and chooses commands. It then checks the screen
 * shown, the alert text, the animation's delay and height, or the balls and hands found in the
 * drawn pixels. Phone waits until PatternMenu's thread has handled each command, and the animation
 * is stopped after every test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.juggling.Pattern;
import app.juggling.PatternStore;
import app.juggling.Profile;
import juggle.siteswap.AnimationControl;

/** The local jobs of the MIDlet, each through its screens as the program joins them. */
public class JuggleMidletTest {
    private Phone phone;
    private AnimationControl animation;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        animation = phone.menu.animation;
    }

    @After
    public void stopAnimation() {
        animation.stopAndJoin();
    }

    @Test
    public void startJugglesTheDefaultPattern() throws Exception {
        // The default pattern juggles five balls with a 30 ms frame delay, and Menu on the canvas
        // opens the Menu list.
        phone.waitForBalls(5);
        assertEquals(30, animation.getFrameDelay());
        phone.command("Juggling", "Menu");
        phone.shows("Menu");
    }

    @Test
    public void canvasKeysChangeDelayAndHeightResetAndMirror() throws Exception {
        int height = animation.getThrowHeight();
        // A three-ball pattern is chosen first because mirrored() looks for the hands' red, and a
        // fourth ball would be drawn in red too.
        phone.choose("Patterns", 0, "OK");
        phone.waitForBalls(3);
        phone.key(Canvas.LEFT);
        Phone.eventually("LEFT adds 10 to the frame delay", () -> animation.getFrameDelay() == 40);
        for (int delay = 30; delay >= 10; delay -= 10) {
            final int expected = delay;
            phone.key(Canvas.RIGHT);
            Phone.eventually("RIGHT takes 10 from the frame delay", () -> animation.getFrameDelay() == expected);
        }
        phone.key(Canvas.UP);
        Phone.eventually("UP raises the throws", () -> animation.getThrowHeight() == height + 1);
        for (int h = height; h >= 2; h--) {
            final int expected = h;
            phone.key(Canvas.DOWN);
            Phone.eventually("DOWN lowers the throws", () -> animation.getThrowHeight() == expected);
        }
        phone.key(Canvas.DOWN);
        // A press at the floor changes nothing to wait for, so the test gives the key time to be
        // handled before checking that the height stays at 2.
        Thread.sleep(300);
        assertEquals("throws not below 2", 2, animation.getThrowHeight());
        phone.key(Canvas.GAME_A);
        assertTrue(phone.mirrored());
        // FIRE goes back to the five-ball default and resets the delay and the throw height to
        // their starting values.
        phone.key(Canvas.FIRE);
        phone.waitForBalls(5);
        assertEquals(30, animation.getFrameDelay());
        assertEquals(height, animation.getThrowHeight());
    }

    @Test
    public void patternsJuggleTheirCascade() throws Exception {
        phone.choose("Menu", 0, "OK");
        phone.shows("Patterns");
        phone.choose("Patterns", 0, "OK");
        phone.shows("Juggling");
        phone.waitForBalls(3);
        // Item 6 juggles nine balls, the most that balls() can tell apart with its nine ball
        // colours.
        phone.choose("Patterns", 6, "OK");
        phone.waitForBalls(9);
        phone.command("Patterns", "Back");
        phone.shows("Menu");
    }

    @Test
    public void editJugglesOnlyJugglablePatterns() throws Exception {
        phone.choose("Menu", 1, "OK");
        phone.shows("Edit");
        phone.type("Edit", 0, "531");
        phone.command("Edit", "OK");
        phone.shows("Juggling");
        phone.waitForBalls(3);
        // 54 fails because its 5 and 4 land on the same beat. An empty siteswap fails too, and the
        // 531 set before goes on juggling.
        phone.type("Edit", 0, "54");
        phone.command("Edit", "OK");
        assertEquals("Pattern not Jugglable!", phone.alert());
        phone.type("Edit", 0, "");
        phone.command("Edit", "OK");
        assertEquals("no throw at all", "Pattern not Jugglable!", phone.alert());
        phone.waitForBalls(3);
    }

    @Test
    public void aBallHeldOverABeatStaysInItsHand() throws Exception {
        phone.type("Edit", 0, "2");
        phone.command("Edit", "OK");
        phone.waitForBalls(2);
        // For about a second, ball colours 1 and 2 must be on opposite sides of the middle
        // landmark in every frame, since with siteswap 2 each ball stays in its own hand.
        for (int i = 0; i < 50; i++) {
            int[] rgb = phone.pixels();
            assertNotEquals("both balls in one hand", phone.side(rgb, 1), phone.side(rgb, 2));
            Thread.sleep(20);
        }
    }

    @Test
    public void aCommandJustBeforeTheMenuThreadWaitsIsHandled() throws Exception {
        // Phone.pendingEvent opens PatternMenu's private field by reflection, so the test can set
        // the menu thread's event itself.
        Field pending = Phone.pendingEvent();
        synchronized (phone.menu) {
            // neither event: PatternMenu's thread wakes and goes round its loop without waiting
            pending.set(phone.menu, "BUSY");
            phone.menu.notifyAll();
        }
        synchronized (phone.menu) {
            pending.set(phone.menu, "NONE");
            // time for the thread to find no event and come to its lock
            Thread.sleep(200);
            // The command is given while this thread still holds the menu's lock. It is therefore
            // pending before the menu thread, which found no event, gets that lock. Menu is shown
            // only if that thread sees the command instead of waiting for another notify.
            phone.menu.commandAction(phone.commandOf("Juggling", "Menu"), phone.canvas);
        }
        phone.shows("Menu");
    }

    @Test
    public void saveStoresThePatternWithItsBallCount() throws Exception {
        phone.type("Edit", 0, "531");
        phone.command("Edit", "Save");
        phone.shows("Save");
        phone.type("Save", 0, "Shower");
        phone.command("Save", "OK");
        Pattern saved = phone.menu.store.findPattern("Shower");
        assertEquals("Pattern 531 saved as Shower ID = 2", phone.alert());
        assertEquals("531", saved.siteswap);
        assertEquals(3, saved.ballCount);
        // Saving Shower again and saving with an empty name are both refused with the same
        // message, leaving only 5BallFlash and Shower.
        phone.command("Save", "OK");
        assertEquals("Unable to Save Pattern (duplicate name?)", phone.alert());
        phone.type("Save", 0, "");
        phone.command("Save", "OK");
        assertEquals("Unable to Save Pattern (duplicate name?)", phone.alert());
        assertEquals(2, phone.menu.store.loadPatterns().length);
    }

    private void store(String name, String siteswap) throws Exception {
        Pattern other = new Pattern();
        other.siteswap = siteswap;
        other.patternName = name;
        phone.menu.store.savePattern(other);
    }

    @Test
    public void savedListsJugglesAndDeletes() throws Exception {
        store("Box", "51");
        phone.choose("Menu", 2, "OK");
        phone.shows("Saved");
        java.util.List<String> items = java.util.Arrays.asList(phone.items("Saved"));
        assertEquals(2, items.size());
        // 51 juggles (5 + 1) / 2 = 3 balls. Deleting 5BallFlash then leaves only Box, both in the
        // list and in the store.
        phone.choose("Saved", items.indexOf("Box"), "OK");
        phone.shows("Juggling");
        phone.waitForBalls(3);
        phone.choose("Saved", items.indexOf("5BallFlash"), "Delete");
        assertArrayEquals(new String[] {"Box"}, phone.items("Saved"));
        assertEquals(1, phone.menu.store.loadPatterns().length);
    }

    @Test
    public void savedPatternsThatCannotBeJuggledFallBackTo612() throws Exception {
        // Neither pattern is jugglable: in 5541 the 5 on beat 1 and the 4 on beat 2 both land on
        // beat 6. Each falls back to 612, which has three balls. The five-ball Patterns item
        // chosen between them lets the second fallback show as a change.
        store("Empty", "");
        store("Clash", "5541");
        phone.choose("Menu", 2, "OK");
        java.util.List<String> items = java.util.Arrays.asList(phone.items("Saved"));
        phone.choose("Saved", items.indexOf("Empty"), "OK");
        phone.waitForBalls(3);
        phone.choose("Patterns", 2, "OK");
        phone.waitForBalls(5);
        phone.choose("Saved", items.indexOf("Clash"), "OK");
        phone.waitForBalls(3);
    }

    @Test
    public void ownerDetailsAreSaved() throws Exception {
        // Menu item 4 opens the form for first name, last name and email. A new PatternStore reads
        // the profile back, showing it is kept in the record store.
        phone.choose("Menu", 4, "OK");
        phone.shows("Owner Id");
        phone.type("Owner Id", 0, "Ann");
        phone.type("Owner Id", 1, "Lee");
        phone.type("Owner Id", 2, "ann@example.org");
        phone.command("Owner Id", "OK");
        assertEquals("Details saved", phone.alert());
        Profile kept = new PatternStore().loadProfile();
        assertEquals("Ann", kept.firstName);
        assertEquals("Lee", kept.lastName);
        assertEquals("ann@example.org", kept.email);
    }

    @Test
    public void millsMessMirrorsAndDefaultResets() throws Exception {
        phone.choose("Patterns", 0, "OK");
        // Menu item 5 mirrors the hands and item 6 brings back the five-ball default. After that
        // the three-ball pattern is no longer mirrored.
        phone.choose("Menu", 5, "OK");
        phone.shows("Juggling");
        assertTrue(phone.mirrored());
        phone.choose("Menu", 6, "OK");
        phone.waitForBalls(5);
        phone.choose("Patterns", 0, "OK");
        phone.waitForBalls(3);
        assertFalse(phone.mirrored());
    }

    @Test
    public void exitStopsTheAnimationAndEndsTheMidlet() throws Exception {
        phone.waitForBalls(5);
        phone.command("Juggling", "Exit");
        // The emulator's current MIDlet changes once this one ends. Two snapshots taken 300 ms
        // apart must then match, and the store must refuse to load.
        Phone.eventually("the MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        int[] last = phone.pixels();
        Thread.sleep(300);
        assertArrayEquals("the animation stopped", last, phone.pixels());
        try {
            phone.menu.store.loadPatterns();
            fail("the record stores are closed");
        } catch (Exception expected) {
        }
    }
}
