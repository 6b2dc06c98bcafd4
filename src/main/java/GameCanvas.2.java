import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	private static byte animState;

	public final void hideNotify() {
		clearKeyState();
		if (linksOpen) {
			if (altDraw != null) {
				for (int i = 0; i < altDraw.length; i++) {
					altDraw[i] = 6;
				}
			}
			releaseLinks(linkHandle, altDraw);
		}
		midlet.pauseApp();
	}

	public final void run() {
		startTime = System.currentTimeMillis();

		while (gameThread != null) {
			Thread.yield();
			long elapsed;
			// Frames are limited to one every 33 ms while frameLimited is set.
			if (!running) {
				// A negative elapsed time, meaning the clock went backwards, also lets the frame
				// through.
				if (!frameLimited || (elapsed = System.currentTimeMillis() - startTime) < 0L || elapsed >= 33L) {
					repaint();
					serviceRepaints();
					if (GameState.phase == null) {
						continue;
					}
					try {
						Thread.sleep(250L);
					} catch (Exception _ex) {
					}
					// Once GameState.phase is set, the loop ends and destroyApp runs.
					gameThread = null;
					break;
				}
			}
		}
		midlet.destroyApp(true);
	}

	public static GloftCSIV midlet = null;
	public static GameCanvas instance;
	public static Thread gameThread;
	private static Graphics screenGraphics;
	public static boolean running = true;

	private static int frameCounter2 = 0;
	private static int frameDelta = 0;
	public static long startTime = (int) System.currentTimeMillis();
	private static boolean frameLimited = true;
	private static int[] counters = new int[10];
	private static byte phase = 0;

	static int currentLevel2;
	private static int[] colorTable3;
	private static int[] dataOffsets;
	private static int readPos;
	private static boolean paused = false;
	public static Sprite[] layers = new Sprite[2];
	private static int activeKeys;
	private static int cursorX3;
	private static int cursorY2;
	private static int cameraY2;
	private static int baseX;
	private static boolean dirty;
	private static byte mode2;
	private static byte[] frameData;
	private static byte[] animBytes;
	private static Graphics backBuffer3;
	private static int sectionCount;
	private static int targetIndex;
	private static int mode;
	public static int currentSprite;
	private static int recordSize;
	private static int recordOffset;
	private static int saveFlags;
	private static int viewMode;
	private static int indexCount;
	private static byte[] flagBytes;
	private static short[] entityStats;
	private static short[][] itemTable;
	private static short[] itemCounts2;
	private static short[][] slotTables;
	private static short[] entityPositions2;
	private static short flagBits;
	private static int keyState;
	private static int[] fadeSteps;
	private static int[] keyBuffer;
	public static Entity[] entities;
	private static long[][] timeline;
	private static byte[] animationFrames;
	private static byte[][] animationSequences;
	private static boolean[] actionFlags;
	private static boolean debugLog;
	private static boolean blinkState;
	private static boolean attackQueued;
	private static int linkHandle;
	public static boolean linksOpen;
	private static int[] altDraw;
	private static boolean hasKey;

	public final void paint(Graphics screenGraphics) {
		if (running) {
			return;
		}

		long now = System.currentTimeMillis();
		frameDelta = (int) (now - startTime);
		// Average the frame time over the last ten frames.
		counters[GameCanvas.phase++] = frameDelta;
		int averageDelta = 0;
		for (int i = 0; i < counters.length; i++) {
			averageDelta += counters[i];
		}
		averageDelta /= counters.length;
		if (GameCanvas.phase >= counters.length) {
			GameCanvas.phase = 0;
		}
		frameDelta = averageDelta;
		// An average of 142 ms or more is clamped, and startTime moves only 142 ms. For example,
		// at 200 ms the other 58 ms carries into the next frame's delta instead of being lost.
		if (frameDelta < 142) {
			startTime = now;
		} else {
			frameDelta = 142;
			startTime += 142;
		}

		// Last frame's values are latched before cameraY2 and baseX are cleared for this frame.
		activeKeys = cameraY2;
		cursorX3 = cursorY2;
		cameraY2 = 0;
		baseX = 0;
		// Each sequence entry is a bit index, so values must be 0..31. A sequence advances only
		// while the matching flag is set, and any other active key restarts it. Finishing a
		// sequence toggles actionFlags[i] for the handlers below.
		for (int i = 0; i < 15; i++) {
			if (animationSequences[i] != null) {
				int x = 1 << animationSequences[i][animationFrames[i]];
				if (hasFlag(x)) {
					animationFrames[i]++;
					if (animationFrames[i] >= animationSequences[i].length) {
						actionFlags[i] = !actionFlags[i];
						animationFrames[i] = 0;
					}
				} else if (hasActiveKeys()) {
					animationFrames[i] = 0;
				}
			}
		}
		if (actionFlags[0]) {
			blinkState = !blinkState;
			actionFlags[0] = false;
		}
		if (actionFlags[1]) {
			clearSaveData();
			saveRecordStore();
			GameCanvas.gameThread = null;
		}
		if (actionFlags[2]) {
			if ((colorTable3[currentLevel2] & 0x7FFFFFFF) == 17) {
				SoundManager.play(78);
				leaveStage(true, 520);
			}
			actionFlags[2] = false;
		}
		if (actionFlags[3]) {
			if (mode == 1) {
				for (int i = 0; i < itemCounts2.length / 12; i++) {
					itemCounts2[i * 12] = 2;
				}
				for (int i = 0; i < entities.length; i++) {
					setSlotState(currentSprite, entities[i].id, 6, (short) entities[i].frames[1], true);
				}
				selectFirstTarget();
			}
			actionFlags[3] = false;
		}
		if (actionFlags[4]) {
			if (hasKey) {
				flagBits |= 32;
			}
			actionFlags[4] = false;
		}
		if (actionFlags[5]) {
			for (int i = 0; i < entityPositions2.length / 6; i++) {
				setSlotValue(i * 6, 1);
			}
			buildIndexList();
			actionFlags[5] = false;
			writeSection(7);
		}
		if (actionFlags[6]) {
			for (int i = 2; i < entityStats.length / 3; i++) {
				int j = i * 3;
				short flags = entityStats[j];
				// Entries 4..85 are touched only when low-byte bits 4 and 2 are both clear. The
				// 0xf00 field 1024 is kept with 4 added; anything else becomes 516 (0x204). Either
				// way bit 4 ends up set.
				if (i > 3 && i < 86
						&& ((flags & 0xff) & 4) != 4
						&& ((flags & 0xff) & 2) != 2) {
					if ((flags & 0xf00) != 1024) {
						entityStats[j] = (short) 516;
					} else {
						entityStats[j] = (short) ((flags & 0xf00) | 4);
					}
				}
			}
			actionFlags[6] = false;
			writeSection(8);
			writeSection(9);
		}
		if (actionFlags[7]) {
			for (int i = 2; i < entityStats.length / 3; i++) {
				int slot = i * 3;
				int value = 0;
				if (i > 86 && i < 91) {
					entityStats[slot] = (short) 4;
				}
			}
			attackQueued = true;
			actionFlags[7] = false;
			writeSection(8);
			writeSection(9);
		}
		if (actionFlags[8]) {
			for (int i = 0; i < entityStats.length / 3; i++) {
				int tableIndex;
				// Arithmetic shift of a short gives -1 for any value -256..-1, and those rows have
				// no table.
				if ((tableIndex = entityStats[i * 3 + 1] >> 8) != -1) {
					for (short entry = 8; entry < itemTable[tableIndex].length / 2; entry++) {
						int entryOffset = entry << 1;
						// Entries from 8 on are two shorts each. Only the low byte of the first is
						// replaced by 1; the upper bits stay.
						itemTable[tableIndex][entryOffset] &= -256;
						itemTable[tableIndex][entryOffset] |= 1;
					}
				}
			}
			actionFlags[8] = false;
			writeSection(8);
			writeSection(9);
		}
		if (actionFlags[9]) {
			checkConditions(timeline, -1L, -1);
			actionFlags[9] = false;
		}
		if (actionFlags[10]) {
			animState = (byte) 2;
			loadRecordStore();
			refreshView();
			animState = -1;
			saveRecordStore();
			actionFlags[10] = false;
		}
		if (actionFlags[11]) {
			animState = (byte) 3;
			loadRecordStore();
			refreshView();
			animState = -1;
			saveRecordStore();
			actionFlags[11] = false;
		}
		if (actionFlags[12]) {
			animState = (byte) 4;
			loadRecordStore();
			refreshView();
			animState = -1;
			saveRecordStore();
			actionFlags[12] = false;
		}
		if (actionFlags[13]) {
			debugLog = true;
			actionFlags[13] = false;
		}
		if (GameState.pending) {
			if (actionFlags[14]) {
				beginPage(24, 0, false);
				actionFlags[14] = false;
			}
		}

		// Kept in a static field so helpers such as drawBottomPanel draw to this frame's Graphics.
		// It must be set before updateState runs.
		GameCanvas.screenGraphics = screenGraphics;
		updateState(currentLevel2, 2);
		updateState(currentLevel2, 3);

		// Blinking "Rec" marker.
		if (debugLog) {
			// Shows for roughly the second half of every 2000 ms of startTime, so the marker
			// blinks about once a second.
			if (startTime % 2000L > 1000L) {
				screenGraphics.setClip(0, 0, 128, 160);
				screenGraphics.setColor(16711680);
				screenGraphics.fillArc(127 >> 1, 1, 2, 2, 0, 360);
				screenGraphics.drawString("Rec", 64, 6, 1 | 64);
			}
		}
		frameCounter2++;
	}

	private static void drawBottomPanel() {
		if (isFading()) {
			return;
		}
		backBuffer3.setClip(0, 147, 128, 160 - 147);
		backBuffer3.setColor(0);
		backBuffer3.fillRect(0, 147, 128, 13);
		applyFrameData(layers[0], 0);
		screenGraphics.setClip(0, 145, 128, 160 - 145);
		if (frameData != null) {
			layers[0].setFrame(mode2);
			layers[0].drawText(screenGraphics, frameData, 1, 160 - 1, 36);
		}
		if (animBytes != null) {
			layers[0].setFrame(mode2);
			layers[0].drawText(screenGraphics, animBytes, 127, 160 - 1, 32 | 8);
		}
		dirty = false;
	}

	private static void setCursor(int newX, int newY) {
		// Only the low 16 bits are compared, so 65535 also means no chunk.
		byte[] a = (short) newX != -1 ? getChunk((short) newX) : null;
		byte[] b = (short) newY != -1 ? getChunk((short) newY) : null;

		if (frameData != a || animBytes != b) {
			dirty = true;
		}
		frameData = b;
		animBytes = a;
	}

	// Unsigned 16-bit little-endian value.
	private static int readInt(byte[] buffer, int index) {
		return (buffer[index] & 0xFF) + ((buffer[index + 1] & 0xFF) << 8);
	}

	private static int readIntBE(byte[] buffer, int index) {
		return ((buffer[index] & 0xFF) << 24) + ((buffer[index + 1] & 0xFF) << 16) + ((buffer[index + 2] & 0xFF) << 8) + ((buffer[index + 3]) & 0xFF);
	}

	// 32-bit little-endian value.
	private static int readInt24(byte[] buffer, int index) {
		return ((buffer[index + 3] & 0xFF) << 24) + ((buffer[index + 2] & 0xFF) << 16) + ((buffer[index + 1] & 0xFF) << 8) + ((buffer[index]) & 0xFF);
	}

	/**
	 * Big-endian, the reverse byte order of writeShort. Returns the index after the last byte.
	 */
	private static int writeInt(byte[] buffer, int index, int value) {
		buffer[index++] = (byte) (value >>> 24);
		buffer[index++] = (byte) (value >> 16);
		buffer[index++] = (byte) (value >> 8);
		buffer[index++] = (byte) (value);
		return index;
	}

	/**
	 * Low byte first, matching readInt. For example, 0x1234 is stored as 0x34, 0x12.
	 */
	private static int writeShort(byte[] buffer, int index, int value) {
		buffer[index++] = (byte) value;
		buffer[index++] = (byte) (value >> 8);
		return index;
	}

	private static short[] readShortArray(DataInputStream stream, int length) {
		try {
			// The count read is multiplied by length. If the stream ends early, the rest of the
			// array stays zero; if the count can't be read, the result is null.
			short[] array = new short[stream.readInt() * length];
			try {
				for (int i1 = 0; i1 < array.length; i1++) {
					array[0 + i1] = stream.readShort();
				}
			} catch (Exception _ex) {
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	private static int[] readIntArray(DataInputStream stream, int length) {
		try {
			int[] array = new int[stream.readInt()];
			try {
				for (int i1 = 0; i1 < array.length; i1++) {
					array[0 + i1] = stream.readInt();
				}
			} catch (Exception _ex) {
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	private static byte[] readByteArray(DataInputStream stream, int length) {
		try {
			// Any read error, or a negative count, gives null rather than a partial array.
			byte[] array = new byte[stream.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = stream.readByte();
			}
			return array;
		} catch (Exception _ex) {
			return null;
		}
	}

	/**
	 * currentLevel2 of -1 means an empty stack. A set high bit on the old top is cleared, with
	 * updateState(…, 4), before the new state is entered. readPos is saved so popTop can restore
	 * it.
	 */
	private static void pushState(int state) {
		if (currentLevel2 >= 0) {
			if ((colorTable3[currentLevel2] & 0x80000000) != 0) {
				colorTable3[currentLevel2] &= 0x7FFFFFFF;
				updateState(currentLevel2, 4);
			}
		}
		colorTable3[++currentLevel2] = state;
		dataOffsets[currentLevel2 + 1] = readPos;
		updateState(currentLevel2, 0);
	}

	private static void popTop() {
		if ((colorTable3[currentLevel2] & 0x80000000) != 0) {
			colorTable3[currentLevel2] &= 0x7FFFFFFF;
			updateState(currentLevel2, 4);
		}
		updateState(currentLevel2, 1);
		// Marks the slot empty and drops the level before restoring readPos saved at push time.
		colorTable3[currentLevel2--] = -1;
		readPos = dataOffsets[currentLevel2 + 1];
	}

	/**
	 * Without force, only the top is replaced. With force, the whole stack is emptied first.
	 */
	private static void enterState(int state, boolean force) {
		if (currentLevel2 >= 0) {
			popTop();
		}
		if (force) {
			while (currentLevel2 >= 0) {
				popTop();
			}
		}
		pushState(state);
	}

	public static final void popToState(int state) {
		// Never pops level 0. If the state is absent, the stack is left with just the bottom
		// entry.
		while (currentLevel2 > 0 && (colorTable3[currentLevel2] & 0x7FFFFFFF) != state) {
			popTop();
		}
	}

	/**
	 * Requires a non-empty stack; the high-bit marker is masked off.
	 */
	private static int currentState() {
		return colorTable3[currentLevel2] & 0x7FFFFFFF;
	}
}
