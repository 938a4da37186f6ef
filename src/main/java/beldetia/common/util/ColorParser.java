package beldetia.common.util;

import java.awt.Color;

/**
 * Parses colors written as "#rrggbb", "0xrrggbb", a decimal RGB value or a
 * color name such as "white".
 */
public class ColorParser {
    public static Color parseColor(String s) {
        s = s.trim();
        try {
            return (Color) Color.class.getField(s.toLowerCase()).get(null);
        } catch (ReflectiveOperationException ex) {
            return Color.decode(s);
        }
    }

    public static String toString(Color c) {
        return String.format("#%06x", c.getRGB() & 0xffffff);
    }
}
