import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every canvas shares the same loaded level, objects and cameras.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static long startTime = (int)System.currentTimeMillis();
    private static byte modeByte = 0;
    static int globalState;
    private static int[] auxValues;
    private static int[] auxIndices;
    private static int auxCount;
    private static boolean initialized = false;
    private static byte[][][] byteTables;
    public static byte[] dataBytes;
    private static int[] workValues;
    private static boolean redrawPending;
    private static Graphics offscreenGraphics;
    private static boolean blockInput;
    private static short[] layoutData;
    private static short[] layoutExtra;
    public static int viewportX;
    public static int viewportY;
    public static int screenOffset;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static boolean ready;
    private static int stateIndex;
    private static short[] customClip;
    private static SpriteSheet[] spriteSheets;
    private static short[] shortBuffer;
    private static boolean enabledFlag;
    private static boolean visibleFlag;
    private static byte levelByte;
    private static byte stageByte;
    public static int[] objectDefs;
    public static int[] objectDefOffsets;
    private static short[][] lookupTables;
    private static short[][][] mapCells;
    private static byte[] primaryValues;
    private static byte[] secondaryValues;
    private static byte[] imageFlags;
    private static byte[] tertiaryValues;
    private static byte[] dialogBytes;
    private static byte[][] cellMarks;
    private static int[] pendingEvents;
    private static int pendingEventCount;
    private static int[] cameraX;
    private static int[] cameraY;
    private static int[] cameraWidth;
    private static int[] cameraHeight;
    private static int[] cameraFixedX;
    private static int[] cameraFixedY;
    private static int[] cameraMinX;
    private static int[] cameraMinY;
    private static int[] cameraMaxX;
    private static int[] cameraMaxY;
    private static int[] cameraFollow;
    public static int activeCamera;
    private static Image backBuffer;
    private static int tileWrapWidth;
    private static int tileWrapHeight;
    private static short objectCount;
    public static GameObject[] objects;
    private static GameObject[] groupThreeObjects;
    public static GameObject[] groupOneObjects;
    private static GameObject[] groupSixObjects;
    private static GameObject[] groupSevenObjects;
    private static GameObject[] groupEightObjects;
    private static GameObject[] groupFiveObjects;
    private static GameObject[] groupNineObjects;
    private static GameObject[] groupTenObjects;
    private static GameObject[] groupElevenObjects;
    private static GameObject[] groupFourObjects;
    public static GameObject[] extraObjects;
    public static GameObject[] pendingObjects;
    private static GameObject[] groupTwelveObjects;
    public static GameObject levelObject;
    public static int objectCursor;
    private static int loadIndex;
    private static int spriteObjectCount;
    private static short[] usedSpriteSets;
    private static SpriteSheet[] loadedSheets;
    private static SpriteSheet[] layerSheets;
    private static short[][][][][] layerCells;
    private static short[][] layerSizes;
    private static int[][] layerTileSizes;
    private static byte layerCount;
    private static int[] usedTileIds;
    private static int panelY;
    private static int sideBarX;
    private static int sideBarY;
    private static short[] commandData;
    private static int commandIndex;
    private static int[][] queuedRects;
    private static int queuedRectCount;
    public static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int panelOffsetX;
    private static int panelOffsetY;

    /**
     * Ids start at 100, so id 100 reads dialogBytes[0]; smaller ids are outside the table.
     */
    private static int getTileCost(int i)
    {
        return dialogBytes[i - 100];
    }

    // Sends every queued rectangle as a command unless discard is set, then empties the queue.
    private static boolean flushQueuedRects(boolean discard)
    {
        if(queuedRectCount > 0)
        {
            if(!discard)
            {
                for(int index = queuedRectCount - 1; index >= 0; index--)
                {
                    beginCommand(0);
                    setCommandParam(0, queuedRects[index][0]);
                    setCommandParam(1, queuedRects[index][1]);
                    setCommandParam(2, queuedRects[index][2]);
                    setCommandParam(3, queuedRects[index][3]);
                    setCommandParam(8, viewportY + 19);
                    // The order number counts up in sending order. With three queued rectangles,
                    // index 2 is sent first as 0 and index 0 last as 2.
                    commandData[commandIndex] = (short)(queuedRectCount - 1 - index);
                    sendCommand(14);
                }
            }
            queuedRectCount = 0;
            // With rectangles queued, the result is discard itself; with an empty queue it is
            // always true.
            return discard;
        }
        return true;
    }

    private static boolean isCellMarked(int row, int column)
    {
        // Only the value 1 counts as marked.
        if(cellMarks[row][column] == 1)
            return true;
        return false;
    }

    public static final int getPrimaryValue(int index)
    {
        if(index <= -1)
            return 0;
        return primaryValues[index];
    }

    public static final int getSecondaryValue(int index)
    {
        if(index <= -1)
            return 0;
        return secondaryValues[index];
    }

    public static final int getTertiaryValue(int index)
    {
        if(index <= -1)
            return 0;
        return tertiaryValues[index];
    }

    /**
     * Unknown modes leave the current clip unchanged. Mode 4 needs customClip to hold x, y, width
     * and height.
     */
    public static final void setClipMode(Graphics graphics, int mode)
    {
        if(mode == 0)
        {
            graphics.setClip(0, 0, 129, 161);
            return;
        }
        if(mode == 1)
        {
            // The clip rectangle is inclusive, hence the extra pixel in each direction.
            graphics.setClip(clipX, clipY, clipWidth + 1, clipHeight + 1);
            return;
        }
        if(mode == 2)
        {
            graphics.setClip(0, 12, 128, 108);
            return;
        }
        if(mode == 3)
        {
            graphics.setClip(sideBarX + 1, sideBarY + 1, 20, 75);
            return;
        }
        if(mode == 4)
        {
            graphics.setClip(customClip[0], customClip[1], customClip[2], customClip[3]);
            return;
        }
        if(mode == 5)
            graphics.setClip(2 + panelOffsetX, panelY + panelOffsetY, 124, 41);
    }

    /**
     * Negative ids stand for no image and are never locked.
     */
    private static boolean isImageLocked(short image)
    {
        if(image >= 0)
        {
            if((imageFlags[image] & 0x40) != 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Negative ids are ignored, so a slot without an image can be passed directly.
     */
    public static final void markImageForRelease(short image)
    {
        if(image >= 0)
            imageFlags[image] |= 0x10;
    }

    // Events flagged with 0x100 are only added once.
    private static void addEvent(int event)
    {
        if(pendingEventCount < 23)
        {
            if((event & 0xff) == 0)
                return;
            if((event & 0x100) == 0 || findEvent(event) < 0)
            {
                pendingEvents[pendingEventCount] = event;
                pendingEventCount++;
            }
        }
    }

    // Events flagged with 0x200 are found but kept in the list.
    private static boolean removeEvent(int event)
    {
        int position;
        if((position = findEvent(event)) == -1)
            return false;
        if((pendingEvents[position] & 0x200) == 0)
        {
            int index = position;
            pendingEventCount--;
            for(; index < pendingEventCount; index++)
                pendingEvents[index] = pendingEvents[index + 1];
        }
        return true;
    }

    private static void removeAllEvents(int event)
    {
        while(removeEvent(event)) {}
    }

    private static int findEvent(int event)
    {
        // Matching uses the event code in the low byte only; flag bits are ignored.
        int code = event & 0xff;
        for(int index = 0; index < pendingEventCount; index++)
            if((pendingEvents[index] & 0xff) == code)
                return index;
        return -1;
    }

    private static void setCameraBounds(int minX, int minY, int maxX, int maxY)
    {
        cameraMinX[activeCamera] = minX;
        cameraMinY[activeCamera] = minY;
        cameraMaxX[activeCamera] = maxX;
        cameraMaxY[activeCamera] = maxY;
    }

    public static final int getCameraX()
    {
        return cameraX[activeCamera];
    }

    public static final int getCameraY()
    {
        return cameraY[activeCamera];
    }

    public static final int getCameraWidth()
    {
        return cameraWidth[activeCamera];
    }

    public static final int getCameraHeight()
    {
        return cameraHeight[activeCamera];
    }

    // Positions are given in 8-bit fixed point.
    private static void setCameraPosition(int fixedX, int fixedY)
    {
        cameraFixedX[activeCamera] = fixedX;
        cameraFixedY[activeCamera] = fixedY;
        cameraX[activeCamera] = cameraFixedX[activeCamera] >> 8;
        cameraY[activeCamera] = cameraFixedY[activeCamera] >> 8;
        cameraWidth[activeCamera] = 128;
        cameraHeight[activeCamera] = 108;
    }

    private static void setCameraFollow(int target)
    {
        cameraFollow[activeCamera] = target;
    }

    public static final int worldToScreenX(int x)
    {
        // The camera position is the view centre, so the left edge is cameraX + cameraOffsetX -
        // width / 2. Camera x 200 with width 128 and no offset puts the left edge at 136, so world
        // x 200 lands at 64 + viewportX.
        return x - (cameraX[activeCamera] + cameraOffsetX - (cameraWidth[activeCamera] >> 1)) + viewportX;
    }

    public static final int worldToScreenY(int y)
    {
        return y - (cameraY[activeCamera] + cameraOffsetY - (cameraHeight[activeCamera] >> 1)) + viewportY;
    }

    public static final int screenToWorldX(int x)
    {
        // This does not subtract viewportX, so it inverts worldToScreenX only when viewportX is 0.
        return x + (cameraX[activeCamera] + cameraOffsetX - (cameraWidth[activeCamera] >> 1));
    }

    public static final int screenToWorldY(int y)
    {
        return y + (cameraY[activeCamera] + cameraOffsetY - (cameraHeight[activeCamera] >> 1));
    }

    private static void drawBackBuffer(Graphics graphics, int x, int y)
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(backBuffer, x, y, 20);
    }

    private static void unloadObjects()
    {
        for(int index = 0; index < pendingEventCount; index++)
            pendingEvents[index] = 0;
        pendingEventCount = 0;
        objectCount = 0;
        for(int index = 0; index < objects.length; index++)
        {
            GameObject object = objects[index];
            if(object.imageId != -1)
            {
                markImageForRelease(object.imageId);
                object.imageId = -1;
                object.visible = false;
            }
            resetSlot(0, true, 0);
            object.attributes = null;
            object.params = null;
            object.sprite = null;
            object.visible = false;
        }
        objects = null;
        levelObject = null;
        groupThreeObjects = null;
        groupOneObjects = null;
        groupSixObjects = null;
        groupSevenObjects = null;
        groupEightObjects = null;
        groupFiveObjects = null;
        groupNineObjects = null;
        groupTenObjects = null;
        groupElevenObjects = null;
        extraObjects = null;
        groupTwelveObjects = null;
        pendingObjects = null;
        objectCursor = 0;
        // Clearing usedTileIds lets the next collectUsedTiles start from an empty list.
        usedTileIds = null;
    }

    // Copies the map cells into layer 0, sized from the level object's dimensions and tile size.
    private static void buildMainLayer()
    {
        short columns = (short)(levelObject.params[13] / levelObject.params[1]);
        short rows = (short)(levelObject.params[14] / levelObject.params[2]);
        layerCells[0] = new short[rows][columns][][];
        short[][][][] layer = layerCells[0];
        for(int row = 0; row < rows; row++)
        {
            for(int column = 0; column < columns; column++)
            {
                int length = mapCells[row * columns + column].length;
                layer[row][column] = new short[length][];
                for(int entry = 0; entry < length; entry++)
                {
                    int entryLength = mapCells[row * columns + column][entry].length;
                    layer[row][column][entry] = new short[entryLength];
                    for(int value = 0; value < entryLength; value++)
                        layer[row][column][entry][value] = mapCells[row * columns + column][entry][value];
                }
            }
        }
        layerSizes[0][0] = columns;
        layerSizes[0][1] = rows;
        layerTileSizes[0][0] = levelObject.params[1];
        layerTileSizes[0][1] = levelObject.params[2];
    }

    public static final boolean isTileUsed(int tileId)
    {
        if(usedTileIds == null)
            return false;
        for(int index = 0; index < usedTileIds.length; index++)
            if(usedTileIds[index] == tileId)
                return true;
        return false;
    }

    /**
     * firstColumn is inclusive and lastColumn exclusive. Each entry holds an object index, a frame
     * and a sprite index, in that order.
     */
    private static void drawLayerRow(Graphics graphics, int firstColumn, int lastColumn, int row, int layer)
    {
        for(int column = firstColumn; column < lastColumn; column++)
        {
            for(int entry = 0; entry < layerCells[layer][row][column].length; entry++)
            {
                short spriteIndex = layerCells[layer][row][column][entry][2];
                // The clip is placed at the tile's position wrapped into the buffer; column 5 with
                // 12-pixel tiles and a wrap width of 48 gives 60 % 48 = 12.
                drawTile(graphics, layerCells[layer][row][column][entry][0], layerCells[layer][row][column][entry][1], 0, spriteIndex, column * layerTileSizes[layer][0] % tileWrapWidth,
                        row * layerTileSizes[layer][1] % tileWrapHeight, true, column * layerTileSizes[layer][0], row * layerTileSizes[layer][1]);
            }
        }
    }

    private static void drawTile(Graphics graphics, int objectIndex, int frame, int variant, int spriteIndex, int clipLeft, int clipTop, boolean wrap, int worldX, int worldY)
    {
        // The clip is always 12x12, whatever the layer's tile size.
        graphics.setClip(clipLeft, clipTop, 12, 12);
        // A value of -1 in any of the three fields marks an empty entry, and nothing is drawn for
        // it.
        if(objectIndex != -1 && spriteIndex != -1 && frame != -1)
        {
            // This is the whole-wrap offset of the tile: worldX 60 with a wrap width of 48 gives
            // -48.
            int wrapX = -(worldX / tileWrapWidth) * tileWrapWidth;
            int wrapY = -(worldY / tileWrapHeight) * tileWrapHeight;
            GameObject object = objects[objectIndex];
            if((object.attributes[6] & 4) != 0)
            {
                int x = wrapX + objects[objectIndex].getX();
                int y = wrapY + objects[objectIndex].getY();
                SpriteSheet.bind(graphics);
                objects[objectIndex].sprite.drawFrame(frame, 0, spriteIndex, x, y, 0);
            }
        }
    }

    private static void loadLookupTables(int resourceId)
    {
        byte[] data = loadResource(resourceId);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            int tableCount;
            lookupTables = new short[tableCount = stream.readInt()][];
            for(int table = 0; table < tableCount; table++)
            {
                int length = stream.readInt();
                lookupTables[table] = new short[length];
                for(int index = 0; index < length; index++)
                    lookupTables[table][index] = (short)(stream.readByte() & 0xff);
            }
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    // Collects the distinct tile ids of the map and prepares the layer tables.
    private static int collectUsedTiles()
    {
        int result = 0;
        for(int cell = 0; cell < mapCells.length; cell++)
        {
            for(int entry = 0; entry < mapCells[cell].length; entry++)
            {
                short tileId;
                if(!isTileUsed(tileId = mapCells[cell][entry][0]))
                {
                    int[] grown;
                    if(usedTileIds == null)
                        usedTileIds = grown = new int[1];
                    else
                        grown = new int[usedTileIds.length + 1];
                    for(int index = 0; index < usedTileIds.length; index++)
                        grown[index] = usedTileIds[index];
                    grown[grown.length - 1] = tileId;
                    usedTileIds = grown;
                }
            }
        }
        if(usedTileIds != null)
            result = 1;
        layerCount = (byte)result;
        layerSheets = new SpriteSheet[19];
        layerCells = new short[19][][][][];
        layerSizes = new short[19][4];
        layerTileSizes = new int[19][4];
        return result;
    }

    private static void loadObjects(int resourceId, int group)
    {
        byte[] data = loadResource(resourceId);
        int[] counts = new int[13];
        byte recordSize;
        // First pass counts the records of each category.
        for(int offset = 0; offset < data.length; offset += 16 + (recordSize - 8 << 2) + 1)
        {
            recordSize = (byte)((data[offset + 8] & 0xff) + 4);
            short definition = (short)readShort(data, offset);
            counts[objectDefs[objectDefOffsets[definition] + 2]]++;
        }
        // The objects array takes its size from objectCount, which must already hold the total
        // record count. It is created only when missing, so later groups reuse it.
        loadIndex = objectCount;
        if(objects == null)
        {
            spriteObjectCount = 0;
            objects = new GameObject[loadIndex];
        }
        if(extraObjects == null)
            extraObjects = new GameObject[20];
        if(pendingObjects == null)
            pendingObjects = new GameObject[20];
        if(group == 23)
        {
            groupFourObjects = new GameObject[counts[4]];
            groupThreeObjects = new GameObject[counts[3]];
        }
        if(group == 24)
            groupOneObjects = new GameObject[counts[1] + counts[2]];
        if(group == 25)
            groupSixObjects = new GameObject[counts[6]];
        if(group == 26)
            groupSevenObjects = new GameObject[counts[7]];
        if(group == 27)
            groupEightObjects = new GameObject[counts[8]];
        if(group == 28)
            groupFiveObjects = new GameObject[counts[5]];
        if(group == 29)
            groupNineObjects = new GameObject[counts[9]];
        if(group == 30)
            groupTenObjects = new GameObject[counts[10]];
        if(group == 31)
            groupElevenObjects = new GameObject[counts[11]];
        if(group == 32)
            groupTwelveObjects = new GameObject[counts[12]];
        // The counts are reset so that the second pass can use them as write positions within each
        // group array.
        loadIndex = 0;
        for(int category = 0; category < 13; category++)
            counts[category] = 0;
        byte nextSize;
        // Second pass creates the objects of the requested group.
        for(int offset = 0; offset < data.length; offset += 16 + (nextSize - 8 << 2) + 1)
        {
            nextSize = (byte)((data[offset + 8] & 0xff) + 4);
            short definition = (short)readShort(data, offset);
            int category = objectDefs[objectDefOffsets[definition] + 2];
            switch(group)
            {
                case 23:
                {
                    if(category == 0)
                    {
                        objects[loadIndex] = new GameObject();
                        // If several category 0 records exist, the last one loaded becomes
                        // levelObject.
                        levelObject = objects[loadIndex];
                        GameObject object = objects[loadIndex];
                        object.load(data, offset);
                        loadIndex++;
                        if(object.hasSprite())
                            spriteObjectCount++;
                        break;
                    }
                    if(category == 4)
                    {
                        objects[loadIndex] = new GameObject();
                        groupFourObjects[counts[4]] = objects[loadIndex];
                        GameObject object = groupFourObjects[counts[4]];
                        object.load(data, offset);
                        loadIndex++;
                        counts[4]++;
                        if(object.hasSprite())
                            spriteObjectCount++;
                        break;
                    }
                    // Records that are neither category 0 nor 4 are offered to group 3, which
                    // skips any other category.
                    addObjectToGroup(offset, groupThreeObjects, 3, category, counts, data);
                    break;
                }
                case 24:
                    if(addObjectToGroup(offset, groupOneObjects, 1, category, counts, data))
                        objects[loadIndex - 1].alternate = category == 2;
                    break;
                case 25:
                    addObjectToGroup(offset, groupSixObjects, 6, category, counts, data);
                    break;
                case 26:
                    addObjectToGroup(offset, groupSevenObjects, 7, category, counts, data);
                    break;
                case 27:
                    addObjectToGroup(offset, groupEightObjects, 8, category, counts, data);
                    break;
                case 28:
                    addObjectToGroup(offset, groupFiveObjects, 5, category, counts, data);
                    break;
                case 29:
                    addObjectToGroup(offset, groupNineObjects, 9, category, counts, data);
                    break;
                case 30:
                    addObjectToGroup(offset, groupTenObjects, 10, category, counts, data);
                    break;
                case 31:
                    addObjectToGroup(offset, groupElevenObjects, 11, category, counts, data);
                    break;
                case 32:
                    addObjectToGroup(offset, groupTwelveObjects, 12, category, counts, data);
                    break;
                default:
                    break;
            }
        }
    }

    // Category 1 also accepts records of category 2.
    private static boolean addObjectToGroup(int offset, GameObject[] group, int groupCategory, int category, int[] counts, byte[] data)
    {
        if(groupCategory != category)
        {
            if(groupCategory != 1)
            {
                // loadIndex still moves past a skipped record to keep slots aligned with record
                // order.
                loadIndex++;
                return false;
            }
            if(category != 2)
            {
                loadIndex++;
                return false;
            }
        }
        objects[loadIndex] = new GameObject();
        group[counts[groupCategory]] = objects[loadIndex];
        GameObject object = group[counts[groupCategory]];
        object.load(data, offset);
        counts[groupCategory]++;
        loadIndex++;
        if(object.hasSprite())
            spriteObjectCount++;
        return true;
    }

    // Replaces each object's sprite set id by its index in the list of distinct ids.
    private static void compactSpriteSets()
    {
        // There are never more distinct ids than sprite objects, so spriteObjectCount is enough
        // room. Ids 7, 3, 7 become 0, 1, 0, with usedSpriteSets {7, 3}. Afterwards
        // spriteObjectCount holds the number of distinct sets.
        short[] distinct = new short[spriteObjectCount];
        spriteObjectCount = 0;
        for(int index = 0; index < objects.length; index++)
        {
            GameObject object;
            // Slots of groups that were never loaded stay null and are skipped.
            if(objects[index] != null && (object = objects[index]).hasSprite())
            {
                int position;
                for(position = 0; position < spriteObjectCount && distinct[position] != object.spriteSetId; position++) {}
                if(position < spriteObjectCount)
                {
                    object.spriteSetId = (short)position;
                } else
                {
                    distinct[spriteObjectCount] = object.spriteSetId;
                    object.spriteSetId = (short)spriteObjectCount;
                    spriteObjectCount++;
                }
            }
        }
        usedSpriteSets = new short[spriteObjectCount];
        System.arraycopy(distinct, 0, usedSpriteSets, 0, spriteObjectCount);
    }

    /**
     * Every entry of loadedSheets must be non-null when released.
     */
    private static void releaseLoadedSheets()
    {
        if(loadedSheets != null)
        {
            for(int index = 0; index < loadedSheets.length; index++)
                loadedSheets[index].release();
            loadedSheets = null;
        }
    }
}
