import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs MainMidlet in MicroEmulator headless, as the README starts it, and presses its keys. */
public final class Emulator {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet once in this JVM and waits for its first question (sound on?). */
    public static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        }
        waitUntil(() -> GameCanvas.isDelayed && GameCanvas.offsetY || !GameCanvas.isDelayed, "the sound question");
        // run() clears the keys once more after it asks.
        sleep(300);
    }

    /**
     * Gets to the main menu the way a user does: answers the sound question, leaves the splash
     * with a key, or backs out of menus and dialogs.
     */
    public static void toMainMenu(boolean sound) {
        start();
        if (GameCanvas.isDelayed) {
            if (GameCanvas.offsetY) {
                press(sound ? FIRE : SOFT_RIGHT);
            }
            press(FIRE);
        }
        while (GameCanvas.offsetY || GameCanvas.level2 > 0) {
            press(SOFT_RIGHT);
        }
        waitUntil(() -> !GameCanvas.isDelayed && !GameCanvas.active && GameCanvas.level2 == 0, "the main menu");
    }

    /** Ends the MIDlet as its quit does and starts it again in this emulator. */
    public static void restart() {
        GameCanvas before = GameCanvas.instance;
        Thread loop = GameCanvas.gameThread;
        GameCanvas.midlet.quit();
        try {
            loop.join(5000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitUntil(() -> GameCanvas.instance != before, "a new GameCanvas");
        start();
    }

    /** Presses and releases a key, each once the loop has taken the one before. */
    public static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void hold(int keyCode) {
        MainMidlet.canvas.keyPressed(keyCode);
        settle();
    }

    public static void release(int keyCode) {
        MainMidlet.canvas.keyReleased(keyCode);
        settle();
    }

    /** The key code of a digit key. */
    public static int digit(int n) {
        return '0' + n;
    }

    private static void settle() {
        waitUntil(() -> GameCanvas.keyQueueSize == 0, "the key queue");
        sleep(40);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitUntil(BooleanSupplier condition, String what) {
        waitUntil(condition, what, 10000);
    }

    public static void waitUntil(BooleanSupplier condition, String what, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** The label of the focused row of the current list menu. */
    public static String focusedLabel() {
        return GameCanvas.textTable[GameCanvas.data[198 + GameCanvas.itemIndices[GameCanvas.pulse] * 4 + 3]];
    }
}
