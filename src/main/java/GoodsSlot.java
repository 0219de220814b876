/**
 * One line of the bag: a good and how many of it are held.
 */
public class GoodsSlot {
    public Goods goods;
    public int count;

    public GoodsSlot(Goods goods) {
        this.goods = goods;
        this.count = 1;
    }
}
