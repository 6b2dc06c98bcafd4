import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    private static byte stateCode = 0;
    static int currentLevel2;
    private static int[] colorTable3;
    private static boolean ready = false;
    public static byte[] sharedBytes;
    private static Graphics backBuffer3;
    private static boolean redrawPending;
    public static int viewX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int bonusE;
    public static int bonusF;
    public static int bonusG;
    public static int bonusH;
    public static int[] bounds;
    private static short[] shortTable;
    private static Sprite[] spritePool;
    private static byte byteCounter;
    private static int activeCount2;
    private static short[] activeIds;
    private static Sprite[] actors;
    private static byte[] itemKind;
    private static short[] posX;
    private static short[] posY;
    private static byte[] frameIndex;
    private static byte[] frameIndex2;
    private static byte[] frameTimer;
    private static byte[] animSpeed;
    private static byte[] animFrame4;
    private static byte[] animFrames;
    private static byte[] animLink;
    private static short[] animDelay;
    private static short[] animCounter2;
    private static short[] animRepeat;
    private static byte[] animFlags;
    private static int[] animScaleFixed;
    private static int[] animElapsed;
    private static int[] animTargetA;
    private static int[] animTargetB;
    private static int[] animTargetC;
    private static int[] animTargetD;
    private static byte[] animPriority;
    private static int[] posX2;
    private static int[] posY2;
    private static int[] cameraViewWidths;
    public static int[] hitCounts;
    public static int[] countdownTimers;
    public static int currentIndex2;
    private static Graphics backGraphics;
    private static int bufferWidth2;
    private static int bufferHeight2;
    public static GameObject[] sprites;
    public static int projScaleY;
    public static int projScaleX;
    private static Sprite[] tileSets;
    private static short[][][][][] animTable;
    private static short[][] layerSizes;
    private static int[][] layerMetrics;
    public static int anchorX3;
    private static int anchorY2;

    /**
     * This sets the animation and frame and takes the timer from that frame's duration; the timer
     * stays 0 when the slot has no sprite. Negative ids, such as the -1 returned by release, are
     * ignored.
     */
    private static void placeItem(short spriteId, int frame, int frame2) {
        if (spriteId < 0) {
            return;
        }
        frameIndex[spriteId] = (byte) frame;
        frameIndex2[spriteId] = (byte) frame2;
        frameTimer[spriteId] = 0;
        if (actors[spriteId] != null) {
            frameTimer[spriteId] = (byte) actors[spriteId].frameAt(frame, frame2);
        }
        animFlags[spriteId] |= 0x20;
    }

    private static void markFinished(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animFlags[spriteId] |= 8;
    }

    /**
     * While bit 4 is set, updateAnimations skips the sprite entirely.
     */
    public static final void freeze(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animFlags[spriteId] |= 4;
    }

    public static final void unfreeze(short spriteId) {
        if (spriteId < 0) {
            return;
        }
        animFlags[spriteId] &= ~4;
    }

    /**
     * Coordinates are stored as shorts, so values outside -32768..32767 wrap.
     */
    public static final void setPosition(short spriteId, int x, int y) {
        if (spriteId < 0) {
            return;
        }
        posX[spriteId] = (short) x;
        posY[spriteId] = (short) y;
    }

    public static final void setLayer(short spriteId, int layer) {
        if (spriteId < 0) {
            return;
        }
        itemKind[spriteId] = (byte) layer;
    }

    /**
     * The removed id is swapped with the last active one, so list order is not kept. Target A is
     * reset to -2 against B's -1, so the two never match and the next targeted draw reapplies its
     * frame.
     */
    private static void removeActiveAt(int index) {
        if (activeCount2 > 0) {
            --activeCount2;
            short id = activeIds[index];
            activeIds[index] = activeIds[activeCount2];
            activeIds[activeCount2] = id;
            actors[id] = null;
            animTargetB[id] = -1;
            animTargetA[id] = -2;
            animTargetD[id] = -1;
            animTargetC[id] = -2;
        }
    }

    /**
     * This always returns -1, so callers can write id = release(id). The slot is only marked here;
     * it leaves the active list during a later updateAnimations.
     */
    public static final short release(short spriteId) {
        if (spriteId != -1) {
            markFinished(spriteId);
            // Unfreezing is required here. The update loop skips frozen sprites before it checks
            // the finished bit, so a frozen sprite would never get its removal mark.
            unfreeze(spriteId);
            spriteId = -1;
        }
        return spriteId;
    }

    public static final void updateAnimations(int kind, boolean skipUpdate, int delta) {
        int idx;
        // Marked sprites are removed even when skipUpdate is set.
        for (idx = 0; idx < activeCount2; ++idx) {
            short spriteId = activeIds[idx];
            if ((animFlags[spriteId] & 16) != 0) {
                // The id swapped in from the end now sits at idx, so idx is stepped back to test
                // it too.
                removeActiveAt(idx);
                --idx;
            }
        }
        if (skipUpdate) {
            return;
        }
        for (idx = 0; idx < activeCount2; ++idx) {
            short id = activeIds[idx];
            // A kind of -1 updates every group; any other value updates only the sprites whose
            // group equals kind.
            if (kind != -1 && kind != animSpeed[id]) {
                continue;
            }
            if (id < 0 || (animFlags[id] & 4) != 0) {
                continue;
            }
            boolean finished = (animFlags[id] & 8) != 0;
            if (finished) {
                // finished sprites are dropped on the next update
                animFlags[id] |= 0x10;
            }
            Sprite sprite = actors[id];
            if (finished) {
                continue;
            }
            // advance the 16.16 fixed-point clock and take whole ticks from it
            animScaleFixed[id] = (int) (((long) (delta << 16) << 32) / 6553600L >> 16);
            animElapsed[id] += animScaleFixed[id];
            int ticks;
            // Only whole ticks are taken off and the fraction is kept. For example, elapsed
            // 0x18000 yields one tick and leaves 0x8000 for the next update.
            if (animElapsed[id] >= 65536) {
                ticks = animElapsed[id] >> 16;
                animElapsed[id] -= ticks << 16;
            } else {
                ticks = 0;
            }
            // The sign bit of the level's colorTable3 entry is masked off before the comparison.
            if (animTargetB[id] != -1 && (colorTable3[currentLevel2] & Integer.MAX_VALUE) != 8) {
                int itemIdx = animTargetB[id];
                byte targetKind = animPriority[id];
                GameObject obj;
                if (targetKind == 0 && sprites != null && itemIdx < sprites.length && sprites[itemIdx].spriteIndex == id
                        && (obj = sprites[itemIdx]).active) {
                    // Bit 2 of attrs[6] enables this per-update placement, and bit 1 shifts x by
                    // bounds[2].
                    if (((short) obj.attrs[6] & 2) != 0) {
                        if (obj.kind == 3 && obj.sprite != null) {
                            int px = obj.localX();
                            int py = obj.localY();
                            int dx = localToScreenXOf(px);
                            int dy = localToScreenYOf(py);
                            setLayer(obj.spriteIndex, obj.params[2]);
                            if (((short) obj.attrs[6] & 1) != 0) {
                                dx += bounds[2];
                            }
                            setPosition(obj.spriteIndex, dx, dy);
                            // The layer is redrawn only while the camera position differs from the
                            // one last recorded in hitCounts and countdownTimers.
                            if (containsId(obj.mode) && obj.mode == 1
                                    && (hitCounts[currentIndex2] != posX2[currentIndex2]
                                    || countdownTimers[currentIndex2] != posY2[currentIndex2])) {
                                boolean incremental = true;
                                // These are the tile column and row under the top-left corner of
                                // the view, clamped to 0 below.
                                int startX = (posX2[currentIndex2] + anchorX3 - (viewWidth >> 1)) / layerMetrics[0][0];
                                int startY = (posY2[currentIndex2] + anchorY2 - (viewHeight >> 1)) / layerMetrics[0][1];
                                if (startX < 0) {
                                    startX = 0;
                                }
                                if (startY < 0) {
                                    startY = 0;
                                }
                                int layerNo = 0;
                                int tileW = layerMetrics[layerNo][0];
                                int tileH = layerMetrics[layerNo][1];
                                int cx = bufferWidth2 / tileW;
                                int cy = bufferHeight2 / tileH;
                                int stopXStart = startX;
                                int stopXEnd = startX;
                                int stopYStart = startY;
                                int stopYEnd = startY;
                                // work out which columns and rows came into view since the last scroll
                                if (layerMetrics[layerNo][2] < startX) {
                                    stopXStart = layerMetrics[layerNo][2] + cx;
                                    stopXEnd = startX + cx;
                                    if (stopXStart < stopXEnd - cx) {
                                        stopXStart = stopXEnd - cx;
                                    }
                                    if (stopXEnd > layerSizes[layerNo][0]) {
                                        stopXEnd = layerSizes[layerNo][0];
                                    }
                                } else if (startX < layerMetrics[layerNo][2]) {
                                    stopXEnd = layerMetrics[layerNo][2];
                                    stopXStart = startX;
                                    if (stopXEnd > stopXStart + cx) {
                                        stopXEnd = stopXStart + cx;
                                    }
                                    if (stopXStart < 0) {
                                        stopXStart = 0;
                                    }
                                }
                                if (layerMetrics[layerNo][3] < startY) {
                                    stopYStart = layerMetrics[layerNo][3] + cy;
                                    stopYEnd = startY + cy;
                                    if (stopYStart < stopYEnd - cy) {
                                        stopYStart = stopYEnd - cy;
                                    }
                                    if (stopYEnd > layerSizes[layerNo][1]) {
                                        stopYEnd = layerSizes[layerNo][1];
                                    }
                                } else if (startY < layerMetrics[layerNo][3]) {
                                    stopYEnd = layerMetrics[layerNo][3];
                                    stopYStart = startY;
                                    if (stopYEnd > stopYStart + cy) {
                                        stopYEnd = stopYStart + cy;
                                    }
                                    if (stopYStart < 0) {
                                        stopYStart = 0;
                                    }
                                }
                                // The new start is stored only after the ranges are worked out,
                                // because the comparisons above need the previous values.
                                layerMetrics[layerNo][2] = startX;
                                layerMetrics[layerNo][3] = startY;
                                if (incremental) {
                                    // Three passes cover the newly visible area without overlap.
                                    // The first draws the new columns in rows above the new row
                                    // strip, the second draws the new rows across the view width,
                                    // and the third draws the new columns in rows below that
                                    // strip. Passes for an axis that did not scroll come out
                                    // empty.
                                    if (stopXStart < stopXEnd) {
                                        int rowEnd = stopYStart;
                                        if (stopYStart > layerSizes[layerNo][1]) {
                                            rowEnd = layerSizes[layerNo][1];
                                        }
                                        int rowStart = startY;
                                        if (startY < 0) {
                                            rowStart = 0;
                                        }
                                        for (int row = rowStart; row < rowEnd; row++) {
                                            drawLayer(backGraphics, stopXStart, stopXEnd, row, layerNo);
                                        }
                                    }
                                    if (stopYStart < stopYEnd) {
                                        int colEnd;
                                        if ((colEnd = startX + cx) > layerSizes[layerNo][0]) {
                                            colEnd = layerSizes[layerNo][0];
                                        }
                                        for (int row = stopYStart; row < stopYEnd; row++) {
                                            drawLayer(backGraphics, startX, colEnd, row, layerNo);
                                        }
                                    }
                                    if (stopXStart < stopXEnd) {
                                        int rowEnd;
                                        if ((rowEnd = startY + cy) > layerSizes[layerNo][1]) {
                                            rowEnd = layerSizes[layerNo][1];
                                        }
                                        int rowStart = stopYEnd;
                                        if (stopYEnd < 0) {
                                            rowStart = 0;
                                        }
                                        for (int row = rowStart; row < rowEnd; row++) {
                                            drawLayer(backGraphics, stopXStart, stopXEnd, row, layerNo);
                                        }
                                    }
                                } else {
                                    int drawX = -((posX2[currentIndex2] - (viewWidth >> 1)) % tileW);
                                    int firstY = -((posY2[currentIndex2] - (viewHeight >> 1)) % tileH);
                                    for (int col = stopXStart; col < stopXEnd; col++) {
                                        int drawY = firstY;
                                        for (int row = stopYStart; row < stopYEnd; row++) {
                                            for (int k = 0; k < animTable[layerNo][row][col].length; k++) {
                                                short tile = animTable[layerNo][row][col][k][2];
                                                drawTile(backGraphics, animTable[layerNo][row][col][k][0],
                                                        animTable[layerNo][row][col][k][1], 0, tile, drawX,
                                                        drawY, true, 0, 0);
                                            }
                                            drawY += tileH;
                                        }
                                        drawX += tileW;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (sprite != null) {
                // Each tick counts the frame timer down, and the frame changes only when the timer
                // reaches 0 or less.
                while (ticks > 0) {
                    byte timer = (byte) (frameTimer[id] - 1);
                    frameTimer[id] = timer;
                    if (timer <= 0) {
                        int nextFrame = frameIndex2[id] + 1;
                        byte anim = frameIndex[id];
                        int frameCount = sprite.frameCount((int) anim);
                        // Bit 0x20 is raised whenever the frame changes, as placeItem also does.
                        animFlags[id] |= 0x20;
                        // At the end of an animation, mode 1 switches to the queued animation in
                        // animFrames, clears the queue and takes animLink as its new mode; with
                        // nothing queued it finishes instead. Mode 2 loops to frame 0, and mode 3
                        // holds the last frame and freezes. Each of these endings pushes
                        // animDelay.
                        if (nextFrame >= frameCount) {
                            if (animFrame4[id] == 1) {
                                if (animFrames[id] != -1) {
                                    byte queued = frameIndex[id] = animFrames[id];
                                    animFrame4[id] = animLink[id];
                                    animFrames[id] = -1;
                                    nextFrame = 0;
                                    frameTimer[id] = (byte) sprite.frameAt(queued, 0);
                                } else {
                                    animFlags[id] |= 8;
                                    pushActive(animDelay[id]);
                                }
                            } else if (animFrame4[id] == 2) {
                                nextFrame = 0;
                                frameTimer[id] = (byte) sprite.frameAt(anim, 0);
                                pushActive(animDelay[id]);
                            } else if (animFrame4[id] == 3) {
                                nextFrame = frameCount - 1;
                                frameTimer[id] = (byte) sprite.frameAt(anim, nextFrame);
                                animFlags[id] |= 4;
                                pushActive(animDelay[id]);
                            }
                            frameIndex2[id] = (byte) nextFrame;
                        } else {
                            int flags;
                            // When a frame is entered, its flag 0x10 pushes animCounter2 and its
                            // flag 0x20 pushes animRepeat.
                            if (((flags = sprite.frameFlags(anim, nextFrame)) & 0x10) != 0) {
                                pushActive(animCounter2[id]);
                            }
                            if ((flags & 0x20) != 0) {
                                pushActive(animRepeat[id]);
                            }
                            frameIndex2[id] = (byte) nextFrame;
                            frameTimer[id] = (byte) sprite.frameAt(anim, nextFrame);
                        }
                    }
                    // After the first tick, a sprite that has become frozen or finished stops
                    // using up ticks. This way a large delta cannot run it past its end or its
                    // held frame.
                    if (--ticks > 0 && (animFlags[id] & 0xc) != 0) {
                        ticks = 0;
                    }
                }
            }
        }
    }

    /**
     * Only sprites of group kind are drawn. A sprite takes the special path only when it is not
     * finished, has bit 0x40 set and has a target. When useDefault is false, that path has already
     * drawn the sprite or chose not to, so the plain drawLabel is skipped.
     */
    private static void drawGroup(Graphics graphics, int kind, boolean flag) {
        for (int idx = 0; idx < activeCount2; ++idx) {
            short spriteId = activeIds[idx];
            if (animSpeed[spriteId] != kind) {
                continue;
            }
            if ((animFlags[spriteId] & 8) == 0 && (animFlags[spriteId] & 0x40) != 0 && animTargetB[spriteId] != -1) {
                int itemIdx = animTargetB[spriteId];
                byte targetKind = animPriority[spriteId];
                boolean useDefault;
                if (targetKind == 0) {
                    if (sprites != null && itemIdx < sprites.length && sprites[itemIdx].spriteIndex == spriteId) {
                        GameObject obj = sprites[itemIdx];
                        Graphics gfx = backBuffer3;
                        if (obj.active) {
                            if (((short) obj.attrs[6] & 4) != 0) {
                                if (obj.kind != 1 && obj.kind != 2) {
                                    // The camera position is recorded both before and after this
                                    // full redraw. As a result, the next updateAnimations sees no
                                    // scroll and does not repeat the redraw incrementally.
                                    if (obj.kind == 4) {
                                        // redraw the whole first tile layer at the object's place
                                        hitCounts[currentIndex2] = posX2[currentIndex2];
                                        countdownTimers[currentIndex2] = posY2[currentIndex2];
                                        int sx = localToScreenXOf(obj.localX());
                                        int sy = localToScreenYOf(obj.localY());
                                        int originX = sx + viewX - (posX2[currentIndex2] - (cameraViewWidths[currentIndex2] >> 1));
                                        int layerNo = 0;
                                        int tileW = layerMetrics[layerNo][0];
                                        int tileH = layerMetrics[layerNo][1];
                                        // Columns are culled to those overlapping 0..128 plus one
                                        // tile width; rows are not culled.
                                        int maxX = Math.abs(128);
                                        int drawX = originX;
                                        for (int col = 0; col < layerSizes[layerNo][0]; col++) {
                                            if (drawX + tileW >= 0 && drawX <= maxX + tileW) {
                                                int drawY = sy;
                                                for (int row = 0; row < layerSizes[layerNo][1]; row++) {
                                                    for (int k = 0; k < animTable[layerNo][row][col].length; k++) {
                                                        short tile = animTable[layerNo][row][col][k][2];
                                                        gfx.setClip(drawX, drawY, layerMetrics[layerNo][0], layerMetrics[layerNo][1]);
                                                        // A value of -1 marks an empty cell. The low 14 bits
                                                        // are the tile index and the top two bits the
                                                        // transform, so 0xC005 is tile 5 with transform 3.
                                                        if (tile != -1) {
                                                            tileSets[layerNo].paintTile(gfx, tile & 0x3fff, drawX, drawY,
                                                                    (tile & 0xc000) >> 14);
                                                        }
                                                    }
                                                    drawY += tileH;
                                                }
                                            }
                                            drawX += tileW;
                                        }
                                        hitCounts[currentIndex2] = posX2[currentIndex2];
                                        countdownTimers[currentIndex2] = posY2[currentIndex2];
                                        drawClipped(bonusE, bonusF, bonusG, bonusH);
                                        useDefault = false;
                                    } else if (obj.kind == 3 && (obj.sprite != null || obj.renderStyle == 3)) {
                                        if (obj.renderStyle == 2) {
                                            if ((short) obj.attrs[7] == 0) {
                                                short worldX = (short) obj.attrs[2];
                                                short worldY = (short) obj.attrs[3];
                                                int depth = obj.params[0];
                                                // This is a perspective projection: the offset from
                                                // the camera is multiplied by the scale, divided by
                                                // depth, and then centred in the view. Dividing y by
                                                // -depth flips it. depth must not be 0. For example,
                                                // an offset of 64, projScaleX 2 and depth 4 gives 32
                                                // pixels right of centre.
                                                int screenX = (worldX - (posX2[currentIndex2] + anchorX3)) * projScaleX / depth + (viewWidth >> 1) + viewX;
                                                int screenY = worldY * projScaleY / -depth + (viewHeight >> 1) + offsetY;
                                                prepareGraphics(gfx, 1);
                                                obj.sprite.paintFrame(gfx, animOf(obj.spriteIndex), frameOf(obj.spriteIndex), screenX, screenY,
                                                        transformOf(obj.spriteIndex));
                                            } else {
                                                int fromX = obj.params[5];
                                                int fromY = obj.params[6];
                                                int fromDepth = obj.params[7];
                                                int toX = obj.params[8];
                                                int toY = obj.params[9];
                                                int toDepth = obj.params[10];
                                                int fromOffX = obj.params[11];
                                                int fromOffY = obj.params[12];
                                                int toOffX = obj.params[13];
                                                int toOffY = obj.params[14];
                                                measureFrame(obj.sprite, animOf(obj.spriteIndex), frameOf(obj.spriteIndex));
                                                int frameH = bounds[3];
                                                int frameW = bounds[2];
                                                boolean vertical = (short) obj.attrs[7] == 1;
                                                int x1 = (fromX - (posX2[currentIndex2] + anchorX3)) * projScaleX / fromDepth + (viewWidth >> 1) + viewX;
                                                int x2 = (toX - (posX2[currentIndex2] + anchorX3)) * projScaleX / toDepth + (viewWidth >> 1) + viewX;
                                                int y1 = fromY * projScaleY / -fromDepth + (viewHeight >> 1) + offsetY;
                                                int y2 = toY * projScaleY / -toDepth + (viewHeight >> 1) + offsetY;
                                                int steps;
                                                if (vertical) {
                                                    steps = y2 - y1;
                                                } else {
                                                    steps = x2 - x1;
                                                }
                                                // draw the frame one pixel line at a time, stretched between both ends
                                                for (int step = 0; step < steps; step++) {
                                                    // t is step/steps in 1/256ths, so step 2 of 4 gives
                                                    // 128. The end-point offsets are blended by the same
                                                    // factor.
                                                    int t = (int) (((long) (step << 8) << 16) / (steps << 8) >> 8);
                                                    int drawX = x1 - fromOffX + ((int) ((long) (x2 - x1 - (toOffX - fromOffX)
                                                            << 8) * t >> 8) >> 8);
                                                    int drawY = y1 - fromOffY + ((int) ((long) (y2 - y1 - (toOffY - fromOffY)
                                                            << 8) * t >> 8) >> 8);
                                                    if (vertical) {
                                                        // The clip is a single pixel line, so each paint
                                                        // shows only that slice of the frame.
                                                        gfx.setClip(drawX, y1 + step, frameW, 1);
                                                    } else {
                                                        gfx.setClip(x1 + step, drawY, 1, frameH);
                                                    }
                                                    obj.sprite.paintFrame(gfx, animOf(obj.spriteIndex), frameOf(obj.spriteIndex), drawX, drawY,
                                                            transformOf(obj.spriteIndex));
                                                }
                                            }
                                            useDefault = false;
                                        } else if (obj.renderStyle != 3) {
                                            if (containsId(obj.mode) && obj.mode == 1) {
                                                hitCounts[currentIndex2] = posX2[currentIndex2];
                                                countdownTimers[currentIndex2] = posY2[currentIndex2];
                                                drawClipped(bonusE, bonusF, bonusG, bonusH);
                                                useDefault = false;
                                            } else if (containsId(obj.mode)) {
                                                useDefault = false;
                                            } else {
                                                useDefault = true;
                                            }
                                        } else {
                                            useDefault = true;
                                        }
                                    } else {
                                        useDefault = true;
                                    }
                                } else {
                                    useDefault = false;
                                }
                            } else {
                                useDefault = true;
                            }
                        } else {
                            useDefault = true;
                        }
                    } else {
                        useDefault = true;
                    }
                } else if (targetKind == 4) {
                    Sprite sprite;
                    if ((sprite = actors[spriteId]) != null) {
                        // The clip is reset to the full 128x160 buffer because the other paths in
                        // this method leave a per-tile or per-line clip behind.
                        backBuffer3.setClip(0, 0, 128, 160);
                        // applyFrame runs only when the target has changed since the last draw.
                        if (animTargetA[spriteId] != animTargetB[spriteId]) {
                            sprite.applyFrame(1, itemIdx);
                            animTargetA[spriteId] = animTargetB[spriteId];
                        }
                        // The sprite is drawn once on layer 0 and once on layer 1, and is left on
                        // layer 1 afterwards.
                        setLayer(spriteId, 0);
                        drawLabel(backBuffer3, spriteId, true);
                        setLayer(spriteId, 1);
                        drawLabel(backBuffer3, spriteId, true);
                    }
                    useDefault = false;
                } else {
                    useDefault = true;
                }
                if (!useDefault) {
                    continue;
                }
            }
            drawLabel(graphics, spriteId, true);
        }
    }
}
