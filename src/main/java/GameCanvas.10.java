import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    private static int frameDelta = 0;
    private static int[] tempBuffer;
    static int currentLevel2;
    private static int[] colorTable3;
    private static int[] dataOffsets;
    private static int readPos;
    private static boolean paused = false;
    private static int[] counters2;
    private static int activeKeys;
    private static int cursorX3;
    private static int cursorY2;
    private static int cameraY2;
    private static boolean dirty;
    private static byte mode2;
    private static Graphics backBuffer3;
    private static boolean soundOn;
    public static int viewHeight;
    private static int cursorY;
    private static int countJ;
    private static int countK;
    private static int mode;
    public static int currentSprite;
    private static int bufferLimit;
    private static boolean dialogOpen;
    public static int[] bounds;
    private static short[] clipRect;
    private static Sprite[] bitmaps;
    private static Sprite[] audioClips;
    private static short[] statusFlags;
    private static boolean busy;
    private static boolean hasResult;
    private static byte animPhase;
    private static int anchorX;
    static int focusIndex;
    private static boolean dirty3;
    private static int animFrame2;
    private static int flagBits2;
    private static String statusText;
    private static int dialogStep;
    private static int columnCount2;
    private static byte[] charMap;
    private static short[] entityStats;
    private static short[] itemCounts2;
    private static short[][] abilityTable;
    private static short[][] frameCols;
    private static short[][] abilityTable2;
    private static short[] entityPositions2;
    private static short[][][] cellData;
    private static short flagBits;
    private static byte animState;
    private static short[] animFrames2;
    private static short[] animOffsetX;
    private static byte[] animLayer;
    private static int[][] entityPositions;
    private static boolean bossSpawned;
    public static int[] countdownTimers;
    public static Sprite2[] sprites;
    public static Sprite2[] entities;
    private static long[][] timeline;
    public static int[] groupIds;
    public static boolean[] flags;
    private static short[][][][][] animTable;
    private static int[] cursorPixelX;
    private static int[] cursorPixelY;
    private static int activeCursor;
    private static int lastScore;
    private static boolean gameActive;
    private static boolean canSell;
    private static boolean fadeOut;
    private static int gameMode;
    private static short[][] actionTable;
    private static short[][] buttonTable;
    private static int[][] hpTable2;
    private static int[] actionIds;
    private static int anchorX2;
    private static int anchorY;
    private static int[] drawCounts;
    private static int[] bitMasks;
    private static int hudValue17;

    private static void drawOverlays() {
        if (canSell) {
            paintLayer(10, 0, 0);
            drawRects(screenGraphics);
        }
        if (fadeOut) {
            paintLayer(8, 0, 0);
            drawRects(screenGraphics);
        }
    }

    private static void setHudVisible(boolean visible) {
        toggleObjectFlag(10, 9, !visible);
        // Hiding also sets field 1 to -1.
        if (!visible) {
            setObjectField(1, 10, 9, -1);
        }
    }

    private static void playAnimation(int score, int anim) {
        setObjectField(1, 8, 8, score);
        setObjectField(0, 8, 8, anim);
        // Ticks restart only when the score differs from the last one and anim is 1. A repeated
        // call leaves the running animation alone.
        if (lastScore != score) {
            lastScore = score;
            if (anim == 1) {
                resetTicks(8);
            }
        }
    }

    // Reads a three-level table of shorts, each level prefixed by its length.
    private static void loadLevelLayouts(int index) {
        byte[] bytes = readBlock(index);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            int count;
            int i;
            // Each level is an int count followed by that many entries, and the innermost entries
            // are shorts. A read error is swallowed. A truncated block leaves later rows null, and
            // a failure on the first count keeps the previous cellData.
            cellData = new short[count = stream.readInt()][][];
            for (i = 0; i < count; i++) {
                int subCount = stream.readInt();
                cellData[i] = new short[subCount][];
                for (int j = 0; j < subCount; j++) {
                    int len = stream.readInt();
                    cellData[i][j] = new short[len];
                    for (int k = 0; k < len; k++) {
                        cellData[i][j][k] = (short) stream.readShort();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void resetPendingState() {
        // soundOn is cleared before the reset, so the work runs once per setting.
        if (soundOn) {
            soundOn = false;
            popState(false, true);
            initMenu(1);
            gameActive = true;
            setFlag(10, 1);
            setFlag(8, 1);
        }
    }

    private static void initMenu(int slot) {
        // Runs once each time busy is set; clearing it first makes a second call do nothing.
        if (!busy) {
            return;
        }
        busy = false;
        copyRect(1, 1, 0);
        setTargetRect(1, slot, slot, 0, 0, 128, 0, 0);
        copyRect(0, 0, 0);
        setTargetRect(0, slot, slot, 0, 147, 128, 33, 0);
        updateCachedValue(0);
    }

    private static boolean setItemCount(int index, int count) {
        // Entries are twelve shorts, and only the first holds the count. Returns whether it
        // changed.
        int base = index * 12;
        if (itemCounts2[base] != count) {
            itemCounts2[base] = (short) count;
            return true;
        }
        return false;
    }

    private static boolean setSlotValue(int index, int value) {
        // Always writes; returns true when the new value differs from the old one.
        short old = entityPositions2[index];
        entityPositions2[index] = (short) value;
        if (old != value) {
            return true;
        }
        return false;
    }

    private static void setSlotState(int menu, int spriteIndex, int state, int param, boolean enabled) {
        if (menu != -1) {
            Sprite2 sprite;
            // A kind-7 sprite whose attribute 6 has bit 4 set refuses state 4. The call then
            // changes nothing, not even the enabled flag.
            if ((sprite = sprites[spriteIndex]).kind == 7) {
                int flagIndex = 6;
                if (((short) sprite.attributes[flagIndex] & 4) != 0 && state == 4) {
                    return;
                }
            }
            int slotIndex = rowOffsetFor(menu) + spriteIndex;
            flags[slotIndex] = enabled;
            if (groupIds[slotIndex] != state) {
                groupIds[slotIndex] = state;
                // Only the current menu pushes the state to the sprite and runs the timeline
                // checks; other menus just record it.
                if (currentSprite == menu) {
                    sprite.setAttribute(6, groupIds[slotIndex]);
                    long key = packKey(4, state, param);
                    checkConditions(timeline, key, -1);
                    if (gameMode == 1 || gameMode == 5) {
                        buildSelectionList();
                    }
                }
            }
        }
    }

    private static void clearInput() {
        if (entities == null) {
            return;
        }
        if (soundOn || hasActiveTasks()) {
            return;
        }
        int prevFocus = focusIndex;
        focusIndex = -1;
        int length = entities.length;
        int hitCount = 0;
        int baseIndex = mode * 12;
        int stopFlag = 0;
        // Outside state 7 the timer adds frame time until it reaches 10000, or 20000 when
        // statusFlags[25] is nonzero. dirty3 then stops it.
        if ((colorTable3[currentLevel2] & 0x7FFFFFFF) != 7) {
            if (!dirty3) {
                animFrame2 += frameDelta;
            }
            if (animFrame2 >= (statusFlags[25] == 0 ? 10000 : 20000)) {
                dirty3 = true;
            }
        }
        // Find the first active entity under the cursor that matches the current filter bits.
        for (int i = 0; i < length; i++) {
            int idx = i;
            boolean hit = false;
            int bitsIndex = 4;
            int bits = entities[idx].properties[bitsIndex];
            int flagsIndex = 6;
            short flagValue;
            if (((flagValue = (short) entities[idx].attributes[flagsIndex]) & 2) != 0) {
                // When filter bit 1 is set, entities of kind 65536 pass even without a matching
                // filter bit.
                if ((flagBits2 & 1) == 0) {
                    int flagCopy = flagBits2;
                    if ((flagCopy & entities[idx].properties[4]) == 0) {
                        continue;
                    }
                } else {
                    if ((flagBits2 & entities[idx].properties[4]) == 0) {
                        if (entities[idx].properties[4] != 65536) {
                            continue;
                        }
                    }
                }
                // Cursor positions carry 8 fractional bits. The hit box is 9x9, centred on the
                // cursor's whole-pixel position.
                int playerX = cursorPixelX[activeCursor] >> 8;
                int playerY = cursorPixelY[activeCursor] >> 8;
                // Kind-16 entities are counted instead of hit-tested. The one at position count-1
                // among them, with count taken from itemCounts2 for the current mode, is chosen
                // once; after that bossSpawned blocks it. Setting hitCount to 1000 stops any
                // further match in this pass.
                if (bits == 16) {
                    if ((flagBits2 & 0x10) != 0
                            && itemCounts2[baseIndex] > 1
                            && !bossSpawned
                            && itemCounts2[baseIndex] - 1 > 0) {
                        hitCount++;
                        if (hitCount == itemCounts2[baseIndex] - 1) {
                            hitCount = 1000;
                            hit = true;
                            stopFlag = 1;
                            bossSpawned = true;
                        }
                    }
                } else {
                    int entityX = entities[idx].getX();
                    int entityY = entities[idx].getY();
                    int rectWidth = entities[idx].properties[2];
                    hit = overlaps(playerX - 4, playerY - 4, 9, 9, entityX, entityY, rectWidth,
                            entities[idx].properties[3]);
                }
                if (hit) {
                    if ((flagBits2 & bits) != 0
                            || (bits == 65536 && (flagBits2 & 1) != 0)) {
                        focusIndex = idx;
                        break;
                    }
                }
            }
        }
        // Bit 0x10 lasts for a single scan, after which the filter falls back to bit 1 alone.
        if ((flagBits2 & 0x10) != 0) {
            flagBits2 = 1;
        }
        if (focusIndex != -1) {
            int codeIndex = 6;
            int targetCode = entities[focusIndex].properties[codeIndex];
            // While the focus is unchanged, the status text is built only once, while it is still
            // null.
            if (prevFocus == focusIndex) {
                int option;
                if (statusText == null && mode == 3 && (option = getEnemyKind(focusIndex)) != -1) {
                    statusText = new StringBuffer().append("").append(countByCategory(2, 516, option)).toString();
                    dialogStep = focusIndex;
                    return;
                }
            } else {
                playAnimation(targetCode, 0);
                statusText = null;
                int option;
                if (mode == 3 && (option = getEnemyKind(focusIndex)) != -1) {
                    statusText = new StringBuffer().append("").append(countByCategory(2, 516, option)).toString();
                    dialogStep = focusIndex;
                }
                if ((flagBits2 & 1) != 0 || (flagBits2 & 0x10000) != 0
                        || (flagBits2 & 0x40) != 0 || (flagBits2 & 0x80) != 0
                        || (flagBits2 & 0x100) != 0 || (flagBits2 & 0x200) != 0
                        || (flagBits2 & 0x400) != 0 || (flagBits2 & 0x800) != 0
                        || (flagBits2 & 0x1000) != 0) {
                    if ((flagBits2 & 0x40) != 0 || (flagBits2 & 0x80) != 0
                            || (flagBits2 & 0x100) != 0 || (flagBits2 & 0x200) != 0
                            || (flagBits2 & 0x400) != 0 || (flagBits2 & 0x800) != 0
                            || (flagBits2 & 0x1000) != 0) {
                        int index7 = 7;
                        int code;
                        if ((code = entities[focusIndex].properties[index7]) == -1 || targetCode != -1) {
                            setObjectField(1, 8, 7, 0x1203);
                        } else {
                            setObjectField(1, 8, 7, code);
                        }
                    } else if (entities[focusIndex].properties[4] == 65536) {
                        int code;
                        if ((code = entities[focusIndex].properties[7]) != -1
                                && columnCount2 == -1) {
                            columnCount2 = getObjectField(1, 8, 7);
                            setObjectField(1, 8, 7, code);
                        }
                    } else if (columnCount2 != -1) {
                        setObjectField(1, 8, 7, columnCount2);
                        columnCount2 = -1;
                    } else if (mode == 3 || mode == 1) {
                        int index7 = 7;
                        setObjectField(1, 8, 7, entities[focusIndex].properties[index7]);
                    }
                    setStatusRow(6);
                    toggleObjectFlag(8, 6, true);
                    if (mode == 1) {
                        updateTargetState();
                        playAnimation(targetCode, 1);
                    }
                }
                if (mode == 3) {
                    hudValue17 = frameCounter2;
                }
                int nameIndex = 9;
                selectEntity(entities[focusIndex].properties[nameIndex]);
                // A kind-16 pick selects its entity but keeps the previous focus.
                if (stopFlag != 0) {
                    focusIndex = prevFocus;
                    return;
                }
            }
        } else {
            if (prevFocus != -1) {
                if ((flagBits2 & 1) != 0 || (flagBits2 & 0x10000) != 0
                        || (flagBits2 & 0x40) != 0 || (flagBits2 & 0x80) != 0
                        || (flagBits2 & 0x100) != 0 || (flagBits2 & 0x200) != 0
                        || (flagBits2 & 0x400) != 0 || (flagBits2 & 0x800) != 0
                        || (flagBits2 & 0x1000) != 0) {
                    setStatusRow(5);
                }
            }
            // With nothing focused, drop any saved value and reset the animation, so the next
            // focus counts as a change.
            columnCount2 = -1;
            playAnimation(-1, 0);
            if (!hasStateFlags(2, 15)) {
                setObjectField(1, 8, 7, 0x1203);
            }
            toggleObjectFlag(8, 6, false);
        }
    }

    private static int getSelectedValue() {
        short value = -1;
        if (focusIndex != -1) {
            int focus = focusIndex;
            int slotIndex = 8;
            int slotValue;
            if ((slotValue = entities[focus].properties[slotIndex]) != -1) {
                int countIndex = 5;
                int count;
                // Entries in entityPositions2 are six shorts, and this takes the fifth short of
                // the entry named by property 5. Returns -1 when nothing has focus or property 8
                // is -1.
                int offset = (count = entities[focus].properties[countIndex]) * 6;
                value = entityPositions2[offset + 4];
            }
        }
        return value;
    }

    private static int computeDamage(int index, int value) {
        // Three shorts per entry. The first is replaced and its old value returned. The timeline
        // is checked on every call, even when the value is unchanged.
        int base = index * 3;
        short old = entityStats[base];
        entityStats[base] = (short) value;
        long key = packKey(1, value, index);
        checkConditions(timeline, key, -1);
        return old;
    }

    public static final void selectEntity(int index) {
        // -1 means there is no entity to select.
        if (index == -1) {
            return;
        } else {
            canUse(findSlotIndex(index));
            startNextTask();
        }
    }

    // Screen rectangle of an entity, widened to at least 10x10 around its centre.
    private static void computeEntityBounds(int index) {
        bounds[0] = screenToLocalX(entities[index].getX());
        bounds[1] = screenToLocalY(entities[index].getY());
        int[] boundsAlias = bounds;
        int widthIndex = 2;
        boundsAlias[2] = entities[index].properties[widthIndex];
        if (bounds[2] < 10) {
            // Shift binds looser than minus, so this is (10 - width) >> 1. A width of 4 moves x
            // left by 3 and becomes 10, keeping the centre.
            bounds[0] -= 10 - bounds[2] >> 1;
            bounds[2] = 10;
        }
        int[] boundsAlias2 = bounds;
        int heightIndex = 3;
        boundsAlias2[3] = entities[index].properties[heightIndex];
        if (bounds[3] < 10) {
            bounds[1] -= 10 - bounds[3] >> 1;
            bounds[3] = 10;
        }
    }

    private static void setLastSelected(int index) {
        // Ignored while actionTable is null or when index is -1.
        if (actionTable != null && index != -1) {
            actionIds[currentLevel2] = index;
            refreshLastSelected(currentLevel2);
        }
    }

    private static void refreshLastSelected(int level) {
        if (actionIds[level] != -1) {
            setFlag(actionIds[level], 1);
        }
    }

    private static void findObjectIndex(int obj, int code) {
        int length = buttonTable[obj].length;
        int slot = 0;
        // Compares field 0 of each object and marks only the first match. Nothing happens when no
        // object matches.
        for (int i = 0; i < length; i += 8) {
            short value;
            if ((value = buttonTable[obj][i]) == code) {
                setBit(obj, slot);
                return;
            }
            slot++;
        }
    }

    private static void setObjectField(int field, int obj, int index, int value) {
        int indexCopy = index;
        int pos = (index << 3) + field;
        // The value is written, and the object marked changed with flag 8192, only when it
        // differs. It is stored as a short, so anything outside -32768..32767 wraps.
        if (buttonTable[obj][pos] != value) {
            buttonTable[obj][pos] = (short) value;
            setObjectFlags(obj, index, 8192, 0);
        }
    }

    // Each object takes eight shorts in its layer's table.
    private static int getObjectField(int field, int obj, int index) {
        int indexCopy = index;
        return buttonTable[obj][(index << 3) + field];
    }

    private static void setObjectFlags(int obj, int index, int setMask, int clearMask) {
        int indexCopy = index;
        // Field 2 holds the flag bits. The clear mask is applied before the set mask, so a bit
        // named in both ends up set.
        int flagPos = (index << 3) + 2;
        setBit(obj, index);
        buttonTable[obj][flagPos] &= ~(short) clearMask;
        buttonTable[obj][flagPos] |= (short) setMask;
    }

    private static void setObjectBounds(int obj, int index, int valueA, int valueB, int valueC, int valueD) {
        setObjectField(3, obj, index, valueA);
        setObjectField(4, obj, index, valueB);
        setObjectField(5, obj, index, valueC);
        setObjectField(6, obj, index, valueD);
    }

    private static void loadObjectBounds(int obj, int index) {
        bounds[0] = getObjectField(3, obj, index);
        bounds[1] = getObjectField(4, obj, index);
        bounds[2] = getObjectField(5, obj, index);
        bounds[3] = getObjectField(6, obj, index);
    }

    private static int getObjectWidth(int obj) {
        int minX = 65536;
        int maxX = -65536;
        int pad1 = 0;
        int pad2 = 0;
        for (int k = 0; k < buttonTable[obj].length / 8; k++) {
            int left;
            // Spans fields 4 and 6 of every object, taking the smallest start and the largest
            // start+length. With no objects the result is -65536 - 65536 = -131072.
            int right = (left = getObjectField(4, obj, k)) + getObjectField(6, obj, k);
            if (minX > left) {
                minX = left;
            }
            if (maxX < right) {
                maxX = right;
            }
        }
        return maxX - minX;
    }

    private static void setSlotBounds(int index, int x, int y) {
        hpTable2[index][0] = x;
        hpTable2[index][1] = y;
    }

    private static void clearObjectFlags(int obj, int index, int mask) {
        int indexCopy = index;
        buttonTable[obj][(index << 3) + 2] &= ~(short) mask;
    }

    private static void toggleObjectFlag(int obj, int index, boolean on) {
        int indexCopy = index;
        int flagPos = (index << 3) + 2;
        // Turning it on clears bit 0x1000, and turning it off sets the bit. The object is marked
        // for redraw only when the bit actually changes, so repeated calls do nothing.
        if ((buttonTable[obj][flagPos] & 0x1000) == 4096 && on
                || (buttonTable[obj][flagPos] & 0x1000) != 4096 && !on) {
            setBit(obj, index);
            if ((buttonTable[obj][flagPos] & 0x1000) == 4096 && on) {
                buttonTable[obj][flagPos] &= ~0x1000;
            } else {
                buttonTable[obj][flagPos] |= 0x1000;
            }
        }
    }

    private static void paintLayer(int layer, int x, int y) {
        boolean clipped = false;
        anchorX2 = x;
        anchorY = y;
        // Flags 1 and 2 repaint the whole 128x160 screen, and flag 4 repaints only the rectangle
        // in bounds. Each branch resets the layer's mask to -1.
        if (hasFlag(layer, 1)) {
            backBuffer3.setClip(0, 0, 128, 160);
            int[] masks = bitMasks;
            int mask = masks[layer];
            masks[layer] = -1;
            dirty = (colorTable3[currentLevel2] & 0x7FFFFFFF) != 10;
        } else if (hasFlag(layer, 2)) {
            backBuffer3.setClip(0, 0, 128, 160);
            int[] masks = bitMasks;
            int mask = masks[layer];
            masks[layer] = -1;
            dirty = true;
        } else if (hasFlag(layer, 4)) {
            backBuffer3.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
            clipped = true;
            int[] masks = bitMasks;
            int mask = masks[layer];
            masks[layer] = -1;
        }
        boolean clipCopy = clipped;
        int index = layer;
        int cx;
        int cy;
        int cwidth;
        int cheight;
        if (buttonTable != null) {
            int length = buttonTable[index].length;
            cx = 0;
            cy = 0;
            cwidth = 0;
            cheight = 0;
            if (clipCopy) {
                cx = backBuffer3.getClipX();
                cy = backBuffer3.getClipY();
                cwidth = backBuffer3.getClipWidth();
                cheight = backBuffer3.getClipHeight();
            }
            int slot = 0;
            // Objects are eight shorts each; slot counts objects while offset steps through the
            // table. An object is drawn when its own bit is set, or when field 7 names another
            // slot whose bit is set. A changed parent therefore redraws its children.
            for (int offset = 0; offset < length; offset += 8) {
                if (hasBit(index, slot)
                        || buttonTable[index][offset + 7] != -1
                        && hasBit(index, buttonTable[index][offset + 7])) {
                    if (clipCopy) {
                        // Restore the saved clip before every object, because drawing one object
                        // may narrow the clip for the next.
                        backBuffer3.setClip(cx, cy, cwidth, cheight);
                    }
                    drawObject(index, slot, clipCopy);
                }
                slot++;
            }
        }
        // This layer's count starts again from zero after each paint.
        drawCounts[layer] = 0;
    }

    private static Sprite getMenuItem(int id, int index) {
        if (id == 16) {
            return audioClips[1];
        }
        if (id == 19) {
            return bitmaps[3];
        }
        if (id == 20) {
            return bitmaps[5];
        }
        if (id == 21) {
            return audioClips[2];
        }
        if (id == 24) {
            int row = index;
            if (index != -1) {
                // The image id is at element 3 + 2*row[0]; with row[0] = 2 that is element 7.
                // Returns null for index -1 or any id not listed.
                return getCachedImage(abilityTable2[row][3 + (abilityTable2[row][0] << 1)]);
            }
            return null;
        }
        if (id == 25) {
            return bitmaps[2];
        }
        if (id == 18) {
            return bitmaps[0];
        }
        if (id == 17) {
            return bitmaps[1];
        }
        if (id == 22) {
            return audioClips[3];
        }
        return null;
    }
}
