"""Writes the players' placeholder art and frame tables into src/main/resources.

Run from anywhere: python3 tools/make_sprites.py   (stdlib only, deterministic)

  26      player palettes: team 0 at byte 0, team 1 at byte 48, 16 RGB each (Resources.loadSheet swaps them in)
  37      frame tables (Animator.loadFrameData): per present group, u16 n, u8 framesPerRow, n bytes of
          6-byte records x, y, w, h, anchorX, anchorY; the record of (row, column) is at (row * framesPerRow + column) * 6
  40..42  sheets of groups 0..2 (Resources.sheetSlots; groups 3..17 are absent, -1)

Every group has 8 rows, row = facing 0..7 (0 up the screen, 2 right, 4 down, 6 left, as Geometry.dirX/dirZ);
the helmet sits toward the facing and shows the face when the player looks down the screen.
  group 0 (cells 16x20, anchor 8,19): 0 stand, 1 run a, 2 run b, 3 set (pre-snap stance)
  group 1 (cells 20x20, anchor 10,19): 0 block / hit, 1 throw / kick, 2 arms up (catch), 3 dive
  group 2 (cells 20x16, anchor 10,15): 0 down (lying, dark), 1 kneel
"""
import struct

from png import png, canvas, fill, write

# palette indexes
JERSEY, DARK, HELMET, SKIN, PANTS, SHOES = 1, 2, 3, 4, 5, 6


def palette(jersey, dark, helmet):
    pal = [(0, 0, 0), jersey, dark, helmet, (232, 184, 144), (236, 236, 236), (24, 24, 24)]
    pal += [(128, 128, 128)] * (16 - len(pal))
    return pal


TEAMS = [
    palette((32, 72, 208), (16, 36, 104), (200, 200, 212)),   # team 0: blue, silver helmet
    palette((208, 32, 32), (104, 16, 16), (240, 200, 40)),    # team 1: red, gold helmet
]

# helmet shift by facing (toward the facing's x side)
HX = [0, 1, 2, 1, 0, -1, -2, -1]


def helmet(px, x, y, d, w=6, h=5):
    fill(px, x, y, w, h, HELMET)
    if d in (3, 4, 5):   # looking down the screen: the face shows
        fill(px, x + w // 2 - 1, y + h - 3, 2, 2, SKIN)


def group0(px, ox, oy, d, col):
    hx = HX[d]
    if col == 3:   # set: crouched
        helmet(px, ox + 5 + hx, oy + 5, d)
        fill(px, ox + 2, oy + 9, 12, 7, JERSEY)
        fill(px, ox + 3, oy + 15, 10, 3, PANTS)
        fill(px, ox + 3, oy + 18, 3, 2, SHOES)
        fill(px, ox + 10, oy + 18, 3, 2, SHOES)
        return
    helmet(px, ox + 5 + hx, oy, d)
    fill(px, ox + 2, oy + 5, 12, 8, JERSEY)
    fill(px, ox + 3, oy + 13, 10, 4, PANTS)
    feet = {0: (4, 17, 9, 17), 1: (2, 16, 10, 17), 2: (4, 17, 11, 16)}[col]
    fill(px, ox + feet[0], oy + feet[1], 3, 3, SHOES)
    fill(px, ox + feet[2], oy + feet[3], 3, 3, SHOES)


def lying(px, ox, oy, d, w, h, index):
    """A body lying along the facing: vertical for facings 0 and 4, else horizontal; helmet at the facing's end."""
    if d in (0, 4):
        bx, by = ox + w // 2 - 4, oy + h - 16
        fill(px, bx, by + 2, 8, 13, index)
        helmet(px, bx + 1, by if d == 0 else by + 11, d)
    else:
        bx, by = ox + 1, oy + h - 8
        fill(px, bx + 2, by, 14, 7, index)
        helmet(px, bx + 13 if d < 4 else bx, by + 1, d, 5, 5)


def group1(px, ox, oy, d, col):
    hx = HX[d]
    if col == 3:   # dive: stretched out above the ground
        lying(px, ox, oy - 2, d, 20, 20, JERSEY)
        return
    helmet(px, ox + 7 + hx, oy, d)
    fill(px, ox + 4, oy + 5, 12, 8, JERSEY)
    fill(px, ox + 5, oy + 13, 10, 4, PANTS)
    fill(px, ox + 6, oy + 17, 3, 3, SHOES)
    fill(px, ox + 11, oy + 17, 3, 3, SHOES)
    if col == 0:     # block / hit: both arms out in front
        fill(px, ox + 0, oy + 6, 4, 3, JERSEY)
        fill(px, ox + 16, oy + 6, 4, 3, JERSEY)
    elif col == 1:   # throw / kick: one arm up, one leg out
        fill(px, ox + 16, oy + 0, 3, 6, JERSEY)
        fill(px, ox + 15, oy + 14, 5, 3, PANTS)
    else:            # arms up for the ball
        fill(px, ox + 3, oy + 0, 3, 6, JERSEY)
        fill(px, ox + 14, oy + 0, 3, 6, JERSEY)


def group2(px, ox, oy, d, col):
    if col == 0:   # down: lying, in the dark index
        lying(px, ox, oy, d, 20, 16, DARK)
        return
    hx = HX[d]     # kneel
    helmet(px, ox + 7 + hx, oy + 2, d)
    fill(px, ox + 4, oy + 7, 12, 6, JERSEY)
    fill(px, ox + 5, oy + 13, 10, 3, PANTS)


# (draw, cell width, cell height, columns, anchor x, anchor y)
GROUPS = [
    (group0, 16, 20, 4, 8, 19),
    (group1, 20, 20, 4, 10, 19),
    (group2, 20, 16, 2, 10, 15),
]
FIRST_SHEET = 40
ROWS = 8


def main():
    write(26, bytes(c for team in TEAMS for rgb in team for c in rgb))

    table = b""
    for g, (draw, w, h, cols, ax, ay) in enumerate(GROUPS):
        px = canvas(w * cols, h * ROWS)
        records = b""
        for row in range(ROWS):
            for col in range(cols):
                draw(px, col * w, row * h, row, col)
                records += bytes((col * w, row * h, w, h, ax, ay))
        table += struct.pack(">HB", len(records), cols) + records
        write(FIRST_SHEET + g, png(w * cols, h * ROWS, px, TEAMS[0]))

    write(37, table)


if __name__ == "__main__":
    main()
