#!/usr/bin/env python3
"""Generate the placeholder resources info.bar and dataNNN.bar for the game.

Usage:  python3 tools/makedata.py            write src/main/resources/*.bar, then verify
        python3 tools/makedata.py --check    only verify the files already written
        python3 tools/makedata.py --out DIR  write to DIR instead

Standard library only; the output is byte-for-byte deterministic.
Layouts follow the readers in GameCanvas.java (loadIndex, readBlock, loadChunk, runPhase steps,
loadObjects, loadLookupTables, loadLevelLayouts, loadScripts), Sprite.loadData and
SoundManager.getStream. All content is placeholder: short labels, flat frames, one-note MIDI.
"""
import math, os, struct, sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
BLOCK_COUNT = 232          # loadIndex: highest id used is 231 (sheet of location 1)
BANK_COUNT = 34            # loadIndex: bankCache must reach bank 33 (stage data)

# ------------------------------------------------------------------ big-endian helpers
def be_i(*v): return b''.join(struct.pack('>i', x) for x in v)
def be_h(*v): return b''.join(struct.pack('>h', x) for x in v)

def short_array(rows, width):
    """readShortArray(stream, width): int rowCount, then rowCount*width shorts."""
    flat = [x for r in rows for x in r]
    assert all(len(r) == width for r in rows)
    return be_i(len(rows)) + be_h(*flat)

