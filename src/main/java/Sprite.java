import javax.microedition.lcdui.Graphics;

/**
 * The game's image class: a sheet of frames, animations over those frames and colour sets
 * (palettes), also used as a bitmap font whose glyphs are its frames.
 *
 * Block layout, as read by loadData (all numbers unsigned unless marked, 16 and 32 bit values
 * little-endian):
 *
 * <pre>
 *   u16  F                     number of frames
 *   F x  u8 width, u8 height, u8 colour
 *                              size of the frame and the palette entry it is painted in
 *   u8   A                     number of animations
 *   A x  u8 L                  frames in this animation, then L records of
 *        u8 frame, u8 duration, u8 flags, s8 dx, s8 dy
 *                              frame drawn, ticks it is shown, event bits (0x10, 0x20),
 *                              offset of the frame from the animation's position
 *   u8   P                     number of palettes (at least 1)
 *   u8   C                     colours per palette (at least 1)
 *   P x C x u32                colours as 0xAARRGGBB; alpha 0 is not drawn
 *   u8   lineSpacing           pixels between two text lines
 *   u8   letterSpacing         pixels between two glyphs
 * </pre>
 *
 * Every frame is painted as a flat rectangle of its size in its palette colour. A font is the
 * same block with one frame per glyph: text byte b is drawn with glyph charMap[b], so glyph 0
 * (width 0) serves spaces and control bytes, and heights[0] is the height of a text line. The
 * game reads the loaded block through heights[0] (line height), charWidths (glyph widths it
 * overrides from index 0 to 24, so a font needs at least 25 frames), paletteCount (the number of
 * palettes, the last one being at paletteCount - 1) and palettes (the colour sets themselves).
 *
 * Drawing calls that take no Graphics draw into the Graphics given to bind, or else the one the
 * last drawing call of any sprite was given.
 */
public final class Sprite {

	/** Text byte to glyph number, shared by all fonts; null maps byte b to glyph b - 32. */
	public static byte[] charMap;
	/** Special-character table shared by all fonts, kept for the game's text tables. */
	public static byte[] charClasses;
	/** First byte of the text drawText and measure use; -1 means from the start. */
	public static int textStart = -1;
	/** End (exclusive) of the text drawText and measure use; -1 means to the end. */
	public static int textEnd = -1;
	/** Width in pixels found by the last measure. */
	public static int measuredWidth;
	/** Width of the last wrapped text block, kept by the game's text code. */
	public static int textWidth;
	/** Height of the last wrapped text block, kept by the game's text code. */
	public static int textHeight;

	// room left in palettes for the copies added after loading
	private static final int SPARE_PALETTES = 4;
	// a missing block loads as no frames, no animations and one white palette
	private static final byte[] EMPTY_BLOCK = {0, 0, 0, 1, 1, -1, -1, -1, -1, 0, 0};

	private static Graphics target;

	/** Number of palettes held in palettes. */
	public int paletteCount;
	/** The palettes, each an array of 0xAARRGGBB colours, with spare room at the end. */
	public int[][] palettes;
	/** Width of each frame (of each glyph for a font). */
	public byte[] charWidths;
	/** Height of each frame; heights[0] is the line height of a font. */
	public byte[] heights;
	/** Per-pixel level of the frame chosen by editFrame, 0 to 255, row by row, until unload; else null. */
	public byte[] levels;
	/** Per-pixel mask of that frame, 255 where the frame has a pixel; else null. */
	public byte[] mask;
	/** alphas[0] holds the alpha each pixel of that frame is drawn with; else null. */
	public byte[][] alphas;

	private byte[] colours;
	private byte[][] anims;
	private int[][] cycles;
	private int palette;
	private int shadow = -1;
	private int lineSpacing;
	private int letterSpacing;
	private int editedFrame = -1;
	private int[] rgb;

