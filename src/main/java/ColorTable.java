/**
 * Colour markers in text: a marker character is not drawn and switches the colour of the text
 * after it. '#' white, '@' yellow, '$' red, '&' green.
 */
public class ColorTable {
    private static String markers = "#@$&";
    public static int[] colors = new int[]{0xFFFFFF, 0xFFFF00, 0xFF4040, 0x40FF40};

    // The marker's index in colors, or -1 if c is no marker.
    public static int indexOf(char c) {
        return markers.indexOf(c);
    }
}
