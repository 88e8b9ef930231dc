/*
 * Runs a five-lane swimming race as a state machine: update moves through the states held in state
 * and selection, and paint draws the pool, the lanes, the wall counters, the rhythm strip and an
 * overlay for each state from the same fields. Each lane's swimmer is one row of carState, whose
 * progress runs up to 4096000 (two round trips of the pool) and whose speed is clamped and then
 * decays while it moves. The player's lane, leadCar, is driven by key presses timed against
 * obstacles that updateCamera scrolls toward it and resolveCollisions judges. The other lanes
 * react to the same obstacles with random rolls against winChanceLow and winChanceHigh. The
 * sprites are created in state 1, and resetRace, resetCars and the paint code for later states all
 * use them; pausing saves the state trio and restores it around state 200.
 */
import javax.microedition.lcdui.Graphics;

public final class SwimmingScene extends MinigameScene {

    /**
     * Scratch arrays that paint refills in state 9 from carState and sorts together with carTypes
     * and rankOrder before the results table is drawn.
     */
    private int[] finishTimes;
    private int[] carTypes;
    private int[] rankOrder;
    /**
     * One row per lane with these slots: 0 is the animation row into sprites and stepCosts, 1 is
     * the animation frame (1024 per frame), 2 is the speed (1024 per 1.0), 3 is the race progress,
     * 4 is the finish time on the toRaceTime scale (0 until finished), 6 is the position on the
     * obstacle axis, 7 is passed to gradeFor, and 8 is the progress at which a lane in row 0
     * starts its stroke animation.
     */
    private int[][] carState;
    /**
     * Math.abs of a random int modulo 4 gives 0..3, because Integer.MIN_VALUE is divisible by 4
     * and so also yields 0. Lane 4 is therefore never the player's, and the choice is fixed for
     * the life of the scene.
     */
    private final int leadCar = (Math.abs(BitmapFontRenderer.random.nextInt()) % 4);
    /**
     * Order in which lanes touched the left wall (progress crossing 1024000), or -1 once cleared;
     * paint shows these values as digits beside that wall.
     */
    private int[] retiredOrder;
    /**
     * Order of touches at the right wall, used for both the turn at 2048000 and the finish at
     * 4096000. resetRace fills it with lane numbers, clearFinished fills it with -1, and state 9
     * reads the lead's entry as its 0-based placing.
     */
    private int[] finishOrder;
    private int retiredCount;
    private int finishedCount;
    /**
     * Zero until the first obstacle reaches position 0 in updateCamera. The race clock is getTime
     * minus pauseTotal minus startTime, so time spent in pause 200 is not counted.
     */
    private long startTime;
    private long pauseTotal;
    private long pauseStart;
    /**
     * Screen x of the rhythm strip's origin. targetX is where a glide ends; the two differ only
     * right after a turn, and until they meet, scrolling and key judging are suspended.
     */
    private int leadX;
    private int targetX;
    /**
     * Fixed-point distance of each of the 15 obstacles ahead of leadX along the strip. Type 6-10
     * waits for its key, 1 or 11 has been hit, and 0 was missed; the type is also the carSprite
     * frame used to draw it.
     */
    private int[] obstacleX;
    private int[] obstacleType;
    /**
     * Obstacle scroll rate: 112640 (110 px per 1.0 of getFrameTime), raised by one eighth per
     * level in spawnObstacles.
     */
    private int speedScale;
    /**
     * Distance thresholds for judging a press, in fixed point: 2, 6 and 15 px.
     */
    private int bandLow;
    private int bandMid;
    private int bandHigh;
    /**
     * Types given to pending obstacles; resolveCollisions pairs each one with its own key mask.
     */
    private static final int[] obstacleKinds = {6, 7, 8, 9, 10};
    /**
     * Newly pressed key bits, read once at the start of update and shared by update,
     * resolveCollisions and the state cases in the same frame.
     */
    private int keyState;
    /**
     * Swimmer animations indexed [animation row][column from gradeFor]. Row 0 is a single sprite
     * shared by all four columns.
     */
    private AnimatedSprite[][] sprites;
    /**
     * Progress units per animation frame for each animation row. The frame advance is move / cost,
     * so row 0 animates fastest and row 8 slowest.
     */
    private static final int[] stepCosts = {5, 8, 8, 8, 8, 8, 8, 10, 40};
    /**
     * Animation row that a lane in row 0 switches to, picked by which 1000-unit quarter of the
     * race its progress lies in.
     */
    private static final int[] phaseOrder = {2, 4, 1, 3};
    private AnimatedSprite roadTile;
    private AnimatedSprite roadGap;
    private AnimatedSprite dashedLine;
    private AnimatedSprite marker;
    private AnimatedSprite timerDigits;
    private AnimatedSprite titleSprite;
    private AnimatedSprite carSprite;
    private AnimatedSprite finishSprite;
    private AnimatedSprite podiumSprite;
    private AnimatedSprite cursorSprite;
    private AnimatedSprite header;
    private AnimatedSprite hudTop;
    private AnimatedSprite hudBottom;
    private AnimatedSprite menuSprite;
    private AnimatedSprite pauseSprite;
    private AnimatedSprite footer;
    private AnimatedSprite scoreBar;
    private AnimatedSprite groundSprite;
    private AnimatedSprite speedGauge;
    private AnimatedSprite scrollLeft;
    private AnimatedSprite scrollRight;
    /**
     * Set when pause 200 is left, so the next update returns at once.
     */
    private boolean skipFrame;
    /**
     * Percent thresholds for opponents' rolls in updateCamera; higher values favour the opponents.
     * resetRace raises them with the trial attempt count.
     */
    private int winChanceLow;
    private int winChanceHigh;
    /**
     * Choice highlighted in state 80: true restarts the race, false leaves with 999. Entering 80
     * sets it to true.
     */
    private boolean awaitingAnswer;
    /**
     * Whether the lead's last result was in the top three; it decides the state after 9 and which
     * sprite the prompt in state 80 uses.
     */
    private boolean placedTop;
    /**
     * Running y cursor in paint. drawRepeated reads it, so each strip must be drawn before yOffset
     * is advanced past it.
     */
    private int yOffset;
    /**
     * Camera's left edge in pool coordinates, fixed point. update clamps it to 0..(1147 - screen
     * width) << 10.
     */
    private int scrollX;
    /**
     * Fixed-point x of the sliding text in state 10.
     */
    private int bounceX;
    /**
     * Copied in paint from scrollLeft's position and height. Wall digits, the marker, swimmer rows
     * and the overlays for states 4 and 10 are laid out from them.
     */
    private int trackTop;
    private int trackHeight;
    private int retryCount;
    /**
     * Snapshot taken on entering pause 200 and written back unchanged when the pause ends.
     */
    private int savedState;
    private int savedSubstate;
    private boolean savedBusy;
    /**
     * Attempt count captured when states 2 and 3 begin and passed to drawResultTable.
     */
    private int lastChoice;

