package juggle.siteswap;

/**
 * Runs on the display's worker thread. Each beat of the pattern takes ticksPerBeat frames, and any
 * pending display command is applied after every frame.
 */
public class JugglingEngine implements Runnable {

    /**
     * Number of ticks between beats
     */
    private int ticksPerBeat = 10;

    /**
     * Vertical offset in pixels between a hand and a ball it holds
     */
    private int handOffset = 8;

    /**
     * Width in pixels of the drawn hands
     */
    private int handWidth = 20;

    /**
     * Maximum allowed length of siteswap pattern (no. of letters)
     */
    public static final int MAX_LENGTH = 40;

    /**
     * Set only by the 'e' command and cleared only in the constructor, so a stopped engine does
     * not run again.
     */
    private boolean stopRequested;

    /**
     * Vertical position (distance from top) of the ground
     */
    private int groundY;

    /**
     * Horizontal swing of a hand in the normal hand path
     */
    private int handSeparation;

    /**
     * Horizontal positions: the hands at indices 0 and 4, throw targets in between
     */
    private short[] landmarks;

    /**
     * Arc heights of the hand path segments
     */
    private int[] handArcHeights;

    /**
     * Positions of the balls, (x, y) screen coordinates
     */
    private Position[] ballPositions;

    /**
     * Hand path used while mirrored, one point per tick over six beats
     */
    private Position[] mirroredPath;

    /**
     * Position on the current path of the current ticks
     */
    private int phase;

    /**
     * Previous position of left hand x coord
     */
    private int prevLeftX;

    /**
     * Previous position of left hand y coord
     */
    private int prevLeftY;

    /**
     * Previous position of right hand x coord
     */
    private int prevRightX;

    /**
     * Previous position of right hand y coord
     */
    private int prevRightY;

    /**
     * Scale of the throw heights
     */
    private int throwHeight;

    /**
     * Frame time passed to the display on every tick
     */
    private int frameDelay;

    /**
     * Nonzero while the mirrored hand path is used
     */
    private int mirrored;

    /**
     * current beat
     */
    private int beatIndex;

    /**
     * Flag to break out of the current pattern cycle
     */
    private int cycleDone;

    /**
     * Flag to indicate left hand left after reset, i.e. right throws first
     */
    private int leftStartPending;

    /**
     * Flag to indicate a reset or totally new character array
     */
    private int needsRestart;

    /**
     * Number of throws in the pattern
     */
    private int patternLength;

    /**
     * Number of balls in the pattern
     */
    private int ballCount;

    /**
     * Current hand
     */
    private int currentHand;

    /**
     * The class for controlling the animation
     */
    private AnimationControl display = null;

    private LayoutParams layout;

    /**
     * Throw values on current cycle
     */
    private int[] throwValues;

    /**
     * Character array holding siteswap sequence entered by user
     */
    private char[] patternText;

    /**
     * Flight paths of the balls, indexed by start group, throw value and tick
     */
    private Position[][][] throwPaths;

    /**
     * State of each ball
     */
    private BallState[] ballStates;

    /**
     * Hand path used while not mirrored, one point per tick over six beats
     */
    private Position[] normalPath;

    /**
     * The current hand path, either mirroredPath or normalPath
     */
    private Position[] currentPath;

    /**
     * Path offsets of throws with value 1, indexed by start and target position
     */
    private int[][] transitionTable;

    /**
     * Positions of the hands; first index is the current hand,
     * second index the beat within six beats
     */
    private int[][] handTable;


    /**
     * Restore the default pattern and the values taken from the layout
     */
    private void resetState () {
        // Throw height and frame delay changes made at runtime are discarded. ticksPerBeat returns
        // to the layout value that the path arrays were sized with.
        initDefaultPattern();
        mirrored = 0;
        leftStartPending = 0;
        frameDelay = 30;
        throwHeight = layout.throwHeight;
        handSeparation = layout.handSeparation;
        ticksPerBeat = layout.ticksPerBeat;
        handOffset = layout.handOffset;
        handWidth = layout.handWidth;
    }

    /**
     * Reset the state and build all paths
     */
    private void initializeAll () {
        resetState();
        buildAllPaths();
    }

    /**
     * Build the hand paths and the ball flight paths
     */
    private void buildAllPaths() {
        buildLandingPaths();
        buildThrowPaths();
    }

