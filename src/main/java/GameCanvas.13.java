import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int frameDelta = 0;
	static int currentLevel2;
	private static int[] dataOffsets;
	private static byte[] buffer;
	private static int readPos;
	private static boolean paused = false;
	public static Sprite[] overlaySprites = new Sprite[2];
	private static int menuState;
	private static int menuSelection;
	public static int gameState;
	private static int nextState;
	private static boolean inputLocked;
	private static int stateTimer;
	private static int levelIndex;
	private static int mode;
	public static int currentSprite;
	private static int selectedItem;
	private static int bufferMark;
	private static boolean levelLoaded;
	private static int pageIndex;
	public static int[] bounds;
	private static int scrollOffset;
	public static int keyState;
	private static short[] statusFlags;
	private static short[] cursorIds;
	private static short[] ammo;
	private static short[][] scoreTable;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static byte altMode;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int cameraX;
	private static int cameraY;
	private static int cameraSpeed;
	static int focusIndex;
	private static int activeIndex;
	private static short[] mapTiles;
	private static short[] entityStats;
	private static short[][] itemTable;
	private static short[] itemCounts2;
	private static short[][] abilityTable2;
	private static short[] entityPositions2;
	public static int[] colorTable;
	public static int[] textOffsets;
	private static short flagBits;
	private static short[] enemyHp;
	public static byte[] saveData;
	private static byte animState;
	private static Sprite[] effectSprites;
	private static short[] missionData;
	private static short[] dialogData;
	private static short[] textData;
	private static byte[] stringBytes;
	private static byte[][][] fontGlyphs;
	private static int[][] panelRects;
	private static byte[][] collisionMap;
	private static Image backgroundImage;
	public static Sprite2[] sprites;
	public static Sprite2[] entities;
	private static Sprite2[] projectiles;
	public static Sprite2 player;
	private static long[][] timeRecords;
	private static int[] itemCounts;
	public static int[] groupIds;
	public static boolean[] flags;
	private static short[][][][][] animationFrames;
	private static Sprite[] imageCache;
	private static int[] cacheKeys;
	private static int[] cacheUses;
	private static byte cacheIndex;
	private static int alertTimer;
	private static int alertType;
	private static short[][] dialogFaces;
	private static short faceId;

	private static void handleAction(int nAction, int nValue)
	{
		switch (nAction)
		{
			case 0:
				clearSlot(nValue);
			break;
			case 1:
			{
				if (mode == 1)
					SoundManager.playSound(80);

				popToState(1);
				// Taken after popToState, so the offset is that of the level current after the
				// pop.
				readPos = dataOffsets[currentLevel2 + 1];
				writeByteCode(buffer, readPos, nValue);
				readPos += 4;
				enterState(1, false);
			}
			break;
			case 2:
				handleAction(1, 1);
			break;
			case 4:
				handleCommand(7, 0);
			break;
		}
	}

	/**
	 * Returns the first selectable entity after startIndex, else the first selectable one overall,
	 * else -1. Kind 16 is skipped, and bit 2 of attrs[6] marks selectable.
	 */
	private static int findNextSelectable(int startIndex)
	{
		int bestIndex = -1;
		for (int i = 0; i < entities.length; i++)
		{
			int kind = entities[i].kinds[4];
			if (kind == 16)
				continue;
			if ((entities[i].attrs[6] & 2) == 2)
			{
				if (i > startIndex)
					return i;
				if (bestIndex == -1)
					bestIndex = i;
			}
		}
		return bestIndex;
	}

	private static void selectFirstTarget()
	{
		int target = -1;
		if (bufferMark != -1)
		{
			int base = bufferMark * 12;
			if (itemCounts2[base + 9] != -1 && itemCounts2[base] >= 1)
			{
				Sprite2 unit = findUnitById(itemCounts2[base + 9]);
				target = (short)findEnemyIndex((short)unit.attrs[1]);
			}
		}
		if (target == -1)
			target = findNextSelectable(target);
		if (target <= -1)
			return;
		// focusIndex overrides the choice, but only once some target exists.
		if (focusIndex != -1)
			target = focusIndex;
		activeIndex = target;
		focusSprite(target);
	}

	private static void updateTargetState()
	{
		if (mode == 1)
		{
			if (!hasActiveTasks() && focusIndex >= 0)
			{
				for (int i = 0; i < itemCounts2.length / 12; i++)
				{
					int base = i * 12;
					if (itemCounts2[base + 9] == -1 || itemCounts2[base] <= 0)
						continue;
					short targetIndex = -1;
					Sprite2 unit = findUnitById(itemCounts2[base + 9]);
					if (unit != null)
						targetIndex = (short)findEnemyIndex((short)unit.attrs[1]);
					if (targetIndex != -1 && targetIndex == focusIndex && (hasPendingAction() || paused))
					{
						countSlots(i);
						updateRecipeCounts();
						setHudVisible(true);
						setFlag(10, 1);
						return;
					}
				}
			}
			else
				countSlots(0);
			setHudVisible(false);
			setFlag(10, 1);
		}
		// Not reached when a matching slot returned early above.
		paused = false;
	}

	private static void loadRecordStore()
	{
		// Stays null if opening or reading the store throws, since exceptions are swallowed.
		saveData = null;
		RecordStore rs = null;
		try
		{
			String s = "CSI";
			
			// The store is CSI, or CSI_0n when animState is n > 0.
			if (animState > 0)
				s += "_0" + animState;
			rs = RecordStore.openRecordStore(s, true);
			// A new store gets one zeroed record of the full sectionOffset(32) size. Record 1 is
			// the only one read or overwritten later.
			if (rs.getNumRecords() == 0)
			{
				saveData = new byte[sectionOffset(32)];
				clearSaveData();
				rs.addRecord(saveData, 0, sectionOffset(32));
			}
			else
				saveData = rs.getRecord(1);
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static void saveRecordStore()
	{
		RecordStore rs = null;
		try
		{
			String s = "CSI";
			
			if (animState > 0)
				s += "_0" + animState;
			rs = RecordStore.openRecordStore(s, true);
			// Overwrites record 1, which must already exist.
			rs.setRecord(1, saveData, 0, sectionOffset(32));
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static void appendRecordTo(String s)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(s, true);
			// Each call adds another record.
			if (saveData != null)
				rs.addRecord(saveData, 0, saveData.length);
			rs.closeRecordStore();
		}
		catch (Exception exception) {}
	}

	private static boolean hasSavedData()
	{
		// Bit 0 of flagBits forces false; otherwise any nonzero section marker counts as saved
		// data.
		if ((flagBits & 0x1) != 1)
		{
			int i = enemyHp[0];

			for (int j = 0; j < i; j++)
				if (saveData[j] != 0)
					return true;
		}
		return false;
	}

	/**
	 * Zeroes only the section markers, so later readSection calls skip every section while the
	 * section bytes remain.
	 */
	private static void clearSaveData()
	{
		int counts1Length = enemyHp[0];
		for (int i = 0; i < counts1Length; i++)
			saveData[i] = 0;
		if (groupIds != null)
		{
			int counts21Length = groupIds.length;
			for (int j = 0; j < counts21Length; j++)
			{
				groupIds[j] = -1;
				flags[j] = true;
			}
		}
	}

	private static void writeAllSections()
	{
		for (int i = 1; i < 10; i++)
			writeSection(i);
	}

	private static void readAllSections()
	{
		for (int i = 1; i < 10; i++)
			readSection(i);
	}

	private static void writeSectionsForMode()
	{
		// mode must be 0..12 so that 11 + mode names one of the map sections 11..23.
		if (mode < 0 || mode >= 13)
			return;
		writeSection(2);
		writeSection(11 + mode);
		writeSection(5);
		writeSection(6);
		writeSection(7);
		writeSection(8);
		writeSection(9);
		writeSection(3);
		writeSection(4);
	}

	private static void readSectionsForMode()
	{
		if (mode < 0 || mode >= 13)
			return;
		readSection(2);
		// Runs after section 2 has been read, so 11 + mode uses the mode just loaded.
		readSection(11 + mode);
		readSection(5);
		readSection(6);
		readSection(7);
		readSection(8);
		readSection(9);
		readSection(3);
		readSection(4);
	}

	/**
	 * Start of a section in saveData is the sum of the sizes in enemyHp before it. enemyHp[0] is
	 * the block of one-byte written markers, so with sizes starting {24, 2, 2} section 1 starts at
	 * 24 and section 3 at 28. sectionOffset(32) is the size of the whole record.
	 */
	private static int sectionOffset(int nCount)
	{
		int nResult = 0;
		for (int i = 0; i < nCount; i++)
			nResult += enemyHp[i];
		return nResult;
	}

	/**
	 * Stores only the low byte of every step-th short, one byte per entry.
	 */
	private static void writeShortsAsBytes(short[] source, int srcIdx, int step, int dstOffset, int length)
	{
		for (int i = dstOffset, j = srcIdx; i < dstOffset + length; i++, j += step)
			saveData[i] = (byte)source[j];
	}

	/**
	 * Two bytes per value, so length counts bytes: 174 bytes hold 87 values. Returns the offset
	 * just past the last word.
	 */
	private static int writeShortsAsWords(short[] source, int srcIdx, int step, int dstOffset, int length)
	{
		int i = dstOffset;
		int j = srcIdx;
		for (; i < dstOffset + length; i += 2, j += step)
			readBitsN(saveData, i, source[j]);
		return i;
	}

	// A stored value of 66 leaves the destination unchanged
	private static int readShortsFromBuffer(short[] dest, int startIdx, int step, int offset, int count)
	{
		int i = offset;
		int j = startIdx;
		for (; i < offset + count; i += 2, j += step)
		{
			short nVal = (short)readInt(saveData, i);
			if (nVal != 66)
				dest[j] = nVal;
		}
		return i;
	}

	private static void readBytesIntoShorts(short[] dest, int startIdx, int step, int offset, int count)
	{
		int i = offset;
		int j = startIdx;
		for (; i < offset + count; i++, j += step)
		{
			// Read as unsigned 0..255. Only the low byte is replaced and the high byte kept.
			int nVal = saveData[i] & 255;
			if (nVal != 66)
			{
				dest[j] &= ~0xFF;
				dest[j] |= nVal;
			}
		}
	}

	private static void writeSection(int section)
	{
		int offset = sectionOffset(section);
		int count = enemyHp[section];
		if (section == 1)
			readBitsN(saveData, offset, flagBits);
		else if (section == 2)
			readBitsN(saveData, offset, mode);
		else if (section == 3)
		{
			// Each value takes two bytes. The order is statusFlags, 4 ammo values, then the 3x4
			// scoreTable, and readSection reads it in the same order.
			for (int i = 0; i < statusFlags.length; i++)
			{
				readBitsN(saveData, offset, statusFlags[i]);
				offset += 2;
			}
			for (int i = 0; i < 4; i++)
			{
				readBitsN(saveData, offset, ammo[i]);
				offset += 2;
			}
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 4; j++)
				{
					readBitsN(saveData, offset, scoreTable[i][j]);
					offset += 2;
				}
		}
		else if (section == 4)
			writeShortsAsBytes(cursorIds, 0, 1, offset, count);
		else if (section == 5)
			writeShortsAsBytes(itemCounts2, 0, 12, offset, count);
		else if (section == 6)
			writeShortsAsBytes(itemCounts2, 1, 12, offset, count);
		else if (section == 7)
			writeShortsAsBytes(entityPositions2, 0, 6, offset, count);
		else if (section == 8)
		{
			// Layout is 87 bytes from entityStats[2], [5], ..., then 87 two-byte words from
			// entityStats[0], [3], ..., then 12 words from entityStats[261..272]. 87 * 3 = 261, so
			// the tail follows the strided part. readSection must keep this order.
			writeShortsAsBytes(entityStats, 2, 3, offset, 87);
			offset += 87;
			int nOffset = writeShortsAsWords(entityStats, 0, 3, offset, 174);
			writeShortsAsWords(entityStats, 261, 1, nOffset, 24);
		}
		else if (section == 9)
		{
			for (int i = 0; i < itemTable.length; i++)
				if (itemTable[i] != null)
					for (int j = 0; j < itemTable[i].length; j++)
					{
						readBitsN(saveData, offset, itemTable[i][j]);
						offset += 2;
					}
		}
		else if (section >= 11 && section < 24)
		{
			// Sections 11..23 share one area holding the data of every map
			int nOffset = sectionOffset(11);
			for (int mapIndex = 0; mapIndex < itemCounts.length; mapIndex++)
			{
				// Every map's marker is set, because this one pass writes all maps whichever
				// section was asked for.
				saveData[(mapIndex + 11) - 1] = 1;
				int flagOffset = rowOffsetFor(mapIndex);
				for (int i2 = 0; i2 < collisionMap[mapIndex].length; i2++)
					saveData[nOffset++] = collisionMap[mapIndex][i2];
				for (int spriteIdx = 0; spriteIdx < itemCounts[mapIndex]; spriteIdx++)
				{
					if (currentSprite != -1 && mapIndex != -1 && flags[flagOffset + spriteIdx])
						saveData[nOffset] = (byte)groupIds[flagOffset + spriteIdx];
					nOffset++;
				}
			}
		}
		// Marks the section as written; readSection skips any section whose marker is still 0 and
		// leaves memory as it is.
		saveData[section - 1] = 1;
	}

	private static void readSection(int section)
	{
		if (saveData[section - 1] == 0)
			return;
		int offset = sectionOffset(section);
		int count = enemyHp[section];
		if (section == 1)
		{
			short val = (short)readInt(saveData, offset);
			if (val != 66)
			{
				// flagBits is a short, so this replaces it whole.
				flagBits &= ~0xFFFF;
				flagBits |= val;
			}
		}
		else
		{
			if (section == 2)
			{
				short val = (short)readInt(saveData, offset);
				if (val != 66)
					mode = val;
				return;
			}
			if (section == 3)
			{
				// No 66 check here; every stored value replaces the field.
				for (int i = 0; i < statusFlags.length; i++)
				{
					statusFlags[i] = (short)readInt(saveData, offset);
					offset += 2;
				}
				for (int i = 0; i < 4; i++)
				{
					ammo[i] = (short)readInt(saveData, offset);
					offset += 2;
				}
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 4; j++)
					{
						scoreTable[i][j] = (short)readInt(saveData, offset);
						offset += 2;
					}
			}
			else if (section == 4)
				readBytesIntoShorts(cursorIds, 0, 1, offset, count);
			else if (section == 5)
				readBytesIntoShorts(itemCounts2, 0, 12, offset, count);
			else if (section == 6)
				readBytesIntoShorts(itemCounts2, 1, 12, offset, count);
			else if (section == 7)
				readBytesIntoShorts(entityPositions2, 0, 6, offset, count);
			else if (section == 8)
			{
				// Same layout as writeSection; a stored 66 keeps the current value.
				readBytesIntoShorts(entityStats, 2, 3, offset, 87);
				offset += 87;
				int nOffset = readShortsFromBuffer(entityStats, 0, 3, offset, 174);
				readShortsFromBuffer(entityStats, 261, 1, nOffset, 24);
			}
			else if (section == 9)
			{
				if (itemTable == null)
					return;
				for (int i = 0; i < itemTable.length; i++)
					if (itemTable[i] != null)
						for (int j = 0; j < itemTable[i].length; j++)
						{
							itemTable[i][j] = (short)readInt(saveData, offset);
							offset += 2;
						}
			}
			else if (section >= 11 && section < 24)
			{
				int nOffset = sectionOffset(11);
				for (int mapIndex = 0; mapIndex < itemCounts.length; mapIndex++)
				{
					int flagOffset = rowOffsetFor(mapIndex);
					for (int i2 = 0; i2 < collisionMap[mapIndex].length; i2++)
						collisionMap[mapIndex][i2] = saveData[nOffset++];
					for (int spriteIdx = 0; spriteIdx < itemCounts[mapIndex]; spriteIdx++)
					{
						if (currentSprite != -1 && mapIndex != -1)
						{
							groupIds[flagOffset + spriteIdx] = saveData[nOffset];
							// Only for the map now loaded. A stored 66 or -1 takes the sprite's
							// current attrs[6] instead and, if its flag is set, writes it back
							// into saveData.
							if (currentSprite == mapIndex)
								if (groupIds[flagOffset + spriteIdx] != 66 && groupIds[flagOffset + spriteIdx] != -1)
									sprites[spriteIdx].setAttribute(6, (byte)groupIds[flagOffset + spriteIdx]);
								else
								{
									groupIds[flagOffset + spriteIdx] = (short)sprites[spriteIdx].attrs[6];
									if (flags[flagOffset + spriteIdx])
										saveData[nOffset] = (byte)groupIds[flagOffset + spriteIdx];
								}
						}
						nOffset++;
					}
				}
			}
			return;
		}
	}

	private static void clearFlags()
	{
		// Index 25 keeps the rank, which updateStatsFromRank uses as a scoreTable row, so it must
		// stay 0..2.
		for (int i = 0; i < statusFlags.length; i++)
			if (i != 25)
				statusFlags[i] = 0;
	}

	private static void incrementCounters(boolean countAlso)
	{
		if (countAlso)
			statusFlags[22]++;
		statusFlags[23]++;
	}

	private static void updateStatsFromRank()
	{
		beginPage(21, 0, false);
		altMode = (byte)statusFlags[25];
		setObjectField(1, 21, 6, 4871 + altMode);
		setObjectField(1, 21, 8, scoreTable[altMode][0]);
		setObjectField(1, 21, 14, scoreTable[altMode][2]);
		setObjectField(1, 21, 17, scoreTable[altMode][3]);
		// Total of score columns 0, 2 and 3.
		setObjectField(1, 21, 20, scoreTable[altMode][0] + scoreTable[altMode][2] + scoreTable[altMode][3]);
		drawPanel(21, altMode, 0);
	}

	private static short[][] readShortTable(DataInputStream in, int idx)
	{
		try
		{
			// A count, then that many rows. Any read error returns null and drops rows already
			// read.
			short[][] nTable = new short[in.readInt()][];
			for (int i = 0; i < nTable.length; i++)
				nTable[i] = readShortArray(in, idx);
			return nTable;
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	/**
	 * Writes value right-aligned into buffer[0..7] as ASCII digits, with 0 bytes as left padding,
	 * so buffer needs at least 8 entries. nDigits is the minimum digit count: 5 with nDigits 3
	 * gives "005". A nonzero sep takes every fourth place from the right, so 12345 with ',' gives
	 * "12,345".
	 */
	private static void formatNumber(int value, byte[] buffer, int nDigits, char sep)
	{
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = 0;
		if (value == 0 && nDigits == 1)
		{
			buffer[7] = 48;
			return;
		}
		for (int pos = 7; pos >= 0; pos--)
		{
			if (value <= 0 && pos < 8 - nDigits)
				buffer[pos] = 0;
			else if (sep != 0 && ((8 - pos) % 4) == 0)
				buffer[pos] = (byte)sep;
			else
			{
				buffer[pos] = (byte)(48 + value % 10);
				value /= 10;
			}
		}
	}

	private static boolean isPointInRect(int px, int py, int rx, int ry, int unused, int rh)
	{
		// The width is fixed at 73 and the fifth argument is not read. Edges count as inside.
		if (px >= rx && py >= ry && px <= rx + 73 && py <= ry + rh)
			return true;
		return false;
	}

	private static boolean overlaps(int ax1, int ay1, int aw, int ah, int bx1, int by1, int bw, int bh)
	{
		// Strict comparisons: rectangles that only share an edge do not overlap.
		if (bx1 < ax1 + aw && bx1 + bw > ax1 && by1 < ay1 + ah && by1 + bh > ay1)
			return true;
		return false;
	}

	/**
	 * currentVal is the previous result. A held key adds 4096 per 1000 units of frameDelta in its
	 * direction, first resetting to 0 if moving the other way. With no key the result is 0. The
	 * cap scales the same way: frameDelta 50 and maxSpeed 2000 give ±100, while one frame adds
	 * 204.
	 */
	private static int computeScroll(int currentVal, int negKey, int posKey, int unused, int maxSpeed)
	{
		int fullScroll = maxSpeed * frameDelta / 1000;
		int action = 0;
		if (isKeyHeld(negKey))
		{
			if (currentVal < 0)
				currentVal = 0;
			action = currentVal + (4096 * frameDelta / 1000);
		}
		else if (isKeyHeld(posKey))
		{
			if (currentVal > 0)
				currentVal = 0;
			action = currentVal - (4096 * frameDelta / 1000);
		}
		return clampValue(action, -fullScroll, fullScroll);
	}

	public static final void drawLayer(Sprite spr, int x, int y)
	{
		if (x >= 0)
			spr.computeBounds(bounds, x, y, 0, 0, 0);
		else
			spr.computeBoundsFromStart(bounds, y, 0, 0, 0);
		// Turns the right and bottom edges into width and height.
		bounds[2] -= bounds[0];
		bounds[3] -= bounds[1];
	}

	private static int wrapIndex(int current, int unused, int max)
	{
		// One step past either end wraps: with max 4, -1 gives 4 and 5 gives 0. Farther values
		// shift by the overshoot and are clamped, so -10 gives 0.
		if (current < 0)
			current = clampValue(max - (0 - (current + 1)), 0, max);
		else if (current > max)
			current = clampValue(0 + (current - 1 - max), 0, max);
		return current;
	}

	private static int clampValue(int nValue, int nMin, int nMax)
	{
		if (nValue < nMin)
			nValue = nMin;
		else if (nValue > nMax)
			nValue = nMax;
		return nValue;
	}

	private static void initImageCache()
	{
		imageCache = new Sprite[3];
		cacheKeys = new int[3];
		cacheUses = new int[3];
		cacheIndex = 0;
		for (int i = 0; i < 3; i++)
		{
			cacheKeys[i] = -1;
			cacheUses[i] = 0;
		}
	}

	/**
	 * Three-slot cache keyed by sequence id. Each hit or load adds a use that releaseImage gives
	 * back. A miss takes the first slot with no uses, else the round-robin slot, disposing its
	 * sprite before loading.
	 */
	private static Sprite getCachedImage(int key)
	{
		Sprite image = null;
		int cacheHit = -1;
		for (int i = 0; i < cacheKeys.length; i++)
			if (key == cacheKeys[i])
			{
				cacheHit = i;
				break;
			}
		if (cacheHit == -1)
		{
			int emptySlot = -1;
			for (int i2 = 0; i2 < cacheUses.length; i2++)
				if (cacheUses[i2] == 0)
				{
					emptySlot = i2;
					break;
				}
			if (emptySlot != -1)
				cacheIndex = (byte)emptySlot;
			cacheKeys[cacheIndex] = -1;
			if (imageCache[cacheIndex] != null)
				imageCache[cacheIndex].dispose();
			imageCache[cacheIndex] = null;
			System.gc();
			cacheKeys[cacheIndex] = key;
			imageCache[cacheIndex] = createSequence(key, -1, false, false, 1);
			cacheUses[cacheIndex]++;
			image = imageCache[cacheIndex];
			// (i + 4) % 3 equals (i + 1) % 3, the next round-robin slot.
			cacheIndex = (byte)((cacheIndex + 4) % 3);
		}
		else
			for (int i3 = 0; i3 < cacheKeys.length; i3++)
				if (key == cacheKeys[i3])
				{
					cacheUses[i3]++;
					image = imageCache[i3];
					break;
				}
		return image;
	}

	private static void releaseImage(Sprite spr)
	{
		Sprite image = spr;
		int index = -1;
		for (int i = 0; i < cacheKeys.length && image != null; i++)
			if (image == imageCache[i])
			{
				index = i;
				break;
			}
		// The count never drops below 0, and sprites not in the cache are ignored.
		if (index != -1 && cacheUses[index] > 0)
			cacheUses[index]--;
	}

	private static void resetQueue()
	{
		alertTimer = 0;
		alertType = 0;
	}

	private static boolean canContinue()
	{
		if (alertType < alertTimer)
			return true;
		return false;
	}

	/**
	 * table must be sorted ascending on column 0.
	 */
	private static int findRecordIndex(short[][] table, int key)
	{
		dialogFaces = table;
		faceId = (short)key;
		return binarySearchRow(0, table.length - 1);
	}

	// Searches rows lo..hi (inclusive) for a first column equal to faceId
	private static int binarySearchRow(int lo, int hi)
	{
		if (hi < lo)
			return -1;
		int mid = (lo + hi) >> 1;
		short rowVal = dialogFaces[mid][0];
		if (rowVal == faceId)
			return mid;
		if (rowVal < faceId)
			return binarySearchRow(mid + 1, hi);
		return binarySearchRow(lo, mid - 1);
	}

	private static void writeSixInts(int first, int stepFactor, int globalOffset, int transValue, int num6, int num7)
	{
		// The six values fill consecutive 4-byte slots from the current level's offset.
		readPos = dataOffsets[currentLevel2 + 1];
		writeByteCode(buffer, readPos, first);
		readPos += 4;
		writeByteCode(buffer, readPos, stepFactor);
		readPos += 4;
		writeByteCode(buffer, readPos, globalOffset);
		readPos += 4;
		writeByteCode(buffer, readPos, transValue);
		readPos += 4;
		writeByteCode(buffer, readPos, num6);
		readPos += 4;
		writeByteCode(buffer, readPos, num7);
		readPos += 4;
		clearSlot(0);
	}

	/**
	 * Each row holds a count n at [0]; per level L a triple starts at 5 + 2n + 3L with the offset
	 * first and the value next. For n = 2 and level 1 getLevelOffset reads index 12 and this reads
	 * 13. Negative arguments count as 0.
	 */
	private static int getLevelValue(int slotIdx, int level)
	{
		int nSlot = slotIdx;
		int nLevel = level;
		if (nSlot < 0)
			nSlot = 0;
		if (nLevel < 0)
			nLevel = 0;
		return abilityTable2[nSlot][6 + (abilityTable2[nSlot][0] << 1) + (nLevel * 3)];
	}

	private static int getLevelOffset(int slotIdx, int level)
	{
		int nSlot = slotIdx;
		int nLevel = level;
		if (nSlot < 0)
			nSlot = 0;
		if (nLevel < 0)
			nLevel = 0;
		return abilityTable2[nSlot][5 + (abilityTable2[nSlot][0] << 1) + (nLevel * 3)];
	}

}
