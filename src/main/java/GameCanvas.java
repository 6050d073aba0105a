/*
 * Runs a complete game on a 128x128 full-screen canvas. A thread created in the constructor runs
 * run, which loads the info tables and then loops: it advances smoothed timing, drains the key
 * queue that keyPressed and keyReleased fill, calls updateMenu or updateGame, and asks paint for a
 * frame, which draws the loading screen, the menus or the running event. Almost all state is
 * static and is shared by that thread and the paint callback. Jar resources are read through one
 * shared input stream, so openResource, the reads and closeInput must not interleave. Settings,
 * score tables, player names and an unfinished tournament persist in record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * The one stream open on a jar resource. openResource closes the previous stream before
     * replacing it and closeInput sets it to null, so only one resource is read at a time and
     * every loader reads through this field.
     */
    public static DataInputStream input;

    public static boolean backlightOn = true;

    /**
     * One array of 16-bit colours per palette, filled by loadPalettes. Entry 0 of every palette is
     * left at 0, so colour index 0 becomes a fully transparent pixel in readImage.
     */
    public static short palettes[][];

    public static boolean palettesLoaded = false;

    /**
     * 151 image slots. A loaded slot holds the image's pixels as 16-bit colours followed by three
     * extra shorts: width, height and a flag telling whether the 4444 alpha format is needed. A
     * null slot means the image is not loaded.
     */
    public static short[][] frameData = new short[151][];

    /**
     * The clip last set through setClipRect, kept so applyClip can set it again; the defaults
     * cover the whole 128x128 screen.
     */
    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipWidth = 128;

    public static int clipHeight = 128;

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font largeFont = Font.getFont(64, 1, 0);

    public static Font largeFont2 = Font.getFont(64, 1, 0);

    public static Font regularFont = Font.getFont(0, 0, 8);

    /**
     * Colour drawText uses for its four offset copies when a style has the 0x400 outline bit;
     * drawSoftKeys and paintMenu set it to 0 before drawing outlined text.
     */
    public static int outlineColor;

    /**
     * lastFontKey, lastFontFrame and fontGraphics remember the last selectFont call, so setFont
     * can be skipped while the graphics, frame and font stay the same.
     */
    public static int lastFontKey = -1;

    public static int lastFontFrame = -1;

    public static Graphics fontGraphics = null;

    /**
     * One type byte per sound, 22 in all, read by loadInfo. Only entries of type 2 are turned into
     * Sound objects, played or stopped.
     */
    public static byte soundTypes[];

    /**
     * 318 shorts read from "i" by loadInfo. Fixed offsets hold separate tables: key groups at the
     * start, string section bounds from 40, image counts from 45, first image slots from 53, draw
     * manipulations from 61, sound counts from 69, first sounds from 72, sound slots from 75, menu
     * layouts from 97, menu offsets from 182 and four shorts per menu item from 198.
     */
    public static short[] data;

    /**
     * 48 ints read from "i": the byte position of each string section in "l" from index 0, the
     * position of each sound group in "s" at 4 plus the group's first sound, and the byte length
     * of each sound from index 26.
     */
    public static int resourceOffsets[];

    public static boolean[] soundGroupLoaded;

    /**
     * Sound objects by slot, where a sound's slot is data[75 + sound]; a slot is null until its
     * group is loaded.
     */
    public static Sound[] sounds;

    /**
     * Index of the sound last started by playSound, or -1; stopSound only acts on this one.
     */
    public static int currentSound;

    public static boolean soundInitialized = false;

    /**
     * Strings read by loadStrings. Section s occupies indices data[40 + s] up to but not including
     * data[41 + s]; a null first entry means the section is not loaded.
     */
    public static String[] textTable = new String[96];

    /**
     * Pending key events, each stored as key code plus 20, with keyQueuePressed telling presses
     * from releases. It is guarded by its own monitor because events arrive on the system thread
     * while processKeys runs on the game thread.
     */
    public static byte[] keyQueue = new byte[20];

    /**
     * Held state per stored code (key code plus 20), set and cleared in processKeys and read by
     * isKeyDown; clearKeys resets all 80 entries.
     */
    public static boolean[] keyDown = new boolean[80];

    public static boolean keyQueuePressed[] = new boolean[20];

    public static int keyQueueSize = 0;

    /**
     * Set by every key event. run's wait for a painted frame keeps yielding while keys keep
     * arriving.
     */
    public static boolean keyArrived;

    /**
     * The Graphics of the paint in progress. Drawing helpers that take no Graphics draw through
     * it, so they are only meaningful inside paint.
     */
    public static Graphics graphics;

    /**
     * Set only by repaintNow and cleared by paint. paint returns without drawing unless it is set,
     * so paints the system starts on its own draw nothing.
     */
    public static boolean paintRequested = false;

    /**
     * False from repaintNow until paint has drawn a frame; run and waitForPaint spin on it.
     */
    public static boolean framePainted;

    /**
     * Counts updateTiming calls. selectFont keys its cache on it and updateEffects uses its two
     * low bits for a one-pixel jitter.
     */
    public static int frameNumber;

    /**
     * Game clock in ms. It grows by deltaTime only while active and not paused, so menus and
     * pauses stop it; event phases and effect lifetimes are timed against it.
     */
    public static int playTime;

    /**
     * Change of smoothTime in the last updateTiming call; movement and simulation code scales by
     * it.
     */
    public static int deltaTime;

    /**
     * Toggled once more than 300 ms of smoothTime pass since blinkRef. Cursors, markers and
     * clearArea flash with it, and key handlers set it true with blinkRef to restart the cycle.
     */
    public static boolean blinkPhase;

    public static int blinkRef;

    /**
     * Raw ms since baseTime, computed in every updateTiming call.
     */
    public static int elapsedMs;

    public static int prevSmooth;

    public static int sampleCount;

    public static int frameAvg;

    public static int baseTime;

    /**
     * The last four elapsedMs samples, oldest first, used for the averaged frame time.
     */
    public static int[] frameTimes = new int[4];

    /**
     * True from the start of a game until it ends; decides between the in-game and title menus and
     * whether a menu exit starts a new game.
     */
    public static boolean gameInProgress;

    /**
     * True while the game, not the menu, receives keys and paints.
     */
    public static boolean active;

    /**
     * Makes paint draw the loading screen; it is set only for the duration of waitForPaint.
     */
    public static boolean showLoading;

    /**
     * Asks run to paint a frame and wait for it at the end of the current pass.
     */
    public static boolean repaintRequested;

    /**
     * Set whenever the screen needs rebuilding; updateGame turns it into repaintRequested on the
     * next step.
     */
    public static boolean needsRedraw;

    public static MainMidlet midlet;

    public static Thread gameThread;

    public static GameCanvas instance;

    /**
     * 18 bytes kept in the record store "ropt": 0 sound, 1 vibration, 2 lights, 4 to 7 flags that
     * an event's help text has been shown, 8 to 11 and 12 to 17 best split times stored as seconds
     * then hundredths.
     */
    public static byte[] settings;

    public static int recordValues[];

    public static String recordNames[];

    public static int menuSelection;

    public static int menuCount;

    public static int menuOverride;

    public static int menuScreen;

    public static int menuState;

    public static int menuItemIds[] = new int[100];

    public static String menuItemLabels[] = new String[100];

    public static String menuItemValues[] = new String[100];

    public static int menuItemFlags[] = new int[100];

    public static int menuItemCount;

    public static int menuX;

    public static int menuY;

    public static int menuWidth;

    public static String menuTitle;

    public static boolean menuChanged;

    public static boolean menuOpen;

    public static boolean menuWraps;

    public static boolean flashOn;

    public static boolean dirty;

    public static int dialogIndex;

    public static String dialogText;

    /**
     * Menu ids from the root at index 0 to the current one at menuDepth; five levels fit.
     */
    public static int menuStack[] = new int[5];

    /**
     * Cursor position saved per level by pushMenu and restored by popMenu.
     */
    public static int savedCursor[] = new int[5];

    /**
     * Item ids listed by the current menu, filled by loadMenu; eight slots.
     */
    public static int listedItems[] = new int[8];

    /**
     * Index of the current menu in menuStack; -1 after clearMenuStack, so the next pushMenu lands
     * at 0.
     */
    public static int menuDepth;

    public static int cursorIndex;

    public static int listedCount;

    /**
     * Layout of the current menu, read from data: 0 item list, 1 scrolling text, 2 custom, 3
     * player name editor.
     */
    public static int menuType;

    public static int titleTextId;

    /**
     * First item row shown; updateMenu slides it so cursorIndex stays within visibleRows.
     */
    public static int firstVisible;

    public static String menuText;

    public static int pendingScreen;

    /**
     * First wrapped line shown by a text menu, kept between 0 and maxScroll.
     */
    public static int scrollPos;

    public static int visibleRows;

    /**
     * Top of the highlight bar; -1 puts it above the screen.
     */
    public static int barY;

    public static String listHints[];

    /**
     * Row selected in the name editor: -2 the done row, -1 the player counter, 0 and up the names.
     */
    public static int editIndex;

    /**
     * 1 while choosing a row in the name editor, 2 while typing a name.
     */
    public static int editState;

    /**
     * lastKey and lastKeyTime drive multi-tap: the same digit again within 1000 ms of smoothTime
     * cycles the last character instead of adding one.
     */
    public static int lastKey;

    public static int lastKeyTime;

    /**
     * Position within the current key's characters during multi-tap.
     */
    public static byte charIndex;

    public static int listTop;

    public static int visibleLines;

    /**
     * playerCount and maxPlayers: the number of players in the editor wraps between 1 and
     * maxPlayers, which comes from the menu layout.
     */
    public static int playerCount;

    public static int maxPlayers;

    /**
     * Page shown in the confirmation dialog, kept between 0 and pageCount - 1.
     */
    public static int dialogPage;

    /**
     * 360 sines, one per degree, scaled by 16384; built once by buildSineTable. Adding 90 to the
     * index reads a cosine.
     */
    public static short[] sineTable;

    public static Random random;

    public static int barOffset;

    public static int cursorY;

    public static int phaseStart;

    public static int anchorX;

    public static int anchorY;

    public static int height;

    public static int curvePos;

    public static int distance;

    public static int carFrame;

    public static int animFrame;

    public static int lastCheckpoint;

    public static int cameraHeight;

    public static int messageState;

    public static int pitchOffset;

    public static int trackShiftX;

    public static int trackShiftY;

    public static int sledScreenX;

    public static int sledScreenY;

    public static int overlayState;

    public static int nextEventTime;

    /**
     * Wrong keys in the current shooting round; each adds 5000 ms to the run time.
     */
    public static byte missedShots;

    /**
     * Next marker to be pressed or passed; reaching 50 ends marker handling.
     */
    public static byte markerIndex;

    /**
     * Number of shooting stops triggered; a stop comes at each multiple of 1024 px, at most three.
     */
    public static byte stopCount;

    /**
     * Skier animation after a marker press: 0 none, 1 hit, 2 miss; it returns to 0 1000 ms after
     * lastPressTime.
     */
    public static byte animState;

    public static boolean shotFlash;

    public static boolean alert;

    public static boolean ascending;

    /**
     * Per marker, the side 0 or 1 whose key counts as correct.
     */
    public static byte markerSides[];

    public static byte enemyTypes[];

    public static byte enemyHealth[];

    public static byte enemyState[];

    public static byte collectedTypes[];

    public static byte[] armPoints;

    public static byte[] armOffsets;

    public static short treeSprites[];

    public static short missAngles[];

    public static int bumpOffsets[];

    public static int tileOffsets[];

    public static int tileNumbers[];

    public static boolean passed[];

    /**
     * message and subMessage are the dialog lines drawn during a run; null hides the dialog.
     */
    public static String message;

    public static String subMessage;

    /**
     * Split difference text, built as a sign, then seconds and hundredths separated by ':'.
     */
    public static String deltaText;

    /**
     * The effect arrays are sixteen particle slots. Positions are in 1/4096 px, speeds are added
     * per deltaTime, and effectStart holds the playTime a slot starts, or -65536 when the slot is
     * free.
     */
    public static int effectX[];

    public static int effectY[];

    public static int effectSpeedX[];

    public static int effectSpeedY[];

    public static int effectStart[];

    public static int cycleTimer;

    /**
     * Outer state of a game: 6 while events run, 8 and 9 for the two final lists and 10 for the
     * podium.
     */
    public static byte gameState;

    public static int spawnXs[];

    public static int spawnYs[];

    public static byte bossAttackDelay[];

    public static byte stageNumber;

    public static ScoreRecord entities[];

    public static ScoreRecord spareEntities[];

    public static int entityCount;

    public static int spareEntityCount;

    /**
     * Byte array whose meaning depends on the event: the judged state of each of 50 markers (0
     * untouched, 1 hit, 2 missed) in one, two pose offsets per skier sprite loaded from "b2" in
     * another.
     */
    public static byte[] saveState;

    public static String speedStr;

    public static byte specialMode;

    public static byte shieldMode;

    /**
     * Becomes true once the start countdown should disappear; paintGame keeps the countdown dialog
     * while it is false in the race stage.
     */
    public static boolean countdownDone;

    /**
     * Clock or distance text drawn in the status bar and reused in result labels.
     */
    public static String timeText;

    public static byte posY;

    /**
     * Start of the current timed phase, measured in playTime or smoothTime depending on the
     * caller.
     */
    public static int phaseStartTime;

    public static int tiltAccel;

    public static int lastPressTime;

    public static int position;

    public static int jumperY;

    public static byte jumping;

    /**
     * Milliseconds not yet consumed by the 20 ms simulation steps of updateJump.
     */
    public static int tickAccumulator;

    public static byte gravity;

    public static int menuIndex;

    /**
     * First wrapped line shown on in-game text screens, kept within 0 and maxScroll by the key
     * handlers.
     */
    public static int textScroll;

    public static int extra;

    public static int row;

    public static String hintText;

    public static int scrollX;

    public static int scrollY;

    public static int scrollSpeed;

    public static int cursorSpeed;

    public static byte introPhase;

    public static boolean hintShown;

    public static boolean menuShown;

    public static boolean hasTarget;

    public static byte saveBuffer[];

    public static int keyRepeat;

    public static int repeatDelay;

    public static boolean isRepeating;

    public static boolean vibrating;

    public static boolean saveFound;

    public static boolean hasSound;

    public static int lastRepeatTime;

    public static byte language;

    /**
     * Returns record 1 of the named store, or null when the store does not exist or reading fails.
     * Opening with createIfNecessary false means a missing store throws instead of being created.
     * The store is closed on every path and close errors are ignored.
     */
    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e1) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}
        return record;
    }

    /**
     * Writes bytes as record 1 of the named store, creating the store when needed: an empty store
     * gets the record added, one with records has record 1 replaced. Returns false if opening or
     * writing throws, including when bytes is null; the store is closed either way.
     */
    public static final boolean saveRecord(String name, byte[] bytes) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(bytes, 0, bytes.length);
            // The stream yields a new array with the same bytes, and that copy is what the store
            // receives.
            byte[] record = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e1) {
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}
        return saved;
    }

    /**
     * Deletes the whole store; a missing store or any other error is ignored.
     */
    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Closes and forgets the shared stream. Close errors are ignored, and with nothing open the
     * call does nothing.
     */
    public static final void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e1) {}
            input = null;
        }
    }

    /** Opens a jar resource and skips forward to the given position. */
    public static final void openResource(String name, long position) {
        try {
            // reportLoading may block in waitForPaint to show the loading screen before the old
            // stream is closed and the new one opened.
            reportLoading(4, (int) position);
            closeInput();
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip can move less than asked, so it is called again until the whole distance has
            // been passed.
            for (; position > 0L; position -= stream.skip(position)) {}
            // input is set only after the stream is positioned. On any exception it stays null
            // from closeInput, so the caller's next read throws and is caught there.
            input = stream;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Reads exactly length bytes into bytes from offset, calling read again while it returns fewer
     * than asked. It reads the shared input, so openResource must have run first.
     */
    public static final void readFully(int offset, int length, byte[] bytes) throws IOException {
        int read;
        for (; length > 0; length -= read) {
            read = input.read(bytes, offset, length);
            offset += read;
        }
    }

    /**
     * Returns length bytes from position in resource "b" + file, reusing bytes when it already
     * holds at least length. Example: loadByteBlock(3, 11, 40, null) opens "b3", skips 11 bytes
     * and returns a new 40-byte array. On an IOException the array comes back filled only as far
     * as the read got.
     */
    public static final byte[] loadByteBlock(int file, int position, int length, byte[] bytes) {
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), position);
            readFully(0, length, bytes);
            closeInput();
        } catch (IOException e1) {}
        return bytes;
    }

    /**
     * length is in bytes, so length >> 2 big-endian ints are read from "b" + file at position.
     * Example: loadIntBlock(2, 77, 52, null) returns 13 ints. ints is reused when it has room; a
     * read error returns it partly filled.
     */
    public static final int[] loadIntBlock(int file, int position, int length, int[] ints) {
        if (ints == null || ints.length < length >> 2) {
            ints = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), position);
            for (int n = 0; n < length >> 2; n++) {
                ints[n] = input.readInt();
            }
            closeInput();
            return ints;
        } catch (IOException e1) {}
        return ints;
    }

    /**
     * Runs the vibrator for duration ms at strength 50 when settings[1] is on. Any running
     * vibration is stopped first, and device errors are ignored.
     */
    public static final void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Sets light 0 to 100 only when backlightOn and settings[2] are both set, otherwise to 0. run
     * calls it every 3000 ms of elapsedMs and the lights menu item calls it after a toggle.
     */
    public static final void updateLights() {
        int on = 0;
        if (backlightOn && settings[2] != 0) {
            on = 1;
        }
        try {
            DeviceControl.setLights(0, on != 0 ? 100 : 0);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /** Horizontal shift for an anchor: centred or right-aligned. */
    public static final int anchorOffsetX(int anchor, int width) {
        // Anchor bits follow Graphics: HCENTER is 1 and RIGHT is 8, with HCENTER checked first.
        // Example: with width 20, anchor 17 gives 10, anchor 24 gives 20 and anchor 20 gives 0.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /** Vertical shift for an anchor: centred or bottom-aligned. */
    public static final int anchorOffsetY(int anchor, int height) {
        // Graphics anchor bits again: VCENTER is 2 and BOTTOM is 32. Example: anchor 36 with
        // height 14 gives 14, so the image ends at y.
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * Reads every palette from "p" once; later calls return at once. On a read error
     * palettesLoaded stays false, so the next call reads again.
     */
    public static final void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            // Counts are single bytes read as signed values; adding 256 to negative ones turns
            // them into 0 to 255.
            if ((paletteCount = input.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int n = 0; n < paletteCount; n++) {
                int colorCount;
                if ((colorCount = input.readByte()) < 0) {
                    colorCount += 256;
                }
                palettes[n] = new short[colorCount];
                // entry 0 stays 0 and stands for a transparent pixel
                for (int c = 1; c < colorCount; c++) {
                    palettes[n][c] = input.readShort();
                }
            }
            closeInput();
            palettesLoaded = true;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Loads all images of a group from "g" + group: data[45 + group] images into consecutive slots
     * from data[53 + group]. Only the first slot is checked, so a group counts as loaded as soon
     * as its first image is.
     */
    public static final void loadSpriteGroup(int group) {
        loadPalettes();
        short imageCount = data[45 + group];
        int image = data[53 + group];
        if (frameData[image] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (int n = 0; n < imageCount; n++) {
                reportLoading(2, image);
                // Images lie back to back in the file, so each readImage call leaves the stream at
                // the start of the next one.
                readImage(image);
                image++;
            }
            closeInput();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Clears every slot of the group so the memory can be reclaimed; loadSpriteGroup will read the
     * group again when asked.
     */
    public static final void unloadSpriteGroup(int group) {
        short imageCount = data[45 + group];
        int image = data[53 + group];
        for (int n = 0; n < imageCount; n++) {
            // Cleared slots make loadSpriteGroup read the group again on its next call.
            frameData[image] = null;
            image++;
        }
        System.gc();
    }

    /** Reads one palette image; width, height and an alpha flag are stored after the pixels. */
    public static final void readImage(int image) {
        try {
            // Layout per image: width and height shorts, one palette byte, one colour index byte
            // per pixel, then one byte that is read and dropped.
            short imgWidth = input.readShort();
            short imgHeight = input.readShort();
            int pixelCount = imgWidth * imgHeight;
            int palette = input.readUnsignedByte();
            frameData[image] = new short[pixelCount + 3];
            int hasAlpha = 0;
            for (int n = 0; n < pixelCount; n++) {
                int colorIndex = input.readUnsignedByte();
                short pixel = 0;
                if (colorIndex < 0) {
                    colorIndex += 256;
                }
                if (colorIndex != 0) {
                    pixel = palettes[palette][colorIndex];
                }
                // Pixels are 4444 ARGB shorts. 61440 is 0xF000, full alpha, so any pixel with a
                // lower alpha nibble, including transparent index 0, marks the image as needing
                // the alpha format.
                if ((pixel & 0xf000) != 61440) {
                    hasAlpha = 1;
                }
                frameData[image][n] = pixel;
            }
            // This trailer after the pixels is what getSpriteWidth, getSpriteHeight and both draw
            // methods read.
            frameData[image][pixelCount] = imgWidth;
            frameData[image][pixelCount + 1] = imgHeight;
            frameData[image][pixelCount + 2] = (short) hasAlpha;
            // Drops the byte that ends each image so the next image starts where readImage expects
            // it.
            input.readUnsignedByte();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Draws a width by regionHeight window of an image, starting at srcX, srcY inside it, with the
     * image's full width as scan length. drawJump uses it to show a gauge image cut to a computed
     * width.
     */
    public static final void drawSprite(Graphics g, int image, int x, int y, int anchor, int width, int regionHeight, int srcX, int srcY) {
        int[] rotations = new int[6];
        rotations[1] = 90;
        rotations[2] = 180;
        rotations[3] = 270;
        rotations[4] = 8192;
        rotations[5] = 16384;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int pixelCount = frameData[image].length - 3;
        int stride = getSpriteWidth(image);
        boolean transparent = false;
        // Format 444 ignores the top nibble; images flagged by readImage use 4444 with
        // transparency, so their zero pixels leave the background visible.
        int format = 444;
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, regionHeight);
        if (frameData[image][pixelCount + 2] != 0) {
            transparent = true;
            format = 4444;
        }
        // Nothing is drawn when the target rectangle lies wholly off the 128x128 screen.
        if (left < 128 && top < 128 && left + width >= 0 && top + regionHeight >= 0) {
            directGraphics.drawPixels(frameData[image], transparent, srcX + srcY * stride, stride, left, top, width, regionHeight, 0, format);
        }
    }

    /**
     * Height is the second of the three trailer shorts after the pixels.
     */
    public static final int getSpriteHeight(int image) {
        int pixelCount = frameData[image].length - 3;
        return frameData[image][pixelCount + 1];
    }

    /**
     * Width is the first trailer short; it is also the scan length given to drawPixels.
     */
    public static final int getSpriteWidth(int image) {
        int pixelCount = frameData[image].length - 3;
        return frameData[image][pixelCount];
    }

    /**
     * Draws a whole image shifted by the anchor, with data[61 + transform] passed as the
     * DirectGraphics manipulation, so transform 0 still reads data[61]. No culling is done here,
     * unlike drawSprite.
     */
    public static final void drawSpriteFrame(Graphics g, int image, int x, int y, int anchor, int transform) {
        short manipulation = data[61 + transform];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int pixelCount = frameData[image].length - 3;
        int width = getSpriteWidth(image);
        int imgHeight = getSpriteHeight(image);
        boolean transparent = false;
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, imgHeight);
        int format = 444;
        if (frameData[image][pixelCount + 2] != 0) {
            transparent = true;
            format = 4444;
        }
        directGraphics.drawPixels(frameData[image], transparent, 0, width, left, top, width, imgHeight, manipulation, format);
    }

    /**
     * Stores the clip so applyClip can restore it later, then applies it.
     */
    public static final void setClipRect(Graphics g, int x, int y, int width, int clipH) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = clipH;
        applyClip(g);
    }

    public static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills one row from the smaller x to the larger; the larger end is excluded, so equal ends
     * draw nothing.
     */
    public static final void drawHLine(Graphics g, int x1, int y, int x2) {
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        g.fillRect(x1, y, x2 - x1, 1);
    }

    /** Draws text in the given font; flag 0x400 adds a one-pixel outline. */
    public static final void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
        // Only the low seven bits choose the font; the 0x400 bit separately asks for the outline
        // below.
        selectFont(g, style & 0x7f);
        int color = g.getColor();
        // The outline uses the colour held in outlineColor. The caller's colour is restored before the
        // main text is drawn on top.
        g.setColor(outlineColor);
        if ((style & 0x400) != 0) {
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Width of text in the font for style; only styles 0, 1, 2 and 16 map to a font.
     */
    public static final int textWidth(int style, String text) {
        return fontFor(style).stringWidth(text);
    }

    /**
     * Maps the low seven bits of a style to one of four fonts; any other value gives null.
     */
    public static final Font fontFor(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallFont;
            case 1:
                return largeFont;
            case 2:
                return largeFont2;
            case 16:
                return regularFont;
            default:
                return null;
        }
    }

    /** Sets the font unless it is already set on the same graphics. */
    public static final void selectFont(Graphics target, int style) {
        int fontKey = style & 0x7f;
        // setFont is skipped only when the graphics, frameNumber and font key all match the last
        // call. Changing frameNumber forces the font to be set again.
        if (fontGraphics == target && lastFontFrame == frameNumber && lastFontKey == fontKey) {
            return;
        }
        fontGraphics = target;
        lastFontFrame = frameNumber;
        lastFontKey = fontKey;
        target.setFont(fontFor(fontKey));
    }

    /**
     * Same mapping as fontFor, returning the font height, or -1 for a style without a font.
     */
    public static final int getFontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return largeFont.getHeight();
            case 2:
                return largeFont2.getHeight();
            case 16:
                return regularFont.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Reads "i": 22 sound type bytes, then 318 shorts into data, then 48 ints into
     * resourceOffsets, in that order. run calls it first because the loaders, key groups and menus
     * all index these tables.
     */
    public static final void loadInfo() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[22];
            readFully(0, 22, soundTypes);
            data = new short[318];
            for (int n = 0; n < 318; n++) {
                data[n] = input.readShort();
            }
            resourceOffsets = new int[48];
            for (int n = 0; n < 48; n++) {
                resourceOffsets[n] = input.readInt();
            }
            closeInput();
            return;
        } catch (IOException e1) {
            return;
        }
    }

    /**
     * Creates the three group flags and 18 sound slots, all unloaded; loadSoundGroup calls it on
     * first use.
     */
    public static final void initSound() {
        soundGroupLoaded = new boolean[3];
        sounds = new Sound[18];
        currentSound = -1;
        for (int n = 0; n < 3; n++) {
            soundGroupLoaded[n] = false;
        }
        soundInitialized = true;
    }

    public static final void loadSoundGroup(int group) {
        if (!soundInitialized) {
            initSound();
        }
        // data[72 + group] is the first sound of the group and data[69 + group] its count.
        // resourceOffsets[4 + first] is where the group starts in "s".
        short first = data[72 + group];
        short soundCount = data[69 + group];
        // A group's sounds lie back to back in "s", so one open followed by sequential reads
        // covers all of them.
        openResource("s", resourceOffsets[4 + first]);
        for (int n = first; n < first + soundCount; n++) {
            reportLoading(3, n);
            byte type = soundTypes[n];
            // The bytes of every entry are read, even those not kept, so the stream stays at the
            // next entry. resourceOffsets[26 + n] is its length and data[75 + n] its slot.
            int length = resourceOffsets[26 + n];
            short slot = data[75 + n];
            byte[] bytes = new byte[length];
            try {
                readFully(0, length, bytes);
                if (type == 2) {
                    sounds[slot] = new Sound(bytes, 1);
                }
            } catch (Exception e1) {}
        }
        closeInput();
        soundGroupLoaded[group] = true;
    }

    /**
     * Stops the group's sounds, then clears the slots of its type 2 sounds; a group that is not
     * loaded is left alone.
     */
    public static final void unloadSoundGroup(int group) {
        if (!soundInitialized) {
            return;
        }
        stopSoundGroup(group);
        if (soundGroupLoaded[group]) {
            short first = data[72 + group];
            short soundCount = data[69 + group];
            for (int n = first; n < first + soundCount; n++) {
                byte type;
                if ((type = soundTypes[n]) == 2) {
                    short slot = data[75 + n];
                    sounds[slot] = null;
                }
            }
            soundGroupLoaded[group] = false;
            return;
        }
    }

    /**
     * Does nothing while settings[0] is 0. Otherwise every loaded group is stopped, so at most one
     * sound plays, then a type 2 sound is started with the given loops and recorded in
     * currentSound. Sounds of other types are not played.
     */
    public static final void playSound(int sound, int priority, int loops) {
        if (settings[0] == 0) {
            return;
        }
        stopAllSounds();
        byte type = soundTypes[sound];
        short slot = data[75 + sound];
        if (type == 2) {
            if (currentSound != -1) {
                stopSound(currentSound);
            }
            try {
                // A play failure, such as a slot whose group is not loaded, is ignored, yet
                // currentSound is still set.
                sounds[slot].play(loops);
            } catch (Exception e1) {}
            currentSound = sound;
        }
    }

    /**
     * Stops only when this sound is the one recorded in currentSound, which it then clears to -1;
     * other types and other sounds are ignored.
     */
    public static final void stopSound(int sound) {
        short slot = data[75 + sound];
        byte type;
        if ((type = soundTypes[sound]) == 2 && sound == currentSound) {
            currentSound = -1;
            try {
                sounds[slot].stop();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    /**
     * Calls stopSound for each sound of a loaded group; groups that are not loaded are skipped.
     */
    public static final void stopSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            short first = data[72 + group];
            short soundCount = data[69 + group];
            for (int n = first; n < first + soundCount; n++) {
                stopSound(n);
            }
            return;
        }
    }

    /**
     * Stops the sounds of all three groups.
     */
    public static final void stopAllSounds() {
        for (int n = 0; n < 3; n++) {
            stopSoundGroup(n);
        }
    }

    /**
     * Drops one string section so its memory can be freed; loadStrings will read it again on its
     * next call.
     */
    public static final void clearStrings(int section) {
        for (int n = data[40 + section]; n < data[40 + (section + 1)]; n++) {
            textTable[n] = null;
        }
    }

    /**
     * Loads a string section from "l" unless its first entry is already present. Section s covers
     * textTable[data[40 + s]] up to data[41 + s] and starts at byte resourceOffsets[s]; entries
     * are read as UTF strings.
     */
    public static final void loadStrings(int section) {
        if (textTable[data[40 + section]] != null) {
            return;
        }
        try {
            // resourceOffsets[section] is the byte position of the section inside "l".
            openResource("l", resourceOffsets[section]);
            for (int n = data[40 + section]; n < data[40 + (section + 1)]; n++) {
                textTable[n] = input.readUTF();
            }
            closeInput();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /** Replaces the placeholder %number in the text with the value. */
    public static final String replacePlaceholder(String text, String value, int number) {
        int indexOf;
        // Only the first %number is replaced, and exactly two characters are removed, so numbers 1
        // to 9 work. Example: "%1 m" with "12" and 1 gives "12 m"; a text without %1 is returned
        // unchanged.
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    /**
     * values[n] replaces %(n + 1), in order. Example: {"A", "B"} on "%2-%1" gives "B-A".
     */
    public static final String replacePlaceholders(String text, String[] values) {
        for (int n = 0; n < values.length; n++) {
            text = replacePlaceholder(text, values[n], n + 1);
        }
        return text;
    }

    public static final void clearKeys() {
        // The queue is changed under keyQueue's lock, as keys arrive on another thread.
        synchronized (keyQueue) {
            keyQueueSize = 0;
        }
        for (int n = 0; n < 80; n++) {
            keyDown[n] = false;
        }
    }

    /**
     * Queues a press for processKeys. Codes are stored plus 20, so codes down to -20 land at index
     * 0 or above in keyDown. Example: the digit key code 53 is stored as 73.
     */
    public final void keyPressed(int keyCode) {
        keyArrived = true;
        synchronized (keyQueue) {
            // The queue holds 20 slots. Once 19 are used, all pending events and held keys are
            // dropped, which keeps keyQueue and keyQueuePressed in range at the cost of losing input.
            if (keyQueueSize >= 19) {
                clearKeys();
            }
            keyCode += 20;
            keyQueue[keyQueueSize] = (byte) keyCode;
            keyQueuePressed[keyQueueSize] = true;
            keyQueueSize++;
        }
    }

    /**
     * Queues a release the same way as keyPressed; processKeys only clears keyDown for it and
     * calls no handler.
     */
    public final void keyReleased(int keyCode) {
        keyArrived = true;
        synchronized (keyQueue) {
            if (keyQueueSize >= 19) {
                clearKeys();
            }
            keyCode += 20;
            keyQueue[keyQueueSize] = (byte) keyCode;
            keyQueuePressed[keyQueueSize] = false;
            keyQueueSize++;
        }
    }

    /**
     * Replays queued events on the game thread: a press sets keyDown and goes to menuKeyPressed or
     * gameKeyPressed depending on active, a release clears keyDown. The loop reads without the
     * lock while new events may still be appended behind it.
     */
    public final void processKeys() {
        int n;
        for (n = 0; n < keyQueueSize; n++) {
            byte key = keyQueue[n];
            if (keyQueuePressed[n]) {
                keyDown[key] = true;
                if (!active) {
                    menuKeyPressed(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        // Only the events the loop reached are removed; any queued after its last check move to
        // the front for the next pass.
        synchronized (keyQueue) {
            n = Math.min(n, keyQueueSize);
            keyQueueSize -= n;
            System.arraycopy(keyQueue, n, keyQueue, 0, keyQueueSize);
            System.arraycopy(keyQueuePressed, n, keyQueuePressed, 0, keyQueueSize);
        }
    }

    /** Values from 65536 up hold a key count in the high half and a table index in the low half. */
    public static final boolean isKeyDown(int keys) {
        // Example: ACTION_RIGHT, 131074, is 2 << 16 | 2, so the result is true if the code stored
        // in data[2] or data[3] is held.
        if (keys < 65536) {
            return keyDown[keys];
        }
        for (int n = 0; n < keys >> 16; n++) {
            if (keyDown[data[(keys & 0xffff) + n]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same packing as isKeyDown, but compares one stored code instead of held state. Example:
     * ACTION_FIRE, 262148, matches any code in data[4] to data[7].
     */
    public static final boolean matchesCode(int key, int keys) {
        if (keys < 65536) {
            return key == keys;
        }
        for (int n = 0; n < keys >> 16; n++) {
            if (data[(keys & 0xffff) + n] == key) {
                return true;
            }
        }
        return false;
    }

    public static final int keyToDigit(int key) {
        int digit;
        // 68 is Canvas.KEY_NUM0, 48, plus the offset of 20, so the stored codes of keys 0 to 9
        // give 0 to 9 and every other code gives -1.
        if ((digit = key - 68) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * Requests a paint and blocks until the system has delivered it; paint only draws when
     * paintRequested is set, which is done here.
     */
    public final void repaintNow() {
        // framePainted stays false until paint finishes the frame; waitForPaint waits on it.
        framePainted = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only frames requested through repaintNow; a paint the system starts on its own returns
     * with nothing drawn. showLoading is checked first, so the loading screen shows even while a
     * game is active.
     */
    public final void paint(Graphics g) {
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(g);
        graphics = g;
        if (showLoading) {
            paintLoading();
        } else if (!active) {
            paintMenu();
        } else {
            paintGame();
        }
        framePainted = true;
    }

    /** Repaints and waits until the frame has been drawn. */
    public static final void waitForPaint() {
        // Returns at once while a frame is still pending, so it never waits for a frame it did not
        // ask for. Loaders reach it through reportLoading to show progress during long reads.
        if (!framePainted) {
            return;
        }
        repaintRequested = false;
        showLoading = true;
        instance.repaintNow();
        // It spins, yielding, until paint sets framePainted again. showLoading is what makes paint
        // draw the loading screen.
        do {
            try {
                Thread.yield();
            } catch (Exception e1) {}
        } while (!framePainted);
        showLoading = false;
        needsRedraw = true;
    }
    public static boolean initialized;
    public static DataInputStream dataStream;
    public static boolean running = true;
    /**
     * elapsedMs at the last updateLights call from run.
     */
    public static long lastLightsTime = 0L;
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static int[] intTable;
    public static int counter = 0;
    public static boolean switchState = false;
    /**
     * Smoothed clock: each updateTiming it moves by the averaged frame time plus a quarter of the
     * remaining gap to elapsedMs.
     */
    public static int smoothTime;
    /**
     * Freezes playTime and makes updateGame return without updating.
     */
    public static boolean timerPaused;
    /**
     * Five columns of ten rows for the score table currently loaded; the layout is described on
     * addScore.
     */
    public static int[] scoreTable;
    public static String[] scoreNames;
    /**
     * Table held in scoreTable, or -1 when none is marked as held.
     */
    public static int loadedTable;
    /**
     * linesPerPage, lineCount, pageCount and maxScroll are results of the last wrapText call.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;
    /**
     * Per wrapped line: its anchor style, its text, a right-column text for two-column lines and
     * the mark used by clearArea.
     */
    public static int[] lineStyles = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] rightColumns = new String[100];
    public static int[] lineMarks = new int[100];
    public static int wrapWidth;
    /**
     * The last text wrapped with save set, so run can wrap it again when a paused game resumes
     * after menus reused the line arrays.
     */
    public static int pendingFont;
    public static int pendingWidth;
    public static int pendingHeight;
    public static String pendingText;
    /**
     * Makes updateMenu return false, which starts or resumes the game on the same pass.
     */
    public static boolean leaveMenu;
    public static boolean splashShowing;
    /**
     * A confirmation dialog is open; see canOpenDialog.
     */
    public static boolean dialogOpen;
    public static boolean splashStarted;
    public static boolean titleInitialized;
    /**
     * Item waiting for confirmation; handleAction(15) runs it.
     */
    public static int pendingItem;
    /**
     * One-shot menu pushed instead of the in-game menu on the next updateScreen.
     */
    public static int gameMenuOverride;
    public static int optionIndex;
    public static int menuTimer;
    public static int animTimer;
    public static int waitTimer;
    public static byte mode;
    public static int step;
    public static int delay;
    public static int limit;

    /**
     * Restarts every clock from the current time: frame count, raw and smoothed time, play time
     * and the sample window. The game loop calls it when a game starts and when one ends.
     */
    public static final void resetTimer() {
        frameNumber = 0;
        elapsedMs = 0;
        prevSmooth = 0;
        sampleCount = 0;
        baseTime = (int) System.currentTimeMillis();
        deltaTime = 0;
        playTime = 0;
        smoothTime = 0;
        timerPaused = false;
        for (int i = 0; i < 4; ++i) {
            frameTimes[i] = 0;
        }
        lastLightsTime = 0L;
        blinkPhase = true;
        blinkRef = 0;
    }

    public static final void updateTiming() {
        frameNumber++;
        prevSmooth = smoothTime;
        elapsedMs = (int) System.currentTimeMillis() - baseTime;

        // Re-synchronise the base time when the clock jumps too far:
        int drift;
        // If raw time strays more than a second from the last smoothed value, baseTime absorbs the
        // jump. Example: prevSmooth 5000 and elapsed 9000 give drift 4000, so elapsed drops back
        // near 5000 and deltaTime does not spike.
        if ((drift = elapsedMs - prevSmooth) < -1000 || drift > 1000) {
            baseTime += drift;
            elapsedMs = (int) System.currentTimeMillis() - baseTime;
        }

        // Average of the last frame times:
        for (int i = 0; i < 3; ++i) {
            // Shifts the window so frameTimes holds up to the four latest elapsedMs values, newest
            // last.
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = elapsedMs;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // Average ms per frame across the filled window. With one sample it is 0; with four,
        // frames at 100, 150, 200 and 250 ms give (250 - 100) / 4 = 37.
        frameAvg = (elapsedMs - frameTimes[4 - sampleCount]) / sampleCount;
        // smoothTime moves by the average, then by a quarter of what remains to elapsedMs.
        // Example: smoothTime 1000, average 50 and elapsed 1090 give 1050 + 10 = 1060, so
        // deltaTime is 60.
        smoothTime += frameAvg;
        smoothTime += elapsedMs - smoothTime >> 2;
        deltaTime = smoothTime - prevSmooth;

        if (active && !timerPaused) {
            playTime += deltaTime;
        }

        // blinkPhase toggles once more than 300 ms of smoothTime have passed since blinkRef.
        if (smoothTime - blinkRef > 300) {
            blinkPhase = !blinkPhase;
            blinkRef = smoothTime;
        }
    }

    /**
     * Runs once until run clears the flag again: settings, string section 1, sprite group 5, sound
     * group 1, menu flags and startup state, in that order.
     */
    public static final void initialize() {
        if (initialized) {
            return;
        }
        loadOptions();
        loadStrings(1);
        // gameKeyPressed ignores input until this flag is set.
        initialized = true;
        loadSpriteGroup(5);
        loadSoundGroup(1);
        resetMenu();
        startup();
    }

    public final void run() {
        initialized = false;
        loadedTable = -1;
        framePainted = true;
        // loadInfo must come before initialize: every loader, key group and menu indexes data and
        // resourceOffsets.
        loadInfo();
        initialize();
        gameInProgress = false;
        active = false;
        showLoading = false;
        repaintRequested = false;
        needsRedraw = true;
        // updateScreen builds the splash or first menu before the loop starts.
        updateScreen();
        clearKeys();

        // stopGame sets gameThread to null, which ends the loop after the current pass.
        while (gameThread != null) {
            updateTiming();

            // Lights are refreshed every 3000 ms of elapsedMs.
            if (elapsedMs - lastLightsTime >= 3000L) {
                updateLights();
                lastLightsTime = elapsedMs;
            }

            // Keys are handled before the update, so the update sees this pass's input.
            processKeys();

            if (active) {
                // A false result ends the game. gameInProgress is cleared, so the next start begins a
                // fresh game.
                if (!updateGame()) {
                    endGame();
                    resetTimer();
                    gameInProgress = false;
                    active = false;
                    needsRedraw = true;
                    repaintRequested = false;
                    updateScreen();
                    clearKeys();
                }
            } else if (!updateMenu()) {
                repaintRequested = false;
                needsRedraw = true;
                active = true;
                if (!gameInProgress) {
                    resetGame();
                    resetTimer();
                    gameInProgress = true;
                    startGame();
                } else if (pendingText != null) {
                    wrapText(pendingFont, pendingText, pendingWidth, pendingHeight, false);
                }
                clearKeys();
            }

            if (repaintRequested) {
                instance.repaintNow();
                // Wait until the frame has been painted:
                do {
                    // Each pass clears keyArrived; the wait goes on until paint has set
                    // framePainted and no key arrived during the last yield.
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {}
                } while (!framePainted || keyArrived);
                repaintRequested = false;
                // After a painted frame the loop starts again at once instead of yielding.
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception e) {}
        }
    }

    /**
     * When the canvas is hidden, a running game is paused into its menu.
     */
    public final void hideNotify() {
        needsRedraw = true;
        if (active) {
            pauseGame();
        }
    }

    /**
     * When shown again, held keys are forgotten and a repaint is requested, since paint ignores
     * the system's own paints.
     */
    public final void showNotify() {
        clearKeys();
        needsRedraw = true;
        repaintRequested = true;
    }

    /**
     * Ends the loop, stops sounds and stores the settings.
     */
    public static final void stopGame() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    public static final void quitApp() {
        midlet.quit();
    }

    /**
     * Switches to menu mode and rebuilds the in-game menu; playTime stops growing while active is
     * false.
     */
    public static final void pauseGame() {
        active = false;
        needsRedraw = true;
        updateScreen();
    }

    /**
     * Game keys that arrive before initialize has finished are dropped. updateTiming runs first so
     * the handler reads a fresh playTime.
     */
    public static final void gameKeyPressed(int key) {
        if (!initialized) {
            return;
        }
        updateTiming();
        processInput(key);
        needsRedraw = true;
    }

    public static final void loadOptions() {
        settings = loadRecord("ropt");

        // A missing record, or one not 18 bytes long, is replaced by defaults: sound, vibration
        // and lights on, everything else 0.
        if (settings == null || settings.length != 18) {
            settings = new byte[18];

            // Defaults:
            for (int i = 0; i < 18; ++i) {
                settings[i] = 0;
            }
            settings[0] = 1; // sound
            settings[1] = 1; // vibration
            settings[2] = 1; // lights
            return;
        }
    }

    /**
     * Stores all 18 settings bytes; the result of saveRecord is not checked.
     */
    public static final void saveOptions() {
        saveRecord("ropt", settings);
    }

    /**
     * Inserts a score into the table and returns its row 0..9, or -1 if it is not placed.
     * scoreTable holds five columns of ten rows at offsets 0, 10, 20, 30 and 40: score, position,
     * time, timestamp in seconds and id. names holds alias and seq at offsets 0 and 10. Rows are
     * sorted by descending score.
     */
    public static final int addScore(int table, String player, int score, int time, int id, String seq) {
        // loadedTable names the table currently held in the arrays.
        if (loadedTable != table || scoreTable == null) { // First load the scores if necessary:
            loadScores(table);
        }

        int index = -1;

        // Find the place for the new record:
        for (int i = 0; i < 10; ++i) {
            // The first row with a lower score is the insertion point, so an equal score goes
            // below the existing one. A score not above row 9 is not placed and -1 is returned.
            if (score > scoreTable[i]) {
                // With id 0, rows i to 8 move down one and row 9 drops off.
                if (id == 0) {
                    // Move records with lesser score:
                    for (int j = 8; j >= i; --j) {
                        for (int k = 0; k < 5; ++k) scoreTable[j + 1 + 10 * k] = scoreTable[j + 10 * k];
                        for (int k = 0; k < 2; ++k) scoreNames[j + 1 + 10 * k] = scoreNames[j + 10 * k];
                    }
                } else {
                    // Look for a record with the same id:
                    int j = -1;

                    for (int k = 0; k < 10; ++k) {
                        // If several rows carry the id, the last one found is used.
                        if (scoreTable[k + 40] == id) j = k;
                    }

                    if (j == -1) {
                        // New id, move all records below:
                        for (int k = 8; k >= i; --k) {
                            for (int l = 0; l < 5; ++l) scoreTable[k + 1 + 10 * l] = scoreTable[k + 10 * l];
                            for (int l = 0; l < 2; ++l) scoreNames[k + 1 + 10 * l] = scoreNames[k + 10 * l];
                        }
                    } else if (j >= i) {
                        // Replace the lower record of the same id:
                        for (int k = j - 1; k >= i; --k) {
                            for (int l = 0; l < 5; ++l) scoreTable[k + 1 + 10 * l] = scoreTable[k + 10 * l];
                            for (int l = 0; l < 2; ++l) scoreNames[k + 1 + 10 * l] = scoreNames[k + 10 * l];
                        }
                    } else break;
                }

                // Add new score:
                if (player == null) {
                    // Missing alias, set one by date:
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());

                    // The alias for a missing name is the day, the month and a two-digit year
                    // separated by '/'.
                    int year = cal.get(Calendar.YEAR) - 2000;
                    player = cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" +
                            (year < 10 ? "0" + year : "" + year);
                }

                scoreTable[i] = score;
                // This place is provisional; the loop below rewrites every place.
                scoreTable[i + 10] = i;
                scoreTable[i + 20] = time;
                // Timestamp in whole seconds since the epoch.
                scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreTable[i + 40] = id;
                scoreNames[i] = player;
                scoreNames[i + 10] = seq == null ? "" : seq;

                index = i;
                break;
            }
        }

        if (index < 0) return -1;

        // Update positions (equal scores with an id share the place):
        int place = 1;
        int last = -1;

        for (int i = 0; i < 10; ++i) {
            // Rows carrying an id share the place of an equal score directly above. Example: 100,
            // then 100 with id 5, then 90 give places 1, 1 and 3; with id 0 the second row would
            // get 2.
            if (scoreTable[i] == last && scoreTable[i + 40] != 0) {
                scoreTable[i + 10] = place;
            } else {
                scoreTable[i + 10] = i + 1;
                place = i + 1;
                last = scoreTable[i];
            }
        }

        // Save and return:
        saveScores();

        return index;
    }

    /**
     * Loads table "420" + table into the shared arrays: 50 ints, then 20 UTF strings. A missing
     * record creates and saves the defaults and returns false. A read that fails part way leaves
     * the rest of the arrays as they were. Example: table 3 reads the store "4203".
     */
    public static final boolean loadScores(int table) {
        if (scoreTable == null) { // First time, create arrays:
            scoreTable = new int[50];
            scoreNames = new String[20];
        }

        byte[] record;
        boolean exists = true;
        loadedTable = table;

        if ((record = loadRecord("420" + loadedTable)) != null) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));

                for (int i = 0; i < scoreTable.length; ++i) {
                    scoreTable[i] = dis.readInt();
                }

                for (int i = 0; i < scoreNames.length; ++i) {
                    scoreNames[i] = dis.readUTF();
                }
            } catch (Exception e) {}

        } else {
            // No stored table, create the default one:
            createScores(table);
            exists = false;
        }

        return exists;
    }

    /**
     * Writes the loaded table in the layout loadScores reads. Does nothing and returns false when
     * no table is marked as loaded.
     */
    public static final boolean saveScores() {
        if (loadedTable < 0) return false;

        ByteArrayOutputStream baos = null;

        // Write to a bytes array:
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Levels:
            for (int i = 0; i < scoreTable.length; ++i) {
                dos.writeInt(scoreTable[i]);
            }

            // Names:
            for (int i = 0; i < scoreNames.length; ++i) {
                dos.writeUTF(scoreNames[i]);
            }

        } catch (Exception e) {
            return false;
        }

        return saveRecord("420" + loadedTable, baos.toByteArray());
    }

    public static final void resetScores() {
        // createScores overwrites loadedTable for each table and the arrays keep the last one, so no
        // table is marked as held: the next view or score reads its own table again.
        for (int i = 0; i < 5; ++i) {
            createScores(i);
        }

        loadedTable = -1;
    }

    /**
     * Fills and saves default rows for table: places 1 to 10, default scores and values, the name
     * from defaultName, id 0, the current time and an empty seq.
     */
    public static final void createScores(int table) {
        if (scoreTable == null) { // First time, create arrays:
            scoreTable = new int[50];
            scoreNames = new String[20];
        }

        loadedTable = table;

        for (int i = 0; i < 10; ++i) {
            scoreTable[i + 10] = i + 1; // position
            scoreTable[i] = defaultScore(table, i); // score
            scoreTable[i + 20] = defaultValue(table, i); // time
            scoreNames[i] = defaultName(table, i); // alias
            scoreTable[i + 40] = 0;
            scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000); // timestamp in seconds
            scoreNames[i + 10] = "";
        }

        saveScores();
    }

    /**
     * addScore reloads the table when scoreTable is null.
     */
    public static final void clearScores() {
        scoreTable = null;
        scoreNames = null;
    }

    /**
     * Returns the table as text for wrapText. Each row starts with 0x14, selecting style 20, and
     * 0x15 then splits the row into a left column with place and name and a right-aligned score.
     */
    public static final String formatScores(int table) {
        if (loadedTable != table) {
            loadScores(table);
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < 10; ++i) {
            sb.append((char) 0x0014).append(scoreTable[i + 10]).append(' ').append(scoreNames[i])
                    .append((char) 0x0015).append(scoreTable[i]);
        }

        return sb.toString();
    }

    /**
     * Splits text into lines no wider than width into lineTexts and lineStyles, and into pages of
     * height. A newline ends a line, 0x14 selects style 20 and 0x16 style 17. 0x15 is a column
     * separator under style 20 and otherwise ends the line, switching to 24. 0x18 is a marker. The
     * result must fit in 100 lines.
     */
    public static final void wrapText(int fontId, String text, int width, int height, boolean save) {
        // Set variables and re-calculate the line positions:
        if (save) {
            pendingFont = fontId;
            pendingText = text;
            pendingWidth = width;
            pendingHeight = height;
        }

        // last_ls is the index just before the current line's first character, last_lc the latest
        // space on the line, and flags the style of the line being built.
        int last_ls = -1;
        int last_lc = -1;
        int flags = 17;

        for (int i = 0; i < 100; ++i) {
            lineTexts[i] = null;
            rightColumns[i] = null;
        }

        System.gc();

        wrapWidth = width;
        // Example: height 68 with font height 12 gives 5 lines per page; at least one is used.
        linesPerPage = height / getFontHeight(fontId);
        if (linesPerPage < 1) linesPerPage = 1;
        lineCount = 0;

        boolean ls = false;
        // ls and right hold the left column of a pending two-column line, and ic the index of its
        // separator.
        String right = null;
        int ic = -1;
        // hb is set once the line has a visible character; style codes met before that change the
        // style without ending a line.
        boolean hb = false;

        for (int i = 0; i < 100; ++i) {
            lineMarks[i] = -1;
        }

        // nl counts markers, ll counts lines since the paragraph began and ln is the line that
        // held the last marker, or -1.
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
                    --ll;
                    for (; ll > 0; --ll) {
                        lineMarks[ln + (ll - 1)] = nl;
                    }
                }

                ll = 0;
                ln = -1;

            // Change of style?
            } else if (ch == (char) 0x0014) { ew = true; nflags = 20;
            } else if (ch == (char) 0x0016) { ew = true; nflags = 17;
            // Column separator?
            } else if (ch == (char) 0x0015) {
                if (flags == 20) {
                    ls = true;
                    // The text before the separator becomes the left column, and the separator
                    // then counts as a space for wrapping.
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
                flags = nflags;
                ew = false;
                nflags = -1;
                last_ls++;
            } else if (!ew && textWidth(fontId, text.substring(last_ls + 1, lc)) >= wrapWidth) { // Line too wide?
                // Cut the text right here:
                ew = true;

                // A two-column line is cut at its separator and the rest continues right-aligned;
                // otherwise the cut goes at the last space, or one character back when the line
                // has no space.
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
                    lineTexts[lineCount] = right;
                    rightColumns[lineCount] = text.substring(ic + 1, is);
                    // -65535 marks a two-column line, which drawText splits into two calls.
                    lineStyles[lineCount] = -65535;
                    ls = false;
                } else {
                    lineTexts[lineCount] = text.substring(last_ls + 1, is);
                    lineStyles[lineCount] = flags;
                }

                // Reset variables:
                last_ls = lc = is;
                last_lc = -1;
                hb = false;
                // A cut at a space drops that space. For a mid-word cut, rl moves last_ls back one
                // so the character at the cut starts the next line.
                if (rl) { --last_ls; }

                // A 0x18 marker is removed and remembered:
                int is_pos;

                if ((is_pos = lineTexts[lineCount].indexOf(24)) != -1) {
                    nl++;
                    lineTexts[lineCount] = new StringBuffer().append(lineTexts[lineCount].substring(0, is_pos))
                            .append(lineTexts[lineCount].substring(is_pos + 1)).toString();
                    ln = lineCount;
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

        // pageCount is lineCount divided by linesPerPage, rounded up. Example: 11 lines at 5 per
        // page give 3 pages.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }

        // Negative when the text fits on one page, so scroll checks against it never pass.
        maxScroll = lineCount - linesPerPage;

        System.gc();
    }

    /**
     * Draws up to linesPerPage wrapped lines from line first, at left and top, one font height
     * apart. Stored styles are Graphics anchors: 20 TOP|LEFT, 17 TOP|HCENTER and 24 TOP|RIGHT,
     * with centred and right lines placed within wrapWidth.
     */
    public static final void drawText(Graphics g, int fontId, int left, int top, int first) {
        // Draw only the lines of the current page:
        for (int i = first, iLines = 0, iDis; i < first + linesPerPage && i < lineCount; ++i) {
            if (i < 0 || i >= 100) continue;

            int flags = lineStyles[i];
            int h_left = left;
            boolean rl = false;

            // Two-column line:
            if (flags == -65535) { flags = 20; rl = true; }

            // Alignment:
            if ((flags & 1) != 0) h_left = left + (wrapWidth >> 1);
            if ((flags & 8) != 0) h_left = left + wrapWidth;

            iDis = getFontHeight(fontId);

            // Lines with a mark get a flashing white band under them through clearArea.
            if (lineMarks[i] != -1) clearArea(g, lineMarks[i], top, iDis);

            // And draw:
            drawText(g, fontId, lineTexts[i], h_left, top, flags);

            // The right column is right-aligned at the far edge of wrapWidth.
            if (rl) drawText(g, fontId, rightColumns[i], h_left + wrapWidth, top, 24);

            top += getFontHeight(fontId);
        }
    }

    /**
     * Returns to the splash with no menu overrides and no open dialog.
     */
    public static final void resetMenu() {
        splashShowing = true;
        splashStarted = false;
        titleInitialized = false;
        menuOverride = -1;
        gameMenuOverride = -1;
        optionIndex = -1;
        dialogOpen = false;
    }

    public static final void updateScreen() {
        // While splashShowing, sound is forced off and entry 9 goes through canOpenDialog;
        // handleAction(9) turns sound back on.
        if (splashShowing) {
            loadSpriteGroup(7);
            loadStrings(3);
            settings[0] = 0; // sound
            canOpenDialog(9);

            return;
        }

        // Rows that fit between CLIP_TOP and the soft-key line. Example: font height 12 gives (127
        // - 12 - 8 - 39) / 12 = 5.
        visibleRows = (127 - getFontHeight(0) - 8 - CLIP_TOP) / getFontHeight(0);

        leaveMenu = false;
        // The stack is rebuilt from empty, so the cursor history of earlier menus is lost.
        clearMenuStack();

        if (gameInProgress) { // In game:
            // gameMenuOverride and menuOverride are one-shot overrides, cleared after use.
            if (gameMenuOverride != -1) {
                pushMenu(gameMenuOverride);
                gameMenuOverride = -1;
            } else {
                pushMenu(2);
            }
            return;
        }

        // Menu:
        loadStrings(0);

        if (!titleInitialized) {
            initTitle();
            titleInitialized = true;
        }
        pushMenu(0);

        if (menuOverride != -1) {
            pushMenu(menuOverride);
            menuOverride = -1;
        }
    }

    /**
     * Drops string section 0 and cached texts before a new game.
     */
    public static final void resetGame() {
        clearStrings(0);
        dialogText = null;
        menuText = null;
    }

    /**
     * Returns false only when leaveMenu is set, which makes run start or resume the game. The
     * splash keeps repainting on every pass.
     */
    public static final boolean updateMenu() {
        if (splashShowing) {
            if (!splashStarted && !dialogOpen) {
                startSplash();
                splashStarted = true;
            }
            repaintRequested = true;
            return true;
        }

        if (leaveMenu) {
            return false;
        }

        // Keep the cursor inside the visible lines:
        while (firstVisible > cursorIndex) firstVisible--;

        while (firstVisible + visibleRows <= cursorIndex) firstVisible++;

        repaintRequested = true;
        return true;
    }

    /**
     * data holds four shorts per entry from offset 198, with the text index in the fourth. Mode 1
     * needs confirmation: the first call stores the entry in pendingItem, wraps the question and
     * returns false. Entry 15 reruns it while dialogOpen is still true, so the check passes; entry 16
     * cancels.
     */
    public static final boolean canOpenDialog(int item) {
        short selectionMode = data[198 + (item * 4 + 1)];

        if (!dialogOpen && selectionMode == 1) { // Needs confirmation first
            dialogOpen = true;
            pendingItem = item;
            // The question is textTable[25] with %1 replaced by the item's label, wrapped to the
            // list area.
            dialogText = replacePlaceholder(textTable[25], textTable[data[198 + (item * 4 + 3)]], 1);
            wrapText(0, dialogText, 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, false);
            dialogPage = 0;

            return false;
        }

        return true;
    }

    /**
     * Item fields are data[198 + 4 * item + k]: kind at k 0, argument at 1, state at 2 and label
     * at 3. Only action 1 does anything: kind 1 opens menu argument, 4 flips settings[argument], 2
     * runs handleAction and 3 setGameMode, the last two only after any confirmation.
     */
    public static final void handleMenuAction(int item, int action) {
        short kind = data[198 + item * 4];
        short argument = data[198 + (item * 4 + 1)];

        if (kind == 1 && action == 1) { // Selector
            pushMenu(argument);
        }

        if (kind == 4 && action == 1) { // Option switch
            // Flips between 0 and 1 and saves at once. Example: settings[1] of 1 becomes 0.
            settings[argument] = (byte) (1 - settings[argument]);
            saveOptions();

            if (argument == 0) {
                stopAllSounds();
            }

            if (argument == 1 && settings[1] != 0) { // Vibrate only when turning on:
                vibrate(300);
            }

            if (argument == 2) {
                updateLights();
            }
        }

        if (kind == 2 && action == 1 && canOpenDialog(item)) {
            handleAction(item);
        }

        if (kind == 3 && action == 1 && canOpenDialog(item)) {
            setGameMode(item);
        }
    }

    /**
     * Item ids with fixed actions: 12 leaves the menu, 5 calls quitApp, 14 goes back a level, 15
     * confirms the pending item, 16 cancels, 7 resets all score tables and 9 turns sound on.
     */
    public static final void handleAction(int item) {
        if (item == 12) {
            leaveMenu = true;
        }

        if (item == 5) {
            quitApp();
        }

        if (item == 14) {
            popMenu();
        }

        if (item == 15) {
            // Confirmed, run the pending action:
            handleMenuAction(pendingItem, 1);
            // dialogOpen is still true during the rerun above, so canOpenDialog lets the item
            // through; only then is the dialog closed.
            dialogOpen = false;
        }

        if (item == 16) {
            dialogOpen = false;
        }

        if (item == 7) {
            resetScores();
        }

        if (item == 9) {
            settings[0] = 1; // sound on
        }
    }

  private static final int MENU_STACK_SIZE = 5;

  /**
   * Packed key groups for isKeyDown and matchesCode: 131074 is 2 << 16 | 2, so any code in data[2]
   * or data[3] matches.
   */
  private static final int ACTION_RIGHT = 131074;

  private static final int ACTION_LEFT = 131072;

  private static final int ACTION_DOWN = 131089;

  private static final int ACTION_UP = 131087;

  /**
   * 262148 is 4 << 16 | 4: the codes in data[4] to data[7].
   */
  private static final int ACTION_FIRE = 262148;

  /**
   * Below 65536, so it is compared with the stored code directly.
   */
  private static final int ACTION_CLOSE = 13;

  /**
   * Top y of list and text areas; rows below it run down to the soft-key line.
   */
  private static final int CLIP_TOP = 39;

  private static final int YSPACING = 1;

  private static final int COLOR_ITEM_DEFAULT = 6781074;

  private static final int COLOR_ITEM_DISABLED = 10066329;

  private static final int COLOR_ITEM_SELECTED = 16777215;

  private static final int COLOR_SCROLLBAR = 6984;

  private static final int COLOR_SPLASH_TEXT = 16777215;

  /**
   * Font 0 with the 0x400 outline bit.
   */
  private static final int MENU_ITEM = 1024;

  public static boolean started;

  public static String[] playerNames;

  public static int paintState;

  public static final void menuKeyPressed(int keys) {
    // multi-tap input: the characters of key k are charTable[charOffsets[k] .. charOffsets[k + 1] - 1]
    final byte[] charOffsets = {0, 2, 17, 21, 25, 29, 33, 37, 42, 46, 51};
    final char charTable[] = {' ', '0', '.', ',', '?', '!', '\'', '1', '-', '/', ':', '_', '+', '&', '*', '<', '>', 'a', 'b',
                              'c', '2', 'd', 'e', 'f', '3', 'g', 'h', 'i', '4', 'j', 'k', 'l', '5', 'm', 'n', 'o', '6', 'p', 'q', 'r',
                              's', '7', 't', 'u', 'v', '8', 'w', 'x', 'y', 'z', '9'
                             };

    // An open dialog takes every key: fire confirms, close cancels, left and right change page.
    if (dialogOpen) {
      // paged text dialog

      if (matchesCode(keys, ACTION_FIRE)) {
        handleMenuAction(15, 1);
      }
      if (matchesCode(keys, ACTION_CLOSE))
        handleMenuAction(16, 1);

      // Page index stays within 0 to pageCount - 1. paintMenu shows page dialogPage starting at line
      // dialogPage * linesPerPage.
      if (matchesCode(keys, ACTION_LEFT)) {
        dialogPage--;
        if (dialogPage < 0)
          dialogPage = 0;
      }
      if (matchesCode(keys, ACTION_RIGHT)) {
        dialogPage++;
        if (dialogPage >= pageCount - 1)
          dialogPage = pageCount - 1;
      }
    }
    else if (splashShowing) {
      // delay screen

      if (matchesCode(keys, 327690)) {
        // Leaving the splash frees its sprites and strings, then builds the first real menu.
        splashShowing = false;
        unloadSpriteGroup(7);
        clearStrings(3);
        updateScreen();
      }
    }
    else {
      switch (menuType) {
      case 0: // menu item selection
      {
        int dir = 0;
        if (matchesCode(keys, ACTION_LEFT))
          dir = -1;
        if (matchesCode(keys, ACTION_RIGHT))
          dir = 1;

        // move the focus, skipping disabled items
        while (dir != 0) {
          // Moving restarts the blink so the new selection shows at once.
          blinkPhase = true;
          blinkRef = smoothTime;

          // The cursor wraps at both ends of the list.
          cursorIndex += dir;
          if (cursorIndex < 0)
            cursorIndex = listedCount - 1;
          if (cursorIndex >= listedCount)
            cursorIndex = 0;

          int cell = listedItems[cursorIndex] * 4 + 2;
          // State 0 means selectable; any other state keeps the loop moving in the same direction.
          if (data[198 + cell] == 0) {
            dir = 0;
          }
        }

        int btns[] = {
          ACTION_FIRE, ACTION_UP, ACTION_DOWN
        };
        int i;
        // The position of the matched button becomes the action: fire 1, up 2, down 3.
        for (i = 0; i < 3 && !matchesCode(keys, btns[i]); i++)
          ;

        if (i < 3) {
          // an item has been selected...
          handleMenuAction(listedItems[cursorIndex], 1 + i);
        }
        break;
      }

      case 1: // text box
        if (matchesCode(keys, ACTION_RIGHT))
          scrollPos++;
        if (matchesCode(keys, ACTION_LEFT))
          scrollPos--;
        if (scrollPos > maxScroll)
          scrollPos = maxScroll;
        if (scrollPos < 0)
          scrollPos = 0;
        break;

      case 2: // customized
        customMenuKey(keys, menuStack[menuDepth]);
        if (matchesCode(keys, ACTION_LEFT) || matchesCode(keys, ACTION_RIGHT)) {
          blinkPhase = true;
          blinkRef = smoothTime;
        }
        return;

      case 3: // player names
      {
        // editIndex -2 is the "done" row and -1 is the player counter. 0 to playerCount - 1 are
        // the name rows.
        if (editState == 1) { // selecting player to edit
          if (matchesCode(keys, ACTION_CLOSE)) {
            handleMenuAction(14, 1);
          }
          else if (matchesCode(keys, ACTION_LEFT) || (editIndex != -1 && matchesCode(
                keys, ACTION_DOWN))) {
            editIndex--;
            if (editIndex < -2)
              editIndex = playerCount - 1;

            // listTop scrolls so the selected row becomes the last visible one when it would fall
            // below the list. Example: visibleLines 3 and editIndex 5 give listTop 3.
            int top = 0;
            if (editIndex - visibleLines + 1 >= 0)
              top = editIndex - visibleLines + 1;
            listTop = top;
            blinkPhase = true;
          }
          else if (matchesCode(keys, ACTION_RIGHT) || (editIndex != -1 &&
              matchesCode(keys, ACTION_UP))) {
            editIndex++;
            if (editIndex > playerCount - 1)
              editIndex = -2;

            int top = 0;
            if (editIndex - visibleLines + 1 >= 0)
              top = editIndex - visibleLines + 1;
            listTop = top;
            blinkPhase = true;
          }
          else if (editIndex == -1) {
            if (matchesCode(keys, ACTION_DOWN)) {
              // remove a player
              playerCount--;
              // The player count wraps between 1 and maxPlayers.
              if (playerCount == 0)
                playerCount = maxPlayers;
              blinkPhase = true;
            }
            else if (matchesCode(keys, ACTION_UP) ||
                     matchesCode(keys, ACTION_FIRE)) {
              // add a player
              playerCount++;
              if (playerCount > maxPlayers)
                playerCount = 1;
              blinkPhase = true;
            }
          }
          else if (matchesCode(keys, ACTION_FIRE)) {
            if (editIndex == -2) {
              // save the names
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(baos);
              try {
                // "mrgdefnames" holds a count byte then one UTF name per player; an empty name is
                // saved as "playman" plus its number.
                dos.writeByte(playerCount);
                for (int i = 0; i < playerCount; i++) {
                  String name = playerNames[i];
                  if ("".equals(name))
                    name = "playman" + (i + 1);
                  dos.writeUTF(name);
                }
              } catch (Exception ex) {
              }
              saveRecord("mrgdefnames", baos.toByteArray());

              // loadMenu keeps the layer's action item in listedItems[0]; firing it continues the
              // flow.
              handleMenuAction(listedItems[0], 1);

              return;
            }
            if (editIndex >= 0) {
              // edit the player
              if (playerNames[editIndex].startsWith("playman"))
                playerNames[editIndex] = "";

              // A name that started with "playman" was cleared just above, so typing starts from
              // empty.
              editState = 2;
              charIndex = 0;
            }
          }
        }
        else { // editing player at prompt
          int key = keyToDigit(keys);
          if (key != -1) {
            // pressing a key

            String text = playerNames[editIndex];
            // Example: key 2 covers charTable[17] to [20], 'a', 'b', 'c' and '2'; pressing it
            // twice within 1000 ms turns "a" into "b", and a fifth press wraps back to "a".
            if (lastKey == key && (smoothTime - lastKeyTime) < 1000) {
              // same key again: cycle to its next character
              charIndex++;
              if (charIndex == charOffsets[key + 1] - charOffsets[key])
                charIndex = 0;

              // delete previous character
              if (text.length() > 0)
                text = text.substring(0, text.length() - 1);
              playerNames[editIndex] = text + charTable[charOffsets[key] +
                                                  charIndex];
            }
            else {
              if (lastKey != key || (smoothTime - lastKeyTime) >= 1000) {
                // write default char
                charIndex = 0;
                // Names hold at most 8 characters: at the limit the last one is replaced instead
                // of appended.
                if (text.length() == 8) // buffer limit
                  text = text.substring(0, text.length() - 1);
                playerNames[editIndex] = text + charTable[charOffsets[key] +
                                                    charIndex];
              }
            }
            lastKeyTime = smoothTime;
            lastKey = key;
          }
          else if (matchesCode(keys, ACTION_FIRE)) {
            // done
            if (playerNames[editIndex].length() == 0)
              playerNames[editIndex] = "playman" + (editIndex + 1); // default player name
            editState = 1;
            blinkPhase = true;
          }
          else if (matchesCode(keys, ACTION_CLOSE)) {
            // Close deletes one character and ends any multi-tap in progress.
            if (playerNames[editIndex].length() > 0) {
              // delete char
              playerNames[editIndex] = playerNames[editIndex].substring(0, playerNames[editIndex].length() - 1);
              charIndex = 0;
              blinkPhase = true;
            }
            lastKeyTime = smoothTime;
            lastKey = -1;
          }
        } // end (editState == 2)
        return;
      }
      } // end switch (count)

      // Close in list and text menus goes back a level; at the top it fires item 12 during a game
      // and item 5 otherwise.
      if (matchesCode(keys, ACTION_CLOSE)) {
        if (menuDepth == 0) { // top-level menu
          if (gameInProgress)
            handleMenuAction(12, 1);
          else
            handleMenuAction(5, 1);
        }
        else
          handleMenuAction(14, 1);
      }
    }
  }

  public static final void clearMenuStack() {
    menuDepth = -1;
  }

  public static final void loadMenu() {

    // set up new items
    int id = menuStack[menuDepth];
    // data[182 + id] gives the menu's offset into the table at data[97]. The first two entries are
    // the layer type and titleTextId.
    int base = data[182 + id];

    menuType = data[97 + base];
    titleTextId = data[97 + (base + 1)];

    listedCount = 0;
    firstVisible = 0;

    // set up current display
    int contentType, contentId;
    if (menuType == 0) {
      // add valid commands
      int cmd;
      // Entry 2 is the slot count, and the item ids follow it. Slots holding -1 and items with
      // state 2 are left out, so listedCount ends as the number of listed items.
      for (int i = 3; i < data[97 + (base + 2)] + 3; i++) {
        if ((cmd = data[97 + (base + i)]) != -1 &&
            // skip empty slots and items whose state is 2
            data[198 + (cmd * 4 + 2)] != 2)
          listedItems[listedCount++] = cmd;
      }
    }
    else if (menuType == 1) {
      contentType = data[97 + (base + 2)];
      contentId = data[97 + (base + 3)];
      switch (contentType) {
      case 1:
        // Text layers show string contentId; menu 3 also gets textTable[2] after a blank line.
        menuText = textTable[contentId];

        if (id == 3) {
          menuText += "\n\n" + textTable[2];
        }

        break;
      case 2:
        // Score layers format table contentId when it is below 256.
        if (contentId < 256)
          menuText = formatScores(contentId);

        break;
      }

      // The text area is 112 wide and reaches from CLIP_TOP down to above the soft keys.
      wrapText(0, menuText, 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, false);

      scrollPos = 0;

      listedCount++;
    }
    else if (menuType == 3) {
      // player names entry layer
      maxPlayers = data[97 + (base + 2)];
      // Entry 4 of the layer is the item fired when the names are confirmed; entry 2, read above,
      // is the player limit.
      listedItems[listedCount] = data[97 + (base + 4)];
      if (playerNames == null)
        playerNames = new String[10];

      // Each visit starts with one player, the cursor on the done row and selection mode.
      playerCount = 1;
      editIndex = -2; // start at done
      editState = 1; // start at selection
      lastKey = -1;
      lastKeyTime = smoothTime;
      listTop = 0;
      visibleLines = (127 - getFontHeight(0) - 8 - CLIP_TOP) / getFontHeight(0) -
                     2; // two header lines above the list

      // set default names
      byte nameCount = 0;
      try {
        byte record[];
        if ((record = loadRecord("mrgdefnames")) != null) {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
          // A stored list fills the first nameCount names; the rest, or all of them when the
          // record is missing or unreadable, get "playman" plus their number.
          nameCount = dis.readByte();
          for (int i = 0; i < nameCount; i++)
            playerNames[i] = dis.readUTF();
        }
      } catch (Exception ex) {
        nameCount = 0;
      }
      for (int i = nameCount; i < 10; i++)
        playerNames[i] = "playman" + (i + 1);
    } // end menu type: player name input
    else if (menuType == 2) {
      startCustomMenu(id);
    }
  }

  /**
   * Saves the current level's cursor, opens menu at the next level with the cursor at 0 and lays
   * it out. The stack has five levels.
   */
  public static final void pushMenu(int menu) {
    if (menuDepth >= 0)
      savedCursor[menuDepth] = cursorIndex;

    menuStack[++menuDepth] = menu;
    cursorIndex = 0;

    loadMenu();
  }

  /**
   * Requires menuDepth >= 1. Popping the top level would index savedCursor[-1].
   */
  public static final void popMenu() {
    menuDepth--;
    // The cursor returns to where it was when the submenu was pushed.
    cursorIndex = savedCursor[menuDepth];

    loadMenu();
  }

  public static final void drawScrollArrows(boolean drawUp, boolean drawDown) {
    // The arrows are centred on the soft-key row at x 65, each half a font height tall, one pixel
    // away from the middle; they are filled first, then outlined.
    int mid = (127 - getFontHeight(0) + (getFontHeight(0) >>
                                           1)) - 1;
    int h = (getFontHeight(0) >> 1);
    int x = 65;
    int w = h;

    Graphics g2 = graphics;
    g2.setColor(COLOR_SCROLLBAR);

    if (drawUp) {
      DirectUtils.getDirectGraphics(g2).fillTriangle(x - w, mid - 1, x, mid - h - 1, x +
          w, mid - 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }
    if (drawDown) {
      DirectUtils.getDirectGraphics(g2).fillTriangle(x - w, mid + 1, x, mid + h + 1, x +
          w, mid + 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }

    g2.setColor(COLOR_SPLASH_TEXT);
    if (drawUp) {
      DirectUtils.getDirectGraphics(g2).drawTriangle(x - w, mid - 1, x, mid - h - 1, x +
          w, mid - 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }

    if (drawDown) {
      DirectUtils.getDirectGraphics(g2).drawTriangle(x - w, mid + 1, x, mid + h + 1, x + w, mid + 1,
          0xff000000 | (g2.getColor() & 0xffffff));
    }
  }

  /**
   * Draws text ids in the bottom row, left-aligned at x 2 and right-aligned at x 126; -1 leaves
   * that side empty.
   */
  public static final void drawSoftKeys(int leftText, int rightText) {
    outlineColor = 0;

    graphics.setColor(COLOR_SPLASH_TEXT);
    if (leftText != -1)
      drawText(graphics, MENU_ITEM, textTable[leftText], 1 +
                1, 127 - getFontHeight(0), 20);
    if (rightText != -1)
      drawText(graphics, MENU_ITEM, textTable[rightText],
                127 - 1, 127 - getFontHeight(0), 8 | 0x10);
  }

  /**
   * Paints the menus, the dialog and the splash. barY is set first because drawMenuBackground,
   * called by each branch, draws the bar.
   */
  public static final void paintMenu() {
    // paints menu and splash
    setClipRect(graphics, 0, 0, 128, 128);

    // set up selection rect
    if (menuType == 0)
      barY = CLIP_TOP + (cursorIndex - firstVisible) *
              (getFontHeight(0) + YSPACING);
    else if (menuType == 3) {
      // item is visible
      if (editIndex < visibleLines)
        barY = CLIP_TOP + (editIndex - -2) * getFontHeight(0);
      else {
        // Rows are counted from editIndex -2, the done row. A row past the visible ones keeps the
        // bar on the last list row. Example: editIndex 0 with font height 12 puts the bar at 39 +
        // 24.
        barY = CLIP_TOP + ((visibleLines - 1) - -2) * getFontHeight(0);
      }
    }
    else
      barY = -1;

    // The dialog draws its current page, arrows for earlier and later pages and soft-key texts 23
    // and 24.
    if (dialogOpen) { // paged text dialog
      barY = -1;
      drawMenuBackground();

      graphics.setColor(COLOR_ITEM_DEFAULT);
      drawText(graphics, 0, 8, CLIP_TOP, dialogPage * linesPerPage);

      boolean drawUp = false, drawDown = false;
      if (dialogPage > 0)
        drawUp = true;
      if (dialogPage < pageCount - 1)
        drawDown = true;

      drawScrollArrows(drawUp, drawDown);
      drawSoftKeys(23, 24);
      return;
    }

    if (splashShowing) {
      drawSplash();
      drawSoftKeys(95, -1);
      return;
    }

    // set up menu
    drawMenuBackground();
    int y = CLIP_TOP;
    int menuLeftText = -1;
    boolean drawUp = false, drawDown = false;
    int menuRightText;
    // Right soft-key text: 27 in submenus, 30 at the top during a game and 29 otherwise.
    if (menuDepth > 0)
      menuRightText = 27;
    else if (gameInProgress)
      menuRightText = 30;
    else
      menuRightText = 29;

    // paint menu items
    switch (menuType) {
    case 0: // menu items
      // paint current menu items
      int li = firstVisible;
      // At most `visibleRows` rows are drawn, starting at firstVisible.
      while (li < listedCount && li - firstVisible < visibleRows) {
        int cmd = listedItems[li] * 4;

        int type = data[198 + cmd];
        int arg = data[198 + (cmd + 1)];
        int isDisabled = data[198 + (cmd + 2)];
        int labelString = data[198 + (cmd + 3)];
        String str = textTable[labelString];
        int color = COLOR_ITEM_DEFAULT;

        // on/off item: append its current state
        if (type == 4) {
          str = str + " : ";
          // Type 4 is an on/off item. A flag value of 1 in settings[arg] shows textTable[31], and
          // anything else shows textTable[32].
          if (settings[arg] == 1)
            str += textTable[31];
          else
            str += textTable[32];
        }

        // State 1 greys an item; the selected item also picks the left soft key, 28 for kinds 4
        // and 5 and 26 otherwise.
        if (isDisabled == 1)
          color = COLOR_ITEM_DISABLED;
        else if (li == cursorIndex) {
          color = COLOR_ITEM_SELECTED;

          if (type == 4 || type == 5)
            menuLeftText = 28;
          else
            menuLeftText = 26;
        }

        outlineColor = 0;
        graphics.setColor(color);
        drawText(graphics, 0, str, 64, y, 17);

        li++;
        y += getFontHeight(0) + YSPACING;
      } // end drawing list items

      // paint scroll arrows
      if (firstVisible > 0)
        drawUp = true;
      // A down arrow shows while items remain below the window.
      if (firstVisible < listedCount - visibleRows)
        drawDown = true;

      drawScrollArrows(drawUp, drawDown);
      drawSoftKeys(menuLeftText, menuRightText);
      return;

    case 1: // text box
      graphics.setColor(COLOR_ITEM_DEFAULT);
      drawText(graphics, 0, 8, CLIP_TOP, scrollPos);

      if (scrollPos > 0)
        drawUp = true;
      if (scrollPos < maxScroll)
        drawDown = true;
      drawScrollArrows(drawUp, drawDown);

      drawSoftKeys(-1, menuRightText);
      return;

    case 2: // customized
      paintCustomMenu(menuStack[menuDepth]);
      break;

    case 3: // editing player names
    {
      if (editIndex == -2)
        graphics.setColor(COLOR_ITEM_SELECTED);
      else
        graphics.setColor(COLOR_ITEM_DEFAULT);

      // draw introductory text
      drawText(graphics, 0, textTable[data[198 +
                (listedItems[0] * 4 + 3)]], 64, y, 17);
      y += getFontHeight(0);

      // draw counter
      if (editIndex == -1)
        graphics.setColor(COLOR_ITEM_SELECTED);
      else
        graphics.setColor(COLOR_ITEM_DEFAULT);

      String str = replacePlaceholder(textTable[9], playerCount +
                                      "", 1);
      drawText(graphics, 0, str, 64, y, 17);
      y += getFontHeight(0);

      if (listTop < 0)
        listTop = 0;

      // Rows are limited by maxPlayers, the window and the soft-key line; rows beyond playerCount
      // show dashes.
      for (int i = listTop; i < maxPlayers &&
           i < listTop + visibleLines && y < 127 - getFontHeight(0) -
           8; i++, y += getFontHeight(0)) {

        String name = (i < playerCount) ? playerNames[i] : null;

        if (editState == 2 && i == editIndex)
          // editing mode: show cursor
          name += '_';
        else if (name == null)
          // default name
          name = "--------";

        if (i == editIndex)
          graphics.setColor(COLOR_ITEM_SELECTED);
        else
          graphics.setColor(COLOR_ITEM_DEFAULT);

        drawText(graphics, 0, name, 64, y, 17);
      }

      int lt, rt; // left text, right text

      if (editState == 1) {
        // selecting

        lt = 26;
        rt = 27;
      }
      else {
        lt = 18;
        rt = 19;
      }

      // draw scroll arrows
      drawUp = false;
      drawDown = false;
      // Arrows appear only when more players exist than visible lines.
      if (playerCount > visibleLines) {
        drawUp = true;
        if (editIndex > visibleLines - 1)
          drawUp = true;
        else
          drawUp = false;

        drawDown = true;
        if (editIndex < playerCount - 1)
          drawDown = true;
        else
          drawDown = false;
      }
      drawScrollArrows(drawUp, drawDown);

      drawSoftKeys(lt, rt);

      return;
    }
    } // end switch (count)

  }

  /**
   * Fills the rectangle, then draws lineWidth borders, each one pixel further in.
   */
  public static final void drawBorderedRect(Graphics g, int x, int y, int w, int h,
                                      int color, int borderColor, int lineWidth) {
    g.setColor(color);
    g.fillRect(x, y, w, h);

    g.setColor(borderColor);
    for (int i = 0; i < lineWidth; i++)
      g.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
  }

  /**
   * bands is the number of colour bands and must not be zero. Colours move from c1 by (c2 - c1) /
   * bands per band.
   */
  public static final void fillGradientRect(Graphics g, int x, int y, int w, int h, int c1,
                                      int c2, int bands) {
    // nothing to draw outside the 128x128 screen
    if (x >= 128 || x + w < 0 || y >= 128 || y + h < 0 || w < 0 || h < 0)
      return;

    // height of one band in 8.8 fixed point
    int step = (h << 8) / bands;
    // For example, h = 40 and bands = 8 give step 1280, a 5-pixel band. depth is 6, so each band
    // overlaps the next by a pixel and rounding leaves no gaps.
    int depth = step >> 8;
    depth++;

    // interpolate in RGB color space
    int r1 = (c1 >> 16) & 0xff, r2 = (c2 >> 16) & 0xff;
    int g1 = (c1 >> 8) & 0xff, g2 = (c2 >> 8) & 0xff;
    int b1 = c1 & 0xff, b2 = c2 & 0xff;

    int rt = r1 << 8, gt = g1 << 8, bt = b1 << 8;
    int rstep = ((r2 - r1) << 8) / bands,
        gstep = ((g2 - g1) << 8) / bands,
        bstep = ((b2 - b1) << 8) / bands;
    // i runs in 8.8 fixed point, so bands of fractional height add up to h.
    for (int i = (y << 8); i < (y + h << 8); i += step) {
      // Stops once a band would start below the screen.
      if ((i >> 8) >= 128)
        return;

      // The channel totals keep each value times 256, so these shifts put red, green and blue back
      // in place.
      g.setColor((rt << 8) & 0xff0000 | gt & 0xff00 | (bt >> 8) & 0xff);
      g.fillRect(x, i >> 8, w, depth);

      rt += rstep;
      gt += gstep;
      bt += bstep;
    }
  }

  /**
   * Width in pixels of text as drawDigitText draws it: digits use the widths of sprites 116 to
   * 125, '.' and ':' 1, 'm' 5, '*' and space 3, and a one-pixel gap follows each non-space
   * character except the last. Other characters add only the gap.
   */
  public static final int measureText(String text) {
    int width = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      boolean isSpace = false;
      if (c == ' ') {
        isSpace = true;
      }
      if (Character.isDigit(c)) {
        width += getSpriteWidth(116 + (c - '0'));
      }
      else if (c == '.') {
        width += 1;
      }
      else if (c == ':') {
        width += 1;
      }
      else if (c == 'm') {
        width += 5;
      }
      else if (c == '*') {
        width += 3;
      }
      else if (isSpace)
        width += 3;

      if (!isSpace && i < text.length() - 1)
        width++;
    }

    return width;
  }

  /**
   * Draws text from digit sprites, shifted by Graphics anchor bits against the measureText width;
   * BOTTOM lifts it by 5 and VCENTER by 2. Each glyph is followed by a one-pixel gap, and
   * characters not listed are skipped.
   */
  public static final void drawDigitText(String text, int x, int y, int anchor) {
    int width = measureText(text);
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    else if ((anchor & Graphics.HCENTER) != 0) {
      x -= width >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= 5;
    }
    else if ((anchor & Graphics.VCENTER) != 0) {
      y -= 2;
    }

    for (int i = 0; i < text.length(); i++) {
      int spriteID = -1;
      char c;

      if ((c = text.charAt(i)) == '.') {
        spriteID = 126;
        width = 1;
      }
      else if (c == ':') {
        spriteID = 127;
        width = 1;
      }
      else if (c == 'm') {
        spriteID = 128;
        width = 5;
      }
      else if (c == '*') {
        spriteID = 115;
        width = 3;
      }
      else if (Character.isDigit(c)) {
        spriteID = 116 + (c - '0');
        width = getSpriteWidth(spriteID);
      }
      else if (c == ' ') {
        // A space advances 3 pixels and adds no gap.
        x += 3;
      }

      if (spriteID != -1) {
        // digits are drawn over sprite 115
        if (spriteID >= 116 && spriteID <= 125) {
          drawSpriteFrame(graphics, 115, x, y, 20, 0);
        }
        drawSpriteFrame(graphics, spriteID, x, y, 20, 0);
        x += width + 1;
      }
    }
  }

  /**
   * Mixes two RGB colours channel by channel: t 0 gives src and 256 gives dst. Example: black and
   * white with t 128 give 0x7f7f7f.
   */
  public static final int blendColors(int src, int dst, int t) {
    final int t2 = 256 - t;

    // blend each 8-bit channel: (src * (256 - t) + dst * t) / 256
    return ((src & 0xff) * t2 + (dst & 0xff) * t >> 8)
           + (((src & 0xff00) >> 8) * t2 + ((dst & 0xff00) >> 8) * t >> 8 << 8)
           + (((src & 0xff0000) >> 16) * t2 + ((dst & 0xff0000) >> 16) * t >> 8 << 16);
  }
    public static int      recordCount;
    public static int carScreenY;

    public static int      lastDotsTime;
    public static byte       dotCount;
    /**
     * particleX and particleY are 8.8 fixed-point pixels; particleKind is 0 to 3 and sets speed
     * and sprite 137 + kind.
     */
    public static int[]    particleX;
    public static int[]    particleY;
    public static byte[]   particleKind;
    /**
     * One entry per racer of the current tournament, in play order.
     */
    public static ScoreRecord[] records;
    public static int        racerCount;
    /**
     * Racer whose turn it is; reaching racerCount ends the event's turns.
     */
    public static int        currentRacer;
    /**
     * 1 plays all four events, saves progress and ends with a podium and results; 2 plays one
     * chosen event; 3 plays one event for a single racer with restart and quit keys.
     */
    public static byte gameMode;
    /**
     * Event types to play in order, each 1 to 4; eventIndex points into it.
     */
    public static byte[]     events;
    public static byte       eventIndex;
    public static byte       shownTable;
    /**
     * Stage within an event: 1 intro text, 9 help text, 2 turn prompt, 3 countdown, 4 run, 11
     * result, 6 event results, 7 event records, 8 standings, 10 retry prompt in mode 3, and 101 to
     * 103 the podium animation.
     */
    public static byte       gameStage;
    /**
     * playTime when the run's clock started; penalties move it earlier.
     */
    public static int runStartTime;
    /**
     * Run time in ms, set by updateTimeText as playTime - runStartTime.
     */
    public static int  elapsed;
    /**
     * Jump attempt 0 or 1; -1 for events without attempts.
     */
    public static byte       attempt;
    /**
     * bestMatchPlace and bestEventPlace hold the best table row reached, 0 being first, or -1;
     * they decide whether the records list is shown.
     */
    public static byte bestMatchPlace;
    public static int skiSpeed;
    public static byte bestEventPlace;
    /**
     * Bytes of "pwgcontinue" after a successful load, null otherwise.
     */
    public static byte[]     savedMatch;
    /**
     * Makes updateGame return false, which ends the game.
     */
    public static boolean    quitRequested;
    /**
     * Set when a tournament continues from a save; cleared once the first turn is processed.
     */
    public static boolean    resuming;
    /**
     * Text ids for the soft keys; -1 hides a side.
     */
    public static int        leftSoftText;
    public static int rightSoftText;

    /**
     * One racer's data. result holds a negated time in timed events, so larger is faster and
     * descending sorts put the fastest first; in the jump it holds points. totalPoints accumulates
     * eventPoints through addPoints, and distance and resultLabel feed the result lists.
     */
    public static class ScoreRecord
    {
        public String name;
        public int    result;
        public int    totalPoints;
        public int    eventPoints;
        public int    distance;
        public String resultLabel;
    }

    // Fills a 360-entry sine table (scaled by 16384) with a fixed-point recurrence.
    public static final void buildSineTable() {

        if(sineTable != null) {
            return;
        }

        // cosines is a quarter-wave cosine scaled by 65536: 65536 at index 0 and 0 at 90. It comes
        // from a second-order recurrence in 2^30 fixed point, seeded with the first two values, and
        // each step is shifted down by 14 to reach the 65536 scale.
        int[]  cosines = new int[360];
        long previous = 1073741824L;
        long current = 1073578287L;
        cosines[0] = (int)(previous >> 14);
        cosines[1] = (int)(current >> 14);
        for(int i = 2; i < 90; i++) {
            // The multiplier is exactly twice the second seed, giving c[n + 1] = 2·c[1]·c[n] − c[n
            // − 1]; with c[1] the cosine of one step, this produces one cosine per degree.
            long next = (current * 2147156574L >> 30) - previous;
            cosines[i] = (int)(next >> 14);
            previous = current;
            current = next;
        }

        // The second quarter mirrors the first with its sign flipped.
        cosines[90] = 0;
        for(int i = 89; i > 0; i--) {
            cosines[90 + i] = -cosines[90 - i];
        }

        // The second half mirrors the first half about index 180.
        cosines[180] = -65536;
        for(int i = 179; i > 0; i--) {
            cosines[180 + i] = cosines[180 - i];
        }

        sineTable = new short[360];
        for(int i = 0; i < 360; i++) {
            // The cosine built in cosines is read 270 degrees ahead, which turns it into a sine. The
            // shift by 2 brings 65536 down to 16384 so every entry fits in a short, since 65536
            // would not.
            sineTable[i] = (short)(cosines[(270 + i) % 360] >> 2);
        }

    }

    /**
     * Absolute value; Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static final int abs(int value) {

        if(value < 0) {
            return -value;
        }
        return value;

    }

    /**
     * Random int passed through abs, from a Random created on first use; callers take it modulo a
     * range.
     */
    public static final int nextRandom() {

        if(random == null) {
            random = new Random();
        }

        return abs(random.nextInt());

    }

    // Draws a row of flare sprites mirrored through the screen centre.
    public static final void drawLensFlare(Graphics g, int x, int y) {

        // Flares are drawn only while the source point is inside the screen.
        if(y > 0 && y < 128 && x > 0 && x < 128) {
            for(int flare = 0; flare < 5; flare++) {
                int frame;
                // frame takes the values 0, 0, 1, 2, 0 for flare = 0..4, which picks one of three
                // flare frames.
                if((frame = flare - 1) < 0) {
                    frame = 0;
                }
                if(frame > 2) {
                    frame = 0;
                }
                // Offsets for flare = 0..4 come out as -160, -24, -8, 16, 48, and each is scaled by
                // (64 - coordinate) / 64. For example, x 32 with offset 48 gives 64 + 24 = 88.
                int offset = flare * 2 - 5 << 4;
                if(flare > 0 && flare < 3) {
                    offset >>= 1;
                }
                if(flare == 0) {
                    offset <<= 1;
                }
                drawSpriteFrame(g, 142 + frame, 64 + ((64 - x) * offset >> 6), 64 + ((64 - y) * offset >> 6), 3, 0);
            }
        }

    }

    public static final void initEffects() {

        effectX = new int[16];
        effectY = new int[16];
        effectSpeedX = new int[16];
        effectSpeedY = new int[16];
        effectStart = new int[16];
        for(int i = 0; i < 16; i++) {
            // -65536 marks a free slot in effectStart; findFreeSlot and updateEffects both test for
            // this exact value.
            effectStart[i] = -65536;
        }

    }

    // Returns a free slot, or the one started latest when all are in use.
    public static final int findFreeSlot() {

        int latest = 0;
        // Start times written by spawnEffects are never below -300, so -1000 lets the first busy
        // slot become the latest.
        int latestStart = -1000;
        for(int slot = 0; slot < 16; slot++) {
            int start;
            if((start = effectStart[slot]) == -65536) {
                return slot;
            }
            if(start > latestStart) {
                latestStart = start;
                latest = slot;
            }
        }

        return latest;

    }

    public static final void spawnEffects(int count, int startX, int startY, int speedX, int speedY) {

        if(count > 16) {
            count = 16;
        }

        int now = playTime;
        for(int n = 0; n < count; n++) {
            int slot = findFreeSlot();
            // Start times are staggered 80 ms apart. The first starts 300 ms in the past, so it
            // appears at once. With n of 4 or more the start is in the future, and updateEffects
            // skips those slots until playTime reaches it.
            effectStart[slot] = now + n * 80 - 300;
            // Positions are kept in 1/4096 px: the start times 4096 plus a random offset of -8 to
            // +7.5 px. updateEffects divides by 4096 again when drawing.
            effectX[slot] = ((startX << 16) + (nextRandom() % 32 - 16 << 15)) / 16;
            effectY[slot] = ((startY << 16) + (nextRandom() % 32 - 16 << 15)) / 16;
            effectSpeedX[slot] = speedX;
            effectSpeedY[slot] = speedY;
        }

    }

    public static final void updateEffects() {

        // The low bits of frameNumber give a one-pixel jitter that changes from frame to frame.
        int jitterY = frameNumber & 1;
        int jitterX = frameNumber >> 1 & 1;
        for(int slot = 0; slot < 16; slot++) {
            int start;
            if((start = effectStart[slot]) != -65536) {
                int age;
                // An effect lives 1200 ms after its start; older slots are freed.
                if((age = playTime - start) > 1200) {
                    effectStart[slot] = -65536;
                }
                else if(age > 0) {
                    // The frame shrinks toward 0 at 600 ms and grows again: age 100 gives 2, age
                    // 500 gives 0, and age 0 gives 3, clamped to 2.
                    int frame = abs(age - 600) / 200;
                    int x = effectX[slot] * 16 >> 16;
                    int y = effectY[slot] * 16 >> 16;
                    // Each step adds the speed plus a random -500 to 499, scaled by deltaTime >>
                    // 7; drawing uses the position read before this step.
                    effectX[slot] += (effectSpeedX[slot] + (nextRandom() % 1000 - 500)) * deltaTime >> 7;
                    effectY[slot] += (effectSpeedY[slot] + (nextRandom() % 1000 - 500)) * deltaTime >> 7;
                    if(frame > 2) {
                        frame = 2;
                    }
                    // Clearing bit 0 and adding the frameNumber bits moves the sprite by at most
                    // one pixel on each axis.
                    drawSpriteFrame(graphics, 134 + frame, (x & 16777214) + jitterX, (y & 16777214) + jitterY, 3, 0);
                }
            }
        }

    }

    /**
     * Repaints the loading screen with one more dot when more than 200 ms of smoothTime have
     * passed since the last one. smoothTime changes only in updateTiming and resetTimer, so a long
     * load within one frame repaints once until the clock moves.
     */
    public static final void reportLoading(int kind, int index) {

        // A stored time ahead of smoothTime, as after resetTimer, is pulled back so the next check
        // passes.
        if(lastDotsTime > smoothTime) {
            lastDotsTime = smoothTime - 1000;
        }
        if(smoothTime - lastDotsTime > 200) {
            if(++dotCount > 3) {
                dotCount = 0;
            }

            waitForPaint();
            lastDotsTime = smoothTime;
        }

    }

    /**
     * Draws textTable[48] plus 0 to 3 dots on a gradient; style 1024 is font 0 outlined.
     */
    public static final void paintLoading() {

        fillGradientRect(graphics, 0, 0, 128, 128, 16777215, 12108001, 8);
        graphics.setColor(16777215);
        String text = new StringBuffer().append(textTable[48]).toString();
        for(int i = 0; i < dotCount; i++) {
            text = new StringBuffer().append(text).append('.').toString();
        }

        drawText(graphics, 1024, text, 4, 127 - getFontHeight(0), 20);
    }

    public static final void updateParticles() {

        graphics.setColor(15658734);
        for(int i = 0; i < 10; i++) {
            // Particles move left by deltaTime times 4 * (1 + kind) in 8.8 fixed point, and fall
            // by deltaTime * kind plus a drift that grows as they move left.
            particleX[i] -= deltaTime * (1 + particleKind[i] << 2);
            particleY[i] += deltaTime * particleKind[i] + (128 - (particleX[i] >> 8) >> 4);
            // A particle more than 32 px left of the screen or below y 128 restarts at x 128 with
            // a new height and kind.
            if(particleX[i] < -8192 || particleY[i] >= 32768) {
                particleX[i] = 32768;
                particleY[i] = nextRandom() % 128 << 8;
                particleKind[i] = (byte)(nextRandom() % 4);
            }
            // The sine term sways each particle by up to 2 px: 16384 << 2 >> 15 is 2.
            drawSpriteFrame(graphics, 137 + particleKind[i], (particleX[i] >> 8) + (sineTable[((smoothTime >> 2) + (i << 4)) % 360] << 2 >> 15), particleY[i] >> 8, 20, 0);
        }

    }

    // Copies the records and bubble-sorts them in descending order.
    public static final ScoreRecord[] sortedRecords(int table) {

        ScoreRecord[] sorted = new ScoreRecord[racerCount];
        for(int i = 0; i < racerCount; i++) {
            sorted[i] = new ScoreRecord();
            sorted[i].name = records[i].name;
            sorted[i].totalPoints = records[i].totalPoints;
            sorted[i].eventPoints = records[i].eventPoints;
            sorted[i].result = records[i].result;
            sorted[i].distance = records[i].distance;
            sorted[i].resultLabel = records[i].resultLabel;
        }

        for(int i = 0; i < racerCount; i++) {
            for(int j = 0; j < racerCount - 1; j++) {
                int first;
                int second;
                if(table == 0 || gameStage == 8 || gameState == 8) {
                    first = sorted[j].totalPoints;
                    second = sorted[j + 1].totalPoints;
                }
                else {
                    first = sorted[j].result;
                    second = sorted[j + 1].result;
                }
                // Descending order. Ties are never swapped, so equal entries keep their stored
                // order. With racerCount 0 an empty array is returned.
                if(first < second) {
                    ScoreRecord swap = sorted[j];
                    sorted[j] = sorted[j + 1];
                    sorted[j + 1] = swap;
                }
            }

        }

        return sorted;

    }

    public static final void updateTimeText() {

        StringBuffer text = new StringBuffer(8);
        // Sets elapsed for the whole game from playTime, then formats it. Under a minute the text
        // is "00:" plus seconds, e.g. 9050 gives "00:09.05"; from a minute on, minutes are
        // unpadded, e.g. 75430 gives "1:15.43".
        elapsed = playTime - runStartTime;
        int seconds = elapsed / 1000;
        int hundredths = elapsed % 1000 / 10;
        if(seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        }
        else {
            text.append("00:");
        }
        if(seconds < 10) {
            text.append("0");
        }
        text.append(seconds);
        text.append(".");
        if(hundredths < 10) {
            text.append("0");
        }
        text.append(hundredths);
        timeText = text.toString();
    }

    public static final void drawDialog(String line1, String line2, int fillColor, int borderColor, int textColor) {

        int top;
        // The box top is half of 64 less three lines, but never above half a line from the top.
        if((top = 64 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            top = getFontHeight(0) >> 1;
        }
        int width = textWidth(0, line1);
        int halfLine = 0;
        // A second line widens the box to the longer line and moves both lines half a line apart
        // around the same centre.
        if(line2 != null) {
            halfLine = getFontHeight(0) >> 1;
            int width2;
            if((width2 = textWidth(0, line2)) > width) {
                width = width2;
            }
        }

        drawBorderedRect(graphics, 64 - (width >> 1) - 8, top - halfLine, width + 16, 8 + getFontHeight(0) + (halfLine << 1), fillColor, borderColor, 2);
        graphics.setColor(textColor);
        drawText(graphics, 0, line1, 64, top + 4 - halfLine, 17);
        if(halfLine != 0) {
            drawText(graphics, 0, line2, 64, top + 4 + halfLine, 17);
        }
    }

    /**
     * Draws a time panel at the top right sized to template, with timeText left-padded by '*' to
     * the template's length. A gauge of 0 or more fills a bar to its left in proportion to gauge /
     * 256, capped at 256; a negative gauge hides the bar.
     */
    public static final void drawStatusBar(String template, int gauge) {

        int textWidth;
        int panelWidth = (textWidth = measureText(template) + 6) + 11 + 3;
        int panelX = 126 - panelWidth;
        graphics.setColor(6844560);
        graphics.fillRect(panelX, 2, panelWidth, 11);
        drawSpriteFrame(graphics, 148, panelX + 1, 3, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(panelX + 11 + 2, 3, textWidth, 9);
        String text;
        for(text = timeText; text.length() < template.length(); text = new StringBuffer("*").append(text).toString()) {
            ;
        }

        drawDigitText(text, panelX + 11 + 2 + 3, 5, 20);
        if(gauge >= 0) {
            if(gauge > 256) {
                gauge = 256;
            }
            graphics.setColor(6844560);
            graphics.drawRect(2, 2, panelX - 4, 10);
            graphics.setColor(0);
            graphics.fillRect(3, 3, panelX - 4 - 1, 9);
            graphics.setColor(13171712);
            // Example: panelX 60 and gauge 128 fill (128 * 53) >> 8 = 26 px.
            graphics.fillRect(4, 4, (gauge * (panelX - 4 - 3)) >> 8, 7);
        }
    }

    public static final byte[] serializeRecords() {

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeByte(racerCount);
            out.writeByte(eventIndex);
            out.writeByte(currentRacer);
            out.writeByte(attempt);
            for(int i = 0; i < racerCount; i++) {
                ScoreRecord record = records[i];
                out.writeUTF(record.name);
                out.writeInt(record.totalPoints);
                out.writeInt(record.eventPoints);
                out.writeInt(record.result);
                out.writeInt(record.distance);
                out.writeUTF(record.resultLabel);
            }

            return bytes.toByteArray();
        }
        catch(Exception _ex) {
            return null;
        }

    }

    public static final void loadSavedMatch() {

        if((savedMatch = loadRecord("pwgcontinue")) == null) {
            return;
        }
        data[200] = 0;
        ByteArrayInputStream bytes = new ByteArrayInputStream(savedMatch);
        DataInputStream in = new DataInputStream(bytes);
        try {
            racerCount = in.readByte();
            eventIndex = in.readByte();
            currentRacer = in.readByte();
            attempt = in.readByte();
            records = new ScoreRecord[racerCount];
            for(int i = 0; i < racerCount; i++) {
                records[i] = new ScoreRecord();
                records[i].name = in.readUTF();
                records[i].totalPoints = in.readInt();
                records[i].eventPoints = in.readInt();
                records[i].result = in.readInt();
                records[i].distance = in.readInt();
                records[i].resultLabel = in.readUTF();
            }

            return;
        }
        catch(Exception _ex) {
            return;
        }

    }

    public static final void clearSavedGame() {

        // Only acts after a successful loadSavedMatch, because savedMatch is set only there.
        if(savedMatch != null) {
            data[200] = 2;
            deleteRecord("pwgcontinue");
            savedMatch = null;
            resuming = false;
        }

    }

    public static final int recordResult(int table) {

        int time = records[currentRacer].result;
        int value = records[currentRacer].eventPoints;
        int distance = records[currentRacer].distance;
        if(table == 3) {
            value = (distance << 16) + value;
        }
        return addScore(table, records[currentRacer].name, time, value, 0, null);
    }

    public static final String formatTime(int ms) {

        int seconds = ms / 1000;
        int hundredths = ms % 1000 / 10;
        StringBuffer text = new StringBuffer(8);
        if(seconds >= 60) {
            text.append(seconds / 60);
            text.append(":");
            seconds %= 60;
        }
        if(seconds < 10) {
            text.append("0");
        }
        text.append(seconds);
        text.append(".");
        if(hundredths < 10) {
            text.append("0");
        }
        text.append(hundredths);
        return text.toString();
    }

    public static final String formatValue(int table, int row) {

        int value = scoreTable[row];
        if(table == 1 || table == 4 || table == 2) {
            return formatTime(-value);
        }
        if(table == 0) {
            return new StringBuffer().append(value).toString();
        }
        // scoreTable holds values at 0..9, ranks at 10..19 and packed distances from 20 on.
        String[] args = {
                new StringBuffer().append(value).toString(), formatDistance(scoreTable[row + 20] >> 16)
        };
        return replacePlaceholders(textTable[72], args);
    }

    public static final void buildScoreList() {

        ScoreRecord[] sorted = null;
        if(gameInProgress && gameStage == 6) {
            stopAllSounds();
            playSound(8, 128, 1);
        }
        if(gameStage == 6 || gameStage == 8) {
            shownTable = events[eventIndex];
        }
        else if(gameState == 8) {
            shownTable = 0;
        }
        if(gameStage != 6 && gameStage != 8 && gameState != 8) {
            loadScores(shownTable);
        }
        else {
            sorted = sortedRecords(shownTable);
        }
        StringBuffer text = new StringBuffer();
        String title;
        if(gameState == 8) {
            title = textTable[76];
        }
        else if(gameStage == 8) {
            title = textTable[88];
        }
        else if(gameStage == 6) {
            title = textTable[53 + shownTable];
        }
        else {
            title = textTable[53 + shownTable];
        }
        text.append(title);
        text.append("\n\n");
        int rows;
        if(!gameInProgress || gameStage == 7 || gameState == 9) {
            rows = 10;
        }
        else {
            rows = racerCount;
        }
        int value = 0;
        for(int i = 0; i < rows; i++) {
            String name;
            int place;
            String result;
            if(gameStage == 6 || gameStage == 8 || gameState == 8) {
                name = sorted[i].name;
                place = i + 1;
                if(gameStage == 8 || gameState == 8) {
                    value = sorted[i].totalPoints;
                    result = new StringBuffer().append(value).toString();
                }
                else {
                    if(shownTable == 1 || shownTable == 2 || shownTable == 4) {
                        sorted[i].result = -sorted[i].result;
                    }
                    result = sorted[i].resultLabel;
                }
            }
            else {
                value = scoreTable[i];
                name = scoreNames[i];
                place = scoreTable[i + 10];
                result = formatValue(shownTable, i);
            }
            if(gameInProgress) {
                // Marks the entries that belong to the current player's records.
                for(int j = 0; j < records.length; j++) {
                    if(name.equals(records[j].name) && ((gameStage == 7 && value == records[j].result) || (gameState == 9 && value == records[j].totalPoints))) {
                        text.append('\u0018');
                    }
                }
            }
            String rowFormat;
            String[] args;
            if(gameStage == 6) {
                if(events[eventIndex] == 3) {
                    sorted[i].resultLabel = formatDistance(sorted[i].distance);
                }
                rowFormat = textTable[74];
                args = new String[] {
                        new StringBuffer().append(place < 10 ? " " : "").append(place).toString(),
                        name,
                        sorted[i].resultLabel,
                        new StringBuffer().append(sorted[i].eventPoints).toString()
                };
            }
            else {
                rowFormat = textTable[73];
                args = new String[] {
                        new StringBuffer().append(place < 10 ? " " : "").append(place).toString(),
                        name,
                        result
                };
            }
            text.append(replacePlaceholders(rowFormat, args));
        }

        wrapText(0, text.toString(), 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, true);
        textScroll = 0;
    }

    public static final void drawScoreList() {

        drawMenuBackground();
        if(gameStage == 7 || gameStage == 6 || gameStage == 8 || gameState == 8 || gameState == 9) {
            leftSoftText = 49;
        }
        else {
            leftSoftText = -1;
        }
        rightSoftText = !gameInProgress ? 27 : 44;
        graphics.setColor(6781074);
        drawText(graphics, 0, 8, CLIP_TOP, textScroll);
        if(lineCount > linesPerPage) {
            boolean up = false;
            if(textScroll > 0) {
                up = true;
            }
            boolean down = false;
            if(textScroll < lineCount - linesPerPage) {
                down = true;
            }
            drawScrollArrows(up, down);
        }
        if(!gameInProgress) {
            drawSpriteFrame(graphics, 114, 17, 17, 6, 0);
            drawSpriteFrame(graphics, 114, 111, 17, 10, 4);
        }
    }

    public static final void handleListKey(int key) {

        if(matchesCode(key, 196635)) {
            if(gameStage == 6) {
                if(bestEventPlace != -1) {
                    shownTable = events[eventIndex];
                    loadScores(shownTable);
                    repaintRequested = true;
                    gameStage = 7;
                    textScroll = 0;
                    buildScoreList();
                }
                else if(gameMode == 2) {
                    nextEvent();
                }
                else {
                    gameStage = 8;
                    buildScoreList();
                    textScroll = 0;
                    repaintRequested = true;
                }
            }
            else if(gameStage == 7) {
                clearScores();
                shownTable = 0;
                if(eventIndex == events.length - 1) {
                    nextEvent();
                }
                else {
                    gameStage = 8;
                    buildScoreList();
                    textScroll = 0;
                    repaintRequested = true;
                }
            }
            else if(gameStage == 8) {
                nextEvent();
            }
            else if(gameState == 10) {
                gameState = 8;
                buildScoreList();
                textScroll = 0;
            }
            else if(gameState == 8 || gameState == 9) {
                // From the results list, a set bestMatchPlace shows the second table before leaving.
                // Otherwise the game goes to state 3.
                if(gameState == 8 && bestMatchPlace != -1) {
                    gameState = 9;
                    shownTable = 0;
                    buildScoreList();
                    textScroll = 0;
                }
                else {
                    stopAllSounds();
                    System.gc();
                    gameState = 3;
                    quitRequested = true;
                    System.gc();
                }
            }
            return;
        }
        if(!gameInProgress) {
            if(matchesCode(key, KEY_LEFT)) {
                // shownTable wraps within 0..4 in both directions.
                if(--shownTable < 0) {
                    shownTable = 4;
                }
                textScroll = 0;
                buildScoreList();
                blinkPhase = true;
            }
            if(matchesCode(key, KEY_RIGHT)) {
                if(++shownTable > 4) {
                    shownTable = 0;
                }
                textScroll = 0;
                buildScoreList();
                blinkPhase = true;
            }
        }
        // Scrolling is clamped to 0..lineCount - linesPerPage and only runs when the text is longer
        // than the view.
        if(lineCount > linesPerPage) {
            if(matchesCode(key, 131095) && textScroll > 0) {
                textScroll--;
                repaintRequested = true;
            }
            if(matchesCode(key, 131097) && textScroll < lineCount - linesPerPage) {
                textScroll++;
                repaintRequested = true;
            }
        }
    }

    public static final int defaultScore(int table, int row) {

        if(table == 0) {
            return 940 - row * 37;
        }
        if(table == 1) {
            return -(58000 + row * 1198);
        }
        if(table == 3) {
            return 240 - row * 5;
        }
        if(table == 4) {
            return -(52500 + row * 718);
        }
        return -(47500 + row * 1573);
    }

    public static final int defaultValue(int table, int row) {

        if(table == 1) {
            // For row 0 each mode gives 250. For example, (95000 - 58000) / 148 = 250.
            return (95000 + -(58000 + row * 1198)) / 148;
        }
        if(table == 3) {
            return 11200 - row * 250 << 16;
        }
        if(table == 4) {
            return (65000 + -(52500 + row * 718)) / 50;
        }
        if(table == 2) {
            return (POINTS_TIME_LIMIT_MS + -(47500 + row * 1573)) / 110;
        }
        return -1;
    }

    public static final String defaultName(int table, int row) {

        return "Pip";
    }
    public static boolean soundOn;
    public static boolean firstRun = true;
    public static boolean ready = false;
    public static int resourceCount;
    public static byte[] rawData;
    public static boolean[] optionFlags = new boolean[20];
    public static boolean repaintNeeded;
    public static int frameCount;
    public static int[] menuValues = new int[100];
    public static String[] menuLabels = new String[100];
    public static boolean inputLocked;
    public static String inputText;
    public static int rowCount;
    public static int scoreTotal;
    public static int finishSpeed;
    public static int selIndex;
    public static int trackProgress;
    public static int trackWidth;
    public static int refuelAmount;
    public static int selCursor;
    public static int pendingActions;
    public static int rank;
    public static int roadOffsetX;
    public static int totalFrames;
    public static int bufferSize;
    public static ScoreRecord[] podium;
    public static String podiumText;
    public static byte podiumIndex;
    public static int lapCount;
    public static int trackLength;
    public static int recordValue;
    public static int targetScore;
    public static String resultText;
    public static boolean particlesOn;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean firePressed;
    public static boolean inGame;

    public static final void drawPodium() {
        drawMenuBackground();
        if (podiumText == null) {
            String[] params = {new StringBuffer().append(podiumIndex + 1).toString(),
                    new StringBuffer().append(podium[podiumIndex].name).toString(),
                    new StringBuffer().append(podium[podiumIndex].totalPoints).toString()};
            podiumText = replacePlaceholders(textTable[43], params);
            wrapText(0, podiumText, 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, true);
            textScroll = 0;
            phaseStartTime = smoothTime;
            gameStage = 101;
        }
        int elapsed = smoothTime - phaseStartTime;
        int panelX = 4;
        if (gameStage == 101) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                gameStage = 102;
                phaseStartTime = smoothTime;
            }
            panelX = 128 - elapsed * 124 / 1000;
        } else if (gameStage == 102 && elapsed >= 3000) {
            gameStage = 103;
            phaseStartTime = smoothTime;
        } else if (gameStage == 103) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                gameStage = 101;
                phaseStartTime = smoothTime;
                podiumText = null;
                if (--podiumIndex < 0) {
                    unloadSoundGroup(0);
                    podium = null;
                    gameState = 8;
                    buildScoreList();
                    return;
                }
            }
            panelX = 4 - elapsed * 132 / 1000;
        }
        drawBorderedRect(graphics, panelX, 35, 120, 127 - getFontHeight(0) - 8 - CLIP_TOP + 8, 16777215, 14966, 2);
        int startY = CLIP_TOP;
        if (lineCount < linesPerPage) {
            // centre the text vertically when it is shorter than the panel
            startY = CLIP_TOP + (127 - getFontHeight(0) - 8 - CLIP_TOP - lineCount * getFontHeight(0) >> 1);
        }
        drawText(graphics, 0, panelX + 8, startY, 0);
        if (gameStage >= 102) {
            setClipRect(graphics, 4, 35, 64, 127 - getFontHeight(0) - 8 - CLIP_TOP + 8);
        }
    }

    public static final void nextEvent() {
        timeText = "00:00.00";
        bestEventPlace = -1;
        if (++eventIndex >= events.length) {
            finishMatch();
            return;
        }
        if (!resuming || currentRacer == racerCount) {
            for (byte racer = 0; racer < racerCount; racer++) {
                records[racer].eventPoints = 0;
                records[racer].result = 0;
                records[racer].resultLabel = "";
            }
        }
        currentRacer = 0;
        showEventIntro();
        loadEvent();
        System.gc();
        clearKeys();
        if (gameMode == 1) {
            saveRecord("pwgcontinue", serializeRecords());
        }
    }

    /**
     * Loads the resources for the current event type (1 to 4) and prepares the first turn.
     * unloadEvent releases the same groups by type.
     */
    public static final void loadEvent() {
        switch (events[eventIndex]) {
            case 1:
                loadBiathlon();
                break;
            case 2:
                loadSlalom();
                break;
            case 3:
                loadJump();
                break;
            case 4:
                loadBobsleigh();
                break;
            default:
                break;
        }
        boolean resumedAttempt = false;
        // resumedAttempt is true only when resuming an event that uses attempts. resetEvent
        // sets attempt to -1 for every event except 3.
        if (resuming && attempt != -1) {
            resumedAttempt = true;
        }
        resetEvent(!resumedAttempt);
    }

    public static final void unloadEvent() {
        // Also called after the last event, when eventIndex can be past the end, and from endGame
        // before any event may exist.
        if (events == null || eventIndex >= events.length) {
            return;
        }
        byte event = events[eventIndex];
        System.gc();
        switch (event) {
            case 1:
                unloadBiathlon();
                break;
            case 2:
                unloadSlalom();
                break;
            case 3:
                unloadJump();
                break;
            case 4:
                unloadBobsleigh();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * eventIndex is set to -1 so that the pre-increment in nextEvent lands on event 0.
     */
    public static final void startMatch() {
        loadScores(0);
        bestMatchPlace = -1;
        clearScores();
        if (resuming) {
            if (currentRacer >= racerCount) {
                nextEvent();
                return;
            }
            showEventIntro();
            loadEvent();
            System.gc();
            clearKeys();
            return;
        }
        clearSavedGame();
        eventIndex = -1;
        nextEvent();
    }

    public static final void finishMatch() {
        System.gc();
        deleteRecord("pwgcontinue");
        data[200] = 2;
        if (gameMode == 1) {
            for (int i = 0; i < racerCount; i++) {
                byte place;
                if ((place = (byte) addScore(0, records[i].name, records[i].totalPoints, 0, 0, null)) < bestMatchPlace || bestMatchPlace == -1) {
                    bestMatchPlace = place;
                }
            }
            gameStage = 0;
            if (racerCount >= 3) {
                podium = sortedRecords(0);
                phaseStartTime = playTime;
                gameState = 10;
                loadSoundGroup(0);
                podiumText = null;
                podiumIndex = 2;
                playSound(0, 128, 1);
            } else {
                gameState = 8;
            }
            buildScoreList();
        } else {
            quitRequested = true;
        }
        needsRedraw = true;
    }

    public static final void processTurn() {
        if (gameMode == 3) {
            gameStage = 10;
            return;
        }
        // The resume state only applies to the first turn after loading, not to the next racer.
        resuming = false;
        byte event;
        if ((event = events[eventIndex]) == 3) {
            // this event is played in two attempts per racer
            if (++attempt >= 2) {
                attempt = 0;
                byte pos;
                if ((pos = (byte) recordResult(3)) != -1) {
                    if (pos < bestEventPlace || bestEventPlace == -1) {
                        bestEventPlace = pos;
                    }
                    if (pos == 0) {
                        recordValue = records[currentRacer].result;
                    }
                }
                addPoints(currentRacer);
                currentRacer++;
                if (currentRacer < racerCount) {
                    resetEvent(true);
                    showTurnPrompt();
                } else {
                    gameStage = 6;
                }
            } else {
                resetEvent(false);
                showTurnPrompt();
            }
        } else {
            byte pos;
            if ((pos = (byte) recordResult(event)) != -1) {
                if (pos < bestEventPlace || bestEventPlace == -1) {
                    bestEventPlace = pos;
                }
                if (pos == 0) {
                    recordValue = -records[currentRacer].result;
                }
            }
            addPoints(currentRacer);
            currentRacer++;
            if (currentRacer < racerCount) {
                resetEvent(true);
                showTurnPrompt();
            } else {
                gameStage = 6;
            }
        }
        if (gameStage == 6) {
            unloadEvent();
            buildScoreList();
            needsRedraw = true;
            clearKeys();
        }
        if (gameMode == 1) {
            saveRecord("pwgcontinue", serializeRecords());
        }
    }

    public static final void resetEvent(boolean clearRecord) {
        // -1 marks events without attempts. showTurnPrompt and the resumedAttempt checks depend on
        // this.
        if (events[eventIndex] != 3) {
            attempt = -1;
        }
        switch (events[eventIndex]) {
            case 1:
                resetBiathlon();
                return;
            case 2:
                resetSlalom();
                return;
            case 3:
                resetJump(clearRecord);
                return;
            case 4:
                resetBobsleigh();
                return;
            default:
                return;
        }
    }

    /** Clears what the run leaves on screen: its dialog. */
    public static final void clearState() {
        message = null;
        subMessage = null;
    }

    public static final void showResultMessage() {
        clearState();
        gameStage = STAGE_RESULT;
        textScroll = 0;
        StringBuffer sb = new StringBuffer(records[currentRacer].name);
        sb.append('\n');
        sb.append(resultText);
        sb.append('\n');
        byte event;
        if ((event = events[eventIndex]) == 3) {
            if (attempt == 1) {
                sb.append((char) 22);
                if (records[currentRacer].result > recordValue) {
                    sb.append(textTable[47]);
                } else {
                    sb.append(textTable[46]);
                    sb.append(':');
                    sb.append(' ');
                    sb.append(recordValue);
                    sb.append(textTable[70]);
                }
            }
        } else if (-records[currentRacer].result < recordValue) {
            sb.append(textTable[47]);
        } else {
            sb.append(textTable[46]);
            sb.append(':');
            sb.append(' ');
            sb.append(formatTime(recordValue));
        }
        wrapText(0, sb.toString(), 112, (127 - getFontHeight(0)) - 8 - 4, true);
    }

    public static final void showTurnPrompt() {
        clearKeys();
        StringBuffer sb = new StringBuffer(200);
        sb.append(records[currentRacer].name);
        if (attempt != -1) {
            sb.append('\n');
            sb.append(textTable[78 + attempt]);
        }
        sb.append('\n');
        sb.append(textTable[90]);
        sb.append('\n');
        textScroll = 0;
        wrapText(0, sb.toString(), 112, (127 - getFontHeight(0)) - CLIP_TOP, true);
        stopAllSounds();
        gameStage = 2;
    }

    public static final void drawMenuBackground() {
        // 1024 >> 8 = 4, so the scroll moves 4 fixed-point units per deltaTime unit. The splash
        // scrolls at 8.
        scrollX -= deltaTime * 1024 >> 8;
        graphics.setColor(3118564);
        graphics.fillRect(0, 0, 128, 18);
        fillGradientRect(graphics, 0, 18, 128, 110, 16777215, 12108001, 8);
        for (int sx = (scrollX * 128 >> 16) % 66 - 66; sx < 128; sx += 66) {
            drawSpriteFrame(graphics, 109, sx, 6, 20, 0);
        }
        for (int sx = (scrollX * 206 >> 16) % 44 - 22; sx < 128; sx += 44) {
            drawSpriteFrame(graphics, 110, sx, 18, 20, 0);
        }
        if (particlesOn) {
            updateParticles();
        }
        if ((!gameInProgress || !active && gameInProgress) && !dialogOpen && !splashShowing && (menuType == 0 || menuType == 3)) {
            if (menuType == 3 && editState == 2) {
                graphics.setColor(11669796);
            } else {
                graphics.setColor(6781074);
            }
            // The bar starts one pixel above barY and is one font height plus one pixel
            // tall.
            graphics.fillRect(0, barY - 1, 128, barY + getFontHeight(0) - barY + 1);
        }
        if (!active && gameInProgress) {
            graphics.setColor(0);
            drawText(graphics, 0, textTable[titleTextId], 64, 16, 17);
            return;
        }
        int frame;
        if (!inGame && !dialogOpen && menuStack[menuDepth] == 15) {
            frame = 129 + cursorIndex + 1;
        } else if (gameStage != 1 && gameStage != 6 && gameStage != 7) {
            if (menuStack[menuDepth] == 7) {
                frame = 129 + shownTable;
            } else {
                frame = 129;
            }
        } else {
            frame = 129 + events[eventIndex];
        }
        drawSpriteFrame(graphics, frame, 64, 4, 17, 0);
    }

    public static final void initTitle() {
        unloadSpriteGroup(7);
        gameState = 2;
        loadSavedMatch();
        // Same starting scroll value as startSplash, so the background layers start at the same
        // position.
        scrollX = -7427351;
    }

    /**
     * item is the id of the chosen menu item. 17, 18 and 19 pick a mode, 20 confirms the
     * players, 21 to 24 pick a single event, and 0 continues the saved tournament.
     */
    public static final void setGameMode(int item) {
        if (item == 20) {
            racerCount = playerCount;
            records = new ScoreRecord[playerCount];
            // In mode 3 the single entry was already filled in by item 19.
            if (gameMode != 3) {
                for (int i = 0; i < playerCount; i++) {
                    records[i] = new ScoreRecord();
                    records[i].name = playerNames[i];
                    records[i].totalPoints = 0;
                    records[i].eventPoints = 0;
                    records[i].result = 0;
                    records[i].resultLabel = "";
                }
            }
            gameState = 6;
            if (gameMode == 1) {
                events = new byte[]{1, 2, 3, 4};
            }
            clearSavedGame();
            leaveMenu = true;
            return;
        }
        if (item == 17) {
            events = new byte[]{1, 2, 3, 4};
            gameMode = 1;
            gameState = 5;
            pushMenu(14);
        } else if (item == 18) {
            gameMode = 2;
            pushMenu(15);
        } else if (item == 19) {
            gameMode = 3;
            racerCount = 1;
            records = new ScoreRecord[1];
            records[0] = new ScoreRecord();
            records[0].name = "playman1";
            records[0].eventPoints = 0;
            records[0].totalPoints = 0;
            records[0].result = 0;
            records[0].resultLabel = "";
            records[0].distance = 0;
            pushMenu(15);
        } else {
            if (item >= 21 && item <= 24) {
                events = new byte[]{(byte) (item - 21 + 1)};
                if (gameMode == 3) {
                    gameState = 6;
                    leaveMenu = true;
                    return;
                } else {
                    gameState = 5;
                    pushMenu(14);
                    return;
                }
            }
            if (item == 13) {
                leaveMenu = true;
                enterMenu();
                return;
            }
            if (item == 0) {
                events = new byte[]{1, 2, 3, 4};
                gameMode = 1;
                gameState = 6;
                resuming = true;
                leaveMenu = true;
            }
        }
    }

    public static final void startCustomMenu(int menuId) {
        if (menuId == 7) {
            shownTable = 0;
            loadedTable = -1;
            buildScoreList();
        }
    }

    public static final void paintCustomMenu(int menuId) {
        if (menuId == 7) {
            drawScoreList();
        }
        drawSoftKeys(leftSoftText, rightSoftText);
    }

    public static final void customMenuKey(int key, int menuId) {
        if (matchesCode(key, ACTION_CLOSE)) {
            handleMenuAction(14, 1);
            return;
        }
        if (menuId == 7) {
            handleListKey(key);
        }
    }

    public static final void startSplash() {
        loadSpriteGroup(7);
        particleX = new int[10];
        particleY = new int[10];
        particleKind = new byte[10];
        for (int i = 0; i < 10; i++) {
            particleX[i] = nextRandom() % 192 << 8;
            particleY[i] = nextRandom() % 128 << 8;
            particleKind[i] = (byte) (nextRandom() % 4);
        }
        introPhase = 1;
        scrollX = -7427351;
        particlesOn = true;
        phaseStartTime = smoothTime;
        clearKeys();
        playSound(5, 128, 1);
    }

    public static final void drawSplash() {
        int elapsed = smoothTime - phaseStartTime;
        int groundY = 104;
        if (introPhase == 6) {
            if (elapsed > 3000) {
                introPhase = 7;
                phaseStartTime = smoothTime;
                elapsed = 0;
            } else {
                groundY = 104 - elapsed * 98 / 3000;
            }
        }
        if (introPhase >= 7) {
            groundY = 6;
        }
        int lightColor;
        int darkColor;
        if (introPhase == 1) {
            lightColor = 20134;
            darkColor = 8004;
        } else if (introPhase == 2 && elapsed < 2000) {
            lightColor = blendColors(20134, 6142207, (elapsed << 8) / 2000);
            darkColor = blendColors(8004, 94922, (elapsed << 8) / 2000);
        } else {
            lightColor = 6142207;
            darkColor = 94922;
        }
        fillGradientRect(graphics, 0, 0, 128, groundY + 12, darkColor, lightColor, 8);
        if ((introPhase == 1 || introPhase == 3 || introPhase == 5) && elapsed >= 2000) {
            introPhase++;
            phaseStartTime = smoothTime;
            elapsed = 0;
        }
        if (introPhase >= 2 && introPhase <= 4) {
            int logoX = 64;
            int logoY = 17;
            if (introPhase == 2) {
                if (elapsed >= 2000) {
                    introPhase = 3;
                    phaseStartTime = smoothTime;
                    elapsed = 0;
                } else {
                    logoY = 128 - elapsed * 111 / 2000;
                }
            }
            if (introPhase == 4) {
                if (elapsed >= 2000) {
                    introPhase = 5;
                    phaseStartTime = smoothTime;
                    elapsed = 0;
                } else {
                    logoX = 64 - elapsed * 157 / 2000;
                }
            }
            if (introPhase <= 4) {
                drawSpriteFrame(graphics, 149, logoX, logoY, 17, 0);
            }
        }
        if (introPhase >= 4 && introPhase <= 6) {
            int titleX = 64;
            int titleY = 25;
            if (introPhase == 4) {
                titleX = 221 - elapsed * 157 / 2000;
            }
            if (introPhase == 6) {
                if (elapsed >= 3000) {
                    introPhase = 7;
                    phaseStartTime = smoothTime;
                    elapsed = 0;
                } else {
                    titleY = 25 - elapsed * 98 / 3000;
                }
            }
            if (introPhase <= 6) {
                drawSpriteFrame(graphics, 150, titleX, titleY, 17, 0);
            }
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, groundY + 12, 128, 6);
        fillGradientRect(graphics, 0, groundY + 12 + 6, 128, 128 - (groundY + 12 + 6), 16777215, 12108001, 8);
        if (introPhase >= 4) {
            scrollX -= deltaTime * 2048 >> 8;
        }
        for (int sx = (scrollX * 128 >> 16) % 66 - 66; sx < 128; sx += 66) {
            drawSpriteFrame(graphics, 109, sx, groundY, 20, 0);
        }
        for (int sx = (scrollX * 206 >> 16) % 44 - 22; sx < 128; sx += 44) {
            drawSpriteFrame(graphics, 110, sx, groundY + 12, 20, 0);
        }
        if (introPhase >= 7) {
            int headerY = 4;
            if (introPhase == 7) {
                if (elapsed >= 1000) {
                    introPhase = 8;
                    phaseStartTime = smoothTime;
                } else {
                    headerY = -27 + elapsed * 31 / 1000;
                }
            } else if (introPhase == 8 && elapsed >= 3000) {
                // leave the splash automatically by simulating a key press
                instance.keyPressed(data[4] - 20);
            }
            drawSpriteFrame(graphics, 129, 64, headerY, 17, 0);
        }
        updateParticles();
    }

    public static final void startup() {
        dotCount = 0;
        textScroll = 0;
        buildSineTable();
        initEffects();
        inGame = false;
        particlesOn = false;
        savedMatch = null;
        shownTable = 0;
        eventIndex = -1;
        racerCount = 1;
    }

    public static final void startGame() {
        System.gc();
        loadSpriteGroup(6);
        loadSoundGroup(2);
        loadStrings(2);
        startMatch();
        System.gc();
        quitRequested = false;
        inGame = true;
        backPressed = false;
        selectPressed = false;
    }

    public static final void enterMenu() {
        loadSavedMatch();
        quitRequested = true;
        inGame = false;
    }

    public static final void endGame() {
        stopAllSounds();
        resuming = false;
        gameStage = -1;
        unloadEvent();
        unloadSpriteGroup(6);
        unloadSoundGroup(2);
        clearStrings(2);
        unloadSoundGroup(0);
        System.gc();
    }

    public static final void processInput(int keyCode) {
        selectPressed = matchesCode(keyCode, 196635);
        backPressed = matchesCode(keyCode, 131102);
        firePressed = matchesCode(keyCode, 327690);
        if (backPressed && !selectPressed && gameStage != 10) {
            inGame = true;
            pauseGame();
            return;
        }
        if (gameState != 9 && gameState != 10 && gameState != 8) {
            byte event = events[eventIndex];
            if (gameState == 6) {
                if (lineCount > linesPerPage && (gameStage == 1 || gameStage == 9 || gameStage == 6 || gameStage == 7 || gameStage == 8 || gameState == 8 || gameState == 9)) {
                    if (isKeyDown(131095) && textScroll > 0) {
                        textScroll--;
                    }
                    if (isKeyDown(131097) && textScroll < maxScroll) {
                        textScroll++;
                    }
                }
                if (gameStage == 9 || gameStage == 1) {
                    if (selectPressed) {
                        stopAllSounds();
                        if (gameStage == 1 && (gameMode == 3 || settings[4 + event - 1] == 0)) {
                            wrapText(0, textTable[60 + event - 1], 112, (127 - getFontHeight(0)) - 8 - CLIP_TOP, true);
                            textScroll = 0;
                            gameStage = 9;
                            settings[4 + event - 1] = 1;
                        } else {
                            showTurnPrompt();
                            if (!resuming) {
                                currentRacer = 0;
                            }
                        }
                    }
                    return;
                }
                if (gameStage == 2 && firePressed) {
                    gameStage = STAGE_RACE_COUNTDOWN;
                    countdownDone = false;
                    phaseStartTime = playTime;
                    return;
                }
                if (gameStage == STAGE_RACE && !backPressed) {
                    switch (event) {
                        case 1:
                            handleBiathlonKey(keyCode);
                            break;
                        case 3:
                            handleJumpKey(keyCode);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (gameStage == STAGE_RESULT && firePressed) {
                    processTurn();
                    return;
                }
                if (gameMode == 3 && (gameStage == STAGE_RACE || gameStage == STAGE_RESULT)) {
                    if (matchesCode(keyCode, 14)) {
                        boolean resumedAttempt = false;
                        if (resuming && attempt != -1) {
                            resumedAttempt = true;
                        }
                        resetEvent(!resumedAttempt);
                        showTurnPrompt();
                    } else if (matchesCode(keyCode, ACTION_CLOSE)) {
                        quitRequested = true;
                        return;
                    }
                    return;
                }
                if (gameStage == 10) {
                    if (matchesCode(keyCode, 14)) {
                        boolean resumedAttempt = false;
                        if (resuming && attempt != -1) {
                            resumedAttempt = true;
                        }
                        resetEvent(!resumedAttempt);
                        showTurnPrompt();
                    } else if (matchesCode(keyCode, ACTION_CLOSE)) {
                        quitRequested = true;
                    }
                    return;
                }
                if ((selectPressed || !backPressed) && (gameStage == 6 || gameStage == 8 || gameStage == 7)) {
                    handleListKey(keyCode);
                    return;
                }
                if (backPressed) {
                    inGame = true;
                    pauseGame();
                }
            }
            return;
        }
        if (!selectPressed && backPressed) {
            inGame = true;
            pauseGame();
            return;
        }
        if (gameState == 10 && firePressed) {
            gameState = 8;
            gameStage = 0;
            buildScoreList();
            return;
        }
        handleListKey(keyCode);
    }

    /** One racer's entry in the current tournament. */
    public static final class RaceEntry {
        public int points;
        public int score;
        public int result;
        public int actionId;
        public String resultLabel;
        public String name;
    }
    public static int selection = 0; //face, style, size
    public static int currentTrack = -1;
    public static int speedLimit;
    public static boolean alert2;
	public static int scroll;
    public static int score;
    public static int speed;
    public static int roundPhaseStart;
    public static byte[] handOffsets;
	public static byte[] targetStates;
	public static byte[] targetDigits;
	// tree x positions (x * 256); while the shooting box is open, the first five also hold shot times
	public static int[] treeX;
	public static byte roundPhase;
    public static int biathlonPoints;
    public static int roadOffset;
	public static int tiltSpeed;
    public static byte countdownStep;

    public static final boolean updateGame() 
    { 
        menuShown = false;
        if(needsRedraw)
        {
            repaintRequested = true;
        }
        if(quitRequested)
        {
            if(gameMode == 1)
                loadSavedMatch();
            lastDotsTime = 0;
            return false;
        }
        if(timerPaused)
            return true;
        if(gameState == 8 || gameState == 10 || gameState == 9 || gameStage == 7)
        {
            repaintRequested = true;
            return true;
        }
        if(gameState == 6)
        {
            if(gameStage == STAGE_RACE && !countdownDone && elapsed > 1000)
                countdownDone = true;
            switch(events[eventIndex])
            {
            case 1:
                updateBiathlon();
                break;

            case 2:
                updateSlalom();
                break;

            case 3:
                updateJump();
                break;

            case 4:
                updateBobsleigh();
                break;
            }
            if(gameState != 8 && gameState != 9 && gameStage != 6 && gameStage != 8)
                repaintRequested = true;
            return true;
        }
        return false;
    }
 
    public static final void paintGame() {
    	        leftSoftText = rightSoftText = -1;
    	        if(gameState == 10)
    	        {
                    drawPodium();
                    drawSoftKeys(leftSoftText, rightSoftText);
    	            return;
    	        }
    	        if(gameState == 8 || gameState == 9)
    	        {
    	            drawScoreList();
    	            drawSoftKeys(leftSoftText, rightSoftText);
    	            return;
    	        }
                int event = events[eventIndex];
    	        if(gameStage == 1 || gameStage == 9)
    	        {
    	            drawMenuBackground();
    	            graphics.setColor(0x677892);
                    drawText(graphics, 0, 8, CLIP_TOP, textScroll);
    	            boolean up = false;
    	            if(textScroll > 0)
    	                up = true;
    	            boolean down = false;
    	            if(textScroll < maxScroll)
    	                down = true;
                    drawScrollArrows(up, down);
    	            leftSoftText = 49;
    	            rightSoftText = 44;
    	            drawSoftKeys(leftSoftText, rightSoftText);
    	            return;
    	        }
    	        if(gameStage >= 2 && gameStage <= 5 || gameStage == 10 || gameStage == STAGE_RESULT)
    	        {
    	            switch(event)
    	            {
    	            case 1:
    	                drawBiathlon();
    	                break;

    	            case 2:
    	                drawSlalom();
    	                break;

    	            case 3:
    	                drawJump();
    	                break;

    	            case 4:
    	                drawBobsleigh();
    	                break; 
    	            }
    	            if(gameStage == 2 || gameStage == STAGE_RESULT)
    	            {
                        drawBorderedRect(graphics, 2, 2, 124, getFontHeight(0) * lineCount + 4, 0xffffff, 0x3a76, 2);
                        graphics.setColor(0x3a76);
                        drawText(graphics, 0, 8, 4, 0);
    	                leftSoftText = 49;
    	            } else
    	            if(gameStage == STAGE_RACE_COUNTDOWN || gameStage == STAGE_RACE && !countdownDone)
    	            {
    	                // Before the first press in phase 4 the dialog stays on step 2. Because
    	                // showEventIntro sets countdownStep to -1, the first step always plays a sound.
    	                int curStep;
    	                if(gameStage == STAGE_RACE && !countdownDone)
    	                    curStep = 2;
    	                else
    	                    curStep = (playTime - phaseStartTime) / 1000;
    	                if(curStep != countdownStep)
    	                {
    	                    countdownStep = (byte)curStep;
                            if(curStep < 2)
                                playSound(9, 128, 1);
    	                    else
                                playSound(10, 128, 1);
    	                }
    	                drawDialog(textTable[81 + curStep], null, 0xffffff, 0x3a76, 0x3a76);
    	            }
                    if(gameMode == 3)
    	                leftSoftText = 92;
    	            if(gameMode == 3 && gameStage == 10)
    	            {
        	            drawDialog(textTable[89], null, 0xffffff, 0x3a76, 0x3a76);
    	                leftSoftText = 23;
    	                rightSoftText = 24;
    	            }
    	        } else
    	        if(gameStage == 6)
    	        {
    	            drawScoreList();
    	            leftSoftText = 49;
    	            rightSoftText = -1;
    	        } else
    	        if(gameStage == 8 || gameStage == 7)
    	        {
    	            drawScoreList();
    	        }
                drawSoftKeys(leftSoftText, rightSoftText);
    	    }

    public static final void showEventIntro() {
	    gameStage = 1;
	    countdownStep = -1;
	    byte event = (byte)(events[eventIndex] - 1);
	    loadScores(1 + event);
	    String recordPoints = "";  
	    String recordResult = "";
	    recordValue = scoreTable[0];
	    if(event + 1 == 3)
	    {
	        recordPoints = recordPoints + scoreTable[0];
	        recordResult = recordResult + formatDistance(scoreTable[20] >> 16);
	    } else
	    {
	        recordPoints = recordPoints + scoreTable[20];
	        recordResult = recordResult + formatTime(-scoreTable[0]);
	        recordValue = -recordValue;
	    }
        String parts[] = {
                textTable[54 + event], textTable[64 + event], scoreNames[0],
	            recordPoints, recordResult
	        };
	    String text = replacePlaceholders(textTable[75], parts);
	    wrapText(0, text, 112, 127 - getFontHeight(0) - 8 - CLIP_TOP, true);
	    textScroll = 0;
	    clearKeys();
	    phaseStartTime = playTime;
	    repaintRequested = true;
	    playSound(6, 128, 1);
	}

    public static final void setResult(int time, int points, int distance, String note) {
	    records[currentRacer].result = time;
	    records[currentRacer].eventPoints = points;
	    records[currentRacer].resultLabel = note;
	    records[currentRacer].distance = distance;
	}

	public static final void addPoints(int racer) {
        records[racer].totalPoints += records[racer].eventPoints;
	}

	public static final void clearArea(Graphics g, int x, int y, int h)
	{
	    if(blinkPhase)
	    {
	        int oldColor = g.getColor();
	        g.setColor(0xffffff);
	        g.fillRect(0, y, 128, h);
	        g.setColor(oldColor);
	    }
	}

	public static final void loadBiathlon() {
        loadSpriteGroup(4);
	    runStartTime = playTime;
	    targetStates = new byte[5];
	    targetDigits = new byte[5];
	    treeX = new int[5];
	    missAngles = new short[5];
	    markerSides = new byte[50];
	    saveState = new byte[50];
	    treeX = new int[17];
	    treeSprites = new short[17];
        armPoints = loadByteBlock(3, 11, 40, null);
        armOffsets = loadByteBlock(3, 6, 5, null);
        handOffsets = loadByteBlock(3, 51, 10, null);
	}

	public static final void unloadBiathlon() {
        unloadSpriteGroup(4);
	    treeX = null;
	    treeSprites = null;
	    targetStates = null;
	    targetDigits = null;
	    treeX = null;
	    markerSides = null;
	    saveState = null;
	    armPoints = null;
	    armOffsets = null;
	    handOffsets = null;
	    missAngles = null;
	}

	/**
	 * loadBiathlon must have run first, because this writes into treeSprites, treeX, markerSides
	 * and saveState.
	 */
	public static final void resetBiathlon() {
	    barOffset = -11;
	    lastPressTime = 0;
	    skiSpeed = 0;
	    roundPhase = 1;
	    roadOffset = 0;
	    timeText = "00:00.00";
	    for(int i = 0; i < 17; i++)
	    {
	        int layerIndex;
	        if(i < 10)
	        {
	            treeSprites[i] = 0x91;
	            layerIndex = i;
	        } else
            if(i < 15)
            {
                treeSprites[i] = 0x92;
                layerIndex = i - 10;
            } else
            {
                treeSprites[i] = 0x93;
                layerIndex = i - 5 - 10;
            }
            int treeW = getSpriteWidth(treeSprites[i]);
	        // The sum is shifted, not just the last term, because + binds tighter than <<. For
	        // width 20 and layerIndex 3: (-10 + 120) << 8 = 28160. Trees in a layer are two widths apart.
	        treeX[i] = -(treeW >> 1) + layerIndex * (treeW << 1) << 8;
	    }

	    for(int i = 0; i < 50; i++)
	    {
	        // handleBiathlonKey expects a left press for 0 and a right press for 1.
	        markerSides[i] = (byte)(nextRandom() % 2);
	        saveState[i] = 0;
	    }

	    markerIndex = 0;
	    stopCount = 0;
	    animState = 0;
	    shotFlash = false;
	    alert = false;
	}

	public static final void updateBiathlon()
	{
	    // Stage 3 (the countdown) holds for 2000 ms before the round starts.
	    if(gameStage == STAGE_RACE_COUNTDOWN && playTime - phaseStartTime > 2000)
	    {
	        gameStage = STAGE_RACE;
	        runStartTime = playTime;
	        roundPhase = 2;
	    }
	    if(gameStage != STAGE_RACE)
	        return;
	    if(roundPhase < 6)
	        updateTimeText();
	    int roundTime = playTime - roundPhaseStart;
	    if(roundPhase == 3)
	    {
	        if(roundTime >= 1000)
	        {
	            roundTime = 1000;
	            barOffset = 33;
	            roundPhase = 4;
	            speed = 0;
	        }
	        // Clamping roundTime makes this slide end exactly at 33. The box runs from -11, fully
	        // above the screen since it is drawn from barOffset - 11 with height 22, down to 33 over
	        // 1000 ms; at 500 ms it is at 11.
	        barOffset = -11 + roundTime * 44 / 1000;
	    } 
	    if(roundPhase == 5)
	    {
	        if(roundTime >= 1000)
	        {
	            roundTime = 1000;
	            barOffset = -11;
	            roundPhase = 2;
	        }
	        barOffset = 33 - roundTime * 44 / 1000;
	    } 
	    if(roundPhase == 6)
	    {
	        if(roundTime >= 2000)
	        {
	            skiSpeed = 0;
	            roundPhase = 7;
	            int dt;
	            if((dt = 95000 - elapsed) <= 0)
	                biathlonPoints = 0;
	            else
	                biathlonPoints = dt / 148;
	            resultText = timeText;
	            setResult(-elapsed, biathlonPoints, 0, elapsed >= 60000 ? timeText : timeText.substring(3, timeText.length()));
	            showResultMessage();
	        } else
	        {
	            // skiSpeed decays linearly from finishSpeed to 0 over 2000 ms, and is half at
	            // 1000 ms.
	            skiSpeed = finishSpeed - roundTime * finishSpeed / 2000;
	        }
	    }
	    if(roundPhase > 3 && roundPhase != 5 && roundPhase != 6)
	        return;
	    if(roundPhase > 1 && roundPhase < 6)
	    {
	        if(markerIndex < 50)
	        {
	            // Markers sit 81 px apart in world space and roadOffset is in 1/256 px, so the sum
	            // is shifted down as a whole. A marker counts as passed once its screen x drops
	            // below 8; if it was never pressed it costs 724, but skiSpeed never ends below 1448.
	            int markX = 32 + (roadOffset + markerIndex * 81 * 256 >> 8);
	            if(markX < 8)
	            {
	                if(saveState[markerIndex] == 0)
	                {
	                    skiSpeed -= 724;
	                    if(skiSpeed < 1448)
	                        skiSpeed = 1448;
	                }
	                markerIndex++;
	            }
	        }
	    }
	    // The road moves left by (deltaTime * skiSpeed) >> 7 units per frame. For example, deltaTime 10
	    // and skiSpeed 1448 give 113 units, about 0.44 px.
	    roadOffset -= deltaTime * skiSpeed >> 7;
	    // Alert is raised 512 px past each multiple of 1024 px, and stopCount steps up then. The
	    // picker below stops the road at the next multiple. Starting from 0: alert at -512 px,
	    // stopCount becomes 1, and the stop comes at -1024 px.
	    if(!alert && roadOffset >> 8 < -(stopCount * 1024 + 512))
	    {
	        alert = true;
	        stopCount++;
	    }
	    if(roundPhase !=  3 && alert && stopCount <= 3 && roadOffset >> 8 <= -stopCount * 1024)
	    {
	        roundPhase = 3;
	        // Snap to the exact stop so the road and the stop sign drawBiathlon draws line up,
	        // whatever the overshoot was.
	        roadOffset = -stopCount * 1024 << 8;
	        skiSpeed = 0;
	        missedShots = 0;
	        for(int i = 0; i < 5; i++)
	        {
	            targetStates[i] = 0;
	            targetDigits[i] = (byte)(nextRandom() % 9);
	        }
	        roundPhaseStart = playTime;
	    }
	    // At 4096 px the course ends. The speed at that moment is kept in finishSpeed and decays
	    // from there.
	    if(roundPhase < 6 && roadOffset >> 8 <= -4096)
	    {
            playSound(7, 128, 1);
	        roundPhase = 6;
	        roundPhaseStart = playTime;
	        finishSpeed = skiSpeed;
	    }
	    for(int i = 0; i < 17; i++)
	    {
	        // This is parallax. Sprite 0x91 uses factor 128, 0x92 uses 187 and 0x93 uses 246, all
	        // over 65536. Layer 0x91 therefore moves at a quarter of the road's (deltaTime * skiSpeed)
	        // / 128 rate.
	        treeX[i] -= deltaTime * skiSpeed * ((treeSprites[i] - 0x91) * 59 + 128) >> 16;
	        if(treeX[i] >> 8 < -getSpriteWidth(treeSprites[i]))
	            treeX[i] = (128 + nextRandom() % (getSpriteWidth(treeSprites[i]) >> 1)) << 8;
	    }
	}
	
	public static final void drawBiathlon() {
	    boolean hasFlag = false;
	    int topY = -1;
	    int midY = -1;
	    int postTop = -1;
	    int flagBottom = -1;
	    int poleX = -1;
	    byte hitFrames[] = {
	        1, 2, 3, 4, 3, 0
	    };
	    byte missFrames[] = {
	        4
	    };
        fillGradientRect(graphics, 0, 0, 128, 33, 0x0172ca, 0x5db8ff, 8);
	    graphics.setColor(0xffffff);
	    graphics.fillRect(0, 33, 128, 95);
	    int tileW = 66;
	    int tx = (roadOffset * 32 >> 16) % tileW - tileW;
	    int y = 33;
	    for(; tx < 128; tx += tileW)
            drawSpriteFrame(graphics, 109, tx, y, 36, 0);

	    for(int i = 0; i < 17; i++)
            drawSpriteFrame(graphics, treeSprites[i], treeX[i] >> 8, 33, 20, 0);
	    // This equals roadOffset >> 8 in whole pixels. Banners are 64 px apart, and bannerIndex
	    // is the world index of the first one drawn, which starts between -127 and -64 px on
	    // screen.
	    int roadX = roadOffset * 256 >> 16;
	    int bannerIndex = -roadX / 64;
	    int x = roadX % 64 - 64;
	    while(x < 128) 
	    {
	        boolean hasBanner = true;
	        for(int idx = 1; idx <= 3; idx++)
	            if(bannerIndex >= 16 * idx - 1 && bannerIndex <= 16 * idx + 2)
	                hasBanner = false;
	        if(hasBanner)
	        {
	            int blink = 0;
	            if(playTime % 1000 < 500)
	                blink = 1;
                drawSpriteFrame(graphics, 112 + blink, x, 64, 36, 0);
	            drawSpriteFrame(graphics, 112 + (1 - blink), x + 64, 64, 40, 0);
                drawSpriteFrame(graphics, 111, x, 64, 20, 0);
	        }
	        x += 64;
	        bannerIndex++;
	    }
	    graphics.setColor(0xc5d2ef);
	    graphics.fillRect(0, 88, 128, 1);
	    graphics.fillRect(0, 91, 128, 1);
	    graphics.setColor(0xa5b6d7);
	    graphics.fillRect(0, 88, 128, 1);
	    graphics.fillRect(0, 91, 128, 1);
	    int firstMarker = (-roadOffset >> 8) / 81;
	    for(int i = firstMarker; i < 50; i++)
	    {
	        int signX = 32 + (roadOffset + i * 81 * 256 >> 8);
	        if(signX > 128)
	            break;
            drawSpriteFrame(graphics, 104 + markerSides[i], signX, 85, 33, 0);
	        graphics.setColor(0xa5b6d7);
	        graphics.drawLine(signX, 85, signX + (signX - 64 >> 2), 103);
	    }

	    int startPoleX = 32 + (roadOffset >> 8);
	    int finishPoleX = 4096 + (roadOffset >> 8);
	    if(startPoleX >= 0 && startPoleX < 128 || finishPoleX >= 0 && finishPoleX < 128)
	    {
	        hasFlag = true;
	        int finalX = startPoleX;
	        if(startPoleX >= 0 && startPoleX < 128)
	            finalX = startPoleX;
	        if(finishPoleX >= 0 && finishPoleX < 128)
	            finalX = finishPoleX;
	        poleX = finalX;
	        topY = 34;
	        midY = 46;
	        postTop = 25;
	        flagBottom = 49;
            graphics.setColor(0x454958);
	        graphics.fillRect(finalX, 34, 1, 44);
	    }
	    if(stopCount > 0 && stopCount <= 3)
	    {
	        int stopX = 64 + (roadOffset + stopCount * 1024 * 256 >> 8);
            drawSpriteFrame(graphics, 101, stopX, 64, 33, 0);
	    }
	    if(roundPhase >= 3 && roundPhase <= 5) //draw the shooting box
	    {
	        int slotX = 22;
	        int boxY = barOffset;
	        drawBorderedRect(graphics, 22, boxY - 11, 84, 22, 0xffffff, 0x848484, 1);
	        slotX += 6;
	        for(int i = 0; i < 5; i++)
	        {
                drawSpriteFrame(graphics, 91, slotX, boxY, 6, 0);
	            if(roundPhase == 4 && targetStates[i] == 0)
                    drawSpriteFrame(graphics, 73 + 8 + targetDigits[i], slotX + 6, boxY, 3, 0);
	            else
	            if(targetStates[i] == 2)
	            {
                    // sineTable is read as the sine of a degree index scaled by 16384, so >> 14
                    // gives pixels; adding 90 gives the cosine. A wrong shot's mark is drawn 8
                    // px from the slot at a random angle.
                    drawSpriteFrame(graphics, 90, slotX + 6 + (sineTable[(missAngles[i] + 90) % 360] * 8 >> 14), boxY + (sineTable[missAngles[i]] * 8 >> 14), 3, 0);
	            }
                int targetFrame = 93;
                int sinceShot = playTime - treeX[i];
	            if(targetStates[i] == 1)
	            {
	                if(sinceShot >= 1000)
	                {
	                    sinceShot = 1000;
                        targetFrame += 2;
	                } else
	                {
                        targetFrame = 93 + sinceShot * 3 / 1000;
	                }
                    drawSpriteFrame(graphics, 92, slotX + 6, boxY, 3, 0);
	            }
                drawSpriteFrame(graphics, targetFrame, slotX, boxY + 11, 36, 0);
	            if(targetStates[i] == 1 && sinceShot < 500)
	            {
	                slotX += 6;
	                int r1 = 6 + sinceShot * 18 / 500;
	                int r2 = 6 + sinceShot * 30 / 500;
	                for(int angle = 0; angle < 360; angle += 72)
	                {
	                    int sparkFrame;
	                    if(sinceShot > 166 && sinceShot < 333)
	                        sparkFrame = 99;
	                    else
	                        sparkFrame = 98;
                    drawSpriteFrame(graphics, sparkFrame, slotX + (sineTable[(angle + 90) % 360] * r1 >> 14), boxY + (sineTable[angle] * r1 >> 14), 3, 0);
                    drawSpriteFrame(graphics, 100, slotX + (sineTable[(angle + 90) % 360] * r2 >> 14), boxY + (sineTable[angle] * r2 >> 14), 3, 0);
	                }
	                slotX -= 6;
	            }
	            slotX += 15;
	        }

	    }
	    if(roundPhase != 3 && roundPhase != 4) //draw character on left
	    {
	        int frame = 0;
	        if(gameStage == STAGE_RACE_COUNTDOWN && playTime - phaseStartTime >= 2000)
	            frame = 1;
	        int dx = 0;
	        int sincePress = playTime - lastPressTime;
	        if(animState == 1)
	        {
	            if(sincePress >= 1000)
	            {
	                animState = 0;
	            } else
	            {
	                // sincePress is below 1000 here, so the index stays within the six entries. The sway
	                // peaks at 8 px at 500 ms.
	                frame = hitFrames[sincePress * 6 / 1000];
	                dx = 8;
	                dx = dx * sineTable[sincePress * 180 / 1000] >> 14;
	            }
	        } else
	        if(animState == 2)
	        {
	            if(sincePress >= 1000)
	            {
	                animState = 0;
	            } else
	            {
	                // sincePress is below 1000 here, so this index is always 0.
	                frame = missFrames[sincePress / 1000];
	            }
	        }
	        int vx = 8;
	        vx += dx;
            drawSpriteFrame(graphics, 79, vx + handOffsets[(frame << 1) + 1], 91 - 2, 40, 0);
            drawSpriteFrame(graphics, 79, vx + handOffsets[frame << 1], 91 + 1, 40, 0);
	        graphics.setColor(0);
	        graphics.drawLine(vx + armPoints[frame << 3], 91 - armPoints[(frame << 3) + 1], vx + armPoints[(frame << 3) + 2], 91 - armPoints[(frame << 3) + 3]);
            drawSpriteFrame(graphics, 73 + frame, vx + armOffsets[frame], 91, 36, 0);
	        graphics.drawLine(vx + armPoints[(frame << 3) + 4], 91 - armPoints[(frame << 3) + 5], vx + armPoints[(frame << 3) + 6], 91 - armPoints[(frame << 3) + 7]);
	    } else
	    {
            drawSpriteFrame(graphics, 79, 43, 89, 40, 0);
            drawSpriteFrame(graphics, 79, 42, 92, 40, 0);
            drawSpriteFrame(graphics, roundPhase == 3 ? 73 : 78, 8, 93, 36, 0);
	        // shotFlash is set by each picker key and cleared here, so sprite 80 shows for a single
	        // frame.
	        if(speed > 0 && shotFlash)
	        {
                drawSpriteFrame(graphics, 80, 27, 56, 20, 0);
	            shotFlash = false;
	        }
	    }
	    if(hasFlag)
	    {
	        graphics.setColor(0x454958);
	        graphics.fillRect(poleX + (poleX - 64 >> 2) - 1, postTop, 2, 103 - postTop);
	        graphics.setColor(0xcc0000);
	        DirectUtils.getDirectGraphics(graphics).fillTriangle(poleX, topY, poleX, midY, poleX + (poleX - 64 >> 2), postTop, graphics.getColor() & 0xffffff | 0xff000000);
	        DirectUtils.getDirectGraphics(graphics).fillTriangle(poleX, midY, poleX + (poleX - 64 >> 2), postTop, poleX + (poleX - 64 >> 2), flagBottom, graphics.getColor() & 0xffffff | 0xff000000);
	    }
	    for(int i = firstMarker; i < 50; i++)
	    {
	        int markX = 32 + (roadOffset + i * 81 * 256 >> 8);
	        if(markX > 128)
	            break;
	        int frame = 106;
	        if(saveState[i] == 0)
	        {
	            if(i == 0 && gameStage >= STAGE_RACE_COUNTDOWN && blinkPhase)
	                frame = 107 + markerSides[i];
	            else
	                frame = 102 + markerSides[i];
	        } else
	        if(saveState[i] == 1)
	            frame = 107 + markerSides[i];
	        int dx = markX - 64 >> 2;
            drawSpriteFrame(graphics, frame, markX + dx, 104, 33, 0);
	    }
	    drawStatusBar("00:00.00", -1);
	    if(roundPhase == 5 && missedShots > 0)
	    {
            // The dialog shows the time handleBiathlonKey added, in seconds: each wrong picker key
            // adds 5000 ms.
            int penalty = missedShots * 5000;
	        String penaltyText = textTable[MSG_PENALTY];
	        penaltyText = replacePlaceholder(penaltyText, "" + penalty / 1000, 1);
	        drawDialog(penaltyText, null, 0, 0xff0000, 0xff0000);
	    }
	}

	public static final void handleBiathlonKey(int key) {
	    boolean leftPress = matchesCode(key, KEY_LEFT);
	    boolean rightPress = matchesCode(key, KEY_RIGHT);
	    if(markerIndex >= 50)
	        return;
	    // Only one press counts per marker, and only while its saveState is still 0. The first
	    // press also sets countdownDone, which hides the countdown dialog.
	    if((roundPhase == 2 || roundPhase == 5) && (leftPress || rightPress) && saveState[markerIndex] == 0)
	    {
	        countdownDone = true;
	        boolean missed = false;
	        if(leftPress && markerSides[markerIndex] == 0 || rightPress && markerSides[markerIndex] == 1)
	        {
	            int handX = 46;
	            if(animState == 1)
	                handX += sineTable[(playTime - lastPressTime) * 180 / 1000] * 8 >> 14;
                int gap = (32 + (roadOffset + markerIndex * 81 * 256 >> 8)) - handX;
	            if(markerIndex != 0 && (gap < -19 || gap > 6))
	                missed = true;
	            else
	            {
	                playSound(11, 128, 1);
	                // A hit either starts skiSpeed at 1448 or raises it by 272, to at most 4163.
	                // For example, 1448 becomes 1720.
	                if(skiSpeed == 0)
	                    skiSpeed = 1448;
	                else
	                    skiSpeed += 272;
	                if(skiSpeed > 4163)
	                    skiSpeed = 4163;
	                saveState[markerIndex] = 1;
	            }
	        } else
	        {
	            missed = true;
	        }
	        if(missed)
	        {
	            skiSpeed -= 724;
	            if(skiSpeed < 1448)
	                skiSpeed = 1448;
	            vibrate(10);
                playSound(12, 128, 1);
	            saveState[markerIndex] = 2;
	            skiSpeed -= 724;
	            if(skiSpeed < 1448)
	                skiSpeed = 1448;
	            animState = 2;
	        } else
	        {
	            animState = 1;
	        }
	        lastPressTime = playTime;
	    }
	    if(roundPhase == 4)
	    {
	        int number = keyToDigit(key);
	        // A key that is not a digit counts as wrong. Slot i expects the digit
	        // targetDigits[i] + 1, and speed is the slot index, reset to 0 when the picker
	        // opens.
	        if(number == -1 || targetDigits[speed] != number - 1)
	        {
	            targetStates[speed] = 2;
	            missAngles[speed] = (short)(nextRandom() % 360);
                playSound(17, 128, 1);
	            missedShots++;
	        } else
	        {
                playSound(16, 128, 1);
	            vibrate(10);
	            targetStates[speed] = 1;
	        }
	        treeX[speed] = playTime;
	        shotFlash = true;
	        speed++;
	        // After five keys the box slides away and skiSpeed restarts at 1810. Alert is cleared
	        // so the next stop can trigger.
	        if(speed == 5)
	        {
	            if(missedShots == 0)
                    playSound(18, 128, 1);
	            runStartTime -= missedShots * 5000;
	            roundPhase = 5;
	            skiSpeed = 1810;
	            alert = false;
	            roundPhaseStart = playTime;
	            clearKeys();
	        }
	    }
	}
  public static int lastTime;
  public static boolean flying;
  public static byte[] trackBytes;
  public static int[] trackHeights;
  public static int raceTimer;
  public static int tilt;

  public static final void loadJump()
  {
    loadSpriteGroup(2);
    trackBytes = loadByteBlock(2, 0, 77, null);
    bumpOffsets = loadIntBlock(2, 77, 52, null);
    saveState = loadByteBlock(2, 129, 18, null);
    armPoints = loadByteBlock(2, 147, 18, null);

    armOffsets = new byte[5];

    // trackHeights[i] is the running sum of the slopes of all segments before i, so it is the track
    // height where segment i starts. Slopes 10 and 20 give trackHeights 0, 10, 30.
    trackHeights = new int[trackBytes.length];
    anchorX = 0;
    int off = 0;
    // anchorX ends up as the last index whose value is 6, or 0 if there is none. reset reads
    // trackHeights[anchorX + 1], so that index must exist.
    for (int i = 0; i < trackBytes.length; i++)
    {
      if (trackBytes[i] == 6)
      {
        anchorX = i;
      }

      trackHeights[i] = off;
      off += bumpOffsets[trackBytes[i]];
    }
  }

  public static final void unloadJump()
  {
    unloadSpriteGroup(2);
    trackBytes = null;
    bumpOffsets = null;
    trackHeights = null;
    saveState = null;
    armPoints = null;
    armOffsets = null;
  }

  public static final void resetJump(boolean clearRecord)
  {
    // The record is cleared only when it was not saved, or for the first racer with attempt -1.
    if ((clearRecord) && ((!resuming) || ((currentRacer == 0) && (attempt == -1))) )
    {
      attempt = 0;
      records[currentRacer].eventPoints = 0;
      animFrame = 0;
    }

    ascending = true;
    height = 0;
    carFrame = 16 * 49;
    tickAccumulator = 0;
    barOffset = 0;
    cursorY = 0;
    position = 8192;
    jumperY = trackHeights[1];
    phaseStart = 1;
    curvePos = 0;
    distance = 0;
    anchorY = trackHeights[anchorX + 1];

    roundPhase = 1;
    flying = false;
    alert = false;
    tilt = bumpOffsets[0] * 45;
    tiltSpeed = 0;
    tiltAccel = 0;
    timeText = "00.00m";
    roundPhase = 1;
    skiSpeed = 1448;
    runStartTime = playTime;
  }

  public static final void updateJump()
  {
    boolean canControl = false;
    if ((roundPhase == 6) && (playTime - phaseStartTime > 1500))
    {
      canControl = true;
    }

    if (gameStage == STAGE_RACE_COUNTDOWN)
    {
      gameStage = STAGE_RACE;
      countdownDone = true;

      phaseStartTime = playTime;
      roundPhase = 2;
      playSound(19, 128, 1);
    }

    if (gameStage != STAGE_RACE)
    {
      return;
    }

    int heightStep = 0;
    int speedStep = 0;
    int tiltPush = 0;

    if (roundPhase == 4)
    {
      heightStep = ascending ? 3 * 16 : -6 * 16;
    }

    if (roundPhase == 5)
    {
      heightStep = -16;
    }

    if ((roundPhase >= 3) && (roundPhase < 6))
    {
      speedStep = 384;
    }

    if (roundPhase == 2)
    {
      int t = playTime - phaseStartTime;

      if (t >= 1000)
      {
        t = 1000;
        roundPhase = 3;
      }

      barOffset = (t * 16384) / 1000;
    }

    if (roundPhase == 9)
    {
      barOffset = skiSpeed - ((playTime - phaseStartTime) * skiSpeed) / 3000;
      if (barOffset <= 0)
      {
        barOffset = 0;
        roundPhase = 10;
        phaseStartTime = playTime;
      }
    }

    if ((roundPhase == 6) && (canControl))
    {
      // Pressing against the current direction first zeroes tiltAccel, so the change takes
      // effect at once. With no key held, the push follows the current sign, so the drift keeps
      // building.
      if (isKeyDown(262176))
      {
        tiltPush = -32;
        if (tiltAccel > 0)
        {
          tiltAccel = 0;
        }
      }
      else if (isKeyDown(262180))
      {
        tiltPush = 32;
        if (tiltAccel < 0)
        {
          tiltAccel = 0;
        }
      }
      else
      {
        tiltPush = tiltAccel < 0 ? -32 : 32;
      }

      if (flying)
      {
        heightStep = -160;
        tiltSpeed = 8192;
        tiltPush = 128;
      }
      else
      {
        heightStep = -13;
      }
    }

    // fixed simulation steps of 20 ms each
    for (tickAccumulator += deltaTime; tickAccumulator > 0; tickAccumulator -= 20)
    {
      int step = barOffset >> 8;
      position += step;

      phaseStart = (position >> 13);
      if (phaseStart >= trackBytes.length)
      {
        phaseStart = trackBytes.length - 1;
      }

      int slope = bumpOffsets[trackBytes[phaseStart]];

      // Passing the segment after anchorX starts phase 6 in any other phase. If the jump key was
      // not pressed (phase below 5), height is forced to 784.
      if ((phaseStart == anchorX + 1) && (roundPhase != 6))
      {
        if (roundPhase < 5)
        {
          height = 49 * 16;
        }

        enterFlight();
        heightStep = -13;
      }

      int drop = (step * slope) >> 13;
      cursorY -= drop;
      anchorY -= drop;

      barOffset += speedStep;
      if (barOffset > 180000)
      {
        barOffset = 180000;
      }

      height += heightStep;

      // Before phase 6 height never drops below 784, the value handleJumpKey starts it from.
      if ((roundPhase < 6) && (height < 784))
      {
        height = 784;
      }

      if (roundPhase == 4)
      {
        if (height > 235 * 16)
        {
          height = 235 * 16;
          ascending = false;
        }
        else if (height <= 784)
        {
          height = 784;
          ascending = true;
        }
      }

      if (roundPhase == 6)
      {
        if (canControl)
        {
          tilt += tiltSpeed;
          tiltSpeed += tiltAccel;
          tiltAccel += tiltPush;

          // Damps tiltAccel by 980/1024 (about 4%) on every step, so the wobble settles unless a
          // key keeps pushing it.
          tiltAccel = (tiltAccel * 980) >> 10;
          if (tilt > 3194880)
          {
            tilt = 3194880;
          }
          else if (tilt < 2457600)
          {
            tilt = 2457600;
          }

          if (tiltSpeed > 8192)
          {
            tiltSpeed = 8192;
          }
          else if (tiltSpeed < -8192)
          {
            tiltSpeed = -8192;
          }

          if (tiltAccel > 4096)
          {
            tiltAccel = 4096;
          }
          else if (tiltAccel < -4096)
          {
            tiltAccel = -4096;
          }

          if (!flying)
          {
            if ((tilt < 2588672) || (tilt > 2867200))
            {
              curvePos += 64;
              height -= 13;
            }

            height -= (abs(tilt - 2727936) >> 14);
          } else
          {
            height -= 160;
            curvePos += 64;
          }
        }

        jumperY -= height;

        if ( (phaseStart >= anchorX) && (jumperY >= trackHeights[phaseStart] + (( (position % 8192) * bumpOffsets[trackBytes[phaseStart]]) >> 13))  )
        {
          if (flying)
          {
            playSound(19, 128, 1);
            roundPhase = 8;
            vibrate(10);
          }
          else
          {
            playSound(14, 128, 1);
            flying = false;
            roundPhase = 7;
            vibrate(800);
          }

          phaseStartTime = playTime;
          clearKeys();
        }
      }
    }

    if ((phaseStart == trackBytes.length - 1) && (roundPhase > 6) && (!alert))
    {
      roundPhase = 9;
      alert = true;
      skiSpeed = barOffset;
      phaseStartTime = playTime;
    }

    if (roundPhase == 6)
    {
      if (!canControl)
      {
        tilt = 2727936;
      }

      distance = (position - (anchorX << 13)) * 256 >> 13;
      timeText = formatDistance(distance);
    }
    else
    {
      if (roundPhase < 6)
      {
        carFrame = height;
      }

      int targetTilt = 0;
      if (phaseStart != anchorX)
      {
        targetTilt = 45 * bumpOffsets[trackBytes[phaseStart]];
      }

      tilt = targetTilt;
      if ((phaseStart < anchorX) || (roundPhase > 6))
      {
        int nextPh = phaseStart + 1;
        if (nextPh >= trackBytes.length)
        {
          nextPh = trackBytes.length - 1;
        }

        tilt += ( (45 * (position & 8191) * (bumpOffsets[trackBytes[nextPh]] - bumpOffsets[trackBytes[phaseStart]])) >> 13);
      }

      jumperY = trackHeights[phaseStart] + (((position % 8192) * bumpOffsets[trackBytes[phaseStart]]) >> 13);
    }

    if (roundPhase == 9)
    {
      barOffset = skiSpeed - ((playTime - phaseStartTime) * skiSpeed) / 3000;
      if (barOffset <= 0)
      {
        barOffset = 0;
        roundPhase = 10;
        phaseStartTime = playTime - 3000;
      }
    }

    if ((roundPhase == 10) && (playTime - phaseStartTime >= 1000))
    {
      // Worked case: distance 12000 and curvePos 0 give points 150 and lastCheckpoint 20. The halving
      // below then gives (150 + 100) >> 1 = 125.
      int points = distance * 320 / 25600;

      lastCheckpoint = 20 - curvePos / 3000 - (12000 - distance) / 1000;
      if (lastCheckpoint > 20)
      {
        lastCheckpoint = 20;
      }
      if (!flying)
      {
        lastCheckpoint -= 8 + nextRandom() % 6;
      }
      if (lastCheckpoint < 0)
      {
        lastCheckpoint = 0;
      }

      points = points + 5 * lastCheckpoint >> 1;

      boolean sameMarks = (lastCheckpoint == 20) || ( (nextRandom() % 1000) <= 100 );
      int spread = sameMarks ? 0 : 1;

      armOffsets[0] = (byte)(lastCheckpoint + spread);
      armOffsets[1] = (byte)(lastCheckpoint - spread);
      armOffsets[2] = (byte)lastCheckpoint;
      armOffsets[3] = (byte)(lastCheckpoint + spread);
      armOffsets[4] = (byte)(lastCheckpoint - spread);

      for (int i = 0; i < 5; i++)
      {
        int j = nextRandom() % 5;
        byte tmp = armOffsets[i];
        armOffsets[i] = armOffsets[j];
        armOffsets[j] = tmp;
      }

      if (distance > animFrame)
      {
        animFrame = distance;
      }

      records[currentRacer].eventPoints += points;

      String[] args = {
        new StringBuffer().append(records[currentRacer].eventPoints).toString(), formatDistance(animFrame)
      };

      resultText = replacePlaceholders(textTable[71], args);

      if (attempt == 1)
      {
        setResult(records[currentRacer].eventPoints, records[currentRacer].eventPoints, animFrame, resultText);
      }

      phaseStartTime = playTime;
      roundPhase = 11;
    }
  }

  public static final void enterFlight()
  {
    jumperY = trackHeights[phaseStart] + (((position % 8192) * bumpOffsets[trackBytes[phaseStart]]) >> 13);
    carFrame = height;
    roundPhase = 6;
    phaseStartTime = playTime;
    tilt = 2727936;
    tiltSpeed = 0;
    tiltAccel = (nextRandom() % 1000 > 500) ? 32 : -32;
    playSound(20, 128, 1);
    vibrate(10);
  }

  public static final void drawJump()
  {
    int timeInRound = playTime - phaseStartTime;

    int[] layerStartY = {76, 84, 92, 107};
    int[] layerEndY = {32, 32, 32, 32};

    // player sprite frame offset for each track segment type
    int[] poseOffsets = new int[13];
    poseOffsets[3] = 1;
    poseOffsets[4] = 1;
    poseOffsets[5] = 1;
    poseOffsets[6] = 1;
    poseOffsets[10] = 1;
    poseOffsets[11] = 1;
    poseOffsets[12] = 1;

    int curPhase = roundPhase;

    int runOutY = (curPhase == 9) ? (playTime - phaseStartTime) * 32 / 3000 : 0;
    if (curPhase >= 10)
    {
      runOutY = 32;
    }

    int h = trackHeights[trackHeights.length - 1];
    // Horizon moves from y = 76 at jumperY 0 to y = 32 at the last curvature. During phase 9
    // runOutY adds up to 32 pixels over 3000 ms.
    int y = runOutY + layerStartY[0] + ( ((layerEndY[0] - layerStartY[0]) * jumperY) / h);

    graphics.setColor(3118564);
    graphics.fillRect(0, 0, 128, y);
    graphics.setColor(16777215);
    graphics.fillRect(0, y, 128, 128 - y);

    int farX = -position * 4 >> 13;
    drawSpriteFrame(graphics, 141, farX + 128 + 128, (y >> 1) - 48, 3, 0);

    for (int j = farX % 66 - 66; j < 128; j += 66)
    {
      drawSpriteFrame(graphics, 109, j, y, 36, 0);
    }

    for (int s = 0; s < 3; s++)
    {
      int w = 2 * getSpriteWidth(145 + s);
      // The three layers scroll at 8, 12 and 16 pixels per segment. Starting one tile width left
      // of layerX % w keeps the left edge covered.
      int layerX = (-position * (8 + s * 4)) >> 13;
      for (int p = layerX % w - w; p < 128 + (w >> 1); p += w)
      {
        drawSpriteFrame(graphics, 145 + s, p, runOutY + layerStartY[(s + 1)] + ((layerEndY[(s + 1)] - layerStartY[(s + 1)]) * jumperY) / h, 17, 0);
      }

    }

    int stripX = (-(position - 8192) * 24) >> 13;
    int i = stripX / -24;
    int j = stripX % 24;

    if (i >= trackBytes.length)
    {
      i = trackBytes.length - 1;
    }

    int nextIdx = i + 1;
    if (nextIdx >= trackBytes.length)
    {
      nextIdx = trackBytes.length - 1;
    }

    int by = 64 + runOutY - ((bumpOffsets[trackBytes[i]] * 24) >> 13) + ((bumpOffsets[trackBytes[nextIdx]] * j) >> 13);
    int v1 = 0;
    if (roundPhase == 6)
    {
      v1 = ((trackHeights[phaseStart] + (((position % 8192) * bumpOffsets[trackBytes[phaseStart]]) >> 13)) - jumperY) >> 16;
      by += v1;
    }

    int bannerX = ((trackBytes.length << 13) - position) * 24 >> 13;

    if (bannerX < 0)
    {
      bannerX = bannerX % 64;
    }

    boolean bannerDrawn = false;

    int groundY = (anchorY + 16384 + 4096) * 24 >> 13;
    if (groundY > 128)
    {
      groundY = 128;
    }

    while ((j < 128) && (by < 128))
    {
      byte segType = trackBytes[i];

      int segDrop = (bumpOffsets[segType] * 24 >> 13);
      if ((i > anchorX) && (i < trackBytes.length - 1) && ((i & 1) == 0))
      {
        drawSpriteFrame(graphics, 147, j + 12 + 1, by + getSpriteHeight(segType + 31), 33, 0);
      }

      int offset;

      if (i < anchorX)
      {
        offset = by + segDrop;
        if ((i & 1) == 0)
        {
          graphics.setColor(4674147);
          graphics.fillRect(j, offset, 24, groundY - offset);
        }
        if (groundY < 128)
        {
          graphics.setColor(16777215);
          graphics.fillRect(j, groundY, 24, 128 - groundY);
        }
      }
      else if ((i >= anchorX) && (i < trackBytes.length))
      {
        graphics.setColor(16777215);

        offset = by + getSpriteHeight(31 + segType);
        graphics.fillRect(j, offset, 24, 128 - offset);
      }

      drawSpriteFrame(graphics, 31 + segType, j, by, 20, 0);
      if (i == 0)
      {
        drawSpriteFrame(graphics, 60, j, by, 20, 0);
      }

      if ((i > anchorX + 10) && (segType >= 9) && (segType <= 11))
      {
        drawSpriteFrame(graphics, 54 + (segType - 9) * 2, j, by, 33, 0);
        drawSpriteFrame(graphics, 53 + (segType - 9) * 2, j - 24, by + 24 + 12, 33, 0);
      }

      if ((i >= trackBytes.length - 1) && (!bannerDrawn))
      {
        for (; bannerX < 128; bannerX += 64)
        {
          drawSpriteFrame(graphics, 111, bannerX, by, 36, 0);
          offset = 112;
          if ((roundPhase > 6) && (flying) && (distance > 10000 * 8))
          {
            offset = 113;
          }

          drawSpriteFrame(graphics, offset, bannerX, by - 12, 36, 0);
          drawSpriteFrame(graphics, offset, bannerX + 64, by - 12, 40, 0);
        }

        bannerDrawn = true;
      }

      j += 24;
      by += segDrop;
      i++;

      if (i == trackBytes.length)
      {
        i = trackBytes.length - 1;
      }
    }

    int sk = 44;
    int transform = 0;
    if ((roundPhase < 5) || (roundPhase > 6))
    {
      sk = 44 + poseOffsets[trackBytes[phaseStart]];
    }

    if (roundPhase == 5)
    {
      sk = 47;
    }

    if (roundPhase == 6)
    {
      if (flying)
      {
        sk = 52;
      }
      else if (tilt > 2867200)
      {
        sk = 48;
      }
      else if (tilt < 2588672)
      {
        sk = 46;
      }
      else
      {
        sk = 47;
      }

    }

    if (roundPhase == 7)
    {
      sk = 50;

      // Bits 2-3 of smoothTime pick a mirror/rotation mode 0..3 for the crash frame.
      transform = (smoothTime >> 2) & 0x3;
      transform = (transform == 1) ? 1 : transform;
      transform = (transform == 2) ? 2 : transform;
      transform = (transform == 3) ? 3 : transform;
    }

    if (roundPhase == 8)
    {
      sk = trackBytes[phaseStart] >= 10 ? 49 : 51;
    }

    if (roundPhase >= 9)
    {
      sk = flying ? 49 : 50;
    }

    int x;
    if (roundPhase == 1)
    {
      x = 0;
      by = 40;
    }
    else if (roundPhase == 2)
    {
      x = (playTime - phaseStartTime) * 24 / 1000;
      by = 40 + ((x * bumpOffsets[0]) >> 13);
    }
    else
    {
      x = 24 + (v1 << 1);
      by = 64 + runOutY - v1;
    }

    if (roundPhase != 6)
    {
      by += ((phaseStart <= anchorX) ? 8 : 16);
    }

    int poseDx = 0; int poseDy = 0;
    int poseIdx = (sk - 44) << 1;
    poseDx = saveState[poseIdx];
    poseDy = saveState[(poseIdx + 1)];

    if ((phaseStart <= anchorX + 1) || (roundPhase < 6))
    {
    }
    else
    {
      drawSpriteFrame(graphics, 59, x - (v1 << 1), runOutY + 64 + (v1 << 1) + 16, 40, 0);
    }

    v1 = tilt >> 13;
    int skiSpread = 0;

    if ((roundPhase == 6) && (!flying))
    {
      skiSpread = abs(tilt - 2727936 >> 14);
    }
    int skiAngle = v1 - skiSpread;

    int skiX1 = x + armPoints[poseIdx] + ((17 * sineTable[((skiAngle + 180 + 90) % 360)]) >> 14);
    int skiY1 = by + armPoints[(poseIdx + 1)] + ((17 * sineTable[((skiAngle + 180) % 360)]) >> 14);
    int skiX2 = x + armPoints[poseIdx] + ((24 * sineTable[((skiAngle + 90) % 360)]) >> 14);
    int skiY2 = by + armPoints[(poseIdx + 1)] + ((24 * sineTable[(skiAngle % 360)]) >> 14);

    graphics.setColor(0);
    if (sk != 50)
    {
      graphics.drawLine(skiX1, skiY1, skiX2, skiY2);
      graphics.drawLine(skiX1, skiY1 + 1, skiX2, skiY2 + 1);
    }

    drawSpriteFrame(graphics, sk, x + poseDx, by + poseDy, 36, transform);
    skiAngle += skiSpread;

    if (sk != 50)
    {
      skiX1 = x + ((17 * sineTable[(((skiAngle + 180 + 90) % 360))]) >> 14);
      skiY1 = by + ((17 * sineTable[(((skiAngle + 180) % 360))]) >> 14);
      skiX2 = x + ((24 * sineTable[(((skiAngle + 90) % 360))]) >> 14);
      skiY2 = by + ((24 * sineTable[((skiAngle % 360))]) >> 14);

      graphics.drawLine(skiX1, skiY1, skiX2, skiY2);
      graphics.drawLine(skiX1, skiY1 + 1, skiX2, skiY2 + 1);
    }

    if (roundPhase == 7)
    {
      spawnEffects(2, x, by, -(nextRandom() % 40000), -(nextRandom() % 40000));
      updateEffects();
    }

    drawLensFlare(graphics, farX + 128 + 128, (y >> 1) - 48);

    if ((roundPhase == 6) && (timeInRound > 1500) && (timeInRound < 3000))
    {
      drawSpriteFrame(graphics, 69, x + poseDx - 6, by + poseDy, 40, 0);
      drawSpriteFrame(graphics, 70, x + poseDx + 25 + 6, by + poseDy, 36, 0);
    }

    if (((roundPhase >= 3) && (roundPhase < 6) && (trackBytes[phaseStart] >= 3)) || (roundPhase == 6 && timeInRound < 1500))
    {
      if (roundPhase != 6)
      {
        drawSpriteFrame(graphics, 68, roundPhase == 3 ? 36 : 96, 42, 36, 0);
      }
      drawSpriteFrame(graphics, 66, 48, 42, 36, 0);
      // Maps carFrame 784..3760 onto a gauge width of 0..46 pixels.
      sk = (carFrame - 16 * 49) * 46 / (16 * 186);
      drawSprite(graphics, 67, 48, 42, 36, sk, 14, 0, 0);
    }

    // red screen border while the tilt is outside the safe range
    if ((roundPhase == 6) && (!flying) && ((tilt <= 2588672) || (tilt >= 2867200)))
    {
      graphics.setColor(13369344);
      graphics.fillRect(0, 0, 128, 4);

      graphics.fillRect(0, 128 - 4, 128, 4);
      graphics.fillRect(0, 4, 4, 128 - 8);
      graphics.fillRect(128 - 4, 4, 4, 128 - 8);
    }

    if (roundPhase >= 6)
    {
      drawStatusBar("000.00m", -1);
      if ((roundPhase == 6) && (!flying) && (height < 0) && (trackHeights[phaseStart] + ((position % 8192) * bumpOffsets[trackBytes[phaseStart]] >> 13) - jumperY < 359939) && (tilt > 2588672) && (tilt < 2867200))
      {
        drawSpriteFrame(graphics, 68, x, by + 5, 20, 0);
      }
    }

    if (roundPhase == 11)
    {
      i = (playTime - phaseStartTime) / 500;
      if ((i > 5) || (gameStage == 10) || (gameStage == STAGE_RESULT))
      {
        i = 5;
        if ((gameStage != STAGE_RESULT) && (gameStage != 10))
        {
          playSound(7, 128, 1);

          showResultMessage();
        }
      }

      int boxW = 20 + measureText("00.0");
      x = 126 - boxW;
      by = 16;

      for (j = 0; j < i; j++)
      {
        String s = "";
        if (armOffsets[j] < 10)
        {
          s = new StringBuffer().append(s).append('*').toString();
        }
        s = new StringBuffer().append(s).append(armOffsets[j]).toString();
        s = new StringBuffer().append(s).append(".0").toString();

        graphics.setColor(0);
        graphics.fillRect(x, by, boxW, 11);

        drawSpriteFrame(graphics, 61 + j, x + 1, by + 1, 20, 0);
        drawDigitText(s, x + 14 + 3, by + 1 + 4, 6);

        by += 13;
      }
    }
  }

  public static final void handleJumpKey(int key)
  {
    boolean fivePressed = matchesCode(key, 73);
    // Crouching only starts on segments whose type is 3 or more. The gauge and height restart at
    // 784.
    if ((roundPhase == 3) && (trackBytes[phaseStart] >= 3) && fivePressed)
    {
      roundPhase = 4;
      carFrame = 16 * 49;
      height = 16 * 49;
      return;
    }

    if ((roundPhase == 4) && fivePressed)
    {
      roundPhase = 5;
      phaseStartTime = playTime;
      return;
    }

    if ((roundPhase == 6) && (playTime - phaseStartTime > 1500) && (matchesCode(key, 73)))
    {
      // Preparing the landing only takes effect when tilt is inside the 316-350 degree range;
      // otherwise it just plays a sound.
      if ((tilt >= 2588672) && (tilt <= 2867200))
      {
        flying = true;
        tiltSpeed = 256 * 64;
      }
      else
      {
        playSound(12, 128, 1);
      }
      return;
    }

    if ((roundPhase > 6) && (playTime - phaseStartTime > 500) && (roundPhase <= 10))
    {
      position = trackBytes.length + 5 << 13;
      jumperY = trackHeights[trackBytes.length - 1];
      barOffset = 0;
      roundPhase = 10;
      phaseStartTime = playTime;
      return;
    }

    if (roundPhase == 11)
    {
      showResultMessage();
    }
  }

  public static final String formatDistance(int dist)
  {
    if (dist <= 0)
    {
      return "00.00m";
    }

    StringBuffer sb = new StringBuffer();
    sb.append(dist / 100);
    sb.append(".");
    dist %= 100;

    if (dist < 10)
    {
      sb.append("0");
    }
    sb.append(dist);
    sb.append(textTable[69]);

    return sb.toString();
  }

    public static int warningTime;

    public static int curveSteps[];

    public static int bobsleighPoints;

    /**
     * Builds three 256-entry tables from 128 seed bytes, two per group of four entries.
     * curveSteps holds each step; bumpOffsets is the halved running sum of it, and trackHeights
     * the quartered running sum of the second bytes.
     */
    public static final void loadBobsleigh() {
        trackBytes = loadByteBlock(0, 0, 128, null);
        bumpOffsets = new int[256];
        trackHeights = new int[256];
        curveSteps = new int[256];
        if (settings[8] == 0) {
            settings[8] = 20;
            settings[9] = 60;
            settings[10] = 35;
            settings[11] = 55;
        }
        int prevCurveStep = 0;
        int curveStep = 0;
        int accX = 0;
        byte prevHeightStep = 0;
        byte heightStep = 0;
        int accY = 0;
        int sign = 1;
        int prevSign = 1;
        for(int index = 0; index < 256; index++) {
            int group = index / 4;
            int phase = index % 4;
            int inversePhase = 4 - phase;
            if(index % 32 == 0)
                sign = nextRandom() % 2 * 2 - 1;
            if(phase == 0) {
                int prevGroup;
                if((prevGroup = group - 1) < 0)
                    prevGroup = 0;
                prevCurveStep = trackBytes[prevGroup * 2] * prevSign;
                curveStep = trackBytes[group * 2] * sign;
                prevHeightStep = trackBytes[prevGroup * 2 + 1];
                heightStep = trackBytes[group * 2 + 1];
            }
            int dx = prevCurveStep * inversePhase + curveStep * phase;
            accX += dx;
            accY += prevHeightStep * inversePhase + heightStep * phase;
            bumpOffsets[index] = accX >> 1;
            trackHeights[index] = accY >> 2;
            curveSteps[index] = dx;
            prevSign = sign;
        }

        trackBytes = null;
        loadSpriteGroup(0);
        loadSpriteGroup(3);
        runStartTime = playTime;
    }

    public static final void unloadBobsleigh() {
        unloadSpriteGroup(0);
        unloadSpriteGroup(3);
        trackBytes = null;
    }

    public static final void resetBobsleigh() {
        timeText = "00:00.00";
        barOffset = 0;
        cursorY = 0;
        anchorX = 0;
        phaseStart = 0;
        anchorY = 0;
        height = 0;
        trackShiftX = 0;
        trackShiftY = 0;
        lastCheckpoint = 30;
        cameraHeight = 2000;
        cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
        messageState = -lastCheckpoint * 128 >> 8;
        pitchOffset = -cameraHeight * 128 * 3 >> 9;
        curvePos = 0;
        distance = 0;
        carFrame = 0;
        animFrame = 0;
        message = null;
        subMessage = null;
        overlayState = 0;
        warningTime = 0;
    }

    public static final void updateBobsleigh() {
        if(gameStage == STAGE_RACE_COUNTDOWN)
            if(playTime - phaseStartTime > 2000) {
                gameStage = STAGE_RACE;
                runStartTime = playTime;
            } else {
                // Runs from -2000 up to 0 during the intro; squared and shifted by 17 it eases
                // from 30 to 0, while cameraHeight eases from 93 to 32.
                lastCheckpoint = playTime - phaseStartTime - 2000;
                lastCheckpoint = lastCheckpoint * lastCheckpoint >> 17;
                cameraHeight = 2000 - (playTime - phaseStartTime);
                cameraHeight = 32 + (cameraHeight * cameraHeight >> 16);
                messageState = -lastCheckpoint * 128 >> 8;
                pitchOffset = -cameraHeight * 128 * 3 >> 9;
            }
        if(gameStage != STAGE_RACE)
            return;
        updateTimeText();
        if(elapsed >= 1000)
            countdownDone = true;
        advancePhysics();
        int trackPos;
        int segIndex;
        int prevSeg = (segIndex = (trackPos = barOffset - 7168 - 512) / 1024) - 1;
        if(segIndex < 0)
            segIndex = 0;
        if(prevSeg < 0)
            prevSeg = 0;
        if(segIndex >= 256)
            segIndex = 255;
        if(prevSeg >= 256)
            prevSeg = 255;
        int frac = trackPos % 1024;
        int invFrac = 1024 - frac;
        trackShiftX = (bumpOffsets[prevSeg] * invFrac + bumpOffsets[segIndex] * frac) >> 10;
        trackShiftY = (trackHeights[prevSeg] * invFrac + trackHeights[segIndex] * frac) >> 10;
        segIndex += 5;
        prevSeg += 5;
        if(segIndex >= 256)
            segIndex = 255;
        if(prevSeg >= 256)
            prevSeg = 255;

        int slope;
        anchorY = -((slope = curveSteps[prevSeg] * invFrac + curveSteps[segIndex] * frac) * (cursorY >> 7) >> 18);
        // ±900 is the lateral limit; at or beyond it the car counts as flying and phaseStart is
        // pinned at the limit, so frames without a physics step keep it flying.
        if(phaseStart < 900 && phaseStart > -900) {
            flying = false;
            int lateralError;
            // warningTime limits the warning sound to once per 1000 of smoothTime. Leaving the range
            // sets it 1000 ahead, which mutes the warning for 2000.
            if(abs(lateralError = anchorY - phaseStart) > 256 && smoothTime - warningTime > 1000) {
                warningTime = smoothTime;
                playSound(15, 128, 1);
            }
            int effectDx = -lateralError * (nextRandom() % 400);
            int effectDy = cursorY * (nextRandom() % 400) >> 9;
            spawnEffects((deltaTime * abs(lateralError)) >> 13, sledScreenX + (effectDx >> 11), sledScreenY + (effectDy >> 11), effectDx, effectDy);
        } else {
            if(!flying) {
                vibrate(800);
                playSound(14, 128, 1);
                warningTime = smoothTime + 1000;
            }
            flying = true;
            if(phaseStart < 0)
                phaseStart = -900;
            else
                phaseStart = 900;
            int lateralKick = phaseStart * (nextRandom() % 4000);
            int kickY = nextRandom() % 40000 - 30000;
            spawnEffects(10, sledScreenX, sledScreenY, lateralKick, kickY);
        }
        int sign = 1;
        if(phaseStart < 0)
            sign = -1;
        curvePos = 1024 - abs(phaseStart);
        if(curvePos < 0)
            curvePos = 0;
        curvePos = (1048576 - curvePos * curvePos) >> 14;
        curvePos *= sign;
        distance = phaseStart >> 4;
        distance = distance * distance * 3 >> 6;
        int markSign = 1;
        if(anchorY < 0)
            markSign = -1;
        carFrame = 1024 - abs(anchorY);
        if(carFrame < 0)
            carFrame = 0;
        carFrame = (1048576 - carFrame * carFrame) >> 14;
        carFrame *= markSign;
        animFrame = anchorY >> 4;
        animFrame = animFrame * animFrame * 3 >> 6;
        int bias;
        if((bias = 32 - (cursorY >> 10)) < 0)
            bias = 0;
        // The shift binds looser than the subtraction, so this is (old - target) >> 1 and settles
        // at the negated target; cameraHeight below instead halves toward its target.
        lastCheckpoint = lastCheckpoint - ((curvePos >> 1) - (slope >> 12)) >> 1;
        cameraHeight = cameraHeight + ((distance >> 1) + bias) >> 1;
        // Moves an eighth of the way each frame, so messageState settles at -(lastCheckpoint / 2).
        // This is the same relation resetBobsleigh uses (30 gives -15).
        messageState = messageState * 7 - (lastCheckpoint * 128 >> 8) >> 3;
        pitchOffset = pitchOffset * 7 - (cameraHeight * 128 >> 8) >> 3;
        if(trackPos > 198656) {
            int remaining;
            if((remaining = 65000 - elapsed) <= 0)
                bobsleighPoints = 0;
            else
                bobsleighPoints = remaining / 50;
            resultText = timeText;
            setResult(-elapsed, bobsleighPoints, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);
            playSound(7, 128, 1);

            showResultMessage();

            return;
        }
        // Split time at the first two checkpoints, compared with the stored best
        if(segIndex % 64 >= 7 && segIndex % 64 <= 12 && message == null) {
            int section;
            if((section = segIndex >> 6) > 0 && section < 3) {
                playSound(13, 128, 1);
                overlayState = 1;
                message = replacePlaceholder(textTable[MSG_SPLIT], (new StringBuffer()).append(section).toString(), 1);
                subMessage = (new StringBuffer()).append(timeText).toString();
                int elapsedNow = elapsed;
                int diff;
                if((diff = settings[8 + (section - 1 << 1)] * 1000 + settings[8 + ((section - 1 << 1) + 1)] * 10 - elapsedNow) > 0) {
                    byte seconds = (byte)(elapsedNow / 1000);
                    byte hundredths = (byte)((elapsedNow / 10) % 100);
                    settings[8 + (section - 1) * 2] = seconds;
                    settings[8 + ((section - 1) * 2 + 1)] = hundredths;
                    deltaText = "- ";
                } else {
                    diff = -diff;
                    deltaText = "+ ";
                }
                byte seconds = (byte)(diff / 1000);
                byte hundredths = (byte)((diff / 10) % 100);
                if(seconds < 10)
                    deltaText = (new StringBuffer()).append(deltaText).append('0').toString();
                deltaText = (new StringBuffer()).append(deltaText).append(seconds).append(':').toString();
                if(hundredths < 10)
                    deltaText = (new StringBuffer()).append(deltaText).append('0').toString();
                deltaText = (new StringBuffer()).append(deltaText).append(hundredths).toString();
                playSound(13, 128, 1);
            }
            return;
        }
        if(overlayState == 1 && segIndex % 64 > 12 && segIndex % 64 <= 17) {
            if(gameMode == 1 && racerCount > 1) {
                overlayState = 3;
                message = null;
                subMessage = null;
            } else {
                message = deltaText;
                subMessage = null;
                overlayState = 2;
            }
            return;
        }
        if(overlayState == 2 && segIndex % 64 > 15) {
            overlayState = 3;
            message = null;
            subMessage = null;
        }
    }

    public static final void advancePhysics() {
        height += deltaTime;
        int steer = 0;
        if(isKeyDown(KEY_LEFT))
            steer -= 20;
        if(isKeyDown(KEY_RIGHT))
            steer += 20;
        for(; height > 0; height -= 20) {
            int pull = (anchorY * 12 >> 3) - phaseStart;
            anchorX += steer + (pull >> 4);
            anchorX = anchorX * 990 >> 10;
            phaseStart += anchorX >> 4;
            int error;
            int errorSq;
            int damping;
            damping = 4080 - ((errorSq = (error = anchorY - phaseStart) * error >> 12) + (errorSq * errorSq >> 12));
            if(flying)
                damping = damping * 7 >> 3;
            if(damping < 128)
                damping = 128;
            cursorY += 400;
            cursorY = cursorY * damping >> 12;
            barOffset += cursorY >> 10;
        }

    }

    public static final void drawBobsleigh() {
        int sprites[] = {
            145, 71, 146, 72, 147
        };
        int depth = 10000 + -(barOffset % 1024) + 1024;
        int segment = barOffset / 1024;
        int row = 0;
        int prevLeftY = 64 + pitchOffset;
        int prevRightY = 64 + pitchOffset;
        int prevCenterY = 64 + pitchOffset;
        int prevLeftX = 64 + messageState;
        int prevRightX = 64 + messageState;
        int prevCenterX = 0;
        int prevScale = 0;
        int palette[] = {
            0xedf3f6, 0xd7e7ee, 0xbcd8e4, 0xa5ced3, 0xf4f9f9, 0xf0f8f8, 0xe4f6f6, 0xd7f5f5,
            0xd5dbde, 0x9babb2, 0x809ca8, 0x6992a2, 0xd8dbdb, 0xb4bcbc, 0xafb9b9, 0x9bb9b9
        };
        int horizonY = 40 + (((cameraHeight * 128) >> 12) + pitchOffset);
        int scroll;
        segment -= 2;
        depth -= 2048;

        scroll = ((-lastCheckpoint * 128) >> 9) + ((trackShiftX * 128) >> 9) - (messageState << 2);
        do {

            depth -= 1024;
            int screenYL, screenYR, screenYC;
            int screenXL, screenXR, screenXC;

            int scale = 0;
            int segParity = (segment + 100) % 2;
            int segClamped = segment;

            if(segment < 0)
                segClamped = 0;
            if(segClamped >= 256)
                segClamped = 255;
            int dxCenter = bumpOffsets[segClamped] - trackShiftX;
            int dyCenter = trackHeights[segClamped] - trackShiftY;
            int zNear;
            int tier;
            if((tier = (zNear = (10000 - depth + 256) >> 4) * 24 >> 12) < 0)
                tier = 0;
            if(tier >= 4)
                tier = 3;
            int leftSlope = curveSteps[segClamped] * 128 >> 10;
            int rightSlope = -(curveSteps[segClamped] * 128 >> 10);
            if(leftSlope < 0)
                leftSlope = 0;
            if(rightSlope < 0)
                rightSlope = 0;
            if(depth > 100) {
                scale = 0x1e07fb6 / depth * 69 >> 3;
                screenYL = 64 + pitchOffset + ((scale * ((dyCenter + cameraHeight) - leftSlope)) >> 19);
                screenYR = 64 + pitchOffset + ((scale * ((dyCenter + cameraHeight) - rightSlope)) >> 19);
                screenYC = 64 + pitchOffset + ((scale * ((dyCenter + cameraHeight) + 110)) >> 19);
                screenXL = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) - 100)) >> 19);
                screenXR = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) + 100)) >> 19);
                screenXC = 64 + messageState + ((scale * (dxCenter + lastCheckpoint)) >> 19);
            } else {
                screenYL = 128;
                screenYR = 128;
                screenYC = 128;
                screenXL = 0;
                screenXR = 128;
                screenXC = 64;
            }
            // tier 0..3 plus segParity gives 0..7; +8 picks the second half of the palette. Sprites
            // 5..20 follow.
            int palIndex = tier + segParity * 4;
            int darkColor = palette[palIndex + 8];
            int lightColor = palette[palIndex];
            if(row == 0) {
                fillGradientRect(graphics, 0, 0, 128, horizonY, 0x172ca, 0x5db8ff, 8);
                graphics.setColor(0xffffff);
                int groundTop = screenYL;
                if(screenYR > groundTop)
                    groundTop = screenYR;
                if(groundTop > 0)
                    graphics.fillRect(0, horizonY, 128, groundTop - horizonY);
                graphics.fillRect(screenXL, groundTop, screenXR - screenXL, screenYC - groundTop);
                // The 0x640000 keeps the dividend positive so % gives a non-negative phase. The lower
                // layer (frame 110) moves at 10/64 of scroll, the upper one (frame 109) at 1/8.
                for(int upperX = -(((scroll + 0x640000) >> 3) % 66); upperX < 128; upperX += 66)
                    drawSpriteFrame(graphics, 109, upperX, horizonY, 36, 0);

                for(int lowerX = -(((scroll * 10 + 0x640000) >> 6) % 44); lowerX < 128; lowerX += 44)
                    drawSpriteFrame(graphics, 110, lowerX, horizonY, 20, 0);

                drawSpriteFrame(graphics, 141, -14 - (scroll >> 3), horizonY - 32, 3, 0);
            } else {
                if(segment % 64 == 0) {
                    int bandTop = 64 + pitchOffset + ((scale * ((dyCenter + cameraHeight) - leftSlope - 150)) >> 19);
                    int bandBottom = 64 + pitchOffset + ((scale * ((dyCenter + cameraHeight) - leftSlope - 90)) >> 19);
                    int bandH = bandBottom - bandTop;
                    int baseColor = 0;
                    int alpha;
                    if((alpha = depth >> 5) > 256)
                        alpha = 256;
                    if(alpha < 0)
                        alpha = 0;
                    if(segment < 136)
                        baseColor = 255;
                    int bandColor = blendColors(baseColor, 0xffffff, alpha);
                    graphics.setColor(bandColor);
                    graphics.fillRect(screenXL, bandTop, screenXR - screenXL, bandH);
                    if(segment >= 136) {
                        int edgeW;
                        if((edgeW = bandH >> 5) < 1)
                            edgeW = 1;
                        int stripeLeft = screenXL + edgeW;
                        int stripeRight = screenXR - edgeW;
                        int stripeY[] = {
                            bandTop + edgeW, bandTop + (bandH >> 1), bandBottom - edgeW
                        };
                        int stripeStart = stripeLeft;
                        graphics.setColor(0xffffff);
                        for(int s = 0; s < 8; s++) {
                            int stripeEnd = (stripeLeft * (7 - s) + stripeRight * (s + 1)) >> 3;
                            int parity = s % 2;
                            graphics.fillRect(stripeStart, stripeY[parity], stripeEnd - stripeStart, stripeY[parity + 1] - stripeY[parity]);
                            stripeStart = stripeEnd;
                        }

                    } else {
                        bandColor = blendColors(153, 0xffffff, alpha);
                    }
                    graphics.setColor(bandColor);
                    int sideW;
                    if((sideW = bandH >> 3) < 1)
                        sideW = 1;
                    graphics.fillRect(screenXL - sideW, bandTop, sideW, screenYL - bandTop);
                    graphics.fillRect(screenXR, bandTop, sideW, screenYR - bandTop);
                }
                if(depth > 1500) {
                    int spriteTopL = 64 + pitchOffset + ((prevScale * ((dyCenter + cameraHeight) - leftSlope - 120)) >> 19);
                    int spriteTopR = 64 + pitchOffset + ((prevScale * ((dyCenter + cameraHeight) - rightSlope - 120)) >> 19);
                    int gapL = prevLeftY - spriteTopL;
                    int gapR = prevRightY - spriteTopR;
                    int spriteIdxL = 4;
                    int spriteIdxR = 4;
                    // Pick the first roadside sprite taller than the gap, or the last one if none is
                    for(int k = 3; k >= 0; k--) {
                        int spriteH;
                        if((spriteH = getSpriteHeight(sprites[k])) > gapL)
                            spriteIdxL = k;
                        if(spriteH > gapR)
                            spriteIdxR = k;
                    }

                    int offsetL;
                    offsetL = ((offsetL = abs(bumpOffsets[segClamped] * segClamped + segClamped) % 7) * offsetL * 10) + offsetL * 40 + 300;

                    int offsetR;
                    offsetR = ((offsetR = abs(trackHeights[segClamped] * segClamped + segClamped) % 13) * offsetR * 8) + offsetR * 30 + 300;

                    int spriteX_L = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) - offsetL)) >> 19);
                    int spriteX_R = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) + offsetR)) >> 19);
                    setClipRect(graphics, 0, 0, 128, screenYL);
                    drawSpriteFrame(graphics, sprites[spriteIdxL], spriteX_L, spriteTopL, 17, 0);
                    setClipRect(graphics, 0, 0, 128, screenYR);
                    drawSpriteFrame(graphics, sprites[spriteIdxR], spriteX_R, spriteTopR, 17, 0);
                    setClipRect(graphics, 0, 0, 128, 128);
                }

                graphics.setColor(darkColor);
                int clipL = screenXL;
                if(screenXL < 0)
                    clipL = 0;
                int spanL;
                if((spanL = prevLeftX - clipL) > 0)
                    graphics.fillRect(clipL, prevLeftY, spanL, prevCenterY - prevLeftY);
                graphics.setColor(lightColor);
                int clipTop = prevLeftY;
                if(prevLeftY < 0)
                    clipTop = 0;
                int heightL = screenYL - clipTop;
                if(prevLeftX < screenXL)
                    clipL = prevLeftX;
                if(heightL > 0 && clipL > 0)
                    graphics.fillRect(0, clipTop, clipL, heightL);
                int clipR = prevRightX;
                if(prevRightX > 127)
                    clipR = 127;
                int spanR;
                if((spanR = screenXR - clipR) > 0)
                    graphics.fillRect(clipR, prevRightY, spanR, prevCenterY - prevRightY);
                int rightEdge = screenXR;
                if(prevRightX > screenXR)
                    rightEdge = prevRightX;
                int spanRW = 128 - rightEdge;
                int clipTopR = prevRightY;
                if(prevRightY < 0)
                    clipTopR = 0;
                int heightR;
                if((heightR = screenYR - clipTopR) > 0 && spanRW > 0)
                    graphics.fillRect(rightEdge, clipTopR, spanRW, heightR);
                int floorH;
                if((floorH = screenYC - prevCenterY) > 0) {
                    graphics.setColor(darkColor);
                    graphics.fillRect(screenXL, prevCenterY, prevCenterX - screenXL, floorH);
                    graphics.setColor(lightColor);
                    graphics.fillRect(prevCenterX, prevCenterY, screenXR - prevCenterX, floorH);
                    int triA = prevCenterX;
                    int triB = prevCenterX;
                    int triC = screenXC;
                    int triTop = prevCenterY;
                    int triBottom = screenYC;
                    if(triB != triC && row > 2 && prevCenterX != 0 && depth > 200) {
                        graphics.setColor(darkColor);
                        if(triC < triB)
                            graphics.setColor(lightColor);
                        DirectUtils.getDirectGraphics(graphics).fillTriangle(triA, triBottom, triC, triBottom, triA, triTop, 0xff000000 | graphics.getColor() & 0xffffff);
                    }
                }
                setClipRect(graphics, prevLeftX, prevLeftY, prevCenterX - prevLeftX, prevCenterY - prevLeftY);
                drawSpriteFrame(graphics, 5 + (palIndex + 8), prevLeftX, prevCenterY, 36, 0);
                setClipRect(graphics, prevCenterX, prevRightY, prevRightX - prevCenterX, prevCenterY - prevRightY);
                drawSpriteFrame(graphics, 5 + palIndex, prevRightX, prevCenterY, 40, 0);
                setClipRect(graphics, 0, 0, 128, 128);
                if(depth > 10 && scale != 0) {
                    graphics.setColor(lightColor);
                    if(screenYL < prevLeftY)
                        graphics.setColor(darkColor);
                    if(prevLeftX < screenXL) {
                        DirectUtils.getDirectGraphics(graphics).fillTriangle(prevLeftX, screenYL, screenXL, screenYL, prevLeftX, prevLeftY, 0xff000000 | graphics.getColor() & 0xffffff);
                    } else {
                        DirectUtils.getDirectGraphics(graphics).fillTriangle(screenXL, prevLeftY, prevLeftX, prevLeftY, screenXL, screenYL, 0xff000000 | graphics.getColor() & 0xffffff);
                    }
                    graphics.setColor(lightColor);
                    if(screenYR < prevRightY) {
                        graphics.setColor(lightColor);
                        DirectUtils.getDirectGraphics(graphics).fillTriangle(screenXR, prevRightY, prevRightX, prevRightY, screenXR, screenYR, 0xff000000 | graphics.getColor() & 0xffffff);
                    } else
                        if(prevRightX > screenXR)
                            DirectUtils.getDirectGraphics(graphics).fillTriangle(prevRightX, screenYR, screenXR, screenYR, prevRightX, prevRightY, 0xff000000 | graphics.getColor() & 0xffffff);
                }
            }
            prevScale = scale;
            prevLeftY = screenYL;
            prevRightY = screenYR;
            prevCenterY = screenYC;
            prevLeftX = screenXL;
            prevRightX = screenXR;
            prevCenterX = screenXC;
            segment--;
            row++;
        } while(depth > 100);
        int sledFrame = phaseStart + 63 >> 7;
        int transform = 0;
        if(flying)
            sledFrame >>= 2;
        if(sledFrame > 0)
            transform = 4;
        else
            sledFrame = -sledFrame;
        if(sledFrame > 4) {
            if(transform == 0)
                transform = 1;
            else
                transform = 6;
            sledFrame = 0;
        }
        int projScale = 0x849d;
        int markX = 64 + messageState + ((projScale * (lastCheckpoint + carFrame)) >> 16);
        int markY = 64 + pitchOffset + ((projScale * ((cameraHeight - animFrame) + 110)) >> 16);
        // Stored for updateBobsleigh, which spawns its effects at this position.
        sledScreenX = 64 + messageState + ((projScale * (lastCheckpoint + curvePos)) >> 16);
        sledScreenY = 64 + pitchOffset + ((projScale * ((cameraHeight - distance) + 110)) >> 16);
        drawSpriteFrame(graphics, sledFrame, sledScreenX, sledScreenY, 3, transform);
        int diffAbs = abs(anchorY - phaseStart);
        int markColor = 0xff0000;
        if(diffAbs <= 256)
            markColor = blendColors(0xff00, 0xffff00, diffAbs);
        else
            if(diffAbs <= 512)
                markColor = blendColors(0xffff00, 0xff0000, diffAbs - 256);
        graphics.setColor(markColor);
        graphics.fillRect((markX - 3) + 1, (markY - 3) + 1, 5, 5);
        drawSpriteFrame(graphics, 21, markX, markY, 3, 0);

        updateEffects();
        drawLensFlare(graphics, -14 - (scroll >> 3), horizonY - 32);
        if(diffAbs > 256) {
            graphics.setColor(0xcc0000);
            graphics.fillRect(0, 0, 128, 4);
            graphics.fillRect(0, 124, 128, 4);
            graphics.fillRect(0, 4, 4, 120);
            graphics.fillRect(124, 4, 4, 120);
        }
        drawStatusBar("00:00.00", (cursorY * 5) >> 11);
        if(message != null) {
            drawDialog(message, subMessage, 0, 0x687090, 0xc8fc00);
        }
    }
    private static final int STAGE_RACE_COUNTDOWN = 3;
    private static final int STAGE_RACE = 4;
    private static final int STAGE_RESULT = 11;
    private static final int KEY_RIGHT = 131091;
    private static final int KEY_LEFT = 131093;
    private static final byte MSG_SPLIT = 93;
    private static final byte MSG_PENALTY = 91;
    private static final int POINTS_TIME_LIMIT_MS = 75000;
    public static int state;
    public static int selectedIndex = -1;
    public static int[] values = new int[100];
    public static int horizonY;
    public static int trackPos;
    public static int lateralVelocity;
    public static int cameraShift;
    public static int skierY;
    public static int lateralPos;
    public static int gateFeedback;
    public static int lastFrameChange;
    public static int lastSegment;
    public static int timeAccumulator;
    public static int tick;
    public static boolean offRoad;
    public static byte[] gateData;
    public static int[] gateOffsets;
    public static int[] hillHeights;
    public static int[] treeOffsets;
    public static boolean[] gatePassed;
    public static int slalomPoints;
    public static int resultScore;

    public static final void loadSlalom() {
        loadSpriteGroup(1);
        loadSpriteGroup(3);
        // default best section times (seconds, hundredths)
        if (settings[12] == 0) {
            settings[12] = 15;
            settings[13] = 50;
            settings[14] = 25;
            settings[15] = 80;
            settings[16] = 37;
            settings[17] = 70;
        }
        treeOffsets = new int[64];
        gateOffsets = new int[32];
        hillHeights = new int[64];
        gatePassed = new boolean[32];
        gateData = loadByteBlock(1, 0, 32, null);
    }

    public static final void resetSlalom() {
        timeText = "00:00.00";
        lateralPos = 0;
        skierY = 141;
        int side = 0;
        for (int i = 0; i < 32; i++) {
            // every 8 gates the side is chosen anew
            if (i % 8 == 0) {
                side = nextRandom() % 2 * 2 - 1;
            }
            gateOffsets[i] = gateData[i] * side * 8;
            gatePassed[i] = false;
        }
        for (int i = 0; i < 64; i++) {
            int wave = (i + 4) % 9 - 4;
            if (wave < 0) {
                wave = -wave;
            }
            hillHeights[i] = (wave - 2) * 2048;
            treeOffsets[i] = nextRandom() % 4096 + 2048;
        }
        trackPos = 16384;
        speed = 0;
        lateralVelocity = 0;
        lastSegment = 0;
        timeAccumulator = 0;
        cameraShift = 0;
        carFrame = 2;
        lastFrameChange = 0;
        offRoad = false;
        message = null;
        subMessage = null;
        messageState = 0;
        gateFeedback = 0;
        horizonY = 64 - (hillHeights[0] * 128 >> 15);
    }

    public static final void unloadSlalom() {
        unloadSpriteGroup(1);
        unloadSpriteGroup(3);
        treeOffsets = null;
        gateOffsets = null;
        hillHeights = null;
        gatePassed = null;
        gateData = null;
    }

    public static final void updateSkier() {
        timeAccumulator += deltaTime;
        int steering = 0;
        if (isKeyDown(KEY_RIGHT)) {
            steering += 32;
        }
        if (isKeyDown(KEY_LEFT)) {
            steering -= 32;
        }
        // Steering right gives frame 4, left gives frame 0, and none gives 2. Pressing both
        // cancels to 2.
        int frame = 2 + (steering >> 4);
        if (carFrame != frame) {
            if ((steering != 0) && ((lastFrameChange + 50) < playTime)) {
                carFrame += (frame > carFrame) ? 1 : -1;
                lastFrameChange = playTime;
            } else if ((steering == 0) && ((lastFrameChange + 300) < playTime)) {
                carFrame += (frame > carFrame) ? 1 : -1;
                lastFrameChange = playTime;
            }
        }
        if (gameStage == STAGE_RESULT) {
            carFrame = 0;
        }
        // fixed 20 ms simulation steps
        while (timeAccumulator > 0) {
            lateralVelocity += (steering * speed) >> 16;
            lateralVelocity = (lateralVelocity * 990) >> 10;
            int speedMult = 4080 - abs(lateralVelocity * lateralVelocity * lateralVelocity >> 21);
            if (offRoad) {
                speedMult = (speedMult * 31) >> 5;
            }
            if (speedMult < 128) {
                speedMult = 128;
            }
            if (gameStage == STAGE_RESULT) {
                speed -= 512;
                if (speed < 0) {
                    speed = 0;
                }
                if ((nextRandom() % 1000) > (1000 - (speed >> 7))) {
                    spawnEffects(1, 64, skierY - 9, (nextRandom() % 40000), (nextRandom() % 40000) - 30000);
                }
            } else {
                speed += 350;
            }
            speed = (speed * speedMult) >> 12;
            trackPos += speed >> 10;
            timeAccumulator -= 20;
            if (offRoad) {
                spawnEffects(2, 64, skierY - 18, (nextRandom() % 80000) - 40000, (nextRandom() % 80000) - 40000);
            } else if ((nextRandom() % 1000) > (1000 - ((lateralVelocity * lateralVelocity) >> 9))) {
                spawnEffects(1, 64, skierY - 9, -lateralVelocity << 8, (nextRandom() % 40000) - 20000);
            }
        }
    }

    public static final void updateSlalom() {
        if (gameStage == STAGE_RACE_COUNTDOWN && (playTime - phaseStartTime) > 2000) {
            gameStage = STAGE_RACE;
            runStartTime = playTime;
        }
        if (gameStage == STAGE_RACE) {
            updateTimeText();
            if (elapsed >= 1000) {
                countdownDone = true;
            }
            updateSkier();
            int idx = (trackPos / 2048) - 8;
            int frac = trackPos % 2048;
            int nextIdx = idx + 1;
            if (idx < 0) {
                idx = 0;
            }
            if (idx >= 64) {
                idx = 64 - 1;
            }
            if (nextIdx < 0) {
                nextIdx = 0;
            }
            if (nextIdx >= 64) {
                nextIdx = 64 - 1;
            }

            // Linear blend of the horizon at idx and nextIdx, weighted by frac/2048. For example,
            // frac 1024 gives their average.
            horizonY = (((64 - ((hillHeights[idx] * 128) >> 15)) * (2048 - frac)) + ((64 - ((hillHeights[nextIdx] * 128) >> 15)) * frac)) >> 11;
            lateralPos += (lateralVelocity * deltaTime) >> 1;
            cameraShift = -lateralVelocity * 128 >> 12;
            // offRoad is rebuilt every frame from the clamp below. updateSkier has already run
            // above, so it uses the previous frame's value.
            offRoad = false;
            if (lateralPos < -400000) {
                lateralPos = -400000;
                offRoad = true;
            }
            if (lateralPos > 400000) {
                lateralPos = 400000;
                offRoad = true;
            }
            int segment = (trackPos - 16784) / 2048;
            if (segment > 16 && segment < 60 && ((segment % 16) == 1) && message == null) {
                int section = segment >> 4;
                alert = false;
                message = replacePlaceholder(textTable[MSG_SPLIT], new StringBuffer().append(section).toString(), 1);
                subMessage = new StringBuffer().append(timeText).toString();
                messageState = 1;

                int splitTime = elapsed;
                int difference = (settings[12 + ((section - 1) << 1)] * 1000) + (settings[12 + (((section - 1) << 1) + 1)] * 10) - splitTime;
                if (difference > 0) {
                    // new best time for this section
                    byte seconds = (byte) (splitTime / 1000);
                    byte hundredths = (byte) ((splitTime / 10) % 100);
                    settings[12 + (section - 1) * 2] = seconds;
                    settings[12 + ((section - 1) * 2 + 1)] = hundredths;
                    deltaText = "- ";
                } else {
                    difference = -difference;
                    deltaText = "+ ";
                }

                byte diffSeconds = (byte) (difference / 1000);
                byte diffHundredths = (byte) ((difference / 10) % 100);
                if (diffSeconds < 10) {
                    deltaText = new StringBuffer().append(deltaText).append('0').toString();
                }
                deltaText = new StringBuffer().append(deltaText).append(diffSeconds).append(':').toString();
                if (diffHundredths < 10) {
                    deltaText = new StringBuffer().append(deltaText).append('0').toString();
                }
                deltaText = new StringBuffer().append(deltaText).append(diffHundredths).toString();
                playSound(13, 128, 1);
            } else if (segment != lastSegment && segment >= 2 && segment < 64 && ((segment % 2) == 1)) {
                int gateDistance = abs(gateOffsets[segment >> 1] + ((-lateralPos) >> 8));
                if (gateDistance < 210) {
                    gatePassed[segment >> 1] = true;
                    playSound(21, 128, 1);
                    gateFeedback = 2;
                    if (messageState == 1) {
                        message = deltaText;
                        subMessage = null;
                        messageState = 2;
                    } else {
                        message = null;
                        subMessage = null;
                        messageState = 0;
                    }
                } else {
                    // missed gate: 5 second penalty
                    alert = true;
                    message = replacePlaceholder(textTable[MSG_PENALTY], "5", 1);
                    messageState = 4;
                    subMessage = null;
                    gateFeedback = 1;
                    // Moving runStartTime 5000 ms earlier adds five seconds to any time measured
                    // from it.
                    runStartTime -= 5000;
                    playSound(14, 128, 1);
                    vibrate(200);
                }
            } else if ((segment % 2) == 0 && messageState != 1) {
                gateFeedback = 0;
                message = null;
                subMessage = null;
                messageState = 0;
            }
            lastSegment = segment;
            if (segment > 64) {
                int remaining = POINTS_TIME_LIMIT_MS - elapsed;
                if (remaining <= 0) {
                    slalomPoints = 0;
                } else {
                    slalomPoints = remaining / 110;
                }
                resultText = timeText;
                setResult(-elapsed, slalomPoints, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);
                playSound(7, 128, 1);
                showResultMessage();
            }
        }
        // After the finish, steering drift is removed and the car coasts; updateSkier takes 512
        // off speed per step.
        if (gameStage == STAGE_RESULT) {
            lateralVelocity = 0;
            updateSkier();
        }
    }

    public static final void drawSlalom() {
        int[] treeFrames = {145, 71, 146, 72, 147};
        fillGradientRect(graphics, 0, 0, 128, horizonY - 24 - 16 + 12, 94922, 6142207, 8);
        int skyShift = ((lateralPos >> 4) * 128 >> 17) - (cameraShift >> 1);
        for (int tileX = -(skyShift + 65536) % 66; tileX < 128; tileX += 66) {
            drawSpriteFrame(graphics, 109, tileX, horizonY - 24 - 16, 20, 0);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, horizonY - 24 - 16 + 12, 128, 128 - (horizonY - 24 - 16 + 12));
        int sunY = horizonY - 24 - 16 - 32;
        int sunX = 32 - skyShift;
        boolean sunVisible = true;
        drawSpriteFrame(graphics, 141, sunX, sunY, 3, 0);
        int frac = -(trackPos % 2048);
        int segment = trackPos / 2048;
        int prevY = horizonY;
        int rowIndex = 0;
        int prevHeight = 0;
        int viewX = -lateralPos >> 8;
        // rows from far to near
        for (int z = 16384 + frac; z > -2048; z -= 2048) {
            int hill = hillHeights[0];
            if (segment >= 0 && segment < 64) {
                hill = hillHeights[segment];
            }
            int scale = 6553600;
            if (z > 0) {
                scale = 31489974 / z * 69 >> 8;
            }
            int rowY = (scale >> 8) + ((hill * 128 >> 15) + horizonY);
            int fade = (z >> 5) - 128;
            if (fade < 0) {
                fade = 0;
            }
            if (fade > 256) {
                fade = 256;
            }
            int stripe = segment % 2;
            int groundColor = 16317437;
            if (stripe == 0) {
                groundColor = blendColors(14281972, 16777215, fade);
            }
            graphics.setColor(groundColor);
            graphics.fillRect(0, prevY, 128, rowY - prevY);
            if (z > -1000) {
                int treeSize = (16384 - z) * 11 >> 15;
                if (treeSize < 0) {
                    treeSize = 0;
                }
                if (treeSize > 4) {
                    treeSize = 4;
                }
                int treeSegment = segment;
                if (segment < 0 || treeSegment >= 64) {
                    treeSegment = 0;
                }
                int treeRightX = 64 + (scale * (treeOffsets[treeSegment] + viewX) >> 16) + cameraShift;
                // The left side reads the offsets in reverse order and negated, mirroring the
                // right.
                int treeLeftX = 64 + (scale * (-treeOffsets[64 - treeSegment - 1] + viewX) >> 16) + cameraShift;
                int treeFrame = treeFrames[treeSize];
                drawSpriteFrame(graphics, treeFrame, treeRightX, rowY - 2, 33, 0);
                drawSpriteFrame(graphics, treeFrame, treeLeftX, rowY - 2, 33, 0);
                int edgeRightX = 64 + (scale * (1600 + viewX) >> 16) + cameraShift;
                int edgeLeftX = 64 + (scale * (-1600 + viewX) >> 16) + cameraShift;
                drawSpriteFrame(graphics, treeFrame, edgeRightX, rowY + 2, 33, 0);
                drawSpriteFrame(graphics, treeFrame, edgeLeftX, rowY + 2, 33, 0);
                if (stripe == 1 && segment >= 0) {
                    int gateScale = 6553600;
                    int gateZ = z + 1024;
                    if (gateZ > 0) {
                        gateScale = 31489974 / gateZ * 69 >> 8;
                    }
                    int gateY = (gateScale >> 8) + (prevHeight * 128 >> 15) + horizonY;
                    int gateFade = (gateZ >> 5) - 256;
                    if (gateFade < 0) {
                        gateFade = 0;
                    }
                    if (gateFade > 256) {
                        gateFade = 256;
                    }
                    if (segment % 16 == 1) {
                        // section banner, checkered on the finish line
                        boolean isFinish = false;
                        int centerX = 64 + (gateScale * viewX >> 16) + cameraShift;
                        int bannerHeight = gateScale * 70 >> 12;
                        int bannerWidth = gateScale * 256 >> 13;
                        int left = centerX - (bannerWidth >> 1);
                        int right = centerX + (bannerWidth + 1 >> 1);
                        int top = gateY - bannerHeight;
                        int panelHeight = bannerHeight * 3 >> 3;
                        int postWidth = bannerWidth >> 6;
                        if (top <= sunY && top + panelHeight >= sunY) {
                            sunVisible = false;
                        }
                        graphics.setColor(blendColors(11190247, 16777215, gateFade));
                        drawHLine(graphics, left - 1, gateY, right + 2);
                        int panelColor = 255;
                        if (segment == 65) {
                            isFinish = true;
                            panelColor = 0;
                        }
                        graphics.setColor(blendColors(panelColor, 16777215, gateFade));
                        graphics.fillRect(left, top, right - left, panelHeight);
                        if (!isFinish) {
                            graphics.setColor(blendColors(153, 16777215, gateFade));
                        }
                        graphics.fillRect(left, top, 1 + postWidth, bannerHeight);
                        graphics.fillRect(right - postWidth, top, 1 + postWidth, bannerHeight);
                        if (isFinish && bannerHeight > 6) {
                            graphics.setColor(16777215);
                            int flagWidth = bannerWidth * 250 >> 8;
                            int flagLeft = centerX - (flagWidth >> 1);
                            int flagRight = centerX + (flagWidth + 1 >> 1);
                            int border = bannerHeight >> 5;
                            if (border < 1) {
                                border = 1;
                            }
                            int cellX = flagLeft;
                            int[] rows = {top + border, top + (panelHeight >> 1), top + panelHeight - border};
                            for (int cell = 0; cell < 16; cell++) {
                                int nextX = (cell + 1) * flagRight + (15 - cell) * flagLeft >> 4;
                                int row = cell % 2;
                                graphics.fillRect(cellX, rows[row], nextX - cellX, rows[row + 1] - rows[row]);
                                cellX = nextX;
                            }
                        }
                    } else if (segment < 64) {
                        int gateX = 64 + (gateScale * (gateOffsets[segment >> 1] + viewX) >> 16) + cameraShift;
                        int gateHeight = gateScale * 36 >> 12;
                        int gateWidth = gateScale * 46 >> 13;
                        graphics.setColor(blendColors(11190247, 16777215, gateFade));
                        int left = gateX - (gateWidth >> 1);
                        int right = gateX + (gateWidth + 1 >> 1);
                        int postWidth = gateWidth >> 6;
                        if (gateY - gateHeight <= sunY && gateY + gateHeight >= sunY && left <= sunX && right >= sunX) {
                            sunVisible = false;
                        }
                        drawHLine(graphics, left - 1, gateY, right + 2);
                        int topColor;
                        if (!gatePassed[segment >> 1]) {
                            topColor = blendColors(14942208, 16777215, gateFade);
                        } else {
                            topColor = 58368;
                        }
                        graphics.setColor(topColor);
                        graphics.fillRect(left, gateY - gateHeight, right - left, gateHeight >> 2);
                        int postColor;
                        if (!gatePassed[segment >> 1]) {
                            postColor = blendColors(8978432, 16777215, gateFade);
                        } else {
                            postColor = 40750;
                        }
                        graphics.setColor(postColor);
                        graphics.fillRect(left, gateY - gateHeight, 1 + postWidth, gateHeight);
                        graphics.fillRect(right - postWidth, gateY - gateHeight, 1 + postWidth, gateHeight);
                    }
                }
            }
            if (rowIndex == 8) {
                // the car sits on this row
                int nextHill = hillHeights[0];
                if (segment + 1 >= 0 && segment + 1 < 64) {
                    nextHill = hillHeights[segment + 1];
                }
                // frac is negative, so this interpolates between this segment's hill and the next.
                // For example, both at -4096 gives skierY 125.
                skierY = 141 + ((hill * (2048 + frac) + nextHill * -frac >> 11) * 128 >> 15);
                int flip = 0;
                int frameToDraw = carFrame;
                if (offRoad) {
                    // Off road, the frame wobbles by -1..+1 from smoothTime.
                    frameToDraw += (smoothTime >> 5) % 3 - 1;
                }
                if (frameToDraw < 0) {
                    frameToDraw = 0;
                }
                if (frameToDraw > 4) {
                    frameToDraw = 4;
                }
                if (frameToDraw > 2) {
                    frameToDraw = 4 - frameToDraw;  // reflect left-turn frames for right turns
                    flip = 4;                       // flip horizontally
                }
                if (speed > 53000 || segment < 1 && trackPos > 16384) {
                    frameToDraw += 3;
                }
                drawSpriteFrame(graphics, 22 + frameToDraw, 64 + cameraShift, skierY, 33, flip);
            }
            prevY = rowY;
            prevHeight = hill;
            segment--;
            rowIndex++;
        }
        setClipRect(graphics, 0, 0, 128, 128);
        updateEffects();
        if (sunVisible) {
            drawLensFlare(graphics, sunX, sunY);
        }
        int feedback = gateFeedback;
        // slide is in -16..0. The loop has decremented segment once more, so parity is taken from
        // trackPos/2048 - 9.
        int slide = -frac * frac >> 18;
        if (feedback != 0 && segment % 2 == 0) {
            if (slide < -3) {
                feedback = 0;
            }
            drawSpriteFrame(graphics, 28 + feedback, slide, 96, 6, 0);
            drawSpriteFrame(graphics, 28 + feedback, 128 - slide, 96, 10, 4);
        }
        drawStatusBar("00:00.00", speed * 200 >> 16);
        if (message != null) {
            int textColor = 13171712;
            int frameColor = 6844560;
            if (alert) {
                textColor = 16711680;
                frameColor = 16711680;
            }
            drawDialog(message, subMessage, 0, frameColor, textColor);
        }
    }

    public GameCanvas() {
    }

    public GameCanvas(MainMidlet midlet) {
        GameCanvas.midlet = midlet;
        instance = this;
        gameThread = new Thread(this);
    }
}
