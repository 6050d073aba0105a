import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static boolean gameStarted;

    public static DataInputStream input;

    public static boolean backlightOn = true;

    public static long startTime = 0L;

    public static short palettes[][];

    public static boolean palettesLoaded = false;

    public static short frameData[][] = new short[151][];

    public static int clipX = 0;

    public static int clipY = 0;

    public static int clipWidth = 128;

    public static int clipHeight = 128;

    public static Font smallFont = Font.getFont(0, 0, 8);

    public static Font largeFont = Font.getFont(64, 1, 0);

    public static Font largeFont2 = Font.getFont(64, 1, 0);

    public static Font regularFont = Font.getFont(0, 0, 8);

    public static int level;

    public static int lastFontKey = -1;

    public static int lastFontOwner = -1;

    public static Graphics graphics = null;

    public static byte dataBuffer[];

    public static short data[];

    public static int levelFlags[];

    public static boolean flags[];

    public static Sound sounds[];

    public static int currentSound;

    public static boolean loading = false;

    public static String textTable[] = new String[96];

    public static byte buffer[] = new byte[20];

    public static boolean keyDown[] = new boolean[80];

    public static boolean flags2[] = new boolean[20];

    public static int keyQueueSize = 0;

    public static boolean dirty2;

    public static Graphics graphics2;

    public static boolean busy = false;

    public static boolean canRun;

    public static int fontOffset;

    public static int animSeed;

    public static int currentTime;

    public static int deltaTime;

    public static boolean blinkPhase;

    public static int blinkRef;

    public static boolean finished;

    public static int elapsedMs;

    public static int prevSmooth;

    public static int sampleCount;

    public static int frameAvg;

    public static int baseTime;

    public static int frameTimes[] = new int[4];

    public static boolean advanced;

    public static boolean active;

    public static boolean dirty3;

    public static boolean exitRequested;

    public static boolean pendingAction;

    public static GameMidlet midlet;

    public static Thread gameThread;

    public static GameCanvas instance;

    public static byte settings[];

    public static int recordValues[];

    public static String recordNames[];

    public static int menuSelection;

    public static int menuCount;

    public static int menuTop;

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

    public static String currentTitle;

    public static int menuIds[] = new int[5];

    public static int savedScroll[] = new int[5];

    public static int itemIndices[] = new int[8];

    public static int level2;

    public static int pulse;

    public static int focusIndex;

    public static int count;

    public static int hits;

    public static int firstVisible;

    public static String statusText;

    public static int pendingScreen;

    public static int selectedItem;

    public static int scrollPos;

    public static int offset;

    public static int barY;

    public static String listHints[];

    public static int editIndex;

    public static int editState;

    public static int lastKey;

    public static int lastKeyTime;

    public static byte charIndex;

    public static int listTop;

    public static int visibleLines;

    public static int frameCounter;

    public static int countdown;

    public static int cursorX;

    public static short sineTable[];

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

    public static int bestScore;

    public static int messageState;

    public static int pitchOffset;

    public static int hitCount;

    public static int pressCount;

    public static int carScreenX;

    public static int cursor2;

    public static int overlayState;

    public static int nextEventTime;

    public static byte difficulty;

    public static byte hitIndex;

    public static byte bonusCount;

    public static byte animState;

    public static boolean offTrack;

    public static boolean alert;

    public static boolean ascending;

    public static byte randomBytes[];

    public static byte enemyTypes[];

    public static byte enemyHealth[];

    public static byte enemyState[];

    public static byte collectedTypes[];

    public static byte armPoints[];

    public static byte armOffsets[];

    public static short reelSprites[];

    public static short pointerAngles[];

    public static int bumpOffsets[];

    public static int tileOffsets[];

    public static int tileNumbers[];

    public static boolean passed[];

    public static String message;

    public static String subMessage;

    public static String deltaText;

    public static int healthTable[];

    public static int slotY[];

    public static int ammoTable[];

    public static int itemTable[];

    public static int coinTable[];

    public static int cycleTimer;

    public static byte gameState;

    public static int spawnXs[];

    public static int spawnYs[];

    public static byte bossAttackDelay[];

    public static byte stageNumber;

    public static Entity entities[];

    public static Entity spareEntities[];

    public static int entityCount;

    public static int spareEntityCount;

    public static byte phase;

    public static byte saveState[];

    public static byte recordMode;

    public static byte bestTime;

    public static String speedStr;

    public static byte tilt;

    public static byte specialMode;

    public static byte shieldMode;

    public static boolean gameOver;

    public static String timeText;

    public static byte posY;

    public static int raceStartTime;

    public static int elapsedTime;

    public static int lastHitTime;

    public static int finalTime;

    public static int position;

    public static int screenY;

    public static byte jumping;

    public static int tickAccumulator;

    public static byte gravity;

    public static int menuIndex;

    public static int cursor;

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

    public static final byte[] loadRecord(String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            // Only record 1 is read. A missing store or any failure gives null, and the store is
            // never created here.
            record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
        } catch (Exception e1) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}
        return record;
    }

    public static final boolean saveRecord(String name, byte[] bytes) {
        RecordStore store = null;
        boolean saved = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream;
            (stream = new ByteArrayOutputStream()).write(bytes, 0, bytes.length);
            byte[] record = stream.toByteArray();
            // The first save adds the record, which becomes id 1 in a new store. Later saves
            // overwrite id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e1) {
            // Any failure while opening or writing returns false. The store is still closed below.
            saved = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e1) {}
        return saved;
    }

    public static final void deleteRecord(String name) {
        try {
            // Failures, such as a store that does not exist, are ignored.
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e1) {}
            // input is cleared even if close fails, so the next open starts fresh.
            input = null;
        }
    }

    /** Opens a jar resource and skips forward to the given position. */
    public static final void openResource(String name, long position) {
        try {
            reportLoading(4, (int) position);
            closeInput();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may move less than asked, so it repeats until the whole offset is consumed. If
            // opening fails, input stays null because closeInput already cleared it.
            for (; position > 0L; position -= stream.skip(position)) {}
            input = stream;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void readFully(int offset, int length, byte[] bytes) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it repeats until length bytes have arrived,
        // advancing offset each time.
        for (; length > 0; length -= read) {
            read = input.read(bytes, offset, length);
            offset += read;
        }
    }

    public static final byte[] loadBytes(int file, int position, int length, byte[] bytes) {
        // The caller's array is reused when it is large enough. On a read failure it comes back
        // partly filled.
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), (long) position);
            readFully(0, length, bytes);
            closeInput();
        } catch (IOException e1) {}
        return bytes;
    }

    public static final int[] loadInts(int file, int position, int length, int[] ints) {
        // length counts bytes and each int takes four, so length 10 reads 2 ints and ignores the
        // last 2 bytes.
        if (ints == null || ints.length < length >> 2) {
            ints = new int[length >> 2];
        }
        try {
            openResource(new StringBuffer("b").append(file).toString(), (long) position);
            for (int n = 0; n < length >> 2; n++) {
                ints[n] = input.readInt();
            }
            closeInput();
            return ints;
        } catch (IOException e1) {}
        return ints;
    }

    public static final void vibrate(int duration) {
        if (settings[1] != 0) {
            try {
                // A running vibration is stopped first so the new duration replaces it. Vibration
                // needs settings[1] to be non-zero.
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    public static final void updateLights() {
        int on = 0;
        if (backlightOn && settings[2] != 0) {
            on = 1;
        }
        try {
            // Light 0 is the display backlight, set to full or off. It stays on only while both
            // backlightOn and settings[2] allow it.
            DeviceControl.setLights(0, on != 0 ? 100 : 0);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /** Horizontal shift for an anchor: centred or right-aligned. */
    public static final int anchorOffsetX(int anchor, int width) {
        // Bit 1 is Graphics.HCENTER and bit 8 Graphics.RIGHT. Centring is checked first, so it
        // wins when both are set.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /** Vertical shift for an anchor: centred or bottom-aligned. */
    public static final int anchorOffsetY(int anchor, int imageHeight) {
        // Bit 2 is Graphics.VCENTER and 0x20 Graphics.BOTTOM. Centring wins when both are set.
        if ((anchor & 2) != 0) {
            return imageHeight >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return imageHeight;
        }
        return 0;
    }

    public static final void loadPalettes() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            // The byte is read signed and moved to 0 to 255, so -56 becomes 200.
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
            palettesLoaded = true;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void loadImageGroup(int group) {
        loadPalettes();
        // data[45 + group] is the image count of the group and data[53 + group] its first slot in
        // frameData.
        short imageCount = data[45 + group];
        int image = data[53 + group];
        // A loaded first image is taken to mean the whole group is loaded.
        if (frameData[image] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (int n = 0; n < imageCount; n++) {
                reportLoading(2, image);
                readImage(image);
                image++;
            }
            closeInput();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void unloadImageGroup(int group) {
        short imageCount = data[45 + group];
        int image = data[53 + group];
        for (int n = 0; n < imageCount; n++) {
            // Cleared slots make loadImageGroup read the group again on its next call.
            frameData[image] = null;
            image++;
        }
        System.gc();
    }

    /** Reads one palette image; width, height and an alpha flag are stored after the pixels. */
    public static final void readImage(int image) {
        try {
            short imgWidth = input.readShort();
            short imgHeight = input.readShort();
            int pixelCount = imgWidth * imgHeight;
            int palette = input.readUnsignedByte();
            // Three trailing slots hold width, height and the alpha flag. A 16x8 image has 128
            // pixels, so the array length is 131, with width at 128, height at 129 and the flag at
            // 130.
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
                // 0xF000 is a fully opaque alpha nibble in ARGB 4444. Any other pixel, including
                // palette entry 0 read as 0, marks the image as needing the transparent 4444 path.
                if ((pixel & 0xf000) != 61440) {
                    hasAlpha = 1;
                }
                frameData[image][n] = pixel;
            }
            frameData[image][pixelCount] = imgWidth;
            frameData[image][pixelCount + 1] = imgHeight;
            frameData[image][pixelCount + 2] = (short) hasAlpha;
            // One byte follows each image and is read only to keep the stream aligned for the next
            // image in the group.
            input.readUnsignedByte();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void drawImageRegion(Graphics g, int image, int x, int y, int anchor, int width, int regionHeight, int srcX, int srcY) {
        int[] rotations = new int[6];
        rotations[1] = 90;
        rotations[2] = 180;
        rotations[3] = 270;
        rotations[4] = 8192;
        rotations[5] = 16384;
        Object unusedObject = null;
        int unusedIndex = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int pixelCount = frameData[image].length - 3;
        int stride = imageWidth(image);
        int unusedOffset = 0;
        boolean transparent = false;
        // 444 and 4444 are the DirectGraphics pixel types for 12-bit RGB and 16-bit ARGB. The
        // alpha flag stored after the pixels chooses between them.
        int format = 444;
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, regionHeight);
        if (frameData[image][pixelCount + 2] != 0) {
            transparent = true;
            format = 4444;
        }
        // The region is skipped when it lies wholly outside the 128x128 area.
        if (left < 128 && top < 128 && left + width >= 0 && top + regionHeight >= 0) {
            // The source offset is srcX + srcY * stride; with stride 32, srcX 4 and srcY 2 the
            // region starts at pixel 68. The stride stays the full image width, so rows step
            // correctly.
            directGraphics.drawPixels(frameData[image], transparent, srcX + srcY * stride, stride, left, top, width, regionHeight, 0, format);
        }
    }

    public static final int imageHeight(int image) {
        int pixelCount = frameData[image].length - 3;
        return frameData[image][pixelCount + 1];
    }

    public static final int imageWidth(int image) {
        int pixelCount = frameData[image].length - 3;
        return frameData[image][pixelCount];
    }

    public static final void drawImage(Graphics g, int image, int x, int y, int anchor, int transform) {
        // data[61 + transform] maps the transform index to a DirectGraphics manipulation value.
        short manipulation = data[61 + transform];
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int pixelCount = frameData[image].length - 3;
        int width = imageWidth(image);
        int imgHeight = imageHeight(image);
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

    public static final void setClip(Graphics g, int x, int y, int width, int clipH) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = clipH;
        applyClip(g);
    }

    public static final void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
        // Ends are swapped so fillRect gets a non-negative width. The pixel at x2 is not drawn,
        // and equal ends draw nothing.
        if (x2 < x1) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        g.fillRect(x1, y, x2 - x1, 1);
    }

    /** Draws text in the given font; flag 0x400 adds a one-pixel outline. */
    public static final void drawText(Graphics g, int style, String text, int x, int y, int anchor) {
        selectFont(g, style & 0x7f);
        int color = g.getColor();
        // The outline uses the colour held in level. The caller's colour is restored before the
        // main text is drawn on top.
        g.setColor(level);
        if ((style & 0x400) != 0) {
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final int stringWidth(int style, String text) {
        Font font;
        return (font = fontFor(style)).stringWidth(text);
    }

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
        // setFont is skipped only when the graphics, fontOffset and font key all match the last
        // call. Changing fontOffset forces the font to be set again.
        if (graphics == target && lastFontOwner == fontOffset && lastFontKey == fontKey) {
            return;
        }
        graphics = target;
        lastFontOwner = fontOffset;
        lastFontKey = fontKey;
        target.setFont(fontFor(fontKey));
    }

    public static final int fontHeight(int style) {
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

    public static final void loadInfo() {
        try {
            openResource("i", 0L);
            // The file is read in this order: 22 type bytes, 318 shorts, then 48 ints, which is
            // 850 bytes in all.
            dataBuffer = new byte[22];
            readFully(0, 22, dataBuffer);
            data = new short[318];
            for (int n = 0; n < 318; n++) {
                data[n] = input.readShort();
            }
            levelFlags = new int[48];
            for (int n = 0; n < 48; n++) {
                levelFlags[n] = input.readInt();
            }
            closeInput();
            return;
        } catch (IOException e1) {
            return;
        }
    }

    public static final void initSound() {
        flags = new boolean[3];
        sounds = new Sound[18];
        currentSound = -1;
        for (int n = 0; n < 3; n++) {
            flags[n] = false;
        }
        loading = true;
    }

    public static final void loadSoundGroup(int group) {
        if (!loading) {
            initSound();
        }
        // data[72 + group] is the first sound of the group and data[69 + group] its count.
        // levelFlags[4 + first] is where the group starts in "s".
        short first = data[72 + group];
        short soundCount = data[69 + group];
        openResource("s", (long) levelFlags[4 + first]);
        for (int n = first; n < first + soundCount; n++) {
            reportLoading(3, n);
            byte type = dataBuffer[n];
            // The bytes of every entry are read, even those not kept, so the stream stays at the
            // next entry. levelFlags[26 + n] is its length and data[75 + n] its slot.
            int length = levelFlags[26 + n];
            short slot = data[75 + n];
            byte[] bytes = new byte[length];
            try {
                readFully(0, length, bytes);
                if (type == 2) {
                    // Only entries of type 2 become a Sound, built as format 1, the Nokia tone
                    // format.
                    sounds[slot] = new Sound(bytes, 1);
                }
            } catch (Exception e1) {}
        }
    }

    public static final void unloadSoundGroup(int group) {
        if (!loading) {
            return;
        }
        stopSoundGroup(group);
        if (flags[group]) {
            short first = data[72 + group];
            short soundCount = data[69 + group];
            for (int n = first; n < first + soundCount; n++) {
                byte type;
                if ((type = dataBuffer[n]) == 2) {
                    short slot = data[75 + n];
                    sounds[slot] = null;
                }
            }
            flags[group] = false;
            return;
        }
    }

    public static final void playSound(int sound, int priority, int loops) {
        if (settings[0] == 0) {
            return;
        }
        // Everything already playing is stopped first, so at most one sound plays. settings[0] set
        // to zero mutes all sounds.
        stopAllSounds();
        byte type = dataBuffer[sound];
        short slot = data[75 + sound];
        if (type == 2) {
            if (currentSound != -1) {
                stopSound(currentSound);
            }
            try {
                sounds[slot].play(loops);
            } catch (Exception e1) {}
            currentSound = sound;
        }
    }

    public static final void stopSound(int sound) {
        short slot = data[75 + sound];
        byte type;
        // A sound is stopped only when it is the one recorded as playing. Other requests leave
        // currentSound untouched.
        if ((type = dataBuffer[sound]) == 2 && sound == currentSound) {
            currentSound = -1;
            try {
                sounds[slot].stop();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    public static final void stopSoundGroup(int group) {
        // Groups whose flag is not set are left alone.
        if (flags[group]) {
            short first = data[72 + group];
            short soundCount = data[69 + group];
            for (int n = first; n < first + soundCount; n++) {
                stopSound(n);
            }
            return;
        }
    }

    public static final void stopAllSounds() {
        for (int n = 0; n < 3; n++) {
            stopSoundGroup(n);
        }
    }

    public static final void unloadTexts(int section) {
        // A section's texts run from data[40 + section] up to, but not including, data[41 +
        // section].
        for (int n = data[40 + section]; n < data[40 + (section + 1)]; n++) {
            textTable[n] = null;
        }
    }

    public static final void loadTexts(int section) {
        // A filled first entry is taken to mean the section is already loaded.
        if (textTable[data[40 + section]] != null) {
            return;
        }
        try {
            // levelFlags[section] is the byte position of the section inside "l".
            openResource("l", (long) levelFlags[section]);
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
    public static final String replaceArg(String text, String value, int number) {
        int indexOf;
        if ((indexOf = text.indexOf(new StringBuffer("%").append(number).toString())) == -1) {
            return text;
        }
        // Dropping two characters after the match fits only one-digit numbers, so placeholders run
        // from %1 to %9. Only the first occurrence is replaced.
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    public static final String replaceArgs(String text, String[] values) {
        for (int n = 0; n < values.length; n++) {
            text = replaceArg(text, values[n], n + 1);
        }
        return text;
    }

    public static final void clearKeys() {
        keyQueueSize = 0;
        for (int n = 0; n < 80; n++) {
            keyDown[n] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        dirty2 = true;
        // The queue holds 20 slots. Once 19 are used, all pending events and held keys are
        // dropped, which keeps buffer and flags2 in range at the cost of losing input.
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        // Shifting by 20 turns negative soft-key codes into array indices, so codes from -20 to 59
        // fit the 80-slot keyDown table; a digit key such as '5' (code 53) is stored as 73.
        keyCode += 20;
        buffer[keyQueueSize] = (byte) keyCode;
        flags2[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int keyCode) {
        dirty2 = true;
        if (keyQueueSize >= 19) {
            clearKeys();
        }
        keyCode += 20;
        buffer[keyQueueSize] = (byte) keyCode;
        flags2[keyQueueSize] = false;
        keyQueueSize++;
    }

    public final void processKeys() {
        for (int n = 0; n < keyQueueSize; n++) {
            byte key = buffer[n];
            // Presses mark the key and go to the menu or game handler depending on active.
            // Releases only clear the mark.
            if (flags2[n]) {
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
        keyQueueSize = 0;
    }

    /** Values from 65536 up hold a key count in the high half and a table index in the low half. */
    public static final boolean isKeyDown(int keys) {
        // Packed form: (3 << 16) | 100 checks the key codes held in data[100], data[101] and
        // data[102] and is true if any of them is down.
        if (keys < 65536) {
            return keyDown[keys];
        }
        for (int n = 0; n < keys >> 16; n++) {
            if (keyDown[data[(keys & (char) -1) + n]]) {
                return true;
            }
        }
        return false;
    }

    public static final boolean keyMatches(int key, int keys) {
        if (keys < 65536) {
            boolean matches = false;
            if (key == keys) {
                matches = true;
            }
            return matches;
        }
        // Same packing as isKeyDown: the high half is how many entries of data to compare, the low
        // half where they start.
        for (int n = 0; n < keys >> 16; n++) {
            if (data[(keys & (char) -1) + n] == key) {
                return true;
            }
        }
        return false;
    }

    public static final int digitKey(int key) {
        int digit;
        // Digit keys arrive shifted by 20, so '0' (code 48) is stored as 68; for example stored
        // key 73 gives digit 5, and anything outside 68 to 77 gives -1.
        if ((digit = key - 68) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    public final void repaintNow() {
        // canRun stays false until paint finishes the frame, which is what forceRepaint waits on.
        canRun = false;
        busy = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Paint requests not raised by repaintNow are ignored, so a frame is drawn only when the
        // loop asks for one.
        if (!busy) {
            return;
        }
        busy = false;
        DirectUtils.getDirectGraphics(g);
        graphics2 = g;
        if (dirty3) {
            paintLoading();
        } else if (!active) {
            paintMenu();
        } else {
            paintGame();
        }
        canRun = true;
    }

    /** Repaints and waits until the frame has been drawn. */
    public static final void forceRepaint() {
        // If a paint is still pending, this returns at once without drawing.
        if (!canRun) {
            return;
        }
        exitRequested = false;
        dirty3 = true;
        instance.repaintNow();
        // It spins, yielding, until paint sets canRun again. dirty3 is what makes paint draw the
        // loading screen.
        do {
            try {
                Thread.yield();
            } catch (Exception e1) {}
        } while (!canRun);
        dirty3 = false;
        pendingAction = true;
    }
}
