import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    private static int[] counters = new int[10];
    private static byte phase = 0;
    static int currentLevel2;
    private static int[] colorTable3;
    private static int[] dataOffsets;
    private static byte[] buffer;
    private static int readPos;
    private static boolean paused = false;
    public static Sprite[] layers = new Sprite[2];
    private static int activeKeys;
    private static int cameraY2;
    private static int baseX;
    private static boolean dirty;
    private static byte[] animBytes;
    private static boolean dirty2 = false;
    private static Graphics backBuffer3;
    private static boolean soundOn;
    private static short[] colorTable2;
    private static short[] highlightSlots;
    public static int statusValue;
    private static int savedWidth;
    private static int cursorX;
    private static int currentLevel;
    private static int gameMode;
    private static int bufferMark;
    private static int cameraMode2;
    public static int[] bounds;
    private static int dirtyFlags;
    private static Sprite[] bitmaps;
    private static short[] statusFlags;
    private static short[] cursorIds;
    private static boolean menuOption2Enabled;
    private static boolean menuOption3Enabled;
    private static byte animPhase;
    private static byte secondaryPhase;
    private static int stateTimer;
    private static int stateTarget;
    private static int stateStep;
    private static int stateLimit;
    private static int cursorCol;
    private static int cursorRow;
    private static int animCounter;
    private static short[] itemFlags;
    public static int[] candidateBuffer;
    public static int[] animTimes;
    private static short[][] buildingTable;
    private static short flagBits;
    private static short hudAlpha;
    private static boolean facing;
    private static int animTick;
    private static Sprite[] actors;
    private static short[] animOffsetY;
    private static short[] animScale;
    private static short[] damageTable;
    private static int[][] colorTable;
    private static byte[][] collisionMap;
    public static Sprite2[] entities;
    private static Sprite2[] actorObjects;
    private static int forcedAction;
    private static boolean gameActive;
    private static boolean canSell;
    private static boolean fadeOut;
    private static int pendingMode;
    private static int currentSlot;
    private static boolean finishedLevel;
    private static short[] slotIndices;
    private static boolean hudFlag7;
    private static boolean autoMode;
    private static boolean hudFlag10;
    private static boolean hudFlag11;
    private static int cursorIndex;
    private static short[][] commandTable;
    private static short[][] buttonTable;
    private static int[] actionIds;
    private static short bannerState;
    private static short[] columnTable;
    private static short[][] frameIds;
    private static short[][] frameParams;
    private static short[][] actionTable2;
    private static int[] frameCounts;
    private static int[] currentFrame;
    private static int[] frameStart;
    private static int[] frameEnd;
    private static byte activePage;

    /** Draws frame 'destIdx' of the sprite, aligned inside the box (x, y, frameIdx, parts) according to the style flags. */
    private static void drawSprite(Sprite sprite, int destIdx, int x, int y, int frameIdx, int parts, int style) {
        if (sprite == null) return;
        if (destIdx < 0) return;

        // The alignment below reads bounds[2] and bounds[3] after this call, so it must come
        // first.
        drawLayer(sprite, -1, destIdx);
        // 0x100 aligns right and 0x200 centres horizontally; 0x400 and 0x800 do the same
        // vertically. For example, a 40-wide box with bounds[2] = 10 under 0x200 gives x + 15.
        if ((style & 0x100) == 0x100) x += frameIdx - bounds[2];
        else if ((style & 0x200) == 0x200) x += (frameIdx - bounds[2]) >> 1;
        if ((style & 0x400) == 0x400) y += parts - bounds[3];
        else if ((style & 0x800) == 0x800) y += (parts - bounds[3]) >> 1;
        sprite.drawFrame(backBuffer3, destIdx, x, y, 0);
    }

    /** Draws a rounded panel with a border; optionally draws an icon at (chestX, chestY). */
    private static void drawPanel(int x, int y, int width, int height, int chestX, int chestY, boolean chestTiekami, int reserved, int borderColor) {
        // The border is one pixel wider on every side than the black fill drawn over it.
        backBuffer3.setClip(x - 1, y - 1, width + 1 + 1, height + 1 + 1);
        backBuffer3.setColor(borderColor);
        backBuffer3.fillRoundRect(x - 1, y - 1, width + 1 + 1, height + 1 + 1, 8, 8);

        // This clip reaches 10 pixels below the filled panel and stays set after the method
        // returns.
        backBuffer3.setClip(x, y, width, height + 8 + 1 + 1);
        backBuffer3.setColor(0x000000);
        backBuffer3.fillRoundRect(x, y, width, height, 8, 8);

        if (chestX != -1 && chestY != -1) {
            int icon = chestTiekami ? 4 + 1 : 4 + 2;
            bitmaps[5].drawFrame(backBuffer3, icon, chestX, chestY, 0);
        }
    }

    /** Draws the active page's items top-down inside the box; frameEnd gets the last item that fits. */
    private static void drawMenuItems(int x, int y, int width, int height, int listMode) {
        // An empty page draws nothing and leaves frameEnd unchanged.
        if (frameCounts[activePage] <= 0) return;

        y += 4;
        height -= 4;
        int startY = y;

        if (listMode == 16)
            setObjectFlags(6, 5, 0x1000, -1);
        for (int i = frameStart[activePage]; i < frameCounts[activePage]; i++) {
            int contentX = x;
            int contentW = width;
            int maxH = height - (startY - y);
            int style = frameParams[activePage][i];
            if ((style & 0x800) == 0x800)
                if (9 < maxH)
                    maxH = 9; // single-line items are capped in height
            bounds[0] = contentX;
            bounds[1] = startY;
            bounds[2] = contentW;
            bounds[3] = maxH;

            if (bannerState == 0)
                style = drawSlotState(listMode, bounds, style, i);
            contentX = bounds[0];
            contentW = bounds[2];
            // The 9-pixel cap is applied again because drawSlotState may return a different style.
            if ((style & 0x800) == 0x800)
                if (9 < maxH)
                    maxH = 9;
            // An id of -1 marks the end of the page's entries.
            if (frameIds[activePage][i] == -1)
                break;

            byte[] gdData = getChunk(frameIds[activePage][i]);
            // This adds one pixel per item, so the offset grows down the list.
            if (listMode == 8) startY++;

            int value = readBitsAt(gdData, contentX, startY, contentW, maxH, style, 0, false);

            frameEnd[activePage] = i;
            // An item counts as drawn only if both passes of readBitsAt return the same non-zero
            // line count. Otherwise frameEnd drops back to the previous item. If the first item
            // fails, frameEnd ends at frameStart - 1.
            if (readBitsAt(gdData, contentX, startY, contentW, maxH, style, 0, true) == value && value != 0) {
                if (frameIds[activePage][i] == 3075 && (flagBits & 0x10) == 0x10) {
                    layers[style & 3].setText(gdData, 0, gdData.length - 1);
                    setObjectFlags(6, 5, 0x4000, -1);
                    setObjectBounds(6, 5, 109, startY, 19, 7);
                }
                // The advance uses the line height of the layer picked by item 0's style, not item
                // i's. For example, height 10 and 2 lines give 10*2 + 3 = 23 pixels, plus the gap
                // below.
                startY += (layers[frameParams[activePage][0] & 3].metrics[0] & 0xFF) * value + 3 * (value - 1);
                if (listMode == 32) {
                    startY += 9;
                } else {
                    startY += 3;
                }
            } else {
                // the item does not fit completely
                frameEnd[activePage]--;
                break;
            }
        }
    }

    /** Draws the items endIndex-1 down to startIndex of the active page, moving left for each one. */
    private static void drawItemsBackward(int top, int bottom, int listMode, int x, int y, int width, int endIndex, int startIndex) {
        for (int i = endIndex - 1; i >= startIndex; i--) {
            int itemW = width;
            int maxH = bottom - (y - top);
            int style = frameParams[activePage][i];
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = itemW;
            bounds[3] = maxH;
            if (bannerState == 0)
                style = drawSlotState(listMode, bounds, style, i);
            // The text is indented by 1.5 times the item height, e.g. height 12 -> 18 pixels.
            int cx = bounds[0] + (bounds[3] + (bounds[3] >> 1));
            int availableWidth = bounds[2] - (bounds[3] + (bounds[3] >> 1));

            byte[] gdData = getChunk(frameIds[activePage][i]);
            int value = readBitsAt(gdData, cx, y + 1, availableWidth, maxH, style, 0, false);

            frameEnd[activePage] = i;
            byte value2 = (byte) layers[style & 3].countLines(gdData, availableWidth);
            // A zero line count or a mismatch with countLines marks the item as not fitting;
            // frameEnd goes back one.
            if (value == 0 || value2 != value) {
                frameEnd[activePage]--;
                return;
            }

            // Shifts left by (width / 3) * 2, e.g. width 90 -> 60. The shift evaluates as (width /
            // 3) << 1.
            x -= width / 3 << 1;
        }
    }

    /**
     * Fills a rectangle with a gradient from c1 to c2 (12-bit colors). Runs horizontally if 'animate' is set,
     * else vertically; with 'hue2' the gradient turns back at the middle.
     */
    private static void drawGradientRect(int x, int y, int w, int h, int c1, int c2, boolean hue2, boolean animate) {
        int level;
        int max;
        int mid;
        int steps;
        if (animate) {
            level = x;
            max = x + w;
            mid = (hue2) ? (level + (w >> 1)) : max;
            steps = w;
        } else {
            level = y;
            max = y + h;
            mid = (hue2) ? (level + (h >> 1)) : max;
            steps = h;
        }
        c1 = expandColor(c1);
        c2 = expandColor(c2);
        // Equal colors take this path, which also skips the per-step division.
        if (c1 == c2) {
            backBuffer3.setColor(c1);
            backBuffer3.fillRect(x, y, w, h);
            return;
        }
        int out = (c1 >> 16) & 0xff;
        int hue = (c1 >> 8) & 0xff;
        int sat = c1 & 0xff;
        int r = ((c2 >> 16) & 0xff) - out;
        int g = ((c2 >> 8) & 0xff) - hue;
        int b = (c2 & 0xff) - sat;
        // Deltas are per pixel in 1/128 units. For example, red 0x00 -> 0xFF over 128 steps gives
        // 255, about 2 per pixel. Steps must be non-zero whenever the colors differ.
        r = (r << 7) / steps;
        g = (g << 7) / steps;
        b = (b << 7) / steps;
        out <<= 7;
        hue <<= 7;
        sat <<= 7; // channels kept in 7-bit fixed point
        for (int i = level; i < max; i++) {
            // With hue2 the deltas still span the full length. The middle only reaches the color
            // halfway between c1 and c2, then runs back toward c1.
            if (i > mid) {
                mid = max;
                r = -r;
                g = -g;
                b = -b;
            }
            // Graphics.setColor uses only the low 24 bits, so the alpha byte has no effect.
            backBuffer3.setColor(0xFF000000 | ((out >> 7) << 16) | ((hue >> 7) << 8) | (sat >> 7));
            if (animate) {
                backBuffer3.fillRect(i, y, 1, h);
            } else {
                backBuffer3.fillRect(x, i, w, 1);
            }
            out += r;
            hue += g;
            sat += b;
        }
    }

    /** Expands a 12-bit 0xRGB color to 0xRRGGBB. */
    private static int expandColor(int rgb) {
        // Each nibble is doubled, e.g. 0xABC -> 0xABABC here -> 0xAABBCC below. Input must fit in
        // 12 bits. Higher bits end up in other channels.
        rgb = ((rgb & ~0xF) << 8) | rgb;
        rgb = ((rgb & ~0xFF00) << 4) | (rgb & ~0xFF0);
        return rgb;
    }

    /** Moves the cursor to column col / row row; (-1, -1) hides it. */
    private static void setCursor2(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        // Only the pair (-1, -1) hides the cursor. Any other pair must index columnTable at col*3
        // for x and row*3 for y, which is one table with stride 3 for both.
        if (col == -1 && row == -1)
            setCursor(-1, -1);
        else
            setCursor(columnTable[cursorCol * 3], columnTable[cursorRow * 3]);
    }

    private static void markDirty(int level) {
        refreshLastSelected(level);
        if (canSell) setFlag(10, 1);
        if (fadeOut) setFlag(8, 1);
        dirtyFlags |= 1;
        dirty = true;
    }

    private static void resetFrames(int page) {
        for (int i = 0; i < 64; i++) {
            frameIds[page][i] = -1;
            frameParams[page][i] = 0;
            actionTable2[page][i] = 4;
        }
        frameCounts[page] = 0;
        // Any change of entries with an action set re-runs the same three lookups as a selection
        // change in moveSelection.
        if (actionIds[currentLevel2] != -1) {
            findObjectIndex(actionIds[currentLevel2], 4);
            findObjectIndex(actionIds[currentLevel2], 26);
            findObjectIndex(actionIds[currentLevel2], 6);
        }
    }

    /** Moves the selection of the active page to 'target', skipping entries of type 2. Returns true if it changed. */
    private static boolean moveSelection(int target, boolean mate) {
        if (frameCounts[activePage] == 0) return false;

        boolean selected = false;
        int candidate;

        if ((colorTable3[currentLevel2] & 0x7fffffff) == 4) {
            // In mode 4 (top bit of colorTable3 ignored), the upper limit is the last entry only
            // while some entries lie past frameEnd. When everything fits, the limit is the current
            // frame, so a move can only go back.
            candidate = clampIndex(target, 0, frameEnd[activePage] + 1 < frameCounts[activePage] ? frameCounts[activePage] - 1 : currentFrame[activePage]);
        } else {
            candidate = clampIndex(target, 0, frameCounts[activePage] - 1);
        }

        // Wrapping replaces the clamped candidate entirely, whatever the mode.
        if (mate)
            candidate = wrapIndex(target, 0, frameCounts[activePage] - 1);

        int curr = currentFrame[activePage];
        if (actionTable2[activePage][candidate] == 2) {
            // keep stepping in the direction of the move
            if (mate)
                currentFrame[activePage] = wrapIndex(target + (target - curr), 0, frameCounts[activePage] - 1);
            else
                currentFrame[activePage] = clampIndex(target + (target - curr), 0, frameCounts[activePage] - 1);

            // This loop stops only on an entry whose type is not 2. With clamping, a type-2 entry
            // at either end of the page keeps it at that end forever. A zero step (target equal to
            // the current frame) never moves it. Callers must avoid both.
            while (actionTable2[activePage][currentFrame[activePage]] == 2) {
                if (mate)
                    currentFrame[activePage] = wrapIndex(currentFrame[activePage] + (target - curr), 0, frameCounts[activePage] - 1);
                else
                    currentFrame[activePage] = clampIndex(currentFrame[activePage] + (target - curr), 0, frameCounts[activePage] - 1);
            }
        } else {
            currentFrame[activePage] = candidate;
        }

        if (curr != currentFrame[activePage]) {
            if (activePage == 1) {
                dirtyFlags |= 1;
            } else {
                if (actionIds[currentLevel2] != -1) {
                    findObjectIndex(actionIds[currentLevel2], 4);
                    findObjectIndex(actionIds[currentLevel2], 26);
                    findObjectIndex(actionIds[currentLevel2], 6);
                }
            }
            selected = true;
        }

        // Mode 4 always scrolls so the selected entry is on top. Other modes keep the visible span
        // (frameEnd - frameStart) and shift it just enough to show the selection.
        if ((colorTable3[currentLevel2] & 0x7fffffff) == 4) {
            frameStart[activePage] = currentFrame[activePage];
        } else if (currentFrame[activePage] < frameStart[activePage]) {
            frameStart[activePage] = currentFrame[activePage]; // scrolled from the top
        } else if (currentFrame[activePage] > frameEnd[activePage]) {
            frameStart[activePage] = currentFrame[activePage] - (frameEnd[activePage] - frameStart[activePage]); // scrolled from the bottom
        }
        return selected;
    }

    private static void addFrame(int id, int param, int action, int page) {
        frameIds[page][frameCounts[page]] = (short) id;
        frameParams[page][frameCounts[page]] = (short) param;
        actionTable2[page][frameCounts[page]] = (short) action;
        frameCounts[page]++;
    }

    /** Shows or hides the two marker actors id1 (at the top) and id2 (at the bottom) of the given area. */
    private static void drawSelectedPair(int x, int y, int scrollOff, boolean selRef, boolean selTarget, short id1, short id2) {
        if (bannerState > 0) return;
        if (selRef) {
            Sprite sprite = actors[id1];
            drawLayer(sprite, getWidthOf(id1), 0);
            setPosition(id1, x, y);
            setActive(id1, selRef);
        } else {
            setActive(id1, false);
        }
        if (selTarget) {
            Sprite sprite = actors[id2];
            drawLayer(sprite, getWidthOf(id2), 0);
            setPosition(id2, x, y + scrollOff - bounds[3]);
            setActive(id2, selTarget);
        } else {
            setActive(id2, false);
        }
    }

    /** Fills the page with the entries of commandTable[commandId]; entries with bit 1 are left out. */
    private static void buildMenu(int commandId, int activeOffset, int page) {
        resetFrames(page);
        resetPage(page);

        // The selection is restored from animPhase, or from statusFlags[25] while a banner is up.
        if (commandId == 2) {
            currentFrame[page] = (bannerState == 0) ? animPhase : statusFlags[25];
        }

        for (int i = 0; i < commandTable[commandId].length / 4; i++) {
            // Packs the table row in the high 16 bits and the entry start (4 shorts per entry) in
            // the low 16. The entry holds status, frame id, command and mody in that order.
            int ofs = ((commandId << 16) | ((i << 2) & 0xFFFF));
            short status = commandTable[ofs >> 16][ofs & 0xFFFF];
            // Status bit 1 hides an entry. Bit 2 clears param bits 0x3C and sets 4, e.g. 2560
            // (0xA00) -> 0xA04. The status itself becomes the entry type, and entries of exactly 2
            // are skipped by moveSelection.
            if ((status & 1) != 1) {
                if ((status & 2) != 2)
                    addFrame(commandTable[ofs >> 16][(ofs & 0xFFFF) + 1], activeOffset, status, page);
                else
                    addFrame(commandTable[ofs >> 16][(ofs & 0xFFFF) + 1], (activeOffset & 0xFFC3) | 4, status, page);
            }
        }
    }

    /** Returns the entry of commandTable[commandId] for the selected item if it can be run, else -1. */
    private static int findCommand(int commandId) {
        for (int i = 0; i < (commandTable[commandId].length / 4); i++) {
            int offset = ((commandId << 16) | ((i << 2) & 0xFFFF));
            if (commandTable[offset >> 16][(offset & 0xFFFF) + 1] == frameIds[activePage][currentFrame[activePage]]) {
                // Bits 4 or 8 make the entry runnable. The first entry matching the selected id
                // ends the search either way, so later duplicates are never reached.
                if ((commandTable[offset >> 16][offset & 0xFFFF] & 4) == 4 || (commandTable[offset >> 16][offset & 0xFFFF] & 8) == 8) {
                    return i;
                } else {
                    if ((commandTable[offset >> 16][offset & 0xFFFF] & 0x10) == 0x10)
                        return -1;
                    if ((commandTable[offset >> 16][offset & 0xFFFF] & 2) == 2)
                        return -1;
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Runs command 'cmd'. With flag 0x1000 in 'mody' the entity 'cmd' is selected instead; with flag 0x2000
     * everything is cleared afterwards. Returns true when it cleared.
     */
    private static boolean handleCommand(int cmd, int mody) {

        if ((mody & 0x1000) == 0x1000) selectEntity(cmd);
        else switch (cmd) {
            case 1:
                cameraMode2 = gameMode;
                bufferMark = 0;
                hudFlag11 = true;
                clearSlot(9);
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    if (i == 2 && (flagBits & 0x20) != 0x20)
                        setTile(2, i + 0, 2);
                    else
                        setTile(2, i + 0, (short) (cursorIds[i] == 1 ? 8 : 4));
                }
                buildMenu(2, 2560, 0);
                beginPage(25, 0, false);
                break;
            case 3: {
                int idx = findCommand(2);
                if (idx != -1) {
                    int ofs = ((2 << 16) | ((idx << 2) & 0xFFFF));
                    // Runs the command and mody stored in columns 2 and 3 of the selected entry of
                    // table 2.
                    handleCommand(commandTable[ofs >> 16][(ofs & 0xFFFF) + 2], commandTable[ofs >> 16][(ofs & 0xFFFF) + 3]);
                }
                break;
            }
            case 4:
                copyStateFrom(6);
                clearSlot(14);
                break;
            case 6:
                copyStateFrom(4);
                clearSlot(14);
                hudFlag7 = true;
                break;
            case 7:
                if (gameMode == 3)
                    playAnimation(-1, 0);
                copyStateFrom(3);
                clearSlot(14);
                break;
            case 8:
                // The low 12 bits of mody are kept for case 37, which this case falls back to when
                // nothing is saved.
                hudAlpha = (short) (mody & 0x0FFF);
                if (hasSavedData()) {
                    copyStateFrom(9);
                    clearSlot(14);
                    break;
                }
                // The same mody is passed on, so a 0x2000 flag clears once inside and once more
                // here.
                handleCommand(37, mody);
                break;
            case 9:
                copyStateFrom(5);
                clearSlot(14);
                break;
            case 10:
                refreshMenuState();
                toggleObjectFlag(10, 3, true);
                toggleObjectFlag(10, 4, true);
                toggleObjectFlag(10, 7, true);
                toggleObjectFlag(10, 8, true);
                bufferMark = -1;
                queueEvent(40, -1);
                queueEvent(49, -1);
                if (gameMode == 0)
                    gameMode = 1;
                handleAction(1, gameMode);
                break;
            case 11:
                saveRecordStore();
                gameThread = null;
                break;
            case 13:
                updateStatsFromRank();
                break;
            case 14:
                copyStateFrom(10);
                clearSlot(14);
                break;
            case 15:
                clearAll();
                startDialog(0xc05, 0);
                break;
            case 16:
                clearAll();
                startDialog(0xe08, 1);
                break;
            case 17:
                clearAll();
                startDialog(0x1124, 2);
                break;
            case 18:
                clearAll();
                copyStateFrom(10);
                clearSlot(14);
                break;
            case 19:
                readSectionsForMode();
                handleAction(1, mody & 0x0FFF);
                break;
            case 20:
                setActive(12, true);
                break;
            case 21:
                // The record is an int action (3), an int 0, an int -1 and a zero byte, 13 bytes
                // in all from the level's offset.
                readPos = dataOffsets[currentLevel2 + 1];
                writeInt(buffer, readPos, 3);
                readPos += 4;
                writeInt(buffer, readPos, 0);
                readPos += 4;
                writeInt(buffer, readPos, -1);
                readPos += 4;
                buffer[readPos++] = 0;
                clearSlot(5);
                break;
            case 22:
                animTick = 0;
                SoundManager.stop();
                // Tile value 4 enables an option and 1 disables it. Option 1 is enabled only in
                // modes 9 to 11, and option 2 only outside them.
                setTile(1, 2, (menuOption2Enabled && gameActive && gameMode != 9 && gameMode != 10 && gameMode != 11) ? 4 : 1);
                setTile(1, 3, (menuOption3Enabled && gameActive) ? 4 : 1);
                setTile(1, 1, (gameMode == 9 || gameMode == 10 || gameMode == 11) ? 4 : 1);
                if (gameMode == 3)
                    playAnimation(-1, 0);
                copyStateFrom(8);
                flagPending();
                autoMode = true;
                clearSlot(14);
                dirty2 = true;
                break;
            case 24:
                // entries 9..12 of page 22 show the on/off state of the settings
                setObjectField(1, 22, 9, SoundManager.enabled ? 3593 : 3588);
                setObjectField(1, 22, 10, (flagBits & 0x4) == 0x4 ? 3593 : 3588);
                setObjectField(1, 22, 11, (flagBits & 0x8) == 0x8 ? 3593 : 3588);
                setObjectField(1, 22, 12, (flagBits & 0x2) == 0x2 ? 3593 : 3588);
                preparePage(22, 0, 0);
                beginPage(22, 0, false);
                break;
            case 26:
                // Rows 9..12 of page 22 sit at a stride of 8 with the state in column 1. 3593
                // means on, matching what case 24 writes.
                hudFlag10 = SoundManager.enabled = buttonTable[22][(9 << 3) + 1] == 3593;
                if (buttonTable[22][(10 << 3) + 1] == 3593)
                    flagBits |= 0x4;
                else
                    flagBits &= ~0x4;
                if (buttonTable[22][(11 << 3) + 1] == 3593)
                    flagBits |= 0x8;
                else
                    flagBits &= ~0x8;
                if (buttonTable[22][(12 << 3) + 1] == 3593)
                    flagBits |= 0x2;
                else
                    flagBits &= ~0x2;
                // Flags are updated before writing and saving so the stored record holds the new
                // values. This case returns without checking 0x2000.
                writeSection(1);
                saveRecordStore();
                clearAll();
                return true;
            case 27:
                // Puts sound back to the value taken in case 26, undoing toggles made by case 28.
                if (hudFlag10 != SoundManager.enabled)
                    SoundManager.enabled = !SoundManager.enabled;
                mody |= 0x2000;
                break;
            case 28: {
                // The toggled row follows animPhase. Only row 9 (sound) takes effect at once; the
                // others wait for case 26.
                int locat = 9 + animPhase;
                int toshibit = buttonTable[22][(locat << 3) + 1] != 3593 ? 1 : 0;
                setFlag(22, 1);
                setObjectField(1, 22, locat, toshibit != 0 ? 3593 : 3588);
                if (locat == 9) {
                    if (toshibit != 0) {
                        hudFlag7 = true;
                        SoundManager.enabled = true;
                    } else {
                        SoundManager.stop();
                        SoundManager.enabled = false;
                    }
                }
                // The feedback sound plays only when sound is on after the toggle.
                if (SoundManager.enabled) {
                    SoundManager.play(80);
                }
                break;
            }
            case 29:
                pushActive(269);
                break;
            case 31:
                clearAll();
                readPos = dataOffsets[currentLevel2 + 1];
                writeInt(buffer, readPos, 1);
                readPos += 4;
                clearSlot(17);
                break;
            case 32:
                pushActive(272);
                break;
            case 34:
                if (mody == 0) readSectionsForMode();
                readPos = dataOffsets[currentLevel2 + 1];
                writeInt(buffer, readPos, 0);
                readPos += 4;
                setActive(11, true);
                break;
            case 35:
                writeAllSections();
                writeSectionsForMode();
                saveRecordStore();
                showAnimation(0x1503, -1, 0x85, -1);
                break;
            case 36:
                if (soundOn)
                    processQueue();
                resetFade();
                break;
            case 37:
                statusFlags[25] = hudAlpha;
                clearFlags();
                // A value of 2 turns off the three setting bits 4, 8 and 2; any other value turns
                // them all on.
                if (statusFlags[25] == 2) {
                    flagBits &= ~4;
                    flagBits &= ~8;
                    flagBits &= ~2;
                } else {
                    flagBits |= 4;
                    flagBits |= 8;
                    flagBits |= 2;
                }
                refreshMenuState();
                bufferMark = -1;
                toggleObjectFlag(10, 3, true);
                toggleObjectFlag(10, 4, true);
                toggleObjectFlag(10, 7, true);
                toggleObjectFlag(10, 8, true);
                queueEvent(40, -1);
                queueEvent(14, -1);
                queueInitEvents();
                handleAction(1, 12);
                break;
            case 38:
                if (cursorIndex > 0 && getStateValue(11) == 4 && hasTarget()) {
                    pushActive(13);
                }
                mody |= 0x2000;
                break;
            case 39: {
                toggleObjectFlag(3, 0, false);
                setActive(highlightSlots[20], false);
                setActive(highlightSlots[21], false);
                if (hasTarget())
                    pushActive(13);
                clearAll();
                Sprite2 entity = actorObjects[slotIndices[currentSlot]];
                short entityId = (short) entity.values[1];
                int row = indexOfEntry(buildingTable, entityId);
                // Column 3, if present, names a linked row whose column 0 is the entity to select.
                if (buildingTable[row].length - 1 >= 3) {
                    short linkedRow = buildingTable[row][3];
                    selectEntity(buildingTable[linkedRow][0]);
                }
                pendingMode = 3;
                statusFlags[24]++;
                break;
            }
            case 41:
                toggleObjectFlag(4, 0, false);
                setActive(highlightSlots[20], false);
                setActive(highlightSlots[21], false);
                finishedLevel = true;
                break;
            case 42:
            case 43:
            case 44:
                // Commands 42, 43 and 44 map to actions 0, 1 and 2, written in the same 13-byte
                // layout as case 21.
                forcedAction = (cmd == 43) ? 1 : ((cmd == 44) ? 2 : 0);
                readPos = dataOffsets[currentLevel2 + 1];
                writeInt(buffer, readPos, forcedAction);
                readPos += 4;
                writeInt(buffer, readPos, 0);
                readPos += 4;
                writeInt(buffer, readPos, -1);
                readPos += 4;
                buffer[readPos++] = 0;
                clearSlot(4);
                break;
            case 45:
                handleFire();
                removeAllActive(11);
                pushActive(267);
                break;
            case 46:
                readPos = dataOffsets[currentLevel2 + 1];
                writeInt(buffer, readPos, 5);
                readPos += 4;
                clearSlot(17);
                break;
            default:
                break;
        }
        if ((mody & 0x2000) == 0x2000) {
            clearAll();
            return true;
        }
        return false;
    }
}
