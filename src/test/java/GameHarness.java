import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * Nothing paces the run loop here (MicroEmulator sets no frame cap), and each frame moves the
 * game's clock on by at least 5 ms, so game time runs ahead of real time: count frames, not ms.
 */
public final class GameHarness {
    private static final int FRAME_TIMEOUT_MS = 5000;
    private static final List<LoggingEvent> errors = new ArrayList<LoggingEvent>();
    private static final List<File> tempDirs = new ArrayList<File>();

    static {
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator's log and messages: kept for failure texts instead of the console.
        Logger.removeAllAppenders();
        Logger.addAppender(event -> {
            if (event.getLevel() == LoggingEvent.ERROR) {
                synchronized (errors) {
                    errors.add(event);
                }
            }
        });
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
    private volatile boolean ended;

    private GameHarness(File rmsDir) {
        final J2SEInputMethod inputMethod = new J2SEInputMethod();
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
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // The launcher MIDlet Common would show next is of no use here.
                ended = true;
            }
        };
        List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--resizableDevice", "240", "320",
                "--appclasspath", classesDir(), "Beijing"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rmsDir;
            }
        });
        emulator.initMIDlet(true);
        // Without a started MIDlet the launcher stays the current one.
        MIDlet current = emulator.getLauncher().getCurrentMIDlet();
        midlet = current != null && "Beijing".equals(current.getClass().getName()) ? current : null;
        loader = midlet == null ? null : midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with its record stores in rmsDir; fails the test if it does not start. */
    public static GameHarness start(File rmsDir) {
        synchronized (errors) {
            errors.clear();
        }
        GameHarness game = new GameHarness(rmsDir);
        if (game.midlet == null || game.get("GameMidlet", "instance") == null) {
            game.stop();
            throw failure("the MIDlet Beijing did not start");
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
        DisplayAccess displayAccess = displayAccess();
        displayAccess.keyPressed(keyCode);
        delivered(displayAccess);
        frames(2);
        displayAccess.keyReleased(keyCode);
        delivered(displayAccess);
        frames(2);
    }

    public void hold(int keyCode, int millis) {
        DisplayAccess displayAccess = displayAccess();
        displayAccess.keyPressed(keyCode);
        delivered(displayAccess);
        frames(2);
        sleep(millis);
        displayAccess.keyReleased(keyCode);
        delivered(displayAccess);
        frames(2);
    }

    /** Waits until the display's event queue has handed the canvas every key event sent so far. */
    private void delivered(DisplayAccess displayAccess) {
        CountDownLatch latch = new CountDownLatch(1);
        displayAccess.getDisplay().callSerially(latch::countDown);
        try {
            if (!latch.await(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw failure("the display's event queue stalled in state " + state());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Waits until the run loop has gone n more frames; fails if it stalls while the MIDlet runs. */
    public void frames(int n) {
        int target = frameCount() + n;
        long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS + 50L * n;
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
            return field(gameClass(className), field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    /** An instance field of a game object (declared in its class or a superclass). */
    public Object instanceField(Object target, String field) {
        try {
            return field(target.getClass(), field).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method without arguments of a game class. */
    public Object call(String className, String staticMethod) {
        try {
            Method method = gameClass(className).getDeclaredMethod(staticMethod);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Exception e) {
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
        while (stageField("state") != state || stageField("currentState") != state) {
            if (ended || System.currentTimeMillis() > deadline) {
                throw failure("state " + state + " not reached in " + timeoutMillis + " ms: state " + state()
                        + ", frame " + frameCount() + (ended ? ", the MIDlet ended" : ""));
            }
            sleep(2);
        }
    }

    private int stageField(String field) {
        Object stageContext = get("StageContext", "instance");
        return stageContext == null ? -1 : ((Integer) instanceField(stageContext, field)).intValue();
    }

    /** The MIDlet called notifyDestroyed. */
    public boolean ended() {
        return ended;
    }

    /** Ends the MIDlet as its own exit does (the run loop's exit flag), else destroys it. */
    public void stop() {
        if (!ended && midlet != null) {
            try {
                call("GameCanvas", "requestExit");
                long deadline = System.currentTimeMillis() + 1000;
                while (!ended && System.currentTimeMillis() < deadline) {
                    sleep(2);
                }
            } catch (RuntimeException e) {
                // The game never got that far; it is destroyed below.
            }
        }
        if (!ended && midlet != null) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                // Already broken; the context is released below all the same.
            }
        }
        if (midlet != null) {
            MIDletContext context = MIDletBridge.getMIDletContext(midlet);
            if (context != null) {
                MIDletBridge.destroyMIDletContext(context);
            }
        }
        ended = true;
    }

    /** The current display buffer, for debugging. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        if (image != null) {
            copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        }
        return copy;
    }

    private DisplayAccess displayAccess() {
        if (ended) {
            throw failure("a key was pressed after the MIDlet ended, in state " + state());
        }
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private Class<?> gameClass(String className) {
        try {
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
            return new File(url.toURI()).getParent();
        } catch (Exception e) {
            throw new RuntimeException("Beijing.class not found on the test class path", e);
        }
    }

    /** A test failure carrying what MicroEmulator logged as errors since the start. */
    private static AssertionError failure(String text) {
        StringBuilder message = new StringBuilder(text);
        Throwable cause = null;
        synchronized (errors) {
            for (LoggingEvent event : errors) {
                message.append("; MicroEmulator: ").append(event.getMessage());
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
            Thread.currentThread().interrupt();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
