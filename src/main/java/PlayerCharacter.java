/**
 * A party member. characters[i] is member i, whose per-level stats come from /player{i}.bin and
 * whose equipment is GameCanvas.equipGrid[i]. The gold belongs to the whole party.
 */
public class PlayerCharacter {
    public static int gold;
    public String name;
    public int classIndex;
    public int level;
    // experience gained within the current level; nextLevelExp of it makes the next level
    public int exp;
    public int nextLevelExp;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int rage;
    public int maxRage = 100;
    public int attack;
    public int crit;
    public int defense;
    public int dodge;
    // set by gainExp when it raised the level
    public boolean leveledUp;
    // an enemy's stat block only: the experience it gives
    public int expGain;

    // Member index at the given level, with full hp and mp.
    public void init(int index, int level) {
        classIndex = index;
        this.level = level;
        loadLevel();
        exp = 0;
        rage = 0;
        hp = maxHp;
        mp = maxMp;
    }

    private void loadLevel() {
        PlayerData data = GameCanvas.loadPlayer(classIndex, level, false);
        name = data.name;
        maxHp = data.maxHp;
        maxMp = data.maxMp;
        attack = data.attack;
        crit = data.crit;
        defense = data.defense;
        dodge = data.dodge;
        nextLevelExp = data.nextLevelExp;
    }

    public void gainExp(int amount) {
        leveledUp = false;
        exp += amount;
        // The last level's record asks for more experience than can be had, so this stops there.
        while (exp >= nextLevelExp) {
            exp -= nextLevelExp;
            level++;
            loadLevel();
            leveledUp = true;
        }
    }

    public int hpBonus() {
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipGrid[classIndex].length; i++) {
            if (GameCanvas.equipGrid[classIndex][i] != null) {
                bonus += GameCanvas.equipGrid[classIndex][i].hpBonus;
            }
        }
        return bonus;
    }

    public int mpBonus() {
        int bonus = 0;
        for (int i = 0; i < GameCanvas.equipGrid[classIndex].length; i++) {
            if (GameCanvas.equipGrid[classIndex][i] != null) {
                bonus += GameCanvas.equipGrid[classIndex][i].mpBonus;
            }
        }
        return bonus;
    }

    /**
     * The status page's values in the order of GameCanvas.attributeNames: level, hp, mp, attack,
     * crit, defence, dodge, exp. Attack adds the weapon's power, defence the power of the rest.
     */
    public int getAttribute(int i) {
        switch (i) {
            case 0:
                return level;
            case 1:
                return hp;
            case 2:
                return mp;
            case 3:
                return attack + (GameCanvas.equipGrid[classIndex][0] != null ? GameCanvas.equipGrid[classIndex][0].power : 0);
            case 4:
                return crit;
            case 5: {
                int value = defense;
                for (int k = 1; k < GameCanvas.equipGrid[classIndex].length; k++) {
                    if (GameCanvas.equipGrid[classIndex][k] != null) {
                        value += GameCanvas.equipGrid[classIndex][k].power;
                    }
                }
                return value;
            }
            case 6:
                return dodge;
            default:
                return exp;
        }
    }
}