    public int getFrameDelay () {
        return frameDelay;
    }

    public int getThrowHeight() {
        return throwHeight;
    }

    /**
     * Fills steps points of a parabola from (x0, y0) to (x1, y0) with its
     * vertex vdiff above them into curve, starting at index start.
     * Intermediate values are kept in thousandths.
     */
    private void computeArcPath (long x0, long y0, long x1, long vdiff, int steps, int start, Position curve[]) {
        // The coefficient is 4 * vdiff / width squared, scaled by a million. At either end, half
        // the width from the middle, y therefore returns to y0. Example: x0 0, x1 40, vdiff 10 and
        // steps 5 give coefficient 25000, step 10000 and y values y0, y0-8, y0-10, y0-8, y0. Equal
        // x0 and x1 divide by zero, steps must be at least 2, and curve needs entries start to
        // start+steps-1.
        long coefficient = 4000000L * vdiff / ((x1 - x0) * (x1 - x0));
        long step = (x1 - x0) * 1000L / (steps - 1);
        long middleX = (x1 + x0) * 1000L / 2;
        long xTemp;
        long yTemp;
        // Screen y grows downward, so a positive vdiff puts the vertex above y0.
        long baseY = y0 - vdiff;
        // first point
        curve[start].x = (short) x0;
        curve[start].y = (short) y0;
        start++;
        // main body
        xTemp = x0 * 1000L + step;
        for (int i = 0; i < steps - 2; i++) {
            long lengthWrtMiddle = xTemp - middleX;
            long distSquared = lengthWrtMiddle * lengthWrtMiddle / 1000000L;
            yTemp = baseY + coefficient * distSquared / 1000000L;
            curve[start].x = (short) (xTemp / 1000L);
            curve[start].y = (short) yTemp;
            start++;
            xTemp += step;
        }
        // last point
        curve[start].x = (short) x1;
        curve[start].y = (short) y0;
    }

    private void computeArcPathInt (int x0, int y0, int x1, int vdiff, int steps, int start, Position curve[]) {
        computeArcPath(x0, y0, x1, vdiff, steps, start, curve);
    }

    /**
     * Update the position of both hands.
     * @param leftGoing nonzero to move the left hand to its rest position
     * @param rightGoing nonzero to move the right hand to its rest position
     */

    private void updateHands(int leftGoing, int rightGoing) {

        // mirrored is 0 or 1. While mirrored, the mask clears bit 0, so going flags of 0 or 1
        // become 0 and no hand rests.
        boolean leftGo = (leftGoing & (0xffffffff ^ mirrored)) != 0;
        boolean rightGo = (rightGoing & (0xffffffff ^ mirrored)) != 0;
        int rightPosX;
        int leftPosX;
        int rPosY;
        int lPosY;
        int coveredIndex;

        // Advance one tick; with ticksPerBeat 4, phase runs 0 to 23.
        phase = (phase + 1) % (6 * ticksPerBeat);
        rightPosX = currentPath[phase].x;
        rPosY = currentPath[phase].y;
        // the left hand follows the path half a cycle later, mirrored
        coveredIndex = (phase + 3 * ticksPerBeat) % (6 * ticksPerBeat);
        // With a 200 px width, x 35 maps to 145 and 75 maps to 105.
        leftPosX = landmarks[0] + landmarks[4] - currentPath[coveredIndex].x;
        lPosY = currentPath[coveredIndex].y;
        // Handling for right hand
        if (rightGo) {
            // A resting hand that is already at its landmark is not redrawn and stays as last
            // drawn.
            if (prevRightX != landmarks[4] || prevRightY != groundY) {
                // jump into position
                rightPosX = landmarks[4];
                rPosY = groundY;
                rightGo = false;
            }
        }

        if (!rightGo) {
            // Erase before drawing, so a moving hand leaves no trail.
            display.setColour(0);

            // Clear old right hand
            display.drawLine(prevRightX - handWidth / 2, prevRightY, prevRightX + handWidth / 2, prevRightY);

            display.setColour(4);

            // Draw new right hand
            display.drawLine(rightPosX - handWidth / 2, rPosY, rightPosX + handWidth / 2, rPosY);

            prevRightX = rightPosX;
            prevRightY = rPosY;
        }

        // Handling for left hand
        if (leftGo) {
            if (prevLeftX != landmarks[0] || prevLeftY != groundY) {
                // jump into position
                leftPosX = landmarks[0];
                lPosY = groundY;
                leftGo = false;
            }
        }

        if (!leftGo) {
            // Delete old left hand
            display.setColour(0);
            display.drawSegment(prevLeftX - handWidth / 2, prevLeftY, prevLeftX + handWidth / 2, prevLeftY);
            display.setColour(4);

            // Draw new left hand
            display.drawSegment(leftPosX - handWidth / 2, lPosY, leftPosX + handWidth / 2, lPosY);

            prevLeftX = leftPosX;
            prevLeftY = lPosY;
        }
    }

