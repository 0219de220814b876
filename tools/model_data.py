#!/usr/bin/env python3
"""Writes the party, item, skill, quest, chest and speaker tables (what DataOutputStream writes:
big-endian ints and shorts, writeUTF strings).

Run from the project's root: python3 tools/model_data.py"""
import os, struct

OUT = "src/main/resources"


class Out:
    def __init__(self):
        self.b = bytearray()

    def int(self, v):
        self.b += struct.pack(">i", v)

    def short(self, v):
        self.b += struct.pack(">h", v)

    def bool(self, v):
        self.b += b"\1" if v else b"\0"

    def utf(self, s):
        data = s.encode("utf-8")  # no NULs or supplementary characters here, so this is modified UTF-8
        self.b += struct.pack(">H", len(data)) + data

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.b)


# Speakers (GameCanvas.stages): the dialog's stageId picks one.
SPEAKERS = ["林风", "苏晴", "石磊", "村长", "店主", "山贼", "山贼头目"]

# Quests (state 0 not begun, 1 current, 2 done; itemId; name; text).
QUESTS = [
    (1, 0, "初出茅庐", "到屋外找村长，问问赏金榜上的事。"),
    (0, 0, "山道剿匪", "沿山道北上，清剿拦路的山贼。"),
    (0, 0, "悬赏头目", "击败山贼头目，回村领取赏金。"),
]

