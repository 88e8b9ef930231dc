import javax.microedition.lcdui.Graphics;

/**
 * Stage 3, table tennis: a match against one rival, first to 11 points. The ball crosses the
 * table between the two bats; the player returns it with the accept key while it is within reach
 * of the bat (a press before that misses), and the rival misses a stroke now and then. A miss
 * gives the other side the point; the count is the player's points. The rival's country sets its
 * grade (gradeFor), and the grade how fast the ball comes and how often the rival misses. In
 * trial mode a run is three matches against rivals of rising grade, drawn at its start and kept
 * in the save trailer (three ints, saveProgress), so a run left after a won match goes on later.
 */
public final class TableTennisScene extends MinigameScene {

    /** The ball's way from the player's bat (0) to the rival's (FULL), 10-bit fixed point. */
    private static final int FULL = 1048576;
    /** A press returns the ball in the last quarter of its way to the player's bat. */
    private static final int REACH = 262144;
    /** How far past a bat a missed ball goes before the point is given. */
    private static final int PAST = 65536;
    /** Per rival grade: the ms the ball takes across the table, and the rival's miss chance in percent. */
    private static final int[] travelTimes = {560, 480, 420, 360};
    private static final int[] missChances = {45, 35, 25, 15};
    private static final int POINTS = 11;

    private AnimatedSprite hudTop;
    private AnimatedSprite panelBar;
    private AnimatedSprite resultHeader;
    private AnimatedSprite medal;
    private AnimatedSprite table;
    private AnimatedSprite bat;
    private AnimatedSprite ball;
    private AnimatedSprite promptHeader;
    private int[] rivals = new int[3];
    private int rival;
    private int matchNumber;
    private int playerPoints;
    private int rivalPoints;
    private boolean playerScored;
    private boolean won;
    private int ballPos;
    private int ballDir;
    private int ballSpeed;
    /** Where the ball meets the player's end and the rival's end of the table, 0 to 1024 across. */
    private int playerX = 512;
    private int rivalX = 512;
    private boolean rivalMisses;
    private int keyState;
    private boolean retryChosen;
    private boolean skipFrame;
    private int savedState;
    private int savedSubstate;
    private boolean savedBusy;
    private int[] stats = new int[2];
    private int[] grades = new int[2];
    private int[] countries = new int[2];

    protected final void setSelection(int index) {
        // Keys are reset only on a real change; choosing the same selection again keeps them.
        if (selection != index) {
            BitmapFontRenderer.resetKeys();
        }
        super.setSelection(index);
    }

    public final int translateKey(int keyCode) {
        // Only the pause menu maps keys through StageContext; play reads the raw codes.
        return state == 200 ? StageContext.getInstance().translateKey(keyCode) : keyCode;
    }

    public final void handleKey(int keyCode, boolean pressed) {
        // Acts on the press only; the release is ignored.
        if (pressed && keyCode == 0x400000) {
            pause();
        }
    }

    /**
     * Draws the rivals of a new run when none is going on (attempts -1; always so in training,
     * where each match gets a new rival), sorted by grade so the matches get harder.
     */
    private void startRun() {
        if (getAttempts() == -1) {
            for (int i = 0; i < rivals.length; i++) {
                do {
                    rivals[i] = randomBelow(32);
                } while (rivals[i] == getCountry());
                // Insertion step: each new draw sinks below harder ones, so rivals stays sorted by
                // grade as it fills.
                for (int j = i; j > 0 && gradeFor(rivals[j]) < gradeFor(rivals[j - 1]); j--) {
                    int swap = rivals[j];
                    rivals[j] = rivals[j - 1];
                    rivals[j - 1] = swap;
                }
            }
            if (isTrialMode()) {
                setAttempts(0);
                // Attempts 0 and the drawn rivals are saved together, so a run left now resumes
                // with the same three rivals.
                saveProgress();
                saveStageData();
            }
        }
        matchNumber = getAttempts();
        // Outside a run attempts is -1, so the first and easiest rival is met; matchNumber keeps
        // the -1 for the result table.
        rival = rivals[Math.max(matchNumber, 0)];
        ballSpeed = FULL / travelTimes[gradeFor(rival)];
        playerPoints = 0;
        rivalPoints = 0;
    }

