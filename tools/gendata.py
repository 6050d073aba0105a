#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, read as ../shared/DATA.md says.

Art and sound are blank placeholders; texts, menus, key tables and track data are the
plainest that let every job run. Run from the project root: python3 tools/gendata.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def utf(text):
    raw = text.encode("utf-8")
    return struct.pack(">H", len(raw)) + raw


# Texts by index; "%n" is filled in by the code, 0x14/0x15 are wrapText's two-column codes.
TEXTS = {
    0: "Menu", 1: "Main menu", 2: "Version 1.0",
    3: "Four winter events for one to four players: biathlon, slalom, ski jump and bobsleigh.",
    4: "Up and down move through a menu, fire selects and the right soft key goes back.\n\n"
       "Tournament: every player takes part in all four events and the points decide.\n"
       "Single event: the players take part in one event.\n"
       "Training: one player tries one event.\n\n"
       "In a game the right soft key pauses.",
    5: "Options", 6: "Help", 7: "About", 8: "Score tables", 9: "Players: %1", 10: "Quit",
    11: "Reset scores", 12: "Sound", 13: "Vibration", 14: "Lights", 15: "Resume",
    16: "How to play", 17: "Back",
    18: "Done", 19: "Delete", 20: "Continue", 21: "Tournament", 22: "Single event", 23: "Yes",
    24: "No", 25: "%1?", 26: "Select", 27: "Back", 28: "Change", 29: "Exit", 30: "Resume",
    31: "On", 32: "Off", 33: "Training", 34: "Pause", 35: "Players", 36: "Start",
    37: "Choose event", 38: "Sound on", 43: "%1. %2\n%3 points", 44: "Menu", 46: "Record",
    47: "New record!", 48: "Loading", 49: "OK", 53: "Tournament", 54: "Biathlon", 55: "Slalom",
    56: "Ski jump", 57: "Bobsleigh",
    60: "Press left or right as each marker reaches you: a wrong or late key costs speed. "
        "At each of the three stops key in the five digits shown; a wrong digit adds 5 s.",
    61: "Steer with left and right through the gates. A missed gate adds 5 s.",
    62: "Press 5 on the in-run to crouch and 5 again to jump: the gauge shows the power. "
        "Keep your balance in the air with left and right and press 5 to prepare the landing.",
    63: "Steer with left and right to keep the sled in the channel.",
    64: "Ski and shoot.", 65: "Through the gates.", 66: "Fly far.", 67: "Down the ice channel.",
    69: "m", 70: " points", 71: "%1 points, %2", 72: "%1 (%2)", 73: "\x14%1 %2\x15%3",
    74: "\x14%1 %2 %3\x15%4", 75: "%1\n%2\nRecord: %3\n%5 (%4)", 76: "Tournament results",
    78: "First jump", 79: "Second jump", 81: "Ready", 82: "Set", 83: "Go!", 88: "Standings",
    89: "Try again?", 90: "Press fire to start", 91: "+%1 s", 92: "Retry", 93: "Split %1",
    94: "Game", 95: "Skip",
}
SECTIONS = [0, 1, 94, 95, 96]  # section s is textTable[SECTIONS[s] .. SECTIONS[s + 1] - 1]

# Key codes + 20: up 19, down 18, left 17, right 16, fire 15, left soft 14, right soft 13,
# digits '0'..'9' 68..77.
KEYS = [19, 70, 18, 76, 15, 14, 73, 15, 0, 0, 15, 14, 73, 15, 15, 16, 74, 17, 72, 16, 74, 17, 72,
        19, 70, 18, 76, 15, 14, 73, 13, 13, 17, 72, 69, 75, 16, 74, 71, 77]

# Image groups: first frame and count; sizes by frame.
GROUPS = [(0, 22), (22, 9), (31, 40), (71, 2), (73, 36), (109, 32), (141, 8), (149, 2)]
SIZES = {}
for first, last, w, h in [(0, 4, 24, 16), (5, 20, 8, 8), (21, 21, 5, 5), (22, 27, 16, 24),
                          (28, 30, 16, 16), (31, 43, 24, 24), (44, 52, 16, 16), (53, 58, 24, 24),
                          (59, 59, 16, 4), (60, 60, 24, 24), (61, 65, 11, 9), (66, 66, 50, 18),
                          (67, 67, 46, 14), (68, 72, 8, 8), (73, 80, 16, 24), (81, 108, 8, 8),
                          (109, 109, 66, 12), (110, 110, 44, 12), (111, 113, 64, 12),
                          (114, 114, 8, 8), (115, 115, 3, 5), (116, 125, 4, 5), (126, 127, 1, 5),
                          (128, 128, 5, 5), (129, 133, 100, 12), (134, 140, 3, 3),
                          (141, 141, 16, 16), (142, 144, 8, 8), (145, 147, 8, 16),
                          (148, 148, 9, 9), (149, 149, 64, 32), (150, 150, 100, 24)]:
    for n in range(first, last + 1):
        SIZES[n] = (w, h)

# Sounds: 0 podium (group 0), 1-5 always loaded (only 5, the splash, is used), 6-21 in a game.
# Only type 2 is kept; the four unused ones are type 0 so that 18 slots hold the rest.
SOUND_GROUPS = [(0, 1), (1, 5), (6, 16)]
SOUND_TYPES = [2, 0, 0, 0, 0] + [2] * 17
SOUND_SLOTS = [0, 0, 0, 0, 0] + list(range(1, 18))
SOUND_LENGTH = 4