    /**
     * Move every ball in flight one tick along its path and redraw it,
     * stopping at the first ball that is not in use.
     */
    private void updateBallStates() {
        int position;
        int handIdx;
        int throwValue;
        int ticksSinceThrowCopy;
        int newX;
        int newY;
        boolean flipSide;
        // Balls are taken lowest free index first and never freed, so thrown balls form a prefix
        // and the first unused one ends the loop.
        for (int i = 0; i < ballCount && ballStates[i].throwValue != 0; i++) {
            throwValue = ballStates[i].throwValue;
            ballStates[i].ticksSinceThrow = ballStates[i].ticksSinceThrow + 1;
            ticksSinceThrowCopy = ballStates[i].ticksSinceThrow;
            // Unmirrored throws all use group 0. Mirrored throws use the group given by the
            // absolute targetOffset and flip sides when it is negative.
            position = mirrored != 0 ? ballStates[i].targetOffset : 0;
            handIdx = ballStates[i].hand;
            flipSide = mirrored != 0 ? position < 0 : handIdx == -1;

            if (throwValue == 1) {
                // A 1 has no held beat, so its path is indexed by ticks from 1 to ticksPerBeat.
                newX = throwPaths[Math.abs(position)][1][ticksSinceThrowCopy].x;
                newY = throwPaths[Math.abs(position)][1][ticksSinceThrowCopy].y;
            } else if ((throwValue == 2) || (ticksSinceThrowCopy < ticksPerBeat)) {
                // the ball is still held and follows the hand path
                int lhsToMirrored = handIdx == -1 ? 1 : 0;
                int coveredIndex = (phase + (lhsToMirrored * 3 * ticksPerBeat)) % (6 * ticksPerBeat);
                flipSide = handIdx == -1;
                newX = currentPath[coveredIndex].x;
                newY = currentPath[coveredIndex].y - handOffset;
            } else {
                // The first beat is held, so the flight index starts at 0 one beat after the
                // throw. A 9 reaches 8 * ticksPerBeat, the last allocated point.
                newX = throwPaths[Math.abs(position)][throwValue][ticksSinceThrowCopy - ticksPerBeat].x;
                newY = throwPaths[Math.abs(position)][throwValue][ticksSinceThrowCopy - ticksPerBeat].y;
            }
            if (flipSide) {
                newX = landmarks[0] + landmarks[4] - newX;
            }
            // Remove from old position
            display.setColour(0);
            display.drawBall(ballPositions[i].x, ballPositions[i].y, i);
            // Each ball gets colour index + 1, which keeps 0 for erasing.
            display.setColour(i + 1);
            display.drawBall(newX, newY, i);
            ballPositions[i].x = (short) newX;
            ballPositions[i].y = (short) newY;
        }//end loop adjusting active balls
    }//end updateBallStates

