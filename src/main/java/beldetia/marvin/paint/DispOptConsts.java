package beldetia.marvin.paint;

/**
 * Display option values. The display options are an int of bit fields:
 * implicit H level (bits 0-1), navigation mode (bits 3-5, index into
 * {@link #MM_MODES}), color scheme (bits 6-7), R/S labels (bits 14-15),
 * rendering style (bits 17-19) and display quality (bit 23), beside single
 * flags. The extended display options hold further flags.
 */
public interface DispOptConsts {
    String[] COLOR_SCHEMES = {"mono", "cpk"};

    String[] RENDERING_STYLES = {"wireframe", "sticks", "ballstick", "spacefill"};

    /** Mouse navigation modes; the index is (dispopts &amp; 0x38) &gt;&gt; 3. */
    String[] MM_MODES = {"translate", "zoom", "rotZ", "rot3d", "zoomRotate"};

    int IMPLICITH_MASK = 0x3;
    int NAVMODE_MASK = 0x38;
    int COLORSCHEME_MASK = 0xC0;
    int COLORSCHEME_SHIFT = 6;
    int SET_COLORING = 0x100;
    int GRINV_VISIBLE = 0x200;
    int ATOM_SYMBOLS_VISIBLE = 0x400;
    int ATOM_NUMBERS_VISIBLE = 0x800;
    int MAP_VISIBLE = 0x1000;
    int BOND_LENGTH_VISIBLE = 0x2000;
    int RS_MASK = 0xC000;
    int RS_SHIFT = 14;
    int EZ_VISIBLE = 0x10000;
    int RENDERING_MASK = 0xE0000;
    int RENDERING_SHIFT = 17;
    int DISP_QUALITY_MASK = 0x800000;
    int DISP_QUALITY_SHIFT = 23;
    int LONE_PAIRS_VISIBLE = 0x1000000;
    int ABS_LABEL_VISIBLE = 0x2000000;
    int RGROUPS_VISIBLE = 0x4000000;
    int LONE_PAIRS_AUTO_CALC = 0x8000000;
    int ATOM_PROPERTIES_VISIBLE = 0x10000000;

    /** Bits of the extended display options. */
    int EXT_RLOGIC_VISIBLE = 0x10;
    int EXT_VALENCE_PROPERTY_VISIBLE = 0x40;
    int EXT_LIGAND_ERROR_VISIBLE = 0x80;
    int EXT_PEPTIDE_3LETTER = 0x400;
}
