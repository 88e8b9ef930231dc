/*
 * Runs the menu front end as a singleton state machine that advances one frame at a time. update
 * applies the requested state and pushes or pops the highlighted index as the state number rises
 * or falls. It then samples input and runs the handler for the current state, and paint draws the
 * result. enterState builds each screen from a script of 32-bit ints read through
 * BitmapFontRenderer: the first int picks one of eleven layouts, layout-specific ints follow, and
 * a trailer gives layer visibility, a shared-target flag and the table of follow-up states. Menu
 * rows slide in and out through animateSlots, which moves fixed-point positions toward targets set
 * by refreshSelection and slideOut. The loading state opens or creates the settings store that
 * holds the volume, and the volume screen writes it back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only one instance exists, reached through getInstance; all screen state lives in its fields,
 * while the static saveFile and saveFailed are shared by the loading and volume code.
 */
public final class StageContext implements Playable {

    /**
     * Created on the first getInstance call; getInstance does no locking.
     */
    private static StageContext instance;

    /**
     * State whose handler ran last; starting at -1 makes the first update treat state 1 as a
     * forward move, so the initial selection 0 is pushed.
     */
    private int currentState = -1;

    /**
     * Requested next state. Handlers assign it and the next update applies it: a number lower than
     * currentState counts as going back and restores the saved selection, while a higher one saves
     * it and starts at item 0.
     */
    public int state = 1;

    /**
     * True only during the first update after a state change; handlers build their layout and
     * start music under it so that work runs once per visit.
     */
    public boolean firstFrame = true;

    /**
     * Loading-screen flag: false until the data has loaded, then set together with a 1000 ms hold
     * on timer 0 before the menu appears.
     */
    private boolean splashTimerStarted;

    /**
     * Bitmask of newly pressed keys from the last readKeys call; the name field in state 25
     * receives it unchanged.
     */
    private int keys;

    /**
     * Set by readKeys when bit 0x200000 or 0x10000 is newly pressed; translateKey maps code 512 to
     * 0x10000.
     */
    public boolean selectPressed;

    /**
     * Set by readKeys when bit 0x400000 or 0x800000 is newly pressed.
     */
    public boolean cancelPressed;

    /**
     * Cursor step from newly pressed keys: +1 for bit 0x2, -1 for bit 0x1, 0 otherwise.
     */
    private int verticalAxis;

    /**
     * -1 for bit 0x4, +1 for bit 0x8, 0 otherwise; used by the horizontal choice screens and the
     * country grid.
     */
    public int horizontalAxis;

    /**
     * Like verticalAxis but read from held keys, so scrolling goes on while a key stays down;
     * scroll limits it to one step per 150 ms.
     */
    public int softAxis;

    /**
     * Progress numerator for the loading bar, raised on each state-5 frame that finds loading
     * incomplete.
     */
    private int loadedCount;
    /**
     * Progress denominator set in state 1; paint divides by it for both the bar width and the
     * percentage.
     */
    private int loadTotal;
    /**
     * Read cursor into the current screen script, as an address from resolveAddress; readInt
     * advances it by 4.
     */
    private int scriptPos;
    /**
     * Index of the highlighted item; moveCursor keeps it on an enabled item, and the layouts use
     * it to pick targets, colours and frames.
     */
    public int selected;
    /**
     * Selections saved on forward transitions, eight deep, with stackTop as the count; states 8,
     * 17, 18 and 28 reset the count to trim this history.
     */
    private int[] selectionStack = new int[8];
    private int stackTop;
    /**
     * Script address just past the layout trailer, where the follow-up state table starts.
     */
    private int scriptBase;
    /**
     * Indices moveCursor skips; disabledCount is reset on every state change, and the array holds
     * eight entries.
     */
    private int[] disabledItems = new int[8];
    private int disabledCount;
    /**
     * Set from the script trailer: true means one accept target and one cancel target for all
     * items instead of a per-item table.
     */
    private boolean sharedTarget;
    /**
     * First script int of the current screen; 9 marks a dialog drawn over the previous screen.
     */
    public int layoutType;
    /**
     * Screen-sized tree painted first; rebuilt by createRoot for every layout except 9.
     */
    public LayoutNode rootWidget;
    /**
     * Twice the screen width, so rows placed past the right edge stay inside it while sliding;
     * layouts 4 and 5 put their rows here.
     */
    public LayoutNode slideLayer;
    /**
     * Dialog tree from buildDialog, painted over the other trees; releaseResources clears it.
     */
    public LayoutNode titleWidget;
    /**
     * Sixteen slots that hold the animated menu rows, the 4x4 tiles of the country grid, or the
     * two dialog buttons, depending on the layout.
     */
    private LayoutNode[] slots = new LayoutNode[16];
    /**
     * Text node for the current value: the choice in layout 1, the country name in layout 6, the
     * volume digits in layout 8.
     */
    private LayoutNode valueLabel;
    /**
     * Text ids for the horizontal choice list of layout 1, holding enabled entries only;
     * slotIds[0] == -1 means the screen has no such list.
     */
    private int[] slotIds = new int[7];
    /**
     * Number of items the cursor wraps over and the animation loops over, read from the script by
     * each layout that has items.
     */
    public int slotCount;
    /**
     * When set, the next layout 4, 5 or 10 places its rows straight at their targets instead of
     * sliding them in; that layout clears it after use.
     */
    private boolean instantPlacement;
    /**
     * Per row, [0] is the icon label and [1] the background label filled in by buildMenuItem, kept
     * for later image and frame changes.
     */
    public LayoutNode[][] slotWidgets = new LayoutNode[7][2];
    /**
     * Blink phase 0..9 of the highlighted icon, advanced by updateHighlight each time timer 6
     * expires.
     */
    public int blinkFrame;
    /**
     * Row x positions in fixed point (pixel value shifted left by 10); slotPos[0] == -1 after
     * releaseResources.
     */
    private int[] slotPos = new int[7];
    /**
     * Target x in whole pixels per row; slotTarget[0] == -1 tells refreshSelection and
     * animateSlots that no animated rows exist.
     */
    private int[] slotTarget = new int[7];
    /**
     * Per-row speed in fixed point; animateSlots adds to it every frame and zeroes it on arrival,
     * and each new slide restarts it at 600000.
     */
    private int[] slotSpeed = new int[7];
    /**
     * First of the eight country columns shown by the four-column grid, 0..7 with wrap-around in
     * state 26.
     */
    private int windowStart;
    /**
     * Grid row 0..3 of the country cursor.
     */
    private int cursorRow;
    /**
     * Cursor place 0..3 within the visible columns; the real column is (windowStart +
     * cursorColumn) % 8.
     */
    private int cursorColumn;
    /**
     * Latched true by animateSlots once every row has reached its target; the menu handlers that
     * slide rows ignore select and cancel until then, and slideOut clears it.
     */
    public boolean placementFinished;
    /**
     * True while rows slide off after select or cancel; the handler then waits for
     * placementFinished and routes by exitAccepted.
     */
    public boolean exiting;
    /**
     * Whether the pending exit goes to the accept target (true) or to the cancel target.
     */
    private boolean exitAccepted;
    /**
     * Text field of layout 2 editing the string at -2080047093; state 25 feeds it keys and drops
     * it on leaving.
     */
    private LayoutNode nameInput;
    /**
     * Scroll state of layout 3: the pane, the measured text height, the visible height and the
     * step per scroll, which is one font-5 line.
     */
    private LayoutNode scrollPane;
    private int contentHeight;
    private int viewHeight;
    private int lineHeight;
    /**
     * Scroll hint arrows; layout 8 reuses them as fixed labels around the volume bar.
     */
    private LayoutNode upArrow;
    private LayoutNode downArrow;
    /**
     * Volume on entering the volume screen, put back if that screen is cancelled.
     */
    public int previousVolume;
    /**
     * Stretch node of layout 8 whose position and height drawVolumeBar uses for the bar.
     */
    private LayoutNode volumeBarArea;
    /**
     * Colour that paint fills the screen with each frame, except in states 27 and 28.
     */
    private int bgColor;
    /**
     * Background colours indexed by selected on the stage screens, so selected has to stay in 0..3
     * there.
     */
    private int[] colorTable = {34871, 30312, 354972, 16754176};
    /**
     * Stage picture whose frame follows the selection; state 19 uses selected as the frame, the
     * stage screens selected + 1.
     */
    private LayoutNode stageBadge;
    /**
     * Label whose image id is derived from the selected stage; layouts 0 and 3 create it with a
     * fixed image outside states 27 and 28.
     */
    private LayoutNode headerLabel;
    /**
     * Panel showing the record string at -2080047093; it is hidden together with secondaryPanel
     * when stage 3 is selected.
     */
    private LayoutNode primaryPanel;
    /**
     * Panel showing the record string at -2080047091.
     */
    private LayoutNode secondaryPanel;
    /**
     * Sub-step of state 27, one step per frame.
     */
    private int loadStep;

    /**
     * Set when the settings store could not be opened or created; loading then goes to state 22
     * instead of the main menu.
     */
    public static boolean saveFailed;

    /**
     * Settings store handle shared by the loading code and the volume screen; left null if
     * creating it failed.
     */
    private static PersistentStore saveFile;

