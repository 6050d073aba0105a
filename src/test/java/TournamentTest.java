/*
 * Plays tournaments and single events through the keys, reading GameCanvas fields and the wrapped
 * lines on screen. run drives one racer's turn: it forces each event's state to its end in a loop,
 * since the game loop keeps moving those fields, and waits for that racer's result. resume writes
 * a saved tournament in the pwgcontinue layout and restarts, so the main menu offers Continue. The
 * stages checked in order are 1 (event title), 2 (racer prompt), 4 (run), 11 (result), 6 (event
 * results), 7 (score table) and 8 (standings), then gameState 8 and 9 for the final ranking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** Tournament, Continue and single event through the keys. Each run is moved on to its finish (see run). */
public class TournamentTest {

    private static final int FIRE = Emulator.FIRE;

    @Before
    public void mainMenu() {
        Emulator.toMainMenu(false);
    }

    private static void waitForMainMenu() {
        // The main menu means no game in progress, menu depth 0 and menu 0 on the stack.
        Emulator.waitUntil(() -> !GameCanvas.gameInProgress && GameCanvas.menuDepth == 0 && GameCanvas.menuStack[0] == 0,
                "the main menu");
    }

    /** On the players screen: sets the counter to n and starts. */
    private static void players(int n) {
        // DOWN reaches the counter, and RIGHT raises it until it reads n; UP then FIRE starts the
        // game.
        Emulator.press(Emulator.DOWN);
        while (GameCanvas.playerCount != n) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.UP, FIRE);
    }

    /** Right soft key (pause), "Main menu", which asks first, and yes. */
    private static void leave() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose("Main menu");
        assertEquals("Main menu?", GameCanvas.dialogText);
        Emulator.press(FIRE);
        waitForMainMenu();
    }

    /** The wrapped text on screen: "left|right/" a line. */
    private static String screen() {
        // Each line becomes its text, then "|" and the trimmed right column if there is one, then
        // "/". An empty line adds just "/", so a title followed by a blank line reads "Slalom//".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < GameCanvas.lineCount; i++) {
            b.append(GameCanvas.lineTexts[i]);
            b.append(GameCanvas.rightColumns[i] == null ? "" : "|" + GameCanvas.rightColumns[i].trim()).append('/');
        }
        return b.toString();
    }

    private static void intro(String event) {
        Emulator.waitForStage(1);
        assertEquals(event, GameCanvas.lineTexts[0]);
        Emulator.press(FIRE);
        // If the first fire leads to stage 9, one more press is needed before the racer prompt.
        if (GameCanvas.gameStage == 9) {
            Emulator.press(FIRE);
        }
    }

    /**
     * Plays the prompted racer's run to its result text (fire goes on): the run is moved past its
     * finish, a jump to its scoring with the given distance. Returns the racer's name.
     */
    private static String run(int jump, boolean fire) {
        Emulator.waitForStage(2);
        // The prompt's first line is the racer's name, taken before fire moves on.
        String name = GameCanvas.lineTexts[0];
        int event = GameCanvas.events[GameCanvas.eventIndex];
        Emulator.press(FIRE);
        // For event 3 the run also waits for round phase 3, so the forced fields below are not
        // reset by the phase change.
        Emulator.waitUntil(() -> GameCanvas.gameStage == 4 && (event != 3 || GameCanvas.roundPhase == 3), "the run",
                15000);
        if (event == 3) {
            // The jump is moved to its scoring with the given distance: phase 10 with its start
            // 1000 ms back in play time.
            GameCanvas.distance = jump;
            GameCanvas.phaseStartTime = GameCanvas.playTime - 1000;
            GameCanvas.roundPhase = 10;
        }
        // Again and again: the loop moves them too.
        for (; GameCanvas.gameStage == 4; Emulator.sleep(50)) {
            // Event 1 is moved to its last marker, with four stops and the alert set.
            if (event == 1) {
                GameCanvas.markerIndex = 50;
                GameCanvas.stopCount = 4;
                GameCanvas.alert = true;
                GameCanvas.roadOffset = -(4097 << 8);
            } else if (event == 2) {
                // 16784 + 65 * 2048 is the start of checkpoint 65, past the slalom's finish.
                GameCanvas.trackPos = 16784 + 65 * 2048;
            } else if (event == 4) {
                GameCanvas.barOffset = 206500;
            }
        }
        // Matching the name makes sure the result shown belongs to this racer and not to an
        // earlier one.
        Emulator.waitUntil(() -> GameCanvas.gameStage == 11 && name.equals(GameCanvas.lineTexts[0]), "the result", 15000);
        if (fire) {
            Emulator.press(FIRE);
        }
        return name;
    }

    @Test
    public void tournamentPlaysEachEventInTurnShowsItsListsThenRanksAndReturnsToTheMenu() {
        Emulator.choose("Tournament");
        players(2);
        String[] events = {"Biathlon", "Slalom", "Ski jump", "Bobsleigh"};
        for (int e = 0; e < 4; e++) {
            intro(events[e]);
            String order = "";
            // In the ski jump each racer jumps twice in a row, so two players take four turns.
            for (int turn = 0; turn < (e == 2 ? 4 : 2); turn++) {
                order += run(6000, true) + " ";
            }
            assertEquals(e == 2 ? "playman1 playman1 playman2 playman2 " : "playman1 playman2 ", order);
            assertTrue(screen(), GameCanvas.gameStage == 6
                    && screen().matches(events[e] + "// 1 playman\\d .*/ 2 playman\\d .*/"));
            Emulator.press(FIRE);
            // Two ski jumps under 200 points do not place in its table.
            if (e != 2) {
                assertTrue(screen(), GameCanvas.gameStage == 7 && screen().startsWith(events[e] + "// 1 ")
                        && screen().contains(" playman1|") && screen().contains(" playman2|"));
                Emulator.press(FIRE);
            }
            if (e != 3) {
                // The standings' top row must show the higher of the two totals.
                int top = Math.max(GameCanvas.records[0].totalPoints, GameCanvas.records[1].totalPoints);
                assertTrue(screen(), GameCanvas.gameStage == 8
                        && screen().matches("Standings// 1 playman\\d\\|" + top + "/ 2 .*"));
                Emulator.press(FIRE);
            }
        }
        // Two players: no podium.
        assertTrue(screen(), GameCanvas.gameState == 8 && screen().startsWith("Tournament results// 1 playman"));
        Emulator.press(FIRE);
        assertTrue(screen(), GameCanvas.gameState == 9
                && screen().matches("Tournament// 1 .*playman1\\|" + GameCanvas.records[0].totalPoints + "/.*")
                && screen().contains("playman2|" + GameCanvas.records[1].totalPoints));
        Emulator.press(FIRE);
        waitForMainMenu();
        assertEquals("no Continue", "Tournament", Emulator.focusedLabel());
        // A finished tournament leaves no save behind.
        assertNull(GameCanvas.loadRecord("pwgcontinue"));
    }

    @Test
    public void continueShowsAfterLeavingAndAfterARestartResumesAtTheSavedRacerAndEndsWithTheGame() {
        Emulator.choose("Tournament");
        players(2);
        intro("Biathlon");
        // The first racer's turn ends, and fire moves on to the second racer's prompt.
        run(0, true);
        int points = GameCanvas.records[0].totalPoints;
        // At the second racer's prompt.
        leave();
        assertEquals("Continue", Emulator.focusedLabel());
        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.choose("Continue");
        intro("Biathlon");
        assertEquals("playman2", GameCanvas.lineTexts[0]);
        // The first racer's points survived the save and the restart.
        assertEquals(points, GameCanvas.records[0].totalPoints);
        leave();
        // Left before a turn ended: the next game does not resume.
        Emulator.startGame("Training", "Biathlon");
        // One racer shows that training started fresh instead of resuming the tournament.
        assertEquals(1, GameCanvas.racerCount);
        leave();
    }

    @Test
    public void singleEventPlaysOneEventThenItsResultsAndTable() {
        Emulator.choose("Single event");
        Emulator.choose("Slalom");
        players(2);
        // Clearing bytes 4 and 5 marks both descriptions unseen, so intro can show that only the
        // slalom's gets marked.
        GameCanvas.settings[4] = 0;
        GameCanvas.settings[5] = 0;
        intro("Slalom");
        assertEquals("the slalom's description is marked as seen", 1, GameCanvas.settings[5]);
        assertEquals("the biathlon's is not", 0, GameCanvas.settings[4]);
        assertEquals("playman1 playman2", run(0, true) + " " + run(0, true));
        assertTrue(screen(), screen().matches("Slalom// 1 playman\\d 00\\.\\d\\d\\|\\d+/ 2 playman.*"));
        Emulator.press(FIRE);
        assertTrue(screen(), GameCanvas.gameStage == 7 && screen().matches("Slalom// 1 playman.*"));
        Emulator.press(FIRE);
        waitForMainMenu();
        assertNull(GameCanvas.loadRecord("pwgcontinue"));
    }

    /** Saves a tournament as serializeRecords writes it, restarts (the menu loads it) and chooses Continue. */
    private static void resume(int event, int racer, int attempt, String[] names, int[] values, int count,
            int distance) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: racer count, event, current racer and attempt.
        out.write(new byte[] {(byte) names.length, (byte) event, (byte) racer, (byte) attempt});
        // Per racer: name, points, this event's points, result, distance, result text.
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(values[i]);
            // Racers before the current one get 700 event points and result -30000. The current
            // one gets count in both fields, plus the distance. Later racers get zeros.
            out.writeInt(i < racer ? 700 : i == racer ? count : 0);
            out.writeInt(i < racer ? -30000 : i == racer ? count : 0);
            out.writeInt(i == racer ? distance : 0);
            out.writeUTF("");
        }
        GameCanvas.saveRecord("pwgcontinue", bytes.toByteArray());
        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.choose("Continue");
    }

    @Test
    public void leftAfterTheLastResultsTheTournamentEndsOnContinueWithThePodiumInPointsOrder() throws IOException {
        // Event 3 with racer 2 and attempt -1: Cy, the last of three, is next to race.
        resume(3, 2, -1, new String[] {"Ann", "Bob", "Cy"}, new int[] {2000, 2500, 1000}, 0, 0);
        intro("Bobsleigh");
        // About 1290 points.
        assertEquals("Cy", run(0, true));
        assertEquals(6, GameCanvas.gameStage);
        leave();
        Emulator.choose("Continue");
        StringBuffer places = new StringBuffer();
        Emulator.waitUntil(() -> {
            String label = GameCanvas.podiumText;
            if (label != null && places.toString().indexOf(label) < 0) {
                places.append(label).append('/');
            }
            return GameCanvas.gameState == 8;
        }, "the ranking", 25000);
        // Places come from third up: Ann keeps 2000, Cy's 1000 plus about 1290 lands between 2000
        // and 2999, and Bob's 2500 wins.
        assertTrue(places.toString(),
                places.toString().matches("3\\. Ann\n2000 points/2\\. Cy\n2\\d{3} points/1\\. Bob\n2500 points/"));
        // The ranking, table 0.
        Emulator.press(FIRE, FIRE);
        waitForMainMenu();
        assertEquals("Tournament", Emulator.focusedLabel());
        assertNull(GameCanvas.loadRecord("pwgcontinue"));
    }

    @Test
    public void skiJumpResumedAtTheSecondJumpCountsEachJumpOnceAndTheNextRacerKeepsHisDistance()
            throws IOException {
        // Ann's first jump: 70 points.
        resume(2, 0, 1, new String[] {"Ann", "Bob"}, new int[] {1300, 1200}, 70, 9000);
        intro("Ski jump");
        // Without fire the turn stops at its result, so leaving saves the state after the second
        // jump.
        run(9000, false);
        // From the result of Ann's second jump.
        leave();
        Emulator.choose("Continue");
        intro("Ski jump");
        assertEquals("Ann Second jump", GameCanvas.lineTexts[0] + " " + GameCanvas.lineTexts[1]);
        run(9000, false);
        // 70 and this jump's points: (distance * 320 / 25600 + the judges' 5 * lastCheckpoint) / 2.
        assertEquals(70 + (9000 * 320 / 25600 + 5 * GameCanvas.lastCheckpoint >> 1), GameCanvas.records[0].eventPoints);
        Emulator.press(FIRE);
        assertEquals("Bob", run(6000, true));
        assertEquals("Bob", run(5000, false));
        // Bob's shorter second jump leaves his kept distance at 6000, shown as 60.00m.
        assertEquals(6000, GameCanvas.records[1].distance);
        assertTrue(screen(), screen().contains("60.00m"));
    }
}
