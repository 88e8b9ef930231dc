/*
 * Runs the game loop on its own thread and hands key input and painting to the active Playable
 * scene. The UI thread queues key events as mapped bit masks. Each loop pass waits for a 5 ms
 * minimum frame step, swaps in any pending scene, folds queued keys into pressedKeys and
 * newlyPressedKeys, calls update and requests a repaint. The loop then waits on the canvas monitor
 * until paint, which draws the scene, possibly through a back buffer, calls notify. stateFlags and
 * renderFlags carry pause, error, exit and screen-setup requests between threads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *<p>
 * This class is the root game view by extending the LCDUI MIDP Canvas
 * view, and implements Runnable; it is the central run loop and keystroke handler
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static GameCanvas instance;
    /**
     * run passes non-direction key actions to handleKey only when they overlap this mask.
     */
    private int pollMask = 31588351;
    /**
     * Bits of every key currently held, after the scene's translateKey.
     */
    static int pressedKeys;
    /**
     * Bits pressed since the last paint; paint clears them, so each press is seen by one update.
     */
    static int newlyPressedKeys;
    private static int keyQueueSize = 30;
    /**
     * Pending events: bit 31 marks a press and the low bits hold the mapped key. Events beyond 30
     * per frame are dropped.
     */
    private static int[] keyQueue;
    private static int keyQueueCount;
    private Graphics backBufferGraphics;
    private Image backBuffer;

    /**
     * Read from data at startup; 1 defers full-screen mode to the first paint, and any other value
     * sets it in the constructor.
     */
    private static int fullScreenFlag;
    static int screenWidth;
    static int screenHeight;

    /**
     * Device key codes read from the data block and matched in mapKey.
     */
    private static int keySoftLeft;
    private static int keySoftRight;
    private static int keyCustom1;
    private static int keyCustom2;
    private static int keyFire;
    private static int keyUp;
    private static int keyLeft;
    private static int keyDown;
    private static int keyRight;

    /**
     * Scene to switch to, set by setScene; run swaps it in at the start of the next pass.
     */
    private static Playable pendingScene;
    private static Playable activeScene;

    /**
     * Bit 1 means hidden/paused, bit 4 means an exception was caught, and bit 8 means exit was
     * requested.
     */
    private static int stateFlags;
    /**
     * Bit 1 means first-paint setup is pending, bit 4 means the screen size must be re-read, and
     * bit 8 means paint must rebuild the back buffer and clip.
     */
    private static int renderFlags;
    /**
     * Milliseconds between the last two frame starts; it is 5 when the clock has not advanced.
     */
    static int frameDelta;
    static long lastFrameTime;
    private static int frameCount;

    /**
     * The constructor stores itself in instance, so the result of new is not needed.
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            new GameCanvas();
        }
        return instance;
    }

    private GameCanvas() {
        instance = this;
        // Asks the first paint to apply the deferred full-screen setting.
        renderFlags = renderFlags | 1;
        BitmapFontRenderer.initialize();
        fullScreenFlag = BitmapFontRenderer.getInt(1438);

        keySoftLeft = BitmapFontRenderer.getShort(1420);
        keySoftRight = BitmapFontRenderer.getShort(1422);
        keyCustom1 = BitmapFontRenderer.getShort(1434);
        keyCustom2 = BitmapFontRenderer.getShort(1436);
        keyFire = BitmapFontRenderer.getShort(1424);
        keyUp = BitmapFontRenderer.getShort(1426);
        keyLeft = BitmapFontRenderer.getShort(1428);
        keyDown = BitmapFontRenderer.getShort(1430);
        keyRight = BitmapFontRenderer.getShort(1432);

        // Here full-screen mode is set at once, and bit 4 makes run read the new size.
        if (fullScreenFlag != 1) {
            setFullScreenMode(true);
            renderFlags = renderFlags | 4;
        }
        stateFlags = 0;
        keyQueue = new int[keyQueueSize];

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Clears held keys, since releases may have been missed while hidden, and resumes the scene
     * only if hideNotify paused it.
     */
    protected final void showNotify() {
        resetKeyState();
        try {
            if ((stateFlags & 1) != 0) {
                stateFlags = stateFlags & ~1;
                if (activeScene != null) {
                    activeScene.resume();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            stateFlags = stateFlags | 4;
        }
    }

    /**
     * Bit 1 makes repeated hide calls pause the scene only once.
     */
    protected final void hideNotify() {
        try {
            if ((stateFlags & 1) == 0) {
                stateFlags = stateFlags | 1;
                if (activeScene != null) {
                    activeScene.pause();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            stateFlags = stateFlags | 4;
        }
    }

    /**
     * Runs on the UI thread. run holds the same monitor except while waiting, so events are only
     * queued between frames.
     */
    protected final synchronized void keyPressed(int keyCode) {
        try {
            int gameAction;
            try {
                // getGameAction rejects some codes with IllegalArgumentException; those fall back
                // to no game action.
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException iae) {
                gameAction = 0;
            }
            keyCode = mapKey(gameAction, keyCode);
            if (keyQueueCount < keyQueueSize) {
                // Bit 31 tags a press; a key that maps to 0 is queued but ignored by run.
                keyQueue[keyQueueCount++] = 0x80000000 | keyCode;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            stateFlags = stateFlags | 4;
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        try {
            int gameAction = 0;
            try {
                gameAction = getGameAction(keyCode);
            } catch (IllegalArgumentException iae) {
            }
            keyCode = mapKey(gameAction, keyCode);
            if (keyQueueCount < keyQueueSize) {
                // Releases are stored without bit 31.
                keyQueue[keyQueueCount++] = 0 | keyCode;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            stateFlags = stateFlags | 4;
        }
    }

    static void resetKeyState() {
        newlyPressedKeys = pressedKeys = keyQueueCount = 0;
    }

    /**
     * Turns a device key code into one bit. Digits 0–9 (codes 48–57) give bits 4–13, so '5' gives
     * 1<<9 = 512; star gives 1<<14, pound 1<<15, and the data-defined fire key 1<<16. The
     * configured direction keys are checked before the Canvas game actions, and the soft and
     * custom keys after them, so a soft key with a direction game action maps to the direction.
     * Anything else maps to 0.
     */
    private static int mapKey(int gameAction, int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48 + 4);
        }

        if (keyCode == 42) {
            return 16384;
        }

        if (keyCode == 35) {
            return 32768;
        }

        if (keyCode == keyFire) {
            return 65536;
        }

        if (keyCode == keyUp) {
            return 1;
        }

        if (keyCode == keyLeft) {
            return 2;
        }

        if (keyCode == keyDown) {
            return 4;
        }

        if (keyCode == keyRight) {
            return 8;
        }

        switch (gameAction) {
            case UP:
                return 1;
            case LEFT:
                return 4;
            case DOWN:
                return 2;
            case RIGHT:
                return 8;
        }

        if (keyCode == keySoftLeft) {
            return 2097152;
        }

        if (keyCode == keySoftRight) {
            return 4194304;
        }

        if (keyCode == keyCustom1) {
            return 8388608;
        }

        if (keyCode == keyCustom2) {
            return 8388608;
        }

        return 0;
    }

    /**
     * Takes effect at the start of the next loop pass.
     */
    static void setScene(Playable scene) {
        pendingScene = scene;
    }

    /**
     * The loop checks bit 8 after the next update, then destroys the app and ends the thread.
     */
    static void requestExit() {
        stateFlags = stateFlags | 8;
    }

    /**
     * Holds the canvas monitor for a whole pass and releases it only in wait(), which lets key
     * events and paint run. Each pass ends by waiting until paint calls notify.
     */
    public final void run() {
        synchronized (this) {
            while (true) {
                long last;
                try {
                    try {
                        // The size is read here rather than in sizeChanged, and bit 8 makes the
                        // next paint rebuild the back buffer at that size.
                        if ((renderFlags != 0) && (renderFlags & 4) != 0) {
                            screenWidth = instance.getWidth();
                            screenHeight = instance.getHeight();
                            renderFlags = renderFlags & ~4;
                            renderFlags = renderFlags | 8;
                        }
                        // The old scene is dropped and a GC is requested before the new one
                        // becomes active.
                        if (activeScene != pendingScene) {
                            if (activeScene != null) {
                                activeScene = null;
                            }
                            System.gc();
                            activeScene = pendingScene;
                        }
                        // Pacing example: with last 1000 and the clock at 1003, the loop waits
                        // about 2 ms and frameDelta is 5. A clock that has gone back before last
                        // skips the wait, and the frame is stamped last + 5.
                        last = lastFrameTime;
                        // Frames start at least 5 ms apart, as on a phone's display, so the
                        // 5 ms step below never runs the clock ahead of real time.
                        for (long now; (now = System.currentTimeMillis()) >= last && now < last + 5;) {
                            wait(last + 5 - now);
                        }
                        if ((lastFrameTime = System.currentTimeMillis()) <= last) {
                            lastFrameTime = last + 5;
                        }
                        frameDelta = (int) (lastFrameTime - last);
                        ++frameCount;
                        for (int keyIndex = 0; keyIndex < keyQueueCount; ++keyIndex) {
                            int keyCode;
                            // Keys that mapped to zero are skipped.
                            if ((keyCode = keyQueue[keyIndex] & 0x7fffffff) != 0) {
                                boolean pressed = (keyQueue[keyIndex] & 0x80000000) != 0;
                                // The scene may remap the key bit before it is recorded.
                                int keyAction = activeScene != null ? activeScene.translateKey(keyCode) : keyCode;
                                if (pressed) {
                                    newlyPressedKeys = newlyPressedKeys | keyAction;
                                    pressedKeys = pressedKeys | keyAction;
                                } else {
                                    pressedKeys = pressedKeys & ~keyAction;
                                }
                                // Actions with any of the low four bits set never reach handleKey;
                                // only the held and new-press masks record them.
                                if ((keyAction & 0xf) != 0) {
                                    if (pressed) {
                                        switch (keyAction & 0xf) {
                                            default:
                                        }
                                    } else {
                                        switch (keyAction & 0xf) {
                                            case 1:
                                                if ((pressedKeys & 2) == 0) {
                                                }
                                                break;
                                            case 2:
                                                if ((pressedKeys & 1) == 0) {
                                                }
                                                break;
                                            case 4:
                                                if ((pressedKeys & 8) != 0) {
                                                }
                                                break;
                                            default:
                                        }
                                    }
                                } else if ((keyAction & pollMask) != 0) {
                                    // Other actions reach the scene as events when they overlap
                                    // pollMask.
                                    activeScene.handleKey(keyAction, pressed);
                                }
                            }
                        }
                        // The queue is emptied while the monitor is still held, so no event
                        // arrives between the read and the reset.
                        keyQueueCount = 0;
                        // Throws NullPointerException if no scene was set; the catch below flags
                        // stateFlags bit 4 and requests the paint, and the loop continues.
                        activeScene.update();

                        // Checked after update, so a scene can request exit during its own update.
                        if ((stateFlags & 8) != 0) {
                            try {
                                // Errors from destroyApp are ignored so that notifyDestroyed still
                                // runs.
                                GameMidlet.instance.destroyApp(true);
                            } catch (Throwable notdestroyed) {
                            }
                            GameMidlet.instance.notifyDestroyed();
                            return;
                        }
                        // The paint this queues is what wakes the wait in the finally block.
                        repaint();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        stateFlags = stateFlags | 4;
                        // The frame's repaint was skipped; the wait below needs a paint to end.
                        repaint();
                    }
                } finally {

                    try {
                        // Releases the monitor so paint and the key handlers can run; an interrupt
                        // simply starts the next pass.
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread while run is waiting, draws the scene into the back buffer when one
     * exists, and always notifies to start the next loop pass.
     */
    public final synchronized void paint(Graphics graphics) {
        Graphics renderGraphics;
        renderGraphics = null;
        try {
            if (renderFlags != 0) {
                if ((renderFlags & 8) != 0) {
                    // A back buffer is made only when the platform does not double-buffer.
                    if (!isDoubleBuffered()) {
                        backBuffer = Image.createImage(screenWidth, screenHeight);
                        backBufferGraphics = backBuffer.getGraphics();
                    }
                    // Records the screen's clip into the shared clipRect, which applyClip
                    // reapplies on every paint.
                    BitmapFontRenderer.saveClip(graphics, BitmapFontRenderer.clipRect);
                    renderFlags = renderFlags & ~8;
                }
                if ((renderFlags & 1) != 0) {
                    // The deferred full-screen switch from the constructor; bit 4 then makes run
                    // re-read the size.
                    if (fullScreenFlag == 1) {
                        setFullScreenMode(true);
                        renderFlags = renderFlags | 4;
                    }
                    renderFlags = renderFlags & ~1;
                }
            }
            if (backBufferGraphics != null) {
                // The screen graphics is kept for the final copy while the scene paints
                // off-screen.
                renderGraphics = graphics;
                graphics = backBufferGraphics;
            }
            BitmapFontRenderer.applyClip(graphics, BitmapFontRenderer.clipRect);
            if (activeScene == null) {
                return;
            }
            activeScene.paint(graphics);
        } catch (Throwable t) {
            t.printStackTrace();
            stateFlags = stateFlags | 4;
        } finally {
            // New presses last exactly one update/paint cycle.
            newlyPressedKeys = 0;
            if (backBufferGraphics != null) {
                renderGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            // Wakes the run thread's wait, even when painting failed.
            notify();
        }
    }

    /**
     * Only flags the change; run reads the new size on its next pass.
     */
    protected final void sizeChanged(int width, int height) {
        renderFlags = renderFlags | 4;
    }
}
