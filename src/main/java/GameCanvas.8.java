import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Track setup, the race physics step and the drawing of the race scene.
public final class GameCanvas extends FullCanvas implements Runnable {

    public static DataInputStream dataStream;

    public static boolean paused = false;

    public static short[][] frameData = new short[151][];

    public static Font largeFont =
        Font.getFont(Font.FACE_PROPORTIONAL, 1, Font.SIZE_MEDIUM);

    public static int lastFontKey = -1;

    public static Sound[] sounds;

    public static String[] textTable = new String[96];

    public static boolean[] keyDown = new boolean[80];

    public static Graphics graphics2;

    public static int animSeed;

    public static int currentTime;

    public static int deltaTime;

    public static boolean blinkPhase;

    public static int blinkRef;

    public static boolean dirty3;

    public static boolean pendingAction;

    public static RandomSource random2;

    public static byte[] bestTimes;

    public static int[] hitValues = new int[100];

    public static int focusIndex;

    public static int hits;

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

    public static int waitTime;

    public static boolean flying;

    public static byte seedBytes[];

    public static int bumpOffsets[];

    public static int curvatures[];

    public static int counterTable[];

    public static String message;

    public static String subMessage;

    public static String deltaText;

    public static int playerTotal;

    public static byte gameMode;

    public static byte gameStage;

    public static boolean finished2;

    public static String timeText;

    public static int raceStartTime;

    public static int keyState;

    public static int bonusStep;

    public static int elapsed;

    public static String statusText2;

    /**
     * Builds three 256-entry tables from 128 seed bytes, two per group of four entries.
     * counterTable holds each step; bumpOffsets is the halved running sum of it, and curvatures
     * the quartered running sum of the second bytes.
     */
    public static final void initTrackTables() {
        seedBytes = loadByteBlock(0, 0, 128, ((byte []) (null)));
        bumpOffsets = new int[256];
        curvatures = new int[256];
        counterTable = new int[256];
        // A zero first byte means no stored splits.
        if (bestTimes[8] == 0) {
            bestTimes[8] = 20;
            bestTimes[9] = 60;
            bestTimes[10] = 35;
            bestTimes[11] = 55;
        }
        int stepX = 0;
        int stepY = 0;
        int accX = 0;
        byte byteX = 0;
        byte byteY = 0;
        int accY = 0;
        int signA = 1;
        int prevSign = 1;
        for(int index = 0; index < 256; index++) {
            int group = index / 4;
            int phase = index % 4;
            int inversePhase = 4 - phase;
            // Re-picks the direction every 32 entries, which is eight groups.
            if(index % 32 == 0)
                signA = nextRandom() % 2 * 2 - 1;
            if(phase == 0) {
                int prevGroup;
                // Group 0 blends with itself.
                if((prevGroup = group - 1) < 0)
                    prevGroup = 0;
                // prevSign is the sign the previous group used, so its part fades out in its own
                // direction.
                stepX = seedBytes[prevGroup * 2] * prevSign;
                stepY = seedBytes[group * 2] * signA;
                byteX = seedBytes[prevGroup * 2 + 1];
                byteY = seedBytes[group * 2 + 1];
            }
            // Blends linearly from the previous group's value at phase 0 toward this group's.
            int dx = stepX * inversePhase + stepY * phase;
            accX += dx;
            accY += byteX * inversePhase + byteY * phase;
            bumpOffsets[index] = accX >> 1;
            curvatures[index] = accY >> 2;
            counterTable[index] = dx;
            prevSign = signA;
        }

        seedBytes = null;
        loadSpriteGroup(0);
        loadSpriteGroup(3);
        keyState = currentTime;
    }

    public static final void releaseTrackData() {
        unloadSpriteGroup(0);
        unloadSpriteGroup(3);
        seedBytes = null;
    }

