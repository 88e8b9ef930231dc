import javax.microedition.lcdui.Graphics;

/**
 * Stage 0, the 100 m race. States: 0 load, 1 build sprites, 2 fade, 3 the line-up (fire goes to
 * the blocks), 4 "on your marks" and 5 "set" (a key here is a false start, 10), 6 the race, 7 the
 * player past the line, 9 the result table, 80/90/100 the prompts, 200 the pause menu, 999 leave.
 * The player gains speed by pressing left (4) and right (6) in turn; rivals run at the speed
 * their country's grade gives. Distances are in mm, speeds in mm/s, times in ms.
 */
public final class HundredMetersScene extends MinigameScene {

    /**
     * These are lane indices 0 to 4.
     */
    private static final int RUNNERS = 5;
    /** The player runs in the middle lane. */
    private static final int PLAYER = 2;
    /**
     * This is 100 m in mm.
     */
    private static final int FINISH = 100000;
    /** 15 m/s, which drawTopPanel shows as 15.00, so the panel reads the speed in m/s. */
    private static final int TOP_PANEL_SPEED = 15000;
    private static final int LANE_HEIGHT = 28;

    /**
     * These arrays are indexed by lane.
     */
    private final int[] country = new int[RUNNERS];
    private final int[] grade = new int[RUNNERS];
    private final int[] position = new int[RUNNERS];
    private final int[] speed = new int[RUNNERS];
    private final int[] topSpeed = new int[RUNNERS];
    /** 0 until the runner crosses the line. */
    private final int[] finishTime = new int[RUNNERS];
    /** The result table's rows, fastest first. */
    private final int[] tableTimes = new int[RUNNERS];
    private final int[] tableGrades = new int[RUNNERS];
    private final int[] tableCountries = new int[RUNNERS];
    private int playerPlace;
    private int finishedCount;
    /** Race time so far; it grows only while racing, so a pause does not count. */
    private int raceTime;
    /** 1 after left, 2 after right, 0 before the first step. */
    private int lastFoot;
    /**
     * This is the round shown in the result table, taken from the attempts when the race is reset.
     */
    private int round;
    private int slideX;
    private int trackTop;
    private int keyState;
    private boolean placedTop;
    private boolean retryChosen;
    private boolean skipFrame;
    private int savedState;
    private int savedSubstate;
    private boolean savedChanged;
    private AnimatedSprite topBar;
    private AnimatedSprite panelSprite;
    private AnimatedSprite header;
    private AnimatedSprite hint;
    private AnimatedSprite runner;

    protected final void setSelection(int index) {
        // Keys are cleared on a real change, so the key that ends a state does not act in the next.
        if (selection != index) {
            BitmapFontRenderer.resetKeys();
        }
        super.setSelection(index);
    }

    public final int translateKey(int keyCode) {
        // Only the pause menu maps key codes. Elsewhere raw codes pass through.
        return state == 200 ? StageContext.getInstance().translateKey(keyCode) : keyCode;
    }

    /**
     * Soft right pauses once the fade is over.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        if (pressed && keyCode == 4194304) {
            pause();
        }
    }

    public final void pause() {
        // Pausing needs the fade to be over. The selection test also stops a second pause once 200
        // is chosen but not yet the state.
        if (state > 2 && state != 200 && selection != 200) {
            PageManager.beginPause();
            savedState = state;
            savedSubstate = selection;
            savedChanged = selectionChanged;
            setSelection(200);
            PageManager.setSuspended(true);
        }
    }

    public final void resume() {
        if (state == 0) {
            // fullScreen is set again only while loading.
            fullScreen = true;
        }
    }

    /**
     * Sets the runners on the line: the player's country from the save area, rivals in distinct
     * countries after it, each rival's top speed from its grade (about 12.0 s for grade 0 to
     * 10.9 s for grade 3). A trial run lost before (-1) starts again at round 0.
     */
    private void resetRace() {
        if (isTrialMode() && getAttempts() == -1) {
            setAttempts(0);
        }
        round = getAttempts();
        country[PLAYER] = getCountry();
        grade[PLAYER] = getGrade();
        int previous = country[PLAYER];
        for (int i = 0; i < RUNNERS; i++) {
            if (i != PLAYER) {
                // Steps of 1 to 6 over four rivals stay under 32, so no country repeats.
                previous = country[i] = (previous + 1 + randomBelow(6)) % 32;
                grade[i] = gradeFor(country[i]);
                // Grade 0 gives 9.0 to 9.4 m/s and grade 3 gives 10.2 to 10.6 m/s.
                topSpeed[i] = 9000 + 400 * grade[i] + randomBelow(400);
            }
            position[i] = 0;
            speed[i] = 0;
            finishTime[i] = 0;
        }
        finishedCount = 0;
        raceTime = 0;
        lastFoot = 0;
    }

