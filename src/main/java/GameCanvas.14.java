import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static Graphics screenGraphics;
    private static int frameDelta = 0;

    private static int[] counters = new int[10];
    private static int[] tempBuffer;
    static int currentLevel2;
    private static int[] colorTable3;
    private static int[] dataOffsets;
    private static byte[] buffer;
    private static int readPos;
    private static boolean paused = false;

    public static Sprite[] layers = new Sprite[2];
    private static int cameraY2;
    private static boolean dirty;
    private static byte mode2;
    private static Graphics backBuffer3;
    private static byte[] buttonBytes;

    private static boolean soundOn;
    private static short[] colorTable2;
    private static short[] buttonIds;

    public static int viewX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int bonusE;
    public static int bonusF;
    public static int bonusG;
    public static int bonusH;
    private static int savedWidth;
    private static int cursorX;
    private static int cameraMode;
    private static int actionCode;
    private static int cursorX2;
    private static int countK;

    private static int mode;
    public static int currentSprite;
    private static boolean dialogOpen;
    public static int[] bounds;
    private static int dirtyFlags;
    private static short[] clipRect;
    public static int animFrame3;
    private static Sprite[] bitmaps;
    private static short[] statusFlags;
    private static short[][] scoreTable;
    private static byte animPhase;

    private static int cursorCol;
    private static int cursorRow;
    private static int cellCount;
    static int focusIndex;

    private static int flagBits2;
    public static int activeCount4;

    private static byte[] charClassMap;
    private static short[] entityStats;
    private static short[][] itemTable;
    private static short[] itemCounts2;
    private static short[][] abilityTable2;
    public static int[] candidateBuffer;
    public static int[] animTimes;
    private static short[][][] cellData;

    private static short flagBits;
    private static short[] enemyHp;
    private static short[] activeIds;
    private static byte[] animFrame4;
    private static byte[] animLayer;
    private static int[] posX2;
    private static int[] posY2;
    private static int[] spriteWidths;
    private static int[] heights;
    public static int[] hitCounts;
    public static int currentIndex2;
    public static Sprite2[] sprites;
    public static Sprite2[] entities;
    private static Sprite2[] actorObjects;
    public static Sprite2 player;
    private static long[][] timeline;

    public static int[] groupIds;

    private static int[] cursorPixelX;
    private static int[] cursorPixelY;

    private static int[] drawFlags;
    private static int activeCursor;
    private static short[] alertX;
    private static int alertTimer;
    private static int alertType;
    private static int rowTimer;
    private static byte rowType;
    private static byte[] rowBytes;
    private static int rowOffset;
    private static int[] alphaMap;
    private static int alphaWidth;
    private static int alphaHeight;
    private static Random random;

    private static Sprite2 cameraTarget;
    private static Sprite backdrop;
    private static short effectId;
    private static byte phase3;
    private static int effectMask;
    private static int rowTimer3;
    private static boolean needsRedraw;

    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleAngle;
    private static int[] particleAlpha;
    private static int[] particleSize;
    private static int[] particleCount;

    public static boolean active;
    private static short currentLevel3;

    private static void refreshMenu(boolean reset) {
        if (reset)
            resetTicks(60);
        short segmentId = -1;
        // alertType is 1-based and is used only while it is at most alertTimer. Otherwise no
        // segment is loaded.
        if (alertType > 0 && alertType <= alertTimer)
            segmentId = alertX[alertType - 1];
        if (segmentId >= 0) {
            byte[] chunk = getChunk(currentLevel3 = segmentId);
            applyFrame(layers[0], 0);
            applyFrameData(layers[0], 0);

            int total = layers[0].readInt(chunk, 88);
            rowOffset = total;
            int rem = total % 3;
            // Items are split into groups of 3, rounded up. A lone trailing 1 is avoided by making
            // the last two groups 2 each: total 7 gives 3, 2, 2 and total 4 gives 2, 2. A
            // remainder of 2, or a single group, keeps 3 per entry.
            int segments = total / 3 + ((rem == 0) ? 0 : 1);
            rowType = 0;
            for (int i = 0, pos = 0; i < segments; i++) {
                rowBytes[i] = 3;
                if (i == segments - 1 && (total % 3) == 1 && i > 0) {
                    rowBytes[i] = (byte) ((total % 3) + 1);
                    rowBytes[i - 1] = 2;
                }
                // rowType ends as the index of the group that starts at rowTimer. rowTimer 3 with
                // groups 3, 2, 2 stops after one step, giving 1.
                if (pos < rowTimer) {
                    pos += rowBytes[i];
                    rowType++;
                }
            }
        }

        if (hasPendingSegment()) {
            // Each button is created only while its id is -1, so repeated refreshes do not add a
            // second animation.
            if (buttonIds[24] == -1)
                buttonIds[24] = addAnimation(bitmaps[5], 0, 0, 0, 13, 5, 2, false, false, -1, -1, 0, 0, 2);
            if (canAdvance()) {
                if (buttonIds[25] == -1)
                    buttonIds[25] = addAnimation(bitmaps[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                buttonIds[25] = release(buttonIds[25]);
        } else {
            buttonIds[24] = release(buttonIds[24]);
            if (canAdvance()) {
                if (buttonIds[25] == -1)
                    buttonIds[25] = addAnimation(bitmaps[5], 0, 0, 0, 11, 5, 2, false, false, -1, -1, 0, 0, 2);
            } else
                buttonIds[25] = release(buttonIds[25]);
        }
        dirtyFlags |= 1;
    }

    private static void resetSegments() {
        rowOffset = 0;
        rowTimer = 0;
        rowType = 0;
        rowBytes[0] = 3;
    }

    private static boolean advanceSegment() {
        // Advance only if the next group still starts before rowOffset, the item total.
        if (rowTimer + rowBytes[rowType] < rowOffset) {
            rowTimer += rowBytes[rowType];
            return true;
        }
        return false;
    }

    private static boolean hasPendingSegment() {
        if (rowTimer == 0 && !isStackEmpty())
            return false;
        return true;
    }

    private static boolean canAdvance() {
        if (rowTimer + rowBytes[rowType] < rowOffset)
            return true;
        return false;
    }

    // Stores the current group value of each listed entry and sets it to 0.
    private static void saveAbilityStates(int index, int[] saved) {
        if (index >= 0) {
            // Row layout: element 0 is the pair count, then id and slot pairs at 1 + 2i and 2 +
            // 2i. saved needs at least that many entries.
            for (int i = 0; i < abilityTable2[index][0]; i++) {
                short id = abilityTable2[index][1 + (i << 1)];
                short slot = abilityTable2[index][1 + (i << 1) + 1];
                // value stays -1 when no sprite matches or currentSprite is -1, and restore skips
                // those entries.
                int value = -1;
                if (sprites != null) {
                    for (int k = 0; k < sprites.length; k++) {
                        if (sprites[k] != null
                                && (short) candidateBuffer[animTimes[(short) sprites[k].data[0]]] == id
                                && (short) sprites[k].data[5] == slot) {
                            if (currentSprite != -1)
                                value = groupIds[groupBase(currentSprite) + sprites[k].offset];
                            break;
                        }
                    }
                }
                saved[i] = value;
                setAbilityValue(abilityTable2[index][1 + (i << 1)], abilityTable2[index][1 + (i << 1) + 1], 0);
            }
        }
    }

    // Puts back the values stored by saveAbilityStates.
    private static void restoreAbilityStates(int index, int[] saved) {
        if (index >= 0) {
            for (int i = 0; i < abilityTable2[index][0]; i++) {
                if (saved[i] != -1) {
                    setAbilityValue(abilityTable2[index][1 + (i << 1)], abilityTable2[index][1 + (i << 1) + 1], saved[i]);
                    // Resetting the entry to -1 makes a second restore with the same array do
                    // nothing.
                    saved[i] = -1;
                }
            }
        }
    }

    // The x and width arguments are not used: the view always starts at 0 and is 128 wide.
    private static void setView(int x, int y, int width, int height) {
        viewX = 0;
        offsetY = y;
        viewWidth = 128;
        viewHeight = height;
        bonusE = 0;
        bonusF = y;
        bonusG = 128;
        bonusH = height;
    }

    private static boolean checkCollisions(boolean drawAlert, boolean allowUse) {
        // Entities 4..85 are scanned, three shorts each: flags at e * 3, and the item index in the
        // high byte of e * 3 + 1.
        for (int i = 0; i < 82; i++) {
            // Both bits of each mask must be set. An entity matching 520 never reaches the 528
            // test, so it uses item column 5, not 7.
            if ((entityStats[(3 + i + 1) * 3] & 520) == 520) {
                if (drawAlert)
                    applyEntityFlags(3 + i + 1, 264);
                if (allowUse) {
                    int dataIdx = entityStats[(3 + i + 1) * 3 + 1] >> 8;
                    short cmd;
                    if ((cmd = itemTable[dataIdx][5]) != -1 && !isActive(cmd)) {
                        canUse(cmd);
                        startNextTask();
                        // Returns on the first command started, so later entities are neither
                        // marked nor used in this call.
                        return true;
                    }
                }
            } else if ((entityStats[(3 + i + 1) * 3] & 528) == 528) {
                if (drawAlert)
                    applyEntityFlags(3 + i + 1, 516);
                if (allowUse) {
                    int dataIdx = entityStats[(3 + i + 1) * 3 + 1] >> 8;
                    short cmd;
                    if ((cmd = itemTable[dataIdx][7]) != -1 && !isActive(cmd)) {
                        canUse(cmd);
                        startNextTask();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void updateSprites() {
        for (int i = 0; i < entities.length; i++)
            setSlotState(currentSprite, entities[i].offset, 6, (short) entities[i].data[1], true);
    }

    private static void computeBounds(int font) {
        Sprite2 unit = findUnitBefore(null, font);
        int[] b = new int[4];
        b[0] = 0x10000;
        b[1] = 0x10000;
        b[2] = 0;
        b[3] = 0;

        while (unit != null) {
            if (unit.sprite != null && unit.kind == 3 && unit.links[3] == font) {
                if ((short) unit.data[2] < b[0])
                    b[0] = (short) unit.data[2];
                if ((short) unit.data[3] < b[1])
                    b[1] = (short) unit.data[3];
                // w and h are read from bounds after drawLayer for this unit's frame, so the call
                // must stay before those reads.
                drawLayer(unit.sprite, (short) unit.data[5], 0);
                int h = bounds[3];
                int w = bounds[2];
                if (b[2] < b[0] + w)
                    b[2] = b[0] + w;
                if (b[3] < b[1] + h)
                    b[3] = b[1] + h;
            }
            unit = findUnitBefore(unit, font);
        }
        // The 0x10000 sentinel lies above any short coordinate, so it survives only when no unit
        // matched. tempBuffer is then null and drawSelectionBox draws nothing.
        tempBuffer = (b[0] == 0x10000 && b[0] == 0x10000) ? null : b;
        if (tempBuffer != null) {
            tempBuffer[0] += viewX;
            tempBuffer[1] += offsetY;
            // Edges become sizes after the shift by the view. Left 10 and right 50 at viewX 0 give
            // x 10 and width 40. Top 5 and bottom 30 at offsetY 12 give y 17 and height 25.
            tempBuffer[2] += viewX - tempBuffer[0];
            tempBuffer[3] += offsetY - tempBuffer[1];
        }
    }

    private static void drawSelectionBox() {
        if (tempBuffer != null) {
            Graphics g = backBuffer3;
            int left = viewX;
            int top = offsetY;
            int seg4 = viewWidth;
            int seg5 = viewHeight;
            int selLeft = tempBuffer[0];
            int selTop = tempBuffer[1];
            int selRight = tempBuffer[0] + tempBuffer[2];
            int selBottom = tempBuffer[1] + tempBuffer[3];
            // Four stripe bands cover the view outside the selection: full-height strips left and
            // right, then bands above and below between selLeft and selRight.
            fillStripes(-2142220160, left, top, selLeft - left, seg5, 2, g);
            fillStripes(-2142220160, selRight, top, left + seg4 - selRight, seg5, 2, g);
            fillStripes(-2142220160, selLeft, top, selRight - selLeft, selTop - top, 2, g);
            fillStripes(-2142220160, selLeft, selBottom, selRight - selLeft, top + seg5 - selBottom, 2, g);
        }
    }

    private static void updateState(int frameInfo) {
        switch (frameInfo) {
            case 0:
                readPos = dataOffsets[currentLevel2];
                effectMask = readIntBE(buffer, readPos);
                readPos += 4;

                // The previous flagBits2 is kept in rowTimer3 and put back in case 1.
                rowTimer3 = flagBits2;
                activeCount4 |= effectMask;
                flagBits2 = effectMask;
                random = new Random(System.currentTimeMillis());

                // Walks the units until a loaded one is found. Its frame 0 sets the size of
                // alphaMap.
                while (cameraTarget == null || !cameraTarget.isLoaded())
                    cameraTarget = findUnitBefore(cameraTarget, 131072);
                phase3 = 0;
                cameraTarget.sprite.setFrame(0);
                alphaWidth = cameraTarget.sprite.getWidth(0);
                alphaHeight = cameraTarget.sprite.getHeight(0);
                alphaMap = new int[alphaWidth * alphaHeight];
                for (int i = 0; i < alphaMap.length; i++) {
                    int noise = 160 + ((random.nextInt() & 255) * (255 - 160)) / 255;
                    noise &= 255;
                    // noise spans 160..255: r = 0 gives 160 and r = 255 gives 160 + 95 = 255. The
                    // top byte stays 0, so every entry starts fully transparent when drawRGB
                    // blends alpha.
                    alphaMap[i] = (noise << 16) | (noise << 8) | (noise);
                }
                needsRedraw = true;
                break;
            case 1:
                flagBits2 = rowTimer3;
                // Clears every effectMask bit, including any that were already set before case 0.
                activeCount4 &= ~effectMask;
                if (active)
                    focusIndex = -1;
                cameraTarget.sprite.free();
                cameraTarget.sprite.unload();
                random = null;
                alphaMap = null;
                cameraTarget = null;
                pushActive(266);
                break;
            case 2:
                updateInput();
                clearInput();
                advanceScripts(frameDelta);
                advanceFrame();

                if (isOccupied(9) || (isFlagActive(65536) && !isBusy())) {
                    if (hasTarget() && isFlagActive(65536))
                        handleFire();
                    // Without flag 16 the frame ends after clearAll, which skips the brush step.
                    if (!Sprite2.isFlagSet(16)) {
                        clearAll();
                        break;
                    }

                } else if (isKeyHeld(262176)) {
                    handleInput();
                }
                if (phase3 == 0) {
                    if (cameraTarget != null) {
                        int tx = cameraTarget.getX();
                        int ty = cameraTarget.getY();
                        // Cursor positions are 8-bit fixed point, and >> 8 gives whole pixels:
                        // 0x1400 becomes 20.
                        int cx = cursorPixelX[activeCursor] >> 8;
                        int cy = cursorPixelY[activeCursor] >> 8;
                        int localX = screenToLocalX(cx);
                        int localY = screenToLocalY(cy);

                        // +21 centres the effect on the 42 x 42 box tested below.
                        setPosition(effectId, localX + 21, localY + 21);

                        boolean hit;
                        if ((hit = overlaps(cx, cy, 42, 42, tx, ty, cameraTarget.sprite.getWidth(0), cameraTarget.sprite.getHeight(0))) && isKeyHeld(393248)) {
                            int handX = cx - tx;
                            int handY = cy - ty;
                            // Java's % keeps the sign, so each jitter lies in -17..17. The clamps
                            // below keep the 42 x 42 box inside the sprite.
                            handX += random.nextInt() % 18;
                            handY += random.nextInt() % 18;
                            if (handX < 0 || handX > cameraTarget.sprite.getWidth(0) - 42) {
                                if (handX < 0)
                                    handX = 0;
                                else
                                    handX = (cameraTarget.sprite.getWidth(0) - 42);
                            }
                            if (handY < 0 || handY > cameraTarget.sprite.getHeight(0) - 42) {
                                if (handY < 0)
                                    handY = 0;
                                else
                                    handY = (cameraTarget.sprite.getHeight(0) - 42);
                            }

                            fadeCircle(handX, handY, 1);
                            if (countHits(112, 0, 1) > 50) {
                                phase3 = 1;
                                effectId = release(effectId);
                                effectId = addAnimation(backdrop, 0, localX, localY, 0, 5, 2, false, false, -1, -1, 0, 0, 2);
                            }
                        }
                    }
                } else if (phase3 == 1) {
                    if (cameraTarget != null) {
                        int tx = cameraTarget.getX();
                        int ty = cameraTarget.getY();
                        int cx = cursorPixelX[activeCursor] >> 8;
                        int cy = cursorPixelY[activeCursor] >> 8;
                        int localX = screenToLocalX(cx);
                        int localY = screenToLocalY(cy);


                        setPosition(effectId, localX, localY);
                        boolean hit;
                        if (hit = overlaps(cx - 20, cy - 20, 40, 40, tx, ty, cameraTarget.sprite.getWidth(0), cameraTarget.sprite.getHeight(0))) {
                            int handX = cx - tx;
                            int handY = cy - ty;

                            int xStart = 0, xEnd = 42;
                            int yStart = 0, yEnd = 42;
                            // Clip the 42 x 42 brush box so that handX + x and handY + y stay
                            // inside the map. If nothing remains, both passes are skipped.
                            if (handX < 0)
                                xStart = 0 - handX;
                            if (handX + 42 > alphaWidth)
                                xEnd = 42 - ((handX + 42) - alphaWidth);
                            if (handY < 0)
                                yStart = 0 - handY;
                            if (handY + 42 > alphaHeight)
                                yEnd = 42 - ((handY + 42) - alphaHeight);
                            if (xEnd > xStart && yEnd > yStart) {
                                int sum = 0;
                                for (int y = yStart; y < yEnd; y++) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int dx = x - 20;
                                        int dy = y - 20;
                                        int dist = (dx * dx) + (dy * dy);
                                        // dist is squared, so only pixels within radius 20 of
                                        // (20,20) are touched.
                                        if (dist < 400) {
                                            // alphaMap and the sprite's pixel arrays share the row
                                            // width alphaWidth, which is frame 0's width taken in
                                            // case 0.
                                            int pos = ((handY + y) * alphaWidth) + (handX + x);
                                            int rgb = alphaMap[pos];
                                            int alpha = (rgb >>> 24);
                                            // Strength falls from 9 at the centre (dist 0) to 0 at
                                            // the rim. At dist 200 it is 9 * 200 / 400 = 4.
                                            int darken = (9 * (400 - dist)) / 400;
                                            alpha -= darken;
                                            // When alpha runs out, darken is cut by the shortfall,
                                            // so the pixel gains only what the alpha lost. Alpha 5
                                            // with darken 9 gives alpha 0 and darken 5.
                                            if (alpha < 0) {
                                                darken += alpha;
                                                alpha = 0;
                                            }

                                            alphaMap[pos] = (alpha << 24) | (rgb & 16777215);

                                            int value = cameraTarget.sprite.pixels[pos] & 255;
                                            value += darken;

                                            sum += value;
                                            if (value > 255)
                                                value = 255;

                                            cameraTarget.sprite.pixels[pos] = (byte) value;
                                        }
                                    }
                                }
                                // The divisor is the whole clipped box, corners outside the circle
                                // included, so the average sits below the mean of the painted
                                // pixels. An unclipped box divides by 42 * 42 = 1764. Each value
                                // is added to sum before the 255 clamp.
                                sum /= (xEnd - xStart) * (yEnd - yStart);
                                if (sum > 255)
                                    sum = 255;

                                for (int y = yStart; y < yEnd; y++) {
                                    for (int x = xStart; x < xEnd; x++) {
                                        int dx = x - 20;
                                        int dy = y - 20;
                                        int dist = (dx * dx) + (dy * dy);
                                        if (dist < 400) {
                                            int pos = ((handY + y) * alphaWidth) + (handX + x);
                                            int value = cameraTarget.sprite.pixels[pos] & 255;
                                            // (1 * (400 - dist)) / 400 is 1 only at dist 0, the
                                            // brush centre (20,20), so a pixel above the average
                                            // drops only there. The rise below is 2 at the centre,
                                            // 1 while dist is at most 200, and 0 beyond.
                                            if (value > sum) {
                                                value -= (1 * (400 - dist)) / 400;
                                                if (value < sum)
                                                    value = sum;
                                            } else if (value < sum) {
                                                value += (2 * (400 - dist)) / 400;
                                                if (value > sum)
                                                    value = sum;
                                            }

                                            cameraTarget.sprite.pixels[pos] = (byte) value;

                                            int planeAlpha = cameraTarget.sprite.alphaValues[pos] & 255;
                                            // Plane 0 stores the grey scaled by the pixel's alpha.
                                            // Value 200 with alpha 128 gives 100.
                                            cameraTarget.sprite.planes[0][pos] = (byte) ((value * planeAlpha / 255));
                                        }
                                    }
                                }
                            }
                            if (countHits(64, 0, 1) < 8) {
                                phase3 = 2;
                            }
                        }
                    }
                } else if (phase3 == 2) {
                    effectId = release(effectId);
                    effectId = -1;
                    backdrop = null;
                    cameraTarget.sprite.free();
                    // -1 matches none of the phase branches, so later ticks skip the brush work.
                    phase3 = -1;
                    pushActive(274);
                }
                break;
            case 3:
                drawScroll(backBuffer3);
                if (alphaMap != null && cameraTarget != null) {
                    int x = screenToLocalX(cameraTarget.getX());
                    int y = screenToLocalY(cameraTarget.getY());
                    // The map is drawn with the clip opened to the whole 128 x 160 screen. The
                    // view clip is set again before the selection box so the stripes stay inside
                    // the view.
                    backBuffer3.setClip(0, 0, 128, 160);
                    backBuffer3.drawRGB(alphaMap, 0, alphaWidth, x, y, alphaWidth, alphaHeight, true);
                }
                if (statusFlags[25] != 0x2 && (flagBits & 8) == 8)
                    drawHud();
                pushActive(20);
                backBuffer3.setClip(viewX, offsetY, viewWidth, viewHeight);
                drawSelectionBox();

                break;
            case 4:
                if (statusFlags[25] != 0x2 && (flagBits & 8) == 8)
                    drawHud();
                popState(false, true);
                effectId = release(effectId);
                break;
            case 5:
                activeCount4 |= effectMask;
                flagBits2 = effectMask;

                setView(0, 12, 128, 108);
                savedWidth = viewWidth;
                cursorX = viewHeight;
                int inset = 0;
                // The inset equals the brush half-size used in phase 0 (21) and phase 1 (20). It
                // shifts both ends of the x and y ranges around the target.
                if (phase3 == 0)
                    inset = 21;
                else if (phase3 == 1)
                    inset = 20;

                // The target centre is in 8-bit fixed point. posX 100, width 40 and viewWidth 128
                // give (100 - 20 + 64) << 8 = 36864. The y half uses viewHeight - viewHeight / 2,
                // which rounds up for odd heights.
                pushSpriteState((
                                (posX2[currentIndex2] -
                                ((spriteWidths[currentIndex2] >> 1)) +
                                (viewWidth >> 1)
                                        )) << 8,
                        (
                                (posY2[currentIndex2] -
                                ((heights[currentIndex2] >> 1)) +
                                (viewHeight - (viewHeight >> 1))
                                )) << 8,

                        drawFlags[activeCursor], cameraTarget.getX() - inset, cameraTarget.getX() - inset + cameraTarget.sprite.getWidth(0), cameraTarget.getY() - inset, cameraTarget.getY() - inset + cameraTarget.sprite.getHeight(0), 0);
                // Clear the 4-bit field in bits 24-27, then set it to 2.
                clearFlags(15 << 24);
                addFlags(2 << 24);
                focusIndex = -1;
                initPanel(7424, 5, ((mode != 1) ? player.links[8] : 0), player.links[9]);

                setSelectedFlag(false);
                // backdrop is taken from bitmaps[8] only on the first entry after case 0; later
                // entries reuse it.
                if (needsRedraw)
                    backdrop = bitmaps[8];
                effectId = release(effectId);
                effectId = addAnimation(backdrop, 0, 0, 0, ((phase3 == 1) ? 0 : 1), 5, 2, false, false, -1, -1, 0, 0, 2);
                needsRedraw = false;
                break;
        }
    }

    private static void addSlot(int x, int y, int angle, int size, int count) {
        for (int i = 0; i < 32; i++) {
            // A particle slot is free while its alpha is 0, and 1 claims it. With all 32 in use
            // the particle is dropped.
            if (particleAlpha[i] == 0) {
                particleAlpha[i] = 1;
                particleX[i] = x;
                particleY[i] = y;
                particleAngle[i] = angle;
                particleSize[i] = size;
                particleCount[i] = count;
                return;
            }
        }
    }
}
