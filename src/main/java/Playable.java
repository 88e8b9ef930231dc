import javax.microedition.lcdui.Graphics;

/**
 * A scene the game canvas runs: it translates and receives keys, is updated and painted once a
 * frame, and is paused and resumed with the canvas.
 */
public interface Playable {
    /**
     * Returns the code the scene works with for a raw key code.
     */
    int translateKey(int keyCode);

    void handleKey(int keyCode, boolean pressed);

    void update();

    void paint(Graphics graphics);

    void pause();

    void resume();
}
