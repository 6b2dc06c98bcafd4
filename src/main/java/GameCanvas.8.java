import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
	private static int frameCounter2 = 0;
	private static int frameDelta = 0;
	private static int[] counters = new int[10];
	private static byte phase = 0;
	private static int[] exp2;
	private static boolean subscreenOpened = false;
	public static Sprite[] layers = new Sprite[2];
	private static int cursorX3;
	private static boolean dirty;
	private static short[] buttonIds;
	public static int viewHeight;
	public static int bonusG;
	public static int bonusH;
	private static boolean isPaused;
	private static boolean hasTarget;
	private static int mode;
	public static int[] bounds;
	private static short[] clipRect;
	private static Sprite[] bitmaps;
	private static short[] cursorIds;
	private static short[] ammo;
	private static short[][] scoreTable;
	private static boolean fullRedraw;
	private static boolean loaded;
	private static byte animPhase;
	static int focusIndex;
	private static int activeIndex;
	private static int flagBits2;
	private static int columnCount2;
	private static byte[] charClassMap;
	private static short[] itemFlags;
	private static short[] costTable;
	private static short[][] itemTable;
	private static short[] entityPositions2;
	public static int[] animTimes;
	private static short flagBits;
	private static short[] enemyHp;
	private static boolean facing;
	private static short[] activeIds;
	private static short[] posX;
	private static short[] posY;
	private static short[] animTimer2;
	private static short[] altData;
	private static short[] animDelay;
	private static int[] posX2;
	private static int[] posY2;
	private static int[] spriteWidths;
	private static int[] heights;
	public static int[] hitCounts;
	public static int[] countdownTimers;
	private static int[] atkTable;
	private static int[] angleTable;
	private static int[] boundTop;
	private static int[] boundBottom;
	public static int currentIndex2;
	public static Sprite2[] entities;
	private static Sprite2[] bossFrames;
	private static long[][] timeline;
	public static boolean[] flags;
	private static int lookAheadX;
	private static int lookAheadY;
	private static int[] cursorPixelX;
	private static int[] cursorPixelY;
	private static int[] animFrame;
	private static int[] boundMinX;
	private static int[] boundMaxX;
	private static int[] boundMinY;
	private static int[] boundMaxY;
	/**
	 * State flags per cursor level.
	 * Low 4 bits: state type; bits 4-15: cursor style flags.
	 */
	private static int[] drawFlags;

	private static short[][] gridValues;
	private static int activeCursor;
	private static int battleType;
	private static int gameMode;
	private static int currentSlot;
	private static short[] slotIndices;
	private static boolean autoMode;
	private static int chapter;
	public static int anchorX3;
	private static int anchorY2;

	private static int readTile(int index) {
		int row = index >> 8;
		// The low byte picks an even column, the rest the row: index 0x0305 reads itemTable[3][10]
		// as an unsigned byte.
		int col = (index & 0xff) << 1;
		return itemTable[row][col] & 0xff;
	}

	// kind in bits 60-63, sub in bits 32-59, value in the low bits
	private static long packKey(int kind, int sub, int value) {
		// sub is kept to 28 bits; packKey(2, 5, 7) gives 0x2000000500000007.
		return ((((long) kind) << 60) & 0xF000000000000000L) | ((((long) sub) << 32) & 0x0FFFFFFF00000000L) | value;
	}

	// Each row holds packed conditions, then the index of the entity that must be active, then the entity to select.
	private static void checkConditions(long[][] conditions, long target, int extra) {
		if (conditions == null) {
			return;
		}
		int rows = conditions.length;
		// A target of -1 lets any row whose conditions hold select its entity.
		boolean flagSet = (target == -1L);
		for (int row = 0, last = rows - 1; row <= last; row++) {
			int condCount = conditions[row].length - 2;
			boolean all = true;
			if (bossFrames[(int) conditions[row][condCount]].isActive()) {
				for (int c = 0; c < condCount; c++) {
					int type = (int) ((conditions[row][c] & 0xF000000000000000L) >> 60);
					int value = (int) ((conditions[row][c] & 0x0FFFFFFF00000000L) >> 32);
					int arg = (int) (conditions[row][c] & 0x00000000FFFFFFFFL);
					boolean match = false;
					int got = -1;

					if (type == 1) {
						int point = getPoint(arg);
						// For thresholds 32, 8 and 4 the point matches once its low byte reaches
						// the threshold (exactly 32 for 32), otherwise the whole point value must
						// equal value.
						if (value == 32) {
							got = ((point & 0xff) == 32) ? 32 : point;
						} else if (value == 8) {
							got = ((point & 0xff) >= 8) ? 8 : point;
						} else if (value == 4 && (point & 0xff) >= 4) {
							got = 4;
						} else {
							got = point;
						}
						match = (got == value);
					} else if (type == 2) {
						got = readTile(arg);
						match = (got == value);
					} else if (type == 3) {
						match = (flagBits & value) == value;
					} else if (type == 4) {
						Sprite2 entity;
						if ((entity = findUnitById(arg)) != null) {
							// A missing unit reads as -1.
							got = (short) entity.attrs[6];
						} else {
							got = -1;
						}
						match = (got == value);
					} else if (type == 5) {
						// With arg above 0 and a nonzero value, the slot index must also equal arg
						// - 1.
						match = (arg > 0 && value != 0) ? (value == gameMode && currentSlot >= 0 && (arg - 1) == slotIndices[currentSlot]) : (value == gameMode);
					} else {
						// Unknown condition types never match: value is at most 0x0FFFFFFF after
						// the mask and shift, while got stays -1.
						match = (got == value);
					}

					if (match == false) {
						all = false;
						break;
					}
					// The row counts as triggered by target when their kind, sub and the top four
					// bits of the low word agree; the low 28 bits are ignored here.
					if ((target & ~0xfffffffL) == (conditions[row][c] & ~0xfffffffL)) {
						flagSet = true;
					}
				}
			} else {
				all = false;
			}

			// Nothing is selected while tasks are still active.
			if (all && flagSet && hasActiveTasks() == false) {
				selectEntity((int) conditions[row][condCount + 1]);
			}
		}
	}

	private static boolean hasValidStackSlot() {
		return drawFlags != null && activeCursor >= 0 && activeCursor < drawFlags.length;
	}

	private static void setStateFlags2(int value) {
		// Only activeCursor below 0 is guarded; readers such as getStateType assume a valid level.
		if (activeCursor >= 0) {
			drawFlags[activeCursor] = value;
		}
	}

	private static void addFlags(int value) {
		if (activeCursor >= 0) {
			drawFlags[activeCursor] |= value;
		}
	}

	private static void clearFlags(int value) {
		if (activeCursor >= 0) {
			drawFlags[activeCursor] &= ~value;
		}
	}

	/**
	 * True only when every bit of mask is set both in the current flags and in value;
	 * hasStateFlags(2, 15) tests bit 1.
	 */
	private static boolean hasStateFlags(int mask, int value) {
		return (drawFlags[activeCursor] & value & mask) == mask;
	}

	private static int getStateType() {
		return (drawFlags[activeCursor] & 0xF);
	}

	private static int getStateHigh() {
		return (drawFlags[activeCursor] & 0xfff0);
	}

	private static void fillArea(int minX, int maxX, int minY, int maxY) {
		boundMinX[activeCursor] = minX;
		boundMaxX[activeCursor] = maxX;
		boundMinY[activeCursor] = minY;
		boundMaxY[activeCursor] = maxY;
	}

	private static void moveTo(int x, int y) {
		cursorPixelX[activeCursor] = x;
		cursorPixelY[activeCursor] = y;
	}

	private static void flushSlots() {
		if (activeCursor >= 0) {
			for (int slot = 0; slot < 6; slot++) {
				dealDamage(gridValues[activeCursor][slot]);
				gridValues[activeCursor][slot] = -1;
			}
		}
		// Runs even when no level is open.
		updateAnimations(-1, true, 0);
	}

	private static void pushSpriteState(int x, int y, int flags, int x0, int y0, int x1, int y1, int anim) {
		// At most five levels (indexes 0 to 4); the current level's slots are released before the
		// new level allocates its own.
		if (activeCursor >= 4) {
			return;
		}
		flushSlots();
		++activeCursor;
		drawFlags[activeCursor] = flags;
		moveTo(x, y);
		fillArea(x0, y0, x1, y1);
		animFrame[activeCursor] = anim;
		refreshSlots();
		hideSlots();
	}

	private static void popState(boolean restore, boolean reopen) {
		if (activeCursor < 0) {
			return;
		}
		// Decided before popping, because it reads the popped level's animFrame; a level whose low
		// anim byte is 15 is popped again while 271 is free.
		boolean again = reopen && (animFrame[activeCursor] & 0xFF) == 15 && (!isOccupied(271));
		flushSlots();
		int savedX = cursorPixelX[activeCursor], savedY = cursorPixelY[activeCursor];
		if (--activeCursor >= 0) {
			if (restore) {
				moveTo(savedX, savedY);
			}
			refreshSlots();
			hideSlots();
		}
		if (again) {
			popState(restore, reopen);
		}
	}

	private static void setSelectedFlag(boolean on) {
		if (on) {
			addFlags(1);
		} else {
			clearFlags(1);
		}
	}

	private static void refreshSlots() {
		dealDamage(gridValues[activeCursor][0]);
		gridValues[activeCursor][0] = -1;
		dealDamage(gridValues[activeCursor][1]);
		gridValues[activeCursor][1] = -1;
		dealDamage(gridValues[activeCursor][2]);
		gridValues[activeCursor][2] = -1;
		dealDamage(gridValues[activeCursor][3]);
		gridValues[activeCursor][3] = -1;
		dealDamage(gridValues[activeCursor][4]);
		gridValues[activeCursor][4] = -1;
		dealDamage(gridValues[activeCursor][5]);
		gridValues[activeCursor][5] = -1;
		updateAnimations(-1, true, 0);

		// Slot 0 carries the level's animation and slot 1 the second edge marker; slots 2 to 5 are
		// the four corner markers. All start disabled.
		gridValues[activeCursor][0] = addAnimation(bitmaps[2], 0, 0, 0, 0, 4, 2, false, false, -1, -1, animFrame[activeCursor], 0, 2);
		gridValues[activeCursor][1] = addSimpleAnimation(bitmaps[2], 0, 0, 0, 0, 4, 2, false, 2);
		gridValues[activeCursor][2] = addSimpleAnimation(bitmaps[2], 0, 0, 0, 4, 3, 2, false, 2);
		gridValues[activeCursor][3] = addSimpleAnimation(bitmaps[2], 0, 0, 0, 5, 3, 2, false, 2);
		gridValues[activeCursor][4] = addSimpleAnimation(bitmaps[2], 0, 0, 0, 6, 3, 2, false, 2);
		gridValues[activeCursor][5] = addSimpleAnimation(bitmaps[2], 0, 0, 0, 7, 3, 2, false, 2);

		for (int slot = 0; slot < 6; ++slot) {
			setAnimationFlag(gridValues[activeCursor][slot], false);
		}
	}

	private static void focusSprite(int index) {
		int centerX = entities[index].getWidth() + (entities[index].data[2] >> 1);
		int centerY = entities[index].getHeight() + (entities[index].data[3] >> 1);

		int curX = cursorPixelX[activeCursor] >> 8;
		int curY = cursorPixelY[activeCursor] >> 8;

		// The cursor is left alone while it sits within 2 pixels of the centre on either axis
		// without being on it; for example cursor x 100, centre x 102 does not move.
		if ((Math.abs(curX - centerX) <= 2 && curX != centerX) || (Math.abs(curY - centerY) <= 2 && curY != centerY)) {
			return;
		}

		moveTo(centerX << 8, centerY << 8);

		if (mode == 1) {
			updateTargetState();
			playAnimation(entities[index].data[6], 1);
		} else {
			playAnimation(entities[index].data[6], 0);
		}
	}

	private static boolean hasPendingAction() {
		return hitCounts[currentIndex2] == posX2[currentIndex2] && countdownTimers[currentIndex2] == posY2[currentIndex2];
	}

	private static void updateSelection() {
		int state = getStateType();
		if ((state & 0x01) == 0x01) {
			state = getStateHigh();
			if ((state & 0x10) == 0x10 || (state & 0x80) == 0x80 || (state & 0x100) == 0x100 || (state & 0x200) == 0x200 || (state & 0x400) == 0x400 || (state & 0x1000) == 0x1000
					|| (state & 0x800) == 0x800) {
				setPosition(gridValues[activeCursor][0], screenToLocalX(cursorPixelX[activeCursor] >> 8) + anchorX3, screenToLocalY(cursorPixelY[activeCursor] >> 8) + anchorY2);
			}
			if ((state & 0x20) == 0x20) {
				int x0, y0;
				if (focusIndex == -1) {
					return;
				}
				computeEntityBounds(focusIndex);
				int width = bounds[2];
				int height = bounds[3];
				// Corner markers are inset by 4 pixels: a box at (10,20) sized 30x16 puts them at
				// (10,20), (10,32), (36,20) and (36,32).
				setPosition(gridValues[activeCursor][2], x0 = bounds[0], y0 = bounds[1]);
				setPosition(gridValues[activeCursor][3], x0, y0 + height - 4);
				setPosition(gridValues[activeCursor][4], x0 + width - 4, y0);
				setPosition(gridValues[activeCursor][5], x0 + width - 4, y0 + height - 4);
				if ((state & 0x40) == 0x40 || (state & 0x100) == 0x100) {
					setPosition(gridValues[activeCursor][0], x0, y0 + (height >> 1) - 4);
					setPosition(gridValues[activeCursor][1], x0 + width, y0 + (height >> 1) - 4);
				}
			}
		}
	}

	private static void hideSlots() {
		for (int slot = 0; slot < 6; ++slot) {
			if (gridValues[activeCursor][slot] != -1) {
				setPosition(gridValues[activeCursor][slot], -130, -130);
			}
		}
	}

	private static void updateState() {
		if (activeCursor < 0) {
			return;
		}
		if (isOccupied(271)) {
			popState(true, false);
		}

		int state = getStateType();

		if ((state & 0x01) == 0x01) {
			state = getStateHigh();
			setAnimationFlag(gridValues[activeCursor][0], ((state & 0x10) == 0x10) || ((state & 0x40) == 0x40) || ((state & 0x80) == 0x80) || ((state & 0x100) == 0x100) || ((state & 0x200) == 0x200)
					|| ((state & 0x400) == 0x400) || ((state & 0x1000) == 0x1000) || ((state & 0x800) == 0x800));
			setAnimationFlag(gridValues[activeCursor][1], (state & 0x40) == 0x40);
			boolean enableSlots = (state & 0x20) == 0x20 && focusIndex != -1;
			setAnimationFlag(gridValues[activeCursor][2], enableSlots);
			setAnimationFlag(gridValues[activeCursor][3], enableSlots);
			setAnimationFlag(gridValues[activeCursor][4], enableSlots);
			setAnimationFlag(gridValues[activeCursor][5], enableSlots);
		} else {
			for (int slot = 0; slot < 6; ++slot) {
				setAnimationFlag(gridValues[activeCursor][slot], false);
			}
		}
		// Bits 16 to 19 choose how the cursor scrolls; only the first matching mode runs.
		if (((state = (drawFlags[activeCursor]) & 0xf0000) & 0x10000) == 65536) {
			lookAheadX = computeScroll(lookAheadX, 8776, 2194, 4096, 49152);
			lookAheadY = computeScroll(lookAheadY, 4992, 1038, 4096, 49152);
			if (!(currentState() == 20 || currentState() == 19 || currentState() == 2)) {
				moveTo(cursorPixelX[activeCursor] + lookAheadX, cursorPixelY[activeCursor] + lookAheadY);
			} else {
				int clampY;
				if ((clampY = (cursorPixelY[activeCursor] + lookAheadY) >> 8) > 108) {
					clampY = 108;
					// 27648 is 108 pixels in 8.8 fixed point, the lowest row allowed in states 20,
					// 19 and 2.
					moveTo(cursorPixelX[activeCursor] + lookAheadX, 27648);
				}
				moveTo(cursorPixelX[activeCursor] + lookAheadX, clampY << 8);
			}
		} else if ((state & 524288) == 524288) {
			lookAheadX = computeScroll(lookAheadX, 8256, 2064, 4096, 49152);
			lookAheadY = computeScroll(lookAheadY, 4352, 1028, 4096, 49152);
			moveTo(cursorPixelX[activeCursor] + lookAheadX, cursorPixelY[activeCursor] + lookAheadY);
		} else if ((state & 131072) == 131072) {
			int target = focusIndex;
			selectTarget: {
				if (hasFlag(8256)) {
					target = findNextSelectable(focusIndex);
				} else {
					if (!hasFlag(2064)) {
						break selectTarget;
					}
					// previous selectable entity before the focused one, else the last selectable one
					int found = -1;
					int fallback = -1;
					// Selectable means data[4] is not 16 and bit 1 of attrs[6] is set; stepping
					// back wraps to the last selectable entity.
					for (int k = entities.length - 1; k >= 0; k--) {
						if (entities[k].data[4] != 16 && ((short) entities[k].attrs[6] & 2) == 2) {
							if (k < focusIndex) {
								found = k;
								break;
							}
							if (fallback == -1) {
								fallback = k;
							}
						}
					}
					target = found != -1 ? found : fallback;
				}
				updateTargetState();
			}
			if (target != -1) {
				activeIndex = target;
				focusSprite(target);
			}
		}
		// Bits 24 to 27 choose the clamp box; positions are clamped in whole pixels and stored
		// back shifted by 8.
		if (((state = (drawFlags[activeCursor]) & 0xf000000) & 0x1000000) == 16777216) {
			cursorPixelX[activeCursor] = clampValue((cursorPixelX[activeCursor]) >> 8, (posX2[currentIndex2] - (spriteWidths[currentIndex2] >> 1)), posX2[currentIndex2] + (spriteWidths[currentIndex2] >> 1)) << 8;
			if (getStateHigh() == 0x200 || getStateHigh() == 0x400) {
				if (getStateHigh() == 0x200) {
					drawLayer(bitmaps[2], 12, 0);
				}
				if (getStateHigh() == 0x400) {
					drawLayer(bitmaps[2], 13, 0);
				}
				cursorPixelY[activeCursor] = clampValue((cursorPixelY[activeCursor]) >> 8, (posY2[currentIndex2] - (heights[currentIndex2] >> 1)) - (bounds[1]), posY2[currentIndex2] + (heights[currentIndex2] >> 1)) << 8;
			} else {
				cursorPixelY[activeCursor] = clampValue((cursorPixelY[activeCursor]) >> 8, (posY2[currentIndex2] - (heights[currentIndex2] >> 1)), posY2[currentIndex2] + (heights[currentIndex2] >> 1)) << 8;
			}
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 33554432) == 33554432) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, boundMinX[activeCursor], boundMaxX[activeCursor]) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, boundMinY[activeCursor], boundMaxY[activeCursor]) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 67108864) == 67108864) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, posX2[currentIndex2] - 64, posX2[currentIndex2] + 64) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, posY2[currentIndex2] - 80, posY2[currentIndex2] + 80) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		} else if ((state & 134217728) == 134217728) {
			cursorPixelX[activeCursor] = clampValue(cursorPixelX[activeCursor] >> 8, posX2[currentIndex2] - 64, posX2[currentIndex2] + 64) << 8;
			cursorPixelY[activeCursor] = clampValue(cursorPixelY[activeCursor] >> 8, posY2[currentIndex2] - 72, posY2[currentIndex2] + 72) << 8;
			moveTo(cursorPixelX[activeCursor], cursorPixelY[activeCursor]);
		}
		state = getStateHigh();
		int modeState = getStateType();
		if ((state & 0x10) == 0x10) {
			// Bit 0x02 of the type selects the alternate frame of each pair.
			if ((modeState & 0x02) != 0x02 && getSpriteFrame(gridValues[activeCursor][0]) != 0) {
				initAnimation(gridValues[activeCursor][0], 0, 2, 2);
			} else if ((modeState & 0x02) == 0x02 && getSpriteFrame(gridValues[activeCursor][0]) != 1) {
				initAnimation(gridValues[activeCursor][0], 1, 2, 2);
			}
		}
		if ((state & 0x80) == 0x80) {
			boolean isConfirmStart = false;
			if ((modeState & 0x02) != 0x02 && getSpriteFrame(gridValues[activeCursor][0]) != 2) {
				isConfirmStart = true;
				initAnimation(gridValues[activeCursor][0], 2, 2, 2);
			} else if ((modeState & 0x02) == 0x02 && getSpriteFrame(gridValues[activeCursor][0]) != 3) {
				isConfirmStart = true;
				initAnimation(gridValues[activeCursor][0], 3, 2, 2);
			}
			// The id cycles through 8474 to 8478 with the frame counter, and only when the
			// non-alternate confirm animation is started.
			if (isConfirmStart && (modeState & 0x02) != 0x02 && battleType != 4 && !autoMode) {
				writeSixInts((frameCounter2 % 5) + 8474, 0, -1, 0, -1, 0);
				removeAllActive(13);
			}
		}
		if ((state & 0x40) == 0x40) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 8) {
				initAnimation(gridValues[activeCursor][0], 8, 2, 2);
			}
			if (getSpriteFrame(gridValues[activeCursor][1]) != 9) {
				initAnimation(gridValues[activeCursor][1], 9, 2, 2);
			}
		}
		if ((state & 0x100) == 0x100) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 11) {
				initAnimation(gridValues[activeCursor][0], 11, 2, 2);
			}
		}
		if ((state & 0x200) == 0x200) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 12) {
				initAnimation(gridValues[activeCursor][0], 12, 2, 2);
			}
		}
		if ((state & 0x400) == 0x400) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 13) {
				initAnimation(gridValues[activeCursor][0], 13, 2, 2);
			}
		}
		if ((state & 0x800) == 0x800) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 14) {
				initAnimation(gridValues[activeCursor][0], 14, 2, 2);
			}
		}
		if ((state & 0x1000) == 0x1000) {
			if (getSpriteFrame(gridValues[activeCursor][0]) != 15) {
				initAnimation(gridValues[activeCursor][0], 15, 2, 2);
			}
		}
		short spriteId = gridValues[activeCursor][0];
		int animValue = animFrame[activeCursor];
		if (spriteId >= 0) {
			animDelay[spriteId] = (short) animValue;
		}
		updateSelection();
		if (mode != 1 && (flagBits2 & 524288) == 0 && getStateHigh() != 0x200 && getStateHigh() != 0x400) {
			int px = screenToLocalX(cursorPixelX[activeCursor] >> 8) + anchorX3;
			int py = screenToLocalY(cursorPixelY[activeCursor] >> 8) + anchorY2;

			// Row 120 and below in local coordinates is the lower strip; entering it pushes the
			// next entry's origin and box once, until bit 1 is set.
			if (py >= 120) {
				if (!hasStateFlags(2, 15)) {
					int newX = posX2[currentIndex2] << 8;
					int newY = posY2[currentIndex2] << 8;
					int atk = atkTable[currentIndex2];
					int angle = angleTable[currentIndex2];
					int top = boundTop[currentIndex2];
					int bottom = boundBottom[currentIndex2];
					currentIndex2++;
					setOrigin(newX, newY);
					setBox(atk, angle, top, bottom);
					setStateFlags(1);
					// 0x8010013 = type 3 (selected plus alternate frame), style 0x10, look-ahead
					// scroll 0x10000 and the ±64/±72 clamp 0x8000000.
					setStateFlags2(134283283);
					setObjectField(1, 8, 7, -1);
					columnCount2 = -1;
					setObjectFlags(8, 5, 8192, 0);
				}

				// A 9x9 box centred on the cursor is tested against each region; chapter stops the
				// setup from repeating every frame.
				if (fullRedraw && overlaps(px - 4, py - 4, 9, 9, 3, 122, 17, 19)) {
					if (chapter != 7) {
						chapter = 7;
						addFlags(2);
						setObjectField(1, 8, 7, 6144);
						columnCount2 = -1;
						toggleObjectFlag(8, 6, true);
						setObjectField(1, 8, 4, 9);
						setObjectField(1, 8, 3, 4);
					}
				} else if (loaded && overlaps(px - 4, py - 4, 9, 9, 109, 122, 13, 22)) {
					if (chapter != 21) {
						chapter = 21;
						addFlags(2);
						setObjectField(1, 8, 7, 4608);
						columnCount2 = -1;
						toggleObjectFlag(8, 6, true);

						setObjectField(1, 8, 3, 10);
						setObjectField(1, 8, 4, 3);
					}
				} else {
					chapter = -1;
					setObjectField(1, 8, 7, -1);
					setObjectField(1, 8, 4, 3);
					setObjectField(1, 8, 3, 4);
				}
			} else if (hasStateFlags(2, 15)) {
				chapter = -1;
				setObjectField(1, 8, 4, 3);
				setObjectField(1, 8, 3, 4);
				setObjectField(1, 8, 7, 4611);
				// 0x1010031 = type 1, styles 0x10 and 0x20, look-ahead scroll 0x10000 and the
				// entry-box clamp 0x1000000.
				setStateFlags2(16842801);
				// Never goes below 0.
				if (--currentIndex2 < 0) {
					currentIndex2 = 0;
				}
			}
		}
	}

	public static Sprite createSequence(int id, int arg, boolean loop, boolean reverse, int extra) {
		Sprite sprite = new Sprite();
		sprite.loadData(readBlock(id), 0);
		if (extra > 0) {
			int prev = sprite.frameCount - 1;
			for (int k = 0; k < extra; ++k) {
				// frames must have room for extra more entries; each copies the last frame that
				// was loaded.
				sprite.frames[sprite.frameCount] = Sprite.copyFrame(6, sprite.frames[prev]);
				++sprite.frameCount;
			}
		}
		// id 121 always loops.
		if (id == 121) {
			loop = true;
		}
		if (loop) {
			if (arg == -1) {
				for (int k = 0; k < sprite.frameCount; ++k) {
					sprite.setFrameParams(k, 0, -1, -1);
				}
			} else {
				sprite.setFrameParams(arg, 0, -1, -1);
			}
		}
		return sprite;
	}

	public static final void applyFrame(Sprite sprite, int tick) {
		if (null != sprite) {
			int index;
			// Four ticks per frame, clamped to the last one: tick 13 gives frame 3, and any tick
			// past the end holds the final frame.
			if ((index = tick >> 2) < sprite.frameCount) {
				sprite.setIndex(index);
			} else {
				sprite.setIndex(sprite.frameCount - 1);
			}
			applyFrameData(sprite, tick);
		}
	}

	private static void applyFrameData(Sprite sprite, int tick) {
		if (null != sprite) {
			int index;
			if ((index = tick >> 2) >= sprite.frameCount) {
				index = sprite.frameCount - 1;
			}
			// Layers 0 and 1 take their value from itemFlags and costTable at the same clamped
			// frame; other sprites only change frame.
			if (sprite == layers[0]) {
				sprite.setValue(itemFlags[index]);
			} else if (sprite == layers[1]) {
				sprite.setValue(costTable[index]);
			}
		}
	}

}
