import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static Graphics   graphics2;
    public static Thread    gameThread;
    public static boolean    paused;

    public static int     fontOffset;
    public static int tickCount;
    public static int elapsedTime;
    public static int throttle;
    public static boolean blinkPhase;
    public static long     baseTime = 0L;
    public static int[]    frameTimes             = new int[4];

    public static boolean advanced;
    public static boolean exitRequested;

    public static MainMidlet midlet;
    public static GameCanvas instance;

    public static int[] levelBounds;
    public static String[] names;

    public static boolean[]  keyDown   = new boolean[80];
    public static int itemCount;
    public static int lineCount;
    public static String[]   messages  = new String[100];
    public static String   timeText;
    public static int      recordCount;

    public static short[][] frameData = new short[151][];
    public static Font   smallFont = Font.getFont(0, 0,
            8);
    public static Font   largeFont = Font
                                       .getFont(64, 1, 0);
    public static Font   largeFont2 = Font
                                        .getFont(64, 1, 0);
    public static short[] data;
    public static boolean[] flags;
    public static String[]   labels    = new String[96];
    public static int bestScore;
    public static int carScreenY;
    public static byte difficulty;
    public static short[]  sineTable;
    public static Random   random;
    public static int phaseStart;
    public static int hits;
    public static int countdown;
    public static int cursorX;

    public static int[]    healthTable;
    public static int[]    slotY;
    public static int[]    ammoTable;
    public static int[]    itemTable;
    public static int[]    coinTable;

    public static int      lastFrameTick;
    public static byte       dotCount;
    public static int[]    particleX;
    public static int[]    particleX2;
    public static byte[]   particleKind;
    public static boolean flag;

    public static byte       gameState;
    public static ScoreRecord[] records;
    public static int        playerTotal;
    public static int        messageIndex;
    public static byte gameMode;
    public static byte[]     phaseSequence;
    public static byte       phaseIndex;
    public static byte       hintLevel;
    public static byte       gameStage;
    public static int keyState;
    public static int raceStartTime;
    public static String      currentTitle;
    public static int displayValue;
    public static int  elapsed;
    public static byte       recordMode;
    public static byte bestTime;
    public static int bonus;
    public static byte bestRank;
    public static byte[]     buffer2;
    public static boolean    exiting;
    public static int cursor;
    public static boolean    recordSaved;
    public static DataInputStream dataStream;
    public static int        helpKey;
    public static int commandKey;

    public static class ScoreRecord
    {
        public String name;
        public int    time;
        public int    value;
        public int    count;
        public int    distance;
        public String note;
    }

    // Fills a 360-entry sine table (scaled by 16384) with a fixed-point recurrence.
    public static final void buildSineTable() {

        // The table is built only once; later calls keep the existing one.
        if(sineTable != null) {
            return;
        }

        // i2 is a quarter-wave cosine scaled by 65536: 65536 at index 0 and 0 at 90. It comes from
        // a second-order recurrence in 2^30 fixed point, seeded with the first two values, and
        // each step is shifted down by 14 to reach the 65536 scale.
        int[]  i2 = new int[360];
        long l1 = 1073741824L;
        long l2 = 1073578287L;
        i2[0] = (int)(l1 >> 14);
        i2[1] = (int)(l2 >> 14);
        for(int i1 = 2; i1 < 90; i1++) {
            long l3 = (l2 * 2147156574L >> 30) - l1;
            i2[i1] = (int)(l3 >> 14);
            l1 = l2;
            l2 = l3;
        }

        i2[90] = 0;
        // Indexes 91..179 are the first quadrant mirrored about 90 and negated.
        for(int i1 = 89; i1 > 0; i1--) {
            i2[90 + i1] = -i2[90 - i1];
        }

        i2[180] = -65536;
        // Indexes 181..359 mirror 1..179 about 180, which completes the wave.
        for(int i1 = 179; i1 > 0; i1--) {
            i2[180 + i1] = i2[180 - i1];
        }

        sineTable = new short[360];
        for(int i1 = 0; i1 < 360; i1++) {
            // The cosine built in i2 is read 270 degrees ahead, which turns it into a sine. The
            // shift by 2 brings 65536 down to 16384 so every entry fits in a short, since 65536
            // would not.
            sineTable[i1] = (short)(i2[(270 + i1) % 360] >> 2);
        }

    }

    public static final int abs(int i1) {

        if(i1 < 0) {
            return -i1;
        }
        return i1;

    }

    public static final int nextRandom() {

        if(random == null) {
            random = new Random();
        }

        return abs(random.nextInt());

    }

    // Draws a row of flare sprites mirrored through the screen centre.
    public static final void drawLensFlare(Graphics graphics, int i1, int i2) {

        // Nothing is drawn unless the source point lies strictly inside the 128x128 screen.
        if(i2 > 0 && i2 < 128 && i1 > 0 && i1 < 128) {
            for(int i3 = 0; i3 < 5; i3++) {
                int i4;
                // i4 takes the values 0, 0, 1, 2, 0 for i3 = 0..4, which picks one of three flare
                // frames.
                if((i4 = i3 - 1) < 0) {
                    i4 = 0;
                }
                if(i4 > 2) {
                    i4 = 0;
                }
                // Offsets for i3 = 0..4 come out as -160, -24, -8, 16, 48, and each is scaled by
                // (64 - coordinate) / 64. For example, x 32 with offset 48 gives 64 + 24 = 88.
                int i5 = i3 * 2 - 5 << 4;
                if(i3 > 0 && i3 < 3) {
                    i5 >>= 1;
                }
                if(i3 == 0) {
                    i5 <<= 1;
                }
                drawSpriteFrame(graphics, 142 + i4, 64 + ((64 - i1) * i5 >> 6), 64 + ((64 - i2) * i5 >> 6), 3, 0);
            }
        }

    }

    public static final void initSlots() {

        healthTable = new int[16];
        slotY = new int[16];
        ammoTable = new int[16];
        itemTable = new int[16];
        coinTable = new int[16];
        for(int i1 = 0; i1 < 16; i1++) {
            // -65536 marks a free slot in coinTable; findFreeSlot and updateEffects both test for
            // this exact value.
            coinTable[i1] = -65536;
        }

    }

    // Returns a free slot, or the one started latest when all are in use.
    public static final int findFreeSlot() {

        int i1 = 0;
        int i2 = -1000;
        for(int i3 = 0; i3 < 16; i3++) {
            int i4;
            if((i4 = coinTable[i3]) == -65536) {
                return i3;
            }
            if(i4 > i2) {
                i2 = i4;
                i1 = i3;
            }
        }

        return i1;

    }

    public static final void spawnEffects(int count, int startX, int startY, int speedX, int speedY) {

        // There are only 16 slots; once they are all used, extra effects take over the slot
        // started latest.
        if(count > 16) {
            count = 16;
        }

        int i1 = elapsedTime;
        for(int i2 = 0; i2 < count; i2++) {
            int i3 = findFreeSlot();
            // Start times are staggered 80 ms apart. The first starts 300 ms in the past, so it
            // appears at once. With i2 of 4 or more the start is in the future, and updateEffects
            // skips those slots until elapsedTime reaches it.
            coinTable[i3] = i1 + i2 * 80 - 300;
            // Positions are stored at 4096 units per pixel, plus a random jitter of -8..+7.5
            // pixels. For example, startX 10 with jitter term 0 gives 40960.
            healthTable[i3] = ((startX << 16) + (nextRandom() % 32 - 16 << 15)) / 16;
            slotY[i3] = ((startY << 16) + (nextRandom() % 32 - 16 << 15)) / 16;
            ammoTable[i3] = speedX;
            itemTable[i3] = speedY;
        }

    }

    public static final void updateEffects() {

        int i1 = fontOffset & 1;
        int i2 = fontOffset >> 1 & 1;
        for(int i3 = 0; i3 < 16; i3++) {
            int i4;
            if((i4 = coinTable[i3]) != -65536) {
                int i5;
                // age is the time since the slot's start. Past 1200 ms the slot is freed; at 0 or
                // below it has not started and is not drawn.
                if((i5 = elapsedTime - i4) > 1200) {
                    coinTable[i3] = -65536;
                }
                else if(i5 > 0) {
                    // The frame index is 0 at 600 ms (mid-life) and reaches 2 toward the start and
                    // end. For example, age 100 gives 500/200 = 2.
                    int i6 = abs(i5 - 600) / 200;
                    // The pixel position is taken before this frame's move, so the sprite is drawn
                    // where it was one step earlier.
                    int i7 = healthTable[i3] * 16 >> 16;
                    int i8 = slotY[i3] * 16 >> 16;
                    healthTable[i3] += (ammoTable[i3] + (nextRandom() % 1000 - 500)) * throttle >> 7;
                    slotY[i3] += (itemTable[i3] + (nextRandom() % 1000 - 500)) * throttle >> 7;
                    if(i6 > 2) {
                        i6 = 2;
                    }
                    // Clearing bit 0 and adding the fontOffset bits moves the sprite by at most
                    // one pixel on each axis.
                    drawSpriteFrame(graphics2, 134 + i6, (i7 & 16777214) + i2, (i8 & 16777214) + i1, 3, 0);
                }
            }
        }

    }

    public static final void advanceAnimation(int i1, int i2) {

        // If the tick counter has gone backwards, the stamp is moved 1000 ticks behind it so the
        // next test fires.
        if(lastFrameTick > tickCount) {
            lastFrameTick = tickCount - 1000;
        }
        // Every 200 ticks the dot count cycles 0..3 and the screen is repainted.
        if(tickCount - lastFrameTick > 200) {
            if(++dotCount > 3) {
                dotCount = 0;
            }

            waitForPaint();
            lastFrameTick = tickCount;
        }

    }

    public static final void drawLoadingText() {

        fillGradientRect(graphics2, 0, 0, 128, 128, 16777215, 12108001, 8);
        graphics2.setColor(16777215);
        String s1 = new StringBuffer().append(labels[48]).toString();
        for(int i1 = 0; i1 < dotCount; i1++) {
            s1 = new StringBuffer().append(s1).append('.').toString();
        }

        drawText(graphics2, 1024, s1, 4, 127 - getFontHeight(0), 20);
    }

    public static final void updateParticles() {

        graphics2.setColor(15658734);
        for(int i1 = 0; i1 < 10; i1++) {
            // Particle coordinates use 8 fractional bits. Higher kinds move left faster: kind 3
            // moves 16 units per unit of throttle.
            particleX[i1] -= throttle * (1 + particleKind[i1] << 2);
            particleX2[i1] += throttle * particleKind[i1] + (128 - (particleX[i1] >> 8) >> 4);
            // A particle that goes past 32 pixels off the left edge, or reaches the bottom (y
            // 128), respawns at the right edge with a random y in 0..127 and a random kind in
            // 0..3.
            if(particleX[i1] < -8192 || particleX2[i1] >= 32768) {
                particleX[i1] = 32768;
                particleX2[i1] = nextRandom() % 128 << 8;
                particleKind[i1] = (byte)(nextRandom() % 4);
            }
            // Needs sineTable built first. A sine of +-16384 becomes a horizontal wobble of at
            // most 2 pixels.
            drawSpriteFrame(graphics2, 137 + particleKind[i1], (particleX[i1] >> 8) + (sineTable[((tickCount >> 2) + (i1 << 4)) % 360] << 2 >> 15), particleX2[i1] >> 8, 20, 0);
        }

    }

    // Copies the records and bubble-sorts them in descending order.
    public static final ScoreRecord[] sortedRecords(int i1) {

        // The sort works on copies so that the order of records stays unchanged; callers may also
        // edit the copies.
        ScoreRecord[] o1 = new ScoreRecord[playerTotal];
        for(int i2 = 0; i2 < playerTotal; i2++) {
            o1[i2] = new ScoreRecord();
            o1[i2].name = records[i2].name;
            o1[i2].value = records[i2].value;
            o1[i2].count = records[i2].count;
            o1[i2].time = records[i2].time;
            o1[i2].distance = records[i2].distance;
            o1[i2].note = records[i2].note;
        }

        for(int i2 = 0; i2 < playerTotal; i2++) {
            for(int i3 = 0; i3 < playerTotal - 1; i3++) {
                int i5;
                int i6;
                if(i1 == 0 || gameStage == 8 || gameState == 8) {
                    i5 = o1[i3].value;
                    i6 = o1[i3 + 1].value;
                }
                else {
                    i5 = o1[i3].time;
                    i6 = o1[i3 + 1].time;
                }
                // Descending order. Ties are never swapped, so equal entries keep their stored
                // order. With playerTotal 0 an empty array is returned.
                if(i5 < i6) {
                    ScoreRecord o2 = o1[i3];
                    o1[i3] = o1[i3 + 1];
                    o1[i3 + 1] = o2;
                }
            }

        }

        return o1;

    }

    public static final void updateTimeText() {

        StringBuffer o1 = new StringBuffer(8);
        elapsed = elapsedTime - raceStartTime;
        int i1 = elapsed / 1000;
        int i2 = elapsed % 1000 / 10;
        // Format is m:ss.cc. Under a minute the text gets a literal "00:", and minutes are not
        // padded. For example, 75430 ms gives "1:15.43".
        if(i1 >= 60) {
            o1.append(i1 / 60);
            o1.append(":");
            i1 %= 60;
        }
        else {
            o1.append("00:");
        }
        if(i1 < 10) {
            o1.append("0");
        }
        o1.append(i1);
        o1.append(".");
        if(i2 < 10) {
            o1.append("0");
        }
        o1.append(i2);
        timeText = o1.toString();
    }

    public static final void drawDialog(String s1, String s2, int i3, int i4, int i5) {

        int i6;
        // The box top centres three lines on y 64 but never goes above half a line from the top.
        if((i6 = 64 - getFontHeight(0) * 3 >> 1) < getFontHeight(0) >> 1) {
            i6 = getFontHeight(0) >> 1;
        }
        int i2 = 0;
        i2 = textWidth(0, s1);
        int i7 = 0;
        // A second line grows the box by about one line height and moves the two texts half a line
        // above and below.
        if(s2 != null) {
            i7 = getFontHeight(0) >> 1;
            int i1;
            if((i1 = textWidth(0, s2)) > i2) {
                i2 = i1;
            }
        }

        drawBorderedRect(graphics2, 64 - (i2 >> 1) - 8, i6 - i7, i2 + 16, 8 + getFontHeight(0) + (i7 << 1), i3, i4, 2);
        graphics2.setColor(i5);
        drawText(graphics2, 0, s1, 64, i6 + 4 - i7, 17);
        if(i7 != 0) {
            drawText(graphics2, 0, s2, 64, i6 + 4 + i7, 17);
        }
    }

    public static final void drawStatusBar(String s1, int i2) {

        int i4;
        // The panel is the text width plus padding, plus an 11-pixel icon and a gap. It is
        // right-aligned to end at x 126.
        int i3 = (i4 = measureText(s1) + 6) + 11 + 3;
        int i5 = 126 - i3;
        graphics2.setColor(6844560);
        graphics2.fillRect(i5, 2, i3, 11);
        drawSpriteFrame(graphics2, 148, i5 + 1, 3, 20, 0);
        graphics2.setColor(0);
        graphics2.fillRect(i5 + 11 + 2, 3, i4, 9);
        for(String s2 = timeText; s2.length() < s1.length(); s2 = new StringBuffer("*").append(s2).toString()) {
            ;
        }

        drawDigits(timeText, i5 + 11 + 2 + 3, 5, 20);
        // A negative value hides the bar. 0..256 fills the bar width proportionally, so 128 fills
        // half.
        if(i2 >= 0) {
            if(i2 > 256) {
                i2 = 256;
            }
            graphics2.setColor(6844560);
            graphics2.drawRect(2, 2, i5 - 4, 10);
            graphics2.setColor(0);
            graphics2.fillRect(3, 3, i5 - 4 - 1, 9);
            graphics2.setColor(13171712);
            graphics2.fillRect(4, 4, (i2 * (i5 - 4 - 3)) >> 8, 7);
        }
    }

    public static final byte[] serializeRecords() {

        byte[] o1 = null;
        try {
            ByteArrayOutputStream o2 = new ByteArrayOutputStream(1024);
            DataOutputStream o4;
            (o4 = new DataOutputStream(o2)).writeByte(playerTotal);
            o4.writeByte(phaseIndex);
            o4.writeByte(messageIndex);
            o4.writeByte(recordMode);
            for(int i2 = 0; i2 < playerTotal; i2++) {
                ScoreRecord o3 = records[i2];
                o4.writeUTF(o3.name);
                o4.writeInt(o3.value);
                o4.writeInt(o3.count);
                o4.writeInt(o3.time);
                o4.writeInt(o3.distance);
                o4.writeUTF(o3.note);
            }

            return o2.toByteArray();
        }
        catch(Exception _ex) {
            return o1;
        }

    }

    public static final void loadRecords() {

        // Returns without change when nothing is saved under this name.
        if((buffer2 = loadRecord("pwgcontinue")) == null) {
            return;
        }
        data[200] = 0;
        ByteArrayInputStream o3 = new ByteArrayInputStream(buffer2);
        DataInputStream o1 = new DataInputStream(o3);
        try {
            // If the data is truncated, the read stops at the exception and records keeps the
            // entries read so far. Later slots stay null.
            playerTotal = o1.readByte();
            phaseIndex = o1.readByte();
            messageIndex = o1.readByte();
            recordMode = o1.readByte();
            records = new ScoreRecord[playerTotal];
            for(int i2 = 0; i2 < playerTotal; i2++) {
                records[i2] = new ScoreRecord();
                records[i2].name = o1.readUTF();
                records[i2].value = o1.readInt();
                records[i2].count = o1.readInt();
                records[i2].time = o1.readInt();
                records[i2].distance = o1.readInt();
                records[i2].note = o1.readUTF();
            }

            return;
        }
        catch(Exception _ex) {
            return;
        }

    }

    public static final void clearSavedGame() {

        // Only acts after a successful loadRecords, because buffer2 is set only there.
        if(buffer2 != null) {
            data[200] = 2;
            deleteRecord("pwgcontinue");
            buffer2 = null;
            recordSaved = false;
        }

    }

    public static final int drawRecordStat(int i1) {

        int i3 = records[messageIndex].time;
        int i4 = records[messageIndex].count;
        int i5 = records[messageIndex].distance;
        if(i1 == 3) {
            // Mode 3 packs distance into the upper 16 bits and count into the lower 16.
            // formatValue reads the distance back with >>16.
            i4 = (i5 << 16) + i4;
        }
        return addScore(i1, records[messageIndex].name, i3, i4, 0, null);
    }

    public static final String formatTime(int i2) {

        int i1 = i2 / 1000;
        int i3 = i2 % 1000 / 10;
        StringBuffer o1 = new StringBuffer(8);
        // Unlike updateTimeText, times under a minute have no minutes field. For example, 5430
        // gives "05.43".
        if(i1 >= 60) {
            o1.append(i1 / 60);
            o1.append(":");
            i1 %= 60;
        }
        if(i1 < 10) {
            o1.append("0");
        }
        o1.append(i1);
        o1.append(".");
        if(i3 < 10) {
            o1.append("0");
        }
        o1.append(i3);
        return o1.toString();
    }

    public static final String formatValue(int i1, int i2) {

        int i3 = levelBounds[i2];
        if(i1 == 1 || i1 == 4 || i1 == 2) {
            // Times in modes 1, 2 and 4 are stored negated so that a descending sort puts the
            // fastest first; negating again gives a positive time to print.
            return formatTime(-i3);
        }
        if(i1 == 0) {
            return new StringBuffer().append(i3).toString();
        }
        // levelBounds holds values at 0..9, ranks at 10..19 and packed distances from 20 on.
        String[] o1 = {
                new StringBuffer().append(i3).toString(), formatDistance(levelBounds[i2 + 20] >> 16)
        };
        return replacePlaceholder(labels[72], o1);
    }

    public static final void drawRecordList() {

        ScoreRecord[] o3 = null;
        if(advanced && gameStage == 6) {
            stopAllSounds();
            playSound(8, 128, 1);
        }
        if(gameStage == 6 || gameStage == 8) {
            hintLevel = phaseSequence[phaseIndex];
        }
        else if(gameState == 8) {
            hintLevel = 0;
        }
        if(gameStage != 6 && gameStage != 8 && gameState != 8) {
            loadScores(hintLevel);
        }
        else {
            o3 = sortedRecords(hintLevel);
        }
        StringBuffer o4 = new StringBuffer();
        String s1;
        if(gameState == 8) {
            s1 = labels[76];
        }
        else if(gameStage == 8) {
            s1 = labels[88];
        }
        else if(gameStage == 6) {
            s1 = labels[53 + hintLevel];
        }
        else {
            s1 = labels[53 + hintLevel];
        }
        o4.append(s1);
        o4.append("\n\n");
        int i2;
        // High-score tables always list 10 rows. Result lists show one row per player.
        if(!advanced || gameStage == 7 || gameState == 9) {
            i2 = 10;
        }
        else {
            i2 = playerTotal;
        }
        int i1 = 0;
        for(int i4 = 0; i4 < i2; i4++) {
            String s2;
            int i6;
            String s4;
            if(gameStage == 6 || gameStage == 8 || gameState == 8) {
                s2 = o3[i4].name;
                i6 = i4 + 1;
                if(gameStage == 8 || gameState == 8) {
                    i1 = o3[i4].value;
                    s4 = new StringBuffer().append(i1).toString();
                }
                else {
                    if(hintLevel == 1 || hintLevel == 2 || hintLevel == 4) {
                        // The time is negated on the sorted copy only; records is left as it is.
                        o3[i4].time = -o3[i4].time;
                    }
                    s4 = o3[i4].note;
                }
            }
            else {
                i1 = levelBounds[i4];
                s2 = names[i4];
                i6 = levelBounds[i4 + 10];
                s4 = formatValue(hintLevel, i4);
            }
            if(advanced) {
                // Marks the entries that belong to the current player's records.
                for(int i7 = 0; i7 < records.length; i7++) {
                    if(s2.equals(records[i7].name) && ((gameStage == 7 && i1 == records[i7].time) || (gameState == 9 && i1 == records[i7].value))) {
                        o4.append('\u0018');
                    }
                }
            }
            String s5;
            String[] o5;
            if(gameStage == 6) {
                if(phaseSequence[phaseIndex] == 3) {
                    o3[i4].note = formatDistance(o3[i4].distance);
                }
                s5 = labels[74];
                o5 = new String[] {
                        new StringBuffer().append(i6 < 10 ? " " : "").append(i6).toString(),
                        s2,
                        o3[i4].note,
                        new StringBuffer().append(o3[i4].count).toString()
                };
            }
            else {
                s5 = labels[73];
                o5 = new String[] {
                        new StringBuffer().append(i6 < 10 ? " " : "").append(i6).toString(),
                        s2,
                        s4
                };
            }
            o4.append(replacePlaceholder(s5, o5));
        }

        wrapText(0, o4.toString(), 112, 127 - getFontHeight(0) - 8 - 39, true);
        cursor = 0;
    }

    public static final void drawHeader() {

        drawHeader2();
        if(gameStage == 7 || gameStage == 6 || gameStage == 8 || gameState == 8 || gameState == 9) {
            helpKey = 49;
        }
        else {
            helpKey = -1;
        }
        commandKey = !advanced ? 27 : 44;
        graphics2.setColor(6781074);
        drawTextLines(graphics2, 0, 8, 39, cursor);
        if(lineCount > itemCount) {
            boolean b1 = false;
            if(cursor > 0) {
                b1 = true;
            }
            boolean b2 = false;
            if(cursor < lineCount - itemCount) {
                b2 = true;
            }
            drawScrollArrows(b1, b2);
        }
        if(!advanced) {
            drawSpriteFrame(graphics2, 114, 17, 17, 6, 0);
            drawSpriteFrame(graphics2, 114, 111, 17, 10, 4);
        }
    }

    public static final void handleKey(int i1) {

        if(matchesCode(i1, 196635)) {
            if(gameStage == 6) {
                if(bestRank != -1) {
                    hintLevel = (byte) (phaseSequence[phaseIndex] + 1 - 1);
                    loadScores(hintLevel);
                    exitRequested = true;
                    gameStage = 7;
                    cursor = 0;
                    drawRecordList();
                }
                else if(gameMode == 2) {
                    advanceStage();
                }
                else {
                    gameStage = 8;
                    drawRecordList();
                    cursor = 0;
                    exitRequested = true;
                }
            }
            else if(gameStage == 7) {
                clearScores();
                hintLevel = 0;
                if(phaseIndex == phaseSequence.length - 1) {
                    advanceStage();
                }
                else {
                    gameStage = 8;
                    drawRecordList();
                    cursor = 0;
                    exitRequested = true;
                }
            }
            else if(gameStage == 8) {
                advanceStage();
            }
            else if(gameState == 10) {
                gameState = 8;
                drawRecordList();
                cursor = 0;
            }
            else if(gameState == 8 || gameState == 9) {
                // From the results list, a set bestTime shows the second table before leaving.
                // Otherwise the game goes to state 3.
                if(gameState == 8 && bestTime != -1) {
                    gameState = 9;
                    hintLevel = 0;
                    drawRecordList();
                    cursor = 0;
                }
                else {
                    stopAllSounds();
                    System.gc();
                    gameState = 3;
                    exiting = true;
                    System.gc();
                }
            }
            return;
        }
        if(!advanced) {
            if(matchesCode(i1, 131093)) {
                // hintLevel wraps within 0..4 in both directions.
                if(--hintLevel < 0) {
                    hintLevel = 4;
                }
                cursor = 0;
                drawRecordList();
                blinkPhase = true;
            }
            if(matchesCode(i1, 131091)) {
                if(++hintLevel > 4) {
                    hintLevel = 0;
                }
                cursor = 0;
                drawRecordList();
                blinkPhase = true;
            }
        }
        // Scrolling is clamped to 0..lineCount - itemCount and only runs when the text is longer
        // than the view.
        if(lineCount > itemCount) {
            if(matchesCode(i1, 131095) && cursor > 0) {
                cursor--;
                exitRequested = true;
            }
            if(matchesCode(i1, 131097) && cursor < lineCount - itemCount) {
                cursor++;
                exitRequested = true;
            }
        }
    }

    public static final int stageBase(int i1, int i2) {

        if(i1 == 0) {
            return 940 - i2 * 37;
        }
        if(i1 == 1) {
            return -(58000 + i2 * 1198);
        }
        if(i1 == 3) {
            return 240 - i2 * 5;
        }
        if(i1 == 4) {
            return -(52500 + i2 * 718);
        }
        // Every mode not tested above, including 2, takes this formula.
        return -(47500 + i2 * 1573);
    }

    public static final int stageScale(int i1, int i2) {

        if(i1 == 1) {
            // For i2 0 each mode gives 250. For example, (95000 - 58000) / 148 = 250.
            return (95000 + -(58000 + i2 * 1198)) / 148;
        }
        if(i1 == 3) {
            // Mode 3 keeps its limit in the upper 16 bits, matching the packed distance format.
            return 11200 - i2 * 250 << 16;
        }
        if(i1 == 4) {
            return (65000 + -(52500 + i2 * 718)) / 50;
        }
        if(i1 == 2) {
            return (75000 + -(47500 + i2 * 1573)) / 110;
        }
        return -1;
    }

    public static final String getSignature(int i1, int i2) {

        return "Pip";
    }
}
