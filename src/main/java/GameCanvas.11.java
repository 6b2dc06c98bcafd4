import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    private static int frameDelta = 0;
    public static long startTime = (int) System.currentTimeMillis();
    static int currentLevel2;
    private static int[] colorTable3;
    private static boolean paused = false;
    public static Sprite[] layers = new Sprite[2];
    private static int cursorX3;
    private static int cursorY2;
    private static Graphics backBuffer3;
    private static byte[] buttonBytes;
    private static short[] buttonIds;
    public static int viewX;
    private static int cursorX2;
    private static int cursorY;
    public static int[] bounds;
    private static Sprite[] bitmaps;
    private static short[][] scoreTable;
    public static int[] animTimes;
    private static short flagBits;
    private static int activeCount;
    private static int animTick;
    private static Sprite[] actors;
    private static short[] animOffsetY;
    private static int[] animTargetD;
    private static int[][] entityPositions;
    public static Sprite2[] entities;
    private static Sprite2[] fontFrames;
    private static boolean bonusActive;
    private static int baseOffset;
    private static short currentFrame2;
    private static short hudY;
    private static int hudTimer2;
    private static boolean autoMode;
    private static boolean[] actionFlags2;
    private static short[][] buttonTable;
    private static int[][] hpTable2;
    private static int[] actionIds;
    private static int anchorX2;
    private static int anchorY;
    private static short[][] frameIds;
    private static short[][] actionTable2;
    private static int[] frameCounts;
    private static int[] currentFrame;
    private static int[] frameStart;
    private static int[] frameEnd;
    private static byte activePage;
    private static byte hudByte3;
    private static byte hudByte4;
    private static int hudValue17;

    private static void drawObject(int index, int slot, boolean nested) {
        // Each object takes eight shorts in the table.
        int i = slot << 3;
        // Slot layout: 0 type, 1 value or chunk id, 2 flags, 3 and 4 x and y offset, 5 and 6 width
        // and height, 7 linked slot or negative. The position adds the anchor and the table's own
        // offset.
        short type = buttonTable[index][i];
        short j = buttonTable[index][i + 1];
        short k = buttonTable[index][i + 3];
        short m = buttonTable[index][i + 4];
        short n = buttonTable[index][i + 5];
        short height = buttonTable[index][i + 6];
        short flags = buttonTable[index][i + 2];
        short linkedSlot = buttonTable[index][i + 7];
        short drawX = (short)(k + (anchorX2 + hpTable2[index][0]));
        short drawY = (short)(m + (anchorY + hpTable2[index][1]));
        // Top-level objects, and those flagged 0x2000, 0x4000 or 0x8000, clip to their own box.
        // Other nested objects clip to their box grown by 2 px and cut to the caller's clip, and
        // they draw nothing when that overlap is empty.
        if(!nested || (flags & 0x2000) == 8192 || (flags & 0x4000) == 16384 || (flags & 0x8000) == 32768) {
            backBuffer3.setClip(drawX, drawY, n, height);
        } else {
            int clipX = backBuffer3.getClipX();
            int clipY = backBuffer3.getClipY();
            int clipW = backBuffer3.getClipWidth();
            int clipH = backBuffer3.getClipHeight();
            int clampedX = clampValue(drawX - 2, clipX, clipX + clipW);
            int clampedY = clampValue(drawY - 2, clipY, clipY + clipH);
            int clampedW = clampValue(drawX + n + 2, clipX, clipX + clipW) - clampedX;
            int clampedH = clampValue(drawY + height + 2, clipY, clipY + clipH) - clampedY;
            if(clampedW > 0 && clampedH > 0) {
                backBuffer3.setClip(clampedX, clampedY, clampedW, clampedH);
            } else {
                return;
            }
        }

        // The linked slot is drawn first, inside the clip just set, so this object paints over it.
        // Each linked slot is drawn the same way, so a chain of links must end in a negative slot.
        if(linkedSlot >= 0) {
            drawObject(index, linkedSlot, true);
        }

        boolean hidden = false;
        if((flags & 4096) != 0) {
            clearBit(index, slot);
            hidden = true;
        } else if((flags & 16384) != 0) {
            // Blinking objects stay hidden for half of each second.
            if(index != 10 || !autoMode) {
                if(startTime % 1000L > 500L) {
                    hidden = true;
                }
            }
        }

        if(hidden) {
            return;
        }

        switch(type) {
            case 0: {
                drawResource(j, drawX, drawY, n, height, flags, false);
                break;
            }
            case 1: {
                if(j < 0) {
                    break;
                }

                byte[] text = getChunk(j);
                boolean partial = false;
                if(text != null) {
                    int clipX = backBuffer3.getClipX();
                    int clipY = backBuffer3.getClipY();
                    int clipW = backBuffer3.getClipWidth();
                    int clipH = backBuffer3.getClipHeight();
                    // The clip grows 3 px above and below the box so glyph parts outside the line
                    // box are not cut. The caller's clip is put back after drawing.
                    backBuffer3.setClip(drawX, drawY - 3, n, height + 6);
                    // Flags layout: bits 0-1 font layer, bits 2-5 style, bit 6 wraps to several
                    // lines, bits 8-9 horizontal alignment, bits 10-11 vertical alignment. The
                    // anchors are the MIDP Graphics constants LEFT 4, RIGHT 8, HCENTER 1, TOP 16,
                    // BOTTOM 32, VCENTER 2.
                    int fontIndex = flags & 3;
                    int textX = drawX;
                    int textY = drawY;
                    int anchor;
                    if((flags & 768) == 0) {
                        anchor = 4;
                    } else if((flags & 768) == 256) {
                        anchor = 8;
                        textX += n;
                    } else {
                        anchor = 1;
                        textX += n >> 1;
                    }

                    if((flags & 3072) == 0) {
                        anchor |= 16;
                    } else if((flags & 3072) == 1024) {
                        anchor |= 32;
                        textY += height;
                    } else {
                        anchor |= 2;
                        textY += height >> 1;
                    }

                    int lines = 1;
                    applyFrame(layers[fontIndex], flags & 60);
                    int visibleLength = visibleTextLength(text.length);
                    // While a reveal is in progress (cursorX2 not -1), only the first
                    // visibleTextLength characters are drawn, and the text counts as partial.
                    if(cursorX2 != -1) {
                        setClipBounds(0, visibleLength);
                        partial = true;
                    } else {
                        setClipBounds(0, text.length);
                    }

                    if((flags & 64) == 64) {
                        lines = (byte)layers[fontIndex].getFrameIndex(text, n);
                    }

                    // Drop lines until the text fits the box height.
                    while(lines * ((layers[fontIndex].animBytes[0] & 255) + layers[fontIndex].getPadding()) - layers[fontIndex].getPadding() > height) {
                        // For example, a glyph height of 10, padding of 2 and a box of 30: three
                        // lines need 34 px, so two lines (22 px) are kept.
                        --lines;
                    }

                    // cursorY is saved and restored so that drawing this text leaves it unchanged.
                    int savedCursorY = cursorY;
                    drawWrappedText(layers[fontIndex], backBuffer3, text, textX, textY, anchor, 0, lines, lines);
                    cursorY = savedCursorY;
                    backBuffer3.setClip(clipX, clipY, clipW, clipH);
                }

                // flags is a local copy. The 0x8000 set here only decides whether the bit is set
                // again at the end; the table entry keeps its value.
                if(partial) {
                    flags |= 0x8000;
                } else {
                    flags &= ~0x8000;
                }
                break;
            }
            case 2: {
                formatNumber(j, buttonBytes, 2, '\0');
                drawImageData(buttonBytes, drawX, drawY, n, height, flags, 0, false);
                break;
            }
            case 3: {
                formatNumber(j, buttonBytes, 1, ',');
                drawImageData(buttonBytes, drawX, drawY, n, height, flags, 0, false);
                break;
            }
            case 4: {
                drawMenuItems(drawX, drawY, n, height, flags);
                break;
            }
            case 5: {
                drawPanel(drawX, drawY, n, height, -1, -1, false, 0, -2236963);
                break;
            }
            case 6: {
                // The window frameStart..frameEnd covers the whole list only when it starts at 0
                // and ends at the last item. Otherwise the back arrow shows while the current item
                // is past 0, and the forward arrow while items remain after frameEnd.
                boolean allVisible = frameStart[activePage] == 0 && frameEnd[activePage] + 1 == frameCounts[activePage];
                boolean scrollable = !allVisible;
                drawSelectedPair(drawX, drawY + 2, height - 4 - 1, scrollable && currentFrame[activePage] > 0, scrollable && frameEnd[activePage] + 1 < frameCounts[activePage], buttonIds[12], buttonIds[13]);
                break;
            }
            case 7: {
                if(!autoMode && !isFading()) {
                    boolean showLeft = true;
                    boolean showRight = true;
                    // The sign bit is masked off before comparing the level kind. Kind 7 with a
                    // single item hides both arrows.
                    if((colorTable3[currentLevel2] & 2147483647) == 7) {
                        showRight = frameCounts[activePage] != 1;
                        showLeft = showRight;
                    }

                    // The width grows 16 px per item up to five steps: 3 items give (4<<4)+5 = 69,
                    // and any count above 4 gives 85.
                    short pairWidth = (short)(((frameCounts[activePage] > 4 ? 5 : frameCounts[activePage] + 1) << 4) + 5);
                    short pairX;
                    if(fontFrames[0].data[2] == 0) {
                        pairX = (short)(n >> 1);
                    } else {
                        pairX = (short)(getLevelOffset(baseOffset, 0) - 11 + (n >> 1));
                    }

                    drawSelectedPair(pairX, drawY, pairWidth, showLeft, showRight, buttonIds[20], buttonIds[21]);
                }
                break;
            }
            case 8: {
                if(j == -1) {
                    break;
                }

                byte[] text = getChunk(j);
                // An 11 px column on the right is kept for the arrows. hudByte3 is the first line
                // shown, and hudByte4 is how many lines remain beyond those drawn. The arrows show
                // when lines lie above or below the visible ones.
                byte totalLines = (byte)layers[flags & 3].getFrameIndex(text, n - 11);
                byte shownLines = (byte)drawImageData(text, drawX, drawY + 4, n - 11, height, flags, hudByte3, false);
                hudByte4 = (byte)(totalLines - shownLines);
                drawSelectedPair(drawX + n - 11, drawY, height, hudByte3 > 0, hudByte3 + shownLines < totalLines, buttonIds[14], buttonIds[15]);
                break;
            }
            case 9: {
                if(j < 0) {
                    break;
                }

                backBuffer3.setColor(expandColor(j));
                if((flags & 15) == 1) {
                    backBuffer3.fillRect(drawX, drawY, n, height);
                } else if((flags & 15) == 2) {
                    // drawRect covers width+1 by height+1 pixels, hence the -1 to match the filled
                    // size.
                    backBuffer3.drawRect(drawX, drawY, n - 1, height - 1);
                } else if((flags & 15) == 4) {
                    backBuffer3.fillRect(drawX, drawY, n, height);
                }
                break;
            }
            case 10: {
                drawGradientRect(drawX, drawY, n, height, j, flags, false, false);
                break;
            }
            case 11: {
                drawGradientRect(drawX, drawY, n, height, j, flags, true, false);
                break;
            }
            case 12: {
                drawGradientRect(drawX, drawY, n, height, j, flags, false, true);
                break;
            }
            case 13: {
                drawGradientRect(drawX, drawY, n, height, j, flags, true, true);
                break;
            }
            case 14: {
                Sprite icon = getMenuItem(16, -1);
                int iconX = drawX;
                // Icons are spaced a tenth of the width apart, so more than 10 run past the box.
                // The first activeCount icons use frame 0 and the rest frame 1.
                int step = n / 10;
                int count = 0;
                while(count < j) {
                    icon.draw(backBuffer3, count < activeCount ? 0 : 1, iconX, drawY, 0);
                    iconX += step;
                    ++count;
                }

                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                // This keeps the 19 px item on the 128 px wide screen by pinning it at 128 - 19 =
                // 109.
                if(type == 22 && drawX + 19 > 128) {
                    drawX = 109;
                    backBuffer3.setClip(109, drawY, n, height);
                }

                Sprite sprite = getMenuItem(type, -1);
                drawSprite(sprite, j, drawX, drawY, n, height, flags);
                break;
            }
            case 23: {
                Sprite sprite = getMenuItem(type, -1);
                if(sprite == null) {
                    break;
                }

                int frames = sprite.countFrames(j);
                // This maps hudY+1 out of currentFrame2 onto the sprite's frames, clamped to the
                // last frame. For example, 8 frames, hudY 3 and currentFrame2 16 give 4*8/16 = 2.
                // currentFrame2 must not be zero.
                int frame = (hudY + 1) * frames / currentFrame2;
                if(frame >= frames) {
                    frame = frames - 1;
                }

                drawLayer(sprite, j, frame);
                backBuffer3.setClip(drawX, drawY, n, height);
                sprite.drawFrame(backBuffer3, j, frame, drawX, drawY, 0);
                break;
            }
            case 24: {
                // Any existing actor image is released before the sprite is fetched. An animation
                // is only added while buttonIds[3] is -1, and its id is then kept there.
                if(buttonIds[3] != -1) {
                    short actorIndex = buttonIds[3];
                    releaseImage(actors[actorIndex]);
                }

                Sprite sprite = getMenuItem(type, j);
                if(sprite == null) {
                    break;
                }

                if(buttonIds[3] != -1) {
                    break;
                }

                int frame = hudTimer2 <= -1 ? 0 : hudTimer2;
                drawLayer(sprite, frame, 0);
                // The animation box sits up and to the left of drawX, drawY, by the size drawLayer
                // leaves in bounds.
                int animX = drawX - bounds[2];
                int animY = drawY - bounds[3];
                int animW = bounds[2];
                int animH = bounds[3];
                backBuffer3.setClip(animX, animY, animW, animH);
                buttonIds[3] = release(buttonIds[3]);
                buttonIds[3] = addAnimation(sprite, 0, animX, animY, frame, 5, 2, false, false, -1, -1, 0, 0, 2);
                break;
            }
            case 25: {
                // This type passes flags, not j, as the sprite argument and the frame.
                Sprite sprite = getMenuItem(type, flags);
                if(sprite == null) {
                    break;
                }

                if(buttonIds[6] != -1) {
                    break;
                }

                drawLayer(sprite, flags, 0);
                short animX = drawX;
                short animY = drawY;
                int animW = bounds[2];
                int animH = bounds[3];
                backBuffer3.setClip(animX, animY, animW, animH);
                buttonIds[6] = release(buttonIds[6]);
                buttonIds[6] = addAnimation(sprite, 0, animX, animY, flags, 5, 2, false, false, -1, -1, 0, 0, 2);
                break;
            }
            case 26: {
                if(frameCounts[activePage] > 0) {
                    int count = frameCounts[activePage];
                    // Division binds before the shift: n of 60 with 3 items gives (60/3)<<1 = 40
                    // px per item.
                    int itemWidth = n / count << 1;
                    if(0 == currentFrame[activePage]) {
                        count = 2;
                    }

                    drawItemsBackward(drawY, height, flags, drawX + n - itemWidth, drawY, itemWidth, count, 0);
                    drawItemsBackward(drawY, height, flags, drawX + n - itemWidth, drawY, itemWidth, count, currentFrame[activePage]);
                }
                break;
            }
            default:
                break;
        }
        clearBit(index, slot);
        clearObjectFlags(index, slot, 8192);
        // The slot's bit is cleared after every draw, and only blinking (0x4000) or partially
        // revealed text (0x8000) sets it again. Objects hidden above return before this point, so
        // they keep whatever bit state they had.
        if((flags & 16384) == 16384 || (flags & 32768) == 32768) {
            setBit(index, slot);
        }
    }

    /**
     * A negative id draws nothing and returns 0 lines.
     */
    private static int drawResource(int resourceId, int x, int y, int w, int h, int flags, boolean unusedFlag) {
        if(resourceId < 0) {
            return 0;
        }

        return drawImageData(getChunk((short)resourceId), x, y, w, h, flags, 0, false);
    }

    /**
     * Draws a text chunk in the box and returns the number of lines drawn. Null data returns 0 and
     * leaves the clip untouched.
     */
    private static int drawImageData(byte[] data, int x, int y, int w, int h, int flags, int lineOffset, boolean measureOnly) {
        if(data == null) {
            return 0;
        }

        int oldClipX = backBuffer3.getClipX();
        int oldClipY = backBuffer3.getClipY();
        int oldClipW = backBuffer3.getClipWidth();
        int oldClipH = backBuffer3.getClipHeight();
        backBuffer3.setClip(x, y - 3, w, h + 6);
        int drawX = x;
        int drawY = y;
        int textSpan = 0;
        int anchor;
        int fontIndex = flags & 3;
        boolean needExtraDraw = false;
        if((flags & 768) == 0) {
            anchor = 4;
        } else if((flags & 768) == 256) {
            anchor = 8;
            drawX = drawX + w;
        } else if((flags & 768) == 768) {
            // Scrolling text: a second copy follows the first to wrap around.
            anchor = 4;
            textSpan = layers[fontIndex].measure(data, -1, -1, false, false) + 20;
            // Scrolling text repeats every textSpan+20 px, which is the text width plus 40. A
            // second copy is drawn once the box reaches past the end of the first. For example,
            // text 60 px wide gives textSpan 80; with shift 30 and a box of 64, 84 > 70, so both
            // copies are drawn.
            int shift = (frameCounter2 - hudValue17) % (textSpan + 20);
            drawX = drawX - shift;
            needExtraDraw = w + 20 > textSpan - shift + 20;
            drawX = drawX + 20;
        } else {
            anchor = 1;
            drawX = drawX + (w >> 1);
        }

        if((flags & 3072) == 0) {
            anchor = anchor | 16;
        } else if((flags & 3072) == 1024) {
            anchor = anchor | 32;
            drawY = drawY + h;
        } else {
            anchor = anchor | 2;
            drawY = drawY + (h >> 1);
        }

        int frameCount = 1;
        int style = flags & 60;
        applyFrame(layers[fontIndex], style);
        setClipBounds(0, data.length);
        if((flags & 64) == 64) {
            frameCount = (byte)layers[fontIndex].getFrameIndex(data, w);
        }

        // Measuring returns the wrapped line count before it is cut to the box height, and draws
        // nothing. The caller's clip is still restored.
        if(measureOnly) {
            backBuffer3.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            return frameCount;
        }

        // Drop lines until the text fits the box height.
        while(frameCount * ((layers[fontIndex].animBytes[0] & 255) + layers[fontIndex].getPadding()) - layers[fontIndex].getPadding() > h) {
            --frameCount;
        }

        int savedCursorY = cursorY;
        drawWrappedText(layers[fontIndex], backBuffer3, data, drawX, drawY, anchor, lineOffset, frameCount, frameCount);
        // The text range and style are set again before the second copy, as they were before the
        // first.
        if(needExtraDraw) {
            setClipBounds(0, data.length);
            applyFrame(layers[fontIndex], style);
            drawWrappedText(layers[fontIndex], backBuffer3, data, drawX + textSpan + 20, drawY, anchor, lineOffset, frameCount, frameCount);
        }

        cursorY = savedCursorY;
        backBuffer3.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return frameCount;
    }

    /**
     * Draws the decoration for one list slot. box holds x, y, w, h, and box[0] and box[2] come
     * back shrunk by any icon drawn. Returns the text style to use, which may be changed here.
     * Returns 0 when h is not positive; kind 0 returns style with box unchanged.
     */
    private static int drawSlotState(int kind, int[] box, int style, int slot) {
        boolean isCurrent = slot == currentFrame[activePage];
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        if(h <= 0) {
            return 0;
        }

        if(!isCurrent && (kind == 8 || kind == 16) && actionTable2[activePage][slot] == 8) {
            drawLabelMarker(y, h, layers[0], frameIds[activePage][slot]);
        }

        switch(kind) {
            case 0:
                return style;
            case 1:
                // The icon is drawn, and 12 px reserved for it, only when the font's line height
                // fits in the slot.
                if((layers[style & 3].animBytes[0] & 255) <= h) {
                    bitmaps[5].draw(backBuffer3, 19, x, y, 0);
                    x += 12;
                    w -= 12;
                }
                break;
            case 2:
            case 4:
                if((layers[style & 3].animBytes[0] & 255) <= h) {
                    bitmaps[5].draw(backBuffer3, 4, x, y, 0);
                    x += 8;
                    w -= 8;
                }
                break;
            case 8:
                if(isCurrent) {
                    drawGradientRect(x - 1, y + (h >> 1) - 5, w + 2, 11, 1079, 1079, true, true);
                    if(actionTable2[activePage][slot] == 8) {
                        drawLabelMarker(y, h, layers[1], frameIds[activePage][slot]);
                    }

                    byte[] resource = getChunk(frameIds[activePage][slot]);
                    int width = layers[0].measure(resource, -1, -1, false, false);
                    // Subtraction binds before the shift, so the line is centred on the 128 px
                    // screen. A width of 60 runs from (68>>1)-4 = 30 to 188>>1 = 94.
                    drawHighlightLine((128 - width >> 1) - 4, y + (h >> 1) - 5 + 2, width + 128 >> 1, y + (h >> 1) - 5 + 2, 1);
                    if(frameIds[activePage][slot] == 6144 && autoMode && bonusActive) {
                        // animTick is shared by all slots, and each call adds frameDelta. The
                        // style switches after 500 ms and the tick resets after 1000.
                        animTick += frameDelta;
                        if(animTick > 500) {
                            style = 2569;
                        } else {
                            style = 2565;
                        }

                        if(animTick > 1000) {
                            animTick = 0;
                        }
                    }
                } else {
                    if(frameIds[activePage][slot] == 6144 && autoMode && bonusActive) {
                        animTick += frameDelta;
                        if(animTick > 500) {
                            style = 2568;
                        } else {
                            style = 2560;
                        }

                        if(animTick > 1000) {
                            animTick = 0;
                        }
                    }
                }
                break;
            case 16:
                if(isCurrent) {
                    if((colorTable3[currentLevel2] & 2147483647) == 11) {
                        byte[] resource = getChunk(frameIds[activePage][slot]);
                        drawGradientRect(2, y + (h >> 1) - 5, 124, 11, 1079, 1079, false, true);
                        if(actionTable2[activePage][slot] == 8) {
                            drawLabelMarker(y, h, layers[0], frameIds[activePage][slot]);
                        }

                        int width = layers[0].measure(resource, -1, -1, true, false);
                        if(frameIds[activePage][slot] == 3075 && (flagBits & 16) == 16) {
                            drawHighlightLine((128 - width >> 1) - 4 - 5, 160 + (h >> 1) - 5 + 2, (width + 128 >> 1) + 7, 160 + (h >> 1) - 5 + 2, 1);
                        } else {
                            drawHighlightLine((128 - width >> 1) - 4 - 5, y + (h >> 1) - 5 + 2, (width + 128 >> 1) + 7, y + (h >> 1) - 5 + 2, 1);
                        }
                    }

                    if(frameIds[activePage][slot] == 3075) {
                        style = 2572;
                    } else {
                        style = 2568;
                    }
                } else {
                    if(frameIds[activePage][slot] == 3075) {
                        style = 2572;
                    }
                }
                break;
            case 32: {
                if(fontFrames[0].data[2] == 0) {
                    x = 0;
                } else {
                    x = getLevelOffset(baseOffset, 0) - 11;
                }

                backBuffer3.setClip(x, y + (h >> 1) - 9, w, 18);
                layers[1].reset(0);
                byte[] chunkData = getChunk(frameIds[activePage][slot]);
                layers[1].load(chunkData, false);
                if(isCurrent) {
                    // A flagged slot under action 4 alternates the two colours each half second,
                    // whether selected or not. Otherwise the selected slot uses 1691 and the
                    // others 1111.
                    if(actionIds[currentLevel2] == 4 && actionFlags2[slot] && startTime % 1000L <= 500L) {
                        backBuffer3.setColor(expandColor(1111));
                    } else {
                        backBuffer3.setColor(expandColor(1691));
                    }

                    backBuffer3.fillRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                } else {
                    if(actionIds[currentLevel2] == 4 && actionFlags2[slot]) {
                        if(startTime % 1000L > 500L) {
                            backBuffer3.setColor(expandColor(1691));
                        } else {
                            backBuffer3.setColor(expandColor(1111));
                        }
                    } else {
                        backBuffer3.setColor(expandColor(1111));
                    }

                    backBuffer3.fillRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                }

                backBuffer3.setColor(0);
                backBuffer3.drawRoundRect(x + 2, y + (h >> 1) - 9 + 1, w - 4, 16, 4, 4);
                break;
            }
            case 64: {
                // The arrow head takes 1.5 h to the left of the bar; h of 8 gives 12 px.
                int arrowWidth = h + (h >> 1);
                int rectX = x + arrowWidth;
                int rectW = w - arrowWidth;
                int tipX = x + arrowWidth;
                style = 2560;
                int color = expandColor(616);
                int borderColor = expandColor(0);
                if(isCurrent) {
                    color = expandColor(1691);
                    borderColor = expandColor(0);
                }

                // Slots whose action is 16 always use the unselected colours and style 2564.
                if(actionTable2[activePage][slot] == 16) {
                    style = 2564;
                    color = expandColor(616);
                    borderColor = expandColor(0);
                }

                // Arrow head left of the bar: an outline triangle, then a smaller filled one.
                int midY = y + h;
                backBuffer3.setClip(0, 0, 128, 160);
                int x1 = tipX;
                int y1 = midY + h;
                int x2 = tipX - h;
                int y2 = midY;
                int x3 = tipX;
                int y3 = midY - h;
                // The clip keeps only rows y+1 to y+h, the upper half of the triangle around midY.
                // The inner triangle is 1 px narrower and 2 px shorter at each end, which leaves a
                // border.
                backBuffer3.setClip(0, midY - h + 1, 128, h);
                backBuffer3.setColor(borderColor);
                fillTriangle(backBuffer3, x1, y1, x2, y2, x3, y3);
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                backBuffer3.setColor(color);
                fillTriangle(backBuffer3, x1, y1, x2, y2, x3, y3);
                backBuffer3.setColor(borderColor);
                backBuffer3.drawLine(x2, y2, x1, y2);
                // The clip is h+2 tall so the border row at y+h is kept.
                backBuffer3.setClip(rectX, y, rectW, h + 2);
                backBuffer3.setColor(color);
                backBuffer3.fillRect(rectX, y, rectW, h);
                backBuffer3.setColor(borderColor);
                backBuffer3.drawRect(rectX - 1, y, rectW, h);
                backBuffer3.drawRect(rectX - 1, y + h, rectW, 0);
                break;
            }
            default:
                break;
        }

        box[0] = x;
        box[2] = w;
        return style;
    }

    private static void drawLabelMarker(int y, int h, Sprite font, int textId) {
        font.reset(0);
        font.load(getChunk(textId), false);
        // The marker at x 117, 6 px wide, stays inside the 128 px screen, and its 8 px height is
        // centred on the slot.
        drawSprite(getMenuItem(20, -1), 22, 117, y + (h >> 1) - 4, 6, 8, 0);
    }
}
