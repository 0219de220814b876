#!/usr/bin/env python3
"""Writes blank placeholder art: plain one-colour PNGs of the sizes the code cuts them at.

Usage as a module: png(path, width, height, rgb). Run alone, it writes the start-up and menu images."""
import struct, sys, zlib, os

def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    row = b"\0" + bytes(rgb) * w
    raw = zlib.compress(row * h)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", raw) + chunk(b"IEND", b"")
    with open(path, "wb") as f:
        f.write(data)

# A minimal valid MIDI file: one track with only its end-of-track event, so it plays silence.
def midi(path):
    track = b"\x00\xff\x2f\x00"
    with open(path, "wb") as f:
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)

START = {  # name: (width, height, colour)
    "logo0": (120, 60, (200, 60, 60)),
    "layer0": (400, 320, (20, 30, 70)), "layer1": (106, 263, (40, 60, 110)), "layer2": (400, 60, (30, 45, 90)),
    "mainmenubeijing": (240, 480, (30, 30, 60)), "jiantou": (10, 10, (250, 220, 80)),
    "mainmenuzi0": (150, 153, (180, 150, 60)), "mainmenuzi1": (14, 80, (120, 40, 40)),
    "number_01": (88, 12, (250, 250, 250)), "select_ico": (40, 19, (160, 40, 40)),
    "bk_05": (30, 19, (90, 70, 50)), "bk_06": (30, 19, (140, 110, 70)), "btn_036": (30, 19, (200, 160, 90)),
    "bk_07": (176, 208, (40, 40, 40)), "myui0": (30, 15, (170, 140, 80)),
}

if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else "src/main/resources"
    for name, (w, h, c) in START.items():
        png(os.path.join(out, name + ".png"), w, h, c)
    for i in range(4):
        midi(os.path.join(out, "%d.mid" % i))
