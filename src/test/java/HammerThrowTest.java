import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3 for the hammer throw, in trial mode: from the main menu to a throw, fire as each ring
 * reaches the mark, fire held on the last ring to swing to the target angle, the throw's distance
 * in the level table, and that distance, better than the stored 0, the record the records screen
 * shows after leaving through the pause menu.
 */
public class HammerThrowTest {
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
        // Main menu item 1 is trial mode, its second event the hammer throw, then "start".
        scene = game.openEvent(1, 1);
        assertEquals("HammerThrowScene", scene.getClass().getName());

        // The ranking before the first level; a throw that misses (a late key) leaves 0 and the next
        // level is played, up to the six a run has.
        game.waitScene(51, 8000);
        int distance = 0;
        for (int level = 0; distance == 0; level++) {
            assertTrue("a throw in six levels", level < 6);
            game.press(-5);
            // A second fire is sent when the first one left the ranking still showing.
            if (game.sceneState() == 51) {
                game.press(-5);
            }
            game.waitScene(3, 1000);
            distance = playLevel(level);
        }
        assertTrue("a throw of " + distance, distance <= 8480);

        // Leave through the pause menu: quit (item 3), yes.
        game.quitEvent();
        game.choose(3);
        game.waitState(17, 3000);
        // distance 6543 shows as "65.4": two digits of distance / 100, then one digit of the
        // remainder / 10.
        assertEquals("the record in the records screen", String.format("%02d.%d", distance / 100, distance % 100 / 10), game.text(-2080047091));
    }

    /**
     * Plays a level from its prompt (state 3) to its table (state 50): fire as each ring comes
     * within 10 px of the mark (the outer zone is 15 px), fire held on the last ring to swing the
     * angle up 20 degrees a second, released near the target of 40 degrees less the wind offset.
     */
    private int playLevel(int level) {
        game.press(-5);
        game.waitScene(6, 5000);
        int[] rings = (int[]) game.instanceField(scene, "ringPositions");
        for (int ring = 0; ring < rings.length; ring++) {
            long deadline = System.currentTimeMillis() + 5000;
            // 10 << 10 is 10240, which is 10 px with 10 fraction bits. The wait also ends if the
            // scene leaves state 6.
            while (rings[ring] > 10 << 10 && game.sceneState() == 6) {
                assertTrue("ring " + ring + " comes", System.currentTimeMillis() < deadline);
                game.frames(1);
            }
            if (ring < rings.length - 1) {
                game.press(-5);
            } else {
                int offset = ((Integer) game.instanceField(scene, "offset")).intValue();
                // At 20 degrees a second, one degree takes 50 ms. With an offset of 5, the key is
                // held 35 * 50 = 1750 ms.
                game.hold(-5, (40 - offset) * 50);
            }
        }
        game.waitScene(7, 3000);
        // A rating of 1 is passed with fire. The wait for the table (state 50) then allows up to
        // 15 s.
        if (((Integer) game.instanceField(scene, "rating")).intValue() == 1) {
            game.press(-5);
        }
        game.waitScene(50, 15000);
        // The level's entry in the score table; 0 sends the caller on to the next level.
        return ((int[]) game.instanceField(scene, "scores"))[level];
    }
}
