import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is held in static fields. The instance receives key events as an MIDP Canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIV midlet;
    public static Thread gameThread;
    private static int frameTime = 0;
    private static int[] resourceTable;
    static int scriptIndex;
    private static int[] scriptSizes;
    private static int[] scriptOffsets;
    private static byte[] scriptBuffer;
    private static int scriptPos;
    private static boolean loaded = false;
    private static byte[][][] resources;
    private static int[] resourceLengths;
    public static Sprite[] fonts = new Sprite[2];
    private static int keysPressed;
    private static int keysHeld;
    private static int keysDown;
    private static int newPresses;
    private static int newReleases;
    private static boolean redrawAll;
    private static byte fontSpacing;
    private static Graphics bufferGraphics;
    private static boolean menuOpen;
    private static short[] pendingWindows;
    private static short[] pendingElements;
    private static short[] textOffsets;
    public static int scrollOffset;
    public static int textBase;
    public static int currentScreen;
    private static int lastFrameTime;
    private static int frameCount;
    private static int idleTime;
    private static int loadStep;
    private static boolean openedInGame;
    public static int[] frameRect;
    private static Sprite[] sprites;
    private static short[] options;
    private static short[] settings;
    private static short[][] statTable;
    private static short[] counters;
    private static byte listIndex;
    private static byte cursor;
    private static byte page;
    private static int scrollSpeed;
    private static int scrollY;
    private static int scrollFixed;
    private static int scrollMin;
    private static int scrollMax;
    private static int scrollTimer;
    private static int lastScrollStep;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static int tileCount;
    private static short[][] itemLists;
    public static int[] scores;
    public static int[] bestScores;
    private static short[][] mapLayers;
    private static byte difficulty;
    private static int cameraX;
    private static int cameraY;
    private static int cameraSpeed;
    private static short[] soundQueue;
    private static byte[] saveData;
    private static int[] spawnX;
    private static int[] spawnY;
    private static short[] animFrames;
    private static short[] animDelays;
    private static int[][] actorData;
    private static int[][] actorPositions;
    private static int[][] actorTargets;
    private static byte[][] actorFlags;
    private static Sprite2[] enemies;
    public static Sprite2[] actors;
    private static Sprite2[] projectiles;
    private static Sprite2[] effects;
    private static int gameMode;
    private static boolean upArrow;
    private static boolean downArrow;
    private static boolean creditsClosed;
    private static boolean compactLayout;
    private static short[] windowTemplates;
    private static short[] windowStack;
    private static int windowCount;
    private static short[][] grid;
    private static int itemCount;
    private static int[][] queuedWindows;
    private static int queuedCount;
    private static int hoverIndex;
    private static int focusIndex;
    private static short[][] layouts;
    private static int[] screenIds;
    private static int[] windowFlags;
    private static int[] windowBits;
    private static short[][] listTexts;
    private static int[] listEnds;
    private static int[] listSelections;
    private static int[] listStarts;
    private static int[] listOffsets;
    private static byte currentList;
    private static byte savedCursor;
    private static byte maxCursor;
    private static boolean transitionsEnabled;
    private static int[] transitionStarts;
    private static int[] transitionTargets;
    private static int effectId;
    private static int effectX;
    private static int effectY;
    private static int effectTarget;
    private static int messageTime;
    private static int messageStep;
    private static int messageTimeout;
    private static boolean messageBlocking;

    private static void updateAboutScreen(int screen, int action) {
        if (action == 2) {
            if (!isKeyPressed(65536) && !checkTimer(5)) {
                if (isKeyHeld(1028)) {
                    // Holding up or digit 2 (1024 | 4) slows or reverses the scroll by 13 px/s per
                    // second (3328 in 8.8). Speed stays within ±33 px/s (±8448).
                    scrollSpeed = clamp(scrollSpeed - (int) (3328L * frameTime / 1000L), -8448, 8448);
                } else if (isKeyHeld(4352)) {
                    // Holding down or digit 8 (4096 | 256) speeds the scroll up at the same rate.
                    scrollSpeed = clamp(scrollSpeed + (int) (3328L * frameTime / 1000L), -8448, 8448);
                } else if (scrollSpeed < 5120) {
                    // With no key held, speed eases back toward 20 px/s at 15 px/s per second. The
                    // clamp bound is 5120 here so it cannot overshoot the resting speed.
                    scrollSpeed = clamp(scrollSpeed + (int) (3840L * frameTime / 1000L), -8448, 5120);
                } else if (scrollSpeed > 5120) {
                    scrollSpeed = clamp(scrollSpeed - (int) (3840L * frameTime / 1000L), 5120, 8448);
                }
            } else {
                if (openedInGame) {
                    creditsClosed = true;
                }
                if (Settings.resumeGame && openedInGame) {
                    openDialog(24, 0, false);
                } else {
                    changeState(34, 1);
                }
            }
            int progress;
            // Progress is the time since the last reset as a fraction of one second in 8.8 fixed
            // point, scrollTimer * 256 / 1000 capped at 256. For example, 500 ms gives 128. This
            // assumes frameTime is in milliseconds, as the /1000L scaling elsewhere also does.
            if ((progress = (int) (((long) (scrollTimer << 8) << 16) / 256000L >> 8)) > 256) {
                progress = 256;
            }
            // scrollSpeed is pixels per second in 8.8 fixed point, so 5120 is 20 px/s. Only the
            // difference from the step already applied is added. Each frame moves the text by
            // speed times elapsed fraction without rounding error building up within the second.
            scrollFixed += (int) ((long) scrollSpeed * progress >> 8) - lastScrollStep;
            lastScrollStep = (int) ((long) scrollSpeed * progress >> 8);
            // After one second, the timer and the applied step start again from zero. The full
            // second's movement has already been added to scrollFixed.
            if (scrollTimer << 8 > 256000) {
                scrollTimer = 0;
                lastScrollStep = 0;
            }
            // the text wraps around when it scrolls past either end
            if ((scrollY = scrollFixed >> 8) < scrollMin) {
                scrollFixed = (scrollY = scrollMax) << 8;
            } else if (scrollY > scrollMax) {
                scrollFixed = (scrollY = scrollMin) << 8;
            }
            refreshScreen(screen);
            scrollTimer += frameTime;
            return;
        }
        if (action == 3) {
            byte[] text = getText(8192);
            int lineHeight = 6 + fonts[0].getLineHeight();
            // When scrollY is negative, the text starts below the top of the clip. Otherwise the
            // first visible line is offset upward by the part of it already scrolled off. For
            // example, lineHeight 14 and scrollY 30 give firstLine 2 and startY 10.
            int startY = scrollY < 0 ? -scrollY + 12 : 12 - scrollY % lineHeight;
            int firstLine = scrollY < 0 ? 0 : scrollY / lineHeight;
            // One extra line covers the partly visible line at the bottom of the 110-pixel clip.
            int visibleLines = 110 / lineHeight + 1;
            drawScreen(screen, 1);
            drawPanel(screenIds[screen], 0, 0);
            bufferGraphics.setClip(0, 12, 128, 110);
            setTextRange(0, text.length);
            // 64 is the centre of the 128-pixel width, and 17 is Graphics.HCENTER | Graphics.TOP.
            drawTextLines(fonts[0], bufferGraphics, text, 64, startY, 17, firstLine, visibleLines, visibleLines);
            return;
        }
        if (action == 0) {
            loadResource(7);
            playMusic(5, -1);
            byte[] version = midlet.getAppProperty("MIDlet-Version").getBytes();
            byte[] text = getText(8192);
            fonts[0].setText(text, 123, false);
            // put the application version in place of the "X." marker
            int pos = 0;
            while (pos < text.length) {
                // The marker is an 'X' followed by '.'. The version bytes overwrite the marker and
                // the bytes after it, so the text needs that many bytes of room there.
                if (text[pos] != 88 || text[pos + 1] != 46) {
                    pos++;
                    continue;
                }
                // The line break goes right after where the version will end. It is written before
                // the copy because the copy advances pos.
                text[pos + version.length] = 13;
                for (int k = 0; k < version.length; k++) {
                    text[pos++] = version[k];
                }
                break;
            }
            int lineHeight = 6 + fonts[0].getLineHeight();
            int lineCount = 0;
            for (byte c : text) {
                if (c == 10 || c == 13) {
                    lineCount++;
                }
            }
            // The text starts 110 pixels down, just below the clipped area, so it scrolls in from
            // the bottom. scrollMax lets the last line leave the top before wrapping back.
            scrollY = -110;
            scrollFixed = -110 << 8;
            scrollSpeed = 5120;
            scrollMin = -110;
            scrollMax = (lineCount + 1) * lineHeight;
            scrollTimer = 0;
            checkTimer(5);
            return;
        }
        if (action == 1) {
            resources[32] = null;
            openedInGame = false;
            return;
        }
        if (action == 5) {
            repaintArea(0, 12, 128, 108);
            upArrow = false;
            downArrow = false;
            return;
        }
        if (action == 4) {
            closeScreen(false, true);
        }
    }

    private static void loadWindowTemplate(int template) {
        // Each window record is 14 shorts. windowCount is the slot being built, and the top window
        // is at windowCount - 1.
        System.arraycopy(windowTemplates, template * 14, windowStack, windowCount * 14, 14);
    }

    private static void setWindowField(int field, int value) {
        // -1 keeps the template's value for that field.
        if (value != -1) {
            windowStack[windowCount * 14 + field] = (short) value;
        }
    }

    private static int getTopWindowField(int field) {
        return windowStack[(windowCount - 1) * 14 + field];
    }

    private static boolean isFocusInRange() {
        // Only the upper bound is tested, so the -1 set by resetFocus also counts as in range.
        if (focusIndex < itemCount) {
            return true;
        }
        return false;
    }

    private static void resetFocus() {
        focusIndex = -1;
        hoverIndex = -1;
    }

    private static void showPopup(int titleId, int textId, int iconId, int iconFrame) {
        // while busy the popup is queued and shown later
        if (isBusy() && gameMode != 5) {
            queuedWindows[queuedCount][0] = titleId;
            queuedWindows[queuedCount][1] = textId;
            queuedWindows[queuedCount][2] = iconId;
            queuedWindows[queuedCount++][3] = iconFrame;
            return;
        }
        loadWindowTemplate(0);
        setWindowField(0, titleId);
        setWindowField(1, textId);
        setWindowField(2, iconId);
        setWindowField(3, iconFrame);
        setWindowField(8, textBase + 19);
        dispatchCommand(14);
    }

    private static int measureDialogHeight(int width, int titleId, int textId, int spriteId, int frame, int listId) {
        int iconHeight = 0;
        int titleHeight = 0;
        int textHeight = 0;
        // Text gets the width minus 7 pixels of padding on each side. An icon takes away its width
        // plus 2 more.
        int textWidth = width - 7 - 7;
        if (frame >= 0) {
            // frameRect is measured again for the icon after sprite 5. This makes frameRect[3]
            // hold the icon's height, not the other frame's.
            measureFrame(sprites[spriteId & 0x7f], frame, 0);
            textWidth -= frameRect[2] + 2;
            measureFrame(sprites[5], 12, 0);
            measureFrame(sprites[spriteId & 0x7f], frame, 0);
            iconHeight = frameRect[3];
        }
        if (titleId >= 0) {
            setFontStyle(fonts[0], 8);
            int lines = fonts[0].countLines(getString((short) titleId), textWidth);
            titleHeight = ((lines * fonts[0].lineMetrics[0] & 0xff) + 3)
                    + (lines - 1) * fonts[0].getLineHeight();
        }
        if (textId >= 0) {
            setFontStyle(fonts[0], 0);
            int lines = fonts[0].countLines(getString((short) textId), textWidth);
            textHeight = ((lines * fonts[0].lineMetrics[0] & 0xff) + 3)
                    + (lines - 1) * fonts[0].getLineHeight();
        }
        int height;
        if (iconHeight > titleHeight + textHeight) {
            height = iconHeight + 0;
        } else {
            height = 0 + (titleHeight + textHeight);
        }
        if (listId > -1) {
            height += 8;
            int fontIndex = getTopWindowField(6) & 3;
            for (int item = listStarts[currentList]; item < listEnds[currentList]; item++) {
                int lines = fonts[fontIndex].countLines(getString(listTexts[currentList][item]), width);
                int itemHeight = (lines * fonts[fontIndex].lineMetrics[0] & 0xff)
                        + (lines - 1) * fonts[fontIndex].getLineHeight();
                if (item < listEnds[currentList] - 1) {
                    itemHeight += 3;
                }
                // stop once the items no longer fit in the window
                if (height + itemHeight > getTopWindowField(10)) {
                    break;
                }
                height += itemHeight;
            }
        }
        // Adds 11 pixels for the frame around the content.
        height += 11;
        return clamp(height, 0, height);
    }

    private static boolean hasWindowFlags(int window, int flags) {
        // True only when every bit in flags is set.
        if ((windowFlags[window] & flags) == flags) {
            return true;
        }
        return false;
    }

    private static boolean hasWindowBit(int window, int bit) {
        if ((windowBits[window] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }

    private static void addWindowFlags(int window, int flags) {
        windowFlags[window] |= flags;
    }

    private static void setWindowBit(int window, int bit) {
        windowBits[window] |= 1 << bit;
    }

    private static void clearWindowBit(int window, int bit) {
        windowBits[window] &= ~(1 << bit);
    }

    private static void showIndicator(int unusedA, int unusedB, int flags) {
        setElementState(8, 7, flags, 60);
    }

    private static void releaseElement(int unused, int element) {
        setElementState(8, element, 32768, 0);
        clearElementFlags(8, element, 16384);
        for (int k = 0; k < 25; k++) {
            // Only the first matching slot is cleared. -1 marks a free slot in both parallel
            // arrays.
            if (pendingWindows[k] == 8 && pendingElements[k] == element) {
                pendingWindows[k] = -1;
                pendingElements[k] = -1;
                return;
            }
        }
    }

    private static void releasePendingElements() {
        for (int k = 0; k < 25; k++) {
            if (pendingWindows[k] != -1 && pendingElements[k] != -1) {
                clearElementFlags(pendingWindows[k], pendingElements[k], 16384);
                pendingWindows[k] = -1;
                pendingElements[k] = -1;
            }
        }
    }

    private static void resetElement(int unused, int element) {
        clearElementFlags(8, element, 32768);
    }

    private static void resetFontSpacing(int unused) {
        setFontStyle(fonts[0], 0);
        fontSpacing = (byte) fonts[0].getSpacing();
    }

    private static boolean selectPreviousItem(int unused) {
        return selectListItem(listSelections[currentList] - 1, true);
    }

    private static boolean selectNextItem(int unused) {
        return selectListItem(listSelections[currentList] + 1, true);
    }

    private static void resetList(int list) {
        listSelections[list] = 0;
        listStarts[list] = 0;
        listOffsets[list] = 0;
    }

    private static void setGridValue(int row, int column, int value) {
        // Row and column are packed into one int and unpacked again, so this writes
        // grid[row][column * 4]. For example, column 3 writes index 12. Column * 4 must stay below
        // 65536.
        grid[(row << 16 | column << 2 & 0xffff) >> 16][(row << 16 | column << 2 & 0xffff) & 0xffff] = (short) value;
    }

    private static int getGridValue(int unused, int column) {
        // The row is always 13 here.
        return grid[(13 << 16 | column << 2 & 0xffff) >> 16][(13 << 16 | column << 2 & 0xffff) & 0xffff];
    }

    private static void openItemList(int titleId, int list) {
        getActor(19, -1).setAnimation(3);
        setLayoutValue(1, 23, 3, titleId);
        listIndex = (byte) list;
        savedCursor = 0;
        updateDialog(23, 0, 0);
        openDialog(23, 0, false);
    }

    private static void openDialog(int dialog, int arg, boolean unused) {
        cursor = 0;
        page = 0;
        if (dialog == 25) {
            // Dialog 25 starts with the cursor at 1 when settings[1] is 0, otherwise at 2.
            cursor = (byte) (settings[1] == 0 ? 1 : 2);
        }
        // The dialog id and argument are written as two 4-byte values at the start of the slot of
        // script scriptIndex + 1.
        scriptPos = scriptOffsets[scriptIndex + 1];
        writeInt(scriptBuffer, scriptPos, dialog);
        scriptPos += 4;
        writeInt(scriptBuffer, scriptPos, arg);
        scriptPos += 4;
        dispatchCommand(13);
    }

    private static boolean updateDialog(int dialog, int action, int value) {
        switch (dialog) {
            case 21:
                {
                    page = (byte) wrapIndex(action, 0, 2);
                    setLayoutValue(1, 21, 6, 4871 + page);
                    setLayoutValue(1, 21, 8, statTable[page][0]);
                    setLayoutValue(1, 21, 11, statTable[page][1]);
                    setLayoutValue(1, 21, 14, statTable[page][2]);
                    setLayoutValue(1, 21, 17, statTable[page][3]);
                    setLayoutValue(1, 21, 20, statTable[page][0] + statTable[page][1] + statTable[page][2] + statTable[page][3]);
                    int fontIndex = layouts[21][(6 << 3) + 2] & 3;
                    int titleWidth = fonts[fontIndex].getTextWidth(getText(4871 + page), -1, -1, false, false);
                    // The markers are placed either side of the title, centred on x 64.
                    setCursorMarkers(64 - ((titleWidth >> 1) + 8 + 2), 16, 64 + ((titleWidth >> 1) + 4 + 2 + 1), 16, 2);
                    return true;
                }
            case 22:
                {
                    if (action != 0) {
                        changeState(28, 0);
                    } else {
                        int next = wrapIndex(value, 0, 3);
                        // step over the rows that are not available
                        if (options[25] == 1 && getProgress() >= 2 && next == 1) {
                            next += next - cursor;
                        }
                        if (options[25] == 2 && (next == 1 || next == 2)) {
                            // If rows 1 and 2 are both unavailable, the cursor skips two rows.
                            // From 0 it goes to 3, and from 3 it goes to 0.
                            next += next - cursor << 1;
                        }
                        cursor = (byte) wrapIndex(next, 0, 3);
                    }
                    if (compactLayout) {
                        setElementState(22, 1, 1, -1);
                    } else {
                        setElementState(22, 1, 129, -1);
                    }
                    // Rows are 19 pixels apart starting at y 77. In the compact layout the markers
                    // sit 20 pixels higher.
                    int rowY = 79 + cursor * 19 - 2;
                    setElementRect(22, 4, 2, rowY, 124, 11);
                    for (int row = 0; row < 4; row++) {
                        int valueSlot = ((row + 9) << 3) + 2;
                        int labelSlot = ((row + 5) << 3) + 2;
                        if (cursor == row) {
                            layouts[22][valueSlot] = 520;
                        } else {
                            layouts[22][valueSlot] = 512;
                            layouts[22][labelSlot] = 516;
                            if (options[25] == 1 && getProgress() >= 2 && row == 1) {
                                layouts[22][valueSlot] = 516;
                                layouts[22][labelSlot] = 520;
                            }
                            if (options[25] == 2 && (row == 1 || row == 2)) {
                                layouts[22][valueSlot] = 516;
                                layouts[22][labelSlot] = 520;
                            }
                        }
                    }
                    if (compactLayout) {
                        setCursorMarkers(40, rowY + 2 - 20, 86, rowY + 2 - 20, 1);
                    } else {
                        setCursorMarkers(40, rowY + 2, 86, rowY + 2, 1);
                    }
                    addWindowFlags(22, 1);
                    break;
                }
            case 23:
                // Each list entry is 4 shorts. Entry + 0 is written into element 5's first field
                // and entry + 1 into element 5's value. Entries + 2 and + 3 go to elements 6 and
                // 7.
                page = (byte) wrapIndex(action, 0, itemLists[listIndex].length / 4 - 1);
                savedCursor = cursor = (byte) clamp(value, 0, maxCursor);
                if (value == 0) {
                    if (compactLayout) {
                        setElementState(23, 1, 1, -1);
                    } else {
                        setElementState(23, 1, 129, -1);
                    }
                    int entry = page << 2;
                    setLayoutValue(1, 23, 6, itemLists[listIndex][entry + 2]);
                    setLayoutValue(1, 23, 7, itemLists[listIndex][entry + 3]);
                    // A negative first short hides element 5. Element 6 then gets width 124
                    // instead of 132.
                    if (itemLists[listIndex][entry] > -1) {
                        layouts[23][5 << 3] = itemLists[listIndex][entry];
                        setLayoutValue(1, 23, 5, itemLists[listIndex][entry + 1]);
                        setElementVisible(23, 5, true);
                        setElementRect(23, 6, 2, 63, 132, 21);
                    } else {
                        setElementVisible(23, 5, false);
                        setElementRect(23, 6, 2, 63, 124, 21);
                    }
                    setCursorMarkers(4, 70, 120, 70, 2);
                    addWindowFlags(23, 1);
                    break;
                }
                addWindowFlags(23, 1);
                break;
            case 25:
                if (action == 0) {
                    selectListItem(value, true);
                    cursor = (byte) listSelections[currentList];
                    setLayoutValue(1, 25, 7, 4877 + cursor);
                    addWindowFlags(25, 1);
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void initTransitions() {
        transitionsEnabled = true;
        // Two slots: a start record is 7 ints (x, y, colour, width, height, elapsed, active). A
        // target record is 8 ints (x, y, colour, width, height, active, durationX, durationY). -1
        // marks a slot as unused.
        transitionStarts = new int[14];
        transitionTargets = new int[16];
        for (int k = 0; k < transitionStarts.length; k++) {
            transitionStarts[k] = -1;
        }
        for (int k = 0; k < transitionTargets.length; k++) {
            transitionTargets[k] = -1;
        }
    }

    private static void startTransitionFromTarget(int slot, int target, int unused) {
        int start = slot * 7;
        int source = target << 3;
        // The target's rectangle and colour become the new start, and elapsed restarts at 0.
        transitionStarts[start] = transitionTargets[source];
        transitionStarts[start + 1] = transitionTargets[source + 1];
        transitionStarts[start + 2] = transitionTargets[source + 2];
        transitionStarts[start + 3] = transitionTargets[source + 3];
        transitionStarts[start + 4] = transitionTargets[source + 4];
        transitionStarts[start + 5] = 0;
        transitionStarts[start + 6] = 1;
    }

    private static void setTransitionStart(int slot, int unusedA, int unusedB, int y, int unusedC, int height, int unusedD) {
        int start = slot * 7;
        transitionStarts[start] = 0;
        transitionStarts[start + 1] = y;
        transitionStarts[start + 2] = 0;
        transitionStarts[start + 3] = 128;
        transitionStarts[start + 4] = height;
        transitionStarts[start + 5] = 0;
        transitionStarts[start + 6] = 1;
    }

    private static void setTransitionTarget(int slot, int durationX, int durationY, int unusedA, int y, int unusedB, int height, int unusedC) {
        int target = slot << 3;
        transitionTargets[target] = 0;
        transitionTargets[target + 1] = y;
        transitionTargets[target + 2] = 0;
        transitionTargets[target + 3] = 128;
        transitionTargets[target + 4] = height;
        transitionTargets[target + 6] = durationX;
        transitionTargets[target + 7] = durationY;
        transitionTargets[target + 5] = 1;
    }

    private static void drawTransitions(Graphics graphics) {
        if (transitionsEnabled && transitionStarts != null && transitionTargets != null) {
            for (int slot = 0; slot < 2; slot++) {
                int start = slot * 7;
                int target = slot << 3;
                if (transitionStarts[start + 6] != -1 && transitionTargets[target + 5] != -1) {
                    int elapsed = transitionStarts[start + 5] << 8;
                    int durationX = transitionTargets[target + 6] << 8;
                    int durationY = transitionTargets[target + 7] << 8;
                    // progress in 8.8 fixed point
                    int progressX = (int) (((long) elapsed << 16) / durationX >> 8);
                    int progressY = (int) (((long) elapsed << 16) / durationY >> 8);
                    int deltaX = transitionTargets[target] - transitionStarts[start] << 8;
                    int deltaY = transitionTargets[target + 1] - transitionStarts[start + 1] << 8;
                    int deltaW = transitionTargets[target + 3] - transitionStarts[start + 3] << 8;
                    int deltaH = transitionTargets[target + 4] - transitionStarts[start + 4] << 8;
                    int stepX = (int) ((long) progressX * deltaX >> 8);
                    // x, y and width all follow durationX. Only the height follows durationY.
                    int stepY = (int) ((long) progressX * deltaY >> 8);
                    int stepW = (int) ((long) progressX * deltaW >> 8);
                    int stepH = (int) ((long) progressY * deltaH >> 8);
                    int x = transitionStarts[start] + (stepX >> 8);
                    int y = transitionStarts[start + 1] + (stepY >> 8);
                    int w = transitionStarts[start + 3] + (stepW >> 8);
                    int h = transitionStarts[start + 4] + (stepH >> 8);
                    graphics.setColor(transitionTargets[target + 2]);
                    // The clip is left at the rectangle, so later drawing must set its own clip.
                    graphics.setClip(x, y, w, h);
                    graphics.fillRect(x, y, w, h);
                }
            }
        }
    }

    private static void resetEffect() {
        effectId = -1;
        effectTarget = -1;
        effectX = 0;
        effectY = 0;
        startEffect(270);
    }

    private static int interpolate(int elapsed, int to, int from, int duration, int direction) {
        int progress;
        // Progress is elapsed * 256 / duration, capped at 256. For example, from 0, to 100,
        // elapsed 500 and duration 1000 give 50. With direction 0 and elapsed 250, progress
        // becomes 256 - 64 = 192, giving 75. A zero duration throws ArithmeticException.
        if ((progress = (int) (((long) (elapsed << 8) << 16) / (duration << 8) >> 8)) > 256) {
            progress = 256;
        }
        if (direction == 0) {
            progress = 256 - progress;
        }
        int range = to - from;
        return from + ((int) ((long) (range << 8) * progress >> 8) >> 8);
    }

    private static boolean isMessageActive() {
        if (messageTimeout > 0) {
            return true;
        }
        return false;
    }

    private static void resetMessage() {
        messageStep = 0;
        messageTimeout = -1;
        checkTimer(8);
    }

    private static void showMessage(int unusedA, int unusedB, boolean blocking) {
        resetMessage();
        messageTime = 0;
        // The message stays active while messageTimeout is above 0. resetMessage sets it to -1.
        messageTimeout = 2000;
        messageBlocking = blocking;
        redrawAll = true;
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        // Only newPresses, newReleases and keysDown change here. isKeyPressed and isKeyHeld read
        // keysPressed and keysHeld.
        newPresses |= key;
        keysDown |= key;
    }

    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        newReleases |= key;
        keysDown &= ~key;
    }

    private static boolean isKeyHeld(int keys) {
        if ((keysHeld & keys) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int keys) {
        if ((keysPressed & keys) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        keysPressed = 0;
        keysHeld = 0;
        keysDown = 0;
        newPresses = 0;
        newReleases = 0;
    }

    // translates a device key code into the game's key bit
    private int mapKey(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            // Digits 0 to 9 map to bits 0 to 9. For example, '5' (53) gives 32.
            return 1 << keyCode - 48;
        }
        if (keyCode == -1) {
            return 1024;
        }
        if (keyCode == -3) {
            return 2048;
        }
        if (keyCode == -2) {
            return 4096;
        }
        if (keyCode == -4) {
            return 8192;
        }
        if (keyCode == -5) {
            return 262144;
        }
        if (keyCode == 42) {
            return 32768;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == -6) {
            return 131072;
        }
        if (keyCode == -7) {
            return 65536;
        }
        if (keyCode == 6) {
            return 131072;
        }
        if (keyCode == 7) {
            return 65536;
        }
        int gameAction;
        if ((gameAction = getGameAction(keyCode)) != 0) {
            keyCode = gameAction;
        }
        // Canvas game actions UP, LEFT, DOWN, RIGHT and FIRE map to the same bits as raw codes -1,
        // -3, -2, -4 and -5.
        if (keyCode == 1) {
            return 1024;
        }
        if (keyCode == 2) {
            return 2048;
        }
        if (keyCode == 6) {
            return 4096;
        }
        if (keyCode == 5) {
            return 8192;
        }
        if (keyCode == 8) {
            return 262144;
        }
        if (keyCode == 35) {
            return 16384;
        }
        if (keyCode == 42) {
            return 32768;
        }
        // Unmapped keys give 0, so pressing them sets no bit.
        return 0;
    }
}