	/** Reads a block in the layout above, starting at offset. */
	public void loadData(byte[] data, int offset) {
		if (data == null) {
			data = EMPTY_BLOCK;
			offset = 0;
		}
		int p = offset;
		// Frame count is a little-endian u16, so the bytes 0x2C 0x01 give 300 frames.
		int count = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
		p += 2;
		charWidths = new byte[count];
		heights = new byte[count];
		colours = new byte[count];
		for (int i = 0; i < count; i++) {
			charWidths[i] = data[p++];
			heights[i] = data[p++];
			colours[i] = data[p++];
		}
		anims = new byte[data[p++] & 0xFF][];
		for (int a = 0; a < anims.length; a++) {
			// Each animation record is 5 bytes: frame, duration, flags, dx, dy.
			int length = (data[p++] & 0xFF) * 5;
			anims[a] = new byte[length];
			System.arraycopy(data, p, anims[a], 0, length);
			p += length;
		}
		paletteCount = data[p++] & 0xFF;
		int colourCount = data[p++] & 0xFF;
		// The spare slots past paletteCount start as null. cycles gets the same length so a cycle
		// can be set on any slot.
		palettes = new int[paletteCount + SPARE_PALETTES][];
		cycles = new int[palettes.length][];
		for (int i = 0; i < paletteCount; i++) {
			int[] colourSet = new int[colourCount];
			for (int c = 0; c < colourCount; c++) {
				// Little-endian u32, so the bytes FF 00 00 80 read as 0x800000FF.
				colourSet[c] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8
						| (data[p + 2] & 0xFF) << 16 | (data[p + 3] & 0xFF) << 24;
				p += 4;
			}
			palettes[i] = colourSet;
		}
		lineSpacing = data[p++] & 0xFF;
		letterSpacing = data[p++] & 0xFF;
		// The frame arrays were just replaced, so the selected palette and any edited frame no
		// longer apply.
		palette = 0;
		editedFrame = -1;
	}

