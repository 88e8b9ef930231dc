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
        game.toMainMenu(false);
        // Main menu item 1 is trial mode, its first event the 100 m, then "start".
        scene = game.openEvent(1, 0);
        assertEquals("HundredMetersScene", scene.getClass().getName());

        // A step before the signal is a false start: the trial run is lost, the retry prompt follows.
        game.waitScene(3, 5000);
        game.press(-5);
        game.waitScene(4, 1000);
        // 52 is the ASCII code of '4'. A step in state 4, before the signal, is the false start.
        game.press(52);
        game.waitScene(10, 1000);
        game.waitScene(80, 5000);
        assertEquals(-1, ((Integer) game.call("MinigameScene", "getAttempts")).intValue());
        game.press(-5);

        game.waitScene(3, 1000);
        game.press(-5);
        game.waitScene(6, 6000);
        for (int step = 0; game.sceneState() == 6; step++) {
            // Alternates '4' (52) and '6' (54) until the scene leaves state 6. Each press waits
            // four frames, so the harness sets the pace.
            game.press(step % 2 == 0 ? 52 : 54);
        }
        game.waitScene(9, 5000);
        int time = ((int[]) game.instanceField(scene, "finishTime"))[2];
        int[] times = (int[]) game.instanceField(scene, "tableTimes");
        int place = ((Integer) game.instanceField(scene, "playerPlace")).intValue();
        // Times are in milliseconds: 5000 to 20000 is 5 to 20 s.
        assertTrue("a 100 m time " + time, time > 5000 && time < 20000);
        // The player's time must sit at the player's place, and the rows must run from fastest to
        // slowest.
        assertEquals(time, times[place]);
        for (int row = 1; row < times.length; row++) {
            assertTrue("places follow the times", times[row - 1] <= times[row]);
        }

        // Leave through the pause menu: quit (item 3), yes.
        game.quitEvent();
        game.choose(3);
        game.waitState(17, 3000);
        // 12340 shows as "12.34": whole seconds, then hundredths taken from the milliseconds.
        assertEquals("the record in the records screen", String.format("%02d.%02d", time / 1000, time % 1000 / 10), game.text(-2080047092));
    }
}
