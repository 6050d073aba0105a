/*
 * Plays the bobsleigh event in the emulator: it steers with held keys and writes GameCanvas fields
 * to set speed and position along the track. It then checks the result record, the crash state,
 * and the split times kept in the options record "ropt". The tests set cursorY as the sled's speed
 * and barOffset as its distance along the track. moveTo repeats its write until the game loop
 * stops putting an older value back. Each test starts from the main menu with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DeviceControl;
import org.junit.Before;
import org.junit.Test;

/** Event 4, the bobsleigh: steering, crashes, section splits and the finish. */
public class BobsleighTest {

    @Before
    public void toMainMenu() {
        Emulator.toMainMenu(true);
    }

    /** From the main menu to the run of the bobsleigh, through intro, description and prompt. */
    private static void startRun(String mode) {
        Emulator.startGame(mode, "Bobsleigh");
        Emulator.startRun();
    }

    /** Sets a field of the running loop until it holds (the loop may write over it once). */
    private static void moveTo(int barOffset) {
        // The loop writes only while the sled is behind the target, so it never moves the sled
        // back. It checks again after 30 ms because a loop pass between the check and the write
        // can restore the old distance.
        while (GameCanvas.barOffset < barOffset) {
            GameCanvas.barOffset = barOffset;
            Emulator.sleep(30);
        }
    }

