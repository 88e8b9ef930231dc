import javax.microedition.lcdui.Graphics;

/**
 * Stage 0, the 100 m race. The event itself is still to be written; this holds the members
 * MinigameScene calls.
 */
public final class HundredMetersScene extends MinigameScene {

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
     * Writes a time in ms as dd.dd, e.g. 10520 as "10.52"; the target needs 6 bytes.
     */
    public static void restoreState(int address, int millis) {
        BitmapFontRenderer.setByte(address, (byte)(millis / 10000 % 10 + 48));
        BitmapFontRenderer.setByte(address + 1, (byte)(millis / 1000 % 10 + 48));
        BitmapFontRenderer.setByte(address + 2, (byte)46);
        BitmapFontRenderer.setByte(address + 3, (byte)(millis / 100 % 10 + 48));
        BitmapFontRenderer.setByte(address + 4, (byte)(millis / 10 % 10 + 48));
        BitmapFontRenderer.setByte(address + 5, (byte)0);
    }
}
