import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 3 (and 4) for table tennis: a match from the main menu played with the keys to its result
 * table, and the rule that a miss, or a stroke before the ball is in reach, is the rival's point.
 */
public class TableTennisTest {
    /** TableTennisScene.FULL and REACH: the ball's way across, and from where a press returns it. */
    private static final int FULL = 1048576;
    /**
     * FULL / 2 is 524288, twice REACH, so a ball there is out of reach.
     */
    private static final int REACH = 262144;

    private GameHarness game;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    /** Starts the game without sound and opens table tennis from main-menu item 0 (training) or 1 (trial). */
    private void openTableTennis(int menuItem) {
        game = GameHarness.start(GameHarness.newRmsDir());
        game.toMainMenu(false);
        // The events in stage order: table tennis is the fourth.
        game.openEvent(menuItem, 3);
        game.waitScene(3, 8000);
    }

    private int field(String name) {
        Object scene = game.get("MinigameScene", "currentScene");
        // Returns -1 when no scene is current, so the polling loops keep waiting instead of
        // failing on null.
        return scene == null ? -1 : ((Integer) game.instanceField(scene, name)).intValue();
    }

    @Test
    public void trialMatchPlayedWithTheKeysEndsInTheResultTableAndBecomesTheRecord() throws Exception {
        openTableTennis(1);
        game.press(-5);
        // Each ball coming to the player is struck once well in reach; a press the game takes late
        // may still lose a point, so the test reads the score rather than expecting 11-0.
        long deadline = System.currentTimeMillis() + 90000;
        while (field("state") != 9) {
            assertTrue("the match did not end", System.currentTimeMillis() < deadline);
            // Only while the ball comes at the player (ballDir < 0) and is within REACH / 2,
            // 131072, well inside reach.
            if (field("state") == 5 && field("ballDir") < 0 && field("ballPos") <= REACH / 2) {
                game.press(-5);
            }
            else {
                game.frames(1);
            }
        }
        game.frames(3);
        int player = field("playerPoints");
        int rival = field("rivalPoints");
        // Exactly one side reaches 11.
        assertTrue("one side has 11: " + player + "-" + rival, (player == 11) != (rival == 11));
        assertTrue("the player scored", player > 0);
        // The winner's row first; the last row drawn leaves its count in the value text.
        int[] stats = (int[]) game.instanceField(game.get("MinigameScene", "currentScene"), "stats");
        assertEquals(Math.max(player, rival), stats[0]);
        assertEquals(Math.min(player, rival), stats[1]);
        assertEquals(String.valueOf(stats[1]), game.text(0x80000000 | 1 << 26 | 5 << 16 | 14));
        assertEquals("the count is the trial record", player, ((int[]) game.call("MinigameScene", "readRecordBuffer"))[0]);
        // Attempts is 1 after a won match, -1 after a lost one; fire then leads to scene state 90
        // or 80 to match.
        assertEquals("a won first match goes on to the second", player == 11 ? 1 : -1, game.call("MinigameScene", "getAttempts"));
        game.press(-5);
        game.waitScene(player == 11 ? 90 : 80, 2000);
    }

    @Test
    public void aMissOrAnEarlyStrokeIsTheRivalsPoint() {
        openTableTennis(0);
        game.press(-5);
        // The rival serves the first two points.
        game.waitScene(5, 3000);
        game.waitScene(6, 3000);
        assertEquals(1, field("rivalPoints"));
        assertEquals(0, field("playerPoints"));
        game.waitScene(5, 3000);
        // Waits until the ball is past FULL / 2, beyond REACH, so the press comes early.
        while (field("ballPos") <= FULL / 2) {
            game.frames(1);
        }
        game.press(-5);
        // The early stroke ends the point at once: state 6 right after the press, and the rival
        // leads 2-0.
        assertEquals(6, field("state"));
        assertEquals(2, field("rivalPoints"));
        assertEquals(0, field("playerPoints"));
    }
}
