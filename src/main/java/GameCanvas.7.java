import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static GameMIDlet midlet;
    public static long frameCounter;
    public boolean stopped = false;

    private boolean running = true;

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /**
     * Font.getFont(0,0,8) gives the system face in plain style at small size.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Static fields read through a null cast never dereference the reference, so this cannot
     * throw. The same form elsewhere in this class reads the current static values.
     */
    public static final int lineHeight = ((GameCanvas) null).font.getHeight() + 2;
    /**
     * The width of one sample glyph, used to right-align the two-glyph label in drawMainMenu.
     */
    public static final int charWidth = ((GameCanvas) null).font.stringWidth("\u7530");

    public static int frameRate = 10;
    /**
     * 1000 / 10 = 100 ms per frame, fixed at class load.
     */
    public static int frameDelay = 1000 / ((GameCanvas) null).frameRate;

    public static int screenState;
    public int frameCounter2 = 101;

    public int fadeStep = 3;

    public InputState inputState = new InputState();

    public static int prevCameraY = 0;
    public static boolean musicEnabled;
    public static boolean running2 = true;

    public int frameCounter3 = 0;
    public long lastFpsTime = 0L;
    public int lastInput;

    public boolean[] keyHeld = new boolean[3];
    public String[] archiveNames = new String[3];
    public int autoScroll = 0;

    public static int bottomBarHeight = 73;

    public int animTick;

    public boolean mapReady = false;

    /**
     * Evaluated per instance from the current screen size: (72,124,96,24) at 240x320.
     */
    public int[] buttonRect2 = {(((GameCanvas) null).screenWidth - 96) / 2, ((GameCanvas) null).screenHeight / 2 - 36, 96, 24};


    public String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50", "\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"};

    public int energy = 100;
    public int cursor = 0;
    public int listOffset = listRect2[1];
    public int fadeTimer = 0;
    public int slotCount = 3;

    public int scrollY;
    public boolean inputBlocked = false;
    public int hitCount = 0;
    public int dropCount = 0;
    public int killCount = 0;
    public int stepsTaken = 0;
    public int actionTimer = 10;
    public int cooldownValue = 10;
    public int gaugeValue = 10;

    public int bonusCount = 0;
    public int hasPending = 0;
    public int animFrame = 1;
    public int animStep = 0;
    public int fireCooldown = 3;
    public int focusArea = 0;
    public int archiveIndex = 0;
    public String[] optionLabels = {"\u5f00", "\u5173"};
    public int menuSelection = 0;
    public int dropTimer = 0;
    public int columnCount = 3;
    public int backState = 0;
    public String[] attributeNames = {"\u7b49\u7ea7", "\u751f\u547d", "\u771f\u6c14", "\u653b\u51fb", "\u66b4\u51fb", "\u9632\u5fa1", "\u95ea\u907f", "\u7ecf\u9a8c"};
    public int characterIndex = 0;
    public String[] statusTabNames = {"\u72b6\u6001", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u7cfb\u7edf"};

    /**
     * Computed once at class load from the default 240x320, giving (32,56,176,208). Later changes
     * to the screen size don't move it.
     */
    public static int[] dialogRect = {(((GameCanvas) null).screenWidth - 176) / 2, (((GameCanvas) null).screenHeight - 208) / 2, 176, 208};
    public int[] avatarRect = {10, 29, 55, 74};
    public int[] headRect = {17, 105};
    public int[][] tabRects = {{72, 29, 98, 82}, {5, 120, 164, 72}};

    public int[][] attributeRects = {{80, 37}, {80, 63}, {80, 89}, {17, 126}, {95, 126}, {17, 149}, {95, 149}, {17, 172}};

    public int equipStage = 0;

    public static int[] pixelBuffer = new int[4800];
    public int scrollY2 = 0;
    public int selectedIndex;
    public boolean hidden = false;
    public int saveSlotIndex = 0;
    public int questStep = 0;
    public Vector textLines = new Vector();
    public int menuTimer = 0;
    public boolean hasBackground = false;
    public int dialogMode = 0;
    public int targetMap = 0;
    public int playerTileX;
    public int playerTileY;

    public int mapCount;
    public static Vector entities = new Vector();
    public static Vector activeSprites = new Vector();
    public int dialogTick = 0;
    public static Hero currentScene;
    public static PlayerCharacter[] characters = new PlayerCharacter[3];
    public static TileMap map;
    public static Vector actorList = new Vector();
    public Vector deadActors = new Vector();
    public Image[] introFrames;
    public int introTimer2 = 20;
    public int introFrameIndex = 0;
    public BattleScreen controller;
    public Image bgImage2;
    public Image flashImage;

    public static Image numberFont;
    public Image[] bkImages;

    public static FontRenderer fontRenderer;

    public boolean dialogOpen = false;
    public String dialogTitle;
    public String dialogText;

    public boolean confirmDone = false;
    public static Vector allSprites = new Vector();
    public AudioPlayer audio;
    public Image background;

    public int[] fullViewport = {0, 0, 240, 320};
    public int barHeight = 0;

    public boolean messageTimed = false;
    public boolean messageShort = false;
    public int messageTime = 10;
    public int messageX;
    public int cancelCode;
    public int dialogMode2 = 0;
    public static boolean actionReady = false;
    public static boolean restoreTypeY = false;

    private void drawAttributePanel(Graphics g, int firstColumn, int top) {
        // The avatar strip holds one 68x89 frame per character, picked by characterIndex.
        drawImageClip(g, BattleScreen.avatarImage, 68 * characterIndex, 0, 68, 89, 0, firstColumn + avatarRect[0] - 4, top + avatarRect[1] - 5, 0);
        fontRenderer.drawText(g, characters[characterIndex].name, firstColumn + headRect[0], top + headRect[1], 8);
        drawDeepPanel(g, firstColumn, top, tabRects[0]);
        drawDeepPanel(g, firstColumn, top, tabRects[1]);

        for (int i = 0; i < attributeRects.length; i++) {
            fontRenderer.drawText(g, attributeNames[i], firstColumn + attributeRects[i][0], top + attributeRects[i][1], 0);
            // Only the last attribute row gets a second value, nextLevelExp; the other rows pass
            // -1.
            drawNumber(g, firstColumn + attributeRects[i][0] + 29, top + attributeRects[i][1] + 2, characters[characterIndex].getAttribute(i), i == attributeRects.length - 1 ? characters[characterIndex].nextLevelExp : -1);
        }

        g.setColor(16770840);
        // Money sits 20 px below the last attribute row.
        g.drawString("\u91d1\u94b1\uff1a" + PlayerCharacter.money, firstColumn + attributeRects[7][0], top + attributeRects[7][1] + 20, 0);
    }

    private void drawTabBar(Graphics g, int firstColumn, int top, int[] sizes, int tabStep) {
        g.setColor(1900544);
        g.drawLine(firstColumn + 3, top + 22, firstColumn + 172, top + 22);
        g.setColor(16630608);
        g.drawLine(firstColumn + 3, top + 23, firstColumn + 172, top + 23);

        for (int i = 0; i < statusTabNames.length; i++) {
            // The selected tab uses bkImages[2] while focusArea is 0 and bkImages[1] otherwise.
            // equipStage 5 marks the last tab with bkImages[1].
            if (equipStage == i) {
                if (focusArea == 0) {
                    g.drawImage(bkImages[2], firstColumn + sizes[0] + i * sizes[2], top + sizes[1], 0);
                } else {
                    g.drawImage(bkImages[1], firstColumn + sizes[0] + i * sizes[2], top + sizes[1], 0);
                }
            } else if (equipStage == 5 && i == 4) {
                g.drawImage(bkImages[1], firstColumn + sizes[0] + i * sizes[2], top + sizes[1], 0);
            } else {
                g.drawImage(bkImages[0], firstColumn + sizes[0] + i * sizes[2], top + sizes[1], 0);
            }

            fontRenderer.drawLabel(g, statusTabNames[i], firstColumn + sizes[0] + i * sizes[2] + 3, top + sizes[1] + 2, 0);
        }
    }

    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        g.fillRect(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < optionLabels.length; i++) {
            // Buttons are 24 px tall, spaced 36 px apart, with each label centred.
            drawButton(g, buttonRect2[0], buttonRect2[1] + (buttonRect2[3] + 12) * i, buttonRect2[2], buttonRect2[3], i == menuSelection);
            g.setColor(16777215);
            g.drawString(optionLabels[i], buttonRect2[0] + (buttonRect2[2] - font.stringWidth(optionLabels[i])) / 2, buttonRect2[1] + (buttonRect2[3] + 12) * i + (buttonRect2[3] - font.getHeight()) / 2 + 2, 0);
        }

        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", 5, screenHeight - lineHeight, 0);
        g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2 - 5, screenHeight - lineHeight, 0);
    }

    private void handleMenuKeys() {
        if (isKeyPressed(2048) || isKeyPressed(4096)) {
            // There are two options, so 1 - menuSelection toggles between 0 and 1 for either key.
            menuSelection = 1 - menuSelection;
        }

        if (isKeyPressed(524288)) {
            screenState = 101;
        }

        // Either confirm key applies the choice (0 enables music, 1 disables it) and returns to
        // 101. Key 524288 returns without a change.
        if (isKeyPressed(262144) || isKeyPressed(32768)) {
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
     * Digits come from a strip of 8x12 glyphs at x = digit*8, and glyph 10 is the separator. A
     * secondValue of -1 draws the first value alone. For 25 and 100, "25" covers x..x+15, the
     * separator sits at x+16, and "100" starts at x+24.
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

    private void drawInventoryScreen(Graphics g) {
        drawStatusBackground(g);
        drawTabbedView(g, dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3], equipStage);
    }


    public void drawProgressBar(Graphics g, int x, int y, int width, int height, int colorIndex, int maxValue, int currentValue, int direction) {
        g.setColor(1900544);
        g.drawRect(x, y, width - 1, height - 1);
        // The border is always drawn, and a zero maxValue stops there, avoiding a division by
        // zero.
        if (maxValue == 0) {
            return;
        }

        int fillHeight = (height - 2) * currentValue / maxValue;
        g.setColor(14715428);

        // A value at or above maxValue fills the whole interior.
        if (maxValue <= currentValue) {
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
        } else {
            g.fillRect(x + 1, y + 1 + direction * ((height - 2) * (maxValue - currentValue) / maxValue) / (maxValue - currentValue), width - 2, fillHeight);
        }
    }


    /**
     * Draws a sub-rectangle by clipping to the destination and offsetting the whole image so
     * sourceX,sourceY lands at x,y; the caller's clip is restored afterwards. For example, source
     * (16,0) drawn at (100,50) places the image at (84,50) under clip (100,50,w,h). The clip
     * treats x,y as the top-left corner.
     */
    public static void drawImageClip(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int drawX = x;
        int drawY = y;
        int srcX = sourceX;
        int srcY = sourceY;

        g.setClip(drawX, drawY, width, height);
        g.drawImage(image, drawX - srcX, drawY - srcY, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    public static void drawRegionClip(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        // Sprite transforms are 0-7, and anything above falls back to 0.
        if (transform > 7) {
            transform = 0;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Transforms 4-7 include a quarter turn, so the destination is height wide and width tall.
        if (transform < 4) {
            g.setClip(x, y, width, height);
        } else {
            g.setClip(x, y, height, width);
        }

        g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Tiles the 60x80 pixelBuffer (4800 ints) 4x4 to cover 240x320, with alpha processed.
     */
    public static void drawPixelGrid(Graphics g, int x, int y, int width, int height, int offset) {
        int[] xPoints = {x, x + width, x + width, x};
        int[] yPoints = {y, y, y + height, y + height};

        int cellWidth = 60;
        int cellHeight = 80;
        int sourceX = 0;

        for (int col = 0; col < 4; ++col) {
            for (int row = 0; row < 4; ++row) {
                g.drawRGB(pixelBuffer, sourceX, cellWidth, cellWidth * col, cellHeight * row, cellWidth, cellHeight, true);
            }
        }
    }


    /**
     * Eight one-pixel offsets in outlineColor come first, and the fill is drawn last so it sits on
     * top.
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
     * screenHeight-80-scrollY2+i*lineHeight, so at scrollY2 0 the first line sits on the bottom
     * edge.
     */
    public void drawCreditsScreen(Graphics g) {
        g.setColor(16777215);
        g.setClip(20, 80, screenWidth - 40, screenHeight - 160);

        for (int index = 0; index < this.textLines.size(); ++index) {
            g.drawString((String) this.textLines.elementAt(index), 20, screenHeight - 80 - this.scrollY2 + index * lineHeight, 0);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        // Anchor 40 is RIGHT|BOTTOM, placing the label at the bottom-right corner.
        g.drawString("\u8df3\u8fc7", screenWidth - 2, screenHeight - 2, 40);
    }


    private void selectTip(int index) {
        this.selectedIndex = index;
        layoutPageText(tipTexts[index], screenWidth - 40, screenHeight - 80);
    }


    public final void run() {
        while (!this.stopped) {
            long startedAt = System.currentTimeMillis();
            // While hidden is true no update, repaint or sleep happens in this pass.
            if (this.hidden) {
                continue;
            }
            if (running) {
                ++frameCounter;
                // frameCounter runs 0..120 and wraps, giving 121 distinct values.
                if (frameCounter > 120L) {
                    frameCounter = 0L;
                }
                pollKeys();
                try {
                    // State 48 is checked before the modal message, so the overlay keeps updating
                    // while a message is shown. Every other state is paused until the message
                    // closes.
                    if (screenState == 48) {
                        updateOverlay();
                    } else if (this.messageTimed) {
                        // With dialogMode2 at 0 or 1, any key dismisses the message. At 2 it is a
                        // confirm prompt whose action is chosen by messageX.
                        if (this.dialogMode2 <= 1) {
                            if (anyKeyPressed()) {
                                this.messageTimed = false;
                            }
                        } else if (this.dialogMode2 == 2) {
                            if (isKeyPressed(262144)) {
                                if (this.messageX == 0) {
                                    saveArchive(2);
                                    this.keyHeld[2] = true;
                                    // Calendar fields 10 and 12 are HOUR (12-hour, 0-11) and
                                    // MINUTE, unpadded and read in a fixed GMT+8 zone. 14:05 there
                                    // yields the map name followed by "2:5".
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                                    this.archiveNames[2] = new StringBuffer().append(map.mapName).append(calendar.get(10)).append(":")
                                            .append(calendar.get(12)).toString();
                                    saveArchiveList();
                                    this.messageTimed = false;
                                    this.showMessage("\u5b58\u6863\u6210\u529f", 0, 0, 0, true);
                                }
                                // 12345 quits: stopped ends the loop, after which the MIDlet is
                                // destroyed.
                                if (this.messageX == 12345) {
                                    this.stopped = true;
                                    this.messageTimed = false;
                                }
                            }
                            if (isKeyPressed(524288)) {
                                // Cancel closes the prompt only when cancelCode is 0 or 101; any
                                // other code keeps it open.
                                if (this.cancelCode == 0) {
                                    this.messageTimed = false;
                                }
                                if (this.cancelCode == 101) {
                                    this.messageTimed = false;
                                }
                            }
                        }
                    } else {
                        switch (screenState) {
                            case 48: {
                                updateOverlay();
                                break;
                            }
                            case 49: {
                                updateDialog();
                                break;
                            }
                            case 45: {
                                updateLoadMenu();
                                break;
                            }
                            // Each intro image stays 21 frames (20 down to -1), about 2.1 s, and
                            // key 32768 cuts the current one short. After the last image the array
                            // is dropped and state 38 follows.
                            case 0: {
                                if (isKeyPressed(32768)) {
                                    this.introTimer2 = 0;
                                }
                                --this.introTimer2;
                                if (this.introTimer2 >= 0) break;
                                this.introTimer2 = 20;
                                ++this.introFrameIndex;
                                if (this.introFrameIndex <= this.introFrames.length - 1) break;
                                this.introFrames = null;
                                screenState = 38;
                                break;
                            }
                            case 38: {
                                updateTitleScreen();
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
                                updateMapScene();
                                break;
                            }
                            case 11111: {
                                updateCutscene();
                                break;
                            }
                            case 2000: {
                                updateGameplay();
                                break;
                            }
                            case 2012: {
                                updateDefeatMenu();
                                break;
                            }
                            // The map updates for 11 frames, then state 1511 takes over.
                            case 222: {
                                map.update();
                                --this.gaugeValue;
                                if (this.gaugeValue >= 0) break;
                                this.gaugeValue = 10;
                                screenState = 1511;
                                break;
                            }
                            case 50: {
                                this.controller.updateBattle();
                                break;
                            }
                            case 102: {
                                handleMenuKeys();
                                break;
                            }
                            case 104: {
                                updateArchiveSelect();
                                break;
                            }
                            case 106:
                            case 107: {
                                updateInfoScreen();
                                break;
                            }
                            case 2009: {
                                if (isKeyPressed(524288)) {
                                    // Once confirmDone is set, cancel goes straight to the main
                                    // menu. Otherwise it starts the same transition as reaching
                                    // the end.
                                    if (this.confirmDone) {
                                        screenState = 101;
                                    } else {
                                        this.startTransition(2009, 2, 222);
                                    }
                                }
                                // Scrolls 2 px per frame until the last line passes the top of the
                                // window. With 20 lines of 14 px on a 320 px screen the limit is
                                // 160 + 280 = 440, passed after 221 frames from 0.
                                this.scrollY2 += 2;
                                if (this.scrollY2 <= screenHeight - 160 + this.textLines.size() * lineHeight) break;
                                this.startTransition(2009, 2, 222);
                                break;
                            }
                            case 101: {
                                updateMainMenu();
                                break;
                            }
                            case 22: {
                                // Holds 11 frames, then starts the transition to 222.
                                this.cooldownValue--;
                                if (this.cooldownValue >= 0) break;
                                this.cooldownValue = 10;
                                this.startTransition(22, 2, 222);
                                break;
                            }
                            case 5: {
                                updateStatusMenu();
                                break;
                            }
                            case 2: {
                                updateActions();
                                break;
                            }
                            case 1: {
                                updateGameMenu();
                                break;
                            }
                            case -1: {
                                updateFinalConfirm();
                                break;
                            }
                            case -3: {
                                updateFirstConfirm();
                                break;
                            }
                            case -4: {
                                updateNotice();
                                break;
                            }
                            case -5: {
                                updateRepeatConfirm();
                                break;
                            }
                        }
                    }
                    // This countdown runs after the state update on every frame, even while a
                    // modal message is open. It clears once messageTime drops below zero.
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
                // serviceRepaints blocks until painting finishes, so the measured frame time
                // includes drawing.
                this.serviceRepaints();
                // Keep a fixed frame rate
                long elapsed = System.currentTimeMillis() - startedAt;
                // Only the rest of frameDelay is slept. A frame longer than 100 ms is followed at
                // once by the next.
                if (elapsed < frameDelay) {
                    sleepMillis(frameDelay - elapsed);
                }
            }
        }

        GameCanvas.midlet.notifyDestroyed();
    }


    private void updateFinalConfirm() {
        if (isKeyPressed(262144)) {
            screenState = -2;
            inputState.reset();
        } else if (isKeyPressed(524288)) {
            actionReady = false;
            updateGameMenu();
        }
    }


    private void updateRepeatConfirm() {
        if (isKeyPressed(262144)) {
            inputState.reset();
        } else if (isKeyPressed(524288)) {
            actionReady = false;
            updateGameMenu();
        }
    }


    /**
     * Confirming moves -3 to -1, and the final confirm moves -1 to -2. Cancel at any step clears
     * actionReady and runs one game menu update.
     */
    private void updateFirstConfirm() {
        if (isKeyPressed(262144)) {
            inputState.reset();
            screenState = -1;
        } else if (isKeyPressed(524288)) {
            actionReady = false;
            updateGameMenu();
        }
    }


    private void updateNotice() {
        if (isKeyPressed(524288)) {
            screenState = 1;
        }
    }


    private void updateSplash() {
        if (isKeyPressed(524288)) {
            // Cancel jumps to 136 so this frame's increment passes the limit. From 0 the splash
            // lasts 137 frames, about 13.7 s.
            this.fadeTimer = 136;
        }

        ++this.fadeTimer;
        if (this.fadeTimer > 136) {
            screenState = 101;
            this.flashImage = null;
            this.bgImage2 = null;
        }
    }


    /**
     * The three slots wrap between 2 and 0. keyHeld marks slots that hold a save, and an empty
     * slot shows a message instead of loading.
     */
    private void updateLoadMenu() {
        if (isKeyPressed(2048)) {
            --this.saveSlotIndex;
            if (this.saveSlotIndex < 0) {
                this.saveSlotIndex = 2;
            }
        }

        if (isKeyPressed(4096)) {
            ++this.saveSlotIndex;
            if (this.saveSlotIndex > 2) {
                this.saveSlotIndex = 0;
            }
        }

        if (isKeyPressed(32768) || isKeyPressed(262144)) {
            if (this.keyHeld[this.saveSlotIndex]) {
                releaseImages();
                this.startTransition(45, 2, 222);
                switchMusic(1);
            } else {
                showMessage("\u65e0\u5b58\u6863", 0, 0, 0, true);
            }
        }

        if (isKeyPressed(524288)) {
            screenState = 101;
        }
    }


    private void updateSceneText() {
        if (this.dialogMode == 0) {
            ++this.menuTimer;
            // With questStep 10 and slotCount 3, the scene leaves once menuTimer exceeds 50, on
            // the 51st frame. Other modes wait for inputBlocked.
            if (this.menuTimer > this.questStep * slotCount + 20) {
                this.menuTimer = 0;
                screenState = 1511;
                this.hasBackground = false;
                this.background = null;
            }
        } else if (inputBlocked) {
            screenState = 1511;
            this.hasBackground = false;
            this.background = null;
        }
    }

    private void updateDefeatMenu() {
        if (isKeyPressed(262144)) {
            startAction(2);
        }

        if (isKeyPressed(524288)) {
            resetWorld();
            screenState = 2000;
            switchMusic(3);

            if (musicEnabled) {
                resumeMusic();
            }
        }
    }

    public static void addSprite(int variant, int x, int y, int mapId, boolean asEnemy) {
        BattleScene sprite;

        // Variant 17 becomes an ItemSprite and every other variant a BattleScene. The sprite
        // starts hidden with linkId -1 and goes into both entities and allSprites.
        if (variant == 17) {
            sprite = new ItemSprite(variant);
        } else {
            sprite = new BattleScene(variant);
        }

        sprite.linkId = -1;
        sprite.setPosition(x, y);
        sprite.mapId = mapId;
        sprite.visible = false;
        entities.addElement(sprite);
        allSprites.addElement(sprite);
    }

    /**
     * Dead actors are collected first and removed in a second pass, because removing from
     * actorList while walking it by index would skip the element after each removal. deadActors is
     * emptied for the next frame.
     */
    private void updateSprites() {
        int index;

        for (index = 0; index < actorList.size(); ++index) {
            Actor actor = (Actor) actorList.elementAt(index);
            actor.update();
            if (actor.dead) {
                deadActors.addElement(actor);
            }
        }

        for (index = 0; index < deadActors.size(); ++index) {
            for (int actorIndex = 0; actorIndex < actorList.size(); ++actorIndex) {
                if (actorList.elementAt(actorIndex) == deadActors.elementAt(index)) {
                    Actor actor = (Actor) actorList.elementAt(actorIndex);
                    actor.destroy();
                    actorList.removeElement(actor);
                    break;
                }
            }
        }

        deadActors.removeAllElements();
    }

    /**
     * actionTimer counts 10 down to -1 and drives the steps. At 9 memory is collected and music
     * stopped, at 8 the player and scene are reset, at 5 the target is loaded, and at 0 music
     * resumes if enabled.
     */
    private void updateActions() {
        --this.actionTimer;

        // On expiry the timer restarts at 10, and startTransition is called again with the stored
        // frameCounter2 and fadeStep.
        if (this.actionTimer < 0) {
            this.actionTimer = 10;
            this.startTransition(this.frameCounter2, this.fadeStep, this.fadeStep);
        }

        if (this.frameCounter2 == 22 && this.fadeStep == 222) {
            if (this.actionTimer == 8) {
                // This is the centre of a 16 px tile: tile (3,4) gives (56,72).
                currentScene.setPosition(this.playerTileX * 16 + 8, this.playerTileY * 16 + 8);
                currentScene.velocityX = 0;
                currentScene.velocityY = 0;
                currentScene.actionState = 0;
                currentScene.refresh();

                for (int index = 0; index < activeSprites.size(); ++index) {
                    Effect effect = (Effect) activeSprites.elementAt(index);
                    effect.destroy();
                }

                activeSprites.removeAllElements();
                this.mapReady = false;
                this.animTick = 0;
                clearEffects();
                this.mapCount = 0;
                this.barHeight = 0;
                this.fullViewport[0] = 0;
                this.fullViewport[1] = 0;
                this.fullViewport[2] = 240;
                this.fullViewport[3] = 320;
            }

            if (this.actionTimer == 5) {
                this.audio.stop();
                map.loadMap(this.targetMap, currentScene);
            }
        }

        // With fadeStep 50, dialogOpen selects restoring from dialogTitle and dialogText instead
        // of starting a new game.
        if (this.fadeStep == 50 && this.actionTimer == 5) {
            if (this.dialogOpen) {
                restoreGameFromString();
                this.dialogOpen = false;
            } else {
                startNewGame();
            }

            switchMusic(2);
        }

        if (this.frameCounter2 == 45 && this.actionTimer == 5) {
            this.audio.stop();
            this.loadArchive(this.saveSlotIndex, false);
        }

        if (this.frameCounter2 == 104 && this.fadeStep == 222 && this.actionTimer == 5) {
            resetWorld();
            this.loadArchive(this.archiveIndex, false);
        }

        if (this.frameCounter2 == 2009 && this.fadeStep == 222 && this.actionTimer == 5) {
            finishCredits();
        }

        if (this.actionTimer == 9) {
            System.gc();
        }

        if (this.actionTimer == 9) {
            stopMusic();
        }

        if (this.actionTimer == 0 && musicEnabled) {
            resumeMusic();
        }
    }

    private void startNewGame() {
        this.controller = new BattleScreen(this);
        int[] campIds = this.collectSelectedIndices();
        int[] roleIds = this.pickRandomItems();
        this.controller.initActors(campIds, roleIds, false);
        currentScene.initialize();
        currentScene.velocityX = 0;
        currentScene.velocityY = 0;
        currentScene.actionState = 0;
        currentScene.refresh();
    }

    /**
     * dialogTitle is a comma list of a count, that many ids, a second count, then that many ids.
     * For example, "2,5,7,1,3" gives a first team {5,7} and a second team {3}. A non-numeric entry
     * throws NumberFormatException and a short list throws ArrayIndexOutOfBoundsException; both
     * reach the run loop's catch.
     */
    private void restoreGameFromString() {
        boolean loaded = false;

        // "T" or "Y" marks the teams as loaded, and "Y" also sets the static restoreTypeY, which
        // nothing here clears. Any other text starts the teams fresh.
        if (this.dialogText.equals("T")) {
            loaded = true;
        }

        if (this.dialogText.equals("Y")) {
            loaded = true;
            restoreTypeY = true;
        }

        // Comma-separated: first count, its ids, second count, its ids
        String[] segments = splitString(this.dialogTitle, ",");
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

        this.controller = new BattleScreen(this);
        this.controller.initActors(firstTeam, secondTeam, loaded);
    }

}
