"""Helpers of the data scripts in this folder: 16-colour palette PNGs (colour type 3, 4 bits a pixel) and write().

The game swaps the PLTE chunk for a team's or the ball's palette (Sound.loadSheet), so every image keeps a
16-entry palette.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(rid, data):
    """Writes resource rid (src/main/resources/<rid>)."""
    with open(os.path.join(OUT, str(rid)), "wb") as f:
        f.write(data)
    print("%3d: %d bytes" % (rid, len(data)))


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, pixels, palette):
    """pixels: list of rows, each a list of palette indexes 0-15; palette: 16 (r, g, b) tuples."""
    assert len(palette) == 16
    raw = b""
    for row in pixels:
        row = list(row) + [0] * (-len(row) % 2)
        raw += b"\0" + bytes(row[i] << 4 | row[i + 1] for i in range(0, len(row), 2))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 4, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(c for rgb in palette for c in rgb))
            + chunk(b"tRNS", b"\0")
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def canvas(width, height):
    """A blank image: every pixel index 0, which tRNS makes transparent."""
    return [[0] * width for _ in range(height)]


def fill(pixels, x, y, w, h, index):
    for j in range(y, y + h):
        for i in range(x, x + w):
            pixels[j][i] = index
