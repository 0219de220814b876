import java.util.Vector;

/**
 * A skill, made from a row of GameCanvas.itemEntries. effectType: 0 heals, 1 harms, 2 spends all
 * rage, 3 uses up the item that set it off. power is the amount healed or the skill's strength.
 */
public class BlockFactory {
    public String name;
    public String description;
    public int mpCost;
    public int effectType;
    public int power;
    public boolean melee;
    public boolean hitsAll;
    public boolean targetsEnemies;
    public String animName;

    public BlockFactory(ItemEntry entry) {
        name = entry.name;
        description = entry.description;
        mpCost = entry.mpCost;
        effectType = entry.effectType;
        power = entry.power;
        melee = entry.melee;
        hitsAll = entry.hitsAll;
        targetsEnemies = entry.targetsEnemies;
        animName = entry.animName;
    }

    // The skills of one list of one owner, in table order.
    public static Vector listSkills(int owner, int list) {
        Vector skills = new Vector();
        for (int i = 0; i < GameCanvas.itemEntries.length; i++) {
            if (GameCanvas.itemEntries[i].owner == owner && GameCanvas.itemEntries[i].list == list) {
                skills.addElement(new BlockFactory(GameCanvas.itemEntries[i]));
            }
        }
        return skills;
    }

    // The skill in row id of the table.
    public static BlockFactory skillById(int id) {
        return new BlockFactory(GameCanvas.itemEntries[id]);
    }
}
