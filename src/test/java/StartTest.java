import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 1, the start: sound prompt, splashes, loading bar, main menu, and the record stores it
 * leaves, read back by a second start.
 */
public class StartTest {
    /**
     * Each store must exist as its name plus ".rs" in the record-store directory after the first
     * start.
     */
    private static final String[] STORES = {"menu.sav", "save_100meters.sav", "save_hammerthrow.sav",
        "save_swimming.sav", "save_tabletennis.sav"};

    private GameHarness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void startReachesMainMenuAndSecondStartReadsTheStores() throws Exception {
        File rms = GameHarness.newRmsDir();
        game = GameHarness.start(rms);
        Object stage = game.get("StageContext", "instance");
        // State 7 is the sound prompt; right moves its selection to item 1.
        game.waitState(7, 5000);
        // Item 1 of the sound prompt turns sound on.
        game.press(-4);
        assertEquals(1, game.instanceField(stage, "selected"));
        game.press(-5);
        assertTrue(((Boolean) game.get("PageManager", "enabled")).booleanValue());
        // The first splash passes on its timer, the other two on fire; the loading bar on its own.
        game.waitState(2, 10000);
        game.waitState(3, 10000);
        game.press(-5);
        game.waitState(4, 10000);
        game.press(-5);
        game.waitState(5, 10000);
        game.waitState(8, 30000);
        int loaded = ((Integer) game.instanceField(stage, "loadedCount")).intValue();
        int total = ((Integer) game.instanceField(stage, "loadTotal")).intValue();
        // The bar must have counted at least one load and never more than its total.
        assertTrue("loading bar " + loaded + " of " + total, loaded > 0 && loaded <= total);
        game.frames(5);
        assertTrue("main menu items", ((Integer) game.instanceField(stage, "slotCount")).intValue() >= 3);
        // No event has attempts yet, so the third item is disabled.
        int[] disabled = (int[]) game.instanceField(stage, "disabledItems");
        assertEquals(1, game.instanceField(stage, "disabledCount"));
        assertEquals(2, disabled[0]);
        assertEquals("the volume a first start stores with sound on", 5, game.call("PageManager", "getVolume"));
        for (String store : STORES) {
            assertTrue(store + " created", new File(rms, store + ".rs").isFile());
        }
        // The first game is stopped before a second start runs on the same directory.
        game.stop();

        // Same directory, so this start reads the stores the first one left.
        game = GameHarness.start(rms);
        stage = game.get("StageContext", "instance");
        game.waitState(7, 5000);
        // Before state 5 reads menu.sav, its volume (record 2) becomes 3.
        RecordStore menu = RecordStore.openRecordStore("menu.sav", false);
        // Four bytes big-endian, so the volume reads as 3 rather than the 5 the first start
        // stored.
        menu.setRecord(2, new byte[] {0, 0, 0, 3}, 0, 4);
        menu.closeRecordStore();
        game.press(-4);
        game.press(-5);
        // Unlike the first start, fire goes to every splash, the first included.
        for (int splash = 2; splash <= 4; splash++) {
            game.waitState(splash, 10000);
            game.press(-5);
        }
        game.waitState(8, 30000);
        assertEquals("the volume read from menu.sav", 3, game.call("PageManager", "getVolume"));
    }
}
