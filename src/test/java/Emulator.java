/*
 * Boots the MIDlet in MicroEmulator's headless mode once per JVM and gives the tests a user's view
 * of it. Keys go to MainMidlet.canvas, menu items are chosen by label, and waits poll GameCanvas's
 * static fields every 10 ms until a condition holds or an AssertionError reports a timeout. Every
 * key call ends in settle, which waits for the game loop's key queue to empty, so each key is
 * taken before the next. restart ends the MIDlet and relaunch boots it again inside the same
 * emulator, so its record stores can be read across a restart.
 */
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs MainMidlet in MicroEmulator headless, as the README starts it, and presses its keys. */
public final class Emulator {

    /**
     * These are the negative codes the canvas gets for arrows, fire and soft keys; digit keys use
     * their character codes instead.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * Set before booting, so Headless.main runs at most once; start is synchronized so that two
     * callers cannot both see false.
     */
    private static boolean started;

    private Emulator() {
    }

    /** Starts the MIDlet once in this JVM and waits for its first question (sound on?). */
    public static synchronized void start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            // --rms memory keeps the record stores in memory, so each JVM begins with none stored.
            // --appclassloader system loads the MIDlet with the tests' class loader, so the
            // GameCanvas statics the tests read are the ones the game uses.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
            waitForQuestion();
        }
    }

    private static void waitForQuestion() {
        waitUntil(() -> GameCanvas.splashShowing && GameCanvas.dialogOpen && MainMidlet.canvas.isShown(), "the sound question",
                60000);
        // run() clears the keys once more after it asks, and showNotify when the canvas shows.
        sleep(300);
    }

    /**
     * Gets to the main menu the way a user does: answers the sound question, leaves the splash
     * with a key, leaves a game by its pause menu, or backs out of menus and dialogs.
     */
    public static void toMainMenu(boolean sound) {
        start();
        if (GameCanvas.splashShowing) {
            // A key pressed while the canvas is first shown is cleared: the user presses again.
            for (int i = 0; i < 5 && GameCanvas.dialogOpen; i++) {
                press(sound ? FIRE : SOFT_RIGHT);
            }
            // Keys pressed while the splash loads are cleared when it starts.
            waitUntil(() -> GameCanvas.splashStarted, "the splash");
            press(FIRE);
        }
        if (GameCanvas.gameInProgress) {
            leaveGame();
        }
        // Each SOFT_RIGHT closes a dialog or pops one menu level, for up to five levels.
        for (int i = 0; i < 5 && (GameCanvas.dialogOpen || GameCanvas.menuDepth > 0); i++) {
            press(SOFT_RIGHT);
        }
        waitUntil(() -> !GameCanvas.splashShowing && !GameCanvas.active && GameCanvas.menuDepth == 0, "the main menu");
    }

    /** Leaves a game through the pause menu's "Main menu", which asks first. */
    public static void leaveGame() {
        waitUntil(() -> !GameCanvas.showLoading, "the loading");
        if (GameCanvas.active) {
            // Pauses; on the training question it quits.
            press(SOFT_RIGHT);
            waitUntil(() -> !GameCanvas.active, "the pause menu");
        }
        if (GameCanvas.gameInProgress) {
            // If the pause menu has a submenu or dialog open, it is closed first so that "Main
            // menu" can be found in the list.
            for (int i = 0; i < 5 && (GameCanvas.dialogOpen || GameCanvas.menuDepth > 0); i++) {
                press(SOFT_RIGHT);
            }
            choose("Main menu");
            // choose opens the "Main menu?" question, and this FIRE answers yes.
            press(FIRE);
        }
        waitUntil(() -> !GameCanvas.gameInProgress && !GameCanvas.active, "the end of the game");
    }

    /** Focuses the item with this label in the list menu shown and selects it. */
    public static void choose(String label) {
        // Menus wrap, so up to ten DOWN presses reach any row of a menu of up to eleven rows,
        // whatever row has the focus.
        for (int i = 0; i < 10 && !label.equals(focusedLabel()); i++) {
            press(DOWN);
        }
        if (!label.equals(focusedLabel())) {
            // The message gives the id of the menu shown, taken from the top of menuStack.
            throw new AssertionError("no item " + label + " in menu " + GameCanvas.menuStack[GameCanvas.menuDepth]);
        }
        press(FIRE);
    }

    /**
     * From the main menu: Tournament, Single event or Training, the event if asked (one of
     * Biathlon, Slalom, Ski jump, Bobsleigh), Start on the players screen with its players, up to
     * the event's intro.
     */
    public static void startGame(String mode, String event) {
        choose(mode);
        if (event != null) {
            choose(event);
        }
        // Training goes straight to its event; the other modes need FIRE on Start in the players
        // screen.
        if (!mode.equals("Training")) {
            press(FIRE);
        }
        waitForStage(1);
    }

    /** From the intro, through the description, to the start prompt; then starts the run. */
    public static void startRun() {
        // Up to three FIREs to reach stage 2, the start prompt; one more FIRE starts the run,
        // which is stage 4.
        for (int i = 0; i < 3 && GameCanvas.gameStage != 2; i++) {
            press(FIRE);
        }
        press(FIRE);
        waitForStage(4);
    }

    /** Ends the MIDlet as its quit does and starts it again in this emulator. */
    public static void restart() {
        toMainMenu(true);
        // The old instance and loop thread are kept: relaunch waits for the instance to change,
        // and the loop is polled until it has ended.
        GameCanvas before = GameCanvas.instance;
        Thread loop = GameCanvas.gameThread;
        GameCanvas.midlet.quit();
        // The loop may wait for a frame that a destroyed MIDlet never paints: spinning until
        // framePainted is set, or blocked in serviceRepaints, which only an interrupt ends. On a phone
        // the VM ends with the MIDlet, here the JVM goes on, so both waits are let go.
        waitUntil(() -> GameCanvas.gameThread == null, "stopGame");
        waitUntil(() -> {
            GameCanvas.framePainted = true;
            loop.interrupt();
            return !loop.isAlive();
        }, "the game loop to end");
        relaunch(before);
    }

    /** Starts the MIDlet again after it ended. */
    public static void relaunch(GameCanvas before) {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // initMIDlet builds a new GameCanvas, and only a different instance shows the relaunch has
        // taken place.
        waitUntil(() -> GameCanvas.instance != before, "a new GameCanvas");
        waitForQuestion();
    }

    /** Presses and releases a key, each once the loop has taken the one before. */
    public static void press(int keyCode) {
        // settle runs after both the press and the release, so the loop sees each of them on its
        // own.
        hold(keyCode);
        release(keyCode);
    }

    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void hold(int keyCode) {
        // The handler is called directly on the test thread.
        MainMidlet.canvas.keyPressed(keyCode);
        settle();
    }

    public static void release(int keyCode) {
        MainMidlet.canvas.keyReleased(keyCode);
        settle();
    }

    /** Waits for a game stage, then for two passes of the loop: keys pressed while it loads are cleared. */
    public static void waitForStage(int stage) {
        waitUntil(() -> GameCanvas.active && GameCanvas.gameStage == stage, "game stage " + stage, 20000);
        // Two passes let the loop clear any keys pressed while the stage loaded, so the next press
        // counts.
        passes(2);
    }

    /** Waits for the game loop to go round n more times. */
    public static void passes(int n) {
        int target = GameCanvas.frameNumber + n;
        // Subtracting before comparing stays correct if frameNumber overflows past
        // Integer.MAX_VALUE, where frameNumber >= target would not.
        waitUntil(() -> GameCanvas.frameNumber - target >= 0, "the game loop");
    }

    /** The key code of a digit key. */
    public static int digit(int n) {
        // digit(2) gives 50, the code of '2'.
        return '0' + n;
    }

    private static void settle() {
        waitUntil(() -> GameCanvas.keyQueueSize == 0, "the key queue");
        // An empty queue means the key was taken; the 40 ms gives the loop time to act on it.
        sleep(40);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turned into an unchecked exception, so waits can be used inside lambdas and tests
            // without a throws clause.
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
                throw new AssertionError("timed out waiting for " + what + " (isDelayed " + GameCanvas.splashShowing
                        + ", offsetY " + GameCanvas.dialogOpen + ", level2 " + GameCanvas.menuDepth + ", active "
                        + GameCanvas.active + ", gameStage " + GameCanvas.gameStage + ")");
            }
            sleep(10);
        }
    }

    /** The label of the focused row of the current list menu. */
    public static String focusedLabel() {
        // listedItems maps the cursor row to an item number, and each item has four bytes starting
        // at data[198 + item * 4], the fourth being its index into textTable. For item 18 that
        // byte is data[273].
        return GameCanvas.textTable[GameCanvas.data[198 + GameCanvas.listedItems[GameCanvas.cursorIndex] * 4 + 3]];
    }
}