    /** Writes the run's rivals into the save trailer, as state 1 reads them back. */
    private void saveProgress() {
        // Rival i goes to trailer offset + i, the layout state 1 reads back.
        int address = getTrailerOffset();
        for (int i = 0; i < rivals.length; i++) {
            BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address + i), rivals[i]);
        }
    }

    /** Sends the ball back from the bat it is at; a ball going to the rival may be missed there. */
    private void strike(int dir) {
        ballDir = dir;
        if (dir > 0) {
            // The end lands 128 to 895 of 1024, keeping the bats off the table's edges.
            rivalX = 128 + randomBelow(768);
            // The rival's miss is decided at the stroke; such a ball then runs on to FULL + PAST
            // before the point is given.
            rivalMisses = randomBelow(100) < missChances[gradeFor(rival)];
        } else {
            playerX = 128 + randomBelow(768);
        }
    }

    private void point(boolean toPlayer) {
        playerScored = toPlayer;
        if (toPlayer) {
            playerPoints++;
            PageManager.playTrack(11, false);
        }
        else {
            rivalPoints++;
            PageManager.playTrack(12, false);
        }
        setSelection(6);
    }

    public final void update() {
        // After leaving the pause menu one update is skipped whole, key reading and
        // PageManager.update included.
        if (skipFrame) {
            skipFrame = false;
            return;
        }
        keyState = BitmapFontRenderer.getNewlyPressedKeys();
        if (state > 1) {
            // medal is made in state 1, so this waits until state 2.
            playSelectionSound(won, medal.getCurrentFrame());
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
                    hudTop = new AnimatedSprite(-2146697132);
                    panelBar = new AnimatedSprite(-2146697135);
                    resultHeader = new AnimatedSprite(-2146697134);
                    medal = new AnimatedSprite(-2146697137);
                    table = new AnimatedSprite(-2146696956);
                    bat = new AnimatedSprite(-2146696955);
                    ball = new AnimatedSprite(-2146696954);
                    promptHeader = new AnimatedSprite(-2146696953);
                    loadImages();
                    // A trial run going on (attempts 0 to 2) meets the rivals it drew at its start.
                    if (getAttempts() != -1) {
                        for (int i = 0; i < rivals.length; i++) {
                            rivals[i] = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(getTrailerOffset() + i));
                        }
                    }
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
                if (selectionChanged) {
                    startRun();
                }
                // Any bit of 0x210200 counts as the accept key, here and in the later states.
                if ((keyState & 0x210200) != 0) {
                    setSelection(4);
                }
                break;

            case 4:
                // The serve changes sides every two points, the rival serving first.
                if (selectionChanged) {
                    // A 500 ms wait before each serve.
                    PageManager.setTimer(0, 500L);
                    ballDir = 0;
                    ballPos = (playerPoints + rivalPoints) / 2 % 2 == 0 ? FULL : 0;
                }
                if (PageManager.isTimerExpired(0)) {
                    setSelection(5);
                }
                break;

            case 5:
                if (selectionChanged) {
                    // A rival serve (ballPos FULL) comes to the player; a player serve goes out at
                    // once, with no key needed.
                    strike(ballPos == FULL ? -1 : 1);
                }
                // Per-frame step in fixed point: at grade 0, ballSpeed is 1048576 / 560 = 1872 a
                // millisecond, so the ball crosses in 560 ms whatever the frame time.
                ballPos += ballDir * ballSpeed * BitmapFontRenderer.getFrameTime();
                if (ballDir < 0) {
                    if ((keyState & 0x210200) != 0) {
                        // The test runs after this frame's move, so a press also returns a ball
                        // already past the bat (ballPos below 0) until a frame ends with it beyond
                        // -PAST; a press while it is above REACH gives the rival the point.
                        if (ballPos <= REACH) {
                            strike(1);
                            PageManager.playTrack(10, false);
                        }
                        else {
                            point(false);
                        }
                    }
                    else if (ballPos < -PAST) {
                        point(false);
                    }
                }
                else if (ballPos >= FULL) {
                    if (!rivalMisses) {
                        // Clamped so the return starts exactly at the rival's bat; a return by the
                        // player starts from wherever the ball was when the key went down.
                        ballPos = FULL;
                        strike(-1);
                    }
                    else if (ballPos >= FULL + PAST) {
                        point(true);
                    }
                }
                break;

            case 6:
                if (selectionChanged) {
                    PageManager.setTimer(0, 700L);
                }
                if (PageManager.isTimerExpired(0)) {
                    // First to 11 ends the match; there is no two-point lead, so it can end 11 to
                    // 10.
                    setSelection(playerPoints == POINTS || rivalPoints == POINTS ? 9 : 4);
                }
                break;

            case 9:
                // In trial mode a won match counts up the attempts; the third win or a loss ends
                // the run with -1.
                if (selectionChanged) {
                    won = playerPoints > rivalPoints;
                    promptHeader.setCurrentFrame(won ? 0 : 1);
                    if (won && getAttempts() + 1 <= 2) {
                        setAttempts(getAttempts() + 1);
                    }
                    else {
                        setAttempts(-1);
                    }
                    saveStageData();
                    if (isNewRecord(playerPoints)) {
                        PageManager.setTimer(0, 2500L);
                    }
                    else {
                        PageManager.setTimer(0, 0L);
                    }
                }
                if ((keyState & 0x210200) != 0) {
                    if (won && isTrialMode()) {
                        // Attempts -1 after a win means the third match was won: the medal screen;
                        // otherwise the next match.
                        setSelection(getAttempts() == -1 ? 100 : 90);
                    }
                    else {
                        setSelection(80);
                    }
                }
                break;

            case 80:
                if (selectionChanged) {
                    retryChosen = true;
                }
                if ((keyState & 0x210200) != 0) {
                    // Retry goes back to state 3, where startRun draws a new run if attempts is
                    // -1.
                    setSelection(retryChosen ? 3 : 999);
                }
                else if ((keyState & 0x104) != 0 || (keyState & 0x408) != 0) {
                    // Either direction mask toggles between the two buttons.
                    retryChosen = !retryChosen;
                }
                break;

            case 90:
                if ((keyState & 0x210200) != 0) {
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
                    skipFrame = true;
                    // Restored directly rather than through setSelection, so keys are not reset
                    // and the entry flag comes back as it was; a state whose setup was still
                    // pending runs it then.
                    state = savedState;
                    selection = savedSubstate;
                    selectionChanged = savedBusy;
                    PageManager.setLayerVisibility(1, 0);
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
        // Sprites exist from state 1 until they are released in 999, so the court is drawn only
        // between.
        if (state > 1 && state < 999) {
            drawCourt(graphics);
        }
        switch (state) {
            case 2:
                drawFadeEdges(graphics);
                break;

            case 3:
                // Blinks: drawn only in the second half of each second.
                if (BitmapFontRenderer.getTime() % 1000L >= 500L) {
                    drawMessage(graphics, -2013265778);
                }
                break;

            case 4:
                drawMessage(graphics, -2013265777);
                break;

            case 6:
                drawMessage(graphics, playerScored ? -2013265750 : -2013265749);
                break;

            case 9:
                // Two rows, the winner first; the player's row is the selected one.
                int row = playerPoints >= rivalPoints ? 0 : 1;
                stats[row] = playerPoints;
                grades[row] = getGrade();
                countries[row] = getCountry();
                stats[1 - row] = rivalPoints;
                grades[1 - row] = gradeFor(rival);
                countries[1 - row] = rival;
                // True while the timer set on entering state 9 runs: 2.5 s after a new record,
                // never otherwise.
                drawResultTable(graphics, stats, grades, countries, row, resultHeader, !PageManager.isTimerExpired(0), matchNumber);
                break;

            case 80:
                drawTitleWithButtons(graphics, promptHeader, startImageId, retryChosen);
                break;

            case 90:
                drawCenteredTitle(graphics, promptHeader, cursorImageId);
                break;

            case 100:
                drawHeaderPair(graphics, promptHeader, medal, backImageId);
                break;
        }
        if (state == 200) {
            drawState(graphics);
        }
        if (state >= 2) {
            PageManager.rootLayer.paint(graphics);
        }
    }

    /** The top strip and panel (the ball's speed, the score), the table, the bats and the ball. */
    private void drawCourt(Graphics graphics) {
        hudTop.setPosition(0, 0);
        hudTop.draw(graphics);
        int y = hudTop.getHeight();
        // The score is built in place as "player-rival", 7 and 11 giving "7-11"; byte 45 is the
        // ASCII hyphen.
        int score = BitmapFontRenderer.resolveAddress(-2080047091);
        int length = BitmapFontRenderer.writeDecimal(score, playerPoints, -1, false);
        BitmapFontRenderer.setByte(score + length, (byte)45);
        BitmapFontRenderer.writeDecimal(score + length + 1, rivalPoints, -1, false);
        // During the pause menu the court is drawn as in the state it paused in.
        int state = this.state == 200 ? savedState : this.state;
        // The gauge reads 0 outside a rally; its full scale is the fastest grade's speed, 1048576
        // / 360 = 2912.
        y += drawTopPanel(graphics, y, state == 5 ? ballSpeed : 0, FULL / travelTimes[3], score, panelBar);
        table.setPosition((BitmapFontRenderer.getWidth() - table.getWidth()) / 2, y + (BitmapFontRenderer.getHeight() - y - table.getHeight()) / 2);
        table.draw(graphics);
        graphics.setColor(16777215);
        // A three-pixel line across the table's middle, centered by the -1.
        graphics.fillRect(table.getX(), table.getY() + table.getHeight() / 2 - 1, table.getWidth(), 3);
        int playerY = table.getY() + table.getHeight();
        int rivalY = table.getY();
        bat.setCurrentFrame(gradeFor(rival));
        // Positions 0 to 1024 scale to the table width: 512 puts the bat's center at the table's
        // center.
        bat.setPosition(table.getX() + (rivalX * table.getWidth() >> 10) - bat.getWidth() / 2, rivalY - bat.getHeight());
        bat.draw(graphics);
        bat.setCurrentFrame(getGrade());
        bat.setPosition(table.getX() + (playerX * table.getWidth() >> 10) - bat.getWidth() / 2, playerY);
        bat.draw(graphics);
        if (state >= 4 && state <= 6) {
            // The ball runs straight between the two ends; past a bat it goes on the same way.
            int x = playerX + (rivalX - playerX) * (ballPos >> 10) / 1024;
            int ballY = playerY - (playerY - rivalY) * (ballPos >> 10) / 1024;
            ball.setPosition(table.getX() + (x * table.getWidth() >> 10) - ball.getWidth() / 2, ballY - ball.getHeight() / 2);
            ball.draw(graphics);
        }
    }

    private void drawMessage(Graphics graphics, int textId) {
        int text = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(textId));
        BitmapFontRenderer.setFont(4);
        BitmapFontRenderer.drawText(graphics, text, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(text, true) / 2, BitmapFontRenderer.getHeight() * 3 / 8 - BitmapFontRenderer.getLineHeight(), 0);
    }

    /**
     * Enters the pause menu (state 200) once the fade is over, keeping the state to go back to.
     */
    public final void pause() {
        // Past state 2 loading and the fade are done; selection 200 means a pause is already under
        // way.
        if (state != 200 && state > 2 && selection != 200) {
            PageManager.beginPause();
            savedState = state;
            savedSubstate = selection;
            savedBusy = selectionChanged;
            setSelection(200);
            PageManager.setSuspended(true);
        }
    }

    public final void resume() {
        if (state == 0) {
            fullScreen = true;
        }
    }

    /**
     * Writes the count as digits.
     */
    public static void writeRecord(int address, int count) {
        BitmapFontRenderer.writeDecimal(address, count, -1, false);
    }
}
