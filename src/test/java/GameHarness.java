import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the real MIDlet {@code Beijing} in MicroEmulator without a window, in this JVM, on a
 * 240x320 screen, as {@code org.microemu.app.Headless} does. Each start is a new emulator whose
 * MIDlet class loader loads the game from target/classes again (fresh static state); its record
 * stores are the files of the folder given to {@link #start}. {@link #start} fails the test when
 * the MIDlet does not start. Game members are read by reflection through the MIDlet's loader.
 */
public final class GameHarness {
    /**
     * Also the base of every wait on the run loop; frames adds 50 ms for each frame it waits for.
     */
    private static final int FRAME_TIMEOUT_MS = 5000;
    /**
     * The appender fills this list from emulator threads, so every access locks on it. Each start
     * clears it.
     */
    private static final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
    private static final List<File> tempDirs = new ArrayList<File>();
    /** Shared by every start: each one starts two threads that never end. */
    private static final J2SEInputMethod inputMethod = new J2SEInputMethod();

    static {
        // Set in the static block so it is in place before the emulator first touches AWT.
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator's log and messages: kept for failure texts instead of the console.
        Logger.removeAllAppenders();
        // Only ERROR events are kept; events at other levels are dropped.
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR) {
                synchronized (errors) {
                    errors.add(event);
                }
            }
        });
        // Record-store folders outlive every test and are removed only when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (File dir : tempDirs) {
                deleteTree(dir);
            }
        }));
    }

    private final Common emulator;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final MIDlet midlet;
    private final ClassLoader loader;
    private final DisplayAccess displayAccess;
    /** The threads the MIDlet started (its run loop), for failure texts. */
    private final List<Thread> gameThreads = new ArrayList<Thread>();
    /**
     * Written by the emulator's thread in notifyDestroyed and by stop. Read by the test thread in
     * every wait loop.
     */
    private volatile boolean ended;
    private boolean stopped;

    private GameHarness(File rmsDir) {
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so the game's data files
                // come from its own loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Every platform request is refused.
                return false;
            }
        };
        emulator = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // MIDletBridge sends every MIDlet's call to the last emulator made, so one from an
                // earlier start is not this MIDlet's end. The launcher Common would show next is
                // of no use here.
                if (midlet != null && midletContext != null && midletContext.getMIDlet() == midlet) {
                    ended = true;
                }
            }
        };
        // The 240 by 320 size here is the size screen() copies and the panel checks assume.
        // "Beijing" is the MIDlet class loaded from the appclasspath.
        List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--resizableDevice", "240", "320",
                "--appclasspath", classesDir(), "Beijing"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Each start keeps its stores in the given folder. A fresh folder gives empty stores; a
        // reused one carries the saves into the next start.
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        // Threads alive before initMIDlet. Any MIDletThread not in this set belongs to this start
        // and is reported in failure texts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        emulator.initMIDlet(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MIDletThread && !before.contains(thread)) {
                gameThreads.add(thread);
            }
        }
        // Without a started MIDlet the launcher stays the current one.
        MIDlet current = emulator.getLauncher().getCurrentMIDlet();
        // Left null when the launcher is still current; start turns that into a test failure.
        midlet = current != null && "Beijing".equals(current.getClass().getName()) ? current : null;
        loader = midlet == null ? null : midlet.getClass().getClassLoader();
        // Every key event goes through this object. It is null when the MIDlet did not start.
        displayAccess = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet with its record stores in rmsDir; fails the test if it does not start. */
    public static GameHarness start(File rmsDir) {
        synchronized (errors) {
            // Otherwise errors logged by an earlier start would appear in this start's failure
            // texts.
            errors.clear();
        }
        GameHarness game = new GameHarness(rmsDir);
        // The MIDlet object can exist even if the game never set GameMidlet.instance. Both must be
        // present for the start to count.
        if (game.midlet == null || game.get("GameMidlet", "instance") == null) {
            // Releases whatever did start before failing, so the next start shares none of it.
            game.stop();
            throw game.failure("the MIDlet Beijing did not start");
        }
        return game;
    }

    /** A fresh empty folder for record stores, deleted when the JVM exits. */
    public static File newRmsDir() {
        try {
            File dir = Files.createTempDirectory("beijing-rms").toFile();
            synchronized (tempDirs) {
                tempDirs.add(dir);
            }
            return dir;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a MicroEmulator key code, two frames each, so the game sees one press. */
    public void press(int keyCode) {
        // A key sent after notifyDestroyed fails here and names the state, instead of stalling a
        // later wait.
        checkRunning();
        displayAccess.keyPressed(keyCode);
        // The frame count is taken only after the canvas has the event. Otherwise the two frames
        // could pass before the key arrives.
        delivered();
        frames(2);
        displayAccess.keyReleased(keyCode);
        delivered();
        frames(2);
    }

    /**
     * Keeps a key down for at least millis between the frames that see the press and the release.
     * Used to swing and to scroll for a measured time.
     */
    public void hold(int keyCode, int millis) {
        checkRunning();
        displayAccess.keyPressed(keyCode);
        delivered();
        frames(2);
        sleep(millis);
        displayAccess.keyReleased(keyCode);
        delivered();
        frames(2);
    }

    /** Waits until the display's event queue has handed the canvas every key event sent so far. */
    private void delivered() {
        CountDownLatch latch = new CountDownLatch(1);
        // callSerially runs after the events already queued on the display. The latch therefore
        // opens only once the key event sent before it has been dispatched.
        displayAccess.getDisplay().callSerially(latch::countDown);
        try {
            if (!latch.await(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw failure("the display's event queue stalled in state " + state());
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early with the flag restored, and the caller goes on.
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the run loop has gone n more frames; fails if it stalls while the MIDlet runs. */
    public void frames(int n) {
        int target = frameCount() + n;
        // For example, n = 2 gives 5000 + 100 = 5100 ms.
        long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS + 50L * n;
        // Stops once the MIDlet has ended, because its run loop no longer counts frames then.
        while (frameCount() < target && !ended) {
            if (System.currentTimeMillis() > deadline) {
                throw failure("the run loop stalled at frame " + frameCount() + " in state " + state());
            }
            sleep(2);
        }
    }

    private int frameCount() {
        return getInt("GameCanvas", "frameCount");
    }

    /** A static field of a game class, loaded through the MIDlet's class loader. */
    public Object get(String className, String field) {
        try {
            // A null target reads the static field.
            return field(gameClass(className), field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(String className, String field) {
        // Accepts any numeric field type. A null field value throws NullPointerException.
        return ((Number) get(className, field)).intValue();
    }

    /** An instance field of a game object (declared in its class or a superclass). */
    public Object instanceField(Object target, String field) {
        try {
            // Searches from the object's runtime class upward, so a subclass field hides one of
            // the same name higher up.
            return field(target.getClass(), field).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method without arguments of a game class. */
    public Object call(String className, String staticMethod) {
        try {
            // Finds only methods declared in the class itself, not inherited ones. Any failure,
            // including one thrown by the method, is wrapped with Class.method as the message.
            return invoke(gameClass(className).getDeclaredMethod(staticMethod));
        } catch (Throwable e) {
            throw new RuntimeException(className + "." + staticMethod, e);
        }
    }

    /** StageContext's current state (the requested one, applied at the next update), -1 before it exists. */
    public int state() {
        return stageField("state");
    }

    /** Waits until StageContext has run at least one frame in the state. */
    public void waitState(int state, int timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        // Both fields must match. state alone can already hold a requested state that no update
        // has applied yet.
        while (stageField("state") != state || stageField("currentState") != state) {
            // An ended MIDlet can never reach the state, so the wait fails at once instead of at
            // the deadline.
            if (ended || System.currentTimeMillis() > deadline) {
                throw failure("state " + state + " not reached in " + timeoutMillis + " ms: state " + state()
                        + ", frame " + frameCount() + (ended ? ", the MIDlet ended" : ""));
            }
            sleep(2);
        }
    }

    private int stageField(String field) {
        Object stageContext = get("StageContext", "instance");
        // -1 matches no real state, so waits keep polling until StageContext.instance exists.
        return stageContext == null ? -1 : ((Integer) instanceField(stageContext, field)).intValue();
    }

    /**
     * From the start to the main menu: the sound prompt answered (fire on "yes" or on the
     * default "no"), each splash passed with fire, the loading bar waited out.
     */
    public void toMainMenu(boolean soundOn) {
        // 7 is the sound prompt; -4 moves right to "yes" and -5 is fire.
        waitState(7, 5000);
        if (soundOn) {
            press(-4);
        }
        press(-5);
        // States 2 to 4 are the three splashes. 8, the main menu, follows the loading bar.
        for (int splash = 2; splash <= 4; splash++) {
            waitState(splash, 3000);
            press(-5);
        }
        waitState(8, 8000);
    }

    /**
     * From the main menu, main-menu item 0 (training, state 10) or 1 (trial, state 11), the event
     * (0 100 m, 1 hammer throw, 2 swimming, 3 table tennis), then "start" on state 24; returns the
     * event's scene.
     */
    public Object openEvent(int menuItem, int event) {
        choose(menuItem);
        // Item 0 leads to state 10, item 1 to state 11.
        waitState(10 + menuItem, 3000);
        choose(event);
        waitState(24, 3000);
        // Item 0 of state 24 is "start".
        choose(0);
        return scene();
    }

    /** Waits until the menu's items are in place, moves down to the item and selects it. */
    public void choose(int item) {
        Object stageContext = get("StageContext", "instance");
        waitPlaced();
        // At most eight downs, so an item the cursor never lands on cannot loop forever. Fire then
        // picks whatever is selected.
        for (int i = 0; i < 8 && ((Integer) instanceField(stageContext, "selected")).intValue() != item; i++) {
            press(-2);
        }
        // Waits again so that fire reaches a settled menu after the moves.
        waitPlaced();
        press(-5);
    }

    public void waitPlaced() {
        Object stageContext = get("StageContext", "instance");
        long deadline = System.currentTimeMillis() + 3000;
        // Two frames first, so the flag is read only after the current screen has been updated at
        // least twice.
        frames(2);
        while (!((Boolean) instanceField(stageContext, "placementFinished")).booleanValue()) {
            if (System.currentTimeMillis() > deadline) {
                throw failure("the menu items of state " + state() + " not in place");
            }
            frames(1);
        }
    }

    /** Waits for the event's scene that "start" loads, and returns it. */
    public Object scene() {
        long deadline = System.currentTimeMillis() + 5000;
        Object scene;
        // currentScene is static and is polled once per frame, for up to 5 s.
        while ((scene = get("MinigameScene", "currentScene")) == null) {
            if (System.currentTimeMillis() > deadline) {
                throw failure("no event started from state " + state());
            }
            frames(1);
        }
        return scene;
    }

    /** The running scene's state (MinigameScene.state). */
    public int sceneState() {
        // Goes through scene(), so it waits for a scene to exist before reading its state.
        return ((Integer) instanceField(scene(), "state")).intValue();
    }

    public void waitScene(int state, int timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (sceneState() != state) {
            if (System.currentTimeMillis() > deadline) {
                throw failure("scene state " + state + " not reached: " + sceneState());
            }
            frames(1);
        }
    }

    /** Waits until the pause menu of the running scene shows its part (0 menu, 1 help, 2 volume, 3 quit). */
    public void waitPhase(int phase) {
        long deadline = System.currentTimeMillis() + 3000;
        while (((Integer) instanceField(scene(), "phase")).intValue() != phase) {
            if (System.currentTimeMillis() > deadline) {
                throw failure("pause menu phase " + phase + " not reached");
            }
            frames(1);
        }
    }

    /** Leaves the running event through its pause menu (quit, item 3, then yes) to the main menu. */
    public void quitEvent() {
        // -7 (soft right) opens the pause menu. After quit is chosen and phase 3 shows, three
        // frames pass before moving right (-4) to "yes" and firing.
        press(-7);
        choose(3);
        waitPhase(3);
        frames(3);
        press(-4);
        press(-5);
        waitState(8, 5000);
    }

    /**
     * Calls a static game method through a method handle: after 15 calls of one method,
     * Method.invoke defines an accessor class through the method's class loader, which
     * MicroEmulator's MIDlet class loader refuses (IllegalAccessError).
     */
    private static Object invoke(Method method, Object... args) throws Throwable {
        method.setAccessible(true);
        return MethodHandles.lookup().unreflect(method).invokeWithArguments(args);
    }

    /** The zero-ended text at a data reference, as the game's BitmapFontRenderer holds it. */
    public String text(int reference) {
        try {
            Method resolve = gameClass("BitmapFontRenderer").getMethod("resolveAddress", int.class);
            int address = ((Integer) invoke(resolve, reference)).intValue();
            // The high bits of the address pick the block and the low 20 bits the byte offset:
            // 0x00300010 is block 3, offset 16.
            byte[] block = ((byte[][]) get("BitmapFontRenderer", "dataBlocks"))[address >> 20];
            int start = address & 0xfffff;
            int end = start;
            while (block[end] != 0) {
                end++;
            }
            // ISO-8859-1 maps each byte to one char, so the string has exactly as many chars as
            // bytes.
            return new String(block, start, end - start, "ISO-8859-1");
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /** The MIDlet called notifyDestroyed. */
    public boolean ended() {
        return ended;
    }

    /**
     * Ends the MIDlet as its own exit does (the run loop's exit flag), else destroys it, and waits
     * until MicroEmulator has released it, so the next start shares none of its state.
     */
    public void stop() {
        // A start whose MIDlet never became current has nothing to release.
        if (stopped || midlet == null) {
            return;
        }
        stopped = true;
        // First tries the game's own exit flag. A failing call or a MIDlet that does not end
        // within 5 s falls through to destroyApp.
        if (!ended) {
            try {
                call("GameCanvas", "requestExit");
                waitUntil(() -> ended);
            } catch (RuntimeException e) {
                // The game is broken; it is destroyed below.
            }
        }
        if (ended) {
            // The game's thread releases its context after notifyDestroyed.
            waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null);
        } else {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                // Already broken; the context is released all the same.
            }
            MIDletContext context = MIDletBridge.getMIDletContext(midlet);
            if (context != null) {
                MIDletBridge.destroyMIDletContext(context);
            }
            // Marks the MIDlet gone, so later waits stop and key presses fail at once.
            ended = true;
        }
        // Ends the display's event thread and timer.
        displayAccess.clean();
    }

    private static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
        // Gives up at the deadline without failing, whether or not the condition holds.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            sleep(2);
        }
    }

    /** The current display buffer, for debugging. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        // Same size as the device arguments. With no display image yet, the copy stays black.
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        if (image != null) {
            copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        }
        return copy;
    }

    private void checkRunning() {
        if (ended) {
            throw failure("a key was pressed after the MIDlet ended, in state " + state());
        }
    }

    private Class<?> gameClass(String className) {
        try {
            // Uses the MIDlet's loader, not the test's. The test class path holds its own copy of
            // the game classes, whose static state is not the running game's.
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new RuntimeException("no field " + name + " in " + type.getName());
    }

    /** The folder holding the compiled game and its data files (target/classes). */
    private static String classesDir() {
        URL url = GameHarness.class.getClassLoader().getResource("Beijing.class");
        try {
            // The game is in the default package, so the folder holding Beijing.class is the class
            // root. A missing resource raises a NullPointerException, which is wrapped with the
            // message below.
            return new File(url.toURI()).getParent();
        } catch (Exception e) {
            throw new RuntimeException("Beijing.class not found on the test class path", e);
        }
    }

    /** A test failure with where the game's threads are and what MicroEmulator logged as errors. */
    private AssertionError failure(String text) {
        StringBuilder message = new StringBuilder(text);
        // Only threads still alive are listed, each with at most its six top stack frames.
        for (Thread thread : gameThreads) {
            if (thread.isAlive()) {
                message.append("; ").append(thread.getName()).append(' ').append(thread.getState());
                StackTraceElement[] stack = thread.getStackTrace();
                for (int i = 0; i < Math.min(stack.length, 6); i++) {
                    message.append(i == 0 ? " at " : " < ").append(stack[i]);
                }
            }
        }
        Throwable cause = null;
        synchronized (errors) {
            for (LoggingEvent event : errors) {
                message.append("; MicroEmulator: ").append(event.getMessage());
                // The first logged throwable becomes the error's cause; later errors add only
                // their messages.
                if (cause == null) {
                    cause = event.getThrowable();
                }
            }
        }
        message.append(" (the game's console output is in target/surefire-reports)");
        return new AssertionError(message.toString(), cause);
    }

    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The sleep is cut short and the interrupt flag is restored.
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteTree(File file) {
        // listFiles is null for a plain file. Children go first because File.delete leaves a
        // non-empty folder in place.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