    /**
     * One frame of the race. Rivals accelerate at 4 m/s² to their top speed. The player slows by
     * 2.5 m/s each second, and each step on the other foot adds 1.625 m/s less an eighth of the
     * speed: about 9 m/s at five steps a second, 11 m/s at ten, never over 13 m/s.
     */
    private void runRace(int dt) {
        raceTime += dt;
        int foot = 0;
        // Only newly pressed keys count, so holding a key gives one step. If both sides are
        // pressed in one frame, left wins.
        if ((keyState & 0x104) != 0) {
            foot = 1;
        }
        else if ((keyState & 0x408) != 0) {
            foot = 2;
        }
        for (int i = 0; i < RUNNERS; i++) {
            if (finishTime[i] > 0) {
                continue;
            }
            if (i == PLAYER) {
                // The loss rounds down per frame. E.g. a 40 ms frame takes 100 mm/s. Speed never
                // drops below 0.
                speed[i] = Math.max(0, speed[i] - 2500 * dt / 1000);
                // The same foot twice adds nothing. The first step may be on either foot, since
                // lastFoot starts at 0.
                if (foot != 0 && foot != lastFoot) {
                    speed[i] += 1625 - speed[i] / 8;
                    lastFoot = foot;
                }
            }
            else {
                speed[i] = Math.min(topSpeed[i], speed[i] + 4000 * dt / 1000);
            }
            position[i] += speed[i] * dt / 1000;
            if (position[i] >= FINISH) {
                // The time is taken back to the moment the line was crossed within this frame.
                finishTime[i] = raceTime - (position[i] - FINISH) * 1000 / speed[i];
                position[i] = FINISH;
                // state 7 runs the race on until this count reaches RUNNERS.
                finishedCount++;
                if (i == PLAYER) {
                    // Only the player's finish changes the state. Rivals that finish first just
                    // stop.
                    setSelection(7);
                }
            }
        }
    }

    /**
     * Fills the result table's rows in order of time and finds the player's place.
     */
    private void rankRunners() {
        for (int i = 0; i < RUNNERS; i++) {
            int place = 0;
            for (int j = 0; j < RUNNERS; j++) {
                // Equal times go to the lower lane first, so the five places are distinct and each
                // table row is filled exactly once. This needs every finishTime set, which the
                // loop in state 7 ensures.
                if (finishTime[j] < finishTime[i] || finishTime[j] == finishTime[i] && j < i) {
                    place++;
                }
            }
            tableTimes[place] = finishTime[i];
            tableGrades[place] = grade[i];
            tableCountries[place] = country[i];
            if (i == PLAYER) {
                playerPlace = place;
            }
        }
    }

