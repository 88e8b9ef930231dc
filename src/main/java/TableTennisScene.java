import javax.microedition.lcdui.Graphics;

/**
 * Stage 3, table tennis. The event itself is still to be written; this holds the members
 * MinigameScene calls.
 */
public final class TableTennisScene extends MinigameScene {

    public final int translateKey(int keyCode) {
        return keyCode;
    }

    public final void handleKey(int keyCode, boolean pressed) {
    }

    public final void update() {
    }

    public final void paint(Graphics graphics) {
    }

    public final void pause() {
    }

    public final void resume() {
    }

    /**
     * Writes the count as digits.
     */
    public static void writeRecord(int address, int count) {
        BitmapFontRenderer.writeDecimal(address, count, -1, false);
    }
}
