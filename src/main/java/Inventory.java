import java.util.Vector;

/**
 * The bag. Equal goods share one GoodsSlot whose count grows and shrinks; the slots are kept in
 * two lists, equipment (the bag's 装备 tab) and consumables (药品).
 */
public class Inventory {
    // every good held, one entry per piece, in the order added; the save writes this list
    public Vector goods = new Vector();
    public Vector equipment = new Vector();
    public Vector consumables = new Vector();

    public void add(Goods g) {
        goods.addElement(g);
        Vector slots = g instanceof Equipment ? equipment : consumables;
        for (int i = 0; i < slots.size(); i++) {
            GoodsSlot slot = (GoodsSlot) slots.elementAt(i);
            if (slot.goods == g) {
                slot.count++;
                return;
            }
        }
        slots.addElement(new GoodsSlot(g));
    }

    // Takes one piece away; the slot goes when its count reaches 0.
    public void remove(Goods g) {
        goods.removeElement(g);
        Vector slots = g instanceof Equipment ? equipment : consumables;
        for (int i = 0; i < slots.size(); i++) {
            GoodsSlot slot = (GoodsSlot) slots.elementAt(i);
            if (slot.goods == g) {
                slot.count--;
                if (slot.count <= 0) {
                    slots.removeElementAt(i);
                }
                return;
            }
        }
    }
}
