/**
 * A consumable: restores hp, mp and rage when used, or, kind 7, is thrown in battle.
 */
public class Item extends Goods {
    public Item(int index, String name, String description, int kind, int price, int hpBonus, int mpBonus, int rageBonus, int iconId) {
        this.index = index;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.price = price;
        this.hpBonus = hpBonus;
        this.mpBonus = mpBonus;
        this.rageBonus = rageBonus;
    }
}
