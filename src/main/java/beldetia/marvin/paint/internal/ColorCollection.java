package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;

import java.awt.Color;

/**
 * The colors of a painter: atoms by color scheme, the foreground for a
 * background, and the palette of atom and bond sets.
 */
public class ColorCollection {
    /** Colors of the atom and bond sets 1, 2, ... (set 0 is the default). */
    private static final Color[] SET_PALETTE = {
        new Color(0xd00000), new Color(0x0000d0), new Color(0x008000), new Color(0xc000c0),
        new Color(0xc08000), new Color(0x008080), new Color(0x804000), new Color(0x606060),
    };

    private final String scheme;
    private final Color background;

    public ColorCollection(String scheme, Color background) {
        this.scheme = scheme;
        this.background = background != null ? background : Color.white;
    }

    /** Whether a color is light, so that dark colors show on it. */
    public static boolean isLight(Color c) {
        return (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) > 127.5;
    }

    public Color getForeground() {
        return isLight(background) ? Color.black : Color.white;
    }

    /** The color of an atom in the scheme: the foreground in "mono", the CPK color in "cpk". */
    public Color getAtomColor(MolAtom a) {
        if (!"cpk".equals(scheme)) {
            return getForeground();
        }
        return getCpkColor(a.getAtno());
    }

    public Color getCpkColor(int atno) {
        switch (atno) {
            case 1: return isLight(background) ? Color.gray : Color.white;
            case 6: return getForeground();
            case 7: return new Color(0x3050f8);
            case 8: return new Color(0xff0d0d);
            case 9: case 17: return new Color(0x1ff01f);
            case 15: return new Color(0xff8000);
            case 16: return new Color(0xc0a000);
            case 35: return new Color(0xa62929);
            case 53: return new Color(0x940094);
            default: return new Color(0xdd77ff);
        }
    }

    /** The color of R/S, E/Z and absolute stereo labels. */
    public Color getStereoColor() {
        return isLight(background) ? new Color(0x9000b0) : new Color(0xf090ff);
    }

    /** The color of map numbers, graph invariants and ligand orders. */
    public Color getMapColor() {
        return isLight(background) ? new Color(0x0060c0) : new Color(0x80c8ff);
    }

    /** The color of valence and ligand error marks. */
    public Color getErrorColor() {
        return isLight(background) ? new Color(0xe00000) : new Color(0xff5050);
    }

    /** The palette color of atom or bond set i (i &gt; 0). */
    public Color getSetColor(int i) {
        return i <= 0 ? getForeground() : SET_PALETTE[(i - 1) % SET_PALETTE.length];
    }
}
