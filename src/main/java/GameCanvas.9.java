import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static int[] workBuffer;
    static int currentLevel2;
    private static int[] colorTable3;
    private static int stateValue;
    private static boolean canvasReady = false;
    public static BitmapFont[] layers = new BitmapFont[2];
    private static int activeKeys;
    private static int gameFlag;
    private static int subState;
    private static int selectedTileX2;
    private static int selectedTileY2;
    private static short[] buttonIds;
    public static int screenWidth2;
    public static int screenHeight2;
    private static int cameraY2;
    private static int pixelX3;
    private static int clipTop;
    private static int cameraMode;

    // ── Tick counter ──
    private static int tickValue;
    private static int tickAccumulator;
    private static int tickState;
    private static int readPos;
    private static int tickSpeed;

    private static int countK;
    private static int columnCount;
    private static int mode;
    private static int dirtyFlags;
    private static short[] extraIds;

    // ── Fonts and tiles ──
    private static BitmapFont[] bitmaps;
    private static short[][] tileMaps;

    private static boolean fullRedraw;
    private static boolean dirty3;
    private static short[] slotIds;
    private static boolean overlayActive;
    private static byte facing;
    private static byte direction;
    static int focusIndex;
    private static boolean paused;
    private static int flagBits2;
    private static String labelText;
    private static byte[] charMap;
    private static byte[] charClassMap;
    private static int savedWidth;
    private static short[][] abilityTable;
    private static short[][] frameCols;
    private static short[] entityPositions2;
    private static short[] auxTable;
    private static short selectedId;
    private static boolean pendingRefresh;
    private static short[] pointTable;
    private static short[] rowTable;
    private static short[] colTable;
    private static short[] statusTable;
    private static byte[] textBytes;
    private static byte[] nameBytes;
    public static int[] categoryValues;
    public static Entity[] entities;

    // ── Cursor snapshots ──
    private static int[] cursorPixelX;
    private static int[] cursorPixelY;
    private static int[] boundMinX;
    private static int[] boundMaxX;
    private static int[] boundMinY;
    private static int[] boundMaxY;
    private static int[] drawFlags;
    private static int activeCursor;

    private static int[] lineBreaks;
    private static boolean gameActive;
    public static boolean active;
    private static int[] actionIds;
    private static short bannerState;
    private static int chapter;
    private static int frameCounter2;

    /**
     * Runs the entry just below the given stack index with the given dirty flags raised.
     */
    private static void detachNode(int index, int flags) {
        // The flags stay raised only for the nested run and are then cleared to 0, not restored.
        // The same goes for the bannerState nesting count.
        dirtyFlags |= flags;
        bannerState++;
        int prev = index - 1;
        if (prev >= 0) {
            if (actionIds[prev] != -1) {
                setFlag(actionIds[prev], 1);
            }
            // The top bit of a colorTable3 entry is a flag, so it is masked off to get the node
            // id. At index 0 there is no entry below, and only the flags are touched.
            runNode(colorTable3[prev] & 0x7FFFFFFF, prev, 3);
        }
        bannerState--;
        dirtyFlags = 0;
    }

    private static int nextNodeIndex(int startIndex) {
        int next = startIndex + 1;
        // Valid stack indices run up to currentLevel2 inclusive. Past the top, this returns -1.
        if (next <= currentLevel2) {
            return colorTable3[next] & 0x7FFFFFFF;
        }
        return -1;
    }

    private static void drawHud() {
        int entityCount = entities.length;
        int paletteOffset = 0;
        Random rng = null;

        for (int i = 0; i < entityCount; ++i) {
            Entity entity = entities[i];
            // Only entities with bit 2 of attribute 6 get a HUD marker. Attribute 5 holds the
            // marker animation id plus 1, where 0 means none and -1 means it must be created.
            if (((short) entity.attributes[6] & 2) == 0) {
                continue;
            }
            // With bit 1 set, an entity whose values[4] is exactly 65536 passes even when its bits
            // do not match.
            if ((flagBits2 & 1) != 0) {
                int playerColor = entities[i].values[4];
                if ((flagBits2 & playerColor) == 0) {
                    int entityColor2 = entities[i].values[4];
                    if (entityColor2 != 65536) {
                        continue;
                    }
                }
            } else if ((flagBits2 & entities[i].values[4]) == 0) {
                continue;
            }
            if (!paused) {
                if ((short) entities[i].attributes[5] <= 0) {
                    continue;
                }
                // While not paused, existing markers are finished and unfrozen, and attribute 5 is
                // set to -1 so they are rebuilt on the next paused pass.
                markFinished((short) ((short) entities[i].attributes[5] - 1));
                unfreeze((short) ((short) entities[i].attributes[5] - 1));
                entities[i].setAttribute(5, -1);
                continue;
            }
            if (mode == 3) {
                int enemyKind = getEnemyKind(i);
                if (enemyKind != -1 && countByCategory(2, 516, enemyKind) <= 0) {
                    continue;
                }
            }
            if ((short) entities[i].attributes[5] == -1) {
                // One generator serves the whole pass and is created only if a marker is built.
                if (rng == null) {
                    rng = new Random(System.currentTimeMillis());
                }
                BitmapFont font = bitmaps[6];
                Entity targetEntity = entities[i];
                // Markers are centred using half the entity's width and height from values[2] and
                // values[3].
                int centerX = screenToLocalX(entities[i].getX()) + (entities[i].values[2] >> 1);
                int centerY = screenToLocalY(entities[i].getY()) + (entities[i].values[3] >> 1);
                int label = addSimpleAnimation(font, 0, centerX, centerY, 2, 5, 2, false, false, -1, -1, 0, 0, 2);
                targetEntity.setAttribute(5, label + 1);
                setAnimationPalette((short) ((short) entities[i].attributes[5] - 1), 2, paletteOffset);
                int offsetStep = Math.abs(rng.nextInt()) % 3 + 1;
                int digitCount = font.getFrameCount(2);
                // Each new marker starts further along the palette by digitCount/offsetStep,
                // wrapping around. For example, 6 frames with step 2 moves the offset from 0 to 3.
                paletteOffset = (paletteOffset + (digitCount + digitCount / offsetStep)) % digitCount;
            } else if ((short) entities[i].attributes[5] > 0) {
                setPosition((short) ((short) entities[i].attributes[5] - 1),
                        screenToLocalX(entities[i].getX()) + (entities[i].values[2] >> 1),
                        screenToLocalY(entities[i].getY()) + (entities[i].values[3] >> 1));
            }
        }
    }

    /**
     * Speed is stored in 8.8 fixed point, and anything at or below zero becomes 1. For example, a
     * speed of 30 is stored as 7680.
     */
    private static void resetTicks(int speed) {
        int rate;
        if (speed > 0) {
            rate = speed;
        } else {
            rate = 1;
        }
        tickState = 0;
        tickValue = 0;
        tickAccumulator = 0;
        readPos = 0;
        tickSpeed = rate <<= 8;
    }

    /**
     * Once tickValue reaches maxAdvance, tickState latches at -1. From then on this always returns
     * maxAdvance and advanceTicks stops counting, until resetTicks is called.
     */
    private static int clampTicks(int maxAdvance) {
        if (tickState == -1) {
            return maxAdvance;
        }
        if (tickValue >= maxAdvance) {
            tickState = -1;
            return maxAdvance;
        }
        return tickValue;
    }

    /**
     * tickState is -1 once the ticks are clamped, so no further advance happens after that.
     */
    private static void advanceTicks() {
        if (tickState >= 0) {
            tickState++;
        }
        if (tickState >= 1) {
            // The fractional part stays in the accumulator between frames, but the remainder of
            // the division by 1000 is dropped each frame. For example, tickSpeed 7680 with a 50 ms
            // frame adds 384, giving tickValue 1 with 128/256 carried over. tickSpeed times
            // frameDelta is an int product.
            tickAccumulator += tickSpeed * frameDelta / 1000;
            tickValue = tickAccumulator >> 8;
            tickState = 0;
        }
    }

    /**
     * The clip rectangle is left set on gfx afterwards. stride must be positive or the loop never
     * ends.
     */
    private static void fillStripes(int pattern, int x, int y, int width, int height, int stride,
                                    Graphics gfx) {
        gfx.setColor(pattern);
        gfx.setClip(x, y, width, height);
        int right = x + width;
        int yEnd = y + height;
        while (y < yEnd) {
            // Each line reaches x + width, one pixel past the area, and the clip cuts that last
            // pixel off.
            gfx.drawLine(x, y, right, y);
            y += stride;
        }
    }

    /**
     * Sets the character range revealed by the next wrapped text draw.
     */
    public static final void setClipBounds(int width, int height) {
        // Both bounds count from the start of the line at lineStart, not from the start of text.
        // drawWrappedText resets them to -1, so they apply to a single call only.
        clipTop = width;
        cameraMode = height;
    }

    private static void applyEscapes(BitmapFont font, byte[] text, int start, int end) {
        int limit = end;
        if (limit > text.length) {
            limit = text.length;
        }
        // Every '^' is followed by one control byte, which is replayed on the font. The loop
        // always starts at 0, so the font state matches everything before the segment. The start
        // argument is not read.
        for (int i = 0; i < limit; ++i) {
            int escape = text[i] & 0xFF;
            if (escape == '^') {
                ++i;
                font.applyControl((byte) text[i]);
            }
        }
    }

    public static final int drawWrappedText(BitmapFont font, Graphics canvas,
                                            byte[] text, int x, int y, int anchor,
                                            int lineStart, int lineCount, int totalLines) {
        int wrappedLineCount = 0;
        int length = text.length;
        int[] lineEnds = lineBreaks;
        // lineBreaks must hold one slot per CR or LF byte plus one. A CR LF pair counts as two
        // breaks with an empty line between them.
        for (int i = 0; i < length; ++i) {
            byte b = text[i];
            if (b == 10 || b == 13) {
                lineEnds[wrappedLineCount++] = i;
            }
        }
        // The final entry marks the end of the last line, so an empty text still yields one line.
        lineEnds[wrappedLineCount++] = length;

        int visibleLines = lineCount == -1 ? wrappedLineCount : lineCount;
        int layoutLines = totalLines == -1 ? wrappedLineCount : totalLines;

        // This is the pixel distance between baselines, combining the font's extra spacing and the
        // height of its first glyph row.
        int lineHeight = font.getLineSpacing() + (font.heights[0] & 0xFF);
        if ((anchor & 32) != 0) {
            // Bit 32 anchors the block at its last line. Bit 2 centres it, because the multiply
            // happens before the shift. For example, lineHeight 10 with 3 lines moves y up 20 for
            // bit 32 and 10 for bit 2.
            y -= lineHeight * (layoutLines - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (layoutLines - 1) >> 1;
        }

        TextBounds.width = 0;
        // Spacing falls only between lines, but every line adds its glyph height. For example,
        // spacing 2, glyph height 8 and 3 lines gives 28.
        TextBounds.height = font.getLineSpacing() * (layoutLines - 1) + (font.heights[0] & 0xFF) * layoutLines;

        int lineLimit = lineStart + visibleLines;
        if (lineLimit > wrappedLineCount) {
            lineLimit = wrappedLineCount;
        }

        if (lineStart > 0) {
            int priorLine = lineStart - 1;
            // This turns the relative reveal bounds into absolute text offsets by adding the start
            // of the first shown line.
            clipTop += lineEnds[priorLine] + 1;
            cameraMode += lineEnds[priorLine] + 1;
            if (cameraMode >= text.length) {
                cameraMode = text.length;
            }
        }

        // Never stop right after an escape marker
        if (cameraMode > 0 && cameraMode < text.length) {
            int guard = text[cameraMode - 1] & 0xFF;
            if (guard == '^') {
                ++cameraMode;
            }
        }

        countK = 0;
        if (lineLimit > 0) {
            // Character count of the shown lines, excluding the break bytes.
            columnCount = lineEnds[lineLimit - 1] - 1 - (lineStart > 0 ? lineEnds[lineStart - 1] + 2 : 1);
        } else {
            columnCount = cameraMode - 1;
        }

        for (int idx = lineStart; idx < lineLimit; ++idx) {
            int drawX = x;
            // Each segment starts just past the previous break byte, so the break itself is never
            // drawn.
            int segmentStart = idx > 0 ? lineEnds[idx - 1] + 1 : 0;
            int segmentEnd = lineEnds[idx];
            if (cameraMode != -1 && cameraMode < segmentEnd) {
                segmentEnd = cameraMode;
            }
            if (segmentStart > cameraMode) {
                break;
            }
            if (clipTop <= segmentEnd) {
                // A reveal start inside this line draws the part before it only for measuring. The
                // visible draw then begins at clipTop, offset by that width plus one character
                // gap.
                if (clipTop > segmentStart) {
                    applyEscapes(font, text, 0, segmentStart);
                    BitmapFont.textStart = segmentStart;
                    BitmapFont.textEnd = clipTop;
                    font.measure(text, true);
                    drawX += BitmapFont.measuredWidth;
                    if (TextBounds.width < BitmapFont.measuredWidth) {
                        TextBounds.width = BitmapFont.measuredWidth;
                    }
                    if (BitmapFont.measuredWidth > 0) {
                        drawX += font.getCharSpacing();
                    }
                    BitmapFont.textStart = clipTop;
                } else {
                    // This limit is one byte further than the other branch, so a control pair
                    // right at the segment start is also applied.
                    applyEscapes(font, text, 0, segmentStart + 1);
                    BitmapFont.textStart = segmentStart;
                }
                BitmapFont.textEnd = segmentEnd;
                font.draw(canvas, text, drawX, y, anchor);
                // countK ends as the number of bytes actually drawn.
                countK += BitmapFont.textEnd - BitmapFont.textStart;
            }
            y += lineHeight;
        }

        // Clearing the range makes later measure and draw calls on the font use the whole text
        // again.
        BitmapFont.textStart = -1;
        BitmapFont.textEnd = -1;
        if (lineStart > 0) {
            cameraMode -= lineEnds[lineStart - 1] + 1;
        }
        readPos = 0;
        clipTop = -1;
        cameraMode = -1;
        applyStyleFlag(font, false);
        applyStyleAlt(font, false);
        // This is the number of lines found in text, not the number drawn.
        return wrappedLineCount;
    }

    public static final void applyStyleFlag(BitmapFont font, boolean bold) {
        if (font == null) {
            return;
        }
        // The style is scaled by 4 to match frame numbers. Only style 1 keeps frame 4, and every
        // other style falls back to frame 0. The bold argument is not read here.
        int style = font.getStyle() << 2;
        int target = 0;
        if (style == 4) {
            target = 4;
        }
        applyFrame(font, target);
    }

    public static final void applyStyleAlt(BitmapFont font, boolean bold) {
        if (font == null) {
            return;
        }
        int style = font.getStyle() << 2;
        int target = 0;
        // The current frame is remembered before switching to 8, so clearing the flag restores it.
        // Saving is skipped when already at 8 so a repeated call keeps the earlier value.
        if (bold) {
            if (style != 8) {
                savedWidth = style;
            }
            target = 8;
        } else {
            target = savedWidth;
        }
        applyFrame(font, target);
    }

    private static void initFonts() {
        int j;
        // The tables are built once and shared by both fonts through static fields on BitmapFont.
        if (charMap == null) {
            charMap = new byte[256];
            for (j = 0; j < 32; ++j) {
                charMap[j] = 0;
            }
            // Bytes 32 and above map to glyph byte-32, for example 'A' (65) to glyph 33. Bytes
            // below 32 share glyph 0 with the space.
            for (j = 32; j < 256; ++j) {
                charMap[j] = (byte) (j - 32);
            }
        }

        if (charClassMap == null) {
            charClassMap = new byte[256];
            for (j = 0; j < 256; ++j) {
                charClassMap[j] = 0;
            }

            charClassMap[0] = -107;
            charClassMap[8] = -109;
            charClassMap[9] = -111;
            charClassMap[25] = -112;
            charClassMap[30] = -108;
            charClassMap[31] = -64;
            charClassMap[32] = -63;
            charClassMap[33] = -62;
            charClassMap[34] = -61;
            charClassMap[35] = -60;
            charClassMap[38] = -57;
            charClassMap[39] = -56;
            charClassMap[40] = -55;
            charClassMap[41] = -54;
            charClassMap[42] = -53;
            charClassMap[43] = -52;
            charClassMap[44] = -51;
            charClassMap[45] = -50;
            charClassMap[46] = -49;
            charClassMap[48] = -47;
            charClassMap[49] = -46;
            charClassMap[50] = -45;
            charClassMap[51] = -44;
            charClassMap[52] = -43;
            charClassMap[53] = -42;
            charClassMap[56] = -39;
            charClassMap[57] = -38;
            charClassMap[58] = -37;
            charClassMap[59] = -36;
            charClassMap[60] = 124;
            charClassMap[62] = 125;
            charClassMap[80] = 126;
            charClassMap[86] = -123;
            charClassMap[104] = -120;
            charClassMap[105] = 127;
            charClassMap[107] = -128;
            charClassMap[130] = -126;
            charClassMap[161] = -125;
            charClassMap[163] = -124;
            charClassMap[134] = -121;
            charClassMap[169] = 91;

            for (j = 144; j <= 175; ++j) {
                charClassMap[j + 40] = (byte) (j - 52);
            }
        }

        if (layers[0] == null) {
            layers[0] = createSequence(34, -1, false, true, 0);
            BitmapFont.charMap = charMap;
            BitmapFont.charClasses = charClassMap;
            // Glyph 0 has width zero, so control bytes and spaces add only letter spacing.
            layers[0].charWidths[0] = 0;
            layers[0].charWidths[1] = 5;
            layers[0].charWidths[2] = 5;
            layers[0].charWidths[3] = 5;
            layers[0].charWidths[4] = 5;
            layers[0].charWidths[5] = 5;
            layers[0].charWidths[6] = 5;
            layers[0].charWidths[7] = 5;
            layers[0].charWidths[8] = 5;
            layers[0].charWidths[9] = 5;
            layers[0].charWidths[10] = 4;
            layers[0].charWidths[11] = 5;
            layers[0].charWidths[12] = 4;
            layers[0].charWidths[13] = 5;
            layers[0].charWidths[14] = 5;
            layers[0].charWidths[15] = 5;
            layers[0].charWidths[16] = 5;
            layers[0].charWidths[17] = 5;
            layers[0].charWidths[18] = 5;
            layers[0].charWidths[19] = 5;
            layers[0].charWidths[20] = 5;
            layers[0].charWidths[21] = 5;
            layers[0].charWidths[22] = 5;
            layers[0].charWidths[23] = 5;
            layers[0].charWidths[24] = 5;
        }
        // Fonts are created once, but their frame and spacing are reapplied on every call.
        applyFrame(layers[0], 0);
        applyFrameData(layers[0], 0);

        if (layers[1] == null) {
            layers[1] = createSequence(35, -1, false, true, 0);
            BitmapFont.charMap = charMap;
            BitmapFont.charClasses = charClassMap;
            layers[1].charWidths[0] = 0;
            layers[1].charWidths[1] = 7;
            layers[1].charWidths[2] = 7;
            layers[1].charWidths[3] = 6;
            layers[1].charWidths[4] = 7;
            layers[1].charWidths[5] = 7;
            layers[1].charWidths[6] = 7;
            layers[1].charWidths[7] = 6;
            layers[1].charWidths[8] = 6;
            layers[1].charWidths[9] = 6;
            layers[1].charWidths[10] = 4;
            layers[1].charWidths[11] = 4;
            layers[1].charWidths[12] = 3;
            layers[1].charWidths[13] = 7;
            layers[1].charWidths[14] = 7;
            layers[1].charWidths[15] = 7;
            layers[1].charWidths[16] = 7;
            layers[1].charWidths[17] = 7;
            layers[1].charWidths[18] = 7;
            layers[1].charWidths[19] = 4;
            layers[1].charWidths[20] = 7;
            layers[1].charWidths[21] = 7;
            layers[1].charWidths[22] = 7;
            layers[1].charWidths[23] = 7;
            layers[1].charWidths[24] = 7;
        }

        layers[1].setLetterSpacing(3);
        applyFrame(layers[1], 4);
        applyFrameData(layers[1], 4);
        layers[0].setLetterSpacing(3);
    }

    private static void countSlots(int slot) {
        short[] idxPtr = abilityTable[slot];
        int size = idxPtr.length;

        // Counts entries with bit 0 clear, and all entries, whose 0x1000 bit matches the filter
        int freeCount = 0;
        int totalCount = 0;

        // With slot 2 and active, only entries with bit 0x1000 set are counted. In every other
        // case only entries with that bit clear are counted.
        if (slot == 2 && active) {
            for (int i = 0; i < size; i++) {
                if ((0xFF & getPoint(idxPtr[i]) & 1) != 1 && (0xF000 & getPoint(idxPtr[i]) & 0x1000) == 0x1000) {
                    freeCount++;
                }
                if ((0xF000 & getPoint(idxPtr[i]) & 0x1000) == 0x1000) {
                    totalCount++;
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                if ((0xFF & getPoint(idxPtr[i]) & 1) != 1 && (0xF000 & getPoint(idxPtr[i]) & 0x1000) != 0x1000) {
                    freeCount++;
                }
                if ((0xF000 & getPoint(idxPtr[i]) & 0x1000) != 0x1000) {
                    totalCount++;
                }
            }
        }

        setObjectField(1, 10, 2, freeCount);
        setObjectField(1, 10, 4, totalCount);

        if (freeCount > 0) {
            setObjectField(1, 10, 1, 11);
        }

        // Rows are disabled in modes 3 and 4, and in mode 1 while tasks run, for slots 3 and 4, or
        // with no focused entity.
        boolean enable = true;
        if (mode == 4) enable = false;
        if (mode == 3) enable = false;

        if (mode == 1 && hasActiveTasks()) {
            enable = false;
        }
        if (mode == 1 && (slot == 3 || slot == 4)) {
            enable = false;
        }
        if (mode == 1 && focusIndex < 0) {
            enable = false;
        }

        // Toggle rows 1..4 for container 10
        for (int row = 1; row <= 4; row++) {
            toggleObjectFlag(10, row, enable);
        }
    }

    private static int findTopSlot() {
        // Scans rows 12 down to 8 and maps the first hit to 5 down to 1. Zero means none was
        // found.
        for (int i = 12; i > 7; --i) {
            if (hasTileValue(0, i, 1)) {
                return i - 6 - 1;
            }
        }
        return 0;
    }

    private static void updateRecipeCounts() {
        int slot = findTopSlot();
        // findTopSlot can return 5, but frameCols is only indexed up to 4.
        if (slot > 4) {
            slot = 4;
        }

        int count1 = 0;
        int count2 = 0;

        short[] recipeSlots = frameCols[slot];
        int size = recipeSlots.length;

        for (int i = 0; i < size; i++) {
            int v = readTile(recipeSlots[i]);
            int v1 = 1;

            if (v == v1) {
                count1++;
                continue;
            }
            v1 = 2;
            if (v == v1) {
                count2++;
            }
        }

        setObjectField(1, 10, 6, count2);
        // Field 8 shows the combined count of tiles with value 1 or 2. Other values are ignored.
        setObjectField(1, 10, 8, count1 + count2);

        if (count2 > 0) {
            setObjectField(1, 10, 5, 15);
        }

        // Enable elements 5..8 in section 10
        for (int row = 5; row <= 8; row++) {
            toggleObjectFlag(10, row, true);
        }
    }

    private static void handleInput() {
        if (!gameActive) {
            return;
        }

        // This snapshot of the frame number is taken before any early return.
        frameCounter2 = frameCounter;

        if (focusIndex != -1) {
            setStatusRow(7);
            Entity target = entities[focusIndex];

            int slot5IndexIfAny = target.values[5];
            if (slot5IndexIfAny != -1) {
                // Records in entityPositions2 are 6 shorts wide, and bit 0 of the first one
                // selects the animation path instead of selection.
                int flags5 = entityPositions2[slot5IndexIfAny * 6];
                if ((flags5 & 0x00000001) == 1) {
                    playAnimation(entities[focusIndex].values[7], 0);
                    clearFlagBits();
                    clearSlot(0x00000010);
                    return;
                }
            }

            selectEntity(entities[focusIndex].values[8]);
            return;
        }

        boolean hasEnableEditor = hasStateFlags(2, 15);
        // A pending chapter command runs once and is then cleared to -1.
        if (hasEnableEditor && chapter != -1) {
            handleCommand(chapter, 0);
            chapter = -1;
            return;
        }

        if (hasStateFlags(16, 65520) && (hasStateFlags(1, 15) || hasStateFlags(2, 15))) {
            pushSpriteState(
                    cursorPixelX[activeCursor],
                    cursorPixelY[activeCursor],
                    drawFlags[activeCursor],
                    boundMinX[activeCursor],
                    boundMaxX[activeCursor],
                    boundMinY[activeCursor],
                    boundMaxY[activeCursor],
                    0x0000010F
            );

            clearFlags(16);

            addFlags(128 | (hasStateFlags(2, 15) ? 2 : 0));
        }
    }

    private static void enableSideMenus() {
        toggleObjectFlag(8, 5, true);
        toggleObjectFlag(8, 7, true);
        toggleObjectFlag(8, 6, true);
    }

    private static void enableTopMenus() {
        toggleObjectFlag(8, 2, true);
        toggleObjectFlag(8, 3, true);

        dirty3 = true;
        setAnimationFlag(buttonIds[2], true);

        // While button 2 exists, row 3 is switched back off right after being enabled.
        if (buttonIds[2] != -1) {
            toggleObjectFlag(8, 3, false);
            setObjectField(1, 8, 3, 4);
        }
    }

    private static void disableSideMenus() {
        toggleObjectFlag(8, 5, false);
        toggleObjectFlag(8, 7, false);
        toggleObjectFlag(8, 6, false);
    }

    private static void disableTopMenus() {
        toggleObjectFlag(8, 1, false);
        toggleObjectFlag(8, 4, false);
        setObjectField(1, 8, 4, 3);
        fullRedraw = false;

        setAnimationFlag(buttonIds[1], false);
    }

    private static void disableBottomMenus() {
        toggleObjectFlag(8, 2, false);
        toggleObjectFlag(8, 3, false);
        dirty3 = false;
        setAnimationFlag(buttonIds[2], false);

        if (buttonIds[2] != -1) {
            toggleObjectFlag(8, 3, false);
        }
    }

    private static void toggleOptionRow() {
        // release returns the id to keep, so it must be written back into buttonIds.
        buttonIds[2] = release(buttonIds[2]);
        removeEffect(8, 2);
        setEffectFlag(8, 3);
    }

    private static short makeLabelIcon(int labelId) {
        // Add a simple animation with zero offsets into bitmaps[5]
        short effectId = addSimpleAnimation(bitmaps[5], 0, 0, 0,
                labelId, 2, 2,
                false, false,
                -1, -1,
                0, 0, 2);

        // New label icons start hidden until a caller shows them.
        setAnimationFlag(effectId, false);
        return effectId;
    }

    private static void drawSlotIcons(int x1, int y1, int x2, int y2, int mode) {
        if (mode == 0) {
            setPosition(buttonIds[22], x1 + 2, y1);
            setPosition(buttonIds[23], x2 + 2, y2);

            setAnimationFlag(buttonIds[22], true);
            setAnimationFlag(buttonIds[23], true);
            return;
        }

        if (mode == 1) {
            setPosition(buttonIds[16], x2 + 2, y1);
            setPosition(buttonIds[17], x1 + 2, y2);

            setAnimationFlag(buttonIds[16], true);
            setAnimationFlag(buttonIds[17], true);
            return;
        }
        if (mode == 2) {
            setPosition(buttonIds[16], x1 + 2, y1);
            setPosition(buttonIds[17], x2 + 2, y2);

            setAnimationFlag(buttonIds[16], true);
            setAnimationFlag(buttonIds[17], true);
            return;
        }
        if (mode == 3) {
            setPosition(buttonIds[18], x1 + 3, y1);
            setPosition(buttonIds[19], x2 + 3, y2);

            setAnimationFlag(buttonIds[18], true);
            setAnimationFlag(buttonIds[19], true);
        }
    }

    private static void drawSlotIconsForward(int x1, int y1, int x2, int y2, int mode) {
        drawSlotIcons(x1, y1, x2, y2, mode);
    }

    private static void setStatusRow(int statusCode) {
        setObjectField(1, 8, 5, statusCode);

        // Status codes 6 and 7 draw the stripe with value 8, and all others with 0.
        if (statusCode == 7 || statusCode == 6) {
            drawStripe(8, 7, 8);
        } else {
            drawStripe(8, 7, 0);
        }
    }

    private static void refreshMenuState() {
        if (mode == 3 || mode == 4) {
            toggleObjectFlag(10, 3, false);
            toggleObjectFlag(10, 4, false);
        } else {
            toggleObjectFlag(10, 3, true);
            toggleObjectFlag(10, 4, true);
        }
    }

    private static void selectIndex(int index) {
        playAnimation(index, 0);
        setFlag(10, 1);
    }

    private static void configureMenu(int statusMode, int dragHandleIcons, int showTopRow, int showOptionsRow) {
        setStatusRow(5);
        setObjectField(1, 8, 7, statusMode);

        if (statusMode != -1) {
            enableSideMenus();
        } else {
            disableSideMenus();
        }

        if (showTopRow == 1) {
            toggleObjectFlag(8, 1, true);
            toggleObjectFlag(8, 4, true);

            setObjectField(1, 8, 4, 3);

            fullRedraw = true;
            setAnimationFlag(buttonIds[1], true);

            // While button 1 exists, row 4 stays disabled even though the top row is shown.
            if (buttonIds[1] != -1) {
                toggleObjectFlag(8, 4, false);
                setObjectField(1, 8, 4, 3);
            }
        } else {
            disableTopMenus();
        }

        if (showOptionsRow == 1) {
            enableTopMenus();
        } else {
            disableBottomMenus();
        }

        toggleObjectFlag(8, 6, false);
    }

    private static void advanceFrame() {
        if (!gameActive) {
            return;
        }

        // The 0x4000 command returns early, so 0x8000 is not handled in the same frame.
        if (dirty3 && hasFlag(0x4000)) {
            handleCommand(21, 0);
            return;
        }

        if (fullRedraw && hasFlag(0x8000)) {
            if (mode == 1) {
                // In mode 1, the node on top of the stack decides the command: 45 for node 17, and
                // 46 otherwise.
                int entity = colorTable3[currentLevel2] & 0x7FFFFFFF;
                if (entity == 17) {
                    handleCommand(45, 0);
                } else {
                    handleCommand(46, 0);
                }
            } else {
                handleCommand(7, 0);
            }
        }

    }

}