    public final void update() {
        // Set when leaving the pause, so the key that closed the menu does not act here.
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        keyState = BitmapFontRenderer.getNewlyPressedKeys();
        if (state > 1) {
            // hint exists only from state 1 on, hence the state test.
            playSelectionSound(placedTop, hint.getCurrentFrame());
        }
        updateSelectionChanged();
        switch (state) {
            case 0:
                if (tickLoading()) {
                    setSelection(1);
                }
                break;

            case 1:
                if (selectionChanged) {
                    // The sprites are built once, on entry to state 1.
                    topBar = new AnimatedSprite(-2146697132);
                    panelSprite = new AnimatedSprite(-2146697135);
                    header = new AnimatedSprite(-2146697134);
                    hint = new AnimatedSprite(-2146697137);
                    runner = new AnimatedSprite(-2146696986);
                    loadImages();
                    // The round count is set here before the stage data is saved.
                    resetRace();
                    saveStageData();
                    setSelection(2);
                }
                break;

            case 2:
                if (selectionChanged) {
                    resetFade();
                }
                else if (updateFade()) {
                    PageManager.setLayerVisibility(1, 0);
                    setSelection(3);
                }
                break;

            case 3:
                if ((keyState & 0x210200) != 0) {
                    setSelection(4);
                }
                break;

            case 4:
            case 5:
                if (selectionChanged) {
                    // "Set" lasts 1 to 2.5 s, so the signal cannot be timed.
                    PageManager.setTimer(0, state == 4 ? 1500L : 1000L + randomBelow(1500));
                }
                // This is the fire mask 0x210200 plus both step masks 0x104 and 0x408, so any fire
                // or step key before the signal is a false start.
                if ((keyState & 0x21070c) != 0) {
                    PageManager.playTrack(12, false);
                    setSelection(10);
                }
                else if (PageManager.isTimerExpired(0)) {
                    // Marks leads to set, and set leads to the race.
                    setSelection(state + 1);
                }
                break;

            case 6:
                if (selectionChanged) {
                    // Timer 0 keeps "Go!" on screen for a second.
                    PageManager.setTimer(0, 1000L);
                }
                // Timer 0 only governs the "Go!" text, so the race runs from the first frame.
                runRace(BitmapFontRenderer.getFrameTime());
                break;

            case 7:
                if (selectionChanged) {
                    PageManager.setTimer(0, 1500L);
                }
                if (!PageManager.isTimerExpired(0)) {
                    runRace(BitmapFontRenderer.getFrameTime());
                }
                else {
                    // 1.5 s after the player's finish, those still running are run to the line
                    // at once, in 10 ms steps.
                    while (finishedCount < RUNNERS) {
                        runRace(10);
                    }
                    setSelection(9);
                }
                break;

            case 9:
                if (selectionChanged) {
                    rankRunners();
                    // Places count from 0, so this means first to third.
                    placedTop = playerPlace < 3;
                    // A trial run goes on through three rounds while the player places in the top
                    // three; the third such place ends it (-1) with the place on the hint sprite.
                    if (placedTop && isTrialMode()) {
                        if (getAttempts() + 1 > 2) {
                            setAttempts(-1);
                            hint.setCurrentFrame(playerPlace);
                        }
                        else {
                            setAttempts(getAttempts() + 1);
                        }
                    }
                    else {
                        setAttempts(-1);
                    }
                    // The record is taken before saving, so the save holds it. drawResultTable
                    // blinks the record strip while timer 0 runs.
                    PageManager.setTimer(0, isNewRecord(finishTime[PLAYER]) ? 2500L : 0L);
                    saveStageData();
                }
                if ((keyState & 0x210200) != 0) {
                    if (placedTop && isTrialMode()) {
                        // -1 means the third top-three place, so the final prompt follows.
                        // Otherwise the next round's prompt follows.
                        setSelection(getAttempts() == -1 ? 100 : 90);
                    }
                    else {
                        setSelection(80);
                    }
                }
                break;

            case 10:
                if (selectionChanged) {
                    placedTop = false;
                    // slideX is kept in 1/1024 px. It starts at the right edge of the screen.
                    slideX = BitmapFontRenderer.getWidth() << 10;
                }
                // The false start text slides in from the right at 200 px/s; once it is gone the
                // run is lost and the retry prompt follows.
                slideX -= 204800 * BitmapFontRenderer.getFrameTime() >> 10;
                BitmapFontRenderer.setFont(4);
                // The shift binds before the comparison, so the text's width is compared in the
                // same 1/1024 px units as slideX. The run ends once the text's right end has
                // passed the left edge.
                if (slideX < -BitmapFontRenderer.getStringWidth(BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265788)), true) << 10) {
                    setAttempts(-1);
                    setSelection(80);
                }
                break;

            case 80:
                if (selectionChanged) {
                    retryChosen = true;
                }
                if ((keyState & 0x210200) != 0) {
                    if (retryChosen) {
                        resetRace();
                        setSelection(3);
                    }
                    else {
                        setSelection(999);
                    }
                }
                else if ((keyState & 0x104) != 0 || (keyState & 0x408) != 0) {
                    // Either step key switches between retry and leave.
                    retryChosen = !retryChosen;
                }
                break;

            case 90:
                if ((keyState & 0x210200) != 0) {
                    resetRace();
                    setSelection(3);
                }
                break;

            case 100:
                if ((keyState & 0x210200) != 0) {
                    setSelection(999);
                }
                break;

            case 200:
                if (selectionChanged) {
                    initState();
                }
                int result = updateState();
                if (result > 0) {
                    PageManager.endPause();
                    // The closing key is ignored for one frame.
                    skipFrame = true;
                    // These are assigned directly rather than through setSelection, so keys are
                    // not cleared here and the entry flag comes back as it was. A state paused
                    // before its entry step still runs that step.
                    state = savedState;
                    selection = savedSubstate;
                    selectionChanged = savedChanged;
                    PageManager.setSuspended(false);
                }
                else if (result < 0) {
                    PageManager.endPause();
                    setSelection(999);
                }
                break;

