import javax.microedition.lcdui.Graphics;

/**
 * Draws menu labels one glyph at a time at a fixed pitch, in the system font. The last argument
 * of each method (a style code: 0, 2, 4 or 8) is not used.
 */
public class FontRenderer {
    // width of one glyph; callers centre labels with it
    public int charWidth;

    public FontRenderer() {
        charWidth = GameCanvas.charWidth;
    }

    // White with a black outline, glyphs 2 px apart.
    public void drawOutlined(Graphics g, String s, int x, int y, int style) {
        g.setColor(0);
        drawGlyphs(g, s, x - 1, y, charWidth + 2);
        drawGlyphs(g, s, x + 1, y, charWidth + 2);
        drawGlyphs(g, s, x, y - 1, charWidth + 2);
        drawGlyphs(g, s, x, y + 1, charWidth + 2);
        g.setColor(0xFFFFFF);
        drawGlyphs(g, s, x, y, charWidth + 2);
    }

    // Plain white, glyphs side by side.
    public void drawPlain(Graphics g, String s, int x, int y, int style) {
        g.setColor(0xFFFFFF);
        drawGlyphs(g, s, x, y, charWidth);
    }

    // Tab labels: plain white, glyphs side by side.
    public void drawLabel(Graphics g, String s, int x, int y, int style) {
        g.setColor(0xFFFFFF);
        drawGlyphs(g, s, x, y, charWidth);
    }

    // White over a black shadow 1 px down and right.
    public void drawShadow(Graphics g, String s, int x, int y, int style) {
        g.setColor(0);
        drawGlyphs(g, s, x + 1, y + 1, charWidth);
        g.setColor(0xFFFFFF);
        drawGlyphs(g, s, x, y, charWidth);
    }

    private void drawGlyphs(Graphics g, String s, int x, int y, int pitch) {
        g.setFont(GameCanvas.font);
        for (int i = 0; i < s.length(); i++) {
            g.drawChar(s.charAt(i), x + i * pitch, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