    /**
     * Applies a command pending at the display, if any
     */
    private void applyCommand() {
        // These defaults give count 0, so nothing happens when no command is pending.
        int count = 0;
        char[] text = new char[MAX_LENGTH];
        // default values (no update)
        char command = ' ';
        if (display.consumePending()) {
            count = display.getCount();
            command = display.getCommand();
            // This is the display's own array; case 'n' copies it into patternText.
            text = display.getText();
        }
        //Only step in for a non-zero count
        if (count > 0) {
            switch (command) {
                case'd':
                    needsRestart = 1;
                    // resetState also replaces patternText with the default pattern.
                    resetState();
                    buildThrowPaths();
                    buildLandingPaths();
                    break;
                // Rotates the pattern left by one, so 531 becomes 315. The balls are erased and
                // cleared, and cycleDone restarts the cycle from the first throw.
                case'c':
                    //put first throw at end
                    if (patternLength != 1) {
                        int temp = throwValues[0];
                        char tempTxt0 = patternText[0];
                        for (int i = 1; i < patternLength; i++) {
                            patternText[i - 1] = patternText[i];
                            throwValues[i - 1] = throwValues[i];
                        }
                        patternText[patternLength - 1] = tempTxt0;
                        throwValues[patternLength - 1] = temp;
                    }
                    phase = 0;
                    currentHand = 1;
                    beatIndex = 0;
                    display.setColour(0);
                    for (int i = 0; i < ballCount; i++) {
                        display.drawBall(ballPositions[i].x, ballPositions[i].y, i);
                        ballStates[i].ticksSinceThrow = 0;
                        ballStates[i].throwValue = 0;
                        ballStates[i].hand = 0;
                        ballStates[i].targetOffset = 0;
                    }
                    cycleDone = 1;
                    break;
                case'n':
                    //New pattern sent
                    System.arraycopy(text, 0, patternText, 0, text.length);
                    // Makes simulatePattern return, so runSimulation parses the new text.
                    needsRestart = 1;
                    break;
                case'e':
                    stopRequested = true;
                    break;
                case's':
                    leftStartPending = 1;
                    break;
                // Toggles between 0 and 1, the only values the mask in updateHands handles.
                case'm':
                    mirrored ^= 1;
                    break;
                case'8':
                    throwHeight = count;
                    // Only the flight paths depend on throwHeight; the hand paths are kept.
                    buildThrowPaths();
                    break;
                case'2':
                    throwHeight = count;
                    buildThrowPaths();
                    break;
                case'6':
                    frameDelay = count;
                    break;
                case'4':
                    frameDelay = count;
                    break;
            }//end switch command
        }
    }//end applyCommand

    /**
     * Runs the pattern until a stop or restart is requested
     */
    private int simulatePattern() {
        boolean leftLastThrow = false;
        boolean rightLastThrow = false;
        int leftGoing = 0;
        int rightGoing = 0;
        int i;
        int throwValue;
        int startPosition;
        //Reset critical start points
        phase = 0;
        needsRestart = 0;
        leftStartPending = 0;
        currentHand = 1;
        beatIndex = 0;
        // All 9 ball slots are cleared, not just the first ballCount.
        for (i = 0; i < 9; i++) {
            ballStates[i].hand = 0;
            ballStates[i].targetOffset = 0;
            ballStates[i].ticksSinceThrow = 0;
            ballStates[i].throwValue = 0;
        }//end loop setting ball state throwValues to zero
        display.initDisplay();
        for (;;) {
            int patternIdx = 0;
            cycleDone = 0;
            // Each cycle restarts at index 0 while currentHand and beatIndex run on, so an
            // odd-length pattern alternates its starting hand.
            for (patternIdx = 0; patternIdx < patternLength; patternIdx++) {
                throwValue = throwValues[patternIdx];
                if (throwValue != 0) {
                    // A free ball has landed, meaning ticksSinceThrow equals throwValue *
                    // ticksPerBeat; unused (0, 0) slots also match. In a valid pattern, a ball
                    // lands on exactly the beat on which it is thrown again.
                    int balli =0;
                    // find a ball that is not in flight
                    while (ballStates[balli].ticksSinceThrow != (ballStates[balli].throwValue * ticksPerBeat)) {
                        balli++;
                    }//end while
                    boolean leftCurrent = currentHand == -1;
                    boolean rightCurrent = currentHand != -1;
                    boolean oneThrow = throwValue == 1;
                    // A 1 starts from this beat's hand position; other throws start from the next
                    // beat's position, after the held beat.
                    startPosition = handTable[leftCurrent ? 1 : 0][(beatIndex + (!oneThrow ? 1 : 0)) % 6];
                    boolean oddThrow = throwValue % 2 != 0;
                    // Odd throws land in the other hand's row, even ones in the thrower's row.
                    int landingPosition = oddThrow ? handTable[rightCurrent ? 1 : 0][(beatIndex + throwValue) % 6] : handTable[leftCurrent ? 1 : 0][(beatIndex + throwValue) % 6];
                    ballStates[balli].targetOffset = throwValue == 1 ? transitionTable[startPosition][landingPosition] : landingPosition - startPosition;
                    ballStates[balli].throwValue = throwValue;
                    ballStates[balli].hand = currentHand;
                    ballStates[balli].ticksSinceThrow = 0;
                }//end if a ball is thrown
                // A hand that threw a 0 rests for its own beat and the following one.
                leftGoing = leftLastThrow ? 1 : 0;
                leftLastThrow = false;
                rightGoing = rightLastThrow ? 1 : 0;
                rightLastThrow = false;
                if (throwValue == 0) {
                    if (currentHand == -1) {
                        leftGoing = 1;
                        leftLastThrow = true;
                    } else {
                        rightGoing = 1;
                        rightLastThrow = true;
                    }
                }//end if zero thrown
                // Commands are applied after the frame is shown, so a change takes effect from the
                // next tick.
                for (i = 0; i < ticksPerBeat; i++) {
                    currentPath = mirrored != 0 ? mirroredPath : normalPath;
                    updateHands(leftGoing, rightGoing);
                    updateBallStates();
                    display.showFrame();
                    display.waitFrame(frameDelay);
                    applyCommand();
                    if (stopRequested)
                        return 0;
                    if (needsRestart != 0)
                        return 0;
                    if (cycleDone != 0)
                        break;
                }//end looping through ticksPerBeat ticks between beats
                // cycleDone restarts the pattern from its first throw.
                if (cycleDone != 0)
                    break;
                // Right to left or vice versa
                currentHand = -currentHand;
                // beatIndex wraps at 6, the width of handTable and of the hand paths.
                beatIndex = (beatIndex + 1) % 6;
            }//end looping through characters in pattern
        }//end indefinite loop cycing pattern
    }//end simulatePattern

