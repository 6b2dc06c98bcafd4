import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int clockTime = 0;
    private static int frameDelta = 0;
    /**
     * The int cast keeps only the low 32 bits of the clock before widening, so this value can be
     * negative and differs from the real millisecond time.
     */
    public static long startTime = (int) System.currentTimeMillis();
    private static int[] scratchValues = new int[10];
    private static int[] tempBuffer;
    static int currentLevel2;
    private static int[] stepStates;
    private static int[] dataOffsets;
    private static byte[] buffer;
    private static int readPos;
    private static boolean eventFlag = false;
    private static byte[][][] tileData;
    private static byte[][][] bankCache;
    private static int[] counters2;
    public static Sprite[] layers = new Sprite[2];
    private static int activeKeys;
    private static int cursorX3;
    private static int cursorY2;
    private static int cameraY2;
    private static int baseX;
    private static short[] palette;
    private static boolean dirty;
    private static byte mode2;
    private static byte[] animBytes;
    private static boolean dirty2 = false;
    private static Graphics backBuffer3;
    private static byte[] buttonBytes;
    private static boolean busy;
    private static short[] colorTable2;
    private static short[] buttonIds;
    public static int viewX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMode;
    private static int savedWidth;
    private static int savedHeight;
    private static boolean isPaused;
    private static int cursorX2;
    private static int cursorY;
    private static int countF;
    private static int countG;
    private static int hudValue17;
    private static int cameraOffset;
    private static int countJ;
    private static int countK;
    private static int columnCount;
    private static boolean hasTarget;
    private static int mode;
    public static int savedMode;
    private static int bufferLimit;
    private static int currentLevel;
    private static int nextMode;
    public static int[] bounds;
    private static int dirtyFlags;
    public static int cameraMode;
    private static Sprite[] bitmaps;
    private static Sprite[] audioClips;
    private static short[] statusFlags;
    private static short[] cursorIds;
    private static short[] ammo;
    private static short[][] scoreTable;
    private static boolean loaded;
    private static boolean hasResult;
    private static short[] dialogPos;
    private static boolean soundOn;
    private static byte menuColumn;
    private static byte menuRow;
    private static int countS;
    private static int cursorCol;
    private static int cursorRow;
    private static int markerX;
    private static int markerY;
    private static int markerZ;
    private static int markerW;
    static int selectedEntity;
    private static int activeIndex;
    private static boolean dirty3;
    private static int animFrame2;
    private static int layerFlags;
    public static int activeCount4;
    private static String statusText;
    private static int dialogStep;
    private static int stepTotal;
    private static int pendingTarget;
    private static byte[] charClassMap;
    private static short[] itemFlags;
    private static short[] entityStats;
    private static short[][] itemTable;
    private static short[] itemCounts2;
    private static short[][] entityInfo;
    public static int[] slotValues;
    private static short[][] buildingTable;
    private static short flagBits;
    private static short[] enemyHp;
    private static int activeCount;
    private static boolean facing;
    private static int animTick;
    private static short[] activeIds;
    private static Sprite[] actors;
    private static short[] animTimer2;
    private static short[] layerOffsets;
    private static byte[] animFrame4;
    private static short[] layerHeights;
    private static short[] spriteOffsetsX;
    private static short[] animOffsetX;
    private static short[] animOffsetY;
    private static byte[] animLink;
    private static byte[] animFlags;
    private static byte[] animFrames;
    private static byte[] dustTypes;
    private static int[] animTargetA;
    private static int[] animTargetD;
    private static int[] collisionBuf;
    private static int requiredEvent;
    private static byte[][][] ambientMap;
    private static short[] damageTable;
    private static int[][] entityPositions;
    private static int[][] colorTable;
    private static byte[][] collisionMap;
    private static int[] posX2;
    private static int[] posY2;
    private static int[] spriteWidths;
    private static int[] heights;
    public static int[] hpTable;
    private static int[] cameraTargetX;
    private static int[] cameraTargetY;
    private static int[] boundLeft;
    private static int[] boundRight;
    private static int[] boundTop;
    private static int[] boundBottom;
    private static int[] cameraModes;
    public static int cameraIndex;
    private static Sprite2[] itemRecords;
    public static Sprite2[] entities;
    private static Sprite2[] bulletFrames;
    private static Sprite2[] actorObjects;
    public static Sprite2 player;
    private static long[][] timestamps;
    private static Sprite[] cachedFonts;
    private static short[][][][][] animTable;
    private static int lookAheadX;
    private static int lookAheadY;
    private static int[] cursorPixelX;
    private static int[] cursorPixelY;
    private static int[] boundMinX;
    private static int[] boundMaxX;
    private static int[] boundMinY;
    private static int[] boundMaxY;
    private static int[] drawFlags;
    private static int activeCursor;
    private static boolean blinkState;
    private static boolean attackQueued;
    private static boolean bonusActive;
    private static short[] dialogHistory;
    private static int historyCount;
    private static int historyPos;
    private static int tailX;
    private static int tailY;
    private static int alignMode;
    private static int panelY;
    private static Sprite[] mapImages;
    private static int[] boxX;
    private static int[] boxY;
    private static int[][] boxWidths;
    private static int[][] animatedPos;
    private static int[][] boxAnim;
    private static int[][] boxAnim2;
    private static int[] fadeFrom;
    private static int[] fadeTo;
    private static int[] fadeCurrent;
    private static int selectedRow;
    private static int prevRow;
    private static int rowCount;
    private static int rowIndex;
    private static boolean rowDirty;
    private static int textProgress;
    private static byte textSpeed;
    private static byte[] textSpeeds;
    private static boolean hasPartner;
    private static boolean isMenuOpen;
    private static int rewardTimer;
    private static boolean needsReset;
    private static int savedFlags;
    private static int pendingMode;
    private static Random random;
    private static int battleType;
    private static byte battleSubState;
    private static int battleTimer;
    private static boolean savedCanSell;
    private static boolean battleActive;
    private static boolean battleEnded;
    private static int itemCount;
    private static int[] itemValues;

    /**
     * Runs one phase of one script step. type is the step kind; the same numbers appear in the low
     * 31 bits of stepStates, which several branches test against their own case number. val is the
     * step index. ev selects the phase: 0 reads the step's record from buffer at dataOffsets and
     * sets it up, 1 tears it down, 2 runs one frame of logic, 3 draws, 5 turns the step's sprites
     * and input on, and 4 turns them off again. In every phase, bit 0 of dirtyFlags asks the draw
     * phase for a full redraw. A buttonIds entry of -1 means no animation, and release() always
     * returns the value to store back. Types without a case are ignored.
     */
    private static void dispatchEvent(int type, int val, int ev) {
        switch (type) {
            case 0: {
                if (ev == 2) {
                    if (rowIndex == 0) {
                        advanceTicks();
                        if (hasPartner) {
                            if (!canAdvance() && hasTarget) {
                                // This bit test on the current actor's flags[6] recurs throughout
                                // the partner handling. Every occurrence must stay in step, or the
                                // menu state and the enabled buttons will disagree.
                                if (((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) == 0) {
                                    isMenuOpen = true;
                                    setObjectField(1, 8, 7, 4100);
                                    enableSideMenus();
                                }
                            }
                            // Rewrites the next step's record in place as int 2, int 0, int -1 and
                            // the byte 1, in that order, before switching to redraw mode 4. The
                            // reader of that record expects exactly this layout and writeInt's
                            // byte order, and currentLevel2 + 1 must be a valid step.
                            if (finishedLevel) {
                                finishedLevel = false;
                                readPos = dataOffsets[currentLevel2 + 1];
                                writeInt(buffer, readPos, 2);
                                readPos += 4;
                                writeInt(buffer, readPos, 0);
                                readPos += 4;
                                writeInt(buffer, readPos, -1);
                                readPos += 4;
                                buffer[readPos++] = 1;
                                setRedrawMode(4);
                                gameMode = 4;
                            } else if (isMenuOpen) {
                                if (((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) == 0 && hasFlag(65536)) {
                                    if (canGoBack()) {
                                        pushActive(13);
                                    }
                                    clearAll();
                                    if (playerCoins > 1) {
                                        if (buildCount <= 1) {
                                            gameMode = 1;
                                        } else {
                                            gameMode = 2;
                                        }
                                    } else {
                                        gameMode = 0;
                                        clearAll();
                                        if (lastTarget >= 0) {
                                            selectEntity(lastTarget);
                                        }
                                    }
                                }
                            }
                        }
                        // && binds tighter than ||, so advancing needs hasTarget, or a blocked
                        // required event, or blinkState, on top of the confirm key.
                        if (hasFlag(262176) && (hasTarget || requiredEvent != -1 && isBlocked(mode, requiredEvent) || blinkState)) {
                            if (!isMenuOpen && advanceSegment()) {
                                refreshMenu(true);
                            } else if (!hasPartner) {
                                if (canGoBack()) {
                                    pushActive(13);
                                }
                                clearAll();
                            } else if (((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) != 0) {
                                if (canGoBack()) {
                                    pushActive(13);
                                }
                                clearAll();
                                // Column 4 exists only in rows of length 5 or more. It holds the
                                // index of another row in buildingTable, whose column 0 is the
                                // entity selected next.
                                short buildingId = (short) actorObjects[objectSlots[currentSlot]].flags[1];
                                int row = findRow(buildingTable, buildingId);
                                if (buildingTable[row].length - 1 >= 4) {
                                    short nextRow = buildingTable[row][4];
                                    selectEntity(buildingTable[nextRow][0]);
                                }
                                gameMode = 1;
                            }
                        } else if (hasFlag(2064) && canPageBack() && hasTarget) {
                            if (textProgress != 0) {
                                // Paging back uses the speed one entry below the current one,
                                // never below index 0.
                                int speed = textSpeed > 0 ? textSpeed - 1 : 0;
                                textProgress -= textSpeeds[speed];
                            } else if (canContinue()) {
                                textProgress = 0;
                                historyPos++;
                            }
                            refreshMenu(true);
                        } else if (hasFlag(8256) && hasTarget && advanceSegment()) {
                            refreshMenu(true);
                        }
                        if (hasPartner) {
                            if (((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) == 0 && isMenuOpen) {
                                setSlotEnabled(4, 0, true);
                                setObjectField(1, 8, 7, 4100);
                                enableSideMenus();
                                if (hasPendingAction() && hasTarget) {
                                    if (hasFlag(4352)) {
                                        if (selectNext(1)) {
                                            loadBounds(4, 0);
                                            invalidateSlot(4, 4);
                                        }
                                    } else if (hasFlag(1028)) {
                                        if (selectPrevious(1)) {
                                            loadBounds(4, 0);
                                            invalidateSlot(4, 4);
                                        }
                                    } else {
                                        int command;
                                        if (hasFlag(262176) && (command = findCommand(14)) != -1) {
                                            setAnimationFlag(buttonIds[20], false);
                                            setAnimationFlag(buttonIds[21], false);
                                            setSlotEnabled(actionIds[currentLevel2], 1, false);
                                            // The command key packs the table row into the high 16
                                            // bits and command * 4 into the low 16. The shift
                                            // binds tighter than &, and & tighter than |. Command
                                            // 3 gives 0xe000c, so its two arguments are
                                            // commandTable[14][14] and commandTable[14][15]. The
                                            // row 14 here has to match the findCommand(14) call
                                            // just above.
                                            int key = 0xe0000 | command << 2 & 0xffff;
                                            handleCommand(commandTable[key >> 16][(key & 0xffff) + 2], commandTable[key >> 16][(key & 0xffff) + 3]);
                                        }
                                    }
                                }
                            } else {
                                setSlotEnabled(4, 0, false);
                                setAnimationFlag(buttonIds[20], false);
                                setAnimationFlag(buttonIds[21], false);
                            }
                            if (chosenItem >= 0) {
                                if (canGoBack()) {
                                    pushActive(13);
                                }
                                clearAll();
                            }
                        }
                        dirtyFlags |= 1;
                        advanceScripts(frameDelta);
                        advanceFrame();
                        if (buttonIds[8] != -1) {
                            // Portrait animations run only while the current step's type, in the
                            // low 31 bits of stepStates, is still 0.
                            setAnimationFlag(buttonIds[8], (stepStates[currentLevel2] & 0x7fffffff) == 0);
                        }
                        if (buttonIds[9] != -1) {
                            setAnimationFlag(buttonIds[9], (stepStates[currentLevel2] & 0x7fffffff) == 0);
                        }
                        if (mapImages[0] != null && buttonIds[8] == -1) {
                            if (mapImages[1] != null && buttonIds[9] == -1) {
                                int ax = 128 - getLevelOffset(boxX[1], boxY[1]);
                                // The y position anchors each portrait's base to the bottom of the
                                // view, whatever its height.
                                int ay = offsetY + viewHeight - (getLevelValue(boxX[1], boxY[1]) - 1);
                                // alignMode 16 swaps the sides: the second portrait is placed at
                                // the left edge and the first at the right.
                                if (alignMode == 16) {
                                    ax = 0 + getLevelOffset(boxX[1], boxY[1]);
                                }
                                animatedPos[1][0] = ax;
                                animatedPos[1][1] = ay;
                                buttonIds[9] = release(buttonIds[9]);
                                buttonIds[9] = addAnimation(mapImages[1], mapImages[1].frameCount - 1, ax, ay + 1, boxY[1] >= 0 ? boxY[1] : 0, 5, 3, false, false, -1, -1, 0, alignMode == 16 ? 1 : 0, 4);
                                setSpriteAlpha(buttonIds[9], 0, -1);
                                animTargetA[buttonIds[9]] = -2;
                            }
                            int ax = 0 + getLevelOffset(boxX[0], boxY[0]);
                            int ay = offsetY + viewHeight - (getLevelValue(boxX[0], boxY[0]) - 1);
                            if (alignMode == 16) {
                                ax = 128 - getLevelOffset(boxX[0], boxY[0]);
                            } else if (alignMode == 32) {
                                // The subtraction binds before >> 1, so this is (128 - offset) /
                                // 2. An offset of 40 gives 44, which places the first portrait in
                                // the left half.
                                ax = 128 - getLevelOffset(boxX[0], boxY[0]) >> 1;
                            }
                            animatedPos[0][0] = ax;
                            animatedPos[0][1] = ay;
                            buttonIds[8] = release(buttonIds[8]);
                            // The first portrait shows its last frame only when a second portrait
                            // exists; alone, it uses frame 0.
                            buttonIds[8] = addAnimation(mapImages[0], mapImages[1] != null ? mapImages[0].frameCount - 1 : 0, ax, ay + 1, 0, 5, 3, false, false, -1, -1, 0, alignMode == 0 ? 1 : 0, 4);
                            setSpriteAlpha(buttonIds[8], 0, -1);
                            animTargetA[buttonIds[8]] = -2;
                            prevRow = selectedRow;
                            selectedRow = alignMode;
                            // slide the two portraits when the speaker changes
                            if ((rowDirty || selectedRow != prevRow) && mapImages[1] != null) {
                                boxAnim[0][0] = animatedPos[0][0] + (selectedRow == 0 ? -20 : 20);
                                boxAnim[1][0] = animatedPos[1][0];
                                boxAnim2[0][0] = animatedPos[0][0];
                                boxAnim2[1][0] = animatedPos[1][0] + (selectedRow == 0 ? 20 : -20);
                                boxAnim[0][1] = animatedPos[0][1];
                                boxAnim[1][1] = animatedPos[1][1];
                                boxAnim2[0][1] = animatedPos[0][1];
                                boxAnim2[1][1] = animatedPos[1][1];
                                fadeFrom[0] = 64;
                                fadeFrom[1] = 255;
                                fadeTo[0] = 255;
                                fadeTo[1] = 64;
                                // On entry with an unchanged speaker there is nothing to slide.
                                // Copying the end state into the start state and setting rowCount
                                // above 100 places both portraits at rest at once. rowIndex stays
                                // 0, so the transition phase never runs.
                                if (rowDirty && selectedRow == prevRow) {
                                    rowCount = 101;
                                    for (int i = 0; i < boxAnim.length; ++i) {
                                        for (int j = 0; j < boxAnim[i].length; ++j) {
                                            boxAnim[i][j] = boxAnim2[i][j];
                                        }
                                        fadeFrom[i] = fadeTo[i];
                                    }
                                } else {
                                    rowIndex = 1;
                                    rowCount = 0;
                                }
                                for (int i = 0; i < boxAnim.length; ++i) {
                                    for (int j = 0; j < boxAnim[i].length; ++j) {
                                        animatedPos[i][j] = boxAnim[i][j];
                                    }
                                    fadeCurrent[i] = fadeFrom[i];
                                }
                                setSpriteAlpha(buttonIds[8], 255 - fadeCurrent[0], -1);
                                setSpriteAlpha(buttonIds[9], 255 - fadeCurrent[1], -1);
                                animTargetA[buttonIds[8]] = -2;
                                animTargetA[buttonIds[9]] = -2;
                                dirtyFlags |= 1;
                            }
                        }
                        rowDirty = false;
                    } else if (rowIndex == 1) {
                        // rowCount is a millisecond counter over 0..100. It is clamped to 100 on
                        // the last pass so the interpolation lands exactly on the end values, and
                        // the speaker's portrait is then re-placed at its boxY depth.
                        if (rowCount > 100) {
                            rowCount = 100;
                            rowIndex = 0;
                            placeItem(buttonIds[8], boxY[0] >= 0 ? boxY[0] : 0, 0);
                        }
                        for (int i = 0; i < boxAnim2.length; ++i) {
                            for (int j = 0; j < boxAnim2[i].length; ++j) {
                                // Linear interpolation over 100 ms: a start of 40, an end of 60
                                // and a rowCount of 50 give 50. The fade values use the same rule.
                                int ad = boxAnim2[i][j] - boxAnim[i][j];
                                int t = ad * rowCount / 100;
                                animatedPos[i][j] = boxAnim[i][j] + t;
                            }
                            int a = fadeTo[i] - fadeFrom[i];
                            int af = a * rowCount / 100;
                            fadeCurrent[i] = fadeFrom[i] + af;
                        }
                        setSpriteAlpha(buttonIds[8], 255 - fadeCurrent[0], -1);
                        setSpriteAlpha(buttonIds[9], 255 - fadeCurrent[1], -1);
                        animTargetA[buttonIds[8]] = -2;
                        animTargetA[buttonIds[9]] = -2;
                        dirtyFlags |= 1;
                        rowCount += frameDelta;
                    }
                } else if (ev == 3) {
                    pushActive(20);
                    if ((dirtyFlags & 1) == 1) {
                        if (buttonIds[8] != -1) {
                            moveSprite(buttonIds[8], animatedPos[0][0], animatedPos[0][1]);
                        }
                        if (buttonIds[9] != -1) {
                            moveSprite(buttonIds[9], animatedPos[1][0], animatedPos[1][1]);
                        }
                        drawSlot(val, 1);
                        setClipMode(backBuffer3, 0);
                        // The tail point is moved with the camera only when both coordinates are
                        // set, so -1 keeps meaning no tail.
                        drawPanel(2 + cameraX, panelY + cameraY, 124, 31, tailX + (tailX != -1 && tailY != -1 ? cameraX : 0), tailY + (tailX != -1 && tailY != -1 ? cameraY : 0), alignMode == 0, 0, -2236963);
                        moveSprite(buttonIds[24], 2 + cameraX + 7, panelY + cameraY + 15);
                        moveSprite(buttonIds[25], 2 + cameraX + 124 - 7, panelY + cameraY + 15);
                    }
                    setClipMode(backBuffer3, 0);
                    int textX = 2 + cameraX;
                    int textY = panelY + cameraY;
                    int progress = textProgress;
                    byte speed = textSpeeds[textSpeed];
                    boolean finished;
                    if (messageId < 0) {
                        finished = true;
                    } else {
                        setFontColor(layers[0], 0);
                        setFontStyle(layers[0], 0);
                        byte[] message;
                        int ticks = clampTicks((message = getChunk(messageId)).length);
                        setClipBounds(cameraOffset, ticks);
                        textY += 15;
                        drawWrappedText(layers[0], backBuffer3, message, textX + 18, textY, 6, progress, speed, 3);
                        // The text counts as finished once countK reaches a non-zero columnCount.
                        // A negative messageId counts as finished at once. hasTarget takes this
                        // result and gates advancing in the update phase.
                        if (columnCount != 0 && countK != 0 && countK >= columnCount) {
                            hudValue17 = -1;
                            finished = true;
                        } else {
                            finished = false;
                        }
                    }
                    hasTarget = finished;
                    if (hasPartner && isMenuOpen) {
                        if (((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) == 0) {
                            pushActive(277);
                        }
                    }
                    // The continue arrow sits 9 units in from the panel's right edge and 9 above
                    // its bottom. The panel is 124 by 31, starting 2 units from the left.
                    int y = panelY + cameraY + 31 - 7 - 2;
                    int x = 2 + cameraX + 124 - 9;
                    // Arrow lifecycle: it is created once the text is finished and no advance is
                    // pending, kept in place while no advance is possible, and released as soon as
                    // one is.
                    if (!canAdvance() && buttonIds[0] == -1 && !isMenuOpen && hasTarget) {
                        buttonIds[0] = release(buttonIds[0]);
                        buttonIds[0] = addAnimation(bitmaps[2], 0, x, y, 10, 5, 2, false, false, -1, -1, 0, 0, 2);
                    } else if (!canAdvance() && buttonIds[0] != -1) {
                        moveSprite(buttonIds[0], x, y);
                    } else if (canAdvance() && buttonIds[0] != -1) {
                        buttonIds[0] = release(buttonIds[0]);
                    }
                    // Buttons 24 and 25 are updated only for steps whose high bit is set in
                    // stepStates.
                    if ((stepStates[val] & 0x80000000) == 0) {
                        break;
                    }
                    if (buttonIds[25] != -1) {
                        if (hasTarget && !isBlocked2(buttonIds[25])) {
                            setAnimationFlag(buttonIds[25], true);
                        } else if (!hasTarget) {
                            setAnimationFlag(buttonIds[25], false);
                        }
                    }
                    if (buttonIds[24] == -1) {
                        break;
                    }
                    if (!hasTarget || isBlocked2(buttonIds[24])) {
                        if (!hasTarget) {
                            setAnimationFlag(buttonIds[24], false);
                        }
                        break;
                    }
                    setAnimationFlag(buttonIds[24], true);
                } else if (ev == 0) {
                    if (mode == 3) {
                        setStage(-1, 0);
                    }
                    // The dialog record holds five ints in this order: dialog id, layout flags,
                    // first portrait entity, its depth (negatives become 0), and second portrait
                    // entity. Further fields are left to readSection2. The second portrait's depth
                    // is always 0.
                    readPos = dataOffsets[currentLevel2];
                    int dialogId = readInt(buffer, readPos);
                    readPos += 4;
                    int layout = readInt(buffer, readPos);
                    readPos += 4;
                    boxX[0] = readInt(buffer, readPos);
                    readPos += 4;
                    boxY[0] = readInt(buffer, readPos);
                    readPos += 4;
                    boxY[0] = boxY[0] < 0 ? 0 : boxY[0];
                    boxX[1] = readInt(buffer, readPos);
                    readPos += 4;
                    boxY[1] = 0;
                    readSection2();
                    // Layout bits 4 to 7 give the alignment (0, 16 or 32), and bit 8 marks a
                    // partner dialog.
                    alignMode = layout & 0xf0;
                    hasPartner = (layout & 0x100) == 256;
                    mapImages[0] = null;
                    mapImages[1] = null;
                    buttonIds[8] = -1;
                    buttonIds[9] = -1;
                    buttonIds[24] = -1;
                    buttonIds[25] = -1;
                    // Every entered dialog is appended to the history, and the read position
                    // starts at its end.
                    dialogHistory[historyCount++] = (short) dialogId;
                    historyPos = historyCount;
                    if (hasPartner) {
                        isMenuOpen = false;
                        activePage = 0;
                        showMenuBar(4);
                        setAnimationFlag(buttonIds[20], false);
                        setAnimationFlag(buttonIds[21], false);
                        setSlotEnabled(4, 1, true);
                        if (hasPartner) {
                            lastTickMs = System.currentTimeMillis();
                        }
                    }
                    if (boxX[0] != -1) {
                        // Column 0 of an entity row selects which pair of columns to read, and the
                        // image id sits at 3 + 2 * that value. A column 0 of 2 reads column 7.
                        mapImages[0] = getCachedImage(entityInfo[boxX[0]][3 + (entityInfo[boxX[0]][0] << 1)]);
                        if (boxX[1] != -1) {
                            mapImages[1] = getCachedImage(entityInfo[boxX[1]][3 + (entityInfo[boxX[1]][0] << 1)]);
                        }
                        // The tail x is half the 128-wide screen, halved again for alignment 32.
                        // It is -1 when there is no portrait.
                        tailX = 64;
                        if (alignMode == 32) {
                            tailX >>= 1;
                        } else if (alignMode == 16) {
                            tailX = 64;
                        }
                    } else {
                        tailX = -1;
                    }
                    tailY = 45;
                    // The 31-high panel ends at y 45, where the tail points.
                    panelY = 45 - 31;
                    setLayerVisible(layers[1], false);
                    setLayerVisible(layers[0], false);
                    setLayerOutline(layers[1], false);
                    setLayerOutline(layers[0], false);
                    activeCount = 0;
                    rowDirty = true;
                    applyFrame(boxX[0], boxWidths[0]);
                    applyFrame(boxX[1], boxWidths[1]);
                } else if (ev == 1) {
                    releaseFrame(boxX[0], boxWidths[0]);
                    releaseFrame(boxX[1], boxWidths[1]);
                    if (buttonIds[8] != -1) {
                        buttonIds[8] = release(buttonIds[8]);
                    }
                    if (buttonIds[9] != -1) {
                        buttonIds[9] = release(buttonIds[9]);
                    }
                    releaseImage(mapImages[0]);
                    releaseImage(mapImages[1]);
                    mapImages[0] = null;
                    boxY[0] = -1;
                    boxX[0] = -1;
                    mapImages[1] = null;
                    boxY[1] = -1;
                    boxX[1] = -1;
                    isMenuOpen = false;
                    // A partner dialog stays flagged only while playerCoins is above 1.
                    if (hasPartner && playerCoins <= 1) {
                        hasPartner = false;
                    }
                    clearSlots();
                    buttonIds[24] = release(buttonIds[24]);
                    buttonIds[25] = release(buttonIds[25]);
                    buttonIds[0] = release(buttonIds[0]);
                    dialogActive = false;
                } else if (ev == 5) {
                    if (hasPartner) {
                        setPlayerParam(player.values[7]);
                        setTargets(-1, 5, mode != 1 ? player.values[8] : 0, player.values[9]);
                        setBackground(14, 2560, 0);
                    }
                    setObjectField(1, 8, 7, -1);
                    // activeCount is reset on entry, so only the first resume after entering
                    // refreshes the menu with true.
                    refreshMenu(activeCount++ == 0);
                    handleAction4();
                    dismissAlerts();
                    if (buttonIds[8] != -1) {
                        setAnimationFlag(buttonIds[8], true);
                    }
                    if (buttonIds[9] != -1) {
                        setAnimationFlag(buttonIds[9], true);
                    }
                    if (buttonIds[25] != -1) {
                        setAnimationFlag(buttonIds[25], true);
                    }
                    if (buttonIds[24] != -1) {
                        setAnimationFlag(buttonIds[24], true);
                    }
                    if (buttonIds[0] != -1) {
                        setAnimationFlag(buttonIds[0], true);
                    }
                    if (hasPartner && ((short) actorObjects[objectSlots[currentSlot]].flags[6] & 2) == 0 && isMenuOpen) {
                        if (buttonIds[20] != -1) {
                            setAnimationFlag(buttonIds[20], true);
                        }
                        if (buttonIds[21] != -1) {
                            setAnimationFlag(buttonIds[21], true);
                        }
                    }
                } else if (ev == 4) {
                    if (buttonIds[8] != -1) {
                        setAnimationFlag(buttonIds[8], false);
                    }
                    if (buttonIds[9] != -1) {
                        setAnimationFlag(buttonIds[9], false);
                    }
                    if (buttonIds[25] != -1) {
                        setAnimationFlag(buttonIds[25], false);
                    }
                    if (buttonIds[24] != -1) {
                        setAnimationFlag(buttonIds[24], false);
                    }
                    if (buttonIds[0] != -1) {
                        setAnimationFlag(buttonIds[0], false);
                    }
                    if (hasPartner) {
                        setSlotEnabled(4, 0, false);
                    }
                    if (buttonIds[20] != -1) {
                        setAnimationFlag(buttonIds[20], false);
                    }
                    if (buttonIds[21] != -1) {
                        setAnimationFlag(buttonIds[21], false);
                    }
                    clearBattle();
                }
                break;
            }
            case 1: {
                if (ev == 2) {
                    if (needsReset) {
                        loadSections();
                        resetSections();
                        applySections();
                        needsReset = false;
                    }
                    frameUpdate();
                    // cursorPixelX, cursorPixelY and cameraTargetX/Y are in 8.8 fixed point, while
                    // posX2/posY2 hold whole units. Compare and store each in its own scale. Mode
                    // 0 snaps to the cursor, and mode 1 never follows it.
                    int newTX = cursorPixelX[activeCursor] >> 8;
                    if (posX2[cameraIndex] != newTX) {
                        if (cameraModes[cameraIndex] == 0) {
                            posX2[cameraIndex] = newTX;
                            cameraTargetX[cameraIndex] = cursorPixelX[activeCursor];
                        } else if (cameraModes[cameraIndex] != 1) {
                            if (cameraModes[cameraIndex] == 2) {
                                // Camera mode 2 eases toward the cursor at 24576 fixed-point units
                                // per second, which is 96 whole units per second after the >> 8. A
                                // 50 ms frame moves 1228, about 4.8 units. The step is clamped to
                                // ±distance, so the camera lands exactly on the target and never
                                // overshoots.
                                int speed = (int) (24576L * frameDelta / 1000L);
                                int target = newTX << 8;
                                int distance = Math.abs(target - cameraTargetX[cameraIndex]);
                                int step = clamp(cameraTargetX[cameraIndex] < target ? speed : -speed, -distance, distance);
                                cameraTargetX[cameraIndex] += step;
                                posX2[cameraIndex] = cameraTargetX[cameraIndex] >> 8;
                                if (activeIndex != -1) {
                                    followTarget(activeIndex);
                                }
                            } else if (cameraModes[cameraIndex] == 3) {
                                // Mode 3 pads the offset by 31 (25 for Y) before comparing it with
                                // half the view. It scrolls by the look-ahead only when the
                                // look-ahead points the same way the cursor has moved.
                                int xDelta = newTX - posX2[cameraIndex];
                                int pX = lookAheadX >> 8;
                                if (xDelta < 0) {
                                    xDelta -= 31;
                                    if (xDelta < -(viewWidth >> 1) && pX < 0) {
                                        scrollCameraTo(posX2[cameraIndex] + pX << 8, posY2[cameraIndex] << 8);
                                    }
                                } else {
                                    xDelta += 31;
                                    if (xDelta > viewWidth >> 1 && pX > 0) {
                                        scrollCameraTo(posX2[cameraIndex] + pX << 8, posY2[cameraIndex] << 8);
                                    }
                                }
                            }
                        }
                    }
                    int playerTY = cursorPixelY[activeCursor] >> 8;
                    if (posY2[cameraIndex] != playerTY) {
                        if (cameraModes[cameraIndex] == 0) {
                            posY2[cameraIndex] = playerTY;
                            cameraTargetY[cameraIndex] = cursorPixelY[activeCursor];
                        } else if (cameraModes[cameraIndex] != 1) {
                            if (cameraModes[cameraIndex] == 2) {
                                int speed = (int) (24576L * frameDelta / 1000L);
                                int target = playerTY << 8;
                                int distance = Math.abs(target - cameraTargetY[cameraIndex]);
                                int step = clamp(cameraTargetY[cameraIndex] < target ? speed : -speed, -distance, distance);
                                cameraTargetY[cameraIndex] += step;
                                posY2[cameraIndex] = cameraTargetY[cameraIndex] >> 8;
                                if (activeIndex != -1) {
                                    followTarget(activeIndex);
                                }
                            } else if (cameraModes[cameraIndex] == 3) {
                                int yDelta = playerTY - posY2[cameraIndex];
                                int pY = lookAheadY >> 8;
                                if (yDelta < 0) {
                                    yDelta -= 25;
                                    if (yDelta < -(viewHeight >> 1) && pY < 0) {
                                        scrollCameraTo(posX2[cameraIndex] << 8, posY2[cameraIndex] + pY << 8);
                                    }
                                } else {
                                    yDelta += 25;
                                    if (yDelta > viewHeight >> 1 && pY > 0) {
                                        scrollCameraTo(posX2[cameraIndex] << 8, posY2[cameraIndex] + pY << 8);
                                    }
                                }
                            }
                        }
                    }
                    // A right bound that overshoots 128, the screen width used by the full-screen
                    // clips, by fewer than 12 units is snapped back to 128.
                    if (boundRight[cameraIndex] > 128 && boundRight[cameraIndex] - 128 < 12) {
                        boundRight[cameraIndex] = 128;
                    }
                    // The limits are inset by half the sprite size, so the camera centre stops
                    // where the sprite's edge meets the bound. A 0..256 bound with a 128-wide
                    // sprite lets the centre move over 64..192 only. The target is clamped before
                    // scrollCameraTo, so every camera mode obeys the bounds.
                    int lft = boundLeft[cameraIndex] + (spriteWidths[cameraIndex] >> 1);
                    int rgt = boundRight[cameraIndex] - (spriteWidths[cameraIndex] >> 1);
                    int tp = boundTop[cameraIndex] + (heights[cameraIndex] >> 1);
                    int btm = boundBottom[cameraIndex] - (heights[cameraIndex] >> 1);
                    cameraTargetX[cameraIndex] = clamp(cameraTargetX[cameraIndex], lft << 8, rgt << 8);
                    cameraTargetY[cameraIndex] = clamp(cameraTargetY[cameraIndex], tp << 8, btm << 8);
                    scrollCameraTo(cameraTargetX[cameraIndex], cameraTargetY[cameraIndex]);
                    // Selection, sprites and scripts advance only after the camera has been
                    // clamped and placed, so they see this frame's view.
                    updateSelection();
                    updateSprites();
                    advanceScripts(frameDelta);
                    // Input is handled on the confirm key only when the stack slot is absent or
                    // its high state is neither 512 nor 1024, and, in mode 1, only when there is
                    // no saved data.
                    if ((!hasValidStackSlot() || getStateHigh() != 512 && getStateHigh() != 1024) && (mode != 1 || !hasSavedData()) && hasFlag(262176)) {
                        handleInput();
                    }
                    advanceFrame();
                    if (mode == 1 && !hasActiveStackSlot()) {
                        advanceTicks();
                    }
                } else if (ev == 3) {
                    drawWorld(backBuffer3);
                    if (statusFlags[25] != 2 && (flagBits & 8) == 8) {
                        drawHud();
                    }
                    if (soundOn) {
                        int tW = layers[0].measureText(getChunk(dialogPos[2]), -1, -1, false, false) + 8 + 8;
                        // The bubble is tW wide including 16 units of padding. Its centre is
                        // pulled back so the right edge stays within 128; a centre below 0 is
                        // moved to tW / 2, which puts the left edge at 0.
                        if (dialogPos[0] + (tW >> 1) > 128) {
                            dialogPos[0] = (short) (128 - (tW >> 1));
                        } else if (dialogPos[0] < 0) {
                            dialogPos[0] = (short) (tW >> 1);
                        }
                        drawPanel(dialogPos[0] - (tW >> 1), dialogPos[1] - 9, tW, 18, -1, -1, false, 0, -2236963);
                        drawTextBox(dialogPos[2], dialogPos[0] - (tW >> 1), dialogPos[1] - 9, tW, 18, 2560, false);
                    }
                    invalidateSlot(8, 1);
                    drawEntities(backBuffer3, 3, true);
                    if (mode == 1 && battleType != 5) {
                        pushActive(20);
                    } else {
                        drawBottomPanel();
                    }
                    if (!busy && statusText != null && hasFlagRange(1, 15) && bannerState == 0) {
                        int id;
                        if (mode == 3 && (id = countdownFor(dialogStep)) != -1) {
                            statusText = "" + countByCategory(2, 516, id);
                        }
                        rewardTimer += frameDelta;
                        int remaining;
                        // While the countdown item's count is 0 or less, the timer is held at 0,
                        // which keeps the icon shown without blinking.
                        if ((remaining = countdownFor(dialogStep)) != -1 && countByCategory(2, 516, remaining) <= 0) {
                            rewardTimer = 0;
                        }
                        resetFade2(dialogStep);
                        measureFrame(bitmaps[5], -1, 48);
                        int iW = bounds[2];
                        byte[] uDT = statusText.getBytes();
                        int textW = layers[0].measureSpan(uDT, 0, uDT.length - 1);
                        int oW = 0;
                        if (getFlagOf(dialogStep) != -1) {
                            byte[] label = getChunk(getFlagOf(dialogStep));
                            oW = 0 + layers[0].measureSpan(label, 0, label.length - 1);
                        }
                        resetFade2(dialogStep);
                        // The banner holds the label, the value text and the icon, plus 22 units
                        // of padding. It is centred on the measured frame and clamped to stay 1
                        // unit inside the view on both sides.
                        int tW = oW + textW + iW + 18 + 4;
                        int bannerX = clamp(bounds[0] + (bounds[2] >> 1) - (tW >> 1), 1, viewWidth - tW - 1);
                        // The banner is 15 high and sits 4 units above the measured frame.
                        int bannerY = bounds[1] - 15 - 4;
                        screenGraphics.setClip(0, 0, 128, 160);
                        drawPanel(bannerX, bannerY, tW, 15, -1, -1, false, 0, -2236963);
                        if (getFlagOf(dialogStep) != -1) {
                            drawTextBytes(getChunk(getFlagOf(dialogStep)), bannerX + 6, bannerY, tW, 15, 2048, 0, false);
                        }
                        // blink the icon: visible for 500 ms, hidden until 750 ms
                        if (rewardTimer <= 500) {
                            bitmaps[5].drawFrame(screenGraphics, 48, bannerX + oW + 12, bannerY, 0);
                        } else if (rewardTimer >= 750) {
                            rewardTimer = 0;
                        }
                        drawTextBytes(statusText.getBytes(), bannerX + iW + oW + 12 + 4, bannerY, tW, 15, 2048, 0, false);
                    }
                } else if (ev == 0) {
                    readPos = dataOffsets[currentLevel2];
                    mode = readInt(buffer, readPos);
                    readPos += 4;
                    clearCommands(2);
                    applySections();
                    // Bit 3 of flagBits selects camera mode 19 instead of 3, the same bit that
                    // gates the HUD drawing.
                    cameraMode = (flagBits & 8) == 8 ? 19 : 3;
                    setSelectedFlag(mode, true);
                    if (mode == 0) {
                        clearAll3(15);
                    }
                    setRedrawMode(8);
                    selectedEntity = -1;
                    isPaused = false;
                    hasPartner = false;
                    needsReset = true;
                } else if (ev == 1) {
                    resetSprites();
                    currentLevel = mode;
                    resetAnimations();
                    markedItem = -1;
                    clearState(7);
                    markedSlot = -1;
                    clearState(6);
                    // Leaving mode 0 moves on to nextMode when one is set; -1 means stay.
                    if (mode == 0 && nextMode != -1) {
                        mode = nextMode;
                    }
                    if (savedMode == mode) {
                        resetSections();
                        applySections();
                    }
                    if (player.values[12] != -1) {
                        SoundManager.stopClip(player.values[12]);
                    }
                    dropObjects();
                    timestamps = null;
                    clearAllBuffers();
                    if (cachedFonts[0] != null) {
                        cachedFonts[0].release();
                        cachedFonts[0] = null;
                        animTable[0] = null;
                    }
                    buttonIds[1] = release(buttonIds[1]);
                    hideSlot(8, 1);
                    resetSlot(8, 4);
                    bonusActive = false;
                    resetAll();
                    highlightIndex = -1;
                    setObjectField(1, 8, 4, 3);
                    setObjectField(1, 8, 3, 4);
                    // itemCounts2 holds 12 entries per mode, and entry 7 is a tile reference whose
                    // high byte indexes tileData. Mode 2 reads index 31, and -1 means nothing to
                    // free.
                    int slotBase = mode * 12;
                    short tileRef;
                    if ((tileRef = itemCounts2[slotBase + 7]) != -1) {
                        tileData[tileRef >> 8] = null;
                    }
                    isPaused = false;
                    soundOn = false;
                    hasResult = false;
                    setHudMode(1);
                    confirmed = false;
                    clearEffects();
                    setStageLoaded(false, true);
                    popState(true);
                    needsReset = false;
                    // All large tables are dropped before this point, so the collection can
                    // reclaim them before the next step loads.
                    System.gc();
                    Thread.yield();
                } else if (ev == 5) {
                    setBlinking(true);
                    setAllUnitsActive(false);
                    clearEffectsAll();
                    configureMenu(0, 12, 128, 108);
                    savedWidth = player.values[13];
                    savedHeight = player.values[14];
                    setStageCursor(-1);
                    if (!isPaused) {
                        scrollCameraTo(player.values[4] << 8, player.values[5] << 8);
                        setClipBounds2(0, savedWidth, 0, savedHeight);
                        setCameraMode(3);
                        configureCamera(player.values[4] << 8, player.values[5] << 8, player.values[6], 0, savedWidth, 0, savedHeight + offsetY, 0);
                        setCameraActive(true);
                    }
                    setPlayerParam(player.values[7]);
                    setHudVisible2(true);
                    int flags = 4611;
                    // pendingTarget survives only when the selected entity's values[4] is 65536,
                    // and that case also picks the other target flags.
                    if (entities != null && selectedEntity != -1 && selectedEntity < entities.length) {
                        if (entities[selectedEntity].values[4] == 65536) {
                            flags = 8450;
                        } else {
                            pendingTarget = -1;
                        }
                    } else {
                        pendingTarget = -1;
                    }
                    setTargets(flags, 5, mode != 1 ? player.values[8] : 0, player.values[9]);
                    countSlotsFor(mode);
                    updateTargets2();
                    // Modes 1, 3 and 4 override the targets set just above with their own flags,
                    // and in mode 1 the last argument is 0 while saved data exists.
                    if (mode == 1) {
                        dropStage();
                        setTargets(4100, 5, mode != 1 ? player.values[8] : 0, mode == 1 && hasSavedData() ? 0 : player.values[9]);
                        updateTargetState();
                        setPlayerParam(player.values[7]);
                        if (!isPaused) {
                            setCameraMode(2);
                            scrollCameraTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
                        }
                    } else if (mode == 3) {
                        prepareArena(false, true);
                        if (!isPaused) {
                            setCameraMode(2);
                        }
                        setView(8, 8, 768, 768);
                        stageStartTime = clockTime;
                        setTargets(4100, 5, mode != 1 ? player.values[8] : 0, mode == 1 && hasSavedData() ? 0 : player.values[9]);
                    } else if (mode == 4) {
                        setTargets(4100, 5, mode != 1 ? player.values[8] : 0, mode == 1 && hasSavedData() ? 0 : player.values[9]);
                        if (attackQueued) {
                            updateStatsFromRank();
                        }
                    }
                    selectedEntity = -1;
                    layerFlags = 16;
                    activeCount4 = 1;
                    // isPaused marks that the camera has been placed once, so later resumes keep
                    // the current view instead of jumping back to the player.
                    isPaused = true;
                    // Music restarts only after a battle has set dirty2, and only when the player
                    // has a clip; the flag is then cleared.
                    if (dirty2 && player.values[12] != -1) {
                        SoundManager.stopAll();
                        SoundManager.playMusic(player.values[12], 2);
                        dirty2 = false;
                    }
                    setCameraActive(true);
                    if (mode == 0) {
                        setRedrawMode(9);
                    }
                } else if (ev == 4) {
                    setAllUnitsActive(true);
                    if (statusFlags[25] != 2 && (flagBits & 8) == 8) {
                        drawHud();
                    }
                    if ((getStateHigh() & 0x80) != 128) {
                        setCameraActive(false);
                    }
                    if (mode == 3) {
                        setView(8, 8, 512, 768);
                    }
                }
                break;
            }
            case 2: {
                if (ev == 2) {
                    frameUpdate();
                    updateSprites();
                    advanceScripts(frameDelta);
                    advanceFrame();
                    if (!clearState(11) && (!hasFlag(65536) || hasInput())) {
                        if (hasFlag(262176)) {
                            handleInput();
                        }
                    } else {
                        if (returnOnCancel && hasFlag(65536) && !hasInput()) {
                            gameMode = 1;
                        }
                        if (canGoBack() && hasFlag(65536)) {
                            handleFire();
                        }
                        if (!Sprite2.isFlagSet(16)) {
                            clearAll();
                        }
                    }
                } else if (ev == 3) {
                    drawWorld(backBuffer3);
                    drawAll();
                    backBuffer3.setClip(viewX, offsetY, viewWidth, viewHeight);
                    if (statusFlags[25] != 2 && (flagBits & 8) == 8) {
                        drawHud();
                    }
                    if (bannerState == 0) {
                        drawEntities(backBuffer3, 3, true);
                    }
                    invalidateSlot(8, 1);
                    drawBottomPanel();
                } else if (ev == 0) {
                    readPos = dataOffsets[currentLevel2];
                    pendingMode = readInt(buffer, readPos);
                    readPos += 4;
                    savedFlags = layerFlags;
                    // The overlay's bits are added to activeCount4 on entry and on resume, and
                    // removed again on exit. The previous layerFlags are kept in savedFlags for
                    // restoring.
                    activeCount4 |= pendingMode;
                    layerFlags = pendingMode;
                    enterState(pendingMode);
                } else if (ev == 1) {
                    layerFlags = savedFlags;
                    activeCount4 &= ~pendingMode;
                    pendingMode = savedFlags;
                    if (returnOnCancel) {
                        selectedEntity = -1;
                    }
                    pushActive(268);
                } else if (ev == 5) {
                    activeCount4 |= pendingMode;
                    layerFlags = pendingMode;
                    configureMenu(0, 12, 128, 108);
                    savedWidth = viewWidth;
                    savedHeight = viewHeight;
                    enterState(pendingMode);
                    // Bit 7 of the state's high part keeps the camera as it is. The camera is
                    // configured here, and deactivated on pause, only when that bit is clear.
                    if ((getStateHigh() & 0x80) != 128) {
                        // tempBuffer holds a rectangle as x, y, width and height. The camera is
                        // centred on its middle and bounded by its edges, all converted to
                        // view-relative screen units, with the centre in 8.8 fixed point.
                        configureCamera(worldToScreenX(tempBuffer[0] + tempBuffer[2] / 2) - viewX << 8, worldToScreenY(tempBuffer[1] + tempBuffer[3] / 2) - offsetY << 8, drawFlags[activeCursor], worldToScreenX(tempBuffer[0]) - viewX, worldToScreenX(tempBuffer[0] + tempBuffer[2]) - viewX, worldToScreenY(tempBuffer[1]) - offsetY, worldToScreenY(tempBuffer[1] + tempBuffer[3]) - offsetY, 0);
                        setFlagBits(251658240);
                        setFlagBits2(33554432);
                    }
                    selectedEntity = -1;
                    setTargets(4611, 5, mode != 1 ? player.values[8] : 0, player.values[9]);
                    setCameraActive(true);
                } else if (ev == 4) {
                    if (statusFlags[25] != 2 && (flagBits & 8) == 8) {
                        drawHud();
                    }
                    if ((getStateHigh() & 0x80) != 128) {
                        setCameraActive(false);
                        setStageLoaded(false, true);
                    }
                }
                break;
            }
            case 4: {
                if (ev == 2) {
                    if (slideState == 0) {
                        // Shop slide states: 0 places the list, 1 slides it in over 100 ms, 2
                        // takes input, 3 slides it out, and 4 finishes the purchase.
                        placeItem(actionIds[val], 0, getWidthOf(actionIds[val]));
                        slideState = 1;
                        slideProgress = 0;
                        if (itemCount > 1) {
                            loadBounds(actionIds[val], 3);
                            int pos2X = bounds[0] + 3 + itemStats[actionIds[val]][0];
                            int pos2X3 = bounds[0] + bounds[2] - 6 + itemStats[actionIds[val]][0];
                            drawArrowPair(pos2X, 109, pos2X3, 109, 3);
                        }
                        dirtyFlags |= 1;
                    } else if (slideState == 1) {
                        slideProgress += frameDelta;
                        int oldWidth = getWidthOf(actionIds[val]);
                        if (slideProgress > 100) {
                            slideProgress = 100;
                            slideState = 2;
                        }
                        // The offset shrinks from the full width to 0 as slideProgress goes from 0
                        // to 100. A width of 80 at 25 gives 60. Sliding out runs the same formula
                        // backwards.
                        int fVal = oldWidth - oldWidth * slideProgress / 100;
                        placeItem(actionIds[val], itemStats[actionIds[val]][0], fVal);
                        if (itemCount > 1) {
                            loadBounds(actionIds[val], 3);
                            int pos2X = bounds[0] + 3 + itemStats[actionIds[val]][0];
                            int pos2X3 = bounds[0] + bounds[2] - 6 + itemStats[actionIds[val]][0];
                            drawArrowPair(pos2X, 109, pos2X3, 109, 3);
                        }
                        dirtyFlags |= 1;
                    }
                    if (slideState == 2) {
                        if (hasFlag(8256)) {
                            setCursorIndex(itemCursor + 1, val);
                        } else if (hasFlag(2064)) {
                            setCursorIndex(itemCursor - 1, val);
                        } else if (hasFlag(4352)) {
                            moveSelection(pageScroll[activePage] + 1, false);
                            dirtyFlags |= 1;
                        } else if (hasFlag(1028)) {
                            moveSelection(pageScroll[activePage] - 1, false);
                            dirtyFlags |= 1;
                        } else if (hasFlag(81920) && menuCounts[2] > 0 || itemCount <= 0) {
                            slideState = 3;
                            purchaseType = -1;
                        } else if (hasFlag(65536) && menuCounts[2] == 0) {
                            slideState = 3;
                            purchaseType = -1;
                        } else if (hasPartner) {
                            if (hasFlag(262176)) {
                                chosenItem = itemValues[itemCursor];
                                slideState = 3;
                                purchaseType = -1;
                            }
                        } else if (purchaseType != -1 && hasFlag(393248)) {
                            slideState = 3;
                        }
                        if (itemCount > 1) {
                            loadBounds(actionIds[val], 3);
                            int pos2X = bounds[0] + 3 + itemStats[actionIds[val]][0];
                            // The arrows are centred vertically on the area, allowing for their
                            // 11-unit height.
                            int pos2Y2 = bounds[1] + (bounds[3] - 11 >> 1) + itemStats[actionIds[val]][1];
                            int pos2X3 = bounds[0] + bounds[2] - 6 + itemStats[actionIds[val]][0];
                            int pos2Y3 = bounds[1] + (bounds[3] - 11 >> 1) + itemStats[actionIds[val]][1];
                            drawArrowPair(pos2X, pos2Y2, pos2X3, pos2Y3, 3);
                        }
                    } else if (slideState == 3) {
                        slideProgress -= frameDelta;
                        int oldWidth = getWidthOf(actionIds[val]);
                        // The purchase resolves only once the slide-out is complete. Every branch
                        // resets slideProgress to 0, so the width formula below never sees a
                        // negative value.
                        if (slideProgress < 0) {
                            if (purchaseType != -1) {
                                int prIt = itemValues[itemCursor];
                                // entityStats holds 3 shorts per unit. The high byte of the second
                                // one selects the itemTable row, which holds the script id in
                                // column 3 and the cost input in column 13. Unit 4 reads
                                // entityStats[13].
                                int prIt2 = prIt * 3;
                                if (purchaseType == 1) {
                                    if (getItemCost(purchaseType, itemTable[entityStats[prIt2 + 1] >> 8][13]) > 0) {
                                        short script = itemTable[entityStats[prIt2 + 1] >> 8][3];
                                        purchaseDone = true;
                                        slideProgress = 0;
                                        slideState = 4;
                                        if (script != -1) {
                                            queueScript((int) script);
                                            startNextTask();
                                        }
                                    } else {
                                        // When the cost check fails, a message is shown and the
                                        // shop returns to state 0, so the list slides in again.
                                        showMessage(1922, 0, -1, 0, -1, 0);
                                        slideProgress = 0;
                                        slideState = 0;
                                    }
                                } else {
                                    short script = itemTable[entityStats[prIt2 + 1] >> 8][3];
                                    purchaseDone = true;
                                    slideProgress = 0;
                                    slideState = 4;
                                    if (script != -1) {
                                        queueScript((int) script);
                                        startNextTask();
                                    }
                                }
                            } else {
                                slideProgress = 0;
                                slideState = 4;
                            }
                        }
                        int fVal = oldWidth - oldWidth * slideProgress / 100;
                        placeItem(actionIds[val], itemStats[actionIds[val]][0], fVal);
                        if (itemCount > 1) {
                            loadBounds(actionIds[val], 3);
                            int pos2X2 = bounds[0] + 3 + itemStats[actionIds[val]][0];
                            int pos2X4 = bounds[0] + bounds[2] - 6 + itemStats[actionIds[val]][0];
                            drawArrowPair(pos2X2, 109, pos2X4, 109, 3);
                        }
                        dirtyFlags |= 1;
                    } else if (slideState == 4) {
                        setAnimationFlag(buttonIds[18], false);
                        setAnimationFlag(buttonIds[19], false);
                        if (purchaseType != -1) {
                            if (purchaseDone && !hasSavedData()) {
                                purchaseDone = false;
                                clearAll();
                                if (purchaseType == 4) {
                                    // Purchase types 3, 4 and 5 set flag 520 directly. Types 1 and
                                    // 2 choose between 520 and 528 depending on isChargeReady.
                                    setFlagFor(true, 520);
                                } else if (purchaseType == 5) {
                                    setFlagFor(true, 520);
                                } else if (purchaseType != 2 && purchaseType != 1) {
                                    if (purchaseType == 3) {
                                        setFlagFor(true, 520);
                                    }
                                } else if (isChargeReady()) {
                                    showMessage2(2524, -1, 133, -1);
                                    setFlagFor(true, 520);
                                } else {
                                    showMessage2(2523, -1, 133, -1);
                                    setFlagFor(true, 528);
                                }
                            }
                        } else {
                            clearAll();
                        }
                    }
                    advanceFrame();
                    advanceScripts(frameDelta);
                } else if (ev == 3) {
                    if ((dirtyFlags & 1) == 1) {
                        redrawSlot(val);
                        drawSlot(val, 1);
                        activePage = 4;
                        pushActive(20);
                        drawSlotAt(actionIds[val], 0, 0);
                        if (previewSprite != null && itemCursor != -1) {
                            loadBounds(actionIds[val], 12);
                            int iX = bounds[0] + itemStats[actionIds[val]][0];
                            int iY = bounds[1] + itemStats[actionIds[val]][1];
                            int areaW = bounds[2];
                            int areaH = bounds[3];
                            backBuffer3.setClip(iX, iY, areaW, areaH);
                            if (shopType != 1) {
                                measureFrame(previewSprite, -1, previewFrame);
                                // The preview is centred in the area, except in shop type 1, where
                                // it is drawn at the area's corner.
                                iX += areaW - bounds[2] >> 1;
                                iY += areaH - bounds[3] >> 1;
                            }
                            previewSprite.drawFrame(backBuffer3, previewFrame, iX, iY, 0);
                        }
                    }
                } else if (ev == 0) {
                    resetAll();
                    readPos = dataOffsets[currentLevel2];
                    shopType = readInt(buffer, readPos);
                    readPos += 4;
                    shopCategory = readInt(buffer, readPos);
                    readPos += 4;
                    // The shop record holds three ints (type, category, purchase type) followed by
                    // one flag byte.
                    purchaseType = readInt(buffer, readPos);
                    readPos += 4;
                    shopFlags = buffer[readPos];
                    readPos++;
                    if (shopType == 0) {
                        showMenuBar(0);
                    } else {
                        showMenuBar(1);
                    }
                    int slot = actionIds[val];
                    if (shopType == 1) {
                        setSlotEnabled(slot, 5, false);
                        setSlotEnabled(slot, 6, false);
                        setSlotEnabled(slot, 7, false);
                        setObjectField(1, slot, 12, 3276);
                        setObjectField(2, slot, 12, 2184);
                        setLayerBounds(slot, 12, 2, 73, 30, 40);
                        setLayerBounds(slot, 10, 33, 73, 90, 40);
                        setLayerBounds(slot, 8, 33, 72, 93, 42);
                        setLayerBounds(slot, 9, 34, 73, 91, 40);
                    } else if (shopType == 2) {
                        setSlotEnabled(slot, 5, true);
                        setSlotEnabled(slot, 6, true);
                        setSlotEnabled(slot, 7, true);
                        setObjectField(1, slot, 12, 4095);
                        setObjectField(2, slot, 12, 4095);
                        setLayerBounds(slot, 12, 3, 76, 24, 24);
                        setLayerBounds(slot, 10, 30, 73, 90, 38);
                        setLayerBounds(slot, 8, 29, 73, 96, 41);
                        setLayerBounds(slot, 9, 29, 74, 94, 39);
                    }
                    itemCursor = 0;
                    purchaseDone = false;
                    slideState = 0;
                } else if (ev == 1) {
                    itemCount = 0;
                    itemValues = null;
                    previewSprite = null;
                    fadeOut = true;
                } else if (ev == 5) {
                    fadeOut = false;
                    fadeOut = true;
                    handleAction4();
                    dismissAlerts();
                    dirtyFlags |= 1;
                    if (shopType == 0) {
                        // Each shop type collects units from its own range, and the list size
                        // becomes itemCount.
                        itemValues = collectUnits(shopCategory, purchaseType, 2, 3, true);
                    } else if (shopType == 1) {
                        itemValues = collectUnits(shopCategory, purchaseType, 87, 91, true);
                    } else if (shopType == 2) {
                        itemValues = collectUnits(shopCategory, purchaseType, 4, 86, true);
                    }
                    loadBounds(actionIds[val], 3);
                    if (itemCount > 1) {
                        drawMarkerPair(bounds[0] + 7, bounds[1] + (bounds[3] - 11 >> 1), bounds[0] + bounds[2] - 14, bounds[1] + (bounds[3] - 11 >> 1), 3);
                    }
                    if (!running) {
                        setCursorIndex(itemCursor, val);
                    }
                    if (returnOnCancel) {
                        fadeOut = true;
                        setObjectField(1, 8, 7, 4614);
                    }
                    if (mode == 3) {
                        setStage(-1, 0);
                    }
                    // The camera is centred on the tracked sprite. viewHeight - (viewHeight >> 1)
                    // rounds half the height up, so 107 gives 54.
                    configureCamera(posX2[cameraIndex] - (spriteWidths[cameraIndex] >> 1) + (viewWidth >> 1) << 8, posY2[cameraIndex] - (heights[cameraIndex] >> 1) + (viewHeight - (viewHeight >> 1)) << 8, drawFlags[activeCursor], 0, savedWidth, 12, 160, 0);
                    setCameraActive(false);
                    setSlotEnabled(4, 0, false);
                    if (itemCount <= 0) {
                        clearAll();
                    }
                } else if (ev == 4) {
                    setStageLoaded(false, true);
                }
                break;
            }
            case 5: {
                drawOverlays2(val, ev);
                break;
            }
            case 6: {
                if (ev == 2) {
                    long elapsed = loadTime;
                    // loadTime is kept non-negative before the frame time is added, so a negative
                    // starting value cannot delay the 3000 ms check.
                    if (elapsed < 0L) {
                        elapsed = 0L;
                    }
                    loadTime = elapsed + frameDelta;
                    loadFrames += 1L;
                    if (loadPhase != 0) {
                        if (loadPhase == 2) {
                            if (loadStep == 0) {
                                loadMapHeader();
                            } else if (loadStep == 1) {
                                runCodeEntryStep();
                            } else if (loadStep == 2) {
                                runScript(2, 16);
                            } else {
                                // Once the three load steps have run, loadStep is set to -100. The
                                // increment below keeps it negative, which is what allows the 3000
                                // ms exit. Without the sentinel it would keep counting up and only
                                // the 90-frame rule could end the phase.
                                loadStep = -100;
                            }
                            loadStep++;
                            // The phase ends when at least 3000 ms have passed and the steps are
                            // done, or on every 90th frame, whichever comes first. On exit the
                            // splash images are dropped before the memory is reclaimed.
                            if (loadTime >= 3000L && loadStep < 0 || loadFrames % 90L == 0L) {
                                unloadImage(getSplashImage(splashImages, 0));
                                short extra;
                                if ((extra = getSplashImage(splashImages, -1)) >= 0) {
                                    unloadImage((int) extra);
                                }
                                splashImages = null;
                                System.gc();
                                loadFrames = 0L;
                                loadTime = 0L;
                                loadStep = 0;
                                loadPhase = 3;
                                break;
                            }
                            return;
                        }
                        if (loadPhase == 3 && (loadTime >= 3000L || loadFrames % 90L == 0L)) {
                            loadFrames = 0L;
                            finishFade();
                            changeState(8, false);
                            break;
                        }
                        return;
                    }
                    // In phase 0 loadStep may only be 0 or 1; any other value becomes the -100
                    // sentinel. The same 3000 ms / 90-frame rule then decides when to leave.
                    if (loadStep != 1 && loadStep != 0) {
                        loadStep = -100;
                    }
                    loadStep++;
                    if ((loadTime < 3000L || loadStep >= 0) && loadFrames % 90L != 0L) {
                        return;
                    }
                    unloadImage(getSplashImage(splashImages, 0));
                    short extra;
                    if ((extra = getSplashImage(splashImages, -1)) >= 0) {
                        unloadImage((int) extra);
                    }
                    splashImages = null;
                    System.gc();
                    startState(92, 0, 2);
                } else if (ev == 3) {
                    int blankColor = 0;
                    // MIDP setColor uses only the low 24 bits, so -1 fills the screen white during
                    // phase 2 and 0 fills it black otherwise.
                    if (loadPhase == 2) {
                        blankColor = -1;
                    } else if (loadPhase == 3) {
                        blankColor = 0;
                    }
                    screenGraphics.setColor(blankColor);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if (loadPhase == 3) {
                        drawTextBox(4119, 0, 0, 128, 160, 2624, false);
                        break;
                    }
                    return;
                } else if (ev == 0) {
                    loadStep = 0;
                    loadTime = 0L;
                    loadFrames = 0L;
                    loadPhase = 0;
                    clearStage();
                    loadStageData(9);
                    startState(91, 0, 0);
                    break;
                } else if (ev == 1) {
                    bankCache[9] = null;
                    layers[1] = null;
                    System.gc();
                    break;
                } else if (ev == 5) {
                    if (splashImages != null) {
                        setAnimationFlag(getSplashImage(splashImages, 0), true);
                    }
                } else {
                    return;
                }
                // Reached only from the resume branch and from the phase-0 exit after startState.
                // Every other branch returns or breaks out of the switch before this line.
                loadFrames = 0L;
                return;
            }
            case 7: {
                processState(val, ev);
                break;
            }
            case 8: {
                handleState(val, ev);
                break;
            }
            case 9: {
                updateState4(val, ev);
                break;
            }
            case 10: {
                if (ev == 2) {
                    if (checkConditions2()) {
                        cutscene = true;
                        changeState(11, true);
                    }
                } else if (ev == 3) {
                    drawSlotAt(actionIds[val], 0, 0);
                } else if (ev == 0) {
                    showMenuBar(5);
                    backPending = false;
                    setDirtyFlags(9, 131166);
                    setDirtyFlags(10, -1);
                    eventReady = 3;
                    cutscene = true;
                    setRedrawMode(8);
                } else if (ev == 5 && cutscene) {
                    cutscene = false;
                    SoundManager.playSound(71);
                }
                break;
            }
            case 11: {
                if (ev == 2) {
                    if (hasFlag(4352) && selectNext(1) || hasFlag(1028) && selectPrevious(1)) {
                        loadBounds(6, 4);
                        invalidateSlot(6, 4);
                        break;
                    }
                    if (hasFlag(393248)) {
                        SoundManager.playSound(80);
                        int command;
                        if ((command = findCommand(0)) != -1) {
                            // Row 0 of commandTable. Entry n's two arguments sit at n * 4 + 2 and
                            // n * 4 + 3.
                            int key = 0 | command << 2 & 0xffff;
                            handleCommand(commandTable[key >> 16][(key & 0xffff) + 2], commandTable[key >> 16][(key & 0xffff) + 3]);
                        }
                    }
                } else if (ev == 3) {
                    if ((stepStates[currentLevel2] & 0x7fffffff) != 11) {
                        setBackground(0, 2560, 0);
                    }
                    invalidateSlot(actionIds[val], 1);
                    activePage = 0;
                    drawSlotAt(actionIds[val], 0, 0);
                } else if (ev == 0) {
                    showMenuBar(6);
                    // Without an active SoundManager2, option 2 is set to state 1 and its view is
                    // set up; otherwise option 2 is state 4.
                    if (!SoundManager2.active) {
                        setView(6, 5, 4096, -1);
                        setLayerBounds(6, 5, -1, -1, 0, 0);
                        setOptionState(0, 2, 1);
                    } else {
                        setOptionState(0, 2, 4);
                    }
                    setOptionState(0, 4, scoreTable[0][0] == 0 && scoreTable[1][0] == 0 && scoreTable[2][0] == 0 ? 1 : 4);
                    setOptionState(0, 0, hasItemFlags() ? 4 : 1);
                    setBackground(0, 2560, 0);
                    setRedrawMode(8);
                    resetCursor(0);
                    canSell = false;
                    fadeOut = false;
                    if (!hudFlag11) {
                        backPending = false;
                        setDirtyFlags(9, 131166);
                        setDirtyFlags(9, 196797);
                    }
                    hudFlag11 = false;
                    hasKey = true;
                    eventReady = 3;
                    setDirtyFlags(10, -1);
                    showMenuBar(6);
                    actionIds[currentLevel2] = -1;
                } else if (ev == 1) {
                    if (!hudFlag11) {
                        backPending = true;
                        releaseGroup(2);
                        releaseGroup(3);
                    }
                    hasKey = false;
                    SoundManager.stopAll();
                    SoundManager.stopClip(71);
                    setFontColor(layers[0], 0);
                    setFontColor(layers[1], 4);
                    canSell = true;
                    fadeOut = true;
                } else if (ev == 5) {
                    configureMenu(0, 0, 128, 160);
                    setBackground(0, 2560, 0);
                    if (hasKey && cutscene) {
                        cutscene = false;
                        SoundManager.playSound(71);
                    }
                }
                break;
            }
            case 12: {
                if (ev == 2) {
                    int fType = 0;
                    // Only the first matching key counts, so the wider masks must stay ahead of
                    // the single bits they contain.
                    if (hasFlag(393216)) {
                        fType = 25;
                    } else if (hasFlag(65536)) {
                        fType = 26;
                    } else if (hasFlag(1024)) {
                        fType = 21;
                    } else if (hasFlag(4096)) {
                        fType = 32;
                    } else if (hasFlag(2048)) {
                        fType = 23;
                    } else if (hasFlag(8192)) {
                        fType = 24;
                    } else if (hasFlag(2)) {
                        fType = 2;
                    } else if (hasFlag(4)) {
                        fType = 3;
                    } else if (hasFlag(8)) {
                        fType = 4;
                    } else if (hasFlag(16)) {
                        fType = 5;
                    } else if (hasFlag(32)) {
                        fType = 6;
                    } else if (hasFlag(64)) {
                        fType = 7;
                    } else if (hasFlag(128)) {
                        fType = 8;
                    } else if (hasFlag(256)) {
                        fType = 9;
                    } else if (hasFlag(512)) {
                        fType = 10;
                    } else if (hasFlag(1)) {
                        fType = 1;
                    } else if (hasFlag(16384)) {
                        fType = 11;
                    }
                    if (SoundManager2.handleKey(fType)) {
                        handleCommand(34, 1);
                    }
                    break;
                }
                if (ev == 3) {
                    SoundManager2.draw(backBuffer3);
                    break;
                }
                if (ev == 0) {
                    flagBits &= ~0x10;
                    clearCommands(1);
                    applySections();
                    // Chunk 4099 is decoded as UTF-8. Any failure is swallowed and the step stays
                    // open without a session.
                    try {
                        SoundManager2.open(new String(getChunk(4099), "UTF-8"), 0);
                        break;
                    }
                    catch (Exception eOP) {
                        break;
                    }
                }
                break;
            }
            case 13: {
                if (ev == 2) {
                    boolean fireAccepts = false;
                    boolean changed = false;
                    switch (actionIds[val]) {
                        case 18:
                        case 19:
                            changed = true;
                            fireAccepts = true;
                            break;
                        case 20: {
                            boolean stepped;
                            if (activeCount < 10) {
                                // Entry 20 fills its value over at most 10 update frames, dividing
                                // ammo[level] by 10 - activeCount. With ammo 90, it shows 9 first,
                                // 45 at the ninth frame and 90 at the tenth. The activeCount < 10
                                // guard keeps the divisor from reaching 0. The level is limited to
                                // 0..3.
                                int level = clamp(getStateValue() - 2, 0, 3);
                                setObjectField(1, 20, 13, ammo[level] / (10 - activeCount));
                                activeCount++;
                                stepped = true;
                            } else {
                                stepped = false;
                            }
                            if (stepped) {
                                changed = true;
                            }
                        }
                        // falls through to the shared handling of entry 21
                        case 21:
                            dirty = true;
                            fireAccepts = true;
                            break;
                        default:
                            break;
                    }
                    menuInput: {
                        if (hasFlag(4352)) {
                            changed |= moveMenuCursor(actionIds[val], menuRow, menuColumn + 1);
                        } else if (hasFlag(1028)) {
                            changed |= moveMenuCursor(actionIds[val], menuRow, menuColumn - 1);
                        } else if (hasFlag(8256)) {
                            changed |= moveMenuCursor(actionIds[val], menuRow + 1, 0);
                        } else if (hasFlag(2064)) {
                            changed |= moveMenuCursor(actionIds[val], menuRow - 1, 0);
                        } else if (hasFlag(0x40020 | (fireAccepts ? 131072 : 0))) {
                            // Every entry except 18 (when its condition fails) and 19 leaves the
                            // block early. Only those two reach the shared confirmation below.
                            switch (actionIds[val]) {
                                case 5:
                                case 17:
                                    clearAll();
                                    break menuInput;
                                case 18:
                                    if (statusFlags[25] == 1 && cursorIds[1] == 0 && getStateValue() > 4) {
                                        clearAll();
                                        showDialog(19, 93, false);
                                        break menuInput;
                                    }
                                    break;
                                case 19:
                                    break;
                                case 20:
                                    confirmed = true;
                                    clearAll();
                                    if (getStateValue() > 4) {
                                        showPanel();
                                        break menuInput;
                                    }
                                    pushActive(13);
                                    break menuInput;
                                case 21:
                                    clearAll();
                                    if (!hasKey) {
                                        pushActive(13);
                                    }
                                    break menuInput;
                                case 22:
                                    handleCommand(28, 0);
                                    break menuInput;
                                case 24:
                                    handleCommand(20, 0);
                                    break menuInput;
                                case 25:
                                    handleCommand(3, 0);
                                    SoundManager.playSound(80);
                                    break menuInput;
                                default:
                                    break menuInput;
                            }
                            clearAll();
                            confirmed = false;
                            activeCount = 0;
                            int nameW = layers[0].measureText(getChunk(4870), -1, -1, false, false);
                            int itW = layers[0].measureText(getChunk(4871 + statusFlags[25]), -1, -1, false, false);
                            int stW = nameW + itW + 3;
                            // centre the label and its value on one line
                            loadBounds(20, 4);
                            bounds[2] = (128 - stW >> 1) + nameW;
                            setLayerBounds(20, 4, bounds[0], bounds[1], bounds[2], bounds[3]);
                            loadBounds(20, 5);
                            bounds[0] = (stW + 128 >> 1) - itW;
                            bounds[2] = 128 - bounds[0];
                            setLayerBounds(20, 5, bounds[0], bounds[1], bounds[2], bounds[3]);
                            // The value's text id is offset by statusFlags[25], matching the width
                            // measured above.
                            setObjectField(1, 20, 5, 4871 + statusFlags[25]);
                            showDialog(20, 93, false);
                        }
                    }
                    if (changed) {
                        redrawSlot(val);
                    }
                    break;
                }
                if (ev == 3) {
                    if ((dirtyFlags & 1) == 1 && (!autoMode || actionIds[val] != 22)) {
                        drawSlot(val, 1);
                        if (actionIds[val] == 21 && hasKey) {
                            drawMenuRow(6, 0, false);
                        }
                        if (actionIds[val] == 25) {
                            setBackground(2, 2560, 0);
                        }
                    }
                    activePage = 0;
                    // In auto mode entry 22 is drawn 20 units higher and never gets the full
                    // redraw.
                    if (autoMode && actionIds[val] == 22) {
                        drawSlotAt(actionIds[val], 0, -20);
                        break;
                    }
                    drawSlotAt(actionIds[val], 0, 0);
                    break;
                }
                if (ev == 0) {
                    readPos = dataOffsets[currentLevel2];
                    int barId = readInt(buffer, readPos);
                    readPos += 4;
                    int spriteId = readInt(buffer, readPos);
                    readPos += 4;
                    showMenuBar(barId);
                    if (spriteId > 0) {
                        audioClips[1] = loadSprite(spriteId, 0, true, false, 0);
                    }
                    if (actionIds[val] == 18) {
                        if (buttonIds[3] != -1) {
                            short tA = buttonIds[3];
                            releaseImage(actors[tA]);
                            buttonIds[3] = release(buttonIds[3]);
                        }
                        buttonIds[3] = addAnimation(getAnimSprite(24, 0), 0, 57, 67, 0, 5, 3, false, false, -1, -1, 0, 1, 2);
                    }
                    if (actionIds[val] == 19) {
                        if (buttonIds[3] != -1) {
                            short tA = buttonIds[3];
                            releaseImage(actors[tA]);
                            buttonIds[3] = release(buttonIds[3]);
                        }
                        buttonIds[3] = addAnimation(getAnimSprite(24, 3), 0, 71, 67, 0, 5, 3, false, false, -1, -1, 0, 0, 2);
                    }
                    break;
                }
                if (ev == 1) {
                    // The sprite id is re-read from the second field of the record, the same one
                    // the entry phase loaded, so only a sprite that was loaded is released.
                    readPos = dataOffsets[currentLevel2] + 4;
                    int spriteId = readInt(buffer, readPos);
                    readPos += 4;
                    if (spriteId > 0 && audioClips[1] != null) {
                        audioClips[1].release();
                        audioClips[1] = null;
                    }
                    if (actionIds[val] == 18 || actionIds[val] == 19) {
                        buttonIds[3] = release(buttonIds[3]);
                    }
                    break;
                }
                if (ev == 5) {
                    moveMenuCursor(actionIds[val], menuRow, menuColumn);
                    if (actionIds[val] == 23) {
                        setAnimationFlag(buttonIds[16], true);
                        setAnimationFlag(buttonIds[17], true);
                    }
                    dirtyFlags |= 1;
                    invalidateSlot(actionIds[val], 1);
                    break;
                }
                break;
            }
            case 14: {
                if (ev == 2) {
                    if (!autoMode) {
                        frameUpdate();
                    }
                    advanceFrame();
                    int targetLeft = getBoxParam(7);
                    int targetWidth = getBoxParam(9) << 8;
                    boolean growing;
                    // the box opens step by step before it takes input
                    if (boxLeft < targetLeft) {
                        boxLeft = clamp(boxLeft + 1, 0, targetLeft);
                        growing = true;
                    } else if (boxWidthFx < targetWidth) {
                        // The width grows at about 862/256 ≈ 3.37 times its full width per second.
                        // The rate is truncated to whole pixels by the >> 8 << 8, then scaled by
                        // the frame time, and the long products avoid int overflow. For a
                        // 100-pixel box, the rate is 336 px/s, and a 50 ms frame adds 4300 in 8.8
                        // fixed point (about 16.8 px), so the box opens in roughly 0.3 s.
                        boxWidthFx = clamp(boxWidthFx + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameDelta / 1000L), 0, targetWidth);
                        growing = true;
                    } else if (boxHeightFx < boxFullHeight) {
                        // The same rate rule as the width. boxFullHeight is already in 8.8 fixed
                        // point here because the resume phase shifted it left by 8.
                        int heightStep = (int) ((long) boxFullHeight * 862 >> 8) >> 8;
                        boxHeightFx = clamp(boxHeightFx + (int) ((long) (heightStep << 8) * frameDelta / 1000L), 0, boxFullHeight);
                        growing = true;
                    } else {
                        growing = false;
                    }
                    if (growing && !blinkState) {
                        invalidateSlot(10, 1);
                        break;
                    }
                    if (hasFlag(393248)) {
                        int posF;
                        if ((posF = getBoxParam(11)) != -1) {
                            int posC;
                            if ((posC = findCommand(posF)) != -1) {
                                // The same packing as the other command lookups, with the row
                                // taken from the box's option set. For posF 2 and posC 5, off is
                                // 0x20014, so handleCommand receives commandTable[2][22] and
                                // commandTable[2][23]. When handleCommand returns false, the box
                                // stays open and is only marked for redraw.
                                int off = posF << 16 | posC << 2 & 0xffff;
                                if (handleCommand(commandTable[off >> 16][(off & 0xffff) + 2], commandTable[off >> 16][(off & 0xffff) + 3])) {
                                    break;
                                }
                            }
                            dirtyFlags |= 1;
                            break;
                        }
                        clearAll();
                        if (canGoBack()) {
                            pushActive(13);
                        }
                        break;
                    }
                    if (hasFlag(4352)) {
                        selectNext(1);
                        dirtyFlags |= 1;
                        break;
                    }
                    if (hasFlag(1028)) {
                        selectPrevious(1);
                        dirtyFlags |= 1;
                        break;
                    }
                    break;
                }
                if (ev == 3) {
                    pushActive(20);
                    if (hasKey && hasCode()) {
                        dirtyFlags |= 1;
                    } else if (!hasKey) {
                        dirtyFlags |= 1;
                    }
                    // && binds first: (!keepBelow && autoMode), or (the box's mode is non-zero and
                    // this is a type-14 step). boxModes is indexed by boxDepth - 1, so this relies
                    // on the entry phase having raised boxDepth.
                    if (!keepBelow && autoMode || boxModes[boxDepth - 1] != 0 && getStepType(val) == 14) {
                        if ((dirtyFlags & 1) == 1) {
                            drawSlot(val, 1);
                        }
                        break;
                    }
                    if ((dirtyFlags & 1) == 1) {
                        if (getStepType(val) != 14) {
                            drawSlot(val, 1);
                        } else {
                            int previous;
                            // A box step whose previous step is also a box redraws only its slot
                            // here when that step's type differs. The dim fill below applies only
                            // when bit 1 of box parameter 4 is set.
                            if (((previous = val - 1) >= 0 ? stepStates[previous] & 0x7fffffff : -1) != 14) {
                                drawSlot(val, 1);
                                break;
                            }
                        }
                        dirtyFlags |= 1;
                        if ((getBoxParam(4) & 2) == 2) {
                            fillArea(0, viewX, battleType != 0 ? 0 : offsetY, viewWidth, viewHeight + (battleType != 0 ? offsetY : 0), 2, backBuffer3);
                        }
                    }
                    setClipMode(backBuffer3, 0);
                    activePage = 1;
                    int cX2 = boxLeft;
                    int cY2 = boxTop;
                    int cW = boxWidthFx >> 8;
                    int cH = boxHeightFx >> 8;
                    int style = getBoxParam(6);
                    int iconSet = getBoxParam(2);
                    int titleId = getBoxParam(0);
                    int textId = getBoxParam(1);
                    int iconFrame = getBoxParam(3);
                    int options = getBoxParam(11);
                    if ((dirtyFlags & 1) == 1 || hasCode()) {
                        int itSC = 0;
                        int itSWC = 0;
                        drawPanel(cX2, cY2, cW, cH, -1, -1, false, 0, -2236963);
                        if (!hasCode()) {
                            int comItemC = cX2 + 7;
                            int comItemWC = cW - 7 - 7;
                            int comC = cY2 + 4;
                            int comWC = cH - 4 - 4;
                            if (iconFrame > -1) {
                                measureFrame(bitmaps[5], 12, 0);
                                int tMaxW = bounds[2];
                                int tMaxH = bounds[3];
                                setAnimationFlag(buttonIds[5], true);
                                int tXD = comItemC;
                                int tYD = comC + (comWC >> 1) - (tMaxH >> 1);
                                measureFrame(bitmaps[iconSet & 0x7f], iconFrame, 0);
                                if (bounds[2] < tMaxW) {
                                    tXD += tMaxW - bounds[2] >> 1;
                                } else {
                                    tMaxW = bounds[2];
                                }
                                if (bounds[3] < tMaxH) {
                                    tYD = comC + (comWC - bounds[3] >> 1);
                                }
                                moveSprite(buttonIds[5], tXD, tYD);
                                comItemC += tMaxW + 2;
                                comItemWC -= tMaxW + 2;
                                itSC = comC + (tMaxH + 3);
                                itSWC = comWC - (tMaxH + 3);
                            }
                            if (titleId > -1) {
                                int oS = 584;
                                if (textId < 0 && options < 0) {
                                    oS = 2632;
                                }
                                int mC = drawTextBox(titleId, comItemC, comC, comItemWC, comWC, oS, false);
                                // Each text block moves the next one down by its line count times
                                // the font's height (masked to 8 bits), plus 3, plus the gaps
                                // between lines. The font layer is chosen by the low 2 bits of oS.
                                comC = comC + ((mC * layers[oS & 3].metrics[0] & 0xff) + 3) + (mC - 1) * layers[oS & 3].lineSpacing();
                                comWC = comWC - ((mC * layers[oS & 3].metrics[0] & 0xff) + 3) - (mC - 1) * layers[oS & 3].lineSpacing();
                            }
                            if (textId > -1) {
                                int mC = drawTextBox(textId, comItemC, comC, comItemWC, comWC, 576, false);
                                comC = comC + ((mC * layers[0].metrics[0] & 0xff) + 3) + (mC - 1) * layers[0].lineSpacing();
                                comWC = comWC - ((mC * layers[0].metrics[0] & 0xff) + 3) - (mC - 1) * layers[0].lineSpacing();
                            }
                            if (options > -1) {
                                // Options start below the icon when the icon is taller than the
                                // text above.
                                if (iconFrame > -1 && itSC > comC) {
                                    comC = itSC;
                                    comWC = itSWC;
                                }
                                drawOptions(comItemC, comC, comItemWC, comWC, style);
                            }
                            dirtyFlags &= ~1;
                        }
                    }
                    if ((getBoxParam(4) & 1) == 1 && !hasCode()) {
                        int arrowY = boxTop + (boxHeightFx >> 8) + 3;
                        invalidateSlot(14, 1);
                        drawSlotAt(14, 110, arrowY);
                    }
                    break;
                }
                if (ev == 0) {
                    // boxDepth counts nested boxes from 0 to 16. Every entry must be matched by
                    // the decrement on exit, because the box records are indexed by boxDepth - 1.
                    boxDepth = clamp(boxDepth + 1, 0, 16);
                    resetFadeAll();
                    if (hasInput()) {
                        startState2(6, 0);
                    }
                    int cD = getBoxParam(0);
                    if (cD == 6405) {
                        SoundManager.playSound(83);
                    } else if (cD == 6403) {
                        SoundManager.playSound(84);
                    } else if (cD == 6406 || cD == 6402) {
                        SoundManager.playSound(82);
                    }
                    break;
                }
                if (ev == 1) {
                    if (autoMode && getBoxParam(11) == 1) {
                        eventFlag = true;
                        stopEffects();
                        autoMode = false;
                        SoundManager.stopAll();
                        if (!battleActive) {
                            SoundManager.playMusic(player.values[12], 2);
                        }
                        dirty2 = false;
                    }
                    buttonIds[5] = release(buttonIds[5]);
                    buttonIds[6] = release(buttonIds[6]);
                    boxDepth = clamp(boxDepth - 1, 0, 16);
                    resetFadeAll();
                    break;
                }
                if (ev == 5) {
                    activePage = 1;
                    int backgroundId;
                    if ((backgroundId = getBoxParam(11)) != -1) {
                        setBackground(backgroundId, getBoxParam(5), 1);
                    }
                    boxFullHeight = computeLayoutHeight(getBoxParam(9), getBoxParam(0), getBoxParam(1), getBoxParam(2), getBoxParam(3), getBoxParam(11));
                    if ((getBoxParam(4) & 4) == 4) {
                        // Bit 2 of parameter 4 centres the box in the view. Each box record is 14
                        // shorts, and fields 7 and 8 are the ones read back through getBoxParam(7)
                        // and (8) as left and top. A 100-wide box in a 128-wide view starts at
                        // viewX + 14.
                        boxRects[(boxDepth - 1) * 14 + 7] = (short) (viewX + (viewWidth >> 1) - (getBoxParam(9) >> 1));
                        boxRects[(boxDepth - 1) * 14 + 8] = (short) (offsetY + (viewHeight >> 1) - (boxFullHeight >> 1));
                    }
                    boxFullHeight <<= 8;
                    boxLeft = getBoxParam(7);
                    boxTop = getBoxParam(8);
                    // A box that already has a size reopens at full size. Otherwise it grows from
                    // 3072, which is 12 units in fixed point.
                    if (boxWidthFx != -1 && boxHeightFx != -1) {
                        boxWidthFx = getBoxParam(9) << 8;
                        boxHeightFx = boxFullHeight;
                    } else {
                        boxWidthFx = 3072;
                        boxHeightFx = 3072;
                    }
                    handleAction4();
                    dismissAlerts();
                    if ((getBoxParam(4) & 1) != 1) {
                        setObjectField(1, 8, 7, 4614);
                    }
                    if (getBoxParam(3) > -1) {
                        buttonIds[5] = release(buttonIds[5]);
                        buttonIds[5] = addAnimation(bitmaps[getBoxParam(2) & 0x7f], 0, -130, -130, getBoxParam(3), 6, 2, false, false, -1, -1, 0, 0, 2);
                        setAnimationFlag(buttonIds[5], false);
                    }
                    int cD;
                    // Only those four title ids, and only with cameraFollow equal to 1, keep the
                    // camera on the cursor. Every other box resets the camera.
                    if ((cD = getBoxParam(0)) != 6405 && cD != 6403 && cD != 6406 && cD != 6402 || cameraFollow != 1) {
                        configureCamera(0, 0, 0, 0, 0, 12, 160, 0);
                        break;
                    }
                    configureCamera(cursorPixelX[activeCursor], cursorPixelY[activeCursor], drawFlags[activeCursor], boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
                    break;
                }
                if (ev != 4) break;
                buttonIds[5] = release(buttonIds[5]);
                buttonIds[6] = release(buttonIds[6]);
                setStageLoaded(false, true);
                // Resetting the scroll applies only to the page whose first item is 3588.
                if (pageItems[activePage][0] != 3588) break;
                pageScroll[activePage] = 0;
                break;
            }
            case 16: {
                handleTick(val, ev);
                break;
            }
            case 17: {
                if (ev == 2) {
                    // Battle types 1 to 4 finish on their first update frame; only type 5 runs
                    // frame by frame.
                    if (battleType == 1) {
                        setFlagFor(true, 520);
                        clearAll();
                        break;
                    }
                    if (battleType == 2) {
                        setFlagFor(true, 520);
                        clearAll();
                        break;
                    }
                    if (battleType == 3) {
                        setFlagFor(true, 520);
                        clearAll();
                        break;
                    }
                    if (battleType == 4) {
                        setFlagFor(true, 520);
                        clearAll();
                        break;
                    }
                    if (battleType == 5) {
                        runCodeEntryStep2();
                    }
                    break;
                }
                if (ev == 3) {
                    if (battleSubState != 0 && battleType == 5) {
                        drawBattleLayer(backBuffer3, val);
                    }
                    break;
                }
                if (ev == 0) {
                    SoundManager.stopAll();
                    readPos = dataOffsets[currentLevel2];
                    battleType = readInt(buffer, readPos);
                    readPos += 4;
                    runScript(3, -1);
                    // The battle timer starts 4 below stepTotal, which runScript has just updated.
                    battleTimer = stepTotal - 4;
                    // canSell is saved here and restored on exit, because battles other than type
                    // 5 disable selling.
                    savedCanSell = canSell;
                    if (battleType != 5) {
                        canSell = false;
                    }
                    handleAction4();
                    dismissAlerts();
                    if (battleType == 5) {
                        gameCursorSprite = loadSprite(132, 0, true, false, 0);
                        configureCamera(posX2[cameraIndex] << 8, posY2[cameraIndex] << 8, 16842768, 0, 0, 0, 0, 0);
                        setCameraActive(true);
                        battleSubState = 0;
                        resetBattle();
                    }
                    battleActive = true;
                    battleEnded = false;
                    break;
                }
                if (ev == 1) {
                    battleActive = false;
                    if (battleType == 5) {
                        releaseGroup(4);
                        gameCursorSprite = null;
                        // A type-5 battle that ended in sub-state 4 keeps its stage loaded and
                        // marks the sub-state -1 instead.
                        if (battleSubState == 4) {
                            battleSubState = -1;
                        } else {
                            setStageLoaded(false, true);
                        }
                    }
                    battleType = 0;
                    canSell = savedCanSell;
                    // dirty2 makes the next world resume restart the level music.
                    dirty2 = true;
                    break;
                }
                if (ev == 5) {
                    if (battleType != 4 && battleType != 5) {
                        configureCamera(viewWidth >> 1 << 8, viewHeight - (viewHeight >> 1) << 8, drawFlags[activeCursor], 0, savedWidth, 12, 160, 0);
                    }
                    setStage(-1, 0);
                    if (battleType == 5) {
                        resetBattle();
                    }
                    battleEnded = true;
                    break;
                }
                if (ev == 4 && battleEnded) {
                    if (battleType == 3) {
                        setAnimationFlag(buttonIds[20], false);
                        setAnimationFlag(buttonIds[21], false);
                    }
                    setObjectField(1, 8, 7, -1);
                    setStage(-1, 0);
                    if (battleType != 4 && battleType != 5) {
                        setStageLoaded(false, true);
                    }
                }
                break;
            }
            case 19: {
                handleKeyInput(ev);
                break;
            }
            case 20: {
                handleTouch(ev);
                break;
            }
            case 23: {
                handleMenuInput(ev);
                break;
            }
            case 24: {
                if (ev == 2) {
                    // The low 2 bits of menuColumn hold the choice, 1 meaning on, and the value 4
                    // marks the screen as shown. Left moves from 0 to 1 and right from 1 to 0.
                    if (hasFlag(1028) && (menuColumn & 3) == 0) {
                        menuColumn = 5;
                    } else if (hasFlag(4352) && (menuColumn & 3) == 1) {
                        menuColumn = 4;
                    } else if (hasFlag(393248)) {
                        // The choice updates both SoundManager.enabled and soundEnabled before
                        // moving to the next screen.
                        soundEnabled = SoundManager.enabled = (menuColumn & 3) == 1;
                        changeState(10, false);
                    }
                    break;
                }
                if (ev == 3) {
                    // Nothing is drawn until the resume phase has set the shown bit.
                    if (menuColumn >> 2 != 1) {
                        break;
                    }
                    screenGraphics.setColor(getColor(0));
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if ((menuColumn & 3) == 1) {
                        drawHighlight(0, 78, 128, 10, 1660, 1079, false, true);
                        drawMarkerPair(72, 79, 52, 79, 0);
                    } else {
                        drawHighlight(0, 88, 128, 10, 1660, 1079, false, true);
                        drawMarkerPair(72, 89, 52, 89, 0);
                    }
                    layers[1].drawText(screenGraphics, getChunk(4096), 64, 66, 3);
                    layers[1].drawText(screenGraphics, getChunk(3593), 64, 82, 3);
                    layers[1].drawText(screenGraphics, getChunk(3588), 64, 92, 3);
                    dirty = true;
                    break;
                }
                if (ev == 5) {
                    resetCursor(0);
                    // The screen opens with the current sound setting preselected.
                    menuColumn = (byte) ((SoundManager.enabled ? 1 : 0) | 4);
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

}