    @Test
    public void singleEventRunGivesTimePointsAndATableRow() {
        startRun("Single event");
        // Holding LEFT for 300 ms must take phaseStart, which the test reads as the sideways
        // value, below -100.
        Emulator.hold(Emulator.LEFT);
        Emulator.sleep(300);
        Emulator.release(Emulator.LEFT);
        assertTrue("left steers left", GameCanvas.phaseStart < -100);
        // Time saver: the sled is moved, at speed, to 16 segments before the finish.
        GameCanvas.cursorY = 90000;
        moveTo(190000);
        Emulator.waitUntil(() -> GameCanvas.gameStage == 11, "the result text", 15000);
        assertFalse("no crash", GameCanvas.flying);
        int elapsed = GameCanvas.elapsed;
        int points = GameCanvas.records[0].eventPoints;
        assertEquals(-elapsed, GameCanvas.records[0].result);
        // Integer division: a 50000 ms run gives (65000 - 50000) / 50 = 300 points.
        assertEquals((65000 - elapsed) / 50, points);
        String time = GameCanvas.formatTime(elapsed);
        assertEquals("playman1\n00:" + time + "\nNew record!", GameCanvas.pendingText);
        Emulator.press(Emulator.FIRE);
        assertEquals("the event's results", 6, GameCanvas.gameStage);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains("1 playman1 " + time));
        // The row is in the saved table "4204": read it back from the record store.
        GameCanvas.loadScores(4);
        // The row's place depends on the stored table, so rows 0..9 are searched for the result
        // -elapsed; its points sit 20 entries further on.
        int row = 0;
        while (row < 10 && GameCanvas.scoreTable[row] != -elapsed) {
            row++;
        }
        assertEquals("playman1", GameCanvas.scoreNames[row]);
        assertEquals(points, GameCanvas.scoreTable[row + 20]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> GameCanvas.gameStage == 7, "the event table");
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> !GameCanvas.active && GameCanvas.menuDepth == 0, "the main menu");
    }

    @Test
    public void leavingTheChannelCrashesAndSlowsThenTheSledComesBack() {
        startRun("Training");
        // The crash is only tried once cursorY, the speed, is over 60000.
        Emulator.waitUntil(() -> GameCanvas.cursorY > 60000, "speed");
        assertFalse(GameCanvas.flying);
        // The sled is thrown sideways for a second, as a hard wrong steer on a curve does.
        boolean crashed = false;
        // For one second anchorX is forced to 4000 every 10 ms. The first pass on which flying
        // turns true also checks sound 14 and the vibrator.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            GameCanvas.anchorX = 4000;
            Emulator.sleep(10);
            if (!crashed && GameCanvas.flying) {
                crashed = true;
                assertEquals("crash sound", 14, GameCanvas.currentSound);
                assertTrue("vibration", DeviceControl.isVibrating());
            }
        }
        assertTrue(crashed);
        assertTrue("still out", GameCanvas.flying);
        // The crash has taken the speed below 3000.
        assertTrue("speed " + GameCanvas.cursorY, GameCanvas.cursorY < 3000);
        // The sled comes back without any key, within 5 s.
        Emulator.waitUntil(() -> !GameCanvas.flying, "back in the channel", 5000);
    }

    @Test
    public void splitsCompareWithTheStoredBestAndABetterOneIsSaved() {
        startRun("Training");
        // Stored splits 20.60 and 99.00; the clock is set 30 s on and the sled just before split 1.
        System.arraycopy(new byte[] {20, 60, 99, 0}, 0, GameCanvas.settings, 8, 4);
        // With 30 s added, split 1 reads over 30 s, slower than the stored 20.60, so bytes 8 and 9
        // must stay. Split 2 stays under 99 s, so it is faster and replaces the stored one.
        GameCanvas.runStartTime -= 30000;
        GameCanvas.cursorY = 90000;
        moveTo(74000);
        Emulator.waitUntil(() -> "Split 1".equals(GameCanvas.message), "split 1");
        int[] split1 = shownSplit();
        Emulator.waitUntil(() -> GameCanvas.message != null && GameCanvas.message.startsWith("+ "), "a slower split 1");
        assertDelta(GameCanvas.message, "+ ", split1, 20600);
        assertEquals(20, GameCanvas.settings[8]);
        assertEquals(60, GameCanvas.settings[9]);
        // The delta for split 1 must clear before split 2, or the wait for "Split 2" could not
        // tell the two apart.
        Emulator.waitUntil(() -> GameCanvas.message == null, "the delta to go");
        moveTo(139500);
        Emulator.waitUntil(() -> "Split 2".equals(GameCanvas.message), "split 2");
        int[] split2 = shownSplit();
        Emulator.waitUntil(() -> GameCanvas.message != null && GameCanvas.message.startsWith("- "), "a faster split 2");
        assertDelta(GameCanvas.message, "- ", split2, 99000);
        assertEquals(split2[0], GameCanvas.settings[10]);
        assertEquals(split2[1], GameCanvas.settings[11]);
        // The options, the splits among them, reach "ropt" when the MIDlet ends.
        Emulator.restart();
        byte[] saved = GameCanvas.loadRecord("ropt");
        assertEquals(20, saved[8]);
        assertEquals(split2[0], saved[10]);
        assertEquals(split2[1], saved[11]);
    }

    /** Seconds and hundredths of the split shown under "Split n" ("00:ss.cc"). */
    private static int[] shownSplit() {
        String t = GameCanvas.subMessage;
        assertTrue(t, t.matches("00:\\d\\d\\.\\d\\d"));
        // "00:31.47" gives {31, 47}.
        return new int[] {Integer.parseInt(t.substring(3, 5)), Integer.parseInt(t.substring(6, 8))};
    }

    /** The delta is sign, seconds, ':' and hundredths of |stored best - split|; ms below 10 are not shown. */
    private static void assertDelta(String delta, String sign, int[] split, int best) {
        boolean matches = false;
        // Only hundredths are shown, so the real split is split * 1000 plus 0..9 ms, and each of
        // the ten values is tried. With best 20600 and split {31, 47} at ms 0, diff is 10870,
        // shown as "+ 10:87".
        for (int ms = 0; ms < 10; ms++) {
            int diff = Math.abs(best - (split[0] * 1000 + split[1] * 10 + ms));
            matches |= delta.equals(String.format("%s%02d:%02d", sign, diff / 1000, diff / 10 % 100));
        }
        assertTrue(delta + " for split " + split[0] + "." + split[1], matches);
    }
}
