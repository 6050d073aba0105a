/*
 * Plays the biathlon event through the emulator, pressing keys and writing GameCanvas's static
 * fields directly, then checks speed changes, the time penalties, the result record and the saved
 * score table. Every test starts at the main menu through the @Before method. The helpers jump the
 * run forward so it fits the timeouts. moveRoad rewrites roadOffset, which is in pixels shifted
 * left by 8. placeMarker first waits for a marker to become the current one, and toFinish marks
 * every marker and stop as passed. pressMarker takes the key to press from markerSides.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Event 1, biathlon: markers, the three stops, the finish and its score table. */
public class BiathlonTest {

    @Before
    public void mainMenu() {
        // Answers the sound question with yes, so each test starts from the main menu whatever the
        // one before left behind.
        Emulator.toMainMenu(true);
    }

    /**
     * The flag means the correct key, not a direction: markerSides[i] == 1 makes RIGHT the correct
     * key and any other side makes LEFT correct, so right true on a side-0 marker sends LEFT.
     */
    private static void pressMarker(int i, boolean right) {
        Emulator.press(right == (GameCanvas.markerSides[i] == 1) ? Emulator.RIGHT : Emulator.LEFT);
    }

    /** Moves the road forward once marker i is the next one, to put it at x (the hand is at 46). */
    private static void placeMarker(int i, int x) {
        Emulator.waitUntil(() -> GameCanvas.markerIndex == i, "marker " + i);
        // Puts marker i at x with markers 81 px apart and an offset of 32: marker 1 at x 48 moves
        // the road to 48 - 32 - 81 = -65.
        moveRoad(x - 32 - i * 81);
    }

    /** Moves the road forward to px (test shortcut; the loop may write it once more). */
    private static void moveRoad(int px) {
        // Forward means a smaller offset, so the loop writes only while the road is more than 10
        // px behind px. It checks again after 20 ms in case a loop pass put an older value back.
        while (GameCanvas.roadOffset >> 8 > px + 10) {
            GameCanvas.roadOffset = px << 8;
            Emulator.sleep(20);
        }
    }

    /** Moved forward: every marker and the three stops behind, 30 px before the finish. */
    private static void toFinish() {
        // Index 50 and stopCount 4 put every marker and stop behind the skier. The road then jumps
        // to -4066, and up to 20 s is allowed for stage 11, the result text.
        GameCanvas.markerIndex = 50;
        GameCanvas.stopCount = 4;
        GameCanvas.alert = true;
        moveRoad(-4066);
        Emulator.waitUntil(() -> GameCanvas.gameStage == 11, "the result text", 20000);
    }