    /**
     * Calls BitmapFontRenderer.resetKeys only when the selection really changes; setting the
     * current selection again leaves the key state alone.
     */
    protected final void setSelection(int index) {
        if(this.selection != index) {
        	BitmapFontRenderer.resetKeys();

        }

        super.setSelection(index);
    }

    /**
     * In pause state 200 the value is passed to StageContext's translateKey; in every other state
     * it is returned unchanged.
     */
    public final int translateKey(int time) {
        return this.state == 200 ? StageContext.getInstance().translateKey(time) : time;
    }

    /**
     * Sprites stay null until state 1 loads them, and the obstacle arrays are built by resetRace,
     * so nothing that draws or races may run before state 1.
     */
    public SwimmingScene() {
        placedTop = false;
    	retryCount=0;
        carState = new int[5][9];
        retiredOrder = new int[5];
        finishOrder = new int[5];
        obstacleX = null;
        obstacleType = null;
        sprites = new AnimatedSprite[9][4];
        roadTile = null;
        roadGap = null;
        dashedLine = null;
        marker = null;
        timerDigits = null;
        titleSprite = null;
        carSprite = null;
        finishSprite = null;
        podiumSprite = null;
        cursorSprite = null;
        hudTop = null;
        header = null;
        hudBottom = null;
        menuSprite = null;
        pauseSprite = null;
        footer = null;
        scoreBar = null;
        groundSprite = null;
        speedGauge = null;
        scrollLeft = null;
        scrollRight = null;
        finishTimes = new int[5];
        carTypes = new int[5];
        rankOrder = new int[5];
    }

    /**
     * The pause key (0x400000) only pauses after the opening states (state > 2) and when not
     * already paused. It saves the state trio and the pause start time before switching to 200,
     * which resume later writes back.
     */
    public final void handleKey(int keys, boolean pressed) {
        if(pressed && keys == 4194304
                && state != 200 && state > 2
                && selection != 200) {
            PageManager.beginPause();
            this.savedState = state;
            this.savedSubstate = selection;
            this.savedBusy = selectionChanged;
            this.pauseStart = BitmapFontRenderer.getTime();
            setSelection(200);
            PageManager.setSuspended(true);
        }
    }

    private void resetRace() {
        // Trial attempts of -1 mean the last run ended the series, so a new race starts counting
        // again from 0.
        if(isTrialMode() && getAttempts() == -1) {
            setAttempts(0);
        }

        // Attempt counts of 0, 1 and 2 map to 25/50, 50/75 and 75/99. Any other count keeps the
        // previous thresholds.
        if(getAttempts() == 0 || !isTrialMode()) {
            winChanceLow = 25;
            winChanceHigh = 50;
        } else if(getAttempts() == 1) {
            winChanceLow = 50;
            winChanceHigh = 75;
        } else if(getAttempts() == 2 || !isTrialMode()) {
            winChanceLow = 75;
            winChanceHigh = 99;
        }

        // The camera starts at the right end of the 1147-px pool, where the swimmers start; for
        // example, a 240-px screen gives 907 << 10.
        scrollX = 1147 - BitmapFontRenderer.getWidth() << 10;
        // Lane numbers fill finishOrder and finishedCount is 5, so before the start the right wall
        // shows lane numbers. State 4 clears them.
        for(int i = 0; i < finishOrder.length; i++) {
            finishOrder[i] = i;
        }

        finishedCount = finishOrder.length;
        clearRetired();
        // For example, a 240-px screen puts leadX at 192.
        leadX = BitmapFontRenderer.getWidthPercent(80);
        obstacleX = new int[15];
        obstacleType = new int[15];
        targetX = leadX;
        // The shift applies after the subtraction. The first obstacle sits 10 px plus half a
        // carSprite width before leadX, and it must be hit to start the race.
        obstacleX[0] = leadX - carSprite.getWidth() / 2 - 10 << 10;
        obstacleType[0] = obstacleKinds[0];
        // The second obstacle starts at three times the first one's pixel distance; the rest
        // follow at random gaps.
        spawnObstacles(1, 3 * obstacleX[0] >> 10, 0);
        startTime = 0L;
        pauseTotal = 0L;
        pauseStart = 0L;
        // Same rate spawnObstacles gives level 0; the band values are fixed for the whole race.
        speedScale = 112640;
        bandLow = 2048;
        bandMid = 6144;
        bandHigh = 15360;
        retryCount=0;
    }

    /**
     * Lays obstacles from index from onward: the first at startX pixels and each next one a random
     * gap further, each with a random pending type. Level 0 gives gaps of 125 to 165 px, and level
     * 3 gives 135 to 150 px.
     */
    private void spawnObstacles(int from, int startX, int level) {
        int minGap = 128000 + level * 3413;
        int maxGap = 168960 - level * 5120;
        for(int index = from; index < obstacleX.length; index++) {
            if(index == from) {
                obstacleX[index] = startX << 10;
            } else {
                // Math.abs of the remainder keeps the extra distance in 0..range-1, so a gap lies
                // in [minGap, maxGap).
                int gap = minGap + Math.abs(BitmapFontRenderer.random.nextInt() % (maxGap - minGap));
                obstacleX[index] = obstacleX[index - 1] + gap;
            }

            obstacleType[index] = obstacleKinds[Math.abs(BitmapFontRenderer.random.nextInt() % obstacleKinds.length)];
        }

        // For example, level 2 gives 112640 + 28160 = 140800, which is 137.5 px per 1.0 of
        // getFrameTime.
        speedScale = 112640 + (level * 112640 >> 3);
        carSprite.setVisible(true);
    }

    /**
     * Puts every lane on the block in dive animation 7 at frame 0, speed 70.0, progress 0, no time
     * and obstacle position 0. The lead lane takes getCountry for slot 7, and the other lanes take
     * a random 0..31. Slot 8 is written before it is read, when a turn or dive animation ends.
     */
    private void resetCars() {
        for(int i = 0; i < 5; i++) {
            carState[i][0] = 7;
            carState[i][1] = 0;
            carState[i][2] = 71680;
            carState[i][3] = 0;
            carState[i][4] = 0;
            carState[i][6] = 0;
            if(i == leadCar) {
                carState[i][7] = getCountry();
            } else {
                carState[i][7] = Math.abs(BitmapFontRenderer.random.nextInt() % 32);
            }
        }

    }