	/**
	 * Returns a copy of a palette with red, green and blue scaled by shade / 8, so 8 copies it
	 * unchanged and 6 darkens it to three quarters. Alpha is kept.
	 */
	public static int[] shadePalette(int shade, int[] src) {
		int[] copy = new int[src.length];
		for (int i = 0; i < src.length; i++) {
			int c = src[i];
			// Scales by shade / 8. Red 200 at shade 6 gives 200 * 6 >> 3 = 150. Shades above 8 can
			// pass 255 and are clamped below.
			int r = ((c >> 16) & 0xFF) * shade >> 3;
			int g = ((c >> 8) & 0xFF) * shade >> 3;
			int b = (c & 0xFF) * shade >> 3;
			copy[i] = (c & 0xFF000000) | (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8
					| (b > 255 ? 255 : b);
		}
		return copy;
	}

	/**
	 * Makes colours first to last (-1 for the last colour) of a palette cycle by step places
	 * every 100 ms; step 0 stops the cycle.
	 */
	public void setPaletteCycle(int index, int first, int last, int step) {
		// Spare slots past paletteCount are accepted too. A cycle on a null palette has no effect,
		// because colourOf returns 0 first.
		if (palettes == null || index < 0 || index >= palettes.length) {
			return;
		}
		if (step == 0) {
			// Only the cycle array is cleared, so the palette keeps its stored order.
			cycles[index] = null;
		} else {
			int[] cycle = {first, last, step};
			cycles[index] = cycle;
		}
	}

	/** Replaces palette index with a copy of palette source; ignored when either is not loaded. */
	public void copyPalette(int index, int source) {
		// shadePalette at 8 is a plain copy, so the two palettes never share an array.
		if (index >= 0 && index < paletteCount && source >= 0 && source < paletteCount) {
			palettes[index] = shadePalette(8, palettes[source]);
		}
	}

	/** Selects the palette later drawing uses, clamped to the loaded ones. */
	public void setPalette(int index) {
		// With no palettes loaded this gives -1, which the next line turns into 0.
		if (index >= paletteCount) {
			index = paletteCount - 1;
		}
		palette = index < 0 ? 0 : index;
	}

	public int getPalette() {
		return palette;
	}

	/** Palette entry of the shadow drawn one pixel right and down of each glyph; -1 for none. */
	public void setShadow(int colour) {
		shadow = colour;
	}

	public int getFrameCount(int anim) {
		if (anims == null || anim < 0 || anim >= anims.length) {
			return 0;
		}
		return anims[anim].length / 5;
	}

	/** Ticks that frame of the animation is shown; 0 when it does not exist. */
	public int frameDuration(int anim, int frame) {
		int at = record(anim, frame);
		return at < 0 ? 0 : anims[anim][at + 1] & 0xFF;
	}

	/** Event bits of that frame of the animation; 0 when it does not exist. */
	public int frameFlags(int anim, int frame) {
		int at = record(anim, frame);
		return at < 0 ? 0 : anims[anim][at + 2] & 0xFF;
	}

	public int getWidth(int frame) {
		return exists(frame) ? charWidths[frame] & 0xFF : 0;
	}

	public int getHeight(int frame) {
		return exists(frame) ? heights[frame] & 0xFF : 0;
	}

	/** Sets the Graphics that the drawing calls without a Graphics draw into. */
	public static void bind(Graphics g) {
		target = g;
	}

	/** Draws a frame with its top left corner at x, y; mirroring flags leave a flat frame as it is. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		target = g;
		paint(g, frame, x, y);
	}

	/**
	 * Draws a frame into the bound Graphics in the given palette, which stays selected only for
	 * this call. A cell below 0 marks an empty map entry and draws nothing.
	 */
	public void drawFrame(int frame, int index, int cell, int x, int y, int flags) {
		if (cell < 0) {
			return;
		}
		// The palette change lasts only for this one paint.
		int saved = palette;
		setPalette(index);
		paint(target, frame, x, y);
		palette = saved;
	}

	/**
	 * Draws a frame of an animation at x, y plus the frame's offset. Flag 1 mirrors the offset
	 * horizontally and flag 2 vertically.
	 */
	public void draw(Graphics g, int anim, int frame, int x, int y, int flags) {
		target = g;
		int at = record(anim, frame);
		if (at < 0) {
			return;
		}
		int[] rect = new int[4];
		place(rect, anims[anim], at, x, y, flags);
		paint(g, anims[anim][at] & 0xFF, rect[0], rect[1]);
	}

	/** Same as draw, into the bound Graphics. */
	public void drawAnimFrame(int anim, int frame, int x, int y, int flags) {
		draw(target, anim, frame, x, y, flags);
	}

	/** Writes left, top, right and bottom of a frame of an animation drawn at x, y into rect. */
	public void computeBounds(int[] rect, int anim, int frame, int x, int y, int flags) {
		int at = record(anim, frame);
		if (at < 0) {
			rect[0] = rect[2] = x;
			rect[1] = rect[3] = y;
			return;
		}
		place(rect, anims[anim], at, x, y, flags);
	}

	/** Writes left, top, right and bottom of a frame drawn at x, y into rect. */
	public void computeFrameBounds(int[] rect, int frame, int x, int y, int flags) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = x + getWidth(frame);
		rect[3] = y + getHeight(frame);
	}

	/** Same as computeBounds, with the four values in 8.8 fixed point. */
	public void getFrameBounds(int[] rect, int anim, int frame, int x, int y, int flags) {
		computeBounds(rect, anim, frame, x, y, flags);
		for (int i = 0; i < 4; i++) {
			rect[i] <<= 8;
		}
	}

	/**
	 * Makes a frame editable pixel by pixel: levels start at 0, mask is 255 on the frame and
	 * alphas[0] starts at 0, so the frame is drawn with those alphas until clear.
	 */
	public void editFrame(int frame) {
		if (!exists(frame)) {
			return;
		}
		int size = getWidth(frame) * getHeight(frame);
		// A colour with alpha 0 leaves the whole mask at 0.
		byte full = (colourOf(palette, colours[frame] & 0xFF) >>> 24) == 0 ? 0 : (byte) 255;
		levels = new byte[size];
		mask = new byte[size];
		alphas = new byte[1][size];
		for (int i = 0; i < size; i++) {
			mask[i] = full;
		}
		editedFrame = frame;
	}

