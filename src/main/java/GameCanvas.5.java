import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas holding the menu state for the archive, options, shop/equipment and bag screens; the
 * static fields carry the loaded game and are cleared together in releaseResources.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static boolean globalFlag = false;
    public boolean loaded = false;
    public static int screenWidth = 240;
    public static final Font mainFont = Font.getFont(0, 0, 8);
    public static final int lineHeight = mainFont.getHeight() + 2;
    /**
     * Width is measured with a full-width CJK glyph, which is wider than a Latin letter.
     */
    public static final int charWidth = mainFont.stringWidth("田");
    public static int margin = 10;
    public static int screenState;
    public int lastState = 101;
    public int partySize = 3;
    public static int frameCounter = 0;
    public static int tickCounter = 0;
    public static boolean musicEnabled;
    public static boolean soundEnabled = true;
    public int offsetX;
    public int offsetY;
    public boolean[] slotUsed = new boolean[3];
    public String[] slotNames = new String[3];
    public int currentIndex;
    public int dialogHeight = 50;
    /**
     * Instance initializers run in declaration order, so originPoint must already hold its array
     * when this line runs.
     */
    public int listOffset = this.originPoint[1];
    public int listOffsetX = 0;
    public int panelWidth = 140;
    public int pageOffset = 0;
    /**
     * Centred dialog with a 25 px margin on each side: at width 240 it is x 25, width 190, height
     * 90. It is computed once at construction, so later changes to screenWidth or screenHeight do
     * not move it.
     */
    public int[] dialogBox = {25, (screenHeight - 90) / 2, screenWidth - 50, 90};
    public int menuItemCount = 3;
    public int selectedRow = 0;
    public boolean confirmPending2 = false;
    public boolean overwriteMode = false;
    public boolean equipSubmenu = false;
    public boolean bagOpen = false;
    public boolean buyTab = true;
    public int tabIndex = 0;
    public String[] shopActionNames = {"购买", "出售", "取消"};
    public int animStep = 0;
    public int columnCount = 3;
    public int focusArea = 0;
    public int actionIndex = 0;
    public int archiveIndex = 0;
    public int optionIndex = 0;
    public int menuSelection = 0;
    public boolean textOpen = false;
    public int equipTabIndex = 0;
    public int itemIndex = 0;
    public int equipRow = 0;
    public int visibleCount = 3;
    public boolean selectingItem = false;
    public int actionIndex2 = 0;
    public boolean equipPicker = false;
    public int pickerIndex = 0;
    public Vector battleList;
    public GoodsSlot currentEquip;
    public Vector itemList;
    public boolean showMedicineMenu = false;
    public int medicineActionIndex = 0;
    public int characterIndex = 0;
    public int[] menuRect = {9, 141, 158, 59};
    public int[] tabRect = {39, 55, 100, 98};
    public int[][] tabPositions2 = {{8, 8}, {8, 36}, {8, 64}};
    public int[] tabSize = {84, 24};
    public int[] listRect = {10, 16, 155, 90};
    public int[][] rowPositions = {{20, 21}, {20, 49}, {20, 77}};
    public int[] rowSize = {120, 24};
    public int[] scrollBarRect = {149, 21, 6, 79};
    public int[] infoRect = {9, 116, 159, 59};
    public int[] archiveRect = {9, 31, 157, 155};
    public int equipSelectedSlot = 0;
    public int bagIndex = 0;
    public int bagOffset = 0;
    public int subState = 0;
    public int scrollStep = 20;
    public Vector textLines = new Vector();
    public char[] charFlags;
    public int charIndex = 0;
    public int boxX;
    public int boxW;
    public Vector infoLines = new Vector();
    public static Vector entities = new Vector();
    public static Vector activeSprites = new Vector();
    public boolean confirmPending = false;
    public int maxPercent = 100;
    public int frameIndex = 0;
    public static GameMap currentMap;
    public static int[] resourceCounts = new int[3];
    public static Hero[] heroes = new Hero[3];
    public static Equipment[][] formation = new Equipment[3][5];
    public static World gameState;
    public static Vector npcs = new Vector();
    public Inventory armyList;
    public static Controller controller;
    public static FontRenderer fontRenderer;
    public static Vector mapHistory = new Vector();
    public SoundPlayer audio;
    public Vector dialogLines;
    public int dialogMode2 = 0;
    public boolean emptyWarning = false;

    /**
     * The confirm prompt takes precedence and returns early, so key 524288 either cancels the
     * prompt or leaves the screen, never both in one frame. focusArea 1 is the save/load row
     * (actionIndex 0 or 1) and focusArea 2 is the slot list (slots 0..2).
     */
    private void handleArchiveInput(){
        if (this.confirmPending2) {
            if (keyHeld(262144)) {
                this.confirmPending2 = false;
                // overwriteMode is true only for a save prompt; false means the prompt asked to
                // load.
                if (this.overwriteMode) {
                    saveToSlot(this.archiveIndex);
                    this.slotUsed[this.archiveIndex] = true;
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                    // The slot label is the map name plus a 12-hour Calendar.HOUR and an unpadded
                    // minute, so 14:05 in GMT+8 gives "2:5".
                    slotNames[archiveIndex] = gameState.mapName + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE);
                    this.refreshSaveSlots();
                    this.showMessage("存档成功", 0, 0, 0, true);
                }
                else {
                    // A confirmed load returns focus to area 0 before showStatus runs.
                    focusArea = 0;
                    this.showStatus(104, 2, 222);
                }
            }
            if (keyHeld(524288)) {
                this.confirmPending2 = false;
            }
            return;
        }
        // Leaving puts the options menu (subState 4) on its last entry, optionIndex 3.
        if (keyHeld(524288)) {
            this.subState = 4;
            this.focusArea = 1;
            this.optionIndex = 3;
        }
        if (this.focusArea == 2) {
            if (keyHeld(2048)) {
                this.archiveIndex--;
                // Moving up past slot 0 hands focus back to the save/load row.
                if (this.archiveIndex < 0) {
                    this.archiveIndex = 0;
                    this.focusArea = 1;
                }
            }
            if (keyHeld(4096)) {
                switch (this.actionIndex) {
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
            if (keyHeld(32768)) {
                switch (this.actionIndex) {
                    case 0:
                        // An occupied slot asks before overwriting; an empty slot is written at
                        // once with no prompt.
                        if (this.slotUsed[this.archiveIndex]) {
                            this.confirmPending2 = true;
                            this.overwriteMode = true;
                            this.layoutTextBox("是否覆盖存档？", screenWidth - 50);
                            this.dialogMode2 = 2;
                        }
                        else {
                            saveToSlot(this.archiveIndex);
                            this.slotUsed[this.archiveIndex] = true;
                            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                            slotNames[archiveIndex] = gameState.mapName + calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE);
                            this.refreshSaveSlots();
                            this.showMessage("存档成功", 0, 0, 0, true);
                        }
                        break;
                    default:
                        // Loading needs an occupied slot; an empty one only shows a message.
                        if (this.slotUsed[this.archiveIndex]) {
                            this.confirmPending2 = true;
                            this.overwriteMode = false;
                            this.layoutTextBox("是否读取存档？", screenWidth - 50);
                            this.dialogMode2 = 2;
                        }
                        else {
                            this.showMessage("无存档", 0, 0, 0, true);
                        }
                        break;
                }
            }
        }
        if (this.focusArea == 1) {
            // actionIndex only ever holds 0 or 1.
            if (keyHeld(8192) &&
                        this.actionIndex == 1)
                        this.actionIndex = 0;
            if (keyHeld(16384) &&
                        this.actionIndex == 0)
                        this.actionIndex = 1;
            // Key 4096 on the action row enters the slot list at the current archiveIndex.
            if (keyHeld(4096)) {
                this.focusArea = 2;
            }
        }
    }

    /**
     * There are three exclusive modes: scrolling help text, a two-entry music on/off picker (held
     * in equipSubmenu), and the four-entry option list 0..3.
     */
    private void handleMenuInput(){
        if (this.textOpen) {
            // Scrolling polls keyPressed, unlike the single-step keys below, and moves 4 px per
            // frame. The lowest offset leaves the last line 20 px above the panel bottom, at
            // 31+155-20-n*lineHeight. Because the step is 4 px, the offset can pass either bound
            // by up to 3 px.
            if (keyPressed(4096))
                if (this.listOffset > this.archiveRect[1] + this.archiveRect[3] - 20 - this.textLines.size() * lineHeight)
                    this.listOffset -= 4;
            if (keyPressed(2048))
                if (this.listOffset < this.archiveRect[1])
                    this.listOffset += 4;
            if (keyHeld(524288))
                this.textOpen = false;
        }
        else if (this.equipSubmenu) {
            if (keyHeld(2048) || keyHeld(4096))
                this.menuSelection = 0 == this.menuSelection ? 1 : 0;
            if (keyHeld(32768)) {
                this.equipSubmenu = false;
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
            if (keyHeld(524288))
                this.focusArea = 0;
            if (keyHeld(2048))
                if (this.optionIndex > 0)
                    this.optionIndex--;
            if (keyHeld(4096))
                if (this.optionIndex < 3)
                    this.optionIndex++;
            if (keyHeld(32768)) {
                if (this.optionIndex == 1) {
                    this.equipSubmenu = true;
                }
                else if (this.optionIndex == 0) {
                    // Buffered presses are dropped after leaving, so the confirming press does not
                    // reach the title screen.
                    this.exitToMenu();
                    clearPressBuffer();
                }
                else if (this.optionIndex == 2) {
                    this.textOpen = true;
                    this.layoutPageText(helpTexts[0], this.archiveRect[2] - 20, this.archiveRect[3]);
                    // Help text is wrapped to the panel width minus 20 (137 px) and always starts
                    // at the top.
                    this.listOffset = this.archiveRect[1];
                }
                else if (this.optionIndex == 3) {
                    subState = 5;
                }
            }
        }
    }

    /**
     * Order matters: resources are released before the session reset, and the track is switched
     * before screenState moves to 101. Music resumes only when enabled.
     */
    public void exitToMenu() {
        this.releaseResources();
        this.resetSession();
        this.switchMusic(0);
        if (musicEnabled) {
            this.resumeMusic();
        }
        screenState = 101;
    }

    /**
     * gameState and audio are dereferenced unconditionally. A second call after gameState is set
     * to null would throw NullPointerException.
     */
    private void releaseResources() {
        if (currentMap != null) {
            // The event is logged only if a map was loaded.
            SessionManager.logEvent("N00");
        }
        currentMap = null;
        gameState.clear();
        gameState.sprites.removeAllElements();
        gameState.owner = null;
        gameState = null;
        controller = null;
        this.audio.release();
        // This starts at index 1, so the first history entry is removed below without dispose.
        for (int i = 1; i < mapHistory.size(); i++) {
            ((BattleScene) mapHistory.elementAt(i)).dispose();
        }
        // Each list is disposed before removeAllElements, which drops the only references held
        // here.
        entities.removeAllElements();
        mapHistory.removeAllElements();
        for (int i = 0; i < activeSprites.size(); i++) {
            ((Effect) activeSprites.elementAt(i)).dispose();
        }
        activeSprites.removeAllElements();
        for (int i = 0; i < npcs.size(); i++) {
            ((Npc) npcs.elementAt(i)).dispose();
        }
        npcs.removeAllElements();
        SessionManager.endSession();
    }

    /**
     * There are three layers checked in order: hero picker, use/cancel choice, then the item list,
     * where focusArea 1 is the tabs and 2 is the rows.
     */
    private void handleShopInput() {
        if (this.equipPicker) {
            if (keyHeld(2048)) {
                // The hero picker wraps at both ends, while the other lists here clamp.
                this.pickerIndex--;
                if (this.pickerIndex < 0)
                    this.pickerIndex = this.battleList.size() - 1;
            }
            if (keyHeld(4096)) {
                this.pickerIndex++;
                if (this.pickerIndex > this.battleList.size() - 1)
                    this.pickerIndex = 0;
            }
            if (keyHeld(32768)) {
                int i;
                // Heroes are found by name, so the first hero whose name matches the picked entry
                // wins.
                for ( i = 0;i<heroes.length;i++){
                    if (heroes[i].name.equals(this.battleList.elementAt( this.pickerIndex)))
                        break;
                }
                if (this.equipTabIndex == 0) {
                    // 检查英雄等级是否满足装备要求
                    if (heroes[i].level < currentEquip.goods.levelReq) {
                        this.showMessage("等级不够", 0, 0, 0, true);
                    }
                    else{
                        // This is a swap: the new item leaves the inventory, any item already in
                        // its slot goes back, and then the slot is filled. The slot comes from the
                        // item itself (0..4).
                        this.armyList.removeItem(currentEquip.goods);
                        if (formation[i][currentEquip.goods.slot] != null) {
                            this.armyList.addItem(formation[i][currentEquip.goods.slot]);
                        }
                        formation[i][currentEquip.goods.slot] = (Equipment) currentEquip.goods;
                        this.equipPicker = false;
                        this.selectingItem = false;
                        this.showMessage("已装备", 0, 0, 0, true);
                        this.refreshItemSelection();
                    }
                }
                else{
                    // 处理药品使用
                    if (currentEquip.goods.type == 7) {
                        this.showMessage("该道具无法使用", 0, 0, 0, true);
                    }
                    else{
                        // 从药品库存中移除已使用的药品
                        this.armyList.removeItem(currentEquip.goods);

                        // 应用药品效果到英雄的能力值上
                        heroes[i].hp += currentEquip.goods.hpBonus;
                        // HP and MP are capped at base maximum plus the bonus method: with maxHp
                        // 100, bonus 20 and hp 110, a +30 item gives 140, which is clipped to 120.
                        // Stamina is capped at maxStamina only.
                        if(heroes[i].hp > heroes[i].maxHp + heroes[i].hpBonus()){
                            heroes[i].hp = heroes[i].maxHp + heroes[i].hpBonus();
                        }
                        heroes[i].mp += currentEquip.goods.mpBonus;
                        if(heroes[i].mp > heroes[i].maxMp + heroes[i].mpBonus()){
                            heroes[i].mp = heroes[i].maxMp + heroes[i].mpBonus();
                        }
                        heroes[i].stamina += currentEquip.goods.staminaBonus;
                        if(heroes[i].stamina > heroes[i].maxStamina){
                            heroes[i].stamina = heroes[i].maxStamina;
                        }

                        // 关闭装备选择界面
                        this.equipPicker = false;
                        this.selectingItem = false;

                        // 显示使用成功的消息
                        this.showMessage("已使用", 0, 0, 0, true);

                        // 刷新药品列表的选择
                        this.refreshItemSelection();
                    }
                }
            }
            if (keyHeld(524288)) {
                this.equipPicker = false;
                this.selectingItem = false;
            }
        }else if (this.selectingItem) {
            if (keyHeld(2048) || keyHeld(4096))
                this.actionIndex2 = (this.actionIndex2 + 1) % 2;
            if (keyHeld(32768)) {
                switch (this.actionIndex2) {
                    case 0:
                        this.equipPicker = true;
                        this.selectingItem = false;
                        this.pickerIndex = 0;
                        this.battleList = new Vector();
                        // The picker lists names only, and only for heroes whose resourceCounts
                        // entry is exactly 1.
                        for (int i = 0; i<resourceCounts.length;i++){
                            if (resourceCounts[i] == 1){
                                this.battleList.addElement(heroes[i].name);
                            }
                        }
                        break;
                    case 1:
                        this.selectingItem = false;
                        this.actionIndex2 = 0;
                        break;
                }
            }
        }else{

            if (keyHeld(524288)){
                // While emptyWarning is set, key 524288 cannot leave until itemList is empty, and
                // the tabs are locked as well.
                if (this.emptyWarning) {
                    if (this.itemList.size() > 0)
                        this.showMessage("请选择装备全部道具", 0, 0, 0, false);
                    else{
                        screenState = 1511;
                        this.emptyWarning = false;
                    }
                }else{
                    this.focusArea = 0;
                }
            }
            if (this.focusArea == 2){
                if (this.itemList.size() > 0){
                    if (keyHeld(2048)){
                        this.itemIndex--;
                        if (this.itemIndex < 0) {
                            this.itemIndex = 0;
                            this.focusArea = 1;
                        }
                        // equipRow is the first of three visible rows. Going down, it advances
                        // once itemIndex reaches 2 and stops at size-3: with 5 items, indices 2, 3
                        // and 4 give rows 1, 2 and 2.
                        if (this.itemIndex <= this.itemList.size() - 3 && this.equipRow > 0){
                            this.equipRow--;
                        }
                        String s = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentEquip = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
                            s = this.currentEquip.goods.description;
                        }
                        wrapLines(s, this.menuRect[2]);
                    }
                    if (keyHeld(4096)){
                        if (this.itemIndex < this.itemList.size() - 1) {
                            this.itemIndex++;
                        }
                        if (this.itemIndex >= 2 && this.equipRow < this.itemList.size() - 3){
                            this.equipRow++;
                        }
                        String s = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentEquip = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
                            s = this.currentEquip.goods.description;
                        }
                        wrapLines(s, this.menuRect[2]);
                    }
                    if (keyHeld(32768)) {
                        this.selectingItem = true;
                    }
                }
            }
            if (this.focusArea == 1) {
                if (keyHeld(8192) && !this.emptyWarning ) {
                    if (this.equipTabIndex == 1) this.equipTabIndex = 0;
                    // Tab 0 shows equipment and tab 1 shows consumables; the description switches
                    // to the first entry.
                    if (this.equipTabIndex == 0) this.itemList = this.armyList.equipment;
                    else this.itemList = this.armyList.consumables;
                    String bb = "无属性";
                    if (this.itemList.size() > 0){
                        this.currentEquip = (GoodsSlot) this.itemList.elementAt(0);
                        bb = this.currentEquip.goods.description;
                    }
                    wrapLines(bb, this.menuRect[2]);
                }
                if (keyHeld(16384) && !this.emptyWarning ) {
                    if (this.equipTabIndex == 0) this.equipTabIndex = 1;
                    if (this.equipTabIndex == 0) this.itemList = this.armyList.equipment;
                    else this.itemList = this.armyList.consumables;
                    String bb = "无属性";
                    if (this.itemList.size() > 0){
                        this.currentEquip = (GoodsSlot) this.itemList.elementAt(0);
                        bb = this.currentEquip.goods.description;
                    }
                    wrapLines(bb, this.menuRect[2]);
                }
                // The list takes focus only when it has entries.
                if (keyHeld(4096) && this.itemList.size() > 0) {
                    this.focusArea = 2;
                }
            }
        }
    }

    // 物品减少后修正选中位置并刷新说明
    private void refreshItemSelection() {
        // This corrects for a list that shrank by one entry: with 3 items at index 2, one removal
        // leaves index 1. An emptied list gives -1, which resets to 0 and returns focus to the
        // tabs.
        if (this.itemIndex > this.itemList.size() - 1) {
            this.itemIndex--;
        }
        if (this.itemIndex < 0) {
            this.itemIndex = 0;
            this.focusArea = 1;
        }
        if (this.equipRow > this.itemList.size() - 3 && this.equipRow > 0) {
            this.equipRow--;
        }
        String s = "无属性";
        if (this.itemList.size() > 0) {
            this.currentEquip = (GoodsSlot) this.itemList.elementAt(this.itemIndex);
            s = this.currentEquip.goods.description;
        }
        wrapLines(s, this.menuRect[2]);
    }

    /**
     * Layers are checked in order: bag list, the three-entry slot action menu, then slot and
     * character selection.
     */
    private void handleBagInput(){
        if (this.bagOpen) {
            if (keyHeld(2048)){
                if (this.bagIndex > 0) {
                    this.bagIndex--;
                }
                if (this.bagIndex <= this.itemList.size() - 5 && this.bagOffset > 0){
                    this.bagOffset--;
                }
                String s = "无属性";
                if (this.itemList.size() > 0) {
                    this.currentEquip = (GoodsSlot) this.itemList.elementAt(this.bagIndex);
                    s = this.currentEquip.goods.description;
                }
                wrapLines(s, this.menuRect[2]);
            }
            if (keyHeld(4096)){
                if (this.bagIndex < this.itemList.size() - 1) {
                    this.bagIndex++;
                }
                // bagOffset is capped at size-4: with 6 items, indices 4 and 5 give offsets 1 and
                // 2, so four rows show items 2..5.
                if (this.bagIndex >= 4 && this.bagOffset < this.itemList.size() - 4){
                    this.bagOffset++;
                }
                String s = "无属性";
                if (this.itemList.size() > 0) {
                    this.currentEquip = (GoodsSlot) this.itemList.elementAt(this.bagIndex);
                    s = this.currentEquip.goods.description;
                }
                wrapLines(s, this.menuRect[2]);
            }
            // currentEquip is valid here because bagOpen is set only when the filtered list is
            // non-empty.
            if (keyHeld(32768)){
                // 检查英雄等级是否满足装备要求
                if (this.currentEquip.goods.levelReq > heroes[this.characterIndex].level) {
                    this.showMessage("等级不够", 0, 0, 0, true);
                }else{
                    this.armyList.removeItem(this.currentEquip.goods);
                    // This is the same swap as in the shop, but the slot is the selected one
                    // rather than the item's own.
                    if (formation[this.characterIndex][this.equipSelectedSlot] != null) {
                        this.armyList.addItem(formation[this.characterIndex][this.equipSelectedSlot]);
                    }
                    formation[this.characterIndex][this.equipSelectedSlot] = (Equipment) this.currentEquip.goods;

                    this.bagOpen = false;
                    this.showMedicineMenu = false;
                }
            }
            if (keyHeld(524288)){
                this.bagOpen = false;
                this.showMedicineMenu = false;
                String s = "无属性";
                if (formation[this.characterIndex][this.equipSelectedSlot] != null){
                    s = formation[this.characterIndex][this.equipSelectedSlot].description;
                }
                wrapLines(s, this.menuRect[2]);
            }
        }else if (this.showMedicineMenu) {
            if (keyHeld(2048)) {
                if (this.medicineActionIndex > 0) {
                    this.medicineActionIndex--;
                }
            }
            if (keyHeld(4096)){
                if (this.medicineActionIndex < 2) {
                    this.medicineActionIndex++;
                }
            }
            if (keyHeld(32768)){
                switch (this.medicineActionIndex) {
                    case 0:
                        this.itemList = this.filterEquipment(this.characterIndex, this.equipSelectedSlot);
                        String selectedEquipmentName = "无属性";
                        if (this.itemList.size() > 0) {
                            this.currentEquip = (GoodsSlot) this.itemList.elementAt(0);
                            selectedEquipmentName = this.currentEquip.goods.description;
                            this.bagOpen = true;
                            this.bagIndex = 0;
                            this.bagOffset = 0;
                            this.wrapLines(selectedEquipmentName, this.menuRect[2]);
                        }
                        else {
                            this.showMessage("没有合适装备", 0, 0, 0, true);
                        }
                        break;
                    case 1:
                        // Unequipping an empty slot does nothing and leaves the menu open.
                        if (formation[this.characterIndex][this.equipSelectedSlot] == null)
                            break;
                        this.armyList.addItem(formation[this.characterIndex][this.equipSelectedSlot]);
                        formation[this.characterIndex][this.equipSelectedSlot] = null;
                        this.showMedicineMenu = false;
                        this.refreshSlotInfo();
                        break;
                    case 2:
                        this.showMedicineMenu = false;
                        break;
                }
            }
        }else{

            if (keyHeld(524288)){
                this.focusArea = 0;
            }
            if (keyHeld(2048)){
                if (this.equipSelectedSlot > 0)
                    this.equipSelectedSlot--;
                this.refreshSlotInfo();
            }
            if (keyHeld(4096)){
                // Slots run 0..4, matching the second dimension of formation.
                if (this.equipSelectedSlot < 4)
                    this.equipSelectedSlot++;
                this.refreshSlotInfo();
            }
            if (keyHeld(32768)){
                this.showMedicineMenu = true;
            }
            if (keyHeld(8192)||keyHeld(16384)) {
                // 切换到下一个在队伍中的角色
                do {
                    this.characterIndex++;
                    if (this.characterIndex > 2)
                        this.characterIndex = 0;
                } while (resourceCounts[this.characterIndex] == 0);
                this.equipSelectedSlot = 0;
                String s = "无属性";
                if (formation[this.characterIndex][this.equipSelectedSlot] != null){
                    s = formation[this.characterIndex][this.equipSelectedSlot].description;
                }
                wrapLines(s, this.menuRect[2]);
            }
        }
    }

    private void refreshSlotInfo() {
        String s = "无属性";
        if (formation[this.characterIndex][this.equipSelectedSlot] != null){
            s = formation[this.characterIndex][this.equipSelectedSlot].description;
        }
        wrapLines(s, this.menuRect[2]);
    }

    /**
     * Returns entries from armyList.equipment in their order, keeping those whose slot matches and
     * whose category equals characterIndex or is 3.
     */
    private Vector filterEquipment(int characterIndex, int slot) {
        Vector result = new Vector();
        for (int slotIndex = 0; slotIndex<this.armyList.equipment.size();slotIndex++){
            GoodsSlot slotItem = (GoodsSlot) this.armyList.equipment.elementAt(slotIndex);
            if ((slotItem.goods.category == characterIndex || slotItem.goods.category == 3)&& slotItem.goods.slot == slot) {
                result.addElement(slotItem);
            }
        }
        return result;
    }

    private void drawLayout(Graphics graphics, int x, int y, int width, int height, int flags) {
        this.drawOverlay(graphics);
        if (this.buyTab) {
            this.drawBeveledPanel(graphics, x, y, this.tabRect);
            for (int row = 0; row < this.tabPositions2.length; row++) {
                this.drawButton(graphics, x + this.tabPositions2[row][0] + this.tabRect[0], y + this.tabPositions2[row][1] + this.tabRect[1], this.tabSize[0], this.tabSize[1], row == this.tabIndex);
                // Labels are centred on the screen, not on x: width is len*(charSpacing+4)-4, so 2
                // chars with spacing 12 gives 28 px, drawn at 106 on a 240 px screen.
                fontRenderer.drawText(graphics, this.shopActionNames[row], screenWidth / 2 - (this.shopActionNames[row].length() * (fontRenderer.charSpacing + 4) - 4) / 2, y + this.tabPositions2[row][1] + 5 + this.tabRect[1], 4);
            }
        }
        else {
            this.drawFramedPanel(graphics, x, y, width, height);
            this.drawRoundBoxOffset(graphics, x, y, this.listRect);
            for (int row = 0; row < this.rowPositions.length; row++) {
                this.drawButton(graphics, x + this.rowPositions[row][0], y + this.rowPositions[row][1], this.rowSize[0], this.rowSize[1], this.selectedRow == row + this.animStep);
                // Entry type follows tabIndex: tab 0 holds Goods and other tabs hold GoodsSlot
                // with a count.
                if (this.animStep + row < this.itemList.size()) {
                    if (this.tabIndex == 0) {
                        Goods goods = (Goods) this.itemList.elementAt(this.animStep + row);
                        graphics.setColor(0xFFFFFF);
                        // Text is centred vertically in the 24 px row, then shifted down 2 px.
                        graphics.drawString(goods.name, x + this.rowPositions[row][0] + 16, y + this.rowPositions[row][1] + (this.rowSize[1] - lineHeight) / 2 + 2, 0);
                    }
                    else {
                        GoodsSlot slot = (GoodsSlot) this.itemList.elementAt(this.animStep + row);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(slot.goods.name + "x" + slot.count, x + this.rowPositions[row][0] + 16, y + this.rowPositions[row][1] + (this.rowSize[1] - lineHeight) / 2 + 2, 0);
                    }
                }
            }
            // The total is at least 3, so lists of three or fewer items draw a full bar.
            this.drawProgressBar(graphics, x + this.scrollBarRect[0], y + this.scrollBarRect[1], this.scrollBarRect[2], this.scrollBarRect[3], this.selectedRow, this.itemList.size() > 3 ? this.itemList.size() : 3, this.columnCount, this.animStep);
            this.drawRoundPanel(graphics, x, y, this.infoRect);
            for (int row = 0; row < this.infoLines.size(); row++) {
                String s = (String) this.infoLines.elementAt(row);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(s, x + this.infoRect[0] + 5, y + this.infoRect[1] + 3 + row * lineHeight, 0);
            }
            graphics.drawString("金钱：" + Hero.gold, x + this.infoRect[0], y + this.infoRect[1] + this.infoRect[3], 0);
        }
        if (this.confirmPending) {
            this.drawRoundBoxRect(graphics, this.dialogBox);
            graphics.setColor(0xFFFFFF);
            // charFlags is read continuously across all dialog lines, so it needs at least as many
            // entries as the lines' combined length. A colour stays set until the next flagged
            // character.
            charIndex = 0;
            for (int i = 0; i < this.dialogLines.size(); i++) {
                String s = (String) this.dialogLines.elementAt(i);
                // Lines are centred using boxX/boxW, while their vertical position follows
                // dialogBox.
                int charX = this.boxX + (this.boxW - mainFont.stringWidth(s)) / 2;
                for (int pos = 0; pos < s.length(); pos++){
                    char ch = s.charAt(pos);
                    // 按字符标记切换颜色
                    if (ColorTable.indexOf(this.charFlags[charIndex]) != -1)
                        graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.charFlags[charIndex])]);
                    graphics.drawChar(ch, charX, this.dialogBox[1] + 10 + i * mainFont.getHeight(), 0);
                    // The advance uses the current Graphics font, while centring used mainFont, so
                    // the two must match.
                    charX += graphics.getFont().charWidth(ch);
                    charIndex++;
                }
            }
            // White is restored so the button labels ignore the last flagged colour.
            graphics.setColor(0xFFFFFF);
            graphics.drawString("确定", this.dialogBox[0] + 5, this.dialogBox[1] + this.dialogBox[3] - lineHeight - 2, 0);
            graphics.drawString("取消", this.dialogBox[0] + this.dialogBox[2] - mainFont.stringWidth("取消") - 5, this.dialogBox[1] + this.dialogBox[3] - lineHeight - 2, 0);
        }
    }

    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        this.drawHighlightButton(graphics, x, y, width, height, selected);
    }
}