    private StageContext() {
    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static StageContext getInstance() {
        if (instance == null) {
            instance = new StageContext();
        }
        return instance;
    }

    /**
     * Maps platform key codes to the bit values readKeys tests. For example, 512 becomes 0x10000
     * (a select bit) and 4096 becomes 0x2 (verticalAxis +1), while other codes pass through. In
     * state 25 every code is returned unchanged.
     */
    public final int translateKey(int n) {
        if (this.currentState != 25) {
            switch (n) {
                case 64:
                    n = 1;
                    break;
                case 256:
                    n = 4;
                    break;
                case 512:
                    n = 65536;
                    break;
                case 1024:
                    n = 8;
                    break;
                case 4096:
                    n = 2;
                    break;
                default:
                    break;
            }
        }
        return n;
    }

    public final void handleKey(int n, boolean b) {
    }

    /**
     * Samples the renderer's key state once per frame; update calls it after applying a state
     * change, so handlers see this frame's input.
     */
    public final void readKeys() {
        this.keys = BitmapFontRenderer.getNewlyPressedKeys();
        this.selectPressed = ((this.keys & 0x200000) != 0 || (this.keys & 0x10000) != 0);
        this.cancelPressed = ((this.keys & 0x400000) != 0 || (this.keys & 0x800000) != 0);
        this.verticalAxis = 0;
        // Bit 0x2 is tested first, so if both bits are newly pressed the cursor moves by +1.
        if ((this.keys & 0x2) != 0x0) {
            this.verticalAxis = 1;
        }
        else if ((this.keys & 0x1) != 0x0) {
            this.verticalAxis = -1;
        }
        this.horizontalAxis = 0;
        if ((this.keys & 0x4) != 0x0) {
            this.horizontalAxis = -1;
        }
        else if ((this.keys & 0x8) != 0x0) {
            this.horizontalAxis = 1;
        }
        this.softAxis = 0;
        // Uses held rather than newly pressed keys so scrolling can repeat; bit 0x2 wins over 0x1.
        if ((BitmapFontRenderer.getPressedKeys() & 0x2) != 0x0) {
            this.softAxis = 1;
            return;
        }
        if ((BitmapFontRenderer.getPressedKeys() & 0x1) != 0x0) {
            this.softAxis = -1;
        }
    }

    /**
     * This suspends the page manager. `resume` resumes it and also clears the renderer's state.
     */
    public final void pause() {
        PageManager.setSuspended(true);
    }

    public final void resume() {
        PageManager.setSuspended(false);
        BitmapFontRenderer.resetKeys();
    }

    /**
     * Per-frame driver: a pending state change is applied first, then input is sampled and the
     * current state's handler runs, and PageManager.update closes the frame. State 27 calls
     * PageManager.update itself and returns early, so it still runs once per frame.
     */
    public final void update() {
        if (this.state != this.currentState) {
            // Going back restores the selection pushed when this branch was entered; going forward
            // pushes it and starts at item 0. For example, leaving state 8 with item 3 for state
            // 13 pushes 3, and returning from 13 to 8 pops it. Only the state numbers decide the
            // direction.
            if (this.state < this.currentState) {
                this.selected = this.stackPop();
            }
            else {
                this.selectionStack[this.stackTop++] = this.selected;
                this.selected = 0;
            }
            // Per-screen flags start clean, so an exit or half-finished slide from the old screen
            // does not carry into the new one.
            this.disabledCount = 0;
            this.exiting = false;
            this.blinkFrame = 0;
            this.placementFinished = false;
            this.firstFrame = true;
            this.currentState = this.state;
        }
        else {
            this.firstFrame = false;
        }
        // Read after the transition so the handler's first frame already sees current input.
        this.readKeys();
        switch (this.currentState) {
            // Boot: load the data block once, then wait frame by frame until both images are ready
            // before creating fonts and moving to state 6.
            case 1: {
                if (this.firstFrame) {
                    BitmapFontRenderer.loadBlock(1, "/data.bin");
                    String splash = BitmapFontRenderer.getProperty("Allow-Samsung-Splash", "false");
                    splash.compareTo("true");
                }
                if (BitmapFontRenderer.ensureImage(-2080178176) && BitmapFontRenderer.ensureImage(-2080178162)) {
                    // Progress denominator: the entry count of one data table plus 17 (-1 + 13 + 4
                    // + 1).
                    this.loadTotal = BitmapFontRenderer.countEntries(-2080178157) - 1 + 13 + 4 + 1;
                    BitmapFontRenderer.createFont(-2146697162, -2080374784, 4);
                    BitmapFontRenderer.createFont(-2146697161, -2080309248, 5);
                    BitmapFontRenderer.createFont(-2146697160, -2080243712, 6);
                    BitmapFontRenderer.setFont(5);
                    this.splashTimerStarted = false;
                    this.selected = 0;
                    this.bgColor = 657930;
                    // Page layers are created once and kept if boot runs again.
                    if (PageManager.rootLayer == null) {
                        PageManager.createLayers();
                    }
                    this.state = 6;
                }
                break;
            }
            // Splash screens: each shows its image until the next image is ready and select or the
            // 3000 ms timer ends it, moving 2 to 3 to 4 to 5.
            case 2: {
                this.tickTransition(-2146697159, -2080178165, 3);
                break;
            }
            case 3: {
                this.tickTransition(-2146697157, -2080178168, 4);
                break;
            }
            case 4: {
                this.tickTransition(-2146697158, -2080178159, 5);
                break;
            }
            // Loading screen: -1 means no image and no preset next state, because tickTransition
            // picks the exit itself.
            case 5: {
                this.tickTransition(-1, -1, -1);
                break;
            }
            // Sets the text offset and loads the string block. It then writes the version string
            // into the string data six bytes before the address of text id
            // applyOffset(-2013265813) + 1, and goes on to state 7.
            case 6: {
                PageManager.textOffset = -2013265920;
                BitmapFontRenderer.loadBlock(2, "/strings_pt.bin");
                int address = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265813) + 1) - 6;
                BitmapFontRenderer.writeBytes(address, PageManager.version.getBytes(), PageManager.version.length(), false);
                this.state = 7;
                break;
            }
            // Two-way horizontal choice before the splash screens; picking item 1 sets
            // PageManager.enabled, which the loading step uses to apply the saved volume rather
            // than 0.
            case 7: {
                if (this.firstFrame) {
                    this.enterState(-2079981548);
                }
                this.moveCursor(this.horizontalAxis);
                if (this.selectPressed) {
                    PageManager.enabled = this.selected == 1;
                    this.state = 2;
                }
                break;
            }
            // Main menu. The selection stack is cleared because this is the root, and item 2 is
            // disabled when none of the four stages, checked with the flag set, has an attempts
            // value other than -1.
            case 8: {
                if (this.firstFrame) {
                    this.stackTop = 0;
                    boolean hasProgress = false;
                    for (int i = 0; i < 4; ++i) {
                        MinigameScene.configureStage(i, true);
                        if (MinigameScene.getAttempts() != -1) {
                            hasProgress = true;
                            break;
                        }
                    }
                    if (!hasProgress) {
                        this.disableItem(2);
                    }
                    this.enterState(-2079981540);
                    this.bgColor = 657930;
                    PageManager.playTrack(0, false);
                }
                // While sliding out nothing else runs; once every row has arrived, route to the
                // follow-up state for the chosen outcome.
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                // After a move, swap the row images: the selected row gets its highlight images,
                // enabled rows the plain ones, and disabled rows keep what layout 4 gave them. The
                // icon frame is read before and set again after the image change so the blink
                // phase carries over.
                if (this.verticalAxis != 0) {
                    int current = this.selected;
                    for (int i = 0; i < this.slotCount; ++i) {
                        int frame = this.slotWidgets[i][0].getSprite().getCurrentFrame();
                        if (i == current) {
                            this.slotWidgets[i][0].setImageId(-2146697151);
                            this.slotWidgets[i][0].getSprite().setCurrentFrame(frame);
                            this.slotWidgets[i][1].setImageId(-2146697154);
                        }
                        else if (!this.isDisabled(i)) {
                            this.slotWidgets[i][0].setImageId(-2146697152);
                            this.slotWidgets[i][0].getSprite().setCurrentFrame(frame);
                            this.slotWidgets[i][1].setImageId(-2146697155);
                        }
                    }
                }
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    // Cancel here skips slideOut: placementFinished stays true, so the next
                    // frame's exit branch goes straight to the cancel target.
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.placementFinished = true;
                    }
                }
                break;
            }
            // Stage screen. On entry, stages whose flagged check reports -1 attempts are disabled;
            // the loop checks indices in order, so the selection moves forward past a run of
            // disabled stages. The two record strings are then filled for the flag cleared and
            // set.
            case 9: {
                if (this.firstFrame) {
                    for (int i = 0; i < 4; ++i) {
                        MinigameScene.configureStage(i, true);
                        if (MinigameScene.getAttempts() == -1) {
                            this.disableItem(i);
                            if (this.selected == i) {
                                this.selected++;
                            }
                        }
                    }
                    MinigameScene.configureStage(this.selected, false);
                    BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047093));
                    MinigameScene.writeRecordText(-2080047093);
                    MinigameScene.configureStage(this.selected, true);
                    BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047091));
                    MinigameScene.writeRecordText(-2080047091);
                    this.enterState(-2079981518);
                    PageManager.playTrack(1, false);
                }
                // Refreshed every frame so the two record strings follow the current selection.
                MinigameScene.configureStage(this.selected, false);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047093));
                MinigameScene.writeRecordText(-2080047093);
                MinigameScene.configureStage(this.selected, true);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047091));
                MinigameScene.writeRecordText(-2080047091);
                // Stage index 3 shows no record panels; the other stages show both.
                if (this.selected == 3) {
                    this.primaryPanel.setVisible(false);
                    this.secondaryPanel.setVisible(false);
                }
                else {
                    this.primaryPanel.setVisible(true);
                    this.secondaryPanel.setVisible(true);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        // Leaves the stage configured with the flag set for the screen that
                        // follows.
                        if (this.exitAccepted) {
                            MinigameScene.configureStage(this.selected, true);
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                // Colour, badge frame, header image and icon frame group all follow the selected
                // stage, the frames offset by one from the stage index.
                this.bgColor = this.colorTable[this.selected];
                this.stageBadge.getSprite().setCurrentFrame(this.selected + 1);
                this.headerLabel.setImageId(this.selected - 2146697143);
                this.updateHighlight(this.selected + 1, this.selected);
                for (int n = 0; n < this.slotCount; ++n) {
                    this.slotWidgets[n][1].getSprite().setCurrentFrame(this.selected + 1);
                }
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Like state 9 but without disabling stages, with its own script and track, and on
            // accept the stage is left configured with the flag cleared.
            case 10: {
                MinigameScene.configureStage(this.selected, false);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047093));
                MinigameScene.writeRecordText(-2080047093);
                MinigameScene.configureStage(this.selected, true);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047091));
                MinigameScene.writeRecordText(-2080047091);
                if (this.firstFrame) {
                    this.enterState(-2079981505);
                    PageManager.playTrack(2, false);
                }
                // Relayout each frame because the record strings in the panels change with the
                // selection.
                this.rootWidget.validate();
                if (this.selected == 3) {
                    this.primaryPanel.setVisible(false);
                    this.secondaryPanel.setVisible(false);
                }
                else {
                    this.primaryPanel.setVisible(true);
                    this.secondaryPanel.setVisible(true);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            MinigameScene.configureStage(this.selected, false);
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.bgColor = this.colorTable[this.selected];
                this.stageBadge.getSprite().setCurrentFrame(this.selected + 1);
                this.headerLabel.setImageId(this.selected - 2146697143);
                this.updateHighlight(this.selected + 1, this.selected);
                for (int n = 0; n < this.slotCount; ++n) {
                    this.slotWidgets[n][1].getSprite().setCurrentFrame(this.selected + 1);
                }
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Like state 10, except that accept is routed by the flagged attempts value: -1 slides
            // out to the accept target, and anything else goes to confirmation state 12.
            case 11: {
                MinigameScene.configureStage(this.selected, false);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047093));
                MinigameScene.writeRecordText(-2080047093);
                MinigameScene.configureStage(this.selected, true);
                BitmapFontRenderer.clearString(BitmapFontRenderer.resolveAddress(-2080047091));
                MinigameScene.writeRecordText(-2080047091);
                if (this.firstFrame) {
                    this.enterState(-2079981492);
                    PageManager.playTrack(1, false);
                }
                this.rootWidget.validate();
                if (this.selected == 3) {
                    this.primaryPanel.setVisible(false);
                    this.secondaryPanel.setVisible(false);
                }
                else {
                    this.primaryPanel.setVisible(true);
                    this.secondaryPanel.setVisible(true);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            MinigameScene.configureStage(this.selected, true);
                            if (MinigameScene.getAttempts() == -1) {
                                this.state = this.nextStateOnAccept();
                                break;
                            }
                            this.state = 12;
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.bgColor = this.colorTable[this.selected];
                this.stageBadge.getSprite().setCurrentFrame(this.selected + 1);
                this.headerLabel.setImageId(this.selected - 2146697143);
                this.updateHighlight(this.selected + 1, this.selected);
                for (int n = 0; n < this.slotCount; ++n) {
                    this.slotWidgets[n][1].getSprite().setCurrentFrame(this.selected + 1);
                }
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        // With recorded attempts the rows do not slide out; exiting while
                        // placementFinished is still true sends the next frame straight to state
                        // 12.
                        MinigameScene.configureStage(this.selected, true);
                        if (MinigameScene.getAttempts() == -1) {
                            this.slideOut();
                            break;
                        }
                        this.placementFinished = true;
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Confirmation dialog that asks for instant placement on return. Item 1 sets attempts
            // to -1 and saves; the selection pushed on entry is popped at once, so when the target
            // is lower-numbered the restore on the next transition takes the entry below it.
            case 12: {
                if (this.firstFrame) {
                    this.enterState(-2079981479);
                    this.instantPlacement = true;
                }
                this.moveCursor(this.horizontalAxis);
                if (this.selectPressed) {
                    if (this.selected == 1) {
                        MinigameScene.setAttempts(-1);
                        this.state = this.nextStateOnAccept();
                        this.selected = this.stackPop();
                        MinigameScene.saveStageData();
                        break;
                    }
                    this.state = this.nextStateOnAccept();
                    break;
                }
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Plain vertical menu using icon frame group 0.
            case 13: {
                if (this.firstFrame) {
                    this.enterState(-2079981443);
                    PageManager.playTrack(3, false);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.updateHighlight(0, this.selected);
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            case 14: {
                this.updateVolumeScreen();
                break;
            }
            // Menu like state 13; accepting item 1 runs copySaveSlot and saveStageData for each of
            // the four stages with the flag set.
            case 15: {
                if (this.firstFrame) {
                    this.enterState(-2079981418);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.updateHighlight(0, this.selected);
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        if (this.selected == 1) {
                            for (int n2 = 0; n2 < 4; ++n2) {
                                MinigameScene.configureStage(n2, true);
                                MinigameScene.copySaveSlot(n2);
                                MinigameScene.saveStageData();
                            }
                        }
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Records screen. Keeping one stack entry leaves only the bottom saved selection for
            // the way back, and the three stage records are written to text slots -2080047092 to
            // -2080047090 before the layout reads them.
            case 17: {
                if (this.firstFrame) {
                    this.stackTop = 1;
                    for (int n3 = 0; n3 < 3; ++n3) {
                        MinigameScene.configureStage(n3, false);
                        MinigameScene.writeRecordText(n3 - 2080047092);
                    }
                    // Reset after the records are written, because enterState uses selected for
                    // the initial row targets.
                    this.selected = 0;
                    this.enterState(-2079981467);
                    PageManager.playTrack(3, false);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.updateHighlight(0, this.selected);
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Same as state 17, but the records are written with the flag set and the track is not
            // changed.
            case 18: {
                if (this.firstFrame) {
                    this.stackTop = 1;
                    for (int n4 = 0; n4 < 3; ++n4) {
                        MinigameScene.configureStage(n4, true);
                        MinigameScene.writeRecordText(n4 - 2080047092);
                    }
                    this.selected = 0;
                    this.enterState(-2079981455);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        this.state = this.nextStateOnCancel();
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.updateHighlight(0, this.selected);
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        // Item 1 exits without sliding, so the accept target is taken on the next
                        // frame with the rows still in place.
                        if (this.selected != 1) {
                            this.slideOut();
                        }
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Stage chooser where item 0 stands for no stage: frames and header use selected
            // directly, and stageIndex becomes selected - 1, which is -1 for item 0.
            case 19: {
                if (this.firstFrame) {
                    this.enterState(-2079981405);
                    PageManager.playTrack(3, false);
                }
                this.moveCursor(this.verticalAxis);
                this.stageBadge.getSprite().setCurrentFrame(this.selected);
                if (this.selected == 0) {
                    this.headerLabel.setImageId(-2146697144);
                }
                else {
                    this.headerLabel.setImageId(this.selected - 1 - 2146697143);
                }
                this.updateHighlight(this.selected, this.selected);
                for (int n6 = 0; n6 < this.slotCount; ++n6) {
                    this.slotWidgets[n6][1].getSprite().setCurrentFrame(this.selected);
                }
                if (this.selectPressed) {
                    // Writes the chosen title and body ids into the sixth and seventh ints (bytes
                    // 20 and 24) of the script that state 23 enters, so that screen shows text for
                    // this choice. For selected 2 the ids are the two offset bases plus 1.
                    int script = BitmapFontRenderer.resolveAddress(-2079981389);
                    int titleId = PageManager.applyOffset(-2013265899);
                    int textId = PageManager.applyOffset(-2013265812);
                    if (this.selected > 0) {
                        titleId = PageManager.applyOffset(-2013265903) + this.selected - 1;
                        textId = PageManager.applyOffset(-2013265810) + this.selected - 1;
                    }
                    BitmapFontRenderer.setInt(script + 20, titleId);
                    BitmapFontRenderer.setInt(script + 24, textId);
                    MinigameScene.stageIndex = this.selected - 1;
                    this.state = this.nextStateOnAccept();
                    break;
                }
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Scrolling text screen; only cancel leaves it.
            case 20: {
                if (this.firstFrame) {
                    this.enterState(-2079981377);
                    PageManager.playTrack(3, false);
                }
                this.scroll(this.softAxis);
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Horizontal choice that asks for instant placement on return; PageManager.stopActive
            // is called on entry.
            case 21: {
                if (this.firstFrame) {
                    this.enterState(-2079981365);
                    this.instantPlacement = true;
                    PageManager.stopActive();
                }
                this.moveCursor(this.horizontalAxis);
                if (this.selectPressed) {
                    this.state = this.nextStateOnAccept();
                    break;
                }
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Calls PageManager.stopActive and BitmapFontRenderer.reset on every frame spent in
            // this state.
            case 22: {
                PageManager.stopActive();
                BitmapFontRenderer.reset();
                break;
            }
            // Text screen whose script state 19 patches; the header follows stageIndex, with -1
            // giving the plain header.
            case 23: {
                if (this.firstFrame) {
                    this.enterState(-2079981389);
                }
                if (this.headerLabel != null) {
                    if (MinigameScene.stageIndex == -1) {
                        this.headerLabel.setImageId(-2146697144);
                    }
                    else {
                        this.headerLabel.setImageId(MinigameScene.stageIndex - 2146697143);
                    }
                }
                this.scroll(this.softAxis);
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Menu whose cancel target comes from the mode rather than the script table: 11 in
            // trial mode, 10 otherwise. The icon group follows stageIndex + 1.
            case 24: {
                if (this.firstFrame) {
                    this.enterState(-2079981353);
                }
                if (this.exiting) {
                    this.animateSlots();
                    if (this.placementFinished) {
                        if (this.exitAccepted) {
                            this.state = this.nextStateOnAccept();
                            break;
                        }
                        if (MinigameScene.isTrialMode()) {
                            this.state = 11;
                            break;
                        }
                        this.state = 10;
                    }
                    break;
                }
                this.moveCursor(this.verticalAxis);
                this.updateHighlight(MinigameScene.stageIndex + 1, this.selected);
                for (int n = 0; n < this.slotCount; ++n) {
                    this.slotWidgets[n][1].getSprite().setCurrentFrame(MinigameScene.stageIndex + 1);
                }
                if (this.placementFinished) {
                    if (this.selectPressed) {
                        this.exiting = true;
                        this.exitAccepted = true;
                        this.slideOut();
                        break;
                    }
                    if (this.cancelPressed) {
                        this.exiting = true;
                        this.exitAccepted = false;
                        this.slideOut();
                    }
                }
                break;
            }
            // Name entry. The field starts with ten bytes copied from the save base into the
            // string at -2080047093; select stores and saves that string, and both exits drop the
            // field.
            case 25: {
                if (this.firstFrame) {
                    BitmapFontRenderer.copyBytes(BitmapFontRenderer.resolveAddress(MinigameScene.getSaveBase()), BitmapFontRenderer.resolveAddress(-2080047093), 10, true);
                    this.enterState(-2079981340);
                }
                this.nameInput.updateInput(this.keys);
                if (this.selectPressed) {
                    MinigameScene.storeName(BitmapFontRenderer.resolveAddress(-2080047093));
                    MinigameScene.saveStageData();
                    this.nameInput = null;
                    this.state = this.nextStateOnAccept();
                    break;
                }
                if (this.cancelPressed) {
                    this.nameInput = null;
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Country grid of 4 rows by 8 columns with 4 columns visible. A vertical move wraps
            // the row and takes precedence over a horizontal move in the same frame.
            case 26: {
                if (this.firstFrame) {
                    this.selected = MinigameScene.getCountry();
                    this.enterState(-2079981332);
                }
                boolean b3 = false;
                if (this.verticalAxis != 0) {
                    this.cursorRow = (this.cursorRow + this.verticalAxis + 4) % 4;
                }
                else if (this.horizontalAxis < 0) {
                    // `cursorColumn` is the cursor's place among the four visible columns.
                    // Stepping past either edge scrolls the window instead. `windowStart` marks the
                    // window start and wraps through 0..7.
                    --this.cursorColumn;
                    if (this.cursorColumn < 0) {
                        --this.windowStart;
                        this.cursorColumn = 0;
                        b3 = true;
                        if (this.windowStart < 0) {
                            this.windowStart = 7;
                        }
                    }
                }
                else if (this.horizontalAxis > 0) {
                    ++this.cursorColumn;
                    if (this.cursorColumn >= 4) {
                        ++this.windowStart;
                        this.cursorColumn = 3;
                        b3 = true;
                        if (this.windowStart >= 8) {
                            this.windowStart = 0;
                        }
                    }
                }
                // The visible 4x4 window scrolled, so every tile shows a new column
                if (b3) {
                    for (int n10 = 0; n10 < 4; ++n10) {
                        for (int n11 = 0; n11 < 4; ++n11) {
                            LayoutNode tile = this.slots[(n10 << 2) + n11];
                            int column = (this.windowStart + n11) % 8;
                            tile.getSprite().setCurrentFrame((n10 << 3) + column);
                        }
                    }
                }
                // Country number is row * 8 + column; for example, row 2 with windowStart 6 and
                // cursorColumn 3 gives column (6 + 3) % 8 = 1 and country 17.
                int column = (this.windowStart + this.cursorColumn) % 8;
                this.valueLabel.setText(PageManager.applyOffset(-2013265890) + (this.cursorRow << 3) + column);
                this.rootWidget.validate();
                // Select stores the same number shown in the label; cancel leaves the stored
                // country unchanged.
                if (this.selectPressed) {
                    int chosenColumn = (this.windowStart + this.cursorColumn) % 8;
                    MinigameScene.setCountry((this.cursorRow << 3) + chosenColumn);
                    this.state = this.nextStateOnAccept();
                    break;
                }
                if (this.cancelPressed) {
                    this.state = this.nextStateOnCancel();
                }
                break;
            }
            // Builds the game scene across frames: hide layers, release menu nodes, then create
            // the scene and move to 28. Each step calls PageManager.update and returns, so the
            // shared update at the end of the method does not run a second time.
            case 27: {
                if (this.firstFrame) {
                    PageManager.stopActive();
                    this.loadStep = 0;
                }
                switch (this.loadStep) {
                    case 0:
                        PageManager.setLayerVisibility(-1, -1);
                        this.loadStep++;
                        PageManager.update();
                        return;
                    case 1:
                        this.releaseResources();
                        this.loadStep++;
                        PageManager.update();
                        return;
                    case 2:
                        BitmapFontRenderer.setScene(MinigameScene.createStageScene());
                        this.state = 28;
                        PageManager.update();
                        return;
                    default:
                        PageManager.update();
                        return;
                }
            }
            // Back from the scene: release it and the menu nodes, clear the selection history and
            // return to the main menu.
            case 28: {
                MinigameScene.releaseScene();
                this.releaseResources();
                this.stackTop = 0;
                this.state = 8;
                break;
            }
            default:
                break;
        }
        PageManager.update();
    }

    /**
     * Runs one splash or loading frame. n is the image shown and later disposed, n2 the image that
     * must be ready before leaving, and n3 the next state; -1 for n skips the image. The first
     * frame builds the screen and starts a 3000 ms timer.
     */
    private void tickTransition(int n, int n2, int n3) {
        if (this.firstFrame) {
            this.createRoot();
            if (n != -1) {
                LayoutNode.createLabel(LayoutNode.createOverlay(this.rootWidget, 0), n);
            }
            this.bgColor = 16448250;
            PageManager.setTimer(0, 3000L);
        }
        // Loading: each frame retries track and stage loading until both succeed, and every frame
        // that ends incomplete adds one to loadedCount for the progress bar.
        if (this.currentState == 5) {
            boolean loaded;
            if (PageManager.addTrack() && MinigameScene.loadStageData()) {
                // The settings store is opened once. A missing store is created, a store whose
                // record 0 is not 7 is deleted and recreated, and otherwise the saved volume is
                // applied.
                if (saveFile == null) {
                    if (!(saveFile = PersistentStore.open("menu.sav", false)).isOpen()) {
                        createSaveFile();
                    }
                    else if (saveFile.readInt(0) != 7) {
                        saveFile.close();
                        PersistentStore.delete("menu.sav");
                        createSaveFile();
                    }
                    else {
                        int volume = saveFile.readInt(1);
                        if (PageManager.enabled) {
                            // A saved volume of 0 is raised to 5 when enabled; when not enabled
                            // the volume is set to 0 whatever was saved.
                            if (volume == 0) {
                                volume = 5;
                            }
                            PageManager.setVolume(volume);
                        }
                        else {
                            PageManager.setVolume(0);
                        }
                        saveFile.readInt(2);
                        saveFile.close();
                    }
                    // createSaveFile leaves saveFile null on failure, which later routes loading
                    // to state 22.
                    if (saveFile == null) {
                        saveFailed = true;
                    }
                }
                if (BitmapFontRenderer.ensureImage(-2080178157)) {
                    loaded = true;
                }
                else {
                    this.loadedCount++;
                    loaded = false;
                }
            }
            else {
                this.loadedCount++;
                loaded = false;
            }
            if (loaded) {
                // Once loaded, hold for 1000 ms (select cuts it short) before leaving for the main
                // menu or, if the store failed, for state 22.
                if (!this.splashTimerStarted) {
                    this.splashTimerStarted = true;
                    PageManager.setTimer(0, 1000L);
                }
                else if (PageManager.isTimerExpired(0) || this.selectPressed) {
                    if (n != -1) {
                        BitmapFontRenderer.disposeImage(n);
                    }
                    if (saveFailed) {
                        this.state = 22;
                    }
                    else {
                        this.releaseResources();
                        this.state = 8;
                    }
                }
            }
        }
        else if (BitmapFontRenderer.ensureImage(n2) && (this.selectPressed || PageManager.isTimerExpired(0))) {
            BitmapFontRenderer.disposeImage(n);
            this.state = n3;
        }
        PageManager.setLayerVisibility(-1, -1);
    }

    /**
     * Volume screen with values 0..10. Each step subtracts verticalAxis, so +1 lowers the volume.
     * Reaching 0 clears PageManager.enabled and calls stopActive, and any higher value sets
     * enabled again.
     */
    public final void updateVolumeScreen() {
        if (this.firstFrame) {
            this.previousVolume = PageManager.getVolume();
            this.enterState(-2079981429);
        }
        if (this.exiting) {
            this.animateSlots();
            if (this.placementFinished) {
                if (this.exitAccepted) {
                    int volume = PageManager.getVolume();
                    // Relies on saveFile from the loading step; if the store cannot be reopened
                    // the new volume stays in effect but is not written.
                    saveFile.openExisting("menu.sav");
                    if (saveFile.isOpen()) {
                        saveFile.writeInt(1, volume);
                        saveFile.close();
                    }
                    this.state = this.nextStateOnAccept();
                    return;
                }
                // Cancel restores the entry volume, and an entry volume of 0 also clears enabled,
                // as the step logic does.
                PageManager.setVolume(this.previousVolume);
                if (this.previousVolume == 0) {
                    PageManager.enabled = false;
                    PageManager.stopActive();
                }
                this.state = this.nextStateOnCancel();
                return;
            }
        }
        else {
            // Examples: volume 1 with verticalAxis +1 gives 0 and disables; volume 10 with -1
            // gives 11, clamped to 10.
            int n = PageManager.getVolume() - this.verticalAxis;
            if (n <= 0) {
                n = 0;
                PageManager.enabled = false;
                PageManager.stopActive();
            }
            else {
                if (n > 10) {
                    n = 10;
                }
                PageManager.enabled = true;
            }
            PageManager.setVolume(n);
            // Only a real step plays track 3 and rewrites the two-digit string the label shows.
            if (this.verticalAxis != 0) {
                PageManager.playTrack(3, false);
                int address = BitmapFontRenderer.resolveAddress(-2080047088);
                BitmapFontRenderer.clearString(address);
                BitmapFontRenderer.writeDecimal(address, n, 2, true);
                this.rootWidget.markDirty();
            }
            // A zero step keeps the selection but still retargets the rows and advances their
            // slide-in.
            this.moveCursor(0);
            this.updateHighlight(0, this.selected);
            if (this.placementFinished) {
                if (this.selectPressed) {
                    this.exiting = true;
                    this.exitAccepted = true;
                    this.slideOut();
                    return;
                }
                if (this.cancelPressed) {
                    this.exiting = true;
                    this.exitAccepted = false;
                    this.slideOut();
                }
            }
        }
    }

    /**
     * Returns 0 when the stack is empty, which is also the default selection.
     */
    private int stackPop() {
        int value = 0;
        if (this.stackTop > 0) {
            value = this.selectionStack[--this.stackTop];
        }
        return value;
    }

    // The script lists the follow-up state per item, or a single shared one
    private int nextStateOnAccept() {
        if (this.sharedTarget) {
            return BitmapFontRenderer.getInt(this.scriptBase);
        }
        // Per-item case: item 2 reads the int at scriptBase + 8.
        return BitmapFontRenderer.getInt(this.scriptBase + (this.selected << 2));
    }

    /**
     * With a shared table the cancel target is the second int. Otherwise it follows the per-item
     * accept entries at index slotCount, or sits at index 0 when the screen has neither rows nor a
     * choice list; with 3 items it is read from scriptBase + 12.
     */
    private int nextStateOnCancel() {
        if (this.sharedTarget) {
            return BitmapFontRenderer.getInt(this.scriptBase + 4);
        }
        int itemCount = (this.slots[0] == null && this.slotIds[0] == -1) ? 0 : this.slotCount;
        return BitmapFontRenderer.getInt(this.scriptBase + (itemCount << 2));
    }

    /**
     * Appends without checking for duplicates; room for eight per screen, since the count is reset
     * on every state change.
     */
    private void disableItem(int n) {
        this.disabledItems[this.disabledCount++] = n;
    }

    /**
     * Linear scan of the entries added since the last state change.
     */
    private boolean isDisabled(int n) {
        for (int i = 0; i < this.disabledCount; ++i) {
            if (n == this.disabledItems[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves by n with wrap-around, keeps stepping the same way over disabled items, then retargets
     * rows and advances their animation. With 4 items, selected 3 and n = +1 gives 0, or 1 if item
     * 0 is disabled. Requires slotCount > 0 and, when n is 0, an enabled current item.
     */
    public final void moveCursor(int n) {
        int count = this.slotCount;
        do {
            this.selected = (this.selected + n + count) % count;
        } while (this.isDisabled(this.selected));
        this.refreshSelection(this.selected);
        this.animateSlots();
    }

    /**
     * Scrolls the layout-3 text one line per call, at most once per 150 ms on timer 7, and only
     * when the text is taller than the view; softAxis +1 scrolls by -lineHeight. When scrollBy
     * returns true, a single arrow is shown depending on whether the offset is above 0; when it
     * returns false, both are shown.
     */
    public final void scroll(int n) {
        if (n == 0) {
            return;
        }
        if (this.viewHeight < this.contentHeight && PageManager.isTimerExpired(7)) {
            PageManager.setTimer(7, 150L);
            if (this.scrollPane.scrollBy(0, -n * this.lineHeight)) {
                if (this.scrollPane.getScrollOffset() > 0) {
                    this.upArrow.setVisible(true);
                    this.downArrow.setVisible(false);
                    return;
                }
                this.upArrow.setVisible(false);
                this.downArrow.setVisible(true);
                return;
            }
            this.upArrow.setVisible(true);
            this.downArrow.setVisible(true);
        }
    }

    /**
     * Shared menu step that returns 1 after routing to the accept target, -1 after routing to the
     * cancel target, and 0 otherwise. States 27 and 28 use stageIndex + 1 as the icon frame group,
     * and states from 24 up also set the row backgrounds to that frame.
     */
    public final int updateMenu() {
        if (this.exiting) {
            this.animateSlots();
            if (this.placementFinished) {
                if (this.exitAccepted) {
                    this.state = this.nextStateOnAccept();
                    return 1;
                }
                this.state = this.nextStateOnCancel();
                return -1;
            }
        }
        else {
            this.moveCursor(this.verticalAxis);
            if (this.currentState != 28 && this.currentState != 27) {
                this.updateHighlight(0, this.selected);
            }
            else {
                this.updateHighlight(MinigameScene.stageIndex + 1, this.selected);
            }
            if (this.currentState >= 24) {
                for (int i = 0; i < this.slotCount; ++i) {
                    this.slotWidgets[i][1].getSprite().setCurrentFrame(MinigameScene.stageIndex + 1);
                }
            }
            if (this.placementFinished) {
                if (this.selectPressed) {
                    this.exiting = true;
                    this.exitAccepted = true;
                    this.slideOut();
                }
                else if (this.cancelPressed) {
                    this.exiting = true;
                    this.exitAccepted = false;
                    this.slideOut();
                }
            }
        }
        return 0;
    }

    public final void createRoot() {
        this.releaseResources();
        // slideLayer spans two screen widths, so rows starting as far out as 170% of the width
        // (seven rows) stay inside it.
        this.slideLayer = LayoutNode.createBox(0, 0, BitmapFontRenderer.getWidth() << 1, BitmapFontRenderer.getHeight());
        this.rootWidget = LayoutNode.createBox(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
    }

    /**
     * Drops the node references and sets the -1 markers that refreshSelection, animateSlots and
     * nextStateOnCancel test, then requests garbage collection and pauses 50 ms; an interrupted
     * sleep just returns. slideLayer is kept until createRoot replaces it.
     */
    public final void releaseResources() {
        this.rootWidget = null;
        this.titleWidget = null;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = null;
        }
        this.valueLabel = null;
        this.slotIds[0] = -1;
        this.scrollPane = null;
        for (int j = 0; j < this.slotWidgets.length; ++j) {
            for (int k = 0; k < this.slotWidgets[j].length; ++k) {
                this.slotWidgets[j][k] = null;
            }
        }
        this.slotPos[0] = -1;
        this.slotTarget[0] = -1;
        this.slotSpeed[0] = -1;
        this.headerLabel = null;
        this.primaryPanel = null;
        this.secondaryPanel = null;
        this.stageBadge = null;
        System.gc();
        try {
            Thread.sleep(50L);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Builds a screen from the script at address n. The order is layoutType, the layout's own ints
     * in the order its case reads them, two layer-visibility ints, the shared-target flag, and
     * then the follow-up table at scriptBase. A layout reading one int more or less shifts
     * everything after it, so unused entries are still read.
     */
    public final void enterState(int n) {
        this.setStatePointer(n);
        this.layoutType = this.readInt();
        // Layout 9 keeps the previous tree and adds a dialog over it.
        if (this.layoutType != 9) {
            this.createRoot();
        }
        switch (this.layoutType) {
            // Header, up to two fixed icon rows, a title (the stage badge in states 13 and 19),
            // then slotCount rows that slide in from the right.
            case 0: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                if (this.currentState != 28 && this.currentState != 27) {
                    this.headerLabel = LayoutNode.createLabel(padded, -2146697144);
                }
                LayoutNode layoutNode = LayoutNode.createColumn(padded, true);
                int int1 = this.readInt();
                int applyDisplayOffset = PageManager.applyOffset(this.readInt());
                // -1 omits the row, but both ints have already been read, so the script stays
                // aligned.
                if (int1 != -1) {
                    buildMenuItem(layoutNode, 0, -2146697152, int1, -2146697155, 0, applyDisplayOffset, null);
                }
                int int2 = this.readInt();
                int applyDisplayOffset2 = PageManager.applyOffset(this.readInt());
                if (int2 != -1) {
                    buildMenuItem(layoutNode, 0, -2146697147, 0, -2146697146, 0, applyDisplayOffset2, null);
                }
                LayoutNode.createStretch(layoutNode);
                if (this.currentState != 19 && this.currentState != 13) {
                    LayoutNode title = LayoutNode.createText(layoutNode, PageManager.applyOffset(this.readInt()), 16);
                    title.setFont(5);
                }
                else {
                    this.stageBadge = LayoutNode.createLabel(layoutNode, -2146697145);
                    if (this.currentState == 19) {
                        this.stageBadge.getSprite().setCurrentFrame(this.selected);
                    }
                    // The title id is unused in these states and is read only to keep the script
                    // aligned.
                    this.readInt();
                }
                LayoutNode.createStretch(layoutNode);
                this.slotCount = this.readInt();
                for (int i = 0; i < this.slotCount; ++i) {
                    // Start positions are staggered by 10% of the width per row. With 3 rows, row
                    // 0 starts at 130%, row 1 at 120% and row 2 at 110%, all heading for 12%, so
                    // the last row lands first.
                    this.slotPos[i] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - i) * 10) << 10;
                    this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                    this.slotSpeed[i] = 600000;
                    this.slots[i] = buildMenuItem(layoutNode, this.slotPos[i] >> 10, -2146697147, 0, -2146697146, 0, PageManager.applyOffset(this.readInt()), this.slotWidgets[i]);
                }
                LayoutNode.createSized(layoutNode, 1, 16);
                break;
            }
            // Horizontal choice list: a title and one centred value, flanked by arrow labels when
            // there is more than one entry; changing the selection changes that text rather than
            // moving rows.
            case 1: {
                LayoutNode layoutNode3 = LayoutNode.createOverlay(this.rootWidget, 3);
                int titleId;
                // Ids are taken as read in state 6 and through applyOffset otherwise.
                if (this.currentState != 6) {
                    titleId = PageManager.applyOffset(this.readInt());
                }
                else {
                    titleId = this.readInt();
                }
                LayoutNode.createLabel(layoutNode3, -2146697144);
                LayoutNode flagged = LayoutNode.createColumn(layoutNode3, true);
                LayoutNode.createStretch(flagged);
                LayoutNode.createText(flagged, titleId, 272).setFont(5);
                LayoutNode.createStretch(flagged);
                LayoutNode stack = LayoutNode.createRow(flagged, false);
                this.slotCount = this.readInt();
                if (this.slotCount != 0) {
                    int k = 0;
                    for (int j = 0; j < this.slotCount; ++j) {
                        // A disabled entry's id is read and dropped, so slotIds holds the enabled
                        // entries packed from index 0 while slotCount keeps the script count.
                        if (this.isDisabled(j)) {
                            this.readInt();
                        }
                        else {
                            if (this.currentState != 6) {
                                this.slotIds[k] = PageManager.applyOffset(this.readInt());
                            }
                            else {
                                this.slotIds[k] = this.readInt();
                            }
                            ++k;
                        }
                    }
                    LayoutNode.createStretch(stack);
                    if (this.slotCount > 1) {
                        LayoutNode.createLabel(stack, -2146697148).getSprite().setCurrentFrame(2);
                    }
                    // Shows the entry at selected, which indexes the packed list.
                    this.valueLabel = LayoutNode.createText(stack, this.slotIds[this.selected], 16);
                    this.valueLabel.setMargins(2, 4, 1, 1);
                    this.valueLabel.setFont(5);
                    if (this.slotCount > 1) {
                        LayoutNode.createLabel(stack, -2146697148).getSprite().setCurrentFrame(3);
                    }
                    LayoutNode.createStretch(stack);
                }
                LayoutNode.createStretch(flagged);
                break;
            }
            // Name entry screen: stage header, mode line and stage line, a title, the text field
            // and a second line of text.
            case 2: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                this.headerLabel = LayoutNode.createLabel(padded, MinigameScene.stageIndex - 2146697143);
                LayoutNode formXLayout = LayoutNode.createColumn(padded, true);
                if (MinigameScene.isTrialMode()) {
                    buildMenuItem(formXLayout, 0, -2146697152, 1, -2146697155, 0, PageManager.applyOffset(-2013265911), null);
                }
                else {
                    buildMenuItem(formXLayout, 0, -2146697152, 0, -2146697155, 0, PageManager.applyOffset(-2013265912), null);
                }
                // Stage line: icon frame (stageIndex + 1) * 10 and background frame stageIndex +
                // 1, so stage 1 gives icon frame 20 and background frame 2.
                buildMenuItem(formXLayout, 0, -2146697147, (MinigameScene.stageIndex + 1) * 10, -2146697146, MinigameScene.stageIndex + 1, PageManager.applyOffset(-2013265903) + MinigameScene.stageIndex, null);
                LayoutNode.createStretch(formXLayout);
                LayoutNode title = LayoutNode.createText(formXLayout, PageManager.applyOffset(this.readInt()), 16);
                title.setFont(5);
                LayoutNode.createStretch(formXLayout);
                this.nameInput = LayoutNode.createTextField(formXLayout, 5, -2080047093);
                this.nameInput.setCursorColor(16777215);
                LayoutNode.createText(formXLayout, PageManager.applyOffset(-2013265892), 16).setFont(5);
                LayoutNode.createStretch(formXLayout);
                break;
            }
            // Scrolling text: header, optional icon rows, a title (not in states 20, 27 and 28),
            // arrows, and a scroll pane holding the body text; in states 27 and 28 the pane sits
            // inside a frame.
            case 3: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                if (this.currentState != 28 && this.currentState != 27) {
                    this.headerLabel = LayoutNode.createLabel(padded, -2146697144);
                }
                LayoutNode slider = LayoutNode.createColumn(padded, true);
                int int3 = this.readInt();
                int int4 = PageManager.applyOffset(this.readInt());
                if (int3 != -1) {
                    buildMenuItem(slider, 0, -2146697152, int3, -2146697155, 0, int4, null);
                }
                int int5 = this.readInt();
                int int6 = PageManager.applyOffset(this.readInt());
                if (int5 != -1) {
                    buildMenuItem(slider, 0, -2146697147, 0, -2146697146, 0, int6, null);
                }
                if (this.currentState != 28 && this.currentState != 27 && this.currentState != 20) {
                    LayoutNode title = LayoutNode.createText(slider, PageManager.applyOffset(this.readInt()), 16);
                    title.setFont(5);
                    title.setMargins(0, 0, BitmapFontRenderer.getHeightPercent(1), BitmapFontRenderer.getHeightPercent(1));
                }
                else {
                    this.readInt();
                }
                this.upArrow = LayoutNode.createLabel(LayoutNode.createRow(slider, false), -2146697148);
                this.upArrow.getSprite().setCurrentFrame(0);
                this.upArrow.setVisible(false);
                LayoutNode scrollArea = LayoutNode.createStretch(slider);
                scrollArea.setMargins(BitmapFontRenderer.getWidthPercent(1), BitmapFontRenderer.getWidthPercent(1), 0, 0);
                if (this.currentState != 28 && this.currentState != 27) {
                    this.scrollPane = LayoutNode.createScrollPane(scrollArea);
                    this.scrollPane.setExpand(true);
                }
                else {
                    this.scrollPane = LayoutNode.createScrollPane(LayoutNode.createFrame(scrollArea, -2146697139));
                    this.scrollPane.setExpand(true);
                }
                int margin = BitmapFontRenderer.getHeightPercent(5);
                this.scrollPane.setMargins(BitmapFontRenderer.getWidthPercent(5), BitmapFontRenderer.getWidthPercent(5), margin, margin);
                int applyDisplayOffset3 = PageManager.applyOffset(this.readInt());
                // Nonzero centres the text horizontally, using text flag 272 instead of 256.
                boolean centered = this.readInt() != 0;
                LayoutNode layoutNode2;
                if (centered) {
                    layoutNode2 = LayoutNode.createText(this.scrollPane, applyDisplayOffset3, 272);
                    layoutNode2.setAlign(LayoutNode.ALIGN_TOP | LayoutNode.ALIGN_HCENTER);
                }
                else {
                    layoutNode2 = LayoutNode.createText(this.scrollPane, applyDisplayOffset3, 256);
                    layoutNode2.setAlign(LayoutNode.ALIGN_TOP | LayoutNode.ALIGN_LEFT);
                }
                layoutNode2.setFont(5);
                this.downArrow = LayoutNode.createLabel(LayoutNode.createRow(slider, false), -2146697148);
                this.downArrow.getSprite().setCurrentFrame(1);
                this.downArrow.setVisible(true);
                // Layout has to be validated before heights can be measured.
                this.rootWidget.validate();
                this.contentHeight = layoutNode2.outerHeight();
                this.viewHeight = this.scrollPane.outerHeight() - (margin << 1);
                this.lineHeight = BitmapFontRenderer.getFontHeight(5);
                // Shrink the view so it shows a whole number of lines
                if (BitmapFontRenderer.positiveMod(this.scrollPane.outerHeight(), this.lineHeight) != 0) {
                    // Example: pane height 100, margin 5 and lineHeight 12 give inner 90 and 84
                    // for whole lines, so the bottom margin grows by 6 to 11.
                    int inner = this.scrollPane.outerHeight() - (margin << 1);
                    int wholeLines = inner / this.lineHeight * this.lineHeight;
                    this.scrollPane.setMarginBottom(margin + (inner - wholeLines));
                    this.rootWidget.validate();
                }
                // Text that fits needs no arrows.
                if (this.contentHeight <= this.viewHeight) {
                    this.upArrow.setVisible(false);
                    this.downArrow.setVisible(false);
                }
                break;
            }
            // Menu on the sliding layer over a full-screen picture whose image id is the script's
            // second int. Each row reads an icon frame, then a text id. The selected row uses
            // highlight images and rests at 0% of the width while the others rest at 12%, and
            // disabled rows use disabled images with frame 0.
            case 4: {
                LayoutNode layoutNode6 = LayoutNode.createOverlay(this.rootWidget, 0);
                LayoutNode.createLabel(layoutNode6, this.readInt());
                LayoutNode flagged3 = LayoutNode.createColumn(this.slideLayer, true);
                LayoutNode.createStretch(flagged3);
                this.slotCount = this.readInt();
                for (int j = 0; j < this.slotCount; ++j) {
                    if (j == this.selected) {
                        this.slotTarget[j] = BitmapFontRenderer.getWidthPercent(0);
                    }
                    else {
                        this.slotTarget[j] = BitmapFontRenderer.getWidthPercent(12);
                    }
                    // instantPlacement puts rows at their resting x at once; otherwise they start
                    // off to the right with fresh speed.
                    if (this.instantPlacement) {
                        this.slotPos[j] = this.slotTarget[j] << 10;
                    }
                    else {
                        this.slotPos[j] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - j) * 10) << 10;
                        this.slotSpeed[j] = 600000;
                    }
                    int int6 = -2146697152;
                    int n6 = this.readInt();
                    int n5 = -2146697155;
                    if (j == this.selected) {
                        int6 = -2146697151;
                        n5 = -2146697154;
                    }
                    else if (this.isDisabled(j)) {
                        int6 = -2146697150;
                        n6 = 0;
                        n5 = -2146697153;
                    }
                    this.slots[j] = buildMenuItem(flagged3, this.slotPos[j] >> 10, int6, n6, n5, 0, PageManager.applyOffset(this.readInt()), this.slotWidgets[j]);
                }
                this.instantPlacement = false;
                LayoutNode.createSized(flagged3, 1, 16);
                break;
            }
            // Stage detail on the sliding layer: header and background colour from selected, one
            // line from the script, the stage badge, and two record panels. Then come rows whose
            // icon image, frame and text each come from the script.
            case 5: {
                this.headerLabel = LayoutNode.createLabel(this.rootWidget, this.selected - 2146697143);
                LayoutNode layoutNode9 = LayoutNode.createColumn(this.slideLayer, true);
                LayoutNode flagged4 = LayoutNode.createColumn(layoutNode9, true);
                LayoutNode stack3 = LayoutNode.createColumn(flagged4, false);
                stack3.setAlign(LayoutNode.ALIGN_TOP);
                stack3.setMarginRight(8);
                LayoutNode.createStretch(flagged4);
                LayoutNode.createRow(layoutNode9, false);
                this.bgColor = this.colorTable[this.selected];
                // Java evaluates arguments left to right, so the three readInt calls take icon
                // image, icon frame and text in that order.
                buildMenuItem(stack3, 0, this.readInt(), this.readInt(), -2146697155, 0, PageManager.applyOffset(this.readInt()), null);
                LayoutNode.createStretch(stack3);
                this.stageBadge = LayoutNode.createLabel(stack3, -2146697145);
                this.stageBadge.getSprite().setCurrentFrame(this.selected + 1);
                this.stageBadge.clearMarginTop();
                this.stageBadge.setMarginBottom(-36);
                LayoutNode.createStretch(stack3);
                BitmapFontRenderer.setFont(5);
                this.primaryPanel = LayoutNode.createPanel(stack3, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getLineHeight(), 657930);
                LayoutNode primaryColumn = LayoutNode.createRow(this.primaryPanel, true);
                LayoutNode primaryTitle = LayoutNode.createText(primaryColumn, PageManager.applyOffset(-2013265823), 16);
                primaryTitle.setFont(5);
                primaryTitle.setMarginLeft(2);
                LayoutNode.createStretch(primaryColumn);
                LayoutNode primaryValue = LayoutNode.createText(primaryColumn, -2080047093, 16);
                primaryValue.setFont(5);
                primaryValue.setMarginLeft(2);
                LayoutNode.createStretch(primaryColumn);
                LayoutNode.createStretch(stack3);
                this.secondaryPanel = LayoutNode.createPanel(stack3, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getLineHeight(), 657930);
                LayoutNode secondaryColumn = LayoutNode.createRow(this.secondaryPanel, true);
                LayoutNode secondaryTitle = LayoutNode.createText(secondaryColumn, PageManager.applyOffset(-2013265822), 16);
                secondaryTitle.setFont(5);
                secondaryTitle.setMarginLeft(2);
                LayoutNode.createStretch(secondaryColumn);
                LayoutNode secondaryValue = LayoutNode.createText(secondaryColumn, -2080047091, 16);
                secondaryValue.setFont(5);
                secondaryValue.setMarginLeft(0);
                LayoutNode.createStretch(secondaryColumn);
                LayoutNode.createStretch(stack3);
                this.slotCount = this.readInt();
                for (int i = 0; i < this.slotCount; ++i) {
                    if (i == this.selected) {
                        this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(0);
                    }
                    else {
                        this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                    }
                    if (this.instantPlacement) {
                        this.slotPos[i] = this.slotTarget[i] << 10;
                    }
                    else {
                        this.slotPos[i] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - i) * 10) << 10;
                        this.slotSpeed[i] = 600000;
                    }
                    int n10 = this.readInt();
                    int n8 = this.readInt();
                    int applyDisplayOffset5 = PageManager.applyOffset(this.readInt());
                    // Disabled rows use icon frame 50, the same frame updateHighlight gives them.
                    if (this.isDisabled(i)) {
                        n8 = 50;
                    }
                    this.slots[i] = buildMenuItem(layoutNode9, this.slotPos[i] >> 10, n10, n8, -2146697146, 0, applyDisplayOffset5, this.slotWidgets[i]);
                }
                this.instantPlacement = false;
                LayoutNode.createSized(layoutNode9, 1, 16);
                break;
            }
            // Country picker: stage header, mode and stage lines, a title, and a 4x4 grid of tiles
            // between two arrow labels, with the country name below.
            case 6: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                this.headerLabel = LayoutNode.createLabel(padded, MinigameScene.stageIndex - 2146697143);
                LayoutNode flagged2 = LayoutNode.createColumn(padded, true);
                if (MinigameScene.isTrialMode()) {
                    buildMenuItem(flagged2, 0, -2146697152, 1, -2146697155, 0, PageManager.applyOffset(-2013265911), null);
                }
                else {
                    buildMenuItem(flagged2, 0, -2146697152, 0, -2146697155, 0, PageManager.applyOffset(-2013265912), null);
                }
                buildMenuItem(flagged2, 0, -2146697147, (MinigameScene.stageIndex + 1) * 10, -2146697146, MinigameScene.stageIndex + 1, PageManager.applyOffset(-2013265903) + MinigameScene.stageIndex, null);
                LayoutNode.createStretch(flagged2);
                LayoutNode title = LayoutNode.createText(flagged2, PageManager.applyOffset(this.readInt()), 16);
                title.setFont(5);
                LayoutNode.createStretch(flagged2);
                LayoutNode stack2 = LayoutNode.createRow(flagged2, false);
                LayoutNode.createStretch(stack2);
                LayoutNode.createLabel(stack2, -2146697148).getSprite().setCurrentFrame(2);
                LayoutNode.createStretch(stack2);
                LayoutNode grid = LayoutNode.createColumn(stack2, false);
                // The country is split back into row and column. A column of 4 or more shifts
                // the window so the cursor sits in the last visible slot. For example, country 14
                // gives row 1 and column 6, so the window starts at 3 with the cursor at 3. The
                // window start is at most 4 here, so column + window start stays at or below 7
                // without a modulo.
                this.cursorRow = MinigameScene.getCountry() / 8;
                this.cursorColumn = MinigameScene.getCountry() % 8;
                this.windowStart = 0;
                if (this.cursorColumn >= 4) {
                    this.windowStart = this.cursorColumn + 1 - 4;
                    this.cursorColumn = 3;
                }
                for (int row = 0; row < 4; ++row) {
                    LayoutNode gridRow = LayoutNode.createRow(grid, false);
                    for (int col = 0; col < 4; ++col) {
                        LayoutNode tile = LayoutNode.createLabel(gridRow, -2146697133);
                        // Tile frame is row * 8 + column + windowStart, one frame per country.
                        tile.getSprite().setCurrentFrame((row << 3) + col + this.windowStart);
                        tile.setMargins(3, 3, 3, 3);
                        this.slots[(row << 2) + col] = tile;
                    }
                }
                LayoutNode.createStretch(stack2);
                LayoutNode.createLabel(stack2, -2146697148).getSprite().setCurrentFrame(3);
                LayoutNode.createStretch(stack2);
                LayoutNode.createStretch(flagged2);
                // Text id is the base id plus the country number, one text entry per country.
                this.valueLabel = LayoutNode.createText(LayoutNode.createRow(flagged2, false), PageManager.applyOffset(-2013265890) + (this.cursorRow << 3) + this.windowStart + this.cursorColumn, 0);
                this.valueLabel.setFont(5);
                LayoutNode.createStretch(flagged2);
                LayoutNode.createStretch(flagged2);
                break;
            }
            // Summary: stage header and lines, the chosen country's tile and name, a label
            // followed by the text at the save base, and then rows.
            case 7: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                this.headerLabel = LayoutNode.createLabel(padded, MinigameScene.stageIndex - 2146697143);
                LayoutNode n12 = LayoutNode.createColumn(padded, true);
                if (MinigameScene.isTrialMode()) {
                    buildMenuItem(n12, 0, -2146697152, 1, -2146697155, 0, PageManager.applyOffset(-2013265911), null);
                }
                else {
                    buildMenuItem(n12, 0, -2146697152, 0, -2146697155, 0, PageManager.applyOffset(-2013265912), null);
                }
                buildMenuItem(n12, 0, -2146697147, (MinigameScene.stageIndex + 1) * 10, -2146697146, MinigameScene.stageIndex + 1, PageManager.applyOffset(-2013265903) + MinigameScene.stageIndex, null);
                int country = MinigameScene.getCountry();
                int saveBase = MinigameScene.getSaveBase();
                LayoutNode outer = LayoutNode.createRow(n12, true);
                LayoutNode stretch = LayoutNode.createColumn(outer, true);
                LayoutNode.createStretch(stretch);
                LayoutNode stack4 = LayoutNode.createRow(stretch, false);
                LayoutNode.createStretch(stack4);
                LayoutNode.createLabel(stack4, -2146697133).getSprite().setCurrentFrame(country);
                LayoutNode.createStretch(stack4);
                LayoutNode.createText(stack4, PageManager.applyOffset(-2013265890) + country, 0).setFont(5);
                LayoutNode.createStretch(stack4);
                LayoutNode.createStretch(stretch);
                LayoutNode stack5 = LayoutNode.createRow(stretch, false);
                LayoutNode.createStretch(stack5);
                LayoutNode.createText(stack5, PageManager.applyOffset(-2013265826), 0).setFont(5);
                LayoutNode.createStretch(stack5);
                // The save base is used directly as the text id.
                LayoutNode.createText(stack5, saveBase, 0).setFont(5);
                LayoutNode.createStretch(stack5);
                LayoutNode.createStretch(stretch);
                LayoutNode.createStretch(n12);
                this.slotCount = this.readInt();
                for (int i = 0; i < this.slotCount; ++i) {
                    this.slotPos[i] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - i) * 10) << 10;
                    this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                    this.slotSpeed[i] = 600000;
                    this.slots[i] = buildMenuItem(n12, this.slotPos[i] >> 10, -2146697147, 0, -2146697146, 0, PageManager.applyOffset(this.readInt()), this.slotWidgets[i]);
                }
                LayoutNode.createSized(n12, 1, 16);
                break;
            }
            // Volume screen: header, optional rows, the bar area between two arrow labels, the
            // two-digit value and a unit label, then rows.
            case 8: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                LayoutNode.createLabel(padded, -2146697144);
                LayoutNode n13 = LayoutNode.createColumn(padded, true);
                int n14 = this.readInt();
                int applyDisplayOffset6 = PageManager.applyOffset(this.readInt());
                if (n14 != -1) {
                    buildMenuItem(n13, 0, -2146697152, n14, -2146697155, 0, applyDisplayOffset6, null);
                }
                int n15 = this.readInt();
                int applyDisplayOffset7 = PageManager.applyOffset(this.readInt());
                if (n15 != -1) {
                    buildMenuItem(n13, 0, -2146697147, 0, -2146697146, 0, applyDisplayOffset7, null);
                }
                this.upArrow = LayoutNode.createLabel(n13, -2146697148);
                this.upArrow.getSprite().setCurrentFrame(0);
                this.volumeBarArea = LayoutNode.createStretch(n13);
                this.downArrow = LayoutNode.createLabel(n13, -2146697148);
                this.downArrow.getSprite().setCurrentFrame(1);
                LayoutNode stack6 = LayoutNode.createRow(n13, false);
                LayoutNode.createStretch(stack6);
                int volume = PageManager.getVolume();
                // The digits are written before the label that shows them is created.
                int address = BitmapFontRenderer.resolveAddress(-2080047088);
                BitmapFontRenderer.clearString(address);
                BitmapFontRenderer.writeDecimal(address, volume, 2, true);
                this.valueLabel = LayoutNode.createText(stack6, -2080047088, 0);
                this.valueLabel.setFont(5);
                LayoutNode unitLabel = LayoutNode.createText(stack6, PageManager.applyOffset(-2080047087), 0);
                unitLabel.setFont(5);
                LayoutNode.createStretch(stack6);
                this.slotCount = this.readInt();
                for (int i = 0; i < this.slotCount; ++i) {
                    this.slotPos[i] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - i) * 10) << 10;
                    this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                    this.slotSpeed[i] = 600000;
                    this.slots[i] = buildMenuItem(n13, this.slotPos[i] >> 10, -2146697147, 0, -2146697146, 0, PageManager.applyOffset(this.readInt()), this.slotWidgets[i]);
                }
                LayoutNode.createSized(n13, 1, 16);
                break;
            }
            // Dialog over the kept screen; buildDialog reads its text and buttons from the script.
            case 9: {
                this.buildDialog(true);
                break;
            }
            // Records table: header, optional rows, and a framed title with one name and one
            // record for each of three stages, then rows.
            case 10: {
                LayoutNode padded = LayoutNode.createOverlay(this.rootWidget, 3);
                LayoutNode.createLabel(padded, -2146697144);
                LayoutNode formXLayout = LayoutNode.createColumn(padded, true);
                int int7 = this.readInt();
                int applyDisplayOffset7 = PageManager.applyOffset(this.readInt());
                if (int7 != -1) {
                    buildMenuItem(formXLayout, 0, -2146697152, int7, -2146697155, 0, applyDisplayOffset7, null);
                }
                int int8 = this.readInt();
                int applyDisplayOffset8 = PageManager.applyOffset(this.readInt());
                if (int8 != -1) {
                    buildMenuItem(formXLayout, 0, -2146697147, 0, -2146697146, 0, applyDisplayOffset8, null);
                }
                LayoutNode.createStretch(formXLayout);
                LayoutNode frame = LayoutNode.createFrame(formXLayout, -2146697139);
                LayoutNode stack7 = LayoutNode.createColumn(frame, true);
                stack7.setMargins(0, 0, 14, 14);
                LayoutNode title = LayoutNode.createText(stack7, PageManager.applyOffset(this.readInt()), 16);
                title.setFont(5);
                LayoutNode stack8 = LayoutNode.createRow(stack7, false);
                LayoutNode.createStretch(stack8);
                LayoutNode flagged6 = LayoutNode.createColumn(stack8, false);
                LayoutNode.createStretch(stack8);
                LayoutNode.createStretch(stack8);
                LayoutNode flagged7 = LayoutNode.createColumn(stack8, false);
                LayoutNode.createStretch(stack8);
                // Records are written with the flag set only in state 18.
                boolean b = this.currentState == 18;
                for (int n8 = 0; n8 < 3; ++n8) {
                    LayoutNode name = LayoutNode.createText(flagged6, PageManager.applyOffset(-2013265903) + n8, 0);
                    name.setAlign(LayoutNode.ALIGN_LEFT);
                    name.setFont(5);
                    MinigameScene.configureStage(n8, b);
                    MinigameScene.writeRecordText(n8 - 2080047092);
                    LayoutNode value = LayoutNode.createText(flagged7, n8 - 2080047092, 0);
                    value.setAlign(LayoutNode.ALIGN_RIGHT);
                    value.setFont(5);
                }
                LayoutNode.createStretch(formXLayout);
                this.slotCount = this.readInt();
                for (int i = 0; i < this.slotCount; ++i) {
                    if (i == this.selected) {
                        this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(0);
                    }
                    else {
                        this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                    }
                    if (this.instantPlacement) {
                        this.slotPos[i] = this.slotTarget[i] << 10;
                    }
                    else {
                        this.slotPos[i] = BitmapFontRenderer.getWidthPercent(100 + (this.slotCount - i) * 10) << 10;
                        this.slotSpeed[i] = 600000;
                    }
                    this.slots[i] = buildMenuItem(formXLayout, this.slotPos[i] >> 10, -2146697147, 0, -2146697146, 0, PageManager.applyOffset(this.readInt()), this.slotWidgets[i]);
                }
                this.instantPlacement = false;
                LayoutNode.createSized(formXLayout, 1, 16);
                break;
            }
            default:
                break;
        }
        // Trailer read after every layout: two layer-visibility ints, then the shared-target flag,
        // where 1 means shared.
        PageManager.setLayerVisibility(this.readInt(), this.readInt());
        this.sharedTarget = this.readInt() == 1;
        // Sets the initial row targets before scriptBase is fixed at the follow-up table.
        this.refreshSelection(this.selected);
        this.scriptBase = this.scriptPos;
    }

    /**
     * Points readInt at the script for id n.
     */
    public final void setStatePointer(int n) {
        this.scriptPos = BitmapFontRenderer.resolveAddress(n);
    }

    /**
     * Reads the next 4-byte int and moves past it; each script is consumed strictly in order.
     */
    public final int readInt() {
        int int1 = BitmapFontRenderer.getInt(this.scriptPos);
        this.scriptPos += 4;
        return int1;
    }

    /**
     * `widgets` receives the icon and background labels so highlights can change them later. The
     * returned row is the node whose x offset `animateSlots` moves.
     */
    private static LayoutNode buildMenuItem(LayoutNode parent, int x, int iconId, int iconFrame, int backgroundId, int backgroundFrame, int textId, LayoutNode[] widgets) {
        LayoutNode stack = LayoutNode.createRow(parent, false);
        stack.setAlign(LayoutNode.ALIGN_LEFT);
        stack.setMarginLeft(x);
        LayoutNode icon = LayoutNode.createLabel(stack, iconId);
        icon.getSprite().setCurrentFrame(iconFrame);
        if (widgets != null) {
            widgets[0] = icon;
        }
        LayoutNode padded = LayoutNode.createOverlay(stack, 0);
        LayoutNode background = LayoutNode.createLabel(padded, backgroundId);
        background.getSprite().setCurrentFrame(backgroundFrame);
        if (widgets != null) {
            widgets[1] = background;
        }
        LayoutNode text = LayoutNode.createText(padded, textId, 16);
        text.setMarginRight(2);
        text.setFont(5);
        return stack;
    }

    /**
     * Builds a framed box centred on the screen in titleWidget. In state 12 the text is measured
     * in font 5 and the box is sized to its width + 28; otherwise the text gets plain side
     * margins. When the count is nonzero, two button texts follow from the script as slots 0 and
     * 1.
     */
    public final LayoutNode buildDialog(boolean b) {
        this.titleWidget = LayoutNode.createBox(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
        LayoutNode column = LayoutNode.createColumn(this.titleWidget, true);
        LayoutNode.createStretch(column);
        LayoutNode row = LayoutNode.createRow(column, false);
        LayoutNode.createStretch(row);
        LayoutNode frame = LayoutNode.createFrame(row, -2146697139);
        LayoutNode content = LayoutNode.createColumn(frame, false);
        if (this.currentState == 12) {
            int textId = PageManager.applyOffset(this.readInt());
            int address = BitmapFontRenderer.resolveAddress(textId);
            int[] size = new int[2];
            BitmapFontRenderer.setFont(5);
            BitmapFontRenderer.measureSize(address, size);
            LayoutNode.createSized(content, size[0] + 28, 1);
            LayoutNode text = LayoutNode.createText(content, textId, 512);
            text.setMargins(30, 0, 10, 0);
            text.setFont(5);
        }
        else {
            LayoutNode text = LayoutNode.createText(content, PageManager.applyOffset(this.readInt()), 0);
            text.setMargins(14, 14, 0, 0);
            text.setFont(5);
        }
        this.slotCount = this.readInt();
        if (this.slotCount > 0) {
            LayoutNode buttons = LayoutNode.createRow(content, false);
            LayoutNode.createStretch(buttons);
            this.slots[0] = LayoutNode.createText(buttons, PageManager.applyOffset(this.readInt()), 0);
            this.slots[0].setFont(5);
            this.slots[0].setMarginBottom(4);
            LayoutNode.createStretch(buttons);
            this.slots[1] = LayoutNode.createText(buttons, PageManager.applyOffset(this.readInt()), 0);
            this.slots[1].setFont(6);
            this.slots[1].setMarginBottom(4);
            LayoutNode.createStretch(buttons);
        }
        LayoutNode.createStretch(row);
        LayoutNode.createStretch(column);
        return frame;
    }

    /**
     * Applies selection n by updating the choice label, swapping the dialog button fonts, or
     * retargeting rows. Returns at once when the screen has neither slot 0 nor a choice list.
     */
    private void refreshSelection(int n) {
        if (this.slots[0] == null && this.slotIds[0] == -1) {
            return;
        }
        if (this.slotIds[0] != -1) {
            this.valueLabel.setText(this.slotIds[this.selected]);
            this.rootWidget.validate();
        }
        // Dialogs mark the selected button with font 5 and the other with font 6.
        if (this.layoutType == 9) {
            if (this.slots[0] != null) {
                if (n == 0) {
                    this.slots[0].setFont(5);
                    this.slots[1].setFont(6);
                    return;
                }
                this.slots[0].setFont(6);
                this.slots[1].setFont(5);
                return;
            }
        }
        else if (this.slotTarget[0] != -1) {
            // The selected row rests at 0% of the width, so it sticks out to the left of the rest
            // at 12%.
            for (int i = 0; i < this.slotCount; ++i) {
                if (i == n) {
                    this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(0);
                }
                else {
                    this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(12);
                }
            }
        }
    }

    // Positions are fixed point with 10 fractional bits; items accelerate toward their target
    private void animateSlots() {
        // Starts true, so a frame with no moving rows, or no rows at all, counts as finished.
        boolean done = true;
        if (this.slotTarget[0] == -1) {
            return;
        }
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slotTarget[i] != this.slotPos[i] >> 10) {
                // Speed grows by frame time * 400 each frame. Example: frame time 50 and speed
                // 600000 give speed 620000 and a step of 50 * 620000 >> 10 = 30273, about 29
                // pixels.
                this.slotSpeed[i] += BitmapFontRenderer.getFrameTime() * 400;
                int distance = BitmapFontRenderer.getFrameTime() * this.slotSpeed[i] >> 10;
                int direction = 1;
                if (this.slotTarget[i] < this.slotPos[i] >> 10) {
                    direction = -1;
                }
                int next = this.slotPos[i] + direction * distance;
                // A step that reaches or passes the target snaps to it and stops the row, so each
                // row ends exactly on its target.
                if (this.slotPos[i] >> 10 < this.slotTarget[i] && next >> 10 >= this.slotTarget[i] || this.slotPos[i] >> 10 > this.slotTarget[i] && next >> 10 <= this.slotTarget[i]) {
                    next = this.slotTarget[i] << 10;
                    this.slotSpeed[i] = 0;
                }
                else {
                    done = false;
                }
                this.slotPos[i] = next;
                this.slots[i].setMarginLeft(this.slotPos[i] >> 10);
                this.slideLayer.validate();
            }
        }
        // Latches: once true it stays true until slideOut clears it.
        if (!this.placementFinished) {
            this.placementFinished = done;
        }
    }

    /**
     * Sets icon frames, with n choosing a group of ten. The selected row n2 blinks through n * 10
     * .. n * 10 + 9 at one step per 50 ms, disabled rows show frame 50, and other rows show the
     * group's first frame. With n = 2 the selected icon cycles 20..29 and the rest show 20.
     */
    private void updateHighlight(int n, int n2) {
        if (this.slotWidgets == null) {
            return;
        }
        for (int i = 0; i < this.slotCount; ++i) {
            if (i == n2) {
                if (PageManager.isTimerExpired(6)) {
                    PageManager.setTimer(6, 50L);
                    this.blinkFrame = (this.blinkFrame + 1) % 10;
                }
                this.slotWidgets[i][0].getSprite().setCurrentFrame(n * 10 + this.blinkFrame);
            }
            else if (this.isDisabled(i)) {
                this.slotWidgets[i][0].getSprite().setCurrentFrame(50);
            }
            else {
                this.slotWidgets[i][0].getSprite().setCurrentFrame(n * 10);
            }
        }
    }

    /**
     * Sends every row to 100% of the width with fresh speed and clears placementFinished, so the
     * exit branch waits for them to arrive.
     */
    private void slideOut() {
        this.placementFinished = false;
        for (int i = 0; i < this.slotCount; ++i) {
            this.slotTarget[i] = BitmapFontRenderer.getWidthPercent(100);
            this.slotSpeed[i] = 600000;
        }
    }

    /**
     * Draws in layers: the background fill (not in state 27), the screen tree, the sliding layer,
     * the per-state overlays, the dialog tree, the loading bar, and last the page layers outside
     * states 0 to 5, 27 and 28. State 28 draws nothing here.
     */
    public final void paint(Graphics graphics) {
        if (this.currentState == 28) {
            return;
        }
        if (this.currentState != 27) {
            graphics.setColor(this.bgColor);
            graphics.fillRect(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
        }
        if (this.rootWidget != null) {
            this.rootWidget.paint(graphics);
        }
        if (this.slideLayer != null) {
            this.slideLayer.paint(graphics);
        }
        if (this.currentState == 14) {
            this.drawVolumeBar(graphics);
        }
        if (this.currentState == 26) {
            // Two nested rectangles around the tile under the cursor; the tile index is row * 4 +
            // cursorColumn.
            AnimatedSprite cursor = this.slots[(this.cursorRow << 2) + this.cursorColumn].getSprite();
            graphics.setColor(657930);
            graphics.drawRect(cursor.getX() - 2, cursor.getY() - 2, cursor.getWidth() + 3, cursor.getHeight() + 3);
            graphics.drawRect(cursor.getX() - 3, cursor.getY() - 3, cursor.getWidth() + 5, cursor.getHeight() + 5);
        }
        if (this.titleWidget != null) {
            this.titleWidget.paint(graphics);
        }
        if (this.currentState == 5) {
            int barWidth = BitmapFontRenderer.getWidthPercent(90);
            int barY = BitmapFontRenderer.getHeightPercent(80);
            graphics.setColor(16777215);
            graphics.fillRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);
            graphics.setColor(16712708);
            // Filled width is loadedCount * barWidth / loadTotal.
            graphics.fillRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, this.loadedCount * barWidth / this.loadTotal, 8);
            graphics.setColor(263172);
            graphics.drawRect(BitmapFontRenderer.getWidth() / 2 - barWidth / 2, barY, barWidth, 8);
            BitmapFontRenderer.setFont(6);
            // Write the percentage digits into the loading text, hiding a leading zero
            int digits = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265918)) - 5;
            // Digits are written as ASCII: 45 gives ' ', '4', '5'; 7 gives ' ', '0', '7'; 100
            // gives '1', '0', '0'.
            int percent = this.loadedCount * 100 / this.loadTotal;
            byte hundreds = (byte) (percent / 100 % 10 + 48);
            if (hundreds == 48) {
                hundreds = 32;
            }
            BitmapFontRenderer.setByte(digits, hundreds);
            BitmapFontRenderer.setByte(digits + 1, (byte) (percent / 10 % 10 + 48));
            BitmapFontRenderer.setByte(digits + 2, (byte) (percent % 10 + 48));
            // The patched text is measured and centred one line above the bar.
            int textAddress = BitmapFontRenderer.resolveAddress(PageManager.applyOffset(-2013265919));
            int textWidth = BitmapFontRenderer.getStringWidth(textAddress, true);
            BitmapFontRenderer.drawTextLayout(graphics, textAddress, BitmapFontRenderer.getWidth() / 2 - textWidth / 2, barY - BitmapFontRenderer.getLineHeight(), 0, BitmapFontRenderer.textLayout, textWidth);
        }
        if (PageManager.rootLayer != null && this.currentState != 1 && this.currentState != 28 && this.currentState != 27 && this.currentState != 0 && this.currentState != 2 && this.currentState != 3 && this.currentState != 4
                && this.currentState != 5) {
            PageManager.rootLayer.paint(graphics);
        }
    }

    /**
     * Vertical bar in volumeBarArea, filled from the bottom in tenths. Example: an area height of
     * 65 gives a bar height of 60, and volume 5 fills 30 pixels starting 30 below the top.
     */
    public final void drawVolumeBar(Graphics graphics) {
        int top = this.volumeBarArea.getPosY() + 1;
        int height = this.volumeBarArea.outerHeight() - 2 - 3;
        int left = BitmapFontRenderer.getWidth() / 2 - 4 - 1;
        int filled = height * PageManager.getVolume() / 10;
        int fillTop = top + height - filled;
        graphics.setColor(16448250);
        graphics.drawRect(left, top - 1, 7, height + 1);
        graphics.setColor(657930);
        graphics.fillRect(left + 1, top, 6, height);
        graphics.setColor(16712708);
        graphics.fillRect(left + 1, fillTop, 6, filled);
    }

    /**
     * Creates the store with record 0 = 7 (checked on load), record 1 = the volume (5 if enabled,
     * else 0, also applied now) and record 2 = 0. If the store then reports full it is closed and
     * deleted; on any failure saveFile ends up null.
     */
    private static void createSaveFile() {
        if ((saveFile = PersistentStore.open("menu.sav", true)).isOpen()) {
            saveFile.ensureRecord(0);
            saveFile.writeInt(0, 7);
            saveFile.ensureRecord(1);
            int volume = 0;
            if (PageManager.enabled) {
                volume = 5;
            }
            PageManager.setVolume(volume);
            saveFile.writeInt(1, volume);
            saveFile.ensureRecord(2);
            saveFile.writeInt(2, 0);
            if (saveFile.isFull()) {
                saveFile.close();
                saveFile = null;
                PersistentStore.delete("menu.sav");
                return;
            }
            saveFile.close();
            return;
        }
        saveFile = null;
    }
}
