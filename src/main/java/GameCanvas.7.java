import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    private static int[] rowBuffer;
    private static int[] columnBuffer;
    private static boolean started = false;
    public static Sprite[] layers = new Sprite[2];
    private static short[] animationTable;
    private static Graphics bufferGraphics;
    public static int offsetY;
    public static int viewHeight;
    public static int viewTop;
    public static int overlayCount;
    private static int gameMode;
    public static int currentLevel;
    private static boolean levelLoaded;
    public static int[] bounds;
    private static boolean redrawPending;
    private static boolean scrollLocked;
    private static boolean inputBlocked;
    private static boolean hudVisible;
    private static int[] eventQueue;
    private static boolean fadeActive;
    public static int frameCount;
    private static short[] layerTable;
    private static short[] layerDefs;
    public static int[] kindTable;
    public static int[] kindIndex;
    private static short[][] buildingTable;
    private static boolean tableLoaded;
    private static byte[][][] scriptData;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] scriptBodyOffsets;
    private static int[][] scriptPositions;
    private static int[][] scriptParams;
    private static int activeScriptCount;
    private static int[] runningScripts;
    private static boolean scriptRunning;
    private static int[] cameraX;
    private static int[] cameraY;
    public static int[] lastCameraX;
    public static int[] lastCameraY;
    public static int currentCamera;
    private static int tileWidth;
    private static int tileHeight;
    public static Sprite2[] sprites;
    public static Sprite2[] entities;
    private static Sprite2[] decorations;
    private static Sprite2[] triggers;
    private static Sprite2[] buildings;
    private static Sprite[] sharedSprites;
    private static long[][] triggerTable;
    private static int[] layerSizes;
    private static int[] layerOrder;
    private static int[][] parallaxLayers;
    private static byte parallaxCount;
    public static int scrollOffsetX;
    private static int scrollOffsetY;

    private static void updateUnits() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && !sprites[i].initialized) {
                Sprite2 unit = sprites[i];
                unit.index = i;
                if (unit.type == 3 && unit.hasSharedSprite()) {
                    unit.sprite = sharedSprites[unit.spriteIndex];
                }
                if (unit.sprite == null) {
                    unit.animHandle = addSimpleAnimation(null, 0, 0, 0, 0, 0, 0, true, 0);
                } else {
                    int level;
                    // attrs[4] picks the level: 1 gives 2, 2 or 4 gives 1, anything else gives 3.
                    if (unit.attrs[4] == 1) {
                        level = 2;
                    } else if (unit.attrs[4] == 2 || unit.attrs[4] == 4) {
                        level = 1;
                    } else {
                        level = 3;
                    }
                    // The previous animation handle is released before a new one is added.
                    unit.animHandle = release(unit.animHandle);
                    Sprite sprite = unit.sprite;
                    short x = (short) unit.params[2];
                    short y = (short) unit.params[3];
                    unit.animHandle = addSimpleAnimation(sprite, 0, x, y, (short) unit.params[5], 0, level, true, 0);
                }
                short spriteIndex = unit.animHandle;
                int offset;
                // Units of type 3 whose attrs[3] is 1 or 65536 get offset 1. All others get offset
                // 4.
                if (unit.type == 3 && (unit.attrs[3] == 1 || unit.attrs[3] == 65536)) {
                    offset = 1;
                } else {
                    offset = 4;
                }
                applyItem(spriteIndex, offset);
                moveItem(unit.animHandle, unit.index, 0);
                unit.activate();
                unit.update();
                // Cleared after update() so the unit starts its first frame as not dirty.
                unit.dirty = false;
            }
        }
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && !entities[i].initialized) {
                Sprite2 entity = entities[i];
                // The low 16 bits of params[1] are the id looked up in buildingTable.
                int record = findRecordIndex(buildingTable, (short) entity.params[1]);
                if (entity.linked) {
                    int[] oldAttrs = new int[entity.attrs.length];
                    for (int j = 0; j < entity.attrs.length; j++) {
                        oldAttrs[j] = entity.attrs[j];
                    }
                    // Shift the old attributes up by four to make room for the owner data
                    entity.attrs = new int[11];
                    // Copies oldAttrs[0..5] into attrs[4..9]. attrs[10] is left for the owner id
                    // and attrs[0..3] for owner data.
                    for (int j = 0; j + 4 < entity.attrs.length - 1; j++) {
                        entity.attrs[j + 4] = oldAttrs[j];
                    }
                    // Column 2 of the entity's record is a row index, and column 0 of that row is
                    // the owner's id.
                    short ownerRecord = buildingTable[record][2];
                    short ownerId = buildingTable[ownerRecord][0];
                    Sprite2 owner = findUnitById(ownerId);
                    entity.flags = owner.flags;
                    entity.setParam(2, (short) owner.params[2]);
                    entity.setParam(3, (short) owner.params[3]);
                    entity.attrs[0] = owner.attrs[0];
                    entity.attrs[1] = owner.attrs[1];
                    // computeBounds writes into the static bounds array, which is read straight
                    // after. Another call in between would change attrs[2] and attrs[3].
                    computeBounds(owner.sprite, (short) owner.params[5], 0);
                    entity.attrs[2] = bounds[2];
                    entity.attrs[3] = bounds[3];
                    entity.attrs[10] = ownerId;
                } else {
                    entity.attrs[10] = -1;
                }
                short firstLink = -1;
                short secondLink = -1;
                // A record with fewer than five columns leaves secondLink at -1. Fewer than four
                // also leaves firstLink at -1.
                if (buildingTable[record].length - 1 >= 4) {
                    short linkRecord = buildingTable[record][4];
                    secondLink = buildingTable[linkRecord][0];
                }
                if (buildingTable[record].length - 1 >= 3) {
                    short linkRecord = buildingTable[record][3];
                    firstLink = buildingTable[linkRecord][0];
                }
                entity.attrs[8] = firstLink;
                entity.attrs[9] = secondLink;
                // Setting this makes each entity go through this setup only once.
                entity.initialized = true;
            }
        }
    }

    private static void loadScripts(int resourceId) {
        byte[] data = loadData(resourceId);
        if (data != null && data.length > 0) {
            int pos = 0;
            // Counts and words in the file are little-endian: bytes 0x05, 0x01 give 5 + 256 = 261.
            short count = (short) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
            pos += 2;
            scriptData = new byte[count][][];
            scriptIds = new short[count];
            scriptBodyOffsets = new int[count][];
            scriptParams = new int[count][];
            scriptPositions = new int[count][];
            for (int s = 0; s < count; s++) {
                scriptIds[s] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                byte pageCount = data[pos++];
                // Two bytes after the page count are skipped and not kept.
                pos += 2;
                scriptData[s] = new byte[pageCount][];
                scriptBodyOffsets[s] = new int[pageCount];
                scriptParams[s] = new int[pageCount];
                scriptPositions[s] = new int[pageCount];
                for (int page = 0; page < pageCount; page++) {
                    int start = pos;
                    byte pageType = data[pos++];
                    // The byte after the page type is skipped. Only type 2 pages carry the extra
                    // two-byte parameter.
                    pos++;
                    if (pageType == 2) {
                        int param = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                        scriptParams[s][page] = param;
                        pos += 2;
                    }
                    short lineCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int bodyStart = pos;
                    // Walk the commands only to find where this page ends
                    for (int line = 0; line < lineCount; line++) {
                        // Each line starts with a two-byte field that is skipped here. The scan
                        // below reads the same layout.
                        pos += 2;
                        byte commandCount = data[pos++];
                        for (int c = 0; c < commandCount; c++) {
                            short command = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            if (command >= 100) {
                                // Commands of 100 and above take their operand length from
                                // commandSize. Below 100 the sizes are fixed by the switch.
                                pos += commandSize(command);
                            } else {
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        pos += 2;
                                        pos += 2;
                                        // continue moves on to the next command, so these cases
                                        // never reach the shared size formula after the switch.
                                        // Only the cases that break reach it.
                                        continue;
                                    case 13:
                                        pos++;
                                        pos += 2;
                                        pos += 2;
                                        continue;
                                    case 22:
                                    case 32:
                                    case 42:
                                        pos++;
                                        continue;
                                    case 23:
                                    case 24:
                                    case 43:
                                    case 44:
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        pos += 2;
                                        break;
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        // Commands below 100 that are not listed carry no operand
                                        // bytes.
                                        continue;
                                }
                                // Only commands 34 to 39 reach here, and they add (command - 34) %
                                // 3 + 1 two-byte words: 34 and 37 skip 2 bytes, 35 and 38 skip 4,
                                // 36 and 39 skip 6. Commands 34 to 36 also skipped 2 bytes above,
                                // so 36 skips 8 in all.
                                pos += ((command - 34) % 3 + 1) << 1;
                            }
                        }
                    }
                    int length = pos - start;
                    // Two extra bytes are reserved at the end of the copy for the body offset, so
                    // pageData.length is always the page length plus 2.
                    scriptData[s][page] = new byte[length + 2];
                    scriptBodyOffsets[s][page] = bodyStart - start;
                    System.arraycopy(data, start, scriptData[s][page], 0, length);
                    // The body offset is stored in the last two bytes, low byte first
                    scriptData[s][page][length] = (byte) scriptBodyOffsets[s][page];
                    scriptData[s][page][length + 1] = (byte) (scriptBodyOffsets[s][page] >> 8);
                }
            }
            scriptStates = new short[count];
            // runningScripts is created once and kept across later loads. Only its first slot is
            // reset below.
            if (runningScripts == null) {
                runningScripts = new int[2];
            }
            activeScriptCount = 0;
            for (int s = 0; s < scriptStates.length; s++) {
                scriptStates[s] = -1;
            }
            for (int s = 0; s < scriptIds.length; s++) {
                byte[][] pages = scriptData[s];
                for (int page = 0; page < pages.length; page++) {
                    byte[] pageData = pages[page];
                    // The offsets are read back from the trailing two bytes of each page. This
                    // gives the same value stored during parsing.
                    scriptBodyOffsets[s][page] = (pageData[pageData.length - 2] & 0xff) + ((pageData[pageData.length - 1] & 0xff) << 8);
                }
            }
            runningScripts[0] = -1;
            resetScriptState();
            scriptRunning = false;
        }
        if (triggers != null) {
            triggerTable = new long[triggers.length][];
            for (int t = 0; t < triggers.length; t++) {
                Sprite2 trigger = triggers[t];
                int record = findRecordIndex(buildingTable, (short) trigger.params[1]);
                // Fields 3 and 4 of the trigger's record are row indexes into buildingTable.
                // Column 0 of those rows gives the script id and the target.
                short scriptId = buildingTable[buildingTable[record][3]][0];
                short target = buildingTable[buildingTable[record][4]][0];
                int script = findScriptIndex(scriptId);
                long[] entries;
                if (scriptIds == null) {
                    entries = null;
                } else {
                    long[] found = null;
                    byte[][] pages = scriptData[script];
                    for (int page = 0; page < pages.length; page++) {
                        byte[] pageData = pages[page];
                        // With zero lines the body offset equals pageData.length - 2, so only
                        // pages with at least one line are scanned.
                        if (scriptBodyOffsets[script][page] < pageData.length - 2) {
                            int pos = scriptBodyOffsets[script][page];
                            // Skips the line's two-byte header. Only the first line of each page
                            // is examined.
                            pos += 2;
                            byte commandCount = pageData[pos++];
                            int used = 0;
                            // Two more slots than commands keep room for the trigger index and
                            // target written after the scan. Each page with lines replaces found,
                            // so the last such page wins.
                            found = new long[commandCount + 2];
                            for (int c = 0; c < commandCount; c++) {
                                short command = (short) ((pageData[pos] & 0xff) + ((pageData[pos + 1] & 0xff) << 8));
                                pos += 2;
                                if (command == 145 || command == 146 || command == 147 || command == 148) {
                                    int kind = 1;
                                    short first = (short) readWord(pageData, pos);
                                    pos += 2;
                                    short second = (short) readWord(pageData, pos);
                                    pos += 2;
                                    if (command == 146) {
                                        kind = 2;
                                        short extra = (short) readWord(pageData, pos);
                                        pos += 2;
                                        // For command 146 the third word is ORed into the second,
                                        // and the first keeps only its low 8 bits.
                                        second |= extra;
                                        first &= 0xff;
                                    } else if (command == 147) {
                                        kind = 4;
                                    } else if (command == 148) {
                                        kind = 5;
                                    }
                                    found[used++] = packTrigger(kind, first, second);
                                }
                            }
                        }
                    }
                    entries = found;
                }
                triggerTable[t] = entries;
                // The last two slots hold the trigger index and its target
                int last = triggerTable[t].length - 2;
                triggerTable[t][last] = t;
                triggerTable[t][last + 1] = target;
            }
        }
    }

    private static void computeLayerOrder() {
        // Computed only once. layerOrder must be set to null before this will recompute it.
        if (layerOrder != null) {
            return;
        }
        // layerDefs holds rows of 12 shorts, with depth in column 3. Depths are shifted so the
        // smallest becomes 0: depths 5, 7, 5 give 0, 2, 0.
        layerOrder = new int[layerDefs.length / 12];
        int minDepth = 99999;
        for (int i = 0; i < layerDefs.length / 12; i++) {
            int row = i * 12;
            if (minDepth > layerDefs[row + 3]) {
                minDepth = layerDefs[row + 3];
            }
        }
        for (int i = 0; i < layerDefs.length / 12; i++) {
            layerOrder[i] = layerDefs[i * 12 + 3] - minDepth;
        }
    }

    private static int sumSizesBefore(int target) {
        int total = 0;
        int layer;
        // Sums the sizes of the entries before the first one equal to target, skipping values
        // outside layerSizes. If target is absent, all valid entries are summed.
        for (int i = 0; i < layerOrder.length && (layer = layerOrder[i]) != target; i++) {
            if (layer < layerSizes.length) {
                total += layerSizes[layer];
            }
        }
        return total;
    }

    private static void drawOverlay(Graphics graphics) {
        if (overlayCount > 0) {
            // The camera position is recorded before the overlay layer is rendered.
            lastCameraX[currentCamera] = cameraX[currentCamera];
            lastCameraY[currentCamera] = cameraY[currentCamera];
            renderLayer(bufferGraphics, 1);
            renderObjects(graphics, 0, true);
        }
    }

    /**
     * Expects every slot in sprites to be non-null and compares only the low 16 bits of params[1].
     * Returns null when nothing matches.
     */
    private static Sprite2 findUnitById(int id) {
        for (int i = 0; i < sprites.length; i++) {
            if ((short) sprites[i].params[1] == id) {
                return sprites[i];
            }
        }
        return null;
    }

    private static int findDecorationIndex(int id) {
        for (int i = 0; i < decorations.length; i++) {
            if ((short) decorations[i].params[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int findBuildingIndex(int id) {
        for (int i = 0; i < buildings.length; i++) {
            if ((short) buildings[i].params[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static Sprite2 findPreviousUnit(Sprite2 from, int kind) {
        // The search starts just before from, or at the last slot when from is null. It returns
        // null when from is at index 0.
        if (sprites != null && (from == null || from.index > 0)) {
            Sprite2 start;
            if (from == null) {
                start = sprites[sprites.length - 1];
            } else {
                start = sprites[from.index - 1];
            }
            Sprite2 candidate = null;
            for (int i = start.index; i >= 0; i--) {
                if ((candidate = sprites[i]).type == 3 && candidate.type == 3) {
                    if (candidate.attrs[3] == kind) {
                        return candidate;
                    }
                }
            }
            return candidate;
        }
        return null;
    }

    private static int findEntityIndex(int id) {
        for (int i = 0; i < entities.length; i++) {
            if ((short) entities[i].params[1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setAllActive(boolean active) {
        if (sprites != null) {
            if (active) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].activate();
                    }
                }
            } else {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null) {
                        sprites[i].deactivate();
                    }
                }
            }
        }
    }

    private static void resetAll(boolean unused) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].reset();
                }
            }
        }
    }

    private static void markAllDirty() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].dirty = true;
                }
            }
        }
    }

    /**
     * Only in game mode 3 do entities whose id matches one of the fixed sprite slots get an icon.
     * A match-less entity gives -1, and other modes always give 0.
     */
    private static int getEntityIconIndex(int index) {
        if (gameMode == 3) {
            int icon = -1;
            if ((short) entities[index].params[1] == (short) sprites[16].params[1]) {
                icon = 0;
            } else if ((short) entities[index].params[1] == (short) sprites[11].params[1]) {
                icon = 3;
            } else if ((short) entities[index].params[1] == (short) sprites[17].params[1]) {
                icon = 2;
            } else if ((short) entities[index].params[1] == (short) sprites[9].params[1]) {
                icon = 1;
            } else if ((short) entities[index].params[1] == (short) sprites[12].params[1]) {
                icon = 4;
            } else if ((short) entities[index].params[1] == (short) sprites[8].params[1]) {
                icon = 5;
            }
            return icon;
        }
        return 0;
    }

    /**
     * Same slot matching as getEntityIconIndex. It gives -1 when nothing matches or when the game
     * mode is not 3.
     */
    private static int getEntityTextId(int index) {
        if (gameMode == 3) {
            int textId = -1;
            if ((short) entities[index].params[1] == (short) sprites[16].params[1]) {
                textId = 8460;
            } else if ((short) entities[index].params[1] == (short) sprites[11].params[1]) {
                textId = 8457;
            } else if ((short) entities[index].params[1] == (short) sprites[17].params[1]) {
                textId = 8458;
            } else if ((short) entities[index].params[1] == (short) sprites[9].params[1]) {
                textId = 8459;
            } else if ((short) entities[index].params[1] == (short) sprites[12].params[1]) {
                textId = 8480;
            } else if ((short) entities[index].params[1] == (short) sprites[8].params[1]) {
                textId = 8498;
            }
            return textId;
        }
        return -1;
    }

    private static void triggerMatching(int kind, int animId, int argument) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // A unit's kind is found through kindIndex by params[0], then through kindTable.
                short unitKind = (short) kindTable[kindIndex[(short) sprites[i].params[0]]];
                if (unitKind == kind && (short) sprites[i].params[5] == animId) {
                    triggerEvent(currentLevel, sprites[i].index, argument, (short) sprites[i].params[1], false);
                }
            }
        }
    }

    private static void resetParallax(int unused) {
        for (int i = 0; i < parallaxCount; i++) {
            // Each parallax layer's position is reset to the negative tile size divided by that
            // layer's own factors in columns 0 and 1.
            parallaxLayers[i][2] = -tileWidth / parallaxLayers[i][0];
            parallaxLayers[i][3] = -tileHeight / parallaxLayers[i][1];
        }
        lastCameraX[currentCamera] = -1;
        lastCameraY[currentCamera] = -1;
    }

    public static final void drawBackground(int x, int y, int width, int height) {
        // Java % keeps the dividend's sign, so the offset lies strictly between -tileHeight and
        // tileHeight. For example, camera 100, scroll 0, viewHeight 160 and tileHeight 64 give
        // -(100 - 80) % 64 = -20, plus offsetY.
        int drawY = -(cameraY[currentCamera] + scrollOffsetY - (viewHeight >> 1)) % tileHeight + offsetY;
        int drawX = -(cameraX[currentCamera] + scrollOffsetX - 64) % tileWidth;
        int clipY = clamp(y, viewTop, viewTop + viewHeight - height);
        bufferGraphics.setClip(x, clipY, width, height);
        // Tile the background in a 2x2 grid to cover the wrap-around
        drawBackgroundAt(bufferGraphics, drawX, drawY);
        drawBackgroundAt(bufferGraphics, drawX + tileWidth, drawY);
        drawBackgroundAt(bufferGraphics, drawX, drawY + tileHeight);
        drawBackgroundAt(bufferGraphics, drawX + tileWidth, drawY + tileHeight);
    }

    private static int getLayerValue(int index) {
        // layerTable holds rows of three values. This returns the first value of the row.
        return layerTable[index * 3];
    }
}
