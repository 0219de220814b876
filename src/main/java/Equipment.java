/**
 * A piece of equipment, worn in GameCanvas.equipGrid[member][slot].
 */
public class Equipment extends Goods {
    /**
     * The values go unchecked into the inherited Goods fields of the same name; slot is the column
     * of GameCanvas.equipGrid[member][slot] that the piece is worn in.
     */
    public Equipment(int index, String name, String description, int kind, int power, int iconId, int slot, int wearer, int levelReq, int price, int hpBonus, int mpBonus) {
        this.index = index;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.power = power;
        this.slot = slot;
        this.wearer = wearer;
        this.levelReq = levelReq;
        this.price = price;
        this.hpBonus = hpBonus;
        this.mpBonus = mpBonus;
    }
}
