import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game's Canvas, also run as a Runnable. Static fields here are shared by every GameCanvas
 * object and live as long as the class is loaded, so they survive creating a new instance.
 * Instance fields start fresh with each new object.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Static so other classes can reach the canvas without holding a reference. It is null until
     * something assigns it.
     */
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    public static long timestamp;
    public static boolean isPaused = false;
    public boolean initialized = false;
    private boolean running = true;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * In MIDP, getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN, SIZE_LARGE. LINE_HEIGHT and
     * CHAR_WIDTH are measured from this font, so changing it changes every layout built on them.
     */
    public static final Font FONT = Font.getFont(0, 0, 8);
    /**
     * Relies on FONT being declared above it. Static final initializers run in textual order, and
     * FONT must already exist here. Each line is the font height plus 2 px of spacing.
     */
    public static final int LINE_HEIGHT = FONT.getHeight() + 2;
    // width of one full-width character
    public static final int CHAR_WIDTH = FONT.stringWidth("\u7530");
    public static int fps = 10;
    /**
     * Computed once, when the class loads, from fps = 10, so it is 1000 / 10 = 100 ms. Changing
     * fps later does not update frameInterval; both must be set together.
     */
    public static int frameInterval = 1000 / fps;
    /**
     * Raw key state is private and static, shared by all instances. The public pressedKey, heldKey
     * and related fields below are per instance.
     */
    private static int keyCode = 0;
    private static int lastKeyCode = 0;
    private static int keyRepeatCount = 0;
    private static int pointerX = 0;
    private static int pointerY = 0;
    private static int pointerPressedX = 0;
    private static int pointerPressedY = 0;
    public static int scrollSpeed = 2;
    public static int gameState;
    public int screenState = 101;
    public int difficulty = 3;
    public InputState input = new InputState();
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean repaintAll;
    public static boolean musicOn = true;
    public platform.Runtime runtime = platform.Runtime.getRuntime();
    /**
     * Unseeded, so each run gets a different sequence. One generator is shared by all instances.
     */
    public static Random random = new Random();
    public int frameTick = 0;
    public int tick = 0;
    public long lastTickTime = 0L;
    public int pressedKey;
    public int heldKey;
    public int lastInput;
    public int releasedKey;
    public int keyRepeat;
    /**
     * Three slots, the same count as saveSlotTitles and saveSlotCount. The flags start false.
     */
    public boolean[] saveSlotUsed = new boolean[3];
    /**
     * Entries are null until a name is stored.
     */
    public String[] saveSlotNames = new String[3];
    public int loadingProgress = 0;
    public static int splashTime = 73;
    public int splashTimer;
    public boolean splashDone = false;
    // rectangles are {x, y, width, height}
    public int[] startButtonRect = new int[]{(screenWidth - 90) / 2, screenHeight - 45, 90, 25};
    /**
     * With 240x320 this gives {72, 124, 96, 24}. The top sits 36 px above the vertical centre.
     */
    public int[] menuItemRect = new int[]{(screenWidth - 96) / 2, screenHeight / 2 - 36, 96, 24};
    public String[] mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50", "\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"};
    public int menuTimer = 100;
    public int mainMenuIndex = 0;
    public int mainMenuCount;
    public static String[] gameOverTexts = new String[]{"\u4e3b\u89d2\u6302\u4e86", "\u6e38\u620f\u7ed3\u675f"};
    public int gameOverTimer = 50;
    public String[] helpTexts = new String[]{"\u64cd\u4f5c\u8bf4\u660e||\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2/8/4/6\uff1a\u4e0a/\u4e0b/\u5de6/\u53f3\u79fb\u52a8|\u5bfc\u822a\u4e2d\u952e\u6216\u6570\u5b57\u952e5\uff1a\u786e\u5b9a|\u6570\u5b57\u952e7\uff1a\u67e5\u770b\u4efb\u52a1", "\u5173\u4e8e\u4ea7\u54c1"};
    /**
     * With a 240x320 screen this is {10, 5, 220, 290}, leaving a 10 px margin left and right.
     */
    public int[] helpTextRect = new int[]{10, 5, screenWidth - 20, screenHeight - 30};
    /**
     * Instance initializers run in textual order. This reads helpTextRect[1], so the scroll starts
     * at that rectangle's top edge, 5. helpTextRect must stay declared above this line.
     */
    public int helpScrollY = this.helpTextRect[1];
    public int helpIndex = 0;
    public int helpTextHeight = 140;
    public int helpPage = 0;
    public String[] saveSlotTitles = new String[]{"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u81ea\u52a8\u5b58\u6863"};
    /**
     * With 240x320 this is {25, 115, 190, 90}, a 90 px box centred vertically.
     */
    public int[] saveDialogRect = new int[]{25, (screenHeight - 90) / 2, screenWidth - 50, 90};
    public int saveSlotCount = 3;
    /**
     * With 240x320 this is {20, 80, 200, 160}.
     */
    public int[] messageBoxRect = new int[]{20, 80, screenWidth - 40, screenHeight - 160};
    public int messageBoxTimer;
    public boolean messageBoxShown = false;
    public String[] shopItems = new String[]{"\u8d2d\u4e70\u91d1\u5e01", "\u4e0d\u9047\u654c"};
    public int shopIndex = 0;
    public int shopPage = 0;
    public int shopOffset = 0;
    public int shopPrice = 0;
    public int tipDelay = 10;
    public int tipSpeed = 10;
    public int tipTimer = 10;
    public String[] tips = new String[]{"\u6309\u952e7\u4e3a\u4efb\u52a1\u63d0\u793a\uff01", "\u591a\u770b\u5e2e\u52a9\u5bf9\u6e38\u620f\u8fdb\u884c\u662f\u6709\u597d\u5904\u7684\uff01"};
    public int tipIndex = 0;
    public boolean showTip = false;
    public boolean showTask = false;
    public boolean showMap = false;
    public boolean showDialog = false;
    public boolean showMenu = false;
    public boolean canControl = true;
    public int tradeOptionIndex = 0;
    public String[] tradeOptions = new String[]{"\u8d2d\u4e70", "\u51fa\u552e", "\u53d6\u6d88"};
    public int tradeAmount = 1;
    public int[] tradeItemIds;
    public int tradeListIndex = 0;
    public int tradeVisibleRows = 3;
    public int tradeScroll = 0;
    public int tradeCursor = 0;
    public int tradeMode = 0;
    public String[] saveLoadOptions = new String[]{"\u5b58\u50a8", "\u8bfb\u53d6"};
    public int saveLoadIndex = 0;
    public String[] systemMenuItems = new String[]{"\u4e3b\u83dc\u5355", "\u97f3\u4e50", "\u5e2e\u52a9", "\u5b58\u6863"};
    public String[] onOffLabels = new String[]{"\u5f00", "\u5173"};
    public int systemMenuIndex = 0;
    public boolean systemMenuOpen = false;
    public int bagPage = 0;
    public BlockFactory blockFactory;
    public String[] bagCategories = new String[]{"\u88c5\u5907", "\u836f\u54c1"};
    public int bagCategoryIndex = 0;
    public int bagItemIndex = 0;
    public int bagScroll = 0;
    public int bagColumns = 3;
    public int bagRows = 3;
    public int bagPageSize = 3;
    public boolean itemMenuOpen = false;
    public String[] itemActions = new String[]{"\u4f7f\u7528", "\u8fd4\u56de"};
    public int itemActionIndex = 0;
    public boolean itemUsed = false;
    public int itemTarget = 0;
    public Vector goodsList;
    public GoodsSlot selectedGoods;
    public Vector equipList;
    public boolean equipMenuOpen = false;
    public String[] equipActions = new String[]{"\u66f4\u6362", "\u5378\u4e0b", "\u8fd4\u56de"};
    public int equipActionIndex = 0;
    public String[] attributeLabels = new String[]{"\u7b49\u7ea7", "\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u7ecf\u9a8c"};
    public int statusIndex = 0;
    public String[] pauseMenuTabs = new String[]{"\u72b6\u6001", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf"};
    /**
     * Three rows of four colour values each, written as decimal ints.
     */
    public int[][] barColors = new int[][]{{16206104, 15152136, 15152136, 12987392}, {6531831, 8075486, 8075486, 5903541}, {10867472, 8103432, 8103432, 6523392}};
    public int[] barSize = new int[]{50, 50};
    /**
     * Static, so it is fixed when the class loads from the 240x320 defaults: x = (240 - 176) / 2 =
     * 32, y = (320 - 208) / 2 = 56. Later changes to screenWidth or screenHeight do not move it.
     */
    public static int[] panelRect = new int[]{(screenWidth - 176) / 2, (screenHeight - 208) / 2, 176, 208};
    public int[] tabRect = new int[]{13, 5, 30, 19};
    public int[] portraitRect = new int[]{10, 29, 55, 74};
    public int[] nameOffset = new int[]{68, 16};
    public int[] levelOffset = new int[]{17, 105};
    public int[][] statusFrames = new int[][]{{72, 29, 98, 82}, {5, 120, 164, 72}};
    /**
     * Eight positions, the same number as attributeLabels has entries.
     */
    public int[][] attributePositions = new int[][]{{80, 37}, {80, 63}, {80, 89}, {17, 126}, {95, 126}, {17, 149}, {95, 149}, {17, 172}};
    public int[] statusScrollRect = new int[]{10, 26, 19, 110};
    /**
     * Five positions, the same as the second size of partyEquipment.
     */
    public int[][] equipSlotPositions = new int[][]{{30, 29}, {30, 50}, {30, 71}, {30, 92}, {30, 113}};
    public int[] equipSlotSize = new int[]{106, 20};
    public int[] equipInfoRect = new int[]{9, 141, 158, 59};
    public int[] bagListRect = new int[]{30, 26, 136, 113};
    public int[][] bagItemPositions = new int[][]{{36, 32}, {36, 58}, {36, 84}, {36, 110}};
    public int[] bagItemSize = new int[]{106, 24};
    public int[] bagScrollBar = new int[]{145, 32, 5, 98};
    public int[] skillPanelRect = new int[]{9, 27, 157, 108};
    public int[] skillListRect = new int[]{16, 46, 143, 86};
    public int[][] skillTabPositions = new int[][]{{21, 29}, {51, 29}};
    public int[][] skillItemPositions = new int[][]{{19, 50}, {19, 77}, {19, 104}};
    public int[] skillItemSize = new int[]{126, 24};
    public int[] skillScrollBar = new int[]{147, 51, 5, 76};
    /**
     * Four positions, the same count as systemMenuItems.
     */
    public int[][] systemItemPositions = new int[][]{{30, 28}, {30, 55}, {30, 82}, {30, 109}};
    public int[] systemItemSize = new int[]{135, 24};
    public int[][] saveItemPositions = new int[][]{{45, 45}, {45, 79}, {45, 113}, {45, 147}};
    public int[] saveItemSize = new int[]{84, 24};
    public int[] shopPanelRect = new int[]{10, 29, 155, 157};
    public int[] shopListRect = new int[]{16, 51, 143, 131};
    public int[][] shopTabPositions = new int[][]{{28, 34}, {58, 34}};
    public int[][] shopItemPositions = new int[][]{{22, 60}, {22, 97}, {22, 134}};
    public int[] shopItemSize = new int[]{130, 24};
    public int[] tradeMenuRect = new int[]{39, 55, 100, 98};
    public int[][] tradeOptionPositions = new int[][]{{8, 8}, {8, 36}, {8, 64}};
    public int[] tradeOptionSize = new int[]{84, 24};
    public int[] dialogRect = new int[]{10, 16, 155, 90};
    public int[][] dialogItemPositions = new int[][]{{20, 21}, {20, 49}, {20, 77}};
    public int[] dialogItemSize = new int[]{120, 24};
    public int[] dialogScrollBar = new int[]{149, 21, 6, 79};
    public int[] descriptionRect = new int[]{9, 116, 159, 59};
    public int[] listPanelRect = new int[]{9, 31, 157, 155};
    public int[] listRect = new int[]{18, 35, 140, 116};
    public int[][] listItemPositions = new int[][]{{28, 49}, {28, 81}, {28, 113}};
    public int[] listItemSize = new int[]{120, 24};
    public int listIndex = 0;
    public int listScroll = 0;
    public int listPageSize = 4;
    public int listCount = 0;
    public int viewTab = 0;
    public boolean viewOpen = false;
    public String[] viewOptions = new String[]{"\u67e5\u770b\u5c5e\u6027", "\u67e5\u770b\u6280\u80fd"};
    /**
     * Five entries, one per pauseMenuTabs entry.
     */
    public int[] tabSelections = new int[5];
    public int taskIndex = 0;
    public int taskScroll = 0;
    public String taskText = null;
    public Vector taskLines = new Vector();
    /**
     * Allocated once at class load and shared by all instances. 4800 ints take 19200 bytes.
     */
    public static int[] pixelBuffer = new int[4800];
    public static final String[] GAME_MENU_ITEMS = new String[]{"\u5546\u57ce", "\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    public int gameMenuIndex;
    public boolean gameMenuOpen;
    public int storyScroll = 0;
    public int storyLineHeight = 20;
    public static String[] storyTexts = new String[]{"\u6bcf\u4e2a\u4eba\uff0c\u90fd\u6709\u4e00\u4e2a\u4ef7\u94b1\u3002|\u5bf9\u4e8e\u8d4f\u91d1\u730e\u4eba\uff0c\u4fbf\u662f\u8fd9\u6837\u3002|\u65e0\u8bba\u662f\u6076\u8d2f\u6ee1\u76c8\u7684\u6c5f\u6d0b\u5927\u76d7\uff0c\u6216\u662f\u884c\u4fa0\u4ed7\u4e49\u7684\u6c5f\u6e56\u8c6a\u4fa0\u3002\u5728\u4ed6\u4eec\u773c\u91cc\uff0c\u4fbf\u53ea\u662f\u6362\u53d6\u8d4f\u91d1\u7684\u5de5\u5177\u800c\u5df2\u3002|\u4e0d\u95ee\u539f\u56e0\uff0c\u4e0d\u95ee\u65f6\u95f4\uff0c\u4e0d\u95ee\u5730\u70b9\uff0c\u53ea\u8981\u4e00\u4e2a\u540d\u5b57\uff0c\u548c\u4e00\u4e2a\u76f8\u5e94\u7684\u4ef7\u94b1\u3002\u4ed6\u4eec\u4fbf\u4f1a\u524d\u4ec6\u540e\u7ee7\uff0c\u4ed6\u4eec\u6bd4\u6740\u624b\u66f4\u72e0\u5fc3\uff0c\u6bd4\u523a\u5ba2\u66f4\u6bd2\u8fa3\u3002\u56e0\u4e3a\uff0c\u4ed6\u4eec\u773c\u91cc\uff0c\u53ea\u6709\u94b1\u3002|\u5982\u679c\u6709\u4eba\u6562\u5c0f\u770b\u8fd9\u7fa4\u4eba\uff0c\u90a3\u4fbf\u9519\u4e86\u3002\u8d85\u9ad8\u7684\u98ce\u9669\u4e0b\uff0c\u6709\u547d\u82b1\u94b1\u7684\uff0c\u4fbf\u662f\u9ad8\u624b\u4e2d\u7684\u9ad8\u624b\u3002|\u4ed6\u4eec\u662f\u5b98\u5e9c\u7684\u5ba0\u513f\u3002|\u53ea\u8981\u5b98\u5e9c\u7684\u60ac\u8d4f\u591f\u8bf1\u60d1\uff0c\u8fd9\u4e9b\u4eba\uff0c\u4fbf\u4f1a\u628a\u4eba\u5934\uff0c\u9001\u5230\u5b98\u5e9c\u4e2d\u3002|\u5076\u5c14\u662f\u5b98\u5e9c\u7684\u722a\u7259\uff0c\u5076\u5c14\u662f\u6076\u8d2f\u6ee1\u76c8\u7684\u5c60\u592b\uff0c\u5076\u5c14\u662f\u4e3a\u6c11\u9664\u5bb3\u7684\u4fa0\u5ba2\u3002|\u4ed6\u4eec\uff0c\u4fbf\u662f\uff0c\u6c5f\u6e56\u4e2d\u6700\u795e\u79d8\u7684\u4e00\u7fa4\u4eba\u3002|\u8d4f\u91d1\uff0c\u730e\u4eba\u3002|", "\u5c31\u8fd9\u6837\uff0c\u80dc\u5229\u4e86."};
    public int storyIndex;
    public boolean storyFinished = false;
    public int fadeAlpha = 0;
    public int fadeStep = 0;
    public int fadeTimer = 0;
    public int effectFrameCount = 6;
    public int effectDuration = 19;
    public int effectFrame = 0;
    public int effectTimer = 0;
    public boolean inBattle = false;
    public boolean battleStarted = false;
    public boolean battleWon = false;
    public boolean battleLost = false;
    public boolean escaped = false;
    public boolean levelUp = false;
    public int battleTimer = 0;
    public boolean inDialog = false;
    public boolean dialogWaiting = false;
    public int dialogIndex = 0;
    public boolean dialogFinished = false;
    public String dialogText = "";
    public Vector dialogLines = new Vector();
    public boolean scriptRunning = false;
    public boolean scriptEnabled = true;
    public int scriptIndex = 0;
    public int tileColumns = 8;
    public int tileRows = 7;
    public int tileSize = 16;
    public int mapLayerCount = 1;
    public String mapName = "shiwai1";
    public Vector mapObjects = new Vector();
    public int mapX = 0;
    public int mapY = 0;
    public int moveStep = 2;
    public Vector npcs = new Vector();
    public int textIndex = 0;
    public int textLength = 0;
    public int textTimer = 0;
    public char[] textChars;
    public int textLine = 0;
    /**
     * 16777215 is 0xFFFFFF, full white in MIDP's 0xRRGGBB colour format.
     */
    public int currentColor = 16777215;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public Vector textPages;
    public char[][] textRows;
    public int textPage = 0;
    public boolean textDone = false;
    public int eventIndex = 0;
    public Vector events = new Vector();
    public int eventTimer = 0;
    public int eventX;
    public int eventY;
    public int eventType;
    public static Scene scene;
    public boolean sceneLoaded = false;
    public int sceneId;
    public int spawnX;
    public int spawnY;
    public Vector enemies = new Vector();
    public Vector drops = new Vector();
    public static Vector effects = new Vector();
    public static Vector bullets = new Vector();
    public static Vector damageNumbers = new Vector();
    public GameObject target;
    public boolean targetLocked = false;
    public int targetIndex;
    public Vector skills = new Vector();
    public boolean skillReady;
    public int maxEnergy = 100;
    public int energyCost = 10;
    public byte direction;
    public int moveSpeed = 10;
    public int heroX;
    public int heroY;
    public Layer[] layers = new Layer[2];
    public int activationCount = 0;
    public static boolean activated = false;
    public int killAllCount = 0;
    public static boolean killAllBought = false;
    public int reviveCount = 0;
    public static boolean reviveBought = false;
    public int goldPackCount = 0;
    public static boolean encountersEnabled = true;
    public int noEncounterCount = 0;
    public Vector purchaseQueue = new Vector();
    public boolean purchasing = false;
    /**
     * Allocates 15x15 = 225 String references at class load. All are null until set.
     */
    public static String[][] textTable = new String[15][15];
    public int[] selection = null;
    public int selectionIndex = 0;
    public static GameData gameData;
    public static int[] slotData = new int[3];
    /**
     * Three references, all null until filled.
     */
    public static PartyMember[] party = new PartyMember[3];
    /**
     * Allocates only the 3x5 array of references. Every Equipment element is null until it is
     * assigned.
     */
    public static Equipment[][] partyEquipment = new Equipment[3][5];
    /**
     * Both dimensions are allocated, but each of the 3x2 Vector elements is null until one is
     * created. Calling methods on an element before then throws NullPointerException.
     */
    public static Vector[][] partyItems = new Vector[3][2];
    public static Inventory inventory;
    public static Vector questLog = new Vector();
    public Vector activeQuests = new Vector();
    public static Vector finishedQuests = new Vector();
    public MenuPanel menuPanel;
    public Image[] menuImages;
    public int animSpeed = 1;
    public int animDelay = 20;
    public int animFrame = 0;
    public BattleScreen battleScreen;
    public static MapController mapController;
    public Image logoImage;
    public Image backgroundImage;
    public Image titleImage;
    public Image flashImage;
    public Image panelImage;
    public Image cursorImage;
    public static Image iconImage;
    public Image[] bannerImages;
    public Image frameImage;
    public static FontRenderer fontRenderer;
    public Player player = null;
    public InputStream musicStream = null;
    public int volume;
    public boolean musicPlaying;
    public boolean soundEnabled = true;
    public int musicIndex = 0;
    public int nextMusic = 0;
    public boolean smsSending = false;
    public boolean smsSent = false;
    public String smsNumber;
    public String smsContent;
    public boolean smsEnabled = true;
    public boolean smsFailed = false;
    public static Vector resourceQueue = new Vector();
    public static Hashtable imageCache = new Hashtable();
    public static boolean firstRun = true;
    public static NpcData[] npcData;
    public AudioPlayer audio;
    /**
     * Length 1 with a null element. The same holds for the three arrays below.
     */
    public static MapEntry[] mapTable = new MapEntry[1];
    public static ItemSpec[] itemSpecs = new ItemSpec[1];
    public static NamedEntry[] namedEntries = new NamedEntry[1];
    public static SpawnEntry[] spawnEntries = new SpawnEntry[1];
    public static Reward[] rewards;
    public static Item[] items;
    public static Equipment[] equipments;
    public static Vector pendingEvents = new Vector();
    public static Quest[] quests;
    public static SkillData[] skillData;
    public static boolean debugMode = false;
    public int loadStep = 0;
    public Image loadingImage;
    public static boolean loadingDone = false;
    public boolean touchEnabled = false;
    public boolean touchPressed = false;
    public int touchMargin = 4;
    /**
     * Literal 240 and 320, not screenWidth and screenHeight, so these two stay at that size if the
     * screen fields change.
     */
    public int[] clipRect = new int[]{0, 0, 240, 320};
    /**
     * Same literal size as clipRect, {x, y, width, height}.
     */
    public int[] screenRect = new int[]{0, 0, 240, 320};
    public int shakeOffset = 0;
    public boolean shaking = false;
    public boolean flashing = false;
    public int shakeDuration = 10;
    public int touchX;
    public int touchY;
    public Vector touchAreas;
    public int touchIndex = 0;
    public int dragX;
    public int dragY;
    public boolean dragging;
    public String chargeCode = null;
    /**
     * Kept as a String, not a number.
     */
    public String chargePrice = "4";
    /**
     * Kept as a String, like chargePrice.
     */
    public String chargeSmsCount = "2";
    public static int chargeIndex;
    public static int chargeState = 0;
    public String[] chargeItems = new String[]{"\u6c38\u4e45\u6fc0\u6d3b\u672c\u6e38\u620f", "\u4e00\u952e\u6d88\u706d\u654c\u4eba", "\u539f\u5730\u590d\u6d3b", "\u8d85\u503c\u91d1\u5e01\u793c\u5305", "\u4e0d\u9047\u654c"};
    public String[] chargeTexts = new String[]{"\uff0c\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u67d0\u67d0\u79d1\u6280\u63d0\u4f9b\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39\u5171\u8ba1", "\u5143\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c\u8fd8\u9700\u53d1\u9001", "\u6761\u77ed\u4fe1\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000"};
    public String sendFailedText = "\u53d1\u9001\u5931\u8d25\u8bf7\u91cd\u65b0\u53d1\u9001\uff01";
    public String sendSuccessText = "\u53d1\u9001\u6210\u529f\uff01";
    public String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d\u8bf7\u7b49\u5f85...";
    // touch areas are {left, top, right, bottom}
    public int[][] softKeyAreas = new int[][]{{0, 301, 13, 320}, {216, 295, 238, 320}};
    public int[][] chargeButtonAreas = new int[][]{{48, 296, 73, 309}, {168, 294, 188, 321}, {76, 295, 164, 318}};
    public int[][] dialogButtonAreas = new int[][]{{71, 123, 167, 148}, {72, 159, 168, 185}, {1, 300, 31, 318}, {207, 301, 238, 317}};
    public int[][] menuKeyAreas = new int[][]{{0, 301, 13, 320}, {216, 295, 238, 320}, {216, 0, 238, 25}};
    public int[][] confirmButtonAreas = new int[][]{{23, 180, 115, 205}, {125, 180, 219, 204}};
    /**
     * Seven areas in the same {left, top, right, bottom} form as the areas above.
     */
    public int[][] mainMenuTouchAreas = new int[][]{{4, 2, 116, 169}, {120, 2, 239, 113}, {123, 115, 237, 235}, {3, 174, 112, 292},
            {122, 243, 237, 295}, {1, 302, 51, 319}, {205, 304, 236, 318}};
}
