/**
 * A consumable's record in /goods.bin; GameCanvas.items[i] is built from itemRecords[i]. Of the six
 * ints the fourth and fifth are not used.
 */
public class MapEntry {
    public String name;
    public String info;
    public int kind;
    public int price;
    public int power;
    public int iconId;

    public MapEntry(int index, String name, String info, int kind, int price, int power, int unused0, int unused1, int iconId) {
        this.name = name;
        this.info = info;
        this.kind = kind;
        this.price = price;
        this.power = power;
        this.iconId = iconId;
    }
}
