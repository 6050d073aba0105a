/*
 * Plays the slalom through the emulator and checks gates, the penalty, split times and the result
 * by reading GameCanvas fields. Each test starts at the main menu. moveTo hurries a run by writing
 * trackPos until the game loop has taken the value. index turns a checkpoint number into the track
 * position where it begins, for example index(3) = 16784 + 6144 = 22928.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Event 2, slalom: gates, the 5 s penalty, section splits against "ropt", the finish. */
public class SlalomTest {

    @Before
    public void mainMenu() {
        Emulator.toMainMenu(true);
    }

    /** Track position where the checkpoint index (trackPos - 16784) / 2048 becomes i. */
    private static int index(int i) {
        return 16784 + i * 2048;
    }

    /** Moves the run forward (test shortcut); the loop takes it on from there. */
    private static void moveTo(int pos) {
        // Written again on every pass, since the game loop can overwrite trackPos between writes.
        while (GameCanvas.trackPos < pos) {
            GameCanvas.trackPos = pos;
            Emulator.sleep(30);
        }
    }

    @Test
    public void singleEventRunGivesTimePointsAndATableRow() {
        Emulator.startGame("Single event", "Slalom");
        Emulator.startRun();
        // index(64) - 1500 = 147856 - 1500 = 146356, just before checkpoint 64; from there the run
        // must reach its result within 20 s.
        moveTo(index(64) - 1500);
        Emulator.waitUntil(() -> GameCanvas.gameStage == 11, "the result", 20000);
        GameCanvas.ScoreRecord r = GameCanvas.records[0];
        // result holds the negated time in ms, so a faster run has the larger result.
        int time = -r.result;
        // For example, a 42000 ms run scores (75000 - 42000) / 110 = 300.
        assertEquals("points", (75000 - time) / 110, r.eventPoints);
        assertEquals(GameCanvas.formatTime(time), r.resultLabel);
        assertEquals("playman1\n00:" + r.resultLabel + "\nNew record!", GameCanvas.pendingText);
        Emulator.press(Emulator.FIRE);
        assertEquals("the event's results", 6, GameCanvas.gameStage);
        assertEquals(0, GameCanvas.bestEventPlace);
        assertEquals(r.eventPoints, r.totalPoints);
        // Clearing the scores and loading table 2 again proves the row came from storage.
        GameCanvas.clearScores();
        GameCanvas.loadScores(2);
        assertEquals("the first row of the saved table", r.result, GameCanvas.scoreTable[0]);
        assertEquals("playman1", GameCanvas.scoreNames[0]);
    }

    @Test
    public void aPassedGateIsMarkedAndAMissedOneAddsFiveSeconds() {
        Emulator.startGame("Training", "Slalom");
        Emulator.startRun();
        moveTo(index(3) - 600);
        // lastSegment 3 is the odd index of gate 1, since 3 >> 1 = 1.
        Emulator.waitUntil(() -> GameCanvas.lastSegment == 3, "gate 1");
        assertTrue("gate 1 passed straight on", GameCanvas.gatePassed[1]);
        int start = GameCanvas.runStartTime;
        Object[] seen = new Object[2];
        // Holding right steers off the line until a gate is missed.
        Emulator.hold(Emulator.RIGHT);
        Emulator.waitUntil(() -> {
            // Only an odd index whose gate gave feedback 1 counts as a miss.
            if (GameCanvas.gateFeedback != 1 || GameCanvas.lastSegment % 2 != 1) {
                return false;
            }
            // Taken at once: the next (even) index clears them.
            seen[0] = GameCanvas.message;
            seen[1] = GameCanvas.gatePassed[GameCanvas.lastSegment >> 1];
            return true;
        }, "a missed gate", 20000);
        Emulator.release(Emulator.RIGHT);
        assertEquals("+5 s", seen[0]);
        assertEquals("a missed gate is not marked", false, seen[1]);
        assertTrue(GameCanvas.alert);
        // The penalty is added by moving the run's start 5000 ms earlier.
        assertEquals("the run's start moves back 5 s", start - 5000, GameCanvas.runStartTime);
    }

    @Test
    public void splitsCompareWithTheStoredBestAndABetterOneIsKeptInRopt() {
        Emulator.startGame("Training", "Slalom");
        Emulator.startRun();
        // Stored best: section 1 99.00 s (will be beaten), section 2 1.00 s (will not).
        byte[] s = GameCanvas.settings;
        // Bytes 12 and 13 hold section 1's seconds and hundredths; bytes 14 and 15 hold section
        // 2's.
        System.arraycopy(new byte[] {99, 0, 1, 0}, 0, s, 12, 4);
        // index(17) - 300 = 51300, just before checkpoint 17, where split 1 falls.
        moveTo(index(17) - 300);
        Emulator.waitUntil(() -> GameCanvas.messageState == 1, "split 1");
        Emulator.waitUntil(() -> s[12] < 99, "the better split stored");
        assertEquals("Split 1", GameCanvas.message);
        // The bytes read as seconds * 1000 + hundredths * 10; for example, 41 and 25 give 41250
        // ms.
        assertEquals("00:" + GameCanvas.formatTime(s[12] * 1000 + s[13] * 10), GameCanvas.subMessage);
        Emulator.waitUntil(() -> GameCanvas.messageState == 2, "the difference at the next gate");
        // A "- " prefix marks a split faster than the stored one.
        assertTrue(GameCanvas.message, GameCanvas.message.startsWith("- "));
        moveTo(index(33) - 300);
        Emulator.waitUntil(() -> GameCanvas.messageState == 1 && "Split 2".equals(GameCanvas.message), "split 2");
        Emulator.waitUntil(() -> GameCanvas.deltaText.startsWith("+ "), "the slower split's difference");
        assertEquals("a slower split is not stored", 1, s[14]);
        assertFalse(s[15] != 0);
        byte[] best = {s[12], s[13]};
        // The options are written to "ropt" when the MIDlet ends.
        Emulator.restart();
        byte[] ropt = GameCanvas.loadRecord("ropt");
        assertEquals(best[0], ropt[12]);
        assertEquals(best[1], ropt[13]);
        assertEquals(1, ropt[14]);
    }
}