    /**
     * Reads the leading digits into throwValues and patternLength,
     * returns 1 if the pattern is not jugglable, else 0
     */
    private int parsePattern(char[] charArray) {
        int index = 0;
        int invalid = 0;
        for (index = 0; index < charArray.length && Character.isDigit(charArray[index]); index++) {
            throwValues[index] = Character.digit(charArray[index], 10);
        }
        patternLength = index;
        if (patternLength == 0) invalid = 1;
        // two throws landing on the same beat make the pattern invalid
        for (int i = 0; i < patternLength; i++) {
            // Marks each landing beat by negating it; Math.abs reads values that are already
            // negated. A throw onto a marked beat or a 0 beat makes the pattern invalid: in 54,
            // both throws land on beat 1.
            int target = (i + Math.abs(throwValues[i])) % patternLength;
            if ((throwValues[target] <= 0) && (throwValues[i] != 0)) invalid = 1;
            throwValues[target] = -throwValues[target];
        }
        //Set positive
        for (int i = 0; i < patternLength; i++) throwValues[i] = -throwValues[i];
        return invalid;
    }//end parsePattern

    /**
     * Returns 1 if the pattern is not jugglable, else 0
     */
    public int checkPattern(char patternText[]) {
        int c; // index of character being checked
        int d;
        int invalid = 0;
        int[] Check_int = new int[MAX_LENGTH];
        int length;

        for (c = 0; c < patternText.length && Character.isDigit(patternText[c]); c++) {
            Check_int[c] = Character.digit(patternText[c], 10);
        }
        length = c;
        if (length == 0) invalid = 1;

        for (c = 0; c < length; c++) {
            // Same landing test as parsePattern, run on a local copy so the engine state is
            // untouched.
            d = (c + Math.abs(Check_int[c])) % length;
            // Writes one line per throw to standard output.
            System.out.println("C = " + c + " Check_int[d] is " + Check_int[d] + " Check_int[c] is " + Check_int[c]);
            if ((Check_int[d] <= 0) && (Check_int[c] != 0)) invalid = 1;
            Check_int[d] = -Check_int[d];
        }

        for (c = 0; c < length; c++) {
            Check_int[c] = -Check_int[c];
        }
        return invalid;
    }//end checkPattern

    /**
     * Returns the average of the leading digits of the pattern
     */
    public int averageOf(char[] pattern) {
        int[] ts = new int[MAX_LENGTH];
        int i = 0;
        int total = 0;
        int length;
        while (i < pattern.length && Character.isDigit(pattern[i])) {
            ts[i] = Character.digit(pattern[i], 10);
            i++;
        }
        length = i;
        i = 0;
        while (i < length) {
            total += ts[i];
            i++;
        }
        // Integer division: 531 gives 9 / 3 = 3. For a valid pattern the sum divides evenly; a
        // pattern without leading digits divides by zero.
        return total / length;
    }//end averageOf

