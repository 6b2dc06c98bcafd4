import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Random random;
	private static Graphics screenGraphics;
	private static int frameDelta = 0;
	public static long startTime = (int) System.currentTimeMillis();
	private static int[] counters = new int[10];
	private static int[] tempBuffer;
	static int currentLevel2;
	private static int[] colorTable3;
	private static int[] dataOffsets;
	private static byte[] buffer;
	private static int readPos;
	private static boolean paused = false;
	public static Sprite[] layers = new Sprite[2];
	private static int activeKeys;
	private static int cursorY2;
	private static int cameraY2;
	private static boolean dirty;
	private static byte mode2;
	private static byte[] frameData;
	private static boolean dirty2 = false;
	private static Graphics backBuffer3;
	private static boolean soundOn;
	private static short[] shortBuffer;
	private static short[] buttonIds;
	public static int offsetY;
	public static int selection;
	private static int cursorX;
	private static boolean isPaused;
	private static int clipTop;
	private static int cameraMode;
	private static int cameraMode2;
	private static boolean targetLocked;
	private static int mode;
	public static int currentSprite;
	private static int bufferLimit;
	private static int optionIndex;
	private static boolean dialogOpen;
	private static int pageIndex;
	public static int[] bounds;
	private static short[] localOffsets;
	private static Sprite[] bitmaps;
	private static short[] statusFlags;
	private static short[] cursorIds;
	private static short[] ammo;
	private static short[][] scoreTable;
	private static boolean menuOpen;
	private static boolean busy;
	private static short[] dialogPos;
	private static boolean hasResult;
	private static byte stateByte;
	private static int updateCounter;
	static int focusIndex;
	private static int flagBits2;
	private static int buildIndexList;
	private static byte[] flagData;
	private static short[] entityStats;
	private static short[][] itemTable;
	private static short[] itemCounts2;
	private static short[][] itemSlots;
	private static short[][] slotValues;
	private static short[] stateFlagTable;
	public static int[] valueTable;
	private static short[][][] damageCells;
	private static short flagBits;
	private static short tileValue;
	private static int dragState;
	private static byte[] slotBytes;
	private static int activeEvent;
	private static byte[][][] ambientMap;
	private static short[] damageTable;
	private static short[] enemyStats;
	private static int[][] entityPositions;
	private static int[][] entityVelocities;
	private static int[][] colorTable;
	private static int flagState;
	private static int[] pendingCommand;
	private static int phase2;
	private static byte[][] collisionMap;
	private static int[] posX2;
	private static int[] posY2;
	public static int currentIndex2;
	public static Sprite2[] slotSprites;
	public static Sprite2[] entities;
	private static Sprite2[] sprites;
	public static Sprite2 player;
	private static long[][] timeline;
	private static int[] groupSizes;
	private static int[] groupOrder;
	private static int[] cursorPixelX;
	private static int[] cursorPixelY;
	private static int[] boundMinX;
	private static int[] boundMaxX;
	private static int[] boundMinY;
	private static int[] boundMaxY;
	private static int[] drawFlags;
	private static int activeCursor;
	private static boolean debugLog;
	private static boolean bonusActive;
	private static int rewardTimer;
	private static int comboCount2;
	private static int itemW;
	private static int itemH;
	private static boolean gameActive;
	private static boolean canSell;
	private static int currentSlot;
	private static int buildCount;
	public static boolean active;
	private static short[] slotIndices;
	private static int activeSlot;
	private static int hudValue18;
	private static int hudValue19;
	private static int flashTimer;
	private static int flashColor;
	private static boolean cutscene;
	private static int dragTarget;
	private static int hudValue25;
	private static int hudValue26;
	private static int hudValue27;
	private static byte hudByte5;
	private static byte hudByte6;
	private static int hudValue28;
	private static int hudValue29;
	private static int hudValue30;
	private static int dragStart;
	private static int hudValue34;
	private static int hudValue35;
	private static int hudValue36;
	private static byte hudByte7;
	private static byte hudByte8;
	private static int hudValue37;
	private static int hudValue38;
	private static int hudValue39;

	// Runs the script tracks; one script step is executed for every 83 accumulated ticks.
	private static void advanceScripts(int ticks) {
		if (damageTable == null) {
			return;
		}
		// Command 13 is checked on every call, before the 83-tick gate, so flag 262176 can push
		// 278 even when no step is due.
		if (13 == pendingCommand[0]) {
			if (hasFlag(262176)) {
				pushActive(278);
			}
		}
		phase2 += ticks;
		if (phase2 < 83) {
			return;
		}
		// phase2 is reduced by every due step here. Steps skipped by the hasTarget() return below
		// are not carried into the next call.
		int steps = phase2 / 83;
		phase2 -= steps * 83;
		for (int step = 0; step < steps; step++) {
			if (pendingCommand[0] != -1) {
				int cmd = pendingCommand[0];
				int limit = pendingCommand[1];
				int target = -1;
				switch (cmd) {
					case 0:
						if (isCommandReady()) {
							resetTargets();
						}
						break;
					case 1: target = 7; break;
					case 2:
						// The sign bit of the colorTable3 entry is masked off before comparing, so
						// only the low 31 bits select the skip case.
						if (bufferLimit == 12 && activeEvent == 13 && (colorTable3[currentLevel2] & 0x7fffffff) == 4) {
							break;
						}
						// buildIndexList is -1 while idle. The first step only arms it at 0, later
						// steps add frameDelta, and reaching the limit from pendingCommand[1]
						// disarms it and resets the targets.
						if (buildIndexList == -1) {
							buildIndexList = 0;
							break;
						}
						buildIndexList += frameDelta;
						if (buildIndexList >= limit) {
							buildIndexList = -1;
							resetTargets();
						}
						break;
					case 3: target = 6; break;
					case 4: target = 3; break;
					case 5: target = 8; break;
					case 6: target = 13; break;
					case 7: target = 4; break;
					case 8: target = 17; break;
					case 9: target = 18; break;
					case 10: target = 19; break;
					case 11: target = 10; break;
					case 12: target = 12; break;
					case 13:
						setObjectField(1, 8, 7, 4100);
						target = 22;
						break;
				}
				if (target != -1) {
					if (isRepeating()) {
						pushActive(target);
					}
					if (isOccupied(target)) {
						resetTargets();
					}
				} else if (isRepeating()) {
					resetTargets();
				}
			}
			// While a target is pending, no script track advances in this step or any later step
			// of this call.
			if (hasTarget()) {
				return;
			}
			for (int entity = 0; entity < damageTable.length; entity++) {
				// A negative enemyStats entry disables the entity's scripts. Otherwise it is the
				// entity's script clock. "now" takes the value before the increment, so the first
				// step of an entity sees tick 0.
				if (enemyStats[entity] >= 0) {
					int idle = 1;
					byte[][] tracks = ambientMap[entity];
					short now = enemyStats[entity]++;
					for (int track = 0; track < tracks.length; track++) {
						Sprite2 unit = null;
						int spare = 0;
						byte[] code = tracks[track];
						// Track layout: byte 0 is the kind, byte 1 the flag, then records. Each
						// record is a 2-byte little-endian stamp, a 1-byte command count, then
						// that many commands, each a 2-byte code plus its arguments. The track is
						// finished once the saved position is within the last two bytes.
						if (entityPositions[entity][track] < code.length - 2) {
							byte kind = code[0];
							byte flag = code[1];
							// Kind 2 tracks drive a unit found through colorTable. Kind 1 tracks
							// move the position through setPosition.
							if (kind == 2) {
								unit = findUnitById(colorTable[entity][track]);
							}
							int pos = entityPositions[entity][track];
							int targetX = 0;
							int targetY = 0;
							short lastMatch = -1;
							// Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234. The cast to
							// short makes 0xFFFF read as -1.
							short stamp = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
							pos += 2;
							byte count = code[pos++];
							int spare2 = 0;
							int startIndex = 0;
							// A non-zero low half means this record was suspended part way.
							// Execution resumes at the stored command index, and the byte offset
							// is taken from the high half. The slot is then cleared so the resume
							// happens only once.
							if ((entityVelocities[entity][track] & 0xffff) != 0) {
								startIndex = entityVelocities[entity][track] & 0xffff;
								pos = entityVelocities[entity][track] >> 16;
								entityVelocities[entity][track] = 0;
							}
							for (int op = startIndex; op < count; op++) {
								short cmdCode = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
								pos += 2;
								// Codes 100 and up are engine commands. Their argument length
								// comes from getTileCost, and the code always skips by that
								// length, not by how many bytes a case read. getTileCost must
								// therefore match each case's argument layout.
								if (cmdCode >= 100) {
									if (!isRepeating()) {
										// Command 142 sets bit 4 of flagState when the entity is
										// blocked in the current mode or bit 2 of flagBits is
										// clear. Command 143 clears bit 4 again, but only while
										// isFrozen() holds.
										if (cmdCode == 142 && (isBlocked(mode, entity) || (flagBits & 2) != 2)) {
											flagState |= 4;
										}
									}
									if (!isRepeating()) {
										if (cmdCode == 143 && isFrozen()) {
											flagState &= ~4;
										}
									}
									// While frozen, engine commands are stepped over without
									// running.
									if (isFrozen()) {
										pos += getTileCost(cmdCode);
									} else {
										int savedPos = pos;
										short stampCopy = stamp;
										short nowCopy = now;
										int argPos = pos;
										byte[] argCode = code;
										short cmdOp = cmdCode;
										int cmdLen = getTileCost(cmdCode);
										// Engine commands fire only on the exact tick of their
										// record. Records reached late are skipped without effect.
										if (nowCopy == stampCopy) {
											switch (cmdOp) {
												case 101:
													if (!isRepeating()) {
														short arg1 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg2 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg3 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg4 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg5 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg6 = (short) readInt(argCode, argPos);
														argPos += 2;
														short arg7 = (short) readInt(argCode, argPos);
														// Only arg2 == 2 applies the six values. Any other
														// value clears gameThread.
														if (arg2 == 2) {
															writeSixInts(arg1, arg3, arg4, arg5, arg6, arg7);
															removeAllActive(13);
															setTargets(6, 0);
														} else {
															gameThread = null;
														}
													}
													break;
												case 102:
													finishCommands(false);
													break;
												case 103: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													Sprite2 sprite1 = null;
													int sum = arg2;
													short arg1Copy = arg1;
													// Turns the script's index arg2 into an index inside
													// slotSprites by subtracting the sizes of the
													// qualifying earlier groups.
													for (int k = 0; k < groupSizes.length; k++) {
														if (k < arg1Copy && groupOrder[k] <= arg1Copy) {
															sum -= groupSizes[groupOrder[k]];
														}
													}
													short idx = (short) sum;
													Sprite2 spriteCopy;
													// Only the current sprite passes its slot value from
													// slotSprites. For other sprites -1 is passed.
													if (arg1 == currentSprite) {
														spriteCopy = slotSprites[idx];
														Sprite2 sprite1Inner;
														if (active && currentSlot >= 0 && buildCount > 1) {
															Sprite2 slotUnit = sprites[slotIndices[currentSlot]];
															int flagIdx = 6;
															sprite1Inner = slotUnit;
															if (((short) slotUnit.values[flagIdx] & 2) == 0) {
																setSlotFlag((arg3 & 2) != 0);
															}
														}
														int val = 1;
														sprite1 = spriteCopy;
														setSlotState(arg1, idx, arg3, (short) spriteCopy.values[val], true);
													} else {
														setSlotState(arg1, idx, arg3, -1, true);
													}
													break;
												}
												case 104: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													setTargets(arg1, arg2);
													break;
												}
												case 105: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													int value = readInt24(argCode, argPos);
													removeAllActive(18);
													if (!isRepeating()) {
														if (arg1 == 1) {
															// Each of these writes puts a 4-byte value at the
															// current level's data offset. The clearSlot number
															// that follows depends on arg1, and an unlisted arg1
															// writes nothing.
															readPos = dataOffsets[currentLevel2 + 1];
															readBitsAt(buffer, readPos, value);
															readPos += 4;
															clearSlot(19);
														} else if (arg1 == 6) {
															readPos = dataOffsets[currentLevel2 + 1];
															readBitsAt(buffer, readPos, value);
															readPos += 4;
															clearSlot(20);
														} else if (arg1 == 7) {
															readPos = dataOffsets[currentLevel2 + 1];
															readBitsAt(buffer, readPos, value);
															readPos += 4;
															clearSlot(22);
														} else if (arg1 == 8) {
															readPos = dataOffsets[currentLevel2 + 1];
															readBitsAt(buffer, readPos, value);
															readPos += 4;
															clearSlot(23);
														}
													}
													break;
												}
												case 107:
													if (!isRepeating()) {
														pushActive(265);
													}
													setTargets(11, 0);
													break;
												case 108: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													handleAction(arg1, arg2);
													break;
												}
												case 109: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														readPos = dataOffsets[currentLevel2 + 1];
														readBitsAt(buffer, readPos, arg1);
														readPos += 4;
														readBitsAt(buffer, readPos, arg2);
														readPos += 4;
														readBitsAt(buffer, readPos, arg3);
														readPos += 4;
														// The three values are followed by a marker byte of
														// 1. During a repeat they are kept in comboCount2,
														// itemH and itemW instead of being written.
														buffer[readPos++] = 1;
														if (arg1 == 3) {
															clearSlot(5);
														} else if (!(mode == 3) || (mode == 3 && rewardTimer > 0)) {
															clearSlot(4);
														}
													} else {
														comboCount2 = arg1;
														itemH = arg2;
														itemW = arg3;
													}
													break;
												}
												case 110: {
													short arg1 = (short) findEnemyIndex((short) readInt(argCode, argPos));
													short arg2 = arg1;
													short arg3 = arg2;
													focusIndex = arg2;
													moveTo((entities[arg2].getWidth() + (entities[arg3].anchors[2] >> 1)) << 8, (entities[arg2].getHeight() + (entities[arg3].anchors[3] >> 1)) << 8);
													break;
												}
												case 113: {
													if (statusFlags[25] == 1 && findTopSlot() > 2) {
														flagBits &= ~4;
													}
													int rank = findTopSlot() - 1;
													byte[] data = getChunk(0x1001);
													// Sets the last byte of the chunk to a digit
													// character. This only yields a single digit while
													// rank is 0 to 9.
													data[data.length - 1] = (byte) (rank + '0');
													layers[0].loadFrom(data, false);
													int sumRank = 0;
													int count2 = 0;
													if (statusFlags[21] + statusFlags[24] > 0) {
														// Accuracy-style ratio with statusFlags[24] weighted
														// at half. Example: [20] = 30, [21] = 40, [24] = 20
														// gives 300000 / (4000 + 1000) = 60. The guard above
														// keeps the denominator from being zero.
														sumRank += clampValue(statusFlags[20] * 100 * 100 / (statusFlags[21] * 100 + statusFlags[24] * 50 * 100 / 100), 0, 100);
														++count2;
													}
													if (statusFlags[23] > 0) {
														sumRank += clampValue(statusFlags[22] * 100 / statusFlags[23], 0, 100);
														++count2;
													}
													int avgStat = (statusFlags[16] + statusFlags[17] + statusFlags[18] + statusFlags[19]) / 4;
													int avgRank = count2 > 0 ? sumRank / count2 : 0;
													// With no statusFlags[1], the percentage falls back
													// to half of the average rank.
													int pct = clampValue(statusFlags[1] > 0 ? statusFlags[0] * 100 / statusFlags[1] : avgRank >> 1, 0, 100);
													int mult = 25;
													if (statusFlags[25] == 1) {
														mult = 50;
													} else if (statusFlags[25] == 2) {
														mult = 100;
													}
													// Weighted rating scaled by difficulty. Example: pct
													// 80, avgStat 50, avgRank 60, mult 50 gives (2000 +
													// 1500 + 1800) * 50 / 100 = 2650. The limits are
													// scaled the same way: gold needs 3000 and silver
													// 1750, so this rating is silver.
													int rating = (pct * 25 + avgStat * 30 + avgRank * 30) * mult / 100;
													int[] silverLimit = new int[]{3500, 3500, 3500, 3500};
													int[] goldLimit = new int[]{6000, 6000, 6000, 6000};
													// The table column is clamped to 0..3 so
													// findTopSlot() values outside 2..5 still index the
													// four-entry arrays.
													int rankIndex = clampValue(findTopSlot() - 2, 0, 3);
													ammo[rankIndex] = (short) rating;
													// The table keeps the best rating per difficulty and
													// rank. ammo always takes the latest one.
													if (scoreTable[statusFlags[25]][rankIndex] < rating) {
														scoreTable[statusFlags[25]][rankIndex] = (short) rating;
													}
													clearFlags();
													int msgId = rankIndex == 3 ? 4884 : 4876;
													if (rating >= goldLimit[rankIndex] * mult / 100) {
														msgId = rankIndex == 3 ? 4882 : 4874;
													} else if (rating >= silverLimit[rankIndex] * mult / 100) {
														msgId = rankIndex == 3 ? 4883 : 4875;
													}
													setObjectField(1, 18, 5, msgId);
													// Rounds to tenths: 84 gives 8 and 85 gives 9.
													setObjectField(1, 20, 9, (pct + 5) / 10);
													setObjectField(1, 20, 11, (avgRank + 5) / 10);
													beginPage(18, 93, false);
													setTargets(6, 0);
													break;
												}
												case 114: {
													if (debugLog) {
														appendRecordTo(findTopSlot() <= 0 ? "CSI" : "CSI" + "_0" + findTopSlot());
													}
													break;
												}
												case 116:
													checkCollisions(true, false);
													break;
												case 118:
													clearSaveData();
													// The flags are set before the sections are written
													// and the record store is saved, so the saved data
													// includes them.
													if (statusFlags[25] == 1) {
														flagBits |= 32;
													}
													cursorIds[statusFlags[25]] = 1;
													flagBits |= 1;
													writeSection(1);
													writeSection(4);
													saveRecordStore();
													dialogOpen = true;
													handleAction(1, 0);
													break;
												case 119: {
													short arg1 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														focusIndex = (short) findEnemyIndex(arg1);
														handleInput();
													}
													break;
												}
												case 121: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													int base = arg1 * 12;
													if (itemCounts2[base] < 1 && arg2 >= 1 && arg1 != 1 && !isRepeating()) {
														// Key 1 never shows this panel. For other keys it
														// appears only when the count rises from below 1 to
														// at least 1.
														drawPanel(6404, itemCounts2[base + 2], 133, 18);
													}
													if (setItemCount(arg1, arg2)) {
														writeSection(5);
														writeSection(6);
													}
													break;
												}
												case 122: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) (readInt(argCode, argPos) & 255);
													int key = arg1 | arg2;
													short val = arg3;
													int keyCopy = key;
													// The key's high byte is the row and the low byte
													// the column. Each column uses two shorts: the level
													// in the low byte at col * 2 and a value at col * 2
													// + 1.
													int row = key >> 8;
													int col;
													int colIdx = (col = keyCopy & 255) << 1;
													// Levels only ever rise. A lower or equal level is
													// ignored, and the update keeps the entry's high
													// byte.
													if ((itemTable[row][colIdx] & 255) < val) {
														itemTable[row][colIdx] &= -256;
														itemTable[row][colIdx] |= val;
														long packed = packKey(2, val, keyCopy);
														checkConditions(timeline, packed, -1);
														int rowBase = row << 8;
														if (col > 7 && rowBase != 0) {
															if (val == 1) {
																if (rowBase == 256) {
																	if (!isRepeating()) {
																		drawPanel(6405, itemTable[row][(col << 1) + 1], 133, 22);
																	}
																} else if (!isRepeating()) {
																	drawPanel(6403, itemTable[row][(col << 1) + 1], 133, 12);
																}
																updateRecipeCounts();
															} else if (val == 2 && rowBase == 256) {
																updateRecipeCounts();
																if (!isRepeating()) {
																	drawPanel(6408, itemTable[row][(col << 1) + 1], 133, 22);
																}
															}
														}
													}
													break;
												}
												case 123: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													int offset;
													boolean changed;
													if (changed = setSlotValue(offset = arg1 * 6, arg2)) {
														rebuildIndexList();
													}
													break;
												}
												case 124: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													int cell = computeDamage(arg1, arg2);
													short argCopy2 = arg2;
													int cellCopy = cell;
													short argCopy1 = arg1;
													int movedCopy = 0;
													// A change counts only when the low byte differs
													// from the requested one and the cell's low byte is
													// not 16.
													boolean changedFlag = (cellCopy & 255) != (argCopy2 & 255) && (cellCopy & 255) != 16;
													short sIdx;
													short itemVal = (sIdx = entityStats[argCopy1 * 3 + 1]) != -1 ? itemTable[sIdx >> 8][1] : -1;
													// Entries 87 to 90 and entries 4 to 85 report
													// through different panels. Entry 86 and anything
													// outside these ranges show nothing.
													if (argCopy1 > 86 && argCopy1 < 91) {
														if (changedFlag && (0xff & argCopy2 & 4) == 4 && !isRepeating()) {
															drawPanel(6406, itemVal, 133, 19);
															movedCopy = 1;
														}
													} else if (argCopy1 > 3 && argCopy1 < 86 && changedFlag) {
														if ((0xff & argCopy2 & 4) == 4) {
															int row2 = entityStats[argCopy1 * 3 + 1] >> 8;
															short rowVal = itemTable[row2][11];
															if (!isRepeating()) {
																drawPanel(6402, itemVal, 135, rowVal);
																movedCopy = 1;
															}
															if (canSell && !busy && !soundOn && mode != 3) {
																countSlots(mode);
															}
														} else if ((0xff & argCopy2 & 32) == 32 && !isRepeating()) {
															drawPanel(6400, itemVal, 133, 6);
															movedCopy = 1;
														}
													}
													boolean moved = movedCopy != 0;
													break;
												}
												case 125: {
													byte kind2 = (byte) argCode[argPos++];
													byte val2 = (byte) argCode[argPos++];
													if (!isRepeating()) {
														if (kind2 == 0) {
															Sprite2 p = player;
															byte v2 = val2;
															int slot = 8;
															Sprite2 unit2 = p;
															p.anchors[slot] = v2;
															if (val2 == 0) {
																disableTopMenus();
															}
														} else if (kind2 == 1) {
															Sprite2 p = player;
															byte v2 = val2;
															int slot = 9;
															Sprite2 unit2 = p;
															p.anchors[slot] = v2;
															if (val2 == 0) {
																disableBottomMenus();
															}
														}
													}
													break;
												}
												case 126: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													entityStats[arg1 * 3 + 2] = arg2;
													break;
												}
												case 128: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													// Halves the coordinates with truncation: 50 gives
													// 60000 / 24 / 100 = 25, and 51 also gives 25.
													short px = (short) (arg1 * 12 * 100 / 24 / 100);
													short py = (short) (arg2 * 12 * 100 / 24 / 100);
													if (!isRepeating()) {
														fillArea(px, py, 0, cursorX + offsetY);
													}
													break;
												}
												case 129: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													int value = readInt24(argCode, argPos);
													if (!isRepeating()) {
														setSelectedFlag(arg1 == 0);
														setStateFlags2(value | getStateType());
													}
													break;
												}
												case 130: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														moveTo(arg1 << 8, arg2 << 8);
													}
													break;
												}
												case 132: {
													short arg1 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														SoundManager.playSound(arg1);
													}
													break;
												}
												case 134: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													readPos = dataOffsets[currentLevel2 + 1];
													readBitsAt(buffer, readPos, arg1);
													readPos += 4;
													readBitsAt(buffer, readPos, arg2);
													readPos += 4;
													clearSlot(7);
													break;
												}
												case 135:
													if (active) {
														clearAll();
													}
													break;
												case 139:
													if (activeSlot > -1) {
														setSlotState(currentSprite, sprites[activeSlot].spriteId, 0, -1, true);
														setSlotState(currentSprite, sprites[activeSlot].spriteId, 4, -1, true);
													}
													break;
												case 140:
													if (activeSlot > -1) {
														setSlotState(currentSprite, sprites[activeSlot].spriteId, 6, -1, true);
													}
													break;
												case 149: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg4 = (short) readInt(argCode, argPos);
													short row3;
													if (hasTileValue(row3 = (short) (arg2 >> 8), arg3, arg1)) {
														drawPanel(-1, arg4, 133, -1);
													}
													break;
												}
												case 152: {
													int value = readInt24(argCode, argPos);
													// The 24-bit value occupies four bytes in the
													// stream, so the following arguments start four
													// bytes later.
													argPos += 4;
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														short arg2Copy = arg2;
														int valueCopy = value;
														short arg1Copy = arg1;
														hudValue18 = arg1;
														flashColor = valueCopy;
														hudValue19 = arg2Copy;
														flashTimer = 0;
														isOccupied(7);
													}
													break;
												}
												case 153: {
													byte kind3 = (byte) argCode[argPos++];
													short arg1 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														if (kind3 == 1) {
															int unitSlot = 12;
															short arg1Copy = arg1;
															if (!busy) {
																busy = true;
																cutscene = true;
																setCurRect(1, 0, 0, 0, 128, 0, 0);
																setTargetRect(1, arg1Copy, arg1Copy, 0, 0, 128, 12, 0);
																setCurRect(0, 0, 0, 147, 128, 33, 0);
																setTargetRect(0, arg1Copy, arg1Copy, 0, 114, 128, 33, 0);
																updateCachedValue(0);
															}
														} else if (kind3 == 0) {
															initMenu(arg1);
														}
													}
													break;
												}
												case 154: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg4 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														short copy4 = arg4;
														short copy3 = arg3;
														short copy2 = arg2;
														short copy1 = arg1;
														dragTarget = 0;
														hudValue25 = 0;
														hudValue26 = 0;
														hudValue29 = copy3;
														hudValue30 = copy4;
														hudValue28 = copy2;
														hudValue27 = copy1;
														hudByte5 = 0;
														hudByte6 = 0;
														isOccupied(6);
													}
													break;
												}
												case 155: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg4 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														// Width and height are forced to at least 1.
														short h4 = arg4 <= 0 ? 1 : arg4;
														short w3 = arg3 <= 0 ? 1 : arg3;
														short copy2 = arg2;
														short copy1 = arg1;
														dragStart = 0;
														hudValue34 = 0;
														hudValue35 = 0;
														hudValue38 = w3;
														hudValue39 = h4;
														hudByte7 = 0;
														hudByte8 = 0;
														hudValue36 = copy1;
														hudValue37 = copy2;
														isOccupied(14);
														SoundManager.playSound(86);
													}
													break;
												}
												case 156:
													if (!isRepeating()) {
														resetDrag();
													}
													break;
												case 157: {
													short arg1 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														if (arg1 == 0) {
															toggleObjectFlag(8, 4, false);
															setObjectField(1, 8, 4, 3);
															// The old animation is released before its id in
															// buttonIds is replaced.
															buttonIds[1] = release(buttonIds[1]);
															buttonIds[1] = addAnimation(bitmaps[0], 0, 3, 122, 0, 6, 2, false, false, -1, -1, 0, 0, 2);
															bonusActive = true;
														} else if (arg1 == 1) {
															toggleObjectFlag(8, 3, false);
															buttonIds[2] = release(buttonIds[2]);
															buttonIds[2] = addAnimation(bitmaps[0], 0, 109, 122, 1, 6, 2, false, false, -1, -1, 0, 0, 2);
														}
													}
													break;
												}
												case 159:
													soundOn = true;
													pushSpriteState(cursorPixelX[activeCursor], cursorPixelY[activeCursor], drawFlags[activeCursor], boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
													setSelectedFlag(false);
													gameActive = false;
													focusIndex = -1;
													break;
												case 160:
													resetPendingState();
													break;
												case 162: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg2 = (short) readInt(argCode, argPos);
													argPos += 2;
													short arg3 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														dialogPos[0] = (short) screenToLocalX(arg1);
														dialogPos[1] = (short) screenToLocalY(arg2);
														dialogPos[2] = arg3;
														hasResult = true;
													}
													break;
												}
												case 163:
													if (!isRepeating()) {
														hasResult = false;
													}
													break;
												case 167: {
													short arg1 = (short) readInt(argCode, argPos);
													readPos = dataOffsets[currentLevel2 + 1];
													readBitsAt(buffer, readPos, arg1);
													readPos += 4;
													clearSlot(17);
													break;
												}
												case 170: {
													int value = readInt24(argCode, argPos);
													int unusedIdx = 0;
													if (!isRepeating()) {
														readPos = dataOffsets[currentLevel2 + 1];
														readBitsAt(buffer, readPos, value);
														readPos += 4;
														clearSlot(2);
													}
													break;
												}
												case 171:
													if (!isRepeating()) {
														pushActive(267);
														if ((flagBits2 & 64) != 0 || (flagBits2 & 128) != 0 || (flagBits2 & 256) != 0 || (flagBits2 & 512) != 0 || (flagBits2 & 1024) != 0 || (flagBits2 & 2048) != 0 || (flagBits2 & 4096) != 0) {
															setTargets(12, 0);
														}
													}
													break;
												case 173: {
													short arg1 = (short) readInt(argCode, argPos);
													if (!isRepeating()) {
														setStateFlags(arg1);
													}
													break;
												}
												case 176: {
													short arg1 = (short) readInt(argCode, argPos);
													argPos += 2;
													int unusedIdx2 = 0;
													// The second 2-byte argument is skipped, and the
													// third is used as the count.
													argPos += 2;
													setItemCount(arg1, (short) readInt(argCode, argPos));
													break;
												}
												case 177: {
													int unusedIdx3 = 0;
													break;
												}
											}
										}
										// Resumes after the command by its table length, not by
										// argPos.
										pos = savedPos + cmdLen;
										// Suspends mid-record when a command raises a target. The
										// decrement undoes this step's clock increment so the same
										// tick is replayed, and the return ends the whole call.
										// The resume index is at least 1, so it is never mistaken
										// for the empty value 0.
										if (hasTarget() && op + 1 != count && !isRepeating()) {
											// resume point: next opcode index in the low 16 bits, byte offset in the high 16 bits
											entityVelocities[entity][track] = op + 1 & 0xffff | (short) pos << 16;
											enemyStats[entity]--;
											return;
										}
									}
									continue;
								}
								// While frozen, movement commands are stepped over by their
								// argument size without any effect.
								if (isFrozen()) {
									switch (cmdCode) {
										case 11:
										case 12:
										case 21:
										case 31:
										case 41:
											pos += 2;
											pos += 2;
											break;
										case 13:
											pos += 2;
											pos += 2;
											break;
										case 22:
										case 32:
										case 42:
											pos++;
											break;
										case 23:
										case 43:
											pos += 4;
											break;
										case 24:
										case 44:
											pos += 4;
											break;
									}
									continue;
								}
								switch (cmdCode) {
									case 11:
									case 12:
									case 21:
									case 31:
									case 41: {
										int newX = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										int newY = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										// -1 keeps the current coordinate: the unit's value for
										// unit tracks, otherwise the position at currentIndex2.
										if (newX == -1) {
											int fallback;
											if (unit != null) {
												int idx = 2;
												Sprite2 unit3 = unit;
												fallback = (short) unit.values[idx];
											} else {
												fallback = posX2[currentIndex2];
											}
											newX = fallback;
										}
										if (newY == -1) {
											int fallback;
											if (unit != null) {
												int idx = 3;
												Sprite2 unit4 = unit;
												fallback = (short) unit.values[idx];
											} else {
												fallback = posY2[currentIndex2];
											}
											newY = fallback;
										}
										// Only records that have not passed yet set the
										// destination. A passed record leaves the target at 0, 0.
										if (now <= stamp) {
											targetX = newX;
											targetY = newY;
											// Code 11 shifts the destination by 64, 54.
											if (cmdCode == 11) {
												targetX += 64;
												targetY += 54;
											}
											lastMatch = stamp;
										}
										// With flag 1 the move is spread over the remaining ticks
										// further down. Any other flag jumps straight to the
										// target, converted to 8-bit fixed point.
										if (flag != 1) {
											if (kind == 1) {
												setPosition(targetX << 8, targetY << 8);
											} else {
												unit.setValue(2, targetX);
												unit.setValue(3, targetY);
											}
										}
										continue;
									}
									case 13: {
										short slot2 = (short) (code[pos++] & 255);
										short dx = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										short dy = (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
										pos += 2;
										Sprite2 unit1;
										// Moves relative to another unit of this entity, chosen by
										// the slot byte. The move aims at that unit's centre: half
										// the sheet bounds, or half of anchors 2 and 3 for kind 1
										// units.
										if (now <= stamp && (unit1 = findUnitById(colorTable[entity][slot2])) != null) {
											int idx = 2;
											Sprite2 unit5 = unit1;
											short baseX = (short) unit1.values[idx];
											int idy = 3;
											Sprite2 unit6 = unit1;
											short baseY = (short) unit1.values[idy];
											targetX = baseX + dx;
											targetY = baseY + dy;
											if (unit1.hasSheet()) {
												Sprite sheet = unit1.sheet;
												int index = 5;
												Sprite2 unit7 = unit1;
												drawLayer(sheet, (short) unit1.values[index], 0);
												targetX += bounds[2] >> 1;
												targetY += bounds[3] >> 1;
											} else {
												Sprite2 unit8 = unit1;
												if (unit1.kind == 1) {
													int idxsx = 2;
													Sprite2 unit9 = unit1;
													targetX += unit1.anchors[idxsx] >> 1;
													int idxsy = 3;
													Sprite2 unit10 = unit1;
													targetY += unit1.anchors[idxsy] >> 1;
												}
											}
											moveTo(targetX << 8, targetY << 8);
											lastMatch = stamp;
										}
										continue;
									}
									case 22:
									case 32:
									case 42:
										// Sets unit value 5 from the byte. The byte is always
										// consumed, even when no unit is bound.
										if (stamp <= now) {
											byte value = code[pos];
											if (unit != null) {
												unit.setValue(5, value);
											}
										}
										++pos;
										continue;
									case 23:
									case 43:
										pos += 4;
										continue;
									case 24:
									case 44:
										pos += 4;
										continue;
									case 34:
									case 35:
									case 36:
										pos += 2;
									// Codes 34 to 36 carry one extra 2-byte field and then fall
									// through. The argument count is (code - 34) % 3 + 1, so 34
									// and 37 take one field, 35 and 38 two, and 36 and 39 three.
									// Code 36 therefore consumes 8 bytes.
									case 37:
									case 38:
									case 39:
										int argCount;
										if ((argCount = (cmdCode - 34) % 3 + 1) >= 1) {
											pos += 2;
										}
										if (argCount >= 2) {
											pos += 2;
										}
										if (argCount >= 3) {
											pos += 2;
										}
								}
								continue;
							}
							// The saved position moves past this record only once its stamp has
							// been reached. An earlier position is re-read on the next step.
							if (stamp == now) {
								entityPositions[entity][track] = pos;
							} else if (stamp < now) {
								entityPositions[entity][track] = pos;
							}
							// The entity stays busy while any track has records left or a target
							// is pending.
							if (entityPositions[entity][track] < code.length - 2 || hasTarget()) {
								idle = 0;
							}
							if (lastMatch >= 0 && flag == 1) {
								if (kind == 1) {
									// Linear steps toward the target that land exactly on tick
									// lastMatch. Example: target 100, current 40, lastMatch 5, now
									// 2 gives 60 / 4 = 15 per step. On the last tick the divisor
									// is 1. The addition binds before << 8, so the sum is what
									// gets converted to fixed point.
									int dxStep = (targetX - posX2[currentIndex2]) / (lastMatch - now + 1);
									int dyStep = (targetY - posY2[currentIndex2]) / (lastMatch - now + 1);
									setPosition(posX2[currentIndex2] + dxStep << 8, posY2[currentIndex2] + dyStep << 8);
								} else if (unit != null) {
									int idx = 2;
									Sprite2 unit11 = unit;
									int stepX = (targetX - (short) unit.values[idx]) / (lastMatch - now + 1);
									int idy = 3;
									Sprite2 unit12 = unit;
									int stepY = (targetY - (short) unit.values[idy]) / (lastMatch - now + 1);
									int idvx = 2;
									Sprite2 unit13 = unit;
									unit.setValue(2, (short) unit.values[idvx] + stepX);
									int idvy = 3;
									Sprite2 unit14 = unit;
									unit.setValue(3, (short) unit.values[idvy] + stepY);
								}
							}
						}
					}
					// When every track is done, the entity's task is cancelled, it is marked as
					// finished in collisionMap for slot bufferLimit, and the next task starts.
					if (idle != 0) {
						cancelTask(entity);
						readFrameSizes(entity);
						int slotIdx = bufferLimit;
						boolean val = true;
						collisionMap[slotIdx][entity] = (byte) (val ? 1 : 0);
						startNextTask();
					}
				}
			}
		}
	}
}
