/**
 * One line of a chest: between min and max (inclusive) of items[id] (type 0) or equips[id] (type 1).
 */
public class RewardEntry {
    public int type;
    public int id;
    public int min;
    public int max;
}
