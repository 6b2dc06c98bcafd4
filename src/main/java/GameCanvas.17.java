import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that implements Runnable and keeps its game state in static fields, so every method here
 * reads and writes shared state rather than per-instance fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameDelta = 0;
    private static int[] counters = new int[10];
    private static byte phase = 0;
    private static int[] tempBuffer;
    static int currentLevel2;
    private static int[] colorTable3;
    private static int[] dataOffsets;
    private static byte[] buffer;
    private static int readPos;
    private static boolean paused = false;
    public static Sprite[] layers = new Sprite[2];
    private static int activeKeys;
    private static int cursorY2;
    private static Graphics backBuffer3;
    private static boolean soundOn;
    private static short[] buttonIds;
    public static int offsetY;
    public static int viewHeight;
    private static int savedWidth;
    private static int cursorX;
    private static int cursorX2;
    private static int cursorY;
    private static int countJ;
    private static int countK;
    private static int mode;
    public static int currentSprite;
    private static int bufferMark;
    private static Sprite[] bitmaps;
    private static Sprite[] audioClips;
    private static short[] statusFlags;
    private static boolean loaded;
    private static int countS;
    private static int anchorX;
    private static int animCounter;
    static int focusIndex;
    private static int activeIndex;
    private static boolean dirty3;
    private static byte[] charClassMap;
    private static short[] costTable;
    private static short[] itemCounts2;
    private static short[][] abilityTable2;
    private static short[][] buildingTable;
    private static short[] enemyHp;
    private static boolean facing;
    private static short[] activeIds;
    private static Sprite[] actors;
    private static byte[] animFrames;
    private static byte[] dustType;
    private static byte[][][] ambientMap;
    private static short lastRank;
    private static Sprite2[] itemRecords;
    private static Sprite2[] bulletFrames;
    private static Sprite2[] actorObjects;
    private static Sprite2[] itemFrames;
    private static Sprite2[] decorations;
    private static Sprite2[] fontFrames;
    public static Sprite2 player;
    private static long[][] timeline;
    private static short[][][][][] animTable;
    private static int baseOffset;
    private static int lookupKey;
    private static boolean canSell;
    private static boolean fadeOut;
    private static int gameMode;
    private static int lastState;
    private static int pendingDir;
    private static int currentSlot;
    private static int playerLevel;
    private static int buildCount;
    private static int playerCoins;
    private static long lastTickMs;
    private static Sprite playerObject2;
    private static short drawHandle;
    public static boolean active;
    private static int lastTarget;
    private static int[] saveBuffer;
    private static short[] slotIndices;
    private static short[] fadeTable2;
    private static int activeSlot;
    private static short[] eventTypes;
    private static int[] eventArgs;
    private static short currentFrame2;
    private static int eventReady;
    private static int[] actionIds;
    private static int[] currentFrame;
    private static byte activePage;
    private static int hudValue18;
    private static boolean cutscene;
    private static int dragTarget;

    /**
     * Dispatches one screen event. Event 0 enters, 2 updates one frame, 3 draws, 5 resumes, 4
     * suspends and 1 leaves; any other value does nothing.
     */
    private static void updateState3(int slot, int event) {
        if (event == 2) {
            updateState();
            clearInput();
            // Input is handled only when nothing else is in progress. A pending hud value or drag
            // target, sound flag, active task or non-empty stack skips the whole state machine,
            // but scripts and frame still advance below.
            if (hudValue18 < 0 && dragTarget < 0 && !soundOn && !hasActiveTasks() && isStackEmpty()) {
                // The timer restarts only when entering mode 1 or 2 from a different mode, not on
                // every frame spent in them.
                if (gameMode != lastState && (gameMode == 1 || gameMode == 2)) {
                    lastTickMs = System.currentTimeMillis();
                }
                lastState = gameMode;
                // Clears any preview animation each frame; mode 2 starts it again for the
                // highlighted slot.
                playAnimation(-1, 0);
                switch (gameMode) {
                    case 1:
                        // With one coin or fewer there is nothing to choose, so the else path
                        // below goes straight to mode 2 with slot 0.
                        if (playerCoins > 1) {
                            toggleObjectFlag(3, 0, true);
                            int level = currentLevel2;
                            toggleObjectFlag(actionIds[level], 1, true);
                            setObjectField(1, 8, 7, 4100);
                            if (hasDelayElapsed()) {
                                if (hasFlag(4352)) {
                                    selectNext(1);
                                    break;
                                }
                                if (hasFlag(1028)) {
                                    selectPrevious(1);
                                    break;
                                }
                                if (hasFlag(262176)) {
                                    toggleObjectFlag(3, 0, false);
                                    toggleObjectFlag(3, 1, false);
                                    setAnimationFlag(buttonIds[20], false);
                                    setAnimationFlag(buttonIds[21], false);
                                    // The highlighted entry of the current page becomes the slot
                                    // used by modes 2 to 4.
                                    currentSlot = currentFrame[activePage];
                                    gameMode = 2;
                                    buildSelectionList();
                                    // Each mode change re-runs the timeline check with -1
                                    // arguments.
                                    checkConditions(timeline, -1L, -1);
                                    break;
                                }
                                // Modes 9, 10 and 11 and a negative lastTarget suppress this
                                // selection.
                                if (hasFlag(65536) && mode != 9 && mode != 10 && mode != 11 && lastTarget >= 0) {
                                    selectEntity(lastTarget);
                                }
                            }
                            break;
                        }
                        toggleObjectFlag(3, 0, false);
                        toggleObjectFlag(3, 1, false);
                        setAnimationFlag(buttonIds[20], false);
                        setAnimationFlag(buttonIds[21], false);
                        currentSlot = 0;
                        gameMode = 2;
                        buildSelectionList();
                        checkConditions(timeline, -1L, -1);
                        break;
                    case 2:
                        {
                            // With at most one build option, selection is skipped: playerLevel is
                            // forced to 0 and mode 3 begins at once.
                            if (buildCount <= 1) {
                                toggleObjectFlag(3, 0, false);
                                setAnimationFlag(buttonIds[20], false);
                                setAnimationFlag(buttonIds[21], false);
                                playerLevel = 0;
                                // Column 3 of the matching row is itself a row index into
                                // buildingTable, and column 0 of that second row is the entity to
                                // select. Only values above 0 are selected.
                                short buildingId = buildingTable[findRecordIndex(buildingTable, fadeTable2[playerLevel])][3];
                                short buildingSound;
                                if ((buildingSound = buildingTable[buildingId][0]) > 0) {
                                    selectEntity(buildingSound);
                                }
                                gameMode = 3;
                                checkConditions(timeline, -1L, -1);
                                break;
                            }
                            toggleObjectFlag(3, 0, true);
                            int level = currentLevel2;
                            toggleObjectFlag(actionIds[level], 1, true);
                            setObjectField(1, 8, 7, 4100);
                            Sprite2 actor = actorObjects[slotIndices[currentSlot]];
                            int index = 0;
                            Sprite2 actorCopy = actor;
                            playAnimation(actor.values[index], 0);
                            if (hasDelayElapsed()) {
                                if (hasFlag(4352)) {
                                    selectNext(1);
                                    break;
                                }
                                if (hasFlag(1028)) {
                                    selectPrevious(1);
                                    break;
                                }
                                if (hasFlag(262176)) {
                                    toggleObjectFlag(3, 0, false);
                                    setAnimationFlag(buttonIds[20], false);
                                    setAnimationFlag(buttonIds[21], false);
                                    playAnimation(-1, 0);
                                    playerLevel = currentFrame[activePage];
                                    short buildingId = buildingTable[findRecordIndex(buildingTable, fadeTable2[playerLevel])][3];
                                    short buildingSound;
                                    if ((buildingSound = buildingTable[buildingId][0]) > 0) {
                                        selectEntity(buildingSound);
                                    }
                                    gameMode = 3;
                                    checkConditions(timeline, -1L, -1);
                                    break;
                                }
                                // Backing out returns to mode 1 and rebuilds its list.
                                if (hasFlag(65536)) {
                                    gameMode = 1;
                                    buildSelectionList();
                                }
                            }
                            break;
                        }
                    case 3:
                        {
                            Sprite2 decoration = decorations[findDecorationIndex(fadeTable2[playerLevel])];
                            Sprite2 decorationCopy = decoration;
                            int index = 1;
                            Sprite2 decorationCopy2 = decoration;
                            // values[1] equal to 1 marks the last step; only then can mode 4 be
                            // reached.
                            boolean isLast = decoration.values[index] == 1;
                            if (buildCount > 1) {
                                Sprite2 actorSprite = actorObjects[slotIndices[currentSlot]];
                                int flagIndex = 6;
                                Sprite2 actorSpriteCopy = actorSprite;
                                // Counters change only for actors whose attribute 6 has bit 2
                                // clear, and only when there was a real choice (buildCount > 1).
                                if (((short) actorSprite.attributes[flagIndex] & 2) == 0) {
                                    incrementCounters(isLast);
                                }
                            }
                            int nextMode;
                            if (isLast) {
                                int buildingRow = findRecordIndex(buildingTable, fadeTable2[playerLevel]);
                                // A row longer than four entries (length - 1 > 3) selects the
                                // entity named through column 4 and stays in mode 3. A shorter row
                                // moves on to mode 4.
                                if (buildingTable[buildingRow].length - 1 > 3) {
                                    short buildingId = buildingTable[buildingRow][4];
                                    short buildingSound;
                                    selectEntity(buildingSound = buildingTable[buildingId][0]);
                                } else {
                                    nextMode = 4;
                                    gameMode = nextMode;
                                }
                            } else {
                                int upgradeIndex = findUpgradeIndex();
                                Sprite2 upgrade = fontFrames[upgradeIndex];
                                int valueIndex = 0;
                                Sprite2 upgradeCopy = upgrade;
                                int upgradeValue = upgrade.values[valueIndex];
                                if (baseOffset >= 0) {
                                    Sprite2 upgradeKey = fontFrames[upgradeIndex];
                                    int keyIndex = 2;
                                    Sprite2 upgradeKeyCopy = upgradeKey;
                                    // flags is 16 when the upgrade's values[2] is 0, otherwise 0.
                                    // The same rule is used in mode 4.
                                    int flags = upgradeKey.values[keyIndex] == 0 ? 16 : 0;
                                    int offset = baseOffset;
                                    int levelIndex = 2;
                                    Sprite2 decorationCopy3 = decoration;
                                    writeSixInts(upgradeValue, flags, offset, decoration.values[levelIndex], 0, 0);
                                }
                                // Returns to whichever selection mode applies: 2 when several
                                // builds exist, 1 otherwise.
                                nextMode = buildCount > 1 ? 2 : 1;
                                gameMode = nextMode;
                            }
                            checkConditions(timeline, -1L, -1);
                            break;
                        }
                    case 4:
                        {
                            int pending = pendingDir;
                            short slot1 = slotIndices[currentSlot];
                            int pendingValue = pending;
                            Sprite2 slotSprite = actorObjects[slot1];
                            int typeIndex = 1;
                            Sprite2 slotSpriteCopy = slotSprite;
                            short slotType = (short) slotSprite.attributes[typeIndex];
                            int buildingRow = findRecordIndex(buildingTable, slotType);
                            int lastColumn;
                            int matched;
                            // Rows with at least four entries use their last entry as the item
                            // row. Shorter rows never match, so mode 4 falls back to mode 3.
                            if ((lastColumn = buildingTable[buildingRow].length - 1) >= 3) {
                                short itemId = buildingTable[buildingRow][lastColumn];
                                short itemKind;
                                short itemKey = itemKind = buildingTable[itemId][0];
                                int frameIndex = 0;
                                int found;
                                while (true) {
                                    // Linear search for the item frame whose attribute 1 equals
                                    // the key; -1 when none matches.
                                    if (frameIndex >= itemFrames.length) {
                                        found = -1;
                                        break;
                                    }
                                    Sprite2 frame = itemFrames[frameIndex];
                                    int keyIndex = 1;
                                    Sprite2 frameCopy = frame;
                                    if ((short) frame.attributes[keyIndex] == itemKey) {
                                        found = frameIndex;
                                        break;
                                    }
                                    frameIndex++;
                                }
                                int foundIndex = found;
                                if (found >= 0) {
                                    Sprite2 frame = itemFrames[foundIndex];
                                    int valueIndex = 0;
                                    Sprite2 frameCopy = frame;
                                    // A found frame matches only if pendingDir equals its
                                    // values[0]. A missing frame counts as matched.
                                    matched = pendingValue == frame.values[valueIndex] ? 1 : 0;
                                } else {
                                    matched = 1;
                                }
                            } else {
                                matched = 0;
                            }
                            int completed = matched;
                            // Statistics are kept only when a direction was entered and attribute
                            // 6 bit 2 is clear. statusFlags[21] counts attempts and
                            // statusFlags[20] counts successes.
                            if (pendingDir != -1) {
                                Sprite2 slotSprite2 = actorObjects[slotIndices[currentSlot]];
                                int flagIndex = 6;
                                Sprite2 slotSpriteCopy2 = slotSprite2;
                                if (((short) slotSprite2.attributes[flagIndex] & 2) == 0) {
                                    int completedCopy = completed;
                                    if (completed != 0) {
                                        statusFlags[20]++;
                                    }
                                    statusFlags[21]++;
                                }
                            }
                            if (completed != 0) {
                                // On success the slot is marked with state 6 and remembered as
                                // activeSlot before returning to mode 1.
                                setSlotState(currentSprite, actorObjects[slotIndices[currentSlot]].tag, 6, -1, true);
                                activeSlot = slotIndices[currentSlot];
                                Sprite2 slotSprite3 = actorObjects[slotIndices[currentSlot]];
                                int slotTypeIndex = 1;
                                Sprite2 slotSpriteCopy3 = slotSprite3;
                                short slotType2 = (short) slotSprite3.attributes[slotTypeIndex];
                                int buildingRow2 = findRecordIndex(buildingTable, slotType2);
                                // Same length test as in mode 3 (length - 1 >= 4), so column 4
                                // exists before it is read.
                                if (buildingTable[buildingRow2].length - 1 >= 4) {
                                    short buildingId = buildingTable[buildingRow2][4];
                                    short buildingSound;
                                    selectEntity(buildingSound = buildingTable[buildingId][0]);
                                }
                                gameMode = 1;
                                buildSelectionList();
                                pendingDir = -1;
                            } else {
                                int upgradeIndex = findUpgradeIndex();
                                Sprite2 upgrade = fontFrames[upgradeIndex];
                                int upgradeValueIndex = 1;
                                Sprite2 upgradeCopy = upgrade;
                                int upgradeValue = upgrade.values[upgradeValueIndex];
                                if (baseOffset >= 0) {
                                    Sprite2 upgradeKey = fontFrames[upgradeIndex];
                                    int keyIndex = 2;
                                    Sprite2 upgradeKeyCopy = upgradeKey;
                                    writeSixInts(upgradeValue, upgradeKey.values[keyIndex] == 0 ? 16 : 0, baseOffset, 0, 0, 0);
                                }
                                gameMode = 3;
                                // pendingDir is reset on both paths, so each attempt needs a new
                                // input.
                                pendingDir = -1;
                            }
                            checkConditions(timeline, -1L, -1);
                            break;
                        }
                    case 5:
                        toggleObjectFlag(3, 0, false);
                        setAnimationFlag(buttonIds[20], false);
                        setAnimationFlag(buttonIds[21], false);
                        break;
                    default:
                        break;
                }
            }
            advanceScripts(frameDelta);
            advanceFrame();
            return;
        }
        if (event == 3) {
            // Modes 1 and 2 draw from page 3; every other mode uses page 0.
            if (gameMode != 1 && gameMode != 2) {
                activePage = 0;
            } else {
                activePage = 3;
            }
            detachNode(slot, 1);
            int variant = 0;
            if (gameMode == 2) {
                Sprite2 selected = findRecord(fadeTable2[currentFrame[activePage]]);
                int variantIndex = 2;
                Sprite2 selectedCopy = selected;
                variant = selected.values[variantIndex];
            }
            int level = currentLevel2;
            // The level sprite is drawn only for levels whose action id is 3 and only when a base
            // offset was loaded.
            if (actionIds[level] == 3) {
                int frame = gameMode == 2 ? variant : 0;
                if (baseOffset >= 0) {
                    setClipMode(backBuffer3, 0);
                    Sprite2 root = fontFrames[0];
                    int sideIndex = 2;
                    Sprite2 rootCopy = root;
                    int side;
                    // side 0 mirrors the offset from x = 128. For example, an offset of 20 gives x
                    // 108 on side 0 and x 20 otherwise.
                    int drawX = (side = root.values[sideIndex]) == 0 ? 128 - getLevelOffset(baseOffset, frame) : 0 + getLevelOffset(baseOffset, frame);
                    int drawY = offsetY + viewHeight - getLevelValue(baseOffset, frame) + 1;
                    // The animation is created once, on the first draw after entering (drawHandle
                    // is -1). Later frames only move it, and change its frame only when that
                    // differs.
                    if (drawHandle < 0) {
                        drawHandle = addAnimation(playerObject2, 0, drawX, drawY, frame, 5, 3, false, false, -1, -1, 0, side == 0 ? 0 : 1, 4);
                    } else {
                        setPosition(drawHandle, drawX, drawY);
                        if (getWidthOf(drawHandle) != frame) {
                            setSlotBounds(drawHandle, frame, 0);
                        }
                    }
                    moveItem(drawHandle, 0, -1);
                }
            }
            setFlag(3, 1);
            paintLayer(actionIds[slot], 0, 0);
            pushActive(20);
            return;
        }
        if (event == 0) {
            resetFrames(3);
            resetRange(3);
            resetSection(3);
            setAnimationFlag(buttonIds[20], false);
            setAnimationFlag(buttonIds[21], false);
            int level = currentLevel2;
            toggleObjectFlag(actionIds[level], 1, false);
            // Each level's data starts with two big-endian ints, baseOffset then lookupKey.
            // readPos ends 8 bytes past the level's offset.
            readPos = dataOffsets[currentLevel2];
            baseOffset = readIntBE(buffer, readPos);
            readPos += 4;
            lookupKey = readIntBE(buffer, readPos);
            readPos += 4;
            gameMode = 1;
            pendingDir = -1;
            currentSlot = -1;
            lastTarget = -1;
            // The image is loaded once and kept until event 1 releases it. A negative baseOffset
            // means no image and no drawn sprite.
            if (playerObject2 == null && baseOffset >= 0) {
                // Column 3 + 2 * entry 0; for example, entry 0 equal to 2 picks column 7.
                playerObject2 = getCachedImage(abilityTable2[baseOffset][3 + (abilityTable2[baseOffset][0] << 1)]);
                // -1 makes the next draw create the animation.
                drawHandle = -1;
            }
            active = true;
            resolveLinks(baseOffset, saveBuffer);
            return;
        }
        if (event == 1) {
            if (saveBuffer != null) {
                for (int index = 0; index < saveBuffer.length; index++) {
                    // Every save entry is set to 6 before the links are released.
                    saveBuffer[index] = 6;
                }
            }
            releaseLinks(baseOffset, saveBuffer);
            releaseImage(playerObject2);
            gameMode = 0;
            // -1 marks these as unset; the draw path checks baseOffset >= 0 and drawHandle < 0.
            baseOffset = -1;
            lookupKey = -1;
            pendingDir = -1;
            currentSlot = -1;
            playerObject2 = null;
            // Progress is written to the record store only when the current sprite equals the
            // mode.
            if (currentSprite == mode) {
                writeSectionsForMode();
                saveRecordStore();
            }
            canSell = true;
            fadeOut = true;
            active = false;
            switchScreen(1);
            cutscene = false;
            return;
        }
        if (event == 5) {
            resolveLinks(baseOffset, saveBuffer);
            canSell = true;
            fadeOut = true;
            setAnimationFlag(buttonIds[20], false);
            setAnimationFlag(buttonIds[21], false);
            int level = currentLevel2;
            toggleObjectFlag(actionIds[level], 1, false);
            countSlots(mode);
            updateRecipeCounts();
            int menuValue;
            // Mode 1 always passes 0 as the menu value.
            if (mode != 1) {
                Sprite2 playerSprite = player;
                int menuIndex = 8;
                Sprite2 playerSpriteCopy = playerSprite;
                menuValue = playerSprite.values[menuIndex];
            } else {
                menuValue = 0;
            }
            Sprite2 playerSprite = player;
            int extraIndex = 9;
            Sprite2 playerSpriteCopy = playerSprite;
            configureMenu(4100, 5, menuValue, playerSprite.values[extraIndex]);
            if (!running && (gameMode == 1 || gameMode == 5)) {
                buildSelectionList();
            }
            focusIndex = -1;
            Sprite2 playerSprite2 = player;
            int xIndex = 4;
            Sprite2 playerSpriteCopy2 = playerSprite2;
            // Positions are scaled by 256, that is 8 fractional bits. For example, 10 becomes
            // 2560.
            int startX = playerSprite2.values[xIndex] << 8;
            Sprite2 playerSprite3 = player;
            int yIndex = 5;
            Sprite2 playerSpriteCopy3 = playerSprite3;
            int startY = playerSprite3.values[yIndex] << 8;
            Sprite2 playerSprite4 = player;
            int zIndex = 6;
            Sprite2 playerSpriteCopy4 = playerSprite4;
            pushSpriteState(startX, startY, playerSprite4.values[zIndex], 0, savedWidth, 0, cursorX + offsetY, 0);
            // 983040 is 0xF0000, which clears bits 16 to 19. Bit 18 (262144) is then set again on
            // its own.
            clearFlags(983040);
            addFlags(262144);
            setSelectedFlag(false);
            return;
        }
        if (event == 4) {
            setAnimationFlag(buttonIds[20], false);
            setAnimationFlag(buttonIds[21], false);
            int level = currentLevel2;
            toggleObjectFlag(actionIds[level], 1, false);
            toggleObjectFlag(3, 0, false);
            popState(false, true);
            // The handle is released only if an animation was created; it takes the value release
            // returns.
            if (drawHandle >= 0) {
                drawHandle = release(drawHandle);
            }
        }
    }

    // Appends an event type and its argument to the event queue.
    private static void pushEvent(int type, int arg) {
        // No bounds check: once currentFrame2 reaches the array length, the next push throws
        // ArrayIndexOutOfBoundsException. The type is narrowed to a byte, so types above 127 wrap
        // negative. All types shown stay within 0 to 50.
        eventTypes[currentFrame2] = (byte) type;
        eventArgs[currentFrame2] = arg;
        currentFrame2++;
    }

    // Removes the first queued event of type 15, shifting the later ones down.
    private static void removeMarkerEvent(int unused) {
        // Only the first type-15 event is removed and the order of the rest is kept. If none is
        // queued, nothing changes.
        for (int index = 0; index < currentFrame2; index++) {
            if (eventTypes[index] == 15) {
                for (int next = index + 1; next < currentFrame2; next++) {
                    eventTypes[next - 1] = eventTypes[next];
                    eventArgs[next - 1] = eventArgs[next];
                }
                currentFrame2--;
                return;
            }
        }
    }

    /**
     * Shared tail queued after the start events. The order of the pushes is the order the events
     * are queued.
     */
    private static void queueCommonEvents() {
        pushEvent(21, -1);
        pushEvent(49, -1);
        pushEvent(38, -1);
        pushEvent(39, -1);
        pushEvent(36, -1);
        pushEvent(48, -1);
    }

    /**
     * Queues the fixed start sequence and clears eventReady; buildStageEvents sets it to 1
     * instead.
     */
    private static void buildStartEvents() {
        pushEvent(20, -1);
        pushEvent(7, -1);
        pushEvent(41, 1);
        pushEvent(41, 2);
        pushEvent(41, 4);
        pushEvent(2, 7);
        pushEvent(3, -1);
        pushEvent(0, -1);
        pushEvent(8, -1);
        queueCommonEvents();
        pushEvent(12, -1);
        pushEvent(13, -1);
        pushEvent(11, -1);
        // Block 95 holds the ids queued as type-5 events, one per entry, in file order.
        byte[] data = readBlock(95);
        DataInputStream stream;
        short[] ids = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(data)), 1);
        for (int index = 0; index < ids.length; index++) {
            // Index in the high half, id in the low half.
            pushEvent(5, index << 16 | ids[index] & 0xffff);
        }
        pushEvent(46, 7);
        pushEvent(4, -1);
        pushEvent(1, -1);
        pushEvent(47, -1);
        pushEvent(6, -1);
        pushEvent(45, -1);
        eventReady = 0;
    }

    private static void buildStageEvents(int stage, boolean unused) {
        // Each stage owns 12 shorts in itemCounts2. Stage 2, for example, reads entries 27 to 30,
        // 31, 32 and 34.
        int base = stage * 12;
        short commonArg = itemCounts2[base + 3];
        short headArg = itemCounts2[base + 5];
        short tailArg = itemCounts2[base + 6];
        short closingArg = itemCounts2[base + 4];
        lastRank = itemCounts2[base + 10];
        // Event 40 is queued only when bufferMark is not below 0.
        if (bufferMark > -1) {
            pushEvent(40, -1);
        }
        pushEvent(49, -1);
        pushEvent(2, 33);
        pushEvent(34, 0);
        pushEvent(22, headArg);
        pushEvent(23, commonArg);
        pushEvent(24, commonArg);
        pushEvent(25, commonArg);
        pushEvent(26, commonArg);
        pushEvent(27, commonArg);
        pushEvent(28, commonArg);
        pushEvent(29, commonArg);
        pushEvent(30, commonArg);
        pushEvent(31, commonArg);
        pushEvent(32, commonArg);
        pushEvent(33, commonArg);
        // One type-18 event per rank from 0 to lastRank - 1. A lastRank of 0 or less queues none.
        for (int index = 0; index < lastRank; index++) {
            pushEvent(18, index);
        }
        pushEvent(35, tailArg);
        pushEvent(19, -1);
        pushEvent(37, closingArg);
        pushEvent(46, 33);
        // Only the upper byte is passed. The arithmetic shift keeps the sign, so for example
        // 0x0305 gives 3.
        pushEvent(43, itemCounts2[base + 7] >> 8);
        // This is the marker that removeMarkerEvent takes out of the queue.
        pushEvent(15, -1);
        pushEvent(34, 0);
        pushEvent(16, -1);
        pushEvent(17, -1);
        pushEvent(50, -1);
        pushEvent(10, -1);
        eventReady = 1;
    }

    private static void releaseClip(int index) {
        // The slot is cleared whether or not it held a clip, so a second call only clears it
        // again.
        if (audioClips[index] != null) {
            audioClips[index].dispose();
        }
        audioClips[index] = null;
    }
}