    @Test
    public void singleEventRunGivesTimePointsAndATableRow() {
        Emulator.startGame("Single event", "Biathlon");
        // playTime is read before the run starts, so the difference measures the countdown.
        int countdown = GameCanvas.playTime;
        Emulator.startRun();
        assertTrue("the countdown runs 2 s", GameCanvas.playTime - countdown >= 2000);
        pressMarker(0, true);
        // A correct key on marker 0 gives 1448, the same value the second test gets after a wrong
        // first key.
        assertEquals(1448, GameCanvas.skiSpeed);
        toFinish();
        int time = GameCanvas.elapsed;
        GameCanvas.ScoreRecord r = GameCanvas.records[0];
        // The result is the negated time, so a faster run is the larger value and ranks higher.
        assertEquals(-time, r.result);
        // Integer division: a 60000 ms run gives (95000 - 60000) / 148 = 236 points.
        assertEquals((95000 - time) / 148, r.eventPoints);
        assertEquals("00:" + GameCanvas.formatTime(time), GameCanvas.resultText);
        assertEquals(GameCanvas.formatTime(time), r.resultLabel);
        assertEquals("playman1\n" + GameCanvas.resultText + "\nNew record!", GameCanvas.pendingText);
        Emulator.press(Emulator.FIRE);
        assertEquals("the event's results", 6, GameCanvas.gameStage);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains(" 1 playman1 " + r.resultLabel + "\u0015" + r.eventPoints));
        assertEquals(0, GameCanvas.bestEventPlace);
        Emulator.press(Emulator.FIRE);
        assertEquals("its score table", 7, GameCanvas.gameStage);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains(" 1 playman1\u0015" + r.resultLabel));
        // The arrays are cleared and table 1 is read back from its record store, which shows the
        // row was saved: results sit at 0..9 and points at 20..29.
        GameCanvas.clearScores();
        GameCanvas.loadScores(1);
        assertEquals("playman1", GameCanvas.scoreNames[0]);
        assertEquals(-time, GameCanvas.scoreTable[0]);
        assertEquals(r.eventPoints, GameCanvas.scoreTable[20]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> !GameCanvas.gameInProgress && GameCanvas.menuDepth == 0, "the main menu");
    }

    @Test
    public void markersSetTheSpeedAndWrongDigitsAddFiveSeconds() {
        Emulator.startGame("Training", "Biathlon");
        Emulator.startRun();
        pressMarker(0, false);
        assertEquals("a wrong first key still starts at the floor", 1448, GameCanvas.skiSpeed);
        // saveState keeps one value per marker: 1 after a hit, 2 after a wrong or late key.
        assertEquals(2, GameCanvas.saveState[0]);
        // Markers are moved into place (forward) so that a slow machine does not miss the window.
        placeMarker(1, 48);
        pressMarker(1, true);
        assertEquals("a hit adds 272", 1720, GameCanvas.skiSpeed);
        assertEquals(1, GameCanvas.saveState[1]);
        // The speed is set before a check so that the floor (1448) hides nothing.
        Emulator.waitUntil(() -> GameCanvas.markerIndex == 2, "marker 2");
        GameCanvas.skiSpeed = 3000;
        pressMarker(2, false);
        assertEquals("a wrong key costs 1448", 1552, GameCanvas.skiSpeed);
        Emulator.waitUntil(() -> GameCanvas.markerIndex == 3, "marker 3");
        GameCanvas.skiSpeed = 3000;
        Emulator.waitUntil(() -> GameCanvas.markerIndex == 4, "marker 3 to pass");
        // 3000 - 724 = 2276.
        assertEquals("a marker passed without a key costs 724", 2276, GameCanvas.skiSpeed);
        GameCanvas.skiSpeed = 1600;
        // Marker 4 is placed at x 26, past the hand at 46, so the key comes late; from 1600 the
        // speed falls to the 1448 floor.
        placeMarker(4, 26);
        pressMarker(4, true);
        assertEquals("a late key costs speed", 1448, GameCanvas.skiSpeed);
        assertEquals(2, GameCanvas.saveState[4]);

        // Moved forward: 20 px before the first stop, markers up to 12 behind.
        GameCanvas.markerIndex = 13;
        moveRoad(-1004);
        Emulator.waitUntil(() -> GameCanvas.roundPhase == 4, "the first stop");
        int start = GameCanvas.runStartTime;
        for (int i = 0; i < 5; i++) {
            // targetDigits holds each digit less one. For digits 1..9, digit % 9 + 1 is always
            // another digit (9 becomes 1, 3 becomes 4), so positions 0 and 2 are wrong and give
            // state 2.
            int digit = GameCanvas.targetDigits[i] + 1;
            Emulator.press(Emulator.digit(i == 0 || i == 2 ? digit % 9 + 1 : digit));
        }
        assertArrayEquals(new byte[] {2, 1, 2, 1, 1}, GameCanvas.targetStates);
        assertEquals("two wrong digits add 10 s", start - 10000, GameCanvas.runStartTime);
        assertEquals(5, GameCanvas.roundPhase);
        assertEquals(1810, GameCanvas.skiSpeed);
        toFinish();
        // elapsed is measured from the shifted runStartTime, so the 10 s penalty stays in the
        // final time.
        assertEquals("the time holds the 10 s", GameCanvas.roundPhaseStart - (start - 10000), GameCanvas.elapsed);
    }
}
