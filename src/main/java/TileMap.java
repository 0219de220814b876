import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map: a grid of 16x16 tiles with a base layer, an upper layer drawn over the actors, and
 * walls; the actors, chests, encounter markers, triggers and portals placed on it. The map file
 * "/<name>.map" (made by tools/world_data.py) is what DataOutputStream writes:
 * int id, UTF name, short cols, short rows, byte tile count, then cols * rows bytes each of the
 * base tiles, the upper tiles (0 = none) and the walls (1 = blocked);
 * int n, n actors: byte kind, int id, short col, short row, byte direction, byte followIndex,
 * boolean talkable (followers are placed on the hero);
 * int n, n chests: short col, short row, short chestIndex;
 * int n, n encounter markers: short col, short row, short level;
 * int n, n portals: short col, short row, short mapId, short targetCol, short targetRow;
 * int n, n triggers: byte type, byte kind, short col, short row, short cols, short rows, UTF script.
 * Tile k is the picture "/tile<k>.png".
 */
public class TileMap {
    public static int cols;
    public static int rows;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    // the map files by map id
    public static final String[] files = {"shiwai1", "shinei1"};
    public int index;
    public String mapName;
    public byte[] base;
    public byte[] upper;
    public byte[] walls;
    public Image[] tiles;
    public Vector triggers = new Vector();
    public Portal[] portals = new Portal[0];
    // what drawBase draws this tick, from the top of the screen down
    public Vector sprites = new Vector();
    public Hero owner;
    // the base layer as the camera sees it, made again by scroll
    public Image view;

    /**
     * Pictures of the map and its objects are loaded once and kept in GameCanvas.imageCache.
     */
    public static Image image(String name) {
        Image image = (Image) GameCanvas.imageCache.get(name);
        if (image == null) {
            image = GameCanvas.loadImage("/" + name + ".png");
            GameCanvas.imageCache.put(name, image);
        }
        return image;
    }

    public DataInputStream load(String fileName) {
        return DialogRenderer.openStream("/" + fileName);
    }

    public void load(int mapId, Hero player) {
        this.setup(this.load(files[mapId] + ".map"), player);
    }

