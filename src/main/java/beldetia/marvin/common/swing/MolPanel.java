package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.io.MolImporter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.StructureOps;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The base of the molecule panels: parameters and life cycle (parameters set,
 * {@link #molInit()}, then {@link #startstop(boolean)}), user settings,
 * display options shared by the painters, loading of molecules, and the
 * menu items common to the panels.
 */
@SuppressWarnings("removal")
public abstract class MolPanel extends JPanel
        implements CallbackIface, ActionListener, KeyListener, PropertyChangeListener, DispOptConsts {
    private static final long serialVersionUID = 1L;

    /** Implicit hydrogen levels; the index is the level. */
    public static final String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /** R/S label options: none, on the selected atoms, on all atoms. */
    public static final String[] RS_OPTIONS = {"off", "selected", "all"};

    private static final ResourceBundle resources = getResourceBundle(MolPanel.class.getName());

    /** The version of the program. */
    protected static final String mver = "1.0";

    /** Display options shared by the painters of this panel. */
    public MolPainterCommon painterCommon = new MolPainterCommon();
    protected UserSettings userSettings;
    protected ErrorDisplay errorDisplay;

    /** Fires the panel's own property changes to its property change listeners. */
    protected final PropertyChangeSupport changeListeners = new PropertyChangeSupport(this) {
        private static final long serialVersionUID = 1L;

        public void firePropertyChange(PropertyChangeEvent e) {
            MolPanel.this.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
        }
    };

    /** The {@link beldetia.marvin.common.MDocPasteListener}s. */
    protected final List pasteListeners = new ArrayList();

    /** Tools menu plugins: actions, group names, group mnemonics, separators after. */
    protected Action[] pluginActions = new Action[0];
    protected String[] pluginGroups = new String[0];
    protected int[] pluginGroupMnemonics = new int[0];
    protected boolean[] pluginSeparators = new boolean[0];
    /** The plugins' classes, null until {@link #createVecs()} reads them. */
    private String[] pluginClasses;
    /** The JavaHelp window's broker, made at the first Help Contents. */
    private transient Object helpBroker;

    /** The applet that holds the panel: never, in this program. */
    protected java.applet.Applet applet = null;
    protected Object jscripter;
    protected URL defaultHelpURL;
    protected URL defaultQuickHelpURL;

    /** Cursors of the navigation modes, null for the standard ones. */
    protected Cursor[] navmodeCursors = new Cursor[MM_MODES.length];

    /** Display settings read from or written to MRV files. */
    protected MPropertyContainer globalGUIProperties;
    protected boolean colorSchemeChangedFromGUI = false;

    private Properties params = new Properties();
    private final Object lock = new Object();
    private final EventListenerList actionListeners = new EventListenerList();
    private final Set<Long> readErrors = new HashSet<>();
    private int cleanDim = 2;
    private String clean2dOpts;
    private String clean3dOpts;
    private int aromatizeMethod = 1;
    private Color molbg;
    private String anyBond = "auto";
    private boolean saveGlobalGUIProperties = false;
    private int debug = 0;
    private int hourglassNesting = 0;
    private double animFPS = 10;
    private double animDelay = 0;
    private SaveImageTool saveImageTool;
    /** The loader started last; the next one hands its result over after it. */
    private MolLoader lastLoader;

    /**
     * @param context the component the panel belongs to, or another panel
     *                whose user settings it shares
     * @param us the user settings, or null for the context panel's or the default ones
     */
    public MolPanel(Component context, UserSettings us) {
        if (us == null && context instanceof MolPanel) {
            us = ((MolPanel) context).getUserSettings();
        }
        if (us == null) {
            us = new UserSettings();
        }
        userSettings = us;
        errorDisplay = new ErrorDisplay(this);
        painterCommon.setColorScheme(us.getViewColorScheme());
        painterCommon.setCarbonVisibility(us.getViewCarbonVisibility());
        firedCarbonVisibility = painterCommon.getCarbonVisibility();
        painterCommon.setLigandOrderVisibility(us.getViewLigandOrderVisibility());
        int level = indexOf(IMPLICITH_LEVELS, us.getViewImplicitH());
        if (level >= 0) {
            painterCommon.setImplicitHLevel(level);
        }
        anyBond = us.getViewAnyBond();
        animFPS = Double.parseDouble(us.getProperty("animFPS"));
        animDelay = Double.parseDouble(us.getProperty("animDelay"));
        us.addPropertyChangeListener(this);
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static ResourceBundle getResourceBundle(String name) {
        return BasicActions.getResourceBundle(name);
    }

    /** Makes the popup heavyweight so that it shows above the cells. */
    public static void setPopupHeavyWeight(JPopupMenu popup) {
        popup.setLightWeightPopupEnabled(false);
    }

    //----ABSTRACT: what the concrete panel provides----

    public abstract CommonActions getCommonActions();

    public abstract int getMolCount();

    public abstract MDocument getDocument(int cellIndex);

    public abstract int getSelectedCellIndex();

    public abstract void makeHelpMenu(Container menu, boolean isPopup, Object mp);

    protected abstract void showPreferencesDialog(PreferencesDialogProvider provider);

    protected abstract void showConformers(int cellIndex, Molecule mol);

    protected abstract void setDispoptsMenuItems();

    protected abstract void repaintMols();

    protected abstract void clean(int cellIndex);

    public abstract void setDefaultRendering(String rendering);

    public abstract void setDefaultNavmode(String navmode);

    public abstract void setDefaultMolbg(Color c);

    public abstract void addRecentFileToUserSettings(File f);

    public abstract void setLoadCwdToUserSettings(File f);

    public abstract File getLoadCwdFromUserSettings();

    public abstract void doAromatize(boolean aromatize);

    public abstract void doClean(int cleanDim);

    public abstract void doClean2dWedgeBonds();

    public abstract void doClean3dSelConf();

    public abstract void doContractSgroup(Object e);

    public abstract void doExpandSgroup(Object e);

    public abstract void doCopyAs();

    public abstract void doCopySMILES();

    public abstract void doHydrogenize(boolean hydrogenize);

    public abstract void doOpenMSpace();

    public abstract void doRegenBonds();

    public abstract void doResetView();

    public abstract void doSaveImage();

    public abstract void doSource();

    //----PARAMETERS AND LIFE CYCLE----

    /**
     * Takes the parameters and (re)initializes the panel.
     */
    public void setProperties(Properties p) {
        params = new Properties();
        if (p != null) {
            params.putAll(p);
        }
        try {
            molInit();
        } catch (Throwable t) {
            errorDisplay.error("Cannot initialize the viewer: " + t.getMessage(), t);
        }
    }

    /**
     * Returns the value of the first of the names (separated by '|') that is
     * set, or null.
     */
    public String getParameter(String names) {
        for (String n : names.split("\\|")) {
            String v = params.getProperty(n);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Sets a parameter. */
    public void changeProperty(String name, String value) {
        params.setProperty(name, value);
    }

    public static boolean isTrue(String s) {
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")
                || s.equalsIgnoreCase("on") || s.equals("1"));
    }

    /** Initializes the panel from its parameters. */
    protected void molInit() throws Throwable {
        String s;
        if ((s = getParameter("debug")) != null) {
            setDebug(Integer.parseInt(s));
        }
        readErrors.clear();
    }

    /** Starts (stop false) or stops the panel; the base panel has nothing to start. */
    public void startstop(boolean stop) {
    }

    /** Stops the panel before the program ends. */
    public void exit() {
        startstop(true);
    }

    /** Releases the panel's resources. */
    public void destroy() {
        userSettings.removePropertyChangeListener(this);
        removeAll();
    }

    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public Object getMolPanelLock() {
        return lock;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int d) {
        debug = d;
    }

    public java.applet.Applet getApplet() {
        return applet;
    }

    /** Shows a status message in the applet's status line, if there is an applet. */
    public void showStatus(String msg) {
        if (applet != null) {
            applet.showStatus(msg);
        }
    }

    public boolean arePopupMenusEnabled() {
        return true;
    }

    //----CURSORS----

    /** Loads a cursor image of the panel's resources. */
    protected Cursor loadCursor(String name) {
        URL u = MolPanel.class.getResource(name);
        if (u == null) {
            return null;
        }
        Image img = Toolkit.getDefaultToolkit().getImage(u);
        return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(15, 15), name);
    }

    /** The cursor of the current navigation mode, or the wait cursor while busy. */
    public Cursor getCurrentCursor() {
        if (hourglassNesting > 0) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }
        int mode = painterCommon.getNavmode();
        if (mode < navmodeCursors.length && navmodeCursors[mode] != null) {
            return navmodeCursors[mode];
        }
        switch (mode) {
            case 0: return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            case 1: return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case 4: return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            default: return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
    }

    /** Sets the cursor of the cells. */
    protected void setMarvinCursor(Cursor c) {
        setCursor(c);
    }

    public void beginHourglass() {
        if (hourglassNesting++ == 0) {
            setMarvinCursor(getCurrentCursor());
        }
    }

    public void endHourglass() {
        if (hourglassNesting > 0 && --hourglassNesting == 0) {
            setMarvinCursor(getCurrentCursor());
        }
    }

    //----EVENTS----

    public void addActionListener(ActionListener al) {
        actionListeners.add(ActionListener.class, al);
    }

    public void removeActionListener(ActionListener al) {
        actionListeners.remove(ActionListener.class, al);
    }

    /** Passes an action event (e.g. of a cell's button) on to the panel's action listeners. */
    public void fireActionEvent(java.awt.event.ActionEvent e) {
        for (ActionListener l : actionListeners.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    public void addMDocPasteListener(beldetia.marvin.common.MDocPasteListener l) {
        pasteListeners.add(l);
    }

    /** Passes an event on to the panel's property change listeners. */
    protected void forwardPropertyChangeEvent(PropertyChangeEvent evt) {
        changeListeners.firePropertyChange(evt);
    }

    /** Called on changes of the user settings; the concrete panel applies them. */
    public void propertyChange(PropertyChangeEvent evt) {
    }

    public Object callback(String label, Object arg) {
        return null;
    }

    //----DISPLAY OPTIONS----

    public int getDispopts() {
        return painterCommon.getDispopts();
    }

    public void setDispopts(int opts, boolean fire, boolean updateMenu) {
        int old = painterCommon.getDispopts();
        painterCommon.setDispopts(opts);
        if (fire && fireDispoptsChange(old)) {
            repaintMols();
        }
    }

    /**
     * Tells the listeners of a change of the display options.
     * @param old the display options before the change
     * @return whether they changed, or the carbon visibility, which the
     *         painters read beside them, changed since the last call (then
     *         the menu's implicit H levels are updated too)
     */
    protected boolean fireDispoptsChange(int old) {
        int now = painterCommon.getDispopts();
        boolean carbon = !painterCommon.getCarbonVisibility().equals(firedCarbonVisibility);
        firedCarbonVisibility = painterCommon.getCarbonVisibility();
        if (carbon) {
            setDispoptsMenuItems();
        }
        if (now != old) {
            changeListeners.firePropertyChange("dispopts", old, now);
            return true;
        }
        return carbon;
    }

    /** The carbon visibility at the last {@link #fireDispoptsChange}. */
    private String firedCarbonVisibility;

    private void setDispFlag(int mask, boolean v) {
        int old = painterCommon.getDispopts();
        painterCommon.setFlag(mask, v);
        fireDispoptsChange(old);
        repaintMols();
    }

    private void setDispExtFlag(int mask, boolean v) {
        painterCommon.setExtFlag(mask, v);
        repaintMols();
    }

    public int getCleanDim() {
        return cleanDim;
    }

    public void setCleanDim(int cd) {
        cleanDim = cd;
    }

    public Color getMolbg() {
        return molbg != null ? molbg : (cleanDim == 3 ? Color.black : Color.white);
    }

    public void setMolbg(Color c) {
        if (c != null) {
            molbg = c;
            repaintMols();
        }
    }

    public void doBg(Color c) {
        setMolbg(c);
        setDefaultMolbg(c);
    }

    public void doChoosebg() {
        Color c = JColorChooser.showDialog(this, "Background color", getMolbg());
        if (c != null) {
            doBg(c);
        }
    }

    public void setViewMolbg2d(Color c) {
        if (cleanDim != 3) {
            setMolbg(c);
        }
    }

    public void setViewMolbg3d(Color c) {
        if (cleanDim == 3) {
            setMolbg(c);
        }
    }

    public String getRendering() {
        return painterCommon.getRendering();
    }

    public void setRendering(String r) {
        int old = painterCommon.getDispopts();
        painterCommon.setRendering(r);
        fireDispoptsChange(old);
        repaintMols();
    }

    public void doSetRendering(int i) {
        setRendering(RENDERING_STYLES[i]);
        setDefaultRendering(RENDERING_STYLES[i]);
    }

    public void setViewRendering2d(String r) {
        if (cleanDim != 3) {
            setRendering(r);
        }
    }

    public void setViewRendering3d(String r) {
        if (cleanDim == 3) {
            setRendering(r);
        }
    }

    public String getNavmode() {
        return MM_MODES[Math.min(painterCommon.getNavmode(), MM_MODES.length - 1)];
    }

    /** Sets the navigation mode, its menu item and the cursor of the cells. */
    public void setNavmode(String mode) {
        int i = mode != null ? indexOf(MM_MODES, mode) : -1;
        if (i < 0) {
            return;
        }
        String old = getNavmode();
        int oldOpts = painterCommon.getDispopts();
        painterCommon.setNavmode(i);
        fireDispoptsChange(oldOpts);
        try {
            getCommonActions().getDispOptsActions().getNavmodeActions().setValue(mode);
        } catch (IllegalArgumentException ex) {
            // the mode is not offered in the menu
        }
        setMarvinCursor(getCurrentCursor());
        changeListeners.firePropertyChange("navmode", old, mode);
    }

    public void doSetNavmode(String mode) {
        setNavmode(mode);
        setDefaultNavmode(mode);
    }

    public void setViewNavmode2d(String m) {
        if (cleanDim != 3) {
            setNavmode(m);
        }
    }

    public void setViewNavmode3d(String m) {
        if (cleanDim == 3) {
            setNavmode(m);
        }
    }

    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    public void setColorScheme(String s) {
        int old = painterCommon.getDispopts();
        painterCommon.setColorScheme(s);
        fireDispoptsChange(old);
        repaintMols();
    }

    public void doSetColorScheme(int i) {
        colorSchemeChangedFromGUI = true;
        setColorScheme(COLOR_SCHEMES[i]);
    }

    public void setViewColorScheme(String s) {
        setColorScheme(s);
    }

    public String getImplicitH() {
        return IMPLICITH_LEVELS[painterCommon.getImplicitHLevel()];
    }

    public void setImplicitH(String s) {
        int i = s != null ? indexOf(IMPLICITH_LEVELS, s) : -1;
        if (i >= 0) {
            int old = painterCommon.getDispopts();
            painterCommon.setImplicitHLevel(i);
            fireDispoptsChange(old);
            setDispoptsMenuItems();
            repaintMols();
        }
    }

    public void doSetImplicitH(int level) {
        setViewImplicitH(IMPLICITH_LEVELS[level]);
    }

    public void setViewImplicitH(String s) {
        setImplicitH(s);
        userSettings.setViewImplicitH(s);
    }

    public String getAnyBond() {
        return anyBond;
    }

    public void setViewAnyBond(String s) {
        if (s != null) {
            anyBond = s;
            repaintMols();
        }
    }

    public String getDefaultCarbonVisibility() {
        return userSettings.getViewCarbonVisibility();
    }

    public String getDefaultLigandOrderVisibility() {
        return userSettings.getViewLigandOrderVisibility();
    }

    public void setDispQuality(int q) {
        int old = painterCommon.getDispopts();
        painterCommon.setDispQuality(q);
        fireDispoptsChange(old);
        repaintMols();
    }

    public void doSetDispQuality(int q) {
        setDispQuality(q);
    }

    public void doSetChiralitySupport(int i) {
        int old = painterCommon.getDispopts();
        painterCommon.setChiralitySupport(i);
        fireDispoptsChange(old);
        repaintMols();
    }

    public void setSetColoringEnabled(boolean v) {
        setDispFlag(SET_COLORING, v);
    }

    public void doSetSetColoringEnabled(boolean v) {
        setSetColoringEnabled(v);
    }

    public void doSetAtomSymbolsVisible(boolean v) {
        setDispFlag(ATOM_SYMBOLS_VISIBLE, v);
    }

    public void setGrinvVisible(boolean v) {
        setDispFlag(GRINV_VISIBLE, v);
    }

    public void doSetGrinvVisible(boolean v) {
        setGrinvVisible(v);
    }

    public void setAtomNumbersVisible(boolean v) {
        setDispFlag(ATOM_NUMBERS_VISIBLE, v);
    }

    public void doSetAtomNumbersVisible(boolean v) {
        setAtomNumbersVisible(v);
    }

    public void doSetAtomPropertiesVisible(boolean v) {
        setDispFlag(ATOM_PROPERTIES_VISIBLE, v);
    }

    public void setAtomMappingVisible(boolean v) {
        setDispFlag(MAP_VISIBLE, v);
    }

    public void doSetAtomMappingVisible(boolean v) {
        setAtomMappingVisible(v);
    }

    public void setLonePairsVisible(boolean v) {
        setDispFlag(LONE_PAIRS_VISIBLE, v);
    }

    public void doSetLonePairsVisible(boolean v) {
        setLonePairsVisible(v);
    }

    public void setLonePairsAutoCalc(boolean v) {
        setDispFlag(LONE_PAIRS_AUTO_CALC, v);
    }

    public void doSetLonePairsAutoCalc(boolean v) {
        setLonePairsAutoCalc(v);
    }

    public void doSetBondLengthVisible(boolean v) {
        setDispFlag(BOND_LENGTH_VISIBLE, v);
    }

    public void doSetRgroupsVisible(boolean v) {
        setDispFlag(RGROUPS_VISIBLE, v);
    }

    public void doSetEzVisible(boolean v) {
        setDispFlag(EZ_VISIBLE, v);
    }

    public void doSetAbsLabelVisible(boolean v) {
        setDispFlag(ABS_LABEL_VISIBLE, v);
    }

    public void setRLogicVisible(boolean v) {
        setDispExtFlag(EXT_RLOGIC_VISIBLE, v);
    }

    public boolean isValencePropertyVisible() {
        return painterCommon.isExtFlag(EXT_VALENCE_PROPERTY_VISIBLE);
    }

    public void setValencePropertyVisible(boolean v) {
        setDispExtFlag(EXT_VALENCE_PROPERTY_VISIBLE, v);
    }

    public boolean isLigandErrorVisible() {
        return painterCommon.isExtFlag(EXT_LIGAND_ERROR_VISIBLE);
    }

    public void setLigandErrorVisible(boolean v) {
        setDispExtFlag(EXT_LIGAND_ERROR_VISIBLE, v);
    }

    /** Amino acid groups shown by their "1-letter" or "3-letter" code. */
    public void setPeptideDisplayType(String type) {
        setDispExtFlag(EXT_PEPTIDE_3LETTER, "3-letter".equals(type));
    }

    public void setValenceErrorVisibleInView(boolean v) {
        repaintMols();
    }

    public void setAtomsize(double size) {
        repaintMols();
    }

    public void setAtomFont(Font font) {
        painterCommon.setAtomFont(font);
        repaintMols();
    }

    public void setAtomSetColor(int n, Color c) {
        repaintMols();
    }

    public void setBondSetColor(int n, Color c) {
        repaintMols();
    }

    public double getAnimFPS() {
        return animFPS;
    }

    public void setAnimFPS(double fps) {
        animFPS = fps;
    }

    public double getAnimDelay() {
        return animDelay;
    }

    public void setAnimDelay(double delay) {
        animDelay = delay;
    }

    //----DISPLAY SETTINGS IN FILES----

    /** The display settings, as written into MRV files. */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer p = new MPropertyContainer();
        p.set("rendering", getRendering());
        p.set("colorScheme", getColorScheme());
        p.set("implicitH", getImplicitH());
        p.set("anyBond", getAnyBond());
        p.set("background", String.format("#%06x", getMolbg().getRGB() & 0xffffff));
        return p;
    }

    /** Applies display settings read from a file. */
    public void setGlobalGUIProperties(MPropertyContainer props) {
        globalGUIProperties = props;
        if (props == null) {
            return;
        }
        String s;
        if ((s = props.getString("rendering")) != null) {
            setRendering(s);
        }
        if ((s = props.getString("colorScheme")) != null) {
            setColorScheme(s);
        }
        if ((s = props.getString("implicitH")) != null) {
            setImplicitH(s);
        }
        if ((s = props.getString("anyBond")) != null) {
            setViewAnyBond(s);
        }
        if ((s = props.getString("background")) != null) {
            setMolbg(Color.decode(s));
        }
    }

    public boolean getSaveGlobalGUIProperties() {
        return saveGlobalGUIProperties;
    }

    public void setSaveGlobalGUIProperties(boolean b) {
        saveGlobalGUIProperties = b;
    }

    //----CLEAN, AROMATIZE----

    /** The options of the clean of the given dimension. */
    public String getCleanOpts(int dim) {
        return dim == 3 ? clean3dOpts : clean2dOpts;
    }

    public void setClean2dOpts(String opts) {
        clean2dOpts = opts;
    }

    public void doSetClean2dOpts(String opts) {
        setClean2dOpts(opts);
        userSettings.setProperty("clean2dOpts", opts);
    }

    public void setClean3dOpts(String opts) {
        clean3dOpts = opts;
        userSettings.setProperty("clean3dOpts", opts);
    }

    /** Cleans the molecule in the cell (all of them if -1) in the given dimension. */
    public void cleanActionPerformed(int dim, int cellIndex) {
        setCleanDim(dim);
        clean(cellIndex);
    }

    /** Recomputes the wedge bonds of the cell's 2D molecule from its stereo, keeping its coordinates. */
    public void clean2dWedgeBonds(int cellIndex, Molecule mol) {
        try {
            StructureOps.cleanWedges(mol);
        } catch (Exception e) {
            errorDisplay.warning("Cannot clean wedge bonds: " + e.getMessage(), null);
            return;
        }
        repaintMols();
    }

    public void clean3dSelConf(int cellIndex, Molecule mol) {
        showConformers(cellIndex, mol);
    }

    /** Recomputes the bonds of the cell's molecule (each frame of a movie) from the coordinates. */
    public void regenBonds(int cellIndex) {
        MDocument doc = getDocument(cellIndex);
        try {
            for (Molecule m : doc != null ? doc.getAllMolecules() : new Molecule[0]) {
                StructureOps.regenBonds(m);
            }
        } catch (Exception e) {
            errorDisplay.warning("Cannot regenerate bonds: " + e.getMessage(), null);
        }
        repaintMols();
    }

    public void setAromatizeMethod(int method) {
        aromatizeMethod = method;
    }

    public void doAromatizeMethod(int method) {
        setAromatizeMethod(method);
        userSettings.setProperty("aromatizeMethod", String.valueOf(method));
    }

    //----LOADING----

    /**
     * Starts a thread that loads a molecule file, URL or text; when it ends,
     * {@link #molLoaderFinished} runs on the event thread.
     * @param id the record to load into; -1 or -2 to fill the empty records
     * @param script whether the text is a RasMol script naming the molecule
     */
    public void startLoader(String mol, String format, long id, boolean script) {
        lastLoader = new MolLoader(this, mol, format, id, script, lastLoader);
        lastLoader.start();
    }

    /**
     * Called on the event thread when a loader ends. Reports a read error.
     * @return true if the loader's result is handled (or failed)
     */
    public boolean molLoaderFinished(MolLoader loader) {
        Throwable err = loader.getError();
        long id = loader.getId();
        if (err != null) {
            errorDisplay.error("Cannot read molecule: " + err.getMessage(), err);
            if (id >= 0) {
                readErrors.add(id);
                molLoaded(null, id);
            }
            loader.clear();
            return true;
        }
        if (loader.getScript() != null && loader.getMols() != null) {
            molLoaded(loader.getMols(), id);
        }
        return false;
    }

    /** Whether the last load into the record failed. */
    public boolean isReadError(long id) {
        return readErrors.contains(id);
    }

    /** Called when molecules are loaded into a record. */
    public void molLoaded(Molecule[] mols, long id) {
        if (mols != null) {
            readErrors.remove(id);
            // display settings saved in the file (MRV) apply to the panel
            MDocument d = mols.length > 0 && mols[0] != null ? mols[0].getDocument() : null;
            if (d != null && d.getGUIProperties().size() > 0) {
                setGlobalGUIProperties(d.getGUIProperties());
            }
        }
    }

    /** Reads the molecules of a file; reports an error and returns null if it cannot. */
    public Molecule[] readMols(File f, String format) {
        try {
            return MolImporter.readFile(f, format);
        } catch (IOException ex) {
            errorDisplay.error("Cannot read " + f + ": " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Opens a molecule file: its molecules go into the empty records, or new
     * ones; a multi-record SDF file shown in a grid becomes the grid's records,
     * read on demand. A null file shows a file chooser.
     */
    public void openMolfile(File f, String format) {
        if (f == null) {
            javax.swing.JFileChooser fc = new javax.swing.JFileChooser(getLoadCwdFromUserSettings());
            if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = fc.getSelectedFile();
        }
        if (!f.isFile()) {
            errorDisplay.error("File not found: " + f, null);
            return;
        }
        addRecentFileToUserSettings(f);
        setLoadCwdToUserSettings(f);
        beldetia.marvin.view.swing.ViewHandler vh = this instanceof beldetia.marvin.view.swing.ViewPanel
            ? ((beldetia.marvin.view.swing.ViewPanel) this).getViewHandler() : null;
        if (!(vh instanceof beldetia.marvin.view.swing.GridBagView)
                || !((beldetia.marvin.view.swing.GridBagView) vh).openFile(f, format)) {
            startLoader(f.getPath(), format, -2L, false);
        }
    }

    public String getFormat() {
        return getParameter("format");
    }

    //----MENUS----

    /** A menu labelled from the panel's bundle. */
    protected JMenu createMenuG(String key, boolean withMnemonic) {
        return SwingUtil.createMenu(resources, key, withMnemonic);
    }

    /**
     * Creates the vectors of the Tools menu plugins, once, from the resource
     * plugins.properties: for plugin n, plugin&lt;n&gt;.class (a CallbackIface
     * answering "calculate"), .label ('M'Label gives the mnemonic), .group,
     * .groupMnemonic and .separator (a separator after it in its group).
     */
    protected void createVecs() {
        if (pluginClasses != null) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = MolPanel.class.getResourceAsStream("plugins.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException ex) {
            errorDisplay.error("Cannot read the plugin list: " + ex.getMessage(), ex);
        }
        int n = 0;
        while (p.getProperty("plugin" + n + ".class") != null) {
            n++;
        }
        pluginClasses = new String[n];
        pluginActions = new Action[n];
        pluginGroups = new String[n];
        pluginGroupMnemonics = new int[n];
        pluginSeparators = new boolean[n];
        for (int i = 0; i < n; i++) {
            String k = "plugin" + i + ".";
            pluginClasses[i] = p.getProperty(k + "class");
            MAction a = new MAction("plugin_" + i, p.getProperty(k + "label", pluginClasses[i]));
            a.addActionListener(this);
            pluginActions[i] = a;
            pluginGroups[i] = p.getProperty(k + "group", "");
            String m = p.getProperty(k + "groupMnemonic", "");
            pluginGroupMnemonics[i] = m.isEmpty() ? 0 : Character.toUpperCase(m.charAt(0));
            pluginSeparators[i] = isTrue(p.getProperty(k + "separator"));
        }
    }

    /**
     * Adds the Tools menu to the container, or uses the container if it is a
     * menu, with the item that opens the 3D space viewer.
     * @return the menu to add the plugins to
     */
    public JMenu addToolsMenu(Container menu, Object target) {
        createVecs();
        JMenu m = menu instanceof JMenu ? (JMenu) menu : createMenuG("tools", true);
        if (m != menu) {
            menu.add(m);
        }
        return m;
    }

    /** Runs the Tools menu plugin of the command on the cell's molecule and shows the result. */
    public void pluginActionPerformed(String command, int cellIndex) {
        int n = Integer.parseInt(command.substring("plugin_".length()));
        Object result;
        try {
            result = runPlugin(n, cellIndex);
        } catch (Exception ex) {
            errorDisplay.error("The plugin failed: " + ex.getMessage(), ex);
            return;
        }
        if (result == null) {
            JOptionPane.showMessageDialog(this, "Select a molecule first.", "No molecule selected",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            JTextArea ta = new JTextArea(result.toString());
            ta.setEditable(false);
            JOptionPane.showMessageDialog(this, ta, (String) pluginActions[n].getValue(Action.NAME),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** The result of plugin n for a copy of the cell's molecule; null if the cell has none. */
    public Object runPlugin(int n, int cellIndex) throws ReflectiveOperationException {
        createVecs();
        MDocument doc = cellIndex >= 0 ? getDocument(cellIndex) : null;
        if (doc == null || doc.isEmpty()) {
            return null;
        }
        CallbackIface plugin = (CallbackIface) Class.forName(pluginClasses[n]).getConstructor().newInstance();
        return plugin.callback("calculate", doc.cloneMainMolecule());
    }

    /** Adds the Help menu to the container. */
    public void addHelpMenu(Container menu, boolean isPopup, Object mp) {
        JMenu help = createMenuG("help", !isPopup);
        makeHelpMenu(help, isPopup, mp);
        menu.add(help);
    }

    public abstract String getHelpSetLocation();

    /** The help set, or null if the program has none. */
    public URL getHelpURL() {
        URL u = MolPanel.class.getClassLoader().getResource(getHelpSetLocation());
        return u != null ? u : defaultHelpURL;
    }

    /** The parameter naming the quick help page; the concrete panel names its own. */
    protected String getQuickHelpPropertyName() {
        return "quickHelp";
    }

    /**
     * What a Help item shows: the help set (0); the quick help page (1), named
     * by the parameter of {@link #getQuickHelpPropertyName()} or else by the
     * shipped help/help.properties; the licences text (2); the JVM facts (4).
     * @return the HelpSet, URL or text, or null if there is none
     */
    public Object getHelpContent(int type) throws IOException {
        ClassLoader cl = MolPanel.class.getClassLoader();
        Properties pages = new Properties();
        try (InputStream in = cl.getResourceAsStream("help/help.properties")) {
            if (in != null) {
                pages.load(in);
            }
        }
        if (type == 0) {
            URL u = getHelpURL();
            try {
                return u != null ? new javax.help.HelpSet(cl, u) : null;
            } catch (javax.help.HelpSetException ex) {
                throw new IOException(ex.getMessage(), ex);
            }
        } else if (type == 1) {
            String s = getParameter(getQuickHelpPropertyName());
            if (s == null) {
                s = pages.getProperty(getQuickHelpPropertyName());
            }
            return s == null ? defaultQuickHelpURL : s.contains("://") ? new URL(s) : cl.getResource(s);
        } else if (type == 2) {
            URL u = cl.getResource(pages.getProperty("licenses", ""));
            if (u == null) {
                return null;
            }
            try (InputStream in = u.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else if (type == 4) {
            Runtime rt = Runtime.getRuntime();
            long mb = 1024 * 1024;
            return "Java version: " + System.getProperty("java.version")
                + "\nJava vendor: " + System.getProperty("java.vendor")
                + "\nJava home: " + System.getProperty("java.home")
                + "\nOperating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")"
                + "\nMemory in use: " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB of "
                + rt.totalMemory() / mb + " MB (at most " + rt.maxMemory() / mb + " MB)";
        }
        return null;
    }

    /** Shows help: 0 contents, 1 quick help, 2 licences, 4 about the JVM. */
    public void doHelp(int type) {
        Object c;
        try {
            c = getHelpContent(type);
        } catch (IOException ex) {
            errorDisplay.error("Cannot read the help: " + ex.getMessage(), ex);
            return;
        }
        if (c == null) {
            errorDisplay.error("This help is not installed.", null);
        } else if (type == 0) {
            if (helpBroker == null) {
                helpBroker = ((javax.help.HelpSet) c).createHelpBroker();
            }
            ((javax.help.HelpBroker) helpBroker).setDisplayed(true);
        } else if (type == 1) {
            try {
                JEditorPane ep = new JEditorPane((URL) c);
                ep.setEditable(false);
                JFrame f = new JFrame("Quick Help");
                f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                f.add(new JScrollPane(ep));
                f.setSize(520, 300);
                f.setLocationRelativeTo(this);
                f.setVisible(true);
            } catch (IOException ex) {
                errorDisplay.error("Cannot read the quick help: " + ex.getMessage(), ex);
            }
        } else {
            JTextArea ta = new JTextArea((String) c);
            ta.setEditable(false);
            JScrollPane sp = new JScrollPane(ta);
            sp.setPreferredSize(new java.awt.Dimension(560, type == 2 ? 400 : 140));
            JOptionPane.showMessageDialog(this, sp, type == 2 ? "Licenses" : "About JVM",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Shows the preferences dialog of the first provider installed, or the default one. */
    public void doPreferences() {
        Iterator<PreferencesDialogProvider> it = ServiceLoader.load(PreferencesDialogProvider.class).iterator();
        showPreferencesDialog(it.hasNext() ? it.next() : new PreferencesDialog());
    }

    public JMenuBar getMarvinMenuBar(JRootPane rp) {
        return rp != null ? rp.getJMenuBar() : null;
    }

    public void updateMarvinMenuBar(JRootPane rp, JMenuBar mb) {
        mb.revalidate();
        mb.repaint();
    }

    /** Binds the key strokes of the action to it in this panel. */
    protected void initAccelerators(MAction action, KeyStroke[] ks) {
        if (ks == null) {
            return;
        }
        Object key = action.getActionCommand();
        for (KeyStroke k : ks) {
            getInputMap(JComponent.WHEN_FOCUSED).put(k, key);
            getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(k, key);
        }
        getActionMap().put(key, action);
    }

    /** Enables printing; the concrete panel enables its print actions. */
    public void setPrintEnabled(boolean enabled) {
    }

    //----CLIPBOARD, SOURCE, SAVE----

    /** The text formats offered by Copy As and the Source window. */
    private static final String[] TEXT_FORMATS = {"mrv", "mol", "sdf", "smiles", "xyz"};

    /**
     * Puts the document on the clipboard as text in the format: "default" is the
     * document's input format (MRV if it has none), "dialog" asks for one.
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String format) {
        String fmt = doc.getInputFormat() != null ? doc.getInputFormat() : "mrv";
        if ("dialog".equals(format)) {
            fmt = (String) JOptionPane.showInputDialog(this, "Format:", "Copy As",
                    JOptionPane.PLAIN_MESSAGE, null, TEXT_FORMATS, fmt);
            if (fmt == null) {
                return;
            }
        } else if (!"default".equals(format)) {
            fmt = format;
        }
        try {
            String text = doc.getPrimaryMolecule().toFormat(fmt);
            getToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            errorDisplay.error("Cannot copy the molecule as " + fmt + ": " + ex.getMessage(), ex);
        }
    }

    /** The molecule on the clipboard, or null (and the user is told why). */
    public Molecule getMClipboardMol() {
        String text = null;
        try {
            text = (String) getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (UnsupportedFlavorException | IOException | IllegalStateException ex) {
            // no text on the clipboard
        }
        Molecule[] mols = readText(text, null, "The clipboard");
        return mols != null ? mols[0] : null;
    }

    /**
     * Reads molecule text through the importer of files.
     * @param format the format, or null to detect it
     * @param what what holds the text, for the message when it holds no molecule
     * @return the molecules, or null after telling the user
     */
    private Molecule[] readText(String text, String format, String what) {
        String msg = what + " holds no molecule.";
        Exception err = null;
        if (text != null && format == null) {
            format = MolImporter.detectFormat(text, null);
        }
        if (format != null) {
            try {
                Molecule[] mols = MolImporter.importMols(text, format);
                if (mols != null && mols.length > 0) {
                    return mols;
                }
            } catch (IOException | IllegalArgumentException ex) {
                msg = what + " holds no readable " + format + " molecule: " + ex.getMessage();
                err = ex;
            }
        }
        errorDisplay.error(msg, err);
        return null;
    }

    /**
     * Gives the document of a molecule that replaces the one of an old document
     * the old one's data fields, if it has none of its own.
     */
    public static void keepFields(MDocument old, Molecule mol) {
        MDocument doc = mol.getDocument();
        if (old != null && doc != null && doc.getProperties().size() == 0) {
            for (String k : old.getProperties().getKeys()) {
                doc.getProperties().set(k, old.getProperties().get(k));
            }
        }
    }

    /**
     * Shows the molecule's text, in a format the user picks, in a window where
     * it can be edited; Apply replaces the cell's molecule with the text's.
     */
    public void editSource(MDocument doc, int cellIndex, MolPainter painter) {
        JDialog w = new JDialog(SwingUtilities.getWindowAncestor(this), "Source of cell " + (cellIndex + 1));
        w.setName("EditMolfileFrame-import" + cellIndex);
        JComboBox<String> format = new JComboBox<>(TEXT_FORMATS);
        JTextArea text = new JTextArea(25, 72);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        format.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String fmt = (String) format.getSelectedItem();
                try {
                    text.setText(getDocument(cellIndex).getPrimaryMolecule().toFormat(fmt));
                    text.setCaretPosition(0);
                } catch (IllegalArgumentException ex) {
                    errorDisplay.error("Cannot write the molecule as " + fmt + ": " + ex.getMessage(), ex);
                }
            }
        });
        format.setSelectedItem(doc.getInputFormat() != null ? doc.getInputFormat() : "mrv");
        JButton apply = new JButton("Apply");
        apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Molecule[] mols = readText(text.getText(), (String) format.getSelectedItem(), "The text");
                if (mols != null) {
                    keepFields(getDocument(cellIndex), mols[0]);
                    molLoaded(mols, cellIndex);
                }
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                w.dispose();
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Format:"));
        top.add(format);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(apply);
        buttons.add(close);
        w.add(top, BorderLayout.NORTH);
        w.add(new JScrollPane(text), BorderLayout.CENTER);
        w.add(buttons, BorderLayout.SOUTH);
        w.pack();
        w.setLocationRelativeTo(this);
        w.setVisible(true);
    }

    public abstract File getSaveCwdFromUserSettings();

    public abstract void setSaveCwdToUserSettings(File f);

    /**
     * Saves molecules: command saveAs writes the molecule, saveAll all
     * records and saveMore the selected one (through the panel's callback).
     * @param chooser whether to ask for the file and format (also when file is null)
     * @param checkAppend whether to ask before overwriting or appending to an existing file
     */
    public void saveMolfile(File file, String format, String command, Molecule mol, MolPainter painter,
                            boolean chooser, boolean checkAppend, boolean allMol) {
        new SaveSupport(this).saveMolfile(file, format, command, mol, chooser, checkAppend);
    }

    /**
     * Asks for the image file and its options (mode bits: 1 size or
     * magnification, 2 transparent background) and sets the save image tool.
     * @return false if cancelled
     */
    public boolean showSaveImageFileChooser(int mode) {
        return new SaveSupport(this).showSaveImageFileChooser(mode);
    }

    public SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    public void setSaveImageTool(SaveImageTool tool) {
        saveImageTool = tool;
    }

    //----3D SPACE VIEWER----

    /** A new 3D space viewer (see {@link Environment#isMSpaceEnabled()}). */
    public CallbackIface loadMSpaceViewer() {
        try {
            return (CallbackIface) Class.forName(Environment.getMSpaceClassName())
                .getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot load the 3D space viewer", ex);
        }
    }

    /** A window holding the 3D space viewer, a component. */
    public Window getMSpaceDialog(CallbackIface mspace) {
        JFrame f = new JFrame("3D Space Viewer");
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.add((Component) mspace);
        f.setSize(640, 520);
        f.setLocationRelativeTo(this);
        return f;
    }
}
