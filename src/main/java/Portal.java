/**
 * A way to another map: the 16x16 cell centred on x, y (map pixels) sends the hero to tile
 * targetX, targetY of map mapId.
 */
public class Portal {
    public int x;
    public int y;
    public int mapId;
    public int targetX;
    public int targetY;
}