    /**
     * Reads a map and puts its objects in GameCanvas's lists in place of the last map's; the hero,
     * already placed, stays, and the view is centred on him.
     */
    public void setup(DataInputStream in, Hero player) {
        this.owner = player;
        GameCanvas.clearSprites();
        for (int i = 0; i < GameCanvas.mapChests.size(); i++) {
            ((Npc) GameCanvas.mapChests.elementAt(i)).dispose();
        }
        GameCanvas.mapChests.removeAllElements();
        this.triggers.removeAllElements();
        try {
            this.index = in.readInt();
            this.mapName = in.readUTF();
            cols = in.readShort();
            rows = in.readShort();
            this.tiles = new Image[in.readByte()];
            for (int i = 1; i < this.tiles.length; i++) {
                this.tiles[i] = image("tile" + i);
            }
            this.base = new byte[cols * rows];
            this.upper = new byte[cols * rows];
            this.walls = new byte[cols * rows];
            in.readFully(this.base);
            in.readFully(this.upper);
            in.readFully(this.walls);

            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int kind = in.readByte();
                int id = in.readInt();
                int x = in.readShort() * tileWidth + 8;
                int y = in.readShort() * tileHeight + 8;
                GameCanvas.addSprite(kind, x, y, id, false);
                BattleScene actor = (BattleScene) GameCanvas.entities.lastElement();
                actor.visible = true;
                actor.setDirection(in.readByte());
                actor.followIndex = in.readByte();
                actor.talkable = in.readBoolean();
                if (actor.followIndex != -1) {
                    actor.setPosition(player.x, player.y);
                }
            }
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                int x = in.readShort() * tileWidth + 8;
                int y = in.readShort() * tileHeight + 8;
                GameCanvas.mapChests.addElement(new Npc(in.readShort(), x, y));
            }
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                int x = in.readShort() * tileWidth + 8;
                int y = in.readShort() * tileHeight + 8;
                GameCanvas.encounterMarkers.addElement(new Effect(in.readShort(), x, y));
            }
            this.portals = new Portal[in.readInt()];
            for (int i = 0; i < this.portals.length; i++) {
                Portal portal = new Portal();
                portal.x = in.readShort() * tileWidth + 8;
                portal.y = in.readShort() * tileHeight + 8;
                portal.mapId = in.readShort();
                portal.targetX = in.readShort();
                portal.targetY = in.readShort();
                this.portals[i] = portal;
            }
            n = in.readInt();
            for (int i = 0; i < n; i++) {
                Trigger trigger = new Trigger();
                trigger.type = in.readByte();
                int kind = in.readByte();
                trigger.x = in.readShort() * tileWidth;
                trigger.y = in.readShort() * tileHeight;
                trigger.width = in.readShort() * tileWidth;
                trigger.height = in.readShort() * tileHeight;
                trigger.script = in.readUTF();
                for (int j = 0; j < GameCanvas.entities.size(); j++) {
                    BattleScene actor = (BattleScene) GameCanvas.entities.elementAt(j);
                    if (actor.kind == kind) {
                        trigger.target = actor;
                        break;
                    }
                }
                this.triggers.addElement(trigger);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.cameraX = clamp(player.x - GameCanvas.screenWidth / 2, this.getPixelWidth() - GameCanvas.screenWidth);
        GameCanvas.cameraY = clamp(player.y - GameCanvas.screenHeight / 2, this.getPixelHeight() - GameCanvas.screenHeight);
        this.scroll();
        this.sortSprites();
    }

    private static int clamp(int value, int max) {
        if (value > max) value = max;
        if (value < 0) value = 0;
        return value;
    }

    public int getPixelWidth() {
        return cols * tileWidth;
    }

    public int getPixelHeight() {
        return rows * tileHeight;
    }

    // cells off the map are walls
    public boolean isBlocked(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) return true;
        return this.walls[row * cols + col] != 0;
    }

    /**
     * Sorts the hero, actors, chests and markers by y, so the lower ones are drawn over the
     * higher ones.
     */
    public void sortSprites() {
        this.sprites.removeAllElements();
        addSorted(GameCanvas.entities);
        addSorted(GameCanvas.mapChests);
        addSorted(GameCanvas.encounterMarkers);
    }

    private void addSorted(Vector list) {
        for (int i = 0; i < list.size(); i++) {
            Camera sprite = (Camera) list.elementAt(i);
            int at = this.sprites.size();
            while (at > 0 && ((Camera) this.sprites.elementAt(at - 1)).y > sprite.y) {
                at--;
            }
            this.sprites.insertElementAt(sprite, at);
        }
    }

    /**
     * The camera moved: draws the base layer again as it now sees it.
     */
    public void scroll() {
        if (this.view == null) {
            this.view = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        Graphics g = this.view.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawLayer(g, this.base, 0, 0);
    }

    private void drawLayer(Graphics g, byte[] layer, int offsetX, int offsetY) {
        int firstCol = GameCanvas.cameraX / tileWidth;
        int firstRow = GameCanvas.cameraY / tileHeight;
        for (int row = firstRow; row < rows && row <= firstRow + GameCanvas.screenHeight / tileHeight; row++) {
            for (int col = firstCol; col < cols && col <= firstCol + GameCanvas.screenWidth / tileWidth; col++) {
                int tile = layer[row * cols + col];
                if (tile != 0) {
                    g.drawImage(this.tiles[tile], col * tileWidth - GameCanvas.cameraX + offsetX, row * tileHeight - GameCanvas.cameraY + offsetY, 0);
                }
            }
        }
    }

    public void drawBase(Graphics g) {
        g.drawImage(this.view, GameCanvas.shakeOffsetX, GameCanvas.shakeOffsetY, 0);
        for (int i = 0; i < this.sprites.size(); i++) {
            ((Camera) this.sprites.elementAt(i)).draw(g);
        }
        for (int i = 0; i < GameCanvas.actorList.size(); i++) {
            ((Actor) GameCanvas.actorList.elementAt(i)).draw(g);
        }
    }

    public void drawUpper(Graphics g) {
        this.drawLayer(g, this.upper, GameCanvas.shakeOffsetX, GameCanvas.shakeOffsetY);
    }

    public void clear() {
        this.base = null;
        this.upper = null;
        this.walls = null;
        this.tiles = null;
        this.view = null;
        this.triggers.removeAllElements();
        GameCanvas.imageCache.clear();
    }
}
