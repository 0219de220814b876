/*
 * Runs the whole game on one MIDP Canvas. start loads every resource and then starts a thread
 * whose run loop latches the key bits once per frame, calls the one update handler that the static
 * screenState selects, then repaints and waits while paint switches on the same value to pick a
 * draw method. Key and touch callbacks only OR bits into static masks, so every handler in a frame
 * reads one snapshot. Most game state is static and shared: hero, map, characters, equipGrid,
 * partyFlags, quests and the sprite Vectors. Record stores hold the purchase flags, the slot list
 * and one store per save. Many transitions pass through loading screen 2, whose countdown in
 * updateLoading does the loading on fixed ticks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable lets start hand this object to a new Thread. The static instance and midlet fields are
 * filled only in start, so static code that reaches the canvas through them must not run before
 * that call.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static GameMIDlet midlet;
    /**
     * Incremented once for each frame run updates, and set back to 0 after it passes 120, so it
     * cycles through 0 to 120.
     */
    public static long frameCounter;
    public static boolean paused = false;
    /**
     * Setting this ends run's loop after the current frame, and run then calls notifyDestroyed on
     * the MIDlet. The only setter here is the yes answer to a prompt whose confirmCode is 12345,
     * which the main menu's last item opens.
     */
    public boolean stopped = false;
    /**
     * Cleared on entry to paint and set again when paint returns. run advances a frame only while
     * it is true, so an update never starts while a paint is still drawing.
     */
    private boolean paintDone = true;
    /**
     * These are fixed values, not the measured canvas size. The rectangle fields below are
     * computed from them when the object is built, so changing them later does not move layouts
     * that were already computed.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * The small plain system font. lineHeight and charWidth are measured from this font, so
     * changing it changes every layout built on them.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Relies on font being declared above it. Static final initializers run in textual order, and
     * font must already exist here. Each line is the font height plus 2 px of spacing.
     */
    public static final int lineHeight = font.getHeight() + 2;
    // width of one full-width character
    public static final int charWidth = font.stringWidth("\u7530");
    public static int frameRate = 10;
    /**
     * Computed once, when the class loads, from frameRate = 10, so it is 1000 / 10 = 100 ms.
     * Changing frameRate later does not update frameDelay; both must be set together.
     */
    public static int frameDelay = 1000 / frameRate;
    /**
     * Raw key state: private static bit masks shared by all instances. keyPressed, keyReleased and
     * pressKeys set the live bits; latchKeys copies them into the snapshots that isPressed,
     * isReleased and isHeld read.
     */
    private static int heldKeysPrev = 0;
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int heldKeysSnapshot = 0;
    private static int pressedKeysSnapshot = 0;
    private static int releasedKeysSnapshot = 0;
    /**
     * Selects which table in keyToBit maps the small key codes (up to 22) onto bits. start sets it
     * to 0, and modes 2, 4 and 5 share that table with 0.
     */
    public static int keyMode = 2;
    /**
     * Read by both run and paint. A value with no case in one of the two switches does nothing
     * there: run has no case for -2, 3 and 4, and paint has none for 1 and 5. Some handlers go
     * through setScreen, which also clears keys, and others assign this field directly.
     */
    public static int screenState;
    /**
     * setScreen stores both values. updateLoading tests them to decide what to load and moves to
     * nextScreen when its countdown expires, and handleListScroll returns to previousScreen.
     */
    public int previousScreen = 101;
    public int nextScreen = 3;
    /**
     * Its sendPurchase is called when a purchase is confirmed, continued or retried. run has no
     * update case for the sending screen -2, so that screen never changes itself.
     */
    public InputState inputState = new InputState();
    /**
     * updateShake sets one of these to ±1 or ±2 on every tick while shaking, with the sign
     * flipping each tick, and resets both to 0 when shakeTime reaches 0.
     */
    public static int shakeOffsetX = 0;
    public static int shakeOffsetY = 0;
    /**
     * The view's top-left corner in map pixels. updateCamera and updateCameraPan keep it between 0
     * and the map size minus the screen size. prevCameraX and prevCameraY hold the values from
     * before the last change, for map.scroll to read.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int prevCameraY = 0;
    /**
     * Set at the music prompt (38), in the main menu's music settings and in the in-game system
     * page. Several transitions call resumeMusic only while it is true, so the track changes but
     * stays silent when music is off.
     */
    public static boolean musicEnabled;
    public static boolean running2 = true;
    public Runtime runtime = Runtime.getRuntime();
    /**
     * One shared generator for tips, enemy rolls, chest amounts and shake offsets. Several callers
     * take nextInt() % n, so they handle negative remainders with Math.abs or a sign check.
     */
    public static Random random = new Random();
    /**
     * paint counts frames in framesThisSecond and moves the total into lastFps once more than 1000
     * ms have passed since lastFpsTime. start sets lastFpsTime, so the first measured period
     * begins there.
     */
    public int lastFps = 0;
    public int framesThisSecond = 0;
    public long lastFpsTime = 0L;
    /**
     * pressX and pressY keep where the last touch began. pointerX and pointerY follow the latest
     * press, drag or release.
     */
    public int pressX;
    public int pressY;
    public int pointerX;
    public int pointerY;
    /**
     * Picked at random each time setScreen enters loading screen 2. It selects the tip that is
     * wrapped into infoLines and drawn above the loading bar.
     */
    public int tipIndex;
    /**
     * One flag per save slot, true when the slot holds a save; the same count as archiveNames and
     * saveSlotTitles. The flags start false.
     */
    public boolean[] slotUsed = new boolean[3];
    /**
     * The label shown for a slot while slotUsed is true. loadSlots fills all three with a
     * placeholder when the store is empty, and a save sets the slot's label to the map name
     * followed by the hour and minute.
     */
    public String[] archiveNames = new String[3];
    public int autoScroll = 0;
    public static int bottomBarHeight = 73;
    /**
     * Typewriter count for the current dialog page. drawMessages adds one on every paint.
     * updateDialog jumps it past the page length on the first confirm and sets it back to 0 on a
     * page turn or a cancel.
     */
    public int revealedChars;
    /**
     * True while a spoken dialog is up. updateGame then sends input only to updateDialog,
     * drawMapScreen draws the bar, and any tap on the map screen sends the confirm bit.
     */
    public boolean dialogVisible = false;
    // rectangles are {x, y, width, height}
    public int[] buttonRect = new int[]{(screenWidth - 90) / 2, screenHeight - 45, 90, 25};
    /**
     * At 240x320 this is {72, 124, 96, 24}. drawMusicSettings draws the second option 24 + 12 = 36
     * px lower, and the touch rectangles in musicMenuRects cover those two buttons.
     */
    public int[] musicButtonRect = new int[]{(screenWidth - 96) / 2, screenHeight / 2 - 36, 96, 24};
    /**
     * Six entries. handleMainMenuInput acts on indices 0 to 5 in this order and wraps at both
     * ends, so reordering the array changes what confirming each entry does.
     */
    public String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50", "\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"};
    public int energy = 100;
    public int menuMoveDirection = 0;
    public int mainMenuIndex;
    /**
     * The two lines drawEndMessages draws as outlined text, centred 10 px above and 10 px below
     * the middle of the screen.
     */
    public static String[] endMessages = new String[]{"\u4e3b\u89d2\u6302\u4e86", "\u6e38\u620f\u7ed3\u675f"};
    /**
     * Counted down once per frame on the end screen (2000). When it reaches exactly 0,
     * updateGameOver reloads the menu images and returns to the main menu.
     */
    public int gameOverTimer = 50;
    /**
     * Entry 0 is the page shown by main menu item 3 and by the system page's help. Entry 1 is the
     * page for main menu item 4. A '|' forces a line break in layoutPageText, and drawHelpPage
     * centres the first line.
     */
    public String[] helpTexts = new String[]{"\u64cd\u4f5c\u8bf4\u660e||\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355|\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de|\u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2/8/4/6\uff1a\u4e0a/\u4e0b/\u5de6/\u53f3\u79fb\u52a8|\u5bfc\u822a\u4e2d\u952e\u6216\u6570\u5b57\u952e5\uff1a\u786e\u5b9a|\u6570\u5b57\u952e7\uff1a\u67e5\u770b\u4efb\u52a1", "\u5173\u4e8e\u4ea7\u54c1"};
    /**
     * At 240x320 this is {10, 5, 220, 290}. drawHelpPage clips the text to it, and
     * handleListScroll limits scrolling by its top and height.
     */
    public int[] helpTextRect = new int[]{10, 5, screenWidth - 20, screenHeight - 30};
    /**
     * The y of the first help line. It starts at the top of the rect or panel it belongs to, and
     * scrolling down lowers it.
     */
    public int helpScrollY = this.helpTextRect[1];
    /**
     * Frame counter for the intro. Title tiles appear from 63, the whole title is clipped narrower
     * from 110, the curtain opens from 130, and updateSplash leaves for the main menu at 137.
     */
    public int splashFrame = 0;
    /**
     * The anchor of the title's rightmost column in drawIntro. The other columns are drawn
     * leftwards from it in 30 px steps, 21 px tall per row.
     */
    public int introX = 140;
    public int introY = 0;
    public String[] saveSlotTitles = new String[]{"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u81ea\u52a8\u5b58\u6863"};
    /**
     * At 240x320 this is {25, 115, 190, 90}. It is used for messages whose messageMode is not 0
     * and for the shop's confirm prompt, and their two labels sit lineHeight + 2 px above its
     * bottom edge.
     */
    public int[] dialogBox = new int[]{25, (screenHeight - 90) / 2, screenWidth - 50, 90};
    public int ticksPerGlyph = 3;
    public int[] captionScrollRect = new int[]{20, 80, screenWidth - 40, screenHeight - 160};
    public int captionScrollY;
    public boolean captionScrollDone = false;
    /**
     * Two rows. handleMallInput turns row r into product r + 3 for startAction, so row 0 is
     * product 3 and row 1 is product 4.
     */
    public String[] mallItems = new String[]{"\u8d2d\u4e70\u91d1\u5e01", "\u4e0d\u9047\u654c"};
    public int mallIndex = 0;
    /**
     * Indexes productNames and picks the case in runPendingAction. Products 0 and 3 take their
     * price from priceHigh, and every other product from priceLow.
     */
    public int productIndex = 0;
    public int killCount = 0;
    public int stepsTaken = 0;
    public int loadingTimer = 10;
    /**
     * Counts 10 down to -1 on screen 22, so the wipe lasts 11 frames. drawClosingWipe widens the
     * black arcs as it falls, and run then resets it to 10 and enters loading.
     */
    public int closingWipeTimer = 10;
    /**
     * The opening counterpart: 10 draws a full disc and lower values narrow it. Screen 222 counts
     * it down and hands over to 1511.
     */
    public int openingWipeTimer = 10;
    public String[] tipTexts = new String[]{"\u6309\u952e7\u4e3a\u4efb\u52a1\u63d0\u793a\uff01", "\u591a\u770b\u5e2e\u52a9\u5bf9\u6e38\u620f\u8fdb\u884c\u662f\u6709\u597d\u5904\u7684\uff01"};
    /**
     * The absolute row in the shop list, not the visible row. The highlighted row is the one where
     * selectedRow equals shopScroll plus the row number, and openShop resets it to 0.
     */
    public int selectedRow = 0;
    /**
     * Set when a save would overwrite a used slot or when a load is asked for. handleArchiveInput
     * then listens only for yes and no, and drawTabbedView draws dialogLines over the menu.
     */
    public boolean archiveConfirmPending = false;
    /**
     * Tells the archive confirm what to do: true saves to archiveIndex and relabels the slot,
     * false starts loading that slot.
     */
    public boolean overwriteMode = false;
    public boolean musicSubmenu = false;
    public boolean bagOpen = false;
    public boolean showingMessage = false;
    public boolean shopTopMenu = true;
    public int shopActionIndex = 0;
    public String[] shopActionNames = new String[]{"\u8d2d\u4e70", "\u51fa\u552e", "\u53d6\u6d88"};
    public int shopKind = 1;
    /**
     * The kinds the current shop sells, given by openShop. isShopCategory scans it in a loop, so
     * it must be set before the buy list is built.
     */
    public int[] shopCategories;
    public int shopScroll = 0;
    /**
     * Three rows, matching rowPositions. drawShop's scroll bar counts a list shorter than three
     * rows as three, so its thumb fills the whole bar.
     */
    public int shopVisibleRows = 3;
    /**
     * Which layer of the pause menu takes input: 0 is the tab row, 1 is the page's first control
     * (tabs, buttons or slots), and 2 is a list below it. The draw helpers also pick highlights by
     * it.
     */
    public int focusArea = 0;
    /**
     * archiveActionIndex is 0 for save and 1 for load, matching storeButtonPositions. archiveIndex
     * is the slot 0 to 2 that a save or load uses.
     */
    public int archiveActionIndex = 0;
    public int archiveIndex = 0;
    public String[] storeMenuLabels = new String[]{"\u5b58\u50a8", "\u8bfb\u53d6"};
    public int systemMenuIndex = 0;
    public String[] systemMenuLabels = new String[]{"\u4e3b\u83dc\u5355", "\u97f3\u4e50", "\u5e2e\u52a9", "\u5b58\u6863"};
    public String[] optionLabels = new String[]{"\u5f00", "\u5173"};
    /**
     * 0 means on and 1 means off, in both the main menu's music settings and the in-game music
     * picker. It indexes optionLabels in both.
     */
    public int menuSelection = 0;
    public boolean helpOpen = false;
    public int skillIndex = 0;
    public BlockFactory currentSkill;
    public String[] bagTabLabels = new String[]{"\u88c5\u5907", "\u836f\u54c1"};
    public int bagTabIndex = 0;
    public int itemIndex = 0;
    public int itemScroll = 0;
    public int visibleRows = 3;
    public int bagRows = 3;
    public int bagPageSize = 3;
    public boolean itemMenuOpen = false;
    public String[] itemMenuLabels = new String[]{"\u4f7f\u7528", "\u8fd4\u56de"};
    public int itemMenuIndex = 0;
    /**
     * While true, handleItemsInput only moves and confirms pickerIndex over pickerNames, and
     * drawItemsView draws the picker next to the selected row.
     */
    public boolean heroPickerOpen = false;
    public int pickerIndex = 0;
    public Vector pickerNames;
    /**
     * The bag or equipment entry that was selected last. Several handlers refresh it only when
     * their list is non-empty, so after switching to an empty list it can still point to an entry
     * of the previous list.
     */
    public GoodsSlot currentGoodsSlot;
    /**
     * Shared by the bag, the equipment replacement list and the shop. In the shop's buy list it
     * holds Goods, and everywhere else it holds GoodsSlot, so the kind of element depends on which
     * screen set it last.
     */
    public Vector itemList;
    public boolean equipMenuOpen = false;
    public String[] equipMenuLabels = new String[]{"\u66f4\u6362", "\u5378\u4e0b", "\u8fd4\u56de"};
    public int equipMenuIndex = 0;
    public String[] attributeNames = new String[]{"\u7b49\u7ea7", "\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u7ecf\u9a8c"};
    public int characterIndex = 0;
    public String[] statusTabNames = new String[]{"\u72b6\u6001", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf"};
    public int[][] barColors = new int[][]{{16206104, 15152136, 15152136, 12987392}, {6531831, 8075486, 8075486, 5903541}, {10867472, 8103432, 8103432, 6523392}};
    public int[] barSize = new int[]{50, 50};
    /**
     * A centred 176x208 panel, {32, 56, 176, 208} at 240x320. The pause menu and the shop draw
     * every element relative to its top-left corner.
     */
    public static int[] menuPanelRect = new int[]{(screenWidth - 176) / 2, (screenHeight - 208) / 2, 176, 208};
    /**
     * drawTabBar places tab i at x + 13 + i * 30, so the third value is the step between tabs. The
     * fourth value is not used there.
     */
    public int[] firstTabRect = new int[]{13, 5, 30, 19};
    public int[] avatarRect = new int[]{10, 29, 55, 74};
    public int[] nameOffset = new int[]{68, 16};
    public int[] namePosition = new int[]{17, 105};
    /**
     * The two deep panels of the attribute page: one beside the avatar, for the first three
     * attributes, and one below it for the other five.
     */
    public int[][] statusFrames = new int[][]{{72, 29, 98, 82}, {5, 120, 164, 72}};
    /**
     * Eight positions, the same number as attributeNames has entries.
     */
    public int[][] attributePositions = new int[][]{{80, 37}, {80, 63}, {80, 89}, {17, 126}, {95, 126}, {17, 149}, {95, 149}, {17, 172}};
    public int[] namePanelRect = new int[]{10, 26, 19, 110};
    /**
     * Five positions, the same as the second size of equipGrid.
     */
    public int[][] equipSlotPositions = new int[][]{{30, 29}, {30, 50}, {30, 71}, {30, 92}, {30, 113}};
    public int[] equipSlotSize = new int[]{106, 20};
    public int[] menuInfoRect = new int[]{9, 141, 158, 59};
    public int[] equipListRect = new int[]{30, 26, 136, 113};
    /**
     * Four rows, matching equipListVisibleRows. bagOffset selects which list entry row 0 shows.
     */
    public int[][] equipListPositions = new int[][]{{36, 32}, {36, 58}, {36, 84}, {36, 110}};
    public int[] equipListSlotSize = new int[]{106, 24};
    public int[] equipListScrollRect = new int[]{145, 32, 5, 98};
    public int[] itemPanelRect = new int[]{9, 27, 157, 108};
    public int[] itemPanelInnerRect = new int[]{16, 46, 143, 86};
    public int[][] tabPositions = new int[][]{{21, 29}, {51, 29}};
    /**
     * Three rows, matching visibleRows. The bag shows element i + itemScroll in row i.
     */
    public int[][] itemSlotPositions = new int[][]{{19, 50}, {19, 77}, {19, 104}};
    public int[] itemSlotSize = new int[]{126, 24};
    public int[] itemScrollRect = new int[]{147, 51, 5, 76};
    /**
     * Four rows of the skills page; only the first four skills are shown.
     */
    public int[][] skillSlotPositions = new int[][]{{30, 28}, {30, 55}, {30, 82}, {30, 109}};
    public int[] skillSlotSize = new int[]{135, 24};
    public int[][] systemMenuPositions = new int[][]{{45, 45}, {45, 79}, {45, 113}, {45, 147}};
    public int[] systemMenuSize = new int[]{84, 24};
    public int[] archivePanelRect = new int[]{10, 29, 155, 157};
    public int[] archiveListRect = new int[]{16, 51, 143, 131};
    /**
     * Two buttons, one per storeMenuLabels entry. archiveActionIndex 0 or 1 picks which of them is
     * highlighted.
     */
    public int[][] storeButtonPositions = new int[][]{{28, 34}, {58, 34}};
    public int[][] archiveSlotPositions = new int[][]{{22, 60}, {22, 97}, {22, 134}};
    public int[] archiveSlotSize = new int[]{130, 24};
    public int[] shopTopMenuRect = new int[]{39, 55, 100, 98};
    public int[][] shopTopMenuPositions = new int[][]{{8, 8}, {8, 36}, {8, 64}};
    public int[] shopTopMenuSize = new int[]{84, 24};
    public int[] listRect = new int[]{10, 16, 155, 90};
    public int[][] rowPositions = new int[][]{{20, 21}, {20, 49}, {20, 77}};
    public int[] rowSize = new int[]{120, 24};
    public int[] scrollBarRect = new int[]{149, 21, 6, 79};
    public int[] infoRect = new int[]{9, 116, 159, 59};
    public int[] helpPanelRect = new int[]{9, 31, 157, 155};
    public int[] panelRect = new int[]{18, 35, 140, 116};
    /**
     * The three slot rows of the load dialog (screen 45). They are drawn relative to the centred
     * 176x208 dialog and match saveSlotIndex 0 to 2.
     */
    public int[][] slotPositions = new int[][]{{28, 49}, {28, 81}, {28, 113}};
    public int[] slotSize = new int[]{120, 24};
    /**
     * The column of equipGrid (0 to 4) selected on the equipment page. It also anchors the
     * three-entry action menu that is drawn next to that slot.
     */
    public int equipSelectedSlot = 0;
    /**
     * The selection and first visible row in the equipment replacement list, which shows four
     * rows. Both reset to 0 whenever the list is opened.
     */
    public int bagIndex = 0;
    public int equipListVisibleRows = 4;
    public int bagOffset = 0;
    /**
     * 0 attributes, 1 equipment, 2 bag, 3 skills, 4 system, 5 archive, as drawTabbedView
     * dispatches. The left and right keys keep it within 0 to 4, and 5 is reached only from the
     * system page.
     */
    public int pauseMenuPage = 0;
    public boolean viewOpen = false;
    public String[] viewOptions = new String[]{"\u67e5\u770b\u5c5e\u6027", "\u67e5\u770b\u6280\u80fd"};
    /**
     * Five entries, one per statusTabNames entry.
     */
    public int[] tabSelections = new int[5];
    public int taskIndex = 0;
    public int taskScroll = 0;
    public String taskText = null;
    public Vector taskLines = new Vector();
    /**
     * 60 x 80 = 4800 ARGB pixels, one tile of a mask that drawMapScreen and drawPixelGrid repeat
     * across the screen. setFade and showCaption fill it with a single colour.
     */
    public static int[] pixelBuffer = new int[4800];
    public static final String[] GAME_MENU_ITEMS = new String[]{"\u5546\u57ce", "\u5373\u65f6\u5b58\u6863", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    public int stage;
    public boolean inDialog;
    /**
     * How far, in pixels, the story text has risen. run adds 2 on every frame of screen 2009, and
     * item 0 of the main menu resets it to 0.
     */
    public int storyScrollY = 0;
    public int fadeSpeed = 20;
    /**
     * A '|' separates lines. selectStory lays entry 0 out when a new game starts, and the same
     * array holds a second, shorter text.
     */
    public static String[] storyTexts = new String[]{"\u6bcf\u4e2a\u4eba\uff0c\u90fd\u6709\u4e00\u4e2a\u4ef7\u94b1\u3002|\u5bf9\u4e8e\u8d4f\u91d1\u730e\u4eba\uff0c\u4fbf\u662f\u8fd9\u6837\u3002|\u65e0\u8bba\u662f\u6076\u8d2f\u6ee1\u76c8\u7684\u6c5f\u6d0b\u5927\u76d7\uff0c\u6216\u662f\u884c\u4fa0\u4ed7\u4e49\u7684\u6c5f\u6e56\u8c6a\u4fa0\u3002\u5728\u4ed6\u4eec\u773c\u91cc\uff0c\u4fbf\u53ea\u662f\u6362\u53d6\u8d4f\u91d1\u7684\u5de5\u5177\u800c\u5df2\u3002|\u4e0d\u95ee\u539f\u56e0\uff0c\u4e0d\u95ee\u65f6\u95f4\uff0c\u4e0d\u95ee\u5730\u70b9\uff0c\u53ea\u8981\u4e00\u4e2a\u540d\u5b57\uff0c\u548c\u4e00\u4e2a\u76f8\u5e94\u7684\u4ef7\u94b1\u3002\u4ed6\u4eec\u4fbf\u4f1a\u524d\u4ec6\u540e\u7ee7\uff0c\u4ed6\u4eec\u6bd4\u6740\u624b\u66f4\u72e0\u5fc3\uff0c\u6bd4\u523a\u5ba2\u66f4\u6bd2\u8fa3\u3002\u56e0\u4e3a\uff0c\u4ed6\u4eec\u773c\u91cc\uff0c\u53ea\u6709\u94b1\u3002|\u5982\u679c\u6709\u4eba\u6562\u5c0f\u770b\u8fd9\u7fa4\u4eba\uff0c\u90a3\u4fbf\u9519\u4e86\u3002\u8d85\u9ad8\u7684\u98ce\u9669\u4e0b\uff0c\u6709\u547d\u82b1\u94b1\u7684\uff0c\u4fbf\u662f\u9ad8\u624b\u4e2d\u7684\u9ad8\u624b\u3002|\u4ed6\u4eec\u662f\u5b98\u5e9c\u7684\u5ba0\u513f\u3002|\u53ea\u8981\u5b98\u5e9c\u7684\u60ac\u8d4f\u591f\u8bf1\u60d1\uff0c\u8fd9\u4e9b\u4eba\uff0c\u4fbf\u4f1a\u628a\u4eba\u5934\uff0c\u9001\u5230\u5b98\u5e9c\u4e2d\u3002|\u5076\u5c14\u662f\u5b98\u5e9c\u7684\u722a\u7259\uff0c\u5076\u5c14\u662f\u6076\u8d2f\u6ee1\u76c8\u7684\u5c60\u592b\uff0c\u5076\u5c14\u662f\u4e3a\u6c11\u9664\u5bb3\u7684\u4fa0\u5ba2\u3002|\u4ed6\u4eec\uff0c\u4fbf\u662f\uff0c\u6c5f\u6e56\u4e2d\u6700\u795e\u79d8\u7684\u4e00\u7fa4\u4eba\u3002|\u8d4f\u91d1\uff0c\u730e\u4eba\u3002|", "\u5c31\u8fd9\u6837\uff0c\u80dc\u5229\u4e86."};
    public int storyIndex;
    /**
     * volatile because hideNotify and showNotify run on the system's event thread while run polls
     * this flag. While it is true, run goes round its loop without updating or repainting.
     */
    public volatile boolean hidden = false;
    public int fadeAlpha = 0;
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
    public boolean dialogWaiting = false;
    public int dialogIndex = 0;
    public boolean dialogFinished = false;
    public boolean scriptRunning = false;
    public boolean scriptEnabled = true;
    public int scriptIndex = 0;
    /**
     * Where the normal new game places the hero: the centre of tile (7, 16), facing direction 1,
     * on the map file named startMapName plus ".map".
     */
    public int tileColumns = 8;
    public int startCol = 7;
    public int startRow = 16;
    public int startDir = 1;
    public String startMapName = "shiwai1";
    /**
     * Lines built by layoutPageText. The dialog bar, help pages, story scroll and scrolling
     * captions all read it, and each of them lays out its own text again before use.
     */
    public Vector textLines = new Vector();
    /**
     * pageCount pages of linesPerPage lines each. currentPage indexes them from 0, and
     * updateDialog closes the dialog when currentPage reaches pageCount.
     */
    public int pageCount = 0;
    public int currentPage = 0;
    public int linesPerPage = 2;
    public int textIndex = 0;
    public int textLength = 0;
    public int textTimer = 0;
    /**
     * One entry per drawn character, plus one. An entry that ColorTable recognises switches the
     * colour at that character. layoutPageText and layoutTextBox both replace it, so only the most
     * recent layout's colours line up with the text drawn.
     */
    public char[] charColors;
    public int charIndex = 0;
    public int currentColor = 16777215;
    /**
     * The centred box computed by layoutTextBox for the current dialogLines. Mode 0 messages are
     * drawn in it, and the shop centres its prompt lines across boxW.
     */
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    /**
     * showCaption splits the caption into sentences at either of two split characters. Each
     * sentence becomes one column of glyphColumns for drawScene's vertical text, drawn right to
     * left.
     */
    public Vector sentences;
    public char[][] glyphColumns;
    /**
     * Frames since the vertical caption started. drawScene reveals one glyph every ticksPerGlyph
     * frames of it, and updateSceneText leaves the scene once it is far enough past the last
     * glyph.
     */
    public int captionTimer = 0;
    public boolean hasBackground = false;
    /**
     * 0 shows the caption as vertical glyph columns and 1 as scrolling page text. showCaption sets
     * it from its captionType argument.
     */
    public int dialogMode = 0;
    /**
     * Lines built by wrapLines for the info panels, the loading tip and the shop descriptions.
     * Each wrapLines call clears it first, so only the latest text remains.
     */
    public Vector infoLines = new Vector();
    /**
     * Set by setDestination. updateLoading puts the hero on the centre of tile (playerTileX,
     * playerTileY) and loads targetMap during the map-change load.
     */
    public int targetMap = 0;
    public int playerTileX;
    public int playerTileY;
    public int targetH;
    /**
     * Used only while panning. startCameraPan creates a new camera at the hero unless the target
     * id is 0, in which case it keeps the existing one.
     */
    public static Camera camera;
    /**
     * Cleared by updateCameraPan once the camera snaps to the target. While it is set, updateGame
     * runs only the pan and entity updates on its input branch.
     */
    public boolean cameraPanning = false;
    public int panTargetX;
    public int panTargetY;
    /**
     * While it is nonzero, updateCamera stops following the hero, so the view stays where the last
     * pan left it. updateLoading sets it back to 0 during a map change.
     */
    public int panTargetId;
    public Vector enemies = new Vector();
    public Vector drops = new Vector();
    /**
     * Entry 0 is the hero. Loops here start at 1 and cast the rest to BattleScene as followers or
     * NPCs.
     */
    public static Vector entities = new Vector();
    /**
     * The Effect markers for encounters. checkEncounters updates them and starts a battle on
     * contact, and loading or releasing the map disposes them all.
     */
    public static Vector encounterMarkers = new Vector();
    public static Vector damageNumbers = new Vector();
    public Goods selectedGoods;
    /**
     * While set, the shop takes only the yes and no bits, and drawShop draws the prompt in
     * dialogBox over the list.
     */
    public boolean confirmPending = false;
    public int dialogKind;
    public Vector skills = new Vector();
    public boolean menuDirty;
    public int dialogHeight = 100;
    public int interval = 10;
    public byte typeWriteSpeed;
    public int moveSpeed = 10;
    /**
     * Read by showDialog. speakerId indexes stages for the name prefix and picks the portrait, and
     * portraitPlacement decides which of the two portrait slots is used.
     */
    public int speakerId;
    public int portraitPlacement;
    /**
     * Two Layer slots. After showPortrait runs, exactly one of them is filled, and clearPortraits
     * disposes and empties both.
     */
    public Layer[] portraits = new Layer[2];
    public int activeLayer = 0;
    /**
     * Set by startShake and cleared by updateShake when shakeTime runs out.
     */
    public static boolean shaking = false;
    public int shakeTick = 0;
    public static boolean killAllBought = false;
    public int portraitTick = 0;
    public static boolean reviveBought = false;
    public int goldPackCount = 0;
    public static boolean encountersEnabled = true;
    public int noEncounterCount = 0;
    public Vector purchaseQueue = new Vector();
    public boolean purchasing = false;
    public static String[][] textTable = new String[15][15];
    public int[] selection = null;
    public int selectionIndex = 0;
    /**
     * Created by loadGame or setupNewGame and set to null by releaseResources. Many update and
     * draw paths dereference it, so the map screens must not run between those calls.
     */
    public static Hero hero;
    /**
     * One entry per character, where 1 means in the party. The pause-menu loops skip entries equal
     * to 0, and the item picker, the battle party and the enemy count take only entries equal to
     * 1.
     */
    public static int[] partyFlags = new int[3];
    public static PlayerCharacter[] characters = new PlayerCharacter[3];
    /**
     * One row per character and one column per equipment slot. null is an empty slot, and saveGame
     * stores it as -1.
     */
    public static Equipment[][] equipGrid = new Equipment[3][5];
    /**
     * Filled once in initResources from BlockFactory.listSkills(character, column). The menus here
     * read only column 0.
     */
    public static Vector[][] skillLists = new Vector[3][2];
    public static TileMap map;
    /**
     * The Npc objects for chests on the current map. Each has a chestIndex into chests, whose
     * opened flag is what is saved.
     */
    public static Vector mapChests = new Vector();
    /**
     * A scratch list for updateActors, emptied at the end of every call.
     */
    public Vector deadActors = new Vector();
    public static Vector finishedQuests = new Vector();
    /**
     * Replaced by loadGame and setupNewGame. Its goods Vector is what saveGame writes, and its
     * equipment and consumables Vectors hold the GoodsSlot lists the menus show.
     */
    public Inventory inventory;
    /**
     * The logo screen (0) shows each of logoCount images for 21 frames, or moves on at once when
     * 32768 is pressed. The images are dropped after the last one.
     */
    public Image[] logoImages;
    public int logoCount = 1;
    public int logoTimer = 20;
    public int logoIndex = 0;
    public BattleScreen battleScreen;
    public static MapController mapController;
    public Image cornerIcon;
    public Image bgImage;
    public Image introTitleImage;
    public Image introCurtainImage;
    public Image panelImage;
    public Image cursorImage;
    /**
     * A digit strip for drawNumber: glyph n sits at x = n * 8 for n from 0 to 9, and the separator
     * at x = 80, each 8x12.
     */
    public static Image numberFont;
    /**
     * Three backgrounds for tabs and buttons: 0 unselected, 1 selected, and 2 selected while its
     * row has focus.
     */
    public Image[] bkImages;
    public Image bkImage7;
    public static FontRenderer fontRenderer;
    /**
     * One player at a time. playMusic returns early if a player exists, so switchMusic releases
     * the old one before making the next.
     */
    public Player musicPlayer = null;
    public InputStream midiStream = null;
    public int musicId;
    public boolean musicPlaying;
    /**
     * Cleared after saveSlots or saveGame finishes.
     */
    public boolean dirty = true;
    /**
     * The screen that hideNotify paused from. updatePaused restores it, and hideNotify leaves it
     * alone if the game is already on screen 48.
     */
    public int lastState = 0;
    public int nextMusic = 0;
    /**
     * Set by startScriptBattle. When the load for battle reaches tick 5, updateLoading builds the
     * battle from battleTeams and battleFlag instead of rolling one, then clears it.
     */
    public boolean battlePending = false;
    public boolean smsSent = false;
    public String battleTeams;
    public String battleFlag;
    public boolean smsEnabled = true;
    public boolean showingEnding = false;
    /**
     * Every sprite created, with the hero at index 0. findSpriteById searches it, and
     * releaseResources and clearSprites dispose every entry after the first.
     */
    public static Vector allSprites = new Vector();
    public static Hashtable imageCache = new Hashtable();
    /**
     * While false, the movement keys, triggers, portals, encounters and map taps are all skipped,
     * and the map's upper layer and menu bar are not drawn.
     */
    public static boolean playerControl = true;
    /**
     * Loaded by loadStages. A Stage's name prefixes the dialog text in showDialog, and its index
     * is the id portraits compare with.
     */
    public static Stage[] stages;
    /**
     * Created in initResources. updateGame updates it every frame, it is stopped before a map or
     * save loads, and releaseResources releases it.
     */
    public AudioPlayer scriptRunner;
    public static MapEntry[] itemRecords = new MapEntry[1];
    public static ItemSpec[] equipRecords = new ItemSpec[1];
    public static NamedEntry[] namedTable = new NamedEntry[1];
    public static SpawnEntry[] spawnTable = new SpawnEntry[1];
    /**
     * Reward records loaded from the reward file. Opening a chest marks its entry, and the opened
     * flags are saved per slot in index order.
     */
    public static Reward[] chests;
    /**
     * Indexed by record id. Saves store these indices for the inventory and equipment, so the data
     * files must keep their order for old saves to load.
     */
    public static Item[] items;
    public static Equipment[] equips;
    public static Vector pendingEvents = new Vector();
    /**
     * state 1 marks the active quest, which rollEnemyId and currentTask look for. The states are
     * saved as ints in index order.
     */
    public static Quest[] quests;
    public static ItemEntry[] itemEntries;
    /**
     * Set by showBackground. While set, updateGame counts pictureTimer and drawMapScreen shows the
     * picture full screen, and map taps are ignored.
     */
    public static boolean pictureShown = false;
    public int pictureTimer = 0;
    public Image background;
    /**
     * While true, drawMapScreen paints the screen black after the map, and drawMessages paints a
     * black backdrop.
     */
    public static boolean overlayBlack = false;
    /**
     * letterboxMoving is set by setViewport and cleared by updateGame when barHeight reaches the
     * target. letterboxOpening chooses whether the bars shrink or grow.
     */
    public boolean letterboxMoving = false;
    public boolean letterboxOpening = false;
    public int letterboxStep = 4;
    /**
     * {x, y, width, height}: the whole screen until a letterbox narrows it.
     */
    public int[] viewport = new int[]{0, 0, screenWidth, screenHeight};
    /**
     * The viewport the letterbox bars move to, {x, y, width, height}.
     */
    public int[] targetRect = new int[]{0, 0, screenWidth, screenHeight};
    /**
     * Height of the black bars drawn at the top and bottom of the map view. The letterbox moves it
     * by letterboxStep until it equals targetRect[1].
     */
    public int barHeight = 0;
    /**
     * While true, run handles only the message's keys and no screen update, taps go to the
     * message, and paint draws the message on every screen except 48.
     */
    public boolean modalMessageShown = false;
    /**
     * A timed message that does not block input. showMessage sets messageTime to 20 and run counts
     * it down, so the message stays for 21 frames.
     */
    public boolean messageShort = false;
    public int messageTime = 10;
    /**
     * run acts on confirmCode 0 (write slot 2) and 12345 (stop the game). Cancel codes 0 and 101
     * both just close the prompt.
     */
    public int confirmCode;
    public int cancelCode;
    public Vector dialogLines;
    /**
     * Messages with mode 0 or 1 close on any held key, and mode 2 is a yes/no prompt. drawDialog
     * draws mode 0 in the auto-sized box and every other mode in dialogBox with two labels.
     */
    public int messageMode = 0;
    public int shakeTime;
    public int shakeMode;
    /**
     * Set by setFade. While it is true, drawMapScreen blends the pixelBuffer mask over the map.
     */
    public boolean fadeIn;
    public String priceText = null;
    /**
     * Parsed as an integer by drawPurchasePrompt, so the number of sends needed comes from this
     * text. It must hold only digits, or the prompt throws while painting.
     */
    public String priceHigh = "4";
    /**
     * Kept as a String, like priceHigh.
     */
    public String priceLow = "2";
    /**
     * purchaseRequired is recomputed from the price text on every paint of the prompt. The screens
     * show purchaseRequired - purchaseCount as the sends still needed, and startAction resets the
     * count to 0.
     */
    public static int purchaseRequired;
    public static int purchaseCount = 0;
    /**
     * One name per product index 0 to 4, in the same order as the cases of runPendingAction.
     */
    public String[] productNames = new String[]{"\u6c38\u4e45\u6fc0\u6d3b\u672c\u6e38\u620f", "\u4e00\u952e\u6d88\u706d\u654c\u4eba", "\u539f\u5730\u590d\u6d3b", "\u8d85\u503c\u91d1\u5e01\u793c\u5305", "\u4e0d\u9047\u654c"};
    public String[] priceSuffixes = new String[]{"\uff0c\u60a8\u5c06\u9009\u62e9\u4f7f\u7528\u7531\u67d0\u67d0\u79d1\u6280\u63d0\u4f9b\u6e38\u620f\u98ce\u4e91\u699c\u4e1a\u52a1\uff0c\u4fe1\u606f\u8d39\u5171\u8ba1", "\u5143\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c\u8fd8\u9700\u53d1\u9001", "\u6761\u77ed\u4fe1\u8d2d\u4e70\u6b64\u4ea7\u54c1\uff0c1\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u7ee7\u7eed\u70b9\u64ad\u5f00\u59cb\u4eab\u53d7\u670d\u52a1\uff0c\u8fd4\u56de\u5219\u4e0d\u6263\u8d39\u3002\u5ba2\u670d\u7535\u8bdd\uff1a4000000000"};
    public String sendFailedText = "\u53d1\u9001\u5931\u8d25\u8bf7\u91cd\u65b0\u53d1\u9001\uff01";
    public String sendSuccessText = "\u53d1\u9001\u6210\u529f\uff01";
    public String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d\u8bf7\u7b49\u5f85...";
    // touch areas are {left, top, right, bottom}
    public int[][] softKeyRects = new int[][]{{0, 301, 13, 320}, {216, 295, 238, 320}};
    /**
     * The left arrow, the right arrow and the label area of the main menu. Taps send the left,
     * right and confirm bits, so handleMainMenuInput treats them as keys.
     */
    public int[][] mainMenuButtonRects = new int[][]{{48, 296, 73, 309}, {168, 294, 188, 321}, {76, 295, 164, 318}};
    /**
     * The two option buttons of the music settings, then the bottom-left and bottom-right soft-key
     * corners.
     */
    public int[][] musicMenuRects = new int[][]{{71, 123, 167, 148}, {72, 159, 168, 185}, {1, 300, 31, 318}, {207, 301, 238, 317}};
    /**
     * Entries 0 and 1 are the bottom soft-key corners. Entry 2 is the top-right area where
     * drawMenuBar draws the task label, and a tap there sends bit 256.
     */
    public int[][] bottomButtonRects = new int[][]{{0, 301, 13, 320}, {216, 295, 238, 320}, {216, 0, 238, 25}};
    public int[][] confirmButtonAreas = new int[][]{{23, 180, 115, 205}, {125, 180, 219, 204}};
    public int[][] mainMenuTouchAreas = new int[][]{{4, 2, 116, 169}, {120, 2, 239, 113}, {123, 115, 237, 235}, {3, 174, 112, 292},
            {122, 243, 237, 295}, {1, 302, 51, 319}, {205, 304, 236, 318}};
    public int saveSlotIndex = 0;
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

    public int[][] loadMenuRects = {
    	{58, 104, 181, 129},
		{60, 138, 180, 160},
		{60, 171, 179, 190},
		{0, 301, 13, 320},
		{216, 295, 238, 320}
    };
    public int[][] pauseCloseRect = {
    	{188, 247, 208, 263}
    };

    /**
     * The left and right buttons of a yes/no prompt. They send 262144 and 524288, the bits that
     * run and the confirm handlers read as yes and no.
     */
    public int[][] yesNoRects = {
    	{27, 182, 58, 202},
		{182, 182, 212, 202}
    };

    /**
     * Battle close buttons: index 1 is tested in battle state 2 and index 0 in states 11 to 15.
     * Both send 524288.
     */
    public int[][] closeRects = {
    	{174, 208, 188, 223},
		{221, 14, 239, 27}
    };

    /**
     * Six flags stored as record 1 of store "lj". Products 0 and 4 set entries 0 and 4 when
     * granted, and entry 4 also unlocks the no-encounter toggle and its hint.
     */
    public boolean[] purchaseFlags = new boolean[6];
    public int arrowPhase = 0;
    public Image[] bgLayers;
    /**
     * Main menu background animation. Layer 0 starts at 240 - 400 = -160 and layer 2 at 0. bgMidY
     * is (320 - 263) / 2 = 28, and bgMidHeight grows to unroll the middle layer.
     */
    public int bgOffsetX = screenWidth - 400;
    public int bgMidX = 67;
    public int bgMidY = (screenHeight - 263) / 2;
    public int bgMidHeight = 0;
    public int bgRightX = 0;
    // height of one line of the purchase screens' text, in font
    public int textLineHeight = font.getHeight();
    /**
     * When set, checkEncounters still updates the markers but never starts a battle. Key 9 toggles
     * it once purchaseFlags[4] is set.
     */
    public static boolean noEncounter = false;
	/**
	 * runPendingAction grants the product only while this is true. startAction and every cancel
	 * path clear it before runPendingAction runs.
	 */
	public static boolean actionReady = false;
    /**
     * One label per equipment column, in equipGrid column order. drawEquipSlotsView draws them to
     * the left of the five slots.
     */
    public String[] equipTypeLabels = {"武", "盔", "铠", "鞋", "饰"};
    /**
     * Loaded while the class initialises, before any instance exists. drawFramedPanel takes a
     * 15x15 corner piece from (0, 0) and an edge piece from (15, 0).
     */
    public static Image uiSheet = loadImage("/myui0.png");
    public static boolean restoreTypeY = false;
    /**
     * Copied from the marker touched in checkEncounters. It is the base value that rollEnemyId
     * varies to pick each enemy id.
     */
    public int encounterLevel = 0;

    public Image arrowImage;
    /**
     * drawMenuBar cycles it from 0 to 11. The hint is drawn while blinkTimer % 4 is 0 or 1, so it
     * turns on and off every two paints.
     */
    public int blinkTimer = 0;
    /**
     * setFlash sets flashTimer to twice the count. drawMapScreen fills with flashColorA on even
     * values and flashColorB on odd ones, so each count is one A and B pair.
     */
    public int flashTimer;
    public int flashColorA;
    public int flashColorB;
    public boolean flashActive = false;
    /**
     * Set by openEquipMenu. While it is true, the bag's tabs are locked and back leaves only once
     * the equipment list is empty.
     */
    public boolean mustEquipAll = false;

    public int equipIndex = 0;
    public int freshPressed;
    public int panelStyle;
    /**
     * The total number of glyphs in the vertical caption, set by showCaption. updateSceneText uses
     * it to know when the caption has finished revealing.
     */
    public int captionGlyphCount = 0;
    /**
     * The actors that updateGame advances each frame. updateActors collects the dead ones and
     * removes them after the update loop, so the loop's indices don't shift under it.
     */
    public static Vector actorList = new Vector();


	/**
	 * Full-screen mode gives the canvas the whole display, which the fixed 240x320 size and the
	 * touch rectangles assume.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
    }

	/**
	 * Runs on the event thread. It only ORs bits into the live masks, and latchKeys makes them
	 * visible to handlers on the next frame. A code that keyToBit doesn't map gives 0 and changes
	 * nothing.
	 */
	public final void keyPressed(int keyCode) {
        final int key = keyToBit(keyCode);

        pressedKeys |= key;
        heldKeys |= key;
    }

    /**
     * The bit leaves heldKeys at once, but pressedKeys keeps it until the next latch, so a key
     * pressed and released between two frames still reads as pressed for one frame.
     */
    public final void keyReleased(int keyCode) {
        final int key = keyToBit(keyCode);

        releasedKeys |= key;
        heldKeys &= ~key;
    }

    /**
     * Reads the latched snapshot, so one press is seen on exactly one frame. It is true if any bit
     * of keyMask was pressed.
     */
    public static final boolean isPressed(int keyMask) {
        return ((pressedKeysSnapshot & keyMask) != 0);
    }

    public static final boolean isReleased(int keyMask) {
        return ((releasedKeysSnapshot & keyMask) != 0);
    }

    /**
     * True on every frame where a bit of keyMask was down when latchKeys ran. Walking and
     * scrolling poll it so that holding a key keeps moving.
     */
    public static final boolean isHeld(int keyMask) {
        return ((heldKeysSnapshot & keyMask) != 0);
    }

    /**
     * Reads the live heldKeys, not the snapshot, so it also sees keys pressed since the last
     * latch. run uses it to dismiss plain messages.
     */
    public static final boolean anyHeld() {
        return heldKeys != 0;
    }

    /**
     * Taps act in pointerPressed. This records where the touch ended and prints the press and
     * release points in the same {left, top, right, bottom} form the touch tables use.
     */
    public void pointerReleased(int mx, int my) {
        this.pointerX = mx;
        this.pointerY = my;
        System.out.println("{" + this.pressX + "," + this.pressY + "," + this.pointerX + "," + this.pointerY + "}");
    }
    /**
     * Drags only track the pointer position. No screen here reacts to them.
     */
    public void pointerDragged(int mx, int my) {
        this.pointerX = mx;
        this.pointerY = my;
    }

    // Translates touches into virtual key presses for the current screen.
    public void pointerPressed(int mx, int my) {
        this.pressX = mx;
        this.pressY = my;
        this.pointerX = mx;
        this.pointerY = my;
        // Screen 48 is checked before modalMessageShown, so on that screen only the button in
        // bottomButtonRects[1] reacts, even while a timed message is up.
        if (screenState == 48) {
            if (hitTest(new Point(mx, my), bottomButtonRects[1])) {
                pressKeys(524288);
            }
        } else if (modalMessageShown) {
            // Messages with mode 0 or 1 take a tap anywhere as confirm. run closes them because
            // anyHeld then sees the injected bit.
            if (messageMode <= 1) {
                pressKeys(32768);
            } else if (messageMode == 2) {
                // Both tests run, so a point inside both rectangles would send both bits. The two
                // rectangles don't overlap.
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
                    if (hitTest(new Point(mx, my), softKeyRects[0])) {
                        pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), softKeyRects[1])) {
                        pressKeys(524288);
                    }
                    break;
                case 39:
                case 2009:
                	if (hitTest(new Point(mx, my), softKeyRects[1])) {
                        pressKeys(524288);
                    }
                    break;
                // Taps on the load menu: tapping another slot only selects it, and tapping the
                // selected slot again sends confirm, which updateLoadMenu acts on.
                case 45:
                    int i = 0;
                    while (i < 3) {
                        if (hitTest(new Point(mx, my), loadMenuRects[i])) {
                            if (saveSlotIndex != i) {
                                saveSlotIndex = i;
                            } else {
                                pressKeys(32768);
                            }
                        }
                        i++;
                    }
                    if (hitTest(new Point(mx, my), loadMenuRects[3])) {
                        pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), loadMenuRects[4])) {
                        pressKeys(524288);
                    }
                    break;
                // In the shop, only the yes/no prompt reacts to taps. Its lists and menus need
                // keys.
                case 49:
                    if (confirmPending) {
                        if (hitTest(new Point(mx, my), yesNoRects[0])) {
                            pressKeys(262144);
                        }
                        if (hitTest(new Point(mx, my), yesNoRects[1])) {
                            pressKeys(524288);
                        }
                    }
                    break;
                case 50:
                	// Battle taps depend on the BattleScreen's state. State 2 uses the top-right
                	// close button and states 11 to 15 the lower one, and both send the back bit.
                	switch (battleScreen.state) {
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
                // The left and right bits here are the same ones keys 4 and 6 give, so
                // handleMainMenuInput needs no touch code of its own.
                case 101:
                    if (hitTest(new Point(mx, my), mainMenuButtonRects[0])) {
                        pressKeys(8192);
                    }
                    if (hitTest(new Point(mx, my), mainMenuButtonRects[1])) {
                    	pressKeys(16384);
                    }
                    if (hitTest(new Point(mx, my), mainMenuButtonRects[2])) {
                        pressKeys(32768);
                    }
                    break;
                // The option buttons set menuSelection directly instead of sending keys. The
                // soft-key corners then confirm or go back through updateMusicSettings.
                case 102:
                    if (hitTest(new Point(mx, my), musicMenuRects[0])) {
                        this.menuSelection = 0;
                    }
                    if (hitTest(new Point(mx, my), musicMenuRects[1])) {
                        this.menuSelection = 1;
                    }
                    if (hitTest(new Point(mx, my), musicMenuRects[2])) {
                    	pressKeys(262144);
                    }
                    if (hitTest(new Point(mx, my), musicMenuRects[3])) {
                        pressKeys(524288);
                    }
                    break;
                // The close button works on every pause page. The yes/no buttons act only on the
                // archive page while its confirm is up.
                case 104:
                    if (hitTest(new Point(mx, my), pauseCloseRect[0])) {
                        pressKeys(524288);
                    }
                    switch (this.pauseMenuPage) {
                    case 5:
                        if (archiveConfirmPending) {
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
                // The help and about pages (106 and 107) react only to the bottom-right corner,
                // which goes back.
                case 106:
                case 107:
                    if (hitTest(new Point(mx, my), bottomButtonRects[1])) {
                    	pressKeys(524288);
                    }
                    break;
                case 1511:
                    // While a dialog is shown, any tap anywhere sends 32768. Otherwise taps do
                    // nothing while a picture is shown, the letterbox moves, or a script runs.
                    if (dialogVisible) {
                        pressKeys(32768);
                        break;
                    }
                    if ((pictureShown) || letterboxMoving || ((!playerControl))) {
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
     * Inclusive on all four edges. With bounds {0, 301, 13, 320}, the point (13, 320) counts as
     * inside.
     */
    private boolean hitTest(final Point point, final int[] bounds) {
        return (point.x >= bounds[0]) && (point.x <= bounds[2]) && (point.y >= bounds[1]) && (point.y <= bounds[3]);
    }

    /**
     * Lets touch code inject bits exactly as keyPressed does. The bits also go into heldKeys and
     * stay there until clearKeyState runs or a key mapped to the same bit is released.
     */
    public void pressKeys(int keyBits) {
        pressedKeys |= keyBits;
        heldKeys |= keyBits;
    }

    /**
     * run calls it once per frame, before any handler reads keys. heldKeys is copied but not
     * cleared, because it tracks keys that are still down.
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
     * Besides storing the three screens, this clears all key state and asks for a garbage
     * collection. Entering loading screen 2 also picks a random tip and wraps it into infoLines,
     * 50 px narrower than the screen.
     */
    public final void setScreen(int previous, int screen, int next) {
        this.previousScreen = previous;
        screenState = screen;
        nextScreen = next;
        clearKeyState();
        System.gc();
        if (screen == 2) {
            this.tipIndex = randomIndex(this.tipTexts.length);
            wrapLines(this.tipTexts[this.tipIndex], screenWidth - 50);
        }
        return;
    }

    /**
     * bound must be positive, since zero makes the remainder throw ArithmeticException. For a
     * non-negative random value the result lies in 0 to bound - 1.
     */
    public static int randomIndex(int  bound) {
        int  i;
        i = random.nextInt();
        if (i < 0) {
            i = -i;
        }
        return i % bound;
    }

    /**
     * Creates store "lj" if it is missing. With no records all six flags are set false. Otherwise
     * record 1 holds six booleans in index order, and any read failure is printed and keeps the
     * flags read so far.
     */
    private void loadPurchaseFlags() {
        try {
            RecordStore store = null;
            byte[] buffer = null;
            store = RecordStore.openRecordStore("lj", true);
            ByteArrayInputStream input = null;
            DataInputStream dataInput = null;
            if (store.getNumRecords() == 0) {//无存档模式
                for (int i = 0; i < this.purchaseFlags.length; i++) {
                    this.purchaseFlags[i] = false;
                }
            } else {
                buffer = new byte[store.getRecordSize(1)];
                store.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);
                for (int i = 0; i < this.purchaseFlags.length; i++) {
                    this.purchaseFlags[i] = dataInput.readBoolean();
                }
                dataInput.close();
                input.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Writes the six flags in the order loadPurchaseFlags reads them, adding record 1 the first
     * time and replacing it afterwards. initResources calls loadPurchaseFlags first, and that call
     * creates the store.
     */
    private void savePurchaseFlags() {
        try {
            RecordStore store = null;
            ByteArrayOutputStream output = null;
            DataOutputStream dataOut = null;
            // The store is opened without creating it, so if loadPurchaseFlags has not created
            // "lj" yet, opening throws and nothing is saved.
            store = RecordStore.openRecordStore("lj", false);
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            for (int i = 0; i < this.purchaseFlags.length; i++) {
                dataOut.writeBoolean(this.purchaseFlags[i]);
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
     * Reads the slot list from store "bai": three used flags as booleans, then three labels as UTF
     * strings. With isNewGame true the store is deleted first, and a missing store is expected
     * then.
     */
    private void loadSlots(boolean isNewGame) {
        try {
            RecordStore store = null;
            ByteArrayInputStream input = null;
            DataInputStream dataInput = null;
            byte[] buffer = null;

            if (isNewGame) {
                try {
                    RecordStore.deleteRecordStore("bai");
                } catch (RecordStoreNotFoundException ex) {
                    // no slots stored yet
                }
            }
            store = RecordStore.openRecordStore("bai", true);
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < this.slotUsed.length; i++) {
                    this.slotUsed[i] = false;
                }
                for (int i = 0; i < this.archiveNames.length; i++) {
                    this.archiveNames[i] = "无";
                }
            } else {
                buffer = new byte[store.getRecordSize(1)];
                store.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);
                for (int i = 0; i < this.slotUsed.length; i++) {
                    this.slotUsed[i] = dataInput.readBoolean();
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

    /**
     * Writes the flags, then the labels, in loadSlots' order. Store "bai" holds only this list,
     * while each save lives in its own store named "bai" plus the slot number.
     */
    private void saveSlots() {
        try {
            RecordStore store = null;
            ByteArrayOutputStream output = null;
            DataOutputStream dataOut = null;
            store = RecordStore.openRecordStore("bai", true);
            output = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(output);
            for (int i = 0; i < this.slotUsed.length; i++) {
                dataOut.writeBoolean(this.slotUsed[i]);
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
     * Reads slot "bai" + slotIndex in exactly the order saveGame writes it: map id, hero x, y
     * and direction, partyFlags, quest progress, inventory count and entries, the 3x5 equipment
     * grid, then per character level, hp, mp, exp and level, gold, and finally the chest flags.
     * Any change to one side must be matched on the other. With clearArchive the slot is deleted
     * first, so the load finds no records. If the store has no records, no game state is touched.
     */
    private void loadGame(int slotIndex, boolean clearArchive) {
        // Cleared first because updateGame returns early while it is set, which would skip portals
        // and shake after the load.
        this.showingMessage = false;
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
            if (store.getNumRecords() != 0) {
                buffer = new byte[store.getRecordSize(1)];
                store.getRecord(1, buffer, 0);
                input = new ByteArrayInputStream(buffer);
                dataInput = new DataInputStream(input);

                int mapId = dataInput.readInt();
                int heroX = dataInput.readInt();
                int heroY = dataInput.readInt();
                int dir = dataInput.readInt();
                // The loaded game starts with no letterbox bars.
                barHeight = 0;

                // 初始化主角位置
                hero = new Hero();
                // Snaps the saved pixel position to the centre of its 16 px tile: 37 becomes 37 /
                // 16 * 16 + 8 = 40.
                hero.setPosition(heroX / 16 * 16 + 8, heroY / 16 * 16 + 8);
                hero.setDirection(dir);
                // When both lists are empty beforehand, the hero becomes their entry 0, which the
                // loops that start at index 1 rely on.
                entities.addElement(hero);
                allSprites.addElement(hero);


                // 其他参数加载
                for (int j = 0; j < partyFlags.length; j++) {
                    partyFlags[j] = dataInput.readInt();
                }
                for (int j = 0; j < quests.length; j++) {
                    quests[j].state = dataInput.readInt();
                }

                // 加载背包
                this.inventory = new Inventory();
                // Each inventory entry is two ints: a category (0 for an item, 1 for equipment)
                // and an index into items or equips. Entries with any other category are read and
                // skipped.
                int itemCount = dataInput.readInt();
                for (int j = 0; j < itemCount; j++) {
                    int category = dataInput.readInt();
                    int itemIdx = dataInput.readInt();
                    if (category == 0) {
                        this.inventory.add(items[itemIdx]);
                    } else if (category == 1) {
                        this.inventory.add(equips[itemIdx]);
                    }
                }

                // 装备选项的添加
                for (int j = 0; j < equipGrid.length; j++) {
                    for (int k = 0; k < equipGrid[j].length; k++) {
                        int equipId = dataInput.readInt();
                        // -1 marks an empty cell
                        equipGrid[j][k] = equipId != -1 ? equips[equipId] : null;
                    }
                }

                // 角色数据
                for (int j = 0; j < characters.length; j++) {
                    int level = dataInput.readInt();
                    // init builds the character at the saved level, and the saved hp, mp, exp and
                    // level then overwrite its fresh values.
                    characters[j] = new PlayerCharacter();
                    characters[j].init(j, level);
                    characters[j].hp = dataInput.readInt();
                    characters[j].mp = dataInput.readInt();
                    characters[j].exp = dataInput.readInt();
                    characters[j].level = dataInput.readInt();
                }
                // Gold is static on PlayerCharacter, shared by the whole party.
                PlayerCharacter.gold = dataInput.readInt();
                for (int j = 0; j < chests.length; j++) {
                    chests[j].opened = dataInput.readBoolean();
                }

                // The map is built last, after the hero exists, because load is given the hero to
                // place.
                map = new TileMap();
                map.load(mapId, hero);//加载地图
                mapController = new MapController(map);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Opens or creates store "bai" plus slotIndex and writes one record in the order loadGame
     * reads. map, hero, inventory, quests and every entry of characters and chests must be
     * non-null.
     */
    private void saveGame(int slotIndex) {
        try {
            RecordStore store = RecordStore.openRecordStore("bai" + slotIndex, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(output);

            // 1. Save Map Id
            dataOut.writeInt(map.index);

            // 2. Save Hero Position & Direction
            dataOut.writeInt(hero.x);
            dataOut.writeInt(hero.y);
            dataOut.writeInt(hero.direction);

            // 3. Save Item Flags & Quest Progress
            for (int i = 0; i < partyFlags.length; i++) {
                dataOut.writeInt(partyFlags[i]);
            }
            for (int i = 0; i < quests.length; i++) {
                dataOut.writeInt(quests[i].state);
            }

            // 4. Save Inventory
            dataOut.writeInt(this.inventory.goods.size());
            for (int i = 0; i < this.inventory.goods.size(); i++) {
                Goods item = (Goods) this.inventory.goods.elementAt(i);
                // 1 marks equipment and 0 a plain item, matching the category check in loadGame.
                dataOut.writeInt(item instanceof Equipment ? 1 : 0);
                dataOut.writeInt(item.index);
            }

            // 5. Save Equipment Grid
            for (int i = 0; i < equipGrid.length; i++) {
                for (int j = 0; j < equipGrid[i].length; j++) {
                    if (equipGrid[i][j] != null) {
                        dataOut.writeInt(equipGrid[i][j].index);
                    } else {
                        dataOut.writeInt(-1); // Empty slot
                    }
                }
            }

            // 6. Save Party Members
            for (int i = 0; i < characters.length; i++) {
                // the level comes first too: the load builds the member at it before the rest
                dataOut.writeInt(characters[i].level);
                dataOut.writeInt(characters[i].hp);
                dataOut.writeInt(characters[i].mp);
                dataOut.writeInt(characters[i].exp);
                dataOut.writeInt(characters[i].level);
            }
            dataOut.writeInt(PlayerCharacter.gold);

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

	/**
	 * Returns the pieces between delimiters, always including the text after the last one. "a,,b"
	 * split on "," gives {a, "", b}, "a," gives {a, ""}, and text without the delimiter comes back
	 * as a single piece.
	 */
	public static String[] split(String text, String delimiter) {//指定字符串分割函数
		Vector vec = new Vector();
		String[] result = null;
        int start = 0;
        // When indexOf finds a match, pos is already below text.length(), so the loop ends only
        // when indexOf returns -1.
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
        // The last held snapshot is kept in heldKeysPrev before everything is zeroed.
        heldKeysPrev = heldKeysSnapshot;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        heldKeysSnapshot = 0;
        pressedKeysSnapshot = 0;
        releasedKeysSnapshot = 0;
    }

    // Maps a raw key code to the game's key bit mask, depending on the handset key layout.
    private static final int keyToBit(int key) {
        // Negative codes are folded to positive, so -5 and 5 map the same way.
        int code = key < 0 ? -key : key;
        int bit = 0;
        // The standard MIDP key codes are checked first: KEY_POUND ('#'), KEY_STAR ('*') and
        // KEY_NUM0 to KEY_NUM9 ('0' to '9'). Each shares its bit with one letter code.
        if (code != KEY_POUND && code != 106) {
            if (code != KEY_STAR && code != 117) {
                if (code != KEY_NUM5 && code != 103) {
                    if (code != KEY_NUM2 && code != 116) {
                        if (code != KEY_NUM8 && code != 98) {
                            if (code != KEY_NUM4 && code != 102) {
                                if (code != KEY_NUM6 && code != 104) {
                                    if (code == 114) {
                                        bit = 4;
                                    } else if (code == 121) {
                                        bit = 16;
                                    } else if (code == 118) {
                                        bit = 256;
                                    } else if (code == 110) {
                                        bit = 1024;
                                    } else if (code >= KEY_NUM0 && code <= KEY_NUM9) {
                                        // Only keys 0, 1, 3, 7 and 9 reach this branch. KEY_NUM0
                                        // is 48, so '0' gives 1 << 1 = 2, '1' gives 4, '3' 16, '7'
                                        // 1 << 8 = 256 and '9' 1 << 10 = 1024. The letter codes
                                        // 114, 121, 118 and 110 above share the bits of 1, 3, 7
                                        // and 9.
                                        bit = 1 << code - 47;
                                    } else {
                                        // Any other code is looked up in the table for keyMode.
                                        // The bits 2048, 4096, 8192 and 16384 are the same up,
                                        // down, left and right bits that keys 2, 8, 4 and 6 give,
                                        // and 32768 is the same confirm as key 5. 262144 and
                                        // 524288 are the bits the soft-key touch corners send.
                                        // Unlisted codes give 0.
                                        switch (keyMode) {
                                            case 0:
                                            case 2:
                                            case 4:
                                            case 5:
                                                if (code == 5) {
                                                    bit = 32768;
                                                    break;
                                                }
                                                if (code == 6) {
                                                    bit = 262144;
                                                    break;
                                                }
                                                if (code == 7) {
                                                    bit = 524288;
                                                    break;
                                                }
                                                if (code == 1) {
                                                    bit = 2048;
                                                    break;
                                                }
                                                if (code == 2) {
                                                    bit = 4096;
                                                    break;
                                                }
                                                if (code == 3) {
                                                    bit = 8192;
                                                    break;
                                                }
                                                if (code != 4) {
                                                    break;
                                                }
                                                bit = 16384;
                                                break;
                                            case 1:
                                                if (code == 20) {
                                                    bit = 32768;
                                                    break;
                                                }
                                                if (code == 21) {
                                                    bit = 262144;
                                                    break;
                                                }
                                                if (code == 22) {
                                                    bit = 524288;
                                                    break;
                                                }
                                                if (code == 1) {
                                                    bit = 2048;
                                                    break;
                                                }
                                                if (code == 6) {
                                                    bit = 4096;
                                                    break;
                                                }
                                                if (code == 2) {
                                                    bit = 8192;
                                                    break;
                                                }
                                                if (code != 5) {
                                                    break;
                                                }
                                                bit = 16384;
                                                break;
                                            case 3:
                                                if (code == 5) {
                                                    bit = 32768;
                                                    break;
                                                }
                                                if (code == 21) {
                                                    bit = 262144;
                                                    break;
                                                }
                                                if (code == 22) {
                                                    bit = 524288;
                                                    break;
                                                }
                                                if (code == 1) {
                                                    bit = 2048;
                                                    break;
                                                }
                                                if (code == 2) {
                                                    bit = 4096;
                                                    break;
                                                }
                                                if (code == 3) {
                                                    bit = 8192;
                                                    break;
                                                }
                                                if (code != 4) {
                                                    break;
                                                }
                                                bit = 16384;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    bit = 16384;
                                }
                            } else {
                                bit = 8192;
                            }
                        } else {
                            bit = 4096;
                        }
                    } else {
                        bit = 2048;
                    }
                } else {
                    bit = 32768;
                }
            } else {
                bit = 65536;
            }
        } else {
            bit = 131072;
        }
        return bit;
    }

    // Draws the dialog bar, revealing the text character by character.
    private void drawMessages(Graphics g) {
        // Over a picture, the black overlay or a flash, the bar gets a black backdrop first, so
        // the effect does not show around the portraits.
        if (pictureShown || overlayBlack || flashActive) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Portraits are drawn before the bar, so the bar covers their lower part.
        drawPortraits(g);
        drawFramedPanel(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        g.setColor(this.currentColor);
        // A page is linesPerPage (two) lines. The end is capped at the line count so a last page
        // with one line doesn't read past the Vector.
        int last = currentPage * linesPerPage + linesPerPage;
        if (last > this.textLines.size()) {
            last = this.textLines.size();
        }
        // charIndex starts at the count of characters on earlier pages, so charColors stays aligned
        // with the text. charColors must be at least as long as all lines together.
        this.charIndex = countChars(this.textLines, currentPage);
        this.revealedChars++;
        // revealedChars counts revealed characters and grows by one each frame. With lines of 10
        // and 8 characters and revealedChars 13, the first line is drawn whole and the second shows
        // 3 characters.
        int remaining = this.revealedChars;
        int i = currentPage * linesPerPage;
        while (i < last) {
            String line = (String) this.textLines.elementAt(i);
            if (remaining > line.length()) {
                remaining -= line.length();
                int x = 7;
                for (int j = 0; j < line.length(); j++) {
                    char ch = line.charAt(j);
                    // A character whose charColors entry ColorTable knows switches the colour from
                    // here on. The lookup runs twice, once to test the entry and once to turn it
                    // into an index into ColorTable.colors.
                    if (ColorTable.indexOf(this.charColors[this.charIndex]) != -1) {
                        g.setColor(ColorTable.colors[ColorTable.indexOf(this.charColors[this.charIndex])]);
                    }
                    // Line i of the page is drawn lineHeight lower per line, starting 7 px below
                    // the top of the bar, at x 7.
                    g.drawChar(ch, x, screenHeight - bottomBarHeight + 7 + (i - currentPage * linesPerPage) * lineHeight, 0);
                    x += g.getFont().charWidth(ch);
                    this.charIndex++;
                }
                i++;
                continue;
            }
            // Here remaining is at most the line's length, so substring never runs past the end.
            // When the line is revealed exactly, the whole line is drawn and the loop stops.
            String part = line.substring(0, remaining);
            int x = 7;
            for (int j = 0; j < part.length(); j++) {
                char ch = part.charAt(j);
                if (ColorTable.indexOf(this.charColors[this.charIndex]) != -1) {
                    g.setColor(ColorTable.colors[ColorTable.indexOf(this.charColors[this.charIndex])]);
                }
                g.drawChar(ch, x, screenHeight - bottomBarHeight + 7 + (i - currentPage * linesPerPage) * lineHeight, 0);
                x += g.getFont().charWidth(ch);
                this.charIndex++;
            }
            break;
        }
    }

    /**
     * Draws whichever of the two slots are filled, slot 0 first.
     */
    private void drawPortraits(Graphics g) {
        for (int i = 0; i < this.portraits.length; i++) {
            if (this.portraits[i] != null) {
                this.portraits[i].draw(g);
            }
        }
    }

    // Counts the characters of all pages before the given one and applies their color codes.
    private int countChars(Vector lines, int page) {
        int count = 0;
        // Needs at least page * linesPerPage lines in the Vector, or elementAt throws.
        for (int i = 0; i < page * linesPerPage; i++) {
            count += ((String) lines.elementAt(i)).length();
        }
        // Replays the colour markers of the earlier pages, so the current page starts in the
        // colour those pages ended with.
        for (int i = 0; i < count; i++) {
            if (ColorTable.indexOf(this.charColors[i]) != -1) {
                this.currentColor = ColorTable.colors[ColorTable.indexOf(this.charColors[i])];
            }
        }
        return count;
    }

    /**
     * Drawing and animating happen together: each paint also moves the layers and the arrows, so
     * the animation speed follows the paint rate.
     */
    public void drawMainMenu(Graphics g) {
        g.drawImage(this.bgLayers[0], this.bgOffsetX, 0, 0);
        drawImageClip(g, this.bgLayers[1], 0, 0, this.bgLayers[1].getWidth(), this.bgMidHeight, 0, this.bgMidX, this.bgMidY, 0);
        g.drawImage(this.bgLayers[2], this.bgRightX, 0, 0);
        // Layer 0 slides right 2 px a paint from -160 to -60, which takes 50 paints, before the
        // middle layer starts unrolling 8 px a paint. Layer 2 drifts left by 1 px a paint until x
        // = 240 - 400.
        if (this.bgOffsetX < -60) {
            this.bgOffsetX += 2;
        } else if (this.bgMidHeight < this.bgLayers[1].getHeight()) {
            this.bgMidHeight += 8;
        }
        this.bgRightX--;
        if (this.bgRightX < screenWidth - 400) {
            this.bgRightX = screenWidth - 400;
        }
        // Centers the label by its drawn width, n * (charWidth + 2) - 2. For 4 glyphs 12 px wide
        // that is 54, so x = 120 - 27 = 93.
        fontRenderer.drawOutlined(g, this.menuItems[this.mainMenuIndex], screenWidth / 2 - (this.menuItems[this.mainMenuIndex].length() * (fontRenderer.charWidth + 2) - 2) / 2,
                this.buttonRect[1] + 25, 2);
        // buttonRect is {75, 275, 90, 25} at 240x320. The arrows sit 10 px outside its left and
        // right edges and bob 0 to 2 px outward with arrowPhase % 3. Transform 2 mirrors the
        // right-hand arrow.
        drawRegionClip(g, this.arrowImage, 0, 0, 10, 10, 0, this.buttonRect[0] - this.arrowPhase % 3 - 10, this.buttonRect[1] + 25 + 2, 0);
        drawRegionClip(g, this.arrowImage, 0, 0, 10, 10, 2, this.buttonRect[0] + this.buttonRect[2] + this.arrowPhase % 3, this.buttonRect[1] + 25 + 2, 0);
        this.arrowPhase++;
        if (this.arrowPhase > 120) {
            this.arrowPhase = 0;
        }
    }

    public void handleMainMenuInput() {
        // 8192 and 16384 are the bits keyToBit gives for codes 52/102 (left) and 54/104 (right).
        // The cursor wraps at both ends of the six menu items.
        if (isPressed(8192)) {
            this.mainMenuIndex--;
            if (this.mainMenuIndex < 0) {
                this.mainMenuIndex = menuItems.length - 1;
            }
            this.energy = 0;
            this.menuMoveDirection = 0;
        }
        if (isPressed(16384)) {
            this.mainMenuIndex++;
            if (this.mainMenuIndex > menuItems.length - 1) {
                this.mainMenuIndex = 0;
            }
            this.energy = 0;
            // menuMoveDirection records the last move direction: 0 for left, 1 for right.
            this.menuMoveDirection = 1;
        }
        if (isPressed(32768)) {
            switch (this.mainMenuIndex) {
                case 0:
                    // Item 0 starts the story scroll with entry 0. setupNewGame runs later, when
                    // the load that follows the scroll reaches tick 5 with previousScreen 2009.
                    selectStory(0);
                    screenState = 2009;
                    this.storyScrollY = 0;
                    this.showingEnding = false;
                    this.stage = 0;
                    this.inDialog = false;
                    break;
                case 1:
                    // Continue enters the load menu by direct assignment. The slot labels shown
                    // there were read by loadSlots during initResources.
                    screenState = 45;
                    break;
                case 2:
                    // Items 2 to 4 go through setScreen with 101 as the previous screen, which
                    // handleListScroll returns to from the help pages.
                    setScreen(101, 102, 102);
                    break;
                case 3:
                    layoutPageText(this.helpTexts[0], this.helpTextRect[2], this.helpTextRect[3]);
                    setScreen(101, 106, 106);
                    this.helpScrollY = this.helpTextRect[1];
                    break;
                case 4:
                    layoutPageText(this.helpTexts[1], this.helpTextRect[2], this.helpTextRect[3]);
                    setScreen(101, 107, 107);
                    this.helpScrollY = this.helpTextRect[1];
                    break;
                case 5:
                    // confirmCode 12345 is the one run treats as stopping the game. cancelCode 101
                    // only closes the prompt.
                    showMessage("\u662f\u5426\u9000\u51fa\u6e38\u620f?", 2, 12345, 101, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the main menu's layers so they can be collected while the game runs. loadImages must
     * run before drawMainMenu paints again, as updateGameOver and exitToMenu do.
     */
    private void releaseImages() {
        this.bgLayers = null;
        this.bgImage = null;
    }

    /**
     * Loads the same files as loadBackgrounds, through StringBuffer instead of string
     * concatenation. updateSplash later drops bgImage again.
     */
    private void loadImages() {
        this.bgLayers = new Image[3];
        for (int i = 0; i < 3; i++) {
            this.bgLayers[i] = loadImage(new StringBuffer().append("/layer").append(i).append(".png").toString());
        }
        this.bgImage = loadImage("/mainmenubeijing.png");
        this.arrowImage = loadImage("/jiantou.png");
    }

    /**
     * Both lines are centred on x 120 by anchor 17, with the second 20 px below the first.
     */
    public void drawEndMessages(Graphics g) {
        drawOutlinedText(g, 16777215, 0, endMessages[0], screenWidth / 2,
                screenHeight / 2 - 10, 17);
        drawOutlinedText(g, 16777215, 0, endMessages[1], screenWidth / 2,
                screenHeight / 2 + 10, 17);
    }

    // Leaves the end screen on a key press or once the timer runs out.
    public void updateGameOver() {
        if (isPressed(32768)) {
            // Images are loaded before the state changes, because state 101 paints through
            // drawMainMenu, which reads bgLayers and arrowImage.
            loadImages();
            screenState = 101;
            switchMusic(0);
        } else {
            this.gameOverTimer--;
            if (this.gameOverTimer == 0) {
                loadImages();
                screenState = 101;
                switchMusic(0);
            }
        }
    }

    /**
     * Three nested rounded fills make a light border. The bottom 20 px stay clear for the back
     * label drawn at screenHeight - lineHeight.
     */
    private void drawHelpPage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        g.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 20, 5, 5);
        g.setColor(16630608);
        g.fillRoundRect(1, 1, screenWidth - 2 - 1, screenHeight - 20 - 2, 5, 5);
        g.setColor(7413009);
        g.fillRoundRect(2, 2, screenWidth - 4 - 1, screenHeight - 20 - 4, 5, 5);
        // Text is clipped to helpTextRect, so lines scrolled above its top or below its bottom are
        // cut off.
        g.setClip(this.helpTextRect[0], this.helpTextRect[1], this.helpTextRect[2], this.helpTextRect[3]);
        g.setColor(16708723);
        for (int i = 0; i < this.textLines.size(); i++) {
            String line = (String) this.textLines.elementAt(i);
            if (i == 0) {
                // The first line is the centered title.
                g.drawString(line, this.helpTextRect[0] + (this.helpTextRect[2] - font.stringWidth(line)) / 2, this.helpScrollY + i * lineHeight, 0);
            } else {
                g.drawString(line, this.helpTextRect[0], this.helpScrollY + i * lineHeight, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2, screenHeight - lineHeight, 0);
    }

    private void handleListScroll() {
        if (isPressed(524288)) {
            // Returns to the state held in previousScreen, which starts at 101.
            setScreen(106, this.previousScreen, this.previousScreen);
        }
        // Down scrolls only while text still reaches below the rect. With top 5, height 290 and 25
        // lines of 14 px it stops at 5 + 290 - 350 = -55, and text shorter than the rect never
        // scrolls.
        if (isHeld(4096) && this.helpScrollY > this.helpTextRect[1] + this.helpTextRect[3] - this.textLines.size() * lineHeight) {
            this.helpScrollY -= 4;
        }
        if (isHeld(2048) && this.helpScrollY < this.helpTextRect[1]) {
            this.helpScrollY += 4;
        }
    }

    /**
     * synchronized, and run waits through serviceRepaints, so in the normal flow a paint never
     * overlaps an update. An exception in a screen's drawing is printed, and paintDone is still
     * set at the end.
     */
    public final synchronized void paint(Graphics g) {
        this.framesThisSecond++;
        this.paintDone = false;
        fillScreen(0, g);
        g.setFont(font);
        try {
            switch (screenState) {
                case -5:
                    drawPurchaseProgress(g);
                    break;
                case -4:
                    drawSendSuccess(g);
                    break;
                case -3:
                    drawSendFailed(g);
                    break;
                case -2:
                    drawSending(g);
                    break;
                case -1:
                    drawPurchasePrompt(g);
                    break;
                case 0:
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(this.logoImages[this.logoIndex], screenWidth / 2 - this.logoImages[this.logoIndex].getWidth() / 2,
                            screenHeight / 2 - this.logoImages[this.logoIndex].getHeight() / 2 - 10, 0);
                    break;
                case 2:
                    drawLoading(g);
                    break;
                case 3:
                    if (!this.dialogVisible) {
                        break;
                    }
                    drawMessages(g);
                    break;
                case 4:
                    drawMessages(g);
                    break;
                case 22:
                    drawMapScreen(g);
                    drawClosingWipe(g);
                    break;
                case 38:
                    drawMusicPrompt(g);
                    break;
                case 39:
                    drawIntro(g);
                    break;
                case 45:
                    drawLoadDialog(g);
                    break;
                case 48:
                    drawPaused(g);
                    break;
                case 49:
                    drawShop(g, menuPanelRect[0], menuPanelRect[1], menuPanelRect[2], menuPanelRect[3], this.panelStyle);
                    break;
                case 50:
                    this.battleScreen.draw(g);
                    break;
                case 101:
                    drawMainMenu(g);
                    break;
                case 102:
                    drawMusicSettings(g);
                    break;
                case 104:
                    drawPauseMenu(g);
                    break;
                case 106:
                case 107:
                    drawHelpPage(g);
                    break;
                case 222:
                    drawMapScreen(g);
                    drawOpeningWipe(g);
                    break;
                case 1510:
                    drawScene(g);
                    break;
                case 1511:
                    drawMapScreen(g);
                    break;
                case 2000:
                    drawEndMessages(g);
                    break;
                case 2009:
                    drawStoryScroll(g);
                    break;
                case 2012:
                    drawReviveDialog(g);
                    break;
                case 11111:
                    drawMall(g);
                    break;
                default:
                    break;
            }
            // Messages draw over every screen except the pause screen 48, which therefore never
            // shows one.
            if ((this.modalMessageShown || this.messageShort) && screenState != 48) {
                drawDialog(g);
            }
            // Frames painted during the last second.
            if (System.currentTimeMillis() - this.lastFpsTime > 1000L) {
                this.lastFpsTime = System.currentTimeMillis();
                this.lastFps = this.framesThisSecond;
                this.framesThisSecond = 0;
            }
            g.setColor(16711680);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paintDone = true;
    }

    /**
     * Builds the prompt from the product name, the three priceSuffixes, the price and the sends
     * still needed. With price "2" and one send done, the remaining count shown is 2 - 1 = 1.
     */
    private void drawPurchasePrompt(Graphics g) {
        fillScreen(0, g);
        if (this.productIndex != 0 && this.productIndex != 3) {
            this.priceText = this.priceLow;
        } else {
            this.priceText = this.priceHigh;
        }
        // Recomputed on every paint, so the number of sends needed always follows the product
        // being shown.
        purchaseRequired = Math.abs(Integer.parseInt(this.priceText));
        TextRenderer.drawWrapped(g,
                new StringBuffer().append(this.productNames[this.productIndex]).append(this.priceSuffixes[0]).append(this.priceText)
                .append(this.priceSuffixes[1]).append(purchaseRequired - purchaseCount).append(this.priceSuffixes[2]).toString(),
                20, 20, screenWidth - 40, screenHeight - 20, this.textLineHeight, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    private void drawSending(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendingText, 10, 10, screenWidth - 20, screenHeight - 20, this.textLineHeight, -1, 20, 16777215, (byte) 0);
    }

    public void drawPurchaseProgress(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g,
                new StringBuffer().append("\u8bf7\u7ee7\u7eed\u8d2d\u4e70\uff0c\u5f53\u524d\u8d2d\u4e70\u4e86")
                .append(purchaseCount).append("\u6b21\uff0c\u8fd8\u9700\u8d2d\u4e70").append(purchaseRequired - purchaseCount).append("\u6b21").toString(),
                10, 10, screenWidth - 20, screenHeight - 20, this.textLineHeight, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de");
    }

    public void drawSendFailed(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendFailedText, 10, 10, screenWidth - 20, screenHeight - 20, this.textLineHeight, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de");
    }

    public void drawSendSuccess(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendSuccessText, 10, 10, screenWidth - 20, screenHeight - 20, this.textLineHeight, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "", "\u8fd4\u56de");
    }

    /**
     * Drawn while hideNotify has put the game on screen 48. Only back leaves it.
     */
    private void drawPaused(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);
        g.drawString("\u6682\u505c\u4e2d\u3002\u3002", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, 40);
    }

    /**
     * Back resumes lastState. The key snapshot was not cleared, so the restored screen runs on the
     * next frame with fresh keys from latchKeys.
     */
    private void updatePaused() {
        if (isPressed(524288)) {
            // Goes back to the state saved in lastState. Music resumes only if it is enabled.
            screenState = this.lastState;
            if (musicEnabled) {
                resumeMusic();
            }
        }
    }

    /**
     * The first prompt after the logos. The two corner labels answer it through handleMusicPrompt,
     * and a tap reaches it through softKeyRects.
     */
    private void drawMusicPrompt(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u662f", 2, screenHeight - 2, 36);
        g.drawString("\u5426", screenWidth - 2, screenHeight - 2, 40);
    }

    // Intro animation: the background scrolls in, tiles appear one by one, then the curtain opens.
    private void drawIntro(Graphics g) {
        // The background starts with its bottom on the bottom of the screen and moves down 4 px a
        // frame until its top reaches y 0.
        int bgY = screenHeight - this.bgImage.getHeight() + this.splashFrame * 4;
        if (bgY > 0) {
            bgY = 0;
        }
        g.drawImage(this.bgImage, 0, bgY, 0);
        // From frame 63, one more 30x21 title tile appears each frame, column by column from the
        // right and down each column, 35 tiles in all. At frame 63 + 10 = 73, the first column of
        // 7 tiles and 3 of the next are shown.
        if (this.splashFrame >= 63 && this.splashFrame < 110) {
            int visibleTiles = this.splashFrame - 63;
            int shown = 0;
            for (int col = 0; col < 5; col++) {
                for (int row = 0; row < 7 && ++shown <= visibleTiles; row++) {
                    drawImageClip(g, this.introTitleImage, (4 - col) * 30, row * 21, 30, 21, 0, this.introX - col * 30, this.introY + row * 21, 0);
                }
            }
        }
        // From frame 110, the whole title is clipped to a width that shrinks by 10 px a frame,
        // from 150 to 0 at frame 125.
        if (this.splashFrame >= 110) {
            int step = this.splashFrame - 110;
            drawImageClip(g, this.introTitleImage, 0, 0, 150 - step * 10, 153, 0, this.introX - 120, this.introY, 0);
        }
        // From frame 130, a white band widens 40 px a frame from the centre. The curtain image is
        // repeated in four 80 px rows on each edge of the band, mirrored on the right.
        if (this.splashFrame >= 130) {
            int step = this.splashFrame - 130;
            g.setColor(16777215);
            g.fillRect(screenWidth / 2 - step * 20, 0, step * 40, screenHeight);
            for (int i = 0; i < 4; i++) {
                drawRegionClip(g, this.introCurtainImage, 0, 0, this.introCurtainImage.getWidth(), this.introCurtainImage.getHeight(), 2, screenWidth / 2 + step * 20, i * 80, 0);
                drawImageClip(g, this.introCurtainImage, 0, 0, this.introCurtainImage.getWidth(), this.introCurtainImage.getHeight(), 0, screenWidth / 2 - step * 20 - 14, i * 80, 0);
            }
        }
        g.setColor(16777215);
        g.drawString("\u8df3\u8fc7", screenWidth - 2, screenHeight - 2, 40);
    }

	/**
	 * The dialog is centred like menuPanelRect. saveSlotIndex highlights one row, and slotUsed
	 * decides whether a row shows its label or the empty text.
	 */
	private void drawLoadDialog(Graphics g) {
		g.setColor(7413009);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int dialogX = (screenWidth - 176) / 2;
		int dialogY = (screenHeight - 208) / 2;
		drawFramedPanel(g, dialogX, dialogY, 176, 208);
		g.setColor(0xFFFFFF);
		g.drawString("\u8bfb\u53d6\u8fdb\u5ea6",
				screenWidth / 2 - font.stringWidth("\u8bfb\u53d6\u8fdb\u5ea6") / 2, dialogY + 10, 0);
		// panelRect is offset by the dialog's origin, so the list frame moves with the dialog.
		drawBeveledPanel(g, dialogX, dialogY, panelRect);
		for (int i = 0; i < slotPositions.length; i++) {
			drawButton(g, dialogX + slotPositions[i][0], dialogY + slotPositions[i][1], slotSize[0], slotSize[1],
					i == saveSlotIndex);
			g.setColor(0xFFFFFF);
			// slotUsed[i] decides whether the slot shows its archive name or the fixed placeholder
			// text.
			if (slotUsed[i]) {
				g.drawString(archiveNames[i],
						dialogX + slotPositions[i][0] + (slotSize[0] - font.stringWidth(archiveNames[i])) / 2,
						dialogY + slotPositions[i][1] + 4, 0);
			} else {
				g.drawString("\u65e0\u5b58\u6863",
						dialogX + slotPositions[i][0]
								+ (slotSize[0] - font.stringWidth("\u65e0\u5b58\u6863")) / 2,
						dialogY + slotPositions[i][1] + 4, 0);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawString("\u786e\u5b9a", 0, screenHeight - lineHeight, 0);
		g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2, screenHeight - lineHeight, 0);
	}

	/**
	 * Mode 0 draws the auto-sized box from layoutTextBox, and every other mode draws the fixed
	 * dialogBox with confirm and cancel labels. Both reset charIndex and read colours per
	 * character from charColors.
	 */
	private void drawDialog(Graphics g) {
		if (messageMode == 0) {
			drawRoundBox(g, boxX, boxY, boxW, boxH);
			g.setColor(0xFFFFFF);
			charIndex = 0;

			for (int i = 0; i < dialogLines.size(); i++) {
				String line = (String) dialogLines.elementAt(i);
				int x = boxX + 10;

				for (int j = 0; j < line.length(); j++) {
					char c = line.charAt(j);

					// charColors is indexed by one counter that runs across every line. It must
					// hold at least as many entries as the dialog has characters in total. A
					// matching flag changes the colour for this character and every later one
					// until another flag matches.
					if (ColorTable.indexOf(charColors[charIndex]) != -1) {
						g.setColor(ColorTable.colors[ColorTable.indexOf(charColors[charIndex])]);
					}

					g.drawChar(c, x, boxY + 6 + i * font.getHeight(), 0);
					x += g.getFont().charWidth(c);
					charIndex++;
				}
			}
		} else {
			// In this mode the lines keep their x from boxX, while their y follows dialogBox's
			// top.
			drawRoundBoxRect(g, dialogBox);
			g.setColor(0xFFFFFF);
			charIndex = 0;
			for (int i = 0; i < dialogLines.size(); i++) {
				String line = (String) dialogLines.elementAt(i);
				int x = boxX + 10;

				for (int j = 0; j < line.length(); j++) {
					char c = line.charAt(j);

					if (ColorTable.indexOf(charColors[charIndex]) != -1) {
						g.setColor(ColorTable.colors[ColorTable.indexOf(charColors[charIndex])]);
					}

					g.drawChar(c, x, dialogBox[1] + 10 + i * font.getHeight(), 0);
					x += g.getFont().charWidth(c);
					charIndex++;
				}
			}

			g.setColor(0xFFFFFF);
			g.drawString("\u786e\u5b9a", dialogBox[0] + 5, dialogBox[1] + dialogBox[3] - lineHeight - 2, 0);
			g.drawString("\u53d6\u6d88", dialogBox[0] + dialogBox[2] - font.stringWidth("\u53d6\u6d88") - 5,
					dialogBox[1] + dialogBox[3] - lineHeight - 2, 0);
		}
	}

	/**
	 * Three nested rounded fills: a 1 px dark outer edge, a 2 px light border and the dark fill
	 * inside. The next two methods draw the same box from a rect array.
	 */
	public void drawRoundBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(1966336);
		g.fillRoundRect(x, y, w, h, 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 12, 12);
	}

	/**
	 * Same box as drawRoundBox, with the position and size taken from {x, y, width, height}.
	 */
	private void drawRoundBoxRect(Graphics g, int[] rect) {
		g.setColor(1966336);
		g.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);
	}

	/**
	 * Same box again, offset by (ox, oy), for rects that are stored relative to a panel.
	 */
	private void drawRoundBoxOffset(Graphics g, int ox, int oy, int[] rect) {
		g.setColor(1966336);
		g.fillRoundRect(ox + rect[0], oy + rect[1], rect[2], rect[3], 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(ox + rect[0] + 1, oy + rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(ox + rect[0] + 3, oy + rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);
	}

	/**
	 * The scene screen 1510: the map behind, then a full-screen image or the dark mask grid, then
	 * the caption chosen by dialogMode.
	 */
	private void drawScene(Graphics g) {
		drawMapScreen(g);
		if (hasBackground) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, 0, 0, 0);
		} else {
			// Without an image, the mask that showCaption filled with semi-transparent black
			// darkens the map.
			drawPixelGrid(g, 0, 0, screenWidth, screenHeight, 0);
		}

		if (dialogMode == 1) {
			drawCaptionScroll(g);
			return;
		}

		// Vertical text in right-to-left columns, one more glyph revealed every ticksPerGlyph ticks
		int glyphNumber = 0;
		boolean done = false;
		for (int i = 0; i < glyphColumns.length; i++) {
			done = false;
			for (int j = 0; j < glyphColumns[i].length; j++) {
				glyphNumber++;
				// Glyph n (counting from 1 across all columns) shows fully once n * ticksPerGlyph <=
				// captionTimer. With ticksPerGlyph 3 and captionTimer 7, glyphs 1 and 2 are shown and glyph
				// 3 is the partly revealed one.
				if (glyphNumber * ticksPerGlyph <= captionTimer) {
					// The clip is 1 px larger than the glyph on each side, so the four outline
					// copies drawn at ±1 px are not cut off.
					g.setClip(screenWidth - 40 - 30 * i - 1, 20 + (lineHeight + 4) * j - 1, charWidth + 2 + 1,
							lineHeight + 4 + 1);

					g.setColor(0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i - 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i + 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j - 1, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j + 1, 0);
					g.setColor(16777215);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j, 0);

				} else {
					// The first glyph not yet due is drawn through a shorter clip whose height
					// changes with captionTimer % 3. With lineHeight 14 that height cycles through
					// 3, 12 and 15 px, so the glyph flickers in.
					done = true;
					g.setClip(screenWidth - 40 - 30 * i - 1, 20 + (lineHeight + 4) * j - 1, charWidth + 2 + 1,
							20 - (lineHeight + 4) / (1 + captionTimer % 3) + 1);
					g.setColor(0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i - 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i + 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j - 1, 0);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j + 1, 0);
					g.setColor(0xFFFFFF);
					g.drawString(String.valueOf(glyphColumns[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j, 0);
					break;
				}
			}
			// Once a partial glyph has been drawn the method returns, so later columns stay hidden
			// until the timer reaches them.
			if (done) {
				return;
			}
		}

	}

	/**
	 * Every line gets a black outline from four copies offset by 1 px left, right, up and down,
	 * then the white line on top, all clipped to captionScrollRect.
	 */
	private void drawCaptionScroll(Graphics g) {
		g.setClip(captionScrollRect[0], captionScrollRect[1], captionScrollRect[2], captionScrollRect[3]);
		for (int i = 0; i < textLines.size(); i++) {
			String line = (String) textLines.elementAt(i);
			for (int j = -1; j <= 1; j += 2) {
				g.setColor(0);
				g.drawString(line, captionScrollRect[0] + j,
						captionScrollRect[1] + captionScrollRect[3] - captionScrollY + i * lineHeight, 0);
			}
			for (int k = -1; k <= 1; k += 2) {
				g.setColor(0);
				g.drawString(line, captionScrollRect[0],
						captionScrollRect[1] + captionScrollRect[3] - captionScrollY + i * lineHeight + k, 0);
			}

			g.setColor(0xFFFFFF);
			g.drawString(line, captionScrollRect[0],
					captionScrollRect[1] + captionScrollRect[3] - captionScrollY + i * lineHeight, 0);
		}

		// Each paint moves the text up 2 pixels, and lines start below the bottom of
		// captionScrollRect. captionScrollDone is set once the last line has left the top. With a
		// height of 160, 10 lines and lineHeight 14, that is after 160 + 140 = 300 pixels, or 150
		// paints.
		captionScrollY += 2;
		if (captionScrollY > captionScrollRect[3] + textLines.size() * lineHeight) {
			captionScrollDone = true;
		}

	}

	/**
	 * Only labels here; updateDefeatMenu answers them with the left soft key for yes and back for
	 * no.
	 */
	private void drawReviveDialog(Graphics g) {
		drawOutlinedText(g, 16777215, 0, "\u662f\u5426\u590d\u6d3b\uff1f", screenWidth / 2,
				screenHeight / 2 - 10, 17);
		g.drawString("\u662f", 0, screenHeight - lineHeight, 0);
		g.drawString("\u5426", screenWidth - charWidth, screenHeight - lineHeight, 0);
	}

	/**
	 * Both rows use the width of one fixed label plus 20 px. The first row starts one row height
	 * plus 3 px above the screen middle, so the two rows sit around it.
	 */
	private void drawMall(Graphics g) {
		int itemWidth = font.stringWidth("\u8d2d\u4e70\u91d1\u5e01") + 20;
		int itemHeight = lineHeight + 6;
		int startX = screenWidth / 2 - itemWidth / 2;
		int startY = screenHeight / 2 - itemHeight - 3;

		for (int i = 0; i < mallItems.length; i++) {
			g.setColor(11711781);
			g.fillRect(startX, startY + i * (itemHeight + 3), itemWidth, itemHeight);
			if (mallIndex == i) {
				g.setColor(38655);
			} else {
				g.setColor(133961);
			}
			g.fillRect(startX + 1, startY + i * (itemHeight + 3) + 1, itemWidth - 2,
					itemHeight - 2);
			g.setColor(0xFFFFFF);
			g.drawString(mallItems[i], startX + 10, startY + i * (itemHeight + 3) + 3, 0);
		}

		g.drawString("\u786e\u5b9a", 0, screenHeight - lineHeight, 0);
		g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2, screenHeight - lineHeight, 0);
	}

	/**
	 * Up and down wrap over the two rows. Both the confirm bit and the left soft-key bit buy, and
	 * back returns to the map.
	 */
	private void handleMallInput() {
		if (isPressed(2048)) {
			--mallIndex;
			if (mallIndex < 0) {
				mallIndex = mallItems.length - 1;
			}
		}

		if (isPressed(4096)) {
			++mallIndex;
			if (mallIndex > mallItems.length - 1) {
				mallIndex = 0;
			}
		}

		if (isPressed(32768) || isPressed(262144)) {
			// the second mall item can only be bought once
			if (mallIndex == 1) {
				if (!purchaseFlags[4]) {
					// Mall row 0 maps to action 3 (gold) and row 1 maps to action 4. Action 4 sets
					// purchaseFlags[4], which blocks a second purchase.
					startAction(mallIndex + 3);
				} else {
					showMessage("\u4e70\u8fc7\u4e86", 0, 0, 0, false);
				}
			} else {
				startAction(mallIndex + 3);
			}
		}

		if (isPressed(524288)) {
			screenState = 1511;
		}

	}

	/**
	 * Every purchase passes through the prompt -1. Once the purchase screens finish,
	 * runPendingAction (screen 1) grants the product or backs out, depending on actionReady.
	 */
	public void startAction(int product) {
		lastState = 1;
		productIndex = product;
		// A new purchase starts from a clean count and result.
		purchaseCount = 0;
		actionReady = false;
		screenState = -1;
	}

	/**
	 * With actionReady true it grants the product: 0 sets flag 0, 1 calls defeatAllEnemies and
	 * returns to battle, 2 restores every character's HP, 3 adds 20000 gold and 4 unlocks the
	 * no-encounter toggle. With it false it returns to the screen the product came from, and
	 * product 0 exits to the main menu.
	 */
	private void runPendingAction() {
		if (actionReady) {
			switch (productIndex) {
			case 0:
				purchaseFlags[0] = true;
				savePurchaseFlags();
				screenState = 1511;
				break;
			case 1:
				battleScreen.defeatAllEnemies();
				screenState = 50;
				break;
			case 2:
				screenState = 1511;

				for (int i = 0; i < characters.length; ++i) {
					// HP is set to the base maximum plus hpBonus(), the same cap that item use
					// applies.
					characters[i].hp = characters[i].maxHp
							+ characters[i].hpBonus();
				}

				// switchMusic leaves the new track stopped, so resumeMusic is needed to hear it,
				// and only when music is enabled.
				switchMusic(1);
				if (musicEnabled) {
					resumeMusic();
				}
				break;
			case 3:
				screenState = 1511;
				PlayerCharacter.gold += 20000;
				showMessage("\u589e\u52a020000\u91d1\u5e01", 0, 0, 0, false);
				break;
			case 4:
				screenState = 1511;
				purchaseFlags[4] = true;
				savePurchaseFlags();
				showMessage("9\u952e\u5f00\u5173\u4e0d\u9047\u654c", 0, 1511, 0, false);
				noEncounter = true;
			}
		} else {
			switch (productIndex) {
			case 0:
				exitToMenu();
				break;
			case 1:
				screenState = 50;
				break;
			case 2:
				screenState = 2012;
				break;
			case 3:
			case 4:
				screenState = 11111;
			}
		}

	}

	// Loading screen: the tip that setScreen wrapped into infoLines, above the progress bar.
	private void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.setFont(font);
		// The tip block ends 60 px above the bottom of the screen, 10 px above the top of the
		// loading bar at screenHeight - 50.
		int top = screenHeight - 60 - infoLines.size() * lineHeight;
		for (int i = 0; i < infoLines.size(); i++) {
			g.drawString((String) infoLines.elementAt(i), 25, top + i * lineHeight, 0);
		}
		drawLoadingBar(g);
	}

	private void drawLoadingBar(Graphics g) {
		g.setColor(7413009);
		// Multiplying before dividing keeps integer precision. With a width of 200 and loadingTimer
		// 4, the fill is 200 * 6 / 10 = 120. At loadingTimer 10 nothing is filled.
		g.fillRect(20, screenHeight - 50, ((screenWidth - 40)
				* (10 - loadingTimer) / 10), 10);
		g.setColor(16630608);
		g.drawRect(20, screenHeight - 50, screenWidth - 40, 10);
	}

	private void drawClosingWipe(Graphics g) {
		g.setColor(0);

		// Six arcs start 60 degrees apart, and each sweeps up to 60 degrees. At closingWipeTimer 0
		// they close into a full disc. The 600-pixel diameter covers the corners of a 240x320
		// screen.
		for (int i = 0; i < 6; ++i) {
			g.fillArc(screenWidth / 2 - 300, screenHeight / 2 - 300, 600, 600,
					i * 60, (10 - closingWipeTimer) * 6);
		}
	}

	private void drawOpeningWipe(Graphics g) {
		g.setColor(0);

		for (int i = 0; i < 6; ++i) {
			// This runs opposite to drawClosingWipe. openingWipeTimer 10 fills the disc and 0 draws
			// nothing.
			g.fillArc(screenWidth / 2 - 300, screenHeight / 2 - 300, 600, 600,
					i * 60, openingWipeTimer * 6);
		}
	}

	/**
	 * With focusArea 0, the keys move between pages and party members, and confirm enters the
	 * page. Otherwise input goes to the page's own handler. The info panel text is wrapped again
	 * whenever the selection changes.
	 */
	private void updatePauseMenu() {
		if (focusArea == 0) {
			if (isPressed(8192)) {
				// The left and right keys step pauseMenuPage between 0 and 4. Each stage refreshes
				// the name shown for its first entry.
				if (pauseMenuPage > 0) {
					--pauseMenuPage;
				}
				if (pauseMenuPage == 1) {
					String infoText = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (equipGrid[characterIndex][0] != null)
						infoText = equipGrid[characterIndex][0].name;
					wrapLines(infoText, menuInfoRect[2]);
				}
				if (pauseMenuPage == 2) {
					if (bagTabIndex == 0) {
						itemList = inventory.equipment;
					} else {
						itemList = inventory.consumables;
					}
					String infoText = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentGoodsSlot = (GoodsSlot) itemList.elementAt(0);
						infoText = currentGoodsSlot.goods.name;
					}

					wrapLines(infoText, menuInfoRect[2]);
				}
				if (pauseMenuPage == 3) {
					// Column 0 of the character's skill lists must hold at least one entry,
					// because entry 0 is read without a check.
					currentSkill = (BlockFactory) skillLists[characterIndex][0]
							.elementAt(0);
					wrapLines(currentSkill.name, menuInfoRect[2]);
				}
			}
			if (isPressed(16384)) {
				if (pauseMenuPage < 4) {
					++pauseMenuPage;
				}
				if (pauseMenuPage == 1) {
					String infoText = "\u65e0\u88c5\u5907";/* 无装备 */
					if (equipGrid[characterIndex][0] != null)
						infoText = equipGrid[characterIndex][0].name;
					wrapLines(infoText, menuInfoRect[2]);
				}
				if (pauseMenuPage == 2) {
					if (bagTabIndex == 0) {
						itemList = inventory.equipment;
					} else {
						itemList = inventory.consumables;
					}
					String infoText = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentGoodsSlot = (GoodsSlot) itemList.elementAt(0);
						infoText = currentGoodsSlot.goods.name;
					}

					wrapLines(infoText, menuInfoRect[2]);
				}
				if (pauseMenuPage == 3) {
					currentSkill = (BlockFactory) skillLists[characterIndex][0]
							.elementAt(0);
					wrapLines(currentSkill.name, menuInfoRect[2]);
				}
			}
			// Confirm on page 0 keeps focus at 0, because the attribute page has nothing to
			// select.
			if (isPressed(32768)) {
				if (pauseMenuPage != 0) {
					focusArea = 1;
				}
				if (pauseMenuPage == 1) {
					equipSelectedSlot = 0;
					refreshSlotInfo();
				}
				if (pauseMenuPage == 2) {
					itemIndex = 0;
					itemScroll = 0;
					if (bagTabIndex == 0) {
						itemList = inventory.equipment;
					} else {
						itemList = inventory.consumables;
					}
					String infoText = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentGoodsSlot = (GoodsSlot) itemList.elementAt(0);
						infoText = currentGoodsSlot.goods.name;
					}

					wrapLines(infoText, menuInfoRect[2]);
				}
				if (pauseMenuPage == 5) {
					archiveIndex = 0;
				}
			}
			// Back from the tab row returns straight to the map.
			if (isPressed(524288)) {
				screenState = 1511;
			}
			if (pauseMenuPage == 0
					&& (isPressed(2048) || isPressed(4096))) {
				// Both the up and down keys move forward to the next character whose partyFlags
				// entry is nonzero. At least one entry must be nonzero, or this loop never ends.
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (partyFlags[characterIndex] == 0);
			}
			if (pauseMenuPage == 1
					&& (isPressed(2048) || isPressed(4096))) {
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (partyFlags[characterIndex] == 0);

				equipSelectedSlot = 0;
				refreshSlotInfo();
			}
			if (pauseMenuPage == 3
					&& (isPressed(2048) || isPressed(4096))) {
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (partyFlags[characterIndex] == 0);

				skillIndex = 0;
				currentSkill = (BlockFactory) skillLists[characterIndex][0]
						.elementAt(skillIndex);
				wrapLines(currentSkill.name, menuInfoRect[2]);
			}
		} else
			switch (pauseMenuPage) {
			case 0:
				if (isPressed(524288)) {
					focusArea = 0;
				}
				break;
			case 1:
				handleEquipSlotsInput();
				break;
			case 2:
				handleItemsInput();
				break;
			case 3:
				// On the skills page, up and down move within the character's skill list, clamped
				// at both ends, and left or right moves to the next party member and resets the
				// skill index to 0.
				if (isPressed(524288)) {
					focusArea = 0;
				}
				if (isPressed(2048)) {
					if (skillIndex > 0) {
						--skillIndex;
					}
					currentSkill = (BlockFactory) skillLists[characterIndex][0]
							.elementAt(skillIndex);
					wrapLines(currentSkill.name, menuInfoRect[2]);
				}
				if (isPressed(4096)) {
					if (skillIndex < skillLists[characterIndex][0]
							.size() - 1) {
						++skillIndex;
					}
					currentSkill = (BlockFactory) skillLists[characterIndex][0]
							.elementAt(skillIndex);
					wrapLines(currentSkill.name, menuInfoRect[2]);
				}
				if (isPressed(8192) || isPressed(16384)) {
					do {
						++characterIndex;
						if (characterIndex > 2) {
							characterIndex = 0;
						}
					} while (partyFlags[characterIndex] == 0);

					skillIndex = 0;
					currentSkill = (BlockFactory) skillLists[characterIndex][0]
							.elementAt(skillIndex);
					wrapLines(currentSkill.name, menuInfoRect[2]);
				}
				break;
			case 4:
				handleSystemInput();
				break;
			case 5:
				handleArchiveInput();
			}

	}

    /**
     * The confirm prompt takes precedence and returns early, so key 524288 either cancels the
     * prompt or leaves the screen, never both in one frame. focusArea 1 is the save/load row
     * (archiveActionIndex 0 or 1) and focusArea 2 is the slot list (slots 0..2).
     */
    private void handleArchiveInput(){
        if (this.archiveConfirmPending) {
            if (isPressed(262144)) {
                this.archiveConfirmPending = false;
                if (this.overwriteMode) {
                    saveGame(this.archiveIndex);
                    this.slotUsed[this.archiveIndex] = true;
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                    // The slot's label is rebuilt from the current map name and the time, then
                    // saveSlots stores all three labels together.
                    archiveNames[archiveIndex] = map.mapName + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE);
                    this.saveSlots();
                    this.showMessage("存档成功", 0, 0, 0, true);
                }
                else {
                    // A confirmed load returns focus to area 0 before setScreen runs.
                    focusArea = 0;
                    // Loading goes through screen 2 with 104 as the previous screen. updateLoading
                    // then releases the current game and loads archiveIndex at tick 5.
                    this.setScreen(104, 2, 222);
                }
            }
            if (isPressed(524288)) {
                this.archiveConfirmPending = false;
            }
            return;
        }
        // Leaving returns to the system page (pauseMenuPage 4) on its last entry (3).
        if (isPressed(524288)) {
            this.pauseMenuPage = 4;
            this.focusArea = 1;
            this.systemMenuIndex = 3;
        }
        if (this.focusArea == 2) {
            if (isPressed(2048)) {
                this.archiveIndex--;
                if (this.archiveIndex < 0) {
                    this.archiveIndex = 0;
                    this.focusArea = 1;
                }
            }
            if (isPressed(4096)) {
                switch (this.archiveActionIndex) {
                    case 0:
                        if (this.archiveIndex < 2) {
                            this.archiveIndex++;
                        }
                        break;
                    default:
                        if (this.archiveIndex < 2) {
                            this.archiveIndex++;
                        }
                }
            }
            if (isPressed(32768)) {
                switch (this.archiveActionIndex) {
                    case 0:
                        if (this.slotUsed[this.archiveIndex]) {
                            this.archiveConfirmPending = true;
                            this.overwriteMode = true;
                            // The prompt uses messageMode 2 without setting modalMessageShown.
                            // drawTabbedView draws it through archiveConfirmPending, and this
                            // method's early return handles its keys.
                            this.layoutTextBox("是否覆盖存档？", screenWidth - 50);
                            this.messageMode = 2;
                        }
                        else {
                            saveGame(this.archiveIndex);
                            this.slotUsed[this.archiveIndex] = true;
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                            archiveNames[archiveIndex] = map.mapName + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE);
                            this.saveSlots();
                            this.showMessage("存档成功", 0, 0, 0, true);
                        }
                        break;
                    default:
                        if (this.slotUsed[this.archiveIndex]) {
                            this.archiveConfirmPending = true;
                            this.overwriteMode = false;
                            this.layoutTextBox("是否读取存档？", screenWidth - 50);
                            this.messageMode = 2;
                        }
                        else {
                            this.showMessage("无存档", 0, 0, 0, true);
                        }
                        break;
                }
            }
        }
        if (this.focusArea == 1) {
            // archiveActionIndex only ever holds 0 or 1.
            if (isPressed(8192) &&
                        this.archiveActionIndex == 1)
                        this.archiveActionIndex = 0;
            if (isPressed(16384) &&
                        this.archiveActionIndex == 0)
                        this.archiveActionIndex = 1;
            if (isPressed(4096)) {
                this.focusArea = 2;
            }
        }
    }

    /**
     * There are three exclusive modes: scrolling help text, a two-entry music on/off picker (held
     * in musicSubmenu), and the four-entry option list 0..3.
     */
    private void handleSystemInput(){
        if (this.helpOpen) {
            // Scrolling polls isHeld, unlike the single-step keys below, and moves 4 px per
            // frame. The lowest offset leaves the last line 20 px above the panel bottom, at
            // 31+155-20-n*lineHeight. Because the step is 4 px, the offset can pass either bound
            // by up to 3 px.
            if (isHeld(4096))
                if (this.helpScrollY > this.helpPanelRect[1] + this.helpPanelRect[3] - 20 - this.textLines.size() * lineHeight)
                    this.helpScrollY -= 4;
            if (isHeld(2048))
                if (this.helpScrollY < this.helpPanelRect[1])
                    this.helpScrollY += 4;
            if (isPressed(524288))
                this.helpOpen = false;
        }
        else if (this.musicSubmenu) {
            // Up and down toggle between the two entries.
            if (isPressed(2048) || isPressed(4096))
                this.menuSelection = 0 == this.menuSelection ? 1 : 0;
            if (isPressed(32768)) {
                this.musicSubmenu = false;
                if (0 == this.menuSelection) {
                    musicEnabled = true;
                    this.resumeMusic();
                }
                else {
                    musicEnabled = false;
                    stopMusic();
                }
            }
        }
        else {
            if (isPressed(524288))
                this.focusArea = 0;
            if (isPressed(2048))
                if (this.systemMenuIndex > 0)
                    this.systemMenuIndex--;
            if (isPressed(4096))
                if (this.systemMenuIndex < 3)
                    this.systemMenuIndex++;
            if (isPressed(32768)) {
                if (this.systemMenuIndex == 1) {
                    this.musicSubmenu = true;
                }
                else if (this.systemMenuIndex == 0) {
                    // Key state is cleared after the switch to the main menu, so held bits don't
                    // carry over into it.
                    this.exitToMenu();
                    clearKeyState();
                }
                else if (this.systemMenuIndex == 2) {
                    this.helpOpen = true;
                    // The help text is wrapped 20 px narrower than the panel to match the 10 px
                    // inset clip in drawSystemView.
                    this.layoutPageText(helpTexts[0], this.helpPanelRect[2] - 20, this.helpPanelRect[3]);
                    this.helpScrollY = this.helpPanelRect[1];
                }
                else if (this.systemMenuIndex == 3) {
                    // focusArea stays 1, so the archive page opens on its save/load row.
                    pauseMenuPage = 5;
                }
            }
        }
    }

    /**
     * Order matters: resources are released before loadImages reloads the title images, and the
     * track is switched before screenState moves to 101. Music resumes only when enabled.
     */
    public void exitToMenu() {
        this.releaseResources();
        this.loadImages();
        this.switchMusic(0);
        if (musicEnabled) {
            this.resumeMusic();
        }
        screenState = 101;
    }

    /**
     * map and scriptRunner are dereferenced unconditionally. A second call after map is set to
     * null would throw NullPointerException.
     */
    private void releaseResources() {
        if (hero != null) {
            // An event is logged only when a game was actually in progress.
            SessionManager.logEvent("N00");
        }
        hero = null;
        map.clear();
        map.sprites.removeAllElements();
        map.owner = null;
        map = null;
        mapController = null;
        this.scriptRunner.release();
        // This starts at index 1, so entry 0, the hero, is removed below without dispose.
        for (int i = 1; i < allSprites.size(); i++) {
            ((BattleScene) allSprites.elementAt(i)).dispose();
        }
        entities.removeAllElements();
        allSprites.removeAllElements();
        for (int i = 0; i < encounterMarkers.size(); i++) {
            ((Effect) encounterMarkers.elementAt(i)).dispose();
        }
        encounterMarkers.removeAllElements();
        for (int i = 0; i < mapChests.size(); i++) {
            ((Npc) mapChests.elementAt(i)).dispose();
        }
        mapChests.removeAllElements();
        // The session ends after every list has been emptied.
        SessionManager.endSession();
    }

    /**
     * Three layers, checked in order: the hero picker, the two-entry item menu, and the bag with
     * its tabs and list. Only the first open layer takes keys in a frame.
     */
    private void handleItemsInput() {
        if (this.heroPickerOpen) {
            if (isPressed(2048)) {
                this.pickerIndex--;
                if (this.pickerIndex < 0)
                    this.pickerIndex = this.pickerNames.size() - 1;
            }
            if (isPressed(4096)) {
                this.pickerIndex++;
                if (this.pickerIndex > this.pickerNames.size() - 1)
                    this.pickerIndex = 0;
            }
            if (isPressed(32768)) {
                int heroIndex;
                // Finds the character whose name matches the picked name. The picker was filled
                // from characters, so a match is found.
                for ( heroIndex = 0;heroIndex<characters.length;heroIndex++){
                    if (characters[heroIndex].name.equals(this.pickerNames.elementAt( this.pickerIndex)))
                        break;
                }
                // Tab 0 equips the item and tab 1 uses it. Equipping needs the chosen character's
                // level to reach the item's levelReq.
                if (this.bagTabIndex == 0) {
                    // 检查英雄等级是否满足装备要求
                    if (characters[heroIndex].level < currentGoodsSlot.goods.levelReq) {
                        this.showMessage("等级不够", 0, 0, 0, true);
                    }
                    else{
                        // The item leaves the inventory first, and whatever already sits in its
                        // slot goes back into the inventory before the new item takes the slot.
                        this.inventory.remove(currentGoodsSlot.goods);
                        if (equipGrid[heroIndex][currentGoodsSlot.goods.slot] != null) {
                            this.inventory.add(equipGrid[heroIndex][currentGoodsSlot.goods.slot]);
                        }
                        equipGrid[heroIndex][currentGoodsSlot.goods.slot] = (Equipment) currentGoodsSlot.goods;
                        this.heroPickerOpen = false;
                        this.itemMenuOpen = false;
                        this.showMessage("已装备", 0, 0, 0, true);
                        this.refreshItemSelection();
                    }
                }
                else{
                    // 处理药品使用
                    if (currentGoodsSlot.goods.kind == 7) {
                        this.showMessage("该道具无法使用", 0, 0, 0, true);
                    }
                    else{
                        // 从药品库存中移除已使用的药品
                        this.inventory.remove(currentGoodsSlot.goods);

                        // 应用药品效果到英雄的能力值上
                        characters[heroIndex].hp += currentGoodsSlot.goods.hpBonus;
                        // HP and MP are capped at base maximum plus the bonus method: with maxHp
                        // 100, bonus 20 and hp 110, a +30 item gives 140, which is clipped to 120.
                        // Rage is capped at maxRage only.
                        if(characters[heroIndex].hp > characters[heroIndex].maxHp + characters[heroIndex].hpBonus()){
                            characters[heroIndex].hp = characters[heroIndex].maxHp + characters[heroIndex].hpBonus();
                        }
                        characters[heroIndex].mp += currentGoodsSlot.goods.mpBonus;
                        if(characters[heroIndex].mp > characters[heroIndex].maxMp + characters[heroIndex].mpBonus()){
                            characters[heroIndex].mp = characters[heroIndex].maxMp + characters[heroIndex].mpBonus();
                        }
                        characters[heroIndex].rage += currentGoodsSlot.goods.rageBonus;
                        if(characters[heroIndex].rage > characters[heroIndex].maxRage){
                            characters[heroIndex].rage = characters[heroIndex].maxRage;
                        }

                        // 关闭装备选择界面
                        this.heroPickerOpen = false;
                        this.itemMenuOpen = false;

                        // 显示使用成功的消息
                        this.showMessage("已使用", 0, 0, 0, true);

                        // 刷新药品列表的选择
                        this.refreshItemSelection();
                    }
                }
            }
            if (isPressed(524288)) {
                this.heroPickerOpen = false;
                this.itemMenuOpen = false;
            }
        }else if (this.itemMenuOpen) {
            // Up or down toggles between the two entries.
            if (isPressed(2048) || isPressed(4096))
                this.itemMenuIndex = (this.itemMenuIndex + 1) % 2;
            if (isPressed(32768)) {
                switch (this.itemMenuIndex) {
                    case 0:
                        this.heroPickerOpen = true;
                        this.itemMenuOpen = false;
                        this.pickerIndex = 0;
                        // The picker lists names only, so the confirm step looks the character up
                        // again by name.
                        this.pickerNames = new Vector();
                        // The picker lists names only, and only for heroes whose partyFlags
                        // entry is exactly 1.
                        for (int heroIndex = 0; heroIndex<partyFlags.length;heroIndex++){
                            if (partyFlags[heroIndex] == 1){
                                this.pickerNames.addElement(characters[heroIndex].name);
                            }
                        }
                        break;
                    case 1:
                        this.itemMenuOpen = false;
                        this.itemMenuIndex = 0;
                        break;
                }
            }
        }else{

            if (isPressed(524288)){
                // While mustEquipAll is set, key 524288 cannot leave until itemList is empty, and
                // the tabs are locked as well.
                if (this.mustEquipAll) {
                    if (this.itemList.size() > 0)
                        this.showMessage("请选择装备全部道具", 0, 0, 0, false);
                    else{
                        screenState = 1511;
                        this.mustEquipAll = false;
                    }
                }else{
                    this.focusArea = 0;
                }
            }
            // The list takes keys only when it has entries. Moving up past the first row returns
            // focus to the tabs.
            if (this.focusArea == 2){
                if (this.itemList.size() > 0){
                    if (isPressed(2048)){
                        this.itemIndex--;
                        if (this.itemIndex < 0) {
                            this.itemIndex = 0;
                            this.focusArea = 1;
                        }
                        // itemScroll is the first of three visible rows. Going down, it advances
                        // once itemIndex reaches 2 and stops at size-3: with 5 items, indices 2, 3
                        // and 4 give rows 1, 2 and 2.
                        if (this.itemIndex <= this.itemList.size() - 3 && this.itemScroll > 0){
                            this.itemScroll--;
                        }
                        String s = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
                            s = this.currentGoodsSlot.goods.description;
                        }
                        wrapLines(s, this.menuInfoRect[2]);
                    }
                    // Down stops at the last entry. itemScroll advances under the rule described
                    // for up, and the description is refreshed.
                    if (isPressed(4096)){
                        if (this.itemIndex < this.itemList.size() - 1) {
                            this.itemIndex++;
                        }
                        if (this.itemIndex >= 2 && this.itemScroll < this.itemList.size() - 3){
                            this.itemScroll++;
                        }
                        String s = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
                            s = this.currentGoodsSlot.goods.description;
                        }
                        wrapLines(s, this.menuInfoRect[2]);
                    }
                    if (isPressed(32768)) {
                        this.itemMenuOpen = true;
                    }
                }
            }
            if (this.focusArea == 1) {
                // Left selects tab 0 (the equipment list) and right tab 1 (the consumables list).
                // Each reloads itemList and shows its first entry's description.
                if (isPressed(8192) && !this.mustEquipAll ) {
                    if (this.bagTabIndex == 1) this.bagTabIndex = 0;
                    if (this.bagTabIndex == 0) this.itemList = this.inventory.equipment;
                    else this.itemList = this.inventory.consumables;
                    String infoText = "无属性";
                    if (this.itemList.size() > 0){
                        this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(0);
                        infoText = this.currentGoodsSlot.goods.description;
                    }
                    wrapLines(infoText, this.menuInfoRect[2]);
                }
                if (isPressed(16384) && !this.mustEquipAll ) {
                    if (this.bagTabIndex == 0) this.bagTabIndex = 1;
                    if (this.bagTabIndex == 0) this.itemList = this.inventory.equipment;
                    else this.itemList = this.inventory.consumables;
                    String infoText = "无属性";
                    if (this.itemList.size() > 0){
                        this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(0);
                        infoText = this.currentGoodsSlot.goods.description;
                    }
                    wrapLines(infoText, this.menuInfoRect[2]);
                }
                // Down enters the list only when it has entries.
                if (isPressed(4096) && this.itemList.size() > 0) {
                    this.focusArea = 2;
                }
            }
        }
    }

    // 物品减少后修正选中位置并刷新说明
    private void refreshItemSelection() {
        if (this.itemIndex > this.itemList.size() - 1) {
            this.itemIndex--;
        }
        if (this.itemIndex < 0) {
            this.itemIndex = 0;
            this.focusArea = 1;
        }
        if (this.itemScroll > this.itemList.size() - 3 && this.itemScroll > 0) {
            this.itemScroll--;
        }
        String s = "无属性";
        if (this.itemList.size() > 0) {
            this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
            s = this.currentGoodsSlot.goods.description;
        }
        wrapLines(s, this.menuInfoRect[2]);
    }

    /**
     * Three layers like the bag: the replacement list (bagOpen), the slot's three-entry action
     * menu (0 opens the list, 1 unequips, 2 closes), and the five slots themselves.
     */
    private void handleEquipSlotsInput(){
        if (this.bagOpen) {
            if (isPressed(2048)){
                if (this.bagIndex > 0) {
                    this.bagIndex--;
                }
                // bagOffset is the first of four visible rows. With 6 items, going down from index
                // 3 moves it to 1 and then 2. Going back up returns it to 1 at index 1 and to 0 at
                // index 0.
                if (this.bagIndex <= this.itemList.size() - 5 && this.bagOffset > 0){
                    this.bagOffset--;
                }
                String s = "无属性";
                if (this.itemList.size() > 0) {
                    this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(this.bagIndex);
                    s = this.currentGoodsSlot.goods.description;
                }
                wrapLines(s, this.menuInfoRect[2]);
            }
            if (isPressed(4096)){
                if (this.bagIndex < this.itemList.size() - 1) {
                    this.bagIndex++;
                }
                if (this.bagIndex >= 4 && this.bagOffset < this.itemList.size() - 4){
                    this.bagOffset++;
                }
                String s = "无属性";
                if (this.itemList.size() > 0) {
                    this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(this.bagIndex);
                    s = this.currentGoodsSlot.goods.description;
                }
                wrapLines(s, this.menuInfoRect[2]);
            }
            // currentGoodsSlot is valid here because bagOpen is set only when the filtered list is
            // non-empty.
            if (isPressed(32768)){
                // 检查英雄等级是否满足装备要求
                if (this.currentGoodsSlot.goods.levelReq > characters[this.characterIndex].level) {
                    this.showMessage("等级不够", 0, 0, 0, true);
                }else{
                    this.inventory.remove(this.currentGoodsSlot.goods);
                    if (equipGrid[this.characterIndex][this.equipSelectedSlot] != null) {
                        this.inventory.add(equipGrid[this.characterIndex][this.equipSelectedSlot]);
                    }
                    // The chosen item fills the selected slot. The item previously there has
                    // already gone back into the inventory.
                    equipGrid[this.characterIndex][this.equipSelectedSlot] = (Equipment) this.currentGoodsSlot.goods;

                    this.bagOpen = false;
                    this.equipMenuOpen = false;
                }
            }
            if (isPressed(524288)){
                this.bagOpen = false;
                this.equipMenuOpen = false;
                String s = "无属性";
                if (equipGrid[this.characterIndex][this.equipSelectedSlot] != null){
                    s = equipGrid[this.characterIndex][this.equipSelectedSlot].description;
                }
                wrapLines(s, this.menuInfoRect[2]);
            }
        }else if (this.equipMenuOpen) {
            if (isPressed(2048)) {
                if (this.equipMenuIndex > 0) {
                    this.equipMenuIndex--;
                }
            }
            if (isPressed(4096)){
                if (this.equipMenuIndex < 2) {
                    this.equipMenuIndex++;
                }
            }
            if (isPressed(32768)){
                switch (this.equipMenuIndex) {
                    case 0:
                        // The list holds only items for this slot that this character, or anyone
                        // (wearer 3), can wear. An empty list shows a message instead of opening.
                        this.itemList = this.filterEquipment(this.characterIndex, this.equipSelectedSlot);
                        String infoText = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentGoodsSlot = (GoodsSlot) this.itemList.elementAt(0);
                            infoText = this.currentGoodsSlot.goods.description;
                            this.bagOpen = true;
                            this.bagIndex = 0;
                            this.bagOffset = 0;
                            this.wrapLines(infoText, this.menuInfoRect[2]);
                        }
                        else {
                            this.showMessage("没有合适装备", 0, 0, 0, true);
                        }
                        break;
                    case 1:
                        if (equipGrid[this.characterIndex][this.equipSelectedSlot] == null)
                            break;
                        // Unequipping returns the item to the inventory and empties the slot.
                        // Nothing happens if the slot is already empty.
                        this.inventory.add(equipGrid[this.characterIndex][this.equipSelectedSlot]);
                        equipGrid[this.characterIndex][this.equipSelectedSlot] = null;
                        this.equipMenuOpen = false;
                        this.refreshSlotInfo();
                        break;
                    case 2:
                        this.equipMenuOpen = false;
                        break;
                }
            }
        }else{

            if (isPressed(524288)){
                this.focusArea = 0;
            }
            if (isPressed(2048)){
                if (this.equipSelectedSlot > 0)
                    this.equipSelectedSlot--;
                this.refreshSlotInfo();
            }
            if (isPressed(4096)){
                if (this.equipSelectedSlot < 4)
                    this.equipSelectedSlot++;
                this.refreshSlotInfo();
            }
            if (isPressed(32768)){
                this.equipMenuOpen = true;
            }
            // Left or right moves to the next party member and resets the slot to 0. It loops
            // forever unless some partyFlags entry is nonzero.
            if (isPressed(8192)||isPressed(16384)) {
                // 切换到下一个在队伍中的角色
                do {
                    this.characterIndex++;
                    if (this.characterIndex > 2)
                        this.characterIndex = 0;
                } while (partyFlags[this.characterIndex] == 0);
                this.equipSelectedSlot = 0;
                String s = "无属性";
                if (equipGrid[this.characterIndex][this.equipSelectedSlot] != null){
                    s = equipGrid[this.characterIndex][this.equipSelectedSlot].description;
                }
                wrapLines(s, this.menuInfoRect[2]);
            }
        }
    }

    /**
     * Wraps the selected slot's description into infoLines, or the fixed no-attribute text when
     * the slot is empty.
     */
    private void refreshSlotInfo() {
        String s = "无属性";
        if (equipGrid[this.characterIndex][this.equipSelectedSlot] != null){
            s = equipGrid[this.characterIndex][this.equipSelectedSlot].description;
        }
        wrapLines(s, this.menuInfoRect[2]);
    }

    /**
     * Returns entries from inventory.equipment in their order, keeping those whose slot matches and
     * whose wearer equals characterIndex or is 3.
     */
    private Vector filterEquipment(int characterIndex, int slot) {
        Vector result = new Vector();
        for (int index = 0; index<this.inventory.equipment.size();index++){
            GoodsSlot slotItem = (GoodsSlot) this.inventory.equipment.elementAt(index);
            if ((slotItem.goods.wearer == characterIndex || slotItem.goods.wearer == 3)&& slotItem.goods.slot == slot) {
                result.addElement(slotItem);
            }
        }
        return result;
    }

    /**
     * Drawn over the map. The top menu shows three centred labels. The list view shows three rows
     * from shopScroll, a scroll bar, the description and the gold total.
     */
    private void drawShop(Graphics graphics, int x, int y, int width, int height, int flags) {
        this.drawMapScreen(graphics);
        if (this.shopTopMenu) {
            this.drawBeveledPanel(graphics, x, y, this.shopTopMenuRect);
            for (int row = 0; row < this.shopTopMenuPositions.length; row++) {
                this.drawButton(graphics, x + this.shopTopMenuPositions[row][0] + this.shopTopMenuRect[0], y + this.shopTopMenuPositions[row][1] + this.shopTopMenuRect[1], this.shopTopMenuSize[0], this.shopTopMenuSize[1], row == this.shopActionIndex);
                // Labels are centred on the screen, not on x: width is len*(charWidth+4)-4, so 2
                // chars with spacing 12 gives 28 px, drawn at 106 on a 240 px screen.
                fontRenderer.drawOutlined(graphics, this.shopActionNames[row], screenWidth / 2 - (this.shopActionNames[row].length() * (fontRenderer.charWidth + 4) - 4) / 2, y + this.shopTopMenuPositions[row][1] + 5 + this.shopTopMenuRect[1], 4);
            }
        }
        else {
            this.drawFramedPanel(graphics, x, y, width, height);
            this.drawRoundBoxOffset(graphics, x, y, this.listRect);
            for (int row = 0; row < this.rowPositions.length; row++) {
                this.drawButton(graphics, x + this.rowPositions[row][0], y + this.rowPositions[row][1], this.rowSize[0], this.rowSize[1], this.selectedRow == row + this.shopScroll);
                // Entry type follows shopActionIndex: tab 0 holds Goods and other tabs hold
                // GoodsSlot with a count.
                if (this.shopScroll + row < this.itemList.size()) {
                    if (this.shopActionIndex == 0) {
                        Goods goods = (Goods) this.itemList.elementAt(this.shopScroll + row);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(goods.name, x + this.rowPositions[row][0] + 16, y + this.rowPositions[row][1] + (this.rowSize[1] - lineHeight) / 2 + 2, 0);
                    }
                    else {
                        GoodsSlot slot = (GoodsSlot) this.itemList.elementAt(this.shopScroll + row);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(slot.goods.name + "x" + slot.count, x + this.rowPositions[row][0] + 16, y + this.rowPositions[row][1] + (this.rowSize[1] - lineHeight) / 2 + 2, 0);
                    }
                }
            }
            // A list shorter than shopVisibleRows is counted as three rows, so the thumb fills the
            // bar.
            this.drawScrollBar(graphics, x + this.scrollBarRect[0], y + this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, this.itemList.size() > this.shopVisibleRows ? this.itemList.size() : this.shopVisibleRows, this.shopVisibleRows, this.shopScroll);
            this.drawRoundPanel(graphics, x, y, this.infoRect);
            for (int row = 0; row < this.infoLines.size(); row++) {
                String s = (String) this.infoLines.elementAt(row);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(s, x + this.infoRect[0] + 5, y + this.infoRect[1] + 3 + row * lineHeight, 0);
            }
            // The gold line is drawn at the info panel's bottom edge, below the description lines.
            graphics.drawString("金钱：" + PlayerCharacter.gold, x + this.infoRect[0], y + this.infoRect[1] + this.infoRect[3], 0);
        }
        if (this.confirmPending) {
            this.drawRoundBoxRect(graphics, this.dialogBox);
            graphics.setColor(0xFFFFFF);
            // charColors is read continuously across all dialog lines, so it needs at least as many
            // entries as the lines' combined length. A colour stays set until the next flagged
            // character.
            charIndex = 0;
            for (int i = 0; i < this.dialogLines.size(); i++) {
                String s = (String) this.dialogLines.elementAt(i);
                int charX = this.boxX + (this.boxW - font.stringWidth(s)) / 2;
                for (int pos = 0; pos < s.length(); pos++){
                    char ch = s.charAt(pos);
                    // 按字符标记切换颜色
                    if (ColorTable.indexOf(this.charColors[charIndex]) != -1)
                        graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.charColors[charIndex])]);
                    graphics.drawChar(ch, charX, this.dialogBox[1] + 10 + i * font.getHeight(), 0);
                    // The advance uses the current Graphics font, while centring used font, so
                    // the two must match.
                    charX += graphics.getFont().charWidth(ch);
                    charIndex++;
                }
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString("确定", this.dialogBox[0] + 5, this.dialogBox[1] + this.dialogBox[3] - lineHeight - 2, 0);
            graphics.drawString("取消", this.dialogBox[0] + this.dialogBox[2] - font.stringWidth("取消") - 5, this.dialogBox[1] + this.dialogBox[3] - lineHeight - 2, 0);
        }
    }

    /**
     * The six-argument form is only a name for drawHighlightButton. The five-argument overload
     * below draws a plain framed box.
     */
    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        this.drawHighlightButton(graphics, x, y, width, height, selected);
    }

    /**
     * Frames the panel and draws the tab row, then the page for viewType (the current
     * pauseMenuPage), the archive prompt when pending, and finally the corner icon so it sits on
     * top.
     */
    private void drawTabbedView(Graphics g, int offsetX, int offsetY, int width, int height, int viewType) {
        drawFramedPanel(g, offsetX, offsetY, menuPanelRect[2], menuPanelRect[3]);
        drawTabBar(g, offsetX, offsetY, firstTabRect, 0);
        switch (viewType) {
            case 0: drawAttributePanel(g, offsetX, offsetY); break;
            case 1: drawEquipSlotsView(g, offsetX, offsetY); break;
            case 2: drawItemsView(g, offsetX, offsetY); break;
            case 3: drawSkillsView(g, offsetX, offsetY); break;
            case 4: drawSystemView(g, offsetX, offsetY); break;
            case 5: drawArchiveView(g, offsetX, offsetY); break;
        }
        if (archiveConfirmPending) drawDialog(g);
        // The 20x19 cell at source x 20 of cornerIcon, drawn in the panel's bottom-right corner.
        drawImageClip(g, cornerIcon, 20, 0, 20, 19, 0, offsetX + menuPanelRect[2] - 20, offsetY + menuPanelRect[3] - 19, 0);
    }

    /**
     * The save and load buttons use the same three background images as the tabs. A slot is
     * highlighted only while the list (focusArea 2) has focus.
     */
    private void drawArchiveView(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, archivePanelRect);
        drawBeveledPanel(g, offsetX, offsetY, archiveListRect);

        for (int i = 0; i < storeButtonPositions.length; i++) {
            if (archiveActionIndex == i) {
                if (focusArea == 1)
                    g.drawImage(bkImages[2], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
                else
                    g.drawImage(bkImages[1], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
            } else {
                g.drawImage(bkImages[0], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
            }
            fontRenderer.drawOutlined(g, storeMenuLabels[i], offsetX + storeButtonPositions[i][0] + 2, offsetY + storeButtonPositions[i][1] + 4, 0);
        }

        for (int j = 0; j < archiveSlotPositions.length; j++) {
            drawHighlightButton(g, offsetX + archiveSlotPositions[j][0], offsetY + archiveSlotPositions[j][1],
                    archiveSlotSize[0], archiveSlotSize[1], (archiveIndex == j && focusArea == 2));
            if (slotUsed[j]) {
                g.setColor(0xFFFFFF);
                g.drawString(archiveNames[j], offsetX + archiveSlotPositions[j][0] + (archiveSlotSize[0] - font.stringWidth(archiveNames[j])) / 2, offsetY + archiveSlotPositions[j][1] + 2, 0);
            } else {
                g.setColor(0xFFFFFF);
                // The empty text is placed 13 px in rather than centred, unlike the slot labels.
                g.drawString("无存档", offsetX + archiveSlotPositions[j][0] + 13, offsetY + archiveSlotPositions[j][1] + 2, 0);
            }
        }
    }

    /**
     * Four buttons with centred labels. The music picker and the help panel are drawn over them
     * when open.
     */
    private void drawSystemView(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < systemMenuPositions.length; i++) {
            drawSelectableButton(g, offsetX + systemMenuPositions[i][0], offsetY + systemMenuPositions[i][1], systemMenuSize[0], systemMenuSize[1], i == systemMenuIndex);
            g.setColor(0xFFFFFF);
            // Labels are centred by fontRenderer.charWidth per character. (24 - 14) / 2 = 5
            // centres a 14 px glyph row in the 24 px button.
            fontRenderer.drawPlain(g, systemMenuLabels[i], offsetX + systemMenuPositions[i][0] + (systemMenuSize[0] - ((systemMenuLabels[i].length()) * fontRenderer.charWidth)) / 2, offsetY + systemMenuPositions[i][1] + (systemMenuSize[1] - 14) / 2, 0);
        }
        if (musicSubmenu) {
            int subX = offsetX + systemMenuPositions[1][0] + 30;
            int subY = offsetY + systemMenuPositions[1][1] + 10;
            // A box of 44 by 48 px: two 22 px rows plus a 2 px border above and below.
            drawButton(g, subX, subY, 44, 48);
            // The loop bound comes from itemMenuLabels but the text comes from optionLabels, so
            // both arrays must keep the same length (currently 2).
            for (int j = 0; j < itemMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (menuSelection == j));
                g.setColor(0xFFFFFF);
                fontRenderer.drawPlain(g, optionLabels[j], subX + (44 - fontRenderer.charWidth) / 2, subY + 4 + j * 22, 0);
            }
        }
        if (helpOpen) {
            drawRoundPanel(g, offsetX, offsetY, helpPanelRect);
            // Lines are clipped to the panel inset by 10 pixels, so text scrolled by helpScrollY is
            // cut at the border.
            g.setClip(offsetX + helpPanelRect[0] + 10, offsetY + helpPanelRect[1] + 10, helpPanelRect[2] - 20, helpPanelRect[3] - 20);
            g.setColor(0xFFFFFF);
            for (int k = 0; k < textLines.size(); k++) {
                // helpScrollY is an absolute y offset that acts as the scroll position; lowering it
                // moves text up.
                g.drawString((String) textLines.elementAt(k), offsetX + helpPanelRect[0] + 10, offsetY + helpScrollY + k * lineHeight + 10, 0);
            }
        }
    }

    /**
     * The first two characters of the name are drawn one above the other in the narrow name panel,
     * 40 px from its top and its bottom, so names need at least two characters.
     */
    private void drawSkillsView(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, namePanelRect);
        fontRenderer.drawPlain(g, characters[characterIndex].name.substring(0, 1), offsetX + namePanelRect[0] + 2, offsetY + namePanelRect[1] + 40, Graphics.RIGHT);
        fontRenderer.drawPlain(g, characters[characterIndex].name.substring(1, 2), offsetX + namePanelRect[0] + 2, (offsetY + namePanelRect[1] + namePanelRect[3] - 40 - 14), Graphics.RIGHT);
        for (int i = 0; i < skillSlotPositions.length; i++) {
            drawSelectableButton(g, offsetX + skillSlotPositions[i][0], offsetY + skillSlotPositions[i][1], skillSlotSize[0], skillSlotSize[1], i == skillIndex);
            // skillLists[characterIndex][0] must be a non-null Vector of BlockFactory. Only the
            // first four entries appear, because there are four positions and this view has no
            // scroll offset.
            if (i < skillLists[characterIndex][0].size()) {
                BlockFactory skill = (BlockFactory) skillLists[characterIndex][0].elementAt(i);
                g.setColor(0xFFFFFF);
                g.drawString(skill.name, offsetX + skillSlotPositions[i][0] + (skillSlotSize[0] - font.stringWidth(skill.name)) / 2, offsetY + skillSlotPositions[i][1] + (skillSlotSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }
        drawRoundPanel(g, offsetX, offsetY, menuInfoRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuInfoRect[0] + 5, offsetY + menuInfoRect[1] + 3 + k * lineHeight, 0);
        }
    }

    /**
     * Two tabs, three rows from itemScroll, a scroll bar and the description panel, with the item
     * menu or the hero picker drawn beside the selected row.
     */
    private void drawItemsView(Graphics g, int offsetX, int offsetY) {

        drawBeveledPanel(g, offsetX, offsetY, itemPanelRect);

        drawBeveledPanel(g, offsetX, offsetY, itemPanelInnerRect);

        for (int j = 0; j < tabPositions.length; j++) {
            if (bagTabIndex == j) {
                if (focusArea == 1)
                    g.drawImage(bkImages[2], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
                else
                    g.drawImage(bkImages[1], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
            } else {
                g.drawImage(bkImages[0], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
            }
            fontRenderer.drawOutlined(g, bagTabLabels[j], offsetX + tabPositions[j][0] + 3, offsetY + tabPositions[j][1] + 2, 0);
        }

        for (int i = 0; i < itemSlotPositions.length; i++) {
            // itemScroll is the first visible list index and itemIndex the absolute selected
            // index, so row i shows element i + itemScroll. For example, itemScroll 2 and
            // itemIndex 3 highlight row 1.
            drawHighlightButton(g, offsetX + itemSlotPositions[i][0], offsetY + itemSlotPositions[i][1], itemSlotSize[0], itemSlotSize[1], (itemIndex == i + itemScroll && focusArea == 2));
            if (i + itemScroll < itemList.size()) {
                GoodsSlot gs = (GoodsSlot) itemList.elementAt(i + itemScroll);
                g.setColor(0xFFFFFF);
                g.drawString(gs.goods.name + "x" + gs.count, offsetX + itemSlotPositions[i][0] + 4, offsetY + itemSlotPositions[i][1] + (itemSlotSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }

        // The total is at least 3, the number of visible rows, so a short list is treated as one
        // full page.
        drawScrollBar(g, offsetX + itemScrollRect[0], offsetY + itemScrollRect[1], itemScrollRect[2], itemScrollRect[3], itemIndex, itemList.size() > visibleRows ? itemList.size() : visibleRows, visibleRows, itemScroll);

        //弹出一个区域，用来显示介绍
        drawRoundPanel(g, offsetX, offsetY, menuInfoRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuInfoRect[0] + 5, offsetY + menuInfoRect[1] + 3 + k * lineHeight, 0);
        }

        // 弹出“确定/使用”窗口
        if (itemMenuOpen) {
            // itemIndex minus itemScroll must stay within 0..2 while this popup is shown, because
            // it indexes the three visible rows; a selection outside the visible window throws
            // ArrayIndexOutOfBoundsException. The popup sits 30 pixels right and 10 below the
            // selected row.
            int subX = offsetX + itemSlotPositions[itemIndex - itemScroll][0] + 30;
            int subY = offsetY + itemSlotPositions[itemIndex - itemScroll][1] + 10;
            drawButton(g, subX, subY, 44, 48);
            for (int j = 0; j < itemMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (itemMenuIndex == j));
                g.setColor(0xFFFFFF);
                g.drawString(itemMenuLabels[j], subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
        // 弹出装备的人的选择窗口
        if (heroPickerOpen) {
            int subX = offsetX + itemSlotPositions[itemIndex - itemScroll][0] + 30;
            int subY = offsetY + itemSlotPositions[itemIndex - itemScroll][1] + 10;
            // The picker grows with the number of names, 22 px each plus a 4 px border.
            drawButton(g, subX, subY, 44, pickerNames.size() * 22 + 4);
            for (int j = 0; j < pickerNames.size(); j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (itemMenuIndex == j));
                g.setColor(0xFFFFFF);
                g.drawString((String) pickerNames.elementAt(j), subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
    }

    /**
     * The name panel, five slots with their type labels, the description, then the replacement
     * list or the slot's action menu when one of them is open.
     */
    private void drawEquipSlotsView(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, namePanelRect);
        fontRenderer.drawPlain(g, characters[characterIndex].name.substring(0, 1), offsetX + namePanelRect[0] + 2, offsetY + namePanelRect[1] + 40, Graphics.RIGHT);
        fontRenderer.drawPlain(g, characters[characterIndex].name.substring(1, 2), offsetX + namePanelRect[0] + 2, (offsetY + namePanelRect[1] + namePanelRect[3] - 40 - 14), Graphics.RIGHT);
        // equipSlotPositions, equipTypeLabels and the second dimension of equipGrid must all stay
        // at 5.
        for (int i = 0; i < equipSlotPositions.length; i++) {
            // The type label sits in the 24 pixels left of the button. The vertical offset (20 -
            // 22) / 2 + 5 evaluates to 4.
            fontRenderer.drawOutlined(g, equipTypeLabels[i], offsetX + equipSlotPositions[i][0] + 4, offsetY + equipSlotPositions[i][1] + (equipSlotSize[1] - 22) / 2 + 5, 0);
            drawSelectableButton(g, offsetX + equipSlotPositions[i][0] + 24, offsetY + equipSlotPositions[i][1], equipSlotSize[0], equipSlotSize[1], i == equipSelectedSlot);
            g.setColor(0xFFFFFF);
            String str = "无";
            if (equipGrid[characterIndex][i] != null)
                str = equipGrid[characterIndex][i].name;
            g.drawString(str, offsetX + equipSlotPositions[i][0] + 24 + (equipSlotSize[0] - font.stringWidth(str)) / 2, offsetY + equipSlotPositions[i][1] + (equipSlotSize[1] - font.getHeight()) / 2 + 2, 0);
        }
        drawRoundPanel(g, offsetX, offsetY, menuInfoRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuInfoRect[0] + 5, offsetY + menuInfoRect[1] + 3 + k * lineHeight, 0);
        }
        if (bagOpen) {
            drawBeveledPanel(g, offsetX, offsetY, equipListRect);
            for (int i = 0; i < equipListPositions.length; i++) {
                // The highlight compares against the absolute bagIndex, so with bagOffset 2 and
                // bagIndex 3 the second visible row lights up.
                drawHighlightButton(g, offsetX + equipListPositions[i][0], offsetY + equipListPositions[i][1], equipListSlotSize[0], equipListSlotSize[1], (bagIndex == i + bagOffset));
                if (i + bagOffset < itemList.size()) {
                    GoodsSlot item = (GoodsSlot) itemList.elementAt(i + bagOffset);
                    g.setColor(0xFFFFFF);
                    g.drawString(item.goods.name + "x" + item.count, offsetX + equipListPositions[i][0] + 4, offsetY + equipListPositions[i][1] + (equipListSlotSize[1] - font.getHeight()) / 2 + 2, 0);
                }
            }
            // Same as the items view, with a minimum of 4 to match equipListVisibleRows.
            drawScrollBar(g, offsetX + equipListScrollRect[0], offsetY + equipListScrollRect[1], equipListScrollRect[2], equipListScrollRect[3], bagIndex, itemList.size() > equipListVisibleRows ? itemList.size() : equipListVisibleRows, equipListVisibleRows, bagOffset);
        } else if (equipMenuOpen) {
            // Anchored to the selected slot's button, which is shifted 24 pixels right of the type
            // label.
            int subX = offsetX + equipSlotPositions[equipSelectedSlot][0] + 24 + 30;
            int subY = offsetY + equipSlotPositions[equipSelectedSlot][1] + 10;
            drawButton(g, subX, subY, 44, 70);
            for (int j = 0; j < equipMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (equipMenuIndex == j));
                fontRenderer.drawShadow(g, equipMenuLabels[j], subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
    }

    /**
     * A 1 px dark edge, a 1 px light border and a dark fill. drawRoundPanel draws the same box,
     * and drawDeepPanel adds one more inner ring.
     */
    private void drawBeveledPanel(Graphics g, int offsetX, int offsetY, int[] data) {
        g.setColor(0x1d0000);
        g.fillRoundRect(offsetX + data[0], offsetY + data[1], data[2], data[3], 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(offsetX + data[0] + 1, offsetY + data[1] + 1, data[2] - 2, data[3] - 2, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(offsetX + data[0] + 2, offsetY + data[1] + 2, data[2] - 4, data[3] - 4, 5, 5);
    }

    /**
     * Same layers as drawBeveledPanel. Info panels use this one.
     */
    public void drawRoundPanel(Graphics g, int offsetX, int offsetY, int[] data) {
        g.setColor(0x1d0000);
        g.fillRoundRect(offsetX + data[0], offsetY + data[1], data[2], data[3], 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(offsetX + data[0] + 1, offsetY + data[1] + 1, data[2] - 2, data[3] - 2, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(offsetX + data[0] + 2, offsetY + data[1] + 2, data[2] - 4, data[3] - 4, 5, 5);
    }

    /**
     * Four rings: the dark edge, the light border, a darker band and the fill, each 1 px further
     * in.
     */
    public void drawDeepPanel(Graphics g, int offsetX, int offsetY, int[] data) {
        g.setColor(0x1d0000);
        g.fillRoundRect(offsetX + data[0], offsetY + data[1], data[2], data[3], 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(offsetX + data[0] + 1, offsetY + data[1] + 1, data[2] - 2, data[3] - 2, 5, 5);
        g.setColor(0x400300);
        g.fillRoundRect(offsetX + data[0] + 2, offsetY + data[1] + 2, data[2] - 4, data[3] - 4, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(offsetX + data[0] + 3, offsetY + data[1] + 3, data[2] - 6, data[3] - 6, 5, 5);
    }

    /**
     * A plain framed box with no selection state, used behind pop-up menus.
     */
    private void drawButton(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x711d11);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
    }

    // Fills the area, then tiles the 15x15 border pieces from the UI sheet along the edges and corners.
    private void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x711d11);
        g.fillRoundRect(x, y, w, h, 5, 5);
        // Edges are tiled with whole 15 px pieces starting 7 px in, and the corner pieces cover
        // the ends. The Sprite transforms 1, 4 and 5 rotate or mirror the top-edge piece for the
        // other three sides.
        int columns = w / 15;
        int rows = h / 15;
        for (int i = 0; i < columns; i++) {
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 0, x + 7 + i * 15, y, 0);
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 1, x + 7 + i * 15, y + h - 15, 0);
        }
        for (int i = 0; i < rows; i++) {
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 4, x, y + 7 + i * 15, 0);
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 5, x + w - 15, y + 7 + i * 15, 0);
        }

        // Each corner uses the same piece with transform 0, 2, 1 or 3, so one image serves all
        // four corners.
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 0, x, y, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 2, x + w - 15, y, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 1, x, y + h - 15, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 3, x + w - 15, y + h - 15, 0);
    }

    /**
     * Lit only when it is selected and focusArea is 1, so the selection shows only while that row
     * has focus.
     */
    private void drawSelectableButton(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(0x1d0000);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        g.setColor(selected && focusArea == 1 ? 0xe08a24 : 0x711d11);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
    }

    /**
     * Static and independent of focus: the fill is lit whenever selected is true.
     */
    public static void drawHighlightButton(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(0x1d0000);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        g.setColor(selected ? 0xe08a24 : 0x711d11);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
    }

    /**
     * The avatar sheet holds 68x89 cells, one per character, so the source x is 68 *
     * characterIndex.
     */
    private void drawAttributePanel(Graphics g, int offsetX, int offsetY) {
        drawImageClip(g, BattleScreen.avatarImage, 68 * characterIndex, 0, 68, 89, 0, offsetX + avatarRect[0] - 4, offsetY + avatarRect[1] - 5, 0);
        fontRenderer.drawOutlined(g, characters[characterIndex].name, offsetX + namePosition[0], offsetY + namePosition[1], 8);
        drawDeepPanel(g, offsetX, offsetY, statusFrames[0]);
        drawDeepPanel(g, offsetX, offsetY, statusFrames[1]);

        for (int i = 0; i < attributePositions.length; i++) {
            fontRenderer.drawOutlined(g, attributeNames[i], offsetX + attributePositions[i][0], offsetY + attributePositions[i][1], 0);
            // The last attribute also shows nextLevelExp after a separator. The others pass -1,
            // which draws one value only.
            drawNumber(g, offsetX + attributePositions[i][0] + 29, offsetY + attributePositions[i][1] + 2, characters[characterIndex].getAttribute(i), i == attributePositions.length - 1 ? characters[characterIndex].nextLevelExp : -1);
        }

        g.setColor(16770840);
        g.drawString("\u91d1\u94b1\uff1a" + PlayerCharacter.gold, offsetX + attributePositions[7][0], offsetY + attributePositions[7][1] + 20, 0);
    }

    private void drawTabBar(Graphics g, int offsetX, int offsetY, int[] tabLayout, int tabStep) {
        g.setColor(1900544);
        g.drawLine(offsetX + 3, offsetY + 22, offsetX + 172, offsetY + 22);
        g.setColor(16630608);
        g.drawLine(offsetX + 3, offsetY + 23, offsetX + 172, offsetY + 23);

        for (int i = 0; i < statusTabNames.length; i++) {
            // The selected tab uses bkImages[2] while focusArea is 0 and bkImages[1] otherwise.
            // pauseMenuPage 5 marks the last tab with bkImages[1].
            if (pauseMenuPage == i) {
                if (focusArea == 0) {
                    g.drawImage(bkImages[2], offsetX + tabLayout[0] + i * tabLayout[2], offsetY + tabLayout[1], 0);
                } else {
                    g.drawImage(bkImages[1], offsetX + tabLayout[0] + i * tabLayout[2], offsetY + tabLayout[1], 0);
                }
            } else if (pauseMenuPage == 5 && i == 4) {
                g.drawImage(bkImages[1], offsetX + tabLayout[0] + i * tabLayout[2], offsetY + tabLayout[1], 0);
            } else {
                g.drawImage(bkImages[0], offsetX + tabLayout[0] + i * tabLayout[2], offsetY + tabLayout[1], 0);
            }

            fontRenderer.drawLabel(g, statusTabNames[i], offsetX + tabLayout[0] + i * tabLayout[2] + 3, offsetY + tabLayout[1] + 2, 0);
        }
    }

    /**
     * Two option buttons and the two soft-key labels. menuSelection picks which button is lit.
     */
    private void drawMusicSettings(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < optionLabels.length; i++) {
            drawButton(g, musicButtonRect[0], musicButtonRect[1] + (musicButtonRect[3] + 12) * i, musicButtonRect[2], musicButtonRect[3], i == menuSelection);
            g.setColor(16777215);
            g.drawString(optionLabels[i], musicButtonRect[0] + (musicButtonRect[2] - font.stringWidth(optionLabels[i])) / 2, musicButtonRect[1] + (musicButtonRect[3] + 12) * i + (musicButtonRect[3] - font.getHeight()) / 2 + 2, 0);
        }

        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", 5, screenHeight - lineHeight, 0);
        g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2 - 5, screenHeight - lineHeight, 0);
    }

    /**
     * 1 - menuSelection toggles between 0 and 1.
     */
    private void updateMusicSettings() {
        if (isPressed(2048) || isPressed(4096)) {
            menuSelection = 1 - menuSelection;
        }

        if (isPressed(524288)) {
            screenState = 101;
        }

        // The left soft key and confirm both apply the choice and return to the main menu, and
        // back returns without changing anything.
        if (isPressed(262144) || isPressed(32768)) {
            if (menuSelection == 0) {
                musicEnabled = true;
                resumeMusic();
            } else {
                musicEnabled = false;
                stopMusic();
            }
            screenState = 101;
        }
    }

    /**
     * Digits are cut from numberFont at (digit - '0') * 8. With 25 and 40 it draws '2' and '5',
     * the separator at x + 16, then '4' and '0' from x + 24. firstValue and secondValue must not
     * be negative, since a '-' has no glyph.
     */
    public static void drawNumber(Graphics g, int x, int y, int firstValue, int secondValue) {
        char[] digits = String.valueOf(firstValue).toCharArray();
        int digitWidth = 8;
        int digitHeight = 12;

        for (int index = 0; index < digits.length; ++index) {
            drawImageClip(g, numberFont, (digits[index] - 48) * digitWidth, 0, digitWidth, digitHeight, 0, x + index * digitWidth, y, 0);
        }

        if (secondValue != -1) {
            char[] secondDigits = String.valueOf(secondValue).toCharArray();
            for (int index = 0; index < secondDigits.length; ++index) {
                drawImageClip(g, numberFont, (secondDigits[index] - 48) * digitWidth, 0, digitWidth, digitHeight, 0, x + digitWidth + digits.length * digitWidth + index * digitWidth, y, 0);
            }
            // Separator glyph between the two values
            drawImageClip(g, numberFont, 10 * digitWidth, 0, digitWidth, digitHeight, 0, x + digits.length * digitWidth, y, 0);
        }
    }

    // The pause panel covers only part of the screen: the map stays visible behind it.
    private void drawStatusBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (map != null) {
            drawMapScreen(g);
        }
    }

    private void drawPauseMenu(Graphics g) {
        drawStatusBackground(g);
        drawTabbedView(g, menuPanelRect[0], menuPanelRect[1], menuPanelRect[2], menuPanelRect[3], pauseMenuPage);
    }


    /**
     * The thumb is pageRows / totalRows of the inner height. With an inner height of 74, 10 rows
     * and 3 per page, it is 22 px tall, and firstRow 7 places it at 7 * (74 * 7 / 10) / 7 = 51 px.
     */
    public void drawScrollBar(Graphics g, int x, int y, int width, int height, int selection, int totalRows, int pageRows, int firstRow) {
        g.setColor(1900544);
        g.drawRect(x, y, width - 1, height - 1);
        // The border is always drawn, and a zero totalRows stops there, avoiding a division by
        // zero.
        if (totalRows == 0) {
            return;
        }

        int fillHeight = (height - 2) * pageRows / totalRows;
        g.setColor(14715428);

        // A pageRows value at or above totalRows fills the whole interior.
        if (totalRows <= pageRows) {
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        } else {
            g.fillRect(x + 1, y + 1 + firstRow * ((height - 2) * (totalRows - pageRows) / totalRows) / (totalRows - pageRows), width - 2, fillHeight);
        }
    }


    /**
     * Draws the sourceX, sourceY cell of an image sheet by clipping to the destination rectangle
     * and offsetting the whole image. Unlike drawRegionClip it never rotates or mirrors. The
     * caller's clip is replaced while drawing and restored afterwards.
     */
    public static void drawImageClip(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, width, height);
        g.drawImage(image, x - sourceX, y - sourceY, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Transforms above 7 fall back to 0. The rotated ones, 4 to 7, draw width and height swapped,
     * so the clip is set height by width.
     */
    public static void drawRegionClip(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        if (transform > 7) {
            transform = 0;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        if (transform < 4) {
            g.setClip(x, y, width, height);
        } else {
            g.setClip(x, y, height, width);
        }

        g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Repeats the 60x80 pixelBuffer mask in a 4x4 grid from the origin, which covers a 240x320
     * screen. processAlpha true blends the mask's alpha over whatever is drawn below.
     */
    public static void drawPixelGrid(Graphics g, int x, int y, int width, int height, int offset) {
        int cellWidth = 60;
        int cellHeight = 80;

        for (int col = 0; col < 4; ++col) {
            for (int row = 0; row < 4; ++row) {
                g.drawRGB(pixelBuffer, 0, cellWidth, cellWidth * col, cellHeight * row, cellWidth, cellHeight, true);
            }
        }
    }


    /**
     * Eight copies offset by 1 px in every direction, including diagonals, make a solid outline
     * before the fill text is drawn on top.
     */
    public static void drawOutlinedText(Graphics g, int fillColor, int outlineColor, String text, int x, int y, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }


    /**
     * The window spans y 80 to screenHeight-80. Line i starts at
     * screenHeight-80-storyScrollY+i*lineHeight, so at storyScrollY 0 the first line sits on the
     * bottom edge.
     */
    public void drawStoryScroll(Graphics g) {
        g.setColor(16777215);
        g.setClip(20, 80, screenWidth - 40, screenHeight - 160);

        for (int index = 0; index < this.textLines.size(); ++index) {
            g.drawString((String) this.textLines.elementAt(index), 20, screenHeight - 80 - this.storyScrollY + index * lineHeight, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.drawString("\u8df3\u8fc7", screenWidth - 2, screenHeight - 2, 40);
    }


    /**
     * Wraps the chosen text to 200 px on a 240 px screen. Only the width affects the result.
     */
    public void selectStory(int index) {
        this.storyIndex = index;
        layoutPageText(storyTexts[index], screenWidth - 40, screenHeight - 80);
    }


    /**
     * The game loop. It advances only while paintDone is set. Each frame latches keys, runs one
     * handler (pause, modal message or the screenState switch), ticks the short-message timer,
     * repaints and waits, then sleeps for the rest of frameDelay. An exception from a handler is
     * printed and the loop goes on.
     */
    public final void run() {
        while (!this.stopped) {
            long startedAt = System.currentTimeMillis();
            // hideNotify has already switched to screen 48, so nothing needs to run here while
            // hidden.
            if (this.hidden) {
                continue;
            }
            if (paintDone) {
                ++frameCounter;
                if (frameCounter > 120L) {
                    frameCounter = 0L;
                }
                latchKeys();
                try {
                    // Screen 48 is checked before the modal message, so while paused a message
                    // neither closes nor takes keys.
                    if (screenState == 48) {
                        updatePaused();
                    } else if (this.modalMessageShown) {
                        // With messageMode at 0 or 1, any key dismisses the message. At 2 it is a
                        // confirm prompt whose action is chosen by confirmCode.
                        if (this.messageMode <= 1) {
                            if (anyHeld()) {
                                this.modalMessageShown = false;
                            }
                        } else if (this.messageMode == 2) {
                            if (isPressed(262144)) {
                                if (this.confirmCode == 0) {
                                    // Confirm code 0 writes slot 2, the last of the three slots,
                                    // then marks and relabels it in the slot list.
                                    saveGame(2);
                                    this.slotUsed[2] = true;
                                    // Calendar.HOUR is 12-hour (0-11) and MINUTE is unpadded, read
                                    // in a fixed GMT+8 zone. 14:05 there yields the map name
                                    // followed by "2:5".
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                                    this.archiveNames[2] = new StringBuffer().append(map.mapName).append(calendar.get(Calendar.HOUR)).append(":")
                                            .append(calendar.get(Calendar.MINUTE)).toString();
                                    saveSlots();
                                    this.modalMessageShown = false;
                                    // The prompt closes first, and showMessage then opens a new
                                    // modal message in its place.
                                    this.showMessage("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                                }
                                if (this.confirmCode == 12345) {
                                    // Stopping ends the loop before the next frame, and run then
                                    // destroys the MIDlet.
                                    this.stopped = true;
                                    this.modalMessageShown = false;
                                }
                            }
                            if (isPressed(524288)) {
                                if (this.cancelCode == 0) {
                                    this.modalMessageShown = false;
                                }
                                if (this.cancelCode == 101) {
                                    this.modalMessageShown = false;
                                }
                            }
                        }
                    } else {
                        switch (screenState) {
                            case 48: {
                                updatePaused();
                                break;
                            }
                            case 49: {
                                handleShopInput();
                                break;
                            }
                            case 45: {
                                updateLoadMenu();
                                break;
                            }
                            // Confirm sets the timer to 0, so it reaches -1 in the same frame and
                            // moves to the next logo at once.
                            case 0: {
                                if (isPressed(32768)) {
                                    this.logoTimer = 0;
                                }
                                --this.logoTimer;
                                if (this.logoTimer >= 0) break;
                                this.logoTimer = 20;
                                ++this.logoIndex;
                                // After the last logo the images are dropped and the music prompt
                                // (38) follows.
                                if (this.logoIndex <= this.logoImages.length - 1) break;
                                this.logoImages = null;
                                screenState = 38;
                                break;
                            }
                            case 38: {
                                handleMusicPrompt();
                                break;
                            }
                            case 39: {
                                updateSplash();
                                break;
                            }
                            case 1510: {
                                updateSceneText();
                                break;
                            }
                            case 1511: {
                                updateGame();
                                break;
                            }
                            case 11111: {
                                handleMallInput();
                                break;
                            }
                            case 2000: {
                                updateGameOver();
                                break;
                            }
                            case 2012: {
                                updateDefeatMenu();
                                break;
                            }
                            // The map's sprites are sorted for 11 frames, then 1511 takes over.
                            case 222: {
                                map.sortSprites();
                                --this.openingWipeTimer;
                                if (this.openingWipeTimer >= 0) break;
                                this.openingWipeTimer = 10;
                                screenState = 1511;
                                break;
                            }
                            case 50: {
                                this.battleScreen.updateBattle();
                                break;
                            }
                            case 102: {
                                updateMusicSettings();
                                break;
                            }
                            case 104: {
                                updatePauseMenu();
                                break;
                            }
                            case 106:
                            case 107: {
                                handleListScroll();
                                break;
                            }
                            case 2009: {
                                if (isPressed(524288)) {
                                    // Once showingEnding is set (the ending), cancel leaves the
                                    // game for the main menu, as reaching the end does. Otherwise
                                    // it starts the same transition as reaching the end.
                                    if (this.showingEnding) {
                                        exitToMenu();
                                        break;
                                    } else {
                                        this.setScreen(2009, 2, 222);
                                    }
                                }
                                this.storyScrollY += 2;
                                if (this.storyScrollY <= screenHeight - 160 + this.textLines.size() * lineHeight) break;
                                if (this.showingEnding) {
                                    exitToMenu();
                                } else {
                                    this.setScreen(2009, 2, 222);
                                }
                                break;
                            }
                            case 101: {
                                handleMainMenuInput();
                                break;
                            }
                            // Screen 22 is the closing wipe before a map change. It lasts 11
                            // frames, then starts loading with 22 as the previous screen and 222
                            // as the next.
                            case 22: {
                                this.closingWipeTimer--;
                                if (this.closingWipeTimer >= 0) break;
                                this.closingWipeTimer = 10;
                                this.setScreen(22, 2, 222);
                                break;
                            }
                            // Screen 5 waits in resetPlayerMove for a confirm.
                            case 5: {
                                resetPlayerMove();
                                break;
                            }
                            case 2: {
                                updateLoading();
                                break;
                            }
                            // Screen 1 is where runPendingAction runs after a purchase finishes or
                            // is cancelled.
                            case 1: {
                                runPendingAction();
                                break;
                            }
                            case -1: {
                                updatePurchasePrompt();
                                break;
                            }
                            case -3: {
                                updateSendFailed();
                                break;
                            }
                            case -4: {
                                updateSendSuccess();
                                break;
                            }
                            case -5: {
                                updatePurchaseProgress();
                                break;
                            }
                        }
                    }
                    // The short message counts down whichever handler ran, because this step sits
                    // outside the dispatch.
                    if (this.messageShort) {
                        --this.messageTime;
                        if (this.messageTime < 0) {
                            this.messageShort = false;
                        }
                    }
                } catch (Exception exception) {
                    System.out.println("GameSystem.run");
                    exception.printStackTrace();
                }
                this.repaint();
                // serviceRepaints blocks until the pending paint has finished, so the sleep below
                // measures the whole frame.
                this.serviceRepaints();
                // Keep a fixed frame rate
                long elapsed = System.currentTimeMillis() - startedAt;
                if (elapsed < frameDelay) {
                    sleepMillis(frameDelay - elapsed);
                }
            }
        }

        // Reached only after stopped is set.
        GameCanvas.midlet.notifyDestroyed();
    }


    /**
     * The left soft key starts sending and shows the sending screen -2. Back cancels with
     * actionReady false, so runPendingAction returns to the product's source screen.
     */
    private void updatePurchasePrompt() {
        if (isPressed(262144)) {
            screenState = -2;
            inputState.sendPurchase();
        } else if (isPressed(524288)) {
            actionReady = false;
            runPendingAction();
        }
    }


    /**
     * The progress screen (-5): continue sends the next message while the screen stays, and back
     * cancels like the prompt does.
     */
    private void updatePurchaseProgress() {
        if (isPressed(262144)) {
            inputState.sendPurchase();
        } else if (isPressed(524288)) {
            actionReady = false;
            runPendingAction();
        }
    }


    /**
     * Continue on the send-failed screen (-3) sends again and shows the purchase prompt (-1)
     * until InputState's answer moves the screen on. Cancel clears actionReady and runs
     * runPendingAction, which backs out.
     */
    private void updateSendFailed() {
        if (isPressed(262144)) {
            inputState.sendPurchase();
            screenState = -1;
        } else if (isPressed(524288)) {
            actionReady = false;
            runPendingAction();
        }
    }


    /**
     * Back from the success screen goes to screen 1, where runPendingAction runs on the next
     * frame.
     */
    private void updateSendSuccess() {
        if (isPressed(524288)) {
            screenState = 1;
        }
    }


    /**
     * Back jumps splashFrame to 136, so it becomes 137 and leaves in the same frame. The intro
     * images are then dropped.
     */
    private void updateSplash() {
        if (isPressed(524288)) {
            this.splashFrame = 136;
        }

        ++this.splashFrame;
        if (this.splashFrame > 136) {
            screenState = 101;
            this.introCurtainImage = null;
            this.bgImage = null;
        }
    }


    /**
     * The three slots wrap between 2 and 0. slotUsed marks slots that hold a save, and an empty
     * slot shows a message instead of loading.
     */
    private void updateLoadMenu() {
        if (isPressed(2048)) {
            --this.saveSlotIndex;
            if (this.saveSlotIndex < 0) {
                this.saveSlotIndex = 2;
            }
        }

        if (isPressed(4096)) {
            ++this.saveSlotIndex;
            if (this.saveSlotIndex > 2) {
                this.saveSlotIndex = 0;
            }
        }

        if (isPressed(32768) || isPressed(262144)) {
            if (this.slotUsed[this.saveSlotIndex]) {
                // The main menu images are released before loading. The load itself happens in
                // updateLoading when it sees 45 as the previous screen at tick 5.
                releaseImages();
                this.setScreen(45, 2, 222);
                // Track 1 is prepared but stopped. updateLoading stops it again at tick 9 and
                // resumes it at tick 0 when music is enabled.
                switchMusic(1);
            } else {
                showMessage("\u65e0\u5b58\u6863", 0, 0, 0, true);
            }
        }

        if (isPressed(524288)) {
            screenState = 101;
        }
    }


    /**
     * Mode 0 leaves after captionGlyphCount * ticksPerGlyph + 20 frames. Any other mode leaves
     * when drawCaptionScroll sets captionScrollDone. Both drop the background.
     */
    private void updateSceneText() {
        if (this.dialogMode == 0) {
            ++this.captionTimer;
            // With captionGlyphCount 10 and ticksPerGlyph 3, the scene leaves once captionTimer
            // exceeds 50, on the 51st frame. Other modes wait for captionScrollDone.
            if (this.captionTimer > this.captionGlyphCount * ticksPerGlyph + 20) {
                this.captionTimer = 0;
                screenState = 1511;
                this.hasBackground = false;
                this.background = null;
            }
        } else if (captionScrollDone) {
            screenState = 1511;
            this.hasBackground = false;
            this.background = null;
        }
    }

    /**
     * The left soft key buys the revive product 2. Back tears the game down and shows the end
     * screen 2000 with track 3.
     */
    private void updateDefeatMenu() {
        if (isPressed(262144)) {
            startAction(2);
        }

        if (isPressed(524288)) {
            releaseResources();
            screenState = 2000;
            switchMusic(3);

            if (musicEnabled) {
                resumeMusic();
            }
        }
    }

    /**
     * Variant 17 builds an ItemSprite and every other variant a BattleScene. All start hidden with
     * linkId -1 and go into both entity lists.
     */
    public static void addSprite(int variant, int x, int y, int spriteId, boolean asEnemy) {
        BattleScene sprite;

        if (variant == 17) {
            sprite = new ItemSprite(variant);
        } else {
            sprite = new BattleScene(variant);
        }

        sprite.linkId = -1;
        sprite.setPosition(x, y);
        sprite.id = spriteId;
        sprite.visible = false;
        entities.addElement(sprite);
        allSprites.addElement(sprite);
    }

    private void updateActors() {
        int index;

        for (index = 0; index < actorList.size(); ++index) {
            Actor actor = (Actor) actorList.elementAt(index);
            actor.update();
            if (actor.dead) {
                deadActors.addElement(actor);
            }
        }

        // Dead actors are removed only after the update loop, so removing one never shifts the
        // indices the loop is still using.
        for (index = 0; index < deadActors.size(); ++index) {
            for (int actorIndex = 0; actorIndex < actorList.size(); ++actorIndex) {
                if (actorList.elementAt(actorIndex) == deadActors.elementAt(index)) {
                    Actor actor = (Actor) actorList.elementAt(actorIndex);
                    actor.release();
                    actorList.removeElement(actor);
                    break;
                }
            }
        }

        deadActors.removeAllElements();
    }

    /**
     * loadingTimer counts 10 down to -1 and drives the steps. At 9 memory is collected and music
     * stopped, at 8 the player and scene are reset, at 5 the target is loaded, and at 0 music
     * resumes if enabled.
     */
    private void updateLoading() {
        --this.loadingTimer;

        // On expiry the timer restarts at 10, and setScreen is called again with the stored
        // previousScreen and nextScreen.
        if (this.loadingTimer < 0) {
            this.loadingTimer = 10;
            this.setScreen(this.previousScreen, this.nextScreen, this.nextScreen);
        }

        // A map change (22 to 222). At tick 8 the hero is put on the target tile's centre and
        // stopped, and markers, dialog, portraits, pan and letterbox are reset. At tick 5 scripts
        // stop and the target map loads.
        if (this.previousScreen == 22 && this.nextScreen == 222) {
            if (this.loadingTimer == 8) {
                hero.setPosition(this.playerTileX * 16 + 8, this.playerTileY * 16 + 8);
                hero.dx = 0;
                hero.dy = 0;
                hero.moving = 0;
                hero.resetPose();

                for (int index = 0; index < encounterMarkers.size(); ++index) {
                    ((Effect) encounterMarkers.elementAt(index)).dispose();
                }

                encounterMarkers.removeAllElements();
                this.dialogVisible = false;
                this.revealedChars = 0;
                clearPortraits();
                this.panTargetId = 0;
                this.barHeight = 0;
                this.viewport[0] = 0;
                this.viewport[1] = 0;
                this.viewport[2] = screenWidth;
                this.viewport[3] = screenHeight;
            }

            if (this.loadingTimer == 5) {
                this.scriptRunner.stop();
                map.load(this.targetMap, hero);
            }
        }

        // With nextScreen 50, battlePending selects restoring from battleTeams and battleFlag
        // instead of starting a new game.
        if (this.nextScreen == 50 && this.loadingTimer == 5) {
            if (this.battlePending) {
                createScriptBattle();
                this.battlePending = false;
            } else {
                createEncounterBattle();
            }

            switchMusic(2);
        }

        // Loading from the main menu's load screen (45) reads saveSlotIndex without releasing
        // anything first.
        if (this.previousScreen == 45 && this.loadingTimer == 5) {
            this.scriptRunner.stop();
            this.loadGame(this.saveSlotIndex, false);
        }

        // Loading from the pause menu's archive page first releases the running game, then reads
        // archiveIndex.
        if (this.previousScreen == 104 && this.nextScreen == 222 && this.loadingTimer == 5) {
            releaseResources();
            this.loadGame(this.archiveIndex, false);
        }

        // A new game is built when the story scroll (2009) leads into the map.
        if (this.previousScreen == 2009 && this.nextScreen == 222 && this.loadingTimer == 5) {
            setupNewGame();
        }

        // Memory is collected and the music stopped at tick 9, the first tick, before any of the
        // loads above run at ticks 8 and 5.
        if (this.loadingTimer == 9) {
            System.gc();
        }

        if (this.loadingTimer == 9) {
            stopMusic();
        }

        if (this.loadingTimer == 0 && musicEnabled) {
            resumeMusic();
        }
    }

    /**
     * The party is every character whose partyFlags entry is 1, and the enemies are rolled from
     * encounterLevel. The hero is stopped so it doesn't keep walking once the battle ends.
     */
    private void createEncounterBattle() {
        this.battleScreen = new BattleScreen(this);
        int[] partyIds = this.collectPartyIds();
        int[] enemyIds = this.rollEnemyIds();
        this.battleScreen.initActors(partyIds, enemyIds, false);
        hero.initialize();
        hero.dx = 0;
        hero.dy = 0;
        hero.moving = 0;
        hero.resetPose();
    }

    /**
     * battleTeams is a comma list of a count, that many ids, a second count, then that many ids.
     * For example, "2,5,7,1,3" gives a first team {5,7} and a second team {3}. A non-numeric entry
     * throws NumberFormatException and a short list throws ArrayIndexOutOfBoundsException; both
     * reach the run loop's catch.
     */
    private void createScriptBattle() {
        boolean storyBattle = false;

        // "T" or "Y" makes a story battle, one that losing does not end the game, and "Y" also
        // sets the static restoreTypeY, which nothing here clears.
        if (this.battleFlag.equals("T")) {
            storyBattle = true;
        }

        if (this.battleFlag.equals("Y")) {
            storyBattle = true;
            restoreTypeY = true;
        }

        // Comma-separated: first count, its ids, second count, its ids
        String[] segments = split(this.battleTeams, ",");
        int[] values = new int[segments.length];

        for (int index = 0; index < segments.length; ++index) {
            values[index] = Integer.valueOf(segments[index]);
        }

        int cursor = 0;
        int firstTeamSize = values[cursor++];
        int[] firstTeam = new int[firstTeamSize];

        for (int index = 0; index < firstTeamSize; ++index) {
            firstTeam[index] = values[cursor++];
        }

        int secondTeamSize = values[cursor++];
        int[] secondTeam = new int[secondTeamSize];

        for (int index = 0; index < secondTeamSize; ++index) {
            secondTeam[index] = values[cursor++];
        }

        this.battleScreen = new BattleScreen(this);
        this.battleScreen.initActors(firstTeam, secondTeam, storyBattle);
    }

    /**
     * Reads /debug.property as key=value lines. With debugOn=true it builds a test game from the
     * file: start map and tile, quests up to nowmission, gear, level and party. Otherwise, or if
     * reading fails, it builds the normal start. Both paths create the hero and map and prepare
     * track 1.
     */
    private void setupNewGame() {
        this.releaseImages();
        boolean debug = false;
        String mapName = "";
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
            int slot;
            int i;
            String line;
            DataInputStream dis = DialogRenderer.openStream("/debug.property");
            byte[] bytes = new byte[dis.available()];
            dis.read(bytes);
            dis.close();
            data = new String(bytes);
            // Lines are split on CRLF, and each line on '=' into a key and a value. An unknown key
            // is skipped.
            String[] lines = split(data, "\r\n");
            for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                line = lines[lineIndex];
                String[] parts = split(line, "=");
                if (parts[0].equals("debugOn")) {
                    debug = parts[1].equals("true");
                    System.out.println(new StringBuffer().append("debug=================================================").append(parts[1]).toString());
                    continue;
                }
                if (parts[0].equals("mapName")) {
                    mapName = parts[1];
                    continue;
                }
                if (parts[0].equals("movieName")) {
                    String movieName = parts[1];
                    continue;
                }
                if (parts[0].equals("debugType")) {
                    String debugType = parts[1];
                    continue;
                }
                if (parts[0].equals("bornX")) {
                    x = Integer.parseInt(parts[1]);
                    continue;
                }
                if (parts[0].equals("bornY")) {
                    y = Integer.parseInt(parts[1]);
                    continue;
                }
                if (parts[0].equals("mode")) {
                    Integer.parseInt(parts[1]);
                    continue;
                }
                if (parts[0].equals("item")) {
                    mast = parts[1].equals("0") ? 0 : 1;
                    continue;
                }
                if (parts[0].equals("mission")) {
                    String[] missionIds = split(parts[1], " ");
                    vMission = new Vector();
                    for (i = 0; i < missionIds.length; ++i) {
                        vMission.addElement(new Integer(Integer.parseInt(missionIds[i])));
                    }
                    mission = new int[vMission.size()];
                    for (i = 0; i < vMission.size(); ++i) {
                        mission[i] = (Integer) vMission.elementAt(i);
                    }
                    continue;
                }
                if (parts[0].equals("nowmission")) {
                    nowmission = Integer.parseInt(parts[1]);
                    continue;
                }
                if (parts[0].equals("level")) {
                    System.out.println(parts[1]);
                    level = Integer.parseInt(parts[1]);
                    continue;
                }
                // The party value holds three '|'-separated flags, which replace partyFlags once
                // the hero is built.
                if (!parts[0].equals("duiwu")) continue;
                parts = split(parts[1], "|");
                slot = 0;
                while (slot < 3) {
                    duiwu[slot] = Integer.parseInt(parts[slot]);
                    ++slot;
                }
                bDuiwu = true;
            }
        } catch (Exception e) {
            debug = false;
        }
        if (debug) {
            // nowmission is reused below as a loop counter, so the configured value lives only in
            // index from here on.
            int index = nowmission;
            if (index >= 0) {
                // Every quest before the configured one is reset and the configured quest is
                // activated.
                for (nowmission = 0; nowmission < index; ++nowmission) {
                    quests[nowmission].reset();
                }
                quests[index].activate();
            }
            this.inventory = new Inventory();
            // The debug kit holds two of each equipment from 15 to 20 and ten of every item.
            index = 15;
            while (index < 21) {
                this.inventory.add(equips[index]);
                this.inventory.add(equips[index]);
                ++index;
            }
            index = 0;
            while (index < items.length) {
                nowmission = 0;
                while (nowmission < 10) {
                    this.inventory.add(items[index]);
                    ++nowmission;
                }
                ++index;
            }
            // A configured level rebuilds every character at that level with 100 HP. Otherwise all
            // start at level 1.
            if (level != -1) {
                for (index = 0; index < characters.length; ++index) {
                    characters[index] = new PlayerCharacter();
                    characters[index].init(index, level);
                    characters[index].hp = 100;
                }
            } else {
                index = 0;
                while (index < characters.length) {
                    characters[index] = new PlayerCharacter();
                    characters[index].init(index, 1);
                    ++index;
                }
            }
            this.barHeight = 0;
            GameCanvas.hero = new Hero();
            GameCanvas.hero.setPosition(x * 16 + 8, y * 16 + 8);
            GameCanvas.entities.addElement(GameCanvas.hero);
            GameCanvas.allSprites.addElement(GameCanvas.hero);
            partyFlags[0] = 1;
            if (bDuiwu) {
                index = 0;
                while (index < 3) {
                    partyFlags[index] = duiwu[index];
                    ++index;
                }
            }
            GameCanvas.map = new TileMap();
            // The map file name is the configured name plus ".map". The debug path does not call
            // loadTaskTable or loadChestTable.
            GameCanvas.map.setup(GameCanvas.map.load(new StringBuffer().append(mapName).append(".map").toString()), GameCanvas.hero);
            GameCanvas.mapController = new MapController(GameCanvas.map);
            this.switchMusic(1);
            this.setScreen(2009, 2, 222);
        } else {
            this.inventory = new Inventory();
            int i = 0;
            while (i < items.length) {
                // The normal start kit: five each of items 0 and 3, 101 of item 7, and equipment 0
                // and 16.
                if (i == 0 || i == 3) {
                    this.inventory.add(items[i]);
                    this.inventory.add(items[i]);
                    this.inventory.add(items[i]);
                    this.inventory.add(items[i]);
                    this.inventory.add(items[i]);
                }
                if (i == 7) {
                    for (int count = 0; count < 100; ++count) {
                        this.inventory.add(items[i]);
                    }
                    this.inventory.add(items[i]);
                }
                ++i;
            }
            this.inventory.add(equips[0]);
            this.inventory.add(equips[16]);
            i = 0;
            while (i < characters.length) {
                characters[i] = new PlayerCharacter();
                characters[i].init(i, 1);
                ++i;
            }
            i = 0;
            // Every equipment slot of every character starts empty.
            while (i < equipGrid.length) {
                nowmission = 0;
                while (nowmission < equipGrid[i].length) {
                    equipGrid[i][nowmission] = null;
                    ++nowmission;
                }
                ++i;
            }
            // Task and chest tables are loaded before the hero and map are created.
            loadTaskTable();
            loadChestTable();
            GameCanvas.hero = new Hero();
            GameCanvas.hero.setPosition(this.startCol * 16 + 8, this.startRow * 16 + 8);
            GameCanvas.hero.setDirection(this.startDir);
            GameCanvas.entities.addElement(GameCanvas.hero);
            GameCanvas.allSprites.addElement(GameCanvas.hero);
            partyFlags[0] = 1;
            GameCanvas.map = new TileMap();
            GameCanvas.map.setup(GameCanvas.map.load(new StringBuffer().append(this.startMapName).append(".map").toString()), GameCanvas.hero);
            GameCanvas.mapController = new MapController(GameCanvas.map);
            this.switchMusic(1);
        }
    }

    /**
     * Strips colour markers and records them in charColors, then wraps the plain text. A line
     * closes at '|', which is dropped, or once it is already wider than pageWidth minus one
     * full-width character. Resets the page, character index and colour.
     */
    private void layoutPageText(String text, int pageWidth, int pageHeight) {
        this.textLines = null;
        this.textLines = new Vector();
        this.textLines.removeAllElements();
        StringBuffer src = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) continue;
            src.append(text.charAt(i));
        }
        String plain = src.toString();
        // charColors is indexed by the position among drawn characters. A colour code is stored at
        // the index of the character that follows it, and if two codes are adjacent the later one
        // wins. One slot more holds a code that ends the text.
        this.charColors = new char[plain.length() + 1];
        int realIndex = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) {
                this.charColors[realIndex] = text.charAt(i);
                continue;
            }
            if (text.charAt(i) == '|') continue;
            ++realIndex;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < plain.length(); ++i) {
            // The width test runs before appending, so a line closes only after it has passed
            // pageWidth - charWidth. With charWidth 12 and pageWidth 200, a line closes once it
            // passes 188 px, so it can reach about 200.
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
        // The last line is always added, even when it is empty.
        this.textLines.addElement(temp.toString());
        // 5 lines at 2 per page give 5 / 2 + 1 = 3 pages. 4 lines give 4 / 2 + 1 = 3, reduced to 2
        // because they divide evenly.
        this.pageCount = this.textLines.size() / this.linesPerPage + 1;
        if (this.textLines.size() % this.linesPerPage == 0) {
            this.pageCount--;
        }
        this.currentPage = 0;
        this.charIndex = 0;
        this.currentColor = 16777215;
    }

    /**
     * The same marker handling and wrapping as layoutPageText, into dialogLines, with a right
     * margin of at least 20 px. It then drops an empty last line and sizes and centres boxX, boxY,
     * boxW and boxH.
     */
    private void layoutTextBox(String text, int width) {
        this.dialogLines = null;
        this.dialogLines = new Vector();
        this.dialogLines.removeAllElements();
        StringBuffer src = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) continue;
            src.append(text.charAt(i));
        }
        String plain = src.toString();
        this.charColors = new char[plain.length() + 1];
        int realIndex = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (ColorTable.indexOf(text.charAt(i)) != -1) {
                this.charColors[realIndex] = text.charAt(i);
                continue;
            }
            if (text.charAt(i) == '|') continue;
            ++realIndex;
        }
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < plain.length(); ++i) {
            if (GameCanvas.font.stringWidth(temp.toString()) > width - (GameCanvas.charWidth > 20 ? GameCanvas.charWidth : 20) || plain.charAt(i) == '|') {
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
        // Text ending in '|' leaves an empty last line, which is removed so the box isn't one line
        // too tall.
        if (((String) this.dialogLines.lastElement()).length() == 0) {
            this.dialogLines.removeElement(this.dialogLines.lastElement());
        }
        this.charIndex = 0;
        this.currentColor = 16777215;

        if (this.dialogLines.size() == 1) {
            // A single line sizes the box to its character count times charWidth plus 20: 4
            // characters at 12 px give 68 px. Longer text takes width + 10.
            this.boxW = ((String) this.dialogLines.elementAt(0)).length() * GameCanvas.charWidth + 20;
        } else {
            this.boxW = width + 10;
        }
        // Two lines of 14 px give a box 2 * 14 + 10 = 38 px tall.
        this.boxH = this.dialogLines.size() * GameCanvas.lineHeight + 10;
        // 居中显示
        this.boxX = GameCanvas.screenWidth / 2 - this.boxW / 2;
        this.boxY = GameCanvas.screenHeight / 2 - this.boxH / 2;
    }

    /**
     * captionType "0" builds the vertical glyph columns, with an optional background image. Any
     * other value lays the text out for scrolling. Both switch to screen 1510 and fill the mask
     * with semi-transparent black.
     */
    public void showCaption(String text, String imageName, String captionType) {
        if (captionType.equals("0")) {
            this.dialogMode = 0;
            if (!imageName.equals("")) {
                this.hasBackground = true;
                this.background = GameCanvas.loadImage(new StringBuffer().append("/").append(imageName).append(".png").toString());
            }
            this.sentences = null;
            this.sentences = new Vector();
            this.sentences.removeAllElements();
            StringBuffer stringbuffer = new StringBuffer();
            for (int i = 0; i < text.length(); ++i) {
                // Either split character closes the current sentence and is itself dropped. Two
                // split characters in a row keep an empty sentence, which becomes an empty column.
                if (text.charAt(i) == '\uff0c' || text.charAt(i) == '\u3002') {
                    this.sentences.addElement(stringbuffer.toString());
                    stringbuffer.delete(0, stringbuffer.toString().length());
                    if (text.charAt(i) != '\uff0c' && text.charAt(i) != '\u3002') {
                        stringbuffer.append(text.charAt(i));
                    }
                    continue;
                }
                stringbuffer.append(text.charAt(i));
            }
            this.sentences.addElement(stringbuffer.toString());
            // One column per sentence. drawScene places column i 30 px further left than column i
            // - 1.
            this.glyphColumns = new char[this.sentences.size()][];
            for (int i = 0; i < this.glyphColumns.length; ++i) {
                String line = (String) this.sentences.elementAt(i);
                this.glyphColumns[i] = line.toCharArray();
            }
            int charCount = 0;
            // captionGlyphCount ends as the total character count of all sentences, not counting
            // the split characters.
            for (int i = 0; i < this.glyphColumns.length; ++i) {
                for (int j = 0; j < this.glyphColumns[i].length; ++j) {
                    ++charCount;
                }
            }
            this.captionGlyphCount = charCount;
        } else {
            this.dialogMode = 1;
            this.captionScrollY = 0;
            this.captionScrollDone = false;
            // Page text is wrapped to captionScrollRect's width, which is 200 on the default
            // 240x320 screen.
            this.layoutPageText(text, this.captionScrollRect[2], this.captionScrollRect[3]);
        }
        // Entering the scene this way skips setScreen, so key state is not cleared.
        GameCanvas.screenState = 1510;
        for (int i = 0; i < GameCanvas.pixelBuffer.length; ++i) {
            GameCanvas.pixelBuffer[i] = 0x88000000;
        }
    }

    /**
     * The same wrapping as layoutTextBox but without colour markers, into infoLines. The last
     * piece is always added, so empty text gives one empty line.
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
        // A new pan is ignored while one is running; cameraPanning serves as the pan-in-progress
        // flag that updateCameraPan clears.
        if (!this.cameraPanning) {
            this.panTargetId = targetId;
            BattleScene target = null;
            // Scans entities for the target id. If none matches, target is left as the last entity
            // scanned.
            for (int i = 0; i < GameCanvas.entities.size(); ++i) {
                target = (BattleScene) GameCanvas.entities.elementAt(i);
                if (target.id == targetId) {
                    break;
                }
            }
            int x = target.x;
            int y = target.y;
            this.cameraPanning = true;
            // A target id of 0 reuses the current camera instead of starting a new one at the
            // hero's position.
            if (targetId != 0) {
                GameCanvas.camera = new Camera();
                GameCanvas.camera.setPosition(GameCanvas.hero.x, GameCanvas.hero.y);
            }
            this.panTargetX = x;
            this.panTargetY = y;
            // 定点坐标（乘以1000），分20步移动到目标
            GameCanvas.camera.speedY = (this.panTargetY * 1000 - GameCanvas.camera.fixedY) / 20;
            GameCanvas.camera.speedX = (this.panTargetX * 1000 - GameCanvas.camera.fixedX) / 20;
            return;
        }
    }

    /**
     * Each frame the camera moves a twentieth of the remaining distance in fixed point. Going from
     * 0 to 200 px, the first step is 10 px and the next 9.5 px.
     */
    public void updateCameraPan() {
        GameCanvas.camera.speedY = (this.panTargetY * 1000 - GameCanvas.camera.fixedY) / 20;
        GameCanvas.camera.speedX = (this.panTargetX * 1000 - GameCanvas.camera.fixedX) / 20;
        GameCanvas.camera.fixedX += GameCanvas.camera.speedX;
        GameCanvas.camera.fixedY += GameCanvas.camera.speedY;
        GameCanvas.camera.x = GameCanvas.camera.fixedX / 1000;
        GameCanvas.camera.y = GameCanvas.camera.fixedY / 1000;
        // Because the steps shrink toward zero, the pan ends by snapping to the target once the
        // camera is strictly within 16 px on both axes. Without this snap it could stall short of
        // the target, and cameraPanning would stay true.
        if (GameCanvas.camera.x > this.panTargetX - 16 && GameCanvas.camera.x < this.panTargetX + 16
                && GameCanvas.camera.y > this.panTargetY - 16 && GameCanvas.camera.y < this.panTargetY + 16) {
            this.cameraPanning = false;
            GameCanvas.camera.x = this.panTargetX;
            GameCanvas.camera.y = this.panTargetY;
        }
        // 地图比屏幕宽时才横向滚动
        if (TileMap.cols * TileMap.tileWidth > GameCanvas.screenWidth) {
            // The view scrolls only while the camera is past the screen middle in the direction it
            // moves. It then moves by the same step and is clamped to the map's edges.
            if (GameCanvas.camera.getX() - GameCanvas.cameraX < GameCanvas.screenWidth / 2 && GameCanvas.camera.speedX < 0) {
                // Both previous values are saved before the change, so prevCameraX/prevCameraY
                // always describe the same pre-update view when map.scroll runs.
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                GameCanvas.cameraX += GameCanvas.camera.speedX / 1000;
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                if (GameCanvas.cameraX <= 0) {
                    GameCanvas.cameraX = 0;
                }
                GameCanvas.map.scroll();
            }
            if (GameCanvas.camera.getX() - GameCanvas.cameraX > GameCanvas.screenWidth / 2 && GameCanvas.camera.speedX > 0) {
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                GameCanvas.cameraX += GameCanvas.camera.speedX / 1000;
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                if (GameCanvas.cameraX >= TileMap.cols * TileMap.tileWidth - GameCanvas.screenWidth) {
                    GameCanvas.cameraX = TileMap.cols * TileMap.tileWidth - GameCanvas.screenWidth;
                }
                GameCanvas.map.scroll();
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
                GameCanvas.map.scroll();
            }
            if (GameCanvas.camera.getY() - GameCanvas.cameraY > GameCanvas.screenHeight / 2 && GameCanvas.camera.speedY > 0) {
                GameCanvas.prevCameraY = GameCanvas.cameraY;
                GameCanvas.cameraY += GameCanvas.camera.speedY / 1000;
                GameCanvas.prevCameraX = GameCanvas.cameraX;
                if (GameCanvas.cameraY >= TileMap.rows * TileMap.tileHeight - GameCanvas.screenHeight) {
                    GameCanvas.cameraY = TileMap.rows * TileMap.tileHeight - GameCanvas.screenHeight;
                }
                GameCanvas.map.scroll();
            }
        }
    }

    /**
     * Shop input. shopTopMenu true is the top menu, where shopActionIndex 0 is buy, 1 is sell and 2
     * is leave. shopKind 0 selects consumables; any other value selects equipment.
     */
    public void handleShopInput() {
        if (this.shopTopMenu) {
            if (GameCanvas.isPressed(2048)) {
                --this.shopActionIndex;
                if (this.shopActionIndex < 0) {
                    this.shopActionIndex = 2;
                }
            }
            if (GameCanvas.isPressed(4096)) {
                ++this.shopActionIndex;
                if (this.shopActionIndex > 2) {
                    this.shopActionIndex = 0;
                }
            }
            if (GameCanvas.isPressed(32768)) {
                switch (this.shopActionIndex) {
                    case 0: {
                        if (this.shopKind == 0) {
                            this.itemList = this.collectGoods(0);
                        } else {
                            this.itemList = this.collectGoods(1);
                        }
                        // The buy list holds Goods directly and is indexed without an emptiness
                        // check, so selectedRow must be valid for the new list.
                        this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedRow);
                        wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                        this.shopTopMenu = false;
                        break;
                    }
                    case 1: {
                        if (this.shopKind == 0) {
                            this.itemList = this.inventory.consumables;
                        } else {
                            this.itemList = this.inventory.equipment;
                        }
                        if (this.itemList.size() > 0) {
                            this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedRow)).goods;
                            // The sale price is a quarter of the price, rounded down: a price of
                            // 150 sells for 37.
                            wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7:").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                        } else {
                            wrapLines("\u65e0\u8bf4\u660e", this.infoRect[2]);
                        }
                        this.shopTopMenu = false;
                        break;
                    }
                    case 2: {
                        this.shopTopMenu = true;
                        GameCanvas.screenState = 1511;
                        break;
                    }
                }
                this.menuDirty = false;
                return;
            }
        } else if (this.shopActionIndex == 0) {
            if (this.confirmPending) {
                if (GameCanvas.isPressed(262144)) {
                    // Buying needs strictly more gold than the price, so exactly enough gold shows
                    // the not-enough message. The item is added to the inventory after the gold is
                    // taken.
                    if (PlayerCharacter.gold > this.selectedGoods.price) {
                        PlayerCharacter.gold -= this.selectedGoods.price;
                        this.inventory.add(this.selectedGoods);
                    } else {
                        this.showMessage("\u94b1\u4e0d\u591f", 0, 0, 0, true);
                    }
                    this.confirmPending = false;
                }
                if (GameCanvas.isPressed(524288)) {
                    this.confirmPending = false;
                    return;
                }
            } else {
                if (GameCanvas.isPressed(2048)) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                    }
                    this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedRow);
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                    // shopScroll is the first visible row. It moves only when the cursor leaves the
                    // middle, and it stays within 0..size-3.
                    if (this.selectedRow <= this.itemList.size() - 1 - 2 && this.shopScroll > 0) {
                        --this.shopScroll;
                    }
                }
                if (GameCanvas.isPressed(4096)) {
                    if (this.selectedRow < this.itemList.size() - 1) {
                        ++this.selectedRow;
                    }
                    this.selectedGoods = (Goods) this.itemList.elementAt(this.selectedRow);
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u4ef7\u683c:").append(this.selectedGoods.price).toString(), this.infoRect[2]);
                    if (this.selectedRow >= 2 && this.shopScroll < this.itemList.size() - 3) {
                        ++this.shopScroll;
                    }
                }
                if (GameCanvas.isPressed(32768)) {
                    this.confirmPending = true;
                    // 提示是否购买
                    layoutTextBox(new StringBuffer().append("\u662f\u5426\u8d2d\u4e70").append(this.selectedGoods.name).append("?|\u9700\u8981\u82b1\u8d39\u91d1\u94b1").append(String.valueOf(this.selectedGoods.price)).append("\u4e2a").toString(), (GameCanvas.screenWidth - 50));
                }
                if (GameCanvas.isPressed(524288)) {
                    GameCanvas.screenState = 1511;
                    this.shopTopMenu = true;
                }
            }
        } else if (this.confirmPending) {
            if (GameCanvas.isPressed(262144)) {
                this.inventory.remove(this.selectedGoods);
                // Selling adds a quarter of the price. The inventory entry is removed first, so
                // the list shrinks before the cursor is corrected.
                PlayerCharacter.gold += this.selectedGoods.price / 4;
                // The cursor and scroll are pulled back the same way refreshItemSelection does for
                // the bag.
                if (this.selectedRow > this.itemList.size() - 1) {
                    --this.selectedRow;
                }
                if (this.selectedRow < 0) {
                    this.selectedRow = 0;
                }
                if (this.shopScroll > this.itemList.size() - 3 && this.shopScroll > 0) {
                    --this.shopScroll;
                }
                String desc = "\u65e0\u5c5e\u6027";
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedRow)).goods;
                    desc = new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString();
                }
                wrapLines(desc, this.infoRect[2]);
                this.confirmPending = false;
            }
            if (GameCanvas.isPressed(524288)) {
                this.confirmPending = false;
                return;
            }
        } else {
            if (GameCanvas.isPressed(2048)) {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                }
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedRow)).goods;
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                }
                if (this.selectedRow <= this.itemList.size() - 1 - 2 && this.shopScroll > 0) {
                    --this.shopScroll;
                }
            }
            if (GameCanvas.isPressed(4096)) {
                if (this.selectedRow < this.itemList.size() - 1) {
                    ++this.selectedRow;
                }
                if (this.itemList.size() > 0) {
                    this.selectedGoods = ((GoodsSlot) this.itemList.elementAt(this.selectedRow)).goods;
                    wrapLines(new StringBuffer().append(this.selectedGoods.description).append("\u552e\u4ef7\uff1a").append(this.selectedGoods.price / 4).toString(), this.infoRect[2]);
                }
                if (this.selectedRow >= 2 && this.shopScroll < this.itemList.size() - 3) {
                    ++this.shopScroll;
                }
            }
            if (GameCanvas.isPressed(32768)) {
                if (this.itemList.size() > 0) {
                    this.confirmPending = true;
                    layoutTextBox(new StringBuffer().append("\u662f\u5426\u51fa\u552e").append(this.selectedGoods.name).append("?|\u83b7\u5f97\u91d1\u94b1").append(String.valueOf(this.selectedGoods.price / 4)).append("\u4e2a").toString(), (GameCanvas.screenWidth - 50));
                }
            }
            if (GameCanvas.isPressed(524288)) {
                GameCanvas.screenState = 1511;
                this.shopTopMenu = true;
            }
        }
    }

    /**
     * kind 0 collects items whose kind is below 7 and passes isShopCategory; any other value
     * collects equips whose kind passes it.
     */
    private Vector collectGoods(int kind) {
        Vector aList = new Vector();
        if (kind == 0) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i].kind >= 7 || !this.isShopCategory(items[i].kind)) continue;
                aList.addElement(items[i]);
            }
        } else {
            for (int i = 0; i < equips.length; ++i) {
                if (!this.isShopCategory(equips[i].kind)) continue;
                aList.addElement(equips[i]);
            }
        }
        return aList;
    }

	/**
	 * Linear lookup in shopCategories, which openShop must have set.
	 */
	private boolean isShopCategory(int kind)
	{
		for (int i = 0; i < shopCategories.length; i++)
		{
			if (shopCategories[i] == kind) return true;
		}
		return false;
	}

	/**
	 * Confirm first reveals the whole page and then turns to the next page. Back closes the dialog
	 * at once. Every portrait updates each frame.
	 */
	public void updateDialog()
	{
		if (isPressed(32768))
		{
			int charCount = 0;
			// Each page shows linesPerPage (two) lines, so page p covers lines 2p and 2p+1. With 3
			// lines, page 1 has end clamped from 4 to 3.
			int end = currentPage * linesPerPage + linesPerPage;
			if (end > textLines.size())
			{
				end = textLines.size();
			}
			for (int k = currentPage * linesPerPage; k < end; k++)
			{
				charCount += ((String) textLines.elementAt(k)).length();
			}
			// first press reveals the whole page, the next one turns to the following page
			if (revealedChars < charCount)
			{
				// Setting revealedChars to exactly charCount would make neither branch fire on the next
				// press, so the extra 1 is what lets that press turn the page.
				revealedChars = charCount + 1;
			} else if (revealedChars > charCount)
			{
				currentPage++;
				revealedChars = 0;
				typeWriteSpeed = 0;
				// The dialog closes once the page index reaches pageCount, after the last page has
				// been fully revealed and confirmed.
				if (currentPage >= pageCount)
				{
					dialogVisible = false;
				}
			}
		}

		if (isPressed(524288))
		{
			dialogVisible = false;
			revealedChars = 0;
		}
		// Once the page is fully revealed, the portrait of the current speaker is told to finish.
		if (revealedChars > countDialogChars())
		{
			for (int i = 0; i < portraits.length; i++)
			{
				if (portraits[i] != null)
				{
					if (portraits[i].stageId == speakerId)
					{
						portraits[i].finish();
					}
				}
			}
		}

		for (int i = 0; i < portraits.length; i++)
		{
			if (portraits[i] != null) portraits[i].update();
		}
	}

	/**
	 * The same count that updateDialog computes inline: the characters on the current page's
	 * lines.
	 */
	private int countDialogChars()
	{
		int charCount = 0;
		int end = currentPage * linesPerPage + linesPerPage;
		if (end > textLines.size()) end = textLines.size();
		for (int k = currentPage * linesPerPage; k < end; k++)
			charCount += ((String) textLines.elementAt(k)).length();
		return charCount;
	}

	
	/**
	 * Screen 5 waits for a confirm, then stops the hero and moves to screen 3, which only paints.
	 */
	public void resetPlayerMove()
	{
		if (isPressed(32768))
		{
			hero.dx = 0;
			hero.dy = 0;
			setScreen(5, 3, 3);
		}
	}

	/**
	 * Each marker updates every frame even with noEncounter set, and only the collision test is
	 * skipped then.
	 */
	private void checkEncounters()
	{
		if (!playerControl) return;

		for (int i = 0; i < encounterMarkers.size(); i++)
		{
			Effect effect = (Effect) encounterMarkers.elementAt(i);

			effect.update();

			if (effect.active && !noEncounter)
			{
				// The hero's 12x8 box against the marker's 16x16 box, both centred on their
				// positions.
				if (rectsOverlap(hero.x - 6, hero.y - 4, 12, 8, effect.x - 8, effect.y - 8, 16, 16))
				{
					// Starts loading toward battle 50. updateLoading builds the battle at tick 5
					// using encounterLevel, which is set just below, before that tick comes.
					setScreen(3, 2, 50);

					effect.active = false;

					// The level of the touched encounter becomes the base for rolling its enemies.
					encounterLevel = effect.level;
				}
			}
		}
	}

	private int[] rollEnemyIds()
	{
		int partySize = 0;

		for (int i = 0; i < partyFlags.length; i++)
		{
			if (partyFlags[i] == 1) partySize++;
		}

		// Math.abs(nextInt() % 2) is 0 or 1. Exactly one party member gives 1 or 2 enemies; any
		// other count, including zero, gives 2 or 3.
		int[] enemyIds = new int[partySize == 1 ? 1 + Math.abs(random.nextInt() % 2) : 2 + Math.abs(random.nextInt() % 2)];

		for (int i = 0; i < enemyIds.length; i++)
		{
			enemyIds[i] = rollEnemyId();
		}

		return enemyIds;
	}

	/**
	 * Each roll is independent, so one group can hold the same id more than once.
	 */
	private int rollEnemyId()
	{
		int itemId = 0;

		for (int i = 0; i < quests.length; i++)
		{
			if (quests[i].state == 1)
			{
				itemId = quests[i].itemId;
				break;
			}
		}

		// nextInt() % 3 ranges from -2 to 2, so the result is encounterLevel ±2, floored at 0. Above
		// 40 it is redrawn as 38..42, so the result can still reach 42.
		int enemyId = encounterLevel + random.nextInt() % 3;
		if (enemyId < 0) enemyId = 0;
		if (enemyId > 40) enemyId = 40 + random.nextInt() % 3;

		return enemyId;
	}

	/**
	 * Inclusive at both ends. randomInRange(2, 4) takes |nextInt() % 3|, which is 0 to 2, and
	 * returns 2 to 4. max must be at least min.
	 */
	private int randomInRange(int min, int max)
	{
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	/**
	 * Returns the indices of the characters whose partyFlags entry is exactly 1, in index order:
	 * flags {1, 0, 1} give {0, 2}.
	 */
	private int[] collectPartyIds()
	{
		int memberCount = 0;

		for (int i = partyFlags.length - 1; i >= 0; i--)
		{
			if (partyFlags[i] == 1) memberCount++;
		}

		int[] indices = new int[memberCount];
		int idx = 0;

		for (int i = 0; i < partyFlags.length; i++)
		{
			if (partyFlags[i] == 1)
			{
				indices[idx] = i;
				idx++;
			}
		}

		return indices;
	}

	/**
	 * Shows the speaker's portrait, stops the hero and clears keys so the key that started the
	 * dialog doesn't also advance it. It then lays out the stage name, ':' and the text for the
	 * bar.
	 */
	public void showDialog(String text)
	{
		showPortrait(speakerId, portraitPlacement);

		hero.stop();
		clearKeyState();

		layoutPageText(stages[speakerId].name + ":" + text, screenWidth - 10, bottomBarHeight);
		dialogVisible = true;
	}

	/**
	 * Finishes every current portrait, then keeps only one slot filled: placements up to 4 use
	 * slot 0 and higher ones slot 1. A portrait already showing the same stage is kept rather than
	 * rebuilt.
	 */
	private void showPortrait(int stageId, int level)
	{
		for (int i = 0; i < portraits.length; i++)
		{
			if (portraits[i] != null)
			{
				portraits[i].finish();
			}
		}

		// levels up to 4 use the first slot, higher ones the second
		if (level <= 4)
		{
			activeLayer = 1;

			if (portraits[1] != null)
			{
				portraits[1].dispose();
				portraits[1] = null;
			}

			if (portraits[0] != null)
			{
				if (portraits[0].stageId != stageId)
				{
					portraits[0].dispose();
					portraits[0] = new Layer(stageId, level);
				}
			} else
			{
				portraits[0] = new Layer(stageId, level);
			}
		} else
		{
			activeLayer = 0;

			if (portraits[0] != null)
			{
				portraits[0].dispose();
				portraits[0] = null;
			}

			if (portraits[1] != null)
			{
				if (portraits[1].stageId != stageId)
				{
					portraits[1].dispose();
					portraits[1] = new Layer(stageId, level);
				}
			} else
			{
				portraits[1] = new Layer(stageId, level);
			}
		}
	}

	/**
	 * Disposes and empties both slots. updateLoading calls it during a map change.
	 */
	public void clearPortraits()
	{
		for (int i = 0; i < portraits.length; i++)
		{
			if (portraits[i] != null)
			{
				portraits[i].dispose();
				portraits[i] = null;
			}
		}
	}

	/**
	 * Runs after hero.update has moved the hero. State 12 skips every check. Leaving the map
	 * within 8 px of its edge, or touching a blocked tile at any corner of the 12x8 box around the
	 * hero, undoes the move.
	 */
	private void handlePlayerCollision()
	{
		if (hero.state == 12) return;

		if (hero.y - 8 < 0 || hero.y + 8 > map.getPixelHeight())
		{
			hero.undoMove();
			return;
		}

		if (hero.x - 8 < 0 || hero.x + 8 > map.getPixelWidth())
		{
			hero.undoMove();
			return;
		}

		// Corners 6 px left and right and 4 px up and down of the hero, as 16 px tile indices. At
		// x 40, y 30 the columns are both 2, and the rows are 2 below and 1 above.
		int bottomRightCol = (hero.x + 6) / 16;
		int bottomRightRow = (hero.y + 4) / 16;

		int topRightCol = (hero.x + 6) / 16;
		int topRightRow = (hero.y - 4) / 16;

		int bottomLeftCol = (hero.x - 6) / 16;
		int bottomLeftRow = (hero.y + 4) / 16;

		int topLeftCol = (hero.x - 6) / 16;
		int topLeftRow = (hero.y - 4) / 16;

		if (!map.isBlocked(bottomRightCol, bottomRightRow) && !map.isBlocked(topRightCol, topRightRow) &&
				!map.isBlocked(bottomLeftCol, bottomLeftRow) && !map.isBlocked(topLeftCol, topLeftRow))
		{
			return;
		}

		hero.undoMove();

		// slide around a blocked corner when only one side of the hitbox is stuck
		if (hero.dx == 0)
		{
			if (hero.dy < 0)
			{
				if (!map.isBlocked(topLeftCol, topLeftRow))
				{
					// The hero, its position history and the followers all shift by the same 2 px,
					// so the party keeps its formation.
					hero.x -= 2;
					hero.shiftHistory(0, -2);
					hero.lastX = hero.x;
					shiftFollowers(0, -2);
				} else if (!map.isBlocked(topRightCol, topRightRow))
				{
					hero.x += 2;
					hero.shiftHistory(0, 2);
					hero.lastX = hero.x;
					shiftFollowers(0, 2);
				}
			} else if (hero.dy > 0)
			{
				if (!map.isBlocked(bottomLeftCol, bottomLeftRow))
				{
					hero.x -= 2;
					hero.shiftHistory(0, -2);
					hero.lastX = hero.x;
					shiftFollowers(0, -2);
				} else if (!map.isBlocked(bottomRightCol, bottomRightRow))
				{
					hero.x += 2;
					hero.shiftHistory(0, 2);
					hero.lastX = hero.x;
					shiftFollowers(0, 2);
				}
			}
		} else if (hero.dy == 0)
		{
			if (hero.dx < 0)
			{
				if (!map.isBlocked(topLeftCol, topLeftRow))
				{
					hero.y -= 2;
					hero.shiftHistory(1, -2);
					hero.lastY = hero.y;
					shiftFollowers(1, -2);
				} else if (!map.isBlocked(bottomLeftCol, bottomLeftRow))
				{
					hero.y += 2;
					hero.shiftHistory(1, 2);
					hero.lastY = hero.y;
					shiftFollowers(1, 2);
				}
			} else if (hero.dx > 0)
			{
				if (!map.isBlocked(topRightCol, topRightRow))
				{
					hero.y -= 2;
					hero.shiftHistory(1, -2);
					hero.lastY = hero.y;
					shiftFollowers(1, -2);
				} else if (!map.isBlocked(bottomRightCol, bottomRightRow))
				{
					hero.y += 2;
					hero.shiftHistory(1, 2);
					hero.lastY = hero.y;
					shiftFollowers(1, 2);
				}
			}
		}
	}

	/**
	 * Axis 0 shifts x and axis 1 shifts y, for every entity after the hero whose followIndex is
	 * not -1. The last position is updated to match.
	 */
	private void shiftFollowers(int axis, int delta)
	{
		for (int i = 1; i < entities.size(); i++)
		{
			BattleScene battleScene = (BattleScene) entities.elementAt(i);
			if (battleScene.followIndex == -1) continue;
			if (axis == 0)
			{
				battleScene.x += delta;
				battleScene.lastX = battleScene.x;
			} else
			{
				battleScene.y += delta;
				battleScene.lastY = battleScene.y;
			}
		}
	}

	/**
	 * Follows the hero, and only while panTargetId is 0. It uses the same middle-of-screen and
	 * clamping rules as updateCameraPan, stepping by the hero's dx and dy.
	 */
	private void updateCamera()
	{
		if (panTargetId != 0) return;

		if (TileMap.cols * TileMap.tileWidth > screenWidth)
		{
			if (hero.getX() - cameraX < screenWidth / 2 && hero.dx < 0)
			{
				prevCameraX = cameraX;
				cameraX += hero.dx;
				prevCameraY = cameraY;
				if (cameraX <= 0)
				{
					cameraX = 0;
				}
				map.scroll();
			}
			if (hero.getX() - cameraX > screenWidth / 2 && hero.dx > 0)
			{
				prevCameraX = cameraX;
				cameraX += hero.dx;
				prevCameraY = cameraY;
				if (cameraX >= TileMap.cols * TileMap.tileWidth - screenWidth)
				{
					cameraX = TileMap.cols * TileMap.tileWidth - screenWidth;
				}
				map.scroll();
			}
		}
		if (TileMap.rows * TileMap.tileHeight > screenHeight)
		{
			if (hero.getY() - cameraY < screenHeight / 2 && hero.dy < 0)
			{
				prevCameraY = cameraY;
				cameraY += hero.dy;
				prevCameraX = cameraX;
				if (cameraY <= 0)
				{
					cameraY = 0;
				}
				map.scroll();
			}
			if (hero.getY() - cameraY > screenHeight / 2 && hero.dy > 0)
			{
				prevCameraY = cameraY;
				cameraY += hero.dy;
				prevCameraX = cameraX;
				if (cameraY >= TileMap.rows * TileMap.tileHeight - screenHeight)
				{
					cameraY = TileMap.rows * TileMap.tileHeight - screenHeight;
				}
				map.scroll();
			}
		}
	}

	/**
	 * Either answer goes on to the intro (39). Yes also starts the track that playMusic(0)
	 * prepared in initResources.
	 */
	private void handleMusicPrompt()
	{
		if (isPressed(262144))
		{
			musicEnabled = true;
			screenState = 39;
			if (musicEnabled) resumeMusic();
		}
		if (isPressed(524288))
		{
			musicEnabled = false;
			screenState = 39;
		}
	}

	/**
	 * An interrupted sleep is ignored, so that frame is just shorter.
	 */
	public void sleepMillis(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Also resets the clip to the whole screen, so every caller draws from a full clip afterwards.
	 */
	public static final void fillScreen(int color, Graphics graphics)
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sets the statics and loads every resource on the calling thread, and only then starts the
	 * loop thread, so run never sees half-loaded tables. initResources ends by setting screenState
	 * to 0, so the logos come first whatever state is passed.
	 */
	public final void start(int state, GameMIDlet midletRef, int extra)
	{
		lastFpsTime = System.currentTimeMillis();
		keyMode = 0;
		screenState = state;
		midlet = midletRef;
		instance = this;
		initResources();
		new Thread(this).start();
	}

	/**
	 * Loads the purchase flags, images, data tables, skills and slot list, prepares track 0
	 * stopped, then loads logoCount logo images. A missing image becomes a 1x1 placeholder, and a
	 * table read error is printed.
	 */
	private void initResources()
	{
		loadPurchaseFlags();
		fontRenderer = new FontRenderer();
		numberFont = loadImage("/number_01.png");
		cornerIcon = loadImage("/select_ico.png");
		bkImages = new Image[3];

		bkImages[0] = loadImage("/bk_05.png");
		bkImages[1] = loadImage("/bk_06.png");
		bkImages[2] = loadImage("/btn_036.png");
		bkImage7 = loadImage("/bk_07.png");

		loadBackgrounds();
		introTitleImage = loadImage("/mainmenuzi0.png");
		introCurtainImage = loadImage("/mainmenuzi1.png");
		loadStages();
		loadTaskTable();
		loadItemEntries();
		loadGoodsTable();
		loadChestTable();
		scriptRunner = new AudioPlayer(this);
		Layer.preload();
		// One skill list per character and column, 3 by 2. The menus here read only column 0.
		for (int i = 0; i < skillLists.length; i++)
		{
			for (int j = 0; j < skillLists[i].length; j++)
			{
				skillLists[i][j] = BlockFactory.listSkills(i, j);
			}
		}
		// false keeps the slots already stored, so the load menu can list them.
		loadSlots(false);
		// The track is prepared stopped. handleMusicPrompt starts it only when the player chooses
		// music.
		playMusic(0);

		logoImages = new Image[logoCount];
		for (int i = 0; i < logoImages.length; i++)
		{
			logoImages[i] = loadImage("/logo" + i + ".png");
		}
		screenState = 0;
	}

	/**
	 * The same files as loadImages. initResources uses this one the first time.
	 */
	private void loadBackgrounds()
	{
		bgLayers = new Image[3];

		for (int i = 0; i < 3; i++)
		{
			bgLayers[i] = loadImage("/layer" + i + ".png");
		}

		bgImage = loadImage("/mainmenubeijing.png");

		arrowImage = loadImage("/jiantou.png");
	}

	/**
	 * One frame on the map screen (1511). At most one of dialog, flash, picture, letterbox, pan or
	 * free control takes input. Then the hero, actors, encounters, chests, collision, followers,
	 * camera, triggers and scripts update whichever branch ran. Portals and shake come last,
	 * unless showingMessage ends the frame early.
	 */
	private void updateGame()
	{
		// A cut-scene takes control from a walking hero whichever modal branch it starts with.
		if (!playerControl && hero.state == 1 && hero.moveTarget != null)
		{
			hero.stop();
			clearKeyState();
		}

		if (dialogVisible)
		{
			updateDialog();
		} else if (flashActive)
		{
			flashTimer--;
			if (flashTimer < 0)
			{
				flashActive = false;
			}
		} else if (pictureShown)
		{
			// A picture from showBackground stays up for 51 ticks and then clears the background.
			if (++pictureTimer > 50)
			{
				pictureTimer = 0;
				pictureShown = false;
				background = null;
			}
		} else if (letterboxMoving)
		{
			// The bar stops only on an exact match with targetRect[1]. The distance travelled must
			// therefore be a multiple of letterboxStep (4).
			if (barHeight == targetRect[1])
			{
				letterboxMoving = false;
				// This shares the array rather than copying it, so later writes to targetRect also
				// change viewport.
				viewport = targetRect;
			} else
			{
				if (letterboxOpening)
				{
					barHeight -= letterboxStep;
				} else
				{
					barHeight += letterboxStep;
				}
			}
		} else if (cameraPanning)
		{
			updateCameraPan();
			for (int i = 0; i < entities.size(); i++)
			{
				((BattleScene) entities.elementAt(i)).update();
			}

		} else
		{
			if (playerControl)
			{
				if (hero.state == 1)
				{
					// When several direction keys are held, the later check wins, so holding up
					// and right moves right.
					if (isHeld(2048))
					{
						hero.dx = 0;
						hero.dy = -hero.speed;
						hero.direction = 1;
					}
					// Releasing a direction clears only its axis, so walking stops once the key is
					// let go.
					if (isReleased(2048))
					{
						hero.dy = 0;
					}

					if (isHeld(4096))
					{
						hero.dx = 0;
						hero.dy = hero.speed;
						hero.direction = 2;
					}
					if (isReleased(4096))
					{
						hero.dy = 0;
					}

					if (isHeld(8192))
					{
						hero.dy = 0;
						hero.dx = -hero.speed;
						hero.direction = 3;
					}
					if (isReleased(8192))
					{
						hero.dx = 0;
					}

					if (isHeld(16384))
					{
						hero.dy = 0;
						hero.dx = hero.speed;
						hero.direction = 4;
					}
					if (isReleased(16384))
					{
						hero.dx = 0;
					}

					if (isPressed(32768))
					{
						// Talkable entities within a 48 px box around them react to confirm. The
						// first trigger of type 2 whose target has the same kind runs its script.
						for (int i = 1; i < entities.size(); i++)
						{
							BattleScene battleScene = (BattleScene) entities.elementAt(i);
							if (rectsOverlap(hero.x - hero.width / 2, hero.y - hero.height / 2, hero.width, hero.height, battleScene.x - 24, battleScene.y - 24, 48, 48) && battleScene.talkable)
							{
								for (int triggerIdx = 0; triggerIdx < map.triggers.size(); triggerIdx++)
								{
									Trigger trigger = (Trigger) map.triggers.elementAt(triggerIdx);
									if (trigger.type == 2 && trigger.target.kind == battleScene.kind)
									{
										AudioPlayer.run(AudioPlayer.create(trigger.script, trigger.target, false));
										break;
									}
								}
							}
						}

						for (int i = 0; i < mapChests.size(); i++)
						{
							Npc npc = (Npc) mapChests.elementAt(i);
							if (npc.visible == true && npc.opened == false)
							{
								// A visible, unopened chest within the same 48 px box opens at
								// once. Its record is marked opened, so the flag is saved with the
								// game.
								if (rectsOverlap(hero.x - 6, hero.y - 4, 12, 8, npc.x - 24, npc.y - 24, 48, 48))
								{
									chests[npc.chestIndex].opened = true;
									StringBuffer sb = new StringBuffer();
									for (int entryIndex = 0; entryIndex < chests[npc.chestIndex].entries.length; entryIndex++)
									{
										if (chests[npc.chestIndex].entries[entryIndex].type == 0)
										{
											// Each entry adds a random count between its min and
											// max. Type 0 adds items and type 1 adds equipment.
											int count = randomInRange(chests[npc.chestIndex].entries[entryIndex].min, chests[npc.chestIndex].entries[entryIndex].max);
											for (int k = 0; k < count; k++)
											{
												inventory.add(items[chests[npc.chestIndex].entries[entryIndex].id]);
											}
											sb.append(items[chests[npc.chestIndex].entries[entryIndex].id].name + " x " + count + "|");

										} else if (chests[npc.chestIndex].entries[entryIndex].type == 1)
										{
											int count = randomInRange(chests[npc.chestIndex].entries[entryIndex].min, chests[npc.chestIndex].entries[entryIndex].max);
											for (int k = 0; k < count; k++)
											{
												inventory.add(equips[chests[npc.chestIndex].entries[entryIndex].id]);
											}
											sb.append(equips[chests[npc.chestIndex].entries[entryIndex].id].name + " x " + count + "|");
										}
									}
									if (chests[npc.chestIndex].gold != 0)
									{
										PlayerCharacter.gold += chests[npc.chestIndex].gold;
										sb.append("\u91d1\u94b1\uff1a" + chests[npc.chestIndex].gold);
									}
									// The reward lines are joined with '|', so each one gets its
									// own line in the message.
									showMessage(sb.toString(), 0, 0, 0, true);
									npc.opened = true;
									npc.frame = 1;
								}
							}
						}

					}

					// The left soft key opens the pause menu on its first page with focus on the
					// tabs.
					if (isPressed(262144))
					{
						screenState = 104;
						onStageStart();
						focusArea = 0;
						pauseMenuPage = 0;
						archiveIndex = 0;
					}

					// Bit 256 comes from key 7 or from a tap on the top-right task label, and
					// shows the current quest.
					if (isPressed(256))
					{
						showMessage(currentTask(), 0, 0, 0, true);
					}


					// The right soft key opens the mall.
					if (isPressed(524288))
					{
						screenState = 11111;
					}

					// The no-encounter toggle is available only when purchaseFlags[4] is set.
					if (isPressed(1024) && purchaseFlags[4])
					{
						noEncounter = !noEncounter;
						if (noEncounter)
						{
							showMessage("\u4e0d\u9047\u654c\u5f00", 0, 1511, 0, false);
						} else
						{
							showMessage("\u4e0d\u9047\u654c\u5173", 0, 1511, 0, false);
						}
					}


					// moving follows whether any direction is active after the keys above were
					// applied.
					if (hero.dx != 0 || hero.dy != 0)
					{
						hero.moving = 1;
					} else
					{
						hero.moving = 0;
					}
				}
			}
		}
		// The hero moves first, so the collision check below tests its new position.
		hero.update();

		updateActors();
		checkEncounters();
		updateChests();
		handlePlayerCollision();
		hero.afterMove();
		// followers stand still while the player has not moved
		if (hero.x == hero.lastX && hero.y == hero.lastY)
		{
			for (int i = 1; i < entities.size(); i++)
			{
				BattleScene battleScene = (BattleScene) entities.elementAt(i);
				if (battleScene.kind < 3 && battleScene.followIndex != -1)
				{
					battleScene.dx = 0;
					battleScene.dy = 0;
					battleScene.moving = 0;
				}
			}
		} else
		{
			// Otherwise each party follower (kind below 3) steps toward its place in the hero's
			// trail, given by followIndex.
			for (int i = 1; i < entities.size(); i++)
			{
				BattleScene battleScene = (BattleScene) entities.elementAt(i);
				if (battleScene.kind < 3 && battleScene.followIndex != -1)
				{
					battleScene.follow(hero, battleScene.followIndex);
					battleScene.moving = 1;
				}
			}
		}
		for (int i = 1; i < entities.size(); i++)
		{
			((BattleScene) entities.elementAt(i)).update();
		}
		updateCamera();
		map.sortSprites();

		// Triggers are tested in order, and the first whose check returns true stops the loop for
		// this frame.
		if (playerControl)
		{
			for (int i = 0; i < map.triggers.size(); i++)
			{
				if (((Trigger) map.triggers.elementAt(i)).check()) break;
			}
		}
		scriptRunner.update();

		// While showingMessage is set, portals and shake are skipped this frame.
		if (showingMessage) return;

		if (playerControl)
		{
			// Standing on a portal's 16x16 area starts the closing wipe toward its map and tile.
			for (int i = 0; i < map.portals.length; i++)
			{
				if (rectsOverlap(hero.x - 6, hero.y - 4, 12, 8, map.portals[i].x - 8,
						map.portals[i].y - 8, 16, 16))
				{
					setDestination(map.portals[i].mapId, map.portals[i].targetX, map.portals[i].targetY, -1);
				}
			}
		}
		updateShake();
	}

	private void onStageStart()
	{
	}

	private void updateChests()
	{
		for (int i = 0; i < mapChests.size(); i++)
		{
			((Npc) mapChests.elementAt(i)).update();
		}
	}
	
    /**
     * If several quests have state 1, the last one wins. A '|' puts the quest text on its own
     * line.
     */
    private String currentTask(){
    	String result = "无任务";
		for (int q = 0; q < quests.length; q++) 
			if (quests[q].state == 1) 
				result = "当前任务：|" + quests[q].text;
    	return result;
    }
	
	private void updateShake(){
		if (shaking) {
			shakeTick++;
			if (shakeMode == 0) {
				// The sign flips every tick and the size is 1 or 2 px, so the view jitters around
				// its rest position. shakeMode 0 moves shakeOffsetY; any other value moves
				// shakeOffsetX.
				if (shakeTick % 2 == 0)
					shakeOffsetY = -(1 + Math.abs(random.nextInt() % 2));
				else
					shakeOffsetY = 1 + Math.abs(random.nextInt() % 2);
			} else {
				if (shakeTick % 2 == 0)
					shakeOffsetX = -(1 + Math.abs(random.nextInt() % 2));
				else
					shakeOffsetX = 1 + Math.abs(random.nextInt() % 2);
			}
			// The shake stops only when shakeTime reaches exactly 0, so startShake's time must be
			// at least 1.
			shakeTime--;
			if (shakeTime == 0) {
				shakeOffsetX = 0;
				shakeOffsetY = 0;
				shakeTick = 0;
				shaking = false;
			}
		}
	}
	
	/**
	 * Layers from bottom to top: base tiles; under player control the upper layer and menu bar;
	 * the fade mask; a full-screen picture; the black overlay; the flash colour; the letterbox
	 * bars unless a picture is up; and finally the dialog bar.
	 */
	private void drawMapScreen(Graphics g) {
        map.drawBase(g);
		if (playerControl) {
	        map.drawUpper(g);
			drawMenuBar(g);
		}
        
        if (fadeIn) {
        	// Tiles the 60x80 mask across the screen. col steps x by 60 and row
        	// steps y by 80, 4x4 tiles covering the screen; a tile past the edge throws in
        	// MicroEmulator. processAlpha lets the mask's alpha blend over the map.
        	for (int col = 0; col < screenWidth / 60; col++)
	        	for (int row = 0; row < screenHeight / 80; row++)
	        		g.drawRGB(pixelBuffer, 0, 60, 60 * col, 80 * row, 60, 80, true);
        }
        
        // The picture is drawn over a black fill, so an image smaller than the screen leaves a
        // black border.
        if (pictureShown) {
    		g.setColor(0x000000);
        	g.fillRect(0, 0, screenWidth, screenHeight);
        	
        	g.setColor(0xffffff);
        	g.drawString("CCCCCCCGGGGGGGGGGGGGG", 100, 100, 0);
        	
			g.drawImage(background, 0, 0, 0);
        }
        
        if (overlayBlack) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
        }
        
        if (flashActive) {
        	if ((flashTimer % 2) == 0)
                g.setColor(flashColorA);
            else
            	g.setColor(flashColorB);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        
        // The bars grow inward from the top and bottom edges by barHeight each.
        if (!pictureShown) {
	        g.setColor(0x000000);
	        g.fillRect(0, 0, screenWidth, barHeight);
			g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        }
        
        // The dialog bar goes last so it sits above every effect.
        if (dialogVisible)
        	drawMessages(g);
	}
	
	/**
	 * Soft-key labels sit in the bottom corners, the task label in the top-right corner, and the
	 * no-encounter hint blinks in the middle once purchaseFlags[4] is set.
	 */
	private void drawMenuBar(Graphics g) {
	    g.setColor(0xffffff);

	    //菜单项
	    g.drawString("菜单", 0, screenHeight - lineHeight, 0);
	    g.drawString("商城", screenWidth - charWidth*2, screenHeight - lineHeight, 0);
	    
	    // blinkTimer goes round in twelve paints.
	    blinkTimer++;
	    if(blinkTimer == 12)
        	blinkTimer = 0;
	    
	    if (purchaseFlags[4] && (blinkTimer % 4) < 2) {
	    	String tuHint = "9键开关不遇怪";
	        g.drawString(tuHint, screenWidth / 2 - font.stringWidth(tuHint) / 2, screenHeight - lineHeight, 0);
	    }

	    // This label is where bottomButtonRects[2] takes taps.
	    g.drawString("任务", screenWidth - charWidth*2, 0, 0);
  	}
	
	/**
	 * A missing file gives a 1x1 placeholder, so callers never get null. Layouts that use the
	 * image's width then see 1 px.
	 */
	public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path); // 尝试加载图片
        } catch (IOException e) {
            img = Image.createImage(1, 1); // 加载失败时用1x1占位图
        }
        return img;
    }

	/**
	 * Prepares a looping MIDI player for "/<index>.mid" without starting it. If a player already
	 * exists only musicId changes, so callers release the old player first, as switchMusic does.
	 */
	private void playMusic(int index) {
		musicId = index;
		if (musicPlayer != null){
			return;
		}
		try {
			midiStream = null;
			midiStream = this.getClass().getResourceAsStream("/" + index + ".mid");
			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(-1); // 无限循环（-1表示无限循环）
			musicPlayer.setMediaTime(0);
			midiStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Only a started player is stopped. A prepared or already stopped player is left as it is.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                    musicPlaying = false;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * close frees the player, and setting it to null lets playMusic build a new one.
     */
    private void releaseMusic() {
		try {
			if (musicPlayer != null) {
				// 1. 先停止播放
				musicPlayer.stop();
				
				// 2. 调用close()释放内部资源
				musicPlayer.close();
				
				// 3. 将player设为null
				musicPlayer = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the player from any prepared state. For a player in any other state, such as already
	 * started, only musicPlaying is set.
	 */
	public void resumeMusic() {
		try {
			if (musicPlayer == null) 
				return;
			switch (musicPlayer.getState()) {
				case Player.UNREALIZED:
					musicPlayer.prefetch();
					musicPlayer.realize();
					musicPlayer.start();
					break;
	
				case Player.REALIZED:
					musicPlayer.prefetch();
					musicPlayer.start();
					break;
	
				case Player.PREFETCHED:
					musicPlayer.start();
					break;
			}
			musicPlaying = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Replaces the track: stops and closes the old player, prepares the new one, and leaves it
     * stopped. Callers call resumeMusic when music is enabled.
     */
    public void switchMusic(int newId) {
    	stopMusic();
    	releaseMusic();
    	playMusic(newId);
    	stopMusic();
    }

    // 碰撞检测（精灵中点距离法）
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Compares the distance between centres with half the summed sizes, edges included. Boxes
		// (0, 0, 12, 8) and (12, 0, 16, 16) have centres 14 apart on x, equal to 28 / 2, and 4
		// apart on y, within 12, so they overlap.
		int cx1 = x1 + w1 / 2;
		int cy1 = y1 + h1 / 2;
		int cx2 = x2 + w2 / 2;
		int cy2 = y2 + h2 / 2;

		int dx = Math.abs(cx1 - cx2);
		int dy = Math.abs(cy1 - cy2);

		return dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2;
	}

	/**
	 * Called when the canvas is hidden. It remembers the current screen unless the game is already
	 * paused, switches to 48 and stops the music. updatePaused restores the screen.
	 */
	public void hideNotify() {
        hidden = true;
        if (screenState != 48)
            lastState = screenState;
        screenState = 48; // 后台状态
        stopMusic();
        if (hero != null)
            hero.onHide();
    }

	/**
	 * Only lets the loop run again. The game stays on screen 48 until back is pressed.
	 */
	public void showNotify() {
        hidden = false;
	}
	
	/**
	 * Only records the target and starts the closing wipe (22). The hero is moved and the map
	 * loaded later, in updateLoading.
	 */
	public void setDestination(int mapId, int tileX, int tileY, int targetHeight) {
        playerTileX = tileX;
        playerTileY = tileY;
        targetH = targetHeight;
        screenState = 22;
		targetMap = mapId;
	}
	
	/**
	 * Stores the teams and flag for createScriptBattle and starts loading toward battle 50.
	 */
	public void startScriptBattle(int kind, String teams, String flag) {
		battleTeams = teams;
		battleFlag = flag;
		battlePending = true;
		setScreen(3, 2, 50);
	}

	/**
	 * Returns the hero typed as Camera, the base type that findSpriteById also casts to.
	 */
	public static Camera getHero() {
        return hero;
    }
	
	/**
	 * Format: a header string that is skipped, a count, then three strings per stage.
	 */
	public static void loadStages() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.stageFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			stages = new Stage[len];
			for (int i = 0; i < stages.length; i++)
				stages[i] = new Stage(datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Format: a header string that is skipped, a count, then each entry's fields in the fixed
	 * order of the ItemEntry constructor's arguments.
	 */
	public static void loadItemEntries() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.skillFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			itemEntries = new ItemEntry[len];
			for (int i = 0; i < itemEntries.length; i++)
				itemEntries[i] = new ItemEntry(datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readBoolean(), datainputstream.readBoolean(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Format: a header string that is skipped, a count, then two ints and two strings per quest.
	 */
	public static void loadTaskTable() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.questFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			quests = new Quest[len];
			for (int i = 0; i < quests.length; i++)
				quests[i] = new Quest(datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Four sections in order: plain goods, equipment, named entries and spawn entries, each a
	 * count followed by its records, after one header string.
	 */
	public static void loadGoodsTable() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.goodsFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			itemRecords = new MapEntry[len];
			// items runs parallel to itemRecords: entry i of both is built from the same record.
			items = new Item[len];
			for (int i = 0; i < itemRecords.length; i++)  {
				itemRecords[i] = new MapEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt());
				items[i] = new Item(i, itemRecords[i].name, itemRecords[i].info, itemRecords[i].kind, itemRecords[i].price, itemRecords[i].power, 0, 0, itemRecords[i].iconId);
			}
			len = datainputstream.readInt();
			equipRecords = new ItemSpec[len];
			// equips runs parallel to equipRecords and takes stats 0 to 3, 9 and 13 from each spec.
			equips = new Equipment[len];
			for (int i = 0; i < equipRecords.length; i++)  {
				equipRecords[i] = new ItemSpec(i);
				equipRecords[i].read(datainputstream);
				equips[i] = new Equipment(i, equipRecords[i].name, equipRecords[i].info, equipRecords[i].kind, equipRecords[i].power, equipRecords[i].iconId, equipRecords[i].stats[0], equipRecords[i].stats[1], equipRecords[i].stats[2], equipRecords[i].stats[3], equipRecords[i].stats[9], equipRecords[i].stats[13]);
			}
			// The last two sections only fill their tables. Neither feeds items or equips.
			len = datainputstream.readInt();
			namedTable = new NamedEntry[len];
			for (int i = 0; i < namedTable.length; i++)
				namedTable[i] = new NamedEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt());
			len = datainputstream.readInt();
			spawnTable = new SpawnEntry[len];
			for (int i = 0; i < spawnTable.length; i++)
				spawnTable[i] = new SpawnEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Format: a header string that is skipped, a count, then one Reward record each. A new game
	 * loads this again, so every opened flag starts false.
	 */
	public static void loadChestTable() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.rewardFile).append(".bin").toString());
			datainputstream.readUTF();
			chests = new Reward[datainputstream.readInt()];
			for (int i = 0; i < chests.length; i++) {
				chests[i] = new Reward();
				chests[i].read(datainputstream);
			}
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Opens the file on each call. On a read error the exception is printed and null is returned.
	 */
	public static Level loadEnemy(int index) {
		Level level = null;
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.enemyFile).append(".bin").toString());
			datainputstream.readUTF();
			// Returns null when index is past the stored enemy count. Otherwise the earlier records
			// are skipped one by one, so higher indices take longer to load.
			if (index >= datainputstream.readInt()) {
				datainputstream.close();
				return null;
			}
			for (int i = 0; i < index; i++)
				Level.skip(datainputstream);
			level = new Level(index);
			level.read(datainputstream);
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return level;
	}
	
	/**
	 * Only IOException is caught, and data stays null on such a failure.
	 */
	public static PlayerData loadPlayer(int index, int level, boolean throwException) {
		PlayerData data = null;
		// level is 1-based. level=3 skips two records and reads the third, and level=1 or less
		// reads the first. A value above the stored record count reads the last record.
		level--;
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/player").append(index).append(".bin").toString());
			datainputstream.readUTF();
			String name = datainputstream.readUTF();
			String profession = datainputstream.readUTF();
			int size = datainputstream.readShort();
			if (level > size - 1)
				level = size - 1;
			for (int i = 0; i < level; i++)
				PlayerData.skip(datainputstream);
			data = new PlayerData();
			data.name = name;
			data.profession = profession;
			data.read(datainputstream);
			datainputstream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return data;
	}

	/**
	 * A linear search of allSprites that returns the first match, or null if there is none.
	 */
	public static BattleScene findSpriteById(int id) {
		for (int i = 0; i < allSprites.size(); i++) {
			Camera bs = (Camera) allSprites.elementAt(i);
			if (bs.id == id)
				return (BattleScene) bs;
		}
		return null;
	}

	/**
	 * State 12 is the state that handlePlayerCollision skips all checks for.
	 */
	public boolean hasActorIgnoringWalls() {
		for (int i = 0; i < entities.size(); i++) 
			if (((BattleScene) entities.elementAt(i)).state == 12)
				return true;
		return false;
	}

	/**
	 * Disposes the battle first. When partyDefeated is set it goes to the revive prompt 2012.
	 * Otherwise it returns to the map with any fallen member raised to 1 HP and track 1 resumed.
	 */
	public void onBattleEnd() {
        battleScreen.dispose();
        if (battleScreen.partyDefeated)
            screenState = 2012;
        else {
            screenState = 1511;
	        
	        for (int i = 0; i < characters.length; i++) 
	        	if(characters[i].hp == 0)
	        		characters[i].hp = 1;
	        
	        switchMusic(1);
	        if(musicEnabled)
	        	resumeMusic();
        }
	}

	public void showBackground(String imageName) {
		// This flag makes drawMapScreen show the image full screen over black.
		pictureShown = true;
		background = loadImage("/" + imageName + ".png");
	}

	public void setOverlay(boolean show) {
		overlayBlack = show;
	}
	
	/**
	 * Starts moving the bars from viewport[1] toward newRect[1]. A larger y grows the bars and a
	 * smaller one shrinks them, and updateGame finishes when barHeight equals the target.
	 */
	public void setViewport(int[] newRect) {
	    targetRect = newRect;
	    if(targetRect[1] > viewport[1]) 
	    	letterboxOpening = false;
	    else
	    	letterboxOpening = true;
	    barHeight = viewport[1];
	    letterboxMoving = true;
	}

	/**
	 * Extended messages block input until answered. The others show for 21 frames while play goes
	 * on.
	 */
	public void showMessage(String txt, int mode, int confirmAction, int cancelAction, boolean extended) {
		// In extended mode, confirmAction and cancelAction are kept as confirmCode and cancelCode.
		// Both paths wrap the text at screenWidth - 50, which is 190 px on a 240 px screen.
		if(extended){
			modalMessageShown = true;
			clearKeyState();
			confirmCode = confirmAction;
			cancelCode = cancelAction;
			messageMode = mode;
			layoutTextBox(txt, screenWidth - 50);
		} else {
			messageShort = true;
			messageTime = 20;
			messageMode = mode;
			layoutTextBox(txt, screenWidth - 50);
		}
	}

	public static void clearSprites() {
	    // Index 0 is not disposed, and every later element must be a BattleScene. Afterwards
	    // hero, which must not be null, is the only entry in both lists.
	    for (int i = 1; i < allSprites.size(); i++) 
	    	((BattleScene) allSprites.elementAt(i)).dispose();
	    
	    entities.removeAllElements();
	    allSprites.removeAllElements();
	    
	    hero.active = true;
        entities.addElement(hero);
        allSprites.addElement(hero);
	}

	/**
	 * True while any actor is still running.
	 */
	public boolean hasRunningAnimations() {
		return actorList.size() != 0;
	}

	public void startShake(int time, int mode) {
		// mode picks the offset to shake as in updateShake, and time is the number of ticks.
		shaking = true;
		shakeTime = time;
		shakeMode = mode;
	}

	// 按类型填充半透明遮罩像素
	public void setFade(boolean in, int kind) {
		fadeIn = in;
		// The mask is drawn only while fadeIn is set. Pixels are ARGB with partial alpha: kind == 0
		// gives a tinted layer and any other value a dark one.
		if (kind == 0)
			for (int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = 0x66FFFF00;
		else
			for (int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = 0x88000000;
	}

	/**
	 * Resets the cursor and scroll, so the new category list starts on its first row.
	 */
	public void openShop(int kind, int[] categories) {
		screenState = 49;
		shopKind = kind;
		shopCategories = categories;
		shopActionIndex = 0;
		selectedRow = 0;
		shopScroll = 0;
	}

	/**
	 * updateGame counts flashTimer down once per frame, so a flash lasts count * 2 + 1 frames,
	 * during which it blocks the other input branches.
	 */
	public void setFlash(int count, int colorA, int colorB) {
		flashActive = true;
		flashTimer = count * 2;
		flashColorA = colorA;
		flashColorB = colorB;
	}
	
	/**
	 * Opens the bag page on the equipment tab, with focus on the tabs and mustEquipAll set, so
	 * back cannot leave until the equipment list is empty. A short message explains what to do.
	 */
	public void openEquipMenu() {
        mustEquipAll = true;
        itemIndex = 0;
        itemScroll = 0;
        screenState = 104;
        
        focusArea = 1;
        pauseMenuPage = 2;
        
        // pauseMenuPage was just set to 2, so this branch always runs. With an empty list the label
        // reads "无属性" and currentGoodsSlot keeps its previous value.
        if (pauseMenuPage == 2) {
            bagTabIndex = 0;
            if (bagTabIndex == 0)
                itemList = inventory.equipment;
            else
                itemList = inventory.consumables;
            String name = "无属性";
            if (itemList.size() > 0) {
                currentGoodsSlot = (GoodsSlot) itemList.elementAt(0);
                name = currentGoodsSlot.goods.name;
            }
            wrapLines(name, menuInfoRect[2]);
        }

        showMessage("请选择道具按确定键即可装备", 0, 0, 0, false);
	}
}
