/**
 * Made for each map that is built (new game, loaded slot) and dropped on the way back to the
 * menu; it only holds the map.
 */
public class MapController {
    public TileMap map;

    public MapController(TileMap map) {
        this.map = map;
    }
}