def short_table(rows, width):
    """readShortTable(stream, width): int rows, each a readShortArray(width)."""
    out = be_i(len(rows))
    for r in rows:
        assert len(r) % width == 0
        out += be_i(len(r) // width) + be_h(*r)
    return out

# ------------------------------------------------------------------ text groups (loadChunk)
def text_group(entries):
    """loadChunk: u16 count; per entry u8 len (255 -> u16 len) + bytes."""
    out = struct.pack('>H', len(entries))
    for t in entries:
        b = t.encode('ascii')
        out += (bytes([255]) + struct.pack('>H', len(b)) if len(b) >= 255 else bytes([len(b)])) + b
    return out

def group(gid, count, texts):
    """Group gid with `count` entries; texts maps text id (gid<<8|entry) -> text.
    Entries not given get a visible stand-in label."""
    assert all(t >> 8 == gid and (t & 255) < count for t in texts)
    return text_group([texts.get(gid << 8 | e, 'Text %04X' % (gid << 8 | e)) for e in range(count)])

CREDITS = 'Credits\nVersion X.            \nPlaceholder content\nfor testing only.\n\nThanks for playing!'
assert CREDITS.count('X') == 1   # updateAboutScreen replaces the first "X." with MIDlet-Version

TEXTS = {   # group -> (entry count, {text id: text}); groups not listed are empty
    7: (131, {  # location texts (block-37 column 7 = 0x0700), unpackBank(0, 7) at step 43
        **{0x0710 + i: 'Hotspot ' + c for i, c in enumerate('A B C D E F R1 R2 R3 G H I K'.split())},
        0x0720: 'A short message\nfor hotspot A.',
        0x0721: 'Dialogue line one.\nDialogue line two.\nDialogue line three.\nDialogue line four.\nDialogue line five.',
        0x0722: 'The right tool worked.', 0x0723: 'A close-up detail.',
        0x0724: 'The terminal is open.', 0x0725: 'Answer to the question.',
        0x0726: 'Show me some proof.', 0x0727: 'Case solved.',
        0x0728: 'Reaction text.', 0x0729: 'That is not it.',
        0x072A: 'Topic 1', 0x072B: 'Question 1',
        0x0730: 'Hotspot Z', 0x0731: 'Back to Location 12.', 0x0732: 'Nothing here.',
        0x0740: 'Item 1', 0x0741: 'Item 2', 0x0742: 'Item 3',
        0x0782: 'Cannot use that now.'}),
    12: (9, {0x0C00: 'Continue', 0x0C01: 'New game', 0x0C02: 'Options', 0x0C03: 'More games',
             0x0C04: 'Records', 0x0C05: 'Basics', 0x0C06: 'Help', 0x0C07: 'Credits',
             0x0C08: 'Exit'}),
    14: (10, {0x0E00: 'Sound', 0x0E01: 'Option A', 0x0E02: 'Option B', 0x0E03: 'Option C',
              0x0E04: 'Off', 0x0E05: 'Options', 0x0E08: 'Controls', 0x0E09: 'On'}),
    16: (25, {0x1000: 'Enable sound?', 0x1001: 'Rank 0', 0x1002: 'Press a key',
              0x1003: 'Loading', 0x1004: 'Fire: continue', 0x1005: 'Select', 0x1006: 'Back',
              0x1007: 'OK', 0x1008: 'Cancel', 0x1009: 'Yes', 0x100A: 'No', 0x100B: 'Save',
              0x100C: 'Quit', 0x100D: 'Resume', 0x100E: 'Overwrite the saved game?',
              0x100F: 'Records', 0x1010: 'Help', 0x1011: 'New game', 0x1012: 'Pick an item',
              0x1013: 'Use an item', 0x1014: 'Show an item', 0x1015: 'Choose',
              0x1016: 'Menu', 0x1017: 'Placeholder build.\nArt, text and sound\nare stand-ins.',
              0x1018: 'Placeholder case notes.'}),
    17: (37, {**{0x1100 + 3 * l + p: 'Help list %d, page %d.\nPlaceholder help text.' % (l + 1, p + 1)
                 for l in range(3) for p in range(3)},
              **{0x1120 + p: 'Page %d' % (p + 1) for p in range(3)}, 0x1124: 'Tips'}),
    18: (50, {0x1200: '# Inventory', 0x1203: 'Move and fire', 0x1206: 'Fire: close',
              0x120A: 'Inventory', 0x1210: 'Location 12', 0x1211: 'Location 1',
              0x1212: 'Location 0', 0x1213: 'Case file', 0x1214: 'Briefing',
              0x1215: 'Press fire to start', 0x1220: 'Items', 0x1221: 'Samples',
              0x1222: 'Evidence', 0x1230: 'Present', 0x1231: 'Ask again'}),
    19: (22, {0x1306: 'Score', 0x1307: 'Level 1', 0x1308: 'Level 2', 0x1309: 'Level 3',
              0x130A: 'Rank 1', 0x130B: 'Rank 2', 0x130C: 'Rank 3',
              0x130D: 'Short first case.', 0x130E: 'Normal case.', 0x130F: 'Hard case.',
              0x1312: 'Rank 4', 0x1313: 'Rank 5', 0x1314: 'Rank 6', 0x1315: 'Total'}),
    21: (4, {0x1500: 'Option 1', 0x1501: 'Option 3', 0x1502: 'Main menu', 0x1503: 'Saved'}),
    22: (37, {0x160D: 'Wrong code.'}),
    24: (1, {0x1800: 'Save'}),
    25: (16, {**{0x1900 + i: 'Notice %d' % (i + 1) for i in range(9)},
              **{0x190A + i: 'Wrong tool %d.' % (i + 1) for i in range(5)},
              0x190F: 'Keep trying.'}),
    26: (3, {0x1A00: 'Tool 1', 0x1A01: 'Tool 2', 0x1A02: 'Pick a tool'}),
    29: (12, {0x1D00: 'Hold fire: powder', 0x1D08: 'Hold fire: scrub', 0x1D0B: 'Hold fire: spray'}),
    32: (1, {0x2000: CREDITS}),
    33: (31, {0x2100: 'Terminal', **{0x211A + i: 'Nothing to see here.' for i in range(5)}}),
}

def text_block(gid):
    count, texts = TEXTS.get(gid, (0, {}))
    return group(gid, count, texts)

# ------------------------------------------------------------------ sprites (Sprite.loadData, little-endian)
PALETTES = [[0xFFC0C0C0], [0xFFFFFF00], [0xFF40C0FF], [0xFF808080]]   # 4 palettes: 1/2 = highlights

def sprite_block(frames, anims, palettes=PALETTES, line_spacing=2, letter_spacing=1):
    """frames: (w, h) list, colour index 0; anims: lists of frame numbers (duration 1, no flags)."""
    out = bytearray(struct.pack('<H', len(frames)))
    for w, h in frames:
        out += bytes((w, h, 0))
    out.append(len(anims))
    for a in anims:
        out.append(len(a))
        for f in a:
            out += struct.pack('<BBBbb', f, 1, 0, 0, 0)
    out += bytes((len(palettes), max(map(len, palettes))))
    for p in palettes:
        for argb in p:
            out += struct.pack('<I', argb)
    return bytes(out + bytes((line_spacing, letter_spacing)))

def sheet(n=24, w=16, h=16, nanims=24, alen=1, sizes=None):
    """Placeholder sheet: n frames of w x h (sizes overrides the first ones), anim a = frames a.."""
    frames = [(w, h)] * n
    if sizes:
        frames = list(sizes) + frames[len(sizes):]
    return sprite_block(frames, [[(a + j) % n for j in range(alen)] for a in range(nanims)])

def font(width, height):
    """initFonts: 224 glyphs for bytes 32..255, glyph 0 (space) width 0; widths 0..24 are
    overwritten by the game. Palettes 0..2 are used for plain / highlighted text."""
    return sprite_block([(0, height)] + [(width, height)] * 223, [[0]] * 3,
                        [[0xFFFFFFFF], [0xFFFFFF00], [0xFF40C0FF], [0xFF808080]])

SPRITES = {
    34: font(5, 8), 35: font(7, 10),                         # initFonts (fonts[0], fonts[1])
    91: sheet(1, 64, 32, 1), 92: sheet(1, 64, 32, 1),         # state 6 splash, anim 0 looped
    93: sheet(8, 32, 32, 8),                                  # openDialog(18/19/20, 93): rating
    94: sheet(2, 127, 60, 2),                                 # title art (onDemandSprites[2], type 21)
    189: sheet(2, 120, 4, 2, sizes=[(120, 4), (19, 7)]),     # menu art + "new" badge (type 22)
    # block 95 entries 0..9 -> uiSprites[i] (runPhase step 5)
    96: sheet(), 97: sheet(),
    98: sheet(24, 8, 8, 16),                                  # [2] cursor sheet, anim 10 = arrow
    99: sheet(),                                              # [3] help picture / tool frames 5-7
    100: sheet(16, 16, 16, 4),                                # [4] picker frames 0,2,9, anims 2/3
    101: sheet(24, 8, 8, 24),                                 # [5] UI sprite: label icons, bullets
    102: sheet(10, 5, 8, 4, 10),                              # [6] HUD digits, anim 2 = 10 frames
    103: sheet(8, 32, 32, 8),                                 # [7] evidence pictures
    104: sheet(4, 8, 8, 2, 2), 105: sheet(4, 8, 8, 1, 2),     # [8] spray/brush, [9] scrub tool
    **{114 + i: sheet(8, 32, 32, 8) for i in range(4)},      # category-1 item pictures (frame 5)
    121: sheet(8, 32, 32, 8),                                 # fallback evidence sheet
    132: sheet(8, 8, 8, 3, 4),                                # terminal cursor, anims 0/1/2
    140: sheet(1, 40, 60, 1),                                 # portrait of block-41 row 0
    230: sprite_block([(32, 24), (127, 108)], [[1], [0], [0], [0]], [[0xFF404040]] + PALETTES[1:]),  # location-12 sheet
    231: sprite_block([(127, 108)], [[0]], [[0xFF404040]] + PALETTES[1:]),  # location-1 sheet
}
BLOCK95 = list(range(96, 106))

# ------------------------------------------------------------------ block 36: UI tables (runPhase step 8)
def E(typ, value=-1, flags=0, x=0, y=0, w=0, h=0, link=-1):
    """One pageElements entry: type, value, flags, x, y, w, h, linked element."""
    return [typ, value, flags, x, y, w, h, link]

NONE = E(1)                                   # type 1 with text -1 draws nothing
BLACK = E(9, 0x000, 1, 0, 0, 128, 160)
CEN, MID, WRAP, BLINK, HIDE = 0x200, 0x800, 0x40, 0x4000, 0x1000

def page(n, **els):
    """Page with n elements; els maps 'e<index>' -> element, the rest are NONE."""
    return [els.get('e%d' % i, NONE) for i in range(n)]

PAGES = {
    0: page(13, e0=E(5, 0, 0, 2, 14, 124, 130), e3=E(7, 0, 0, 4, 18, 120, 12),
            e4=E(1, -1, CEN | MID, 16, 18, 96, 12), e5=E(2, 0, 0, 8, 34, 24, 10),
            e7=E(2, 0, 0, 96, 34, 24, 10), e12=E(9, 0x888, 2, 40, 50, 48, 48)),
    2: page(2, e0=E(4, 0, 8, 4, 40, 120, 60)),                    # inventory list
    3: page(2, e0=E(4, 0, 8, 4, 30, 120, 80)),                    # interrogation list
    4: page(2, e0=E(4, 0, 8, 4, 60, 120, 50)),                    # partner menu
    5: [BLACK, E(21, 0, 0, 0, 0, 128, 147), E(1, 0x1002, BLINK | MID | CEN, 0, 130, 128, 12, 1)],
    6: [BLACK, E(21, 0, 0, 0, 0, 128, 60), E(22, 0, 0, 4, 60, 120, 4), E(5, 0, 0, 4, 64, 120, 80),
        E(4, 0, 16, 4, 66, 120, 78), E(22, 1, HIDE, 109, 66, 19, 7, 0)],
    7: [BLACK, E(0, 0x0C07, CEN, 0, 0, 128, 12)],
    8: page(10, e0=E(9, 0x000, 1, 0, 120, 128, 40), e3=E(20, 4, 0, 0, 148, 12, 11),   # bottom panel: the
            e4=E(20, 3, 0, 116, 148, 12, 11), e5=E(20, 0, 0, 58, 148, 12, 11),        # hover label e8 lies
            e7=E(1, 0x1203, CEN | MID, 24, 148, 80, 11), e8=E(1, -1, CEN | MID, 0, 122, 128, 12)),  # on panel e0
    10: page(10, e1=E(20, 10, 0, 2, 2, 12, 11), e2=E(2, 0, 0, 16, 2, 16, 11),     # case HUD: icons and
             e4=E(2, 0, 0, 34, 2, 16, 11), e5=E(20, 10, 0, 66, 2, 12, 11),       # counts (updateCaseCounts)
             e6=E(2, 0, 0, 80, 2, 16, 11), e8=E(2, 0, 0, 98, 2, 16, 11)),
    11: page(1, e0=E(5, 0, 0, 24, 30, 80, 80)),                   # tool wheel
    12: page(12, e0=BLACK, e1=E(24, 0, 0, 4, 16, 40, 60), e2=E(5, 0, 0, 48, 16, 76, 60),
             e3=E(20, 0, 0, 56, 120, 16, 8), e5=E(1, 0x1213, WRAP | CEN, 48, 18, 76, 12),
             e6=E(1, 0x1214, WRAP | CEN, 48, 32, 76, 12), e7=E(1, 0x1215, WRAP | CEN, 4, 80, 120, 40),
             e8=E(1, -1, CEN | MID, 0, 0, 128, 14), e9=E(1, 0x1002, BLINK | CEN | MID, 0, 140, 128, 12, 0),
             e10=E(20, 10, 0, 112, 142, 8, 8), e11=E(1, 0x1003, CEN | MID, 0, 140, 128, 12)),
    14: [E(20, 10, 0, 0, 0, 16, 8)],                               # box arrow
    18: page(6, e0=BLACK, e1=E(16, 0, 0, 0, 0, 127, 147), e5=E(1, -1, CEN | MID, 0, 20, 128, 12)),
    19: [BLACK],
    20: page(14, e0=BLACK, e4=E(1, 0x1306, 0, 4, 4, 60, 12), e5=E(1, 0x1307, 0, 64, 4, 60, 12),
             e9=E(2, 0, 0, 60, 60, 30, 12), e11=E(2, 0, 0, 60, 80, 30, 12), e13=E(3, 0, 0, 40, 100, 60, 12)),
    21: page(21, e0=BLACK, e6=E(1, 0x1307, CEN, 0, 20, 128, 12),
             **{'e%d' % (7 + 3 * k): E(1, t, 0, 8, 40 + 16 * k, 60, 12)
                for k, t in enumerate([0x130A, 0x130B, 0x130C, 0x1312, 0x1315])},
             **{'e%d' % (8 + 3 * k): E(2, 0, 0, 80, 40 + 16 * k, 40, 12) for k in range(5)}),
    22: page(13, e0=BLACK, e1=E(9, 0x222, 1, 0, 60, 128, 87), e2=E(0, 0x0E05, CEN | MID, 0, 20, 128, 14),
             e4=E(12, 0x036, 0x06C, 2, 77, 124, 11),
             **{'e%d' % (5 + k): E(0, 0x0E00 + k, 516, 4, 77 + 19 * k, 70, 11) for k in range(4)},
             **{'e%d' % (9 + k): E(0, 0x0E09, 520, 74, 77 + 19 * k, 50, 11) for k in range(4)}),
    23: page(8, e0=BLACK, e1=E(9, 0x222, 1, 0, 14, 128, 133), e3=E(0, -1, CEN | MID, 0, 0, 128, 14),
             e5=E(1, -1, 0, 4, 18, 120, 40), e6=E(8, 0x1100, WRAP, 2, 63, 124, 70),
             e7=E(0, -1, CEN | MID, 0, 134, 128, 12)),
    24: page(2, e0=BLACK, e1=E(1, 0x0C07, CEN, 0, 0, 128, 12)),
    25: page(8, e0=BLACK, e2=E(0, 0x1011, CEN | MID, 0, 10, 128, 14), e4=E(4, 0, 8, 4, 30, 120, 50),
             e7=E(0, 0x130D, WRAP | CEN, 4, 90, 120, 50)),
}
PAGES[1] = PAGES[0]
# Category 0 (page 0) sets element windowRows(0) = 7 to flags 2 and lists the case file's fields on
# list page 4, so there element 7 is that list; category 1/2 (page 1) keep the counter in 5/7.
PAGES[0] = PAGES[1][:7] + [E(4, 0, 0, 4, 34, 120, 80)] + PAGES[1][8:]
ACTIONS = {5: (0, 0), 6: (14, 13), 7: (10, 0), 21: (10, 0), 22: (12, 11), 23: (10, 0), 25: (10, 13)}
T0 = [-1, -1, 0x85, -1, 4, 2560, 8, 14, 40, 100, 100, -1, 10, 0]
TEMPLATES = [T0, [0] * 11 + [-1, 0, 0], [0] * 11 + [-1, 0, 0],
             [0x1213, 0x1018] + T0[2:], T0,                                       # 3 '*' box
             [0x1010, -1, 0x85, -1, 4, 2560, 8, 14, 30, 100, 110, 3, 10, 13],     # 5 help box
             T0, [0] * 11 + [-1, 0, 0],
             [-1, -1, 0x85, -1, 6, 2560, 8, 14, 30, 100, 120, 1, 10, 13],        # 8 pause
             [0x100E, -1, 0x85, -1, 6, 2560, 8, 14, 40, 100, 100, 4, 10, 13],    # 9 overwrite
             T0]
COMMANDS = {  # commandTable rows: (status, text id, command, mody)
    0: [(1, 0x0C00, 10, 0), (4, 0x0C01, 2, 0), (1, 0x0C03, 20, 0), (4, 0x0C02, 24, 0),
        (1, 0x0C04, 13, 0), (4, 0x0C06, 9, 0), (4, 0x0C07, 1, 0), (4, 0x0C08, 11, 0)],
    1: [(4, 0x100D, 38, 0), (1, 0x1500, 38, 0), (1, 0x1800, 35, 0), (1, 0x1501, 38, 0),
        (4, 0x0C02, 24, 0), (4, 0x1502, 34, 0)],
    2: [(4, 0x1307, 8, 0), (4, 0x1308, 8, 1), (2, 0x1309, 8, 2)],
    3: [(4, 0x0C05, 15, 0), (4, 0x0E08, 16, 0), (4, 0x1124, 17, 0)],
    4: [(4, 0x1009, 37, 0), (4, 0x100A, 38, 0)],
    13: [(4, 0x1220, 42, 0), (4, 0x1221, 43, 0), (4, 0x1222, 44, 0)],
    14: [(4, 0x1230, 41, 0), (4, 0x1231, 39, 0)],
}
SOFTKEYS = {  # soft-key rows: (text id, command, click)
    1: (0x1006, 0, 0), 2: (0x1006, 0, 0), 3: (0x1006, 0, 0), 5: (0x1005, 0, -1),
    8: (0x1007, 0, 0), 9: (0x1007, 0, 0), 10: (0x1006, 38, 0), 11: (0x100B, 26, 1),
    12: (0x1008, 27, 0), 13: (0x1007, 0, -1), 14: (0x100C, 11, 0), 15: (0x1016, 22, 1),
    23: (0x1006, 0, 0), 24: (0x1007, 0, 0)}

def ui_tables():
    """runPhase step 8: pageSoftKeys, pageElements, window templates, commandTable, soft keys."""
    out = short_table([list(ACTIONS.get(p, (0, 0))) + [0] for p in range(26)], 3)
    out += short_table([sum(PAGES.get(p, page(4)), []) for p in range(26)], 8)
    out += short_array(TEMPLATES, 14)
    out += short_table([[v for e in COMMANDS.get(r, []) for v in e] for r in range(15)], 4)
    return out + short_array([SOFTKEYS.get(r, (-1, 0, -1)) for r in range(25)], 3)

# ------------------------------------------------------------------ blocks 37-43, 70, 95
LOC = {  # block-37 rows: state, saved, name, objects, scripts, lookup, layouts, text, 0, unit, objs, scripts
    0: [2, 0, 0x1212, 200, 226, 220, 223, -1, 0, -1, 1, 0],
    1: [2, 0, 0x1211, 201, 227, 221, 224, 0x0700, 0, -1, 14, 3],
    12: [2, 0, 0x1210, 212, 228, 222, 225, 0x0700, 0, -1, 23, 20]}

def stages():
    """runPhase step 21: locationRecords (13 rows x 12), locationItemIds (13 empty), stageCellRefs (5 empty).
    Column 3 = 200 + row for every row so computeLayerOrder gives the identity."""
    rows = [LOC.get(r, [0, 0, -1, 200 + r, 0, 0, 0, -1, 0, -1, 0, 0]) for r in range(13)]
    return short_array(rows, 12) + short_table([[]] * 13, 1) + short_table([[]] * 5, 1)

def items():
    """runPhase step 38: itemTable, itemEntries (91 rows x 3), discarded table."""
    table = [[0] * 26] + [[0, name, 0, -1, 0, -1, 0, -1, 0, 0, 0, frame, 0, 0]
                          for name, frame in ((0x0740, -1), (0x0741, -1), (0x0742, 0))]
    table[1] += [0, 0, 1, 0x0740]   # field 8 set: the inventory enables row 0 only for such a case file
    stats = [[0, 0, 0] for _ in range(91)]
    stats[2], stats[87], stats[4] = [4, 0x0100, 0], [4, 0x0200, 0], [4, 0x0300, 0]
    return short_table(table, 2) + short_array(stats, 3) + be_i(0)

def tools():          # runPhase step 39: toolEntries, rows x 6
    return short_array([[1, 0x1A00, 0x1A00, 0x1A02, 6, 0], [1, 0x1A01, 0x1A01, 0x1A02, 7, 0]], 6)

def help_lists():     # runPhase step 36: helpLists, 3 lists of [picture type, frame, text, counter]
    return short_table([[v for p in range(3) for v in ((19 if p == 0 else -1), 5, 0x1100 + 3 * l + p, 0x1120 + p)]
                        for l in range(3)], 4)

def portraits():      # runPhase step 48: characterRecords, row 0 = 24 shorts with n = 0
    row = [0, 0x1213, 0x1214, 140, 0] + [40, 60, 0] * 5 + [40, 60] + [0, 0x1215]
    assert len(row) == 24
    return short_table([row], 1)

def save_sizes():     # runPhase step 12: saveSectionSizes = save section sizes ([11..23] set by code)
    return short_array([[v] for v in [24, 2, 2, 84, 3, 13, 13, 2, 285, 144, 0] + [0] * 21], 1)

OPSIZE = {101: 14, 103: 6, 104: 4, 105: 6, 108: 4, 109: 6, 110: 2, 119: 2, 121: 4, 122: 6, 123: 4,
          124: 4, 125: 2, 126: 4, 128: 4, 129: 6, 130: 4, 132: 2, 134: 4, 145: 4, 146: 6, 147: 4,
          148: 4, 149: 8, 152: 8, 153: 3, 154: 8, 155: 8, 157: 2, 162: 6, 167: 2, 170: 4, 173: 2,
          176: 6}

def defs_block():
    """runPhase step 20 (block 43): objectDefData (8 object definitions x [sheet, 0, category,
    renderType]), objectDefOffsets (offset of each definition), commandArgSizes (operand bytes of
    opcodes 100..177, used by loadScripts and the interpreter)."""
    defs = [[-1, 0, 0, 0], [-1, 0, 1, 0], [230, 0, 3, 0], [231, 0, 3, 0],
            [-1, 0, 7, 0], [-1, 0, 5, 0], [-1, 0, 9, 0], [-1, 0, 8, 0]]
    flat = [v for d in defs for v in d]
    sizes = bytes(OPSIZE.get(op, 0) for op in range(100, 178))
    return (be_i(len(flat), *flat) + be_i(len(defs), *range(0, 4 * len(defs), 4))
            + be_i(len(sizes)) + sizes)

def sine():           # runPhase step 20 (block 70): 91 shorts, 16384 * sin(i degrees)
    return short_array([[round(16384 * math.sin(math.radians(i)))] for i in range(91)], 1)

# ------------------------------------------------------------------ level data (bank 33)
def obj(defn, oid, x=0, y=0, a5=0, a6=0, extras=()):
    """loadObjects / Sprite2.read record, little-endian: def, id, x, y, L, attr4..7, extras."""
    return (struct.pack('<hhhh', defn, oid, x, y) + bytes([len(extras) + 4])
            + struct.pack('<hhhh', 3, a5, a6, 0) + b''.join(struct.pack('<i', e) for e in extras))

def level(flags, star, hash_, soft_l, soft_r, music=-1, w=128, h=108):
    return obj(0, 32, extras=(0, w, h, 0, w // 2, h // 2, flags, -1, star, hash_, soft_l, soft_r, music, w, h))

def hot(oid, x, y, w, h, label, filt=1, tool=-1, status=-1, a6=6):
    return obj(1, oid, x, y, a6=a6, extras=(0, 0, w, h, filt, tool, label, status))

def prop(defn, oid, x, y, anim, reveal=1):
    return obj(defn, oid, x, y, a5=anim, a6=6, extras=(0, 0, 0, reveal, 0))

def other(defn, oid, e0=0, e1=0, e2=0, a6=0):
    return obj(defn, oid, a6=a6, extras=(e0, e1, e2, 0, 0))

def lookup(rows):
    """loadLookupTables, big-endian: int tables, per table int len + len bytes (sorted by [0])."""
    assert [r[0] for r in rows] == sorted(r[0] for r in rows)
    return be_i(len(rows)) + b''.join(be_i(len(r)) + bytes(r) for r in rows)

ONE_CELL = be_i(1, 0)   # loadLevelLayouts: 1 cell with no entries (tile 128 x 108)

def op(code, *args):
    """One script command: u16le opcode + operands; ('i', v) packs a 32-bit operand."""
    body = b''.join(struct.pack('<i', a[1]) if isinstance(a, tuple) else struct.pack('<h', a) for a in args)
    assert len(body) == OPSIZE.get(code, 0), code
    return struct.pack('<H', code) + body

def say(text, portrait=-1, layout=0):   # 101: dialogue (arg 2 must be 2)
    return op(101, text, 2, layout, portrait, 0, -1, 0)

def scripts(cmd_lists):
    """loadScripts, little-endian: u16 count; per script u16 id, u8 tracks=1, 0, 0;
    track kind 0, flag 0, u16 records=1; record u16 tick 0, u8 count, commands. Ids 1..n."""
    out = struct.pack('<H', len(cmd_lists))
    for sid, cmds in enumerate(cmd_lists, 1):
        out += struct.pack('<HBBBBBHHB', sid, 1, 0, 0, 0, 0, 1, 0, len(cmds)) + b''.join(cmds)
    return out

def reveal(kind, mask):   # 105 open the reveal game, 104 wait for "revealed", 107 close it
    return [op(105, kind, ('i', mask)), op(104, 9, 0), op(107)]

L12_OBJECTS = [
    level(0x01010031, 1, 1, 0, 15),
    *[hot(40 + i, 8 + 32 * (i % 4), 20 + 32 * (i // 4) - 4 * (i // 8), 16, 16, 0x0710 + i,
          tool=0 if i == 4 else -1, status=0x0710 + i) for i in range(12)],
    hot(52, 0, 0, 1, 1, -1, a6=0),                                  # terminal success holder
    hot(53, 48, 40, 32, 24, 0x071C, filt=0x80, status=0x071C),      # close-up hotspot K
    prop(2, 60, 0, 0, 0), prop(2, 61, 48, 42, 1, 0x20000),          # background, spray target
    prop(2, 62, 48, 42, 1, 0x100000), prop(2, 63, 48, 42, 1, 0x400000),
    other(4, 70, 0x072A, a6=4), other(5, 71, 0x072B, 1, 0),         # topic, question
    other(6, 72, 0x0728, 0x0729, 0), other(7, 73, 4, 0, 0)]         # reaction, evidence key
L12_LOOKUP = ([[s] for s in range(1, 21)]
              + [[40 + i, 0, 0, i + 1, 0 if i == 0 else 20 + i] for i in range(12)]  # fire, hover row
              + [[52, 0, 0, 14, 32], [53, 0, 0, 14, 33], [70, 0, 0, 15, 17, 35, 37], [71, 0, 0, 15, 16],
                 [72, 0, 0], [73, 0, 0, 19, 20], [74, 0, 39], [75, 0, 0, 18, 34, 36]])
L12_SCRIPTS = [
    [op(132, 80)],                               # S1 hover A: click
    [say(0x0720)],                               # S2 A: message
    [op(108, 1, 1)],                             # S3 B: travel to location 1
    [say(0x0721, 0)],                            # S4 C: dialogue with portrait row 0
    [op(134, 0, 74)],                            # S5 D: interrogation, node 74
    [say(0x0722)],                               # S6 E: right tool result
    # S7 F: close-up. Bit 0x80000 keeps updateState's bottom-strip check from resetting the type-3
    # cursor flags (and their bit 0x80) to the location's, which made leaving pop the location's level.
    [op(170, ('i', 0x010900A3))],
    reveal(1, 0x20000), reveal(6, 0x100000), reveal(8, 0x400000),   # S8-S10 reveal games
    [op(167, 5)], [op(113)], [op(118)],          # S11 terminal, S12 rating, S13 end
    [say(0x0724)], [say(0x0723)],                # S14 terminal ok, S15 K close-up detail
    [say(0x0725, 0)], [say(0x0726, 0, 0x100)],   # S16 answer, S17 evidence demand (partner)
    [say(0x0727, 0), op(135)], [op(135)],        # S18 solved + leave, S19 leave
    [op(102)]]                                   # S20 evidence-key trigger (never fires)
L1_OBJECTS = ([level(0x01010031, 0, 0, 0, 15), hot(40, 48, 40, 32, 24, 0x0730, status=0x0730),
               prop(3, 60, 0, 0, 0)] + [hot(41 + k, 0, 0, 1, 1, -1, a6=0) for k in range(11)])
L1_LOOKUP = [[1], [2], [3], [40, 0, 0, 1, 0]] + [[41 + k, 0, 0] for k in range(10)] + [[51, 0, 0, 3]]
L1_SCRIPTS = [[say(0x0731), op(108, 1, 12)], [say(0x0732)], [say(0x0724)]]

LEVEL_BLOCKS = {
    200: level(0x01010031, 0, 0, 0, 0), 220: be_i(0), 223: ONE_CELL, 226: struct.pack('<H', 0),
    201: b''.join(L1_OBJECTS), 221: lookup(L1_LOOKUP), 224: ONE_CELL, 227: scripts(L1_SCRIPTS),
    212: b''.join(L12_OBJECTS), 222: lookup(L12_LOOKUP), 225: ONE_CELL, 228: scripts(L12_SCRIPTS)}

# ------------------------------------------------------------------ sounds (SoundManager.getStream)
def midi(note):
    """Smallest SMF: format 0, one track, one quarter note. First byte 'M' -> audio/midi."""
    track = bytes([0, 0x90, note, 64, 0x60, 0x80, note, 64, 0, 0xFF, 0x2F, 0])
    return b'MThd' + be_i(6) + be_h(0, 1, 96) + b'MTrk' + be_i(len(track)) + track

# ------------------------------------------------------------------ bank layout
FILLER = sprite_block([], [])   # unused ids: reads as an empty text group and an empty sprite
BANKS = {
    0: list(range(0, 10)), 1: list(range(10, 16)), 2: list(range(16, 20)), 3: [33],
    # unpackBank(4, -1) at boot unpacks ids 20..33: its eight fillers stand for groups 26..33, which
    # readBlock takes from their own banks, so the remarks of group 33 are there during play.
    4: list(range(20, 26)) + ['filler'] * 8, 5: [32], 6: list(range(26, 32)),
    7: [34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 70, 95] + BLOCK95,
    8: list(range(71, 91)), 9: [91, 92],
    10: [93, 94, 114, 115, 116, 117, 121, 132, 140, 189, 230, 231, 'filler'],
    33: [200, 201, 212, 220, 221, 222, 223, 224, 225, 226, 227, 228]}
WHOLE_BANKS = (1, 2, 3, 4, 5, 6)   # unpackBank(bank, -1): ids contiguous, position = id - first

def block(bid):
    if bid == 'filler':
        return FILLER
    if bid <= 33:
        return text_block(bid)
    if bid in SPRITES:
        return SPRITES[bid]
    if 71 <= bid <= 90:
        return midi(48 + bid - 71)
    if bid in LEVEL_BLOCKS:
        return LEVEL_BLOCKS[bid]
    return {36: ui_tables, 37: stages, 38: items, 39: tools, 40: help_lists, 41: portraits,
            42: save_sizes, 43: defs_block, 70: sine,
            95: lambda: short_array([[i] for i in BLOCK95], 1)}[bid]()

def build():
    files, index = {}, [None] * BLOCK_COUNT
    for bank, ids in BANKS.items():
        chunks = [block(b) for b in ids]
        files['data%03d.bar' % bank] = be_i(len(chunks)) + b''.join(be_i(len(c)) + c for c in chunks)
        for pos, b in enumerate(ids):
            if b != 'filler':
                index[b] = bank << 24 | pos
    fill = 10 << 24 | BANKS[10].index('filler')
    index = [fill if e is None else e for e in index]
    files['info.bar'] = bytes([BANK_COUNT]) + be_i(BLOCK_COUNT, *index)
    return files

# ------------------------------------------------------------------ verifier (same container logic)
class Reader:
    """GameCanvas.loadIndex / readBlock over the written files."""
    def __init__(self, d):
        self.d = d
        info = open(os.path.join(d, 'info.bar'), 'rb').read()
        self.banks_n = info[0]
        n = struct.unpack('>i', info[1:5])[0]
        ents = struct.unpack('>%di' % n, info[5:5 + 4 * n])
        self.index = [((e >> 24) & 0x7F, e & 0xFFFFFF) for e in ents]
        self.cache = {}

    def bank(self, b):
        if b not in self.cache:
            raw, chunks, p = open(os.path.join(self.d, 'data%03d.bar' % b), 'rb').read(), [], 4
            for _ in range(struct.unpack('>i', raw[:4])[0]):
                ln = struct.unpack('>i', raw[p:p + 4])[0]
                chunks.append(raw[p + 4:p + 4 + ln]); p += 4 + ln
            assert p == len(raw), 'trailing bytes in bank %d' % b
            self.cache[b] = chunks
        return self.cache[b]

    def read(self, i):
        b, pos = self.index[i]
        return self.bank(b)[pos]

class BE:
    def __init__(self, data): self.d, self.p = data, 0
    def take(self, fmt):
        v = struct.unpack_from('>' + fmt, self.d, self.p); self.p += struct.calcsize('>' + fmt)
        return v if len(v) > 1 else v[0]
    def short_array(self, w): n = self.take('i'); return [self.take('h') for _ in range(n * w)]
    def short_table(self, w): return [self.short_array(w) for _ in range(self.take('i'))]
    def int_array(self): return [self.take('i') for _ in range(self.take('i'))]
    def end(self): assert self.p == len(self.d), 'block has %d extra bytes' % (len(self.d) - self.p)

def parse_group(data):      # loadChunk
    r, out = BE(data), []
    for _ in range(r.take('H')):
        ln = r.take('B')
        ln = r.take('H') if ln == 255 else ln
        out.append(data[r.p:r.p + ln]); r.p += ln
    r.end()
    return out

def parse_sprite(d):        # Sprite.loadData
    n = d[0] | d[1] << 8; p = 2 + 3 * n
    anims, na = [], d[p]; p += 1
    for _ in range(na):
        anims.append([d[p + 1 + 5 * k] for k in range(d[p])]); p += 1 + 5 * d[p]
    pals, cols = d[p], d[p + 1]; p += 2 + 4 * pals * cols + 2
    assert p == len(d) and pals >= 1 and cols >= 1, 'bad sprite'
    assert all(f < n for a in anims for f in a), 'animation frame out of range'
    return n, anims

def parse_scripts(d, opsize):   # loadScripts (one pass, little-endian)
    p, ids = 2, []
    for _ in range(d[0] | d[1] << 8):
        ids.append(d[p] | d[p + 1] << 8); tracks = d[p + 2]; p += 5
        for _ in range(tracks):
            kind = d[p]; p += 2 + (2 if kind == 2 else 0)
            recs = d[p] | d[p + 1] << 8; p += 2
            for _ in range(recs):
                cnt = d[p + 2]; p += 3
                for _ in range(cnt):
                    code = d[p] | d[p + 1] << 8; p += 2
                    assert code >= 100, 'opcode < 100 not used here'
                    p += opsize[code - 100]
    assert p == len(d)
    return ids

REQUIRED = (list(range(0, 44)) + list(range(70, 106)) + [114, 115, 116, 117, 121, 132, 140, 189,
            200, 201, 212] + list(range(220, 229)) + [230, 231])

def check(d, errors):
    R = Reader(d)
    def need(cond, msg):
        if not cond: errors.append(msg)
    need(R.banks_n >= 34 and len(R.index) >= 232, 'info.bar too small')
    filler = max(set(R.index), key=R.index.count)      # the shared entry of unused ids
    for i in REQUIRED:        # every block id the specs list has its own chunk
        need(R.index[i] != filler and len(R.read(i)) > 0, 'block %d missing' % i)
    # allocChunkCache sums chunk counts of banks 0..7; must exceed every text group id
    need(sum(len(R.bank(b)) for b in range(8)) > 33, 'chunkTable too small')
    # whole-bank unpack: first id of the bank, contiguous, position = id - first
    for b in WHOLE_BANKS:
        ids = [i for i, (bb, _) in enumerate(R.index) if bb == b]
        need(ids == list(range(ids[0], ids[0] + len(ids))) and
             all(R.index[i][1] == i - ids[0] for i in ids), 'bank %d not contiguous' % b)
    groups = {g: parse_group(R.read(g)) for g in range(34)}
    for g, (cnt, texts) in TEXTS.items():
        need(len(groups[g]) >= cnt, 'group %d has %d entries' % (g, len(groups[g])))
    for t in [0x1000, 0x1003, 0x1017, 0x0E04, 0x0E09, 0x0C03, 0x0C05, 0x0E08, 0x1124, 0x1306,
              0x1307, 0x1309, 0x130D, 0x130F, 0x1503, 0x1206, 0x1800, 0x2000, 0x1004, 0x1203,
              0x1624, 0x190F, 0x0782, 0x211E, 0x1A02, 0x1016]:
        need((t & 255) < len(groups[t >> 8]), 'text %04X missing' % t)
    credits = groups[32][0]
    need(credits.index(b'X.') + 8 < len(credits), 'no room after the version marker')
    for s in [34, 35, 91, 92, 93, 94, 121, 132, 140, 189, 230, 231] + BLOCK95 + list(range(114, 118)):
        try:
            n, anims = parse_sprite(R.read(s))
            need(s not in (34, 35) or n == 224, 'font %d needs 224 glyphs' % s)
        except Exception as e:
            errors.append('sprite %d: %s' % (s, e))
    need(len(parse_sprite(R.read(102))[1][2]) >= 1, 'HUD digits need anim 2')
    need(len(parse_sprite(R.read(132))[1][2]) >= 2, 'terminal cursor anim 2')
    r = BE(R.read(36))       # step 8
    actions, buttons = r.short_table(3), r.short_table(8)
    tpl, cmds, soft = r.short_array(14), r.short_table(4), r.short_array(3); r.end()
    need(len(actions) >= 26 and len(buttons) >= 26 and len(tpl) >= 11 * 14 and len(cmds) >= 15
         and len(soft) >= 25 * 3, 'block 36 tables too small')
    for p, n in {0: 13, 1: 13, 2: 2, 3: 2, 4: 2, 5: 3, 6: 6, 8: 10, 12: 12, 18: 6, 20: 14,
                 21: 21, 22: 13, 23: 8, 25: 8}.items():
        need(len(buttons[p]) >= 8 * n, 'page %d needs %d elements' % (p, n))
    need(tpl[8 * 14 + 11] == 1 and len(cmds[2]) == 12, 'pause template / difficulty row')
    for row in cmds:          # findCommand matches by text id
        tids = row[1::4]
        need(len(set(tids)) == len(tids), 'duplicate text id in a command row')
    r = BE(R.read(37)); st = r.short_array(12); r.short_table(1); r.short_table(1); r.end()
    need(len(st) >= 13 * 12 and all(st[12 * i + 3] == 200 + i for i in range(13)), 'block 37 rows')
    r = BE(R.read(38)); it = r.short_table(2); es = r.short_array(3); r.short_table(1); r.end()
    need(len(es) >= 273 and len(it[0]) >= 25, 'block 38')
    r = BE(R.read(39)); r.short_array(6); r.end()
    r = BE(R.read(40)); need(len(r.short_table(4)) >= 3, 'block 40'); r.end()
    r = BE(R.read(41)); a2 = r.short_table(1); r.end()
    need(len(a2[0]) == 24 and a2[0][0] == 0, 'block 41 row 0')
    r = BE(R.read(42)); hp = r.short_array(1); r.end()
    need(len(hp) >= 32 and hp[9] == 2 * sum(len(x) for x in it), 'block 42 sizes')
    r = BE(R.read(43)); cand, times = r.int_array(), r.int_array()
    opsize = R.read(43)[r.p + 4:]; need(len(opsize) == struct.unpack_from('>i', R.read(43), r.p)[0], 'block 43')
    r = BE(R.read(70)); need(len(r.short_array(1)) == 91, 'sine'); r.end()
    r = BE(R.read(95)); ids95 = r.short_array(1); r.end()
    need(6 <= len(ids95) <= 10, 'block 95 count')
    for s in range(71, 91):
        need(R.read(s)[:1] in (b'M', b'R', b'#', b'I'), 'sound %d' % s)
    for loc in (0, 1, 12):    # level blocks named by block-37 rows
        row = st[12 * loc:12 * loc + 12]
        data, n, p = R.read(row[3]), 0, 0
        while p < len(data):  # loadObjects record walk
            need(cand[times[struct.unpack_from('<h', data, p)[0]] + 2] in range(13), 'category')
            p += 17 + 4 * (data[p + 8] - 4); n += 1
        need(p == len(data) and n == row[10], 'location %d object count' % loc)
        lk = BE(R.read(row[5])); tabs = [[lk.take('B') for _ in range(lk.take('i'))] for _ in range(lk.take('i'))]
        lk.end()
        ids = parse_scripts(R.read(row[4]), opsize)
        need(len(ids) <= row[11] or (loc == 0 and not ids), 'location %d script count' % loc)
        need(all(tabs[k] == [k + 1] for k in range(len(ids))), 'location %d script rows' % loc)
        ml = BE(R.read(row[6])); [[ml.short_array(1) for _ in range(ml.take('i'))] for _ in range(ml.take('i'))]
        ml.end()
        if row[7] != -1:
            need(len(groups[row[7] >> 8]) >= 131, 'location text group')
    for i in range(BLOCK_COUNT):
        R.read(i)             # every index entry points at an existing chunk

def main(argv):
    out = argv[argv.index('--out') + 1] if '--out' in argv else OUT
    if '--check' not in argv:
        os.makedirs(out, exist_ok=True)
        for name, data in sorted(build().items()):
            with open(os.path.join(out, name), 'wb') as f:
                f.write(data)
            print('%-12s %7d bytes' % (name, len(data)))
    errors = []
    try:
        check(out, errors)
    except Exception as e:   # a reader ran off the end of a block, a file is missing, ...
        errors.append('%s: %s' % (type(e).__name__, e))
    for e in errors:
        print('CHECK FAILED:', e)
    print('check: %s' % ('OK' if not errors else '%d problem(s)' % len(errors)))
    return 1 if errors else 0

if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
