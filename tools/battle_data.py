#!/usr/bin/env python3
"""Writes the battle's data and placeholder art into src/main/resources (run from the project root).

enemy.bin (GameCanvas.loadEnemy, Level.read): UTF header, int count, then per enemy: UTF name,
UTF image, int level, hp, mp, attack, crit, defense, dodge, exp, gold, boolean boss, int skillId,
int drop count, per drop int id, type (0 item, else equipment), rate (percent).

Enemy ids (the code uses 0..42 for encounters, marker level +-2, and 50, 51, 55):
  0..49  encounter enemies in five groups of ten, stronger as the id grows
  50     葬影, the last battle's boss; killed, it rises again as 51
  51     葬影, second form
  52     山贼头目, boss of the scripted battle (no escape), with 53/54 beside it
  53, 54 山贼 escorts
  55     弓手, shoots the "E13" arrow"""
import os, struct, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from placeholders import png

OUT = "src/main/resources"

def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b

def enemy(name, image, level, hp, mp, attack, crit, defense, dodge, exp, gold, boss, skill, drops):
    out = utf(name) + utf(image) + struct.pack(">9i", level, hp, mp, attack, crit, defense, dodge, exp, gold)
    out += struct.pack(">?i", boss, skill) + struct.pack(">i", len(drops))
    for d in drops:
        out += struct.pack(">3i", *d)
    return out

GROUPS = ["野狗", "山贼", "毒蝎", "妖狐", "石魔"]
HIT, SWEEP = 12, 13  # enemy skills of skill.bin (BlockFactory.skillById)

def enemies():
    recs = []
    for i in range(50):
        g = i // 10
        recs.append(enemy(GROUPS[g], "zdgw%d" % g, 1 + i // 2, 30 + i * 12, 0, 14 + i * 3, 5, 4 + i * 2, 5,
                          15 + i * 6, 10 + i * 4, False, 0, [(0, 0, 40), (0, 1, 5)]))
    recs.append(enemy("葬影", "zdboss0", 10, 200, 100, 20, 10, 8, 5, 300, 1000, True, SWEEP, []))
    recs.append(enemy("葬影", "zdboss1", 12, 150, 100, 20, 10, 10, 5, 500, 2000, True, SWEEP, [(17, 1, 100)]))
    recs.append(enemy("山贼头目", "zdboss0", 5, 100, 50, 10, 10, 6, 5, 120, 200, True, HIT, [(3, 0, 100)]))
    recs.append(enemy("山贼", "zdgw1", 2, 30, 0, 6, 5, 2, 5, 20, 30, False, 0, [(0, 0, 50)]))
    recs.append(enemy("山贼", "zdgw1", 2, 30, 0, 6, 5, 2, 5, 20, 30, False, 0, [(0, 0, 50)]))
    recs.append(enemy("弓手", "zdgw2", 4, 70, 0, 24, 10, 4, 10, 45, 35, False, 0, [(7, 0, 30)]))
    return recs

# BattleScreen's images (battle.md section 5) at the sizes it cuts them at, and the fighters' and
# effects' own art. The backdrops "/zdbj<map id>.png" come with the maps (world_data.py).
ART = {
    "zdtouxiang": (204, 89, (150, 120, 90)),   # a 68x89 portrait per class
    "mie": (64, 32, (200, 40, 40)),            # kill-all icon, two 32x32 frames
    "hpmpsp": (90, 36, (60, 160, 60)),         # bar frame, hp fill, mp fill rows of 12
    "bk_03": (142, 42, (110, 80, 50)),         # 42x42 menu corner, 20x15 icons, 26x26 highlight
    "btn_05": (30, 19, (200, 160, 90)),
    "shang": (10, 10, (250, 220, 80)),
    "zhandouUI-1": (96, 89, (80, 60, 40)),     # portrait frame
    "zhizhen0": (12, 12, (250, 250, 80)),      # pointer over a party member
    "zhizhen1": (12, 12, (250, 120, 40)),      # pointer beside an enemy
    "bk_02": (240, 320, (30, 30, 30)),
    "xieshuzi0": (110, 14, (230, 40, 40)),
    "xieshuzi1": (110, 14, (40, 230, 40)),
    "skills_ico": (20, 20, (120, 120, 200)),
    "zdjs0": (32, 48, (60, 90, 200)),          # party fighters by character slot
    "zdjs1": (32, 48, (60, 150, 200)),
    "zdjs2": (32, 48, (140, 90, 200)),
    "zdgw0": (40, 40, (170, 120, 60)),         # enemy groups
    "zdgw1": (40, 48, (150, 60, 60)),
    "zdgw2": (40, 40, (90, 150, 60)),
    "zdgw3": (40, 44, (200, 150, 60)),
    "zdgw4": (48, 48, (120, 120, 120)),
    "zdboss0": (56, 64, (120, 30, 120)),
    "zdboss1": (64, 72, (160, 20, 60)),
    "M07": (128, 32, (255, 255, 200)),         # hit spark, death and arrow: 4 square frames
    "M15": (128, 32, (90, 90, 90)),
    "E13": (64, 16, (220, 220, 220)),
}

if __name__ == "__main__":
    recs = enemies()
    with open(os.path.join(OUT, "enemy.bin"), "wb") as f:
        f.write(utf("enemy") + struct.pack(">i", len(recs)) + b"".join(recs))
    for name, (w, h, c) in ART.items():
        png(os.path.join(OUT, name + ".png"), w, h, c)