    public JugglingEngine() {
        this(new LayoutParams());
    }

    public JugglingEngine(LayoutParams params) {
        this(false, params);
    }

    public JugglingEngine (boolean defaultInput, LayoutParams layoutParams) {
        layout = layoutParams;
        stopRequested = false;
        // Arrays are allocated and the layout applied only when defaultInput is false.
        if (!defaultInput)
            initFromLayout();
    }

    /**
     * Sets the vertical position of the ground
     */
    private void setGroundY (int newY){
        groundY = newY;
    }

    /**
     * Runs the simulation once a display is set
     */
    public void run () {
        // Any Throwable ends the thread after its stack trace is printed.
        try {
            if (display != null) {
                runSimulation();
            }
        } catch (Throwable e) {
            //Print error message object
            e.printStackTrace();
        }
    }

    /**
     * Holds the engine's monitor until the engine stops.
     */
    public synchronized void runSimulation () {
        if (display == null)
            return;
        initializeAll();

        for (int i = 0; i < 9; i++) {
            // Every ball starts at (20, 20) so the first erase hits a known point.
            ballPositions[i].y = 20;
            ballPositions[i].x = 20;
        }
        for (; !stopRequested;) {
            // Each pass reparses patternText, so text from 'n' or from a reset is picked up.
            if (parsePattern(patternText) != 0) {
                display.showError("Pattern not jugglable");
                // Falls back to 612 and writes throwValues directly, since a failed parse can
                // leave their signs flipped.
                patternText[0] = '6';
                patternText[1] = '1';
                patternText[2] = '2';
                throwValues[0] = 6;
                throwValues[1] = 1;
                throwValues[2] = 2;
                patternText[3] = ' ';
                patternLength = 3;
            }
            ballCount = 0;
            // The number of balls is the average throw: 744 gives 15 / 3 = 5. Digits stop at 9, so
            // this never exceeds the 9 ball slots.
            for (int i = 0; i < patternLength; i++) ballCount += throwValues[i];
            ballCount /= patternLength;
            simulatePattern();
        }
    }//end runSimulation

    /**
     * Adjust timing.
     */
    public synchronized void adjustTiming(int ticks, int sleep) {
    }

    /**
     * Builds the ball flight paths for every start group and throw value
     */
    private void buildThrowPaths() {
        // Values 0 and 2 get no flight path: a 0 is never thrown and a 2 stays in the hand.
        for (int i = 3; i < 10; i++) {
            // A flight lasts the throw value minus one beats, because the first beat is held;
            // halfFlight is half of that in thousandths. Height grows with its square: a 5 with
            // throwHeight 15 gives halfFlight 2000 and a height of 60 px.
            long halfFlight = (i - 1) * 1000 / 2;
            int height = (int) (halfFlight * halfFlight * throwHeight / 1000000L);
            int steps = (i - 1) * ticksPerBeat + 1;
            // Odd throws end at the other hand; even ones return to landmarks[4].
            short endX = i % 2 != 0 ? landmarks[0] : landmarks[4];
            computeArcPathInt(landmarks[4] - handSeparation, groundY - handOffset, endX, height, steps, 0, throwPaths[0][i]);
            computeArcPathInt(landmarks[0], groundY - handOffset, landmarks[1], height, steps, 0, throwPaths[1][i]);
            computeArcPathInt(landmarks[0], groundY - handOffset, landmarks[2], height, steps, 0, throwPaths[2][i]);
            computeArcPathInt(landmarks[0], groundY - handOffset, landmarks[3], height, steps, 0, throwPaths[3][i]);
        }
        // A 1 flies for one beat with a 1 px arc.
        computeArcPathInt(landmarks[4], groundY - handOffset, landmarks[0], 1, ticksPerBeat + 1, 0, throwPaths[0][1]);
        computeArcPathInt(landmarks[1], groundY - handOffset, landmarks[2], 1, ticksPerBeat + 1, 0, throwPaths[1][1]);
        computeArcPathInt(landmarks[2], groundY - handOffset, landmarks[1], 1, ticksPerBeat + 1, 0, throwPaths[2][1]);
        // Group 3 holds a 1 at landmarks[3]. computeArcPath cannot build it, since equal end x
        // values divide by zero.
        for (int i = 0; i < ticksPerBeat + 1; i++) {
            throwPaths[3][1][i].x = landmarks[3];
            throwPaths[3][1][i].y = (short) (groundY - handOffset);
        }
    }

