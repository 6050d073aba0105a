import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int STAGE_RACE_COUNTDOWN = 3;
    private static final int STAGE_RACE = 4;
    private static final int STAGE_RESULT = 11;
    private static final int KEY_LEFT = 131091;
    private static final int KEY_RIGHT = 131093;
    private static final byte MSG_TRACK = 93;
    private static final byte MSG_CHECKPOINT = 91;
    private static final int BEST_RACE_DURATION_MS = 75000;

    public static DataInputStream dataStream;
    public static short[][] frameData = new short[151][];
    /**
     * MIDP constants: proportional face, bold style, medium size.
     */
    public static Font largeFont = Font.getFont(64, 1, 0);
    public static int state;
    public static int selectedIndex = -1;
    public static Sound[] sounds;
    public static String[] textTable = new String[96];
    public static byte[] buffer = new byte[20];
    public static boolean[] flags = new boolean[80];
    public static Graphics graphics;
    public static int animSeed;
    public static int currentTime;
    public static int deltaTime;
    public static boolean running;
    public static int menuIndex;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static byte[] saveData;
    public static int itemCount;
    public static int[] values = new int[100];
    public static int scrollY;
    public static int lastKey;
    public static int horizonY;
    public static int trackPos;
    public static int speed;
    public static int lateralVelocity;
    public static int cameraShift;
    public static int carY;
    public static int lateralPos;
    public static int gateFeedback;
    public static int carFrame;
    public static int lastFrameChange;
    public static int lastGateIndex;
    public static int timeAccumulator;
    public static int messageState;
    public static int tick;
    public static boolean offRoad;
    public static boolean alert;
    public static byte[] gateData;
    public static int[] gateOffsets;
    public static int[] hillHeights;
    public static int[] treeOffsets;
    public static boolean[] gatePassed;
    public static String message;
    public static String subMessage;
    public static String deltaText;
    public static byte gameStage;
    public static boolean timerRunning;
    public static String timeText;
    public static int countdownStart;
    public static int raceStartTime;
    public static int bonusPoints;
    public static int elapsed;
    public static int resultScore;
    public static String finalTimeText;

    public static final void loadRace() {
        loadImageGroup(1);
        loadImageGroup(3);
        // default best section times (seconds, hundredths)
        if (saveData[12] == 0) {
            saveData[12] = 15;
            saveData[13] = 50;
            saveData[14] = 25;
            saveData[15] = 80;
            saveData[16] = 37;
            saveData[17] = 70;
        }
        treeOffsets = new int[64];
        gateOffsets = new int[32];
        hillHeights = new int[64];
        gatePassed = new boolean[32];
        gateData = loadByteBlock(1, 0, 32, null);
    }

    public static final void resetRace() {
        timeText = "00:00.00";
        lateralPos = 0;
        carY = 141;
        int side = 0;
        for (int i = 0; i < 32; i++) {
            // every 8 gates the side is chosen anew
            if (i % 8 == 0) {
                // An even random value gives side -1 and an odd one +1. All 8 gates in a group sit
                // on that side.
                side = nextRandom() % 2 * 2 - 1;
            }
            gateOffsets[i] = gateData[i] * side * 8;
            gatePassed[i] = false;
        }
        for (int i = 0; i < 64; i++) {
            // wave follows 0,1,2,3,4,4,3,2,1 with period 9. Hill heights therefore run from -4096
            // to 4096.
            int wave = (i + 4) % 9 - 4;
            if (wave < 0) {
                wave = -wave;
            }
            hillHeights[i] = (wave - 2) * 2048;
            treeOffsets[i] = nextRandom() % 4096 + 2048;
        }
        // 16384 is 8 segments of 2048, so the car's segment index (trackPos/2048 - 8) starts at 0.
        trackPos = 16384;
        speed = 0;
        lateralVelocity = 0;
        lastGateIndex = 0;
        timeAccumulator = 0;
        cameraShift = 0;
        carFrame = 2;
        lastFrameChange = 0;
        offRoad = false;
        message = null;
        subMessage = null;
        messageState = 0;
        gateFeedback = 0;
        // With hillHeights[0] = -4096, this is 64 - (-16) = 80.
        horizonY = 64 - (hillHeights[0] * 128 >> 15);
    }

    public static final void unloadRace() {
        unloadImageGroup(1);
        unloadImageGroup(3);
        treeOffsets = null;
        gateOffsets = null;
        hillHeights = null;
        gatePassed = null;
        gateData = null;
    }

    public static final void updatePhysics() {
        timeAccumulator += deltaTime;
        int steering = 0;
        if (isKeyDown(KEY_LEFT)) {
            steering += 32;
        }
        if (isKeyDown(KEY_RIGHT)) {
            steering -= 32;
        }
        // Steering left gives frame 4, right gives frame 0, and none gives 2. Pressing both
        // cancels to 2.
        int frame = 2 + (steering >> 4);
        if (carFrame != frame) {
            // The frame moves one step at a time: every 50 ms while steering, every 300 ms when
            // easing back to straight.
            if ((steering != 0) && ((lastFrameChange + 50) < currentTime)) {
                carFrame += (frame > carFrame) ? 1 : -1;
                lastFrameChange = currentTime;
            } else if ((steering == 0) && ((lastFrameChange + 300) < currentTime)) {
                carFrame += (frame > carFrame) ? 1 : -1;
                lastFrameChange = currentTime;
            }
        }
        // After the finish, the car frame is held at 0 regardless of steering.
        if (gameStage == STAGE_RESULT) {
            carFrame = 0;
        }
        // fixed 20 ms simulation steps
        while (timeAccumulator > 0) {
            lateralVelocity += (steering * speed) >> 16;
            lateralVelocity = (lateralVelocity * 990) >> 10;
            // The multiplier is out of 4096. The cube keeps the sign of lateralVelocity, hence
            // abs. Straight on road, speed settles near 350*4080/16 = 89250, about 272 on the HUD.
            int speedMult = 4080 - abs(lateralVelocity * lateralVelocity * lateralVelocity >> 21);
            if (offRoad) {
                speedMult = (speedMult * 31) >> 5;
            }
            // The floor keeps the multiplier positive, so a hard slide slows the car but never
            // reverses it.
            if (speedMult < 128) {
                speedMult = 128;
            }
            if (gameStage == STAGE_RESULT) {
                speed -= 512;
                if (speed < 0) {
                    speed = 0;
                }
                if ((nextRandom() % 1000) > (1000 - (speed >> 7))) {
                    spawnEffects(1, 64, carY - 9, (nextRandom() % 40000), (nextRandom() % 40000) - 30000);
                }
            } else {
                speed += 350;
            }
            speed = (speed * speedMult) >> 12;
            trackPos += speed >> 10;
            timeAccumulator -= 20;
            if (offRoad) {
                spawnEffects(2, 64, carY - 18, (nextRandom() % 80000) - 40000, (nextRandom() % 80000) - 40000);
            } else if ((nextRandom() % 1000) > (1000 - ((lateralVelocity * lateralVelocity) >> 9))) {
                spawnEffects(1, 64, carY - 9, -lateralVelocity << 8, (nextRandom() % 40000) - 20000);
            }
        }
    }

    public static final void updateRace() {
        if (gameStage == STAGE_RACE_COUNTDOWN && (currentTime - countdownStart) > 2000) {
            gameStage = STAGE_RACE;
            raceStartTime = currentTime;
        }
        if (gameStage == STAGE_RACE) {
            updateTimeText();
            if (elapsed >= 1000) {
                timerRunning = true;
            }
            updatePhysics();
            int idx = (trackPos / 2048) - 8;
            int frac = trackPos % 2048;
            int idx1 = idx + 1;
            if (idx < 0) {
                idx = 0;
            }
            if (idx >= 64) {
                idx = 64 - 1;
            }
            if (idx1 < 0) {
                idx1 = 0;
            }
            if (idx1 >= 64) {
                idx1 = 64 - 1;
            }

            // Linear blend of the horizon at idx and idx1, weighted by frac/2048. For example,
            // frac 1024 gives their average.
            horizonY = (((64 - ((hillHeights[idx] * 128) >> 15)) * (2048 - frac)) + ((64 - ((hillHeights[idx1] * 128) >> 15)) * frac)) >> 11;
            lateralPos += (lateralVelocity * deltaTime) >> 1;
            cameraShift = -lateralVelocity * 128 >> 12;
            // offRoad is rebuilt every frame from the clamp below. updatePhysics has already run
            // at 207, so it uses the previous frame's value.
            offRoad = false;
            if (lateralPos < -400000) {
                lateralPos = -400000;
                offRoad = true;
            }
            if (lateralPos > 400000) {
                lateralPos = 400000;
                offRoad = true;
            }
            // 16784 is the start offset 16384 plus 400, so a checkpoint triggers 400 units after
            // the car's segment boundary. Sections end at indexes 17, 33 and 49, giving sections 1
            // to 3. Gates are the odd indexes from 3 to 63.
            int checkpointIndex = (trackPos - 16784) / 2048;
            if (checkpointIndex > 16 && checkpointIndex < 60 && ((checkpointIndex % 16) == 1) && message == null) {
                int section = checkpointIndex >> 4;
                alert = false;
                message = replacePlaceholder(textTable[MSG_TRACK], new StringBuffer().append(section).toString(), 1);
                subMessage = new StringBuffer().append(timeText).toString();
                messageState = 1;

                int elapsedCopy = elapsed;
                // The difference is best minus elapsed, in ms. For example, a best of 15 s 50
                // gives 15500. An elapsed time of 14230 gives 1270, shown as "- 01:27", and
                // becomes the new best.
                int difference = (saveData[12 + ((section - 1) << 1)] * 1000) + (saveData[12 + (((section - 1) << 1) + 1)] * 10) - elapsedCopy;
                if (difference > 0) {
                    // new best time for this section
                    byte seconds = (byte) (elapsedCopy / 1000);
                    byte hundredths = (byte) ((elapsedCopy / 10) % 100);
                    saveData[12 + (section - 1) * 2] = seconds;
                    saveData[12 + ((section - 1) * 2 + 1)] = hundredths;
                    deltaText = "- ";
                } else {
                    difference = -difference;
                    deltaText = "+ ";
                }

                byte seconds2 = (byte) (difference / 1000);
                byte hundredths2 = (byte) ((difference / 10) % 100);
                if (seconds2 < 10) {
                    deltaText = new StringBuffer().append(deltaText).append('0').toString();
                }
                deltaText = new StringBuffer().append(deltaText).append(seconds2).append(':').toString();
                if (hundredths2 < 10) {
                    deltaText = new StringBuffer().append(deltaText).append('0').toString();
                }
                deltaText = new StringBuffer().append(deltaText).append(hundredths2).toString();
                playSound(13, 128, 1);
            } else if (checkpointIndex != lastGateIndex && checkpointIndex >= 2 && checkpointIndex < 64 && ((checkpointIndex % 2) == 1)) {
                // lateralPos >> 8 brings the ±400000 range down to the gate-offset scale. A gate
                // counts when the car is within 210 of it.
                int gateDistance = abs(gateOffsets[checkpointIndex >> 1] + ((-lateralPos) >> 8));
                if (gateDistance < 210) {
                    gatePassed[checkpointIndex >> 1] = true;
                    playSound(21, 128, 1);
                    gateFeedback = 2;
                    // A section message (state 1) is replaced by the delta text (state 2) at the
                    // next gate passed.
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
                    message = replacePlaceholder(textTable[MSG_CHECKPOINT], "5", 1);
                    messageState = 4;
                    subMessage = null;
                    gateFeedback = 1;
                    // Moving raceStartTime 5000 ms earlier adds five seconds to any time measured
                    // from it.
                    raceStartTime -= 5000;
                    playSound(14, 128, 1);
                    vibrate(200);
                }
            } else if ((checkpointIndex % 2) == 0 && messageState != 1) {
                gateFeedback = 0;
                message = null;
                subMessage = null;
                messageState = 0;
            }
            lastGateIndex = checkpointIndex;
            // Finish is past index 64. Bonus example: elapsed 64000 gives (75000-64000)/110 = 100.
            if (checkpointIndex > 64) {
                int remaining = BEST_RACE_DURATION_MS - elapsed;
                if (remaining <= 0) {
                    bonusPoints = 0;
                } else {
                    bonusPoints = remaining / 110;
                }
                finalTimeText = timeText;
                // Under one minute, the "00:" minutes prefix of timeText is dropped, so "00:58.20"
                // becomes "58.20".
                setMessage(-elapsed, bonusPoints, 0, elapsed < 60000 ? timeText.substring(3, timeText.length()) : timeText);
                playSound(7, 128, 1);
                showResultMessage();
            }
        }
        // After the finish, steering drift is removed and the car coasts; updatePhysics takes 512
        // off speed per step.
        if (gameStage == STAGE_RESULT) {
            lateralVelocity = 0;
            updatePhysics();
        }
    }

    public static final void drawRace() {
        int[] treeFrames = {145, 71, 146, 72, 147};
        fillGradientRect(graphics, 0, 0, 128, horizonY - 24 - 16 + 12, 94922, 6142207, 8);
        int skyShift = ((lateralPos >> 4) * 128 >> 17) - (cameraShift >> 1);
        // Adding 65536 keeps the dividend positive for normal shifts, so the first cloud starts in
        // -65..0 and tiles every 66 px.
        for (int cloudX = -(skyShift + 65536) % 66; cloudX < 128; cloudX += 66) {
            drawSpriteFrame(graphics, 109, cloudX, horizonY - 24 - 16, 20, 0);
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, horizonY - 24 - 16 + 12, 128, 128 - (horizonY - 24 - 16 + 12));
        int markerY = horizonY - 24 - 16 - 32;
        int markerX = 32 - skyShift;
        boolean markerVisible = true;
        drawSpriteFrame(graphics, 141, markerX, markerY, 3, 0);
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
                // Example: z = 2048 gives 31489974/2048 = 15375, *69 >> 8 = 4144. That puts the
                // row 16 px below the horizon before the hill offset.
                scale = 31489974 / z * 69 >> 8;
            }
            int rowY = (scale >> 8) + ((hill * 128 >> 15) + horizonY);
            // fade is 0 for z ≤ 4096 and 256 for z ≥ 12288.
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
                // Gives 0 at z = 16384 and rises to 4 for near rows, selecting larger tree frames.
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
                int leftTreeX = 64 + (scale * (treeOffsets[treeSegment] + viewX) >> 16) + cameraShift;
                // The right side reads the offsets in reverse order and negated, mirroring the
                // left.
                int rightTreeX = 64 + (scale * (-treeOffsets[64 - treeSegment - 1] + viewX) >> 16) + cameraShift;
                int treeFrame = treeFrames[treeSize];
                drawSpriteFrame(graphics, treeFrame, leftTreeX, rowY - 2, 33, 0);
                drawSpriteFrame(graphics, treeFrame, rightTreeX, rowY - 2, 33, 0);
                int leftEdgeX = 64 + (scale * (1600 + viewX) >> 16) + cameraShift;
                int rightEdgeX = 64 + (scale * (-1600 + viewX) >> 16) + cameraShift;
                drawSpriteFrame(graphics, treeFrame, leftEdgeX, rowY + 2, 33, 0);
                drawSpriteFrame(graphics, treeFrame, rightEdgeX, rowY + 2, 33, 0);
                // Gates sit on odd segments, drawn half a segment farther (z + 1024) on the
                // farther row's hill height.
                if (stripe == 1 && segment >= 0) {
                    int gateScale = 6553600;
                    int gateZ = z + 1024;
                    if (gateZ > 0) {
                        gateScale = 31489974 / gateZ * 69 >> 8;
                    }
                    int gateY = (gateScale >> 8) + (prevHeight * 128 >> 15) + horizonY;
                    // gateFade stays 0 until gateZ passes 8192.
                    int gateFade = (gateZ >> 5) - 256;
                    if (gateFade < 0) {
                        gateFade = 0;
                    }
                    if (gateFade > 256) {
                        gateFade = 256;
                    }
                    // Segments 1, 17, 33, 49 and 65 carry banners instead of gates. Segment 65 is
                    // the finish.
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
                        if (top <= markerY && top + panelHeight >= markerY) {
                            markerVisible = false;
                        }
                        graphics.setColor(blendColors(11190247, 16777215, gateFade));
                        drawHLine(graphics, left - 1, gateY, right + 2);
                        int panelColor = 255;
                        // The post colour is left as the black panel colour on the finish banner.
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
                                // Cell edges are computed as sixteenths between flagLeft and
                                // flagRight, so rounding never drifts past flagRight. Cells
                                // alternate between the upper and lower half.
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
                        if (gateY - gateHeight <= markerY && gateY + gateHeight >= markerY && left <= markerX && right >= markerX) {
                            markerVisible = false;
                        }
                        drawHLine(graphics, left - 1, gateY, right + 2);
                        int topColor;
                        if (!gatePassed[segment >> 1]) {
                            topColor = blendColors(14942208, 16777215, gateFade);
                        } else {
                            // Passed gates use fixed colours with no fade.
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
                // For example, both at -4096 gives carY 125.
                carY = 141 + ((hill * (2048 + frac) + nextHill * -frac >> 11) * 128 >> 15);
                int flip = 0;
                int frameToDraw = carFrame;
                if (offRoad) {
                    // Off road, the frame wobbles by -1..+1 from animSeed.
                    frameToDraw += (animSeed >> 5) % 3 - 1;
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
                // && binds first: fast speed, or a segment below 1 once the car has moved past the
                // start.
                if (speed > 53000 || segment < 1 && trackPos > 16384) {
                    frameToDraw += 3;
                }
                drawSpriteFrame(graphics, 22 + frameToDraw, 64 + cameraShift, carY, 33, flip);
            }
            prevY = rowY;
            prevHeight = hill;
            segment--;
            rowIndex++;
        }
        setClipRect(graphics, 0, 0, 128, 128);
        updateEffects();
        if (markerVisible) {
            drawSpinRing(graphics, markerX, markerY);
        }
        int feedback = gateFeedback;
        // slide is in -15..0. The loop has decremented segment once more, so parity is taken from
        // trackPos/2048 - 9.
        int slide = -frac * frac >> 18;
        if (feedback != 0 && segment % 2 == 0) {
            // Beyond 3 px of slide, frame 28 is drawn instead of the feedback frame.
            if (slide < -3) {
                feedback = 0;
            }
            drawSpriteFrame(graphics, 28 + feedback, slide, 96, 6, 0);
            drawSpriteFrame(graphics, 28 + feedback, 128 - slide, 96, 10, 4);
        }
        // Example: speed 89250 shows 272.
        drawHud("00:00.00", speed * 200 >> 16);
        if (message != null) {
            int dialogStyle = 0;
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
        // The thread is only created here, not started.
        gameThread = new Thread(this);
    }
}
