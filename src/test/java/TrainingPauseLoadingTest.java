/*
 * Checks training's retry and quit, the pause menu and the loading screen on the slalom, through
 * keys and GameCanvas fields. Tests run in name order, so a_ plays the first game after the start,
 * the one whose groups load behind the loading screen. runToResult moves trackPos near the finish
 * and waits for stage 11. assertMainMenuAndGroupsReleased checks that the menu is back and that
 * the game's frame groups were freed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Training (retry and quit), the pause menu and the loading screen, played on the slalom. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingPauseLoadingTest {

    /**
     * Written from the emulator's repaint callback and read by the test thread.
     */
    private static volatile int loadingFrames;

    @Before
    public void mainMenu() {
        Emulator.toMainMenu(true);
    }

    /** Starts the run; trackPos is moved to just before the finish so the run ends in seconds. */
    private static void runToResult() {
        Emulator.startRun();
        // Written again on every pass, since the game loop can overwrite trackPos between writes.
        while (GameCanvas.trackPos < 146000) {
            GameCanvas.trackPos = 146000;
            Emulator.sleep(30);
        }
        Emulator.waitUntil(() -> GameCanvas.gameStage == 11, "the finish", 20000);
    }

    private static void assertMainMenuAndGroupsReleased() {
        Emulator.waitUntil(() -> !GameCanvas.active && !GameCanvas.gameInProgress, "the end of the game");
        assertEquals(0, GameCanvas.menuStack[GameCanvas.menuDepth]);
        // The game's groups are released: group 6 (frames 141..148) and the slalom's group 1 (22..30).
        assertNull(GameCanvas.frameData[141]);
        assertNull(GameCanvas.frameData[22]);
    }

    /** The first game after the start: its groups load behind the loading screen. */
    @Test
    public void a_loadingShowsItsScreenAndTheDotsWrapAfterThree() throws Exception {
        // Counts painted frames that are the loading screen: its gradient starts white at the
        // top, where the menus and the slalom are blue.
        Object device = Class.forName("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
        Object display = device.getClass().getMethod("getDeviceDisplay").invoke(device);
        // The display's private context field is read through reflection to reach the display
        // component.
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        Object component = Class.forName("org.microemu.EmulatorContext").getMethod("getDisplayComponent")
                .invoke(context.get(display));
        Class<?> listener = Class.forName("org.microemu.app.ui.DisplayRepaintListener");
        component.getClass().getMethod("addDisplayRepaintListener", listener).invoke(component,
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {listener}, (p, m, a) -> {
                    if (m.getName().equals("repaintInvoked")) {
                        java.awt.Image img = (java.awt.Image) a[0].getClass().getMethod("getImage").invoke(a[0]);
                        // Each repainted image is drawn into a 128 by 128 RGB buffer so single
                        // pixels can be read.
                        BufferedImage b = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                        b.getGraphics().drawImage(img, 0, 0, null);
                        // A loading frame has both top corners white and the pixel at (0, 120) not
                        // white.
                        if ((b.getRGB(0, 0) & 0xffffff) == 0xffffff && (b.getRGB(127, 0) & 0xffffff) == 0xffffff
                                && (b.getRGB(0, 120) & 0xffffff) != 0xffffff) {
                            loadingFrames++;
                        }
                    }
                    return null;
                }));
        // Starting at three, the next dot step must wrap the count to 0.
        GameCanvas.dotCount = 3;
        loadingFrames = 0;
        Emulator.startGame("Training", "Slalom");
        assertTrue("a loading frame was painted", loadingFrames > 0);
        assertEquals("the dots wrap from three to none", 0, GameCanvas.dotCount);
    }

    @Test
    public void b_trainingRetriesTheSameEventThenQuitsToTheMainMenu() {
        Emulator.startGame("Training", "Slalom");
        assertEquals(1, GameCanvas.racerCount);
        runToResult();
        Emulator.press(Emulator.FIRE);
        assertEquals("Try again?", 10, GameCanvas.gameStage);
        // The soft keys must show text entries 23 and 24, the dialog's yes and no.
        Emulator.waitUntil(() -> GameCanvas.leftSoftText == 23 && GameCanvas.rightSoftText == 24, "yes and no");
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, GameCanvas.gameStage);
        assertEquals("the same event", 2, GameCanvas.events[GameCanvas.eventIndex]);
        assertEquals("playman1", GameCanvas.records[GameCanvas.currentRacer].name);
        // 16384 lies before index 0 at 16784, so the retried run starts over from its beginning.
        assertEquals("a fresh run from the start", 16384, GameCanvas.trackPos);
        runToResult();
        // Fire reaches "Try again?", and the right soft key answers no.
        Emulator.press(Emulator.FIRE, Emulator.SOFT_RIGHT);
        assertMainMenuAndGroupsReleased();
    }

    @Test
    public void c_pauseStopsThePlayClockResumeGoesOnAndMainMenuAsksFirst() {
        Emulator.startGame("Training", "Slalom");
        Emulator.startRun();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(!GameCanvas.active && GameCanvas.gameInProgress);
        // Menu 2 on the stack is the pause menu, with Resume focused.
        assertEquals(2, GameCanvas.menuStack[GameCanvas.menuDepth]);
        assertEquals("Resume", Emulator.focusedLabel());
        int clock = GameCanvas.playTime;
        int pos = GameCanvas.trackPos;
        Emulator.sleep(1500);
        assertEquals("the play clock stands in the pause", clock, GameCanvas.playTime);
        assertEquals(pos, GameCanvas.trackPos);
        long pressed = System.currentTimeMillis();
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> GameCanvas.active, "the game");
        int ran = GameCanvas.playTime - clock;
        // For example, if 300 ms pass from the press to the game becoming active, ran must stay
        // below 800 ms; counting the 1500 ms pause would exceed that.
        assertTrue("the pause did not count: " + ran, ran < System.currentTimeMillis() - pressed + 500);
        assertEquals(4, GameCanvas.gameStage);
        Emulator.waitUntil(() -> GameCanvas.trackPos > pos, "the run going on");

        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose("Main menu");
        assertEquals("Main menu?", GameCanvas.dialogText);
        // The right soft key answers no, and the game stays in progress.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue("no stays in the game", GameCanvas.gameInProgress);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertMainMenuAndGroupsReleased();
    }
}
