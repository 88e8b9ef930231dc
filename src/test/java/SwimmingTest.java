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
        game.toMainMenu(false);
        // Main menu item 1 is trial mode, its third event swimming, then "start".
        scene = game.openEvent(1, 2);
        assertEquals("SwimmingScene", scene.getClass().getName());

        // The result table before the race (every time still 0), the prompt, the banner, the start.
        game.waitScene(9, 8000);
        game.press(-5);
        game.waitScene(3, 1000);
        game.press(-5);
        game.waitScene(6, 5000);
        // Fetched once; the time read after the race depends on the scene updating this array
        // rather than replacing it.
        int[][] swimmers = (int[][]) game.instanceField(scene, "carState");
        int lead = ((Integer) game.instanceField(scene, "leadCar")).intValue();
        int hits = 0;
        // The deadline turns a race that never ends into a failure instead of a hang.
        long deadline = System.currentTimeMillis() + 70000;
        while (game.sceneState() == 6 || game.sceneState() == 7) {
            assertTrue("the race ends", System.currentTimeMillis() < deadline);
            // Each mark on the key strip is met with its key as it reaches the swimmer (the hit
            // band is 15 px); none while the strip glides after a turn.
            int[] markX = (int[]) game.instanceField(scene, "obstacleX");
            int[] markType = (int[]) game.instanceField(scene, "obstacleType");
            // equals, not !=, since the fields come back boxed.
            boolean gliding = !game.instanceField(scene, "leadX").equals(game.instanceField(scene, "targetX"));
            int key = 0;
            // key == 0 stops at the first mark in reach, so at most one key is sent per pass.
            for (int i = 0; i < markX.length && !gliding && key == 0; i++) {
                int distance = markX[i] - swimmers[lead][6];
                // -9 << 10 is -9216 and 6 << 10 is 6144: a window of 15 << 10 units, the 15 px
                // band.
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
        // The race must leave the loop in state 8; any other state means it ended another way.
        assertEquals("no false start", 8, game.sceneState());
        assertTrue("marks met: " + hits, hits > 10);
        // The table follows once all five have finished.
        game.waitScene(9, 30000);
        int time = swimmers[lead][4];
        assertTrue("a time " + time, time > 0);

        // Leave through the pause menu: quit (item 3), yes.
        game.quitEvent();
        game.choose(3);
        game.waitState(17, 3000);
        // The time is in ms, shown as m:ss:hh, e.g. 61234 gives "1:01:23".
        assertEquals("the record in the records screen", String.format("%d:%02d:%02d", time / 60000, time % 60000 / 1000, time % 1000 / 10),
                game.text(-2080047090));
    }
}
