/*
 * Abstract bridge between a user interface and the JugglingEngine thread: request methods post a
 * command character, a count and a pending flag under this object's lock. The engine polls them
 * with consumePending, getCount, getCommand and getText after each frame. Subclasses supply the
 * drawing and timing methods the engine calls every tick. setEngine must run before startOrResume,
 * or no thread is started.
 */
package juggle.siteswap;

public abstract class AnimationControl {
    protected JugglingEngine engine;
    /**
     * Set by setColour; the engine passes colour 0 to erase a hand or ball before redrawing it.
     */
    protected boolean erasing;

    /**
     * command, count and commandPending are written together under the lock; the engine's
     * applyCommand ignores any command whose count is not positive, so requests without a value
     * use 1.
     */
    protected char command;
    protected int count;
    protected boolean commandPending;
    protected int ballSize =8;
    protected Thread worker;
    /**
     * Always MAX_LENGTH long; getText returns this array itself.
     */
    protected char[] text;
    protected int frame =0;

    public synchronized void setColour(int colour) {
        if (colour==0)
            erasing = true;
        else
            erasing = false;
    }

    /**
     * Example: "744" gives '7','4','4' and then 37 spaces; the engine's parsers stop at the first
     * non-digit.
     */
    public char[] toPaddedChars(String text) {

        char[] toList = new char[JugglingEngine.MAX_LENGTH];
        //Initialize to spaces in order to pass to
        //JugglingEngine as back should be filled with spaces
        for (int i = 0; i < toList.length; i++) toList[i] = ' ';
        // Math.min cuts input longer than MAX_LENGTH to its first 40 characters.
        text.getChars(0, Math.min(text.length(), toList.length), toList, 0);
        return toList;
    }

    public boolean isValidPattern(String pattern) {
        char[] patternChars = this.toPaddedChars(pattern);
        // checkPattern returns 0 only for a jugglable pattern.
        return engine.checkPattern(patternChars) == 0;
    }

    public int computeAverage(String pattern) {
        char[] patternChars = this.toPaddedChars(pattern);
        // Integer average of the leading digits; "744" gives 15 / 3 = 5.
        return engine.averageOf(patternChars);
    }

    /**
     * The first call starts a thread running the engine; later calls wake a thread waiting in
     * waitForEngine instead.
     */
    public void startOrResume() {
        if (worker == null && engine != null) {
            worker = new Thread(engine);
            worker.start();
        } else {
            notifyEngine();
        }
    }

    public void stopAndJoin() {
        // The lock is released before join so the engine thread can still enter consumePending and
        // see the 'e' command.
        synchronized (this) {
            command = 'e';
            commandPending = true;
            count = 1;
        }
        try {
            worker.join();
        } catch (Exception e) {
        }
    }

    private synchronized void notifyEngine() {
        try {
            // notify needs this object's monitor, which the synchronized method holds.
            notify();
        } catch (Exception e) {
            System.out.println("Exception while notifying " + e.getMessage());
        }
    }

    public synchronized void waitForEngine() {
        try {
            wait();
        } catch (Exception e) {
            System.out.println("Exception while waiting " + e.getMessage());
        }
    }

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawSegment(int x1, int y1, int x2, int y2);

    public abstract void drawBall(int x, int y, int ball);

    public abstract void showFrame();

    /**
     * Test and clear happen atomically, so each posted command is consumed once; a newer request
     * overwrites an unread one.
     */
    public synchronized boolean consumePending() {
        if (!commandPending) return false;
        else {
            commandPending = false;
            return true;
        }
    }

    public int getThrowHeight() {
        return engine.getThrowHeight();
    }

    public int getFrameDelay() {
        return engine.getFrameDelay();
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized char getCommand() {
        return command;
    }

    public synchronized char[] getText() {
        return text;
    }

    public synchronized void setText(String text) {
        command = 'n';
        commandPending = true;
        count = 1;
        // Copies in place, so text keeps the same array and its MAX_LENGTH size.
        System.arraycopy(toPaddedChars(text), 0, this.text, 0, this.text.length);
    }

    public synchronized void requestReset() {
        command = 'd';
        commandPending = true;
        count = 1;
    }

    /**
     * The engine stores count as its throw height and rebuilds the flight paths.
     */
    public synchronized void requestThrowHeight(int throwHeight) {
        command = '8';
        commandPending = true;
        count = throwHeight;
    }

    /**
     * The engine passes this value to waitFrame on every tick.
     */
    public synchronized void requestFrameDelay(int frameDelay) {
        command = '4';
        commandPending = true;
        count = frameDelay;
    }

    public synchronized void requestMirror() {
        command = 'm';
        commandPending = true;
        count = 1;
    }

    public abstract void initDisplay();

    public abstract void waitFrame(long frameTime);

    public synchronized void forwardTiming(int millisecs, int frame) {
        if (engine != null) engine.adjustTiming(millisecs, frame);
    }

    public abstract void showError(String err);

    public synchronized void setEngine(JugglingEngine engine) {
        this.engine = engine;
    }

    public synchronized void setBallSize(int ballSize) {
        this.ballSize = ballSize;
    }

    public synchronized int getBallSize() {
        return ballSize;
    }

    public AnimationControl() {
        // Allocated here so setText always has a target for its copy.
        text = new char[JugglingEngine.MAX_LENGTH];
        commandPending = false;
    }
}
