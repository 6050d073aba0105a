/*
 * Drives the ski jump through the emulator's keys and checks GameCanvas fields and screen pixels
 * along the way. Each test starts at the main menu. openSkiJump reaches the turn prompt (gameStage
 * 2), and jump plays one whole jump from there to its result stage. To keep runs short, jump
 * writes a few GameCanvas fields directly for the in-run and the flight. points recomputes the
 * score from the finished jump's distance and marks, so it must be called before the next jump
 * overwrites them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Event 3, ski jump: '5' crouches and jumps, left/right balance, '5' prepares the landing. */
public class SkiJumpTest {

    /**
     * Key code of the '5' key, its char value, passed to Emulator.press like the named keys.
     */
    private static final int FIVE = '5';

    @Before
    public void mainMenu() {
        Emulator.toMainMenu(true);
    }

    /** From the main menu through Single event or Training to the turn prompt. */
    private static void openSkiJump(String mode) {
        Emulator.startGame(mode, "Ski jump");
        // Fire is pressed until the game reports stage 2, however many screens come before it.
        while (GameCanvas.gameStage != 2) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /**
     * One jump from the turn prompt. With crouch, '5' crouches 90 steps before the take-off and
     * '5' jumps near the top of the gauge. In the air left/right keep the tilt; landAt >= 0
     * presses '5' once the distance passes it, -1 never. Returns a bit for each number of marks seen.
     */
    private static int jump(boolean crouch, int landAt) {
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> GameCanvas.roundPhase == 3, "the in-run");
        // Advanced: skips segments 3..14 of the in-run at the top speed the run reaches by the
        // take-off (saves about 7 s); the crouch, jump and take-off below run through the loop.
        while (GameCanvas.phaseStart < 15 || GameCanvas.barOffset < 179000) {
            GameCanvas.barOffset = 180000;
            GameCanvas.position = 15 << 13;
            Emulator.sleep(40);
        }
        if (crouch) { // at top speed one step is 703 units, a segment 8192; the take-off is segment 22
            // The crouch point lies 90 steps of 703 units before the take-off at 22 << 13 =
            // 180224, that is 180224 - 63270 = 116954.
            Emulator.waitUntil(() -> GameCanvas.position >= (22 << 13) - 90 * 703, "the crouch point");
            Emulator.press(FIVE);
            assertEquals("crouched", 4, GameCanvas.roundPhase);
            // The second press jumps once the gauge's height reaches 3000, or as soon as segment
            // 21 is reached even if the gauge is lower.
            Emulator.waitUntil(() -> GameCanvas.height >= 3000 || GameCanvas.phaseStart >= 21, "the gauge");
            Emulator.press(FIVE);
        }
        Emulator.waitUntil(() -> GameCanvas.roundPhase == 6, "the take-off");
        // The take-off power in carFrame is above 1500 after a crouch and jump, and exactly 784
        // when neither key was pressed.
        assertTrue("power " + GameCanvas.carFrame, crouch ? GameCanvas.carFrame > 1500 : GameCanvas.carFrame == 784);
        // The key held now, 0 for none; at most one of left and right is held at a time.
        int held = 0;
        while (GameCanvas.roundPhase == 6) {
            // The tilt is predicted 10 steps ahead as tilt plus ten times its speed. A prediction
            // above 2727936 calls for left, anything else for right.
            int key = GameCanvas.tilt + 10 * GameCanvas.tiltSpeed > 2727936 ? Emulator.LEFT : Emulator.RIGHT;
            // The key changes only when the choice flips, and the old key is released first so the
            // two directions never overlap.
            if (key != held) {
                if (held != 0) {
                    Emulator.release(held);
                }
                held = key;
                Emulator.hold(held);
            }
            // Advanced: after 1 s of balance the flight moves on to 9 m before landAt (saves about
            // 6 s); the jumper keeps its height, and the landing runs through the loop.
            if (landAt > 0 && GameCanvas.distance < landAt - 900 && GameCanvas.playTime - GameCanvas.phaseStartTime > 2500) {
                GameCanvas.position = (21 << 13) + (landAt - 900) * 32;
            }
            // The landing key is pressed on every step from the moment distance reaches landAt, as
            // long as flying is false; with landAt -1 it is never pressed.
            if (landAt >= 0 && GameCanvas.distance >= landAt && !GameCanvas.flying) {
                Emulator.press(FIVE);
            }
            Emulator.sleep(10);
        }
        Emulator.release(held);
        // Phase 8 follows a pressed landing, phase 7 a fall.
        assertEquals(landAt >= 0 ? 8 : 7, GameCanvas.roundPhase);
        Emulator.sleep(600);
        Emulator.press(FIVE); // skips the run-out
        Emulator.waitUntil(() -> GameCanvas.roundPhase == 11, "the judges");
        int seen = 0;
        // seen gets bit n for every count n of boxes found on a frame, for example 0b10110 when 1,
        // 2 and 4 were seen.
        while (GameCanvas.gameStage == 4) { // the marks' black boxes, one more every 500 ms
            int shown = 0;
            for (int j = 0; j < 5; j++) {
                // A mark's box counts as shown when the pixel at x 124, y 21 + 13 * j is black;
                // the five rows sit 13 pixels apart.
                shown += (pixel(124, 21 + 13 * j) & 0xffffff) == 0 ? 1 : 0;
            }
            int ms = GameCanvas.playTime - GameCanvas.phaseStartTime;
            // At most one mark per 500 ms plus one may show, for example at most 2 after 700 ms.
            assertTrue(shown + " marks after " + ms + " ms", shown <= ms / 500 + 1);
            seen |= 1 << shown;
            Emulator.sleep(20);
        }
        assertEquals(11, GameCanvas.gameStage);
        // The loop leaves at stage 11, where the fifth box at y 73 must still be painted within
        // 2000 ms.
        Emulator.waitUntil(() -> (pixel(124, 21 + 13 * 4) & 0xffffff) == 0, "the fifth mark under the result", 2000);
        return seen;
    }

