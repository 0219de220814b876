import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
        extends Canvas
        implements Runnable {

    public boolean started = false;
    // Cleared while a frame is being painted.
    private boolean paintDone = true;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static final Font font = Font.getFont(0, 0, 8);
    /**
     * Two pixels of spacing are added between text lines.
     */
    public static final int lineHeight = font.getHeight() + 2;
    public static final int charWidth = font.stringWidth("\u7530");
    public static int frameRate = 10;
    /**
     * Computed once at class load. Changing frameRate later does not change the delay: 1000 / 10
     * gives 100 ms.
     */
    public static int frameDelay = 1000 / frameRate;
    public static int keyMode = 2;
    public static int screenState;
    public int frameCounter2 = 101;
    public int fadeStep = 3;
    public static int animFrame = 0;
    public static int cameraY = 0;
    public static int prevCameraX = 0;
    public static int prevCameraY = 0;
    public static int animStep = 0;
    public static boolean musicEnabled;
    public static boolean running = true;
    public int lastFps = 0;
    public int frameCounter3 = 0;
    public long lastFpsTime = 0L;
    public int lastInput;
    public int freshPressed;
    public int heldKeys;
    public int pressedKeys;
    public boolean[] keyState = new boolean[3];
    public int tickCount = 0;
    public static int bottomBarHeight = 73;
    public int animTick;
    public boolean textReady = false;
    /**
     * Centered from the initial screen size: x = (240 - 90) / 2 = 75, y = 320 - 45 = 275. It is
     * not updated if screenWidth or screenHeight change.
     */
    public int[] buttonRect = {
        (screenWidth - 90) / 2, screenHeight - 45, 90, 25
    };
    public String[] menuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u97f3\u4e50", "\u5e2e\u52a9",
        "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"
    };
    public int energy = 100;
    public int cursor = 0;
    public int cursorX;
    public static String[] endMessages = {
        "\u4e3b\u89d2\u6302\u4e86", "\u6e38\u620f\u7ed3\u675f"
    };
    public int introTimer = 50;
    /**
     * At 240 x 320 this is {10, 5, 220, 290}, fixed at construction.
     */
    public int[] listRect2 = {10, 5, screenWidth - 20,
        screenHeight - 30};
    public int listOffset = listRect2[1];
    public int introFrame = 0;
    public int introX = 140;
    public int introY = 0;
    public int productIndex = 0;
    public int idleTimer = 0;
    /**
     * Centers a 176 x 208 panel: {32, 56, 176, 208} at 240 x 320.
     */
    public static int[] panelRect = {(screenWidth - 176) / 2, (screenHeight - 208) / 2, 176, 208};
    public int stage;
    public boolean inDialog;
    public int progress = 0;
    public Vector textLines = new Vector();
    public int currentPage = 0;
    public char[] charFlags;
    public int charIndex = 0;
    public int currentColor = 16777215;
    public int panelStyle;
    public Effect[] effects = new Effect[2];
    public Image[] logoImages;
    public int logoIndex = 0;
    public SubScreen subScreen;
    public Image menuBackground;
    public Image introSprite;
    public Image curtainImage;
    public static BitmapFont fontRenderer;
    public int backState = 0;
    public static boolean purchasing = false;
    public static boolean overlayBlack = false;
    public boolean overlayShown = false;
    public boolean messageShown = false;
    public String priceText = null;
    public String priceHigh = "4";
    public String priceLow = "2";
    public static int purchaseRequired;
    public static int purchaseCount = 0;
    public String[] productNames = {"\u6c38\u4e45\u6fc0\u6d3b\u672c\u6e38\u620f", "\u4e00\u952e\u6d88\u706d\u654c\u4eba",
        "\u539f\u5730\u590d\u6d3b", "\u8d85\u503c\u91d1\u5e01\u793c\u5305", "\u4e0d\u9047\u654c"};
    public String sendFailedText = "\u53d1\u9001\u5931\u8d25\u8bf7\u91cd\u65b0\u53d1\u9001\uff01";
    public String sendSuccessText = "\u53d1\u9001\u6210\u529f\uff01";
    public String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d\u8bf7\u7b49\u5f85...";
    public int arrowPhase = 0;
    public Image[] bgLayers;
    /**
     * Starts at 240 - 400 = -160.
     */
    public int bgOffsetX = screenWidth - 400;
    public int bgMidX = 67;
    /**
     * (320 - 263) / 2 = 28.
     */
    public int bgMidY = (screenHeight - 263) / 2;
    public int bgMidHeight = 0;
    public int bgRightX = 0;
    public int lineSpacing = Font.getFont(0, 0, 8).getHeight();
    public Image arrowImage;
    public boolean blinkActive = false;

    // Maps a raw key code to the game's key bit mask, depending on the handset key layout.
    private static final int keyToBit(int key) {
        // Negative and positive codes are folded together, so a handset that reports a key as -5
        // maps the same as one reporting 5.
        int code = key < 0 ? -key : key;
        int bit = 0;
        // The standard MIDP key codes are checked first: 35 is '#', 42 is '*' and 48 to 57 are '0'
        // to '9'. Each shares its bit with one letter code.
        if (code != 35 && code != 106) {
            if (code != 42 && code != 117) {
                if (code != 53 && code != 103) {
                    if (code != 50 && code != 116) {
                        if (code != 56 && code != 98) {
                            if (code != 52 && code != 102) {
                                if (code != 54 && code != 104) {
                                    if (code == 114) {
                                        bit = 4;
                                    } else if (code == 121) {
                                        bit = 16;
                                    } else if (code == 118) {
                                        bit = 256;
                                    } else if (code == 110) {
                                        bit = 1024;
                                    } else if (code >= 48 && code <= 57) {
                                        bit = 1 << code - 47;
                                    } else {
                                        // Only codes not matched above reach this point. Modes 0,
                                        // 2, 4 and 5 share one table, and modes 1 and 3 each have
                                        // their own. Any other mode, or an unlisted code, returns
                                        // 0, which means no key.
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
        if (purchasing || overlayBlack || blinkActive) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        drawSprites(g);
        drawFramedPanel(g, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        g.setColor(this.currentColor);
        // A page is two lines. The end is capped at the line count so a last page with one line
        // doesn't read past the Vector.
        int last = currentPage * 2 + 2;
        if (last > this.textLines.size()) {
            last = this.textLines.size();
        }
        // charIndex starts at the count of characters on earlier pages, so charFlags stays aligned
        // with the text. charFlags must be at least as long as all lines together.
        this.charIndex = countChars(this.textLines, currentPage);
        this.animTick++;
        // animTick counts revealed characters and grows by one each frame. With lines of 10 and 8
        // characters and animTick 13, the first line is drawn whole and the second shows 3
        // characters.
        int remaining = this.animTick;
        String draw = "";
        int i = currentPage * 2;
        while (i < last) {
            String line = (String) this.textLines.elementAt(i);
            String show = "";
            // A line is drawn whole only while more characters remain than it holds. When
            // remaining equals its length, it goes to the partial branch, which draws it all and
            // stops. The next line then begins one frame later.
            if (remaining > line.length()) {
                remaining -= line.length();
                int x = 7;
                for (int j = 0; j < line.length(); j++) {
                    char ch = line.charAt(j);
                    if (ColorTable.indexOf(this.charFlags[this.charIndex]) != -1) {
                        g.setColor(ColorTable.colors[ColorTable.indexOf(this.charFlags[this.charIndex])]);
                    }
                    g.drawChar(ch, x, screenHeight - bottomBarHeight + 7 + (i - currentPage * 2) * lineHeight, 0);
                    x += g.getFont().charWidth(ch);
                    this.charIndex++;
                }
                i++;
                continue;
            }
            String part = line.substring(0, remaining);
            int x = 7;
            for (int j = 0; j < part.length(); j++) {
                char ch = part.charAt(j);
                if (ColorTable.indexOf(this.charFlags[this.charIndex]) != -1) {
                    g.setColor(ColorTable.colors[ColorTable.indexOf(this.charFlags[this.charIndex])]);
                }
                g.drawChar(ch, x, screenHeight - bottomBarHeight + 7 + (i - currentPage * 2) * lineHeight, 0);
                x += g.getFont().charWidth(ch);
                this.charIndex++;
            }
            break;
        }
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (this.effects[i] != null) {
                this.effects[i].draw(g);
            }
        }
    }

    // Counts the characters of all pages before the given one and applies their color codes.
    private int countChars(Vector lines, int page) {
        int count = 0;
        // Needs at least page * 2 lines in the Vector, or elementAt throws.
        for (int i = 0; i < page * 2; i++) {
            count += ((String) lines.elementAt(i)).length();
        }
        // Replays every color code before this page, so the page opens in the color that was in
        // effect at its first character.
        for (int i = 0; i < count; i++) {
            if (ColorTable.indexOf(this.charFlags[i]) != -1) {
                this.currentColor = ColorTable.colors[ColorTable.indexOf(this.charFlags[i])];
            }
        }
        return count;
    }

    public void drawBackground(Graphics g) {
        g.drawImage(this.bgLayers[0], this.bgOffsetX, 0, 0);
        drawImageClip(g, this.bgLayers[1], 0, 0, this.bgLayers[1].getWidth(), this.bgMidHeight, 0, this.bgMidX, this.bgMidY, 0);
        g.drawImage(this.bgLayers[2], this.bgRightX, 0, 0);
        // The back layer starts at screenWidth - 400 (-160 at 240 wide) and moves 2 px per frame
        // to -60, which takes 50 frames. Only after that does the middle layer unroll, 8 px of
        // height per frame, until it reaches full image height.
        if (this.bgOffsetX < -60) {
            this.bgOffsetX += 2;
        } else if (this.bgMidHeight < this.bgLayers[1].getHeight()) {
            this.bgMidHeight += 8;
        }
        this.bgRightX--;
        // The front layer drifts left 1 px per frame from 0 and stops at screenWidth - 400.
        if (this.bgRightX < screenWidth - 400) {
            this.bgRightX = screenWidth - 400;
        }
        // Centers the label by its drawn width, n * (glyphWidth + 2) - 2. For 4 glyphs 12 px wide
        // that is 54, so x = 120 - 27 = 93.
        fontRenderer.drawText(g, this.menuItems[this.cursorX], screenWidth / 2 - (this.menuItems[this.cursorX].length() * (fontRenderer.glyphWidth + 2) - 2) / 2,
                this.buttonRect[1] + 25, 2);
        // arrowPhase % 3 moves each arrow 0 to 2 px outward. The reset past 120 keeps the counter
        // small.
        drawRegionClip(g, this.arrowImage, 0, 0, 10, 10, 0, this.buttonRect[0] - this.arrowPhase % 3 - 10, this.buttonRect[1] + 25 + 2, 0);
        drawRegionClip(g, this.arrowImage, 0, 0, 10, 10, 2, this.buttonRect[0] + this.buttonRect[2] + this.arrowPhase % 3, this.buttonRect[1] + 25 + 2, 0);
        this.arrowPhase++;
        if (this.arrowPhase > 120) {
            this.arrowPhase = 0;
        }
    }

    public void handleMenuInput2() {
        // 8192 and 16384 are the bits keyToBit gives for codes 52/102 and 54/102's neighbour 104.
        // The cursor wraps at both ends of the six menu items.
        if (isKeyPressed(8192)) {
            this.cursorX--;
            if (this.cursorX < 0) {
                this.cursorX = menuItems.length - 1;
            }
            this.energy = 0;
            this.cursor = 0;
        }
        if (isKeyPressed(16384)) {
            this.cursorX++;
            if (this.cursorX > menuItems.length - 1) {
                this.cursorX = 0;
            }
            this.energy = 0;
            // cursor records the last move direction: 0 for left, 1 for right.
            this.cursor = 1;
        }
        // 32768 is the confirm bit (codes 53/103 or the mode's select code).
        if (isKeyPressed(32768)) {
            switch (this.cursorX) {
                case 0:
                    selectTip(0);
                    screenState = 2009;
                    this.progress = 0;
                    this.stage = 0;
                    this.inDialog = false;
                    break;
                case 1:
                    screenState = 45;
                    break;
                case 2:
                    setMode(101, 102, 102);
                    break;
                case 3:
                    layoutPageText(this.helpTexts[0], this.listRect2[2], this.listRect2[3]);
                    setMode(101, 106, 106);
                    // The scroll offset is reset to the top of the list area so a new text doesn't
                    // open partway scrolled.
                    this.listOffset = this.listRect2[1];
                    break;
                case 4:
                    layoutPageText(this.helpTexts[1], this.listRect2[2], this.listRect2[3]);
                    setMode(101, 107, 107);
                    this.listOffset = this.listRect2[1];
                    break;
                case 5:
                    showMessage("\u662f\u5426\u9000\u51fa\u6e38\u620f?", 2, 12345, 101, true);
                    break;
                default:
                    break;
            }
        }
    }

    private void releaseImages() {
        this.bgLayers = null;
        this.menuBackground = null;
    }

    private void loadImages() {
        this.bgLayers = new Image[3];
        for (int i = 0; i < 3; i++) {
            this.bgLayers[i] = loadImage(new StringBuffer().append("/layer").append(i).append(".png").toString());
        }
        this.menuBackground = loadImage("/mainmenubeijing.png");
        this.arrowImage = loadImage("/jiantou.png");
    }

    public void drawEndMessages(Graphics g) {
        drawOutlinedText(g, 16777215, 0, endMessages[0], screenWidth / 2,
                screenHeight / 2 - 10, 17);
        drawOutlinedText(g, 16777215, 0, endMessages[1], screenWidth / 2,
                screenHeight / 2 + 10, 17);
    }

    // Leaves the end screen on a key press or once the timer runs out.
    public void updateIntro() {
        if (isKeyPressed(32768)) {
            // Images are loaded before the state changes, because state 101 paints through
            // drawBackground, which reads bgLayers and arrowImage.
            loadImages();
            screenState = 101;
            switchMusic(0);
        } else {
            this.introTimer--;
            // Only an exact zero ends the wait. Starting from 50, the screen closes after 50
            // updates.
            if (this.introTimer == 0) {
                loadImages();
                screenState = 101;
                switchMusic(0);
            }
        }
    }

    private void drawHelpPage(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(7413009);
        // Three nested rounded rectangles, each inset 1 px, draw a one-pixel light border around a
        // dark panel.
        g.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 20, 5, 5);
        g.setColor(16630608);
        g.fillRoundRect(1, 1, screenWidth - 2 - 1, screenHeight - 20 - 2, 5, 5);
        g.setColor(7413009);
        g.fillRoundRect(2, 2, screenWidth - 4 - 1, screenHeight - 20 - 4, 5, 5);
        // Clipping to the list area hides scrolled lines outside it. The clip is widened again
        // before the soft-key label is drawn.
        g.setClip(this.listRect2[0], this.listRect2[1], this.listRect2[2], this.listRect2[3]);
        g.setColor(16708723);
        for (int i = 0; i < this.textLines.size(); i++) {
            String line = (String) this.textLines.elementAt(i);
            if (i == 0) {
                // The first line is the centered title.
                g.drawString(line, this.listRect2[0] + (this.listRect2[2] - font.stringWidth(line)) / 2, this.listOffset + i * lineHeight, 0);
            } else {
                g.drawString(line, this.listRect2[0], this.listOffset + i * lineHeight, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setFont(font);
        g.drawString("\u8fd4\u56de", screenWidth - charWidth * 2, screenHeight - lineHeight, 0);
    }

    private void handleListScroll() {
        if (isKeyPressed(524288)) {
            // Returns to the state held in frameCounter2, which starts at 101.
            setMode(106, this.frameCounter2, this.frameCounter2);
        }
        // The lower limit puts the last line's bottom at the bottom of the area. With top 5,
        // height 290 and 30 lines of 14 px, that is 5 + 290 - 420 = -125. Steps of 4 px can pass
        // it by up to 3 px. When the text fits, the limit is above the top and down does nothing.
        if (isKeyHeld(4096) && this.listOffset > this.listRect2[1] + this.listRect2[3] - this.textLines.size() * lineHeight) {
            this.listOffset -= 4;
        }
        // Scrolling up stops at the top of the list area. Since steps are 4 px from that top, the
        // offset lands on it exactly.
        if (isKeyHeld(2048) && this.listOffset < this.listRect2[1]) {
            this.listOffset += 4;
        }
    }

    public final synchronized void paint(Graphics g) {
        this.frameCounter3++;
        // paintDone is false only while this synchronized method runs.
        this.paintDone = false;
        fillScreen(0, g);
        g.setFont(font);
        // Any exception in a screen's drawing is caught here, so paintDone is always set back to
        // true and the next frame still paints.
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
                    // Nothing but the cleared screen is drawn until the dialog text has been laid
                    // out.
                    if (!this.textReady) {
                        break;
                    }
                    drawMessages(g);
                    break;
                case 4:
                    drawMessages(g);
                    break;
                case 22:
                    drawGame(g);
                    drawGameMenu(g);
                    break;
                case 38:
                    drawMusicPrompt(g);
                    break;
                case 39:
                    drawIntro(g);
                    break;
                case 45:
                    drawContinueScreen(g);
                    break;
                case 48:
                    drawPaused(g);
                    break;
                case 49:
                    drawLayout(g, panelRect[0], panelRect[1], panelRect[2], panelRect[3], this.panelStyle);
                    break;
                case 50:
                    this.subScreen.draw(g);
                    break;
                case 101:
                    drawBackground(g);
                    break;
                case 102:
                    drawMusicSettings(g);
                    break;
                case 104:
                    drawOptions(g);
                    break;
                case 106:
                case 107:
                    drawHelpPage(g);
                    break;
                case 222:
                    drawGame(g);
                    drawGameOverlay(g);
                    break;
                case 1510:
                    drawTransition(g);
                    break;
                case 1511:
                    drawGame(g);
                    break;
                case 2000:
                    drawEndMessages(g);
                    break;
                case 2009:
                    drawStartScreen(g);
                    break;
                case 2012:
                    drawEnding(g);
                    break;
                case 11111:
                    drawCredits(g);
                    break;
                default:
                    break;
            }
            // The overlay goes over every state except 48, where the pause screen stays bare.
            if ((this.overlayShown || this.messageShown) && screenState != 48) {
                drawOverlay(g);
            }
            // Frames painted during the last second.
            if (System.currentTimeMillis() - this.lastFpsTime > 1000L) {
                this.lastFpsTime = System.currentTimeMillis();
                this.lastFps = this.frameCounter3;
                this.frameCounter3 = 0;
            }
            g.setColor(16711680);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.paintDone = true;
    }

    private void drawPurchasePrompt(Graphics g) {
        fillScreen(0, g);
        // Products 0 and 3 use priceHigh. Every other index uses priceLow. productIndex must stay
        // within the five productNames.
        if (this.productIndex != 0 && this.productIndex != 3) {
            this.priceText = this.priceLow;
        } else {
            this.priceText = this.priceHigh;
        }
        // priceText must parse as an integer. A NumberFormatException here is caught by paint, and
        // the prompt is then left undrawn.
        purchaseRequired = Math.abs(Integer.parseInt(this.priceText));
        TextRenderer.drawWrapped(g,
                new StringBuffer().append(this.productNames[this.productIndex]).append(this.priceSuffixes[0]).append(this.priceText)
                .append(this.priceSuffixes[1]).append(purchaseRequired - purchaseCount).append(this.priceSuffixes[2]).toString(),
                20, 20, screenWidth - 40, screenHeight - 20, this.lineSpacing, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    private void drawSending(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendingText, 10, 10, screenWidth - 20, screenHeight - 20, this.lineSpacing, -1, 20, 16777215, (byte) 0);
    }

    public void drawPurchaseProgress(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g,
                new StringBuffer().append("\u8bf7\u7ee7\u7eed\u8d2d\u4e70\uff0c\u5f53\u524d\u8d2d\u4e70\u4e86")
                .append(purchaseCount).append("\u6b21\uff0c\u8fd8\u9700\u8d2d\u4e70").append(purchaseRequired - purchaseCount).append("\u6b21").toString(),
                10, 10, screenWidth - 20, screenHeight - 20, this.lineSpacing, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de");
    }

    public void drawSendFailed(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendFailedText, 10, 10, screenWidth - 20, screenHeight - 20, this.lineSpacing, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "\u7ee7\u7eed", "\u8fd4\u56de");
    }

    public void drawSendSuccess(Graphics g) {
        fillScreen(0, g);
        TextRenderer.drawWrapped(g, this.sendSuccessText, 10, 10, screenWidth - 20, screenHeight - 20, this.lineSpacing, -1, 20, 16777215, (byte) 0);
        TextRenderer.drawSoftKeys(g, "", "\u8fd4\u56de");
    }

    private void drawPaused(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);
        // Anchor 33 is HCENTER | BOTTOM and 40 is RIGHT | BOTTOM, so the label sits in the
        // lower-right corner.
        g.drawString("\u6682\u505c\u4e2d\u3002\u3002", screenWidth / 2, screenHeight / 2, 33);
        g.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, 40);
    }

    private void handleBackKey2() {
        if (isKeyPressed(524288)) {
            // Goes back to the state saved in backState. Music resumes only if it is enabled.
            screenState = this.backState;
            if (musicEnabled) {
                resumeMusic();
            }
        }
    }

    private void drawMusicPrompt(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);
        g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", screenWidth / 2, screenHeight / 2, 33);
        // Anchor 36 is LEFT | BOTTOM, for the left soft-key label.
        g.drawString("\u662f", 2, screenHeight - 2, 36);
        g.drawString("\u5426", screenWidth - 2, screenHeight - 2, 40);
    }

    // Intro animation: the background scrolls in, tiles appear one by one, then the curtain opens.
    private void drawIntro(Graphics g) {
        // The image starts with its bottom on the screen bottom and moves down 4 px per frame
        // until its top reaches y = 0.
        int bgY = screenHeight - this.menuBackground.getHeight() + this.introFrame * 4;
        if (bgY > 0) {
            bgY = 0;
        }
        g.drawImage(this.menuBackground, 0, bgY, 0);
        if (this.introFrame >= 63 && this.introFrame < 110) {
            // From frame 63 one more 30 x 21 tile appears each frame, up to 35 (5 columns of 7) at
            // frame 98. Columns fill from introX leftward, and source columns are taken in reverse
            // order.
            int visibleTiles = this.introFrame - 63;
            int shown = 0;
            for (int col = 0; col < 5; col++) {
                int done = 0;
                // The ++shown test ends a column as soon as the tile budget is used up. Each later
                // column then stops after a single increment.
                for (int row = 0; row < 7 && ++shown <= visibleTiles; row++) {
                    drawImageClip(g, this.introSprite, (4 - col) * 30, row * 21, 30, 21, 0, this.introX - col * 30, this.introY + row * 21, 0);
                }
                if (done != 0) {
                    break;
                }
            }
        }
        if (this.introFrame >= 110) {
            int step = this.introFrame - 110;
            // From frame 110 the drawn width shrinks 10 px per frame from 150.
            drawImageClip(g, this.introSprite, 0, 0, 150 - step * 10, 153, 0, this.introX - 120, this.introY, 0);
        }
        if (this.introFrame >= 130) {
            int step = this.introFrame - 130;
            g.setColor(16777215);
            // From frame 130 a white gap opens 40 px wider per frame, centered. The curtain halves
            // move 20 px outward each. Four copies 80 px apart cover the 320 px height.
            g.fillRect(screenWidth / 2 - step * 20, 0, step * 40, screenHeight);
            for (int i = 0; i < 4; i++) {
                drawRegionClip(g, this.curtainImage, 0, 0, this.curtainImage.getWidth(), this.curtainImage.getHeight(), 2, screenWidth / 2 + step * 20, i * 80, 0);
                drawImageClip(g, this.curtainImage, 0, 0, this.curtainImage.getWidth(), this.curtainImage.getHeight(), 0, screenWidth / 2 - step * 20 - 14, i * 80, 0);
            }
        }
        g.setColor(16777215);
        g.drawString("\u8df3\u8fc7", screenWidth - 2, screenHeight - 2, 40);
    }
}
