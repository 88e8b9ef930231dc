/**
 * Holds static music, label and timer state. Up to 13 MidiPlayer tracks are created in order by
 * addTrack, which returns true once full, and one plays at a time. setSuspended(true) remembers
 * and stops it, setSuspended(false) lets update replay it on the 51st update call, and update
 * restarts tracks 0–3 when they stop. setVolume sets every track to ten times the volume and
 * disables playback at 0. Eight timers hold deadlines from BitmapFontRenderer.getTime; between
 * beginPause and endPause, timers 0–5 read unexpired and are pushed back by the pause length.
 * createLayers builds two label sprites that setLayerVisibility shows or hides.
 */
public final class PageManager {
    private static int count = 0;
    private static MidiPlayer[] tracks = new MidiPlayer[13];
    private static int currentIndex = -1;
    private static boolean currentLoop;
    private static int pendingIndex;
    private static boolean pendingLoop;
    private static int pendingDelay;
    public static boolean enabled;
    public static LayoutNode rootLayer;
    private static LayoutNode rightLabelLayer;
    private static LayoutNode leftLabelLayer;
    private static long[] timers = new long[8];
    private static long pauseStart = 0;
    public static String version = BitmapFontRenderer.getProperty("MIDlet-Version", "1.1.1");
    public static int textOffset = 0;

    public static boolean addTrack() {
        if (count < 13) {
            tracks[count] = new MidiPlayer(count, MidiPlayer.MUSICFLAG_MIDI);
            count++;
            return false;
        }
        return true;
    }

    public static void stopActive() {
        if (currentIndex != -1) {
            MidiPlayer track = tracks[currentIndex];
            if (track != null) {
                track.stop();
                currentIndex = -1;
                currentLoop = false;
            }
        }
    }

    public static void playTrack(int index, boolean loop) {
        if (enabled) {
            if(index == currentIndex) {
                boolean isPlaying = false;
                // Assumes all 13 slots were filled by addTrack; an empty slot throws
                // NullPointerException here.
                for (int i = 0; i < 13; ++i) {
                    if (!tracks[i].isStopped()) { isPlaying = true; break; }
                }
                if (isPlaying) return;
            }
            if (index >= 0) {
                stopActive();
                if (currentIndex < 0) {
                    if(loop) tracks[index].play(-1);
                    else tracks[index].play(1);
                    currentIndex = index;
                    currentLoop = loop;
                    pendingDelay = 0;
                }
            }
        }
    }

    /**
     * True saves and stops the current one,
     * false schedules a delayed resume.
     */
    public static void setSuspended(boolean suspended) {
        if (suspended) {
            pendingIndex = currentIndex;
            pendingLoop = currentLoop;
            stopActive();
        } else if (PageManager.enabled && pendingIndex != -1) {
            pendingDelay = 1;
        }
    }

    public static void update() {
        if (currentIndex >= 0 && currentIndex <= 3 && tracks[currentIndex].isStopped()) {
            playTrack(currentIndex, false);
        }
        if(pendingDelay > 0){
            if((pendingDelay++) > 50){
                pendingDelay = 0;
                playTrack(pendingIndex,pendingLoop);
            }
        }


    }

    public static void setVolume(int volume) {
        for (int i = 0; i < 13; ++i)
            tracks[i].setLevel(volume * 10);
        enabled = volume != 0;
    }

    public static int getVolume() {
        return tracks[0].getLevel() / 10;
    }

    public static void createLayers() {
        rootLayer = LayoutNode.createBox(0, 0, BitmapFontRenderer.getWidth(), BitmapFontRenderer.getHeight());
        LayoutNode parent = LayoutNode.createColumn(rootLayer, true);

        LayoutNode.createStretch(parent);
        leftLabelLayer = LayoutNode.createLabel(parent = LayoutNode.createRow(parent, false), -2146697156);
        leftLabelLayer.getSprite().setCurrentFrame(0);
        LayoutNode.createStretch(parent);

        rightLabelLayer = LayoutNode.createLabel(parent, -2146697156);
        rightLabelLayer.getSprite().setCurrentFrame(0);
        rootLayer.validate();
    }

    public static void setLayerVisibility(int leftIndex, int rightIndex) {
        if (leftIndex < 0) {
            leftLabelLayer.setVisible(false);
        } else {
            leftLabelLayer.setVisible(true);
            leftLabelLayer.getSprite().setCurrentFrame(leftIndex);
        }
        if (rightIndex < 0) {
            rightLabelLayer.setVisible(false);
        } else {
            rightLabelLayer.setVisible(true);
            rightLabelLayer.getSprite().setCurrentFrame(rightIndex);
        }
    }

    public static void setTimer(int index, long ms) {
        timers[index] = BitmapFontRenderer.getTime() + ms;
    }

    public static boolean isTimerExpired(int index) {
        if (pauseStart != 0 && index < 6) return false;
        return timers[index] <= BitmapFontRenderer.getTime();
    }

    public static void beginPause() {
        if (pauseStart == 0) pauseStart = BitmapFontRenderer.getTime();
    }

    public static void endPause() {
        long elapsed = BitmapFontRenderer.getTime() - pauseStart;
        for (int i = 0; i < 8; ++i) {
            if (i < 6) timers[i] += elapsed;
        }
        pauseStart = 0;
    }

    public static int applyOffset(int textRef) {
        return textRef - -2013265920 + textOffset;
    }
}
