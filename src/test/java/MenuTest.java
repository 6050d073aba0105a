import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu jobs, each driven with the keys a user presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @Before
    public void mainMenu() {
        Emulator.toMainMenu(true);
    }

    private static void choose(String label) {
        Emulator.choose(label);
    }

    private static int menu() {
        // menuStack holds the menu ids opened so far, and menuDepth points at the one shown, so
        // this is the current menu's id.
        return GameCanvas.menuStack[GameCanvas.menuDepth];
    }

    @Test
    public void a_menusMoveSkipDisabledItemsOpenAndGoBack() {
        Emulator.press(Emulator.DOWN);
        assertEquals("Single event", Emulator.focusedLabel());
        // Two UPs from the second row go past the first row and wrap to the last row, Quit.
        Emulator.press(Emulator.UP, Emulator.UP);
        assertEquals("wraps to the last row", "Quit", Emulator.focusedLabel());
        Emulator.press(Emulator.DOWN);
        // Setting byte 2 of item 18's entry to 1 greys the item. The finally block clears it, so a
        // failed assert cannot leave the menu changed for the later tests.
        GameCanvas.data[198 + 18 * 4 + 2] = 1;
        try {
            Emulator.press(Emulator.DOWN);
            assertEquals("a greyed item is skipped", "Training", Emulator.focusedLabel());
        } finally {
            GameCanvas.data[198 + 18 * 4 + 2] = 0;
        }
        choose("Options");
        assertEquals(1, menu());
        Emulator.press(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT pops back to menu 0 and puts the focus back on the item that opened the menu.
        assertEquals(0, menu());
        assertEquals("the focus comes back", "Options", Emulator.focusedLabel());

        // In a game the right soft key pauses; the pause menu's title heads the screen.
        choose("Training");
        Emulator.press(Emulator.FIRE);
        Emulator.waitForStage(1);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(GameCanvas.gameInProgress && !GameCanvas.active);
        assertEquals(2, menu());
        assertEquals("Pause", GameCanvas.textTable[GameCanvas.titleTextId]);
        // UP moves from the first pause row to "Main menu", whose FIRE asks the question first.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertEquals("Main menu?", GameCanvas.dialogText);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> !GameCanvas.gameInProgress && !GameCanvas.active && menu() == 0, "the main menu");
    }

    @Test
    public void b_optionsFlipSaveApplyAndLastAfterARestart() {
        choose("Options");
        GameCanvas.playSound(5, 128, 1);
        // data[75 + id] maps sound id 5 to its Sound object, the one just started, so the test can
        // see it stop.
        Sound splash = GameCanvas.sounds[GameCanvas.data[75 + 5]];
        assertEquals(Sound.SOUND_PLAYING, splash.getState());
        // The first options row toggles sound: the setting is written to "ropt" at once and the
        // playing sound stops.
        Emulator.press(Emulator.FIRE);
        assertEquals("sound off", 0, GameCanvas.settings[0]);
        assertEquals("saved at once", 0, GameCanvas.loadRecord("ropt")[0]);
        assertEquals("sounds stop", Sound.SOUND_STOPPED, splash.getState());
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("vibration off", 0, GameCanvas.settings[1]);
        // While FIRE is held on the vibration row, the vibrator runs; the setting flips back to 1
        // on the release.
        Emulator.hold(Emulator.FIRE);
        assertTrue("the vibrator runs when turned on", DeviceControl.isVibrating());
        Emulator.release(Emulator.FIRE);
        assertEquals(1, GameCanvas.settings[1]);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals("lights off", 0, GameCanvas.loadRecord("ropt")[2]);
        // Lights off sets the backlight level to 0; turning it on again after the restart gives
        // 100.
        assertEquals(0, DeviceControl.getLights(0));

        Emulator.restart();
        // The settings came back from "ropt" after the restart.
        assertEquals(1, GameCanvas.settings[1]);
        assertEquals(0, GameCanvas.settings[2]);
        Emulator.toMainMenu(true);
        choose("Options");
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, GameCanvas.settings[2]);
        assertEquals(100, DeviceControl.getLights(0));
    }

    @Test
    public void c_helpAndAboutShowTheirTextsAndScroll() {
        choose("Help");
        choose("How to play");
        assertEquals(GameCanvas.textTable[4], GameCanvas.menuText);
        assertTrue(GameCanvas.maxScroll > 0);
        // Each DOWN or UP moves scrollPos by one line, held between 0 and maxScroll: three UPs
        // from 2 stop at 0.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, GameCanvas.scrollPos);
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP);
        assertEquals("stops at the top", 0, GameCanvas.scrollPos);
        // maxScroll + 1 DOWNs are one more than needed, which shows scrolling stops at the end.
        for (int i = 0; i <= GameCanvas.maxScroll; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals("stops at the end", GameCanvas.maxScroll, GameCanvas.scrollPos);
        Emulator.press(Emulator.SOFT_RIGHT);
        choose("About");
        assertEquals(GameCanvas.textTable[3] + "\n\n" + GameCanvas.textTable[2], GameCanvas.menuText);
        // A blank line separates the two texts, so textTable[2] wraps onto the last line by
        // itself.
        assertEquals(GameCanvas.textTable[2], GameCanvas.lineTexts[GameCanvas.lineCount - 1]);
    }

    @Test
    public void d_scoreTablesBrowseWithDefaultsAndResetAsksFirst() {
        // createScores(1) resets table 1 to its defaults; Ann's result -40000 then tops it and is
        // shown as 40.00.
        GameCanvas.createScores(1);
        GameCanvas.addScore(1, "Ann", -40000, 300, 0, null);
        choose("Score tables");
        assertEquals(7, menu());
        assertEquals(0, GameCanvas.shownTable);
        assertEquals("Tournament", GameCanvas.lineTexts[0]);
        assertEquals(" 1 Pip", GameCanvas.lineTexts[2]);
        assertEquals("940", GameCanvas.rightColumns[2]);
        Emulator.press(Emulator.DOWN);
        assertEquals("scrolls", 1, GameCanvas.textScroll);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameCanvas.shownTable);
        assertEquals("Biathlon", GameCanvas.lineTexts[0]);
        assertEquals(" 1 Ann", GameCanvas.lineTexts[2]);
        assertEquals("40.00", GameCanvas.rightColumns[2]);
        // From table 1, two LEFTs go to 0 and then wrap to 4; RIGHT from 4 wraps back to 0, so
        // there are five tables, 0..4.
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        assertEquals("wraps", 4, GameCanvas.shownTable);
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, GameCanvas.shownTable);
        Emulator.press(Emulator.SOFT_RIGHT);

        choose("Options");
        // UP from the first options row wraps to its last row, the reset.
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertEquals("Reset scores?", GameCanvas.dialogText);
        // SOFT_RIGHT answers no, so reading the table back must still find Ann.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(GameCanvas.dialogOpen);
        GameCanvas.clearScores();
        GameCanvas.loadScores(1);
        assertEquals("no leaves the tables", "Ann", GameCanvas.scoreNames[0]);
        // The first FIRE asks again, and the second answers yes.
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        assertTrue("the table held before the reset is read again",
                GameCanvas.formatScores(1).startsWith("\u00141 Pip\u0015-58000"));
        // Every table is read back from its record store, and each has its default Pip rows.
        for (int table = 0; table < 5; table++) {
            GameCanvas.clearScores();
            GameCanvas.loadScores(table);
            assertEquals("yes resets table " + table, "Pip", GameCanvas.scoreNames[0]);
        }
    }

    @Test
    public void e_playersCountEditAndComeBack() throws IOException {
        choose("Tournament");
        assertEquals(3, GameCanvas.menuType);
        assertEquals(1, GameCanvas.playerCount);
        // The row below the first is the counter, which has no name to edit, so editIndex is -1.
        Emulator.press(Emulator.DOWN);
        assertEquals("the counter", -1, GameCanvas.editIndex);
        // The count wraps within 1..4 both ways.
        Emulator.press(Emulator.LEFT);
        assertEquals("1 wraps to the maximum", 4, GameCanvas.playerCount);
        Emulator.press(Emulator.RIGHT);
        assertEquals("the maximum wraps to 1", 1, GameCanvas.playerCount);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameCanvas.playerCount);

        // FIRE on a name opens it for editing, state 2; a default name is emptied so typing starts
        // fresh.
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(2, GameCanvas.editState);
        assertEquals("a default name is cleared", "", GameCanvas.playerNames[0]);
        // Repeated presses of one key within the time limit cycle its letters: three presses of 2
        // give c, and two more wrap round to a.
        Emulator.press(Emulator.digit(2), Emulator.digit(2), Emulator.digit(2));
        assertEquals("the same key cycles", "c", GameCanvas.playerNames[0]);
        Emulator.press(Emulator.digit(2), Emulator.digit(2));
        assertEquals("after its last character the first", "a", GameCanvas.playerNames[0]);
        // After a pause over one second, the same key starts a new letter, so a + d + d gives
        // "add".
        Emulator.press(Emulator.digit(3));
        Emulator.sleep(1100);
        Emulator.press(Emulator.digit(3));
        assertEquals("after a second the same key adds", "add", GameCanvas.playerNames[0]);
        // Keys 4..8 add g, j, m, p, t, which makes eight letters. Key 9 then replaces t with w,
        // because the name holds at most 8.
        Emulator.press(Emulator.digit(4), Emulator.digit(5), Emulator.digit(6), Emulator.digit(7), Emulator.digit(8),
                Emulator.digit(9));
        assertEquals("at most 8: the last is replaced", "addgjmpw", GameCanvas.playerNames[0]);
        // SOFT_RIGHT deletes the last letter; eight deletes empty name 2, and an empty name is
        // given its default on confirm.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("addgjmp", GameCanvas.playerNames[0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.editState);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        for (int i = 0; i < 8; i++) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("an empty name becomes its default", "playman2", GameCanvas.playerNames[1]);

        // Three UPs go from name 2 to Start, and FIRE begins the tournament, which saves the
        // names.
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        Emulator.waitForStage(1);
        // "mrgdefnames" holds the player count as a byte, then each name as UTF.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("mrgdefnames")));
        assertEquals(2, saved.readByte());
        assertEquals("addgjmp", saved.readUTF());
        assertEquals("playman2", saved.readUTF());

        Emulator.restart();
        Emulator.toMainMenu(true);
        // The names are cleared in memory, so the ones shown must come from the record store.
        GameCanvas.playerNames = null;
        choose("Tournament");
        assertEquals("the names come back", "addgjmp", GameCanvas.playerNames[0]);
    }

    @Test
    public void f_quitAsksFirstAndYesEndsTheMidlet() {
        choose("Quit");
        assertEquals("Quit?", GameCanvas.dialogText);
        // SOFT_RIGHT answers no and the same MIDlet keeps running.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse("no stays", GameCanvas.dialogOpen);
        assertSame(GameCanvas.midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.press(Emulator.FIRE);
        // Yes: the game ends with this key, so its release is never taken.
        MainMidlet.canvas.keyPressed(Emulator.FIRE);
        Emulator.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GameCanvas.midlet,
                "notifyDestroyed: the emulator's launcher runs instead");
        // destroyApp has cleared gameThread.
        assertNull("destroyApp stopped the game", GameCanvas.gameThread);
    }
}
