/*
 * Shared base for the per-stage scenes: it ties a stage index to a save area and a save file,
 * loads and writes that save data through PersistentStore, and supplies drawing helpers for
 * loading bars, fades, panels, result tables and title screens. The static fields stageIndex,
 * trialMode, saveBase and dataOffset are set by configureStage and read by most other static
 * methods, so a stage has to be configured before its country, attempts or records are used.
 * loadStageData is called repeatedly and prepares one stage's save file per call, and
 * createStageScene then builds the subclass for the chosen stage. Instance methods keep a small
 * table of text images, a fixed-point fade timer and a phase machine that drives StageContext
 * menus; initState has to run before updateState or drawState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MinigameScene implements Playable {

    /**
     * Read once in the static initializer at the bottom of the class. getCountry falls back to it
     * when stageIndex is outside 0 to 3.
     */
    private static final int defaultCountry;

    /**
     * Holds the scene built by the last createStageScene call until releaseScene clears it.
     */
    private static MinigameScene currentScene;

    public static int stageIndex;

    private static boolean trialMode;

    private static int saveBase;

    private static int dataOffset;

    private static int countryTableTennis;

    private static int countrySwimming;

    private static int countryHammerThrow;

    private static int country100Meters;

    /**
     * One store per stage, indexed by stageIndex. createSaveFile leaves a slot null when its file
     * could not be created or filled.
     */
    private static PersistentStore[] saveFiles = new PersistentStore[4];

    private static final String[] saveFileNames = {
        "save_100meters.sav",
        "save_hammerthrow.sav",
        "save_swimming.sav",
        "save_tabletennis.sav"
    };

    /**
     * A single shared cell that readRecordBuffer refills on every call, so each caller gets the
     * same array back and sees later reads through it.
     */
    private static int[] recordBuffer = new int[1];

    /**
     * Progress counters for drawLoadingProgress. totalCount is set once in createStageScene, and
     * tickLoading raises loadedCount.
     */
    private int loadedCount;

    private int totalCount;

    protected static boolean fullScreen;

    /**
     * Fixed point with 10 fraction bits: fadeTimer >> 10 is a percentage, and resetFade sets it to
     * 100 << 10.
     */
    private int fadeTimer;

    /**
     * Seven slots, filled in order by createTextImage and cleared by releaseImages. imageCount is
     * the next free slot.
     */
    private Image[] images = new Image[7];

    private int imageCount;

    /**
     * After loadImages these three fields hold image slot indices returned by createTextImage, not
     * the text ids they held briefly before.
     */
    protected int startImageId;

    protected int cursorImageId;

    protected int backImageId;

    private StageContext stageContext;

    /**
     * Set by each phase change in updateState so that the next call runs that phase's one-time
     * setup instead of its input handling.
     */
    private boolean firstFrame;

    /**
     * Current page of updateState: 0 is the menu, and 1 to 3 are the sub-pages that menu entries 1
     * to 3 open.
     */
    private int phase;

    private static final int gradeTable[] = {
        0, 0, 3, 1, 0, 2, 0, 3, 2, 0, 2, 0, 0, 0, 1, 0,
        1, 3, 2, 3, 2, 2, 2, 0, 2, 2, 0, 2, 1, 0, 1, 2
    };

    /**
     * state and selection are compared by updateSelectionChanged and playSelectionSound. A change
     * is a frame where selection differs from state.
     */
    protected int state;

    protected int selection;

    protected boolean selectionChanged;

    public static ValueHolder rankTable = AnimatedSprite.wrapIntArray(new int[] {
            0, 0, 100, 1, 200, 2, 300, 3, 400, 2, 500, 1
    });

    /**
     * Each stage index gets its own pair of save base and data offset. For an index outside 0 to 3
     * the previous pair stays in place. fullScreen is reset here, so a scene has to set it again
     * after every call.
     */
    public static void configureStage(int stage, boolean trial) {
        stageIndex = stage;
        trialMode = trial;
        fullScreen = false;
        switch (stageIndex) {
            case 0:
                saveBase = -2079916032;
                dataOffset = -2080112640;
                break;
            case 1:
                saveBase = -2079916024;
                dataOffset = -2080112594;
                break;
            case 2:
                saveBase = -2079915999;
                dataOffset = -2080112568;
                break;
            case 3:
                saveBase = -2079915991;
                dataOffset = -2080112512;
                break;
        }
    }

    /**
     * Builds the subclass for stageIndex and readies it for loading. The handle flag is cleared
     * and the entry count is taken from dataOffset, so configureStage has to have run for the same
     * stage first.
     */
    public static MinigameScene createStageScene() {
        switch (stageIndex) {
            case 0:
                currentScene = new HundredMetersScene();
                break;

            case 2:
                currentScene = new SwimmingScene();
                break;

            case 3:
                currentScene = new TableTennisScene();
                break;

            case 1:
                currentScene = new HammerThrowScene();
                break;
        }
        MinigameScene scene = currentScene;
        // totalCount becomes the divisor of the loading bar and percentage, and loadedCount starts
        // from zero, so the bar starts empty.
        BitmapFontRenderer.clearHandleFlag(dataOffset);
        scene.totalCount = BitmapFontRenderer.countEntries(dataOffset);
        scene.loadedCount = 0;
        scene.state = 0;
        scene.selection = 0;
        return currentScene;
    }

    public static boolean isTrialMode() {
        return trialMode;
    }

    /**
     * Save areas are addressed relative to a stage base. Offset +1 holds the country, which is the
     * same slot that getCountry reads in trial mode.
     */
    private static void writeCountry(int address, int value) {
        BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(address + 1), value);
    }

    /**
     * Drops the only static reference to the scene before asking the VM to collect garbage.
     */
    public static void releaseScene() {
        currentScene = null;
        System.gc();
    }

    /**
     * Step function: each call handles the save file for one stage and returns false while more
     * stages remain. It returns true once stageIndex reaches 4, or at once when a save has already
     * failed. Callers keep calling until it returns true.
     */
    public static boolean loadStageData() {
        if (StageContext.saveFailed) {
            return true;
        }
        if (stageIndex < 4) {
            // Reapplying the configuration points saveBase at the stage now being loaded, because
            // the byte copies below depend on it.
            configureStage(stageIndex, trialMode);
            saveFiles[stageIndex] = PersistentStore.open(saveFileNames[stageIndex], false);
            if (!saveFiles[stageIndex].isOpen()) {
                createSaveFile();
            }
            else if(saveFiles[stageIndex].readInt(0) != 7) {
                saveFiles[stageIndex].close();
                PersistentStore.delete(saveFileNames[stageIndex]);
                createSaveFile();
            }
            else{
                // high bits select the data block, low 20 bits the offset within it
                int resolved = BitmapFontRenderer.resolveAddress(saveBase);
                // For example, a resolved value of 0x00300040 gives block 3 and offset 0x40 into
                // dataBlocks[3].
                int block = (resolved & ~0xFFFFF) >> 20;
                int offset = resolved & 0xFFFFF;
                byte[] data = BitmapFontRenderer.dataBlocks[block];
                saveFiles[stageIndex].readRecord(data, offset);
                saveFiles[stageIndex].close();
            }
            // createSaveFile sets the slot to null when the file cannot be opened or the store is
            // full. Loading then stops for good through StageContext.saveFailed instead of moving on
            // to the next stage.
            if (saveFiles[stageIndex] == null) {
                StageContext.saveFailed = true;
                return true;
            }
            // Moving on happens only after a successful open or create, so a failed stage is never
            // skipped quietly.
            stageIndex++;
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Creates a new save file for the current stage. Record 0 gets the marker 7 that loadStageData
     * checks, and record 1 gets the stage's default save bytes.
     */
    private static void createSaveFile() {
        saveFiles[stageIndex] = PersistentStore.open(saveFileNames[stageIndex], true);
        if (saveFiles[stageIndex].isOpen()) {
            // Records are made to exist before they are written. Record 0 is the version marker
            // and record 1 the data.
            saveFiles[stageIndex].ensureRecord(0);
            saveFiles[stageIndex].writeInt(0, 7);
            // Fills the in-memory save area with the defaults before it is written, so a new file
            // starts from those bytes and not from whatever the area held.
            copySaveSlot(stageIndex);
            int resolved = BitmapFontRenderer.resolveAddress(saveBase);
            int block = (resolved & ~0xFFFFF) >> 20;
            int offset = resolved & 0xFFFFF;
            byte[] data = BitmapFontRenderer.dataBlocks[block];
            saveFiles[stageIndex].ensureRecord(1);
            // The length is 34 bytes, the size copySaveSlot fills, plus a variable part whose size
            // is stored in the save area itself (see readTrailerValue).
            saveFiles[stageIndex].writeRecord(data, offset, 34 + readTrailerValue());
            // If the store is full, the partial file is deleted and the slot becomes null, which
            // loadStageData turns into StageContext.saveFailed.
            if (saveFiles[stageIndex].isFull()) {
                saveFiles[stageIndex].close();
                saveFiles[stageIndex] = null;
                PersistentStore.delete(saveFileNames[stageIndex]);
            }
            else{
                saveFiles[stageIndex].close();
            }
        }
        else {
            saveFiles[stageIndex] = null;
        }
    }

    /**
     * Copies 34 default bytes for the slot (26 and then 8) into the save area at saveBase. Both
     * ends are taken as offsets in the block of saveBase, so the source has to lie in that same
     * block. saveBase has to belong to the same stage as slot. For a slot outside 0 to 3, source
     * stays 0 and offset 0 of that block is copied.
     */
    public static void copySaveSlot(int slot) {
        int source = 0;
        switch (slot) {
            case 0:
                source = BitmapFontRenderer.resolveAddress(-2079916025);
                break;

            case 1:
                source = BitmapFontRenderer.resolveAddress(-2079916000);
                break;

            case 2:
                source = BitmapFontRenderer.resolveAddress(-2079915992);
                break;

            case 3:
                source = BitmapFontRenderer.resolveAddress(-2079915978);
                break;
        }
        // Only the destination's block is looked up. The source's high bits are dropped below with
        // & 0xFFFFF.
        int resolved = BitmapFontRenderer.resolveAddress(saveBase);
        int block = (resolved & ~0xFFFFF) >> 20;
        byte[] data = BitmapFontRenderer.dataBlocks[block];
        int from = source & 0xFFFFF;
        int to = resolved & 0xFFFFF;
        for (int k = 0; k < 26; k++) {
            data[to + k] = data[from + k];
        }
        to += 26;
        from += 26;
        for (int k = 0; k < 8; k++) {
            data[to + k] = data[from + k];
        }
    }

    /**
     * Reopens the existing file and rewrites the data record with the current in-memory save area,
     * using the same length rule as createSaveFile. It needs a non-null saveFiles entry for
     * stageIndex and always reports true.
     */
    public static boolean saveStageData() {
        saveFiles[stageIndex].openExisting(saveFileNames[stageIndex]);
        int resolved = BitmapFontRenderer.resolveAddress(saveBase);
        int block = (resolved & ~0xFFFFF) >> 20;
        int offset = resolved & 0xFFFFF;
        byte[] data = BitmapFontRenderer.dataBlocks[block];
        saveFiles[stageIndex].writeRecord(data, offset, 34 + readTrailerValue());
        saveFiles[stageIndex].close();
        return true;
    }

    public static int getSaveBase() {
        return saveBase;
    }

    /**
     * Copies 10 bytes from graphicsSlot to the start of all four stage save areas. The addresses
     * are the same saveBase values that configureStage sets for stages 0 to 3, and the default
     * branch covers stage 3.
     */
    public static void storeName(int graphicsSlot) {
        for (int stage = 0; stage < 4; stage++) {
            switch (stage) {
                case 0:
                    BitmapFontRenderer.copyBytes(graphicsSlot, BitmapFontRenderer.resolveAddress(-2079916032), 10, true);
                    break;

                case 1:
                    BitmapFontRenderer.copyBytes(graphicsSlot, BitmapFontRenderer.resolveAddress(-2079916024), 10, true);
                    break;

                case 2:
                    BitmapFontRenderer.copyBytes(graphicsSlot, BitmapFontRenderer.resolveAddress(-2079915999), 10, true);
                    break;

                default:
                    BitmapFontRenderer.copyBytes(graphicsSlot, BitmapFontRenderer.resolveAddress(-2079915991), 10, true);
                    break;
            }
        }
    }

    /**
     * In trial mode the country comes from the save data at saveBase+1. Otherwise it comes from
     * per-event fields that only live in memory.
     */
    public static int getCountry() {
        if (trialMode) {
            return BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(saveBase + 1));
        }
        switch (stageIndex) {
            case 0:
                return country100Meters;

            case 1:
                return countryHammerThrow;

            case 2:
                return countrySwimming;

            case 3:
                return countryTableTennis;
        }
        return defaultCountry;
    }

    /**
     * Mirrors getCountry. In trial mode the value goes into the stage's save area, otherwise only
     * into the in-memory field for that stage, so it is not saved.
     */
    public static void setCountry(int country) {
        if (trialMode) {
            // Each constant equals the saveBase that configureStage sets for that stage, so
            // writeCountry stores at saveBase + 1 of the current stage.
            switch (stageIndex) {
                case 0:
                    writeCountry(-2079916032, country);
                    break;

                case 1:
                    writeCountry(-2079916024, country);
                    break;

                case 2:
                    writeCountry(-2079915999, country);
                    break;

                case 3:
                    writeCountry(-2079915991, country);
                    break;
            }
        }
        else {
            switch (stageIndex) {
                case 0:
                    country100Meters = country;
                    break;

                case 1:
                    countryHammerThrow = country;
                    break;

                case 2:
                    countrySwimming = country;
                    break;

                case 3:
                    countryTableTennis = country;
                    break;
            }
        }
    }

    /**
     * Attempts exist only in trial mode, at saveBase + 2. Outside it, getAttempts returns -1 and
     * setAttempts does nothing.
     */
    public static int getAttempts() {
        if (trialMode) {
            return BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(saveBase + 2));
        }
        return -1;
    }

    public static void setAttempts(int attempts) {
        if (trialMode) {
            BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(saveBase + 2), attempts);
        }
    }

    /**
     * Record slot is saveBase + 4 outside trial mode and saveBase + 5 in it. Because the choice
     * follows trialMode at the time of the call, isNewRecord can reach both slots by switching the
     * flag.
     */
    private static int[] readRecordBuffer() {
        int offset = 4;
        if (trialMode) {
            offset++;
        }
        recordBuffer[0] = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(saveBase + offset));
        return recordBuffer;
    }

    /**
     * Only in trial mode: the score is checked against the slot at +4 (with the flag cleared) and
     * then against the slot at +5 (flag set). Both checks always run, so each slot that the score
     * beats is written. Outside trial mode nothing is read or written and the result is false.
     */
    protected static boolean isNewRecord(int score) {
        boolean updated = false;
        if (trialMode) {
            // Must be set back to true before the second check. tryUpdateRecord also uses the flag
            // to choose which slot to write.
            trialMode = false;
            boolean primary = tryUpdateRecord(score);
            trialMode = true;
            boolean secondary = tryUpdateRecord(score);
            updated = secondary || primary;
        }
        return updated;
    }

    /**
     * The direction of "better" depends on the stage. Stages 0 and 2 keep the lowest value and
     * stages 1 and 3 the highest. For example, with stored 1200 on stage 0, a score of 1150
     * replaces it and 1250 does not. A score equal to the record never counts.
     */
    private static boolean tryUpdateRecord(int score) {
        int[] record = readRecordBuffer();
        // A stageIndex outside 0 to 3 matches no case, so no record is ever written then.
        boolean updated = (stageIndex == 0 && score < record[0])
            || (stageIndex == 1 && score > record[0])
            || (stageIndex == 3 && score > record[0])
            || (stageIndex == 2 && score < record[0]);
        if (updated) {
            record[0] = score;
            if (trialMode) {
                BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(saveBase + 5), record[0]);
            }
            else {
                BitmapFontRenderer.setInt(BitmapFontRenderer.resolveAddress(saveBase + 4), record[0]);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the int at saveBase + 6, the size of the part of the save record that follows the
     * first 34 bytes.
     */
    private static int readTrailerValue() {
        return BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(getTrailerOffset() - 1));
    }

    /**
     * Evaluates to saveBase + 7, just past the country (+1), attempts (+2), the two record slots
     * (+4, +5) and the size field (+6).
     */
    protected static int getTrailerOffset() {
        return saveBase + 4 + 2 + 1;
    }

    /**
     * Formats the record slot for the current mode into the text buffer at address, using the same
     * formatter as that stage's scene.
     */
    public static void writeRecordText(int address) {
        int resolved = BitmapFontRenderer.resolveAddress(address);
        int value = readRecordBuffer()[0];
        switch (stageIndex) {
            case 0:
                HundredMetersScene.formatTime(resolved, value);
                break;

            case 1:
                HammerThrowScene.writeRecord(resolved, value);
                break;

            case 2:
                SwimmingScene.formatTime(resolved, value);
                break;

            case 3:
                TableTennisScene.writeRecord(resolved, value);
                break;
        }
    }

    /**
     * One call per frame: while ensureImage reports more to load, it counts one more step for the
     * progress bar and returns false. True means loading is done.
     */
    protected final boolean tickLoading() {
        if (!BitmapFontRenderer.ensureImage(dataOffset)) {
            loadedCount++;
            return false;
        }
        return true;
    }

    /**
     * The bar is 90% of screen width and sits at 80% of screen height. The red fill is
     * loadedCount/totalCount of it, and a three-digit percentage is written into the bytes just
     * before the text at textX.
     */
    protected final void drawLoadingProgress(Graphics gfx) {
        int barWidth = BitmapFontRenderer.getWidthPercent(90);
        int barY = BitmapFontRenderer.getHeightPercent(80);
        BitmapFontRenderer.setFont(6);
        gfx.setColor(657930);
        if (fullScreen) {
            gfx.fillRect(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
        }
        else {
            // Outside full screen only a band around the label and bar is cleared: a line of text
            // above plus the 8-pixel bar and a small margin.
            gfx.fillRect(0, barY - BitmapFontRenderer.getLineHeight() - 1, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getLineHeight() + 8 + 3);
        }
        gfx.setColor(16777215);
        gfx.fillRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);
        gfx.setColor(16712708);
        // Integer math rounds the fill down. For example, a 216-pixel bar at 5 of 12 entries gives
        // 216*5/12 = 90 pixels.
        gfx.fillRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth * loadedCount / totalCount, 8);
        gfx.setColor(263172);
        gfx.drawRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);
        BitmapFontRenderer.setFont(6);
        int textX = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265918));
        // For example, 7 of 16 loaded is 700/16 = 43 percent. That is written as a space (hundreds
        // digit 0 is blanked), '4' and '3' in ASCII, and 16 of 16 gives "100".
        int percent = loadedCount * 100 / totalCount;
        byte digit = (byte)(percent / 100 % 10 + 48);
        if (digit == 48) {
            digit = 32;
        }
        BitmapFontRenderer.setByte(textX - 5, digit);
        BitmapFontRenderer.setByte(textX - 4, (byte)(percent / 10 % 10 + 48));
        BitmapFontRenderer.setByte(textX - 3, (byte)(percent % 10 + 48));
        int loadingText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265919));
        int textWidth = BitmapFontRenderer.getStringWidth(loadingText, true);
        BitmapFontRenderer.drawTextLayout(gfx, loadingText, BitmapFontRenderer.getWidth() / 2 - textWidth / 2, barY - BitmapFontRenderer.getLineHeight(), 0, BitmapFontRenderer.textLayout, textWidth);
    }

    /**
     * 102400 is 100 << 10, which is full coverage in drawFadeEdges.
     */
    protected final void resetFade() {
        fadeTimer = 102400;
    }

    /**
     * Counts down by 200 per millisecond of frame time. From 102400, a 40 ms frame removes 8000,
     * so the fade ends after 13 frames. It returns true once, on the frame it reaches zero, and
     * stays at 0 after that.
     */
    protected final boolean updateFade() {
        fadeTimer -= 200 * BitmapFontRenderer.getFrameTime();
        if (fadeTimer < 0) {
            fadeTimer = 0;
            return true;
        }
        return false;
    }

    /**
     * Four black triangles, one pinned to each screen edge. Their third vertex moves along the
     * side by fadeTimer >> 10 percent, so at 100 they cover the screen and at 0 they become
     * degenerate lines.
     */
    protected final void drawFadeEdges(Graphics graphics) {
        int screenW = BitmapFontRenderer.getWidth();
        int screenH = BitmapFontRenderer.getHeight();
        graphics.setColor(0);
        graphics.fillTriangle(0, screenH, screenW, screenH, screenW, screenH - screenH * (fadeTimer >> 10) / 100);
        graphics.fillTriangle(screenW, screenH, screenW, 0, screenW - screenW * (fadeTimer >> 10) / 100, 0);
        graphics.fillTriangle(screenW, 0, 0, 0, 0, screenH * (fadeTimer >> 10) / 100);
        graphics.fillTriangle(0, 0, 0, screenH, screenW * (fadeTimer >> 10) / 100, screenH);
    }

    /**
     * Draws a status strip at y and returns its height, the line height plus 9. The left half
     * holds a bar filled by value/max, a label and a numeric reading, and the right half a label
     * and the text at textId.
     */
    protected static int drawTopPanel(Graphics gfx, int y, int value, int max, int textId, AnimatedSprite sprite) {
        BitmapFontRenderer.setFont(6);
        int panelTop = y;
        int panelHeight = BitmapFontRenderer.getLineHeight() + 7 + 2;
        int halfW = BitmapFontRenderer.getWidth() / 2;
        int barY = y + 1;
        int textY = barY + 7;
        gfx.setColor(0);
        gfx.fillRect(0, panelTop, BitmapFontRenderer.getWidth(), panelHeight);
        gfx.setColor(86397);
        gfx.fillRect(halfW, panelTop, BitmapFontRenderer.getWidth() - halfW, panelHeight);
        // The 81-pixel bar is centred in the left half: its left edge is 40 pixels left of that
        // half's middle.
        int barX = halfW / 2 - 40;
        gfx.setColor(865648);
        gfx.fillRect(barX, barY + 1, 81, 7);
        // Clamped so values above max cannot overflow the frame. For example, value 3 of max 4
        // gives 81*3/4 = 60 pixels.
        int barW = 81 * value / max;
        if (barW > 81) {
            barW = 81;
        }
        // The sprite is drawn under a clip the width of the fill, so only barW pixels of it show.
        // The clip is put back straight after.
        BitmapFontRenderer.intersectClipWith(gfx, BitmapFontRenderer.getClipRect(), barX, barY + 1, barW, 7);
        sprite.setPosition(barX, barY + 1);
        sprite.draw(gfx);
        BitmapFontRenderer.saveClip(gfx, BitmapFontRenderer.getClipRect());
        gfx.setColor(0);
        // Three dividers at barX + 20, 40 and 60 split the bar into four equal parts.
        for (int divider = 1; divider < 4; divider++) {
            int dx = barX + divider + divider * 19;
            gfx.drawLine(dx, barY + 2, dx, barY + 1 + 7 - 1);
        }
        BitmapFontRenderer.drawText(gfx, BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265790)), 1, textY, 0);
        int timeBuffer = BitmapFontRenderer.resolveAddress(-2080047093);
        // The reading is rebuilt at most every 500 ms, so in between frames draw the text that is
        // already in the buffer.
        if (PageManager.isTimerExpired(1)) {
            PageManager.setTimer(1, 500L);
            // Scales value/max to 0..1500 and writes it as "dd.dd". For example, 2 of 3 gives 1000
            // and shows "10.00". A space follows, then 26 bytes of suffix text are copied in.
            int adjusted = 1500 * value / max;
            BitmapFontRenderer.setByte(timeBuffer, (byte)(adjusted / 1000 % 10 + 48));
            BitmapFontRenderer.setByte(timeBuffer + 1, (byte)(adjusted / 100 % 10 + 48));
            BitmapFontRenderer.setByte(timeBuffer + 2, (byte)46);
            BitmapFontRenderer.setByte(timeBuffer + 3, (byte)(adjusted / 10 % 10 + 48));
            BitmapFontRenderer.setByte(timeBuffer + 4, (byte)(adjusted % 10 + 48));
            BitmapFontRenderer.setByte(timeBuffer + 5, (byte)32);
            BitmapFontRenderer.copyBytes(BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265789)), timeBuffer + 6, 26, true);
        }
        // The reading is right-aligned against the middle of the screen with a one-pixel gap.
        BitmapFontRenderer.drawText(gfx, timeBuffer, halfW - BitmapFontRenderer.getStringWidth(timeBuffer, true) - 1, textY, 0);
        BitmapFontRenderer.setFont(6);
        BitmapFontRenderer.drawText(gfx, BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265791)), halfW + 1, barY, 0);
        BitmapFontRenderer.drawText(gfx, textId, BitmapFontRenderer.getWidth() - BitmapFontRenderer.getStringWidth(textId, true) - 1, textY, 0);
        return panelHeight;
    }

    /**
     * Draws a 230-pixel-wide table centred on screen, with one row per entry of stats. Each row
     * has a number, a grade from grades, a label picked by ranks and the formatted stat. The
     * selected row gets a highlight colour. When blinkAll is true, a strip with closing text
     * covers the middle for half of each second.
     */
    protected static void drawResultTable(Graphics gfx, int[] stats, int[] grades, int[] ranks, int selected, AnimatedSprite headerSprite, boolean blinkAll, int titleIndex) {
        BitmapFontRenderer.setFont(6);
        int tableX = BitmapFontRenderer.getWidth() / 2 - 115;
        int count = stats.length;
        // Subtraction binds tighter than the shift, so (count - 1) << 2 is 4 pixels of gap between
        // rows. For example, with count 3 and a 12-pixel line: 20 + 12 + 60 + 8 + 16 = 116.
        int cellHeight = 20 + BitmapFontRenderer.getLineHeight() + count * 20 + (count - 1 << 2) + 16;
        int tableY = BitmapFontRenderer.getHeight() / 2 - (cellHeight + 2) / 2;
        gfx.setColor(0);
        gfx.drawRect(tableX, tableY, 229, cellHeight + 1);
        // The fill starts one pixel inside the outline drawn above.
        tableX++;
        tableY++;
        gfx.setColor(16777215);
        gfx.fillRect(tableX, tableY, 228, 20);
        headerSprite.setPosition(BitmapFontRenderer.getWidth() / 2 - headerSprite.getWidth() / 2, tableY + 10 - headerSprite.getHeight() / 2);
        headerSprite.draw(gfx);
        tableY += 20;
        gfx.setColor(683959);
        gfx.fillRect(tableX, tableY, 228, BitmapFontRenderer.getLineHeight());
        int headingId = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265787) + titleIndex + 1);
        BitmapFontRenderer.drawText(gfx, headingId, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(headingId, true) / 2, tableY, 0);
        int rowsTop = tableY + BitmapFontRenderer.getLineHeight();
        gfx.setColor(1027512);
        gfx.fillRect(tableX, rowsTop, 228, count * 20 + (count - 1 << 2) + 16);
        rowsTop += 8;
        // Rows are 20 pixels high and 24 apart. Columns are 24, 38, 67 and 80 pixels wide with 1-
        // and 2-pixel gaps, 6 pixels in from the table's left edge.
        for (int row = 0; row < count; row++) {
            int cellY = rowsTop + row * 24;
            int cellX = tableX + 6;
            int rowWidth = 24;
            int rowHeight = 20;
            if (row == selected) {
                gfx.setColor(14158619);
            }
            else {
                gfx.setColor(0);
            }
            gfx.fillRect(cellX, cellY, rowWidth, rowHeight);
            int markerBuffer = BitmapFontRenderer.resolveAddress(-2080047090);
            // The row number is one ASCII digit plus a terminating 0 byte, so it reads correctly
            // only for rows 0 to 8.
            BitmapFontRenderer.setByte(markerBuffer, (byte)(row + 1 + 48));
            BitmapFontRenderer.setByte(markerBuffer + 1, (byte)0);
            int markerWidth = BitmapFontRenderer.getStringWidth(markerBuffer, true);
            int markerHeight = BitmapFontRenderer.getLineHeight();
            BitmapFontRenderer.drawText(gfx, markerBuffer, cellX + rowWidth / 2 - markerWidth / 2, cellY + 10 - markerHeight / 2, 0);
            cellX += rowWidth;
            rowWidth = 38;
            cellX++;
            gfx.setColor(683959);
            gfx.fillRect(cellX, cellY, rowWidth, rowHeight - 2);
            // Patches a digit into the grade text before it is measured. For example, grade 0
            // becomes '1' (ASCII 49) and grade 3 becomes '4'.
            BitmapFontRenderer.setByte(BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265766)) - 2, (byte)(grades[row] + 49));
            int rankBuffer = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265767));
            int rankWidth = BitmapFontRenderer.getStringWidth(rankBuffer, true);
            int rankHeight = BitmapFontRenderer.getLineHeight();
            BitmapFontRenderer.drawText(gfx, rankBuffer, cellX + rowWidth / 2 - rankWidth / 2, cellY + 9 - rankHeight / 2, 0);
            cellX += rowWidth;
            rowWidth = 67;
            cellX += 2;
            // Odd and even rows alternate between two shades in this column and the next.
            if (row % 2 > 0) {
                gfx.setColor(8096387);
            }
            else {
                gfx.setColor(11449270);
            }
            gfx.fillRect(cellX, cellY, rowWidth, rowHeight - 2);
            // ranks[row] selects the label text by offset from a base text id.
            int divisionBuffer = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265858) + ranks[row]);
            int divisionWidth = BitmapFontRenderer.getStringWidth(divisionBuffer, true);
            int divisionHeight = BitmapFontRenderer.getLineHeight();
            BitmapFontRenderer.drawText(gfx, divisionBuffer, cellX + rowWidth / 2 - divisionWidth / 2, cellY + 9 - divisionHeight / 2, 0);
            cellX += rowWidth;
            rowWidth = 80;
            if (row % 2 > 0) {
                gfx.setColor(12305860);
            }
            else {
                gfx.setColor(14211801);
            }
            gfx.fillRect(cellX, cellY, rowWidth, rowHeight - 2);
            int valueBuffer = BitmapFontRenderer.resolveAddress(-2080047090);
            // The stat is treated as milliseconds and shown as m:ss:cc. For example, 83450 gives
            // minutes 1, remainder 23450, seconds 23 and the digits 4 and 5, so "1:23:45". Minutes
            // take one digit.
            if (stageIndex == 2) {
                int totalMs = stats[row];
                int minutes = totalMs / 60000;
                int remainder = totalMs - minutes * 60000;
                int seconds = remainder / 1000;
                BitmapFontRenderer.setByte(valueBuffer, (byte)(minutes + 48));
                BitmapFontRenderer.setByte(valueBuffer + 1, (byte)58);
                BitmapFontRenderer.setByte(valueBuffer + 2, (byte)(seconds / 10 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 3, (byte)(seconds % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 4, (byte)58);
                BitmapFontRenderer.setByte(valueBuffer + 5, (byte)(remainder / 100 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 6, (byte)(remainder / 10 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 7, (byte)0);
            }
            // Stage 0 values are shown as dd.dd from the last four digits that matter. For
            // example, 10520 shows as "10.52". Stage 1 values are written as HammerThrowScene writes its
            // records, stage 3 values are counts, written as digits.
            if (stageIndex == 0) {
                BitmapFontRenderer.setByte(valueBuffer, (byte)(stats[row] / 10000 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 1, (byte)(stats[row] / 1000 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 2, (byte)46);
                BitmapFontRenderer.setByte(valueBuffer + 3, (byte)(stats[row] / 100 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 4, (byte)(stats[row] / 10 % 10 + 48));
                BitmapFontRenderer.setByte(valueBuffer + 5, (byte)0);
            }
            if (stageIndex == 1) {
                HammerThrowScene.writeRecord(valueBuffer, stats[row]);
            }
            if (stageIndex == 3) {
                TableTennisScene.writeRecord(valueBuffer, stats[row]);
            }
            int valueWidth = BitmapFontRenderer.getStringWidth(valueBuffer, true);
            int valueHeight = BitmapFontRenderer.getLineHeight();
            BitmapFontRenderer.drawText(gfx, valueBuffer, cellX + rowWidth / 2 - valueWidth / 2, cellY + 9 - valueHeight / 2, 0);
            if (row == selected) {
                gfx.setColor(14158619);
            }
            else {
                gfx.setColor(0);
            }
            // Underline across the row, 212 pixels wide, in the same highlight colour as the
            // row-number cell.
            gfx.fillRect(tableX + 6, cellY + 20 - 1, 212, 1);
        }
        // Visible from 500 to 999 ms of each second, so it blinks at 1 Hz.
        if (blinkAll && BitmapFontRenderer.getTime() % 1000L >= 500L) {
            BitmapFontRenderer.setFont(5);
            int stripX = BitmapFontRenderer.getWidth() / 2 - 114;
            int stripHeight = 4 + BitmapFontRenderer.getLineHeight();
            int stripY = BitmapFontRenderer.getHeight() / 2 - stripHeight / 2;
            gfx.setColor(15269708);
            gfx.fillRect(stripX, stripY, 228, stripHeight);
            stripY += 2;
            int closeText = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265779));
            BitmapFontRenderer.drawText(gfx, closeText, BitmapFontRenderer.getWidth() / 2 - BitmapFontRenderer.getStringWidth(closeText, true) / 2, stripY, 0);
        }
    }

    /**
     * With a header sprite, the image goes 18 pixels below the info panel. Without one, it is
     * centred vertically on its own height.
     */
    protected final void drawCenteredTitle(Graphics gfx, AnimatedSprite headerSprite, int imageId) {
        BitmapFontRenderer.setFont(5);
        int contentY;
        if (headerSprite != null) {
            contentY = drawInfoPanel(gfx, headerSprite, (AnimatedSprite) null, 68);
            contentY += 18;
        }
        else {
            contentY = BitmapFontRenderer.getHeight() / 2 - getImageHeight(imageId) / 2;
        }
        drawScrollingImage(gfx, imageId, contentY);
    }

    /**
     * With a header sprite, the buttons go 18 pixels below the image band. Without one, the image
     * is centred on the upper third line and the buttons sit a third of the screen, less 10, below
     * the image.
     */
    protected final void drawTitleWithButtons(Graphics gfx, AnimatedSprite headerSprite, int imageId, boolean flag) {
        BitmapFontRenderer.setFont(5);
        if (headerSprite != null) {
            int contentY = drawInfoPanel(gfx, headerSprite, (AnimatedSprite) null, 68);
            int buttonsY = drawScrollingImage(gfx, imageId, contentY);
            buttonsY += 30 - 12;
            drawChoiceButtons(gfx, flag, buttonsY);
        }
        else {
            int buttonsY2 = drawScrollingImage(gfx, imageId, BitmapFontRenderer.getHeight() / 3 - getImageHeight(imageId) / 2);
            buttonsY2 += BitmapFontRenderer.getHeight() / 3 - 10;
            drawChoiceButtons(gfx, flag, buttonsY2);
        }
    }

    /**
     * Like drawCenteredTitle with a header, but two sprites share the panel. drawInfoPanel draws
     * the subtitle sprite offset from the title sprite.
     */
    protected final void drawHeaderPair(Graphics gfx, AnimatedSprite titleSprite, AnimatedSprite subtitleSprite, int imageId) {
        int contentY = drawInfoPanel(gfx, titleSprite, subtitleSprite, 68);
        contentY += 18;
        drawScrollingImage(gfx, imageId, contentY);
    }

    /**
     * yCursor is the top of the band. It first moves to the band's centre for drawing and then to
     * its bottom, which is returned. A missing image has height 0, but the band is still cleared
     * to at least one font-5 line.
     */
    private int drawScrollingImage(Graphics gfx, int slot, int yCursor) {
        gfx.setColor(0);
        gfx.fillRect(0, yCursor, BitmapFontRenderer.getWidth(), Math.max(getImageHeight(slot), BitmapFontRenderer.getFontHeight(5)));
        yCursor += getImageHeight(slot) / 2;
        // The start x drifts left at 17408/2^20 (about 0.0166) pixels per millisecond. Java's
        // remainder keeps the sign, so the start lies between 15 - width and 15. For example, time
        // 60000 gives -997, and a 300-pixel image starts at -97 + 15 = -82.
        if (getImageWidth(slot) > BitmapFontRenderer.getWidth()) {
            // images wider than the screen scroll to the left, tiled across the line
            for (int x = (int) ((BitmapFontRenderer.getTime() * -17408L >> 20) % getImageWidth(slot) + 15L); x < BitmapFontRenderer.getWidth(); x += getImageWidth(slot)) {
                Image img = images[slot];
                if (img != null) {
                    gfx.setColor(657930);
                    gfx.fillRect(x, yCursor, img.getWidth(), img.getHeight());
                    gfx.drawImage(img, x, yCursor, 0);
                }
            }
        }
        else {
            drawSlotImage(gfx, slot, yCursor);
        }
        // Adds the second half of the image height, so the return value is the band's bottom edge.
        yCursor += getImageHeight(slot) / 2;
        return yCursor;
    }

    /**
     * Draws a black band from y 68, 24 pixels taller than the sprite, with the sprite centred at y
     * 80. It returns the band's bottom, 92 plus the sprite height. With both sprites null, nothing
     * is drawn and yCursor comes back unchanged.
     */
    private static int drawInfoPanel(Graphics gfx, AnimatedSprite topSprite, AnimatedSprite bottomSprite, int yCursor) {
        if (topSprite != null) {
            yCursor = 24 + topSprite.getHeight();
            gfx.setColor(0);
            gfx.fillRect(0, 68, BitmapFontRenderer.getWidth(), yCursor);
            topSprite.setPosition((BitmapFontRenderer.getWidth() - topSprite.getWidth()) / 2, 80);
            topSprite.draw(gfx);
            if (bottomSprite != null) {
                // The second sprite goes 2% of the screen width to the right of the first, at the
                // same y.
                bottomSprite.setPosition(topSprite.getX() + BitmapFontRenderer.getWidthPercent(2), topSprite.getY());
                bottomSprite.draw(gfx);
            }
            yCursor = 80 + topSprite.getHeight();
            yCursor += 12;
        }
        else if (bottomSprite != null) {
            yCursor = 24 + bottomSprite.getHeight();
            gfx.setColor(0);
            gfx.fillRect(0, 68, BitmapFontRenderer.getWidth(), yCursor);
            bottomSprite.setPosition((BitmapFontRenderer.getWidth() - bottomSprite.getWidth()) / 2, 80);
            bottomSprite.draw(gfx);
            yCursor = 80 + bottomSprite.getHeight();
            yCursor += 12;
        }
        return yCursor;
    }

    /**
     * Draws the two choice labels centred at one third and two thirds of the width on a 20-pixel
     * black strip, and returns y + 20.
     */
    private static int drawChoiceButtons(Graphics gfx, boolean flag, int yCursor) {
        gfx.setColor(0);
        gfx.fillRect(0, yCursor, BitmapFontRenderer.getWidth(), 20);
        // flag decides which label gets font 5 and which font 6. The two fonts are always swapped
        // between the labels.
        if (flag) {
            BitmapFontRenderer.setFont(5);
        }
        else {
            BitmapFontRenderer.setFont(6);
        }
        int yesId = BitmapFontRenderer.resolveAddress(-2013265917);
        BitmapFontRenderer.drawText(gfx, yesId, BitmapFontRenderer.getWidth() / 3 - BitmapFontRenderer.getStringWidth(yesId, true) / 2, yCursor + 10 - BitmapFontRenderer.getLineHeight() / 2, 0);
        if (!flag) {
            BitmapFontRenderer.setFont(5);
        }
        else {
            BitmapFontRenderer.setFont(6);
        }
        int noId = BitmapFontRenderer.resolveAddress(-2013265916);
        BitmapFontRenderer.drawText(gfx, noId, 2 * BitmapFontRenderer.getWidth() / 3 - BitmapFontRenderer.getStringWidth(noId, true) / 2, yCursor + 10 - BitmapFontRenderer.getLineHeight() / 2, 0);
        yCursor += 20;
        return yCursor;
    }

    /**
     * Renders the text once into a new image in the next free slot and returns that slot. The
     * image is 8 pixels wider than the text, with the text drawn 4 pixels in. Up to seven calls
     * fit before releaseImages.
     */
    protected final int createTextImage(int textId, int font) {
        BitmapFontRenderer.setFont(font);
        int resolved = BitmapFontRenderer.resolveAddress(textId);
        int textWidth = BitmapFontRenderer.getStringWidth(resolved, false);
        int textHeight = BitmapFontRenderer.getLineHeight();
        images[imageCount] = Image.createImage(textWidth + 8, textHeight);
        Graphics g = images[imageCount].getGraphics();
        g.setColor(657930);
        g.fillRect(0, 0, textWidth + 8, textHeight);
        BitmapFontRenderer.drawText(g, resolved, 4, 2, 0);
        // Post-increment: the returned index is the slot just filled.
        return imageCount++;
    }

    /**
     * Clears a full-width strip the height of the image behind it, then draws it with anchor 3
     * (HCENTER | VCENTER) centred on the screen's middle x and centerY. An empty slot draws
     * nothing.
     */
    protected final void drawSlotImage(Graphics gfx, int slot, int centerY) {
        Image img = images[slot];
        if (img != null) {
            gfx.setColor(657930);
            gfx.fillRect(0, centerY - img.getHeight() / 2, BitmapFontRenderer.getWidth(), img.getHeight());
            gfx.drawImage(img, BitmapFontRenderer.getWidth() / 2, centerY, 3);
        }
    }

    /**
     * Both size getters return 0 for an empty slot, so layout code can run before images exist.
     */
    private int getImageHeight(int slot) {
        Image img = images[slot];
        if (img != null) {
            return img.getHeight();
        }
        else {
            return 0;
        }
    }

    private int getImageWidth(int slot) {
        Image img = images[slot];
        if (img != null) {
            return img.getWidth();
        }
        else {
            return 0;
        }
    }

    /**
     * The start text differs between trial and normal mode by one text id. The cursor and back
     * texts are the same in both.
     */
    protected void loadImages() {
        if (trialMode) {
            startImageId = PageManager.applyOffset(-2013265783);
        }
        else {
            startImageId = PageManager.applyOffset(-2013265783) + 1;
        }
        cursorImageId = PageManager.applyOffset(-2013265781);
        backImageId = PageManager.applyOffset(-2013265780);
        // Each id is swapped for the slot of its rendered image, so later code draws images and
        // not text.
        startImageId = createTextImage(startImageId, 5);
        cursorImageId = createTextImage(cursorImageId, 5);
        backImageId = createTextImage(backImageId, 5);
    }

    /**
     * Java's remainder keeps the dividend's sign, so abs of it falls in 0 to bound - 1. For
     * example, nextInt -17 with bound 5 gives -2, then 2.
     */
    public static int randomBelow(int bound) {
        return Math.abs(BitmapFontRenderer.random.nextInt() % bound);
    }

    /**
     * Averages iterations draws from min to max - 1, which favours the middle when iterations > 1,
     * then clamps the mean to min2..max2. For example, draws 2, 8 and 5 average to 5. iterations
     * must be positive.
     */
    public final int randomClamped(int min, int max, int iterations, int min2, int max2) {
        int sum = 0;
        for (int i = 0; i < iterations; i++) {
            sum += randomBelow(max - min) + min;
        }
        sum /= iterations;
        if (sum < min2) {
            sum = min2;
        }
        else if (sum > max2) {
            sum = max2;
        }
        return sum;
    }

    /**
     * Binds the shared StageContext and starts the menu phase with its setup pending.
     */
    protected final void initState() {
        phase = 0;
        stageContext = StageContext.getInstance();
        firstFrame = true;
    }

    /**
     * Returns 1 when the menu is left, -1 when the dialog confirms with its entry 1, and 0 while
     * the page machine keeps running. Each call either runs a phase's one-time setup or handles
     * that frame's keys.
     */
    protected final int updateState() {
        switch (phase) {
            case 0:
                // Setup resets the menu's exit and animation state and enters the menu layout.
                // Each slot widget's sprite frame is set to stageIndex + 1.
                if (firstFrame) {
                    firstFrame = false;
                    stageContext.exiting = false;
                    stageContext.blinkFrame = 0;
                    stageContext.placementFinished = false;
                    stageContext.enterState(-2079981324);
                    for (int i = 0; i < stageContext.slotCount; i++) {
                        stageContext.slotWidgets[i][1].getSprite().setCurrentFrame(stageIndex + 1);
                    }
                }
                else {
                    stageContext.readKeys();
                    int result = stageContext.updateMenu();
                    // A negative result leaves with the cursor reset to 0. A positive result acts
                    // on the chosen entry: 0 leaves, and 1 to 3 open the phase with the same
                    // number.
                    if (result < 0) {
                        stageContext.releaseResources();
                        stageContext.selected = 0;
                        return 1;
                    }
                    if (result > 0) {
                        switch (stageContext.selected) {
                            case 0:
                                stageContext.releaseResources();
                                return 1;

                            case 1:
                                phase = 1;
                                firstFrame = true;
                                break;

                            case 2:
                                phase = 2;
                                firstFrame = true;
                                break;

                            case 3:
                                phase = 3;
                                firstFrame = true;
                                break;
                        }
                    }
                }
                break;

            // The two ints written at offsets 20 and 24 of the page data choose that page's texts
            // per stage before the page is entered.
            case 1:
                if (firstFrame) {
                    firstFrame = false;
                    int base = BitmapFontRenderer.resolveAddress(-2079981389);
                    int first = PageManager.applyOffset(-2013265903) + stageIndex;
                    int second = PageManager.applyOffset(-2013265810) + stageIndex;
                    BitmapFontRenderer.setInt(base + 20, first);
                    BitmapFontRenderer.setInt(base + 24, second);
                    stageContext.enterState(-2079981389);
                }
                else {
                    stageContext.readKeys();
                    // The page only scrolls until cancel, which returns to the menu.
                    stageContext.scroll(stageContext.softAxis);
                    if (stageContext.cancelPressed) {
                        phase = 0;
                        firstFrame = true;
                    }
                }
                break;

            case 2:
                if (firstFrame) {
                    firstFrame = false;
                    stageContext.exiting = false;
                    stageContext.blinkFrame = 0;
                    stageContext.placementFinished = false;
                    // The current volume is kept before a track starts playing as a sample on this
                    // page.
                    stageContext.previousVolume = PageManager.getVolume();
                    PageManager.playTrack(3, false);
                    stageContext.selected = 0;
                    stageContext.enterState(-2079981429);
                    stageContext.firstFrame = false;
                }
                else {
                    stageContext.readKeys();
                    stageContext.updateVolumeScreen();
                    // The volume screen signals that it is done by leaving state 28. The state is
                    // set back and the menu opens with cursor 2 on the entry that led here.
                    if (stageContext.state != 28) {
                        stageContext.state = 28;
                        phase = 0;
                        firstFrame = true;
                        stageContext.selected = 2;
                        PageManager.stopActive();
                    }
                }
                break;

            // A two-choice dialog. Confirming with selection 1 ends the scene with -1. Any other
            // confirm, or cancel, returns to the menu with cursor 3.
            case 3:
                if (firstFrame) {
                    stageContext.selected = 0;
                    firstFrame = false;
                    stageContext.createRoot();
                    stageContext.setStatePointer(-2079981365);
                    stageContext.layoutType = stageContext.readInt();
                    stageContext.buildDialog(true);
                    // The dialog data is read in order: layout type first, then two ints for the
                    // layer visibility. The order of these reads must match the data at the state
                    // pointer.
                    PageManager.setLayerVisibility(stageContext.readInt(), stageContext.readInt());
                    stageContext.selected = 0;
                }
                else {
                    stageContext.readKeys();
                    stageContext.moveCursor(stageContext.horizontalAxis);
                    if (stageContext.selectPressed) {
                        if (stageContext.selected == 1) {
                            stageContext.releaseResources();
                            return -1;
                        }
                        phase = 0;
                        firstFrame = true;
                        stageContext.selected = 3;
                    }
                    else if (stageContext.cancelPressed) {
                        phase = 0;
                        firstFrame = true;
                        stageContext.selected = 3;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Paint order sets the stacking: root widget, slide layer, the volume bar (only on the volume
     * page after its setup), then the title on top.
     */
    protected final void drawState(Graphics gfx) {
        if (stageContext.rootWidget != null) {
            stageContext.rootWidget.paint(gfx);
        }
        if (stageContext.slideLayer != null) {
            stageContext.slideLayer.paint(gfx);
        }
        if ((phase == 2) && !firstFrame) {
            stageContext.drawVolumeBar(gfx);
        }
        if (stageContext.titleWidget != null) {
            stageContext.titleWidget.paint(gfx);
        }
    }

    protected final int getGrade() {
        int country = getCountry();
        // The country is used directly as an index into gradeTable. The table has 32 entries,
        // each between 0 and 3.
        return gradeTable[country];
    }

    /**
     * Uses the same 32-entry table as getGrade, with any caller value as the index.
     */
    protected static int gradeFor(int value) {
        return gradeTable[value];
    }

    protected void setSelection(int value) {
        selection = value;
    }

    /**
     * Raises selectionChanged for one call after selection changes, then copies selection into
     * state. playSelectionSound compares the same pair, so it only reacts if it runs before this.
     */
    protected final void updateSelectionChanged() {
        if (selection != state) {
            selectionChanged = true;
            state = selection;
        }
        else {
            selectionChanged = false;
        }
    }

    /**
     * The save data is written before the stage's images are freed. Afterwards the renderer is
     * handed back to the StageContext instance.
     */
    protected final void releaseImages() {
        saveStageData();
        BitmapFontRenderer.disposeImages(dataOffset);
        // Clears every filled slot from the top down, so createTextImage starts again at slot 0.
        while (--imageCount >= 0) {
            images[imageCount] = null;
        }
        imageCount = 0;
        BitmapFontRenderer.setScene(StageContext.getInstance());
    }

    protected final void playSelectionSound(boolean hasReplay, int mode) {
        if (selection != state) {
            // Leaving any of the states 80, 90 or 100 stops the track that was started for it.
            if ((state == 80) || (state == 90) || (state == 100)) {
                PageManager.stopActive();
            }
            // Entering 80 plays track 5 only when hasReplay is true outside trial mode, and track
            // 6 otherwise. 90 always plays 5, and 100 plays 7 for mode 0 and 4 for any other mode.
            if (selection == 80) {
                if (hasReplay && !trialMode) {
                    PageManager.playTrack(5, false);
                }
                else {
                    PageManager.playTrack(6, false);
                }
            }
            else if (selection == 90) {
                PageManager.playTrack(5, false);
            }
            else if (selection == 100) {
                if (mode == 0) {
                    PageManager.playTrack(7, false);
                }
                else {
                    PageManager.playTrack(4, false);
                }
            }
        }
    }

    static {
        // Every per-event country starts from the same stored value, and defaultCountry keeps it
        // for getCountry when stageIndex is outside 0 to 3.
        countryTableTennis = defaultCountry = BitmapFontRenderer.getInt(BitmapFontRenderer.resolveAddress(-2079916031));
        // Each per-stage country starts from defaultCountry, so a stage that was never set reports
        // the stored default.
        countrySwimming = defaultCountry;
        countryHammerThrow = defaultCountry;
        country100Meters = defaultCountry;
    }

}