    /**
     * Reads one pixel of the J2SE display image into a one-element array; callers mask off the top
     * byte before comparing with black.
     */
    private static int pixel(int x, int y) { // of the last painted frame, or of one being painted
        int[] rgb = new int[1];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** This jump's points: distance / 80 plus five times the middle mark, halved. */
    private static int points() {
        byte[] m = GameCanvas.armOffsets.clone();
        Arrays.sort(m);
        // Sorting a clone leaves the game's marks untouched, and m[2] is the middle of five. +
        // binds before >>, so the whole sum is halved: at distance 9300 with a middle mark of 18,
        // 9300 * 320 / 25600 = 116 and (116 + 90) >> 1 = 103.
        return GameCanvas.distance * 320 / 25600 + 5 * m[2] >> 1;
    }

    @Test
    public void singleEventTwoJumpsGivePointsDistanceAndATableRow() throws IOException {
        openSkiJump("Single event");
        // Bits 1 to 4 of the mask are partial counts, and at least two of them must have been
        // seen, so the marks appeared one at a time.
        assertTrue("marks one by one", Integer.bitCount(jump(true, 9300) & 0x1e) >= 2);
        int first = points();
        int d1 = GameCanvas.distance;
        // pendingText starts with the racer's name, then this jump's points and its formatted
        // distance.
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.startsWith("playman1\n" + first + " points, " + GameCanvas.formatDistance(d1)));
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains("Second jump"));
        jump(true, 9300);
        int total = first + points();
        // The longer of the two distances, not the last one, goes into the result and into the
        // table.
        String best = GameCanvas.formatDistance(Math.max(d1, GameCanvas.distance));
        assertEquals(total + " points, " + best, GameCanvas.resultText);
        // The stored record is 240 points, and only a total above it announces a new record.
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains(total > 240 ? "New record!" : "Record: 240 points"));
        Emulator.press(Emulator.FIRE);
        assertEquals("the event's result list", 6, GameCanvas.gameStage);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains("1 playman1 " + best));
        // The default table 4203 ends at 195 points; two jumps past 93 m beat that.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.loadRecord("4203")));
        // The record holds 50 ints and then 20 UTF names. Row i's points are table[i], and its
        // distance is in the top 16 bits of table[i + 20].
        int[] table = new int[50];
        for (int i = 0; i < 50; i++) {
            table[i] = in.readInt();
        }
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) {
            names[i] = in.readUTF();
        }
        int row = Arrays.asList(names).indexOf("playman1"); // below any default row of equal points
        // The player must appear exactly once, and within the first ten rows.
        assertTrue(Arrays.toString(names), row >= 0 && row < 10 && Arrays.asList(names).lastIndexOf("playman1") == row);
        assertEquals(total, table[row]);
        assertEquals(best, GameCanvas.formatDistance(table[row + 20] >> 16));
        Emulator.press(Emulator.FIRE);
        assertEquals("the score table", 7, GameCanvas.gameStage);
        assertTrue(GameCanvas.pendingText, GameCanvas.pendingText.contains( // the player's row, marked
                "\u0018\u0014" + (row < 9 ? " " : "") + (row + 1) + " playman1\u0015" + total + " (" + best + ")"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil(() -> !GameCanvas.active, "the menu");
    }

    @Test
    public void theCrouchGaugeRisesAgainFromItsFloor() {
        openSkiJump("Training");
        Emulator.press(Emulator.FIRE);
        // The crouch key is pressed only once phaseStart reaches segment 3.
        Emulator.waitUntil(() -> GameCanvas.roundPhase == 3 && GameCanvas.phaseStart >= 3, "the crouch segments");
        Emulator.press(FIVE);
        Emulator.waitUntil(() -> !GameCanvas.ascending, "the top of the gauge");
        // Advanced: the falling gauge is moved down to just above its floor (the loop may write it once more).
        while (!GameCanvas.ascending && GameCanvas.roundPhase == 4) {
            GameCanvas.height = 800;
            Emulator.sleep(20);
        }
        assertTrue("the gauge bounces at its floor", GameCanvas.ascending);
        assertEquals(4, GameCanvas.roundPhase);
    }

    @Test
    public void withoutTheLandingKeyTheJumperFallsAndScoresLess() {
        openSkiJump("Training");
        // No crouch and no landing key, so the jumper falls; its marks are kept in fall.
        jump(false, -1);
        assertFalse(GameCanvas.flying);
        byte[] fall = GameCanvas.armOffsets.clone();
        int fallDistance = GameCanvas.distance;
        Emulator.press(Emulator.FIRE);
        // Stage 10 is training's retry question, and the left soft key answers yes.
        assertEquals("training asks to retry", 10, GameCanvas.gameStage);
        Emulator.press(Emulator.SOFT_LEFT);
        jump(false, fallDistance); // lands no shorter than the fall: only the fall costs marks
        assertTrue(GameCanvas.flying);
        byte[] land = GameCanvas.armOffsets.clone();
        Arrays.sort(fall);
        Arrays.sort(land);
        assertTrue(GameCanvas.distance >= fallDistance);
        // After sorting, the fall's highest mark must be below the landing's lowest.
        assertTrue(Arrays.toString(fall) + " < " + Arrays.toString(land), fall[4] < land[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.SOFT_RIGHT); // "Try again?" no
        Emulator.waitUntil(() -> !GameCanvas.active, "the menu");
    }
}
