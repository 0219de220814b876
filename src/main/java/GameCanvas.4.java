import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public boolean paused2 = false;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * A static field read through a null cast never dereferences the reference, so this does not
	 * throw. Rows are spaced two pixels more than the font height.
	 */
	public static final int lineHeight = ((GameCanvas) null).font.getHeight() + 2;
	/**
	 * This is the width of the one-character string. Footer labels are placed by multiples of it
	 * from the right edge.
	 */
	public static final int charWidth = ((GameCanvas) null).font.stringWidth("\u7530");
	public static int screenState;
	public int frameCounter2 = 101;
	public static int prevCameraX = 0;
	public static int prevCameraY = 0;
	public static boolean musicEnabled;
	public static boolean running2 = true;
	public int frameCounter3 = 0;
	public long lastFpsTime = 0L;
	public int itemCount;
	public int layoutY;
	public int lastInput;
	public int layoutH;
	public boolean[] keyHeld = new boolean[3];
	public String[] archiveNames = new String[3];
	public int energy = 100;
	public int cursor = 0;
	public int cursorX;
	public int introTimer = 50;
	public int fadeTimer = 0;
	public int focusIndex = 0;
	public int[] dialogBox = { 25, (screenHeight - 90) / 2, screenWidth - 50, 90 };
	public int slotCount = 3;
	public int[] listRect3 = { 20, 80, screenWidth - 40, screenHeight - 160 };
	public int scrollY;
	public boolean inputBlocked = false;
	public String[] shopItems = { "\u8d2d\u4e70\u91d1\u5e01", "\u4e0d\u9047\u654c" };
	public int hitCount = 0;
	public int dropCount = 0;
	public int actionTimer = 10;
	public int cooldownValue = 10;
	public int gaugeValue = 10;
	public int focusArea = 0;
	public int archiveIndex = 0;
	public int equipSelected = 0;
	public BlockFactory currentItem;
	public int equipTabIndex = 0;
	public int equipRow = 0;
	public int equipScroll = 0;
	public int backState = 0;
	public GoodsSlot currentEquip;
	public Vector itemList;
	public int characterIndex = 0;
	public int[] menuRect = { 9, 141, 158, 59 };
	public int[] panelRect = { 18, 35, 140, 116 };
	public int[][] slotPositions = { { 28, 49 }, { 28, 81 }, { 28, 113 } };
	public int[] slotSize = { 120, 24 };
	public int equipSelectedSlot = 0;
	public int equipStage = 0;
	public int saveSlotIndex = 0;
	public Vector textLines = new Vector();
	public char[] charFlags;
	public int charIndex = 0;
	public int boxX;
	public int boxY;
	public int boxW;
	public int boxH;
	public char[][] glyphRows;
	public int menuTimer = 0;
	public boolean hasBackground = false;
	public int dialogMode = 0;
	public int dialogHeight = 100;
	public static int[] itemFlags = new int[3];
	public static Character[] characters = new Character[3];
	public static Equipment[][] equipGrid = new Equipment[3][5];
	public static Vector[][] inventories = new Vector[3][2];
	public Inventory inventory;
	public BattleScreen controller;
	public int stateChanged = 0;
	public Image background;
	public Vector dialogLines;
	public int dialogMode2 = 0;
	public boolean[] flags = new boolean[6];
	public static boolean noEncounter = false;
	public static boolean actionReady = false;

	private void drawLoadDialog(Graphics g) {
		g.setColor(7413009);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The 176x208 dialog is centred. On 240x320 it starts at (32, 56).
		int dialogX = (screenWidth - 176) / 2;
		int dialogY = (screenHeight - 208) / 2;
		drawFramedPanel(g, dialogX, dialogY, 176, 208);
		g.setColor(0xFFFFFF);
		g.drawString("\u8bfb\u53d6\u8fdb\u5ea6",
				screenWidth / 2 - font.stringWidth("\u8bfb\u53d6\u8fdb\u5ea6") / 2, dialogY + 10, 0);
		drawBeveledPanel(g, dialogX, dialogY, panelRect);
		for (int i = 0; i < slotPositions.length; i++) {
			drawButton(g, dialogX + slotPositions[i][0], dialogY + slotPositions[i][1], slotSize[0], slotSize[1],
					i == saveSlotIndex);
			g.setColor(0xFFFFFF);
			// keyHeld[i] decides whether the slot shows its archive name or the fixed placeholder
			// text.
			if (keyHeld[i]) {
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

	private void drawDialog(Graphics g) {
		if (dialogMode2 == 0) {
			drawRoundBox(g, boxX, boxY, boxW, boxH);
			g.setColor(0xFFFFFF);
			// The counter restarts on each paint so that the flags line up with the same
			// characters every frame.
			charIndex = 0;

			for (int i = 0; i < dialogLines.size(); i++) {
				String line = (String) dialogLines.elementAt(i);
				int x = boxX + 10;

				for (int j = 0; j < line.length(); j++) {
					char c = line.charAt(j);

					// charFlags is indexed by one counter that runs across every line. It must
					// hold at least as many entries as the dialog has characters in total. A
					// matching flag changes the colour for this character and every later one
					// until another flag matches.
					if (ColorTable.indexOf(charFlags[charIndex]) != -1) {
						g.setColor(ColorTable.colors[ColorTable.indexOf(charFlags[charIndex])]);
					}

					g.drawChar(c, x, boxY + 6 + i * font.getHeight(), 0);
					x += g.getFont().charWidth(c);
					charIndex++;
				}
			}
		} else {
			drawRoundBoxRect(g, dialogBox);
			g.setColor(0xFFFFFF);
			charIndex = 0;
			for (int i = 0; i < dialogLines.size(); i++) {
				String line = (String) dialogLines.elementAt(i);
				int x = boxX + 10;

				for (int j = 0; j < line.length(); j++) {
					char c = line.charAt(j);

					if (ColorTable.indexOf(charFlags[charIndex]) != -1) {
						g.setColor(ColorTable.colors[ColorTable.indexOf(charFlags[charIndex])]);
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

	public void drawRoundBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(1966336);
		g.fillRoundRect(x, y, w, h, 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 12, 12);
	}

	private void drawRoundBoxRect(Graphics g, int[] rect) {
		g.setColor(1966336);
		g.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);
	}

	private void drawRoundBoxOffset(Graphics g, int ox, int oy, int[] rect) {
		g.setColor(1966336);
		g.fillRoundRect(ox + rect[0], oy + rect[1], rect[2], rect[3], 12, 12);
		g.setColor(16696400);
		g.fillRoundRect(ox + rect[0] + 1, oy + rect[1] + 1, rect[2] - 2, rect[3] - 2, 12, 12);
		g.setColor(7413009);
		g.fillRoundRect(ox + rect[0] + 3, oy + rect[1] + 3, rect[2] - 6, rect[3] - 6, 12, 12);
	}

	private void drawScene(Graphics g) {
		drawOverlay(g);
		if (hasBackground) {
			// The clip is reset to the full screen first because earlier drawing may have narrowed
			// it.
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(background, 0, 0, 0);
		} else {
			drawPixelGrid(g, 0, 0, 240, 320, 0);
		}

		if (dialogMode == 1) {
			drawCreditsScroll(g);
			return;
		}

		// Vertical text in right-to-left columns, one more glyph revealed every slotCount ticks
		int lineIdx = 0;
		boolean done = false;
		for (int i = 0; i < glyphRows.length; i++) {
			done = false;
			for (int j = 0; j < glyphRows[i].length; j++) {
				lineIdx++;
				// Glyph n (counting from 1 across all columns) shows fully once n * slotCount <=
				// menuTimer. With slotCount 3 and menuTimer 7, glyphs 1 and 2 are shown and glyph
				// 3 is the partly revealed one.
				if (lineIdx * slotCount <= menuTimer) {
					g.setClip(screenWidth - 40 - 30 * i - 1, 20 + (lineHeight + 4) * j - 1, charWidth + 2 + 1,
							lineHeight + 4 + 1);

					g.setColor(0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i - 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i + 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j - 1, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j + 1, 0);
					g.setColor(16777215);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j, 0);

				} else {
					done = true;
					g.setClip(screenWidth - 40 - 30 * i - 1, 20 + (lineHeight + 4) * j - 1, charWidth + 2 + 1,
							20 - (lineHeight + 4) / (1 + menuTimer % 3) + 1);
					g.setColor(0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i - 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i + 1,
							20 + (lineHeight + 4) * j, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j - 1, 0);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j + 1, 0);
					g.setColor(0xFFFFFF);
					g.drawString(String.valueOf(glyphRows[i][j]), screenWidth - 40 - 30 * i,
							20 + (lineHeight + 4) * j, 0);
					break;
				}
			}
			// Columns after the one holding the first unrevealed glyph are not drawn at all, so
			// text appears strictly in order.
			if (done) {
				return;
			}
		}

	}

	private void drawCreditsScroll(Graphics g) {
		g.setClip(listRect3[0], listRect3[1], listRect3[2], listRect3[3]);
		for (int i = 0; i < textLines.size(); i++) {
			String line = (String) textLines.elementAt(i);
			// The text is drawn one pixel left and right, then one pixel up and down, in black
			// before the white pass to give an outline.
			for (int j = -1; j <= 1; j += 2) {
				g.setColor(0);
				g.drawString(line, listRect3[0] + j,
						listRect3[1] + listRect3[3] - scrollY + i * lineHeight, 0);
			}
			for (int k = -1; k <= 1; k += 2) {
				g.setColor(0);
				g.drawString(line, listRect3[0],
						listRect3[1] + listRect3[3] - scrollY + i * lineHeight + k, 0);
			}

			g.setColor(0xFFFFFF);
			g.drawString(line, listRect3[0],
					listRect3[1] + listRect3[3] - scrollY + i * lineHeight, 0);
		}

		// Each paint moves the text up 2 pixels, and lines start below the bottom of listRect3.
		// Input is blocked once the last line has left the top. With a height of 160, 10 lines and
		// lineHeight 14, that is after 160 + 140 = 300 pixels, or 150 paints.
		scrollY += 2;
		if (scrollY > listRect3[3] + textLines.size() * lineHeight) {
			inputBlocked = true;
		}

	}

	private void drawReviveDialog(Graphics g) {
		drawOutlinedText(g, 16777215, 0, "\u662f\u5426\u590d\u6d3b\uff1f", screenWidth / 2,
				screenHeight / 2 - 10, 17);
		g.drawString("\u662f", 0, screenHeight - lineHeight, 0);
		g.drawString("\u5426", screenWidth - charWidth, screenHeight - lineHeight, 0);
	}

	private void drawShopMenu(Graphics g) {
		int itemWidth = font.stringWidth("\u8d2d\u4e70\u91d1\u5e01") + 20;
		int itemHeight = lineHeight + 6;
		int startX = screenWidth / 2 - itemWidth / 2;
		// The two rows and the 3-pixel gap between them are centred on the screen middle.
		int startY = screenHeight / 2 - itemHeight - 3;

		for (int i = 0; i < shopItems.length; i++) {
			g.setColor(11711781);
			g.fillRect(startX, startY + i * (itemHeight + 3), itemWidth, itemHeight);
			if (hitCount == i) {
				g.setColor(38655);
			} else {
				g.setColor(133961);
			}
			g.fillRect(startX + 1, startY + i * (itemHeight + 3) + 1, itemWidth - 2,
					itemHeight - 2);
			g.setColor(0xFFFFFF);
			g.drawString(shopItems[i], startX + 10, startY + i * (itemHeight + 3) + 3, 0);
		}

		g.drawString("\u786e\u5b9a", 0, screenHeight - lineHeight, 0);
		g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2, screenHeight - lineHeight, 0);
	}

	private void handleInput() {
		if (isKeyDown(2048)) {
			// The cursor wraps in both directions. Up from row 0 goes to the last row.
			--hitCount;
			if (hitCount < 0) {
				hitCount = shopItems.length - 1;
			}
		}

		if (isKeyDown(4096)) {
			++hitCount;
			if (hitCount > shopItems.length - 1) {
				hitCount = 0;
			}
		}

		if (isKeyDown(32768) || isKeyDown(262144)) {
			// the second shop item can only be bought once
			if (hitCount == 1) {
				if (!flags[4]) {
					// Shop row 0 maps to action 3 (gold) and row 1 maps to action 4. Action 4 sets
					// flags[4], which blocks a second purchase.
					startAction(hitCount + 3);
				} else {
					showMessage("\u4e70\u8fc7\u4e86", 0, 0, 0, false);
				}
			} else {
				startAction(hitCount + 3);
			}
		}

		if (isKeyDown(524288)) {
			screenState = 1511;
		}

	}

	/**
	 * This only records the request. runPendingAction later applies it or backs out, depending on
	 * actionReady.
	 */
	public void startAction(int base) {
		stateChanged = 1;
		dropCount = base;
		screenState = -1;
	}

	private void runPendingAction() {
		// When actionReady is false nothing is granted. Each action only returns to the screen it
		// came from.
		if (actionReady) {
			switch (dropCount) {
			case 0:
				flags[0] = true;
				flushEffects();
				screenState = 1511;
				break;
			case 1:
				controller.start();
				screenState = 50;
				break;
			case 2:
				screenState = 1511;

				for (int i = 0; i < characters.length; ++i) {
					// Every entry of characters must be non-null here. HP is set back to base plus
					// bonus, not added to.
					characters[i].hp = characters[i].baseHp
							+ characters[i].hpBonus();
				}

				switchMusic(1);
				if (musicEnabled) {
					resumeMusic();
				}
				break;
			case 3:
				screenState = 1511;
				Character.gold += 20000;
				showMessage("\u589e\u52a020000\u91d1\u5e01", 0, 0, 0, false);
				break;
			case 4:
				screenState = 1511;
				flags[4] = true;
				flushEffects();
				showMessage("9\u952e\u5f00\u5173\u4e0d\u9047\u654c", 0, 1511, 0, false);
				noEncounter = true;
			}
		} else {
			switch (dropCount) {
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

	private void drawHpBar(Graphics g) {
		g.setColor(7413009);
		// Multiplying before dividing keeps integer precision. With a width of 200 and actionTimer
		// 4, the fill is 200 * 6 / 10 = 120. At actionTimer 10 nothing is filled.
		g.fillRect(20, screenHeight - 50, ((screenWidth - 40)
				* (10 - actionTimer) / 10), 10);
		g.setColor(16630608);
		g.drawRect(20, screenHeight - 50, screenWidth - 40, 10);
	}

	private void drawCooldownRing(Graphics g) {
		g.setColor(0);

		// Six arcs start 60 degrees apart, and each sweeps up to 60 degrees. At cooldownValue 0
		// they close into a full disc. The 600-pixel diameter covers the corners of a 240x320
		// screen.
		for (int i = 0; i < 6; ++i) {
			g.fillArc(screenWidth / 2 - 300, screenHeight / 2 - 300, 600, 600,
					i * 60, (10 - cooldownValue) * 6);
		}
	}

	private void drawGaugeRing(Graphics g) {
		g.setColor(0);

		for (int i = 0; i < 6; ++i) {
			// This runs opposite to the cooldown ring. gaugeValue 10 fills the disc and 0 draws
			// nothing.
			g.fillArc(screenWidth / 2 - 300, screenHeight / 2 - 300, 600, 600,
					i * 60, gaugeValue * 6);
		}
	}

	private void updateMenu() {
		if (focusArea == 0) {
			if (isKeyDown(8192)) {
				// The left and right keys step equipStage between 0 and 4. Each stage refreshes
				// the name shown for its first entry.
				if (equipStage > 0) {
					--equipStage;
				}
				if (equipStage == 1) {
					String cs = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (equipGrid[characterIndex][0] != null)
						cs = equipGrid[characterIndex][0].name;
					wrapLines(cs, menuRect[2]);
				}
				if (equipStage == 2) {
					if (equipTabIndex == 0) {
						itemList = inventory.goods;
					} else {
						itemList = inventory.equips;
					}
					String cs = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentEquip = (GoodsSlot) itemList.elementAt(0);
						cs = currentEquip.spec.name;
					}

					wrapLines(cs, menuRect[2]);
				}
				if (equipStage == 3) {
					// The selected character's first inventory list must not be empty, or
					// elementAt throws.
					currentItem = (BlockFactory) inventories[characterIndex][0]
							.elementAt(0);
					wrapLines(currentItem.name, menuRect[2]);
				}
			}
			if (isKeyDown(16384)) {
				if (equipStage < 4) {
					++equipStage;
				}
				if (equipStage == 1) {
					String cs = "\u65e0\u88c5\u5907";/* 无装备 */
					if (equipGrid[characterIndex][0] != null)
						cs = equipGrid[characterIndex][0].name;
					wrapLines(cs, menuRect[2]);
				}
				if (equipStage == 2) {
					if (equipTabIndex == 0) {
						itemList = inventory.goods;
					} else {
						itemList = inventory.equips;
					}
					String cs = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentEquip = (GoodsSlot) itemList.elementAt(0);
						cs = currentEquip.spec.name;
					}

					wrapLines(cs, menuRect[2]);
				}
				if (equipStage == 3) {
					currentItem = (BlockFactory) inventories[characterIndex][0]
							.elementAt(0);
					wrapLines(currentItem.name, menuRect[2]);
				}
			}
			if (isKeyDown(32768)) {
				// In stage 0, Accept leaves focus on the tab row.
				if (equipStage != 0) {
					focusArea = 1;
				}
				if (equipStage == 1) {
					equipSelectedSlot = 0;
					refreshSelectedName();
				}
				if (equipStage == 2) {
					equipRow = 0;
					equipScroll = 0;
					if (equipTabIndex == 0) {
						itemList = inventory.goods;
					} else {
						itemList = inventory.equips;
					}
					String cs = "\u65e0\u5c5e\u6027"; /* 无属性 */
					if (itemList.size() > 0) {
						currentEquip = (GoodsSlot) itemList.elementAt(0);
						cs = currentEquip.spec.name;
					}

					wrapLines(cs, menuRect[2]);
				}
				if (equipStage == 5) {
					archiveIndex = 0;
				}
			}
			if (isKeyDown(524288)) {
				screenState = 1511;
			}
			if (equipStage == 0
					&& (isKeyDown(2048) || isKeyDown(4096))) {
				// Both the up and down keys move forward to the next character whose itemFlags
				// entry is nonzero. At least one entry must be nonzero, or this loop never ends.
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (itemFlags[characterIndex] == 0);
			}
			if (equipStage == 1
					&& (isKeyDown(2048) || isKeyDown(4096))) {
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (itemFlags[characterIndex] == 0);

				equipSelectedSlot = 0;
				refreshSelectedName();
			}
			if (equipStage == 3
					&& (isKeyDown(2048) || isKeyDown(4096))) {
				do {
					++characterIndex;
					if (characterIndex > 2) {
						characterIndex = 0;
					}
				} while (itemFlags[characterIndex] == 0);

				equipSelected = 0;
				currentItem = (BlockFactory) inventories[characterIndex][0]
						.elementAt(equipSelected);
				wrapLines(currentItem.name, menuRect[2]);
			}
		} else
			switch (equipStage) {
			case 0:
				if (isKeyDown(524288)) {
					focusArea = 0;
				}
				break;
			case 1:
				handleBagInput();
				break;
			case 2:
				handleShopInput();
				break;
			case 3:
				if (isKeyDown(524288)) {
					focusArea = 0;
				}
				if (isKeyDown(2048)) {
					if (equipSelected > 0) {
						--equipSelected;
					}
					currentItem = (BlockFactory) inventories[characterIndex][0]
							.elementAt(equipSelected);
					wrapLines(currentItem.name, menuRect[2]);
				}
				if (isKeyDown(4096)) {
					// The selection stops at the ends of the list instead of wrapping.
					if (equipSelected < inventories[characterIndex][0]
							.size() - 1) {
						++equipSelected;
					}
					currentItem = (BlockFactory) inventories[characterIndex][0]
							.elementAt(equipSelected);
					wrapLines(currentItem.name, menuRect[2]);
				}
				if (isKeyDown(8192) || isKeyDown(16384)) {
					do {
						++characterIndex;
						if (characterIndex > 2) {
							characterIndex = 0;
						}
					} while (itemFlags[characterIndex] == 0);

					equipSelected = 0;
					currentItem = (BlockFactory) inventories[characterIndex][0]
							.elementAt(equipSelected);
					wrapLines(currentItem.name, menuRect[2]);
				}
				break;
			case 4:
				handleMenuInput();
				break;
			case 5:
				handleArchiveInput();
			}

	}
}
