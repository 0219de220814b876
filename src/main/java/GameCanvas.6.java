import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static FontRenderer fontRenderer;
    public boolean paused = false;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row pitch for stacked text: font height plus 2 pixels of spacing.
     */
    public final static int lineHeight = font.getHeight() + 2;
    /**
     * Width of one full-width CJK character, used as the per-glyph advance for Chinese labels.
     */
    public final static int charWidth = font.stringWidth("田");
    public static int frameRate = 10;
    /**
     * Computed once at class load as 1000 / 10 = 100 ms. Changing frameRate later does not update
     * it, and a frameRate of 0 would throw at load.
     */
    public static int frameDelay = (1000 / frameRate);
    public static int prevCameraY = 0;
    public boolean[] archiveHeld = new boolean[3];
    public String[] archiveNames = new String[3];
    public int listOffset = listRect2[1];
    public boolean confirmPending2 = false, equipSubmenu = false, bagOpen = false;
    public int focusArea = 0, actionIndex = 0, archiveIndex = 0;
    public String[] storeMenuLabels = new String[]{"存储", "读取"};
    public int effectZ = 0;
    public String[] mainMenuLabels = {"主菜单", "音乐", "帮助", "存档"};
    public String[] selectLabels = {"开", "关"};
    public int selectIndex = 0;
    public boolean scrollingList = false;
    public String[] spreadLabels = {"装备", "药品"};
    public int spreadIndex = 0, dropTick = 0, elapsedTicks = 0, ratioValue = 3;
    public boolean showItemMenu = false;
    public String[] itemMenuLabels = {"使用", "返回"};
    public int itemMenuIndex = 0;
    public boolean equipChangePicker = false;
    public Vector battleList, itemList;
    public boolean showMedicineMenu = false;
    public String[] rankNames = new String[]{"武", "盔", "铠", "鞋", "饰"};
    public String[] medicineMenuLabels = new String[]{"更换", "卸下", "返回"};
    public int[] medicinePanelRect = new int[]{30, 26, 136, 113};
    /**
     * Four rows at a 26-pixel pitch, inset 6 pixels from medicinePanelRect.
     */
    public int[][] medicineSlotPositions = new int[][] { {30 + 6, 26 + 6}, {30 + 6, 26 + 32}, {30 + 6, 26 + 58}, {30 + 6, 26 + 84} };
    public int[] medicineSlotSize = new int[]{106, 24};
    public int[] medicineScrollRect = new int[]{145, 32, 5, 98};
    public int medicineMenuIndex = 0, characterIndex = 0;
    public int equipSelectedSlot = 0;
    public int bagIndex = 0, medicineVisibleRows = 4, bagOffset = 0;
    public Vector textLines = new Vector(), infoLines = new Vector();
    public int dialogHeight = 100;
    /**
     * Three characters; characterIndex must stay in 0..2.
     */
    public static Character[] characters = new Character[3];

    /**
     * Five slots per character, one per entry in rankNames.
     */
    public static Equipment[][] equipGrid = new Equipment[3][5];

    /**
     * Index 0 of each character's pair is the list the equipment view draws.
     */
    public static Vector[][] inventories = new Vector[3][2];

    /*rect*/
    public static int[] dialogRect = new int[]{(screenWidth - 176) / 2, (screenHeight - 208) / 2, 176, 208};
    public int[] titleRect = new int[]{13, 5, 30, 19};
    public int[] portraitRect = new int[]{10, 26, 19, 110};
    public int[][] equipSlotPositions = new int[][] { {30, 29}, {30, 50}, {30, 71}, {30, 92}, {30, 113} };//装备
    public int[] equipSlotSize = new int[]{106, 20};
    public int[] menuRect = new int[]{9, 141, 158, 59};

    public Image cornerIcon;
    public Image[] bkImages;
    public static Image uiSheet = loadImage("/myui0.png");

    //store
    public int[] storeRect = new int[]{10, 29, 155, 157};
    public int[] innerRect = new int[]{16, 51, 143, 131};
    public int[][] storeButtonPositions = new int[][] { {28, 34}, {58, 34} };
    public int[][] archiveSlotPositions = new int[][] { {22, 60}, {22, 97}, {22, 134} };
    public int[] archiveSlotSize = new int[]{130, 24};
    public int[] archiveRect = new int[]{9, 31, 157, 155};

    /**
     * viewType 0..5 selects the page; any other value draws only the frame, tab bar and corner.
     */
    private void drawTabbedView(Graphics g, int offsetX, int offsetY, int width, int height, int viewType) {
        drawFramedPanel(g, offsetX, offsetY, dialogRect[2], dialogRect[3]);
        drawTabBar(g, offsetX, offsetY, titleRect, 0);
        switch (viewType) {
            case 0: drawAttributePanel(g, offsetX, offsetY); break;
            case 1: drawMedicineView(g, offsetX, offsetY); break;
            case 2: drawItemsView(g, offsetX, offsetY); break;
            case 3: drawEquipmentView(g, offsetX, offsetY); break;
            case 4: drawMainMenuView(g, offsetX, offsetY); break;
            case 5: drawStorageMenu(g, offsetX, offsetY); break;
        }
        // Drawn after the view so the confirmation overlays it.
        if (confirmPending2) drawDialog(g);
        // Drawn last so it sits on top. The 20x19 piece is flush with the bottom-right corner, at
        // x = offsetX + 176 - 20.
        drawImageClip(g, cornerIcon, 20, 0, 20, 19, 0, offsetX + dialogRect[2] - 20, offsetY + dialogRect[3] - 19, 0);
    }

    private void drawStorageMenu(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, storeRect);
        drawBeveledPanel(g, offsetX, offsetY, innerRect);

        // For the selected button, bkImages[2] is used when the button row has focus (focusArea 1)
        // and bkImages[1] when focus is elsewhere. Unselected buttons use bkImages[0], so at least
        // three images are needed.
        for (int i = 0; i < storeButtonPositions.length; i++) {
            if (actionIndex == i) {
                if (focusArea == 1)
                    g.drawImage(bkImages[2], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
                else
                    g.drawImage(bkImages[1], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
            } else {
                g.drawImage(bkImages[0], offsetX + storeButtonPositions[i][0], offsetY + storeButtonPositions[i][1], 0);
            }
            fontRenderer.drawText(g, storeMenuLabels[i], offsetX + storeButtonPositions[i][0] + 2, offsetY + storeButtonPositions[i][1] + 4, 0);
        }

        for (int j = 0; j < archiveSlotPositions.length; j++) {
            drawHighlightButton(g, offsetX + archiveSlotPositions[j][0], offsetY + archiveSlotPositions[j][1],
                    archiveSlotSize[0], archiveSlotSize[1], (archiveIndex == j && focusArea == 2));
            // When a slot is marked held, its name must be non-null; stringWidth and drawString
            // throw NullPointerException on null. The name is centred as x + (130 - width) / 2.
            if (archiveHeld[j]) {
                g.setColor(0xFFFFFF);
                g.drawString(archiveNames[j], offsetX + archiveSlotPositions[j][0] + (archiveSlotSize[0] - font.stringWidth(archiveNames[j])) / 2, offsetY + archiveSlotPositions[j][1] + 2, 0);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString("无存档", offsetX + archiveSlotPositions[j][0] + 13, offsetY + archiveSlotPositions[j][1] + 2, 0);
            }
        }
    }

    private void drawMainMenuView(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < mainMenuPositions.length; i++) {
            drawSelectableButton(g, offsetX + mainMenuPositions[i][0], offsetY + mainMenuPositions[i][1], mainMenuSize[0], mainMenuSize[1], i == effectZ);
            g.setColor(0xFFFFFF);
            // Centring assumes fixed-width glyphs of fontRenderer.charWidth and a 14-pixel glyph
            // height. A two-character label with charWidth 12 starts (84 - 24) / 2 = 30 in, and
            // (24 - 14) / 2 = 5 down.
            fontRenderer.drawAnchored(g, mainMenuLabels[i], offsetX + mainMenuPositions[i][0] + (mainMenuSize[0] - ((mainMenuLabels[i].length()) * fontRenderer.charWidth)) / 2, offsetY + mainMenuPositions[i][1] + (mainMenuSize[1] - 14) / 2, 0);
        }
        if (equipSubmenu) {
            // The on/off submenu is anchored to the second menu entry.
            int subX = offsetX + mainMenuPositions[1][0] + 30;
            int subY = offsetY + mainMenuPositions[1][1] + 10;
            // 48 pixels fits two 22-pixel rows plus a 2-pixel border on each side.
            drawButton(g, subX, subY, 44, 48);
            // The loop bound comes from itemMenuLabels but the text comes from selectLabels, so
            // both arrays must keep the same length (currently 2).
            for (int j = 0; j < itemMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (selectIndex == j));
                g.setColor(0xFFFFFF);
                fontRenderer.drawAnchored(g, selectLabels[j], subX + (44 - fontRenderer.charWidth) / 2, subY + 4 + j * 22, 0);
            }
        }
        if (scrollingList) {
            drawRoundPanel(g, offsetX, offsetY, archiveRect);
            // Lines are clipped to the panel inset by 10 pixels, so text scrolled by listOffset is
            // cut at the border.
            g.setClip(offsetX + archiveRect[0] + 10, offsetY + archiveRect[1] + 10, archiveRect[2] - 20, archiveRect[3] - 20);
            g.setColor(0xFFFFFF);
            for (int k = 0; k < textLines.size(); k++) {
                // listOffset is an absolute y offset that acts as the scroll position; lowering it
                // moves text up.
                g.drawString((String) textLines.elementAt(k), offsetX + archiveRect[0] + 10, offsetY + listOffset + k * lineHeight + 10, 0);
            }
        }
    }

    public int equipSelected = 0;
    public int[][] mainMenuPositions = new int[][] { {45, 45}, {45, 79}, {45, 113}, {45, 147} };
    public int[] mainMenuSize = new int[]{84, 24};

    private void drawEquipmentView(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, portraitRect);
        // name needs at least two characters or substring throws. The two characters are drawn
        // vertically: the second one's top is 40 + 14 above the panel bottom, which gives 26 + 110
        // - 54 = 82 before offsetY.
        fontRenderer.drawAnchored(g, characters[characterIndex].name.substring(0, 1), offsetX + portraitRect[0] + 2, offsetY + portraitRect[1] + 40, Graphics.RIGHT);
        fontRenderer.drawAnchored(g, characters[characterIndex].name.substring(1, 2), offsetX + portraitRect[0] + 2, (offsetY + portraitRect[1] + portraitRect[3] - 40 - 14), Graphics.RIGHT);
        for (int i = 0; i < equipPositions.length; i++) {
            drawSelectableButton(g, offsetX + equipPositions[i][0], offsetY + equipPositions[i][1], equipmentSize[0], equipmentSize[1], i == equipSelected);
            // inventories[characterIndex][0] must be a non-null Vector of BlockFactory. Only the
            // first four entries appear, because there are four positions and this view has no
            // scroll offset.
            if (i < inventories[characterIndex][0].size()) {
                BlockFactory bf = (BlockFactory) inventories[characterIndex][0].elementAt(i);
                g.setColor(0xFFFFFF);
                g.drawString(bf.name, offsetX + equipPositions[i][0] + (equipmentSize[0] - font.stringWidth(bf.name)) / 2, offsetY + equipPositions[i][1] + (equipmentSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }
        drawRoundPanel(g, offsetX, offsetY, menuRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuRect[0] + 5, offsetY + menuRect[1] + 3 + k * lineHeight, 0);
        }
    }

    //物品页
    public int[] itemPanelRect = new int[]{9, 27, 157, 108};
    public int[] itemPanelInnerRect = new int[]{16, 46, 143, 86};
    public int[][] tabPositions = new int[][] { {21, 29}, {51, 29} };
    public int[][] itemSlotPositions = new int[][] { {19, 50}, {19, 77}, {19, 104} };
    public int[] itemSlotSize = new int[]{126, 24};
    public int[] itemScrollRect = new int[]{147, 51, 5, 76};
    public int[][] equipPositions = new int[][] { {30, 28}, {30, 55}, {30, 82}, {30, 109} };
    public int[] equipmentSize = new int[]{135, 24};

    private void drawItemsView(Graphics g, int offsetX, int offsetY) {

        drawBeveledPanel(g, offsetX, offsetY, itemPanelRect);

        drawBeveledPanel(g, offsetX, offsetY, itemPanelInnerRect);

        for (int j = 0; j < tabPositions.length; j++) {
            if (spreadIndex == j) {
                if (focusArea == 1)
                    g.drawImage(bkImages[2], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
                else
                    g.drawImage(bkImages[1], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
            } else {
                g.drawImage(bkImages[0], offsetX + tabPositions[j][0], offsetY + tabPositions[j][1], 0);
            }
            fontRenderer.drawText(g, spreadLabels[j], offsetX + tabPositions[j][0] + 3, offsetY + tabPositions[j][1] + 2, 0);
        }

        for (int i = 0; i < itemSlotPositions.length; i++) {
            // elapsedTicks is the first visible list index and dropTick the absolute selected
            // index, so row i shows element i + elapsedTicks. For example, elapsedTicks 2 and
            // dropTick 3 highlight row 1.
            drawHighlightButton(g, offsetX + itemSlotPositions[i][0], offsetY + itemSlotPositions[i][1], itemSlotSize[0], itemSlotSize[1], (dropTick == i + elapsedTicks && focusArea == 2));
            if (i + elapsedTicks < itemList.size()) {
                GoodsSlot gs = (GoodsSlot) itemList.elementAt(i + elapsedTicks);
                g.setColor(0xFFFFFF);
                g.drawString(gs.spec.name + "x" + gs.count, offsetX + itemSlotPositions[i][0] + 4, offsetY + itemSlotPositions[i][1] + (itemSlotSize[1] - font.getHeight()) / 2 + 2, 0);
            }
        }

        // The total is at least 3, the number of visible rows, so a short list is treated as one
        // full page; ratioValue starts at 3 to match.
        drawProgressBar(g, offsetX + itemScrollRect[0], offsetY + itemScrollRect[1], itemScrollRect[2], itemScrollRect[3], dropTick, itemList.size() > 3 ? itemList.size() : 3, ratioValue, elapsedTicks);

        //弹出一个区域，用来显示介绍
        drawRoundPanel(g, offsetX, offsetY, menuRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuRect[0] + 5, offsetY + menuRect[1] + 3 + k * lineHeight, 0);
        }

        // 弹出“确定/使用”窗口
        if (showItemMenu) {
            // dropTick minus elapsedTicks must stay within 0..2 while this popup is shown, because
            // it indexes the three visible rows; a selection outside the visible window throws
            // ArrayIndexOutOfBoundsException. The popup sits 30 pixels right and 10 below the
            // selected row.
            int subX = offsetX + itemSlotPositions[dropTick - elapsedTicks][0] + 30;
            int subY = offsetY + itemSlotPositions[dropTick - elapsedTicks][1] + 10;
            drawButton(g, subX, subY, 44, 48);
            for (int j = 0; j < itemMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (itemMenuIndex == j));
                g.setColor(0xFFFFFF);
                g.drawString(itemMenuLabels[j], subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
        // 弹出装备的人的选择窗口
        if (equipChangePicker) {
            // Same visible-window rule as the use/return popup. The box grows with the list: three
            // names give 3 * 22 + 4 = 70 pixels, and itemMenuIndex is shared with that popup.
            int subX = offsetX + itemSlotPositions[dropTick - elapsedTicks][0] + 30;
            int subY = offsetY + itemSlotPositions[dropTick - elapsedTicks][1] + 10;
            drawButton(g, subX, subY, 44, battleList.size() * 22 + 4);
            for (int j = 0; j < battleList.size(); j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (itemMenuIndex == j));
                g.setColor(0xFFFFFF);
                g.drawString((String) battleList.elementAt(j), subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
    }

    private void drawMedicineView(Graphics g, int offsetX, int offsetY) {
        drawBeveledPanel(g, offsetX, offsetY, portraitRect);
        fontRenderer.drawAnchored(g, characters[characterIndex].name.substring(0, 1), offsetX + portraitRect[0] + 2, offsetY + portraitRect[1] + 40, Graphics.RIGHT);
        fontRenderer.drawAnchored(g, characters[characterIndex].name.substring(1, 2), offsetX + portraitRect[0] + 2, (offsetY + portraitRect[1] + portraitRect[3] - 40 - 14), Graphics.RIGHT);
        // equipSlotPositions, rankNames and the second dimension of equipGrid must all stay at 5.
        for (int i = 0; i < equipSlotPositions.length; i++) {
            // The rank label sits in the 24 pixels left of the button. The vertical offset (20 -
            // 22) / 2 + 5 evaluates to 4.
            fontRenderer.drawText(g, rankNames[i], offsetX + equipSlotPositions[i][0] + 4, offsetY + equipSlotPositions[i][1] + (equipSlotSize[1] - 22) / 2 + 5, 0);
            drawSelectableButton(g, offsetX + equipSlotPositions[i][0] + 24, offsetY + equipSlotPositions[i][1], equipSlotSize[0], equipSlotSize[1], i == equipSelectedSlot);
            g.setColor(0xFFFFFF);
            String str = "无";
            // An empty slot shows the placeholder.
            if (equipGrid[characterIndex][i] != null)
                str = equipGrid[characterIndex][i].name;
            g.drawString(str, offsetX + equipSlotPositions[i][0] + 24 + (equipSlotSize[0] - font.stringWidth(str)) / 2, offsetY + equipSlotPositions[i][1] + (equipSlotSize[1] - font.getHeight()) / 2 + 2, 0);
        }
        drawRoundPanel(g, offsetX, offsetY, menuRect);
        for (int k = 0; k < infoLines.size(); k++) {
            String line = (String) infoLines.elementAt(k);
            g.setColor(0xFFFFFF);
            g.drawString(line, offsetX + menuRect[0] + 5, offsetY + menuRect[1] + 3 + k * lineHeight, 0);
        }
        // The bag list takes precedence, so the change/remove/return popup is never drawn while
        // bagOpen is true.
        if (bagOpen) {
            drawBeveledPanel(g, offsetX, offsetY, medicinePanelRect);
            for (int i = 0; i < medicineSlotPositions.length; i++) {
                // bagOffset is the first visible index and bagIndex the absolute selection, across
                // four 26-pixel-pitch rows.
                drawHighlightButton(g, offsetX + medicineSlotPositions[i][0], offsetY + medicineSlotPositions[i][1], medicineSlotSize[0], medicineSlotSize[1], (bagIndex == i + bagOffset));
                if (i + bagOffset < itemList.size()) {
                    GoodsSlot item = (GoodsSlot) itemList.elementAt(i + bagOffset);
                    g.setColor(0xFFFFFF);
                    g.drawString(item.spec.name + "x" + item.count, offsetX + medicineSlotPositions[i][0] + 4, offsetY + medicineSlotPositions[i][1] + (medicineSlotSize[1] - font.getHeight()) / 2 + 2, 0);
                }
            }
            // Same as the items view, with a minimum of 4 to match medicineVisibleRows.
            drawProgressBar(g, offsetX + medicineScrollRect[0], offsetY + medicineScrollRect[1], medicineScrollRect[2], medicineScrollRect[3], bagIndex, itemList.size() > 4 ? itemList.size() : 4, medicineVisibleRows, bagOffset);
        } else if (showMedicineMenu) {
            // Anchored to the selected slot's button, which is shifted 24 pixels right of the rank
            // label.
            int subX = offsetX + equipSlotPositions[equipSelectedSlot][0] + 24 + 30;
            int subY = offsetY + equipSlotPositions[equipSelectedSlot][1] + 10;
            // 70 = 3 * 22 + 4, one row per label.
            drawButton(g, subX, subY, 44, 70);
            for (int j = 0; j < medicineMenuLabels.length; j++) {
                drawHighlightButton(g, subX + 2, subY + 2 + j * 22, 40, 22, (medicineMenuIndex == j));
                fontRenderer.drawShadow(g, medicineMenuLabels[j], subX + 2 + 6, subY + 2 + j * 22 + 4, 0);
            }
        }
    }

    /**
     * Three nested rounded rects form a dark outline, a 1-pixel gold ring and an inner fill. Width
     * and height must be at least 4.
     */
    private void drawBeveledPanel(Graphics g, int offsetX, int offsetY, int[] data) {
        g.setColor(0x1d0000);
        g.fillRoundRect(offsetX + data[0], offsetY + data[1], data[2], data[3], 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(offsetX + data[0] + 1, offsetY + data[1] + 1, data[2] - 2, data[3] - 2, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(offsetX + data[0] + 2, offsetY + data[1] + 2, data[2] - 4, data[3] - 4, 5, 5);
    }

    public void drawRoundPanel(Graphics g, int offsetX, int offsetY, int[] data) {
        g.setColor(0x1d0000);
        g.fillRoundRect(offsetX + data[0], offsetY + data[1], data[2], data[3], 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(offsetX + data[0] + 1, offsetY + data[1] + 1, data[2] - 2, data[3] - 2, 5, 5);
        g.setColor(0x711d11);
        g.fillRoundRect(offsetX + data[0] + 2, offsetY + data[1] + 2, data[2] - 4, data[3] - 4, 5, 5);
    }

    /**
     * Adds a dark ring inside the gold one, so the fill is inset 3 pixels; width and height must
     * be at least 6.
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
     * The outer layer uses the fill colour, so this frame has no dark outline.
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
        // Integer division drops the remainder. For 176x208 this gives 11 columns and 13 rows of
        // 15-pixel tiles starting 7 pixels in, and the 15x15 corners cover the ends.
        int columns = w / 15;
        int rows = h / 15;
        for (int i2 = 0; i2 < columns; i2++) {
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 0, x + 7 + i2 * 15, y, 0);
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 1, x + 7 + i2 * 15, y + h - 15, 0);
        }
        for (int i2 = 0; i2 < rows; i2++) {
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 4, x, y + 7 + i2 * 15, 0);
            drawRegionClip(g, uiSheet, 15, 0, 15, 15, 5, x + w - 15, y + 7 + i2 * 15, 0);
        }

        // Corners are drawn after the edge runs so they overlap the tile ends.
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 0, x, y, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 2, x + w - 15, y, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 1, x, y + h - 15, 0);
        drawRegionClip(g, uiSheet, 0, 0, 15, 15, 3, x + w - 15, y + h - 15, 0);
    }

    private void drawSelectableButton(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(0x1d0000);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        // The highlight appears only when the list area has focus (focusArea 1); otherwise every
        // button looks unselected.
        g.setColor(selected && focusArea == 1 ? 0xe08a24 : 0x711d11);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
    }

    /**
     * Applies no focus check, so callers fold focusArea into selected themselves.
     */
    public static void drawHighlightButton(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(0x1d0000);
        g.fillRoundRect(x, y, w, h, 5, 5);
        g.setColor(0xfdc350);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
        g.setColor(selected ? 0xe08a24 : 0x711d11);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 5, 5);
    }

}