# Menu layers (offsets into data[97..]) and items [kind, argument, state, label].
# A list shows at most 8 items (listedItems), Continue included.
LAYERS = {
    0: [0, 1, 8, 0, 17, 18, 19, 4, 1, 2, 5],  # main
    1: [0, 5, 4, 8, 10, 11, 7],  # options
    2: [0, 34, 4, 12, 1, 2, 13],  # pause
    3: [1, 7, 1, 3],  # about, textTable[2] appended
    4: [1, 6, 1, 4],  # help
    5: [0, 6, 2, 6, 3],  # help and about
    7: [2, 8],  # score tables browser
    14: [3, 35, 4, 0, 20],  # players, at most 4
    15: [0, 37, 4, 21, 22, 23, 24],  # event choice
}
ITEMS = {
    0: [3, 0, 2, 20], 1: [1, 1, 0, 5], 2: [1, 5, 0, 6], 3: [1, 3, 0, 7], 4: [1, 7, 0, 8],
    5: [2, 1, 0, 10], 6: [1, 4, 0, 16], 7: [2, 1, 0, 11], 8: [4, 0, 0, 12], 9: [2, 1, 0, 38], 10: [4, 1, 0, 13],
    11: [4, 2, 0, 14], 12: [2, 0, 0, 15], 13: [3, 1, 0, 1], 14: [2, 0, 0, 17], 15: [2, 0, 0, 23],
    16: [2, 0, 0, 24], 17: [3, 0, 0, 21], 18: [3, 0, 0, 22], 19: [3, 0, 0, 33], 20: [3, 0, 0, 36],
    21: [3, 0, 0, 54], 22: [3, 0, 0, 55], 23: [3, 0, 0, 56], 24: [3, 0, 0, 57],
}


def main():
    os.makedirs(OUT, exist_ok=True)
    # "l": the texts, section after section.
    text_bytes = b""
    text_offsets = []
    for s in range(4):
        text_offsets.append(len(text_bytes))
        for n in range(SECTIONS[s], SECTIONS[s + 1]):
            text_bytes += utf(TEXTS.get(n, ""))
    write("l", text_bytes)

    # "p": one palette, entry 0 transparent and one grey; "gN": blank images.
    write("p", bytes([1, 2]) + shorts([-0x0778]))
    for g, (first, count) in enumerate(GROUPS):
        data = b""
        for n in range(first, first + count):
            w, h = SIZES[n]
            data += shorts([w, h]) + bytes(1 + w * h + 1)
        write("g%d" % g, data)

    # "s": silent sounds back to back.
    write("s", bytes(SOUND_LENGTH * len(SOUND_TYPES)))

    layers, menu_offsets = [], [0] * 16
    for menu, layer in sorted(LAYERS.items()):
        menu_offsets[menu] = len(layers)
        layers += layer
    items = []
    for n in range(30):
        items += ITEMS.get(n, [0, 0, 2, 0])
    data = (KEYS + SECTIONS + [c for _, c in GROUPS] + [f for f, _ in GROUPS]
            + [0, 90, 180, 270, 8192, 16384, 8192 + 90, 8192 + 270]
            + [c for _, c in SOUND_GROUPS] + [f for f, _ in SOUND_GROUPS] + SOUND_SLOTS
            + layers + [0] * (85 - len(layers)) + menu_offsets + items)
    assert len(data) == 318
    ints = (text_offsets + [SOUND_LENGTH * n for n in range(22)] + [SOUND_LENGTH] * 22)
    write("i", bytes(SOUND_TYPES) + shorts(data) + b"".join(struct.pack(">i", v) for v in ints))

    # b0 (event 4): [curve step, height step] per group of four segments; the sharpest curves
    # need steering: unsteered the sled slows and may leave the channel.
    curves = [0, 24, 48, 60, 48, 24, 0, -24, -48, -60, -48, -24]
    write("b0", bytes(b & 0xff for g in range(64) for b in (curves[g % 12], 3 + g % 4)))
    # b1 (event 2): gate offsets, all within reach of the middle.
    write("b1", bytes(b & 0xff for b in [4, 12, 20, 12, 4, -4, -12, -20] * 4))
    # b2 (event 3): in-run, take-off (the last type 6), landing hill and run-out; the slope of
    # each type (8192 = 45 degrees); the jumper's pose offsets.
    types = [0, 1, 2] + [3, 4] * 8 + [3, 5, 6] + [7] * 4 + [8] * 10 + [9] * 20 + [10] * 10 \
        + [11] * 5 + [12] * 6
    slopes = [0, 2000, 4000, 5500, 5500, 4000, 1500, 3000, 5500, 6500, 6000, 4000, 0]
    write("b2", bytes(types) + b"".join(struct.pack(">i", v) for v in slopes) + bytes(36))
    # b3 (event 1): arm offsets, arm points (two lines a frame) and hand offsets.
    arms = [4, 20, 10, 8, 6, 20, 12, 8]
    write("b3", bytes(6) + bytes([0, 1, 2, 1, 0]) + bytes(arms * 5) + bytes([4, 6] * 5))


if __name__ == "__main__":
    main()
