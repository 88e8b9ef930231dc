/*
 * Entry point that, on first start, creates the GameCanvas singleton, queues the subclass's
 * createScene result as its pending scene, shows the canvas and starts its run loop on a new
 * thread. Later starts resume the canvas through showNotify, and pauseApp hides it through
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Entry midlet: creates the game canvas, hands it the first scene and starts
 * its run loop.
 */

public abstract class GameMidlet extends MIDlet {
    static GameMidlet instance;

    protected abstract Playable createScene();

    protected final void startApp() {
        if (instance == null) {
            instance = this;
            GameCanvas.getInstance();
            GameCanvas.setScene(createScene());

            Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
            new Thread(GameCanvas.getInstance()).start();
        } else
            GameCanvas.getInstance().showNotify();
    }

    protected final void destroyApp(boolean unconditional) {
        GameCanvas.getInstance();
        Display.getDisplay(this).setCurrent(null);
        System.gc();
    }

    protected final void pauseApp() {
        GameCanvas.getInstance().hideNotify();
    }

}
