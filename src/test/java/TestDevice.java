import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's device with no window, as
 * org.microemu.app.Headless does (saves in memory, classes from the test's own class loader so
 * the test sees the game's static state), then drives it by key codes and waits on its frames.
 * Each test class runs in a JVM of its own (see the pom), so the game starts once per class.
 */
public class TestDevice {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

    private static GameCanvas game;

    public static synchronized GameCanvas start() {
        if (game == null) {
            System.setProperty("java.awt.headless", "true");
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public java.io.InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            Common emulator = new Common(context);
            List args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            args.add("--appclassloader");
            args.add("system");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            args.add("GameMIDlet");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            long end = System.currentTimeMillis() + 20000;
            while ((GameCanvas.instance == null || GameCanvas.frameCounter == 0) && System.currentTimeMillis() < end) {
                sleep(20);
            }
            game = GameCanvas.instance;
        }
        return game;
    }

    /**
     * Starts the game and goes through the logos, the music prompt (music off) and the intro; once
     * started, backs out to the main menu with the right soft key.
     */
    public static GameCanvas toMainMenu() {
        if (game == null) {
            start();
            waitState(38, 10000, OK);
            press(RSK);
            waitState(39, 2000, 0);
            press(RSK);
        }
        waitState(101, 5000, RSK);
        return game;
    }

    /** From the main menu: 开始游戏, the story skipped, until the first map is walkable. */
    public static GameCanvas newGame() {
        toMainMenu();
        game.mainMenuIndex = 0;
        press(OK);
        waitState(2009, 2000, 0);
        press(RSK);
        waitState(1511, 10000, 0);
        return game;
    }

    /** A press and release within one frame: isPressed reads it once, on the next latch. */
    public static void press(int keyCode) {
        long frame = GameCanvas.frameCounter;
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        frames(frame, 2);
    }

    /** Holds a key for the given number of frames. */
    public static void hold(int keyCode, int count) {
        long frame = GameCanvas.frameCounter;
        game.keyPressed(keyCode);
        frames(frame, count);
        game.keyReleased(keyCode);
        frames(GameCanvas.frameCounter, 1);
    }

    public static void tap(int x, int y) {
        long frame = GameCanvas.frameCounter;
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        frames(frame, 2);
    }

    /** Waits for the frames to run; frameCounter wraps at 120. */
    public static void frames(long from, int count) {
        long end = System.currentTimeMillis() + 2000L + count * 200L;
        int seen = 0;
        long last = from;
        while (seen < count && System.currentTimeMillis() < end) {
            sleep(5);
            if (GameCanvas.frameCounter != last) {
                last = GameCanvas.frameCounter;
                seen++;
            }
        }
    }

    public static void frames(int count) {
        frames(GameCanvas.frameCounter, count);
    }

    /** Waits until screenState is the given state, pressing the key (if not 0) every other frame. */
    public static boolean waitState(int state, long millis, int keyCode) {
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.screenState != state && System.currentTimeMillis() < end) {
            if (keyCode != 0) {
                press(keyCode);
            } else {
                sleep(10);
            }
        }
        return GameCanvas.screenState == state;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
