import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs of GAPS.md section 5, through the real MIDlet as a player presses keys: the main
 * menu's screens and back (job 2), help (7), the menus' tracks (9) and exit (10) in one start; the
 * trial flow (4), name and country (5) and silence with sound off (9) in a second; the volume kept
 * over a restart, the records shown and reset (6, 4) and volume 0 (9) in a third, over two starts.
 */
public class MenusTest {
    /** Block 2 text N, as the game refers to it once state 6 has set the text offset. */
    private static final int TEXT = 0x80000000 | 2 << 26;
    /** The value texts of states 9-11 (training, trial) and the records screens' first record. */
    private static final int VALUE_TRAINING = -2080047093;
    private static final int VALUE_TRIAL = -2080047091;
    private static final int RECORD_100M = -2080047092;
    /** The save areas of the four events (name at +0, country +1, attempts +2, records +4/+5). */
    private static final int[] SAVE_BASES = {-2079916032, -2079916024, -2079915999, -2079915991};

    private GameHarness game;
    private Object stage;

    @After
    public void stop() {
        if (game != null) {
            game.stop();
        }
    }

    @Test
    public void mainMenuScreensHelpMusicAndExit() throws Exception {
        game = GameHarness.start(GameHarness.newRmsDir());
        stage = game.get("StageContext", "instance");
        game.toMainMenu(true);
        game.frames(1);
        // Tracks are PageManager.currentIndex; -1 means no track plays.
        assertEquals("the main menu's track", 0, track());
        assertTrue("its player started", started(0));

        // Job 2: each item to its screen (with its track, job 9) and back; "continue" (item 2)
        // is disabled without trial attempts, so down from item 1 goes to item 3.
        open(0, 10);
        assertEquals(2, track());
        back(8);
        assertEquals(0, track());
        open(1, 11);
        assertEquals(1, track());
        back(8);
        assertEquals(1, selected());
        assertEquals(1, game.instanceField(stage, "disabledCount"));
        assertEquals(2, ((int[]) game.instanceField(stage, "disabledItems"))[0]);
        // Down from item 1 skips the disabled item 2.
        game.press(-2);
        assertEquals(3, selected());
        open(3, 17);
        assertEquals(3, track());
        // The records screen's own "Back" (item 1).
        open(1, 8);
        open(4, 13);
        assertEquals(3, track());
        back(8);

        // Job 7: each help topic shows its own title and text in 23 (19 patches 23's script:
        // topic 0 the general texts 21/108, topic n event n-1's name and help text), back
        // returns to the topics.
        open(5, 19);
        assertEquals(3, track());
        for (int topic = 0; topic < 5; topic++) {
            open(topic, 23);
            List<Integer> shown = texts(game.instanceField(stage, "rootWidget"));
            int title = topic == 0 ? 21 : 16 + topic;
            int text = topic == 0 ? 108 : 109 + topic;
            assertTrue("topic " + topic + " title in " + shown, shown.contains(TEXT | title));
            assertTrue("topic " + topic + " text in " + shown, shown.contains(TEXT | text));
            game.press(-7);
            game.waitState(19, 5000);
            assertEquals(topic, selected());
        }
        game.press(-7);
        game.waitState(8, 5000);

        // Job 7: options, "about" (item 2) is the scrolling text 20; down scrolls it, back returns.
        open(4, 13);
        open(2, 20);
        assertEquals(3, track());
        Object pane = game.instanceField(stage, "scrollPane");
        assertTrue("the about text is longer than its view", (Integer) game.instanceField(stage, "viewHeight")
                < (Integer) game.instanceField(stage, "contentHeight"));
        assertEquals(0, scrollOffset(pane));
        // Holds down for 400 ms, so the text scrolls several frames.
        game.hold(-2, 400);
        assertTrue("scrolled down: " + scrollOffset(pane), scrollOffset(pane) > 0);
        game.press(-7);
        game.waitState(13, 5000);
        back(8);

        // Job 10: exit asks (21, the music stops); "no" returns to 8, "yes" ends the MIDlet.
        open(6, 21);
        assertEquals(-1, track());
        game.press(-5);
        game.waitState(8, 5000);
        open(6, 21);
        // Right (-4) to "yes", then fire. 22 is the state the game is in after ending.
        game.press(-4);
        game.press(-5);
        game.frames(5);
        assertEquals(22, game.state());
        assertTrue("the MIDlet ended", game.ended());
    }

