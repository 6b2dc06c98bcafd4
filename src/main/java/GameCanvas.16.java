import javax.microedition.lcdui.Canvas;

/**
 * All state is static, so every instance shares one set of menu and script state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static boolean menuCached = true;
    private static int tick = 0;
    private static int frameDelta = 0;
    private static int[] scratchValues = new int[10];
    private static int[] lookupTable;
    static int scriptIndex;
    private static int[] auxValues;
    private static int[] scriptOffsets;
    private static byte[] scriptData;
    private static int scriptPos;
    private static boolean started = false;
    private static int[] workBuffer;
    private static int offsetX;
    private static int offsetY;
    private static int layerCount;
    private static boolean pendingRedraw;
    private static byte[] flagBytes;
    private static boolean toggleState;
    private static short[] shortTable;
    public static int screenWidth;
    public static int screenHeight;
    private static int dialogStyle;
    private static int stepCount;
    private static int waitTicks;
    private static int loopCount;
    private static int animPhase;
    private static int gameMode;
    private static int pendingAction;
    public static int[] boxRect;
    private static int dirtyFlags;
    private static Sprite[] animations;
    private static boolean busy;
    private static boolean blocked;
    private static boolean locked;
    private static byte modeByte;
    private static int scrollY;
    private static int[] tileValues;
    private static int actionTarget;
    private static int selectedItem;
    private static byte[] statusBytes;
    private static short[] auxShorts;
    // item entries are triples: flags, definition index << 8, count
    private static short[] itemTable;
    private static short[][] itemDefs;
    private static short[][] textTables;
    private static short[] eventQueue;
    public static int[] globals;
    private static short[][] nodeData;
    private static short currentEvent;
    private static short[] triggerIds;
    private static short[] triggerArgs;
    private static short[] triggerFlags;
    private static byte[] mapBytes;
    private static short[] mapShorts;
    private static byte[][] layers;
    private static int[] panelX;
    private static int[] panelY;
    private static int[] panelWidth;
    private static int[] panelHeight;
    public static int[] sharedValues;
    public static int panelIndex;
    private static Actor[] records;
    private static Actor[] reserveRecords;
    private static Actor[] members;
    private static Actor[] recruits;
    private static Actor[] roster;
    private static int[] stateFlags;
    private static int stateIndex;
    private static boolean singleOnly;
    private static int filteredCount;
    private static int[] filteredItems;
    private static int selectedSlot;
    private static int itemMenuMode;
    private static int itemAction;
    private static byte scriptArg;
    private static Sprite selectionAnim;
    private static short selectionAnimFrame;
    private static int[] candidateItems;
    private static boolean menuDisabled;
    private static byte slideState;
    private static int slidePercent;
    private static int savedChoice;
    private static long popupTimer;
    private static Sprite popupAnim;
    private static byte popupType;
    private static int currentNode;
    private static boolean menuVisible;
    private static int listMode;
    private static int listCursor;
    private static int listCount;
    private static int presentCount;
    private static int absentCount;
    private static long lastInputTime;
    public static boolean showHint;
    private static int missingNodeId;
    private static short[] listEntries;
    private static short[] linkedEntries;
    private static short popupFrame;
    private static boolean trackVisibility;
    private static boolean wasHidden;
    private static short[][] menuTargets;
    private static int[][] windowState;
    private static int[] windowIds;
    // option state 16 marks a disabled option
    private static short[][] optionStates;
    private static int[] optionCounts;
    private static int[] optionCursor;
    private static byte activeMenu;

    private static void showItemDetails(int requestedSlot, int windowSlot) {
        selectionAnim = null;
        selectionAnimFrame = 0;
        selectedSlot = -1;
        resetMenu(4);
        clearMenu(4);
        activeMenu = 4;
        setupWindow(windowIds[windowSlot], windowRows(itemMenuMode), 2, 65535);
        if (filteredCount > 0) {
            // The requested slot is clamped into range. When no item matches, only the emptied
            // window setup happens.
            selectedSlot = clamp(requestedSlot, 0, filteredCount - 1);
            setWindowStyle(windowIds[windowSlot], 3);
            if (filteredCount > 1) {
                // The subtraction binds before the shift, so the 11-pixel arrows sit at (height -
                // 11) / 2 inside the box.
                drawArrows(boxRect[0] + 3, boxRect[1] + (boxRect[3] - 11 >> 1), boxRect[0] + boxRect[2] - 6, boxRect[1] + (boxRect[3] - 11 >> 1), 3);
            }
            int itemIndex = filteredItems[selectedSlot];
            int defIndex = itemTable[itemIndex * 3 + 1] >> 8;
            int windowId = windowIds[windowSlot];
            if (itemMenuMode == 0) {
                setText(1, windowId, 4, itemDefs[defIndex][1]);
            } else if (itemMenuMode == 1) {
                addTextLine(itemDefs[defIndex][3], 64, 4, 4);
                addTextLine(itemDefs[defIndex][5], 64, 4, 4);
                addTextLine(itemDefs[defIndex][7], 64, 4, 4);
                // Items from 87 map to animations from 114, so group 1 items 87 to 90 use 114 to
                // 117.
                selectionAnim = loadAnimation(114 + (itemIndex - 87), 0, false, false, 0);
                selectionAnimFrame = 5;
                setText(1, windowId, 4, itemDefs[defIndex][1]);
            } else if (itemMenuMode == 2) {
                selectedItem = filteredItems[selectedSlot];
                short frame;
                if ((frame = itemDefs[defIndex][11]) != -1) {
                    // selectionAnim was cleared on entry, so the shared animations[7] is tried
                    // first and animation 121 is loaded only if that slot is empty.
                    if (selectionAnim == null) {
                        selectionAnim = animations[7];
                    }
                    if (selectionAnim == null) {
                        selectionAnim = loadAnimation(121, 0, false, false, 0);
                    }
                    selectionAnimFrame = frame;
                }
                setText(1, windowId, 4, itemDefs[defIndex][1]);
                setText(1, windowId, 5, selectedSlot + 1);
                setText(1, windowId, 7, filteredCount);
            }
            setupWindow(windowIds[windowSlot], windowRows(itemMenuMode), 2, 65535);
            // Definition rows hold pairs, with the text of field f at index 2f + 1. A row of
            // length 20 lists fields 8 and 9 from indexes 17 and 19.
            int lastField = itemDefs[defIndex].length / 2 - 1;
            for (int field = 8; field <= lastField; field++) {
                if (isItemFieldSet(defIndex, field, 1)) {
                    addTextLine(itemDefs[defIndex][(field << 1) + 1], 64, 4, 4);
                }
            }
            // A negative cursor means nothing is selected, so option 0 is used.
            selectOption(optionCursor[activeMenu] < 0 ? 0 : optionCursor[activeMenu], false);
            if (itemAction == 0) {
                setSoftKeys(6);
                setText(1, 8, 7, 4115);
            } else if (itemAction == 2) {
                setSoftKeys(6);
                setText(1, 8, 7, 4117);
            } else if (itemAction == 1) {
                // Soft key set 6 appears only when the definition's entry 13 evaluates above zero
                // for this action; otherwise set 5 appears.
                if (evaluateAction(itemAction, itemDefs[itemTable[filteredItems[selectedSlot] * 3 + 1] >> 8][13]) > 0) {
                    setSoftKeys(6);
                } else {
                    setSoftKeys(5);
                }
                setText(1, 8, 7, 4114);
            } else if (itemAction == 3) {
                setSoftKeys(6);
                setText(1, 8, 7, 4116);
            }
            showWindow(windowIds[windowSlot], 1);
            dirtyFlags |= 1;
        }
    }

    private static int windowRows(int mode) {
        if (mode == 0) {
            return 7;
        }
        return 10;
    }

    private static int[] filterItems(int flagMask, int category, int from, int to, boolean storeCount) {
        int found = 0;
        int[] result;
        // The array is sized to the full item count, not to the matches. Unused tail entries stay
        // 0, so callers must rely on filteredCount or a matching count. If from or to exceeds the
        // item count, nothing is collected and the count is 0.
        if ((result = new int[itemTable.length / 3]).length >= to && result.length >= from) {
            for (int item = from; item < to; item++) {
                int base = item * 3;
                if (flagMask == 0) {
                    if (singleOnly) {
                        // With flagMask 0, an item matches on flag bit 4 or 8. When singleOnly is
                        // set, its count must also be exactly 1.
                        if (((0xff & itemTable[base] & 4) == 4 || (0xff & itemTable[base] & 8) == 8) && itemTable[base + 2] == 1) {
                            // Item indexes are narrowed to byte, so only items below 128 come
                            // through intact; the ranges used here end at 91.
                            result[found++] = (byte) item;
                        }
                    } else if ((0xff & itemTable[base] & 4) == 4 || (0xff & itemTable[base] & 8) == 8) {
                        result[found++] = (byte) item;
                    }
                } else if ((itemTable[base] & flagMask) == flagMask) {
                    // A category of -1 matches any item; otherwise it must equal the definition's
                    // entry 9.
                    if (category == -1) {
                        result[found++] = (byte) item;
                    } else if (category == itemDefs[itemTable[base + 1] >> 8][9]) {
                        result[found++] = (byte) item;
                    }
                }
            }
        }
        if (storeCount) {
            filteredCount = found;
        }
        return result;
    }

    private static int countFilteredItems(int flagMask, int category, int from, int to) {
        int count = 0;
        // This must keep the same filter rules as filterItems, because the count decides whether
        // filterItems' results are used.
        if (itemTable.length / 3 >= to && itemTable.length / 3 >= from) {
            for (int item = from; item < to; item++) {
                int base = item * 3;
                if (flagMask == 0) {
                    if (singleOnly) {
                        if (((0xff & itemTable[base] & 4) == 4 || (0xff & itemTable[base] & 8) == 8) && itemTable[base + 2] == 1) {
                            count++;
                        }
                    } else if ((0xff & itemTable[base] & 4) == 4 || (0xff & itemTable[base] & 8) == 8) {
                        count++;
                    }
                } else if ((itemTable[base] & flagMask) == flagMask) {
                    if (category == -1) {
                        count++;
                    } else if (category == itemDefs[itemTable[base + 1] >> 8][9]) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private static int countItems(int group, int flagMask, int category) {
        // The ranges are half-open: group 0 is item 2 only, group 1 is items 87 to 90, group 2 is
        // items 4 to 85. Any other group counts 0.
        if (group == 0) {
            return countFilteredItems(flagMask, category, 2, 3);
        }
        if (group == 1) {
            return countFilteredItems(flagMask, category, 87, 91);
        }
        if (group == 2) {
            return countFilteredItems(flagMask, category, 4, 86);
        }
        return 0;
    }

    private static void updateItemMenu(int windowSlot, int phase) {
        if (phase == 2) {
            if (slideState == 0) {
                setWindowOffset(windowIds[windowSlot], 0, windowSlideDistance(windowIds[windowSlot]));
                slideState = 1;
                slidePercent = 0;
                dirtyFlags |= 1;
            } else if (slideState == 1) {
                slidePercent += frameDelta;
                int distance = windowSlideDistance(windowIds[windowSlot]);
                if (slidePercent > 100) {
                    slidePercent = 100;
                    slideState = 2;
                }
                // Multiplying before dividing keeps integer precision. With distance 80 and 25
                // percent the offset is 80 - 2000 / 100 = 60, and at 100 percent the window sits
                // at offset 0.
                int offset = distance - distance * slidePercent / 100;
                setWindowOffset(windowIds[windowSlot], windowState[windowIds[windowSlot]][0], offset);
                dirtyFlags |= 1;
            }
            // This is an if, not an else-if, so input is handled in the same frame that the
            // slide-in reaches 100 percent.
            if (slideState == 2) {
                if (isKeyPressed(8256) && !menuDisabled) {
                    int previous = optionCursor[activeMenu];
                    int before;
                    // skip disabled options
                    do {
                        before = optionCursor[activeMenu];
                        cursorNext(1);
                    } while (optionCursor[activeMenu] < optionCounts[activeMenu] && before != optionCursor[activeMenu] && optionStates[activeMenu][optionCursor[activeMenu]] == 16);
                    if (optionCursor[activeMenu] < optionCounts[activeMenu] && before != optionCursor[activeMenu]) {
                        dirtyFlags |= 1;
                    } else {
                        optionCursor[activeMenu] = previous;
                    }
                } else if (isKeyPressed(2064) && !menuDisabled) {
                    int previous = optionCursor[activeMenu];
                    int before;
                    do {
                        before = optionCursor[activeMenu];
                        cursorPrevious(1);
                    } while (optionCursor[activeMenu] >= 0 && before != optionCursor[activeMenu] && optionStates[activeMenu][optionCursor[activeMenu]] == 16);
                    if (optionCursor[activeMenu] >= 0 && before != optionCursor[activeMenu]) {
                        dirtyFlags |= 1;
                    } else {
                        optionCursor[activeMenu] = previous;
                    }
                } else if (isKeyPressed(393248) && !menuDisabled) {
                    int option;
                    if ((option = selectedOption(13)) != -1) {
                        // Shifts bind tighter than & and |, so this is 0xd0000 | ((option << 2) &
                        // 0xffff): the high half selects menuTargets[13] and the low half is
                        // option * 4. Each option owns four shorts, and the call passes the third
                        // and fourth; option 1 gives 0xd0004, which reads [13][6] and [13][7].
                        int target = 0xd0000 | option << 2 & 0xffff;
                        openMenuTarget(menuTargets[target >> 16][(target & 0xffff) + 2], menuTargets[target >> 16][(target & 0xffff) + 3]);
                    }
                } else if (isKeyPressed(81920)) {
                    slideState = 3;
                }
            } else if (slideState == 3) {
                // The slide-out mirrors the slide-in. Reaching 0 percent moves to state 4, which
                // closes the screen on the next update.
                slidePercent -= frameDelta;
                int distance = windowSlideDistance(windowIds[windowSlot]);
                if (slidePercent < 0) {
                    slidePercent = 0;
                    slideState = 4;
                }
                int offset = distance - distance * slidePercent / 100;
                setWindowOffset(windowIds[windowSlot], windowState[windowIds[windowSlot]][0], offset);
                dirtyFlags |= 1;
            } else if (slideState == 4) {
                closeScreen();
            }
            updateAnimations();
            // Timers advance only while state bits 0x200, 0x400 and 0x800 are all clear; otherwise
            // an event is sent instead.
            if ((stateFlags[stateIndex] & 0x200) != 512 && (stateFlags[stateIndex] & 0x400) != 1024 && (stateFlags[stateIndex] & 0x800) != 2048) {
                updateTimers(frameDelta);
                return;
            }
            sendEvent(16842801);
            return;
        }
        if (phase == 3) {
            // Phase 3 acts only when a redraw is pending.
            if ((dirtyFlags & 1) == 1) {
                hideWindow(windowSlot);
                setScreenState(windowSlot, 1);
                activeMenu = 2;
                playSound(20);
                moveWindow(windowIds[windowSlot], 0, 0);
                return;
            }
        } else if (phase == 0) {
            resetInput();
            // skip the three header ints of the script entry
            scriptPos = scriptOffsets[scriptIndex];
            scriptPos += 4;
            scriptPos += 4;
            scriptPos += 4;
            // The script argument is the single byte right after the header.
            scriptArg = scriptData[scriptPos];
            scriptPos++;
            menuDisabled = false;
            if (needsTransition()) {
                startTransition(6, 0);
            }
            setMenuLayer(2);
            slideState = 0;
            if (trackVisibility) {
                wasHidden = false;
                return;
            }
        } else if (phase == 1) {
            if (canPlaySound()) {
                playSound(13);
            }
            resetMenu(2);
            clearMenu(2);
            savedChoice = -1;
            candidateItems = null;
            menuVisible = true;
            if (trackVisibility) {
                wasHidden = true;
                return;
            }
        } else {
            if (phase == 5) {
                // Option 0 is enabled only if group 0 has an item whose definition sets at least
                // one field from 8 up. candidateItems[0] is valid because the count is above zero.
                if (countItems(0, 0, -1) > 0) {
                    candidateItems = filterItems(0, -1, 2, 3, false);
                    int defIndex = itemTable[candidateItems[0] * 3 + 1] >> 8;
                    int setFields = 0;
                    for (int field = itemDefs[defIndex].length / 2 - 1; field >= 8; field--) {
                        if (isItemFieldSet(defIndex, field, 1)) {
                            setFields++;
                        }
                    }
                    if (setFields > 0) {
                        setOptionState(13, 0, 4);
                    } else {
                        setOptionState(13, 0, 16);
                    }
                } else {
                    setOptionState(13, 0, 16);
                }
                if (countItems(1, 0, -1) > 0) {
                    setOptionState(13, 1, 4);
                } else {
                    setOptionState(13, 1, 16);
                }
                if (countItems(2, 0, -1) > 0) {
                    setOptionState(13, 2, 4);
                } else {
                    setOptionState(13, 2, 16);
                }
                // The menu ignores navigation and selection when all three options are disabled;
                // the back key still works.
                menuDisabled = getOptionState(13, 0) == 16 && getOptionState(13, 1) == 16 && getOptionState(13, 2) == 16;
                activeMenu = 2;
                openMenu(13, 2560, 2);
                if (!menuDisabled) {
                    // The cursor starts on the first enabled option, but a saved choice overrides
                    // it. Phase 1 resets savedChoice to -1.
                    if (getOptionState(13, 0) == 4) {
                        optionCursor[activeMenu] = 0;
                    } else if (getOptionState(13, 1) == 4) {
                        optionCursor[activeMenu] = 1;
                    } else if (getOptionState(13, 2) == 4) {
                        optionCursor[activeMenu] = 2;
                    }
                }
                if (savedChoice > -1) {
                    optionCursor[activeMenu] = savedChoice;
                }
                menuVisible = false;
                menuVisible = true;
                layoutMenu();
                refreshMenu();
                setText(1, 8, 7, 4618);
                if (showHint) {
                    menuVisible = true;
                    setText(1, 8, 7, 4614);
                }
                if (gameMode == 3) {
                    setHighlight(-1, 0);
                }
                // The shift applies to the whole sum, giving 8 fractional bits. With panelX 10,
                // width 40 and screenWidth 176: 10 - 20 + 88 = 78, passed as 19968. Using
                // screenHeight - (screenHeight >> 1) rounds odd heights up, so 207 gives 104.
                showDialog(panelX[panelIndex] - (panelWidth[panelIndex] >> 1) + (screenWidth >> 1) << 8, panelY[panelIndex] - (panelHeight[panelIndex] >> 1) + (screenHeight - (screenHeight >> 1)) << 8,
                        stateFlags[stateIndex], 0, dialogStyle, 12, 160, 0);
                setPaused(false);
                return;
            }
            if (phase == 4) {
                exitMenu(false, true);
            }
        }
    }

    private static void openPopup(int animId, int variant, int type) {
        popupAnim = loadAnimation(animId, 0, true, false, 0);
        startAnimation(popupAnim, 0, 0);
        // This centres the current boxRect size on the point (64, 80).
        placeAnimation(popupAnim, 0, 64 - (boxRect[2] >> 1), 80 - (boxRect[3] >> 1), 0, 5, 3, false, false, -1, -1, 258, 0, 2);
        popupTimer = 0L;
        popupFrame = 0;
        popupType = (byte) type;
    }

    private static int pickRosterIndex() {
        short group = nodeData[findNode(nodeData, currentNode)][2];
        // absentCount must be above zero or the modulo throws ArithmeticException. It is set by
        // buildMemberList, so that must have run for the same currentNode. The slot cycles with
        // tick over the last absentCount entries of the group.
        int slot = nodeData[group].length - 1 - tick % absentCount;
        short child = nodeData[group][slot];
        short nodeId = nodeData[child][0];
        for (int index = 0; index < roster.length; index++) {
            // attrs[1] is compared as a short. -1 means no roster entry has the chosen node id.
            if ((short) roster[index].attrs[1] == nodeId) {
                return index;
            }
        }
        return -1;
    }

    private static void buildMemberList() {
        resetMenu(3);
        clearMenu(3);
        int count = 0;
        if (listMode == 2) {
            short groupId = (short) members[listEntries[listCursor]].attrs[1];
            int group = findNode(nodeData, groupId);
            // Slots 0 to 2 of a group node are header fields, so children start at slot 3. Walking
            // down adds lines in reverse slot order.
            for (int slot = nodeData[group].length - 1; slot >= 3; slot--) {
                short child = nodeData[group][slot];
                short nodeId;
                int recruit;
                if ((recruit = findRecruit(nodeId = nodeData[child][0])) >= 0) {
                    addTextLine((short) recruits[recruit].texts[0], 2560, 4, 3);
                    linkedEntries[count++] = nodeId;
                }
            }
            listCount = count;
        } else {
            short group = nodeData[findNode(nodeData, currentNode)][2];
            int slot = nodeData[group].length - 1;
            absentCount = 0;
            short firstId;
            // Slot 3 is checked separately: if its node has no member, its id is kept in
            // missingNodeId. The loop below stops before slot 3.
            if (findMember(firstId = nodeData[nodeData[group][3]][0]) < 0) {
                missingNodeId = firstId;
            }
            presentCount = 0;
            for (; slot > 3; slot--) {
                short child = nodeData[group][slot];
                int member;
                // presentCount counts every member found, but only members with attrs[6] bit 4 are
                // listed. Bit 2 picks style 2628 over 2624. listCount is not updated in this
                // branch.
                if ((member = findMember(nodeData[child][0])) >= 0) {
                    presentCount++;
                    short flags;
                    if (((flags = (short) members[member].attrs[6]) & 4) != 0) {
                        int style;
                        if ((flags & 2) != 0) {
                            style = 2628;
                        } else {
                            style = 2624;
                        }
                        addTextLine((short) members[member].texts[0], style, 4, 3);
                        listEntries[count++] = (short) member;
                    }
                } else {
                    absentCount++;
                }
            }
        }
        if (listMode == 1 && !menuCached) {
            redrawList();
            redrawMenu();
        }
    }

    private static boolean inputCooldownElapsed() {
        // Exactly 500 ms since the last input already counts as elapsed.
        if (System.currentTimeMillis() - lastInputTime >= 500L) {
            return true;
        }
        return false;
    }
}