	/** Draws the frame whole again; its per-pixel data stays until unload. */
	public void clear() {
		editedFrame = -1;
	}

	/** Releases the per-pixel data and the pixel buffer built for drawing the edited frame. */
	public void unload() {
		levels = null;
		mask = null;
		alphas = null;
		rgb = null;
	}

	/** Releases everything; the sprite draws nothing afterwards. */
	public void dispose() {
		clear();
		unload();
		palettes = null;
		cycles = null;
		anims = null;
		colours = null;
		charWidths = null;
		heights = null;
		paletteCount = 0;
	}

	/**
	 * Draws text[textStart..textEnd) with a MIDP anchor: HCENTER (1) or RIGHT (8) against each
	 * line's width, VCENTER (2) or BOTTOM (32) against the block's height. Bytes 10 and 13 start
	 * a new line and '^' with the byte after it is applied by applyControl.
	 */
	public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		target = g;
		// colours is null after dispose. With no frames there is no line height in heights[0].
		if (colours == null || heights.length == 0) {
			return;
		}
		int from = textStart < 0 ? 0 : textStart;
		// textEnd is exclusive and is clamped to the text length.
		int to = textEnd < 0 || textEnd > text.length ? text.length : textEnd;
		int lines = 1;
		for (int i = from; i < to; i++) {
			if (text[i] == 10 || text[i] == 13) {
				lines++;
			}
		}
		int lineHeight = heights[0] & 0xFF;
		// Three lines of height 10 with spacing 2 give 3 * 10 + 2 * 2 = 34.
		int blockHeight = lines * lineHeight + (lines - 1) * lineSpacing;
		if ((anchor & 32) != 0) {
			y -= blockHeight;
		} else if ((anchor & 2) != 0) {
			y -= blockHeight >> 1;
		}
		int start = from;
		while (true) {
			int end = start;
			while (end < to && text[end] != 10 && text[end] != 13) {
				end++;
			}
			int lineX = x;
			if ((anchor & 8) != 0) {
				// Each line is aligned on its own width, not on the block's width.
				lineX -= widthOf(text, start, end, false);
			} else if ((anchor & 1) != 0) {
				lineX -= widthOf(text, start, end, false) >> 1;
			}
			drawLine(g, text, start, end, lineX, y);
			if (end >= to) {
				break;
			}
			y += lineHeight + lineSpacing;
			// Skips the break byte. "\r\n" counts as two breaks, which leaves an empty line
			// between them.
			start = end + 1;
		}
	}

	/**
	 * Width of the widest line of text[start..end], end included; -1 for either means the
	 * whole text. firstLine stops at the first line break, trailing adds one letter spacing.
	 */
	public int measureText(byte[] text, int start, int end, boolean firstLine, boolean trailing) {
		int from = start < 0 ? 0 : start;
		// end is inclusive here, unlike textEnd, so 1 is added to make it exclusive.
		int to = end < 0 || end >= text.length ? text.length : end + 1;
		int width = widest(text, from, to, false, firstLine);
		// Text of zero width gets no trailing spacing.
		return trailing && width > 0 ? width + letterSpacing : width;
	}

	/** Width of the widest line of text[start..end], end included. */
	public int measureSpan(byte[] text, int start, int end) {
		return measureText(text, start, end, false, false);
	}

	/**
	 * Puts the width of the widest line of text[textStart..textEnd) in measuredWidth. With
	 * escapes, the '^' controls met are applied, as drawing them would.
	 */
	public void measure(byte[] text, boolean escapes) {
		int from = textStart < 0 ? 0 : textStart;
		int to = textEnd < 0 || textEnd > text.length ? text.length : textEnd;
		measuredWidth = widest(text, from, to, escapes, false);
	}

	/** Wraps text to width in place, as wrapText does, and returns its number of lines. */
	public int countLines(byte[] text, int width) {
		return wrapText(text, width, false);
	}

	/**
	 * Returns how many lines text takes at width pixels. A line too long is broken at its last
	 * space, which becomes a line break (13) unless countOnly. Each 10 or 13 byte ends a line.
	 */
	public int wrapText(byte[] text, int width, boolean countOnly) {
		int lines = 1;
		int lineWidth = 0;
		int glyphs = 0;
		int space = -1;
		int i = 0;
		while (i < text.length) {
			int b = text[i] & 0xFF;
			if (b == 10 || b == 13) {
				lines++;
				lineWidth = 0;
				glyphs = 0;
				space = -1;
				i++;
				continue;
			}
			if (b == '^') {
				// '^' and its code byte add no width. A '^' as the last byte ends the loop.
				i += 2;
				continue;
			}
			// Letter spacing is only added between glyphs, never before the first one.
			int next = lineWidth + getWidth(glyphOf(b)) + (glyphs > 0 ? letterSpacing : 0);
			// A line with no space is never broken and may stay wider than width.
			if (next > width && space >= 0) {
				if (!countOnly) {
					text[space] = 13;
				}
				lines++;
				lineWidth = 0;
				glyphs = 0;
				// Measuring starts again after the space, so the word that overflowed opens the
				// new line.
				i = space + 1;
				space = -1;
				continue;
			}
			if (b == ' ') {
				space = i;
			}
			lineWidth = next;
			glyphs++;
			i++;
		}
		return lines;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public int getCharSpacing() {
		return letterSpacing;
	}

	public void setLetterSpacing(int spacing) {
		letterSpacing = spacing;
	}

	/** Applies the byte after a '^' in text: '0' to '9' select that palette. */
	public void applyControl(byte code) {
		if (code >= '0' && code <= '9') {
			setPalette(code - '0');
		}
	}

	private boolean exists(int frame) {
		return colours != null && frame >= 0 && frame < colours.length;
	}

	// index in anims[anim] of the record of that frame, or -1
	private int record(int anim, int frame) {
		if (frame < 0 || frame >= getFrameCount(anim)) {
			return -1;
		}
		return frame * 5;
	}

	private void place(int[] rect, byte[] anim, int at, int x, int y, int flags) {
		int frame = anim[at] & 0xFF;
		int w = getWidth(frame);
		int h = getHeight(frame);
		// Mirroring flips the offset and the frame around x. With x 100, dx 4 and width 10, the
		// frame covers 86..96 instead of 104..114.
		int left = (flags & 1) != 0 ? x - anim[at + 3] - w : x + anim[at + 3];
		int top = (flags & 2) != 0 ? y - anim[at + 4] - h : y + anim[at + 4];
		rect[0] = left;
		rect[1] = top;
		rect[2] = left + w;
		rect[3] = top + h;
	}

	private int colourOf(int index, int entry) {
		// Spare or unloaded palette slots give colour 0, which has alpha 0 and is not drawn.
		if (palettes == null || index >= palettes.length || palettes[index] == null) {
			return 0;
		}
		int[] colourSet = palettes[index];
		int[] cycle = cycles[index];
		if (cycle != null) {
			// A negative last means the cycle runs up to the palette's final colour.
			int last = cycle[1] < 0 ? colourSet.length - 1 : cycle[1];
			if (entry >= cycle[0] && entry <= last) {
				int n = last - cycle[0] + 1;
				// Shifts one step per 100 ms. With first 2, last 5 and step 1, n is 4; at tick 3
				// entry 2 becomes 5.
				int shift = (int) ((System.currentTimeMillis() / 100) % n) * cycle[2] % n;
				// The + n keeps the sum non-negative when step is negative, because shift is
				// greater than -n.
				entry = cycle[0] + (entry - cycle[0] + shift + n) % n;
			}
		}
		// Entries past the colour set give 0, which is not drawn.
		return entry < colourSet.length ? colourSet[entry] : 0;
	}

	private void fill(Graphics g, int colour, int x, int y, int w, int h) {
		// Only alpha 0 is skipped. Any other alpha is filled fully opaque.
		if ((colour >>> 24) == 0) {
			return;
		}
		// The caller's Graphics colour is put back after the fill.
		int saved = g.getColor();
		g.setColor(colour & 0xFFFFFF);
		g.fillRect(x, y, w, h);
		g.setColor(saved);
	}

	private void paint(Graphics g, int frame, int x, int y) {
		if (g == null || !exists(frame)) {
			return;
		}
		int w = getWidth(frame);
		int h = getHeight(frame);
		if (w == 0 || h == 0) {
			return;
		}
		int colour = colourOf(palette, colours[frame] & 0xFF);
		// Per-pixel alpha is used only for the edited frame, and only while alphas covers every
		// pixel.
		if (frame != editedFrame || alphas == null || alphas[0].length < w * h) {
			fill(g, colour, x, y, w, h);
			return;
		}
		int size = w * h;
		// The buffer is reused between calls and only grows.
		if (rgb == null || rgb.length < size) {
			rgb = new int[size];
		}
		byte[] alpha = alphas[0];
		colour &= 0xFFFFFF;
		for (int i = 0; i < size; i++) {
			rgb[i] = (alpha[i] & 0xFF) << 24 | colour;
		}
		g.drawRGB(rgb, 0, w, x, y, w, h, true);
	}

	private int glyphOf(int b) {
		// Without charMap, bytes below 32 use glyph 0. A glyph number that has no frame also falls
		// back to 0.
		int glyph = charMap != null ? charMap[b] & 0xFF : (b < 32 ? 0 : b - 32);
		return exists(glyph) ? glyph : 0;
	}

	// width of text[from..to) drawn as one line
	private int widthOf(byte[] text, int from, int to, boolean escapes) {
		int width = 0;
		int glyphs = 0;
		for (int i = from; i < to; i++) {
			int b = text[i] & 0xFF;
			if (b == '^') {
				// Without escapes, a control is only skipped, not applied.
				if (escapes && i + 1 < text.length) {
					applyControl(text[i + 1]);
				}
				i++;
			} else if (b != 10 && b != 13) {
				width += getWidth(glyphOf(b));
				glyphs++;
			}
		}
		// Three glyphs of width 5 with spacing 1 measure 15 + 2 = 17.
		return glyphs > 1 ? width + (glyphs - 1) * letterSpacing : width;
	}

	private int widest(byte[] text, int from, int to, boolean escapes, boolean firstLine) {
		int best = 0;
		int start = from;
		// Uses <= so that text ending in a break still gets its empty last line, of width 0.
		while (start <= to) {
			int end = start;
			while (end < to && text[end] != 10 && text[end] != 13) {
				end++;
			}
			int width = widthOf(text, start, end, escapes);
			if (width > best) {
				best = width;
			}
			if (firstLine) {
				break;
			}
			start = end + 1;
		}
		return best;
	}

	private void drawLine(Graphics g, byte[] text, int from, int to, int x, int y) {
		for (int i = from; i < to; i++) {
			int b = text[i] & 0xFF;
			if (b == '^') {
				// The palette chosen by a control stays selected after drawText returns.
				if (i + 1 < text.length) {
					applyControl(text[i + 1]);
				}
				i++;
				continue;
			}
			int glyph = glyphOf(b);
			int w = getWidth(glyph);
			if (shadow >= 0) {
				// The shadow is filled first so the glyph covers it.
				fill(g, colourOf(palette, shadow), x + 1, y + 1, w, getHeight(glyph));
			}
			paint(g, glyph, x, y);
			// Spacing is added after every glyph. Only widthOf leaves out the last one.
			x += w + letterSpacing;
		}
	}
}
