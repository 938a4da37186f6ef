package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;

/**
 * The display settings that all painters of a panel share: the display
 * option bits, carbon and ligand order visibility, fonts.
 */
public class MolPainterCommon implements DispOptConsts {
    /** Carbon visibility values: every carbon labelled, none, or those whose H count shows. */
    public static final String[] CARBON_VISIBILITY = {"on", "off", "auto"};

    private int dispopts;
    private int dispoptsExt;
    private String carbonVisibility = "auto";
    private String ligandOrderVisibility = "off";
    private boolean valenceErrorVisible;
    private Font baseFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private Font atomFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

    public MolPainterCommon() {
        dispopts = (1 << COLORSCHEME_SHIFT) | (1 << DISP_QUALITY_SHIFT) | ATOM_SYMBOLS_VISIBLE
            | SET_COLORING | RGROUPS_VISIBLE | 2 | LONE_PAIRS_AUTO_CALC;
    }

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int d) {
        dispopts = d;
    }

    public int getDispoptsExt() {
        return dispoptsExt;
    }

    /** Sets or clears flag bits of the display options. */
    public void setFlag(int mask, boolean on) {
        dispopts = on ? (dispopts | mask) : (dispopts & ~mask);
    }

    public boolean isFlag(int mask) {
        return (dispopts & mask) != 0;
    }

    public void setExtFlag(int mask, boolean on) {
        dispoptsExt = on ? (dispoptsExt | mask) : (dispoptsExt & ~mask);
    }

    public boolean isExtFlag(int mask) {
        return (dispoptsExt & mask) != 0;
    }

    private int getField(int mask, int shift) {
        return (dispopts & mask) >> shift;
    }

    private void setField(int mask, int shift, int value) {
        dispopts = (dispopts & ~mask) | ((value << shift) & mask);
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    public String getRendering() {
        return RENDERING_STYLES[Math.min(getField(RENDERING_MASK, RENDERING_SHIFT), RENDERING_STYLES.length - 1)];
    }

    public void setRendering(String r) {
        int i = r != null ? indexOf(RENDERING_STYLES, r) : -1;
        if (i >= 0) {
            setField(RENDERING_MASK, RENDERING_SHIFT, i);
        }
    }

    public String getColorScheme() {
        return COLOR_SCHEMES[Math.min(getField(COLORSCHEME_MASK, COLORSCHEME_SHIFT), COLOR_SCHEMES.length - 1)];
    }

    public void setColorScheme(String s) {
        int i = s != null ? indexOf(COLOR_SCHEMES, s) : -1;
        if (i >= 0) {
            setField(COLORSCHEME_MASK, COLORSCHEME_SHIFT, i);
        }
    }

    /** 0 low (no antialiasing), 1 high. */
    public int getDispQuality() {
        return getField(DISP_QUALITY_MASK, DISP_QUALITY_SHIFT);
    }

    public void setDispQuality(int q) {
        setField(DISP_QUALITY_MASK, DISP_QUALITY_SHIFT, q);
    }

    /** The implicit H level: 0 off, 1 hetero, 2 hetero and terminal, 3 all. */
    public int getImplicitHLevel() {
        return dispopts & IMPLICITH_MASK;
    }

    public void setImplicitHLevel(int level) {
        setField(IMPLICITH_MASK, 0, level);
    }

    /** Index into MM_MODES. */
    public int getNavmode() {
        return getField(NAVMODE_MASK, 3);
    }

    public void setNavmode(int i) {
        setField(NAVMODE_MASK, 3, i);
    }

    /** 0 no R/S labels, 1 on selected atoms, 2 on all. */
    public int getChiralitySupport() {
        return getField(RS_MASK, RS_SHIFT);
    }

    public void setChiralitySupport(int i) {
        setField(RS_MASK, RS_SHIFT, i);
    }

    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public void setCarbonVisibility(String s) {
        if (s != null && indexOf(CARBON_VISIBILITY, s) >= 0) {
            carbonVisibility = s;
        }
    }

    public String getLigandOrderVisibility() {
        return ligandOrderVisibility;
    }

    public void setLigandOrderVisibility(String s) {
        if (s != null) {
            ligandOrderVisibility = s;
        }
    }

    /** Implicit H is drawn with atom labels, so in the styles that draw labels. */
    public boolean isImplicitHEnabled() {
        String r = getRendering();
        return r.equals("wireframe") || r.equals("sticks");
    }

    /** Whether carbons may carry implicit H labels. */
    public boolean isImplicitHEnabledWhenCarbon() {
        return !"off".equals(carbonVisibility);
    }

    public boolean isRgDefinitionVisible() {
        return isFlag(RGROUPS_VISIBLE);
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisibleInView(boolean v) {
        valenceErrorVisible = v;
    }

    public Font getBaseFont() {
        return baseFont;
    }

    public Font getAtomFont() {
        return atomFont;
    }

    public void setAtomFont(Font f) {
        atomFont = f;
    }

    /**
     * The color of atom set i: the document's own color for the set when it
     * has one, else the palette's.
     */
    public Color getAtomSetColor(int i, MDocument doc, ColorCollection colors) {
        if (doc != null && doc.getAtomSetColorMode(i) == MDocument.SETCOLOR_SPECIFIED) {
            return new Color(doc.getAtomSetRGB(i));
        }
        return colors.getSetColor(i);
    }

    public Color getBondSetColor(int i, MDocument doc, ColorCollection colors) {
        if (doc != null && doc.getBondSetColorMode(i) == MDocument.SETCOLOR_SPECIFIED) {
            return new Color(doc.getBondSetRGB(i));
        }
        return colors.getSetColor(i);
    }

    /**
     * Gives the sets that the molecule's atoms and bonds use, and that have no
     * color in its document yet, their palette color for the background.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bg) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            return;
        }
        ColorCollection cc = new ColorCollection(getColorScheme(), bg);
        for (MolAtom a : mol.getAtomArray()) {
            int s = a.getSetSeq();
            if (s > 0 && doc.getAtomSetColorMode(s) == MDocument.SETCOLOR_UNSET) {
                doc.setAtomSetRGB(s, cc.getSetColor(s).getRGB());
            }
        }
        for (MolBond b : mol.getBondArray()) {
            int s = b.getSetSeq();
            if (s > 0 && doc.getBondSetColorMode(s) == MDocument.SETCOLOR_UNSET) {
                doc.setBondSetRGB(s, cc.getSetColor(s).getRGB());
            }
        }
    }
}