    @Test
    public void trialAttemptsNameCountryWithSoundOff() throws Exception {
        game = GameHarness.start(GameHarness.newRmsDir());
        stage = game.get("StageContext", "instance");
        // Job 9: sound off at the start keeps every screen silent (no track, level 0).
        game.toMainMenu(false);
        game.frames(1);
        assertEquals(-1, track());
        assertEquals(0, game.call("PageManager", "getVolume"));
        assertEquals("continue disabled", 1, game.instanceField(stage, "disabledCount"));

        // A new trial (11) of table tennis (item 3) to the screen before the event (24).
        open(1, 11);
        open(3, 24);
        assertEquals(-1, track());

        // Job 5: the name (25): * deletes, 2 twice gives the second letter of key 2 (upper case
        // first), 6 three times the third of key 6; select saves it in every event's save area.
        open(1, 25);
        assertEquals("PLAYER", game.text(VALUE_TRAINING));
        for (int i = 0; i < 6; i++) {
            // 42 is '*'. Six deletes clear the six letters of "PLAYER".
            game.press(42);
        }
        // 50 is '2' and 54 is '6' (their ASCII codes).
        game.press(50);
        game.press(50);
        game.press(54);
        game.press(54);
        game.press(54);
        assertEquals("Bo", game.text(VALUE_TRAINING));
        game.press(-5);
        game.waitState(24, 5000);
        for (int base : SAVE_BASES) {
            assertEquals("Bo", game.text(base));
        }
        assertEquals("Bo", name(storedArea("save_tabletennis.sav")));

        // Job 5: the country (26): right twice and down once on the flag grid is row 1,
        // column 2: country 10, which 24 then shows.
        open(2, 26);
        assertEquals(0, selected());
        // Right twice (-4) and down once (-2) on the flag grid.
        game.press(-4);
        game.press(-4);
        game.press(-2);
        game.press(-5);
        game.waitState(24, 5000);
        game.frames(1);
        assertEquals(10, game.call("MinigameScene", "getCountry"));
        List<Integer> shown = texts(game.instanceField(stage, "rootWidget"));
        assertTrue("the country in " + shown, shown.contains(TEXT | 40));
        assertEquals("Britain", game.text(TEXT | 40));

        // Job 4: starting the trial counts it (attempts 0, saved), still silent; quitting it
        // leaves "continue" enabled.
        game.choose(0);
        game.scene();
        game.waitScene(3, 10000);
        game.frames(1);
        assertEquals(0, game.call("MinigameScene", "getAttempts"));
        // Byte 14 of the stored area holds the attempts as a big-endian int; byte 10 holds the
        // country.
        assertEquals(0, intAt(storedArea("save_tabletennis.sav"), 14));
        assertEquals(-1, track());
        for (int i = 0; i < 13; i++) {
            assertFalse("player " + i + " silent", started(i));
        }
        game.quitEvent();
        game.frames(1);
        assertEquals("continue enabled", 0, game.instanceField(stage, "disabledCount"));
        open(2, 9);
        assertEquals("the events without attempts disabled", 3, game.instanceField(stage, "disabledCount"));
        assertEquals("table tennis chosen", 3, selected());
        back(8);

        // Job 4: the same event in a new trial asks first (12): "No" returns to 11, "Yes" clears
        // the attempts (saved) and goes on to 24.
        open(1, 11);
        open(3, 12);
        game.press(-5);
        game.waitState(11, 5000);
        open(3, 12);
        game.press(-4);
        game.press(-5);
        game.waitState(24, 5000);
        assertEquals(-1, game.call("MinigameScene", "getAttempts"));
        assertEquals(-1, intAt(storedArea("save_tabletennis.sav"), 14));
        assertEquals("the country kept", 10, intAt(storedArea("save_tabletennis.sav"), 10));
        back(11);
        back(8);
        assertEquals("continue disabled again", 1, game.instanceField(stage, "disabledCount"));
    }

