import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Job 8, the pause menu of a running event (the hammer throw, in training): soft right pauses;
 * continue returns to the state the event left, help shows the event's help page, volume raises
 * the level and keeps it in menu.sav, quit asks first and then leaves to the main menu.
 */
public class PauseMenuTest {
    private GameHarness game;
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
        // Sound on (volume 5), so the volume screen has a level to raise.
        game.toMainMenu(true);
        // Main menu item 0 is training, its second event the hammer throw, then "start".
        scene = game.openEvent(0, 1);
        game.waitScene(51, 8000);
        game.press(-5);
        game.waitScene(3, 1000);

        // Soft right pauses; "continue" (item 0) goes back to the state it left.
        game.press(-7);
        game.waitScene(200, 1000);
        game.choose(0);
        game.waitScene(3, 3000);

        // "Help" (item 1) shows this event's help text; back returns to the menu.
        game.press(-7);
        game.waitScene(200, 1000);
        game.choose(1);
        // Help, volume and quit are phases 1 to 3 of the pause menu and 0 its list, so these waits
        // follow phases, not scene states.
        game.waitPhase(1);
        game.frames(3);
        // The help page's script gets the event's name and help text (texts 17 and 110 + stage 1).
        assertEquals(textId(17) + 1, intAt(-2079981389, 20));
        assertEquals(textId(110) + 1, intAt(-2079981389, 24));
        game.press(-7);
        game.waitPhase(0);

        // "Volume" (item 2): up raises the level, select keeps it in menu.sav.
        game.choose(2);
        game.waitPhase(2);
        // Up is sent only once the volume screen is placed.
        game.waitPlaced();
        game.press(-1);
        game.press(-5);
        game.waitPhase(0);
        // Sound on starts at 5, so one press of up gives 6.
        assertEquals(6, game.call("PageManager", "getVolume"));

        // "Quit" (item 3) asks first: "no" stays, "yes" leaves to the main menu.
        game.choose(3);
        game.waitPhase(3);
        game.frames(3);
        // Fire on the fresh prompt answers "no": the phase returns to 0 and the scene stays paused
        // in state 200.
        game.press(-5);
        game.waitPhase(0);
        assertEquals(200, game.sceneState());
        game.choose(3);
        game.waitPhase(3);
        game.frames(3);
        // Right moves to "yes" before fire; state 8 is the main menu.
        game.press(-4);
        game.press(-5);
        game.waitState(8, 5000);
        RecordStore menu = RecordStore.openRecordStore("menu.sav", false);
        // The level is kept as a four-byte big-endian int in record 2.
        assertArrayEquals("the volume kept in menu.sav", new byte[] {0, 0, 0, 6}, menu.getRecord(2));
        menu.closeRecordStore();
    }

    /** The reference of text N of block 2 as the game makes it (PageManager.applyOffset). */
    private int textId(int entry) {
        // Shifts bind tighter than |, and -2013265920 equals 0x80000000 | 2 << 26, so the result
        // is entry + textOffset, e.g. 17 + textOffset for text 17.
        return (0x80000000 | 2 << 26 | entry) - -2013265920 + game.getInt("PageManager", "textOffset");
    }

    /** The int at a data reference plus a byte offset. */
    private int intAt(int reference, int plus) throws Exception {
        // Loaded through the scene's class loader, so the static data read is that of the running
        // game.
        Class<?> renderer = Class.forName("BitmapFontRenderer", true, scene.getClass().getClassLoader());
        int address = ((Integer) renderer.getMethod("resolveAddress", int.class).invoke(null, reference)).intValue() + plus;
        return ((Integer) renderer.getMethod("getInt", int.class).invoke(null, address)).intValue();
    }
}
