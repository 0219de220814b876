import javax.microedition.lcdui.Graphics;

/**
 * Text for the purchase screens: wrapped paragraphs and the soft-key labels.
 */
public class TextRenderer {
    /**
     * Wraps text to width w ('|' also breaks a line) and draws it from (x, y) down, one line every
     * lineSpacing px, in colour, while the lines fit in height h and, unless maxLines is -1, up to
     * maxLines lines. anchor is the drawString anchor; style is not used.
     */
    public static void drawWrapped(Graphics g, String text, int x, int y, int w, int h, int lineSpacing, int maxLines, int anchor, int color, byte style) {
        g.setColor(color);
        int lines = 0;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '|';
            if (c != '|' && g.getFont().stringWidth(line.toString() + c) <= w) {
                line.append(c);
                continue;
            }
            if ((lines + 1) * lineSpacing > h || (maxLines != -1 && lines >= maxLines)) {
                return;
            }
            g.drawString(line.toString(), x, y + lines * lineSpacing, anchor);
            lines++;
            line.setLength(0);
            if (c != '|') {
                line.append(c);
            }
        }
    }

    public static void drawSoftKeys(Graphics g, String left, String right) {
        g.setColor(0xFFFFFF);
        g.drawString(left, 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