    @Test
    public void volumeKeptRecordsShownAndReset() throws Exception {
        File rms = GameHarness.newRmsDir();
        game = GameHarness.start(rms);
        stage = game.get("StageContext", "instance");
        game.toMainMenu(true);

        // Job 6: options (13), volume (14): up twice from 5, select keeps 7 in menu.sav.
        open(4, 13);
        open(0, 14);
        game.waitPlaced();
        // -1 is up: two steps from 5 give 7.
        game.press(-1);
        game.press(-1);
        assertEquals("the level shown", "7", game.text(-2080047088));
        game.press(-5);
        game.waitState(13, 5000);
        assertEquals(7, game.call("PageManager", "getVolume"));
        RecordStore menu = RecordStore.openRecordStore("menu.sav", false);
        // Record 2 of menu.sav holds the level as a big-endian int.
        assertArrayEquals(new byte[] {0, 0, 0, 7}, menu.getRecord(2));
        menu.closeRecordStore();
        // The MIDlet must be released before the second start on the same folder.
        game.stop();

        // A second start reads the level back. Before it loads the saves, the 100 m gets records
        // as a race would leave them: 12.34 in training (+4), 11.11 in trial (+5).
        game = GameHarness.start(rms);
        stage = game.get("StageContext", "instance");
        game.waitState(7, 5000);
        byte[] area = storedArea("save_100meters.sav");
        // setInt writes big-endian, so 12340 becomes the bytes 0, 0, 0x30, 0x34.
        setInt(area, 22, 12340);
        setInt(area, 26, 11110);
        RecordStore sprint = RecordStore.openRecordStore("save_100meters.sav", false);
        sprint.setRecord(2, area, 0, area.length);
        sprint.closeRecordStore();
        game.toMainMenu(true);
        game.frames(1);
        assertEquals("the level read from menu.sav", 7, game.call("PageManager", "getVolume"));

        // Job 4: the records screens show each mode's records and swap either way (17 <-> 18).
        open(3, 17);
        assertEquals("12.34", game.text(RECORD_100M));
        open(0, 18);
        assertEquals("11.11", game.text(RECORD_100M));
        open(0, 17);
        assertEquals("12.34", game.text(RECORD_100M));
        back(8);
        // The event chooser's panels show the chosen event's training and trial records.
        open(0, 10);
        assertEquals(0, selected());
        for (String panel : new String[] {"primaryPanel", "secondaryPanel"}) {
            Object node = game.instanceField(stage, panel);
            List<Integer> shown = texts(node);
            assertTrue(panel + " shows " + shown, shown.contains(panel.startsWith("p") ? VALUE_TRAINING : VALUE_TRIAL));
            int bottom = ((Integer) node.getClass().getMethod("getPosY").invoke(node)).intValue()
                    + ((Integer) node.getClass().getMethod("outerHeight").invoke(node)).intValue();
            // 320 is the screen height given to the device.
            assertTrue(panel + " on screen: " + bottom, bottom <= 320);
        }
        assertEquals("12.34", game.text(VALUE_TRAINING));
        assertEquals("11.11", game.text(VALUE_TRIAL));
        back(8);

        // Job 6: reset records (15), "Yes": every event's stored area is its default again.
        open(4, 13);
        open(1, 15);
        open(1, 13);
        area = storedArea("save_100meters.sav");
        // Reset writes 99999, which the records screen shows as 99.99 (99999 / 1000 and 999 / 10).
        assertEquals(99999, intAt(area, 22));
        assertEquals(99999, intAt(area, 26));

        // Job 9: volume 0 stops the music, and later screens stay silent.
        open(0, 14);
        game.waitPlaced();
        // Seven downs take the level from 7 to 0.
        for (int i = 0; i < 7; i++) {
            game.press(-2);
        }
        assertEquals(0, game.call("PageManager", "getVolume"));
        assertEquals(-1, track());
        game.press(-5);
        game.waitState(13, 5000);
        back(8);
        assertEquals(-1, track());
        open(3, 17);
        assertEquals(-1, track());
        assertEquals("the reset record shown", "99.99", game.text(RECORD_100M));
    }

    private static void setInt(byte[] area, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // A shift of 24 - 8 * i puts the high byte first.
            area[offset + i] = (byte) (value >> 24 - 8 * i);
        }
    }

    private int selected() {
        return ((Integer) game.instanceField(stage, "selected")).intValue();
    }

    private int track() {
        return game.getInt("PageManager", "currentIndex");
    }

    /** Whether the player of track index is started. */
    private boolean started(int index) {
        Object page = ((Object[]) game.get("PageManager", "tracks"))[index];
        Player player = (Player) game.instanceField(page, "player");
        // A player that was never created counts as not started.
        return player != null && player.getState() == Player.STARTED;
    }

    /** Chooses the item of the current menu and waits for the state it leads to. */
    private void open(int item, int state) {
        game.choose(item);
        game.waitState(state, 5000);
        game.frames(1);
    }

    /** Back (soft right) once the items are in place, to the state it leads to. */
    private void back(int state) {
        game.waitPlaced();
        game.press(-7);
        game.waitState(state, 5000);
        game.frames(1);
    }

    /** The save area an event's record store holds (record 2). */
    private static byte[] storedArea(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(2);
        } finally {
            records.closeRecordStore();
        }
    }

    /** The zero-ended name at the start of a save area. */
    private static String name(byte[] area) throws Exception {
        int end = 0;
        // Reads at most 10 bytes and stops at the first zero.
        while (end < 10 && area[end] != 0) {
            end++;
        }
        return new String(area, 0, end, "ISO-8859-1");
    }

    /** The big-endian int at a byte offset of a save area. */
    private static int intAt(byte[] area, int offset) {
        // The first byte is not masked, so its sign carries. FF FF FF FF reads as -1, the value
        // the attempts checks expect.
        return area[offset] << 24 | (area[offset + 1] & 0xff) << 16 | (area[offset + 2] & 0xff) << 8
                | area[offset + 3] & 0xff;
    }

    private int scrollOffset(Object pane) {
        return ((int[]) game.instanceField(pane, "values"))[1];
    }

    /** The text references of the text nodes under a layout node, in paint order. */
    private List<Integer> texts(Object node) {
        List<Integer> found = new ArrayList<Integer>();
        // Pre-order walk: a node's own reference comes before those under it, and siblings keep
        // their list order.
        for (Object child = game.instanceField(node, "firstChild"); child != null;
                child = game.instanceField(child, "nextSibling")) {
            // Kind 6 marks a text node, whose values[0] is its text reference.
            if (((Integer) game.instanceField(child, "kind")).intValue() == 6) {
                found.add(((int[]) game.instanceField(child, "values"))[0]);
            }
            found.addAll(texts(child));
        }
        return found;
    }
}