    public final void update() {
        // Set when leaving the pause, so the whole next update returns at once, including
        // PageManager.update.
        if(skipFrame) {
            skipFrame = false;
            return;
        } else {
            // Read once per frame, so every check below sees the same presses.
            keyState = BitmapFontRenderer.getNewlyPressedKeys();
            if(state > 1) {
                playSelectionSound(placedTop, cursorSprite.getCurrentFrame());
            }

            updateSelectionChanged();
            // The camera only follows the lead while the race screens (states 2-8) are shown.
            if(state > 1 && state <= 8) {
                int target;
                // Centres the lead swimmer on screen, clamped so the view never leaves the pool
                // ends.
                if((target = swimmerX(leadCar) - (BitmapFontRenderer.getWidth() << 10) / 2) < 0) {
                    target = 0;
                } else if(target > 1147 - BitmapFontRenderer.getWidth() << 10) {
                    target = 1147 - BitmapFontRenderer.getWidth() << 10;
                }

                // The base pan is 75 px (76800) per 1.0 of getFrameTime; accel adds whatever
                // lead speed exceeds it. At speed 100.0 and offset 1024 that is 25 px more. The
                // step snaps to target instead of overshooting, and accel is skipped if it would
                // overshoot.
                int step = 76800 * BitmapFontRenderer.getFrameTime() >> 10;
                int accel;
                if((accel = (carState[leadCar][2] * BitmapFontRenderer.getFrameTime() >> 10) - step) < 0) {
                    accel = 0;
                }

                if(target <= scrollX) {
                    step = -step;
                    accel = -accel;
                }

                if(step > 0 && scrollX + step >= target || step < 0 && scrollX + step <= target) {
                    scrollX = target;
                } else {
                    scrollX += step;
                    if(accel > 0 && scrollX + accel <= target || accel < 0 && scrollX + accel >= target) {
                        scrollX += accel;
                    }
                }

                // Once all five lanes have touched the left wall and that wall's column (x 95 + 45
                // px) has scrolled off the left edge, the digits are cleared for the next lap.
                if(retiredCount >= 5 && 95 - (scrollX >> 10) + 45 < 0) {
                    clearRetired();
                }

                // The same rule applies to the right wall. The finish logic depends on this clear,
                // because a finish is only recorded while finishOrder is -1.
                if(finishedCount >= 5 && 1095 - timerDigits.getWidth() - (scrollX >> 10) + 9 > BitmapFontRenderer.getWidth()) {
                    clearFinished();
                }
            }

            switch(state) {
            case 0: // '\0'
                if(tickLoading()) {
                    setSelection(1);
                }
                break;

            // Runs the fade-in, then shows the results screen (state 9) first. With no finish time
            // stored yet, a select press there goes to state 3.
            case 2: // '\002'
                if(selectionChanged) {
                    resetFade();
                } else if(updateFade()) {
                    PageManager.setLayerVisibility(1, 0);
                    setSelection(9);
                    lastChoice = getAttempts();
                }
                break;

            case 3: // '\003'
                if(selectionChanged) {
                    lastChoice = getAttempts();
                    PageManager.setLayerVisibility(1, 0);
                }
                // 0x210200 is the select mask used for every confirm press in this class.
                if((keyState & 0x210200) != 0) {
                    setSelection(4);
                }
                break;

            // Clears both wall columns, then waits 1.5 s on the title text drawn by paint.
            case 4: // '\004'
                if(selectionChanged) {
                    clearRetired();
                    clearFinished();
                    PageManager.setTimer(0, 1500L);
                }
                if(PageManager.isTimerExpired(0)) {
                    setSelection(5);
                }
                break;

            case 5: // '\005'
                if(selectionChanged) {
                    PageManager.setTimer(0, 1000L);
                    // Frame 1 of the dive animation, held for 1 s before the start.
                    for(int i = 0; i < 5; i++) {
                        carState[i][1] = 1024;
                    }

                }
                if(PageManager.isTimerExpired(0)) {
                    setSelection(6);
                }
                break;

            // State 6 waits for the start. resolveCollisions changes obstacle 0 from 6 to 1 or 11
            // when it is hit within bandHigh. Any other press while it is still 6, or after
            // updateCamera marked it missed (0), is a false start (state 10).
            case 6: // '\006'
                resolveCollisions();
                updateCamera();
                // 0x21174f is the union of all five obstacle key masks.
                if(obstacleType[0] == 6 || obstacleType[0] == 0) {
                    if((keyState & 0x21174f) != 0) {
                        setSelection(10);
                    }
                } else {
                    // Lead dive: frame 3 and 113 units of progress, the same start the opponents
                    // get from a normal roll.
                    carState[leadCar][1] = 3072;
                    carState[leadCar][3] = 115712;
                    setSelection(7);
                }
                break;

            case 7: // '\007'
                resolveCollisions();
                updateCamera();
                break;

            case 8: // '\b'
                if(selectionChanged) {
                    PageManager.setTimer(0, 1500L);
                }
                // Leaves only after 1.5 s and after all five lanes have finished, since
                // finishedCount counts finishes once the right wall was cleared.
                if(PageManager.isTimerExpired(0) && finishedCount == 5) {
                    setSelection(9);
                }
                break;

            case 9: // '\t'
                // Runs once on entry and only when the lead has a time. A placing below 3 counts
                // as top three. In trial mode the third top-three result in a row sets attempts to
                // -1 and shows the placing in cursorSprite; any other result also resets attempts
                // to -1.
                if(selectionChanged && carState[leadCar][4] > 0) {
                    if(finishOrder[leadCar] < 3) {
                        placedTop = true;
                    } else {
                        placedTop = false;
                    }
                    if(placedTop && isTrialMode()) {
                        if(getAttempts() + 1 > 2) {
                            setAttempts(-1);
                            cursorSprite.setCurrentFrame(finishOrder[leadCar]);
                        } else {
                            setAttempts(getAttempts() + 1);
                        }
                    } else {
                        setAttempts(-1);
                    }
                    saveStageData();
                    // Timer 0 runs for 2.5 s on a new record, and paint highlights the table while
                    // it runs.
                    if(isNewRecord(carState[leadCar][4])) {
                        PageManager.setTimer(0, 2500L);
                    } else {
                        PageManager.setTimer(0, 0L);
                    }
                }
                // No time goes to the ready screen (3). In trial mode, top three leads to 90 for
                // the next round, or to 100 when the series is complete (-1). Every other case
                // goes to the retry prompt 80.
                if((keyState & 0x210200) != 0) {
                    if(carState[leadCar][4] <= 0) {
                        setSelection(3);
                    } else if(placedTop && isTrialMode()) {
                        if(getAttempts() == -1) {
                            setSelection(100);
                        } else {
                            setSelection(90);
                        }
                    } else {
                        setSelection(80);
                    }
                }
                break;

            // False start: on entry the lead is forced into its dive pose and the message starts
            // at the right screen edge.
            case 10: // '\n'
                if(selectionChanged) {
                    placedTop = false;
                    bounceX = BitmapFontRenderer.getWidth() << 10;
                    carState[leadCar][1] = 3072;
                    carState[leadCar][3] = 115712;
                }
                updateCamera();
                // The text slides left from the right edge at 200 px per 1.0 of getFrameTime.
                bounceX -= 204800 * BitmapFontRenderer.getFrameTime() >> 10;
                BitmapFontRenderer.setFont(4);
                int bounce = BitmapFontRenderer.getStringWidth(
                        BitmapFontRenderer.resolveAddress(
                                PageManager.applyOffset(-2013265788)), true) << 10;
                // The message has fully left the screen once its x is below minus its width.
                if(bounceX < -bounce) {
                    retryCount++;
                    // retryCount was just incremented from a value reset to 0 by resetRace, so
                    // this branch clears attempts and goes to the retry prompt.
                    if(retryCount > 0) {
                        setAttempts(-1);
                        setSelection(80);
                    } else {
                        int savedRetry = retryCount;
                        resetCars();
                        resetRace();
                        retryCount = savedRetry;
                        setSelection(3);
                    }
                }
                break;

            case 80: // 'P'
                if(selectionChanged) {
                    // Each entry starts with the restart choice highlighted.
                    awaitingAnswer = true;
                }
                if((keyState & 0x210200) != 0) {
                    if(awaitingAnswer) {
                        resetCars();
                        resetRace();
                        setSelection(3);
                    } else {
                        setSelection(999);
                    }
                } else if((keyState & 0x104) != 0 || (keyState & 0x408) != 0) {
                    awaitingAnswer = !awaitingAnswer;
                }
                break;

            case 90: // 'Z'
                if((keyState & 0x210200) != 0) {
                    resetCars();
                    resetRace();
                    setSelection(3);
                }
                break;

            case 100: // 'd'
                if((keyState & 0x210200) != 0) {
                    setSelection(999);
                }
                break;

            // In pause, updateState's result decides what happens: a positive value resumes and a
            // negative value quits.
            case 200: // '\310'
                if(selectionChanged) {
                    initState();
                }
                int result;
                if((result = updateState()) > 0) {
                    PageManager.endPause();
                    skipFrame = true;
                    // The fields are assigned directly, not through setSelection, so
                    // selectionChanged keeps its saved value and no state's entry work runs again.
                    state = savedState;
                    selection = savedSubstate;
                    selectionChanged = savedBusy;
                    // Adding the paused span to pauseTotal keeps the race clock from counting the
                    // pause.
                    pauseTotal += BitmapFontRenderer.getTime() - pauseStart;
                    PageManager.setSuspended(false);
                } else if(result < 0) {
                    PageManager.endPause();
                    setSelection(999);
                }
                break;

            case 999: // '\u03E7'
                releaseImages();
                break;

            // Loads every sprite once, then prepares the race and moves to the fade.
            case 1: // '\001'
                if(selectionChanged) {
                    roadTile = new AnimatedSprite(-2146697036);
                    roadGap = new AnimatedSprite(-2146697030);
                    dashedLine = new AnimatedSprite(-2146697029);
                    marker = new AnimatedSprite(-2146697025);
                    marker.setSequence(rankTable);
                    timerDigits = new AnimatedSprite(-2146697024);
                    titleSprite = new AnimatedSprite(-2146697021);
                    carSprite = new AnimatedSprite(-2146697138);
                    finishSprite = new AnimatedSprite(-2146697135);
                    podiumSprite = new AnimatedSprite(-2146697134);
                    cursorSprite = new AnimatedSprite(-2146697137);
                    hudTop = new AnimatedSprite(-2146697132);
                    header = new AnimatedSprite(-2146697031);
                    hudBottom = new AnimatedSprite(-2146697032);
                    menuSprite = new AnimatedSprite(-2146697027);
                    pauseSprite = new AnimatedSprite(-2146697026);
                    footer = new AnimatedSprite(-2146697037);
                    scoreBar = new AnimatedSprite(-2146697136);
                    groundSprite = new AnimatedSprite(-2146697023);
                    speedGauge = new AnimatedSprite(-2146697028);
                    scrollLeft = new AnimatedSprite(-2146697035);
                    scrollRight = new AnimatedSprite(-2146697034);
                    sprites[0][0] = new AnimatedSprite(-2146697022);
                    // Row 0 has no per-column art, so all four columns share one instance.
                    for(int i = 1; i < 4; i++) {
                        sprites[0][i] = sprites[0][0];
                    }

                    // Each animation row loads four consecutive resource ids, one per column.
                    for(int i = 0; i < 4; i++) {
                        sprites[7][i] = new AnimatedSprite(i - 2146697016);
                        sprites[5][i] = new AnimatedSprite(i - 2146697000);
                        sprites[6][i] = new AnimatedSprite(i - 2146696992);
                        sprites[8][i] = new AnimatedSprite(i - 2146696996);
                        sprites[2][i] = new AnimatedSprite(i - 2146697020);
                        sprites[3][i] = new AnimatedSprite(i - 2146697012);
                        sprites[4][i] = new AnimatedSprite(i - 2146697004);
                        sprites[1][i] = new AnimatedSprite(i - 2146697008);
                        sprites[8][i].setAnchor(20, 27);
                    }

                    // resetRace uses carSprite, so it must follow the sprite loading;
                    // restarts in states 10, 80 and 90 rely on this.
                    loadImages();
                    resetCars();
                    resetRace();
                    saveStageData();
                    setSelection(2);
                }
                break;
            }
            // Moves every lane that has started (progress > 0) during the racing and false-start
            // states.
            if(state >= 6 && state <= 10) {
                for(int i = 0; i < 5; i++) {
                    if(carState[i][3] > 0) {
                        int car = i;
                        // Speed is capped at 100.0, then decays 20.0 per 1.0 of getFrameTime,
                        // floored at 70.0.
                        if(carState[car][2] > 102400) {
                            carState[car][2] = 102400;
                        }
                        carState[car][2] -= 20480 * BitmapFontRenderer.getFrameTime() >> 10;
                        if(carState[car][2] < 71680) {
                            carState[car][2] = 71680;
                        }
                        // For example, speed 71680 (70.0) with a frame time of 1024 moves 71680
                        // units, 70 units of progress.
                        int move = carState[car][2] * BitmapFontRenderer.getFrameTime() >> 10;
                        // Position inside the current round trip: below 1024000 the swimmer heads
                        // for the left wall, and above it heads back.
                        int pos = carState[car][3] % 2048000;
                        int limit = 4096000;
                        // The right wall is crossed this frame, before the finish limit: turn
                        // animation 6 starts. The touch order is written to finishOrder.
                        if(pos + move >= 2048000 && pos < 2048000 && carState[car][3] + move < limit) {
                            carState[car][0] = 6;
                            carState[car][1] = 0;
                            if(car == leadCar) {
                                // The strip mirrors to the other side of the screen. Shifting
                                // leadX by twice the lead's offset keeps the lead marker where it
                                // was when lateralDirection flips sign, and it then glides to
                                // targetX.
                                targetX = BitmapFontRenderer.getWidth() - leadX;
                                leadX += 2 * carState[leadCar][6] >> 10;
                                // The level is the completed thousands of progress; for example,
                                // 2048000 / 1000 >> 10 = 2. Obstacles are laid again from the
                                // screen edge at that level.
                                int level = (carState[car][3] + move) / 1000 >> 10;
                                spawnObstacles(0, BitmapFontRenderer.getWidth(), level);
                            }
                            finishOrder[car] = finishedCount++;
                        } else if(pos + move >= 1024000 && pos < 1024000 && carState[car][3] + move < limit) {
                            carState[car][0] = 5;
                            carState[car][1] = 0;
                            if(car == leadCar) {
                                targetX = BitmapFontRenderer.getWidth() - leadX;
                                leadX -= 2 * carState[leadCar][6] >> 10;
                                int level = (carState[car][3] + move) / 1000 >> 10;
                                spawnObstacles(0, BitmapFontRenderer.getWidth(), level);
                            }
                            retiredOrder[car] = retiredCount++;
                        } else if(carState[car][3] + move >= limit) {
                            // The finish is recorded only while finishOrder[car] is -1. The
                            // halfway wall's column must therefore have been cleared (all five
                            // lanes turned and scrolled off) before any lane arrives. The stored
                            // time is scaled by toRaceTime and excludes paused time.
                            if(finishOrder[car] == -1) {
                                finishOrder[car] = finishedCount++;
                                carState[car][1] = 0;
                                if(car == leadCar) {
                                    carSprite.setVisible(false);
                                    setSelection(8);
                                }
                                carState[car][4] = toRaceTime(
                                        (int)(BitmapFontRenderer.getTime() - pauseTotal - startTime));
                            }
                            // The first three finishers keep looping animation 8 in place at the
                            // limit. Later finishers hold animation 6 with move forced to 0, so
                            // their frame no longer advances.
                            if(finishOrder[car] < 3) {
                                carState[car][0] = 8;
                                carState[car][3] = limit - move;
                            } else {
                                carState[car][0] = 6;
                                carState[car][3] = limit;
                                move = 0;
                            }
                        } else if(carState[car][0] == 0 && carState[car][3] + move >= carState[car][8]) {
                            carState[car][0] = phaseOrder[(carState[car][3] >> 10) / 1000];
                            carState[car][1] = 0;
                        }
                        carState[car][3] += move;
                        int cost = stepCosts[carState[car][0]];
                        // For example, move 71680 in row 0 (cost 5) advances 14336, 14 frames'
                        // worth.
                        carState[car][1] += move / cost;
                        // frame count of the animation the car is in before it may switch back to state 0
                        int frameCount = sprites[carState[car][0]][0].getFrameCount();
                        if(carState[car][1] >> 10 >= frameCount) {
                            // Dive and turn animations play once and then hand over to row 0,
                            // setting the next stroke threshold. Other rows wrap and repeat.
                            if(carState[car][0] == 7 || carState[car][0] == 5 || carState[car][0] == 6) {
                                carState[car][0] = 0;
                                carState[car][8] = carState[car][3] + 230400;
                            }
                            carState[car][1] %= frameCount << 10;
                        }
                    }
                }

            }
        }
        PageManager.update();
    }

