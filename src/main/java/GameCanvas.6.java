import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static DataInputStream dataStream;
    public static boolean running = true;
    public static boolean paused = false;
	public static short[][] frameData = new short[151][];
    public static int selection = 0;
    public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font largeFont2 = Font.getFont(64, 1, 0); //face, style, size
    public static int currentTrack = -1;
	public static byte[] dataBuffer;
	public static String[] labels = new String[96];
	public static byte[] buffer = new byte[20];
    public static boolean ready;
    public static Graphics graphics;
	public static int tickCount;
    public static int elapsedTime;
    public static int throttle;
    public static boolean finished;
    public static int speedLimit;
    public static boolean finished2;
    public static boolean active;
	public static boolean exitRequested;
    public static boolean raceStarted;
    public static Randomizer randomizer;
    public static int[] levelBounds;
	public static String[] names;
	public static int lineCount;
    public static int maxScroll;
	public static int[] frameTimes2 = new int[100];
	public static int[] hitValues = new int[100];
    public static boolean alert2;
	public static int scroll;
    public static int level;
    public static int score;
	public static String[] hints;
    public static int frameCounter;
    public static short[] sineTable;
    public static int barOffset;
    public static int speed;
    public static int lateralOffset;
    public static int steerVelocity;
    public static int offset;
	public static byte difficulty;
    public static byte hitIndex;
    public static byte bonusCount;
    public static byte animState;
    public static boolean offTrack;
    public static boolean alert;
	public static byte[] randomBytes;
	public static byte[] saveState;
	public static byte[] armPoints;
	public static byte[] armOffsets;
    public static byte[] handOffsets;
	public static byte[] pointerState;
	public static byte[] pointerSprites;
	public static short[] reelSprites;
	public static short[] pointerAngles;
	// reel x positions (x * 256); while the barrier picker runs, the first five also hold hit times
	public static int[] trackX;
	public static int lastFrameTick;
	public static byte gameState;
	public static Message[] records;
    public static int messageIndex;
	public static byte gameMode;
	public static byte[] phaseSequence;
	public static byte phaseIndex;
	public static byte phase;
	public static byte roundPhase;
    public static boolean gameOver;
	public static String timeText;
	public static int startTime;
	public static int phaseStart;
    public static int fadeStep;
    public static int raceTime;
	public static int bonus;
    public static int roadOffset;
	public static int displayValue;
	public static int displayMark;
	public static int lastHitTime;
    public static String finalTime;
	public static boolean exiting;
	public static int helpKey;
	public static int commandKey;
    public static boolean menuShown;
    public static int cursor;
    public static byte lastStep;

    public static final boolean updateGame() 
    { 
        menuShown = false;
        if(raceStarted)
        {
            exitRequested = true;
        }
        if(exiting)
        {
            if(gameMode == 1)
                loadRecords();
            lastFrameTick = 0;
            return false;
        }
        if(finished2)
            return true;
        if(gameState == 8 || gameState == 10 || gameState == 9 || phase == 7)
        {
            exitRequested = true;
            return true;
        }
        if(gameState == 6)
        {
            if(phase == 4 && !gameOver && raceTime > 1000)
                gameOver = true;
            switch(phaseSequence[phaseIndex])
            {
            case 1: // '\001'
                updateRound();
                break;

            case 2: // '\002'
                updateRace();
                break;

            case 3: // '\003'
                updateCoast();
                break;

            case 4: // '\004'
                updateFinish();
                break;
            }
            if(gameState != 8 && gameState != 9 && phase != 6 && phase != 8)
                exitRequested = true;
            return true;
        }
        return false;
    }
 
    public static final void paintScreen() {
    	        helpKey = commandKey = -1;
    	        if(gameState == 10)
    	        {
                    drawLevelIntro();
                    drawSoftKeys(helpKey, commandKey);
    	            return;
    	        }
    	        if(gameState == 8 || gameState == 9)
    	        {
    	            drawHeader();
    	            drawSoftKeys(helpKey, commandKey);
    	            return;
    	        }
                int phaseM = phaseSequence[phaseIndex];
    	        if(phase == 1 || phase == 9)
    	        {
    	            drawHeader2();
    	            graphics.setColor(0x677892);
                    drawText(graphics, 0, 8, 39, cursor);
    	            boolean up = false;
    	            if(cursor > 0)
    	                up = true;
    	            boolean down = false;
    	            if(cursor < maxScroll)
    	                down = true;
                    drawScrollArrows(up, down);
    	            helpKey = 49;
    	            commandKey = 44;
    	            drawSoftKeys(helpKey, commandKey);
    	            return;
    	        }
    	        if(phase >= 2 && phase <= 5 || phase == 10 || phase == 11)
    	        {
    	            switch(phaseM)
    	            {
    	            case 1: // '\001'
    	                drawRound();
    	                break;

    	            case 2: // '\002'
    	                drawHud();
    	                break;

    	            case 3: // '\003'
    	                drawDash();
    	                break;

    	            case 4: // '\004'
    	                drawWheelPhase();
    	                break; 
    	            }
    	            if(phase == 2 || phase == 11)
    	            {
                        drawBorderedRect(graphics, 2, 2, 124, getFontHeight(0) * lineCount + 4, 0xffffff, 0x3a76, 2);
                        graphics.setColor(0x3a76);
                        drawText(graphics, 0, 8, 4, 0);
    	                helpKey = 49;
    	            } else
    	            if(phase == 3 || phase == 4 && !gameOver)
    	            {
    	                // Before the first press in phase 4 the dialog stays on step 2. Because
    	                // startRound sets lastStep to -1, the first step always plays a sound.
    	                int curStep;
    	                if(phase == 4 && !gameOver)
    	                    curStep = 2;
    	                else
    	                    curStep = (elapsedTime - startTime) / 1000;
    	                if(curStep != lastStep)
    	                {
    	                    lastStep = (byte)curStep;
                            if(curStep < 2)
                                playSound(9, 128, 1);
    	                    else
                                playSound(10, 128, 1);
    	                }
    	                drawDialog(labels[81 + curStep], null, 0xffffff, 0x3a76, 0x3a76);
    	            }
                    if(gameMode == 3)
    	                helpKey = 92;
    	            if(gameMode == 3 && phase == 10)
    	            {
        	            drawDialog(labels[89], null, 0xffffff, 0x3a76, 0x3a76);
    	                helpKey = 23;
    	                commandKey = 24;
    	            }
    	        } else
    	        if(phase == 6)
    	        {
    	            drawHeader();
    	            helpKey = 49;
    	            commandKey = -1;
    	        } else
    	        if(phase == 8 || phase == 7)
    	        {
    	            drawHeader();
    	        }
                drawSoftKeys(helpKey, commandKey);
    	    }

    public static final void startRound() {
	    phase = 1;
	    lastStep = -1;
	    byte msg = (byte)(phaseSequence[phaseIndex] - 1);
	    loadStage(1 + msg);
	    String distance = "";  
	    String time = "";
	    displayValue = levelBounds[0];
	    if(msg + 1 == 3)
	    {
	        distance = distance + levelBounds[0];
	        time = time + formatDistance(levelBounds[20] >> 16);
	    } else
	    {
	        distance = distance + levelBounds[20];
	        time = time + formatTime(-levelBounds[0]);
	        displayValue = -displayValue;
	    }
        String parts[] = {
                labels[54 + msg], labels[64 + msg], names[0],
	            distance, time
	        };
	    String text = replacePlaceholders(labels[75], parts);
	    drawSpinRing(0, text, 112, 127 - getFontHeight(0) - 8 - 39, true);
	    cursor = 0;
	    clearKeys();
	    startTime = elapsedTime;
	    exitRequested = true;
	    playSound(6, 128, 1);
	}

    public static final void setMessage(int index, int type, int duration, String text) {
	    records[messageIndex].value = index;
	    records[messageIndex].step = type;
	    records[messageIndex].text = text;
	    records[messageIndex].delay = duration;
	}

	public static final void advanceMessage(int layer) {
        records[layer].position += records[layer].step;
	}

	public static final void clearArea(Graphics g, int x, int y, int h)
	{
	    if(finished)
	    {
	        // The caller's colour is restored so later drawing is unaffected.
	        int oldColor = g.getColor();
	        g.setColor(0xffffff);
	        g.fillRect(0, y, 128, h);
	        g.setColor(oldColor);
	    }
	}

	public static final void initArrays() {
        loadSpriteGroup(4);
	    phaseStart = elapsedTime;
	    pointerState = new byte[5];
	    pointerSprites = new byte[5];
	    trackX = new int[5];
	    pointerAngles = new short[5];
	    randomBytes = new byte[50];
	    saveState = new byte[50];
	    trackX = new int[17];
	    reelSprites = new short[17];
        armPoints = loadByteBlock(3, 11, 40, null);
        armOffsets = loadByteBlock(3, 6, 5, null);
        handOffsets = loadByteBlock(3, 51, 10, null);
	}

	public static final void releaseArrays() {
        unloadSpriteGroup(4);
	    trackX = null;
	    reelSprites = null;
	    pointerState = null;
	    pointerSprites = null;
	    trackX = null;
	    randomBytes = null;
	    saveState = null;
	    armPoints = null;
	    armOffsets = null;
	    handOffsets = null;
	    pointerAngles = null;
	}

	/**
	 * initArrays must have run first, because this writes into reelSprites, trackX, randomBytes
	 * and saveState.
	 */
	public static final void resetState() {
	    barOffset = -11;
	    lastHitTime = 0;
	    bonus = 0;
	    roundPhase = 1;
	    roadOffset = 0;
	    timeText = "00:00.00";
	    for(int i = 0; i < 17; i++)
	    {
	        int di;
	        if(i < 10)
	        {
	            reelSprites[i] = 0x91;
	            di = i;
	        } else
            if(i < 15)
            {
                reelSprites[i] = 0x92;
                di = i - 10;
            } else
            {
                reelSprites[i] = 0x93;
                di = i - 5 - 10;
            }
            int curSegW = getSpriteWidth(reelSprites[i]);
	        // The sum is shifted, not just the last term, because + binds tighter than <<. For
	        // width 20 and di 3: (-10 + 120) << 8 = 28160. Reels in a layer are two widths apart.
	        trackX[i] = -(curSegW >> 1) + di * (curSegW << 1) << 8;
	    }

	    for(int i = 0; i < 50; i++)
	    {
	        // handleKey3 expects a left press for 0 and a right press for 1.
	        randomBytes[i] = (byte)(nextRandom() % 2);
	        saveState[i] = 0;
	    }

	    hitIndex = 0;
	    bonusCount = 0;
	    animState = 0;
	    offTrack = false;
	    alert = false;
	}

	public static final void updateRound()
	{
	    // Phase 3 holds for 2000 ms before the round starts.
	    if(phase == 3 && elapsedTime - startTime > 2000)
	    {
	        phase = 4;
	        phaseStart = elapsedTime;
	        roundPhase = 2;
	    }
	    if(phase != 4)
	        return;
	    if(roundPhase < 6)
	        updateStartPhase();
	    int roundTime = elapsedTime - lateralOffset;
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
	        // above the screen since it is drawn from barY - 11 with height 22, down to 33 over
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
	        // This is the same slide in reverse, from 33 back to -11.
	        barOffset = 33 - roundTime * 44 / 1000;
	    } 
	    if(roundPhase == 6)
	    {
	        if(roundTime >= 2000)
	        {
	            bonus = 0;
	            roundPhase = 7;
	            int dt;
	            // Finishing at 80000 ms gives (95000 - 80000) / 148 = 101. Any time at or above
	            // 95000 gives 0.
	            if((dt = 95000 - raceTime) <= 0)
	                fadeStep = 0;
	            else
	                fadeStep = dt / 148;
	            finalTime = timeText;
	            // Under a minute the "MM:" prefix is dropped, so "00:45.12" is shown as "45.12".
	            setMessage(-raceTime, fadeStep, 0, raceTime >= 60000 ? timeText : timeText.substring(3, timeText.length()));
	            showFinish();
	        } else
	        {
	            // The bonus decays linearly from steerVelocity to 0 over 2000 ms, and is half at
	            // 1000 ms.
	            bonus = steerVelocity - roundTime * steerVelocity / 2000;
	        }
	    }
	    if(roundPhase > 3 && roundPhase != 5 && roundPhase != 6)
	        return;
	    if(roundPhase > 1 && roundPhase < 6)
	    {
	        if(hitIndex < 50)
	        {
	            // Markers sit 81 px apart in world space and roadOffset is in 1/256 px, so the sum
	            // is shifted down as a whole. A marker counts as passed once its screen x drops
	            // below 8; if it was never pressed it costs 724, but bonus never ends below 1448.
	            int segY = 32 + (roadOffset + hitIndex * 81 * 256 >> 8);
	            if(segY < 8)
	            {
	                if(saveState[hitIndex] == 0)
	                {
	                    bonus -= 724;
	                    if(bonus < 1448)
	                        bonus = 1448;
	                }
	                hitIndex++;
	            }
	        }
	    }
	    // The road moves left by (throttle * bonus) >> 7 units per tick. For example, throttle 10
	    // and bonus 1448 give 113 units, about 0.44 px.
	    roadOffset -= throttle * bonus >> 7;
	    // Alert is raised 512 px past each multiple of 1024 px, and bonusCount steps up then. The
	    // picker below stops the road at the next multiple. Starting from 0: alert at -512 px,
	    // bonusCount becomes 1, and the stop comes at -1024 px.
	    if(!alert && roadOffset >> 8 < -(bonusCount * 1024 + 512))
	    {
	        alert = true;
	        bonusCount++;
	    }
	    if(roundPhase !=  3 && alert && bonusCount <= 3 && roadOffset >> 8 <= -bonusCount * 1024)
	    {
	        roundPhase = 3;
	        // Snap to the exact stop so the road and the drawing at line 560 line up, whatever the
	        // overshoot was.
	        roadOffset = -bonusCount * 1024 << 8;
	        bonus = 0;
	        difficulty = 0;
	        for(int i = 0; i < 5; i++)
	        {
	            pointerState[i] = 0;
	            pointerSprites[i] = (byte)(nextRandom() % 9);
	        }
	        lateralOffset = elapsedTime;
	    }
	    // At 4096 px the course ends. The bonus at that moment is kept in steerVelocity and decays
	    // from there.
	    if(roundPhase < 6 && roadOffset >> 8 <= -4096)
	    {
            playSound(7, 128, 1);
	        roundPhase = 6;
	        lateralOffset = elapsedTime;
	        steerVelocity = bonus;
	    }
	    for(int i = 0; i < 17; i++)
	    {
	        // This is parallax. Sprite 0x91 uses factor 128, 0x92 uses 187 and 0x93 uses 246, all
	        // over 65536. Layer 0x91 therefore moves at a quarter of the road's (throttle * bonus)
	        // / 128 rate.
	        trackX[i] -= throttle * bonus * ((reelSprites[i] - 0x91) * 59 + 128) >> 16;
	        if(trackX[i] >> 8 < -getSpriteWidth(reelSprites[i]))
	            trackX[i] = (128 + nextRandom() % (getSpriteWidth(reelSprites[i]) >> 1)) << 8;
	    }
	}
	
	public static final void drawRound() {
	    boolean hasFlag = false;
	    int topY = -1;
	    int midY = -1;
	    int postTop = -1;
	    int flagBottom = -1;
	    int poleX = -1;
	    byte animFrames[] = {
	        1, 2, 3, 4, 3, 0
	    };
	    byte flashFrames[] = {
	        4
	    };
        drawGradient(graphics, 0, 0, 128, 33, 0x0172ca, 0x5db8ff, 8);
	    graphics.setColor(0xffffff);
	    graphics.fillRect(0, 33, 128, 95);
	    int rh = 66;
	    // Background tiles scroll at one eighth of road speed. The start lies at or left of -66,
	    // so the left edge is always covered.
	    int tx = (roadOffset * 32 >> 16) % rh - rh;
	    int y = 33;
	    for(; tx < 128; tx += rh)
            drawSpriteFrame(graphics, 109, tx, y, 36, 0);

	    for(int i = 0; i < 17; i++)
            drawSpriteFrame(graphics, reelSprites[i], trackX[i] >> 8, 33, 20, 0);
	    // This equals roadOffset >> 8 in whole pixels. Barriers are 64 px apart, and densityOffset
	    // is the world index of the first one drawn, which starts between -127 and -64 px on
	    // screen.
	    int startFrame = roadOffset * 256 >> 16;
	    int densityOffset = -startFrame / 64;
	    int lineW = startFrame % 64;
	    int x = lineW - 64;
	    while(x < 128) 
	    {
	        boolean hasBarrier = true;
	        for(int idx = 1; idx <= 3; idx++)
	            if(densityOffset >= 16 * idx - 1 && densityOffset <= 16 * idx + 2)
	                hasBarrier = false;
	        if(hasBarrier)
	        {
	            int phase = 0;
	            if(elapsedTime % 1000 < 500)
	                phase = 1;
                drawSpriteFrame(graphics, 112 + phase, x, 64, 36, 0);
	            drawSpriteFrame(graphics, 112 + (1 - phase), x + 64, 64, 40, 0);
                drawSpriteFrame(graphics, 111, x, 64, 20, 0);
	        }
	        x += 64;
	        densityOffset++;
	    }
	    graphics.setColor(0xc5d2ef);
	    graphics.fillRect(0, 88, 128, 1);
	    graphics.fillRect(0, 91, 128, 1);
	    graphics.setColor(0xa5b6d7);
	    graphics.fillRect(0, 88, 128, 1);
	    graphics.fillRect(0, 91, 128, 1);
	    // This is the first marker that can still be on screen. At road -500 px it is 6, at x 18;
	    // marker 5 would be at -63.
	    int markerX = (-roadOffset >> 8) / 81;
	    for(int i = markerX; i < 50; i++)
	    {
	        int tileX = 32 + (roadOffset + i * 81 * 256 >> 8);
	        if(tileX > 128)
	            break;
	        int frame = randomBytes[i];
            drawSpriteFrame(graphics, 104 + frame, tileX, 85, 33, 0);
	        graphics.setColor(0xa5b6d7);
	        graphics.drawLine(tileX, 85, tileX + (tileX - 64 >> 2), 103);
	    }

	    int eventX = 32 + (roadOffset >> 8);
	    int eventX2 = 4096 + (roadOffset >> 8);
	    if(eventX >= 0 && eventX < 128 || eventX2 >= 0 && eventX2 < 128)
	    {
	        hasFlag = true;
	        int finalX = eventX;
	        if(eventX >= 0 && eventX < 128)
	            finalX = eventX;
	        // If both poles are in view, the one at 4096 px wins.
	        if(eventX2 >= 0 && eventX2 < 128)
	            finalX = eventX2;
	        poleX = finalX;
	        topY = 34;
	        midY = 46;
	        postTop = 25;
	        flagBottom = 49;
            graphics.setColor(0x454958);
	        graphics.fillRect(finalX, 34, 1, 44);
	    }
	    if(bonusCount > 0 && bonusCount <= 3)
	    {
	        int finishX = 64 + (roadOffset + bonusCount * 1024 * 256 >> 8);
            drawSpriteFrame(graphics, 101, finishX, 64, 33, 0);
	    }
	    if(roundPhase >= 3 && roundPhase <= 5) //draw barrier picker
	    {
	        int slotX = 22;
	        int barY = barOffset;
	        drawBorderedRect(graphics, 22, barY - 11, 84, 22, 0xffffff, 0x848484, 1);
	        slotX += 6;
	        for(int i = 0; i < 5; i++)
	        {
                drawSpriteFrame(graphics, 91, slotX, barY, 6, 0);
	            if(roundPhase == 4 && pointerState[i] == 0)
                    drawSpriteFrame(graphics, 73 + 8 + pointerSprites[i], slotX + 6, barY, 3, 0);
	            else
	            if(pointerState[i] == 2)
	            {
                    // sineTable is read as the sine of a degree index scaled by 16384, so >> 14
                    // gives pixels; adding 90 gives the cosine. A wrong key's pointer is drawn 8
                    // px from the slot at a random angle.
                    drawSpriteFrame(graphics, 90, slotX + 6 + (sineTable[(pointerAngles[i] + 90) % 360] * 8 >> 14), barY + (sineTable[pointerAngles[i]] * 8 >> 14), 3, 0);
	            }
                int aim2 = 93;
                int elapsed = elapsedTime - trackX[i];
	            if(pointerState[i] == 1)
	            {
	                if(elapsed >= 1000)
	                {
	                    elapsed = 1000;
                        aim2 += 2;
	                } else
	                {
                        // Frames 93, 94 and 95 each last about a third of a second; after 1000 ms
                        // the frame stays at 95.
                        aim2 = 93 + elapsed * 3 / 1000;
	                }
                    drawSpriteFrame(graphics, 92, slotX + 6, barY, 3, 0);
	            }
                drawSpriteFrame(graphics, aim2, slotX, barY + 11, 36, 0);
	            if(pointerState[i] == 1 && elapsed < 500)
	            {
	                slotX += 6;
	                // Five spokes, 72° apart, spread out over 500 ms to radii of 24 and 36 px.
	                int r1 = 6 + elapsed * 18 / 500;
	                int r2 = 6 + elapsed * 30 / 500;
	                for(int angle = 0; angle < 360; angle += 72)
	                {
	                    int alpha;
	                    if(elapsed > 166 && elapsed < 333)
	                        alpha = 99;
	                    else
	                        alpha = 98;
                    drawSpriteFrame(graphics, alpha, slotX + (sineTable[(angle + 90) % 360] * r1 >> 14), barY + (sineTable[angle] * r1 >> 14), 3, 0);
                    drawSpriteFrame(graphics, 100, slotX + (sineTable[(angle + 90) % 360] * r2 >> 14), barY + (sineTable[angle] * r2 >> 14), 3, 0);
	                }
	                slotX -= 6;
	            }
	            // Slots are 15 px apart, starting at x 28.
	            slotX += 15;
	        }

	    }
	    if(roundPhase != 3 && roundPhase != 4) //draw character on left
	    {
	        int frame = 0;
	        if(phase == 3 && elapsedTime - startTime >= 2000)
	            frame = 1;
	        int dx = 0;
	        int dt2 = elapsedTime - lastHitTime;
	        if(animState == 1)
	        {
	            if(dt2 >= 1000)
	            {
	                animState = 0;
	            } else
	            {
	                // dt2 is below 1000 here, so the index stays within the six entries. The sway
	                // peaks at 8 px at 500 ms.
	                int animFrame = dt2 * 6 / 1000;
	                frame = animFrames[animFrame];
	                dx = 8;
	                dx = dx * sineTable[dt2 * 180 / 1000] >> 14;
	            }
	        } else
	        if(animState == 2)
	        {
	            if(dt2 >= 1000)
	            {
	                animState = 0;
	            } else
	            {
	                // dt2 is below 1000 here, so this index is always 0.
	                int flashFrame = dt2 / 1000;
	                frame = flashFrames[flashFrame];
	            }
	        }
	        int vx = 8;
	        vx += dx;
            // Each of the five frames uses 2 hand bytes, 1 arm offset byte and 8 arm point bytes.
            // The arm points form two lines, with y measured upward from 91, which matches the
            // block sizes 10, 5 and 40.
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
	        // offTrack is set by each picker key and cleared here, so sprite 80 shows for a single
	        // frame.
	        if(speed > 0 && offTrack)
	        {
                drawSpriteFrame(graphics, 80, 27, 56, 20, 0);
	            offTrack = false;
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
	    for(int i = markerX; i < 50; i++)
	    {
	        int segY = 32 + (roadOffset + i * 81 * 256 >> 8);
	        if(segY > 128)
	            break;
	        int frame = 106;
	        if(saveState[i] == 0)
	        {
	            if(i == 0 && phase >= 3 && finished)
	                frame = 107 + randomBytes[i];
	            else
	                frame = 102 + randomBytes[i];
	        } else
	        if(saveState[i] == 1)
	            frame = 107 + randomBytes[i];
	        // Markers lean by a quarter of their distance from the screen centre, the same lean
	        // the flag pole uses.
	        int dx = segY - 64 >> 2;
            drawSpriteFrame(graphics, frame, segY + dx, 104, 33, 0);
	    }
	    drawStatusBar("00:00.00", -1);
	    if(roundPhase == 5 && difficulty > 0)
	    {
            // The dialog shows the time added by line 773 in seconds: each wrong picker key adds
            // 5000.
            int score = difficulty * 5000;
	        String message = labels[91];
	        message = replacePlaceholder(message, "" + score / 1000, 1);
	        drawDialog(message, null, 0, 0xff0000, 0xff0000);
	    }
	}

	public static final void handleKey3(int key) {
	    boolean leftPress = matchesCode(key, 131093);
	    boolean rightPress = matchesCode(key, 131091);
	    if(hitIndex >= 50)
	        return;
	    // Only one press counts per marker, and only while its saveState is still 0. The first
	    // press also sets gameOver, which hides the countdown dialog.
	    if((roundPhase == 2 || roundPhase == 5) && (leftPress || rightPress) && saveState[hitIndex] == 0)
	    {
	        gameOver = true;
	        boolean isBlock = false;
	        if(leftPress && randomBytes[hitIndex] == 0 || rightPress && randomBytes[hitIndex] == 1)
	        {
	            int handX = 46;
	            if(animState == 1)
	                handX += sineTable[(elapsedTime - lastHitTime) * 180 / 1000] * 8 >> 14;
                int segX = (32 + (roadOffset + hitIndex * 81 * 256 >> 8)) - handX;
	            // Marker 0 always accepts a press. Any other marker must be between 19 px left and
	            // 6 px right of the hand.
	            if(hitIndex != 0 && (segX < -19 || segX > 6))
	                isBlock = true;
	            else
	            {
	                playSound(11, 128, 1);
	                // A hit either starts the bonus at 1448 or raises it by 272, to at most 4163.
	                // For example, 1448 becomes 1720.
	                if(bonus == 0)
	                    bonus = 1448;
	                else
	                    bonus += 272;
	                if(bonus > 4163)
	                    bonus = 4163;
	                saveState[hitIndex] = 1;
	            }
	        } else
	        {
	            isBlock = true;
	        }
	        if(isBlock)
	        {
	            bonus -= 724;
	            if(bonus < 1448)
	                bonus = 1448;
	            vibrate(10);
                playSound(12, 128, 1);
	            saveState[hitIndex] = 2;
	            bonus -= 724;
	            if(bonus < 1448)
	                bonus = 1448;
	            animState = 2;
	        } else
	        {
	            animState = 1;
	        }
	        lastHitTime = elapsedTime;
	    }
	    if(roundPhase == 4)
	    {
	        int number = keyToDigit(key);
	        // A key that is not a digit counts as wrong. Slot i expects the digit
	        // pointerSprites[i] + 1, and speed is the slot index, reset to 0 when the picker
	        // opens.
	        if(number == -1 || pointerSprites[speed] != number - 1)
	        {
	            pointerState[speed] = 2;
	            pointerAngles[speed] = (short)(nextRandom() % 360);
                playSound(17, 128, 1);
	            difficulty++;
	        } else
	        {
                playSound(16, 128, 1);
	            vibrate(10);
	            pointerState[speed] = 1;
	        }
	        trackX[speed] = elapsedTime;
	        offTrack = true;
	        speed++;
	        // After five keys the box slides away and the bonus restarts at 1810. Alert is cleared
	        // so the next stop can trigger.
	        if(speed == 5)
	        {
	            if(difficulty == 0)
                    playSound(18, 128, 1);
	            phaseStart -= difficulty * 5000;
	            roundPhase = 5;
	            bonus = 1810;
	            alert = false;
	            lateralOffset = elapsedTime;
	            clearKeys();
	        }
	    }
	}
}
