package juggle.siteswap;

public class LayoutParams {

    /**
     * Number of ticks between beats
     */
    public int ticksPerBeat;

    /**
     * Vertical offset in pixels between a hand and a ball it holds
     */
    public int handOffset;

    /**
     * Width in pixels of the drawn hands
     */
    public int handWidth;

    /**
     * Vertical position of ground in pixels
     */
    public int groundY;

    /**
     * Horizontal swing of a hand in the normal hand path
     */
    public int handSeparation;

    /**
     * Horizontal positions: the hands at indices 0 and 4, throw targets in between
     */
    public short[] landmarks;

    /**
     * Arc heights of the hand path segments
     */
    public int[] handArcHeights;

    /**
     * Scale of the throw heights
     */
    public int throwHeight;

    /**
     * Path offsets of throws with value 1, indexed by start and target position
     */
    public int[][] transitionTable;

    /**
     * Positions of the hands; first index is the current hand,
     * second index the beat within six beats
     */
    public int[][] handTable;

    private int canvasWidth;
    private int canvasHeight;

    public LayoutParams (int canvasWidth, int canvasHeight) {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        computeBasicSizes();
        computeLandmarks();
        computeThrowOffsets();
        initTransitionTable();
        initHandTable();
    }

    public LayoutParams() {
        this(200, 300);
    }

    private void computeBasicSizes() {
        // Kept in thousandths for precision. A canvas 300 px high gives 8333, so groundY is 267
        // and handOffset is 8.
        int alley = canvasHeight * 1000 / 36;
        handSeparation = canvasWidth / 5;
        groundY = canvasHeight - (4 * alley / 1000);
        throwHeight = canvasHeight / 20;
        handWidth = canvasWidth / 20;
        ticksPerBeat = 4;
        handOffset = alley / 1000;
        // Held balls sit at least 6 px above the hand.
        if (handOffset < 6) {
            handOffset = 6;
        }
    }

    private void computeLandmarks() {
        // Positions are symmetric about 18 units, so landmarks[0] + landmarks[4] - x mirrors a
        // point. A width of 200 px gives 35, 75, 90, 105 and 145.
        short alley = (short)(canvasWidth / 36);
        landmarks = new short[5];
        landmarks[0] = (short)(7 * alley);
        landmarks[1] = (short)(15 * alley);
        landmarks[2] = (short)(18 * alley);
        landmarks[3] = (short)(21 * alley);
        landmarks[4] = (short)(29 * alley);
    }

    private void computeThrowOffsets() {
        int alley = canvasHeight / 36;
        // Indices 0 to 5 bend the mirrored path, one per beat, and 6 and 7 bend the normal path.
        // Negative heights put the vertex below the ground line.
        handArcHeights= new int[8];
        handArcHeights[0] = -3 * alley;
        handArcHeights[1] = 3 * alley;
        handArcHeights[2] = -4 * alley;
        handArcHeights[3] = 3 * alley;

        handArcHeights[4] = -3 * alley;
        handArcHeights[5] = 3 * alley;
        handArcHeights[6] = 2 * alley;
        handArcHeights[7] = -4 * alley;
    }

    private void initTransitionTable() {
        // The absolute value picks a throwPaths group; the sign picks the side when mirrored.
        transitionTable = new int[4][4];
        transitionTable[0][0] = 0;
        transitionTable[0][1] = 0;
        transitionTable[0][2] = 0;
        transitionTable[0][3] = 0;

        transitionTable[1][0] = 0;
        transitionTable[1][1] = -3;
        transitionTable[1][2] = 1;
        transitionTable[1][3] = 0;

        transitionTable[2][0] = 0;
        transitionTable[2][1] = 2;
        transitionTable[2][2] = 0;
        transitionTable[2][3] = -2;

        transitionTable[3][0] = 0;
        transitionTable[3][1] = 0;
        transitionTable[3][2] = -1;
        transitionTable[3][3] = 3;
    }

    private void initHandTable() {
        // Entries index landmarks, so they must stay within 0 to 4.
        handTable = new int[2][6];
        handTable[0][0] = 1;
        handTable[0][1] = 0;
        handTable[0][2] = 3;
        handTable[0][3] = 0;
        handTable[0][4] = 2;
        handTable[0][5] = 4;


        handTable[1][0] = 4;
        handTable[1][1] = 2;
        handTable[1][2] = 0;
        handTable[1][3] = 3;
        handTable[1][4] = 4;
        handTable[1][5] = 1;
    }
}