# Party members: name, profession, and per level (1-based) max hp, max mp, attack, crit,
# defence, dodge; the experience a level needs grows 40 per level, the last level's cannot be had.
LEVELS = 30
PARTY = [
    ("林风", "剑客", lambda l: (120 + 25 * l, 30 + 5 * l, 18 + 4 * l, 5 + l // 3, 8 + 2 * l, 5 + l // 2)),
    ("苏晴", "游侠", lambda l: (100 + 20 * l, 40 + 6 * l, 15 + 4 * l, 10 + l // 3, 6 + 2 * l, 10 + l // 2)),
    ("石磊", "术士", lambda l: (90 + 18 * l, 60 + 10 * l, 12 + 3 * l, 5 + l // 3, 5 + 2 * l, 6 + l // 2)),
]

# Skills (GameCanvas.itemEntries): owner (member, 3 enemies), list (0 skills, 1 rage skills,
# 2 set off by items), name, description, mp cost, effect (0 heal, 1 harm, 2 spends rage,
# 3 uses up the item), power, targets enemies, melee, hits all. Rows 12 and 13 are enemy skills.
SKILLS = [
    (0, 0, "破军斩", "猛力一斩，重创一个敌人。耗真气5", 5, 1, 30, 1, True, False),
    (0, 0, "疗伤术", "运功疗伤，恢复一名队友60生命。耗真气8", 8, 0, 60, 0, False, False),
    (0, 0, "剑气纵横", "剑气横扫，伤及全部敌人。耗真气15", 15, 1, 25, 1, False, True),
    (0, 1, "怒斩", "怒气满时使出，重创全部敌人。", 0, 2, 80, 1, False, True),
    (1, 0, "疾风刺", "快如疾风，刺伤一个敌人。耗真气5", 5, 1, 28, 1, True, False),
    (1, 0, "回春诀", "恢复一名队友50生命。耗真气6", 6, 0, 50, 0, False, False),
    (1, 1, "影杀", "怒气满时使出，重创全部敌人。", 0, 2, 75, 1, False, True),
    (2, 0, "火球术", "火球灼烧一个敌人。耗真气6", 6, 1, 35, 1, False, False),
    (2, 0, "治愈术", "恢复一名队友80生命。耗真气8", 8, 0, 80, 0, False, False),
    (2, 0, "甘霖咒", "恢复全体队友40生命。耗真气12", 12, 0, 40, 0, False, True),
    (2, 1, "天雷", "怒气满时使出，雷击全部敌人。", 0, 2, 90, 1, False, True),
    (0, 2, "飞镖", "掷出飞镖，伤及全部敌人。", 0, 3, 20, 1, False, True),
    (3, 0, "重击", "重创一人。", 0, 1, 40, 1, False, False),
    (3, 0, "横扫千军", "伤及全体。", 0, 1, 30, 1, False, True),
]
ANIM = "M07"

# Consumables (GameCanvas.items): name, description, kind (0..5 sold in battle, 6 not sold,
# 7 thrown in battle), price, hp restored.
ITEMS = [
    ("金疮药", "外伤良药，恢复50生命。", 0, 40, 50),
    ("续命丹", "恢复150生命。", 1, 120, 150),
    ("大还丹", "恢复400生命。", 2, 350, 400),
    ("止血草", "山野草药，恢复30生命。", 0, 20, 30),
    ("人参", "百年人参，恢复800生命。", 3, 700, 800),
    ("雪莲", "天山雪莲，恢复1500生命。", 5, 1500, 1500),
    ("九转金丹", "恢复9999生命。", 6, 3000, 9999),
    ("飞镖", "暗器，战斗中掷向全部敌人。", 7, 10, 0),
]

# Equipment (GameCanvas.equips): name, description, slot (0 weapon, 1 helmet, 2 armour,
# 3 shoes, 4 ornament; also the kind the shop sells by), power (attack of a weapon, defence
# otherwise), wearer (member, 3 anyone), level needed, price, hp bonus, mp bonus.
EQUIPS = [
    ("木剑", "寻常木剑。攻击+6，林风，1级", 0, 6, 0, 1, 80, 0, 0),
    ("铁剑", "攻击+14，林风，3级", 0, 14, 0, 3, 300, 0, 0),
    ("青锋剑", "攻击+28，林风，6级", 0, 28, 0, 6, 1000, 0, 0),
    ("短匕", "攻击+5，苏晴，1级", 0, 5, 1, 1, 80, 0, 0),
    ("柳叶刀", "攻击+13，苏晴，3级", 0, 13, 1, 3, 300, 0, 0),
    ("桃木杖", "攻击+4，真气+10，石磊，1级", 0, 4, 2, 1, 80, 0, 10),
    ("紫竹杖", "攻击+10，真气+30，石磊，3级", 0, 10, 2, 3, 300, 0, 30),
    ("布帽", "防御+2，1级", 1, 2, 3, 1, 50, 0, 0),
    ("铁盔", "防御+6，4级", 1, 6, 3, 4, 400, 0, 0),
    ("布衣", "防御+4，生命+10，1级", 2, 4, 3, 1, 60, 10, 0),
    ("皮甲", "防御+8，生命+30，3级", 2, 8, 3, 3, 250, 30, 0),
    ("锁子甲", "防御+15，生命+60，6级", 2, 15, 3, 6, 900, 60, 0),
    ("草鞋", "防御+1，1级", 3, 1, 3, 1, 30, 0, 0),
    ("皮靴", "防御+3，3级", 3, 3, 3, 3, 200, 0, 0),
    ("平安符", "防御+1，生命+20，真气+10，1级", 4, 1, 3, 1, 100, 20, 10),
    ("玉佩", "防御+2，生命+40，真气+20，2级", 4, 2, 3, 2, 300, 40, 20),
    ("粗布衫", "防御+3，生命+5，1级", 2, 3, 3, 1, 40, 5, 0),
    ("精钢剑", "攻击+40，林风，8级", 0, 40, 0, 8, 2000, 0, 0),
    ("追魂刺", "攻击+38，苏晴，8级", 0, 38, 1, 8, 2000, 0, 0),
    ("玄铁盔", "防御+12，8级", 1, 12, 3, 8, 1500, 0, 0),
    ("龙纹护腕", "防御+5，生命+100，真气+50，10级", 4, 5, 3, 10, 3000, 100, 50),
]

# Chests (GameCanvas.chests, by Npc.chestIndex): gold, and entries (0 item / 1 equipment, id,
# min, max).
CHESTS = [
    (100, [(0, 0, 2, 3)]),
    (200, [(1, 7, 1, 1), (0, 3, 1, 2)]),
    (0, [(1, 10, 1, 1), (0, 1, 1, 1)]),
]


def main():
    o = Out()
    o.utf("stage")
    o.int(len(SPEAKERS))
    for name in SPEAKERS:
        o.utf(name); o.utf(""); o.utf("")
    o.save("stage.bin")

    o = Out()
    o.utf("task")
    o.int(len(QUESTS))
    for state, item, name, text in QUESTS:
        o.int(state); o.int(item); o.utf(name); o.utf(text)
    o.save("task.bin")

    for i, (name, profession, stats) in enumerate(PARTY):
        o = Out()
        o.utf("player")
        o.utf(name); o.utf(profession)
        o.short(LEVELS)
        for l in range(LEVELS):
            for v in stats(l):
                o.int(v)
            o.int(40 * (l + 1) if l < LEVELS - 1 else 0x7fffffff)
        o.save("player%d.bin" % i)

    o = Out()
    o.utf("skill")
    o.int(len(SKILLS))
    for owner, lst, name, desc, mp, effect, power, enemies, melee, hits_all in SKILLS:
        o.int(owner); o.int(lst); o.utf(name); o.utf(desc)
        for v in (mp, effect, power, enemies, 0, 0):
            o.int(v)
        o.bool(melee); o.bool(hits_all)
        for _ in range(9):
            o.int(0)
        o.utf(ANIM); o.utf("")
    o.save("skill.bin")

    o = Out()
    o.utf("goods")
    o.int(len(ITEMS))
    for i, (name, desc, kind, price, hp) in enumerate(ITEMS):
        o.utf(name); o.utf(desc)
        for v in (kind, price, hp, 0, 0, i):
            o.int(v)
    o.int(len(EQUIPS))
    for i, (name, desc, slot, power, wearer, level, price, hp, mp) in enumerate(EQUIPS):
        o.utf(name); o.utf(desc)
        o.int(slot); o.int(power); o.int(i)
        stats = [0] * 14
        stats[0], stats[1], stats[2], stats[3], stats[9], stats[13] = slot, wearer, level, price, hp, mp
        for v in stats:
            o.int(v)
    o.int(0)  # NamedEntry records
    o.int(0)  # SpawnEntry records
    o.save("goods.bin")

    o = Out()
    o.utf("chest")
    o.int(len(CHESTS))
    for gold, entries in CHESTS:
        o.int(gold)
        o.int(len(entries))
        for e in entries:
            for v in e:
                o.int(v)
    o.save("chest.bin")


if __name__ == "__main__":
    main()
