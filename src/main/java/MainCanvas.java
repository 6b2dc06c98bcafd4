import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state is static, so the canvas works as a single instance reached through instance;
 * updateState is driven by event codes 1 to 7 for a slot n.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static int frameDelta = 0;
    static int currentLevel2;
    /**
     * Indexed by currentLevel2. The low 31 bits hold the state id and the top bit marks the state
     * as entered, so every state test masks with Integer.MAX_VALUE.
     */
    private static int[] colorTable3;
    private static boolean paused = false;
    private static int activeKeys;
    private static int baseX;
    private static boolean dirty;
    private static byte mode2;
    private static boolean dirty2 = false;
    private static Graphics backBuffer3;
    private static boolean soundOn;
    private static short[] buttonIds;
    public static int viewX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int bonusG;
    public static int bonusH;
    private static int cursorY;
    private static int mode;
    private static boolean dialogOpen;
    public static int animFrame3;
    private static short[] ammo;
    private static boolean fullRedraw;
    private static boolean busy;
    private static byte altMode;
    private static int cursorCol;
    private static int cursorRow;
    static int focusIndex;
    private static int activeIndex;
    private static boolean dirty3;
    private static int animFrame2;
    public static int activeCount4;
    private static byte[] charClassMap;
    private static int activeCount;
    private static int activeCount2;
    /**
     * Free list of animation slot ids; the first activeCount2 entries are in use and the rest are
     * free, in order.
     */
    private static short[] activeIds;
    private static Sprite[] actors;
    private static byte[] animIndex;
    private static short[] posX;
    private static short[] posY;
    private static byte[] animSpeed;
    private static byte[] animFrame4;
    private static short[] animTimer2;
    private static short[] animFrames2;
    private static short[] animOffsetX;
    private static short[] animOffsetY;
    private static short[] animScale;
    private static short[] altData;
    private static byte[] animFrames;
    private static byte[] animLink;
    private static short[] animDelay;
    private static short[] animCounter2;
    private static short[] animRepeat;
    private static byte[] animFlags;
    private static byte[] animLayer;
    /**
     * 16.16 fixed point, so 65536 is a scale of 1.0.
     */
    private static int[] animScaleFixed;
    private static int[] animElapsed;
    private static int[] animTargetA;
    private static int[] animTargetB;
    private static int[] animTargetC;
    private static int[] animTargetD;
    private static byte[] animPriority;
    private static short[] damageTable;
    private static int[][] entityVelocities;
    public static Sprite2[] sprites;
    private static Sprite2[] actorObjects;
    public static Sprite2 player;
    private static int alignMode;
    private static boolean isMenuOpen;
    private static int battleType;
    private static byte battleSubState;
    private static int comboCount2;
    private static int itemW;
    private static byte equipSlot;
    private static boolean isFrozen;
    private static boolean canSell;
    private static int gameMode;
    private static int currentSlot;
    private static int buildCount;
    private static short[] slotIndices;
    private static boolean hasKey;
    private static boolean autoMode;
    private static short[][] actionTable;
    private static int[] actionIds;
    private static short bannerState;
    /**
     * Three shorts per entry: offset 1 is a command and offset 2 a sound selector.
     */
    private static short[] columnTable;
    private static boolean hudFlag14;
    private static int[] currentFrame;
    private static int[] hudIntsC;
    private static byte activePage;
    private static int hudValue14;
    private static int fadeTimer;
    private static int fadeTarget;
    private static int hudValue18;
    private static int hudValue19;
    /**
     * Negative means no flash is running.
     */
    private static int flashTimer;
    private static int flashColor;
    private static int flashPhase;
    private static boolean cutscene;
    private static int[] curRect;
    private static int[] hudIntsG;
    public static int anchorX3;
    private static int anchorY2;
    /**
     * Elapsed counter for the anchor motion; negative means idle.
     */
    private static int dragTarget;
    private static int hudValue25;
    private static int hudValue26;
    private static int hudValue27;
    private static byte hudByte5;
    private static byte hudByte6;
    private static int hudValue28;
    private static int hudValue29;
    private static int hudValue30;
    private static int cameraX;
    private static int cameraY;
    private static int dragStart;
    private static int hudValue34;
    private static int hudValue35;
    private static int hudValue36;
    private static byte hudByte7;
    private static byte hudByte8;
    private static int hudValue37;
    private static int hudValue38;
    private static int hudValue39;
    private static int fadeStep;
    private static int barElapsed;
    private static int barDuration;
    private static boolean barIncreasing;

    public static final void updateState(final int n, final int n2) {
        MainCanvas.backBuffer3 = MainCanvas.screenGraphics;
        if (n2 == 2 && isFading()) {
            clearKeyState();
        }
        // the top bit of a state entry marks that the state has been entered
        if (n2 == 3 && (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MIN_VALUE) == 0x0) {
            // Nothing is painted until a first update (code 2) has marked the state entered.
            return;
        }
        // The first update of a state sets the entered bit and then runs code 5 on the same slot,
        // so cursor choice and markDirty happen once before the regular update continues. Setting
        // the bit first keeps later updates from repeating this.
        if (n2 == 2 && (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MIN_VALUE) == 0x0) {
            final int[] colorTable3 = MainCanvas.colorTable3;
            final int currentLevel2 = MainCanvas.currentLevel2;
            colorTable3[currentLevel2] |= Integer.MIN_VALUE;
            updateState(n, 5);
        }
        if (((n2 == 0 || n2 == 4) && ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 1 || (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 2 || (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 3)) || hasFlag(393248)) {
            MainCanvas.animFrame2 = 0;
            MainCanvas.dirty3 = false;
        }
        // dispatchEvent sees the state id without the entered bit and runs for every code, before
        // the generic handling below.
        dispatchEvent(MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE, n, n2);
        switch (n2) {
            case 1: {
                MainCanvas.actionIds[n] = -1;
                break;
            }
            case 2: {
                // While busy, outside state 13 and unless the current level's action is 18, the
                // cursor is forced to (0, 0) and the per-state choice is skipped. This reads
                // actionIds at currentLevel2, not at n.
                commandCheck:
                {
                    if (MainCanvas.busy && (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xD) {
                        final int currentLevel3 = MainCanvas.currentLevel2;
                        if (MainCanvas.actionIds[currentLevel3] != 18) {
                            setCursor2(0, 0);
                            break commandCheck;
                        }
                    }
                    switch (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) {
                        case 0: {
                            if (MainCanvas.isMenuOpen && (MainCanvas.actorObjects[MainCanvas.slotIndices[MainCanvas.currentSlot]].attributes[6] & 0x2) == 0x0) {
                                setCursor2(2, 8);
                                break;
                            }
                            break;
                        }
                        case 17: {
                            if (MainCanvas.battleType == 1) {
                                if (MainCanvas.battleSubState == 6 && !isOccupiedOrFrozen()) {
                                    setCursor2(24, 9);
                                    break;
                                }
                                setCursor2(0, 9);
                                break;
                            }
                            break;
                        }
                        case 7: {
                            final int currentLevel4 = MainCanvas.currentLevel2;
                            if (MainCanvas.actionIds[currentLevel4] != -1) {
                                if (MainCanvas.bannerState == 0 && !MainCanvas.isMenuOpen && (MainCanvas.mode == 9 || MainCanvas.mode == 10 || MainCanvas.mode == 11) && MainCanvas.buildCount > 1) {
                                    if (MainCanvas.gameMode == 2) {
                                        setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[MainCanvas.currentLevel2]][0], MainCanvas.actionTable[MainCanvas.actionIds[MainCanvas.currentLevel2]][1]);
                                    }
                                    else {
                                        setCursor2(0, MainCanvas.actionTable[MainCanvas.actionIds[MainCanvas.currentLevel2]][1]);
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Column selection wins when both flags are set. Offset 1 of the entry goes to
                // handleCommand; offset 2 picks sound 81 for 0 or 80 for 1, and any other value
                // plays nothing.
                int n3 = -1;
                if (hasFlag(65536) && MainCanvas.cursorCol != -1) {
                    n3 = MainCanvas.cursorCol;
                }
                else if (hasFlag(131072) && MainCanvas.cursorRow != -1) {
                    n3 = MainCanvas.cursorRow;
                }
                if (n3 != -1) {
                    handleCommand(MainCanvas.columnTable[n3 * 3 + 1], 0);
                    if (MainCanvas.columnTable[n3 * 3 + 2] == 0) {
                        SoundManager.playSound(81);
                    }
                    if (MainCanvas.columnTable[n3 * 3 + 2] == 1) {
                        SoundManager.playSound(80);
                    }
                }
                final int n4 = MainCanvas.frameDelta;
                // The limit is tested before this frame's delta is added, so the motion runs one
                // frame past hudValue27. On finish both anchors return to 0 and event 262 is
                // pushed once.
                if (MainCanvas.dragTarget >= 0) {
                    if (MainCanvas.dragTarget > MainCanvas.hudValue27) {
                        MainCanvas.dragTarget = -1;
                        MainCanvas.anchorX3 = 0;
                        MainCanvas.anchorY2 = 0;
                        pushActive(262);
                    }
                    else {
                        MainCanvas.dragTarget += n4;
                        MainCanvas.hudValue25 += n4;
                        MainCanvas.hudValue26 += n4;
                        // Each axis swings between +hudValue28 and -hudValue28 with its own
                        // period, hudValue29 for X and hudValue30 for Y. When the phase reaches
                        // the period it restarts at 0 and the direction byte flips, so any
                        // overshoot is dropped rather than carried.
                        MainCanvas.anchorX3 = interpolate(MainCanvas.hudValue25, MainCanvas.hudValue28, -MainCanvas.hudValue28, MainCanvas.hudValue29, MainCanvas.hudByte5);
                        if (MainCanvas.hudValue25 >= MainCanvas.hudValue29) {
                            MainCanvas.hudValue25 = 0;
                            MainCanvas.hudByte5 = (byte)((MainCanvas.hudByte5 == 0) ? 1 : 0);
                        }
                        MainCanvas.anchorY2 = interpolate(MainCanvas.hudValue26, MainCanvas.hudValue28, -MainCanvas.hudValue28, MainCanvas.hudValue30, MainCanvas.hudByte6);
                        if (MainCanvas.hudValue26 >= MainCanvas.hudValue30) {
                            MainCanvas.hudValue26 = 0;
                            MainCanvas.hudByte6 = (byte)((MainCanvas.hudByte6 == 0) ? 1 : 0);
                        }
                    }
                }
                final int n5 = MainCanvas.frameDelta;
                // The same scheme for the camera: dragStart is the elapsed counter, hudValue36 the
                // limit, hudValue37 the amplitude, and hudValue38 and hudValue39 the periods;
                // resetDrag ends it.
                if (MainCanvas.dragStart >= 0) {
                    if (MainCanvas.dragStart > MainCanvas.hudValue36) {
                        resetDrag();
                    }
                    else {
                        MainCanvas.dragStart += n5;
                        MainCanvas.hudValue34 += n5;
                        MainCanvas.hudValue35 += n5;
                        MainCanvas.cameraX = interpolate(MainCanvas.hudValue34, MainCanvas.hudValue37, -MainCanvas.hudValue37, MainCanvas.hudValue38, MainCanvas.hudByte7);
                        if (MainCanvas.hudValue34 >= MainCanvas.hudValue38) {
                            MainCanvas.hudValue34 = 0;
                            MainCanvas.hudByte7 = (byte)((MainCanvas.hudByte7 == 0) ? 1 : 0);
                        }
                        MainCanvas.cameraY = interpolate(MainCanvas.hudValue35, MainCanvas.hudValue37, -MainCanvas.hudValue37, MainCanvas.hudValue39, MainCanvas.hudByte8);
                        if (MainCanvas.hudValue35 >= MainCanvas.hudValue39) {
                            MainCanvas.hudValue35 = 0;
                            MainCanvas.hudByte8 = (byte)((MainCanvas.hudByte8 == 0) ? 1 : 0);
                        }
                    }
                }
                final int n6 = MainCanvas.frameDelta;
                // flashPhase cycles through 0..hudValue19, and the paint step fills the view only
                // when it has just wrapped to 0. With hudValue19 = 100 and a delta of 50 the phase
                // runs 50, 100, then 150 wraps to 0, so every third frame flashes. After
                // hudValue18 the flash ends, event 263 is pushed, and both values go to -1.
                if (MainCanvas.flashTimer >= 0) {
                    MainCanvas.flashTimer += n6;
                    if ((MainCanvas.flashPhase += n6) > MainCanvas.hudValue19) {
                        MainCanvas.flashPhase = 0;
                    }
                    if (MainCanvas.flashTimer > MainCanvas.hudValue18) {
                        pushActive(263);
                        MainCanvas.flashTimer = -1;
                        MainCanvas.hudValue18 = -1;
                    }
                }
                final int n7 = MainCanvas.frameDelta;
                // Two tracks, with curRect using seven ints per track and hudIntsG eight. A track
                // runs while both of its active fields are 1. Its elapsed value at curRect offset
                // 5 raises any target it has passed up to itself, so once both targets are reached
                // they equal it. Event 260 or 261 (256 + 4 + track) then fires and the track is
                // switched off. Until then flags 10 and 8 are set every frame unless busy.
                if (MainCanvas.cutscene && MainCanvas.curRect != null && MainCanvas.hudIntsG != null) {
                    for (int i = 0; i < 2; ++i) {
                        if (MainCanvas.curRect[i * 7 + 6] == 1 && MainCanvas.hudIntsG[i * 8 + 5] == 1) {
                            MainCanvas.curRect[i * 7 + 5] += n7;
                            if (MainCanvas.curRect[i * 7 + 5] >= MainCanvas.hudIntsG[i * 8 + 6]) {
                                MainCanvas.hudIntsG[i * 8 + 6] = MainCanvas.curRect[i * 7 + 5];
                            }
                            if (MainCanvas.curRect[i * 7 + 5] >= MainCanvas.hudIntsG[i * 8 + 7]) {
                                MainCanvas.hudIntsG[i * 8 + 7] = MainCanvas.curRect[i * 7 + 5];
                            }
                            if (MainCanvas.curRect[i * 7 + 5] == MainCanvas.hudIntsG[i * 8 + 6] && MainCanvas.curRect[i * 7 + 5] == MainCanvas.hudIntsG[i * 8 + 7]) {
                                pushActive(256 + i + 4);
                                MainCanvas.curRect[i * 7 + 6] = 0;
                                MainCanvas.hudIntsG[i * 8 + 5] = 0;
                            }
                            else if (!MainCanvas.busy) {
                                setFlag(10, 1);
                                setFlag(8, 1);
                            }
                        }
                    }
                }
                if (MainCanvas.sprites != null) {
                    for (int j = 0; j < MainCanvas.sprites.length; ++j) {
                        if (MainCanvas.sprites[j] != null && MainCanvas.sprites[j].active) {
                            final Sprite2 sprite2 = MainCanvas.sprites[j];
                            if (sprite2.active) {
                                // Attribute 6 bit 0x4 makes a sprite a candidate for display, and
                                // every rule below can only hide it again. When animFrame3 is not
                                // -1 it is a mask that attributes[4] must share a bit with.
                                if ((sprite2.attributes[6] & 0x4) != 0x0) {
                                    sprite2.show();
                                    if (MainCanvas.animFrame3 != -1 && (sprite2.attributes[4] & MainCanvas.animFrame3) == 0x0) {
                                        sprite2.hide();
                                    }
                                    // Kinds 1 and 2 need a bit shared between activeCount4 and
                                    // properties[4]. Bit 0x10000 in properties[4] waives this only
                                    // while bit 0 of activeCount4 is clear. Kind 4 shows only with
                                    // bit 0 set, and kind 3 needs a bit shared with properties[3].
                                    if (sprite2.kind == 1 || sprite2.kind == 2) {
                                        if ((MainCanvas.activeCount4 & 0x1) != 0x0 && (MainCanvas.activeCount4 & sprite2.properties[4]) == 0x0) {
                                            sprite2.hide();
                                        }
                                        else if ((MainCanvas.activeCount4 & sprite2.properties[4]) == 0x0 && (sprite2.properties[4] & 0x10000) == 0x0) {
                                            sprite2.hide();
                                        }
                                    }
                                    else if (sprite2.kind == 4) {
                                        if ((MainCanvas.activeCount4 & 0x1) == 0x0) {
                                            sprite2.hide();
                                        }
                                    }
                                    else if (sprite2.kind == 3 && (MainCanvas.activeCount4 & sprite2.properties[3]) == 0x0) {
                                        sprite2.hide();
                                    }
                                }
                                else {
                                    sprite2.hide();
                                }
                                // Hidden sprites are still updated; attribute 6 bit 0x2 selects
                                // updateStatic instead of update.
                                if ((sprite2.attributes[6] & 0x2) != 0x0) {
                                    sprite2.updateStatic();
                                }
                                else {
                                    sprite2.update();
                                }
                            }
                        }
                    }
                }
                // Animations stand still in auto mode, during a fade and in state 14.
                if (!MainCanvas.autoMode && !isFading() && (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xE) {
                    updateAnimations(-1, false, MainCanvas.frameDelta);
                }
                // Set to 4 on code 7, so slot n is marked dirty on the next four updates.
                if (MainCanvas.hudValue14 > 0) {
                    --MainCanvas.hudValue14;
                    markDirty(n);
                }
                if (MainCanvas.fadeTimer > 0) {
                    // At most 75 is taken per update, so a long frame cannot cut the wait short; a
                    // 1000 timer needs at least 14 updates (13 × 75 = 975). Once the timer is at
                    // or below 0 this block is not entered again, so the sound or music starts
                    // only once.
                    MainCanvas.fadeTimer -= Math.min(MainCanvas.frameDelta, 75);
                    // With sound 71 prepared (hudFlag14, set on code 6), the end plays it if the
                    // target is 71 and otherwise only clears the flag. Without it, any target of 0
                    // or more starts as music.
                    if (MainCanvas.fadeTimer <= 0 && MainCanvas.hudFlag14) {
                        if (MainCanvas.fadeTarget == 71) {
                            SoundManager.playSound(MainCanvas.fadeTarget);
                        }
                        MainCanvas.hudFlag14 = false;
                    }
                    else if (MainCanvas.fadeTimer <= 0 && MainCanvas.fadeTarget >= 0) {
                        SoundManager.playMusic(MainCanvas.fadeTarget, 2);
                    }
                }
                if (hasValidStackSlot() && (getStateHigh() == 512 || getStateHigh() == 1024 || getStateHigh() == 2048)) {
                    setObjectField(1, 8, 7, -1);
                }
                break;
            }
            case 4: {
                // Leaving saves the active page's current frame, which code 7 restores, and clears
                // flag 64 on buttons 12 to 19, 22 and 23.
                final int[] hudIntsC = MainCanvas.hudIntsC;
                final byte activePage = MainCanvas.activePage;
                hudIntsC[activePage] = MainCanvas.currentFrame[activePage];
                clearKeyState();
                setAnimationFlag(MainCanvas.buttonIds[22], false);
                setAnimationFlag(MainCanvas.buttonIds[23], false);
                setAnimationFlag(MainCanvas.buttonIds[16], false);
                setAnimationFlag(MainCanvas.buttonIds[17], false);
                setAnimationFlag(MainCanvas.buttonIds[18], false);
                setAnimationFlag(MainCanvas.buttonIds[19], false);
                setAnimationFlag(MainCanvas.buttonIds[12], false);
                setAnimationFlag(MainCanvas.buttonIds[13], false);
                setAnimationFlag(MainCanvas.buttonIds[14], false);
                setAnimationFlag(MainCanvas.buttonIds[15], false);
                break;
            }
            case 5: {
                markDirty(n);
                // With an action on slot n and no banner, the cursor is the action's pair from
                // actionTable, adjusted per state. In state 7 outside a menu, modes 9 to 11 zero
                // the first value. State 4 zeroes the second unless an item is equipped or the
                // combo count is 3, and state 5 zeroes it while frozen. State 9 uses (23, 0) while
                // a dialog is open. State 13 uses (0, 1) for action 21 when the key is held. While
                // a banner shows, the cursor is left as it is.
                if (MainCanvas.actionIds[n] != -1) {
                    if (MainCanvas.bannerState == 0) {
                        if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0x7) {
                            if (!MainCanvas.isMenuOpen) {
                                if (MainCanvas.mode != 9 && MainCanvas.mode != 10 && MainCanvas.mode != 11) {
                                    setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                                }
                                else {
                                    setCursor2(0, MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                                }
                            }
                            else {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                            }
                        }
                        else if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0x4) {
                            if ((MainCanvas.equipSlot != 0 && MainCanvas.itemW != -1) || MainCanvas.comboCount2 == 3) {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                            }
                            else {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], 0);
                            }
                        }
                        else if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0x5) {
                            if (MainCanvas.isFrozen) {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], 0);
                            }
                            else {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                            }
                        }
                        else if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0x9) {
                            if (MainCanvas.dialogOpen) {
                                setCursor2(23, 0);
                            }
                            else {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                            }
                        }
                        else if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0xD) {
                            if (MainCanvas.actionIds[n] == 21 && MainCanvas.hasKey) {
                                setCursor2(0, 1);
                            }
                            else {
                                setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                            }
                        }
                        else {
                            setCursor2(MainCanvas.actionTable[MainCanvas.actionIds[n]][0], MainCanvas.actionTable[MainCanvas.actionIds[n]][1]);
                        }
                    }
                }
                else {
                    // Without an action each state has a fixed default; states not listed keep the
                    // current cursor.
                    switch (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) {
                        case 0: {
                            if ((getStateHigh() & 0x80) == 0x80) {
                                setCursor2(0, 0);
                                break;
                            }
                            setCursor2(0, (MainCanvas.mode == 1) ? 9 : 8);
                            break;
                        }
                        case 1: {
                            setCursor2(MainCanvas.player.properties[11], MainCanvas.player.properties[10]);
                            break;
                        }
                        case 2: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 3: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 7: {
                            if (!MainCanvas.isMenuOpen) {
                                setCursor2(MainCanvas.player.properties[11], MainCanvas.player.properties[10]);
                            }
                            break;
                        }
                        case 8: {
                            setCursor2(-1, -1);
                            break;
                        }
                        case 12: {
                            setCursor2(0, 0);
                            break;
                        }
                        case 14: {
                            setCursor2(getStateValue(12), getStateValue(13));
                            break;
                        }
                        case 17: {
                            if (MainCanvas.battleType == 5) {
                                setCursor2(MainCanvas.player.properties[11], MainCanvas.player.properties[10]);
                                break;
                            }
                            setCursor2(0, 9);
                            break;
                        }
                        case 19: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 20: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 22: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 23: {
                            setCursor2(3, 9);
                            break;
                        }
                        case 24: {
                            setCursor2(0, 5);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Key state is cleared only after the cursor has been chosen.
                clearKeyState();
                break;
            }
            case 3: {
                // Outside mode 1 the rectangles and bottom panel are drawn first. In mode 1 the
                // bottom panel is drawn last, over everything, and flag 10 is set.
                if (MainCanvas.mode != 1) {
                    drawRects(MainCanvas.screenGraphics);
                    if (MainCanvas.dirty) {
                        drawBottomPanel();
                    }
                }
                // Groups are drawn back to front from 6 to 2. Group 3 is never drawn here, and
                // group 4 is left out in state 0.
                for (int k = 6; k >= 2; --k) {
                    if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x0 || k != 4) {
                        if (k != 3) {
                            drawGroup(MainCanvas.backBuffer3, k, true);
                        }
                    }
                }
                // Requests 20 and 21 are consumed when painted, so each request redraws once.
                if (isOccupied(20)) {
                    removeAllActive(20);
                    // In auto mode, action 22 takes the same path as action 23.
                    if (MainCanvas.actionIds[n] == 23 || (MainCanvas.autoMode && MainCanvas.actionIds[n] == 22)) {
                        setFlag(10, 1);
                        if (MainCanvas.canSell) {
                            paintLayer(10, 0, 0);
                            drawRects(MainCanvas.screenGraphics);
                        }
                    }
                    else {
                        setFlag(8, 1);
                        drawOverlays();
                    }
                }
                if (isOccupied(21)) {
                    removeAllActive(21);
                    // Layer 4 is painted over group 2, so group 2 is drawn again on top; an
                    // alignMode other than 0 shifts the layer 80 pixels left.
                    if (MainCanvas.alignMode == 0) {
                        paintLayer(4, 0, 0);
                    }
                    else {
                        paintLayer(4, -80, 0);
                    }
                    setFlag(4, 1);
                    drawGroup(MainCanvas.backBuffer3, 2, true);
                }
                final Graphics screenGraphics = MainCanvas.screenGraphics;
                if (MainCanvas.flashTimer >= 0 && MainCanvas.flashPhase <= 0) {
                    drawLayer(MainCanvas.backBuffer3, 1);
                    screenGraphics.setColor(MainCanvas.flashColor);
                    screenGraphics.fillRect(MainCanvas.viewX, MainCanvas.offsetY, MainCanvas.viewWidth, MainCanvas.viewHeight);
                }
                if (isFading()) {
                    final int frameDelta5 = MainCanvas.frameDelta;
                    if (MainCanvas.barDuration > 0) {
                        // When the bar ends, event 264 is pushed once and barDuration becomes -1,
                        // which stops both this block and the drawing below; barElapsed still gets
                        // this frame's delta after being zeroed.
                        if (MainCanvas.barElapsed > MainCanvas.barDuration) {
                            pushActive(264);
                            MainCanvas.barElapsed = 0;
                            MainCanvas.barDuration = -1;
                        }
                        MainCanvas.barElapsed += frameDelta5;
                    }
                    final Graphics graphics = MainCanvas.backBuffer3;
                    if (MainCanvas.barDuration > 0) {
                        // Progress on a 0..256 scale, which reduces to barElapsed * 256 /
                        // barDuration; 250 elapsed of 1000 gives 64. The shifts by 8 are done in
                        // int before widening, so this holds only while both values stay below
                        // 2^23.
                        int n8 = (int)(((long)(MainCanvas.barElapsed << 8) << 16) / (MainCanvas.barDuration << 8) >> 8);
                        if (n8 > 256) {
                            n8 = 256;
                        }
                        if (!MainCanvas.barIncreasing) {
                            n8 = 256 - n8;
                        }
                        // Stripe height is n8 / 16, from 0 to 16 rows; n8 = 64 gives 4. The ten
                        // stripes start 16 rows apart, so at 256 they cover rows 0 to 159 across
                        // the 128-pixel width.
                        final int stripeHeight = (int)((long)n8 << 12 >> 8) >> 8;
                        graphics.setColor(0);
                        graphics.fillRect(0, 160, 128, 0);
                        for (int n9 = 0; n9 < 10; ++n9) {
                            fillStripes(MainCanvas.fadeStep, 0, n9 << 4, 128, stripeHeight, 1, graphics);
                        }
                    }
                }
                if (MainCanvas.mode == 1 && MainCanvas.dirty) {
                    drawBottomPanel();
                    setFlag(10, 1);
                    break;
                }
                break;
            }
            case 7: {
                MainCanvas.paused = true;
                // Entering runs code 5 first to choose the cursor, then restores the page frame
                // saved by code 4.
                updateState(n, 5);
                MainCanvas.currentFrame[MainCanvas.activePage] = MainCanvas.hudIntsC[MainCanvas.activePage];
                // Command 22 is issued on entry only outside states 4, 5, 8, 9, 10, 11, 12, 13,
                // 14, 16 and 24. It also needs the canvas not busy, no fade, mode other than -1,
                // and not state 0 with bit 0x80 of the high state set.
                if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x4) {
                    if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x5) {
                        if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x8) {
                            if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xE) {
                                if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xD) {
                                    if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x9) {
                                        if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xB) {
                                            if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x18) {
                                                if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xC) {
                                                    if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x10) {
                                                        if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xA) {
                                                            if (!MainCanvas.busy) {
                                                                if (((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x0 || (getStateHigh() & 0x80) != 0x80) && !isFading() && MainCanvas.mode != -1) {
                                                                    if (MainCanvas.mode == 1 && MainCanvas.paused) {
                                                                        MainCanvas.focusIndex = MainCanvas.activeIndex;
                                                                    }
                                                                    handleCommand(22, 0);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Without the key and outside state 10, the player's music (properties[12]) starts
                // after a 1000 wait, except in state 8, in auto mode or when the player has none.
                // With the key or in state 10, the target is 71 instead.
                if (!MainCanvas.hasKey && (MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0xA) {
                    if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) != 0x8 && !MainCanvas.autoMode && MainCanvas.player != null && MainCanvas.player.properties[12] != -1) {
                        SoundManager.stop();
                        MainCanvas.fadeTimer = 1000;
                        MainCanvas.fadeTarget = MainCanvas.player.properties[12];
                        MainCanvas.dirty2 = false;
                    }
                }
                else {
                    MainCanvas.fadeTimer = 1000;
                    MainCanvas.fadeTarget = 71;
                }
                MainCanvas.hudValue14 = 4;
                // State 13 gets an immediate update and paint on entry. In auto mode with action
                // 22, auto mode is off for those two calls, so animations advance and the paint
                // takes the non-auto path; it is then restored.
                if ((MainCanvas.colorTable3[MainCanvas.currentLevel2] & Integer.MAX_VALUE) == 0xD) {
                    if (MainCanvas.autoMode && MainCanvas.actionIds[n] == 22) {
                        MainCanvas.autoMode = false;
                        updateState(n, 2);
                        updateState(n, 3);
                        MainCanvas.autoMode = true;
                        break;
                    }
                    updateState(n, 2);
                    updateState(n, 3);
                    break;
                }
                break;
            }
            case 6: {
                // Sound 71 is prepared only if it is not already, then leave handling (code 4)
                // runs before the sound is stopped and released.
                if (!MainCanvas.hudFlag14) {
                    MainCanvas.hudFlag14 = SoundManager.prepare(71);
                }
                updateState(n, 4);
                SoundManager.stop();
                SoundManager.release();
                break;
            }
        }
    }

    /**
     * Restores the free list to the identity order 0..249, so every animation array must hold at
     * least 250 entries.
     */
    private static void resetAnimations() {
        MainCanvas.activeCount2 = 0;
        for (short n = 0; n < 250; ++n) {
            MainCanvas.activeIds[n] = n;
            MainCanvas.actors[n] = null;
            MainCanvas.animScaleFixed[n] = 65536;
            MainCanvas.animElapsed[n] = 0;
            MainCanvas.animTargetA[n] = -2;
            MainCanvas.animTargetB[n] = -1;
            MainCanvas.animTargetC[n] = -2;
            MainCanvas.animTargetD[n] = -1;
        }
    }

    /**
     * Takes the next free slot and returns its id, or -1 when all 250 are in use. Values are
     * narrowed when stored: positions and delay to short; index, speed, frame, layer and priority
     * to byte. Out-of-range values wrap.
     */
    private static short addAnimation(final Sprite sprite, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final boolean b2, final int n7, final int n8, final int n9, final int n10, final int n11) {
        if (MainCanvas.activeCount2 >= 250) {
            System.out.println("Maximum number animations reached.");
            return -1;
        }
        final short n12 = MainCanvas.activeIds[MainCanvas.activeCount2];
        ++MainCanvas.activeCount2;
        MainCanvas.animTimer2[n12] = 0;
        MainCanvas.animFrames2[n12] = 0;
        MainCanvas.animOffsetX[n12] = 0;
        MainCanvas.animOffsetY[n12] = 0;
        MainCanvas.animScale[n12] = 0;
        MainCanvas.altData[n12] = 0;
        MainCanvas.animCounter2[n12] = 0;
        MainCanvas.animRepeat[n12] = 0;
        MainCanvas.animFlags[n12] = 0;
        MainCanvas.animLayer[n12] = 0;
        final int n13 = n11;
        final int n14 = n10;
        final int n15 = n9;
        final int n16 = -1;
        final int n17 = -1;
        final int n18 = 0;
        final boolean b3 = b;
        final int n19 = n6;
        final int n20 = n5;
        final int n21 = n4;
        final int n22 = n3;
        final int n23 = n2;
        final int n24 = n;
        final Sprite sprite2 = sprite;
        final short n25 = n12;
        if (n25 >= 0) {
            MainCanvas.actors[n25] = sprite2;
            MainCanvas.animIndex[n25] = (byte)n24;
            MainCanvas.posX[n25] = (short)n23;
            MainCanvas.posY[n25] = (short)n22;
            MainCanvas.animLayer[n25] = (byte)n14;
            placeItem(n25, n21, 0);
            MainCanvas.animSpeed[n25] = (byte)n20;
            MainCanvas.animFrame4[n25] = (byte)n19;
            MainCanvas.animFlags[n25] |= (byte)(b3 ? 1 : 0);
            MainCanvas.animFlags[n25] |= (byte)((n18 != 0) ? 2 : 0);
            final byte[] animFlags = MainCanvas.animFlags;
            // Bit 64 is the bit setAnimationFlag toggles, so a new animation starts with it set;
            // animFrames and animLink start at -1.
            animFlags[n25] |= 64;
            MainCanvas.animFrames[n25] = (byte)n17;
            MainCanvas.animLink[n25] = (byte)n16;
            MainCanvas.animDelay[n25] = (short)n15;
            MainCanvas.animScaleFixed[n25] = 65536;
            MainCanvas.animElapsed[n25] = 0;
            applyItem(n25, 0);
            MainCanvas.animPriority[n25] = (byte)n13;
        }
        return n12;
    }

    /**
     * The animation gets index 0, no delay and layer 0; the last argument becomes its priority.
     */
    public static final short addSimpleAnimation(final Sprite sprite, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7) {
        return addAnimation(sprite, 0, n2, n3, n4, n5, n6, b, false, -1, -1, 0, 0, n7);
    }

    /**
     * Re-places an existing slot with n2 and resets its frame and priority to 2, frames to -1, and
     * link and delay to 0. Negative ids are ignored.
     */
    private static void initAnimation(final short n, final int n2, final int n3, final int n4) {
        final int n5 = 2;
        final int n6 = 1;
        final int n7 = 2;
        final int n8 = n2;
        final short n9 = n;
        if (n9 >= 0) {
            placeItem(n9, n8, 0);
            MainCanvas.animFrame4[n9] = (byte)n7;
            MainCanvas.animFrames[n9] = -1;
            MainCanvas.animLink[n9] = 0;
            MainCanvas.animDelay[n9] = 0;
            MainCanvas.animPriority[n9] = (byte)n5;
        }
    }

    /**
     * Sets or clears bit 64; -65 is ~64, so other bits stay. Bit 32 is set every time, even when
     * bit 64 did not change. Negative ids, such as -1 from a full addAnimation, are ignored.
     */
    public static final void setAnimationFlag(final short n, final boolean b) {
        if (n < 0) {
            return;
        }
        if (b) {
            final byte[] animFlags = MainCanvas.animFlags;
            animFlags[n] |= 64;
        }
        else {
            final byte[] animFlags2 = MainCanvas.animFlags;
            animFlags2[n] &= -65;
        }
        final byte[] animFlags3 = MainCanvas.animFlags;
        animFlags3[n] |= 32;
    }
}
