import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 8, the pause menu of a running event (the hammer throw, in training): soft right pauses;
 * continue returns to the state the event left, help shows the event's help page, volume raises
 * the level and keeps it in menu.sav, quit asks first and then leaves to the main menu.
 */
public class PauseMenuTest {
    private GameHarness game;
    private Object stage;
    private Object scene;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void continueHelpVolumeAndQuit() throws Exception {
        game = GameHarness.start(GameHarness.newRmsDir());
        stage = game.get("StageContext", "instance");
        game.waitState(7, 5000);
        // Sound on (volume 5), so the volume screen has a level to raise.
        game.press(-4);
        game.press(-5);
        for (int splash = 2; splash <= 4; splash++) {
            game.waitState(splash, 3000);
            game.press(-5);
        }
        game.waitState(8, 8000);
        // Main menu item 0 is training, its second event the hammer throw, then "start".
        choose(0);
        game.waitState(10, 3000);
        choose(1);
        game.waitState(24, 3000);
        choose(0);
        long deadline = System.currentTimeMillis() + 5000;
        while ((scene = game.get("MinigameScene", "currentScene")) == null) {
            assertTrue("the hammer throw starts", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
        waitScene(51, 8000);
        game.press(-5);
        waitScene(3, 1000);

        // Soft right pauses; "continue" (item 0) goes back to the state it left.
        game.press(-7);
        waitScene(200, 1000);
        pauseItem(0);
        waitScene(3, 3000);

        // "Help" (item 1) shows this event's help text; back returns to the menu.
        game.press(-7);
        waitScene(200, 1000);
        pauseItem(1);
        waitPhase(1);
        game.frames(3);
        // The help page's script gets the event's name and help text (texts 17 and 110 + stage 1).
        assertEquals(textId(17) + 1, intAt(-2079981389, 20));
        assertEquals(textId(110) + 1, intAt(-2079981389, 24));
        game.press(-7);
        waitPhase(0);

        // "Volume" (item 2): up raises the level, select keeps it in menu.sav.
        pauseItem(2);
        waitPhase(2);
        waitPlaced();
        game.press(-1);
        game.press(-5);
        waitPhase(0);
        assertEquals(6, game.call("PageManager", "getFrameTime"));

        // "Quit" (item 3) asks first: "no" stays, "yes" leaves to the main menu.
        pauseItem(3);
        waitPhase(3);
        game.frames(3);
        game.press(-5);
        waitPhase(0);
        assertEquals(200, selection());
        pauseItem(3);
        waitPhase(3);
        game.frames(3);
        game.press(-4);
        game.press(-5);
        game.waitState(8, 5000);
        RecordStore menu = RecordStore.openRecordStore("menu.sav", false);
        assertArrayEquals("the volume kept in menu.sav", new byte[] {0, 0, 0, 6}, menu.getRecord(2));
        menu.closeRecordStore();
    }

    private void waitPhase(int phase) {
        long deadline = System.currentTimeMillis() + 3000;
        while (((Integer) game.instanceField(scene, "phase")).intValue() != phase) {
            assertTrue("pause menu phase " + phase + " not reached", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
    }

    private int selection() {
        return ((Integer) game.instanceField(scene, "previousSelection")).intValue();
    }

    /** Waits until the menu's items are in place, moves down to the item and selects it. */
    private void choose(int item) {
        waitPlaced();
        for (int i = 0; i < item; i++) {
            game.press(-2);
        }
        waitPlaced();
        game.press(-5);
    }

    /** The same in the pause menu, which comes back on the item last chosen. */
    private void pauseItem(int item) {
        waitPlaced();
        for (int i = 0; i < 4 && ((Integer) game.instanceField(stage, "selected")).intValue() != item; i++) {
            game.press(-2);
        }
        game.press(-5);
    }

    private void waitPlaced() {
        long deadline = System.currentTimeMillis() + 3000;
        game.frames(2);
        while (!((Boolean) game.instanceField(stage, "placementFinished")).booleanValue()) {
            assertTrue("menu items in place", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
    }

    private void waitScene(int state, int timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (selection() != state) {
            assertTrue("scene state " + state + " not reached: " + selection(), System.currentTimeMillis() < deadline);
            game.frames(1);
        }
    }

    /** The reference of text N of block 2 as the game makes it (PageManager.applyOffset). */
    private int textId(int entry) {
        return (0x80000000 | 2 << 26 | entry) - -2013265920 + game.getInt("PageManager", "timeOffset");
    }

    /** The int at a data reference plus a byte offset. */
    private int intAt(int reference, int plus) throws Exception {
        Class<?> renderer = Class.forName("BitmapFontRenderer", true, stage.getClass().getClassLoader());
        int address = ((Integer) renderer.getMethod("resolveAddress", int.class).invoke(null, reference)).intValue() + plus;
        return ((Integer) renderer.getMethod("getInt", int.class).invoke(null, address)).intValue();
    }
}
