/*
 * Calls GameCanvas's score-table and text-wrapping methods directly in the running MIDlet and
 * checks the static arrays they fill. A loaded table is spread over scoreTable in blocks of ten:
 * results at 0..9, places at 10..19, points at 20..29 and player ids at 40..49, with names in
 * scoreNames. loadScores and clearScores move a table between its record store and these arrays.
 * The MIDlet boots once, with sound off, before all the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The score tables (record stores "4200".."4204") and wrapText, in the running game. */
public class ScoreTableTest {

    @BeforeClass
    public static void mainMenu() {
        Emulator.toMainMenu(false);
    }

    private static int score(int row) {
        return GameCanvas.scoreTable[row];
    }

    private static int place(int row) {
        return GameCanvas.scoreTable[row + 10];
    }

    private static String name(int row) {
        return GameCanvas.scoreNames[row];
    }

    @Test
    public void createdTablesHaveTenRankedDefaultRowsAndAreSaved() {
        // With its record deleted, loadScores returns false, builds the default rows and saves
        // them.
        GameCanvas.deleteRecord("4203");
        GameCanvas.clearScores();
        assertFalse("no stored table: defaults", GameCanvas.loadScores(3));
        assertNotNull(GameCanvas.loadRecord("4203"));
        for (int row = 0; row < 10; row++) {
            assertEquals(row + 1, place(row));
            // Results fall by 5 per row: row 0 has 240 and row 9 has 195.
            assertEquals(240 - row * 5, score(row));
            assertEquals("Pip", name(row));
        }
    }

    @Test
    public void addScoreRanksRowsAndKeepsOneRowAnId() {
        GameCanvas.createScores(2);
        int second = score(1);
        // A score between rows 1 and 2 takes row 2; the rows below move down and row 9 drops.
        int row9 = score(8);
        // addScore returns the row it filled. One less than row 1's result goes to row 2, and row
        // 8's result moves down into row 9.
        assertEquals(2, GameCanvas.addScore(2, "A", second - 1, 10, 0, null));
        assertEquals("A", name(2));
        assertEquals(row9, score(9));
        // An equal score lands below; with id 0 it gets a place of its own.
        assertEquals(3, GameCanvas.addScore(2, "B", second - 1, 11, 0, null));
        assertEquals(3, place(2));
        assertEquals(4, place(3));
        // With an id, an equal score shares the place above.
        assertEquals(4, GameCanvas.addScore(2, "C", second - 1, 12, 7, "x"));
        assertEquals(4, place(4));
        // A better score of the same id replaces that id's lower row.
        assertEquals(1, GameCanvas.addScore(2, "C", second + 1, 13, 7, null));
        assertEquals("C", name(1));
        assertEquals("A", name(3));
        assertEquals("B", name(4));
        assertEquals(5, place(4));
        int ids = 0;
        for (int row = 0; row < 10; row++) {
            ids += GameCanvas.scoreTable[row + 40] == 7 ? 1 : 0;
        }
        assertEquals(1, ids);
        // A worse score of an id already placed higher changes nothing.
        int[] before = GameCanvas.scoreTable.clone();
        // Any result for id 7 below its row 1 returns -1 and leaves every array the same.
        assertEquals(-1, GameCanvas.addScore(2, "C", score(9) + 1, 14, 7, null));
        assertArrayEquals(before, GameCanvas.scoreTable);
        // Below the last row nothing is placed.
        assertEquals(-1, GameCanvas.addScore(2, "D", score(9), 15, 0, null));
        // What addScore saved is what loadScores reads.
        GameCanvas.clearScores();
        assertTrue(GameCanvas.loadScores(2));
        assertArrayEquals(before, GameCanvas.scoreTable);
        assertEquals("C", name(1));
    }

    @Test
    public void wrapTextBreaksLinesAtSpacesAndCountsPages() {
        String text = "one two three four five six seven eight nine ten eleven twelve";
        // Lines must be strictly narrower than this width, so "one two three" itself never fits on
        // one line.
        int width = GameCanvas.textWidth(0, "one two three");
        int lineHeight = GameCanvas.getFontHeight(0);
        // A height of two lines gives linesPerPage 2, maxScroll lineCount - 2, and pageCount equal
        // to lineCount / 2 rounded up.
        GameCanvas.wrapText(0, text, width, lineHeight * 2, false);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < GameCanvas.lineCount; i++) {
            assertTrue(GameCanvas.lineTexts[i], GameCanvas.textWidth(0, GameCanvas.lineTexts[i]) < width);
            joined.append(i == 0 ? "" : " ").append(GameCanvas.lineTexts[i]);
        }
        assertEquals(text, joined.toString());
        assertEquals(2, GameCanvas.linesPerPage);
        assertEquals((GameCanvas.lineCount + 1) / 2, GameCanvas.pageCount);
        assertEquals(GameCanvas.lineCount - 2, GameCanvas.maxScroll);

        // A newline ends a line; a word wider than the line is cut where it overflows.
        GameCanvas.wrapText(0, "ab\nabcdefghijklmnopqrstuvwxyz", GameCanvas.textWidth(0, "abcdef"), lineHeight, false);
        assertEquals("ab", GameCanvas.lineTexts[0]);
        StringBuffer word = new StringBuffer();
        for (int i = 1; i < GameCanvas.lineCount; i++) {
            assertTrue(GameCanvas.lineCount > 3);
            word.append(GameCanvas.lineTexts[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyz", word.toString());
        assertEquals(GameCanvas.lineCount, GameCanvas.pageCount);

        // 0x14 starts a two-column row, 0x15 starts its right column.
        GameCanvas.wrapText(0, "\u00141 Pip\u0015240\u00142 Pip\u0015235", 112, 80, false);
        assertEquals(2, GameCanvas.lineCount);
        assertEquals("1 Pip", GameCanvas.lineTexts[0]);
        assertEquals("240", GameCanvas.rightColumns[0]);
        assertEquals("235", GameCanvas.rightColumns[1]);
        assertEquals(-65535, GameCanvas.lineStyles[1]);
    }
}
