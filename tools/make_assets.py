"""Writes the game's texts, the ball and the field/HUD images into src/main/resources.

Run from anywhere: python3 tools/make_assets.py   (stdlib only, deterministic)

  0   texts (Sound.getText): u16 count, then count readUTF strings; index = text id.
  25  ball palettes (CameraController.initialize): three 16-colour RGB palettes of 48 bytes for image 27:
      0 normal ball, 1 weak pass (speed <= 204), 2 wobbling pass (speed <= 50).
  27  ball sheet 40x8 (Sound.loadSheet swaps its PLTE): 8x8 cells at x = 0, 8, 16, 24 = the ball along
      "\", "|", "/" and "-" (CameraController picks the cell from the velocity), the ground shadow at (32, 0).
  32  yard numbers 14x61 (Renderer.drawScreen): 13x9 cells stacked at y = 9k holding digit k (k = 0..5), turned
      90 degrees clockwise (the field runs down the screen); two 7x7 arrows at y = 54: (0, 54) points up,
      toward the goal of pages < 6, (7, 54) points down, for pages > 6.
  33  hash mark 7x3, drawn at the sidelines and the hashes of every 5-yard line (its middle row on the line).
  34  menu arrows 23x11 (Renderer.initHud): (0,0,6,11) left, (17,0,6,11) right, (7,0,11,6) up,
      (7,5,11,6) down (the up and down arrows share row 5; they are 9 wide, as column 17 is the right arrow's).
"""
import struct

import png

# ---------------------------------------------------------------- texts (0)

TEXTS = {
    13: "BACK",            # softkey that closes the action menu / leaves receiver selection
    77: "NO MOVES",        # action menu open with no action to offer
    119: "QUIT",           # softkey that ends the match
    183: "INTERCEPTED!",   # pop-up: a defender takes the pass
    184: "FUMBLE!",        # pop-up: the carrier loses the ball
    228: "ST", 229: "ND", 230: "RD", 231: "TH",   # 1ST 2ND 3RD 4TH (quarter, down)
    # action menu, by Renderer.actionLabels (action code -> text id) and what Unit does for the code
    232: "HURDLE",         # 0 hurdle: jump, sprite flag 0x10
    233: "STIFF ARM",      # 1 stiffArm: arms out (scripts 96-103), flag 0x20, breaks half the tackles
    234: "SPIN",           # 2 spin: turns through the facings (scripts 109/110), flag 0x100/0x200
    235: "JUKE",           # 3 (no action in handleKey)
    236: "HARD COUNT",     # 4 hardCount (never offered: addAction refuses 4)
    237: "DIVE",           # 5 dive: dive ahead, play ends where he lands
    238: "INTERCEPT",      # 7 intercept: interceptBonus, the defender takes the ball
    239: "SWAT",           # 8 swat: swatBonus against the catch
    240: "STRIP BALL",     # 9 stripBall: the tackle may force a fumble
    241: "DIVE TACKLE",    # 10 diveTackle
    242: "BIG HIT",        # 13 (no action in handleKey)
    243: "SHED BLOCK",     # 14 shedBlock: engaged with a blocker
    244: "BULL RUSH",      # 15 bullRush: engaged, strong (strength > 4)
    245: "OUT OF BOUNDS",  # 12 runOutOfBounds: run for the sideline (offered in the last minute)
    246: "COVER UP",       # 11 coverUp: offered with tacklers around
    247: "SWIM MOVE",      # 16 swimMove: engaged, quick (threatRange > 4)
    248: "SPEED BURST",    # 6 speedBurst: +10% speed for 23 frames
}


def texts():
    count = max(TEXTS) + 1
    out = struct.pack(">H", count)
    for i in range(count):
        b = TEXTS.get(i, "").encode("ascii")
        out += struct.pack(">H", len(b)) + b
    return out

# ---------------------------------------------------------------- ball (25, 27)


def palette(*colours):
    pal = [(0, 0, 0)] + list(colours)
    return pal + [(0, 0, 0)] * (16 - len(pal))


