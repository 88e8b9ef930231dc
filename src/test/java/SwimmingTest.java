import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3 for swimming, in trial mode: from the main menu to the start, each mark of the key strip
 * met with its key through the four lengths, the result table once all five have finished, and
 * the player's time, better than the stored 9:59:99, the record the records screen shows after
 * leaving through the pause menu.
 */
public class SwimmingTest {
    /** The keys of the marks 6-10: fire to start, then up, left, right, down. */
    private static final int[] KEYS = {-5, -1, -3, -4, -2};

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
    public void throwFromTheMenuToTheRecordsScreen() throws Exception {
        game = GameHarness.start(GameHarness.newRmsDir());
        stage = game.get("StageContext", "instance");
        game.waitState(7, 5000);
        game.press(-5);
        for (int splash = 2; splash <= 4; splash++) {
            game.waitState(splash, 3000);
            game.press(-5);
        }
        game.waitState(8, 8000);
        // Main menu item 1 is trial mode, its third event swimming, then "start".
        choose(1);
        game.waitState(11, 3000);
        choose(2);
        game.waitState(24, 3000);
        choose(0);
        long deadline = System.currentTimeMillis() + 5000;
        while ((scene = game.get("MinigameScene", "currentScene")) == null) {
            assertTrue("swimming starts", System.currentTimeMillis() < deadline);
            game.frames(1);
        }
        assertEquals("SwimmingScene", scene.getClass().getName());

        // The result table before the race (every time still 0), the prompt, the banner, the start.
        waitScene(9, 8000);
        game.press(-5);
        waitScene(3, 1000);
        game.press(-5);
        waitScene(6, 5000);
        int[][] swimmers = (int[][]) game.instanceField(scene, "carState");
        int lead = ((Integer) game.instanceField(scene, "leadCar")).intValue();
        int hits = 0;
        deadline = System.currentTimeMillis() + 70000;
        while (selection() == 6 || selection() == 7) {
            assertTrue("the race ends", System.currentTimeMillis() < deadline);
            // Each mark on the key strip is met with its key as it reaches the swimmer (the hit
            // band is 15 px); none while the strip glides after a turn.
            int[] markX = (int[]) game.instanceField(scene, "obstacleX");
            int[] markType = (int[]) game.instanceField(scene, "obstacleType");
            boolean gliding = !game.instanceField(scene, "leadX").equals(game.instanceField(scene, "targetX"));
            int key = 0;
            for (int i = 0; i < markX.length && !gliding && key == 0; i++) {
                int distance = markX[i] - swimmers[lead][6];
                if (markType[i] >= 6 && markType[i] <= 10 && distance > -9 << 10 && distance < 6 << 10) {
                    key = KEYS[markType[i] - 6];
                }
            }
            if (key != 0) {
                game.press(key);
                hits++;
            } else {
                game.frames(1);
            }
        }
        assertEquals("no false start", 8, selection());
        assertTrue("marks met: " + hits, hits > 10);
        // The table follows once all five have finished.
        waitScene(9, 30000);
        int time = swimmers[lead][4];
        assertTrue("a time " + time, time > 0);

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
        assertEquals("the record in the records screen", String.format("%d:%02d:%02d", time / 60000, time % 60000 / 1000, time % 1000 / 10),
                text(-2080047090));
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
