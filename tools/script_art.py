#!/usr/bin/env python3
"""Writes the placeholder art the scripts load into src/main/resources (run from the project root):
the speakers' portraits "/face<i>.png" (Layer: two 64x80 frames side by side, one per speaker of
stage.bin) and the picture "/cg1.png" the last part shows full screen (GameCanvas.showBackground).
The scripts themselves are the text files src/main/resources/<name>.txt; AudioPlayer says their form."""
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from placeholders import png

OUT = "src/main/resources"

def speakers():
    # stage.bin: UTF header, int count, ...
    with open(os.path.join(OUT, "stage.bin"), "rb") as f:
        data = f.read()
    skip = 2 + struct.unpack(">H", data[:2])[0]
    return struct.unpack(">i", data[skip:skip + 4])[0]

if __name__ == "__main__":
    for i in range(speakers()):
        png(os.path.join(OUT, "face%d.png" % i), 128, 80, (80 + 20 * i, 60, 140 - 10 * i))
    png(os.path.join(OUT, "cg1.png"), 240, 320, (60, 20, 20))
