import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static DataInputStream dataStream;
  public static boolean paused = false;

  public static short[][] frameData = new short[151][];
  public static int clipY = 0;
  public static Font largeFont = Font.getFont(64, 1, 0);
  public static Font largeFont2 = Font.getFont(64, 1, 0);
  public static boolean[] flags;
  public static String[] textTable = new String[96];
  public static boolean[] keyDown = new boolean[80];
  public static boolean[] flags2 = new boolean[20];

  public static Graphics graphics2;
  public static int animSeed;
  public static int currentTime;
  public static int deltaTime;
  public static int lastTime;
  public static boolean advanced;
  public static MainMidlet random2;
  public static int[] frameTimes2 = new int[100];
  public static int[] hitValues = new int[100];
  public static int hits;
  public static short[] sineTable;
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
  public static int messageState;
  public static int cursor2;
  public static boolean flying;
  public static boolean alert;
  public static boolean ascending;
  public static byte[] seedBytes;
  public static byte[] saveState;
  public static byte[] armPoints;
  public static byte[] armOffsets;
  public static int[] bumpOffsets;
  public static int[] curvatures;
  public static RaceRecord[] records;
  public static int messageIndex;
  public static byte gameStage;
  public static byte roundPhase;
  public static boolean finished2;
  public static String timeText;
  public static byte recordMode;
  public static int raceStartTime;
  public static int keyState;
  public static int bonus;
  public static int raceTimer;
  public static int tilt;
  public static int displayMark;
  public static int elapsedTime;
  public static String statusText2;
  public static int position;
  public static int screenY;
  public static int tickAccumulator;
  public static boolean recordSaved;

  public static final void loadTables()
  {
    loadSpriteGroup(2);
    seedBytes = loadByteBlock(2, 0, 77, null);
    bumpOffsets = loadIntBlock(2, 77, 52, null);
    saveState = loadByteBlock(2, 129, 18, null);
    armPoints = loadByteBlock(2, 147, 18, null);

    armOffsets = new byte[5];

    // curvatures[i] is the running sum of the slopes of all segments before i, so it is the track
    // height where segment i starts. Slopes 10 and 20 give curvatures 0, 10, 30.
    curvatures = new int[seedBytes.length];
    anchorX = 0;
    int off = 0;
    // anchorX ends up as the last index whose value is 6, or 0 if there is none. reset reads
    // curvatures[anchorX + 1], so that index must exist.
    for (int i = 0; i < seedBytes.length; i++)
    {
      if (seedBytes[i] == 6)
      {
        anchorX = i;
      }

      curvatures[i] = off;
      off += bumpOffsets[seedBytes[i]];
    }
  }

  public static final void unloadTables()
  {
    unloadSpriteGroup(2);
    seedBytes = null;
    bumpOffsets = null;
    curvatures = null;
    saveState = null;
    armPoints = null;
    armOffsets = null;
  }

  public static final void reset(boolean clearRecord)
  {
    // The record is cleared only when it was not saved, or in the first slot with recordMode -1.
    if ((clearRecord) && ((!recordSaved) || ((messageIndex == 0) && (recordMode == -1))) )
    {
      recordMode = 0;
      records[messageIndex].score = 0;
      animFrame = 0;
    }

    ascending = true;
    height = 0;
    // 784 is the height floor used before phase 6, so the gauge starts empty.
    carFrame = 16 * 49;
    tickAccumulator = 0;
    barOffset = 0;
    cursorY = 0;
    position = 8192;
    screenY = curvatures[1];
    phaseStart = 1;
    curvePos = 0;
    distance = 0;
    anchorY = curvatures[anchorX + 1];

    roundPhase = 1;
    flying = false;
    alert = false;
    tilt = bumpOffsets[0] * 45;
    displayMark = 0;
    elapsedTime = 0;
    timeText = "00.00m";
    roundPhase = 1;
    bonus = 1448;
    keyState = currentTime;
  }

  public static final void updateRace()
  {
    boolean canControl = false;
    // Input in phase 6 is ignored for its first 1500 ms; this is decided once per frame, before
    // the steps.
    if ((roundPhase == 6) && (currentTime - raceStartTime > 1500))
    {
      canControl = true;
    }

    if (gameStage == 3)
    {
      gameStage = 4;
      finished2 = true;

      raceStartTime = currentTime;
      roundPhase = 2;
      playSound(19, 128, 1);
    }

    if (gameStage != 4)
    {
      return;
    }

    int targetHeight = 0;
    int targetMark = 0;
    int targetTime = 0;

    if (roundPhase == 4)
    {
      targetHeight = ascending ? 3 * 16 : -6 * 16;
    }

    if (roundPhase == 5)
    {
      targetHeight = -16;
    }

    if ((roundPhase >= 3) && (roundPhase < 6))
    {
      targetMark = 384;
    }

    if (roundPhase == 2)
    {
      int t = currentTime - raceStartTime;

      if (t >= 1000)
      {
        t = 1000;
        roundPhase = 3;
      }

      // Speed ramps linearly to 16384 over the first second; t = 500 gives 8192. The step is
      // barOffset >> 8, so full speed moves 64 units per step, 1/128 of a segment.
      barOffset = (t * 16384) / 1000;
    }

    if (roundPhase == 9)
    {
      barOffset = bonus - ((currentTime - raceStartTime) * bonus) / 3000;
      if (barOffset <= 0)
      {
        barOffset = 0;
        roundPhase = 10;
        raceStartTime = currentTime;
      }
    }

    if ((roundPhase == 6) && (canControl))
    {
      // Pressing against the current direction first zeroes elapsedTime, so the change takes
      // effect at once. With no key held, the push follows the current sign, so the drift keeps
      // building.
      if (isKeyHeld(262176))
      {
        targetTime = -32;
        if (elapsedTime > 0)
        {
          elapsedTime = 0;
        }
      }
      else if (isKeyHeld(262180))
      {
        targetTime = 32;
        if (elapsedTime < 0)
        {
          elapsedTime = 0;
        }
      }
      else
      {
        targetTime = elapsedTime < 0 ? -32 : 32;
      }

      if (flying)
      {
        targetHeight = -160;
        displayMark = 8192;
        targetTime = 128;
      }
      else
      {
        targetHeight = -13;
      }
    }

    // fixed simulation steps of 20 ms each
    for (tickAccumulator += deltaTime; tickAccumulator > 0; tickAccumulator -= 20)
    {
      int step = barOffset >> 8;
      position += step;

      phaseStart = (position >> 13);
      if (phaseStart >= seedBytes.length)
      {
        phaseStart = seedBytes.length - 1;
      }

      int slope = bumpOffsets[seedBytes[phaseStart]];

      // Passing the segment after anchorX starts phase 6 in any earlier phase. If the player never
      // held, height is forced to 784.
      if ((phaseStart == anchorX + 1) && (roundPhase != 6))
      {
        if (roundPhase < 5)
        {
          height = 49 * 16;
        }

        enterFlight();
        targetHeight = -13;
      }

      int drop = (step * slope) >> 13;
      cursorY -= drop;
      anchorY -= drop;

      barOffset += targetMark;
      // At the 180000 cap the step is 703 units, less than one 8192-unit segment, so phaseStart
      // never skips a segment within one step.
      if (barOffset > 180000)
      {
        barOffset = 180000;
      }

      height += targetHeight;

      // Before phase 6 height never drops below 784, the value reset and handleKey2 use as its
      // floor.
      if ((roundPhase < 6) && (height < 784))
      {
        height = 784;
      }

      // Phase 4 bounces height between 784 and 3760, rising 48 and falling 96 per step.
      if (roundPhase == 4)
      {
        if (height > 235 * 16)
        {
          height = 235 * 16;
          ascending = false;
        }
        else if (height < 784)
        {
          height = 784;
          ascending = true;
        }
      }

      if (roundPhase == 6)
      {
        if (canControl)
        {
          tilt += displayMark;
          displayMark += elapsedTime;
          elapsedTime += targetTime;

          // Damps elapsedTime by 980/1024 (about 4%) on every step, so the wobble settles unless a
          // key keeps pushing it.
          elapsedTime = (elapsedTime * 980) >> 10;
          // tilt is degrees shifted left by 13. The clamp keeps it between 300 and 390 degrees,
          // and 2727936 is 333 degrees. The range used below, 2588672 to 2867200, is 316 to 350
          // degrees.
          if (tilt > 3194880)
          {
            tilt = 3194880;
          }
          else if (tilt < 2457600)
          {
            tilt = 2457600;
          }

          if (displayMark > 8192)
          {
            displayMark = 8192;
          }
          else if (displayMark < -8192)
          {
            displayMark = -8192;
          }

          if (elapsedTime > 4096)
          {
            elapsedTime = 4096;
          }
          else if (elapsedTime < -4096)
          {
            elapsedTime = -4096;
          }

          if (!flying)
          {
            if ((tilt < 2588672) || (tilt > 2867200))
            {
              curvePos += 64;
              height -= 13;
            }

            // Extra loss grows with how far tilt is from 333 degrees: 2 degrees off is 16384 raw,
            // which costs 1 per step.
            height -= (abs(tilt - 2727936) >> 14);
          } else
          {
            height -= 160;
            curvePos += 64;
          }
        }

        screenY -= height;

        // Ground height under the current position is the segment start plus slope times the
        // fraction of the segment covered, in 13-bit fixed point. Reaching or passing it on or
        // after the anchor segment ends phase 6.
        if ( (phaseStart >= anchorX) && (screenY >= curvatures[phaseStart] + (( (position % 8192) * bumpOffsets[seedBytes[phaseStart]]) >> 13))  )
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

          raceStartTime = currentTime;
          clearKeys();
        }
      }
    }

    // alert limits this to once per run. The current speed becomes the start value of the 3000 ms
    // linear slowdown in phase 9.
    if ((phaseStart == seedBytes.length - 1) && (roundPhase > 6) && (!alert))
    {
      roundPhase = 9;
      alert = true;
      bonus = barOffset;
      raceStartTime = currentTime;
    }

    if (roundPhase == 6)
    {
      if (!canControl)
      {
        tilt = 2727936;
      }

      // Distance is 256 per segment past anchorX, in hundredths, so one segment formats as "2.56".
      distance = (position - (anchorX << 13)) * 256 >> 13;
      timeText = formatDistance(distance);
    }
    else
    {
      if (roundPhase < 6)
      {
        carFrame = height;
      }

      // Outside phase 6, tilt follows the slope (45 per slope unit). Before the anchor and after
      // landing it blends linearly toward the next segment's slope across the segment.
      int targetTilt = 0;
      if (phaseStart != anchorX)
      {
        targetTilt = 45 * bumpOffsets[seedBytes[phaseStart]];
      }

      tilt = targetTilt;
      if ((phaseStart < anchorX) || (roundPhase > 6))
      {
        int nextPh = phaseStart + 1;
        if (nextPh >= seedBytes.length)
        {
          nextPh = seedBytes.length - 1;
        }

        tilt += ( (45 * (position & 8191) * (bumpOffsets[seedBytes[nextPh]] - bumpOffsets[seedBytes[phaseStart]])) >> 13);
      }

      screenY = curvatures[phaseStart] + (((position % 8192) * bumpOffsets[seedBytes[phaseStart]]) >> 13);
    }

    if (roundPhase == 9)
    {
      barOffset = bonus - ((currentTime - raceStartTime) * bonus) / 3000;
      if (barOffset <= 0)
      {
        barOffset = 0;
        roundPhase = 10;
        // Backdating by 3000 ms satisfies the phase 10 wait of 1000 ms at once, so scoring runs in
        // this same call.
        raceStartTime = currentTime - 3000;
      }
    }

    if ((roundPhase == 10) && (currentTime - raceStartTime >= 1000))
    {
      // Worked case: distance 12000 and curvePos 0 give base 150 and lastCheckpoint 20. Line 454
      // then gives (150 + 100) >> 1 = 125.
      int base = distance * 320 / 25600;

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

      // + binds tighter than >>, so this halves the whole sum.
      base = base + 5 * lastCheckpoint >> 1;

      // With lastCheckpoint at 20, or for random values 0 to 100 of 1000, all five entries are
      // equal. Otherwise they spread by ±1.
      boolean inRange = (lastCheckpoint == 20) || ( (nextRandom() % 1000) <= 100 );
      int spread = inRange ? 0 : 1;

      // lastCheckpoint stays within 0..20, so ±1 fits in a byte.
      armOffsets[0] = (byte)(lastCheckpoint + spread);
      armOffsets[1] = (byte)(lastCheckpoint - spread);
      armOffsets[2] = (byte)lastCheckpoint;
      armOffsets[3] = (byte)(lastCheckpoint + spread);
      armOffsets[4] = (byte)(lastCheckpoint - spread);

      // Swaps each entry with a random position to mix the order of the five values.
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

      records[messageIndex].score += base;

      String[] arrayOfString = {
        new StringBuffer().append(records[messageIndex].score).toString(), formatDistance(animFrame)
      };

      statusText2 = replacePlaceholders(textTable[71], arrayOfString);

      if (recordMode == 1)
      {
        setMessage(records[messageIndex].score, records[messageIndex].score, animFrame, statusText2);
      }

      raceStartTime = currentTime;
      roundPhase = 11;
    }
  }

  public static final void enterFlight()
  {
    screenY = curvatures[phaseStart] + (((position % 8192) * bumpOffsets[seedBytes[phaseStart]]) >> 13);
    carFrame = height;
    roundPhase = 6;
    raceStartTime = currentTime;
    tilt = 2727936;
    displayMark = 0;
    // Starts the wobble in a random direction, so phase 6 never begins perfectly still.
    elapsedTime = (nextRandom() % 1000 > 500) ? 32 : -32;
    playSound(20, 128, 1);
    vibrate(10);
  }

  public static final void drawScene()
  {
    int timeInRound = currentTime - raceStartTime;

    int[] curvePosArr = {76, 84, 92, 107};
    int[] curvatureArr = {32, 32, 32, 32};

    // player sprite frame offset for each track segment type
    int[] poseOffsets = new int[13];
    poseOffsets[3] = 1;
    poseOffsets[4] = 1;
    poseOffsets[5] = 1;
    poseOffsets[6] = 1;
    poseOffsets[10] = 1;
    poseOffsets[11] = 1;
    poseOffsets[12] = 1;

    int c = roundPhase;

    int lastIdx = (c == 9) ? (currentTime - raceStartTime) * 32 / 3000 : 0;
    if (c >= 10)
    {
      lastIdx = 32;
    }

    int h = curvatures[curvatures.length - 1];
    // Horizon moves from y = 76 at screenY 0 to y = 32 at the last curvature. During phase 9
    // lastIdx adds up to 32 pixels over 3000 ms.
    int y = lastIdx + curvePosArr[0] + ( ((curvatureArr[0] - curvePosArr[0]) * screenY) / h);

    graphics2.setColor(3118564);
    graphics2.fillRect(0, 0, 128, y);
    graphics2.setColor(16777215);
    graphics2.fillRect(0, y, 128, 128 - y);

    int pos2 = -position * 4 >> 13;
    drawSpriteFrame(graphics2, 141, pos2 + 128 + 128, (y >> 1) - 48, 3, 0);

    for (int j = pos2 % 66 - 66; j < 128; j += 66)
    {
      drawSpriteFrame(graphics2, 109, j, y, 36, 0);
    }

    for (int s = 0; s < 3; s++)
    {
      int w = 2 * getSpriteWidth(145 + s);
      // The three layers scroll at 8, 12 and 16 pixels per segment. Starting one tile width left
      // of d0 % w keeps the left edge covered.
      int d0 = (-position * (8 + s * 4)) >> 13;
      for (int p = d0 % w - w; p < 128 + (w >> 1); p += w)
      {
        drawSpriteFrame(graphics2, 145 + s, p, lastIdx + curvePosArr[(s + 1)] + ((curvatureArr[(s + 1)] - curvePosArr[(s + 1)]) * screenY) / h, 17, 0);
      }

    }

    // 24 pixels per segment. i is phaseStart - 1, so the strip starts one segment behind the
    // player, who is drawn at x = 24.
    int offS = (-(position - 8192) * 24) >> 13;
    int i = offS / -24;
    int j = offS % 24;

    if (i >= seedBytes.length)
    {
      i = seedBytes.length - 1;
    }

    int nextIdx = i + 1;
    if (nextIdx >= seedBytes.length)
    {
      nextIdx = seedBytes.length - 1;
    }

    int by = 64 + lastIdx - ((bumpOffsets[seedBytes[i]] * 24) >> 13) + ((bumpOffsets[seedBytes[nextIdx]] * j) >> 13);
    int v1 = 0;
    if (roundPhase == 6)
    {
      v1 = ((curvatures[phaseStart] + (((position % 8192) * bumpOffsets[seedBytes[phaseStart]]) >> 13)) - screenY) >> 16;
      by += v1;
    }

    // bannerX is the pixel distance to the end of the track. Once passed, it wraps within 64 so
    // the banner tiles stay on screen.
    int bannerX = ((seedBytes.length << 13) - position) * 24 >> 13;

    if (bannerX < 0)
    {
      bannerX = bannerX % 64;
    }

    boolean drawBanner = false;

    int d = (anchorY + 16384 + 4096) * 24 >> 13;
    if (d > 128)
    {
      d = 128;
    }

    while ((j < 128) && (by < 128))
    {
      byte b = seedBytes[i];

      int bs = (bumpOffsets[b] * 24 >> 13);
      if ((i > anchorX) && (i < seedBytes.length - 1) && ((i & 1) == 0))
      {
        drawSpriteFrame(graphics2, 147, j + 12 + 1, by + getSpriteHeight(b + 31), 33, 0);
      }

      int offset;

      if (i < anchorX)
      {
        offset = by + bs;
        if ((i & 1) == 0)
        {
          graphics2.setColor(4674147);
          graphics2.fillRect(j, offset, 24, d - offset);
        }
        if (d < 128)
        {
          graphics2.setColor(16777215);
          graphics2.fillRect(j, d, 24, 128 - d);
        }
      }
      else if ((i >= anchorX) && (i < seedBytes.length))
      {
        graphics2.setColor(16777215);

        offset = by + getSpriteHeight(31 + b);
        graphics2.fillRect(j, offset, 24, 128 - offset);
      }

      drawSpriteFrame(graphics2, 31 + b, j, by, 20, 0);
      if (i == 0)
      {
        drawSpriteFrame(graphics2, 60, j, by, 20, 0);
      }

      if ((i > anchorX + 10) && (b >= 9) && (b <= 11))
      {
        drawSpriteFrame(graphics2, 54 + (b - 9) * 2, j, by, 33, 0);
        drawSpriteFrame(graphics2, 53 + (b - 9) * 2, j - 24, by + 24 + 12, 33, 0);
      }

      // i stays clamped at the last segment while the loop fills the screen, so the flag keeps the
      // end banner from being drawn more than once.
      if ((i >= seedBytes.length - 1) && (!drawBanner))
      {
        for (; bannerX < 128; bannerX += 64)
        {
          drawSpriteFrame(graphics2, 111, bannerX, by, 36, 0);
          offset = 112;
          if ((roundPhase > 6) && (flying) && (distance > 10000 * 8))
          {
            offset = 113;
          }

          drawSpriteFrame(graphics2, offset, bannerX, by - 12, 36, 0);
          drawSpriteFrame(graphics2, offset, bannerX + 64, by - 12, 40, 0);
        }

        drawBanner = true;
      }

      j += 24;
      by += bs;
      i++;

      if (i == seedBytes.length)
      {
        i = seedBytes.length - 1;
      }
    }

    int sk = 44;
    int dropIncurve = 0;
    if ((roundPhase < 5) || (roundPhase > 6))
    {
      sk = 44 + poseOffsets[seedBytes[phaseStart]];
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

      // Bits 2-3 of animSeed pick a mirror/rotation mode 0..3 for the crash frame.
      dropIncurve = (animSeed >> 2) & 0x3;
      dropIncurve = (dropIncurve == 1) ? 1 : dropIncurve;
      dropIncurve = (dropIncurve == 2) ? 2 : dropIncurve;
      dropIncurve = (dropIncurve == 3) ? 3 : dropIncurve;
    }

    if (roundPhase == 8)
    {
      sk = seedBytes[phaseStart] >= 10 ? 49 : 51;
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
      x = (currentTime - raceStartTime) * 24 / 1000;
      by = 40 + ((x * bumpOffsets[0]) >> 13);
    }
    else
    {
      x = 24 + (v1 << 1);
      by = 64 + lastIdx - v1;
    }

    if (roundPhase != 6)
    {
      by += ((phaseStart <= anchorX) ? 8 : 16);
    }

    int xx = 0; int yy = 0;
    // sk is in 44..52 here, so the pair index runs 0..16. That fits the 18 bytes loaded into
    // saveState and armPoints.
    int v2 = (sk - 44) << 1;
    xx = saveState[v2];
    yy = saveState[(v2 + 1)];

    if ((phaseStart <= anchorX + 1) || (roundPhase < 6))
    {
    }
    else
    {
      drawSpriteFrame(graphics2, 59, x - (v1 << 1), lastIdx + 64 + (v1 << 1) + 16, 40, 0);
    }

    v1 = tilt >> 13;
    int v3 = 0;

    if ((roundPhase == 6) && (!flying))
    {
      v3 = abs(tilt - 2727936 >> 14);
    }
    int v4 = v1 - v3;

    // Index +90 gives the cosine from the same table. Each segment is drawn twice, one pixel
    // apart, for a 2-pixel line.
    int lin_x1 = x + armPoints[v2] + ((17 * sineTable[((v4 + 180 + 90) % 360)]) >> 14);
    int lin_y1 = by + armPoints[(v2 + 1)] + ((17 * sineTable[((v4 + 180) % 360)]) >> 14);
    int lin_x2 = x + armPoints[v2] + ((24 * sineTable[((v4 + 90) % 360)]) >> 14);
    int lin_y2 = by + armPoints[(v2 + 1)] + ((24 * sineTable[(v4 % 360)]) >> 14);

    graphics2.setColor(0);
    if (sk != 50)
    {
      graphics2.drawLine(lin_x1, lin_y1, lin_x2, lin_y2);
      graphics2.drawLine(lin_x1, lin_y1 + 1, lin_x2, lin_y2 + 1);
    }

    drawSpriteFrame(graphics2, sk, x + xx, by + yy, 36, dropIncurve);
    v4 += v3;

    if (sk != 50)
    {
      lin_x1 = x + ((17 * sineTable[(((v4 + 180 + 90) % 360))]) >> 14);
      lin_y1 = by + ((17 * sineTable[(((v4 + 180) % 360))]) >> 14);
      lin_x2 = x + ((24 * sineTable[(((v4 + 90) % 360))]) >> 14);
      lin_y2 = by + ((24 * sineTable[((v4 % 360))]) >> 14);

      graphics2.drawLine(lin_x1, lin_y1, lin_x2, lin_y2);
      graphics2.drawLine(lin_x1, lin_y1 + 1, lin_x2, lin_y2 + 1);
    }

    if (roundPhase == 7)
    {
      spawnEffects(2, x, by, -(nextRandom() % 40000), -(nextRandom() % 40000));
      updateEffects();
    }

    drawSpinRing(graphics2, pos2 + 128 + 128, (y >> 1) - 48);

    if ((roundPhase == 6) && (timeInRound > 1500) && (timeInRound < 3000))
    {
      drawSpriteFrame(graphics2, 69, x + xx - 6, by + yy, 40, 0);
      drawSpriteFrame(graphics2, 70, x + xx + 25 + 6, by + yy, 36, 0);
    }

    if (((roundPhase >= 3) && (roundPhase < 6) && (seedBytes[phaseStart] >= 3)) || (roundPhase == 6 && timeInRound < 1500))
    {
      if (roundPhase != 6)
      {
        drawSpriteFrame(graphics2, 68, roundPhase == 3 ? 36 : 96, 42, 36, 0);
      }
      drawSpriteFrame(graphics2, 66, 48, 42, 36, 0);
      // Maps carFrame 784..3760 onto gauge frames 0..46.
      sk = (carFrame - 16 * 49) * 46 / (16 * 186);
      drawSprite(graphics2, 67, 48, 42, 36, sk, 14, 0, 0);
    }

    // red screen border while the tilt is outside the safe range
    if ((roundPhase == 6) && (!flying) && ((tilt <= 2588672) || (tilt >= 2867200)))
    {
      graphics2.setColor(13369344);
      graphics2.fillRect(0, 0, 128, 4);

      graphics2.fillRect(0, 128 - 4, 128, 4);
      graphics2.fillRect(0, 4, 4, 128 - 8);
      graphics2.fillRect(128 - 4, 4, 4, 128 - 8);
    }

    if (roundPhase >= 6)
    {
      drawStatusBar("000.00m", -1);
      if ((roundPhase == 6) && (!flying) && (height < 0) && (curvatures[phaseStart] + ((position % 8192) * bumpOffsets[seedBytes[phaseStart]] >> 13) - screenY < 359939) && (tilt > 2588672) && (tilt < 2867200))
      {
        drawSpriteFrame(graphics2, 68, x, by + 5, 20, 0);
      }
    }

    if (roundPhase == 11)
    {
      // Reveals one of the five scores every 500 ms.
      i = (currentTime - raceStartTime) / 500;
      if ((i > 5) || (gameStage == 10) || (gameStage == 11))
      {
        i = 5;
        if ((gameStage != 11) && (gameStage != 10))
        {
          playSound(7, 128, 1);

          showResultMessage();
        }
      }

      int x1 = 20 + measureText("00.0");
      x = 126 - x1;
      by = 16;

      for (j = 0; j < i; j++)
      {
        String s = "";
        // Prefixes single-digit scores with '*' so every entry has the same character count.
        if (armOffsets[j] < 10)
        {
          s = new StringBuffer().append(s).append('*').toString();
        }
        s = new StringBuffer().append(s).append(armOffsets[j]).toString();
        s = new StringBuffer().append(s).append(".0").toString();

        graphics2.setColor(0);
        graphics2.fillRect(x, by, x1, 11);

        drawSpriteFrame(graphics2, 61 + j, x + 1, by + 1, 20, 0);
        drawText(s, x + 14 + 3, by + 1 + 4, 6);

        by += 13;
      }
    }
  }

  public static final void handleKey2(int key)
  {
    boolean withSound = matchesCode(key, 73);
    // Holding only starts on segments whose type is 3 or more. The gauge and height restart at
    // 784.
    if ((roundPhase == 3) && (seedBytes[phaseStart] >= 3) && withSound)
    {
      roundPhase = 4;
      carFrame = 16 * 49;
      height = 16 * 49;
      return;
    }

    if ((roundPhase == 4) && withSound)
    {
      roundPhase = 5;
      raceStartTime = currentTime;
      return;
    }

    if ((roundPhase == 6) && (currentTime - raceStartTime > 1500) && (matchesCode(key, 73)))
    {
      // Holding only takes effect when tilt is inside the 316-350 degree range; otherwise it just
      // plays a sound.
      if ((tilt >= 2588672) && (tilt <= 2867200))
      {
        flying = true;
        displayMark = 256 * 64;
      }
      else
      {
        playSound(12, 128, 1);
      }
      return;
    }

    if ((roundPhase > 6) && (currentTime - raceStartTime > 500) && (roundPhase <= 10))
    {
      // Moves past the last segment; phaseStart clamps to the last index, so the run skips
      // straight to scoring.
      position = seedBytes.length + 5 << 13;
      screenY = curvatures[seedBytes.length - 1];
      barOffset = 0;
      roundPhase = 10;
      raceStartTime = currentTime;
      return;
    }

    if (roundPhase == 11)
    {
      showResultMessage();
    }
  }

  public static final String formatDistance(int dist)
  {
    // Zero and negative distances show the fixed placeholder. Otherwise 1234 becomes "12.34" plus
    // the textTable suffix.
    if (dist <= 0)
    {
      return "00.00m";
    }

    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(dist / 100);
    localStringBuffer.append(".");
    dist %= 100;

    if (dist < 10)
    {
      localStringBuffer.append("0");
    }
    localStringBuffer.append(dist);
    localStringBuffer.append(textTable[69]);

    return localStringBuffer.toString();
  }
}
