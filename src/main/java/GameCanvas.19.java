import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by every screen. The drawing code assumes a 128 by 160 pixel
 * area.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static Thread gameThread;
  
  private static Graphics screenGraphics;
  
  private static int frameCounter2 = 0;
  
  private static int frameDelta = 0;
  
  private static int[] counters = new int[10];
  
  private static int[] tempBuffer;
  
  private static int[] colorTable3;
  
  private static boolean paused = false;
  
  public static Sprite[] layers = new Sprite[2];
  
  private static int activeKeys;
  
  private static int cursorX3;
  
  private static int cursorY2;
  
  private static int cameraY2;
  
  private static boolean dirty;
  
  private static boolean soundOn;
  
  private static short[] buttonIds;
  
  private static int cameraMode;
  
  private static int cursorX2;
  
  private static int cursorY;
  
  private static int countK;
  
  private static int columnCount;
  
  private static int mode;
  
  public static int currentSprite;
  
  private static short[] clipRect;
  
  private static Sprite[] bitmaps;
  
  private static short[] statusFlags;
  
  private static byte animPhase;
  
  private static int[] cellIndex;
  
  private static int cellCount;
  
  private static int deathTimer;
  
  private static int anchorX;
  
  private static int animCounter;
  
  static int focusIndex;
  
  private static int dialogStep;
  
  private static int activeIndex2;
  
  private static byte[] charClassMap;
  
  private static short[] entityStats;
  
  private static short[][] itemTable;
  
  private static short[][] abilityTable2;
  
  private static short[] entityPositions2;
  
  private static short[][] bgTiles;
  
  public static int[] candidateBuffer;
  
  public static int[] animTimes;
  
  private static short[][] buildingTable;
  
  private static short flagBits;
  
  private static short[] animFrames2;
  
  private static byte[] animLink;
  
  private static short[] animRepeat;
  
  private static int[] posX2;
  
  private static int[] posY2;
  
  public static int currentIndex2;
  
  public static Sprite2[] sprites;
  
  public static Sprite2[] entities;
  
  public static Sprite2 player;
  
  private static int[] cursorPixelX;
  
  private static int[] cursorPixelY;
  
  private static int[] boundMinX;
  
  private static int[] boundMaxX;
  
  private static int[] boundMinY;
  
  private static int[] boundMaxY;
  
  private static int activeCursor;
  
  private static Sprite backdrop;
  
  private static byte battleSubState;
  
  private static int battleTimer;
  
  private static int itemW;
  
  private static int baseRow;
  
  private static int cursorTarget;
  
  private static int menuX;
  
  private static int menuY;
  
  private static int arrowX;
  
  private static int arrowY;
  
  private static boolean cursorMoved;
  
  private static byte hudByte;
  
  private static int cursorShift;
  
  private static int cursorDelta;
  
  private static int hudCoins;
  
  private static boolean hudFlag3;
  
  private static int holdTicks;
  
  private static int hudKills2;
  
  private static int hudTime;
  
  private static int hudTime2;
  
  private static int hudTime3;
  
  private static int codeDigit1;
  
  private static int codeDigit2;
  
  private static byte[] codeFirst;
  
  private static byte[] codeSecond;
  
  private static int digitPos;
  
  private static int digitTarget;
  
  private static long elapsedMs;
  
  private static long hudStamp2;
  
  private static boolean codeReady;
  
  private static int failCount;
  
  private static Sprite cursorSprite;
  
  private static int hudValue;
  
  private static int hudValue2;
  
  private static int hudValue3;
  
  private static boolean hudFlag5;
  
  private static short bannerState;
  
  /**
   * state 0 opens the list, 1 closes it, 2 runs each frame, 3 draws it, 4 and 5 suspend and resume
   * it.
   */
  private static void updateScene(int value, int state) {
    if (state == 2) {
      playAnimation(entityPositions2[cellIndex[wrapIndex(cursorTarget + cursorShift, 0, cellCount - 1)] + 2], 0);
      if (cursorDelta != 0) {
        // The shift stays within [-2 - anchorX, 2 + animCounter]. With 3 visible rows that is
        // -2..2.
        cursorShift = clampValue(cursorShift + cursorDelta, -2 - anchorX, 2 + animCounter);
        // Moves half a row per step: a delta of 1 gives 11 pixels, and -1 gives -11 with the
        // arithmetic shift.
        arrowY += cursorDelta * 22 >> 1;
        setPosition(buttonIds[4], arrowX, arrowY);
        addSlot(1, 8, 7, entityPositions2[cellIndex[wrapIndex(cursorTarget + cursorShift, 0, cellCount - 1)] + 3]);
        cursorDelta = 0;
      } 
      if (isOccupied(2))
        setStatusRow(8); 
      if (hudFlag3) {
        hudCoins += frameDelta;
        holdTicks = 0;
      } else {
        holdTicks += frameDelta;
      } 
      if (cursorTarget != baseRow && cursorMoved) {
        // Scrolls the list towards the new row for 500 ms, then commits the selection.
        if ((hudKills2 += frameDelta) > 500) {
          setStage(cursorTarget);
        } else {
          int spare = 0;
          // Triangle over the 500 ms scroll: 0 at the start, 250 at 250 ms, back to 0 at 500 ms.
          int fade = 250 - Math.abs(250 - hudKills2);
          int step;
          // Fixed-point easing toward a target offset of 0 to 11 pixels. For example, at fade 125
          // the fraction is 125*65536/250>>8 = 128, and 2816*128>>8>>8 = 5. The long cast is
          // needed because fade<<24 overflows int once fade exceeds 127.
          if ((step = ((int)(2816L * ((int)(((long)(fade << 8) << 16) / (250 << 8) >> 8)) >> 8) >> 8) - hudTime) == 0)
            step = 1; 
          hudTime += step;
          int absStep = Math.abs(step);
          // The accumulated absolute motion becomes the row scroll offset in state 3, capped in
          // effect by the 22 pixel row height.
          hudTime2 += absStep;
        } 
      } else if (hasFlag(4352)) {
        shiftColumn(1);
      } else if (hasFlag(1028)) {
        shiftColumn(-1);
      } else {
        if (hasFlag(65536) || isOccupied(5)) {
        	clearAll();
          return;
        } 
        if (hasFlag(393248))
          hudFlag3 = true; 
        // 500 ms after a confirm, the highlighted value is compared with the selection.
        // statusFlags[0] counts matches and statusFlags[1] counts all attempts.
        if (hudCoins > 500) {
          setStatusRow(7);
          int offset = cellIndex[wrapIndex(baseRow + cursorShift, 0, cellCount - 1)];
          int selected = getSelectedValue();
          short slotValue = entityPositions2[offset + 4];
          int hasPending = 0;
          int isMatch;
          if ((isMatch = (slotValue == selected) ? 1 : 0) != 0)
            statusFlags[0] = (short)(statusFlags[0] + 1); 
          statusFlags[1] = (short)(statusFlags[1] + 1);
          if (slotValue == selected) {
            if (focusIndex != -1) {
            	Sprite2 sprite = entities[focusIndex];
            	int slotIndex = 8;
              selectEntity(sprite.properties[slotIndex]);
            } 
            pushActive(261);
            hudTime3 = 0;
            return;
          } 
          hudFlag3 = false;
          hudCoins = 0;
          int slotCode = 6410;
          // The first miss uses 6410. Later misses pick 6411 to 6414 from the frame counter.
          if (hudTime3 != 0)
            slotCode += frameCounter2 % 4 + 1; 
          writeSixInts(slotCode, 0, -1, -1, -1, 0);
          hudTime3++;
        } 
      } 
      advanceFrame();
      return;
    } 
    if (state == 3) {
      setBit(8, 8);
      detachNode(value, 0);
      int rowCount = deathTimer;
      int firstCell = wrapIndex(baseRow - 2 - anchorX, 0, cellCount - 1);
      int scrollOffset = 0;
      int hasPending;
      // While scrolling, one extra row is drawn. Moving to the next row shifts the rows up by
      // hudTime2. Otherwise drawing starts one row earlier and comes down from -22.
      if ((hasPending = (cursorTarget != baseRow && cursorMoved) ? 1 : 0) != 0) {
        rowCount++;
        if (cursorTarget == wrapIndex(baseRow + 1, 0, cellCount - 1)) {
          scrollOffset = -hudTime2;
        } else {
          firstCell = wrapIndex(baseRow - 2 - anchorX - 1, 0, cellCount - 1);
          scrollOffset = hudTime2 - 22;
        } 
      } 
      int iconX = menuX + 3;
      int rowY0;
      int rowY = rowY0 = menuY + 10;
      // Row content is clipped to the interior between the 7 pixel top and bottom borders.
      screenGraphics.setClip(menuX, menuY + 7, 24, 22 * deathTimer);
      int selected = getSelectedValue();
      for (int row = 0; row < rowCount; row++) {
        int cellPos = wrapIndex(firstCell + row, 0, cellCount - 1);
        int cellBase = cellIndex[cellPos];
        short rowValue = entityPositions2[cellBase + 4];
        // This equals cursorShift + 2 + anchorX, the cursor's row within the visible window.
        if (row == -(-cursorShift + (-2 - anchorX))) {
          bitmaps[3].setPalette(hudFlag3 ? 2 : 0);
          if (rowValue == getSelectedValue())
            holdTicks = 0; 
        } else if (rowValue == getSelectedValue() && !hudFlag3) {
          // The top nibble of holdTicks is a phase tag and the low 24 bits count milliseconds. The
          // idle matching row is highlighted after 1041 ms and restored 208 ms later, but only
          // while flagBits bit 0x4 is set.
          if ((holdTicks & 0xF0000000) == 0 && (
            holdTicks & 0xFFFFFF) >= 1041 && (flagBits & 0x4) == 4) {
            bitmaps[3].setPalette(2);
            // 0xF0000000 marks the highlight phase with its count reset to zero.
            holdTicks = -268435456;
          } else if ((holdTicks & 0xF0000000) == -268435456 && (
            holdTicks & 0xFFFFFF) >= 208 && (flagBits & 0x4) == 4) {
            bitmaps[3].setPalette(0);
            holdTicks = 0;
          } else {
            bitmaps[3].setPalette(1);
          } 
        } else {
          bitmaps[3].setPalette(1);
        } 
        screenGraphics.setClip(menuX, menuY + 7, 24, deathTimer * 22);
        bitmaps[3].drawFrame(screenGraphics, 5, iconX, rowY + scrollOffset, 0);
        bitmaps[3].drawFrame(screenGraphics, rowValue, iconX, rowY + scrollOffset, 0);
        // The clip is widened to include both borders so the marker at buttonIds[7] can overlap
        // them.
        screenGraphics.setClip(menuX, menuY, 24, 7 + deathTimer * 22 + 7);
        if (buttonIds[7] != -1 && rowValue == selected)
          if ((row == 0 && hasPending != 0) || (row == rowCount && hasPending == 0)) {
            buttonIds[7] = release(buttonIds[7]);
          } else {
            setPosition(buttonIds[7], menuX + 7, rowY + scrollOffset + 6);
          }  
        rowY += 22;
      } 
      for (int row = 0; row < deathTimer; row++) {
        if (row == 0)
          bitmaps[4].drawFrame(screenGraphics, 0, menuX, menuY, 0); 
        if (row == deathTimer - 1)
          bitmaps[4].drawFrame(screenGraphics, 9, menuX, menuY + 7 + deathTimer * 22, 0);
        bitmaps[4].drawFrame(screenGraphics, 2, menuX, menuY + 7 + row * 22, 0);
      } 
      if (bannerState == 0) {
        screenGraphics.setClip(0, 0, 128, 160);
        if (hudByte == 1) {
          drawPanel(menuX - 66 - 7, menuY + 7 + -(-cursorShift + (-2 - anchorX)) * 22 + 4, 66, 14, -1, -1, false, 0, -2236963);
          drawResource(entityPositions2[cellIndex[wrapIndex(baseRow + cursorShift, 0, cellCount - 1)] + 1], menuX - 66 - 7, menuY + 7 + -(-cursorShift + (-2 - anchorX)) * 22 + 4, 66, 14, 2560, false);
        } else {
          drawPanel(menuX + 24 + 7, menuY + 7 + -(-cursorShift + (-2 - anchorX)) * 22 + 4, 66, 14, -1, -1, false, 0, -2236963);
          drawResource(entityPositions2[cellIndex[wrapIndex(baseRow + cursorShift, 0, cellCount - 1)] + 1], menuX + 24 + 7, menuY + 7 + -(-cursorShift + (-2 - anchorX)) * 22 + 4, 66, 14, 2560, false);
        } 
      } 
      bitmaps[3].setPalette(3);
      return;
    } 
    if (state == 0) {
      SoundManager.playSound(87);
      setLastSelected(11);
      setObjectFlags(8, 8, 768, 768);
      // Positions are stored with 8 fractional bits. The shifts at the following lines convert
      // back to pixels.
      pushSpriteState(posX2[currentIndex2] << 8, posY2[currentIndex2] << 8, 262160, boundMinX[activeCursor], boundMaxX[activeCursor], boundMinY[activeCursor], boundMaxY[activeCursor], 0);
      int menuLeft = screenToLocalX(cursorPixelX[activeCursor] >> 8);
      int menuTop = screenToLocalY(cursorPixelY[activeCursor] >> 8);
      // Between 1 and 3 rows are visible, even if there are more cells.
      deathTimer = clampValue(cellCount, 1, 3);
      // Java integer division truncates toward zero. With 1 row, anchorX is -1 and animCounter is
      // -1. With 2 rows they are 0 and -1. With 3 rows both are 0.
      anchorX = (3 - deathTimer) / -2;
      animCounter = (4 - deathTimer) / -2;
      // 7 pixel border, 22 pixels per row, 7 pixel border. Three rows give 80.
      int menuHeight = 7 + deathTimer * 22 + 7;
      // The menu opens 11 pixels to the right of the cursor if 67 more pixels fit within 128.
      // Otherwise it opens 33 pixels to the left.
      if (menuLeft + 11 + 22 + 34 < 128) {
        menuLeft += 11;
      } else {
        menuLeft -= 33;
      } 
      // On the right half, the 66 pixel label panel is drawn left of the menu. Otherwise it goes
      // to the right, and the menu is pulled left until the panel fits.
      if (menuLeft > 64) {
        hudByte = 1;
      } else {
        hudByte = 0;
        if (menuLeft + 24 + 10 + 66 > 128) {
          menuLeft -= menuLeft + 24 + 11 + 66 - 128;
        } 
      } 
      // The menu is centred on the cursor but kept between y 12 and 120 - height. For a height of
      // 80 that is 12..40.
      int menuY0 = clampValue(menuTop - (menuHeight >> 1), 12, 120 - menuHeight);
      menuX = menuLeft;
      menuY = menuY0;
      hudFlag3 = false;
      hudCoins = 0;
      holdTicks = 0;
      cursorTarget = baseRow;
      buttonIds[4] = release(buttonIds[4]);
      arrowX = menuX + 24 - 3;
      arrowY = menuY + anchorX * 22 + 51 + 8;
      int iconSlot = 2;
      if (hudByte == 0) {
        arrowX = menuX + 3;
        iconSlot = 3;
      } 
      buttonIds[4] = release(buttonIds[4]);
      buttonIds[4] = addAnimation(bitmaps[4], 0, arrowX, arrowY, iconSlot, 5, 2, false, false, -1, -1, 0, 0, 2);
      applyItem(buttonIds[4], 2);
      disableBottomMenus();
      setFlag(8, 1);
      return;
    } 
    if (state == 1) {
      playAnimation(-1, 0);
      buttonIds[4] = release(buttonIds[4]);
      setObjectFlags(8, 8, 512, 768);
      removeEffect(8, 6);
      cursorShift = 0;
      popState(false, true);
      return;
    } 
    if (state == 5) {
      setSelectedFlag(false);
      selectIndex(entities[focusIndex].properties[7]);
      int countValue;
      if (mode != 1) {
        countValue = player.properties[8];
      } else {
        countValue = 0;
      } 
      configureMenu(4611, 5, countValue, player.properties[9]);
      setStatusRow(8);
      toggleObjectFlag(8, 6, true);
      if (cursorTarget == baseRow || !cursorMoved)
        setStage(baseRow); 
      setAnimationFlag(buttonIds[4], true);
      setSelectedFlag(false);
      disableBottomMenus();
      setFlag(8, 1);
      return;
    } 
    if (state == 4) {
      setAnimationFlag(buttonIds[4], false);
      buttonIds[7] = release(buttonIds[7]);
    } 
  }
  
  private static boolean hasDuplicateNeighbor() {
    // Side effect: battleTimer is set to activeIndex2 - 4, so base equals activeIndex2. Records
    // are 3 shorts wide, and the high byte of the second short selects the itemTable row.
    int base = (battleTimer = activeIndex2 - 4) + 3 + 1;
    int count = countMatchingTiles(itemW, (itemTable[(entityStats[base * 3 + 1] >> 8)])[13]) + 1;
    short kind = (itemTable[(entityStats[base * 3 + 1] >> 8)])[13];
    // Sized for the matches counted plus the first entry. The scan below must not find more than
    // countMatchingTiles reported.
    int[] ids = new int[count];
    int[] positions = new int[count];
    int n = 0;
    positions[n++] = battleTimer;
    ids[0] = (itemTable[(entityStats[base * 3 + 1] >> 8)])[15];
    int nextBase = 12;
    // Scans 82 records starting at entityStats index 12 and skips the one at battleTimer.
    for (int i = 0; i < 82; i++) {
      if (nextBase != -1 && battleTimer != i && (itemTable[(entityStats[nextBase + 1] >> 8)])[15] != -1 && 
        matchesTileFlags(itemW, kind, nextBase)) {
        positions[n] = i;
        ids[n++] = (itemTable[(entityStats[nextBase + 1] >> 8)])[15];
      } 
      nextBase += 3;
    } 
    // True only if another matching record shares column 15 with the first one.
    for (int i = 0; i < positions.length; i++) {
      if (i > 0 && ids[0] == ids[i])
        return true; 
    } 
    return false;
  }
  
  private static void runCodeEntryStep() {
    if (isOccupied(11)) {
    	clearAll();
      battleSubState = -1;
    } 
    if (battleSubState == 0) {
      codeDigit1 = -1;
      codeDigit2 = -1;
      for (int index = 0; index < 3; index++) {
        codeFirst[index] = 45;
        codeSecond[index] = 45;
        // Position 0 of the first code is fixed to digit 0, so entry starts at position 1. The
        // second code starts at position 0.
        codeFirst[0] = 48;
      } 
      digitTarget = -1;
      digitPos = 1;
      elapsedMs = 0L;
      hudStamp2 = 0L;
      failCount = 0;
      hudValue = -1;
      codeReady = false;
      hudFlag5 = false;
      hudValue2 = -1;
      hudValue3 = -1;
      battleSubState = 1;
    } else if (battleSubState == 1) {
      updateState();
      advanceScripts(frameDelta);
      hudStamp2 = elapsedMs;
      elapsedMs += frameDelta;
      int zero;
      if (hudFlag5)
        if (hudValue == 1) {
          if (hudValue2 < cursorSprite.getFrameCount(2) - 1)
            hudValue2++; 
          if (hudValue3 > -1)
            hudValue3--; 
        } else if (hudValue == 3) {
          if (hudValue3 < cursorSprite.getFrameCount(2) - 1)
            hudValue3++; 
          if (hudValue2 > -1)
            hudValue2--; 
        } else if (hudValue2 > -1) {
          hudValue2--;
        } else if (hudValue3 > -1) {
          hudValue3--;
        } else {
          hudFlag5 = false;
        }  
      zero = 0;
      // Shows the reminder once per minute, when elapsed time crosses a multiple of 60000, for
      // example at 60000..60499 ms. Nothing is shown in the first 10 s.
      if (elapsedMs > 10000L && elapsedMs % 60000L < 500L && hudStamp2 % 60000L > 500L)
        showMessage(6415, -1, 133, -1); 
      // 45 marks an unfilled position. Both choices and all six positions must be filled before
      // the submit button is enabled.
      if (codeDigit1 != -1 && codeDigit2 != -1 && codeFirst[0] != 45 && codeFirst[1] != 45 && codeFirst[2] != 45 && codeSecond[0] != 45 && codeSecond[1] != 45 && codeSecond[2] != 45) {
        codeReady = true;
      } else {
        codeReady = false;
      } 
      if (digitTarget != -1) {
        setSelectedFlag(false);
        byte key = -1;
        // The lowest set key bit 0..9 becomes the digit, stored as its character code (key + 48).
        for (int bit = 0; bit < 10; bit++) {
          if (hasFlag(1 << bit)) {
            key = (byte)bit;
            break;
          } 
        } 
        if (key >= 0)
          if (digitTarget == 0) {
            codeFirst[digitPos++] = (byte)(key + 48);
            if (digitPos > 2) {
              digitTarget = -1;
              digitPos = 1;
            } 
          } else {
            codeSecond[digitPos++] = (byte)(key + 48);
            if (digitPos > 2) {
              digitTarget = -1;
              digitPos = 0;
            } 
          }  
      } else {
        setSelectedFlag(true);
        if (hasFlag(262176)) {
          int k, spare = 0;
          int spare2 = 0;
          // A choice is taken only when its dropdown animation has reached the last frame.
          if (hudValue2 == cursorSprite.getFrameCount(2) - 1 && isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
              screenToLocalY(cursorPixelY[activeCursor] >> 8), 60, 49, 73, 30)) {
            // The rectangle covers y 49..78. Bands of 10 pixels give -1, 0 and 1, and -1 leaves
            // the choice unset.
            codeDigit1 = (screenToLocalY(cursorPixelY[activeCursor] >> 8) - 49) / 10 - 1;
            hudValue = -1;
        } else if (hudValue3 == cursorSprite.getFrameCount(2) - 1 && isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
          screenToLocalY(cursorPixelY[activeCursor] >> 8), 60, 71, 73, 30)) {
          // Same banding as above, starting at y 71.
          codeDigit2 = (screenToLocalY(cursorPixelY[activeCursor] >> 8) - 71) / 10 - 1;
          hudValue = -1;
        } else if (isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
              screenToLocalY(cursorPixelY[activeCursor] >> 8), 60, 57, 73, 14)) {
            hudValue = 1;
            hudFlag5 = true;
            digitTarget = -1;
          } else if (isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
            screenToLocalY(cursorPixelY[activeCursor] >> 8), 60, 79, 73, 14)) {
            hudValue = 3;
            hudFlag5 = true;
            digitTarget = -1;
          } else if (isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
            screenToLocalY(cursorPixelY[activeCursor] >> 8), -4, 57, 73, 14)) {
            hudValue = 0;
            digitTarget = 0;
            for (k = 0; k < 3; k++)
              codeFirst[k] = 45; 
            codeFirst[0] = 48;
            digitPos = 1;
          } else if (isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
            screenToLocalY(cursorPixelY[activeCursor] >> 8), -4, 79, 73, 14)) {
            hudValue = 2;
            digitTarget = 1;
            for (k = 0; k < 3; k++)
              codeSecond[k] = 45; 
            digitPos = 0;
          } else if (codeReady && isPointInRect(screenToLocalX(cursorPixelX[activeCursor] >> 8), 
            screenToLocalY(cursorPixelY[activeCursor] >> 8), 28, 101, 73, 14)) {
            // Only one fixed combination of both choices and both digit codes is accepted.
            if (codeDigit1 == 0 && codeDigit2 == 1 && codeFirst[0] == 48 && 
              codeFirst[1] == 51 && codeFirst[2] == 56 && codeSecond[0] == 49 && codeSecond[1] == 49 && codeSecond[2] == 54) {
              battleSubState = 2;
              popState(false, true);
            } else if (failCount >= 5) {
              showMessage(6415, -1, 133, -1);
            } else {
              showMessage(5645, -1, 133, -1);
              failCount++;
            } 
            hudValue = 4;
          } else {
            hudValue = -1;
          }  
        } 
      } 
    } else if (battleSubState == 2) {
      short[][] buildings = buildingTable;
      Sprite2 sprite = sprites[13];
      int i1 = 1;
      int index = findRecordIndex(buildings, (short) sprite.attributes[i1]);
      short buildingValue = buildingTable[index][3];
      selectEntity(buildingValue);
      battleSubState = 4;
      pushActive(267);
    } else if (battleSubState == 3) {
      battleSubState = -1;
    } 
    advanceFrame();
  }
  
  /**
   * Open height of a dropdown for each animation frame. Frames past 3 stay at 36.
   */
  private static int rowHeightFor(int index) {
    if (index == 0)
      return 16; 
    if (index == 1)
      return 20; 
    if (index == 2)
      return 24; 
    if (index == 3)
      return 30; 
    return 36;
  }
  
  /**
   * For a 16 pixel row the offset is 10 for -1, 0 for 0 and -10 for 1. It falls to 0 at full
   * height so the chosen line stays centred.
   */
  private static int submenuOffsetFor(int sign, int rowHeight) {
    if (sign == -1)
      return 15 - (rowHeight - 6) / 2; 
    if (sign == 0)
      return 0; 
    return (rowHeight - 6) / 2 - 15;
  }
  
  private static void paintMenu(Graphics graphics, int value) {
    detachNode(value, 1);
    graphics.setClip(0, 0, 128, 160);
    if (battleSubState == 4) {
      graphics.setClip(0, 0, 128, 160);
      setFlag(8, 1);
      drawOverlays();
      return;
    } 
    graphics.setColor(0);
    graphics.fillRect(0, 12, 128, 20);
    graphics.setColor(16777215);
    graphics.drawLine(0, 13, 128, 13);
    graphics.drawLine(0, 30, 128, 30);
    drawResource(5657, 0, 12, 128, 20, 2560, false);
    graphics.setClip(0, 32, 128, 87);
    graphics.setColor(616);
    graphics.fillRect(0, 32, 127, 86);
    graphics.setColor(16777215);
    graphics.drawRect(0, 32, 127, 86);
    drawResource(5667, 0, 32, 64, 21, 2560, false);
    drawResource(5668, 64, 32, 64, 21, 2560, false);
    cursorSprite.drawAnimFrame((4 == hudValue) ? 1 : 0, 0, 64, 108, 0);
    // Button centres are x 32 or 96, and y 63 for slots 0 and 1 or 85 for slots 2 and 3, using
    // integer division.
    for (int slot = 0; slot < 4; slot++)
      cursorSprite.drawAnimFrame(0, 0, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
    for (int slot = 0; slot < 4; slot++) {
      // Only odd slots have dropdowns. Even slots get the highlight frame when selected.
      if (hudFlag5 && (slot & 0x1) == 1) {
        if (slot == 1 && hudValue2 > -1)
          cursorSprite.drawAnimFrame(2, hudValue2, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
        if (slot == 3 && hudValue3 > -1)
          cursorSprite.drawAnimFrame(2, hudValue3, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
      } 
      if (hudValue == slot && (slot & 0x1) == 0)
        cursorSprite.drawAnimFrame(1, 0, 0 + 128 * (slot % 2) / 2 + 32, 32 + 87 * (slot / 2 + 1) / 4 + 10, 0); 
    } 
    if (hudFlag5) {
      int slot = 0;
      if (hudValue2 > -1) {
        int rowHeight = rowHeightFor(hudValue2);
        graphics.setClip(64, 64 - rowHeight / 2 + 3, 64, rowHeight - 6);
        int rowOffset = submenuOffsetFor(codeDigit1, rowHeight);
        layers[0].setPalette(2);
        layers[0].drawText(screenGraphics, getChunk(4614), 96, rowOffset + 53, 3);
        layers[0].setPalette(0);
        layers[0].drawText(screenGraphics, getChunk(5658), 96, rowOffset + 64, 3);
        layers[0].setPalette(0);
        layers[0].drawText(screenGraphics, getChunk(5659), 96, rowOffset + 75, 3);
      } 
      if (hudValue3 > -1) {
        int rowHeight = rowHeightFor(hudValue3);
        graphics.setClip(64, 86 - rowHeight / 2 + 3, 64, rowHeight - 6);
        int rowOffset = submenuOffsetFor(codeDigit2, rowHeight);
        layers[0].setPalette(2);
        layers[0].drawText(screenGraphics, getChunk(4614), 96, rowOffset + 75, 3);
        layers[0].setPalette(0);
        layers[0].drawText(screenGraphics, getChunk(5660), 96, rowOffset + 86, 3);
        layers[0].setPalette(0);
        layers[0].drawText(screenGraphics, getChunk(5661), 96, rowOffset + 97, 3);
      } 
    } 
    graphics.setClip(0, 0, 128, 160);
    if (hudValue2 == -1)
      drawResource((codeDigit1 == -1) ? 4614 : ((codeDigit1 == 0) ? 5658 : 5659), 64, 53, 64, 21, 0xA00 | ((codeDigit1 == -1) ? 4 : 0), false); 
    if (hudValue3 == -1)
      drawResource((codeDigit2 == -1) ? 4614 : ((codeDigit2 == 0) ? 5660 : 5661), 64, 75, 64, 21, 0xA00 | ((codeDigit2 == -1) ? 4 : 0), false); 
    graphics.setClip(0, 0, 128, 160);
    drawResource(5662, 0, 97, 128, 21, 0xA00 | (codeReady ? 8 : 4), false);
    byte[] digitBuf = { 0 };
    for (int slot = 0; slot < 3; slot++) {
      digitBuf[0] = codeFirst[slot];
      // Unfilled positions blink, drawn only in the second half of each 2000 ms.
      if (digitBuf[0] != 45 || elapsedMs % 2000L >= 1000L)
        drawImageData(digitBuf, 22 + slot * 21 / 3, 53, 7, 21, 2560, 0, false); 
      digitBuf[0] = codeSecond[slot];
      if (digitBuf[0] != 45 || elapsedMs % 2000L >= 1000L)
        drawImageData(digitBuf, 22 + slot * 21 / 3, 75, 7, 21, 2560, 0, false); 
    } 
    graphics.setClip(0, 0, 128, 160);
    setFlag(8, 1);
    drawOverlays();
  }
}