    /**
     * Builds the mirrored and the normal hand paths over six beats
     */
    private void buildLandingPaths() {
        for (int i = 0; i < 6; i++) {
            int start = i * ticksPerBeat;
            // Consecutive handTable[0] entries, including the wrap from 5 back to 0, must name
            // landmarks with different x. Each beat writes ticksPerBeat + 1 points: its last point
            // overwrites the next beat's first with the same point, and beat 5 fills the extra
            // slot at 6 * ticksPerBeat.
            computeArcPathInt(landmarks[handTable[0][i]], groundY, landmarks[handTable[0][(i + 1) % 6]], handArcHeights[i], ticksPerBeat + 1, start, mirroredPath);
        }
        int i = 0;
        // i steps by two, so three out-and-back pairs make up the six beats.
        while (i < 6) {
            int outStart = i * ticksPerBeat;
            i++;
            computeArcPathInt(landmarks[4], groundY, landmarks[4] - handSeparation, handArcHeights[7], ticksPerBeat + 1, outStart, normalPath);
            int backStart = i * ticksPerBeat;
            i++;
            computeArcPathInt(landmarks[4] - handSeparation, groundY, landmarks[4], handArcHeights[6], ticksPerBeat + 1, backStart, normalPath);
        }
    }

    /**
     * Allocates the points of all ball flight paths
     */
    private void allocateThrowPaths() {
        // The longest flight, a 9, lasts 8 beats and needs 8 * ticksPerBeat + 1 points; the value
        // index runs 0 to 9.
        throwPaths = new Position[4][10][8 * ticksPerBeat + 1];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < ticksPerBeat * 8 + 1; k++) {
                    throwPaths[i][j][k] = new Position();
                }
            }
        }
    }

    private void allocateMirroredPath () {
        // One point per tick over six beats, plus the closing point.
        mirroredPath = new Position[6 * ticksPerBeat + 1];
        for (int i = 0; i < mirroredPath.length; i++) mirroredPath[i] = new Position();
    }

    private void allocateNormalPath () {
        normalPath = new Position[6 * ticksPerBeat + 1];
        for (int i = 0; i < normalPath.length; i++) normalPath[i] = new Position();
    }

    private void allocateBallStates () {
        // Nine slots, because the ball count is an average of single digits.
        ballStates = new BallState[9];
        for (int i = 0; i < ballStates.length; i++) {
            ballStates[i] = new BallState();
        }
    }

    private void allocateBallPositions() {
        ballPositions = new Position[9];
        for (int i = 0; i < ballPositions.length; i++) {
            ballPositions[i] = new Position();
        }
    }

    /**
     * Sets the display and registers this engine with it
     */
    public synchronized void setDisplay(AnimationControl control) {
        display = control;
        // Links both ways so the display can reach this engine.
        display.setEngine(this);
    }

    /**
     * @return AnimationControl
     */
    public synchronized AnimationControl getDisplay() {
        return display;
    }

    /**
     * Sets the default pattern "744", padded with a space
     */
    private void initDefaultPattern() {
        // The space ends the digit scan.
        patternText = new char[MAX_LENGTH];
        patternText[0] = '7';
        patternText[1] = '4';
        patternText[2] = '4';
        patternText[3] = ' ';
    }

    /**
     * Allocates all arrays and takes the sizes from the layout
     */
    private void initFromLayout() {
        // ticksPerBeat must be set before allocation, which sizes every path from it.
        ticksPerBeat = layout.ticksPerBeat;
        handOffset = layout.handOffset;
        handWidth = layout.handWidth;
        allocateThrowPaths();
        allocateMirroredPath();
        allocateNormalPath();
        allocateBallStates();
        allocateBallPositions();
        throwValues = new int[MAX_LENGTH];
        resetState();
        groundY = layout.groundY;
        // The layout's arrays are shared, not copied.
        landmarks = layout.landmarks;
        handArcHeights = layout.handArcHeights;
        transitionTable = layout.transitionTable;
        handTable = layout.handTable;
        phase = 0;
        prevLeftX = 0;
        prevRightX = 0;
        prevLeftY = 0;
        prevRightY = 0;
    }

}
