import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static boolean soundOn;
    public static DataInputStream dataStream;
    public static boolean firstRun = true;
    public static long baseTime = 0L;
    public static boolean ready = false;
    public static short[][] frameData = new short[151][];
    public static int clipX = 0;
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font largeFont = Font.getFont(64, 1, 0);
    public static Font largeFont2 = Font.getFont(64, 1, 0);
    public static int resourceCount;
    public static byte[] rawData;
    public static short[] data;
    public static Sound[] sounds;
    public static String[] textTable = new String[96];
    public static boolean[] optionFlags = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean repaintNeeded;
    public static Graphics graphics2;
    public static boolean busy = false;
    public static int frameCount;
    public static int tickCount;
    public static int gameTime;
    public static int frameDelta;
    public static int menuCount;
    public static boolean titleMode;
    public static boolean titleShown;
    public static boolean exitRequested;
    public static boolean needsRedraw;
    public static ShortMap shortMap;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static byte[] hintFlags;
    public static int selectedItem;
    public static int visibleLines;
    public static int lineCount;
    public static int maxScroll;
    public static int[] menuValues = new int[100];
    public static String[] menuLabels = new String[100];
    public static int[] menuIds = new int[100];
    public static boolean leaveMenu;
    public static boolean dialogOpen;
    public static boolean messageVisible;
    public static boolean inputLocked;
    public static String statusText;
    public static int[] menuStack = new int[5];
    public static int menuDepth;
    public static int selectedMode;
    public static int cursorX;
    public static int editMode;
    public static int headerTextId;
    public static String inputText;
    public static int rowCount;
    public static int highlightY;
    public static String[] playerNames;
    public static int editState;
    public static int playerCount;
    public static int scoreTotal;
    public static int cursorY;
    public static int steerVelocity;
    public static int selIndex;
    public static int trackProgress;
    public static int trackWidth;
    public static int refuelAmount;
    public static int selCursor;
    public static int pendingActions;
    public static int rank;
    public static int roadOffsetX;
    public static int totalFrames;
    public static byte[] saveBuffer;
    public static int bufferSize;
    public static byte headerState;
    public static int[] particlesX;
    public static int[] particlesY;
    public static byte[] particlesType;
    public static byte gameState;
    public static RaceEntry[] records;
    public static RaceEntry[] podium;
    public static int racerCount;
    public static int currentRacer;
    public static byte gameMode;
    public static byte[] events;
    public static byte eventIndex;
    public static byte selectedEvent;
    public static String levelLabel;
    public static byte podiumIndex;
    public static byte gameStage;
    public static boolean raceStarted;
    public static String timeText;
    public static byte attempt;
    public static int startTime;
    public static int countdown;
    public static int lapCount;
    public static int trackLength;
    public static byte bestPlace;
    public static int recordValue;
    public static byte bestRank;
    public static int targetScore;
    public static String resultText;
    public static int scrollPos;
    public static byte introPhase;
    public static boolean particlesOn;
    public static boolean quitRequested;
    public static boolean resuming;
    public static byte[] gameBuf;
    public static int savedMenu;
    public static int savedMenuItem;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean firePressed;
    public static boolean inGame;
    public static int scrollOffset;

    /**
     * Podium presentation, run once per frame while gameState is 10. Each place cycles through
     * stages 101 (slide in), 102 (hold) and 103 (slide out), then podiumIndex steps down, so third
     * place is shown first and first place last.
     */
    public static final void drawLevelIntro() {
        drawHeader2();
        // A null label means a new place is starting. The text is built and wrapped once here, not
        // every frame.
        if (levelLabel == null) {
            // Placeholders in textTable[43] are filled with the 1-based place, the racer's name
            // and the racer's points.
            String[] params = {new StringBuffer().append(podiumIndex + 1).toString(),
                    new StringBuffer().append(podium[podiumIndex].name).toString(),
                    new StringBuffer().append(podium[podiumIndex].points).toString()};
            levelLabel = replacePlaceholders(textTable[43], params);
            // The wrap height is the panel's inner height. With a font height of 12 it is 127 - 12
            // - 8 - 39 = 68 pixels.
            wrapText(0, levelLabel, 112, 127 - getFontHeight(0) - 8 - 39, true);
            scrollOffset = 0;
            startTime = tickCount;
            gameStage = 101;
        }
        int elapsed = tickCount - startTime;
        int panelX = 4;
        if (gameStage == 101) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                gameStage = 102;
                startTime = tickCount;
            }
            // Slides from x=128 to x=4 over one second. At 500 ms, 128 - 500*124/1000 = 66.
            panelX = 128 - elapsed * 124 / 1000;
        } else if (gameStage == 102 && elapsed >= 3000) {
            gameStage = 103;
            startTime = tickCount;
        } else if (gameStage == 103) {
            if (elapsed >= 1000) {
                elapsed = 1000;
                gameStage = 101;
                startTime = tickCount;
                levelLabel = null;
                // The last place shown is index 0. Once past it, the podium sounds and entries are
                // released and the ranking screen (gameState 8) takes over.
                if (--podiumIndex < 0) {
                    unloadSoundGroup(0);
                    podium = null;
                    gameState = 8;
                    restartGame();
                    return;
                }
            }
            // Slides out from x=4 to x=-128, fully off screen, at 1000 ms.
            panelX = 4 - elapsed * 132 / 1000;
        }
        drawBorderedRect(graphics2, panelX, 35, 120, 127 - getFontHeight(0) - 8 - 39 + 8, 16777215, 14966, 2);
        int startY = 39;
        if (lineCount < visibleLines) {
            // centre the text vertically when it is shorter than the panel
            startY = 39 + (127 - getFontHeight(0) - 8 - 39 - lineCount * getFontHeight(0) >> 1);
        }
        drawWrappedText(graphics2, 0, panelX + 8, startY, 0);
        if (gameStage >= 102) {
            setClipRect(graphics2, 4, 35, 64, 127 - getFontHeight(0) - 8 - 39 + 8);
        }
    }

    /**
     * Moves to the next event of the match. When none are left, it ends the match instead. The
     * continue save is written only after the new event is set up, so a resume restarts at this
     * event.
     */
    public static final void advanceStage() {
        timeText = "00:00.00";
        bestPlace = -1;
        if (++eventIndex >= events.length) {
            finishMatch();
            return;
        }
        // When resuming partway through an event, the saved per-racer scores are kept. They are
        // cleared only on a fresh event or when every racer had already finished.
        if (!resuming || currentRacer == racerCount) {
            for (byte racer = 0; racer < racerCount; racer++) {
                records[racer].score = 0;
                records[racer].result = 0;
                records[racer].resultLabel = "";
            }
        }
        currentRacer = 0;
        startRound();
        runPhase();
        System.gc();
        clearKeys();
        if (gameMode == 1) {
            saveRecord("pwgcontinue", serializeRecords());
        }
    }

    /**
     * Loads the resources for the current event type (1 to 4) and prepares the first turn.
     * endPhase releases the same groups by type.
     */
    public static final void runPhase() {
        switch (events[eventIndex]) {
            case 1:
                initArrays();
                break;
            case 2:
                initRace();
                break;
            case 3:
                loadTables();
                break;
            case 4:
                resetDistance();
                break;
            default:
                break;
        }
        boolean controlMode = false;
        // controlMode is true only when resuming an event that uses attempts. selectPhaseAction
        // sets attempt to -1 for every event except 3.
        if (resuming && attempt != -1) {
            controlMode = true;
        }
        selectPhaseAction(!controlMode);
    }

    public static final void endPhase() {
        // Also called after the last event, when eventIndex can be past the end, and from exitGame
        // before any event may exist.
        if (events == null || eventIndex >= events.length) {
            return;
        }
        byte phase = events[eventIndex];
        System.gc();
        switch (phase) {
            case 1:
                releaseArrays();
                break;
            case 2:
                releaseBuffers();
                break;
            case 3:
                unloadTables();
                break;
            case 4:
                releaseSprites();
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * eventIndex is set to -1 so that the pre-increment in advanceStage lands on event 0.
     */
    public static final void startMatch() {
        loadScores(0);
        bestRank = -1;
        clearScores();
        if (resuming) {
            // A save taken after the last racer of an event finished belongs to the next event.
            if (currentRacer >= racerCount) {
                advanceStage();
            }
            startRound();
            runPhase();
            System.gc();
            clearKeys();
            return;
        }
        clearSavedGame();
        eventIndex = -1;
        advanceStage();
    }

    public static final void finishMatch() {
        System.gc();
        deleteRecord("pwgcontinue");
        data[200] = 2;
        if (gameMode == 1) {
            for (int i = 0; i < racerCount; i++) {
                byte place;
                // addScore returns a place. The lowest place reached by any racer is kept, and -1
                // means none recorded yet.
                if ((place = (byte) addScore(0, records[i].name, records[i].points, 0, 0, null)) < bestRank || bestRank == -1) {
                    bestRank = place;
                }
            }
            gameStage = 0;
            // The podium needs three racers because podiumIndex starts at 2.
            if (racerCount >= 3) {
                podium = sortedRecords(0);
                startTime = gameTime;
                gameState = 10;
                loadSoundGroup(0);
                levelLabel = null;
                podiumIndex = 2;
                playSound(0, 128, 1);
            } else {
                gameState = 8;
            }
            restartGame();
        } else {
            quitRequested = true;
        }
        needsRedraw = true;
    }

    /**
     * Called after a racer's result has been shown. It records any place on the record table, then
     * passes the turn to the next racer, or ends the event after the last one.
     */
    public static final void processTurn() {
        // Mode 3 has a single racer and no turn order. Stage 10 offers retry or quit instead.
        if (gameMode == 3) {
            gameStage = 10;
            return;
        }
        byte phase;
        if ((phase = events[eventIndex]) == 3) {
            // this event is played in two attempts per racer
            if (++attempt >= 2) {
                attempt = 0;
                byte pos;
                if ((pos = (byte) drawRecordStat(3)) != -1) {
                    if (pos < bestPlace || bestPlace == -1) {
                        bestPlace = pos;
                    }
                    if (pos == 0) {
                        // Event 3 keeps its record as a positive value. The other events store
                        // result negated, hence the minus sign below.
                        recordValue = records[currentRacer].result;
                    }
                }
                advanceMessage(currentRacer);
                currentRacer++;
                if (currentRacer < racerCount) {
                    boolean controlMode = false;
                    if (resuming && attempt != -1) {
                        controlMode = true;
                    }
                    selectPhaseAction(!controlMode);
                    showTurnPrompt();
                } else {
                    gameStage = 6;
                }
            } else {
                selectPhaseAction(false);
                showTurnPrompt();
            }
        } else {
            byte pos;
            if ((pos = (byte) drawRecordStat(phase)) != -1) {
                if (pos < bestPlace || bestPlace == -1) {
                    bestPlace = pos;
                }
                if (pos == 0) {
                    recordValue = -records[currentRacer].result;
                }
            }
            advanceMessage(currentRacer);
            currentRacer++;
            if (currentRacer < racerCount) {
                boolean controlMode = false;
                if (resuming && attempt != -1) {
                    controlMode = true;
                }
                selectPhaseAction(!controlMode);
                showTurnPrompt();
            } else {
                gameStage = 6;
            }
        }
        // Stage 6 means every racer has played this event.
        if (gameStage == 6) {
            endPhase();
            restartGame();
            needsRedraw = true;
            clearKeys();
        }
        if (gameMode == 1) {
            saveRecord("pwgcontinue", serializeRecords());
        }
        // The resume state only applies to the first turn after loading.
        resuming = false;
    }

    public static final void selectPhaseAction(boolean controlMode) {
        // -1 marks events without attempts. showTurnPrompt and the controlMode checks depend on
        // this.
        if (events[eventIndex] != 3) {
            attempt = -1;
        }
        switch (events[eventIndex]) {
            case 1:
                resetState();
                return;
            case 2:
                resetRace();
                return;
            case 3:
                reset(controlMode);
                return;
            case 4:
                finishPhase();
                return;
            default:
                return;
        }
    }

    public static final void showResultMessage() {
        if (gameMode == 1) {
            saveRecord("pwgcontinue", serializeRecords());
        }
        clearState();
        gameStage = 11;
        scrollOffset = 0;
        StringBuffer sb = new StringBuffer(records[currentRacer].name);
        sb.append('\n');
        sb.append(resultText);
        sb.append('\n');
        byte phase;
        if ((phase = events[eventIndex]) == 3) {
            // The record comparison appears only after the second attempt of event 3.
            if (attempt == 1) {
                sb.append((char) 22);
                // For event 3 a higher result beats the record. The other events compare the
                // negated result, so a smaller value wins.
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
            // attempt is 0 or 1 here, which selects textTable[78] or [79].
            sb.append(textTable[78 + attempt]);
        }
        sb.append('\n');
        sb.append(textTable[90]);
        sb.append('\n');
        scrollOffset = 0;
        wrapText(0, sb.toString(), 112, (127 - getFontHeight(0)) - 39, true);
        stopAllSounds();
        gameStage = 2;
    }

    public static final void drawHeader2() {
        // 1024 >> 8 = 4, so the scroll moves 4 fixed-point units per frameDelta unit. The splash
        // scrolls at 8.
        scrollPos -= frameDelta * 1024 >> 8;
        graphics2.setColor(3118564);
        graphics2.fillRect(0, 0, 128, 18);
        fillGradientRect(graphics2, 0, 18, 128, 110, 16777215, 12108001, 8);
        // Back parallax layer: 66-pixel tiles at 128/65536 of scrollPos. The start is placed left
        // of the screen so the tiles cover x=0 even when the remainder is negative.
        for (int sx = (scrollPos * 128 >> 16) % 66 - 66; sx < 128; sx += 66) {
            drawSpriteFrame(graphics2, 109, sx, 6, 20, 0);
        }
        // Front layer: 44-pixel tiles, moving at 206/65536 of scrollPos, faster than the back
        // layer.
        for (int sx = (scrollPos * 206 >> 16) % 44 - 22; sx < 128; sx += 44) {
            drawSpriteFrame(graphics2, 110, sx, 18, 20, 0);
        }
        if (particlesOn) {
            updateParticles();
        }
        if ((!titleMode || !titleShown && titleMode) && !messageVisible && !dialogOpen && (editMode == 0 || editMode == 3)) {
            if (editMode == 3 && editState == 2) {
                graphics2.setColor(11669796);
            } else {
                graphics2.setColor(6781074);
            }
            // The bar starts one pixel above highlightY and is one font height plus one pixel
            // tall.
            graphics2.fillRect(0, highlightY - 1, 128, highlightY + getFontHeight(0) - highlightY + 1);
        }
        if (!titleShown && titleMode) {
            graphics2.setColor(0);
            drawText(graphics2, 0, textTable[headerTextId], 64, 16, 17);
            return;
        }
        int frame;
        // The header frame is 129 plus an offset: the selected mode in menu 15, the selected event
        // in menu 7, or the current event while its screens are shown.
        if (!inGame && !messageVisible && menuStack[menuDepth] == 15) {
            frame = 129 + selectedMode + 1;
        } else if (gameStage != 1 && gameStage != 6 && gameStage != 7) {
            if (menuStack[menuDepth] == 7) {
                frame = 129 + selectedEvent;
            } else {
                frame = 129;
            }
        } else {
            frame = 129 + events[eventIndex];
        }
        drawSpriteFrame(graphics2, frame, 64, 4, 17, 0);
    }

    public static final void initTitle() {
        unloadSpriteGroup(7);
        gameState = 2;
        openMainMenu();
        // Same starting scroll value as initParticles, so the background layers start at the same
        // position.
        scrollPos = -7427351;
    }

    /**
     * offset is the id of the chosen menu item. 17, 18 and 19 pick a mode, 20 confirms the
     * players, 21 to 24 pick a single event, and 0 continues the saved tournament.
     */
    public static final void setGameMode(int offset) {
        if (offset == 20) {
            racerCount = playerCount;
            records = new RaceEntry[playerCount];
            // In mode 3 the single entry was already filled in by offset 19.
            if (gameMode != 3) {
                for (int i = 0; i < playerCount; i++) {
                    records[i] = new RaceEntry();
                    records[i].name = playerNames[i];
                    records[i].points = 0;
                    records[i].score = 0;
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
        if (offset == 17) {
            events = new byte[]{1, 2, 3, 4};
            gameMode = 1;
            gameState = 5;
            pushMenu(14);
        } else if (offset == 18) {
            gameMode = 2;
            pushMenu(15);
        } else if (offset == 19) {
            gameMode = 3;
            racerCount = 1;
            records = new RaceEntry[1];
            records[0] = new RaceEntry();
            records[0].name = "playman1";
            records[0].score = 0;
            records[0].points = 0;
            records[0].result = 0;
            records[0].resultLabel = "";
            records[0].actionId = 0;
            pushMenu(15);
        } else {
            if (offset >= 21 && offset <= 24) {
                // Item ids 21 to 24 map to event types 1 to 4.
                events = new byte[]{(byte) (offset - 21 + 1)};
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
            if (offset == 13) {
                leaveMenu = true;
                enterMenu();
                return;
            }
            if (offset == 0) {
                events = new byte[]{1, 2, 3, 4};
                gameMode = 1;
                gameState = 6;
                resuming = true;
                leaveMenu = true;
            }
        }
    }

    public static final void handleKey(int keyCode) {
        if (keyCode == 7) {
            selectedEvent = 0;
            selectedItem = -1;
            restartGame();
        }
    }

    public static final void handleKey2(int keyCode) {
        if (keyCode == 7) {
            applyMenuChoice();
        }
        showMenu(savedMenu, savedMenuItem);
    }

    public static final void handleKey3(int keyCode, int menuId) {
        if (matchesCode(keyCode, 13)) {
            openMenuAt(14, 1);
            return;
        }
        if (menuId == 7) {
            handleListKey(keyCode);
        }
    }

    public static final void initParticles() {
        loadSpriteGroup(7);
        particlesX = new int[10];
        particlesY = new int[10];
        particlesType = new byte[10];
        for (int i = 0; i < 10; i++) {
            // Positions are 8.8 fixed point. x covers 192 pixels, wider than the 128-pixel screen.
            particlesX[i] = nextRandom() % 192 << 8;
            particlesY[i] = nextRandom() % 128 << 8;
            particlesType[i] = (byte) (nextRandom() % 4);
        }
        introPhase = 1;
        scrollPos = -7427351;
        particlesOn = true;
        startTime = tickCount;
        clearKeys();
        playSound(5, 128, 1);
    }

    /**
     * Intro sequence, advanced by elapsed time. Phases 1, 3 and 5 hold for 2 s, phase 2 raises the
     * logo, phase 4 swaps logo and title, phase 6 raises the ground, phase 7 drops the header, and
     * phase 8 waits 3 s.
     */
    public static final void drawSplash() {
        int elapsed = tickCount - startTime;
        int groundY = 104;
        if (introPhase == 6) {
            if (elapsed > 3000) {
                introPhase = 7;
                startTime = tickCount;
                elapsed = 0;
            } else {
                // The ground rises from y=104 to y=6 over 3 s.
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
            // The blend factor runs from 0 to 255. At 1000 ms it is (1000 << 8) / 2000 = 128,
            // about halfway.
            lightColor = blendColors(20134, 6142207, (elapsed << 8) / 2000);
            darkColor = blendColors(8004, 94922, (elapsed << 8) / 2000);
        } else {
            lightColor = 6142207;
            darkColor = 94922;
        }
        fillGradientRect(graphics2, 0, 0, 128, groundY + 12, darkColor, lightColor, 8);
        // Hold phases are advanced after the sky is drawn, so that frame still uses the old
        // phase's colours.
        if ((introPhase == 1 || introPhase == 3 || introPhase == 5) && elapsed >= 2000) {
            introPhase++;
            startTime = tickCount;
            elapsed = 0;
        }
        if (introPhase >= 2 && introPhase <= 4) {
            int logoX = 64;
            int logoY = 17;
            if (introPhase == 2) {
                if (elapsed >= 2000) {
                    introPhase = 3;
                    startTime = tickCount;
                    elapsed = 0;
                } else {
                    // The logo rises from y=128 to y=17 over 2 s.
                    logoY = 128 - elapsed * 111 / 2000;
                }
            }
            if (introPhase == 4) {
                if (elapsed >= 2000) {
                    introPhase = 5;
                    startTime = tickCount;
                    elapsed = 0;
                } else {
                    // The logo leaves to the left (64 to -93) while the title enters from x=221 to
                    // 64 over the same 2 s.
                    logoX = 64 - elapsed * 157 / 2000;
                }
            }
            if (introPhase <= 4) {
                drawSpriteFrame(graphics2, 149, logoX, logoY, 17, 0);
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
                    startTime = tickCount;
                    elapsed = 0;
                } else {
                    titleY = 25 - elapsed * 98 / 3000;
                }
            }
            if (introPhase <= 6) {
                drawSpriteFrame(graphics2, 150, titleX, titleY, 17, 0);
            }
        }
        graphics2.setColor(16777215);
        graphics2.fillRect(0, groundY + 12, 128, 6);
        fillGradientRect(graphics2, 0, groundY + 12 + 6, 128, 128 - (groundY + 12 + 6), 16777215, 12108001, 8);
        if (introPhase >= 4) {
            scrollPos -= frameDelta * 2048 >> 8;
        }
        for (int sx = (scrollPos * 128 >> 16) % 66 - 66; sx < 128; sx += 66) {
            drawSpriteFrame(graphics2, 109, sx, groundY, 20, 0);
        }
        for (int sx = (scrollPos * 206 >> 16) % 44 - 22; sx < 128; sx += 44) {
            drawSpriteFrame(graphics2, 110, sx, groundY + 12, 20, 0);
        }
        if (introPhase >= 7) {
            int headerY = 4;
            if (introPhase == 7) {
                if (elapsed >= 1000) {
                    introPhase = 8;
                    startTime = tickCount;
                } else {
                    // The header drops from y=-27 to y=4 over one second.
                    headerY = -27 + elapsed * 31 / 1000;
                }
            } else if (introPhase == 8 && elapsed >= 3000) {
                // leave the splash automatically by simulating a key press
                instance.keyPressed(data[4] - 20);
            }
            drawSpriteFrame(graphics2, 129, 64, headerY, 17, 0);
        }
        updateParticles();
    }

    public static final void resetState2() {
        headerState = 0;
        scrollOffset = 0;
        buildSineTable();
        initSlots();
        inGame = false;
        particlesOn = false;
        gameBuf = null;
        selectedEvent = 0;
        eventIndex = -1;
        racerCount = 1;
    }

    public static final void startNewGame() {
        System.gc();
        loadSpriteGroup(6);
        loadSoundGroup(2);
        loadResourceGroup(2);
        startMatch();
        System.gc();
        quitRequested = false;
        inGame = true;
        backPressed = false;
        selectPressed = false;
    }

    public static final void enterMenu() {
        openMainMenu();
        quitRequested = true;
        inGame = false;
    }

    public static final void exitGame() {
        stopAllSounds();
        gameStage = -1;
        endPhase();
        unloadSpriteGroup(6);
        unloadSoundGroup(2);
        unloadResourceGroup(2);
        unloadSoundGroup(0);
        System.gc();
    }

    public static final void processInput(int keyCode) {
        // Each flag is evaluated once per key event. The stage handlers below read them instead of
        // the raw code.
        selectPressed = matchesCode(keyCode, 196635);
        backPressed = matchesCode(keyCode, 131102);
        firePressed = matchesCode(keyCode, 327690);
        // Back pauses from every stage except 10, where the same key acts as a choice.
        if (backPressed && !selectPressed && gameStage != 10) {
            inGame = true;
            pauseGame();
            return;
        }
        if (gameState != 9 && gameState != 10 && gameState != 8) {
            byte phase = events[eventIndex];
            if (gameState == 6) {
                if (lineCount > visibleLines && (gameStage == 1 || gameStage == 9 || gameStage == 6 || gameStage == 7 || gameStage == 8 || gameState == 8 || gameState == 9)) {
                    if (isKeyDown(131095) && scrollOffset > 0) {
                        scrollOffset--;
                    }
                    if (isKeyDown(131097) && scrollOffset < maxScroll) {
                        scrollOffset++;
                    }
                }
                if (gameStage == 9 || gameStage == 1) {
                    if (selectPressed) {
                        stopAllSounds();
                        // The event's description is shown first in mode 3, or when its hint flag
                        // is still 0. Otherwise play goes straight to the turn prompt.
                        if (gameStage == 1 && (gameMode == 3 || hintFlags[4 + phase - 1] == 0)) {
                            wrapText(0, textTable[60 + phase - 1], 112, (127 - getFontHeight(0)) - 8 - 39, true);
                            scrollOffset = 0;
                            gameStage = 9;
                            hintFlags[4] = 1;
                        } else {
                            showTurnPrompt();
                            // A resumed game keeps the saved racer instead of starting from the
                            // first.
                            if (!resuming) {
                                currentRacer = 0;
                            }
                        }
                    }
                    return;
                }
                // Stage 2 is the turn prompt. Fire starts the run and its clock.
                if (gameStage == 2 && firePressed) {
                    gameStage = 3;
                    raceStarted = false;
                    startTime = gameTime;
                    return;
                }
                if (gameStage == 4 && !backPressed) {
                    switch (phase) {
                        case 1:
                            handlePhase1Key(keyCode);
                            break;
                        case 3:
                            handlePhase3Key(keyCode);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (gameStage == 11 && firePressed) {
                    processTurn();
                    return;
                }
                if (gameMode == 3 && (gameStage == 4 || gameStage == 11)) {
                    if (matchesCode(keyCode, 14)) {
                        boolean controlMode = false;
                        if (resuming && attempt != -1) {
                            controlMode = true;
                        }
                        selectPhaseAction(!controlMode);
                        showTurnPrompt();
                    } else if (matchesCode(keyCode, 13)) {
                        quitRequested = true;
                        return;
                    }
                    return;
                }
                if (gameStage == 10) {
                    if (matchesCode(keyCode, 14)) {
                        boolean controlMode = false;
                        if (resuming && attempt != -1) {
                            controlMode = true;
                        }
                        selectPhaseAction(!controlMode);
                        showTurnPrompt();
                    } else if (matchesCode(keyCode, 13)) {
                        quitRequested = true;
                    }
                    return;
                }
                // After an event (stages 6 to 8), keys go to the list unless back is pressed on
                // its own.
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
        // gameStates 8, 9 and 10 are the result and podium screens and do not use the current
        // event.
        if (!selectPressed && backPressed) {
            inGame = true;
            pauseGame();
            return;
        }
        // Fire skips the rest of the podium and goes to the rankings.
        if (gameState == 10 && firePressed) {
            gameState = 8;
            gameStage = 0;
            restartGame();
            return;
        }
        handleListKey(keyCode);
    }

    /** One racer's entry in the current tournament. */
    public static final class RaceEntry {
        public int points;
        public int score;
        /**
         * For event 3 a higher result is better. For the other events, processTurn and
         * showResultMessage compare the negated value.
         */
        public int result;
        public int actionId;
        public String resultLabel;
        public String name;
    }
}
