/*
 * Groups the view and display-option actions of a MolPanel. Radio-style groups cover implicit
 * hydrogens, navigation mode, colour scheme, rendering, display quality, chirality support and
 * peptide display, and on/off toggles cover labels, numbers, lone pairs, R-groups and similar
 * marks. setDispOpts and setDispOptsExt take packed integer flag words and push each bit field
 * into the selected state of the matching group or toggle. The create*Menu methods lay subsets of
 * these actions into new JMenus. A static table, filled when the class loads, maps colour-scheme
 * keys to labels read from the class's resource bundle.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomPropertiesVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LigandErrorVisibleAction;
import beldetia.marvin.common.swing.action.LonePairsAutoCalc;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.PeptideDisplayActions;
import beldetia.marvin.common.swing.action.RLogicVisibleAction;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.common.swing.action.ValencePropertiesVisibleAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JSeparator;

public class DispOptsActions extends Collaction implements DispOptConsts {
    /**
     * Filled in the static block at the end of the class, with COLOR_SCHEMES entries as keys.
     */
    private static final Hashtable colorSchemeNames;
    /**
     * Static initializers run in textual order, so this field is set before the closing static
     * block reads colorSchemeLabels from it; moving that block above this line would leave
     * resources null there.
     */
    private static final ResourceBundle resources = BasicActions.getResourceBundle(beldetia.marvin.common.swing.DispOptsActions.class.getName());
    /**
     * Position i is decoded in setDispOpts with the mask at fields[2*i] and the shift at
     * fields[2*i+1], so the order here must match that array.
     */
    private ToggleButtonActionGroup[] groups;
    private ToggleButtonActionGroup implicitHActions;
    private ToggleButtonActionGroup peptideDisplayActions;
    private ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    /**
     * Read by setDispOpts with the same index as its simpleFlags array; the valence-property,
     * ligand-error and rLogic toggles are not in it and are set by setDispOptsExt instead.
     */
    private ToggleButtonAction[] toggleActions;
    private ToggleButtonAction absLabelVisibleAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction grinvVisibleAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomPropertiesVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction lonePairsAutoCalcAction;
    private ToggleButtonAction valencePropertiesVisibleAction;
    private ToggleButtonAction ligandErrorVisibleAction;
    private ToggleButtonAction bondLengthVisibleAction;
    private ToggleButtonAction rgroupsVisibleAction;
    private ToggleButtonAction ezVisibleAction;
    private ToggleButtonAction rLogicVisibleAction;

    /**
     * Every action gets the same owner; navigationModes and helpFile reach only the
     * navigation-mode group, and the peptide display group is built without the resource bundle.
     */
    public DispOptsActions(MolPanel owner, int[] navigationModes, String helpFile) {
        this.add(this.navmodeActions = new NavmodeActions(resources, owner, helpFile, navigationModes));
        this.add(this.implicitHActions = new ImplicitHActions(resources, owner));
        this.add(this.peptideDisplayActions = new PeptideDisplayActions(owner));
        this.add(this.colorSchemeActions = new ColorSchemeActions(resources, owner));
        this.add(this.renderingActions = new RenderingActions(resources, owner));
        this.add(this.dispQualityActions = new DispQualityActions(resources, owner));
        this.add(this.chiralitySupportActions = new ChiralitySupportActions(resources, owner));
        // peptideDisplayActions is not in this array because its state comes from the extended
        // flag word, not from setDispOpts.
        this.groups = new ToggleButtonActionGroup[6];
        this.groups[0] = this.implicitHActions;
        this.groups[1] = this.navmodeActions;
        this.groups[2] = this.colorSchemeActions;
        this.groups[3] = this.renderingActions;
        this.groups[4] = this.dispQualityActions;
        this.groups[5] = this.chiralitySupportActions;
        this.add(this.setColoringEnabledAction = new SetColoringEnabledAction(resources, owner));
        this.add(this.atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(resources, owner));
        this.add(this.grinvVisibleAction = new GrinvVisibleAction(resources, owner));
        this.add(this.atomNumbersVisibleAction = new AtomNumbersVisibleAction(resources, owner));
        this.add(this.atomPropertiesVisibleAction = new AtomPropertiesVisibleAction(resources, owner));
        this.add(this.atomMappingVisibleAction = new AtomMappingVisibleAction(resources, owner));
        this.add(this.lonePairsVisibleAction = new LonePairsVisibleAction(resources, owner));
        this.add(this.valencePropertiesVisibleAction = new ValencePropertiesVisibleAction(resources, owner));
        this.add(this.ligandErrorVisibleAction = new LigandErrorVisibleAction(resources, owner));
        this.add(this.bondLengthVisibleAction = new BondLengthVisibleAction(resources, owner));
        this.add(this.rgroupsVisibleAction = new RgroupsVisibleAction(resources, owner));
        this.add(this.ezVisibleAction = new EzVisibleAction(resources, owner));
        this.add(this.absLabelVisibleAction = new AbsLabelVisibleAction(resources, owner));
        this.add(this.lonePairsAutoCalcAction = new LonePairsAutoCalc(resources, owner));
        this.add(this.rLogicVisibleAction = new RLogicVisibleAction(resources, owner));
        this.toggleActions = new ToggleButtonAction[13];
        this.toggleActions[0] = this.setColoringEnabledAction;
        this.toggleActions[1] = this.atomSymbolsVisibleAction;
        this.toggleActions[2] = this.grinvVisibleAction;
        this.toggleActions[3] = this.atomNumbersVisibleAction;
        this.toggleActions[4] = this.atomMappingVisibleAction;
        this.toggleActions[5] = this.lonePairsVisibleAction;
        this.toggleActions[6] = this.bondLengthVisibleAction;
        this.toggleActions[7] = this.rgroupsVisibleAction;
        this.toggleActions[8] = this.ezVisibleAction;
        this.toggleActions[9] = this.absLabelVisibleAction;
        this.toggleActions[10] = this.lonePairsAutoCalcAction;
        this.toggleActions[11] = this.atomPropertiesVisibleAction;
    }

    /**
     * The navigation-mode bindings use WHEN_IN_FOCUSED_WINDOW, so they fire while the window
     * holding owner has focus, even when another component in it holds the keyboard focus.
     */
    public void initAccelerators(JComponent owner) {
        super.initAccelerators(owner);
        this.navmodeActions.initInputMap(owner, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * For each group, idx is the masked bits shifted right, and it becomes the group's selected
     * index. A zero mask skips the group, which is how the navigation-mode slot (mask 0, shift 3)
     * is left to the separate step below. Example: if the colour-scheme bits shifted by
     * COLORSCHEME_SHIFT give 2, that group selects its third entry.
     */
    public void setDispOpts(int dispOpts) {
        int[] fields = new int[]{IMPLICITH_MASK, 0, 0, 3, COLORSCHEME_MASK, COLORSCHEME_SHIFT, RENDERING_MASK, RENDERING_SHIFT, DISP_QUALITY_MASK, DISP_QUALITY_SHIFT, RS_MASK, RS_SHIFT};

        for (int i = 0; i < this.groups.length; ++i) {
            int mask = fields[2 * i];
            int idx = (dispOpts & mask) >> fields[2 * i + 1];
            if (mask != 0) {
                this.groups[i].setSelectedIndex(idx);
            }
        }

        // The navigation mode indexes MM_MODES with the NAVMODE_MASK bits shifted right by 3, so
        // masked bits equal to 16 give index 2. An IllegalArgumentException from setValue is
        // swallowed, so the toggle updates below still run.
        try {
            this.navmodeActions.setValue(MM_MODES[(dispOpts & NAVMODE_MASK) >> 3]);
        } catch (IllegalArgumentException ignored) {
        }

        // One single-bit flag per toggle; a toggle is selected when its bit is set, whatever the
        // other bits hold.
        int[] simpleFlags = new int[]{SET_COLORING, ATOM_SYMBOLS_VISIBLE, GRINV_VISIBLE, ATOM_NUMBERS_VISIBLE, MAP_VISIBLE, LONE_PAIRS_VISIBLE, BOND_LENGTH_VISIBLE, RGROUPS_VISIBLE, EZ_VISIBLE, ABS_LABEL_VISIBLE, LONE_PAIRS_AUTO_CALC, ATOM_PROPERTIES_VISIBLE};

        // The loop bound comes from simpleFlags, so the number of flags listed decides how many
        // toggleActions entries are updated.
        for (int i = 0; i < simpleFlags.length; ++i) {
            boolean isVisible = (dispOpts & simpleFlags[i]) != 0;
            this.toggleActions[i].setSelected(isVisible);
        }

    }

    /**
     * Three toggles each follow one bit. The peptide display group selects index 1 when
     * EXT_PEPTIDE_3LETTER is set and index 0 otherwise, and other bits are ignored.
     */
    public void setDispOptsExt(int dispOptsExt) {
        this.rLogicVisibleAction.setSelected((dispOptsExt & EXT_RLOGIC_VISIBLE) != 0);
        this.valencePropertiesVisibleAction.setSelected((dispOptsExt & EXT_VALENCE_PROPERTY_VISIBLE) != 0);
        this.ligandErrorVisibleAction.setSelected((dispOptsExt & EXT_LIGAND_ERROR_VISIBLE) != 0);
        int peptideState = (dispOptsExt & EXT_PEPTIDE_3LETTER) != 0 ? 1 : 0;
        this.peptideDisplayActions.setSelectedIndex(peptideState);
    }

    /**
     * An unknown key returns null, and a null key makes Hashtable throw NullPointerException.
     */
    public static String getColorSchemeName(String scheme) {
        return (String) colorSchemeNames.get(scheme);
    }

    public ToggleButtonActionGroup getNavmodeActions() {
        return this.navmodeActions;
    }

    public ToggleButtonActionGroup getImplicitHActions() {
        return this.implicitHActions;
    }

    public ToggleButtonActionGroup getPeptideDisplayActions() {
        return this.peptideDisplayActions;
    }

    public ToggleButtonActionGroup getColorSchemeActions() {
        return this.colorSchemeActions;
    }

    public ToggleButtonActionGroup getRenderingActions() {
        return this.renderingActions;
    }

    public ToggleButtonActionGroup getDispQualityActions() {
        return this.dispQualityActions;
    }

    public ToggleButtonActionGroup getChiralitySupportActions() {
        return this.chiralitySupportActions;
    }

    public ToggleButtonAction getAbsLabelVisibleAction() {
        return this.absLabelVisibleAction;
    }

    public ToggleButtonAction getSetColoringEnabledAction() {
        return this.setColoringEnabledAction;
    }

    public ToggleButtonAction getAtomSymbolsVisibleAction() {
        return this.atomSymbolsVisibleAction;
    }

    public ToggleButtonAction getGrinvVisibleAction() {
        return this.grinvVisibleAction;
    }

    public ToggleButtonAction getAtomNumbersVisibleAction() {
        return this.atomNumbersVisibleAction;
    }

    public ToggleButtonAction getAtomPropertiesVisibleAction() {
        return this.atomPropertiesVisibleAction;
    }

    public ToggleButtonAction getAtomMappingVisibleAction() {
        return this.atomMappingVisibleAction;
    }

    public ToggleButtonAction getLonePairsVisibleAction() {
        return this.lonePairsVisibleAction;
    }

    public ToggleButtonAction getValencePropertiesVisibleAction() {
        return this.valencePropertiesVisibleAction;
    }

    public ToggleButtonAction getLigandErrorVisibleAction() {
        return this.ligandErrorVisibleAction;
    }

    public ToggleButtonAction getLonePairsAutoCalcAction() {
        return this.lonePairsAutoCalcAction;
    }

    /**
     * The hydrogen, peptide, stereo and misc builders share one pattern: small selects
     * MAction.POPUP as the item flag and passes false as the last createMenu argument, while full
     * size uses 0 and true. Each call returns a new menu.
     */
    public JMenu createHydrogenMenu(boolean small) {
        int flags = small ? MAction.POPUP : 0;
        JMenu menu = SwingUtil.createMenu(resources, "hydrogens", !small);
        menu.setName("hydrogens.view");
        this.implicitHActions.addTo(menu, 0, flags);
        return menu;
    }

    public JMenu createPeptideMenu(boolean small) {
        int flags = small ? MAction.POPUP : 0;
        JMenu menu = SwingUtil.createMenu(resources, "peptideDisplay", !small);
        menu.setName("peptideDisplay.view");
        this.peptideDisplayActions.addTo(menu, 0, flags);
        return menu;
    }

    /**
     * A nested chirality submenu holds the chirality-support group; the ezVisible and
     * absLabelVisible toggles follow it in the outer menu.
     */
    public JMenu createStereoMenu(boolean small) {
        int flags = small ? MAction.POPUP : 0;
        JMenu menu = SwingUtil.createMenu(resources, "stereo", !small);
        menu.setName("stereo.view");
        JMenu chiralityMenu = SwingUtil.createMenu(resources, "chirality", !small);
        menu.add(chiralityMenu);
        chiralityMenu.setName("chirality.stereo.view");
        this.chiralitySupportActions.addTo(chiralityMenu, 0, flags);
        this.ezVisibleAction.addTo(menu, flags);
        this.absLabelVisibleAction.addTo(menu, flags);
        return menu;
    }

    /**
     * Three sections split by separators: atom marks and bond lengths, then the two lone-pair
     * toggles, then the rgroups, rLogic, valence-property and ligand-error toggles.
     */
    public JMenu createMiscMenu(boolean small) {
        int flags = small ? MAction.POPUP : 0;
        JMenu menu = SwingUtil.createMenu(resources, "misc", !small);
        menu.setName("misc.view");
        this.atomNumbersVisibleAction.addTo(menu, flags);
        this.atomPropertiesVisibleAction.addTo(menu, flags);
        this.atomMappingVisibleAction.addTo(menu, flags);
        this.grinvVisibleAction.addTo(menu, flags);
        this.bondLengthVisibleAction.addTo(menu, flags);
        menu.add(new JSeparator());
        this.lonePairsVisibleAction.addTo(menu, flags);
        this.lonePairsAutoCalcAction.addTo(menu, flags);
        menu.add(new JSeparator());
        this.rgroupsVisibleAction.addTo(menu, flags);
        this.rLogicVisibleAction.addTo(menu, flags);
        this.valencePropertiesVisibleAction.addTo(menu, flags);
        this.ligandErrorVisibleAction.addTo(menu, flags);
        return menu;
    }

    /**
     * Full-size form, the same as createMenu(false).
     */
    public JMenu createMenu() {
        return this.createMenu(false);
    }

    public JMenu createMenu(boolean small) {
        return SwingUtil.createMenu(resources, "pages", !small);
    }

    static {
        // Runs once when the class loads. Keys and labels are paired by index, so the
        // colorSchemeLabels resource must list at least as many labels as COLOR_SCHEMES has
        // entries, or class initialization fails with ArrayIndexOutOfBoundsException.
        colorSchemeNames = new Hashtable();
        String[] labels = MStringTokenizer.getStringArrayRC("colorSchemeLabels", resources);

        for (int i = 0; i < COLOR_SCHEMES.length; ++i) {
            colorSchemeNames.put(COLOR_SCHEMES[i], labels[i]);
        }

    }
}