    public static final void resetRaceState() {
        timeText = "00:00.00";
        barOffset = 0;
        cursorY = 0;
        anchorX = 0;
        phaseStart = 0;
        anchorY = 0;
        height = 0;
        hitCount = 0;
        pressCount = 0;
        lastCheckpoint = 30;
        bestScore = 2000;
        // These match the intro camera at its first instant: 2000 gives 32 + (4000000 >> 16) = 93,
        // messageState -15 and pitchOffset -70, so stage 3 starts without a jump.
        bestScore = 32 + (bestScore * bestScore >> 16);
        messageState = -lastCheckpoint * 128 >> 8;
        pitchOffset = -bestScore * 128 * 3 >> 9;
        curvePos = 0;
        distance = 0;
        carFrame = 0;
        animFrame = 0;
        message = null;
        subMessage = null;
        overlayState = 0;
        waitTime = 0;
    }

    /**
     * Stage 3 is a 2000-long intro camera move; only stage 4 runs physics and race logic.
     */
    public static final void updateRace() {
        if(gameStage == 3)
            if(currentTime - raceStartTime > 2000) {
                gameStage = 4;
                keyState = currentTime;
            } else {
                // Runs from -2000 up to 0 during the intro; squared and shifted by 17 it eases
                // from 30 to 0, while bestScore eases from 93 to 32.
                lastCheckpoint = currentTime - raceStartTime - 2000;
                lastCheckpoint = lastCheckpoint * lastCheckpoint >> 17;
                bestScore = 2000 - (currentTime - raceStartTime);
                bestScore = 32 + (bestScore * bestScore >> 16);
                messageState = -lastCheckpoint * 128 >> 8;
                pitchOffset = -bestScore * 128 * 3 >> 9;
            }
        if(gameStage != 4)
            return;
        updateTimeText();
        if(elapsed >= 1000)
            finished2 = true;
        advancePhysics();
        int trackPos;
        int segIndex;
        // One segment is 1024 units of barOffset. The sample point trails barOffset by 7680, seven
        // and a half segments.
        int prevSeg = (segIndex = (trackPos = barOffset - 7168 - 512) / 1024) - 1;
        if(segIndex < 0)
            segIndex = 0;
        if(prevSeg < 0)
            prevSeg = 0;
        if(segIndex >= 256)
            segIndex = 255;
        if(prevSeg >= 256)
            prevSeg = 255;
        // Near the start trackPos is negative, so frac is negative and invFrac is above 1024. Both
        // indices are clamped to 0 then, so the weights still sum to 1024.
        int frac = trackPos % 1024;
        int invFrac = 1024 - frac;
        hitCount = (bumpOffsets[prevSeg] * invFrac + bumpOffsets[segIndex] * frac) >> 10;
        pressCount = (curvatures[prevSeg] * invFrac + curvatures[segIndex] * frac) >> 10;
        // The slope is read five segments ahead of the offsets; the split checks below also use
        // this shifted index.
        segIndex += 5;
        prevSeg += 5;
        if(segIndex >= 256)
            segIndex = 255;
        if(prevSeg >= 256)
            prevSeg = 255;

        int slope;
        // slope keeps the x1024 weight of the blend. anchorY grows with it and with cursorY, with
        // the opposite sign.
        anchorY = -((slope = counterTable[prevSeg] * invFrac + counterTable[segIndex] * frac) * (cursorY >> 7) >> 18);
        // ±900 is the lateral limit; beyond it the car counts as flying and phaseStart is pinned
        // at the limit.
        if(phaseStart <= 900 && phaseStart >= -900) {
            flying = false;
            int lateralError;
            // waitTime limits the warning sound to once per 1000 of animSeed. Leaving the range
            // sets it 1000 ahead, which mutes the warning for 2000.
            if(abs(lateralError = anchorY - phaseStart) > 256 && animSeed - waitTime > 1000) {
                waitTime = animSeed;
                playSound(15, 128, 1);
            }
            int effectDx = -lateralError * (nextRandom() % 400);
            int effectDy = cursorY * (nextRandom() % 400) >> 9;
            spawnEffects((deltaTime * abs(lateralError)) >> 13, carScreenX + (effectDx >> 11), cursor2 + (effectDy >> 11), effectDx, effectDy);
        } else {
            // Vibration and the crash sound fire only on the frame the car leaves the range.
            if(!flying) {
                vibrate(800);
                playSound(14, 128, 1);
                waitTime = animSeed + 1000;
            }
            flying = true;
            if(phaseStart < 0)
                phaseStart = -900;
            else
                phaseStart = 900;
            int lateralKick = phaseStart * (nextRandom() % 4000);
            int kickY = nextRandom() % 40000 - 30000;
            spawnEffects(10, carScreenX, cursor2, lateralKick, kickY);
        }
        int sign = 1;
        if(phaseStart < 0)
            sign = -1;
        // Maps |phaseStart| onto 0..64 along a parabola: 0 gives 0, and 900 gives (1048576 -
        // 124*124) >> 14 = 63. The sign is restored afterwards.
        curvePos = 1024 - abs(phaseStart);
        if(curvePos < 0)
            curvePos = 0;
        curvePos = (1048576 - curvePos * curvePos) >> 14;
        curvePos *= sign;
        distance = phaseStart >> 4;
        // For example, 900 gives 56*56*3 >> 6 = 147.
        distance = distance * distance * 3 >> 6;
        int yawSign = 1;
        if(anchorY < 0)
            yawSign = -1;
        carFrame = 1024 - abs(anchorY);
        if(carFrame < 0)
            carFrame = 0;
        carFrame = (1048576 - carFrame * carFrame) >> 14;
        carFrame *= yawSign;
        animFrame = anchorY >> 4;
        animFrame = animFrame * animFrame * 3 >> 6;
        int bias;
        if((bias = 32 - (cursorY >> 10)) < 0)
            bias = 0;
        // The shift binds looser than the subtraction, so this is (old - target) >> 1 and settles
        // at the negated target; bestScore below instead halves toward its target.
        lastCheckpoint = lastCheckpoint - ((curvePos >> 1) - (slope >> 12)) >> 1;
        bestScore = bestScore + ((distance >> 1) + bias) >> 1;
        // Moves an eighth of the way each frame, so messageState settles at -(lastCheckpoint / 2).
        // This is the same relation resetRaceState uses (30 gives -15).
        messageState = messageState * 7 - (lastCheckpoint * 128 >> 8) >> 3;
        pitchOffset = pitchOffset * 7 - (bestScore * 128 >> 8) >> 3;
        // 198656 is 194 segments of 1024.
        if(trackPos > 198656) {
            int remaining;
            // One point per 50 below 65000, and zero at or past it; elapsed 40000 gives 500.
            if((remaining = 65000 - elapsed) <= 0)
                bonusStep = 0;
            else
                bonusStep = remaining / 50;
            statusText2 = timeText;
            // Below 60000 the first three characters of the time text are dropped.
            setMessage(-elapsed, bonusStep, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);
            playSound(7, 128, 1);

            showResultMessage();

            return;
        }
        // Split time at the first two checkpoints, compared with the stored best
        if(segIndex % 64 >= 7 && segIndex % 64 <= 12 && message == null) {
            int section;
            // Fires in positions 7..12 of each 64 for sections 1 and 2 only; a set message stops a
            // second trigger. Inside the window the method returns even for other sections,
            // skipping the overlay steps.
            if((section = segIndex >> 6) > 0 && section < 3) {
                playSound(13, 128, 1);
                overlayState = 1;
                message = replacePlaceholder(textTable[93], (new StringBuffer()).append(section).toString(), 1);
                subMessage = (new StringBuffer()).append(timeText).toString();
                int elapsedNow = elapsed;
                int diff;
                // Each section has two bytes from index 8: elapsed/1000 and (elapsed/10)%100, so
                // 20,60 means 20600 and 35,55 means 35550. A positive diff beats the stored split,
                // which is then overwritten; diff was taken first, so the delta is against the old
                // value.
                if((diff = bestTimes[8 + (section - 1 << 1)] * 1000 + bestTimes[8 + ((section - 1 << 1) + 1)] * 10 - elapsedNow) > 0) {
                    // The byte holds elapsed/1000 only while it stays below 128.
                    byte minutes = (byte)(elapsedNow / 1000);
                    byte seconds = (byte)((elapsedNow / 10) % 100);
                    bestTimes[8 + (section - 1) * 2] = minutes;
                    bestTimes[8 + ((section - 1) * 2 + 1)] = seconds;
                    deltaText = "- ";
                } else {
                    diff = -diff;
                    deltaText = "+ ";
                }
                // Formats as sign, two digits, colon, two digits: diff 2350 gives "- 02:35".
                byte minutes = (byte)(diff / 1000);
                byte seconds = (byte)((diff / 10) % 100);
                if(minutes < 10)
                    deltaText = (new StringBuffer()).append(deltaText).append('0').toString();
                deltaText = (new StringBuffer()).append(deltaText).append(minutes).append(':').toString();
                if(seconds < 10)
                    deltaText = (new StringBuffer()).append(deltaText).append('0').toString();
                deltaText = (new StringBuffer()).append(deltaText).append(seconds).toString();
                playSound(13, 128, 1);
            }
            return;
        }
        // The delta replaces the split, except with several players in mode 1, where it is
        // skipped.
        if(overlayState == 1 && segIndex % 64 > 12 && segIndex % 64 <= 17) {
            if(gameMode == 1 && playerTotal > 1) {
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

    /**
     * deltaTime is banked in height and spent in fixed steps of 20. The remainder, -19..0, carries
     * to the next frame, so the result does not depend on frame rate.
     */
    public static final void advancePhysics() {
        height += deltaTime;
        int steer = 0;
        if(isKeyDown(131093))
            steer -= 20;
        if(isKeyDown(131091))
            steer += 20;
        for(; height > 0; height -= 20) {
            int pull = (anchorY * 12 >> 3) - phaseStart;
            anchorX += steer + (pull >> 4);
            // Keeps 990/1024 of the lateral velocity per step.
            anchorX = anchorX * 990 >> 10;
            phaseStart += anchorX >> 4;
            int error;
            int errorSq;
            int damping;
            // Damping drops as the car strays from anchorY: error 0 gives 4080, 256 gives 4064,
            // and 900 gives 4080 - (197 + 9) = 3874.
            damping = 4080 - ((errorSq = (error = anchorY - phaseStart) * error >> 12) + (errorSq * errorSq >> 12));
            if(flying)
                damping = damping * 7 >> 3;
            if(damping < 128)
                damping = 128;
            cursorY += 400;
            // Speed settles where v = (v + 400) * d / 4096: about 102000 at 4080, and about 2700
            // when flying (3570). The 128 floor keeps damping positive, so cursorY never turns
            // negative.
            cursorY = cursorY * damping >> 12;
            barOffset += cursorY >> 10;
        }

    }

    /**
     * Rows are painted far to near: depth drops 1024 per row as segment counts down. Each row
     * fills between its projected edges and those kept from the row before.
     */
    public static final void drawScene() {
        int sprites[] = {
            145, 71, 146, 72, 147
        };
        int depth = 10000 + -(barOffset % 1024) + 1024;
        int segment = barOffset / 1024;
        int row = 0;
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int prevLeftY = 64 + pitchOffset;
        int prevRightY = 64 + pitchOffset;
        int prevFarY = 64 + pitchOffset;
        int prevLeftX = 64 + messageState;
        int prevRightX = 64 + messageState;
        int prevFarX = 0;
        int prevCurvature = 0;
        int palette[] = {
            0xedf3f6, 0xd7e7ee, 0xbcd8e4, 0xa5ced3, 0xf4f9f9, 0xf0f8f8, 0xe4f6f6, 0xd7f5f5,
            0xd5dbde, 0x9babb2, 0x809ca8, 0x6992a2, 0xd8dbdb, 0xb4bcbc, 0xafb9b9, 0x9bb9b9
        };
        int horizonY = 40 + (((bestScore * 128) >> 12) + pitchOffset);
        int scroll;
        segment -= 2;
        depth -= 2048;

        scroll = ((-lastCheckpoint * 128) >> 9) + ((hitCount * 128) >> 9) - (messageState << 2);
        do {

            depth -= 1024;
            int screenYL, screenYR, screenYFar;
            int screenXL, screenXR, screenXC;

            int scale = 0;
            // +100 keeps the remainder at 0 or 1 while segment is slightly negative near the
            // start.
            int lane = (segment + 100) % 2;
            int segClamped = segment;

            if(segment < 0)
                segClamped = 0;
            if(segClamped >= 256)
                segClamped = 255;
            int dxCenter = bumpOffsets[segClamped] - hitCount;
            int dyCenter = curvatures[segClamped] - pressCount;
            int zNear;
            int tier;
            if((tier = (zNear = (10000 - depth + 256) >> 4) * 24 >> 12) < 0)
                tier = 0;
            if(tier >= 4)
                tier = 3;
            int leftSlope = counterTable[segClamped] * 128 >> 10;
            int rightSlope = -(counterTable[segClamped] * 128 >> 10);
            if(leftSlope < 0)
                leftSlope = 0;
            if(rightSlope < 0)
                rightSlope = 0;
            if(depth > 100) {
                // Division runs before the multiply; depth above 100 guards it.
                scale = 0x1e07fb6 / depth * 69 >> 3;
                screenYL = 64 + pitchOffset + ((scale * ((dyCenter + bestScore) - leftSlope)) >> 19);
                screenYR = 64 + pitchOffset + ((scale * ((dyCenter + bestScore) - rightSlope)) >> 19);
                screenYFar = 64 + pitchOffset + ((scale * ((dyCenter + bestScore) + 110)) >> 19);
                screenXL = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) - 100)) >> 19);
                screenXR = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) + 100)) >> 19);
                screenXC = 64 + messageState + ((scale * (dxCenter + lastCheckpoint)) >> 19);
            } else {
                screenYL = 128;
                screenYR = 128;
                screenYFar = 128;
                screenXL = 0;
                screenXR = 128;
                screenXC = 64;
            }
            // tier 0..3 plus lane gives 0..7; +8 picks the second half of the palette. Sprites
            // 5..20 follow.
            int palIndex = tier + lane * 4;
            int colorA = palette[palIndex + 8];
            int colorB = palette[palIndex];
            if(row == 0) {
                // Row 0 only paints the background and stores its edges; strips start at row 1.
                fillGradientRect(graphics2, 0, 0, 128, horizonY, 0x172ca, 0x5db8ff, 8);
                graphics2.setColor(0xffffff);
                int groundTop = screenYL;
                if(screenYR > groundTop)
                    groundTop = screenYR;
                if(groundTop > 0)
                    graphics2.fillRect(0, horizonY, 128, groundTop - horizonY);
                graphics2.fillRect(screenXL, groundTop, screenXR - screenXL, screenYFar - groundTop);
                int offsetA;
                // The 0x640000 keeps the dividend positive so % gives a non-negative phase. Rails
                // move at 10/64 of scroll, pillars at 1/8.
                for(int pillarX = -(offsetA = ((scroll + 0x640000) >> 3) % 66); pillarX < 128; pillarX += 66)
                    drawSpriteFrame(graphics2, 109, pillarX, horizonY, 36, 0);

                int offsetB;
                for(int railX = -(offsetB = ((scroll * 10 + 0x640000) >> 6) % 44); railX < 128; railX += 44)
                    drawSpriteFrame(graphics2, 110, railX, horizonY, 20, 0);

                drawSpriteFrame(graphics2, 141, -14 - (scroll >> 3), horizonY - 32, 3, 0);
            } else {
                if(segment % 64 == 0) {
                    int bandTop = 64 + pitchOffset + ((scale * ((dyCenter + bestScore) - leftSlope - 150)) >> 19);
                    int bandBottom = 64 + pitchOffset + ((scale * ((dyCenter + bestScore) - leftSlope - 90)) >> 19);
                    int bandH = bandBottom - bandTop;
                    int fade = 0;
                    int alpha;
                    // alpha reaches its cap of 256 at depth 8192.
                    if((alpha = depth >> 5) > 256)
                        alpha = 256;
                    if(alpha < 0)
                        alpha = 0;
                    // Gates before segment 136 are a plain band; later ones get the two-row
                    // stripes.
                    if(segment < 136)
                        fade = 255;
                    int bandColor = blendColors(fade, 0xffffff, alpha);
                    graphics2.setColor(bandColor);
                    graphics2.fillRect(screenXL, bandTop, screenXR - screenXL, bandH);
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
                        graphics2.setColor(0xffffff);
                        for(int s = 0; s < 8; s++) {
                            int stripeEnd = (stripeLeft * (7 - s) + stripeRight * (s + 1)) >> 3;
                            // Alternates the 8 cells between the upper and lower half of the band.
                            int parity = s % 2;
                            graphics2.fillRect(stripeStart, stripeY[parity], stripeEnd - stripeStart, stripeY[parity + 1] - stripeY[parity]);
                            stripeStart = stripeEnd;
                        }

                    } else {
                        bandColor = blendColors(153, 0xffffff, alpha);
                    }
                    graphics2.setColor(bandColor);
                    int sideW;
                    if((sideW = bandH >> 3) < 1)
                        sideW = 1;
                    graphics2.fillRect(screenXL - sideW, bandTop, sideW, screenYL - bandTop);
                    graphics2.fillRect(screenXR, bandTop, sideW, screenYR - bandTop);
                }
                if(depth > 1500) {
                    // Uses the previous, farther row's scale.
                    int spriteTopL = 64 + pitchOffset + ((prevCurvature * ((dyCenter + bestScore) - leftSlope - 120)) >> 19);
                    int spriteTopR = 64 + pitchOffset + ((prevCurvature * ((dyCenter + bestScore) - rightSlope - 120)) >> 19);
                    int gapL = prevLeftY - spriteTopL;
                    int gapR = prevRightY - spriteTopR;
                    int spriteIdxL = 4;
                    int spriteIdxR = 4;
                    // Pick the smallest roadside sprite that still fits the gap
                    for(int k = 3; k >= 0; k--) {
                        int spriteH;
                        if((spriteH = getSpriteHeight(sprites[k])) > gapL)
                            spriteIdxL = k;
                        if(spriteH > gapR)
                            spriteIdxR = k;
                    }

                    int offsetL;
                    // Built from the segment's own table values, so a segment keeps its offsets
                    // every frame: offsetL is 300..900 and offsetR is 300..1812.
                    offsetL = ((offsetL = abs(bumpOffsets[segClamped] * segClamped + segClamped) % 7) * offsetL * 10) + offsetL * 40 + 300;

                    int offsetR;
                    offsetR = ((offsetR = abs(curvatures[segClamped] * segClamped + segClamped) % 13) * offsetR * 8) + offsetR * 30 + 300;

                    int spriteX_L = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) - offsetL)) >> 19);
                    int spriteX_R = 64 + messageState + ((scale * ((dxCenter + lastCheckpoint) + offsetR)) >> 19);
                    int spareD = 0;
                    // Clipping at this row's edge cuts the part nearer ground would cover; the
                    // clip returns to the full 128x128 afterwards.
                    setClipRect(graphics2, 0, 0, 128, screenYL);
                    drawSpriteFrame(graphics2, sprites[spriteIdxL], spriteX_L, spriteTopL, 17, 0);
                    setClipRect(graphics2, 0, 0, 128, screenYR);
                    drawSpriteFrame(graphics2, sprites[spriteIdxR], spriteX_R, spriteTopR, 17, 0);
                    setClipRect(graphics2, 0, 0, 128, 128);
                }

                graphics2.setColor(colorA);
                int clipL = screenXL;
                if(screenXL < 0)
                    clipL = 0;
                int spanL;
                if((spanL = prevLeftX - clipL) > 0)
                    graphics2.fillRect(clipL, prevLeftY, spanL, prevFarY - prevLeftY);
                graphics2.setColor(colorB);
                int clipTop = prevLeftY;
                if(prevLeftY < 0)
                    clipTop = 0;
                int heightL = screenYL - clipTop;
                if(prevLeftX < screenXL)
                    clipL = prevLeftX;
                if(heightL > 0 && clipL > 0)
                    graphics2.fillRect(0, clipTop, clipL, heightL);
                int clipR = prevRightX;
                if(prevRightX > 127)
                    clipR = 127;
                int spanR;
                if((spanR = screenXR - clipR) > 0)
                    graphics2.fillRect(clipR, prevRightY, spanR, prevFarY - prevRightY);
                int rightEdge = screenXR;
                if(prevRightX > screenXR)
                    rightEdge = prevRightX;
                int spanRW = 128 - rightEdge;
                int clipTopR = prevRightY;
                if(prevRightY < 0)
                    clipTopR = 0;
                int heightR;
                if((heightR = screenYR - clipTopR) > 0 && spanRW > 0)
                    graphics2.fillRect(rightEdge, clipTopR, spanRW, heightR);
                int farH;
                if((farH = screenYFar - prevFarY) > 0) {
                    graphics2.setColor(colorA);
                    graphics2.fillRect(screenXL, prevFarY, prevFarX - screenXL, farH);
                    graphics2.setColor(colorB);
                    graphics2.fillRect(prevFarX, prevFarY, screenXR - prevFarX, farH);
                    int triA = prevFarX;
                    int triB = prevFarX;
                    int triC = screenXC;
                    int triTop = prevFarY;
                    int triBottom = screenYFar;
                    if(triB != triC && row > 2 && prevFarX != 0 && depth > 200) {
                        graphics2.setColor(colorA);
                        if(triC < triB)
                            graphics2.setColor(colorB);
                        // fillTriangle takes ARGB, so the alpha byte is forced opaque.
                        DirectUtils.getDirectGraphics(graphics2).fillTriangle(triA, triBottom, triC, triBottom, triA, triTop, 0xff000000 | graphics2.getColor() & 0xffffff);
                    }
                }
                setClipRect(graphics2, prevLeftX, prevLeftY, prevFarX - prevLeftX, prevFarY - prevLeftY);
                drawSpriteFrame(graphics2, 5 + (palIndex + 8), prevLeftX, prevFarY, 36, 0);
                setClipRect(graphics2, prevFarX, prevRightY, prevRightX - prevFarX, prevFarY - prevRightY);
                drawSpriteFrame(graphics2, 5 + palIndex, prevRightX, prevFarY, 40, 0);
                setClipRect(graphics2, 0, 0, 128, 128);
                if(depth > 10 && scale != 0) {
                    graphics2.setColor(colorB);
                    if(screenYL < prevLeftY)
                        graphics2.setColor(colorA);
                    if(prevLeftX < screenXL) {
                        DirectUtils.getDirectGraphics(graphics2).fillTriangle(prevLeftX, screenYL, screenXL, screenYL, prevLeftX, prevLeftY, 0xff000000 | graphics2.getColor() & 0xffffff);
                    } else {
                        DirectUtils.getDirectGraphics(graphics2).fillTriangle(screenXL, prevLeftY, prevLeftX, prevLeftY, screenXL, screenYL, 0xff000000 | graphics2.getColor() & 0xffffff);
                    }
                    graphics2.setColor(colorB);
                    if(screenYR < prevRightY) {
                        graphics2.setColor(colorB);
                        DirectUtils.getDirectGraphics(graphics2).fillTriangle(screenXR, prevRightY, prevRightX, prevRightY, screenXR, screenYR, 0xff000000 | graphics2.getColor() & 0xffffff);
                    } else
                        if(prevRightX > screenXR)
                            DirectUtils.getDirectGraphics(graphics2).fillTriangle(prevRightX, screenYR, screenXR, screenYR, prevRightX, prevRightY, 0xff000000 | graphics2.getColor() & 0xffffff);
                }
            }
            prevCurvature = scale;
            prevLeftY = screenYL;
            prevRightY = screenYR;
            prevFarY = screenYFar;
            prevLeftX = screenXL;
            prevRightX = screenXR;
            prevFarX = screenXC;
            segment--;
            row++;
        } while(depth > 100);
        // Steps of 128 with +63: 900 gives 7 and -900 gives -7. Flying quarters it; past 4 the
        // lean frame is used at step 0.
        int sideSteps = phaseStart + 63 >> 7;
        int spriteFrame = 0;
        if(flying)
            sideSteps >>= 2;
        if(sideSteps > 0)
            spriteFrame = 4;
        else
            sideSteps = -sideSteps;
        if(sideSteps > 4) {
            if(spriteFrame == 0)
                spriteFrame = 1;
            else
                spriteFrame = 6;
            sideSteps = 0;
        }
        int projScale = 0x849d;
        int markX = 64 + messageState + ((projScale * (lastCheckpoint + carFrame)) >> 16);
        int markY = 64 + pitchOffset + ((projScale * ((bestScore - animFrame) + 110)) >> 16);
        // Stored for updateRace, which spawns its effects at this position.
        carScreenX = 64 + messageState + ((projScale * (lastCheckpoint + curvePos)) >> 16);
        cursor2 = 64 + pitchOffset + ((projScale * ((bestScore - distance) + 110)) >> 16);
        drawSpriteFrame(graphics2, sideSteps, carScreenX, cursor2, 3, spriteFrame);
        int diffAbs = abs(anchorY - phaseStart);
        int markColor = 0xff0000;
        // Green to yellow over the first 256 of gap, then yellow to red over the next 256. Past
        // 256 the red frame shows too, the same threshold as the warning sound.
        if(diffAbs <= 256)
            markColor = blendColors(0xff00, 0xffff00, diffAbs);
        else
            if(diffAbs <= 512)
                markColor = blendColors(0xffff00, 0xff0000, diffAbs - 256);
        graphics2.setColor(markColor);
        graphics2.fillRect((markX - 3) + 1, (markY - 3) + 1, 5, 5);
        drawSpriteFrame(graphics2, 21, markX, markY, 3, 0);

        updateEffects();
        drawSpinRing(graphics2, -14 - (scroll >> 3), horizonY - 32);
        if(diffAbs > 256) {
            graphics2.setColor(0xcc0000);
            graphics2.fillRect(0, 0, 128, 4);
            graphics2.fillRect(0, 124, 128, 4);
            graphics2.fillRect(0, 4, 4, 120);
            graphics2.fillRect(124, 4, 4, 120);
        }
        // For example, cursorY 102000 shows 249.
        drawStatusBar("00:00.00", (cursorY * 5) >> 11);
        if(message != null) {
            drawDialog(message, subMessage, 0, 0x687090, 0xc8fc00);
        }
    }

}
