import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean initialized;
    public static DataInputStream dataStream;
    public static boolean running = true;
    public static long lastLightsTime = 0L;
    public static short[][] frameData = new short[151][];
    public static int clipX = 0;
    public static int clipHeight = 128;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font regularFont = Font.getFont(0, 0, 8);
    public static Graphics graphics = null;
    public static short[] data;
    public static int[] intTable;
    public static boolean busy = false;
    public static String[] textTable = new String[96];
    public static int counter = 0;
    public static boolean drawPending;
    public static boolean switchState = false;
    public static boolean paintDone;
    public static int tickCount;
    public static int smoothTime;
    public static int playTime;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int lastBlink;
    public static boolean timerPaused;
    public static int elapsedMs;
    public static int prevSmooth;
    public static int sampleCount;
    public static int frameAvg;
    public static int baseTime;
    public static int[] frameTimes = new int[4];
    public static boolean advanced;
    public static boolean active;
    public static boolean paused;
    public static boolean exitRequested;
    public static boolean pendingAction;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameCanvas instance;
    public static byte[] records;
    public static int[] levelBounds;
    public static String[] names;
    public static int count2;
    public static int itemCount;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    public static int[] frameTimes2 = new int[100];
    public static String[] messages = new String[100];
    public static String[] labels = new String[100];
    public static int[] hitValues = new int[100];
    public static int lastPosition;
    public static int textFontId;
    public static int pendingX;
    public static int pendingY;
    public static String pendingText;
    public static boolean endingScreen;
    public static boolean isDelayed;
    public static boolean offsetY;
    public static boolean flag;
    public static boolean pointerLoop;
    public static int alignX;
    public static String currentTitle;
    public static int cursorIndex;
    public static int scrollX;
    public static String statusText;
    public static int menuTop;
    public static int selectItem;
    public static int lines;
    public static int optionIndex;
    public static int scrollOffset;
    public static int cursorX;
    public static Random random;
    public static int menuState;
    public static int menuTimer;
    public static int animTimer;
    public static int waitTimer;
    public static int phase;
    public static byte mode;
    public static byte[] buffer;
    public static int step;
    public static int delay;
    public static int limit;

    public static final void resetTimer() {
        tickCount = 0;
        elapsedMs = 0;
        prevSmooth = 0;
        sampleCount = 0;
        // baseTime keeps only the low 32 bits of the clock. Differences taken in int arithmetic
        // still come out right across the wrap, as long as spans stay under about 24 days.
        baseTime = (int) System.currentTimeMillis();
        frameDelta = 0;
        playTime = 0;
        smoothTime = 0;
        timerPaused = false;
        for (int i = 0; i < 4; ++i) {
            frameTimes[i] = 0;
        }
        lastLightsTime = 0L;
        blinkPhase = true;
        lastBlink = 0;
    }

    /**
     * Runs once per loop pass and once per input event. It advances raw elapsed time, smoothed
     * time and play time.
     */
    public static final void updateTiming() {
        tickCount++;
        prevSmooth = smoothTime;
        elapsedMs = (int) System.currentTimeMillis() - baseTime;

        // Re-synchronise the base time when the clock jumps too far:
        int drift;
        // If raw time strays more than a second from the last smoothed value, baseTime absorbs the
        // jump. Example: prevSmooth 5000 and elapsed 9000 give drift 4000, so elapsed drops back
        // near 5000 and frameDelta does not spike.
        if ((drift = elapsedMs - prevSmooth) < -1000 || drift > 1000) {
            baseTime += drift;
            elapsedMs = (int) System.currentTimeMillis() - baseTime;
        }

        // Average of the last frame times:
        for (int i = 0; i < 3; ++i) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = elapsedMs;
        // sampleCount is capped at 4, which keeps 4 - sampleCount within 0..3.
        if (sampleCount < 4) {
            sampleCount++;
        }
        // Compares the newest sample with the oldest one kept, so the first call gives 0. Example
        // with four samples 880, 920, 960, 1000: (1000 - 880) / 4 = 30.
        frameAvg = (elapsedMs - frameTimes[4 - sampleCount]) / sampleCount;
        smoothTime += frameAvg;
        // The shift applies to the whole difference, moving smoothTime a quarter of the way to
        // elapsed. Example: elapsed 1000 and smoothTime 960 add 10.
        smoothTime += elapsedMs - smoothTime >> 2;
        frameDelta = smoothTime - prevSmooth;

        // Play time only grows while a game is active and not paused.
        if (active && !timerPaused) {
            playTime += frameDelta;
        }

        // blinkPhase flips once more than 300 ms of smoothed time have passed.
        if (smoothTime - lastBlink > 300) {
            blinkPhase = !blinkPhase;
            lastBlink = smoothTime;
        }
    }

    /**
     * Runs only once; later calls return at once until run clears initialized.
     */
    public static final void initialize() {
        if (initialized) {
            return;
        }
        loadOptions();
        loadStrings(1);
        // handleInput ignores input until this flag is set.
        initialized = true;
        loadSpriteGroup(5);
        loadData(1);
        resetMenu();
        startup();
    }

    public final void run() {
        // Cleared so that initialize runs fully every time run starts.
        initialized = false;
        // -1 means no score table is loaded, and saveScores refuses to write until one is.
        count2 = -1;
        // Starts true so that waiting for a frame does not block before anything was painted.
        paintDone = true;
        initCanvas();
        initialize();
        advanced = false;
        active = false;
        paused = false;
        exitRequested = false;
        pendingAction = true;
        updateScreen();
        clearKeys();

        // shutdown clears thread, which ends the loop after the current pass.
        while (thread != null) {
            updateTiming();

            // Lights are refreshed every 3000 ms of raw elapsed time; resetTimer zeroes
            // lastLightsTime together with elapsed time.
            if (elapsedMs - lastLightsTime >= 3000L) {
                updateLights();
                lastLightsTime = elapsedMs;
            }

            update();

            if (active) {
                // A false result ends the game. advanced is cleared, so the next start begins a
                // fresh game.
                if (!updateGame()) {
                    endGame();
                    resetTimer();
                    advanced = false;
                    active = false;
                    pendingAction = true;
                    exitRequested = false;
                    updateScreen();
                    clearKeys();
                }
            } else if (!updateScene()) {
                exitRequested = false;
                pendingAction = true;
                active = true;
                if (!advanced) {
                    resetGame();
                    resetTimer();
                    advanced = true;
                    startGame();
                } else if (pendingText != null) {
                    wrapText(textFontId, pendingText, pendingX, pendingY, false);
                }
                clearKeys();
            }

            // Renders one frame and waits until it has been painted before the next pass.
            if (exitRequested) {
                instance.render();
                // Wait until the frame has been painted:
                do {
                    drawPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!paintDone || drawPending);
                // Cleared so the next pass renders only if asked again; continue skips the plain
                // yield.
                exitRequested = false;
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception e) {}
        }
    }

    public final void hideNotify() {
        pendingAction = true;
        // A running game is stopped and the menu is rebuilt when the canvas is hidden.
        if (active) {
            pauseGame();
        }
    }

    public final void showNotify() {
        clearKeys();
        pendingAction = true;
        // Forces a repaint on the next loop pass after the canvas is shown again.
        exitRequested = true;
    }

    public static final void shutdown() {
        thread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void stopAudio() {
        midlet.quit();
    }

    public static final void pauseGame() {
        active = false;
        pendingAction = true;
        updateScreen();
    }

    public static final void handleInput(int key, int action) {
        if (!initialized) {
            return;
        }
        // Timing is updated first so that processInput sees the current time.
        updateTiming();
        processInput(key, action);
        pendingAction = true;
    }

    public static final void loadOptions() {
        records = loadRecord("ropt");

        // Any record other than exactly 18 bytes is replaced by defaults, which are written back
        // only by saveOptions.
        if (records == null || records.length != 18) {
            records = new byte[18];

            // Defaults:
            for (int i = 0; i < 18; ++i) {
                records[i] = 0;
            }
            records[0] = 1; // sound
            records[1] = 1; // vibration
            records[2] = 1; // lights
            return;
        }
    }

    public static final void saveOptions() {
        saveRecord("ropt", records);
    }

    /**
     * Inserts a score into table action and returns its row 0..9, or -1 if it is not placed.
     * levelBounds holds five columns of ten rows at offsets 0, 10, 20, 30 and 40: score, position,
     * time, timestamp in seconds and id. names holds alias and seq at offsets 0 and 10. Rows are
     * sorted by descending score.
     */
    public static final int addScore(int action, String player, int score, int time, int n_menu, String seq) {
        // count2 names the table currently held in the arrays.
        if (count2 != action || levelBounds == null) { // First load the scores if necessary:
            loadScores(action);
        }

        int index = -1;

        // Find the place for the new record:
        for (int i = 0; i < 10; ++i) {
            // Only a strictly greater score takes row i, so equal scores land below.
            if (score > levelBounds[i]) {
                // With id 0, every row from i onward moves down one in all seven columns and row 9
                // is dropped.
                if (n_menu == 0) {
                    // Move records with lesser score:
                    for (int j = 8; j >= i; --j) {
                        for (int k = 0; k < 5; ++k) levelBounds[j + 1 + 10 * k] = levelBounds[j + 10 * k];
                        for (int k = 0; k < 2; ++k) names[j + 1 + 10 * k] = names[j + 10 * k];
                    }
                } else {
                    // Look for a record with the same id:
                    int j = -1;

                    for (int k = 0; k < 10; ++k) {
                        // If several rows match, the last one is kept.
                        if (levelBounds[k + 40] == n_menu) j = k;
                    }

                    // Each id keeps at most one row. A new id pushes rows down as above. A lower
                    // row of the same id is overwritten by shifting only rows i to j-1. If that
                    // row sits above i, the break leaves the table unchanged and -1 is returned.
                    if (j == -1) {
                        // New id, move all records below:
                        for (int k = 8; k >= i; --k) {
                            for (int l = 0; l < 5; ++l) levelBounds[k + 1 + 10 * l] = levelBounds[k + 10 * l];
                            for (int l = 0; l < 2; ++l) names[k + 1 + 10 * l] = names[k + 10 * l];
                        }
                    } else if (j >= i) {
                        // Replace the lower record of the same id:
                        for (int k = j - 1; k >= i; --k) {
                            for (int l = 0; l < 5; ++l) levelBounds[k + 1 + 10 * l] = levelBounds[k + 10 * l];
                            for (int l = 0; l < 2; ++l) names[k + 1 + 10 * l] = names[k + 10 * l];
                        }
                    } else break;
                }

                // Add new score:
                if (player == null) {
                    // Missing alias, set one by date:
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());

                    // The alias reads day/month/year, with the year taken after 2000 and padded to
                    // two digits.
                    int year = cal.get(Calendar.YEAR) - 2000;
                    player = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" +
                            (year < 10 ? "0" + year : "" + year);
                }

                levelBounds[i] = score;
                // Placeholder only; positions are recomputed below.
                levelBounds[i + 10] = i;
                levelBounds[i + 20] = time;
                levelBounds[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                levelBounds[i + 40] = n_menu;
                names[i] = player;
                // Uses an empty string instead of null because saveScores writes every name with
                // writeUTF, which throws on null.
                names[i + 10] = seq == null ? "" : seq;

                index = i;
                break;
            }
        }

        if (index < 0) return -1;

        // Update positions (equal scores with an id share the place):
        int place = 1;
        int last = -1;

        for (int i = 0; i < 10; ++i) {
            // Example: scores 500, 400, 400 with an id on the third row give places 1, 2, 2; with
            // id 0 they give 1, 2, 3.
            if (levelBounds[i] == last && levelBounds[i + 40] != 0) {
                levelBounds[i + 10] = place;
            } else {
                levelBounds[i + 10] = i + 1;
                place = i + 1;
                last = levelBounds[i];
            }
        }

        // Save and return:
        saveScores();

        return index;
    }

    /**
     * Returns false when no record existed and the defaults were created, which createScores also
     * saves.
     */
    public static final boolean loadScores(int action) {
        if (levelBounds == null) { // First time, create arrays:
            levelBounds = new int[50];
            names = new String[20];
        }

        byte[] data;
        boolean exists = true;
        // Set before building the record name "420" + id.
        count2 = action;

        if ((data = loadRecord("420" + count2)) != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                // The read order must match saveScores: 50 ints, then 20 UTF strings.
                for (int i = 0; i < levelBounds.length; ++i) {
                    levelBounds[i] = dis.readInt();
                }

                for (int i = 0; i < names.length; ++i) {
                    names[i] = dis.readUTF();
                }
            } catch (Exception e) {}

        } else {
            // No stored table, create the default one:
            createScores(action);
            exists = false;
        }

        return exists;
    }

    public static final boolean saveScores() {
        if (count2 < 0) return false;

        ByteArrayOutputStream baos = null;

        // Write to a bytes array:
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Levels:
            for (int i = 0; i < levelBounds.length; ++i) {
                dos.writeInt(levelBounds[i]);
            }

            // Names:
            for (int i = 0; i < names.length; ++i) {
                dos.writeUTF(names[i]);
            }

        } catch (Exception e) {
            return false;
        }

        return saveRecord("420" + count2, baos.toByteArray());
    }

    public static final void resetScores() {
        // createScores overwrites count2 for each table, so the previous value is restored here.
        int action = count2;

        for (int i = 0; i < 5; ++i) {
            createScores(i);
        }

        count2 = action;
    }

    public static final void createScores(int action) {
        if (levelBounds == null) { // First time, create arrays:
            levelBounds = new int[50];
            names = new String[20];
        }

        count2 = action;

        for (int i = 0; i < 10; ++i) {
            levelBounds[i + 10] = i + 1; // position
            levelBounds[i] = stageBase(action, i); // score
            levelBounds[i + 20] = stageScale(action, i); // time
            names[i] = getSignature(action, i); // alias
            levelBounds[i + 40] = 0;
            levelBounds[i + 30] = (int) (System.currentTimeMillis() / 1000); // timestamp in seconds
            names[i + 10] = "";
        }

        saveScores();
    }

    /**
     * addScore reloads the table when levelBounds is null.
     */
    public static final void clearScores() {
        levelBounds = null;
        names = null;
    }

    public static final String formatScores(int action) {
        if (count2 != action) {
            loadScores(action);
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 10; ++i) {
            // The leading 0x14 selects style 20 in wrapText, so 0x15 becomes a column separator:
            // position and alias on the left, score on the right.
            sb.append((char) 0x0014).append(levelBounds[i + 10]).append(' ').append(names[i])
                    .append((char) 0x0015).append(levelBounds[i]);
        }

        return sb.toString();
    }

    /**
     * Splits text into lines no wider than width into messages and frameTimes2, and into pages of
     * height. A newline ends a line, 0x14 selects style 20 and 0x16 style 17. 0x15 is a column
     * separator under style 20 and otherwise ends the line, switching to 24. 0x18 is a marker. The
     * result must fit in 100 lines.
     */
    public static final void wrapText(int fontId, String text, int width, int height, boolean save) {
        // Set variables and re-calculate the line positions:
        if (save) {
            // With save true the arguments are kept, so the run loop can rewrap pendingText later.
            textFontId = fontId;
            pendingText = text;
            pendingX = width;
            pendingY = height;
        }

        int last_ls = -1;
        int last_lc = -1;
        // 17, 20 and 24 equal Graphics.TOP combined with HCENTER, LEFT and RIGHT; drawText offsets
        // x to match.
        int flags = 17;

        for (int i = 0; i < 100; ++i) {
            messages[i] = null;
            labels[i] = null;
        }

        System.gc();

        lastPosition = width;
        // Example: height 80 with a 16-pixel font gives 5 lines per page, never fewer than 1.
        itemCount = height / getFontHeight(fontId);
        if (itemCount < 1) itemCount = 1;
        lineCount = 0;

        boolean ls = false;
        String right = null;
        int ic = -1;
        boolean hb = false;

        for (int i = 0; i < 100; ++i) {
            hitValues[i] = -1;
        }

        int nl = 0;
        int ll = 0;
        int ln = -1;

        for (int lc = 0; lc < text.length(); ++lc) {
            // Get the character and prepare flags:
            char ch = text.charAt(lc);
            boolean ew = false;
            boolean rl = false;
            int is = lc;
            int nflags = -1;

            // Is linebreak?
            if (ch == '\n') {
                ew = true;

                // Mark the lines of the paragraph before the marked one:
                if (ln != -1 && ll != 0) {
                    // At a newline, ll - 1 slots starting at ln receive the marker count nl, which
                    // drawText passes to clearArea.
                    --ll;
                    for (; ll > 0; --ll) {
                        hitValues[ln + (ll - 1)] = nl;
                    }
                }

                ll = 0;
                ln = -1;

            // Change of style?
            } else if (ch == (char) 0x0014) { ew = true; nflags = 20;
            } else if (ch == (char) 0x0016) { ew = true; nflags = 17;
            // Column separator?
            } else if (ch == (char) 0x0015) {
                // Under style 20 the separator does not end the line. The text so far becomes the
                // left column, and ch turns into a space so it counts as a break point.
                if (flags == 20) {
                    ls = true;
                    right = text.substring(last_ls + 1, lc);
                    ic = lc;
                    ch = ' ';
                } else {
                    ew = true;
                    nflags = 24;
                }
            } else hb = true;

            // A style code before any text only changes the style:
            if (!hb && nflags != -1) {
                // last_ls++ moves the line start past the code, so the code never appears in the
                // output.
                flags = nflags;
                ew = false;
                nflags = -1;
                last_ls++;
            } else if (!ew && getStringWidth(fontId, text.substring(last_ls + 1, lc)) >= lastPosition) { // Line too wide?
                // Cut the text right here:
                ew = true;

                // Break priority is the column separator first (rest right-aligned), then the last
                // space. Otherwise the cut falls before the overflowing character, and rl makes
                // that character start the next line.
                if (ls) { ls = false; is = ic; nflags = 24;
                } else if (last_lc != -1) { is = last_lc; // At least there was a white space
                } else { is = lc - 1; rl = true; }
            }

            // Oh, is white space?
            if (ch == ' ') last_lc = lc;

            // Is last character?
            if (!ew && lc == text.length() - 1) { ew = true; is = text.length(); }

            // Finally, cut the line:
            if (ew) {
                if (ls) {
                    messages[lineCount] = right;
                    labels[lineCount] = text.substring(ic + 1, is);
                    // -65535 marks a two-column line; drawText maps it back to style 20.
                    frameTimes2[lineCount] = -65535;
                    ls = false;
                } else {
                    messages[lineCount] = text.substring(last_ls + 1, is);
                    frameTimes2[lineCount] = flags;
                }

                // Reset variables:
                last_ls = lc = is;
                last_lc = -1;
                hb = false;
                if (rl) { --last_ls; }

                // A 0x18 marker is removed and remembered:
                int is_pos;

                if ((is_pos = messages[lineCount].indexOf(24)) != -1) {
                    nl++;
                    messages[lineCount] = new StringBuffer().append(messages[lineCount].substring(0, is_pos))
                            .append(messages[lineCount].substring(is_pos + 1)).toString();
                    ln = lineCount;
                    // Together with lineCount++ below this leaves the count unchanged, so the next
                    // line reuses the slot that ln remembers.
                    lineCount--;
                }

                lineCount++;

                // Apply style change after returning the line:
                if (nflags != -1) flags = nflags;
                ll++;
            }
        }

        // Count the amount of pages and lines:
        pageCount = 0;

        // Rounds up, for example 12 lines at 5 per page give 3.
        while (pageCount * itemCount < lineCount) {
            pageCount++;
        }

        // Negative when all lines fit on one page.
        maxScroll = lineCount - itemCount;

        System.gc();
    }

    public static final void drawText(Graphics g, int fontId, int left, int top, int first) {
        // Draw only the lines of the current page:
        for (int i = first, iLines = 0, iDis; i < first + itemCount && i < lineCount; ++i) {
            // Indices outside 0..99 are skipped without advancing top.
            if (i < 0 || i >= 100) continue;

            int flags = frameTimes2[i];
            int h_left = left;
            boolean rl = false;

            // Two-column line:
            if (flags == -65535) { flags = 20; rl = true; }

            // Alignment:
            if ((flags & 1) != 0) h_left = left + (lastPosition >> 1);
            if ((flags & 8) != 0) h_left = left + lastPosition;

            iDis = getFontHeight(fontId);

            if (hitValues[i] != -1) clearArea(g, hitValues[i], top, iDis);

            // And draw:
            drawString(g, fontId, messages[i], h_left, top, flags);

            // The right column is drawn at full width with anchor 24.
            if (rl) drawString(g, fontId, labels[i], h_left + lastPosition, top, 24);

            top += getFontHeight(fontId);
        }
    }

    public static final void resetMenu() {
        isDelayed = true;
        flag = false;
        pointerLoop = false;
        menuTop = -1;
        selectItem = -1;
        optionIndex = -1;
        offsetY = false;
    }

    public static final void updateScreen() {
        // While isDelayed, sound is forced off and entry 9 goes through canOpenDialog;
        // handleAction(9) turns sound back on.
        if (isDelayed) {
            loadSpriteGroup(7);
            loadStrings(3);
            records[0] = 0; // sound
            canOpenDialog(9);

            return;
        }

        // Example with a 16-pixel font: (127 - 16 - 8 - 39) / 16 = 4 lines, the same height
        // canOpenDialog passes to wrapText.
        lines = (127 - getFontHeight(0) - 8 - 39) / getFontHeight(0);

        endingScreen = false;
        clearMenuStack();

        if (advanced) { // In game:
            // selectItem and menuTop are one-shot overrides, cleared after use.
            if (selectItem != -1) {
                pushMenu(selectItem);
                selectItem = -1;
            } else {
                pushMenu(2);
            }
            return;
        }

        // Menu:
        loadStrings(0);

        if (!pointerLoop) {
            initTitle();
            pointerLoop = true;
        }
        pushMenu(0);

        if (menuTop != -1) {
            pushMenu(menuTop);
            menuTop = -1;
        }
    }

    public static final void resetGame() {
        clearStrings(0);
        currentTitle = null;
        statusText = null;
    }

    public static final boolean updateScene() {
        if (isDelayed) {
            if (!flag && !offsetY) {
                initParticles();
                flag = true;
            }
            exitRequested = true;
            return true;
        }

        // The only false return, which the run loop treats as the cue to start or resume the game.
        if (endingScreen) {
            return false;
        }

        // Keep the cursor inside the visible lines:
        while (scrollX > cursorIndex) scrollX--;

        while (scrollX + lines <= cursorIndex) scrollX++;

        exitRequested = true;
        return true;
    }

    /**
     * data holds four shorts per entry from offset 198, with the text index in the fourth. Mode 1
     * needs confirmation: the first call stores the entry in alignX, wraps the question and
     * returns false. Entry 15 reruns it while offsetY is still true, so the check passes; entry 16
     * cancels.
     */
    public static final boolean canOpenDialog(int n_menu) {
        short selectionMode = data[198 + (n_menu * 4 + 1)];

        if (!offsetY && selectionMode == 1) { // Needs confirmation first
            offsetY = true;
            alignX = n_menu;
            currentTitle = replacePlaceholder(textTable[25], textTable[data[198 + (n_menu * 4 + 3)]], 1);
            wrapText(0, currentTitle, 112, 127 - getFontHeight(0) - 8 - 39, false);
            cursorX = 0;

            return false;
        }

        return true;
    }

    public static final void handleMenuAction(int n_menu, int action) {
        short menu = data[198 + n_menu * 4];
        short data2 = data[198 + (n_menu * 4 + 1)];

        if (menu == 1 && action == 1) { // Selector
            pushMenu(data2);
        }

        if (menu == 4 && action == 1) { // Option switch
            // 1 - value assumes the byte is 0 or 1; the change is saved at once.
            records[data2] = (byte) (1 - records[data2]);
            saveOptions();

            if (data2 == 0) {
                stopAllSounds();
            }

            if (data2 == 1 && records[1] != 0) { // Vibrate only when turning on:
                vibrate(300);
            }

            if (data2 == 2) {
                updateLights();
            }
        }

        if (menu == 2 && action == 1 && canOpenDialog(n_menu)) {
            handleAction(n_menu);
        }

        if (menu == 3 && action == 1 && canOpenDialog(n_menu)) {
            setGameMode(n_menu);
        }
    }

    public static final void handleAction(int n_menu) {
        if (n_menu == 12) {
            endingScreen = true;
        }

        if (n_menu == 5) {
            stopAudio();
        }

        if (n_menu == 14) {
            popMenu();
        }

        if (n_menu == 15) {
            // Confirmed, run the pending action:
            handleMenuAction(alignX, 1);
            // Cleared only after the rerun, so canOpenDialog lets that action through.
            offsetY = false;
        }

        if (n_menu == 16) {
            offsetY = false;
        }

        if (n_menu == 7) {
            resetScores();
        }

        if (n_menu == 9) {
            records[0] = 1; // sound on
        }
    }
}
