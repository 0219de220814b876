import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas  implements Runnable {
    public static GameMIDlet midlet;
    public static long frameCounter;
    public static boolean paused = false;
    public boolean paused2 = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static final int lineHeight = font.getHeight() + 2;
    public static int frameRate = 10;
    private static int heldKeysPrev = 0;         // Keys held when the key state was last cleared.
    private static int heldKeys = 0;             // Keys currently pressed.
    private static int pressedKeys = 0;          // Keys pressed in this cycle.
    private static int releasedKeys = 0;         // Keys released in this cycle.
    private static int heldKeysSnapshot = 0;     // Keys held during this cycle.
    private static int pressedKeysSnapshot = 0;  // Keys pressed during this cycle.
    private static int releasedKeysSnapshot = 0; // Keys released during this cycle.
    public static int screenState;
    public int frameCounter2 = 101;
    public int fadeStep = 3;
    public static int prevCameraY = 0;
    public static Random random = new Random();
    public int frameCounter3 = 0;

    // Pointer position where the last press started.
    public int itemCount;
    public int layoutY;
    // Current pointer position.
    public int lastInput;
    public int pointerY;
    public int lineHeight2;	//index of the tip shown on the help screen
    public boolean[] keyHeld = new boolean[3];	//save slot flags
    public String[] archiveNames = new String[3];	//save slot names
    public boolean pendingExit = false;
    public String[] tipTexts = {"按键7为任务提示！", "多看帮助对游戏进行是有好处的！"};
    public boolean tutorialDone = false;
    public boolean pausedFlag = false;
    public int menuSelection = 0;
    public int columnCount = 3;
    public int whichNum = 0;
    public int equipStage = 0;
    public int saveSlotIndex = 0;
    public static Vector entities = new Vector();
    public boolean bonusUnlocked = false;
    public int interval = 10;
    public int elapsed = 0;
    public static Hero currentScene;
    public static int[] itemFlags = new int[3];
    public static Character[] characters = new Character[3];
    public static Equipment[][] equipGrid = new Equipment[3][5];
    public static TileMap map;
    public Inventory inventory;
    public int logoCount = 1;

    public BattleScreen controller;
    public static MapController mapController;
    public boolean dirty = true;
    public static Vector allSprites = new Vector();
    public static boolean drawWorld = true;
    public static Reward[] chests;
    public static Item[] items;
    public static Equipment[] equips;
    public static Quest[] quests;
    public static boolean gameOver = false;
    public boolean scrollActive = false;
    public int barHeight = 0;
    public boolean messageTimed = false;
    public int dialogMode2 = 0;
    // Touch regions as {left, top, right, bottom}.
    public int[][] topButtonRects = {
		{0, 301, 13, 320},
		{216, 295, 238, 320}
    };
    public int[][] sideButtonRects = {
		{48, 296, 73, 309},
		{168, 294, 188, 321},
		{76, 295, 164, 318}
    };
    public int[][] menuButtonRects = {
		{71, 123, 167, 148},
		{72, 159, 168, 185},
		{1, 300, 31, 318},
		{207, 301, 238, 317}
    };
    public int[][] bottomButtonRects = {
		{0, 301, 13, 320},
		{216, 295, 238, 320},
		{216, 0, 238, 25}
	};
    public int[][] confirmRects = {
		{138, 60, 234, 87},
		{137, 99, 237, 126},
		{137, 139, 234, 166},
		{5, 293, 60, 317},
		{178, 294, 237, 317}
    };
    public int[][] shopRects = {
		{5, 293, 60, 317},
		{178, 294, 237, 317},
		{169, 253, 229, 272}
    };
    public int[][] backRects = {
		{5, 293, 60, 317},
		{178, 294, 237, 317}
    };
    public int[][] okRects = {
		{70, 292, 168, 319}
    };
    public int[][] optionRects = {
    	{138, 60, 234, 87},
		{137, 99, 237, 126},
		{137, 130, 234, 153},
		{5, 293, 60, 317},
		{178, 294, 237, 317}
    };
    public int[][] pauseRects = {
    	{8, 113, 78, 144},
		{88, 114, 156, 141},
		{165, 113, 236, 143},
		{13, 158, 66, 174},
		{11, 201, 67, 216},
		{39, 179, 52, 192},
		{194, 179, 206, 192},
		{39, 220, 53, 236},
		{193, 218, 209, 237},
		{1, 302, 51, 319},
		{205, 304, 236, 318}
    };
    public int[][] levelRects = {
    	{28, 72, 214, 100},
		{26, 125, 215, 149},
		{25, 175, 215, 204},
		{24, 227, 215, 256},
		{1, 299, 33, 317},
		{208, 297, 239, 317}
    };
    public int[][] listRects = {
    	{137, 69, 216, 85},
		{137, 92, 211, 108},
		{138, 115, 206, 131},
		{137, 135, 200, 154},
		{219, 63, 237, 78},
		{219, 148, 235, 164}
    };
    public int[][] cornerRects = {
    	{153, 272, 210, 318},
		{212, 272, 238, 303},
		{214, 306, 238, 320}
    };
    public int[][] tabRects = {
    	{73, 87, 147, 110},
		{71, 117, 146, 139}
    };
    public int[][] saveSlotRects = {
    	{75, 18, 147, 40},
		{75, 48, 141, 70},
		{71, 77, 146, 100},
		{70, 107, 141, 129},
		{70, 137, 135, 159},
		{70, 157, 135, 179}
    };
    public int[][] leftArrowRects = {
    	{23, 287, 38, 302},
		{23, 303, 38, 318},
		{7, 287, 22, 302},
		{39, 287, 54, 302}
    };
    public int[][] rightArrowRects = {
    	{24, 288, 36, 300},
		{24, 304, 36, 316},
		{8, 288, 20, 300},
		{40, 288, 52, 300}
    };

    public int[][] tileRects = {
    	{58, 104, 181, 129},
		{60, 138, 180, 160},
		{60, 171, 179, 190},
		{0, 301, 13, 320},
		{216, 295, 238, 320}
    };
    public int[][] helpRect = {
    	{188, 247, 208, 263}
    };

    public int[][] yesNoRects = {
    	{27, 182, 58, 202},
		{182, 182, 212, 202}
    };

    public int[][] closeRects = {
    	{174, 208, 188, 223},
		{221, 14, 239, 27}
    };

    public boolean[] flags = new boolean[6];
    public int arrowPhase = 0;
    public Image[] bgLayers;
    /**
     * With the 240-pixel width this is 240 - 400 = -160.
     */
    public int bgOffsetX = screenWidth - 400;
    public int bgMidX = 67;
    /**
     * With the 320-pixel height this is (320 - 263) / 2 = 28.
     */
    public int bgMidY = (screenHeight - 263) / 2;
    public int bgMidHeight = 0;
    public int bgRightX = 0;
    /**
     * Font constants 0, 0, 8 select the system face, plain style and small size.
     */
    public int textLineHeight = Font.getFont(0, 0, 8).getHeight();
    public static boolean noEncounter = false;
	public static boolean actionReady = false;
    public String[] equipTypeLabels = {"武", "盔", "铠", "鞋", "饰"};
    public static Image uiSheet = loadImage("/myui0.png");
    public static boolean restoreTypeY = false;
    public int lastDropRate = 0;

    public Image arrowImage;
    public int blinkTimer = 0;
    public int blinkTimer2;
    public int flashColorA;
    public int flashColorB;
    public boolean blinkActive = false;
    public boolean emptyWarning = false;

    public int equipIndex = 0;


	public GameCanvas() {
		// The touch rectangles are absolute coordinates for a full 240x320 screen, so the canvas
		// needs the whole display.
		this.setFullScreenMode(true);
    }

	public final void keyPressed(int keyCode) {
        final int key = keyToBit(keyCode);

        // Pressed bits accumulate until the next latch, so a key pressed and released within one
        // cycle still reads as pressed once.
        pressedKeys |= key;
        heldKeys |= key;
    }

    public final void keyReleased(int keyCode) {
        final int key = keyToBit(keyCode);

        releasedKeys |= key;
        heldKeys &= ~key;
    }

    public static final boolean isPressed(int check) {
        return ((pressedKeysSnapshot & check) != 0);
    }

    public static final boolean isReleased(int check) {
        return ((releasedKeysSnapshot & check) != 0);
    }

    public static final boolean isHeld(int check) {
        return ((heldKeysSnapshot & check) != 0);
    }

    /**
     * Reads the live held bits, not the snapshot, so it can change between latches.
     */
    public static final boolean anyHeld() {
        return heldKeys != 0;
    }

    public void pointerReleased(int mx, int my) {
        this.lastInput = mx;
        this.pointerY = my;
        // Prints the press and release points in the same {x, y, x, y} layout as the touch
        // rectangles below.
        System.out.println("{" + this.itemCount + "," + this.layoutY + "," + this.lastInput + "," + this.pointerY + "}");
    }
    public void pointerDragged(int mx, int my) {
        this.lastInput = mx;
        this.pointerY = my;
    }

    // Translates touches into virtual key presses for the current screen.
    public void pointerPressed(int mx, int my) {
        this.itemCount = mx;
        this.layoutY = my;
        this.lastInput = mx;
        this.pointerY = my;
        // Screen 48 is checked before messageTimed, so on that screen only the button in
        // bottomButtonRects[1] reacts, even while a timed message is up.
        if (screenState == 48) {
            if (hitTest(new Point(mx, my), bottomButtonRects[1])) {
                pressKeys(524288);
            }
        } else if (messageTimed) {
            if (dialogMode2 <= 1) {
                pressKeys(32768);
            } else if (dialogMode2 == 2) {
                if (hitTest(new Point(mx, my), yesNoRects[0])) {
                    pressKeys(262144);
                }
                if (hitTest(new Point(mx, my), yesNoRects[1])) {
                	pressKeys(524288);
                }
            }
        } else {
            switch (screenState) {
                case 38:
                    if (hitTest(new Point(mx, my), topButtonRects[0])) {
                        pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), topButtonRects[1])) {
                        pressKeys(524288);
                    }
                    break;
                case 39:
                case 2009:
                	if (hitTest(new Point(mx, my), topButtonRects[1])) {
                        pressKeys(524288);
                    }
                    break;
                case 45:
                    int i = 0;
                    while (i < 3) {
                        // The first tap on a tile only selects it; a second tap on the tile
                        // already selected sends 32768.
                        if (hitTest(new Point(mx, my), tileRects[i])) {
                            if (saveSlotIndex != i) {
                                saveSlotIndex = i;
                            } else {
                                pressKeys(32768);
                            }
                        }
                        i++;
                    }
                    if (hitTest(new Point(mx, my), tileRects[3])) {
                        pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), tileRects[4])) {
                        pressKeys(524288);
                    }
                    break;
                case 49:
                    if (bonusUnlocked) {
                        if (hitTest(new Point(mx, my), yesNoRects[0])) {
                            pressKeys(262144);
                        }
                        if (hitTest(new Point(mx, my), yesNoRects[1])) {
                            pressKeys(524288);
                        }
                    }
                    break;
                case 50:
                	switch (controller.state) {
                	case 2:
                		if (hitTest(new Point(mx, my), closeRects[1])) {
                			pressKeys(524288);
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    	if (hitTest(new Point(mx, my), closeRects[0])) {
                			pressKeys(524288);
                        }
                    	break;
                    default:
                        break;
                	}
                	break;
                case 101:
                    if (hitTest(new Point(mx, my), sideButtonRects[0])) {
                        pressKeys(8192);
                    }
                    if (hitTest(new Point(mx, my), sideButtonRects[1])) {
                    	pressKeys(16384);
                    }
                    if (hitTest(new Point(mx, my), sideButtonRects[2])) {
                        pressKeys(32768);
                    }
                    break;
                case 102:
                    if (hitTest(new Point(mx, my), menuButtonRects[0])) {
                        this.menuSelection = 0;
                    }
                    if (hitTest(new Point(mx, my), menuButtonRects[1])) {
                        this.menuSelection = 1;
                    }
                    if (hitTest(new Point(mx, my), menuButtonRects[2])) {
                    	pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), menuButtonRects[3])) {
                        pressKeys(524288);
                    }
                    break;
                case 104:
                    if (hitTest(new Point(mx, my), helpRect[0])) {
                        pressKeys(524288);
                    }
                    switch (this.equipStage) {
                    case 5:
                        if (tutorialDone) {
                            if (hitTest(new Point(mx, my), yesNoRects[0])) {
                            	pressKeys(262144);
                            }
                            if (hitTest(new Point(mx, my), yesNoRects[1])) {
                                pressKeys(524288);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 106:
                case 107:
                    if (hitTest(new Point(mx, my), bottomButtonRects[1])) {
                    	pressKeys(524288);
                    }
                    break;
                case 1511:
                    // While an exit is pending, any tap anywhere sends 32768. Otherwise taps do
                    // nothing during game over, active scrolling, or while the world is not drawn.
                    if (pendingExit) {
                        pressKeys(32768);
                        break;
                    }
                    if ((gameOver) || scrollActive || ((!drawWorld))) {
                        break;
                    }
                    if (hitTest(new Point(mx, my), bottomButtonRects[2])) {
                        pressKeys(256);
                    }
                    if (hitTest(new Point(mx, my), bottomButtonRects[0])) {
                        pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), bottomButtonRects[1])) {
                        pressKeys(524288);
                    }
                    break;
                default:
                    break;
            }
        }

    }
    /**
     * Both edges are inclusive, so a rectangle {left, top, right, bottom} includes its right
     * column and bottom row.
     */
    private boolean hitTest(final Point point, final int[] bounds) {
        return (point.x >= bounds[0]) && (point.x <= bounds[2]) && (point.y >= bounds[1]) && (point.y <= bounds[3]);
    }

    /**
     * A touch sets the pressed and held bits together as a key would. No release follows, so the
     * held bit stays set until keyReleased clears that bit or clearKeyState runs.
     */
    public void pressKeys(int keyCode) {
        pressedKeys |= keyCode;
        heldKeys |= keyCode;
    }

    /**
     * Copies the bits gathered since the last call into the snapshots that isPressed, isReleased
     * and isHeld read, so every check in one cycle sees the same state. The snapshot must be taken
     * before the clear, or presses from this cycle are lost. Only the pressed and released bits
     * are cleared, so a held key stays held until keyReleased clears its bit or clearKeyState
     * runs.
     */
    private static final void latchKeys() {
        pressedKeysSnapshot = pressedKeys;
        releasedKeysSnapshot = releasedKeys;
        heldKeysSnapshot = heldKeys;

        // Clean the latched key states.
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Clearing the key state stops a key that was still pending from the old screen from acting on
     * the new one. On screen 2 a random tip is picked and wrapped to screenWidth - 50 pixels,
     * which is 190 on a 240-wide screen.
     */
    public final void setScreen(int frameCount, int screen, int fade) {
        this.frameCounter2 = frameCount;
        screenState = screen;
        fadeStep = fade;
        clearKeyState();
        System.gc();
        if (screen == 2) {
            this.lineHeight2 = randomIndex(this.tipTexts.length);
            wrapLines(this.tipTexts[this.lineHeight2], screenWidth - 50);
        }
        return;
    }

    /**
     * Bound must be positive, since zero makes the remainder throw ArithmeticException. For a
     * non-negative random value the result lies in 0 to Bound - 1.
     */
    public static int randomIndex(int  Bound) {
        int  i;
        i = random.nextInt();
        if (i < 0) {
            i = -i;
        }
        return i % Bound;
    }

    /**
     * Store "lj" record 1 holds one boolean byte per flag, 6 bytes for 6 flags. An empty store
     * leaves every flag false. On a read error the trace is printed, and flags read before the
     * failure keep their new values.
     */
    private void loadTutorialFlags() {
        try {
            RecordStore record = null;
            byte[] buffer = null;
            record = RecordStore.openRecordStore("lj", true);
            ByteArrayInputStream input = null;
            DataInputStream dataInput = null;
            if (record.getNumRecords() == 0) {//无存档模式
                for (int i = 0; i < this.flags.length; i++) {
                    this.flags[i] = false;
                }
            } else {
                buffer = new byte[record.getRecordSize(1)];
                record.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);
                for (int i = 0; i < this.flags.length; i++) {
                    this.flags[i] = dataInput.readBoolean();
                }
                dataInput.close();
                input.close();
            }
            record.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    private void saveTutorialFlags() {
        try {
            RecordStore store = null;
            ByteArrayOutputStream output = null;
            DataOutputStream dataOut = null;
            // The store is opened without creating it, so if loadTutorialFlags has not created
            // "lj" yet, opening throws and nothing is saved.
            store = RecordStore.openRecordStore("lj", false);
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            for (int i = 0; i < this.flags.length; i++) {
                dataOut.writeBoolean(this.flags[i]);
            }
            byte[] recordBuffer = output.toByteArray();
            if (store.getNumRecords() == 0) {//无存档模式
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            } else {
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }

            dataOut.close();
            output.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Store "bai" record 1 holds the three slot flags followed by the three slot names as UTF
     * strings, the same order saveSlots writes. A new game deletes the store first so the slots
     * fall back to false and "无".
     */
    private void loadSlots(boolean isNewGame) {
        try {
            RecordStore store = null;
            ByteArrayInputStream input = null;
            DataInputStream dataInput = null;
            byte[] buffer = null;

            if (isNewGame) {
                RecordStore.deleteRecordStore("bai");
            }
            store = RecordStore.openRecordStore("bai", true);
            input = null;
            dataInput = null;
            buffer = null;
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < this.keyHeld.length; i++) {
                    this.keyHeld[i] = false;
                }
                for (int i = 0; i < this.archiveNames.length; i++) {
                    this.archiveNames[i] = "无";
                }
            } else {
                buffer = new byte[store.getRecordSize(1)];
                store.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);
                for (int i = 0; i < this.keyHeld.length; i++) {
                    this.keyHeld[i] = dataInput.readBoolean();
                }
                for (int i = 0; i < this.archiveNames.length; i++) {
                    this.archiveNames[i] = dataInput.readUTF();
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveSlots() {
        try {
            RecordStore store = null;
            ByteArrayOutputStream output = null;
            DataOutputStream dataOut = null;
            store = RecordStore.openRecordStore("bai", true);
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            for (int i = 0; i < this.keyHeld.length; i++) {
                dataOut.writeBoolean(this.keyHeld[i]);
            }
            for (int i = 0; i < this.archiveNames.length; i++) {
                dataOut.writeUTF(this.archiveNames[i]);
            }
            byte[] byteBuffer = output.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(byteBuffer, 0, byteBuffer.length);
            } else {
                store.setRecord(1, byteBuffer, 0, byteBuffer.length);
            }

            dataOut.close();
            output.close();
            store.closeRecordStore();
            this.dirty = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads slot "bai" + slotIndex in exactly the order saveGame writes it: map seed, hero x, y
     * and direction, itemFlags, quest progress, inventory count and entries, the 3x5 equipment
     * grid, then per character class, hp, mp, exp and level, gold, and finally the chest flags.
     * Any change to one side must be matched on the other. With clearArchive the slot is deleted
     * first, so the load finds no records. If the store has no records, no game state is touched.
     */
    private void loadGame(int slotIndex, boolean clearArchive) {
        this.pausedFlag = false;
        try {
            RecordStore store = null;
            ByteArrayInputStream input = null;
            DataInputStream dataInput = null;
            byte[] buffer = null;
            if (clearArchive) {
                RecordStore.deleteRecordStore("bai" + slotIndex);
            }
            store = RecordStore.openRecordStore("bai" + slotIndex, true);

            // 存档加载
            input = null;
            dataInput = null;
            buffer = null;
            if (store.getNumRecords() != 0) {
                buffer = new byte[store.getRecordSize(1)];
                store.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);

                int mapSeed = dataInput.readInt();
                int tileX = dataInput.readInt();
                int tileY = dataInput.readInt();
                int dir = dataInput.readInt();
                barHeight = 0;

                // 初始化主角位置
                currentScene = new Hero();
                // Snaps the saved coordinates to the centre of a 16-pixel cell, e.g. 37 becomes 37
                // / 16 * 16 + 8 = 40.
                currentScene.setPosition(tileX / 16 * 16 + 8, tileY / 16 * 16 + 8);
                currentScene.setDirection(dir);
                // The hero is appended, not substituted; entities and allSprites are not emptied
                // here.
                entities.addElement(currentScene);
                allSprites.addElement(currentScene);


                // 其他参数加载
                for (int j = 0; j < itemFlags.length; j++) {
                    itemFlags[j] = dataInput.readInt();
                }
                // Quest and chest counts are not stored, so the record only reads back while
                // quests and chests have the same lengths and are already filled as when it was
                // saved.
                for (int j = 0; j < quests.length; j++) {
                    quests[j].progress = dataInput.readInt();
                }

                // 加载背包
                this.inventory = new Inventory();
                int itemCount = dataInput.readInt();
                for (int j = 0; j < itemCount; j++) {
                    int category = dataInput.readInt();
                    int itemIdx = dataInput.readInt();
                    // Category 0 indexes items and category 1 indexes equips; an entry with any
                    // other category is read and dropped.
                    if (category == 0) {
                        this.inventory.add(items[itemIdx]);
                    } else if (category == 1) {
                        this.inventory.add(equips[itemIdx]);
                    }
                }

                // 装备选项的添加
                for (int j = 0; j < equipGrid.length; j++) {
                    for (int k = 0; k < equipGrid[j].length; k++) {
                        int val = dataInput.readInt();
                        // -1 marks an empty cell; such a cell keeps whatever it already held, as
                        // it is not cleared to null.
                        if (val != -1) {
                            equipGrid[j][k] = equips[val];
                        }
                    }
                }

                // 角色数据
                for (int j = 0; j < characters.length; j++) {
                    int charProp = dataInput.readInt();
                    characters[j] = new Character();
                    characters[j].load(j, charProp);
                    characters[j].hp = dataInput.readInt();
                    characters[j].mp = dataInput.readInt();
                    characters[j].exp = dataInput.readInt();
                    characters[j].level = dataInput.readInt();
                }
                Character.gold = dataInput.readInt();
                for (int j = 0; j < chests.length; j++) {
                    chests[j].opened = dataInput.readBoolean();
                }

                // The map is built last because map.load takes the hero just placed.
                map = new TileMap();
                map.load(mapSeed, currentScene);//加载地图
                mapController = new MapController(map);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Overwrites record 1 of the slot store, or adds it if the store is empty; the first record
     * added to an empty store gets ID 1, which is the ID every loader reads. dirty is cleared only
     * if the whole write succeeds; on an exception the trace is printed and dirty stays set.
     */
    private void saveGame(int slotIndex) {
        try {
            RecordStore store = RecordStore.openRecordStore("bai" + slotIndex, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(output);

            // 1. Save Map Seed
            dataOut.writeInt(map.mapSeed);

            // 2. Save Hero Position & Direction
            dataOut.writeInt(currentScene.tileX());
            dataOut.writeInt(currentScene.tileY());
            dataOut.writeInt(currentScene.direction);

            // 3. Save Item Flags & Quest Progress
            for (int i = 0; i < itemFlags.length; i++) {
                dataOut.writeInt(itemFlags[i]);
            }
            for (int i = 0; i < quests.length; i++) {
                dataOut.writeInt(quests[i].progress);
            }

            // 4. Save Inventory
            dataOut.writeInt(this.inventory.goods.size());
            for (int i = 0; i < this.inventory.goods.size(); i++) {
                Goods item = (Goods) this.inventory.goods.elementAt(i);
                dataOut.writeInt(item.kind);
                dataOut.writeInt(item.index);
            }

            // 5. Save Equipment Grid
            for (int i = 0; i < equipGrid.length; i++) {
                for (int j = 0; j < equipGrid[i].length; j++) {
                    if (equipGrid[i][j] != null) {
                        dataOut.writeInt(equipGrid[i][j].itemId);
                    } else {
                        dataOut.writeInt(-1); // Empty slot
                    }
                }
            }

            // 6. Save Party Members
            for (int i = 0; i < characters.length; i++) {
                dataOut.writeInt(characters[i].classIndex);
                dataOut.writeInt(characters[i].hp);
                dataOut.writeInt(characters[i].mp);
                dataOut.writeInt(characters[i].exp);
                dataOut.writeInt(characters[i].level);
            }
            dataOut.writeInt(Character.gold);

            // 7. Save Chests
            for (int i = 0; i < chests.length; i++) {
                dataOut.writeBoolean(chests[i].opened);
            }

            // Save to Record Store
            byte[] data = output.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            dataOut.close();
            output.close();
            store.closeRecordStore();
            this.dirty = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	public static String[] split(String text, String delimiter) {//指定字符串分割函数
		Vector vec = new Vector();
		String[] result = null;
        int start = 0;
        for (int pos = text.indexOf(delimiter); pos < text.length() && pos != -1; pos = text.indexOf(delimiter, pos + delimiter.length())) {
            vec.addElement(text.substring(start, pos));
            start = pos + delimiter.length();
        }
        vec.addElement(text.substring(start));	//添加最后一个语句
        result = new String[vec.size()];
        for (int j = 0; j < vec.size(); j++) {
            result[j] = (String) vec.elementAt(j);
        }
        return result;
    }

    /**
     * Clears all buffered key states.
     */
    public static final void clearKeyState() {
        // heldKeysPrev keeps the snapshot that was in effect just before the reset.
        heldKeysPrev = heldKeysSnapshot;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeysSnapshot = 0;
        pressedKeysSnapshot = 0;
        releasedKeysSnapshot = 0;
    }
}