    /**
     * Same pause entry as the pause key in handleKey, for the platform's pause call.
     */
    public final void pause() {
        if(state != 200 && state > 2 && selection != 200 && state != 200) {
            PageManager.beginPause();
            savedState = state;
            savedSubstate = selection;
            savedBusy = selectionChanged;
            pauseStart = BitmapFontRenderer.getTime();
            setSelection(200);
            PageManager.setSuspended(true);
        }
    }

    /**
     * Only the loading state switches to full screen here.
     */
    public final void resume() {
        if(state == 0) {
            fullScreen = true;
        }
    }

    /**
     * Draws top-down: the HUD and clock, the scrolling strips, five lanes with dividers, the pool
     * walls, the wall digits, the swimmers, the rhythm strip with the lead and obstacles, and the
     * progress gauge. Each state's overlay goes on top, then the pause screen and PageManager's
     * layers.
     */
    public final void paint(Graphics graphics) {
        if(state == 0) {
            drawLoadingProgress(graphics);
        } else {
            yOffset = 0;
            if(state > 1) {
                hudTop.setPosition(0, 0);
                hudTop.draw(graphics);
                yOffset += hudTop.getHeight();
                int elapsed = 0;
                // 0 before the start, live in state 7, frozen at pauseStart while paused, else the
                // stored finish time, all on the toRaceTime scale.
                if(startTime == 0L) {
                    elapsed = 0;
                } else if(state == 7 && carState[leadCar][4] == 0) {
                    elapsed = toRaceTime(
                            (int)(BitmapFontRenderer.getTime() - pauseTotal - startTime));
                } else if(state >= 7) {
                    if(state == 200 && carState[leadCar][4] == 0) {
                        elapsed = toRaceTime(
                                (int)(pauseStart - pauseTotal - startTime));
                    } else {
                        elapsed = carState[leadCar][4];
                    }
                }
                int font;
                // The clock text is written into the font buffer at the resolved address and drawn
                // by drawTopPanel; the speed gauge only shows live speed during the race (state
                // 7).
                formatTime(
                        font = BitmapFontRenderer.resolveAddress(-2080047091),
                        elapsed);
                int speedValue = 0;
                if(state == 7) {
                    speedValue = carState[leadCar][2];
                }
                yOffset += drawTopPanel(graphics, yOffset, speedValue, 102400, font, finishSprite);
                drawRepeated(graphics, header);
                yOffset += header.getHeight();
                drawRepeated(graphics, scoreBar);
                yOffset += scoreBar.getHeight();
                // The pool walls are placed in pool coordinates at 0 and 1147 minus their width,
                // shifted by the camera. The track layout fields are taken from scrollLeft.
                scrollRight.setPosition(-(scrollX >> 10), yOffset - 4);
                scrollLeft.setPosition(1147 - scrollLeft.getWidth() - (scrollX >> 10), yOffset - 4);
                trackTop = scrollLeft.getY();
                trackHeight = scrollLeft.getHeight();
                drawRepeated(graphics, footer);
                yOffset += footer.getHeight();
                int rowBase = -36;
                for(int row = 0; row < 5; row++) {
                    int x;
                    // -((s + w) % w) lies in (-w, 0], so tiles stay aligned to multiples of w in
                    // pool coordinates. For example, s 130 and w 48 start at -34, which is pool x
                    // 96.
                    for(x = -((scrollX >> 10) + roadTile.getWidth()) % roadTile.getWidth(); x < BitmapFontRenderer.getWidth(); x += roadTile.getWidth()) {
                        roadTile.setPosition(x, yOffset);
                        roadTile.draw(graphics);
                    }

                    yOffset += roadTile.getHeight();
                    if(row + 1 < 5) {
                        // Between these pool x values the divider is drawn with roadGap instead of
                        // dashes. rowBase grows 9 px per row, which matches the 9-px lane offset
                        // in swimmerX.
                        int laneStart = rowBase + 200;
                        int laneEnd = rowBase + 990;
                        int dashW = dashedLine.getWidth();
                        int dx = -((scrollX >> 10) + dashW) % dashW;
                        while(dx < BitmapFontRenderer.getWidth()) {
                            int segW;
                            if((scrollX >> 10) + dx <= laneStart
                                    || (scrollX >> 10) + dx >= laneEnd) {
                                segW = dashedLine.getWidth();
                                dashedLine.setPosition(dx, yOffset);
                                dashedLine.draw(graphics);
                                // A dash that straddles laneStart is cut short: the next piece
                                // starts at pool x laneStart + 1, so the gap section begins
                                // exactly there.
                                if((scrollX >> 10) + dx <= laneStart
                                        && (scrollX >> 10) + dx + segW > laneStart) {
                                    dx = laneStart - (scrollX >> 10) + 1;
                                } else {
                                    dx += segW;
                                }
                            } else {
                                segW = roadGap.getWidth();
                                roadGap.setPosition(dx, yOffset);
                                roadGap.draw(graphics);
                                // A gap piece that reaches laneEnd snaps the next piece to
                                // laneEnd, so dashes resume exactly at that pool x.
                                if((scrollX >> 10) + dx < laneEnd
                                        && (scrollX >> 10) + dx + segW >= laneEnd) {
                                    dx = laneEnd - (scrollX >> 10);
                                } else {
                                    dx += roadGap.getWidth();
                                }
                            }
                        }
                        yOffset += dashedLine.getHeight();
                    }
                    rowBase += 9;
                }
                scrollRight.draw(graphics);
                scrollLeft.draw(graphics);
                drawRepeated(graphics, hudBottom);
                yOffset += hudBottom.getHeight();
                int flipped = 0;
                // Centre of the bottom lane (lane 0). Lanes are laid out bottom-up, one lane
                // height plus one gap per lane.
                int digitY = trackTop + trackHeight
                        - roadTile.getHeight() / 2
                        - timerDigits.getHeight() / 2;
                int digitX;
                // When the right wall's column is off screen to the right, the left wall's digits
                // (retiredOrder) are shown instead.
                if((digitX = 1095 - timerDigits.getWidth() - (scrollX >> 10)) - 45 >= BitmapFontRenderer.getWidth()) {
                    flipped = 1;
                    digitX = 95 - (scrollX >> 10);
                }
                for(int slot = 0; slot < 5; slot++) {
                    int value;
                    if(flipped != 0) {
                        value = retiredOrder[slot];
                    } else {
                        value = finishOrder[slot];
                    }
                    if(value != -1) {
                        timerDigits.setPosition(digitX, digitY);
                        timerDigits.setCurrentFrame(value);
                        timerDigits.draw(graphics);
                    }
                    // Each lane's digit sits 9 px further left and one lane higher, following the
                    // skewed wall.
                    digitX -= 9;
                    digitY -= roadTile.getHeight() + roadGap.getHeight();
                }
                // Before the race, a marker points out the player's lane at the right wall, with
                // the same 9-px and lane-height step per lane index.
                if(state < 4) {
                    int markerY = trackTop + trackHeight
                            - roadTile.getHeight() / 2
                            - marker.getHeight() / 2;
                    int markerX = 1095 - (scrollX >> 10) - timerDigits.getWidth();
                    marker.setPosition(markerX - marker.getWidth() + leadCar * -9,
                            markerY + leadCar * -(roadTile.getHeight() + roadGap.getHeight()));
                    marker.draw(graphics);
                }
                int y = trackTop + trackHeight - roadTile.getHeight() / 2;
                for(int slot = 0; slot < 5; slot++) {
                    int gradeIdx = gradeFor(carState[slot][7]);
                    if(carState[slot][0] < 7) {
                        // The anchor x moves from the sprite's full width at each wall to 0
                        // mid-pool. For example, width 40 at pool position 250 gives 40 * 1024 *
                        // 750 / 1000 = 30720, which is an anchor of 30.
                        int pos = (carState[slot][3] >> 10) % 2000;
                        int size = sprites[carState[slot][0]][gradeIdx].getWidth() << 10;
                        int scaled;
                        if(pos < 1000) {
                            scaled = size * (1000 - pos);
                        } else {
                            scaled = size * (pos - 1000);
                        }
                        int scaledX = scaled / 1000;
                        sprites[carState[slot][0]][gradeIdx].setAnchor(scaledX >> 10, 18);
                    }
                    if(carState[slot][0] == 7) {
                        // The dive sprite changes its anchor at frame 3, the frame the dive starts
                        // from.
                        if(carState[slot][1] >= 3072) {
                            sprites[7][gradeIdx].setAnchor(0, 72);
                        } else {
                            sprites[7][gradeIdx].setAnchor(78, 72);
                        }
                    }
                    int frame = carState[slot][1] >> 10;
                    // Pool x converted to screen x by subtracting the camera.
                    int posX = (swimmerX(slot) >> 10) - (scrollX >> 10);
                    int posY = y;
                    sprites[carState[slot][0]][gradeIdx].setCurrentFrame(frame);
                    sprites[carState[slot][0]][gradeIdx].setPosition(posX, posY);
                    sprites[carState[slot][0]][gradeIdx].draw(graphics);
                    y -= roadTile.getHeight() + roadGap.getHeight();
                }
                for(int gx = 0; gx < BitmapFontRenderer.getWidth(); gx += groundSprite.getWidth()) {
                    groundSprite.setPosition(gx, yOffset);
                    groundSprite.draw(graphics);
                }
                int carY = yOffset + groundSprite.getHeight() / 2 - carSprite.getHeight() / 2;
                carSprite.setCurrentFrame(2);
                // Frame 2 is the lead marker; it sits off leadX by the lead's position on the
                // obstacle axis, on the side given by lateralDirection.
                carSprite.setPosition(leadX - carSprite.getWidth() / 2 + lateralDirection() * (carState[leadCar][6] >> 10), carY);
                carSprite.draw(graphics);
                // Obstacles are hidden while the strip glides to its mirrored position.
                if(leadX == targetX) {
                    for(int obs = 0; obs < obstacleX.length; obs++) {
                        carSprite.setCurrentFrame(obstacleType[obs]);
                        carSprite.setPosition(
                                leadX + lateralDirection() * (obstacleX[obs] >> 10) - carSprite.getWidth() / 2,
                                carY);
                        carSprite.draw(graphics);
                    }
                }
                yOffset += groundSprite.getHeight();
                speedGauge.setPosition(16, yOffset);
                speedGauge.draw(graphics);
                // The red bar shows progress out of 4096000 over 131 px; for example, 2048000
                // gives 65 px.
                int gaugeMax = 4096000;
                int gaugeValue;
                if((gaugeValue = carState[leadCar][3]) > gaugeMax) {
                    gaugeValue = gaugeMax;
                }
                graphics.setColor(0xff0000);
                graphics.fillRect(46 + speedGauge.getX(), yOffset + 7, gaugeValue * 131 / gaugeMax, 5);
                yOffset += speedGauge.getHeight();
            } else {
                // State 1, while sprites load, clears the screen to black.
                graphics.setColor(0);
                BitmapFontRenderer.setFont(4);
                BitmapFontRenderer.drawChar(graphics, 'a');
                graphics.fillRect(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
            }
            switch(state) {
            case 2: // '\002'
                drawFadeEdges(graphics);
                break;

            // Centres the resolved string on titleSprite, then draws it 10 px right of centre (-5
            // then +15).
            case 4: // '\004'
                titleSprite.setPosition(0, trackTop + 12);
                titleSprite.draw(graphics);
                BitmapFontRenderer.setFont(6);
                int font;
                int textWidth = BitmapFontRenderer.getStringWidth(
                        font = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265769)), true);
                int textHeight = BitmapFontRenderer.getLineHeight();
                int textX = titleSprite.getX() + (titleSprite.getWidth() - textWidth) / 2;
                int textY = titleSprite.getY() + (titleSprite.getHeight() - textHeight) / 2;
                textX -= 5;
                BitmapFontRenderer.drawText(graphics, font, textX + 15, textY, 0);
                break;

            // Copies times, slot 7 values and lane numbers, then sorts all three together by time
            // with exchanges.
            case 9: // '\t'
                int lead = leadCar;
                for(int i = 0; i < finishTimes.length; i++) {
                    finishTimes[i] = carState[i][4];
                    carTypes[i] = carState[i][7];
                    rankOrder[i] = i;
                }

                for(int i = 0; i < finishTimes.length; i++) {
                    for(int j = i + 1; j < finishTimes.length; j++) {
                        if(finishTimes[j] < finishTimes[i]) {
                            int tmpTime = finishTimes[j];
                            finishTimes[j] = finishTimes[i];
                            finishTimes[i] = tmpTime;
                            int tmpType = carTypes[j];
                            carTypes[j] = carTypes[i];
                            carTypes[i] = tmpType;
                            int tmpRank = rankOrder[j];
                            rankOrder[j] = rankOrder[i];
                            rankOrder[i] = tmpRank;
                            // Follows the lead's row through each swap so the table can highlight
                            // it.
                            if(lead == i) {
                                lead = j;
                            } else if(lead == j) {
                                lead = i;
                            }
                        }
                    }

                }

                // The highlight flag is true while timer 0 runs, which is 2.5 s after a new record
                // and not at all otherwise.
                drawResultTable(graphics, finishTimes, rankOrder, carTypes, lead, podiumSprite, !PageManager.isTimerExpired(0), lastChoice);
                break;

            case 10: // '\n'
                BitmapFontRenderer.setFont(4);
                textY = trackTop + trackHeight / 2 - BitmapFontRenderer.getLineHeight() / 2;
                BitmapFontRenderer.drawText(graphics, BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265788)), bounceX >> 10, textY, 0);
                break;

