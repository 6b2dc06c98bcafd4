import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static Graphics backGraphics;
    private static int frameDelta = 0;
    private static int[] counters = new int[10];
    private static byte pendingMode = 0;
    private static int[] offsets;
    static int scriptIndex;
    private static int[] values;
    private static int[] scriptOffsets;
    private static byte[] scriptData;
    private static int scriptPos;
    private static boolean active = false;
    private static int counter;
    private static Graphics graphics;
    private static byte[] buffer;
    private static boolean dirty;
    private static short[] shortData;
    private static short[] shortTable;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    private static int savedWidth;
    private static int savedHeight;
    private static int phase;
    private static int step;
    private static int stage;
    private static int turn;
    private static int menuMode;
    public static int[] bounds;
    private static short[] shortValues;
    private static Sprite[] sprites;
    private static short[] settings;
    private static byte currentSlot;
    private static int originX;
    private static int originY;
    static int selection;
    private static int activeMask;
    public static int enabledMask;
    private static int itemCount;
    private static byte[] byteData;
    private static short[] tileFlags;
    private static short[][] tileInfo;
    private static short[][] tileLayers;
    private static short[][][] tileFrames;
    private static short displayFlags;
    private static short[] shortList;
    private static short currentTile;
    private static short[] shortQueue;
    private static int[] itemX;
    private static int[] itemY;
    private static int[] itemWidth;
    private static int[] itemHeight;
    public static int[] results;
    private static int[] angles;
    public static int selectedItem;
    private static Sprite2[] units;
    public static Sprite2 leader;
    private static long[][] timestamps;
    private static int[] cursorX;
    private static int[] cursorY;
    private static int[] cursorDirection;
    private static int cursorIndex;
    private static int[] overlayPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static Sprite overlaySprite;
    private static int[] splashPixels;
    private static int splashWidth;
    private static int splashHeight;
    private static Random splashRandom;
    private static int[] blobX;
    private static int[] blobY;
    private static int[] blobAngle;
    private static int[] blobSize;
    private static int[] blobMaxSize;
    private static int[] blobCount;
    private static Sprite2 splashTarget;
    private static Sprite splashSprite;
    private static short splashAnimation;
    private static byte splashState;
    private static int splashMask;
    private static int splashSavedMask;
    private static boolean splashFirstResume;
    private static int[] scrubPixels;
    private static int scrubWidth;
    private static int scrubHeight;
    private static Random scrubRandom;
    private static Sprite2 scrubTarget;
    private static Sprite scrubSprite;
    private static short scrubAnimation;
    private static byte scrubState;
    private static int scrubTimer;
    private static boolean scrubDone;
    private static int scrubMask;
    private static int scrubSavedMask;
    private static int menuSlot;
    public static boolean resetSelectionOnExit;

    // event: 0 enter, 1 leave, 2 update, 3 paint, 4 pause, 5 resume
    private static void updateSplash(int event) {
        if (event == 2) {
            updateTiming();
            updateState();
            advanceScripts(frameDelta);
            processInput();
            // Input is handled only while slot 9 is free and either flag 65536 is clear or input
            // is pending. Otherwise fire is handled, and unless Sprite2 state 16 holds, everything
            // is cleared and this update ends.
            if (!isOccupied(9) && (!hasFlag(65536) || hasInput())) {
                if (isKeyHeld(262176)) {
                    handleInput();
                }
            } else {
                if (hasTarget() && hasFlag(65536)) {
                    handleFire();
                }
                if (!Sprite2.hasState(16)) {
                    clearAll();
                    return;
                }
            }
            if (splashState == 0) {
                if (splashTarget != null) {
                    int targetX = splashTarget.getX();
                    int targetY = splashTarget.getY();
                    // Cursor positions are stored with 8 fraction bits, and the shift gives whole
                    // pixels. For example, 0x1A80 >> 8 = 26.
                    int worldX = cursorX[cursorIndex] >> 8;
                    int worldY = cursorY[cursorIndex] >> 8;
                    int screenX = screenToLocalX(worldX);
                    int screenY = screenToLocalY(worldY);
                    setPosition(splashAnimation, screenX, screenY);
                    if (overlaps(worldX - 25, worldY - 25, 50, 50, targetX, targetY, splashTarget.image.getWidth(0),
                            splashTarget.image.getHeight(0)) && hasFlag(393248)) {
                        // A new all-direction blob with maximum size 50 and 6 children is added at
                        // the cursor, relative to the target, only while the 50x50 square around
                        // the cursor overlaps the target.
                        addSlot(worldX - targetX, worldY - targetY, -1, 50, 6);
                    }
                    boolean blobFinished = false;
                    for (int slot = 0; slot < 32; slot++) {
                        if (blobSize[slot] > 0) {
                            int size;
                            if ((size = blobSize[slot]) != 0) {
                                int maxSize = blobMaxSize[slot];
                                int centerX = blobX[slot];
                                int centerY = blobY[slot];
                                if (size < maxSize) {
                                    int half = maxSize * 1 / 2;
                                    // This is taken before growing so that children spawn only on
                                    // the one update where the size crosses half, never again on
                                    // later updates.
                                    boolean belowHalf = size < half;
                                    // The growth step is at least 1. A maxSize of 50 grows by 1 +
                                    // 100/50 = 3 per update, and a maxSize of 20 grows by 1 + 0 =
                                    // 1.
                                    size += Math.max(1, 1 + maxSize * 2 / 50);
                                    blobSize[slot] = size;
                                    if (size >= maxSize) {
                                        blobSize[slot] = maxSize;
                                    } else if (belowHalf && size >= half) {
                                        // past half size the blob throws off smaller blobs
                                        int count = blobCount[slot];
                                        int direction;
                                        // A direction of -1 scatters children all around. Any
                                        // other direction limits them to a 90 degree cone centred
                                        // on it.
                                        int spread = (direction = blobAngle[slot]) == -1 ? 360 : 90;
                                        for (int k = 0; k < count; k++) {
                                            // nextInt() % spread can be negative, between -(spread
                                            // - 1) and spread - 1, added to the cone's lower edge.
                                            int angle = (direction - (spread >> 1) + splashRandom.nextInt() % spread + 360) % 360;
                                            // Sine values are treated as fixed point with 14
                                            // fraction bits, hence the shift by 14, and sine(angle
                                            // + 90) serves as the cosine. Each child starts 3/8 of
                                            // the parent's size from its centre, gets 7/8 of its
                                            // maximum size and two fewer children. For example, 50
                                            // with 6 gives 43 with 4, then 37 with 2, then 32 with
                                            // 0, which spawns nothing.
                                            addSlot(centerX + (sine(angle + 90) * (size * 3 / 8) >> 14),
                                                    centerY + (sine(angle) * (size * 3 / 8) >> 14), angle, maxSize * 7 / 8, count - 2);
                                        }
                                    }
                                }
                                int radius;
                                // The circle is drawn in a size-by-size box whose top-left corner
                                // is the centre minus the radius.
                                int radiusSq = (radius = size / 2) * radius;
                                int startX = 0;
                                int endX = size;
                                int startY = 0;
                                int endY = size;
                                int left = centerX - radius;
                                int top = centerY - radius;
                                // The four clamps skip the columns and rows of the box that fall
                                // outside the layer, so the index below stays inside splashPixels.
                                if (left < 0) {
                                    startX = 0 - left;
                                }
                                if (left + endX > splashWidth) {
                                    endX -= left + endX - splashWidth;
                                }
                                if (top < 0) {
                                    startY = 0 - top;
                                }
                                if (top + endY > splashHeight) {
                                    endY -= top + endY - splashHeight;
                                }
                                if (size < maxSize) {
                                    // growing: darken the splash layer inside the circle
                                    for (int row = startY; row < endY; row++) {
                                        for (int col = startX; col < endX; col++) {
                                            int dx = col - radius;
                                            int dy = row - radius;
                                            int distSq;
                                            if ((distSq = dx * dx + dy * dy) < radiusSq) {
                                                int index = (top + row) * splashWidth + (left + col);
                                                int pixel;
                                                int alpha;
                                                int newAlpha;
                                                // The growing blob adds up to 128 alpha at the
                                                // centre, falling off with squared distance, and the
                                                // total is capped at 255. At distSq = radiusSq / 4
                                                // it adds 96.
                                                if ((newAlpha = (alpha = (pixel = splashPixels[index]) >>> 24)
                                                        + 128 * (radiusSq - distSq) / radiusSq) > 255) {
                                                    newAlpha = 255;
                                                }
                                                splashPixels[index] = pixel & 0xffffff | newAlpha << 24;
                                            }
                                        }
                                    }
                                } else {
                                    // full size: move alpha from the splash layer onto the target
                                    int removed = 0;
                                    for (int row = startY; row < endY; row++) {
                                        for (int col = startX; col < endX; col++) {
                                            int dx = col - radius;
                                            int dy = row - radius;
                                            int distSq;
                                            if ((distSq = dx * dx + dy * dy) < radiusSq) {
                                                int index = (top + row) * splashWidth + (left + col);
                                                int pixel;
                                                int alpha = (pixel = splashPixels[index]) >>> 24;
                                                // At most 3 alpha per pixel moves per update. It is
                                                // largest at the centre and falls to 0 at the rim,
                                                // since it is linear in squared distance.
                                                int amount = 3 * (radiusSq - distSq) / radiusSq;
                                                int newAlpha;
                                                // When less alpha is left than the planned amount,
                                                // only what remains is moved, so removed counts the
                                                // alpha actually taken.
                                                if ((newAlpha = alpha - amount) <= 0) {
                                                    amount += newAlpha;
                                                    newAlpha = 0;
                                                }
                                                removed += amount;
                                                splashPixels[index] = pixel & 0xffffff | newAlpha << 24;
                                                int level;
                                                int newLevel;
                                                // The target level gains twice the alpha removed,
                                                // capped at 255. The displayed alpha is that level
                                                // scaled by the target's mask, so a mask byte of 0
                                                // keeps the pixel invisible.
                                                if ((newLevel = (level = splashTarget.image.levels[index] & 0xff) + (amount << 1)) > 255) {
                                                    newLevel = 255;
                                                }
                                                splashTarget.image.levels[index] = (byte) newLevel;
                                                int mask = splashTarget.image.mask[index] & 0xff;
                                                splashTarget.image.alphas[0][index] = (byte) (newLevel * mask / 255);
                                            }
                                        }
                                    }
                                    // A full-size blob that moved less than 160 alpha in total
                                    // this update counts as spent, and its slot is freed.
                                    if (removed < 160) {
                                        blobSize[slot] = 0;
                                    }
                                }
                            }
                            if (blobSize[slot] == 0) {
                                blobFinished = true;
                            }
                        }
                    }
                    // This check runs only on an update where some slot reached size 0. Coverage
                    // means that over 90% of pixels with a mask above 160 have a level above 112.
                    if (blobFinished && coveragePercent(160, 112, 8) > 90) {
                        splashState = 2;
                        return;
                    }
                }
            } else if (splashState == 2) {
                // The release result is discarded and -1 is stored. State -1 matches neither
                // branch, so this teardown and event 274 happen once.
                splashAnimation = release(splashAnimation);
                splashAnimation = -1;
                splashSprite = null;
                splashTarget.image.clear();
                splashState = -1;
                postEvent(274);
                return;
            }
        } else {
            if (event == 3) {
                drawScroll(graphics);
                if (splashPixels != null && splashTarget != null) {
                    int screenX = screenToLocalX(splashTarget.getX());
                    int screenY = screenToLocalY(splashTarget.getY());
                    // The overlay is drawn with the full 128x160 clip, and the view clip is
                    // restored before the HUD.
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawRGB(splashPixels, 0, splashWidth, screenX, screenY, splashWidth, splashHeight, true);
                }
                if (settings[25] != 2 && (displayFlags & 8) == 8) {
                    drawSelectionBox();
                }
                postEvent(20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                drawHud();
                return;
            }
            if (event == 0) {
                // A script record starts with a 4-byte big-endian mask, and scriptPos is moved
                // past it.
                scriptPos = scriptOffsets[scriptIndex];
                splashMask = readIntBE(scriptData, scriptPos);
                scriptPos += 4;
                // The previous active mask is kept so that leaving restores it. Leaving also
                // removes the bits that entering added to enabledMask.
                splashSavedMask = activeMask;
                enabledMask |= splashMask;
                activeMask = splashMask;
                splashRandom = new Random(System.currentTimeMillis());
                // The search continues from the previous result and exits only once it returns a
                // ready unit.
                while (splashTarget == null || !splashTarget.isReady()) {
                    splashTarget = findUnitBefore(splashTarget, 1048576);
                }
                splashState = 0;
                splashTarget.image.prepare(0);
                splashWidth = splashTarget.image.getWidth(0);
                splashHeight = splashTarget.image.getHeight(0);
                splashPixels = new int[splashWidth * splashHeight];
                for (int y = 0; y < splashHeight; y++) {
                    for (int x = 0; x < splashWidth; x++) {
                        // Each pixel gets a grey between 224 and 239 from a ripple pattern. With
                        // sine at 0 the shade is 224 + 2032/255 = 231. The alpha bits are left at
                        // 0, so the layer draws nothing until blobs darken it.
                        int shade = 224 + (127 + (sine((x * x + y * y) / 10) * 127 >> 14) << 4) / 255 & 0xff;
                        splashPixels[y * splashWidth + x] = shade << 16 | shade << 8 | shade;
                    }
                }
                // The blob slots are reset so blobs from an earlier entry do not carry over.
                for (int slot = 0; slot < 32; slot++) {
                    blobSize[slot] = 0;
                }
                // Only the first resume after entry picks sprites[8]. Later resumes reuse
                // splashSprite.
                splashFirstResume = true;
                pushActive(splashMask);
                return;
            }
            if (event == 1) {
                activeMask = splashSavedMask;
                enabledMask &= ~splashMask;
                if (resetSelectionOnExit) {
                    selection = -1;
                }
                splashTarget.image.clear();
                splashTarget.image.free();
                splashRandom = null;
                splashPixels = null;
                splashTarget = null;
                postEvent(266);
                return;
            }
            if (event == 5) {
                enabledMask |= splashMask;
                activeMask = splashMask;
                setView(0, 12, 128, 108);
                savedWidth = clipWidth;
                savedHeight = clipHeight;
                // The shift by 8 applies to the whole sum, giving the same fixed-point form as the
                // cursor. The vertical term uses the larger half of clipHeight: for 108 it is 54.
                pushSpriteState(itemX[selectedItem] - (itemWidth[selectedItem] >> 1) + (clipWidth >> 1) << 8,
                        itemY[selectedItem] - (itemHeight[selectedItem] >> 1) + (clipHeight - (clipHeight >> 1)) << 8,
                        cursorDirection[cursorIndex], splashTarget.getX(),
                        splashTarget.getX() + splashTarget.image.getWidth(0), splashTarget.getY(),
                        splashTarget.getY() + splashTarget.image.getHeight(0), 0);
                clearFlags(251658240);
                addFlags(33554432);
                selection = -1;
                int menuValue;
                // In menu mode 1, 0 is passed instead of leader.stats[8].
                if (menuMode != 1) {
                    menuValue = leader.stats[8];
                } else {
                    menuValue = 0;
                }
                configureMenu(7435, 5, menuValue, leader.stats[9]);
                setSelectedFlag(false);
                if (splashFirstResume) {
                    splashSprite = sprites[8];
                }
                splashAnimation = release(splashAnimation);
                splashAnimation = addAnimation(splashSprite, 0, 0, 0, 1, 5, 2, false, false, -1, -1, 0, 0, 2);
                splashFirstResume = false;
                pushActive(splashMask);
                return;
            }
            if (event == 4) {
                if (settings[25] != 2 && (displayFlags & 8) == 8) {
                    drawSelectionBox();
                }
                // Pause releases the animation, and resume creates it again.
                popState(false, true);
                splashAnimation = release(splashAnimation);
            }
        }
    }

    /**
     * Each call moves up to 8 alpha per pixel from the scrub layer onto the target's level. A
     * brushed pixel at the cap of 160 is empty after 20 calls.
     */
    private static void fadeScrubMask() {
        int length = scrubPixels.length;
        for (int i = 0; i < length; i++) {
            int pixel;
            int alpha = (pixel = scrubPixels[i]) >>> 24;
            int gain = 8;
            int newAlpha;
            if ((newAlpha = alpha - 8) < 0) {
                // Only the alpha actually left is added to the level, so the level gains exactly
                // what the layer lost.
                gain = newAlpha + 8;
                newAlpha = 0;
            }
            scrubPixels[i] = pixel & 0xffffff | newAlpha << 24;
            int level;
            int newLevel;
            if ((newLevel = (level = scrubTarget.image.levels[i] & 0xff) + gain) > 255) {
                newLevel = 255;
            }
            scrubTarget.image.levels[i] = (byte) newLevel;
            int mask = scrubTarget.image.mask[i] & 0xff;
            // As for the splash, the displayed alpha is the level scaled by the mask.
            scrubTarget.image.alphas[0][i] = (byte) (newLevel * mask / 255);
        }
    }

    // event: 0 enter, 1 leave, 2 update, 3 paint, 4 pause, 5 resume
    private static void updateScrub(int event) {
        if (event == 2) {
            updateTiming();
            updateState();
            advanceScripts(frameDelta);
            processInput();
            if (!isOccupied(9) && (!hasFlag(65536) || hasInput())) {
                if (isKeyHeld(262176)) {
                    handleInput();
                }
            } else {
                if (hasTarget() && hasFlag(65536)) {
                    handleFire();
                }
                if (!Sprite2.hasState(16)) {
                    clearAll();
                    return;
                }
            }
            if (scrubState == 0) {
                // When this flag is set, brushing starts (state 1) and the timer restarts.
                if (hasFlag(262176)) {
                    initAnimation(scrubAnimation, 2, 2, 2);
                    scrubState = 1;
                    scrubTimer = 0;
                }
                if (scrubTarget != null) {
                    int worldX = cursorX[cursorIndex] >> 8;
                    int worldY = cursorY[cursorIndex] >> 8;
                    int screenX = screenToLocalX(worldX);
                    int screenY = screenToLocalY(worldY);
                    setPosition(scrubAnimation, screenX, screenY);
                }
                fadeScrubMask();
                // The reveal is complete when over 80% of pixels with a mask above 130 have a
                // level above 112.
                if (coveragePercent(130, 112, 6) > 80) {
                    scrubState = 2;
                    scrubTimer = 0;
                    return;
                }
            } else {
                if (scrubState == 1) {
                    scrubTimer += frameDelta;
                    if (scrubSprite != null && scrubTarget != null) {
                        int targetX = scrubTarget.getX();
                        int targetY = scrubTarget.getY();
                        int worldX = cursorX[cursorIndex] >> 8;
                        int worldY = cursorY[cursorIndex] >> 8;
                        int screenX = screenToLocalX(worldX);
                        int screenY = screenToLocalY(worldY);
                        setPosition(scrubAnimation, screenX, screenY);
                        drawLayer(scrubTarget.image, frameOffset(scrubTarget.frame), (short) scrubTarget.params[5]);
                        // Brushing stops for good once scrubDone is set at the end of state 2.
                        if (overlaps(worldX - 25, worldY - 25, 50, 50, targetX, targetY, bounds[2], bounds[3]) && !scrubDone) {
                            // Brush coordinates are the top-left of a 35-pixel box. The -17
                            // centres it on the point, and the rest shifts it by -7 plus a random
                            // value between -14 and 14.
                            brushCircle(worldX - targetX - 7 + scrubRandom.nextInt() % 15 - 17,
                                    worldY - targetY - 7 + scrubRandom.nextInt() % 15 - 17, 6);
                        }
                    }
                    // After 1000 accumulated frameDelta units, brushing ends and state 0 resumes.
                    if (scrubTimer >= 1000) {
                        scrubState = 0;
                        initAnimation(scrubAnimation, 1, 2, 2);
                    }
                    // Fading runs in every state, so the brush and the fade work against each
                    // other.
                    fadeScrubMask();
                    return;
                }
                if (scrubState == 2) {
                    fadeScrubMask();
                    // State 2 keeps fading for 1000 units, then clears the target and posts 274
                    // once.
                    if ((scrubTimer += frameDelta) >= 1000) {
                        scrubTarget.image.clear();
                        scrubState = 0;
                        initAnimation(scrubAnimation, 1, 2, 2);
                        scrubDone = true;
                        postEvent(274);
                        return;
                    }
                }
            }
        } else {
            if (event == 3) {
                drawScroll(graphics);
                if (scrubPixels != null && scrubTarget != null) {
                    int screenX = screenToLocalX(scrubTarget.getX());
                    int screenY = screenToLocalY(scrubTarget.getY());
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawRGB(scrubPixels, 0, scrubWidth, screenX, screenY, scrubWidth, scrubHeight, true);
                }
                if (settings[25] != 2 && (displayFlags & 8) == 8) {
                    drawSelectionBox();
                }
                graphics.setClip(0, 0, 128, 160);
                drawHud();
                postEvent(20);
                return;
            }
            if (event == 0) {
                scriptPos = scriptOffsets[scriptIndex];
                scrubMask = readIntBE(scriptData, scriptPos);
                scriptPos += 4;
                scrubSavedMask = activeMask;
                enabledMask |= scrubMask;
                activeMask = scrubMask;
                scrubRandom = new Random(System.currentTimeMillis());
                while (scrubTarget == null || !scrubTarget.isReady()) {
                    scrubTarget = findUnitBefore(scrubTarget, scrubMask);
                }
                scrubState = 0;
                scrubTimer = 0;
                scrubDone = false;
                scrubTarget.image.prepare(0);
                scrubWidth = scrubTarget.image.getWidth(0);
                scrubHeight = scrubTarget.image.getHeight(0);
                int count;
                scrubPixels = new int[count = scrubWidth * scrubHeight];
                for (int i = 0; i < count; i++) {
                    // Each pixel gets random noise. Red is 0, green is 179 to 224, blue is 204 to
                    // 255, and alpha is 0, so the layer starts invisible.
                    int noise = scrubRandom.nextInt() & 0xff;
                    int green = 179 + noise * 45 / 255 & 0xff;
                    int blue = 204 + noise * 51 / 255 & 0xff;
                    scrubPixels[i] = 0 | green << 8 | blue;
                }
                pushActive(scrubMask);
                return;
            }
            if (event == 1) {
                activeMask = scrubSavedMask;
                enabledMask &= ~scrubMask;
                if (resetSelectionOnExit) {
                    selection = -1;
                }
                scrubTarget.image.clear();
                scrubTarget.image.free();
                scrubRandom = null;
                scrubPixels = null;
                scrubTarget = null;
                postEvent(266);
                return;
            }
            if (event == 5) {
                enabledMask |= scrubMask;
                activeMask = scrubMask;
                setView(0, 12, 128, 108);
                savedWidth = clipWidth;
                savedHeight = clipHeight;
                pushSpriteState(itemX[selectedItem] - (itemWidth[selectedItem] >> 1) + (clipWidth >> 1) << 8,
                        itemY[selectedItem] - (itemHeight[selectedItem] >> 1) + (clipHeight - (clipHeight >> 1)) << 8,
                        cursorDirection[cursorIndex], scrubTarget.getX(),
                        scrubTarget.getX() + scrubTarget.image.getWidth(0), scrubTarget.getY(),
                        scrubTarget.getY() + scrubTarget.image.getHeight(0), 0);
                clearFlags(251658240);
                addFlags(33554432);
                selection = -1;
                int menuValue;
                if (menuMode != 1) {
                    menuValue = leader.stats[8];
                } else {
                    menuValue = 0;
                }
                configureMenu(7432, 5, menuValue, leader.stats[9]);
                setSelectedFlag(false);
                // Pause clears scrubSprite, so every resume after a pause rebuilds the animation.
                // Otherwise it is rebuilt only in state 0.
                if (scrubState == 0 || scrubSprite == null) {
                    scrubSprite = sprites[9];
                    scrubAnimation = release(scrubAnimation);
                    scrubAnimation = addAnimation(scrubSprite, 0, 0, 0, 1, 5, 2, false, false, -1, -1, 0, 0, 2);
                }
                pushActive(scrubMask);
                return;
            }
            if (event == 4) {
                if (settings[25] != 2 && (displayFlags & 8) == 8) {
                    drawSelectionBox();
                }
                popState(false, true);
                scrubTarget.image.clear();
                scrubAnimation = release(scrubAnimation);
                scrubAnimation = -1;
                scrubSprite = null;
            }
        }
    }

    // percentage of covered pixels: kind 1 checks the overlay, 8 the splash target, others the scrub target
    private static int coveragePercent(int maskThreshold, int levelThreshold, int kind) {
        // Kind 1 counts overlay pixels whose alpha exceeds maskThreshold and ignores
        // levelThreshold. It returns 0 without an overlay.
        if (kind == 1) {
            if (overlayPixels == null) {
                return 0;
            }
            int covered = 0;
            for (int i = 0; i < overlayPixels.length; i++) {
                if (overlayPixels[i] >>> 24 > maskThreshold) {
                    covered++;
                }
            }
            return covered * 100 / overlayPixels.length;
        }
        Sprite2 target;
        if ((target = kind == 8 ? splashTarget : scrubTarget) != null && target.image.levels != null) {
            int covered = 0;
            int total = 0;
            int length = target.image.levels.length;
            for (int i = 0; i < length; i++) {
                // Only pixels whose mask exceeds maskThreshold are counted, so the transparent
                // surroundings do not dilute the result. For example, 372 covered out of 400 gives
                // 93. No counted pixels gives 0.
                if ((target.image.mask[i] & 0xff) > maskThreshold) {
                    total++;
                    if ((target.image.levels[i] & 0xff) > levelThreshold) {
                        covered++;
                    }
                }
            }
            if (total <= 0) {
                return 0;
            }
            return covered * 100 / total;
        }
        return 0;
    }

    /**
     * x and y are the top-left of the brush box, not its centre. Kind 1 paints the overlay with
     * radius 21, strength 32 and cap 224. Any other kind paints the scrub layer with radius 17,
     * strength 34 and cap 160.
     */
    private static void brushCircle(int x, int y, int kind) {
        int strength = kind == 1 ? 32 : 34;
        int maxAlpha = kind == 1 ? 224 : 160;
        int radius = kind == 1 ? 21 : 17;
        int width = kind == 1 ? overlayWidth : scrubWidth;
        int height = kind == 1 ? overlayHeight : scrubHeight;
        int[] pixels = kind == 1 ? overlayPixels : scrubPixels;
        int startX = 0;
        int endX = kind == 1 ? 42 : 35;
        int startY = 0;
        int endY = kind == 1 ? 42 : 35;
        int radiusSq = radius * radius;
        if (x < 0) {
            startX = 0 - x;
        }
        if (x + endX > width) {
            endX -= x + endX - width;
        }
        if (y < 0) {
            startY = 0 - y;
        }
        if (y + endY > height) {
            endY -= y + endY - height;
        }
        for (int row = startY; row < endY; row++) {
            for (int col = startX; col < endX; col++) {
                int dx = col - radius;
                int dy = row - radius;
                int distSq;
                if ((distSq = dx * dx + dy * dy) < radiusSq) {
                    int index = (y + row) * width + (x + col);
                    int pixel;
                    int alpha;
                    int newAlpha;
                    // The centre gains the full strength, falling to 0 at the rim. An alpha
                    // already above the cap is pulled down to it.
                    if ((newAlpha = (alpha = (pixel = pixels[index]) >>> 24) + strength * (radiusSq - distSq) / radiusSq) > maxAlpha) {
                        newAlpha = maxAlpha;
                    }
                    pixels[index] = pixel & 0xffffff | newAlpha << 24;
                }
            }
        }
    }

    private static void confirmChoice(boolean flag, int choice) {
        // This needs at least 4 items and a real choice. The damage call receives menuSlot + 4,
        // which equals itemCount. Event 272 is posted either way.
        if ((menuSlot = itemCount - 4) > -1 && choice != -1) {
            computeDamage(menuSlot + 4, choice);
        }
        postEvent(272);
    }

    private static boolean matchesTileFlags(int mode, int value, int offset) {
        if (mode == 1) {
            // The high byte of the second word picks the tileInfo row, and column 13 of that row
            // must equal value. Mode 1 also needs bits 1 and 2 clear and bit 0x400 set in the flag
            // word.
            if (tileInfo[tileFlags[offset + 1] >> 8][13] == value && (0xff & tileFlags[offset] & 2) != 2
                    && (0xff & tileFlags[offset] & 1) != 1 && (0xf00 & tileFlags[offset] & 0x400) == 1024) {
                return true;
            }
            return false;
        }
        if (mode == 2) {
            // Mode 2 accepts either bits 0x400 and 0x2 both set, or the mode-1 flags when value is
            // 2. Any other mode never matches.
            if (tileInfo[tileFlags[offset + 1] >> 8][13] == value && (tileFlags[offset] & 0x402) == 1026
                    || tileInfo[tileFlags[offset + 1] >> 8][13] == value && (0xff & tileFlags[offset] & 2) != 2
                    && (0xff & tileFlags[offset] & 1) != 1 && (0xf00 & tileFlags[offset] & 0x400) == 1024
                    && tileInfo[tileFlags[offset + 1] >> 8][13] == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static int countMatchingTiles(int mode, int value) {
        int count = 0;
        for (int i = 0; i < 82; i++) {
            // Records are 3 shorts long. The scan covers 82 of them, starting at offset 12 and
            // ending at 255, and reads up to index 256.
            if (matchesTileFlags(mode, value, (i + 3 + 1) * 3)) {
                count++;
            }
        }
        return count;
    }

    private static boolean tileByteEquals(int tile, int column, int value) {
        // Only the low byte of the even entry column * 2 is compared.
        if ((tileInfo[tile][column << 1] & 0xff) == value) {
            return true;
        }
        return false;
    }
}
