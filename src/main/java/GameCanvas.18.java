import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    public static boolean running = true;
    private static int frameCounter = 0;
    private static boolean frameLimited = true;
    private static int readPos;
    private static boolean paused = false;
    private static byte[][][] tileData;
    private static byte[][][] bankCache;
    public static byte[] fileIndex;
    private static int[] counters2;
    public static Sprite[] layers = new Sprite[2];
    private static int cursorX3;
    private static int cursorY2;
    private static short[] palette;
    private static boolean dirty;
    private static boolean dirty2 = false;
    private static short[] buttonIds;
    private static int cursorX;
    private static int countJ;
    private static int countK;
    private static int columnCount;
    private static int mode;
    public static int currentSprite;
    private static int bufferLimit;
    private static int bufferMark;
    private static int cameraMode2;
    private static int dirtyFlags;
    private static short[] clipRect;
    public static int animFrame3;
    private static Sprite[] bitmaps;
    private static Sprite[] audioClips;
    private static short[] statusFlags;
    private static boolean fullRedraw;
    private static boolean busy;
    private static boolean hasResult;
    private static int drawFlags2Count;
    private static int countS;
    private static int bulletX;
    private static int[] cellIndex;
    private static int cellCount;
    private static int visibleRows;
    private static int anchorX;
    private static int animCounter;
    private static int animFrame2;
    private static int flagBits2;
    private static int selectionState;
    private static String statusText;
    private static byte[] charClassMap;
    private static short[] entityStats;
    private static short[][] itemTable;
    private static short[] itemCounts2;
    private static short[][] abilityTable;
    private static short[][] frameCols;
    private static short[][] abilityTable2;
    private static short[] entityPositions2;
    private static short[][] bgTiles;
    public static int[] candidateBuffer;
    public static int[] animTimes;
    private static short flagBits;
    private static short[] enemyHp;
    private static int animTick;
    private static Sprite[] actors;
    private static short[] posY;
    private static short[] animTimer2;
    private static int[] animTargetD;
    private static byte[] dialogBytes;
    private static byte[][] collisionMap;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferWidth2;
    private static int bufferHeight2;
    public static Sprite2[] sprites;
    public static Sprite2[] entities;
    public static Sprite2 player;
    private static int animStep;
    private static short[] dropValues;
    private static Sprite[] itemSprites;
    private static long[][] timeline;
    private static int[] itemCounts;
    public static int[] groupIds;
    public static boolean[] flags;
    private static int[] cursorPixelX;
    private static int[] cursorPixelY;
    private static int[] animFrame;
    private static int[] boundMinX;
    private static int[] boundMaxX;
    private static int[] boundMinY;
    private static int[] boundMaxY;
    private static int[] drawFlags;
    private static short[][] gridValues;
    private static int activeGridIndex;
    private static Sprite mainLayer;
    private static short[] eventTypes;
    private static int[] eventArgs;
    private static short currentFrame2;
    private static short hudY;
    private static int eventReady;
    private static int hudTimer2;
    private static boolean hudFlag;
    private static int baseRow;
    private static int cursorTarget;
    private static int menuX;
    private static int menuY;
    private static int arrowX;
    private static int arrowY;
    private static boolean cursorMoved;
    private static int cursorShift;
    private static int cursorDelta;
    private static boolean hudFlag3;
    private static int hudKills2;
    private static int hudTime;
    private static int hudTime2;
    private static boolean backPending;
    private static short[] actionValues;
    private static short[][] commandTable;
    private static boolean[] actionFlags2;
    private static short[][] actionTable;
    private static short[][] buttonTable;
    private static int[] actionIds;
    private static short[] entityStats2;
    private static int hudValue17;

    // Phase 0 enters, 1 leaves, 2 runs the next queued loading step, 3 draws the loading screen.
    private static void runPhase(int screen, int phase) {
        // The whole step is skipped while a fade runs, so the queue only moves on once the fade
        // ends. hudY is advanced only at the bottom of this branch, so a case that returns early
        // is run again on the next call.
        if (phase == 2) {
            if (isFading()) {
                return;
            }
            short type = eventTypes[hudY];
            int arg = eventArgs[hudY];
            switch (type) {
            case 0:
                if (backBuffer == null) {
                    // The back buffer is created once at 144 by 120 and reused on later loads.
                    backBuffer = Image.createImage(144, 120);
                    bufferWidth2 = 144;
                    bufferHeight2 = 120;
                }
                if (backGraphics == null) {
                    backGraphics = backBuffer.getGraphics();
                }
                break;
            case 1:
                buttonIds[22] = readShortAt(3);
                buttonIds[23] = readShortAt(1);
                buttonIds[18] = readShortAt(14);
                buttonIds[19] = readShortAt(15);
                buttonIds[20] = readShortAt(16);
                buttonIds[21] = readShortAt(17);
                buttonIds[16] = readShortAt(2);
                buttonIds[17] = readShortAt(0);
                buttonIds[13] = readShortAt(8);
                buttonIds[12] = readShortAt(7);
                buttonIds[15] = readShortAt(21);
                buttonIds[14] = readShortAt(20);
                gridValues = new short[5][6];
                boundMinX = new int[5];
                boundMaxX = new int[5];
                boundMinY = new int[5];
                boundMaxY = new int[5];
                cursorPixelX = new int[5];
                cursorPixelY = new int[5];
                animFrame = new int[5];
                drawFlags = new int[5];

                // Every grid cell starts at -1, and activeGridIndex starts at -1 as well.
                for (int row = 0; row < 5; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        gridValues[row][col] = -1;
                    }

                    drawFlags[row] = 0;
                }

                activeGridIndex = -1;
                break;
            case 2:
                loadBank(arg);
                break;
            case 3:
                initFonts();
                break;
            case 4:
                flagBits2 = 1;
                clipRect[0] = 0;
                clipRect[1] = 12;
                clipRect[2] = 128;
                clipRect[3] = 108;
                animFrame3 = (flagBits & 8) == 8 ? 19 : 3;
                break;
            case 5:
                // arg packs the slot in its high 16 bits and the resource in its low 16. For
                // example, 0x00030005 puts resource 5 in slot 3.
                bitmaps[arg >> 16] = createSequence(arg & 0xffff, -1, true, false, 0);
                break;
            case 6:
                SoundManager.init();
                loadBank(8);
                SoundManager.prepare(71);
                SoundManager.prepare(72);
                SoundManager.prepare(73);
                SoundManager.prepare(74);
                SoundManager.prepare(75);
                SoundManager.prepare(76);
                SoundManager.prepare(77);
                SoundManager.prepare(78);
                SoundManager.prepare(79);
                SoundManager.prepare(80);
                SoundManager.prepare(81);
                SoundManager.prepare(82);
                SoundManager.prepare(83);
                SoundManager.prepare(84);
                SoundManager.prepare(85);
                SoundManager.prepare(86);
                SoundManager.prepare(87);
                SoundManager.prepare(88);
                SoundManager.prepare(89);
                SoundManager.prepare(90);
                // Bank 8 is only needed while the sounds are prepared, so its cache entry is
                // dropped straight after.
                bankCache[8] = null;
                break;
            case 7:
                allocTileBlocks();
                break;
            case 8: {
                byte[] block = readBlock(36);
                DataInputStream stream;
                // The tables are read back to back from one stream, so this order must match the
                // block layout exactly.
                actionTable = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 3);
                buttonTable = readShortTable(stream, 8);
                actionValues = readShortArray(stream, 14);
                commandTable = readShortTable(stream, 4);
                entityStats2 = readShortArray(stream, 3);
                actionFlags2 = new boolean[2];
                break;
            }
            case 9: {
                // Same packing as step 5: the slot is in the high half and the resource in the low
                // half. A slot that is already filled is kept.
                int slot = arg >> 16;
                int resource = arg & 0xffff;
                if (audioClips[slot] == null) {
                    audioClips[slot] = createSequence(resource, 0, true, false, 0);
                }
                break;
            }
            // Every path through this step returns before hudY is advanced, so the queue stays
            // here and repeats the step until another state takes over.
            case 10:
                if (hudFlag) {
                    if (hasFlag(262176)) {
                        clearAll();
                    }

                    return;
                }

                if (actionIds[screen] == 12) {
                    toggleObjectFlag(12, 10, true);
                    toggleObjectFlag(12, 9, true);
                    toggleObjectFlag(12, 11, false);
                    hudFlag = true;
                    frameLimited = true;
                    return;
                }

                clearAll();
                return;
            case 11:
                initSession();
                break;
            case 12: {
                byte[] block = readBlock(42);
                DataInputStream stream;
                enemyHp = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 1);
                int total = 0;

                for (int i = 0; i < itemCounts.length; ++i) {
                    total += itemCounts[i];
                    // This step relies on itemCounts and collisionMap from step 21, so step 21
                    // must run first. Entries from index 11 onward take each group's item count
                    // plus its collision byte length.
                    enemyHp[i + 11] = (short) (itemCounts[i] + collisionMap[i].length);
                }

                // Both arrays get one slot per item across all groups. Every slot starts at -1 and
                // true before refreshGroups runs.
                groupIds = new int[total];
                flags = new boolean[total];

                for (int i = 0; i < total; ++i) {
                    groupIds[i] = -1;
                    flags[i] = true;
                }

                refreshGroups();
                break;
            }
            case 13:
                loadRecordStore();
                break;
            case 14:
                clearSaveData();
                saveRecordStore();
                break;
            case 15:
                // Bit 0 is cleared before the sections are written, so the saved data never has it
                // set.
                flagBits &= ~1;
                writeAllSections();
                saveRecordStore();
                break;
            case 16:
                updateUnits();
                writeSection(2);
                readSectionsForMode();
                writeSectionsForMode();
                buildIndexList();
                break;
            case 17:
                if (player.soundIds[12] != -1) {
                    SoundManager.prepare(player.soundIds[12]);
                    dirty2 = true;
                }
                break;
            case 18: {
                Sprite2 sprite = sprites[arg];
                if (itemSprites == null) {
                    // The array is sized from animStep only on first use. animStep is then set to
                    // 0 at the end of this step.
                    itemSprites = new Sprite[animStep];
                }

                if (sprite.isActive()) {
                    Sprite item = itemSprites[sprite.slotIndex];
                    // The lookup goes through animTimes and then candidateBuffer, so step 20 must
                    // have loaded both.
                    int resource = candidateBuffer[animTimes[(short) sprite.frameIds[0]]];
                    if (sprites[arg].isActive() && item == null) {
                        (item = createSequence(resource, -1, true, false, 0)).setFrame(0);
                    }

                    itemSprites[sprite.slotIndex] = item;
                }

                animStep = 0;
                dropValues = null;
                break;
            }
            case 19:
                updateCounters();
                resetLevel();
                break;
            case 20: {
                byte[] block = readBlock(43);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));

                // A failed read is swallowed and leaves the field with its previous value. Later
                // reads in the same try block are skipped.
                try {
                    candidateBuffer = readIntArray(stream, 1);
                    animTimes = readIntArray(stream, 1);
                    dialogBytes = readByteArray(stream, 1);
                } catch (Exception ex) {
                }

                byte[] paletteBlock = readBlock(70);
                DataInputStream paletteStream = new DataInputStream(new ByteArrayInputStream(paletteBlock));

                try {
                    palette = readShortArray(paletteStream, 1);
                } catch (Exception ex) {
                }
                break;
            }
            case 21: {
                byte[] block = readBlock(37);
                DataInputStream stream;
                itemCounts2 = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 12);
                abilityTable = readShortTable(stream, 1);
                frameCols = readShortTable(stream, 1);
                int count;
                // itemCounts2 holds rows of 12 shorts. Column 10 is the group's item count and
                // column 11 its collision byte length. For example, 36 shorts give 3 rows, and row
                // 1 reads indices 22 and 23.
                itemCounts = new int[count = itemCounts2.length / 12];
                collisionMap = new byte[count][];

                for (int i = 0; i < count; i++) {
                    int base = i * 12;
                    itemCounts[i] = itemCounts2[base + 10];
                    collisionMap[i] = new byte[itemCounts2[base + 11]];
                }
                break;
            }
            case 22:
                loadPackedData(arg);
                break;
            case 23:
                parseSprites(arg, 23);
                break;
            case 24:
                parseSprites(arg, 24);
                break;
            case 25:
                parseSprites(arg, 25);
                break;
            case 26:
                parseSprites(arg, 26);
                break;
            case 27:
                parseSprites(arg, 27);
                break;
            case 28:
                parseSprites(arg, 28);
                break;
            case 29:
                parseSprites(arg, 29);
                break;
            case 30:
                parseSprites(arg, 30);
                break;
            case 31:
                parseSprites(arg, 31);
                break;
            case 32:
                parseSprites(arg, 32);
                break;
            case 33:
                compactIds();
                break;
            case 35:
                loadLevelLayouts(arg);
                break;
            case 36: {
                byte[] block = readBlock(40);
                DataInputStream stream;
                bgTiles = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 4);
                resetCursorPos();
                break;
            }
            case 37:
                loadLevel(arg);
                currentSprite = mode;
                break;
            case 38: {
                byte[] block = readBlock(38);
                DataInputStream stream;
                itemTable = readShortTable(stream = new DataInputStream(new ByteArrayInputStream(block)), 2);
                entityStats = readShortArray(stream, 3);
                readShortTable(stream, 1);
                break;
            }
            case 39: {
                byte[] block = readBlock(39);
                DataInputStream stream;
                entityPositions2 = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(block)), 6);
                resetCursorPos();
                break;
            }
            case 40:
                if (eventReady != 4) {
                    setLastSelected(12);
                    // abilityTable2[0][0] holds a count n, and the two values used start at 1 +
                    // 2n. For example, with n = 2 and a row length of 30, there are (30 - 26) / 2
                    // = 2 pairs after the header. With frameCounter 5 the offset is 22 + (5 % 2 <<
                    // 1) = 24, so field 7 reads index 29 and hudTimer2 reads index 28.
                    setField(1, 12, 5, abilityTable2[0][1 + (abilityTable2[0][0] << 1)]);
                    setField(1, 12, 6, abilityTable2[0][2 + (abilityTable2[0][0] << 1)]);
                    setField(1, 12, 3, 0);
                    int offset = 22 + (frameCounter
                            % ((abilityTable2[0].length - (22 + (abilityTable2[0][0] << 1))) / 2) << 1);
                    setField(1, 12, 7, abilityTable2[0][offset + 1 + (abilityTable2[0][0] << 1)]);
                    hudTimer2 = abilityTable2[0][offset + (abilityTable2[0][0] << 1)];
                    if (mode != -1) {
                        // With a mode selected, field 8 takes column 2 of that mode's 12-short row
                        // in itemCounts2. Without one it gets -1.
                        setField(1, 12, 8, itemCounts2[mode * 12 + 2]);
                    } else {
                        setField(1, 12, 8, -1);
                    }
                }

                startFade(0, 2000, true);
                break;
            case 41:
                releaseBank(arg, -1);
                break;
            case 43:
                if (arg != -1) {
                    releaseBank(0, arg);
                }
                break;
            case 45:
                enterState(24, false);
                return;
            case 46:
                bankCache[arg] = null;
                break;
            case 47:
                releaseBank(6, -1);
                break;
            case 48: {
                byte[] block = readBlock(41);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(block));

                try {
                    abilityTable2 = readShortTable(stream, 1);
                } catch (Exception ex) {
                }
                break;
            }
            case 49:
                SoundManager.stop();
                break;
            case 50:
                checkConditions(timeline, -1L, -1);
                break;
            default:
                break;
            }

            ++hudY;
            return;
        }
        if (phase == 3) {
            if (!isFading()) {
                if (actionIds[screen] != -1) {
                    drawScreen(actionIds[screen], 0, 0);
                    // currentFrame2 must be at least 2 here, or the division by zero throws. For
                    // example, with currentFrame2 = 11 and hudY = 5, progress is 5 * 96 / 10 = 48,
                    // so the bar runs from x 40 to 88, centred inside the 96 pixel outline that
                    // starts at x 16.
                    int progress = hudY * 96 / (currentFrame2 - 1);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(-38400);
                    screenGraphics.fillRect(64 - (progress >> 1), 133, progress, 3);
                    screenGraphics.setColor(-2236963);
                    screenGraphics.drawRect(16, 133, 96, 3);
                    return;
                }

                if (eventReady == 0) {
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    if (layers[1] != null) {
                        if (mainLayer != null) {
                            // The main layer is released and disposed before layer 1 is drawn in
                            // its place, and this happens only once because mainLayer is cleared.
                            releaseResource(findSprite(mainLayer, 0));
                            mainLayer.dispose();
                            mainLayer = null;
                        }

                        layers[1].draw(screenGraphics, getChunk(4099), 64, 80, 3);
                        screenGraphics.setColor(-38400);
                        // In this view the bar grows by 2 pixels per completed step, and the
                        // outline is 2 * currentFrame2 pixels wide, both centred on x 64.
                        screenGraphics.fillRect(64 - hudY, 131, hudY << 1, 3);
                        screenGraphics.setColor(-2236963);
                        screenGraphics.drawRect(64 - currentFrame2, 131, currentFrame2 << 1, 3);
                        return;
                    }
                } else if (eventReady == 2) {
                    drawResource(4099, 0, 112, 128, 6, 2304, false);
                    return;
                }
            }
        } else if (phase == 0) {
            // Entering restarts the loading queue at its first step.
            hudY = 0;
            resetFade();
            // For eventReady values other than 0 and 2, the object flags are switched and the rest
            // of entry is skipped.
            if (eventReady != 0 && eventReady != 2) {
                toggleObjectFlag(12, 9, false);
                toggleObjectFlag(12, 10, false);
                toggleObjectFlag(12, 11, true);
                toggleObjectFlag(12, 3, true);
                return;
            }
        } else if (phase == 1) {
            // Leaving clears the step count and the HUD timer, so the next load starts from an
            // empty state.
            hudTimer2 = -1;
            currentFrame2 = 0;
            if (eventReady == 4) {
                startFade(0, 2000, false);
            }

            if (backPending) {
                disposeItem(2);
                return;
            }
        } else if (phase == 5) {
            hudFlag = false;
            frameLimited = false;
        } else if (phase == 4) {
            if (buttonIds[3] != -1) {
                short actorId = buttonIds[3];
                releaseImage(actors[actorId]);
                // The slot takes whatever release returns instead of keeping the old id.
                buttonIds[3] = release(buttonIds[3]);
            }

            frameLimited = true;
        }
    }

    /**
     * The first int of each of data files 0 to 7 is summed to size the chunk table. If a file
     * fails to open or read, summing stops and the table is sized from the files counted so far.
     */
    private static void allocTileBlocks() {
        tileData = null;
        int total = 0;

        try {
            for (int i = 0; i < 8; ++i) {
                DataInputStream stream = openDataFile(i + 0);
                total += stream.readInt();
                stream.close();
            }
        } catch (Exception ex) {
        }

        tileData = new byte[total][][];
    }

    private static void releaseBank(int bank, int chunk) {
        loadBank(bank);

        int first;
        // This finds the first fileIndex entry that belongs to the bank. The bank's chunks are
        // taken to be consecutive from there, one per entry in bankCache[bank]. If no entry
        // matches, first equals fileIndex.length.
        for (first = 0; first < fileIndex.length && fileIndex[first] != bank; first++) {
        }

        // A non-negative chunk is an absolute chunk index, and only that one chunk is unpacked. A
        // negative chunk unpacks every chunk in the bank.
        if (chunk >= 0) {
            loadChunk(chunk);
        } else {
            for (int i = 0; i < bankCache[bank].length; ++i) {
                loadChunk(first + i);
            }
        }

        // The raw bank is dropped once its chunks have been unpacked into tileData.
        bankCache[bank] = null;
    }

    // Format: unsigned short entry count, then per entry a length byte (255 means an
    // unsigned short length follows) and the entry bytes.
    private static byte[][] loadChunk(int index) {
        int blockId = index;
        // Chunks are unpacked once and cached. Any read error leaves the slot null, so null is
        // returned and the next call tries again.
        if (tileData[index] == null) {
            try {
                DataInputStream stream;
                byte[][] entries = new byte[(stream = new DataInputStream(new ByteArrayInputStream(readBlock(blockId))))
                        .readUnsignedShort()][];

                for (int i = 0; i < entries.length; ++i) {
                    int length;
                    if ((length = stream.readUnsignedByte()) == 255) {
                        length = stream.readUnsignedShort();
                    }

                    entries[i] = new byte[length];
                    stream.readFully(entries[i]);
                }

                tileData[index] = entries;
                stream.close();
            } catch (Exception ex) {
            }
        }

        return tileData[index];
    }

    private static void resetCursorPos() {
        baseRow = 0;
        cursorTarget = 0;
    }

    private static void setStage(int row) {
        baseRow = row;
        cursorTarget = row;
        cursorMoved = false;
        hudTime2 = 0;
        enterState(buttonIds[4], true);
        buttonIds[7] = release(buttonIds[7]);
        // The value read is the fourth of the six values in the entry selected through cellIndex.
        setField(1, 8, 7, entityPositions2[cellIndex[cursorListOffset(cursorTarget + cursorShift, 0, cellCount - 1)] + 3]);
    }

    private static void moveCursor(int delta) {
        if (hudFlag3) {
            return;
        }

        // Rows are 22 pixels tall. The arrow stays inside the visible window, which starts 7
        // pixels below menuY. The bound is tested with a full row, but the arrow moves half a row
        // per call: 11 pixels for delta 1.
        if (arrowY + delta * 22 > menuY + 7 && arrowY + delta * 22 < menuY + 7 + visibleRows * 22) {
            arrowY += delta * 22 >> 1;
            cursorDelta = delta;
            cursorMoved = false;
            drawLayer(buttonIds[4], arrowX, arrowY);
        } else {
            cursorDelta = 0;
            cursorTarget = cursorListOffset(baseRow + delta, 0, cellCount - 1);
            cursorMoved = true;
        }

        hudValue17 = frameCounter;
        hudTime2 = 0;
        hudKills2 = 0;
        hudTime = 0;
        // A scroll animation is started only when the list really moved to a different row.
        if (cursorTarget != baseRow && cursorMoved) {
            int offsetY;
            int direction;
            if (cursorTarget != cursorListOffset(baseRow + 1, 0, cellCount - 1)) {
                offsetY = 1;
                direction = 0;
            } else {
                offsetY = 70 + anchorX * 22 + animCounter * 22 + 1;
                direction = 1;
            }

            addAnimation(bitmaps[4], 0, menuX + 9, menuY + offsetY, direction, 5, 1, false, false, -1, -1, 0, 0, 2);
            applyFrameData(buttonIds[4], 2);
        }
    }

    // Collects the offsets of all six-value entries whose first value has bit 0 set.
    private static void buildIndexList() {
        cellCount = 0;

        for (int i = 0; i < entityPositions2.length / 6; ++i) {
            int offset = i * 6;
            if ((entityPositions2[offset] & 1) == 1) {
                cellIndex[cellCount] = offset;
                ++cellCount;
            }
        }
    }
}
