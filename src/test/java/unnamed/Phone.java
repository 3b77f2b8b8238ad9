package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.juggling.JugglingCanvas;
import app.juggling.PatternMenu;

/** The real JuggleMidlet started in MicroEmulator without a window, driven through its screens. */
public class Phone {
    /** BallRenderer's colour palette; ball i is drawn in colour i + 1, the hands in colour 4 */
    static final int[] PALETTE = {0x000000, 0x0000ff, 0x00ff00, 0x00ffff, 0xff0000, 0xffff00,
            0xff33ff, 0xff6666, 0xaaaaaa, 0x5555ff};

    public final JuggleMidlet midlet;
    public final JugglingCanvas canvas;
    public final PatternMenu menu;

    /** Starts the MIDlet as the emulator does, with the emulator options given after its class. */
    public static Phone start(String... options) throws Exception {
        String[] args = new String[options.length + 2];
        // Loads the MIDlet with the test's own class loader, so the cast below and the reflection
        // on its classes use the same classes.
        args[0] = "--usesystemclassloader";
        args[1] = "unnamed.JuggleMidlet";
        System.arraycopy(options, 0, args, 2, options.length);
        Headless.main(args);
        return new Phone((JuggleMidlet) MIDletBridge.getCurrentMIDlet());
    }

    private Phone(JuggleMidlet midlet) throws Exception {
        this.midlet = midlet;
        // The canvas is shown after start returns, so it is waited for before the cast.
        eventually("the Juggling canvas is not shown", () -> current() instanceof JugglingCanvas);
        canvas = (JugglingCanvas) current();
        menu = canvas.getHost();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public Displayable screen(String name) {
        return menu.getScreen(name);
    }

    /** Waits until the screen of that name is shown. */
    public void shows(String name) throws Exception {
        eventually(name + " is not shown but " + current(), () -> current() == screen(name));
    }

    /** The command of that label that the screen carries. */
    public Command commandOf(String screenName, String label) throws Exception {
        // Displayable has no public getter for its commands, so it is read through reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen(screenName))) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        throw new AssertionError(screenName + " has no command " + label);
    }

    /** Chooses the command of that label that the screen carries, and waits until PatternMenu has handled it. */
    public void command(String screenName, String label) throws Exception {
        // Called on the test thread, as the display would call it for a key press on that command.
        menu.commandAction(commandOf(screenName, label), screen(screenName));
        eventually(label + " on " + screenName + " was not handled", this::idle);
    }

    /** PatternMenu's pendingEvent, "NONE" or "COMMAND". */
    static Field pendingEvent() throws Exception {
        Field pending = PatternMenu.class.getDeclaredField("pendingEvent");
        pending.setAccessible(true);
        return pending;
    }

    /** Whether no command is pending and every PatternMenu thread waits in its run loop for the next. */
    private boolean idle() throws Exception {
        // A command still pending means PatternMenu has not yet taken it.
        if (!"NONE".equals(pendingEvent().get(menu))) return false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Thread.State state = t.getState();
            StackTraceElement[] f = t.getStackTrace();
            // Skips the wait frames on top of the stack; i stays 0 for a thread that is not
            // waiting.
            int i = 0;
            while (i < f.length && f[i].getMethodName().equals("wait")) i++;
            // Any thread with PatternMenu.run in its stack counts as a menu thread, and it must be
            // WAITING with run as the frame right below its wait.
            boolean menuThread = Arrays.toString(f).contains(PatternMenu.class.getName() + ".run");
            if (menuThread && (state != Thread.State.WAITING || i == 0 || !f[i].getMethodName().equals("run"))) return false;
        }
        return true;
    }

    /** Selects an item of a list screen, then chooses the command. */
    public void choose(String screenName, int index, String label) throws Exception {
        ((List) screen(screenName)).setSelectedIndex(index, true);
        command(screenName, label);
    }

    /** Types into a text field of a form screen. */
    public void type(String screenName, int field, String text) {
        ((TextField) ((Form) screen(screenName)).get(field)).setString(text);
    }

    public String[] items(String screenName) {
        List list = (List) screen(screenName);
        String[] rc = new String[list.size()];
        for (int i = 0; i < rc.length; i++) rc[i] = list.getString(i);
        return rc;
    }

    private Displayable lastAlert;

    /** The text of the next alert shown. */
    public String alert() throws Exception {
        // An alert already read is not counted again, so each call waits for a new one.
        eventually("no new alert is shown but " + current(), () -> current() instanceof Alert && current() != lastAlert);
        lastAlert = current();
        return ((Alert) lastAlert).getString();
    }

    public void key(int gameAction) {
        // The canvas maps the game action to its key code, which is then pressed through the
        // emulator as a real key would be.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ten seconds for the condition. */
    public static void eventually(String what, Condition condition) throws Exception {
        for (int i = 0; !condition.holds(); i++) {
            // About 1000 polls 10 ms apart, so about ten seconds plus the time the checks take.
            if (i > 1000) throw new AssertionError(what);
            Thread.sleep(10);
        }
    }

    /** The canvas as the animation has drawn it. */
    public int[] pixels() throws Exception {
        // The private buffer holds the last frame drawn, not what the screen shows right now.
        Field buffer = JugglingCanvas.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        Image image = (Image) buffer.get(canvas);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The balls on the canvas now: the highest ball colour drawn, the hands' colour left aside. */
    public int balls() throws Exception {
        boolean[] seen = new boolean[PALETTE.length];
        for (int p : pixels()) {
            // The mask drops the alpha byte that getRGB returns, so only the colour is compared.
            for (int c = 1; c < PALETTE.length; c++) seen[c] |= (p & 0xffffff) == PALETTE[c];
        }
        int rc = 0;
        // Five balls draw colours 1 to 5, so the highest seen is 5; colour 4 is the hands', so it
        // is left out.
        for (int c = 1; c < PALETTE.length; c++) if (seen[c] && c != 4) rc = c;
        return rc;
    }

    /** Waits until the canvas shows that many balls for half a second, as long as four beats. */
    public void waitForBalls(int count) throws Exception {
        // 25 matching reads in a row, 20 ms apart, make half a second; any other count starts
        // over, and it gives up after about ten seconds.
        for (int i = 0, stable = 0; stable < 25; i++) {
            if (i > 500) throw new AssertionError(count + " balls are not juggled but " + balls());
            stable = balls() == count ? stable + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Whether a hand, in the hands' colour, is drawn across the middle landmark, 18 of 36 alleys across, where only the mirrored path goes. */
    public boolean handInMiddle() throws Exception {
        int[] rgb = pixels();
        int w = canvas.getWidth();
        // Walks down one column; a width of 176 gives 18 * (176 / 36) = 18 * 4 = 72.
        for (int i = 18 * (w / 36); i < rgb.length; i += w) {
            if ((rgb[i] & 0xffffff) == PALETTE[4]) return true;
        }
        return false;
    }

    /** The side of the middle landmark where a pixel of that colour is drawn: -1 left, 1 right, 0 none. */
    public int side(int[] rgb, int colour) {
        int w = canvas.getWidth();
        for (int i = 0; i < rgb.length; i++) {
            // i % w is the pixel's column; the first pixel of that colour found decides the side.
            if ((rgb[i] & 0xffffff) == PALETTE[colour]) return i % w < 18 * (w / 36) ? -1 : 1;
        }
        return 0;
    }

    /** Whether the mirrored hand path is shown within two seconds; with a three-ball pattern, where no ball is red. */
    public boolean mirrored() throws Exception {
        // 100 tries 20 ms apart make two seconds.
        for (int i = 0; i < 100; i++) {
            if (handInMiddle()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
