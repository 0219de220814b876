/**
 * One row of the skill table /skill.bin, which BlockFactory turns into skills. A row is: owner
 * (party member 0..2, 3 for enemies), list (0 skills, 1 rage skills, 2 skills items set off),
 * name, description, six ints (mp cost, effect type, power, 1 if it targets enemies, two unused),
 * melee, hits all, nine unused ints, the animation name and an unused string.
 */
public class ItemEntry {
    public int owner;
    public int list;
    public String name;
    public String description;
    public int mpCost;
    public int effectType;
    public int power;
    public boolean targetsEnemies;
    public boolean melee;
    public boolean hitsAll;
    public String animName;

    public ItemEntry(int owner, int list, String name, String description, int mpCost, int effectType, int power, int target, int u0, int u1,
            boolean melee, boolean hitsAll, int u2, int u3, int u4, int u5, int u6, int u7, int u8, int u9, int u10, String animName, String u11) {
        this.owner = owner;
        this.list = list;
        this.name = name;
        this.description = description;
        this.mpCost = mpCost;
        this.effectType = effectType;
        this.power = power;
        this.targetsEnemies = target == 1;
        this.melee = melee;
        this.hitsAll = hitsAll;
        this.animName = animName;
    }
}
