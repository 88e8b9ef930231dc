import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3 for the 100 m, in trial mode: from the main menu to the race, a false start caught, the
 * race run with 4 and 6 in turn, the result table in order of time with the player's time, and
 * that time, better than the stored 99.99, the record the records screen shows.
 */
public class HundredMetersTest {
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
    public void raceFromTheMenuToTheRecordsScreen() throws Exception {
        game = GameHarness.start(GameHarness.newRmsDir());
        stage = game.get("StageContext", "instance");
        game.waitState(7, 5000);
        game.press(-5);
        for (int splash = 2; splash <= 4; splash++) {
            game.waitState(splash, 3000);
            game.press(-5);
        }
        game.waitState(8, 8000);
        // Main menu item 1 is trial mode, its first event the 100 m, then "start".
        choose(1);
        game.waitState(11, 3000);
        choose(0);
        game.waitState(24, 3000);
        choose(0);
        long deadline = System.currentTimeMillis() + 5000;
        while ((scene = game.get("MinigameScene", "currentScene")) == null) {
            assertTrue("the 100 m scene starts", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
        assertEquals("HundredMetersScene", scene.getClass().getName());

        // A step before the signal is a false start: the trial run is lost, the retry prompt follows.
        waitScene(3, 5000);
        game.press(-5);
        waitScene(4, 1000);
        game.press(52);
        waitScene(10, 1000);
        waitScene(80, 5000);
        assertEquals(-1, ((Integer) game.call("MinigameScene", "getAttempts")).intValue());
        game.press(-5);

        waitScene(3, 1000);
        game.press(-5);
        waitScene(6, 6000);
        for (int step = 0; selection() == 6; step++) {
            game.press(step % 2 == 0 ? 52 : 54);
        }
        waitScene(9, 5000);
        int time = ((int[]) game.instanceField(scene, "finishTime"))[2];
        int[] times = (int[]) game.instanceField(scene, "tableTimes");
        int place = ((Integer) game.instanceField(scene, "playerPlace")).intValue();
        assertTrue("a 100 m time " + time, time > 5000 && time < 20000);
        assertEquals(time, times[place]);
        for (int row = 1; row < times.length; row++) {
            assertTrue("places follow the times", times[row - 1] <= times[row]);
        }

        // Leave through the pause menu: quit (item 3), yes.
        game.press(-7);
        choose(3);
        deadline = System.currentTimeMillis() + 3000;
        while (((Integer) game.instanceField(scene, "phase")).intValue() != 3) {
            assertTrue("the quit dialog opens", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
        game.frames(3);
        game.press(-4);
        game.press(-5);
        game.waitState(8, 5000);
        choose(3);
        game.waitState(17, 3000);
        assertEquals("the record in the records screen", String.format("%02d.%02d", time / 1000, time % 1000 / 10), text(-2080047092));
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

    private void waitPlaced() {
        long deadline = System.currentTimeMillis() + 3000;
        game.frames(2);
        while (!((Boolean) game.instanceField(stage, "placementFinished")).booleanValue()) {
            assertTrue("menu items in place", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
    }

    private int selection() {
        return ((Integer) game.instanceField(scene, "previousSelection")).intValue();
    }

    private void waitScene(int state, int timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (selection() != state) {
            assertTrue("scene state " + state + " not reached: " + selection(), System.currentTimeMillis() < deadline);
            game.frames(1);
        }
    }

    /** The zero-ended text at a data reference. */
    private String text(int reference) throws Exception {
        Class<?> renderer = Class.forName("BitmapFontRenderer", true, stage.getClass().getClassLoader());
        int address = ((Integer) renderer.getMethod("resolveAddress", int.class).invoke(null, reference)).intValue();
        byte[] block = ((byte[][]) game.get("BitmapFontRenderer", "dataBlocks"))[address >> 20];
        int start = address & 0xfffff;
        int end = start;
        while (block[end] != 0) {
            end++;
        }
        return new String(block, start, end - start, "ISO-8859-1");
    }
}