            // The prompt uses a different title sprite depending on whether the lead placed in the
            // top three.
            case 80: // 'P'
                if(placedTop) {
                    drawTitleWithButtons(graphics, pauseSprite, startImageId, awaitingAnswer);
                } else {
                    drawTitleWithButtons(graphics, menuSprite, startImageId, awaitingAnswer);
                }
                break;

            case 90: // 'Z'
                drawCenteredTitle(graphics, pauseSprite, cursorImageId);
                break;

            case 100: // 'd'
                drawHeaderPair(graphics, pauseSprite, cursorSprite, backImageId);
                break;
            }
            if(state == 200) {
                drawState(graphics);
            }
            if(state >= 2) {
                PageManager.rootLayer.paint(graphics);
            }
        }
    }

    /**
     * Tiles the sprite across the screen at yOffset, cycling its frames. Because the period is
     * width times frameCount, the frame pattern stays fixed in pool coordinates as the camera
     * scrolls.
     */
    private void drawRepeated(Graphics canvas, AnimatedSprite sprite) {
        int frameCount = sprite.getFrameCount();
        int x = -((scrollX >> 10) + sprite.getWidth() * frameCount) % (sprite.getWidth() * frameCount);
        int frame = 0;
        for(; x < BitmapFontRenderer.getWidth(); x += sprite.getWidth()) {
            sprite.setCurrentFrame(frame);
            sprite.setPosition(x, yOffset);
            sprite.draw(canvas);
            frame = (frame + 1) % frameCount;
        }
    }

    // Fixed-point x position of a lane's car; the direction reverses every 1024000 units of progress
    private int swimmerX(int index) {
        // For example, lane 0 at progress 0 gives 1024000 - 4608 + 97280 = 1116672, which is x
        // 1090, and at progress 1024000 gives 92672, which is x 90. Each higher lane sits 9 px
        // further left.
        return (carState[index][3] + 1024000) % 2048000 - 2 * ((carState[index][3] % 2048000) < 1024000 ? carState[index][3] % 1024000 : 0)
                - (4608 + index * 9216) + 97280;
    }

    private void clearRetired() {
        for(int i = 0; i < retiredOrder.length; i++) {
            retiredOrder[i] = -1;
        }

        retiredCount = 0;
    }

    private void clearFinished() {
        for(int i = 0; i < finishOrder.length; i++) {
            finishOrder[i] = -1;
        }

        finishedCount = 0;
    }

    /**
     * Scales elapsed milliseconds by 2600/1024; for example, 10000 gives 25390. The product must
     * fit in an int, so inputs above 825955 are outside its range.
     */
    private static int toRaceTime(int time) {
        return time * 2600 >> 10;
    }

    // Writes the time as M:SS:hh followed by a terminating zero byte
    public static void formatTime(int offset, int millis) {
        // For example, 83456 gives minutes 1, remainder 23456 and seconds 23, then tenths 4 and
        // hundredths 5, which writes "1:23:45". Minutes take one character, so only 0-9 produce a
        // digit.
        int minutes = millis / 60000;
        int rem;
        int seconds = (rem = millis - minutes * 60000) / 1000;
        BitmapFontRenderer.setByte(offset, (byte)(minutes + 48));
        BitmapFontRenderer.setByte(offset + 1, (byte)58);
        BitmapFontRenderer.setByte(offset + 2, (byte)(seconds / 10 % 10 + 48));
        BitmapFontRenderer.setByte(offset + 3, (byte)(seconds % 10 + 48));
        BitmapFontRenderer.setByte(offset + 4, (byte)58);
        BitmapFontRenderer.setByte(offset + 5, (byte)(rem / 100 % 10 + 48));
        BitmapFontRenderer.setByte(offset + 6, (byte)(rem / 10 % 10 + 48));
        BitmapFontRenderer.setByte(offset + 7, (byte)0);
    }

    /**
     * When no glide is in progress, scrolls every obstacle by speedScale, starts the race clock,
     * marks obstacles the lead let pass, and rolls each opponent's reaction as obstacles reach it.
     * While gliding, it only moves leadX.
     */
    private void updateCamera() {
        if(leadX == targetX) {
            int moved = 0;
            int scroll = speedScale * BitmapFontRenderer.getFrameTime() >> 10;
            // The race clock starts the frame the first obstacle reaches the lead.
            if(startTime == 0L && obstacleX[0] - scroll <= 0) {
                startTime = BitmapFontRenderer.getTime();
                pauseTotal = 0L;
            }
            for(int i = 0; i < obstacleX.length; i++) {
                // An obstacle still pending more than half a carSprite width past the lead's
                // position counts as missed.
                if(obstacleX[i] + (carSprite.getWidth() / 2 << 10) < carState[leadCar][6]
                        && (obstacleType[i] == 6 || obstacleType[i] == 7 || obstacleType[i] == 8 || obstacleType[i] == 9 || obstacleType[i] == 10)) {
                    // A miss before the lead has started is a late start, so the false-start state
                    // follows.
                    if(carState[leadCar][3] == 0) {
                        setSelection(10);
                    } else {
                        // After the start, a miss pulls the lead back by a random 0-1023 (a third
                        // of 0-3071), never below 0.
                        int delta = Math.abs(BitmapFontRenderer.random.nextInt() % 3072);
                        carState[leadCar][6] -= delta / 3;
                        if(carState[leadCar][6] < 0) {
                            carState[leadCar][6] = 0;
                        }
                    }
                    // Marked 0 so the miss is counted only once.
                    obstacleType[i] = 0;
                    PageManager.playTrack(12, false);
                }
                // An opponent reacts once per obstacle, in the frame the obstacle crosses its
                // position.
                for(int lane = 0; lane < 5; lane++) {
                    if(lane != leadCar && obstacleX[i] > carState[lane][6]
                            && obstacleX[i] - scroll <= carState[lane][6]) {
                        // A strong roll starts a waiting opponent with the better dive (125 units)
                        // or gives it a large boost. The second and third outcomes use a fresh
                        // random number.
                        if(Math.abs(BitmapFontRenderer.random.nextInt() % 100) + 1 < winChanceLow) {
                            if(carState[lane][3] == 0) {
                                carState[lane][1] = 3072;
                                carState[lane][3] = 128000;
                            } else {
                                int extra = 3072 + Math.abs(BitmapFontRenderer.random.nextInt() % 12288);
                                // The addition happens before the shift. For example, extra 3072
                                // gives (63488 + 4718592) >> 10 = 4670, about 4.6 speed, and moves
                                // it 1024 forward.
                                carState[lane][2] += 63488 + extra * 1536 >> 10;
                                carState[lane][6] += extra / 3;
                            }
                        } else if(Math.abs(BitmapFontRenderer.random.nextInt() % 100) + 1 < winChanceHigh) {
                            if(carState[lane][3] == 0) {
                                carState[lane][1] = 3072;
                                carState[lane][3] = 115712;
                            } else {
                                int delta = Math.abs(BitmapFontRenderer.random.nextInt() % 3072);
                                carState[lane][2] += 63488 + delta * 1536 >> 10;
                                carState[lane][6] += delta / 3;
                            }
                        } else if(carState[lane][3] == 0) {
                            carState[lane][1] = 3072;
                            carState[lane][3] = 115712;
                        } else {
                            int delta = Math.abs(BitmapFontRenderer.random.nextInt() % 3072);
                            carState[lane][6] -= delta / 3;
                            if(carState[lane][6] < 0) {
                                carState[lane][6] = 0;
                            }
                        }
                    }
                }

                obstacleX[i] -= scroll;
            }

        } else {
            // While gliding, leadX moves 200 px per 1.0 of getFrameTime and stops exactly on
            // targetX; obstacles stay put meanwhile.
            int distance = 200 * BitmapFontRenderer.getFrameTime();
            if(targetX - leadX > 0) {
                leadX += distance >> 10;
                if(leadX > targetX) {
                    leadX = targetX;
                }
            } else {
                leadX -= distance >> 10;
                if(leadX < targetX) {
                    leadX = targetX;
                }
            }
        }
    }

    /**
     * When a key is pressed and no glide is in progress, judges every obstacle within bandHigh of
     * the lead whose type matches the pressed key mask. A hit moves the lead forward, boosts its
     * speed and marks the obstacle. A press that hits nothing pulls the lead back at random.
     */
    private void resolveCollisions() {
        if(leadX == targetX && (keyState & 0x21174f) != 0) {
            int hit = 0;
            for(int i = 0; i < obstacleX.length; i++) {
                int dist;
                // The distance is floored at 2 px, which caps the reward for a dead-on press.
                if((dist = Math.abs(obstacleX[i] - carState[leadCar][6])) < 2048) {
                    dist = 2048;
                }
                // Each pending type needs its own key mask: 6 select, 7 0x41, 8 0x104, 9 0x408, 10
                // 0x1002.
                if(dist < bandHigh && (obstacleType[i] == 6 && (keyState & 0x210200) != 0
                        || obstacleType[i] == 7 && (keyState & 0x41) != 0
                        || obstacleType[i] == 8 && (keyState & 0x104) != 0
                        || obstacleType[i] == 9 && (keyState & 0x408) != 0
                        || obstacleType[i] == 10 && (keyState & 0x1002) != 0)) {
                    hit = 1;
                    // The overlap is how far inside bandHigh the press landed, so closer presses
                    // earn more.
                    int overlap = Math.abs(dist - bandHigh);
                    carState[leadCar][6] += overlap / 3;
                    // 6 to 15 px is the lesser hit (type 1, track 11). For example, a distance of
                    // 10240 gives overlap 5120, which adds (56320 + 5242880) >> 10 = 5175 speed
                    // and moves the lead 1706 forward.
                    if(dist >= bandLow && dist >= bandMid) {
                        if(dist < bandHigh) {
                            carState[leadCar][2] += 56320 + (overlap << 10) >> 10;
                            obstacleType[i] = 1;
                            PageManager.playTrack(11, false);
                        }
                    } else {
                        // Under 6 px is the better hit (type 11, track 10). At the 2-px floor,
                        // overlap 13312 adds (63488 + 20447232) >> 10 = 20030 speed.
                        carState[leadCar][2] += 63488 + overlap * 1536 >> 10;
                        obstacleType[i] = 11;
                        PageManager.playTrack(10, false);
                    }
                }
            }
            if(hit == 0) {
                int delta = Math.abs(BitmapFontRenderer.random.nextInt() % 3072);
                carState[leadCar][6] -= delta / 3;
                if(carState[leadCar][6] < 0) {
                    carState[leadCar][6] = 0;
                }
            }
        }
    }

    /**
     * Sign used by paint to place the lead marker and obstacles on the side of leadX the swimmer
     * is heading toward.
     */
    private int lateralDirection() {
        int lead = leadCar;
        // -1 on the first half of each round trip (heading toward x≈90), +1 on the way back,
        // matching swimmerX.
        if((carState[lead][3] + 1024000) % 2048000 < 1024000) {
            return 1;
        } else {
            return -1;
        }
    }
}
