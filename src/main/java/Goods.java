/**
 * A thing the bag holds: a consumable Item or a piece of Equipment. The fields serve both kinds;
 * each subclass sets the ones that apply to it.
 */
public class Goods {
    // position in GameCanvas.items or GameCanvas.equips
    public int index;
    public String name;
    public String description;
    /**
     * Items: 0..5 are sold in the battle shop, 6 is usable but not sold, 7 is thrown at all
     * enemies in battle and cannot be used from the bag. Equipment: the kind the NPC shop sells
     * by.
     */
    public int kind;
    public int price;
    // equipment only: the slot 0..4 (weapon, helmet, armour, shoes, ornament) it is worn in
    public int slot;
    // equipment only: the party member 0..2 who may wear it, 3 for anyone
    public int wearer;
    public int levelReq;
    // equipment only: attack for a weapon, defence for the other slots
    public int power;
    // restored by an item, added to the maximum while a piece of equipment is worn
    public int hpBonus;
    public int mpBonus;
    public int rageBonus;
}
