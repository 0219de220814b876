import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
    public static GameCanvas instance;
    public boolean paused2 = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Two pixels of spacing are added between lines.
     */
    public static final int lineHeight = GameCanvas.font.getHeight() + 2;
    public static final int charWidth = GameCanvas.font.stringWidth("\u7530");
    public static int frameRate = 10;
    /**
     * 1000 / 10 gives a 100 ms delay per frame.
     */
    public static int frameDelay = 1000 / frameRate;
    public static int screenState;
    public int frameCounter2 = 101;
    public int fadeStep = 3;
    public static int mapOffsetX = 0;
    public static int mapOffsetY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int prevCameraY = 0;
    public static boolean musicEnabled;
    public static boolean running2 = true;
    public int frameCounter3 = 0;
    public boolean[] keyHeld = new boolean[3];
    public int[] listRect3 = new int[]{20, 80, screenWidth - 40, screenHeight - 160};
    public int scrollY;
    public boolean inputBlocked = false;
    public int selectedIndex = 0;
    public boolean buyTab = true;
    public int hasPending = 0;
    public int animFrame = 1;
    public int animStep = 0;
    public int focusArea = 0;
    public int columnCount = 3;
    public Vector itemList;
    public int medicineActionIndex = 0;
    public int[] infoRect = new int[]{9, 116, 159, 59};
    public static int[] pixelBuffer = new int[4800];
    public int questStep = 0;
    public int startCol = 7;
    public int startRow = 16;
    public int startDir = 1;
    public String startMapName = "shiwai1";
    public Vector textLines = new Vector();
    public int lineTotal = 0;
    public int currentPage = 0;
    public int linesPerPage = 2;
    public char[] charFlags;
    public int charIndex = 0;
    public int currentColor = 16777215;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public Vector sentences;
    public char[][] glyphRows;
    public boolean hasBackground = false;
    public int dialogMode = 0;
    public Vector infoLines = new Vector();
    public static Camera camera;
    public boolean battleMode = false;
    public int targetX;
    public int targetY;
    public int mapCount;
    public static Vector entities = new Vector();
    public Goods selectedGoods;
    public boolean confirmPending = false;
    public int dialogKind;
    public boolean menuDirty;
    public int dialogHeight = 100;
    public int lineSpacing = 10;
    public int heroLevel = 0;
    public static Hero currentScene;
    public static int[] itemFlags = new int[3];
    public static Character[] characters = new Character[3];
    public static Equipment[][] equipGrid = new Equipment[3][5];
    public static TileMap map;
    public Inventory inventory;
    public int logoCount = 1;
    public static MapController mapController;
    public static Vector allSprites = new Vector();
    public static Item[] items;
    public static Equipment[] equips;
    public Image background;
    public int barHeight = 0;
    public Vector dialogLines;

    /**
     * Builds the starting game state. If /debug.property parses fully and has debugOn=true, its
     * settings are used; otherwise the normal new-game setup runs.
     */
    private void handleStoryEvent() {
        this.releaseImages();
        boolean debug = false;
        String map = "";
        int x = 0;
        int y = 0;
        int face = 0;
        int mast = 0;
        int[] mission = null;
        Vector vMission = null;
        Vector vDuiwu = null;
        int nowmission = -1;
        int level = -1;
        int[] duiwu = new int[3];
        boolean bDuiwu = false;
        // 读取调试配置
        try {
            String data;
            int idx;
            int ida;
            String line;
            DataInputStream dis = DialogRenderer.openResource("/debug.property");
            byte[] rg = new byte[dis.available()];
            dis.read(rg);
            data = new String(rg);
            // The file is read as key=value lines separated by CRLF. Any exception, such as a
            // missing file, a line without '=', a bad number or a duiwu with fewer than three '|'
            // fields, turns debug off. Any values parsed before it are then ignored.
            String[] lines = DialogRenderer.split(data, "\r\n");
            for (int idx2 = 0; idx2 < lines.length; ++idx2) {
                line = lines[idx2];
                String[] ls = DialogRenderer.split(line, "=");
                if (ls[0].equals("debugOn")) {
                    debug = ls[1].equals("true");
                    System.out.println(new StringBuffer().append("debug=================================================").append(ls[1]).toString());
                    continue;
                }
                if (ls[0].equals("mapName")) {
                    map = ls[1];
                    continue;
                }
                if (ls[0].equals("movieName")) {
                    String movieName = ls[1];
                    continue;
                }
                if (ls[0].equals("debugType")) {
                    String debugType = ls[1];
                    continue;
                }
                if (ls[0].equals("bornX")) {
                    x = Integer.parseInt(ls[1]);
                    continue;
                }
                if (ls[0].equals("bornY")) {
                    y = Integer.parseInt(ls[1]);
                    continue;
                }
                if (ls[0].equals("mode")) {
                    Integer.parseInt(ls[1]);
                    continue;
                }
                if (ls[0].equals("item")) {
                    mast = ls[1].equals("0") ? 0 : 1;
                    continue;
                }
                if (ls[0].equals("mission")) {
                    String[] ls2 = DialogRenderer.split(ls[1], " ");
                    vMission = new Vector();
                    for (ida = 0; ida < ls2.length; ++ida) {
                        vMission.addElement(new Integer(Integer.parseInt(ls2[ida])));
                    }
                    mission = new int[vMission.size()];
                    for (ida = 0; ida < vMission.size(); ++ida) {
                        mission[ida] = (Integer) vMission.elementAt(ida);
                    }
                    continue;
                }
                if (ls[0].equals("nowmission")) {
                    nowmission = Integer.parseInt(ls[1]);
                    continue;
                }
                if (ls[0].equals("level")) {
                    System.out.println(ls[1]);
                    level = Integer.parseInt(ls[1]);
                    continue;
                }
                if (!ls[0].equals("duiwu")) continue;
                ls = DialogRenderer.split(ls[1], "|");
                idx = 0;
                while (idx < 3) {
                    duiwu[idx] = Integer.parseInt(ls[idx]);
                    ++idx;
                }
                bDuiwu = true;
            }
        } catch (Exception ea) {
            debug = false;
        }
        if (debug) {
            // nowmission is reused below as a loop counter, so the configured value lives only in
            // i4 from here on.
            int i4 = nowmission;
            if (i4 >= 0) {
                // Every stage before the configured one is reset and the configured stage is
                // activated.
                for (nowmission = 0; nowmission < i4; ++nowmission) {
                    Stage.get(nowmission).reset();
                }
                Stage.get(i4).activate();
            }
            this.inventory = new Inventory();
            i4 = 15;
            // Debug inventory: equips 15 to 20 twice each, and every item 10 times.
            while (i4 < 21) {
                this.inventory.add(equips[i4]);
                this.inventory.add(equips[i4]);
                ++i4;
            }
            i4 = 0;
            while (i4 < items.length) {
                nowmission = 0;
                while (nowmission < 10) {
                    this.inventory.add(items[i4]);
                    ++nowmission;
                }
                ++i4;
            }
            // With a configured level, every character starts at that level with hp forced to 100;
            // without one, they start at level 1 with whatever hp init sets.
            if (level != -1) {
                for (i4 = 0; i4 < characters.length; ++i4) {
                    characters[i4] = new Character();
                    characters[i4].init(i4, level);
                    characters[i4].hp = 100;
                }
            } else {
                i4 = 0;
                while (i4 < characters.length) {
                    characters[i4] = new Character();
                    characters[i4].init(i4, 1);
                    ++i4;
                }
            }
            this.barHeight = 0;
            GameCanvas.currentScene = new Hero();
            // Tile coordinates map to the centre of a 16 px tile. Example: tile (7, 16) gives
            // (120, 264).
            GameCanvas.currentScene.setPosition(x * 16 + 8, y * 16 + 8);
            GameCanvas.entities.addElement(GameCanvas.currentScene);
            GameCanvas.allSprites.addElement(GameCanvas.currentScene);
            // Slot 0 is always set to 1; a duiwu entry may override all three slots.
            itemFlags[0] = 1;
            if (bDuiwu) {
                i4 = 0;
                while (i4 < 3) {
                    itemFlags[i4] = duiwu[i4];
                    ++i4;
                }
            }
            GameCanvas.map = new TileMap();
            // The map file name is the configured name plus ".map". The debug path does not call
            // loadTaskTable or loadShopTable.
            GameCanvas.map.setup(GameCanvas.map.load(new StringBuffer().append(map).append(".map").toString()), GameCanvas.currentScene);
            GameCanvas.mapController = new MapController(GameCanvas.map);
            this.switchMusic(1);
            this.startEvent(2009, 2, 222);
        } else {
            this.inventory = new Inventory();
            int i5 = 0;
            while (i5 < items.length) {
                // A new game starts with 5 each of items 0 and 3, and 101 of item 7 (100 in the
                // loop plus one more).
                if (i5 == 0 || i5 == 3) {
                    this.inventory.add(items[i5]);
                    this.inventory.add(items[i5]);
                    this.inventory.add(items[i5]);
                    this.inventory.add(items[i5]);
                    this.inventory.add(items[i5]);
                }
                if (i5 == 7) {
                    for (int count = 0; count < 100; ++count) {
                        this.inventory.add(items[i5]);
                    }
                    this.inventory.add(items[i5]);
                }
                ++i5;
            }
            this.inventory.add(equips[0]);
            this.inventory.add(equips[16]);
            i5 = 0;
            while (i5 < characters.length) {
                characters[i5] = new Character();
                characters[i5].init(i5, 1);
                ++i5;
            }
            i5 = 0;
            // Equipment slots are cleared because equipGrid is static and would otherwise keep
            // values from a previous game.
            while (i5 < equipGrid.length) {
                nowmission = 0;
                while (nowmission < equipGrid[i5].length) {
                    equipGrid[i5][nowmission] = null;
                    ++nowmission;
                }
                ++i5;
            }
            // Task and shop tables are loaded before the hero and map are created.
            loadTaskTable();
            loadShopTable();
            GameCanvas.currentScene = new Hero();
            GameCanvas.currentScene.setPosition(this.startCol * 16 + 8, this.startRow * 16 + 8);
            GameCanvas.currentScene.setDirection(this.startDir);
            GameCanvas.entities.addElement(GameCanvas.currentScene);
            GameCanvas.allSprites.addElement(GameCanvas.currentScene);
            itemFlags[0] = 1;
            GameCanvas.map = new TileMap();
            GameCanvas.map.setup(GameCanvas.map.load(new StringBuffer().append(this.startMapName).append(".map").toString()), GameCanvas.currentScene);
            GameCanvas.mapController = new MapController(GameCanvas.map);
            this.switchMusic(1);
        }
    }

    private void layoutPageText(String text, int pageWidth, int pageHeight) {
        this.textLines = null;
        this.textLines = new Vector();
        this.textLines.removeAllElements();
        int tempLineCount = 0;
        StringBuffer src = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) continue;
            src.append(text.charAt(i));
        }
        String plain = src.toString();
        // charFlags is indexed by the position among drawn characters. A colour code is stored at
        // the index of the character that follows it, and if two codes are adjacent the later one
        // wins.
        this.charFlags = new char[plain.length()];
        int realIndex = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) {
                this.charFlags[realIndex] = text.charAt(i);
                continue;
            }
            // '|' stays in plain as a line break but does not advance realIndex, so the renderer
            // must also skip '|' when counting characters, or colours shift.
            if (text.charAt(i) == '|') continue;
            ++realIndex;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < plain.length(); ++i) {
            // Checking the width before appending lets a line grow to at most the limit plus one
            // character. Reserving charWidth therefore keeps lines within pageWidth. '|' forces a
            // break and is dropped, so consecutive '|' produce empty lines.
            if (GameCanvas.font.stringWidth(temp.toString()) > pageWidth - GameCanvas.charWidth || plain.charAt(i) == '|') {
                this.textLines.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (plain.charAt(i) != '|') {
                    temp.append(plain.charAt(i));
                }
            } else {
                temp.append(plain.charAt(i));
            }
        }
        this.textLines.addElement(temp.toString());
        // Page count is ceil(lines / linesPerPage). Example with 2 lines per page: 5 lines gives
        // 5/2+1 = 3 pages; 4 lines gives 3, reduced to 2 because 4 % 2 == 0.
        this.lineTotal = this.textLines.size() / this.linesPerPage + 1;
        if (this.textLines.size() % this.linesPerPage == 0) {
            this.lineTotal--;
        }
        this.currentPage = 0;
        this.charIndex = 0;
        this.currentColor = 16777215;
    }

    private void layoutTextBox(String text, int width) {
        int fixedWidth = width;
        this.dialogLines = null;
        this.dialogLines = new Vector();
        this.dialogLines.removeAllElements();
        int tempLineCount = 0;
        StringBuffer src = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) continue;
            src.append(text.charAt(i));
        }
        String plain = src.toString();
        this.charFlags = new char[plain.length()];
        int realIndex = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) {
                this.charFlags[realIndex] = text.charAt(i);
                continue;
            }
            if (text.charAt(i) == '|') continue;
            ++realIndex;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < plain.length(); ++i) {
            // Same wrapping as layoutPageText, except at least 20 px are reserved even when
            // charWidth is smaller.
            if (GameCanvas.font.stringWidth(temp.toString()) > fixedWidth - (GameCanvas.charWidth > 20 ? GameCanvas.charWidth : 20) || plain.charAt(i) == '|') {
                this.dialogLines.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (plain.charAt(i) != '|') {
                    temp.append(plain.charAt(i));
                }
            } else {
                temp.append(plain.charAt(i));
            }
        }
        this.dialogLines.addElement(temp.toString());
        // Only one trailing empty line is removed, for example from text ending in '|'. Box sizing
        // below depends on dialogLines having no empty last line.
        if (((String) this.dialogLines.lastElement()).length() == 0) {
            this.dialogLines.removeElement(this.dialogLines.lastElement());
        }
        this.charIndex = 0;
        this.currentColor = 16777215;

        if (this.dialogLines.size() == 1) {
            // A single line sizes the box to its own length, assuming every character is charWidth
            // wide; multi-line boxes take the full given width plus 10.
            this.boxW = ((String) this.dialogLines.elementAt(0)).length() * GameCanvas.charWidth + 20;
        } else {
            this.boxW = fixedWidth + 10;
        }
        // Example: with width 190, boxW is 200 and boxX is 240/2 - 100 = 20 on the default screen.
        this.boxH = this.dialogLines.size() * GameCanvas.lineHeight + 10;
        // 居中显示
        this.boxX = GameCanvas.screenWidth / 2 - this.boxW / 2;
        this.boxY = GameCanvas.screenHeight / 2 - this.boxH / 2;
    }

    public void startDialog(String dialogText, String imageName, String dialogType) {
        if (dialogType.equals("0")) {
            this.dialogMode = 0;
            if (!imageName.equals("")) {
                this.hasBackground = true;
                this.background = GameCanvas.loadImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
            }
            this.sentences = null;
            this.sentences = new Vector();
            this.sentences.removeAllElements();
            StringBuffer stringbuffer = new StringBuffer();
            for (int i = 0; i < dialogText.length(); ++i) {
                // Type "0" dialog splits into sentences at these two punctuation characters, which
                // are dropped. Text ending with one of them yields an empty last sentence.
                if (dialogText.charAt(i) == '\uff0c' || dialogText.charAt(i) == '\u3002') {
                    this.sentences.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.toString().length());
                    if (dialogText.charAt(i) != '\uff0c' && dialogText.charAt(i) != '\u3002') {
                        stringbuffer.append(dialogText.charAt(i));
                    }
                    continue;
                }
                stringbuffer.append(dialogText.charAt(i));
            }
            this.sentences.addElement(stringbuffer.toString());
            this.glyphRows = new char[this.sentences.size()][];
            for (int i = 0; i < this.glyphRows.length; ++i) {
                String line = (String) this.sentences.elementAt(i);
                this.glyphRows[i] = line.toCharArray();
            }
            int n = 0;
            // questStep ends as the total character count of all sentences, not counting the split
            // characters.
            for (int i = 0; i < this.glyphRows.length; ++i) {
                for (int j = 0; j < this.glyphRows[i].length; ++j) {
                    ++n;
                }
            }
            this.questStep = n;
        } else {
            this.dialogMode = 1;
            this.scrollY = 0;
            this.inputBlocked = false;
            // Page text is wrapped to listRect3's width, which is 200 on the default 240x320
            // screen.
            this.layoutPageText(dialogText, this.listRect3[2], this.listRect3[3]);
        }
        GameCanvas.screenState = 1510;
        for (int i = 0; i < GameCanvas.pixelBuffer.length; ++i) {
            // The buffer is ARGB: alpha 0x88 with black colour gives a semi-transparent dark fill.
            GameCanvas.pixelBuffer[i] = 0x88000000;
        }
    }

    /**
     * Wraps plain text into infoLines by the same rule as layoutTextBox, with no colour codes. The
     * final line is always added, even if empty.
     */
    private void wrapLines(String text, int width) {
        this.infoLines.removeAllElements();
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (GameCanvas.font.stringWidth(temp.toString()) > width - (GameCanvas.charWidth > 20 ? GameCanvas.charWidth : 20) || text.charAt(i) == '|') {
                this.infoLines.addElement(temp.toString());
                temp.delete(0, temp.toString().length());
                if (text.charAt(i) != '|') {
                    temp.append(text.charAt(i));
                }
            } else {
                temp.append(text.charAt(i));
            }
        }
        this.infoLines.addElement(temp.toString());
    }

    public void startCameraPan(int targetId) {
        // A new pan is ignored while one is running; battleMode serves as the pan-in-progress flag
        // that updateCameraPan clears.
        if (!this.battleMode) {
            this.mapCount = targetId;
            Entity target = null;
            for (int i = 0; i < GameCanvas.entities.size(); ++i) {
                target = (Entity) GameCanvas.entities.elementAt(i);
                if (target.id == targetId) {
                    break;
                }
            }
            int x = target.x;
            int y = target.y;
            this.battleMode = true;
            // For targetId 0 no camera is created, so an existing GameCanvas.camera is required;
            // the speeds below are computed from its current fixed position.
            if (targetId != 0) {
                GameCanvas.camera = new Camera();
                GameCanvas.camera.setPosition(GameCanvas.currentScene.x, GameCanvas.currentScene.y);
            }
            this.targetX = x;
            this.targetY = y;
            // 定点坐标（乘以1000），分20步移动到目标
            GameCanvas.camera.speedY = (this.targetY * 1000 - GameCanvas.camera.fixedY) / 20;
            GameCanvas.camera.speedX = (this.targetX * 1000 - GameCanvas.camera.fixedX) / 20;
            return;
        }
    }

    public void updateCameraPan() {
        GameCanvas.camera.speedY = (this.targetY * 1000 - GameCanvas.camera.fixedY) / 20;
        // The speed is recomputed every frame, so each step covers 1/20 of the remaining distance
        // in fixed point (x1000). Example: camera at 100 px (fixed 100000), target 200 px gives a
        // step of 5000, that is 5 px. Steps shrink as the camera nears the target, and once the
        // remaining fixed distance is under 20 the step truncates to 0.
        GameCanvas.camera.speedX = (this.targetX * 1000 - GameCanvas.camera.fixedX) / 20;
        GameCanvas.camera.fixedX += GameCanvas.camera.speedX;
        GameCanvas.camera.fixedY += GameCanvas.camera.speedY;
        GameCanvas.camera.x = GameCanvas.camera.fixedX / 1000;
        GameCanvas.camera.y = GameCanvas.camera.fixedY / 1000;
        // Because the steps shrink toward zero, the pan ends by snapping to the target once the
        // camera is strictly within 16 px on both axes. Without this snap it could stall short of
        // the target, and battleMode would stay true.
        if (GameCanvas.camera.x > this.targetX - 16 && GameCanvas.camera.x < this.targetX + 16
                && GameCanvas.camera.y > this.targetY - 16 && GameCanvas.camera.y < this.targetY + 16) {
            this.battleMode = false;
            GameCanvas.camera.x = this.targetX;
            GameCanvas.camera.y = this.targetY;
        }
        // 地图比屏幕宽时才横向滚动
        if (TileMap.columns * TileMap.tileWidth > GameCanvas.screenWidth) {
            // Scroll only when the camera is left of the screen centre and still moving left.
            // speedX / 1000 truncates, so steps under 1 px leave cameraX unchanged.
            if (GameCanvas.camera.getX() - GameCanvas.cameraX < GameCanvas.screenWidth / 2 && GameCanvas.camera.speedX < 0) {
                // Both previous values are saved before the change, so prevCameraX/prevCameraY
                // always describe the same pre-update view when map.updateView runs.
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                GameCanvas.cameraX += GameCanvas.camera.speedX / 1000;
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                if (GameCanvas.cameraX <= 0) {
                    GameCanvas.cameraX = 0;
                }
                GameCanvas.map.updateView();
            }
            if (GameCanvas.camera.getX() - GameCanvas.cameraX > GameCanvas.screenWidth / 2 && GameCanvas.camera.speedX > 0) {
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                GameCanvas.cameraX += GameCanvas.camera.speedX / 1000;
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                // Clamp so the view never runs past the right map edge. Example: 40 columns of 16
                // px on a 240 px screen gives a maximum cameraX of 400.
                if (GameCanvas.cameraX >= TileMap.columns * TileMap.tileWidth - GameCanvas.screenWidth) {
                    GameCanvas.cameraX = TileMap.columns * TileMap.tileWidth - GameCanvas.screenWidth;
                }
                GameCanvas.map.updateView();
            }
        }
        // 地图比屏幕高时才纵向滚动
        if (TileMap.rows * TileMap.tileHeight > GameCanvas.screenHeight) {
            if (GameCanvas.camera.getY() - GameCanvas.cameraY < GameCanvas.screenHeight / 2 && GameCanvas.camera.speedY < 0) {
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                GameCanvas.cameraY += GameCanvas.camera.speedY / 1000;
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                if (GameCanvas.cameraY <= 0) {
                    GameCanvas.cameraY = 0;
                }
                GameCanvas.map.updateView();
            }
            if (GameCanvas.camera.getY() - GameCanvas.cameraY > GameCanvas.screenHeight / 2 && GameCanvas.camera.speedY > 0) {
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                GameCanvas.cameraY += GameCanvas.camera.speedY / 1000;
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                if (GameCanvas.cameraY >= TileMap.rows * TileMap.tileHeight - GameCanvas.screenHeight) {
                    GameCanvas.cameraY = TileMap.rows * TileMap.tileHeight - GameCanvas.screenHeight;
                }
                GameCanvas.map.updateView();
            }
        }
    }

    /**
     * Shop input. buyTab true is the top menu, where hasPending 0 is buy, 1 is sell and 2 is
     * leave. animFrame 0 selects consumables; any other value selects equipment.
     */
    public void handleMenuInput3() {
        if (this.buyTab) {
            if (GameCanvas.isKeyPressed(2048)) {
                --this.hasPending;
                if (this.hasPending < 0) {
                    // The top menu wraps around in both directions over its three entries.
                    this.hasPending = 2;
                }
            }
            if (GameCanvas.isKeyPressed(4096)) {
                ++this.hasPending;
                if (this.hasPending > 2) {
                    this.hasPending = 0;
                }
            }
            if (GameCanvas.isKeyPressed(32768)) {
                switch (this.hasPending) {
                    case 0: {
                        if (this.animFrame == 0) {
                            this.itemList = this.collectGoods(0);
                        } else {
                            this.itemList = this.collectGoods(1);
                        }
                        // The buy list holds Goods directly and is indexed without an emptiness
                        // check, so selectedIndex must be valid for the new list.
                        this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedIndex);
                        wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                        this.buyTab = false;
                        break;
                    }
                    case 1: {
                        if (this.animFrame == 0) {
                            // The sell list is the inventory's own Vector of GoodsSlot wrappers,
                            // so inventory.remove below can shrink it.
                            this.itemList = this.inventory.goodsList;
                        } else {
                            this.itemList = this.inventory.equipList;
                        }
                        if (this.itemList.size() > 0) {
                            this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedIndex)).goods;
                            // Sale price is price / 4 with integer division. Example: price 10
                            // sells for 2, and price 3 sells for 0.
                            wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7:").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                        } else {
                            wrapLines("\u65e0\u8bf4\u660e", this.infoRect[2]);
                        }
                        this.buyTab = false;
                        break;
                    }
                    case 2: {
                        this.buyTab = true;
                        GameCanvas.screenState = 1511;
                        break;
                    }
                }
                this.menuDirty = false;
                return;
            }
        } else if (this.hasPending == 0) {
            if (this.confirmPending) {
                if (GameCanvas.isKeyPressed(262144)) {
                    // Gold must strictly exceed the price; with gold equal to the price the
                    // purchase is refused.
                    if (Character.gold > this.selectedGoods.price) {
                        Character.gold -= this.selectedGoods.price;
                        this.inventory.add(this.selectedGoods);
                    } else {
                        this.showMessage("\u94b1\u4e0d\u591f", 0, 0, 0, true);
                    }
                    this.confirmPending = false;
                }
                if (GameCanvas.isKeyPressed(524288)) {
                    this.confirmPending = false;
                    return;
                }
            } else {
                if (GameCanvas.isKeyPressed(2048)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedIndex);
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                    // animStep is the first visible row. It moves only when the cursor leaves the
                    // middle, and it stays within 0..size-3.
                    if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.animStep > 0) {
                        --this.animStep;
                    }
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    if (this.selectedIndex < this.itemList.size() - 1) {
                        ++this.selectedIndex;
                    }
                    this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedIndex);
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                    if (this.selectedIndex >= 2 && this.animStep < this.itemList.size() - 3) {
                        ++this.animStep;
                    }
                }
                if (GameCanvas.isKeyPressed(32768)) {
                    this.confirmPending = true;
                    // 提示是否购买
                    layoutTextBox(new StringBuffer().append("\u662f\u5426\u8d2d\u4e70").append(this.selectedGoods.name).append("?|\u9700\u8981\u82b1\u8d39\u91d1\u94b1").append(String.valueOf(this.selectedGoods.price)).append("\u4e2a").toString(), (GameCanvas.screenWidth - 50));
                }
                if (GameCanvas.isKeyPressed(524288)) {
                    GameCanvas.screenState = 1511;
                    this.buyTab = true;
                }
            }
        } else if (this.confirmPending) {
            if (GameCanvas.isKeyPressed(262144)) {
                this.inventory.remove(this.selectedGoods);
                Character.gold += this.selectedGoods.price / 4;
                // After a sale may have emptied a slot, the cursor and scroll are pulled back into
                // the shorter list. An empty list leaves index 0, and the placeholder text is
                // shown instead of goods.
                if (this.selectedIndex > this.itemList.size() - 1) {
                    --this.selectedIndex;
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                if (this.animStep > this.itemList.size() - 3 && this.animStep > 0) {
                    --this.animStep;
                }
                String desc = "\u65e0\u5c5e\u6027";
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedIndex)).goods;
                    desc = new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString();
                }
                wrapLines(desc, this.infoRect[2]);
                this.confirmPending = false;
            }
            if (GameCanvas.isKeyPressed(524288)) {
                this.confirmPending = false;
                return;
            }
        } else {
            if (GameCanvas.isKeyPressed(2048)) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedIndex)).goods;
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                }
                if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.animStep > 0) {
                    --this.animStep;
                }
            }
            if (GameCanvas.isKeyPressed(4096)) {
                if (this.selectedIndex < this.itemList.size() - 1) {
                    ++this.selectedIndex;
                }
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedIndex)).goods;
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                }
                if (this.selectedIndex >= 2 && this.animStep < this.itemList.size() - 3) {
                    ++this.animStep;
                }
            }
            if (GameCanvas.isKeyPressed(32768)) {
                if (this.itemList.size() > 0) {
                    this.confirmPending = true;
                    layoutTextBox(new StringBuffer().append("\u662f\u5426\u51fa\u552e").append(this.selectedGoods.name).append("?|\u83b7\u5f97\u91d1\u94b1").append(String.valueOf(this.selectedGoods.price / 4)).append("\u4e2a").toString(), (GameCanvas.screenWidth - 50));
                }
            }
            if (GameCanvas.isKeyPressed(524288)) {
                GameCanvas.screenState = 1511;
                this.buyTab = true;
            }
        }
    }

    /**
     * sideFlag 0 collects items whose category is below 7 and passes containsIndex; any other
     * value collects equips whose type passes it.
     */
    private Vector collectGoods(int sideFlag) {
        Vector aList = new Vector();
        if (sideFlag == 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].category >= 7 || !this.containsIndex(items[i].category)) continue;
                aList.addElement(items[i]);
            }
        } else {
            for (int i = 0; i < equips.length; ++i) {
                if (!this.containsIndex(equips[i].type)) continue;
                aList.addElement(equips[i]);
            }
        }
        return aList;
    }

}