            case 999:
                releaseImages();
                break;
        }
        PageManager.update();
    }

    public final void paint(Graphics graphics) {
        if (state == 0) {
            drawLoadingProgress(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
        if (state < 2) {
            return;
        }
        topBar.setPosition(0, 0);
        topBar.draw(graphics);
        int timeText = BitmapFontRenderer.resolveAddress(-2080047091);
        // The clock stops at the player's finish time and keeps running otherwise.
        formatTime(timeText, finishTime[PLAYER] > 0 ? finishTime[PLAYER] : raceTime);
        trackTop = topBar.getHeight();
        // The speed bar shows only during state 6, so it reads 0 after the player's finish.
        trackTop += drawTopPanel(graphics, trackTop, state == 6 ? speed[PLAYER] : 0, TOP_PANEL_SPEED, timeText, panelSprite) + 8;
        drawTrack(graphics);
        // The prompts sit 12 px below the last lane.
        int textY = trackTop + RUNNERS * LANE_HEIGHT + 12;
        switch (state) {
            case 2:
                drawFadeEdges(graphics);
                break;

            case 3:
                // This blinks, shown for the first half of each second.
                if (BitmapFontRenderer.getTime() % 1000L < 500L) {
                    drawCentered(graphics, -2013265757, 6, textY);
                }
                break;

            case 4:
            case 5:
                drawCentered(graphics, state == 4 ? -2013265760 : -2013265759, 4, textY);
                break;

            case 6:
                if (!PageManager.isTimerExpired(0)) {
                    drawCentered(graphics, -2013265758, 4, textY);
                }
                break;

            case 9:
                drawResultTable(graphics, tableTimes, tableGrades, tableCountries, playerPlace, header, !PageManager.isTimerExpired(0), round);
                break;

            case 10:
                BitmapFontRenderer.setFont(4);
                BitmapFontRenderer.drawText(graphics, BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265788)), slideX >> 10, textY, 0);
                break;

            case 80:
                runner.setCurrentFrame(grade[PLAYER] * 4);
                drawTitleWithButtons(graphics, runner, startImageId, retryChosen);
                break;

            case 90:
                runner.setCurrentFrame(grade[PLAYER] * 4);
                drawCenteredTitle(graphics, runner, cursorImageId);
                break;

            case 100:
                runner.setCurrentFrame(grade[PLAYER] * 4);
                drawHeaderPair(graphics, runner, hint, backImageId);
                break;

            case 200:
                drawState(graphics);
                break;
        }
        PageManager.rootLayer.paint(graphics);
    }

    /**
     * The lanes from the start line to the finish, the player's lighter, each runner at its
     * distance (a frame row per grade, a new step each 0.7 m). Before the start each lane shows
     * its runner's country, the player's lane the player's name.
     */
    private void drawTrack(Graphics graphics) {
        int startX = 20;
        int finishX = BitmapFontRenderer.getWidth() - 20;
        graphics.setColor(3836474);
        // The band reaches 4 px above and below the lanes.
        graphics.fillRect(0, trackTop - 4, BitmapFontRenderer.getWidth(), RUNNERS * LANE_HEIGHT + 8);
        BitmapFontRenderer.setFont(6);
        for (int i = 0; i < RUNNERS; i++) {
            int laneY = trackTop + i * LANE_HEIGHT;
            graphics.setColor(i == PLAYER ? 13130304 : 11550768);
            graphics.fillRect(0, laneY, BitmapFontRenderer.getWidth(), LANE_HEIGHT - 1);
            graphics.setColor(16777215);
            graphics.fillRect(0, laneY + LANE_HEIGHT - 1, BitmapFontRenderer.getWidth(), 1);
            if (state < 6 || state == 10) {
                int label = i == PLAYER ? BitmapFontRenderer.resolveAddress(getSaveBase()) : BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265858) + country[i]);
                BitmapFontRenderer.drawText(graphics, label, startX + 4, laneY + 2, 0);
            }
            runner.setCurrentFrame(grade[i] * 4 + position[i] / 700 % 4);
            // Position and FINISH are both scaled by 100 before the product. E.g. 176 px of track
            // at 50000 mm puts the runner's right edge 88 px past the start line.
            runner.setPosition(startX + (finishX - startX) * (position[i] / 100) / (FINISH / 100) - runner.getWidth(), laneY + LANE_HEIGHT - 2 - runner.getHeight());
            runner.draw(graphics);
        }
        graphics.setColor(16777215);
        graphics.fillRect(startX, trackTop, 2, RUNNERS * LANE_HEIGHT);
        graphics.fillRect(finishX, trackTop, 2, RUNNERS * LANE_HEIGHT);
    }

    private static void drawCentered(Graphics graphics, int textRef, int font, int y) {
        BitmapFontRenderer.setFont(font);
        int text = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(textRef));
        BitmapFontRenderer.drawText(graphics, text, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(text, true) / 2, y, 0);
    }

    /**
     * Writes a time in ms as dd.dd, e.g. 10520 as "10.52"; the target needs 6 bytes.
     */
    public static void formatTime(int address, int millis) {
        // Only two digits are kept before the point, so 123450 ms reads "23.45".
        BitmapFontRenderer.setByte(address, (byte)(millis / 10000 % 10 + 48));
        BitmapFontRenderer.setByte(address + 1, (byte)(millis / 1000 % 10 + 48));
        BitmapFontRenderer.setByte(address + 2, (byte)46);
        BitmapFontRenderer.setByte(address + 3, (byte)(millis / 100 % 10 + 48));
        BitmapFontRenderer.setByte(address + 4, (byte)(millis / 10 % 10 + 48));
        BitmapFontRenderer.setByte(address + 5, (byte)0);
    }
}