SHADOW = (16, 40, 8)
BALL_PALETTES = [
    palette((139, 69, 19), (255, 255, 255), SHADOW),   # normal
    palette((214, 120, 24), (255, 255, 255), SHADOW),  # weak pass
    palette((200, 32, 24), (255, 255, 255), SHADOW),   # wobbling pass
]


def ellipse(pixels, ox, cx, cy, ux, uy, a, b, index, laces=False):
    """Fills the ellipse of half-axes a (along unit vector (ux, uy)) and b, centred at (ox+cx, cy)."""
    for y in range(8):
        for x in range(8):
            dx, dy = x + 0.5 - cx, y + 0.5 - cy
            along = dx * ux + dy * uy
            across = -dx * uy + dy * ux
            if (along / a) ** 2 + (across / b) ** 2 <= 1:
                pixels[y][ox + x] = index
                if laces and abs(along) <= 1.2 and abs(across) <= 0.5:
                    pixels[y][ox + x] = 2


def ball():
    pixels = png.canvas(40, 8)
    r = 0.7071
    # cell 0 "\", 1 "|", 2 "/", 3 "-"
    for cell, (ux, uy) in enumerate([(r, r), (0, 1), (-r, r), (1, 0)]):
        ellipse(pixels, cell * 8, 4, 4, ux, uy, 3.6, 2.1, 1, laces=True)
    ellipse(pixels, 32, 4, 4, 1, 0, 3.2, 1.7, 3)
    return png.png(40, 8, pixels, BALL_PALETTES[0])

# ---------------------------------------------------------------- field and HUD (32, 33, 34)


WHITE = palette((255, 255, 255))
LINE = palette((208, 208, 208))   # the colour drawScreen gives the sidelines

DIGITS = [
    ["111", "101", "101", "101", "111"],
    ["010", "110", "010", "010", "111"],
    ["111", "001", "111", "100", "111"],
    ["111", "001", "111", "001", "111"],
    ["101", "101", "111", "001", "001"],
    ["111", "100", "111", "001", "111"],
]


def yard_numbers():
    pixels = png.canvas(14, 61)
    for k, glyph in enumerate(DIGITS):
        # 3x5 glyph doubled to 6x10, turned clockwise to 10x6, set in the 13x9 cell
        big = [[int(glyph[y // 2][x // 2]) for x in range(6)] for y in range(10)]
        for r in range(6):
            for c in range(10):
                if big[9 - c][r]:
                    pixels[9 * k + 1 + r][1 + c] = 1
    for k in range(7):
        half = k // 2
        for x in range(3 - half, 4 + half):
            pixels[54 + k][x] = 1          # up
            pixels[60 - k][7 + x] = 1      # down
    return png.png(14, 61, pixels, WHITE)


def hash_mark():
    pixels = png.canvas(7, 3)
    png.fill(pixels, 0, 0, 7, 3, 1)
    return png.png(7, 3, pixels, LINE)


def menu_arrows():
    pixels = png.canvas(23, 11)
    for c in range(5):                     # 5 wide: columns 5 and 17 stay free, so every rect holds one arrow
        half = (c * 5 + 3) // 4
        for y in range(5 - half, 6 + half):
            pixels[y][c] = 1               # left, tip at x = 0
            pixels[y][22 - c] = 1          # right, tip at x = 22
    for r in range(6):
        half = min(r, 4)                   # 9 wide: columns 7 and 17 stay free for the side arrows
        for x in range(12 - half, 13 + half):
            pixels[r][x] = 1               # up, tip at y = 0
            pixels[10 - r][x] = 1          # down, tip at y = 10
    return png.png(23, 11, pixels, WHITE)


def main():
    png.write(0, texts())
    png.write(25, bytes(c for pal in BALL_PALETTES for rgb in pal for c in rgb))
    png.write(27, ball())
    png.write(32, yard_numbers())
    png.write(33, hash_mark())
    png.write(34, menu_arrows())


if __name__ == "__main__":
    main()
