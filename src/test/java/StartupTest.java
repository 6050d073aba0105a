/*
 * Starts the MIDlet cold, answers the sound prompt, leaves the splash and checks the main menu's
 * items. A second test checks that record stores survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void asksForSoundThenLeavesTheSplashForTheMainMenu() {
        Emulator.start();
        assertEquals("Sound on?", GameCanvas.dialogText);
        Emulator.press(Emulator.FIRE);
        // Yes stores 1 in settings byte 0.
        assertEquals("sound on after yes", 1, GameCanvas.settings[0]);
        Emulator.waitUntil(() -> GameCanvas.introPhase >= 2, "the splash");
        assertTrue(GameCanvas.splashShowing);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> !GameCanvas.splashShowing, "the main menu");
        assertFalse(GameCanvas.active);
        assertEquals(0, GameCanvas.menuStack[GameCanvas.menuDepth]);
        // Continue is hidden until a tournament is saved.
        String[] labels = new String[GameCanvas.listedCount];
        for (int i = 0; i < labels.length; i++) {
            // Each listed item has a 4-byte entry in data from offset 198, and its fourth byte
            // indexes textTable for the label.
            labels[i] = GameCanvas.textTable[GameCanvas.data[198 + GameCanvas.listedItems[i] * 4 + 3]];
        }
        assertEquals("[Tournament, Single event, Training, Score tables, Options, Help, Quit]",
                java.util.Arrays.toString(labels));
        assertEquals("Tournament", Emulator.focusedLabel());
    }

    @Test
    public void restartKeepsTheRecordStores() {
        Emulator.toMainMenu(false);
        GameCanvas.saveRecord("probe", new byte[] {7});
        Emulator.restart();
        // The value written before the restart is read back after it.
        assertEquals(7, GameCanvas.loadRecord("probe")[0]);
    }
}
