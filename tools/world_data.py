#!/usr/bin/env python3
"""Writes the two maps and the map art into src/main/resources.

Triggers name their scripts by a plain string: Trigger.script is the name handed to
AudioPlayer.create, which runs "/<name>.txt". The maps use these (see TRIGGERS below):
  talker      type 2, OK beside the talker (kind 3) on shiwai1
  shop        type 2, OK beside the shop keeper (kind 4) on shiwai1
  story       type 0, walk-on, shiwai1 (the path north-east of the start)
  autosave    type 0, walk-on, shinei1, just past the door
  gate        type 0, walk-on, shinei1, across the corridor before the last room
  lastbattle  type 2, OK beside the boss (kind 5, actor id 3) on shinei1
Type 0 fires each time the hero walks into its area. Actor ids (for scripts): 1 talker, 2 shop
keeper, 3 boss, 11 and 12 the followers; the hero is 0. Party followers (kinds 1, 2) show only
while GameCanvas.partyFlags[kind] is 1. Encounter markers are level 0 on shiwai1 and 2 on
shinei1 (enemy ids rolled are level +-2).

The file layout is the one TileMap's comment gives. Run from the project root:
python3 tools/world_data.py
"""
import os, struct, sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from placeholders import png

OUT = "src/main/resources"
GRASS, WALL, FLOOR, DOOR, LEAVES = 1, 2, 3, 4, 5
TILES = {GRASS: (90, 160, 70), WALL: (120, 120, 120), FLOOR: (190, 160, 110),
         DOOR: (100, 60, 30), LEAVES: (30, 90, 40)}
BLOCKING = (WALL,)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


class Map:
    def __init__(self, mid, name, cols, rows, ground):
        self.mid, self.name, self.cols, self.rows = mid, name, cols, rows
        self.base = [[ground] * cols for _ in range(rows)]
        self.upper = [[0] * cols for _ in range(rows)]
        self.walls = [[0] * cols for _ in range(rows)]
        self.actors, self.chests, self.markers, self.portals, self.triggers = [], [], [], [], []
        for c in range(cols):
            self.tile(c, 0, WALL)
            self.tile(c, rows - 1, WALL)
        for r in range(rows):
            self.tile(0, r, WALL)
            self.tile(cols - 1, r, WALL)

    def tile(self, c, r, t):
        self.base[r][c] = t
        self.walls[r][c] = 1 if t in BLOCKING else 0

    def tree(self, c, r):
        # the trunk blocks, the leaves above it are drawn over the actors
        self.tile(c, r, WALL)
        self.upper[r - 1][c] = LEAVES

    def actor(self, kind, aid, c, r, direction, follow=-1, talk=False):
        self.actors.append((kind, aid, c, r, direction, follow, talk))
        if follow == -1:
            self.walls[r][c] = 1  # people stand in the way

    def chest(self, c, r, index):
        self.chests.append((c, r, index))
        self.walls[r][c] = 1

    def data(self):
        d = struct.pack(">i", self.mid) + utf(self.name) + struct.pack(">hhb", self.cols, self.rows, len(TILES) + 1)
        for layer in (self.base, self.upper, self.walls):
            d += bytes(v for row in layer for v in row)
        d += struct.pack(">i", len(self.actors))
        for kind, aid, c, r, direction, follow, talk in self.actors:
            d += struct.pack(">bihhbb?", kind, aid, c, r, direction, follow, talk)
        d += struct.pack(">i", len(self.chests))
        for c, r, index in self.chests:
            d += struct.pack(">hhh", c, r, index)
        d += struct.pack(">i", len(self.markers))
        for c, r, level in self.markers:
            d += struct.pack(">hhh", c, r, level)
        d += struct.pack(">i", len(self.portals))
        for c, r, mid, tc, tr in self.portals:
            d += struct.pack(">hhhhh", c, r, mid, tc, tr)
        d += struct.pack(">i", len(self.triggers))
        for ttype, kind, c, r, w, h, script in self.triggers:
            d += struct.pack(">bbhhhh", ttype, kind, c, r, w, h) + utf(script)
        return d


# Map 0: outside. The hero starts at 7,16 facing up; the house door (portal) is at 25,5.
out = Map(0, "\u5c4b\u5916", 30, 30, GRASS)
for c in range(21, 29):
    for r in range(1, 5):
        out.tile(c, r, WALL)
out.tile(25, 4, DOOR)
for c, r in ((3, 8), (12, 9), (18, 20), (4, 24), (22, 26), (14, 3)):
    out.tree(c, r)
out.actor(1, 11, 7, 16, 1, follow=1)
out.actor(2, 12, 7, 16, 1, follow=2)
out.actor(3, 1, 5, 13, 2, talk=True)
out.actor(4, 2, 10, 13, 2, talk=True)
out.chest(7, 20, 0)
out.markers += [(13, 16, 0), (16, 23, 0)]
out.portals.append((25, 4, 1, 9, 22))
out.triggers += [(2, 3, 0, 0, 0, 0, "talker"), (2, 4, 0, 0, 0, 0, "shop"),
                 (0, 0, 19, 8, 3, 2, "story")]

# Map 1: inside. The door back out is at 9,24; past the gate (row 8) is the boss.
ins = Map(1, "\u5c4b\u5185", 20, 26, FLOOR)
for c in range(1, 19):
    if c not in (9, 10):
        ins.tile(c, 7, WALL)
ins.tile(9, 24, DOOR)
ins.actor(1, 11, 9, 22, 1, follow=1)
ins.actor(2, 12, 9, 22, 1, follow=2)
ins.actor(5, 3, 9, 3, 2, talk=True)
ins.chest(3, 20, 1)
ins.markers += [(15, 14, 2), (4, 11, 2)]
ins.portals.append((9, 24, 0, 25, 6))
ins.triggers += [(0, 0, 8, 18, 3, 1, "autosave"), (0, 0, 9, 8, 2, 1, "gate"),
                 (2, 5, 0, 0, 0, 0, "lastbattle")]

if __name__ == "__main__":
    for m, f in ((out, "shiwai1"), (ins, "shinei1")):
        with open(os.path.join(OUT, f + ".map"), "wb") as fh:
            fh.write(m.data())
        png(os.path.join(OUT, "zdbj%d.png" % m.mid), 240, 320, (40, 50, 40 + 40 * m.mid))
    for t, rgb in TILES.items():
        png(os.path.join(OUT, "tile%d.png" % t), 16, 16, rgb)
    roles = {0: (220, 60, 60), 1: (60, 90, 220), 2: (220, 200, 60), 3: (200, 120, 200),
             4: (60, 200, 200), 5: (40, 40, 40)}
    for kind, rgb in roles.items():
        png(os.path.join(OUT, "role%d.png" % kind), 32, 96, rgb)
    png(os.path.join(OUT, "role17.png"), 16, 16, (230, 230, 120))
    png(os.path.join(OUT, "chest.png"), 32, 16, (170, 110, 30))
    png(os.path.join(OUT, "encounter.png"), 16, 16, (150, 30, 30))
