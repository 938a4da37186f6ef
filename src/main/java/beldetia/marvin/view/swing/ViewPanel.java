/*
 * Shows a grid of molecule documents in a Swing panel, where each record can hold several molecule
 * cells, and passes layout, storage, painters and canvases to a view-handler module that it loads
 * by name. molInit reads the panel parameters, keeps or replaces the handler, and sets
 * loadPending. The next startstop(false) then starts loaders for the queued molecule strings.
 * Loader results come back through molLoaderFinished and molLoaded, which write documents into the
 * handler's storage and refresh painters and centers in updateRecord. Menu and key commands find
 * their target cell from the selection and act through the storage. Saving runs as a resumable job
 * on the handler's scheduler, and the tab-scale state is guarded by transientLock.
 */
package beldetia.marvin.view.swing;

import beldetia.common.util.ColorParser;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.license.LicenseException;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.common.swing.spi.PreferencesDialogProvider;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.modules.print.Print2Device;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.modules.print.PrintPreview;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Most command methods below pick their target cell the same way: the selected cell, or cell 0
 * when nothing is selected and the panel holds exactly one molecule. Otherwise the index stays -1,
 * which the storage operations read as "all cells". A cell index maps to a record and column as
 * record = index / ncol and column = index - record * ncol, where ncol comes from
 * getNumMoleculesInRecord().
 */
public class ViewPanel extends MolPanel implements PagesActions.Listener, BasicActions.CCCPListener, MouseListener {
    private static final long serialVersionUID = 802342314015862847L;

    /** Navigation modes (indexes into MM_MODES) in menu order. */
    private static int[] navigationModes = {
        0,
        1,
        3,
        2,
        4,
    };

    //----VARIABLES----

    final static ResourceBundle resourceBundle;
    static {
        // Loaded once per class; the menu labels and the texts of the find actions are read from
        // this bundle.
        resourceBundle = getResourceBundle(ViewPanel.class.getName());
    }

    public final static String BADP = "Bad applet parameter \"";

    /**
     * Both counters change only under the ViewPanel.class lock. The constructor increments both,
     * and finalize decrements only the live count, so the difference is the number of panels
     * already collected.
     */
    private static long totalInstanceCount = 0L;
    private static long liveInstanceCount = 0L;

    /** Window if we are a top-level viewer */
    private Window window = null;

    /** Menu and key actions */
    private ViewActions viewActions;
    /**
     * Nine key actions created in initActions for the arrow, Home, End, Page and Enter keys. Their
     * action commands arrive in actionPerformed, which forwards them to viewHandler.keyPressed.
     */
    private MAction[] keyActions;

    /** Molecule strings waiting to be loaded */
    String[] molStrings = null;
    /**
     * Value of the "mol" parameter captured by initMolArrays. startstop loads it with id -1 and
     * then clears it, so it is loaded only once per molInit.
     */
    private String molParameter = null;
    /**
     * One entry per record; a non-null entry marks that record's molecule string as a script.
     * setScript puts an empty placeholder vector here, and molLoaderFinished replaces it with the
     * loaded script.
     */
    private Vector[] scripts = null;
    /**
     * Per-cell atom selection state, created lazily by selectAtom with one slot per cell and
     * dropped by initMolArrays.
     */
    private AtomSelectionHandler[] atomSelectionHandlers = null;
    /**
     * Per-cell script modules, created lazily by runRasMolScript and sized like scripts.
     */
    private MarvinModule[] rasMolModules = null;

    /** The view handler module */
    private ViewHandler viewHandler = null;

    /** Font properties */
    private Font defaultFieldFont = null;
    /**
     * Maps a field name to its Font. Created on the first non-null font, and entries are removed
     * when a null font is set.
     */
    private Map fieldFonts = null;

    /**
     * Opens the find dialog. updateConformerActions enables it only while no cell is selected.
     */
    private final Action findAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            showFindDialog();
        }
    };

    /**
     * Disabled at start. The find dialog's "word" listener enables it once a non-empty search word
     * exists.
     */
    private final Action findAgainAction = new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            findAgain();
        }
    };

    /**
     * Reset to 26.4 at every molInit unless the "winScale|mag" parameter overrides it. setWinScale
     * also persists it as the "imageScale" setting.
     */
    private double winScale = 0;

    /** border options */
    private int borderWidth = 0;
    /**
     * Null means getBorderColor derives a color from the background instead.
     */
    private Color borderColor = null;

    /**
     * A non-positive value means no fixed scale: getTabScale(int) then returns the best scale
     * computed for that cell.
     */
    private double tabScale = -1;
    private boolean autoTabScale = false;
    /**
     * updateRecord sets this to the current autoTabScale. The next getTabScale(boolean) then
     * recomputes one shared scale for all cells and clears the flag.
     */
    private boolean tabScaleDirty = false;

    /** whether to animate all molecules spinning at the same time */
    private boolean animSync;

    /** if set, load molecules on next start/stop */
    private boolean loadPending;

    /** rows and columns for table form */
    private int rowCount;
    /**
     * Set to 1 by molInit, overridden by the "cols" parameter, and afterwards only raised by
     * setVisibleSize.
     */
    private int columnCount;

    /**
     * Loaded lazily by getAnimator. Readers such as isAnimated and doQuantSpin check for null and
     * do not load it, so they report "not animated" until something has loaded it.
     */
    private MarvinModule animator = null;

    /** whether molecules are selectable and editable */
    boolean selectable = true;
    /**
     * Zero disables the edit-structure action. The value 2 makes a double-click open the sketcher
     * instead of a detached viewer.
     */
    private int editable = 0;
    /**
     * Mirrors the enabled state of the paste action; the constructor and molInit keep the two in
     * step.
     */
    private boolean importEnabled = true;

    /** A MViewSketch viewer, if any. Else null. */
    private CallbackIface sketcher = null;

    /** The find text module, if any. Else null. */
    private CallbackIface findText = null;

    /** Index of the selected cell, -1 if none */
    private int selectedCell;

    /** if floatable */
    private boolean detachable = true;

    /** Lock for the tab scale */
    transient Object transientLock;

    /**
     * Greater than zero while getBestTabScale(MProgressMonitor) runs. getTabScale(true) uses it to
     * return the stored scale without taking the lock.
     */
    private int bestTabScaleNesting = 0;

    /** If false the drag and drop will be disabled. */
    private boolean draggable = true;

    /**
     * Per-cell background overrides from the "molbg" parameter, keyed by Integer cell index.
     * getMolbg(int, int) checks this map before the general background.
     */
    private Map bgColors;

    /**
     * Created on first use by getSketchMoleculeProvider when no provider was set.
     */
    private MoleculeProvider sketchMoleculeProvider;

    private TableSupport tableSupport;
    protected CommonActions commonActions;

    /** Reference to default 'Print to Device' implementation instance. */
    private PrintControl print2Device;

    /** Reference to default 'Print to PDF' implementation instance. */
    private PrintControl print2Pdf;

    /**
     * The three print controls are created on first use in printWith and reused afterwards, so
     * settings made in one print job carry over to the next.
     */
    private PrintControl printPreview;
    /**
     * Cell and atom of the last reported atom mark, or -1 for none. They become the old value of
     * the next "atomMarked" event.
     */
    private int oldMarkedCell = -1;
    private int oldMarkedAtom = -1;
    /**
     * Field initializers run after the superclass constructor, so userSettings is already set
     * here. With settings present, a missing "viewAtomMarkEnabled" property parses as false; with
     * no settings at all the default is true.
     */
    private boolean atomMarkAndHighlightEnabled = (userSettings == null) ? true : 
        Boolean.parseBoolean(userSettings.getProperty("viewAtomMarkEnabled"));

    public static final int NO_MARK = -1;

    //----CONSTRUCTORS----

    public ViewPanel(Component context, int cleanDim, UserSettings us) {
        // The paste action starts enabled because importEnabled defaults to true. molInit can
        // change that later from the "importEnabled" parameter.
        super(context, us);

        getCommonActions().getPasteAction().setEnabled(importEnabled);

        // Counts are changed under the class lock because finalize decrements the live count on
        // the finalizer thread.
        synchronized (ViewPanel.class) {
            totalInstanceCount++;
            liveInstanceCount++;
        }
        // The key methods of this class do nothing. Keys reach the view handler through the
        // accelerator-bound keyActions instead.
        this.addKeyListener(this);

        // setCleanDim applies the stored background, rendering and navigation mode for the
        // dimension. For 3D, the display options then get their navigation-mode bits replaced by
        // the fixed bits shown, without firing a change but with a menu update.
        setCleanDim(cleanDim);
        if (cleanDim == 3) {
            setDispopts(getDispopts() & ~NAVMODE_MASK | 0x18, false, true);
        }

        // initActions must run before addToKeyActions because it creates keyActions. initTransient
        // creates transientLock, which every tab-scale method needs.
        initActions();
        initTransient();
        addToKeyActions(this);

        // Replaces the first navigation-mode cursor with the image loaded from "move_32x32.png".
        navmodeCursors[0] =
            super.loadCursor("move_32x32.png");

        selectedCell = -1;
        // With no selection, this disables the select-conformer action and enables the find
        // action.
        updateConformerActions();
    }

    /**
     * Builds a panel for a window: the delegated constructor gets mp as context and no user
     * settings, and the properties are then applied. The window is kept so that molInit can pass
     * it to viewHandler.init.
     */
    public ViewPanel(Window window, MolPanel mp, int cleanDim, Properties ap) {
        this(mp, cleanDim, null);

        setProperties(ap);
        setDetachable(false);

        this.window = window;
        selectedCell = -1;
        updateConformerActions();
    }

    public TableSupport getTableSupport() {
        // Created lazily on the first call and shared by later callers.
        if (tableSupport == null) {
            tableSupport = TableSupportCreator.create(this);
        }
        return tableSupport;
    }

    //----OVERRIDES----

    public String getAppletInfo() {
        // Appends the version string mver to the program name.
        return "MarvinView ".concat(mver).concat(", (C) 1998-2012 Sample Vendor Inc.");
    }

    public String getProgName() {
        return "MarvinView";
    }

    public String getAboutPath() {
        return "";
    }

    public String getHelpSetLocation() {
        return "help/view_set.hs";
    }

    protected String getHelpPropertyName() {
        return "viewHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }

    protected final void showPreferencesDialog(PreferencesDialogProvider provider) {
        provider.show(this, null, null);
    }

    /**
     * Re-reads every panel parameter on each call, keeps or replaces the view handler, and sets
     * loadPending so that the next startstop(false) loads the molecules. Components and action
     * groups are removed before super.molInit, so that nothing from the previous setup remains
     * attached.
     */
    protected void molInit() throws Throwable {
        removeAll();
        cleanupActionGroups();

        super.molInit();

        // An animator from an earlier call is re-initialized rather than loaded again.
        if (animator != null) {
            animator.modfunc("init");
        }

        // These defaults are restored on every call, so a parameter dropped between two molInit
        // calls falls back to rowCount 0, columnCount 1 and winScale 26.4.
        rowCount = 0;
        columnCount = 1;
        winScale = 26.4;
        String s;

        // Only a value starting with '#' is parsed here. The text up to the first comma is
        // skipped, and each later "index:color" token becomes a per-cell background. For example,
        // "#ffffff,0:#ff0000,2:#00ff00" maps cell 0 to red and cell 2 to green. A value with no
        // comma yields a single token without ':', which is skipped.
        s = getParameter("molbg");
        if (s != null && s.length() != 0 && s.charAt(0) == '#') {
            int i = s.indexOf(',');
            if (i >= 0) {
                s = s.substring(i + 1);
            }

            // parse per-cell backgrounds: "index:color" pairs
            StringTokenizer mst = new StringTokenizer(s, ",");
            while (mst.hasMoreTokens()) {
                String mt = mst.nextToken();
                i = mt.indexOf(':');
                if (i < 0) {
                    continue;
                }

                // A malformed index or color throws NumberFormatException here, which leaves
                // molInit before the view handler is set up.
                Integer n = Integer.parseInt(mt.substring(0, i));
                Color c = Color.decode(mt.substring(i + 1));

                if (bgColors == null) {
                    bgColors = new HashMap();
                }
                bgColors.put(n, c);
            }
        }

        if ((s = getParameter("winScale|mag")) != null) {
            winScale = Double.valueOf(s).doubleValue();
        }

        if ((s = getParameter("tabScale")) != null) {
            tabScale = Double.valueOf(s).doubleValue();
        }

        if ((s = getParameter("autoTabScale")) != null) {
            autoTabScale = isTrue(s);
        }

        if ((s = getParameter("rows")) != null) {
            rowCount = Integer.parseInt(s);
        }
        if ((s = getParameter("cols")) != null) {
            columnCount = Integer.parseInt(s);
        }

        if ((s = getParameter("border")) != null) {
            setBorderWidth(Integer.parseInt(s));
        }
        // A color not starting with '#' is ignored, which leaves getBorderColor free to derive one
        // from the background.
        if ((s = getParameter("borderColor")) != null) {
            if (s.length() != 0 && s.charAt(0) == '#') {
                setBorderColor(Color.decode(s));
            }
        }

        if ((s = getParameter("selectable")) != null) {
            selectable = Boolean.valueOf(s).booleanValue();
        }

        // setEditable uses viewActions, which the constructor has already created through
        // initActions.
        if ((s = getParameter("editable")) != null) {
            setEditable(Integer.parseInt(s));
        }

        if ((s = getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(s).booleanValue();
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }

        if ((s = getParameter("draggable")) != null) {
            setDraggable(Boolean.valueOf(s).booleanValue());
        }

        // setSelectedCellIndex does nothing while viewHandler is null, so this parameter only
        // takes effect when a handler from an earlier molInit exists.
        if ((s = getParameter("selectedIndex")) != null) {
            setSelectedCellIndex(Integer.parseInt(s));
        }

        animSync = false;
        if ((s = getParameter("animSync")) != null) {
            animSync = Boolean.valueOf(s).booleanValue();
        }

        if ((s= getParameter("background|bgcolor")) != null &&
            s.length() != 0 && s.charAt(0) == '#') {
            setBackground(Color.decode(s));
        }

        // When the parameter is absent, the transfer button is made visible by default.
        if (getParameter("transferButtonVisible") == null) {
            changeProperty("transferButtonVisible", "true");
        }

        if ((s = getParameter("viewCarbonVisibility")) != null) {
            setCarbonVisibility(s);
        } else {
            setCarbonVisibility(getDefaultCarbonVisibility());
        }

        if ((s = getParameter("viewLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(s);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }

        // For an applet, the help pages resolve against the applet's code base.
        if (applet != null) {
            URL ac = applet.getCodeBase();
            defaultHelpURL =
                new URL(ac, "help/view/view-index.html");
            defaultQuickHelpURL =
                new URL(ac, "help/view/view.html");
        }

        String args = null, vhname = null;

        // The parameter has the form "name:args". For example, "Foo:bar" gives vhname "Foo" and
        // args "bar"; without a colon the whole value is the name and args stays null. When the
        // parameter is absent, "GridBagView" is used.
        if ((s = getParameter("viewHandler")) != null) {
            int i = s.indexOf(':');
            if (i >= 0) {
                // parse options
                args = s.substring(i + 1);
                vhname = s.substring(0, i);
            } else {
                vhname = s;
            }
        } else {
            vhname = "GridBagView";
        }
        boolean reloadViewHandler = true;
        MDocStorage storage = null;
        SequentialScheduler sched = null;
        int endRecIdx = Integer.MAX_VALUE;
        // The storage, scheduler and end record index of the old handler are kept so that a new
        // handler can take over the loaded records. The old handler is destructed in every case.
        if (viewHandler != null) {
            storage = viewHandler.getStorage();

            RecordFetcher recfetch =
                viewHandler.getRecordFetcher();
            sched = recfetch.getScheduler();
            endRecIdx = recfetch.getEndRecordIndex();

            viewHandler.destruct();

            // reload the view handler only if its parameter changed
            reloadViewHandler = (s != null &&
                           !s.equals(viewHandler.getNameAndArgs()));
        }

        if (reloadViewHandler) {
            if (storage == null) {
                storage = new MDocStorage(0);
            }

            // The module "view.swing." + vhname is created through a constructor taking (String,
            // MDocStorage, SequentialScheduler, int). On the first load, storage is a new
            // MDocStorage(0), the scheduler is null and the end index is Integer.MAX_VALUE.
            viewHandler = (ViewHandler)MarvinModule.load("view.swing." + vhname,
                                                         new Class[] {
                                                             String.class,
                                                             MDocStorage.class,
                                                             SequentialScheduler.class,
                                                             Integer.TYPE,
                                                         },
                                                         new Object[] {
                                                             args,
                                                             storage,
                                                             sched,
                                                             Integer.valueOf(endRecIdx),
                                                         }, this);
        }

        // loadPending is set only after the handler is initialized, because startstop uses the
        // handler to size and fill the records.
        viewHandler.init(this, window);
        loadPending = true;

        // Read after the handler exists, because setDetachable calls viewHandler.setDetachable.
        if ((s = getParameter("detachable")) != null) {
            setDetachable(Boolean.valueOf(s).booleanValue());
        }

        // The applet is added as a mouse listener to canvas 0 only when it is present and the
        // parameter is true.
        if ((s = getParameter("listenmouseevent")) != null &&
            applet != null && isTrue(s)) {
            getCanvas(0).addMouseListener((MouseListener)applet);
        }

        int numRecords = viewHandler.getNumRecords();

        if ((s = getParameter("spin")) != null) {
            // Cell -1 applies the general spin to all cells. The loop below then applies the
            // per-record "spinN" and "scriptN" parameters.
            setSpin(-1, parseSpin(s));
        }

        if (numRecords > 0) {
            for (int recIdx = 0; recIdx < numRecords; recIdx++) {
                if ((s = getParameter("spin" + recIdx)) != null) {
                    setSpin(recIdx, parseSpin(s));
                }
                if ((s = getParameter("script" + recIdx)) != null) {
                    setScript(recIdx, s);
                }
            }
            // The general "script" parameter goes to record 0 only when no "script0" parameter set
            // it already.
            if (scripts == null || scripts[0] == null) {
                if ((s = getParameter("script")) != null) {
                    setScript(0, s);
                }
            }
        }

        // An ArrayIndexOutOfBoundsException whose message is "512" is reported as the layout limit
        // named in the message. Any such exception ends molInit before the display options are
        // fired and the save actions are updated.
        try {
            updateVisibleCells(true);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (e.getMessage().equals("512")) {
                getErrorDisplay().error(
                    "Cannot display molecule cell(s) due to a limitation in the Java class library.\n"
                    + "The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n",
                    e);
            }
            return;
        }

        fireDispoptsChange(0);

        updateSaveActions();
    }

    protected boolean getDefaultRgroupVisibility() {
        return true;
    }

    protected void checkReadEnableActions(boolean readable) {
    }

    /**
     * Resets the per-record loading state: fresh molStrings of numRecords nulls, and no scripts,
     * selection handlers or script modules. It also captures the "mol" parameter that startstop
     * loads later.
     */
    public void initMolArrays(int numRecords, int numPanels) {
        molParameter = getParameter("mol");
        molStrings = new String[numRecords];
        atomSelectionHandlers = null;
        scripts = null;
        rasMolModules = null;
    }

    /**
     * Reads "selectionN" and, for each set si from 0 to 63, the atom-set parameter "setN.si" or
     * "atomSetN.si" and the bond-set parameter "bondSetN.si". For record 2 and set 5 the keys are
     * "set2.5", "atomSet2.5" and "bondSet2.5".
     */
    public void setAtomAndBondSets(int recIdx) {
        MDocStorage storage = viewHandler.getStorage();
        String s;

        if ((s = getParameter("selection" + recIdx)) != null) {
            storage.setSelectedAtoms(recIdx, null, s);
        }
        for (int si = 0; si <= 63; si++) {
            String mi =
                String.valueOf(recIdx) + "." + si;
            s = getParameter("set" + mi + "|" +
                             "atomSet" + mi);
            if (s != null) {
                storage.setAtomSetSeq(recIdx, null, s, si);
            }
        }
        for (int si = 0; si <= 63; si++) {
            String mi =
                String.valueOf(recIdx) + "." + si;
            s = getParameter("bondSet" + mi);
            if (s != null) {
                storage.setBondSetSeq(recIdx, null, s, si);
            }
        }
    }

    /**
     * Fields are read into locals first, because the pending strings and the "mol" value are
     * cleared before loading starts.
     */
    public void startstop(boolean stop) {
        String[] molStrings = this.molStrings;
        String molParameter = this.molParameter;
        Vector[] scripts = this.scripts;

        // Loads only once after molInit, and only when starting. If molStrings is still null,
        // loadPending stays true and a later start tries again.
        if (loadPending && !stop && molStrings != null) {
            this.molStrings = null;
            this.molParameter = null;

            // The record count is set to the number of strings when there are more strings than
            // records, or when any string is non-null. For example, 3 strings with one non-null
            // and 5 records leaves 3 records.
            if (molStrings.length > viewHandler.getNumRecords() ||
                !allStringsNull(molStrings)) {
                viewHandler.setNumRecords(molStrings.length);
            }
            if (molParameter != null) {
                viewHandler.getStorage().fillWithNulls();
            }

            // Atom and bond set parameters are applied to every storage record before the loaders
            // start.
            if (molParameter != null || molStrings.length > 0) {
                for (int recIdx = 0;
                     recIdx < viewHandler.getStorage().getSize();
                     recIdx++) {
                    setAtomAndBondSets(recIdx);
                }
            }

            // Each non-null string is loaded with its record index as the loader id. The script
            // flag tells the loader that the string is a script.
            for (int i = 0; i < molStrings.length; i++) {
                boolean scr =
                    (scripts != null && scripts[i] != null);

                if (molStrings[i] != null) {
                    startLoader(molStrings[i], /* args */null,
                                i, scr);
                }
            }

            // The "mol" parameter uses id -1, which molLoaderFinished spreads over the records
            // that are still empty.
            if (molParameter != null) {
                startLoader(molParameter, /* args */null, -1L,
                            scripts != null && scripts.length != 0 && scripts[0] != null);
            }

            loadPending = false;
        }

        super.startstop(stop);

        if (sketcher != null) {
            sketcher.callback("setStopped", Boolean.valueOf(stop));
        }

        // Stopping drops the script runner reference.
        if (stop) {
            jscripter = null;
        }
    }

    /**
     * Returns true for an empty array as well.
     */
    private static boolean allStringsNull(String[] a) {
        boolean ret = true;
        for (int i = 0; i < a.length; i++) {
            ret &= a[i] == null;
        }
        return ret;
    }

    //----PUBLIC----

    public boolean isDetachable() {
        return detachable;
    }

    /**
     * Fires "detachable" with the old and new value after the handler has been told; viewHandler
     * must already be set.
     */
    public void setDetachable(boolean detachable) {
        Boolean oldval = Boolean.valueOf(this.detachable),
            newval = Boolean.valueOf(detachable);
        this.detachable = detachable;
        viewHandler.setDetachable(detachable);
        changeListeners.firePropertyChange("detachable", oldval, newval);
    }

    public void setWinmode(int w, int row) {
        viewHandler.setWinmode(w, row);
    }

    //----MOUSE LISTENER METHODS----

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
    }

    public void mouseClicked(MouseEvent evt) {
    }

    /**
     * Releases on molecule buttons are forwarded to the handler; a disabled panel ignores them.
     */
    public void mouseReleased(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        if (evt.getSource() instanceof MolButton) {
            MolButton mb = (MolButton)evt.getSource();
            viewHandler.mouseReleasedOver(mb);
        }
    }

    //----KEY LISTENER METHODS----

    public void keyPressed(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    //----ACTIONLISTENER INTERFACE----

    public void doOpenMSpace() {
        // Any Throwable is shown as an error, including an exception that the add-molecule
        // callback returns inside openMSpace.
        try {
            openMSpace();
        } catch (Throwable t) {
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    /**
     * Opens the source editor only for a cell that has a document with a primary molecule;
     * otherwise it shows the "select a molecule" message.
     */
    public void doSource() {
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null) ?
            doc.getPrimaryMolecule() : null;
        if (cellIndex >= 0 && mol != null) {
            editSource(doc, cellIndex, getPainter(cellIndex));
        } else {
            showNoMoleculeMessage();
        }
    }

    public void doCopy() {
        copyMol("default");
    }

    public void doCut() {
    }

    public void doCopySMILES() {
        copyMol("smiles");
    }

    public void doCopyAs() {
        copyMol("dialog");
    }

    /**
     * The format string ("default", "smiles" or "dialog") is passed to setMClipboardMol. With
     * several cells and none selected, doc stays null and nothing is copied. The hourglass is
     * always ended in finally.
     */
    private void copyMol(String format) {
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        if (doc != null) {
            beginHourglass();
            try {
                setMClipboardMol(
                        doc,
                        viewHandler.getMolPainter(cellIndex),
                        format);
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
            } finally {
                endHourglass();
            }
        }
    }

    /**
     * The clipboard molecule replaces the target through molLoaded, and every paste listener then
     * receives its document together with the index. A null clipboard molecule changes nothing.
     */
    public void doPaste() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            beginHourglass();
            try {
                Molecule mol = getMClipboardMol();
                if (mol != null) {
                    molLoaded(new Molecule[] { mol }, cellIndex);
                    MDocument[] docs = {
                        mol.getDocument()
                    };
                    for (int i = 0; i < pasteListeners.size(); ++i) {
                        ((MDocPasteListener)pasteListeners.get(i)).mdocsPasted(
                                docs, cellIndex);
                    }
                }
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
            } finally {
                endHourglass();
            }
        }
    }

    public Object getFindTextAsObject() {
        return findText;
    }

    private void showFindDialog() {
        CallbackIface f = findText;
        if (f == null) {
            // The find module is loaded once and wired to the view handler. Its "word" listener
            // enables find-again only for a non-empty word and repaints the text so that matches
            // show.
            findText = f = (CallbackIface)MarvinModule.load("view.swing.FindText", this);
            f.callback("setViewHandler", viewHandler);
            f.callback("addPropertyChangeListener", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    String prop = evt.getPropertyName();
                    Object val = evt.getNewValue();
                    if (prop.equals("word")) {
                        getFindAgainAction().setEnabled(!val.equals(""));
                        viewHandler.repaintText();
                    }
                }
            });
        }
        // The dialog is shown relative to the window that contains the panel.
        f.callback("show", SwingUtilities.getWindowAncestor(this));
    }

    /**
     * If the find dialog was never created, find-again opens it instead.
     */
    private void findAgain() {
        CallbackIface f = findText;
        if (f == null) {
            showFindDialog();
        } else {
            f.callback("findAgain", null);
        }
    }

    public void doAromatize(boolean isaromatize) {
        aromatizeMols(isaromatize);
    }

    /**
     * Cell -1 aromatizes every stored document; otherwise only the record and field behind the
     * cell are changed. Errors come back through the one-element rerr array and are shown as a
     * warning dialog after the repaint.
     */
    private void aromatizeMols(boolean isaromatize) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        beginHourglass();
        try {
            String[] rerr = new String[1];
            boolean aret;

            MDocStorage storage = viewHandler.getStorage();

            // After a change to all documents the visible cells are rebuilt with the scale reset.
            // A single cell is refreshed only when it is currently visible.
            if (cellIndex == -1) {
                aret = storage.aromatizeAll(isaromatize, getUserSettings().getAromatizeMethod(), rerr);
                if (aret) {
                    viewHandler.visibleCells(true);
                }
            } else {
                aret = storage.aromatize(
                        viewHandler.recordIndexFromMolCellIndex(cellIndex),
                        viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                        isaromatize, getUserSettings().getAromatizeMethod(), rerr);
                if (aret) {
                    if (getVisibleCellIndex(cellIndex) != -1) {
                        viewHandler.setVisibleCell(cellIndex);
                    }
                }
            }

            if (aret) {
                viewHandler.repaintMolComponent(cellIndex);
            }

            if (rerr[0] != null) {
                JOptionPane.showMessageDialog(
                        this,
                        rerr[0],
                        "Cannot perform operation",
                        JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Plugins with a null or empty group go straight into the tools menu. Each named group gets
     * one submenu, created when the group first appears and given that entry's mnemonic. For
     * groups [null, "A", "A"], this yields one plain item and submenu "A" holding two items; a
     * separator follows any entry whose flag is set.
     */
    public JMenu addToolsMenu(Container menu, Object target) {
        JMenu msub = super.addToolsMenu(menu, target);
        HashMap groups = new HashMap();
        for (int i = 0; i < pluginActions.length; i++) {
            if (pluginGroups[i] == null || pluginGroups[i].equals("")) {
                msub.add(pluginActions[i]);
            } else {
                if (!groups.containsKey(pluginGroups[i])) {
                    JMenu pluginMenu = new JMenu(pluginGroups[i]);
                    pluginMenu.setMnemonic(pluginGroupMnemonics[i]);
                    msub.add(pluginMenu);
                    groups.put(pluginGroups[i], pluginMenu);
                }
                ((JMenu) groups.get(pluginGroups[i])).add(pluginActions[i]);
                if (pluginSeparators[i]) {
                    ((JMenu)
                        groups.get(pluginGroups[i])).addSeparator();
                }
            }
        }
        return msub;
    }


    /**
     * Returns false only when the user cancels the progress dialog; errors still return true.
     * Cleaning all cells (-1) repaints every molecule whether or not anything changed, and never
     * shows a progress monitor.
     */
    boolean cleanMols(int cellIndex, int cleanDim, boolean useProgressMonitor) {
        boolean stoppedBeforeFinished = false;
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        beginHourglass();
        try {
            String[] rerr = new String[1];
            boolean cret;
            MDocStorage storage = viewHandler.getStorage();

            String copts = getCleanOpts(cleanDim);

            if (cellIndex == -1) {
                cret = storage.cleanAll(cleanDim, copts, null, rerr);
                viewHandler.repaintMols();
                if (cret) {
                    viewHandler.visibleCells(true);
                }
            } else {
                int recordIndex =
                    viewHandler.recordIndexFromMolCellIndex(cellIndex);
                String valueKey =
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex);
                // The progress dialog is created only for single-cell cleaning that asked for it.
                // Without it, pm is null and cancellation cannot happen.
                MProgressMonitor pm =
                    useProgressMonitor ? new MDialogProgressMonitor(
                            this, "Cleaning...") : null;
                cret = storage.clean(recordIndex, valueKey, cleanDim, copts,
                                     pm, rerr);
                // After a successful clean of a visible cell, the view center moves to the new
                // geometric center before the cell is refreshed, so the cleaned structure stays
                // centered.
                if (cret) {
                    if (getVisibleCellIndex(cellIndex) != -1) {
                        try {
                            molCommand("setCenter", cellIndex,
                                       storage.getDoc(
                                               recordIndex, valueKey).
                                                       calcCenter());
                            viewHandler.setVisibleCell(cellIndex);
                        } catch (MDocStorage.RecordUnavailableException ex) {
                            getErrorDisplay().error("Cannot clean molecule in non-existent record", ex);
                        } catch (IOException ex) {
                            getErrorDisplay().error("Cannot clean molecule in non-existent record", ex);
                        }
                    }
                }
                stoppedBeforeFinished = (pm != null ? pm.isCanceled() : false);
            }

            if (cret) {
                viewHandler.repaintMolComponent(cellIndex);
            }

            if (rerr[0] != null) {
                JOptionPane.showMessageDialog(
                        this,
                        rerr[0],
                        "Cannot perform operation",
                        JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
        return !stoppedBeforeFinished;
    }

    /**
     * Regenerates the bonds of the selected molecule.
     */
    public void doRegenBonds() {
        // Uses the selection or single-cell fallback and shows the "no molecule" message when no
        // cell results.
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            regenBonds(cellIndex);
        } else {
            showNoMoleculeMessage();
        }
    }

    /**
     * The flag becomes the operation name that hydrogenizeMols passes on. A SecurityException is
     * shown as a firewall error, and the hourglass always ends.
     */
    public void doHydrogenize(boolean ishydrogenize) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        beginHourglass();
        String op =
            ishydrogenize ? "hydrogenize" : "dehydrogenize";

        try {
            hydrogenizeMols(op, cellIndex);
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }

    public void doExpandSgroup(Object e) {
        contractOrExpandSelected(false);
    }

    public void doContractSgroup(Object e) {
        contractOrExpandSelected(true);
    }

    /**
     * Applies to the selected cell or the single-cell fallback. Index -1 changes the groups in
     * every stored document.
     */
    private void contractOrExpandSelected(boolean contract) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        contractOrExpandSgroupsAt(contract, cellIndex);
    }

    /**
     * Mirrors aromatizeMols: -1 changes every document and rebuilds the visible cells, while a
     * single cell is refreshed only when it is visible.
     */
    private void contractOrExpandSgroupsAt(boolean contract, int cellIndex) {
        MDocStorage storage = viewHandler.getStorage();

        boolean cret;
        if (cellIndex == -1) {
            cret = storage.contractOrExpandSgroupsAll(contract);
            if (cret) {
                viewHandler.visibleCells(true);
            }
        } else {
            cret = storage.contractOrExpandSgroups(
                    viewHandler.recordIndexFromMolCellIndex(cellIndex),
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                    contract);
            if (cret) {
                if (getVisibleCellIndex(cellIndex) != -1) {
                    viewHandler.setVisibleCell(cellIndex);
                }
            }
        }

        if (cret) {
            viewHandler.repaintMolComponent(cellIndex);
        }
    }

    /**
     * Target cell selection as in the other commands; the inherited cleanActionPerformed does the
     * work.
     */
    public void doClean(int cleanDim) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        cleanActionPerformed(cleanDim, cellIndex);
    }

    /**
     * Without a target cell, an error is shown through the error display and nothing is cleaned.
     */
    public void doClean2dWedgeBonds() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex < 0) {
            final String errMsg = "No selected cell";
            getErrorDisplay().error(errMsg, new Exception(errMsg));
            return;
        }

        MDocument doc = getDocument(cellIndex);
        clean2dWedgeBonds(cellIndex, doc.getPrimaryMolecule());
    }

    /**
     * The conformer module is loaded through a constructor taking (int, Molecule, MolPanel,
     * ErrorDisplay) and started with modfunc(null). Each reflection failure is shown as an error.
     */
    protected void showConformers(int cellIndex, Molecule mol) {
        try {
            MarvinModule mm =
                    (MarvinModule)MarvinModule.load(
                            "view.swing.ShowConformers",
                            new Class[]{
                                Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class
                            }, new Object[]{
                                Integer.valueOf(cellIndex), mol,
                                    this, errorDisplay
                            }, this);
            mm.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        } catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }

    /**
     * Reports a missing cell or a missing molecule as a warning, not as an error.
     */
    public void doClean3dSelConf() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex < 0) {
            final String errMsg = "No selected cell.";
            getErrorDisplay().warning(errMsg, null);
            return;
        }

        Molecule mol = null;
        MDocument doc = getDocument(cellIndex);
        if (doc != null) {
            mol = doc.getPrimaryMolecule();
        }
        if (mol != null) {
            clean3dSelConf(cellIndex, mol);
        } else {
            final String errMsg = "No molecule.";
            getErrorDisplay().warning(errMsg, null);
        }
    }

    /**
     * Unlike most commands, no selection resets every cell's view rather than only a single
     * molecule; cells without a canvas are skipped.
     */
    public void doResetView() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0) {
            int mc = getMolCount();
            for (int i = 0; i < mc; i++) {
                ViewCanvas canvas = getCanvas(i);
                if (canvas != null) {
                    canvas.resetView();
                }
            }
        } else {
            ViewCanvas canvas = cellIndex >= 0 ?
                    getCanvas(cellIndex) : null;
            if (canvas != null) {
                canvas.resetView();
            }
        }
    }

    /**
     * Opens the sketcher for the target cell, or shows the "no molecule" message.
     */
    public void doMsketch() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        if (cellIndex >= 0) {
            openSketch(cellIndex);
        } else {
            showNoMoleculeMessage();
        }
    }

    /**
     * Animation commands encode the target as the cell index to start and as -index-1 to stop. For
     * cell 2 they are "2" and "-3", which keeps cell 0 apart from its stop command "-1". The
     * animation menu items are refreshed at the end either way.
     */
    public void doStartrot(boolean isstartrot) {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        boolean isAnimated = false;
        if (cellIndex >= 0) {
            isAnimated = isAnimated(cellIndex);
        }

        if (isstartrot && !isAnimated) {
            if (cellIndex >= 0) {
                animate(String.valueOf(cellIndex));
            } else {
                showNoMoleculeMessage();
            }
        } else if (!isstartrot && isAnimated) {
            if (cellIndex >= 0) {
                animate(String.valueOf(-cellIndex - 1));
            } else {
                showNoMoleculeMessage();
            }
        }

        if (cellIndex >= 0) {
            setAnimated(cellIndex, getAnimLength(cellIndex));
        }
    }

    /**
     * Stops the animation of the target cell with the -index-1 form and rewinds its canvas when
     * one exists.
     */
    public void doRewind() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }
        animate(String.valueOf(-cellIndex - 1));
        ViewCanvas canvas = cellIndex >= 0 ?
                getCanvas(cellIndex) : null;
        if (canvas != null) {
            canvas.rewind();
        }
    }

    /**
     * Quantized spin is sent only to a cell that is animating while the animator is loaded.
     */
    public void doQuantSpin() {
        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        MarvinModule mviewanim = animator;
        if (cellIndex >= 0 &&
            isAnimated(cellIndex) && mviewanim != null) {
            mviewanim.modfunc(new Object[] {
                Integer.valueOf(cellIndex), "quantSpin"
            });
        }
    }

    /**
     * Returns the index of the chosen option: 0 prints to a device, 1 to PDF, 2 previews. Any
     * other value makes printWith return without printing.
     */
    private int selectPrintDevice() {
        String title = "Print Device";
        String[] options = {
            "Print",
            "Print to PDF",
            "Print Preview"
        };
        return MessagePanel.showOptionDialog(this, title, title, options, options[0]);
    }

    /**
     * Each print control is created once and cached. initSettings runs on the calling thread, but
     * on the event dispatch thread the printing itself runs on a new thread so that the interface
     * stays responsive.
     */
    private void printWith(int device, int printMode) {
        try {
            final PrintControl printer;
            switch (device) {
                case 0:
                    if (print2Device == null) {
                        print2Device = new Print2Device(this, userSettings);
                    }
                    printer = print2Device;
                    break;
                case 1:
                    if (print2Pdf == null) {
                        print2Pdf = new Print2Pdf(this);
                    }
                    printer = print2Pdf;
                    break;
                case 2:
                    if (printPreview == null) {
                        printPreview = new PrintPreview(this);
                    }
                    printer = printPreview;
                    break;
                default:
                    return;
            }
            printer.initSettings(printMode);

            if (SwingUtilities.isEventDispatchThread()) {
                Runnable runner = new Runnable() {
                    public void run() {
                        printer.doPrint();
                    }
                };
                new Thread(runner).start();

            } else {
                printer.doPrint();
            }
        } catch (CancelPrintException cpe) {
            getErrorDisplay().error("interrupted printing", cpe);
        }
    }

    /**
     * Print modes passed on: 2 prints all cells, 1 the visible cells, 0 the current cell.
     */
    public void doPrintAll() {
        printWith(selectPrintDevice(), 2);
    }

    public void doPrintVisible() {
        printWith(selectPrintDevice(), 1);
    }

    public void doPrintCell() {
        printWith(selectPrintDevice(), 0);
    }

    public void doSaveAll() {
        saveMolecules("saveAll", true);
    }

    public void doSaveSelected() {
        saveMolecules("saveSelected", false);
    }

    /**
     * When no canvas exists, "saveSelected" becomes "saveMore". When the display does not show
     * R-groups, an R-group molecule is replaced by its root structure before saving.
     */
    private void saveMolecules(String command, boolean allMol) {
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }

        Molecule mol = (doc != null) ?
            doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = cellIndex >= 0 ? getCanvas(cellIndex) : null;

        if (canvas == null && command.equals("saveSelected")) {
            command = "saveMore";
        }
        boolean molEdit = isEnableRgroups();

        // without R-group editing, save the root molecule
        if (!molEdit && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }

        if (command.equals("saveSelected")) {
            saveMolfile(
                    null, null, "saveAs", mol, canvas.getPainter(),
                    true, true /* checkAppend */, allMol);
        } else {
            saveMolfile(
                    null, null, command, mol, null, true, true /* checkAppend */, allMol);
        }
    }

    /**
     * Only turning drag-to-spin off acts: it stops the spin of the target cell if that cell is
     * animating.
     */
    public void doSetDragToSpin(boolean setdrag) {
        if (!setdrag) {
            int cellIndex = getSelectedCellIndex();
            if (cellIndex < 0 && getMolCount() == 1) {
                cellIndex = 0;
            }

            MarvinModule mviewanim = animator;
            if (cellIndex >= 0 &&
                isAnimated(cellIndex) && mviewanim != null) {
                mviewanim.modfunc(new Object[] {
                    Integer.valueOf(cellIndex), "stopSpin"
                });
            }
        }
    }

    /**
     * The page-fitting and paging commands act only on an explicitly selected cell, with no
     * single-cell fallback.
     */
    public void doFitPageWidth() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPageWidth();
                canvas.repaint();
            }
        }
    }

    public void doFitPageHeight() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPageHeight();
                canvas.repaint();
            }
        }
    }

    public void doFitPage() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.fitPage();
                canvas.repaint();
            }
        }
    }

    public void doPreviousPage() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.previousPage();
            }
        }
    }
    
    public void doNextPage() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.nextPage();
            }
        }
    }

    public void doFirstPage() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.firstPage();
            }
        }
    }

    public void doLastPage() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            if (canvas != null) {
                canvas.lastPage();
            }
        }
    }

    /**
     * Loads the integer dialog module on each call and hands it the cell's document, this panel
     * and the canvas before showing it.
     */
    public void doGoToPageFromMenu() {
        int cellIndex = getSelectedCellIndex();

        if (cellIndex >= 0) {
            ViewCanvas canvas = getCanvas(cellIndex);
            CallbackIface f = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
            if (f != null) {
                f.callback("setDocument", canvas.getDocument());
                f.callback("setViewPanel", this);
                f.callback("setViewCanvas", canvas);
                f.callback("show", null);
            }
        }
    }

    public void doGoToPage() {
    }
    
    /**
     * Saves an image only for a non-empty primary molecule and only when the file chooser was
     * confirmed.
     */
    public void doSaveImage() {
        int cellIndex = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null) ?
            doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = cellIndex >= 0 ? getCanvas(cellIndex) : null;

        if (mol != null && !mol.isEmpty()) {
            if (showSaveImageFileChooser(3)) {
                canvas.saveImage();
            }
        } else {
            showNoMoleculeMessage();
        }
    }


    /**
     * Commands are matched by prefix first: any "clean2d-" or "clean3d-" command cleans in that
     * dimension, and "plugin_" commands go to the plugin handler. The "vk" commands from
     * keyActions become key presses for the view handler, and unknown commands are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();

        if (s == null) {
            return;
        }

        int cellIndex = getSelectedCellIndex();
        if (cellIndex < 0 && getMolCount() == 1) {
            cellIndex = 0;
        }

        if (s.startsWith("clean2d-")) {
            cleanActionPerformed(2, cellIndex);
        } else if (s.startsWith("clean3d-")) {
            cleanActionPerformed(3, cellIndex);
        } else if (s.startsWith("plugin_")) {
            pluginActionPerformed(s, cellIndex);
        } else if (s.equals("vkDown")) {
            viewHandler.keyPressed(KeyEvent.VK_DOWN);
        } else if (s.equals("vkEnd")) {
            viewHandler.keyPressed(KeyEvent.VK_END);
        } else if (s.equals("vkEnter")) {
            viewHandler.keyPressed(KeyEvent.VK_ENTER);
        } else if (s.equals("vkHome")) {
            viewHandler.keyPressed(KeyEvent.VK_HOME);
        } else if (s.equals("vkLeft")) {
            viewHandler.keyPressed(KeyEvent.VK_LEFT);
        } else if (s.equals("vkPageDown")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
        } else if (s.equals("vkPageUp")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
        } else if (s.equals("vkRight")) {
            viewHandler.keyPressed(KeyEvent.VK_RIGHT);
        } else if (s.equals("vkUp")) {
            viewHandler.keyPressed(KeyEvent.VK_UP);
        }
    }

    /**
     * Cycles only through the first three navigation modes: 0 to 1, 1 to 2, 2 to 0. From index 4,
     * (4 + 1) % 3 selects 2.
     */
    protected void nextTransformMode() {
        ToggleButtonActionGroup navmodes =
            getCommonActions().getDispOptsActions().getNavmodeActions();
        navmodes.setSelectedIndex(
                (navmodes.getSelectedIndex() + 1) % 3);
    }

    /**
     * Safe to call before a view handler exists; it then does nothing.
     */
    protected void repaintMols() {
        if (viewHandler != null) {
            viewHandler.repaintMols();
        }
    }

    /**
     * The array ends at the last record whose cached document is present and non-empty; earlier
     * null or empty entries are kept in place. For [doc, null, empty, doc2, empty] the result has
     * length 4.
     */
    public MDocument[] getDocuments() {
        int lastIndex = -1;

        MDocStorage storage = viewHandler.getStorage();
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            MDocument doc = storage.getCachedDoc(i, null);
            if (doc != null && !doc.isEmpty()) {
                lastIndex = i;
            }
        }
        MDocument[] docs = new MDocument[lastIndex + 1];
        for (int i = 0; i < docs.length; i++) {
            docs[i] = storage.getCachedDoc(i, null);
        }
        return docs;
    }

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    public void setVerticalScrollBarMaximum(int max) {
        viewHandler.setVerticalScrollBarMaximum(max);
    }

    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }

    /**
     * Sets the atom size in all molecule painters.
     */
    public void setAtomsize(double nsize) {
        super.setAtomsize(nsize);
        if (viewHandler == null) {
            return;
        }
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int numCols = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < numCols; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * numCols + j);
                if (mp != null) {
                    mp.setAtomSize(nsize);
                }
            }
        }
    }

    /**
     * Painters are told to reset their fonts so that they pick up the new atom font from the
     * shared settings.
     */
    public void setAtomFont(Font font) {
        super.setAtomFont(font);
        if (viewHandler == null) {
            return;
        }
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
            int numCols = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < numCols; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * numCols + j);
                if (mp != null) {
                    mp.resetFonts();
                }
            }
        }
    }

    /**
     * A null name returns the default field font; an unknown name returns null.
     */
    public Font getFieldFont(String name) {
        if (name == null) {
            return defaultFieldFont;
        } else if (fieldFonts != null) {
            return (Font)fieldFonts.get(name);
        } else {
            return null;
        }
    }

    /**
     * A null name sets the default font. A null font removes that field's entry and never creates
     * the map.
     */
    public void setFieldFont(String name, Font font) {
        if (name == null) {
            defaultFieldFont = font;
        } else if (fieldFonts == null) {
            if (font != null) {
                fieldFonts = new HashMap();
                fieldFonts.put(name, font);
            }
        } else {
            if (font != null) {
                fieldFonts.put(name, font);
            } else {
                fieldFonts.remove(name);
            }
        }
    }

    /**
     * Records times molecules per record; 4 records with 2 molecules each give 8.
     */
    public int getMolCount() {
        int ncol = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * ncol;
    }

    /**
     * Returns 0 for a negative cell or one beyond the records, 1 for a document without a movie,
     * and otherwise the movie's frame count. With 2 molecules per record, cell 5 reads record 2,
     * column 1.
     */
    public int getAnimLength(int cellIndex) {
        if (cellIndex >= 0) {
            int ncol = viewHandler.getNumMoleculesInRecord();
            int n = cellIndex / ncol;
            if (n >= viewHandler.getNumRecords()) {
                return 0;
            }
            MDocument doc = viewHandler.getCachedDocument(n, cellIndex - n * ncol);
            if (doc != null) {
                MMoleculeMovie mv = doc.getMoleculeMovie();
                if (mv != null) {
                    return mv.getMoleculeCount();
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns the number of frames reserved for allowing spinning of
     * the molecule at cellIndex.
     * @return the number of spinnable frames
     */
    public int getSpinAnimLength(int cellIndex) {
        // The animator is asked with the key "spinAnimLength" plus the cell index, for example
        // "spinAnimLength3".
        MarvinModule mviewanim = animator;
        if (mviewanim != null) {
            return ((Integer)mviewanim.getSomething(
                    "spinAnimLength" + cellIndex)).intValue();
        }
        return 0;
    }

    /**
     * columnCount only grows here, never shrinks.
     */
    public void setVisibleSize(int rows, int cols) {
        viewHandler.setVisibleSize(rows, cols);
        if (columnCount < cols) {
            columnCount = cols;
        }
    }

    /**
     * The recent-file menu is always rebuilt on the event dispatch thread; a null file still
     * triggers the rebuild.
     */
    public void addRecentFileToUserSettings(File f) {
        if (f != null) {
            userSettings.addToViewRecentFileList(f);
        }

        if (SwingUtilities.isEventDispatchThread()) {
            updateRecentFileListMenu();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });
        }
    }

    public void removeRecentFile(File f) {
        userSettings.removeViewRecentFile(f);
        updateRecentFileListMenu();
    }

    /**
     * A regular file is replaced by its parent directory before the path is stored; a null file is
     * ignored.
     */
    public void setSaveCwdToUserSettings(File file) {
        if (file != null) {
            if (file.isFile()) {
                file = file.getParentFile();
            }
            userSettings.setViewSaveWorkingDir(file.getAbsolutePath());
        }
    }

    /**
     * Same rule as the save directory: a file stores its parent directory, and null is ignored.
     */
    public void setLoadCwdToUserSettings(File file) {
        if (file != null) {
            if (file.isFile()) {
                file = file.getParentFile();
            }
            userSettings.setViewLoadWorkingDir(file.getAbsolutePath());
        }
    }

    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }

    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }

    public Color getDefaultMolbg() {
        return getStoredMolbg(getCleanDim());
    }

    /**
     * Dimension 3 reads the 3D setting, and every other value reads the 2D one. Without user
     * settings the result is null.
     */
    private Color getStoredMolbg(int cleanDim) {
        UserSettings us = getUserSettings();
        return (us != null) ? ((cleanDim == 3) ?
            us.getViewMolbg3d() : us.getViewMolbg2d()) : null;
    }

    /**
     * Clean dimension 0 writes both the 2D and the 3D setting; 2 or 3 writes only its own.
     */
    public void setDefaultMolbg(Color c) {
        UserSettings us = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0) {
            us.setViewMolbg3d(c);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            us.setViewMolbg2d(c);
        }
    }

    /**
     * For the panel's current dimension the live background is returned; for the other dimension,
     * the stored setting.
     */
    public Color getMolbg(int cleanDim) {
        return getCleanDim() == cleanDim ? getMolbg() :
            getStoredMolbg(cleanDim);
    }

    /**
     * A per-cell color from the "molbg" parameter takes precedence over the dimension's
     * background.
     */
    public Color getMolbg(int cleanDim, int cellIndex) {
        // molbg for a single cell
        if (bgColors != null) {
            Color color = (Color)bgColors.get(Integer.valueOf(cellIndex));
            if (color != null) {
                return color;
            }
        }

        return getMolbg(cleanDim);
    }

    /**
     * Reads the set color through the painter of cell 0, so that cell must have a painter.
     */
    public Color getAtomSetColor(int i) {
        MolPainter mp = viewHandler.getMolPainter(0);
        return painterCommon.getAtomSetColor(i, null, mp.getColors());
    }

    /**
     * Sets the clean dimension and applies the matching stored
     * background, rendering and navigation mode.
     * @param cd the clean dimension
     */
    public void setCleanDim(int cd) {
        // After the superclass stores the dimension, the stored background, rendering and
        // navigation mode for that dimension are applied. Any dimension other than 3 uses the 2D
        // settings.
        super.setCleanDim(cd);

        UserSettings us = getUserSettings();
        Color bgCol;
        String rendering;
        String navmode;
        if (cd == 3) {
            bgCol = us.getViewMolbg3d();
            rendering = us.getViewRendering3d();
            navmode = us.getViewNavmode3d();
        } else {
            bgCol = us.getViewMolbg2d();
            rendering = us.getViewRendering2d();
            navmode = us.getViewNavmode2d();
        }

        setMolbg(bgCol);
        setRendering(rendering);
        setNavmode(navmode);
    }

    /**
     * Besides applying the scheme, it persists it in the user settings and selects it in the
     * color-scheme menu group.
     */
    public void setColorScheme(String colorScheme) {
        super.setColorScheme(colorScheme);
        userSettings.setViewColorScheme(colorScheme);
        getCommonActions().getDispOptsActions().
                getColorSchemeActions().setValue(colorScheme);
    }

    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().
                    getViewColorScheme();
    }

    public void setDefaultColorScheme(String scheme) {
        setViewColorScheme(scheme);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().
                    getViewImplicitH();
    }

    public void setDefaultImplicitH(String scheme) {
        setViewImplicitH(scheme);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }

    public String getDefaultAnyBond() {
        return getUserSettings().
                getViewAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    /**
     * The display options are captured before the change, so the repaint happens only when
     * fireDispoptsChange reports a difference. The label is persisted in either case.
     */
    public void setCarbonVisibility(String label) {
        int _dispopts = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(label);
        if (fireDispoptsChange(_dispopts)) {
            repaintMols();
        }
        userSettings.setViewCarbonVisibility(label);
    }

    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }

    public void setLigandOrderVisibility(String label) {
        // Changed under the panel lock, together with the persisted setting.
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(label);
            userSettings.setViewLigandOrderVisibility(label);
        }
    }

    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }

    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "viewLigandOrderVisibility";
    }

    public String getDefaultRendering() {
        return getStoredRendering(getCleanDim());
    }

    public String getRendering(int cleanDim) {
        return getCleanDim() == cleanDim ? getRendering() :
            getStoredRendering(cleanDim);
    }

    private String getStoredRendering(int cleanDim) {
        UserSettings us = getUserSettings();
        return (cleanDim == 3) ?
            us.getViewRendering3d() : us.getViewRendering2d();
    }

    /**
     * Same dimension rule as setDefaultMolbg: dimension 0 writes both renderings.
     */
    public void setDefaultRendering(String rendering) {
        UserSettings us = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0) {
            us.setViewRendering3d(rendering);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            us.setViewRendering2d(rendering);
        }
    }

    /**
     * Same dimension rule: dimension 0 stores the navigation mode for both 2D and 3D.
     */
    public void setDefaultNavmode(String navmode) {
        UserSettings us = getUserSettings();
        int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0) {
            us.setViewNavmode3d(navmode);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            us.setViewNavmode2d(navmode);
        }
    }

    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3)
            ? "viewRendering3d" : "viewRendering2d";
    }

    public void setBorderColor(Color color) {
        borderColor = color;
    }

    /**
     * Without an explicit color, a light background gives a darker border and any other background
     * a brighter one.
     */
    public Color getBorderColor() {
        if (borderColor != null) {
            return borderColor;
        }

        Color bg = getBackground();
        if (ColorCollection.isLight(bg)) {
            return bg.darker();
        } else {
            return bg.brighter();
        }
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * The handler is updated only once it exists, but the property change is fired in every case.
     */
    public void setBorderWidth(int w) {
        int old = this.borderWidth;
        borderWidth = w;
        if (viewHandler != null) {
            viewHandler.setBorderWidth(w);
        }
        changeListeners.firePropertyChange("borderWidth",
                                           Integer.valueOf(old), Integer.valueOf(w));
    }

    //----MVIEWHANDLER INTERFACE----
    public String getL(int col) {
        // The column and button methods below pass straight through to the current view handler
        // and need it to be set.
        return viewHandler.getL(col);
    }

    public void setL(int col, String title) {
        viewHandler.setL(col, title);
    }

    public void setActionB(int col, String title) {
        viewHandler.setActionB(col, title);
    }

    public void setActionC(int col, String title) {
        viewHandler.setActionC(col, title);
    }

    public boolean getC(int col) {
        return viewHandler.getC(col);
    }

    public void setC(int col, boolean show) {
        viewHandler.setC(col, show);
    }

    public String getT(int col) {
        return viewHandler.getT(col);
    }

    public void setT(int col, String title) {
        viewHandler.setT(col, title);
    }

    public AbstractButton getVisibleButtonB(int row) {
        return viewHandler.getVisibleButtonB(row);
    }

    public AbstractButton getVisibleButtonC(int col) {
        return viewHandler.getVisibleButtonC(col);
    }

    public int indexOfButtonC(AbstractButton ab) {
        return viewHandler.indexOfButtonC(ab);
    }

    public int indexOfButtonB(AbstractButton ab) {
        return viewHandler.indexOfButtonB(ab);
    }

    //----PRIVATE----

    /**
     * Refreshes the painters, atom selections and centers of a record
     * after its document changed, and notifies the listeners.
     */
    private void updateRecord(int recIdx, MDocument adocOld, MDocument aDoc) {
        ViewHandler vhRef = viewHandler;
        if (vhRef == null) {
            return;
        }

        int ncol = vhRef.getNumMoleculesInRecord();

        synchronized (getMolPanelLock()) {
            if (getDebug() > 1) {
                System.err.println("ViewPanel.updateRecord(#" +
                                   Long.toHexString(recIdx) + ", " +
                                   recIdx + "): making it visible");
            }

            for (int i = 0; i < ncol; i++) {
                MolPainter mp = vhRef.getMolPainter(recIdx * ncol + i);
                MDocument doc = vhRef.getCachedDocument(recIdx, i);
                // Columns with neither a painter nor a non-empty document are skipped, so empty
                // cells do not get painters.
                if (mp == null && (doc == null || doc.isEmpty())) {
                    continue;
                }
                if (mp == null) {
                    mp = new MolPainter(painterCommon);
                }
                setupPainter(mp, doc);
                vhRef.setMolPainter(recIdx, i, mp);
            }

            vhRef.setMainDocumentInRecord(recIdx, aDoc);

            for (int colIdx = 0; colIdx < ncol; colIdx++) {
                updateSelectedAtoms(recIdx, colIdx);
            }

            for (int colIdx = 0; colIdx < ncol; colIdx++) {
                int cellIdx = recIdx * ncol + colIdx;
                DPoint3 oldCenter = vhRef.getMolCenter(cellIdx);
                MDocument aDocCell =
                    vhRef.getCachedDocument(recIdx, colIdx);
                // A center is recalculated where one existed or a non-empty document now exists. A
                // cell whose document vanished gets a null center.
                if (oldCenter != null ||
                    (aDocCell != null && !aDocCell.isEmpty())) {
                    vhRef.setMolCenter(
                        cellIdx,
                        aDocCell != null ? aDocCell.calcCenter(null) : null);
                }
            }

            vhRef.initMainDocumentInRecord(recIdx, true);

            if (aDoc != null) {
                MMoleculeMovie mmovie = aDoc.getMoleculeMovie();
                // Only movies with more than one frame start animating, using the record index as
                // the command.
                if (mmovie != null && mmovie.getMoleculeCount() > 1) {
                    animate(String.valueOf(recIdx));
                }
            }

            changeListeners.firePropertyChange("doc" + recIdx,
                                               adocOld, aDoc);

            tabScaleDirty = autoTabScale; // the one scale of all cells is computed again
            vhRef.updateRecord(recIdx);
        }
    }

    public MolPainter createMolPainter(MDocument doc) {
        MolPainter mp = new MolPainter(painterCommon);
        setupPainter(mp, doc);
        return mp;
    }

    private void setupPainter(MolPainter mp, MDocument doc) {
        mp.setIdentityTransform();
        if (doc != null) {
            mp.setRTransformFromDocument(doc);
        }
        mp.setAtomSize(getUserSettings().getAtomSize());
        mp.setCentralized(true);
    }

    /**
     * Sets a copy of the molecule in the given record. The atom and bond
     * sets of its document are copied to the cached document first.
     */
    public void setM(int num, Molecule mol) {
        Molecule[] molecules = null;
        if (mol != null) {
            molecules = new Molecule[1];
            MDocument fromAdoc = mol.getDocument();
            MDocument toAdoc =
                viewHandler.getStorage().getCachedDoc(num, null);
            if (toAdoc != null && fromAdoc != null) {
                ColorSetUtil.copySets(fromAdoc, toAdoc);
            }
            molecules[0] = (fromAdoc != null) ?
                fromAdoc.cloneMainMolecule() : mol.cloneMolecule();
            molecules[0].setGUIContracted(true);
        }

        molLoaded(molecules, num);
    }

    /**
     * The id n selects targets: -1 means every record, -2 means only records whose cached document
     * is empty, and any other value is one record. An empty string just clears those records
     * (nothing for -2). Otherwise the old documents are cleared before the loader starts with id
     * n.
     */
    public void setM(final int n, final String mol, final String args) {
        boolean debug = (getDebug() > 1);
        final String dbgHeader = debug ?
            "ViewPanel.setM(" + n + ", ...): " : null;

        if (mol == null || mol.trim().length() == 0) {
            if (debug) {
                System.err.println(dbgHeader + "empty molecule");
            }
            if (n == -1L) {
                for (int i = 0; i < viewHandler.getNumRecords(); i++) {
                    molLoaded(null, i);
                }
            } else if (n != -2L) {
                molLoaded(null, n);
            }
            return;
        } else if (debug) {
            System.err.println(dbgHeader + "starting loader");
        }

        int numRecords = viewHandler.getNumRecords();

        if (numRecords != 0) {
            // first, clear the old document
            MDocStorage storage = viewHandler.getStorage();

            if (n == -1L) {
                for (int i = 0; i < numRecords; i++) {
                    viewHandler.setMainDocumentInRecord(i, null);
                }
            } else if (n == -2L) {
                for (int i = 0; i < numRecords; i++) {
                    MDocument doc = storage.getCachedDoc(i, null);
                    if (doc != null && doc.isEmpty()) {
                        viewHandler.setMainDocumentInRecord(i, null);
                    }
                }
            } else {
                MDocument doc = storage.getCachedDoc(n, null);
                if (n < numRecords && doc != null) {
                    viewHandler.setMainDocumentInRecord(n, null);
                }
            }
        }

        startLoader(mol, args, n, /* script */false);
    }

    /**
     * Reads the file in the calling thread and loads the result into the record.
     */
    public void setM(int num, File molfile, String format) {
        molLoaded(readMols(molfile, format), num);
    }

    public MolPainter getPainter(int cellIndex) {
        return viewHandler.getMolPainter(cellIndex);
    }

    /**
     * With 3 molecules per record, cell 7 maps to record 2, column 1.
     */
    public MDocument getDocument(int cellIndex) {
        int ncol = viewHandler.getNumMoleculesInRecord();
        int n = cellIndex / ncol;
        return viewHandler.getCachedDocument(n, cellIndex - n * ncol);
    }

    public void repaintMolComponent(int cellIndex) {
        viewHandler.repaintMolComponent(cellIndex);
    }

    /** Returns null if there is no canvas for the cell. */
    public ViewCanvas getCanvas(int i) {
        // Returns null before a view handler exists as well.
        return viewHandler != null ? viewHandler.getCanvas(i) : null;
    }

    /**
     * @return the visible index or -1 if the record is not visible
     */
    public int getVisibleCellIndex(int cellIndex) {
        return viewHandler.getVisibleCellIndex(cellIndex);
    }

    public int getAbsoluteCellIndex(int cellIndex) {
        return viewHandler.getAbsoluteCellIndex(cellIndex);
    }

    /**
     * Only a ViewCanvas can report its index, through its "getIndex" callback; any other component
     * gives -1.
     */
    public int getAbsoluteCellIndex(JComponent component) {
        return (component instanceof ViewCanvas) ?
                ((Integer)(((ViewCanvas)component).
                            callback("getIndex", null))).intValue() : -1;
    }

    /**
     * The animation menu items are updated for the record just shown, even when no handler exists.
     */
    public void setVisibleCanvas(int cellIndex, int recordIndex) {
        if (viewHandler != null) {
            viewHandler.setVisibleCanvas(painterCommon, cellIndex, recordIndex);
        }
        setAnimatedIfNeeded(recordIndex);
    }

    /**
     * The first token is an angle in degrees, turned into radians; up to three more tokens form
     * the axis, and later tokens are ignored. "90, 0 1 0" gives {pi/2, 0, 1, 0}; "45" alone gives
     * {pi/4, 0, 0, 1}, the z axis; "30 1" gives {.., 1, 0, 0}. An empty string gives null, and a
     * malformed number throws NumberFormatException.
     */
    private double[] parseSpin(String str) throws NumberFormatException {
        StringTokenizer st = new StringTokenizer(str, ", \t\n");
        if (!st.hasMoreTokens()) {
            return null;
        }
        double[] spin = new double[4];
        spin[0] = Double.valueOf(st.nextToken()).doubleValue() *
                Math.PI / 180;
            // angle
        int n = 0;
        while (st.hasMoreTokens() && n < 3) {
            spin[1 + n] = Double.valueOf(st.nextToken()).doubleValue();
                // axis
            n++;
        }
        if (n == 0) {
            spin[3] = 1;         // z
        }
        return spin;
    }

    /**
     * Loads the animator once and binds it to this panel with modfunc(this). When loading throws a
     * SecurityException, the firewall error is shown and null is returned, leaving the field null.
     */
    private MarvinModule getAnimator() {
        MarvinModule mac = animator;
        if (mac == null) {
            try {
                mac = animator =
                    (MarvinModule)MarvinModule.load("view.swing.MViewAnimator", this);
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
                return null;
            }
            mac.modfunc(this);
        }
        return mac;
    }

    /**
     * molStrings must have been allocated by initMolArrays, and i must be below its length.
     */
    public void setMolString(int i, String s) {
        molStrings[i] = s;
    }

    /**
     * The script text takes the record's molecule-string slot, so startstop loads it with the
     * script flag set. The empty vector marks the slot as a script until molLoaderFinished stores
     * the real one.
     */
    private void setScript(int num, String s) {
        if (scripts == null) {
            scripts = new Vector[molStrings.length];
        }
        scripts[num] = new Vector();
        molStrings[num] = s;
    }

    /**
     * Returns quietly when no script exists for the cell or no painter is given. The module
     * receives the script, the cell index, this panel and finally the painter, and only the last
     * call's result is checked for a Throwable to report.
     */
    private void runRasMolScript(int cellIndex, MolPainter mp) {
        if (scripts == null) {
            return;
        }
        Vector script = scripts[cellIndex];
        if (script == null || mp == null) {
            return;
        }
        if (rasMolModules == null) {
            rasMolModules = new MarvinModule[scripts.length];
        }
        MarvinModule rms = rasMolModules[cellIndex];
        if (rms == null) {
            rms = (MarvinModule)MarvinModule.load(
                    "view.RasMolScripter", this);
            rasMolModules[cellIndex] = rms;
        }
        rms.modfunc(script);
        rms.modfunc(new Integer(cellIndex));
        rms.modfunc(this);
        Object ret = rms.modfunc(mp);

        if (ret != null && ret instanceof Throwable) {
            Throwable e = (Throwable)ret;
            getErrorDisplay().error(
                    "Error in rasmol script:\n" +
                    e.getMessage(), e);
        }
    }

    /**
     * Nothing changes unless the handler accepts the index. When the selection moves, the old cell
     * is unselected and its atom mark removed without notification. Save actions and animation
     * menus follow the new cell, and "selectedIndex" is fired.
     */
    public void setSelectedCellIndex(int i) {
        if (viewHandler != null && viewHandler.setSelectedCellIndex(i)) {
            int oldSelectedCell = selectedCell;
            selectedCell = i;
            updateConformerActions();
            if (i != oldSelectedCell) {
                if (oldSelectedCell >= 0) {
                    viewHandler.unselectMoleculeCell(oldSelectedCell);
                    if (viewHandler.getCanvas(oldSelectedCell) != null) {
                        viewHandler.getCanvas(oldSelectedCell).removeAtomMark(false);
                    }
                }
            }
            updateSaveActions();
            setAnimated(i, getAnimLength(i));

            changeListeners.firePropertyChange("selectedIndex", new Integer(oldSelectedCell),
                    new Integer(selectedCell));
        }
    }

    public int getSelectedCellIndex() {
        return selectedCell;
    }

    private MDocument getSelectedDocument() {
        return (selectedCell >= 0) ? getDocument(selectedCell) : null;
    }

    /**
     * When exactly one cell is visible (1 x 1), that cell's absolute index counts as selected.
     */
    public int getVisibleSelectedCellIndex() {
        return getVisibleRows() == 1 && getVisibleCols() == 1 ?
            getAbsoluteCellIndex(0) : getSelectedCellIndex();
    }

    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    public int getRowCount0() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Any positive value enables the edit-structure action.
     */
    public void setEditable(int n) {
        Integer oldval = Integer.valueOf(editable),
            newval = Integer.valueOf(n);
        editable = n;
        viewActions.getEditStructure().setEnabled(n > 0);
        changeListeners.firePropertyChange("editable", oldval, newval);
    }

    public int getEditable() {
        return editable;
    }

    public boolean isImportEnabled() {
        return importEnabled;
    }

    /**
     * Turning selection off clears the current selection and repaints the previously selected
     * cell.
     */
    public void setSelectable(boolean s) {
        Boolean oldval = Boolean.valueOf(selectable),
            newval = Boolean.valueOf(s);

        if (!s && selectedCell >= 0) {
            viewHandler.repaintMolComponent(selectedCell);
            selectedCell = -1;
            updateConformerActions();
        }
        selectable = s;

        changeListeners.firePropertyChange("selectable", oldval, newval);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void selectAllAtoms(int cellIndex, boolean select)
            throws IllegalArgumentException {
        selectAtom(cellIndex, AtomSelectionHandler.ALL,
                select);
    }

    /**
     * Selection handlers are created lazily with one slot per cell, records times molecules per
     * record. An index outside [0, numCells) throws IllegalArgumentException. With 2 molecules per
     * record, cell 5 updates record 2, column 1, and the cell is repainted.
     */
    public void selectAtom(int cellIndex, int index, boolean select)
            throws IllegalArgumentException {
        synchronized (getMolPanelLock()) {
            if (atomSelectionHandlers == null
                    && viewHandler == null) {
                throw new IllegalArgumentException(
                        "selectAtom called before initialization");
            }
            int numRecords = viewHandler.getNumRecords();
            int ncol = viewHandler.getNumMoleculesInRecord();
            int numCells = numRecords * ncol;
            if (atomSelectionHandlers == null) {
                atomSelectionHandlers = new AtomSelectionHandler[numCells];
            }
            if (cellIndex < 0 || cellIndex >= numCells) {
                throw new IllegalArgumentException("selectAtom("
                        + cellIndex + ", " + index + ", " + select
                        + "): first argument is out of range [0, "
                        + atomSelectionHandlers.length + "[");
            }
            AtomSelectionHandler ash = atomSelectionHandlers[cellIndex];
            if (ash == null) {
                atomSelectionHandlers[cellIndex] = ash = new AtomSelectionHandler();
            }
            ash.selectAtom(index, select);
            int n = cellIndex / ncol;
            updateSelectedAtoms(n, cellIndex - n * ncol);
            viewHandler.repaintMolComponent(cellIndex);
        }
    }


    /**
     * Sets the color of the specified atom set in all records.
     * If clr is null, the automatic color mode is set.
     */
    public void setAtomSetColor(int n, Color clr) {
        int numRecords = viewHandler.getNumRecords();
        int ncol = viewHandler.getNumMoleculesInRecord();
        int rgb = (clr != null) ? clr.getRGB() : -1;
        for (int recIdx = 0;
             recIdx < numRecords;
             numRecords = viewHandler.getNumRecords(), recIdx++) {
            for (int j = 0; j < ncol; j++) {
                MDocument adoc = viewHandler.getCachedDocument(recIdx, j);
                if (adoc != null) {
                    if (clr == null) {
                        adoc.setAtomSetColorMode(n, 2);
                    } else {
                        adoc.setAtomSetRGB(n, rgb);
                    }
                }
            }
        }

        super.setAtomSetColor(n, clr);
    }

    /**
     * Same handling as setAtomSetColor, applied to bond sets.
     */
    public void setBondSetColor(int n, Color clr) {
        int numRecords = viewHandler.getNumRecords();
        int ncol = viewHandler.getNumMoleculesInRecord();
        int rgb = (clr != null) ? clr.getRGB() : -1;
        for (int recIdx = 0;
             recIdx < numRecords;
             numRecords = viewHandler.getNumRecords(), recIdx++) {
            for (int j = 0; j < ncol; j++) {
                MDocument adoc = viewHandler.getCachedDocument(recIdx, j);
                if (adoc != null) {
                    if (clr == null) {
                        adoc.setBondSetColorMode(n, 2);
                    } else {
                        adoc.setBondSetRGB(n, rgb);
                    }
                }
            }
        }

        super.setBondSetColor(n, clr);
    }

    /**
     * Returns when no handlers, document or handler exist for the cell. Otherwise the selection is
     * applied to each primary molecule while holding that molecule's lock.
     */
    private void updateSelectedAtoms(int rec, int col) {
        if (atomSelectionHandlers == null) {
            return;
        }
        MDocument adoc = viewHandler.getCachedDocument(rec, col);
        if (adoc == null) {
            return;
        }
        int ncol = viewHandler.getNumMoleculesInRecord();
        AtomSelectionHandler ash = atomSelectionHandlers[rec * ncol + col];
        if (ash == null) {
            return;
        }
        Molecule[] molecules = adoc.getPrimaryMolecules();
        for (int i = 0; i < molecules.length; ++i) {
            Molecule molecule = molecules[i];
            synchronized (molecule.getLock()) {
                ash.apply(molecule);
            }
        }
    }

    /**
     * "open" gets three arguments (file, format, command). Any other command adds the molecule and
     * the current molecule count.
     */
    public Object[] getLoadSaveArgs(
            File file, String format, String command, Molecule amol) {
        boolean open = command.equals("open");
        Object[] args = new Object[open ? 3 : 5];
        args[0] = file;
        args[1] = format;
        args[2] = command;
        if (!open) {
            args[3] = amol;
            args[4] = getMolCount();
        }
        return args;
    }

    /**
     * Copies the center into the caller's point; a cell without a center gives the origin.
     */
    public void getCenter(int cellIndex, DPoint3 center) {
        DPoint3 vc = viewHandler.getMolCenter(cellIndex);
        if (vc == null) {
            vc = new DPoint3();
        }
        center.x = vc.x;
        center.y = vc.y;
        center.z = vc.z;
    }

    @Deprecated
    public void calcTransformedCenter(int cellIndex, DPoint3 center) {
        getCanvas(cellIndex).calcTransformCenter();
    }

    /**
     * A canvas reporting dimension 0 leaves the clean dimension unchanged.
     */
    public void updateCleanDim(ViewCanvas canvas) {
        if (canvas != null) {
            int cd = canvas.getDim();
            if (cd != 0) {
                setCleanDim(cd);
            }
        }
    }

    /**
     * A result the superclass handled returns true. A first run without fallbacks returns false
     * without consuming the result. Loader ids from 196608 inclusive to 262144 exclusive are also
     * left alone. Every other result is loaded, and the loader is cleared before returning false.
     */
    public boolean molLoaderFinished(MolLoader loader) {
        boolean withFallbacks = loader.isSecondRun();
        if (super.molLoaderFinished(loader)) {
            return true;
        }
        if (!withFallbacks) {
            return false;
        }

        long cellIndex = loader.getId();
        if (cellIndex >= 196608L &&
                cellIndex < 262144L) {
            return false;
        }
        Vector script = loader.getScript();
        // A script result is stored for its record and run at once on the painter of the record's
        // first column when that painter exists.
        if (script != null) {
            int num = (int)cellIndex;
            int ncol = viewHandler.getNumMoleculesInRecord();
            synchronized (getMolPanelLock()) {
                if (scripts == null) {
                    scripts = new Vector[getMolCount()];
                }
                scripts[num] = script;
                MolPainter mp =
                    viewHandler.getMolPainter(num * ncol);
                if (mp != null) {
                    runRasMolScript(num, mp);
                }
            }
        } else {
            Molecule[] mols = loader.getMols();
            if (mols != null) {
                // Ids -1 and -2 fill only records with no cached document, leaving occupied grid
                // cells alone.
                if (cellIndex == -1L || cellIndex == -2L) {
                    int numRecords = viewHandler.getNumRecords();

                    boolean molsDisplayed = false;
                    MDocStorage storage = viewHandler.getStorage();
                    // An animation goes as a whole into the first free record, and the other free
                    // records are cleared. If no record was free and the handler can grow, one
                    // record is appended for it.
                    if (loader.isAnimated()) {
                        for (int i = 0; i < numRecords; i++) {
                            if (storage.getCachedDoc(i, null)
                                    != null) {
                                continue;// do not overwrite the molecules in grids
                            }
                            if (!molsDisplayed) {
                                molLoaded(mols, i);
                                molsDisplayed = true;
                            } else {
                                molLoaded(null, i);
                            }
                        }
                        if (!molsDisplayed && viewHandler.isIncrementable()) {
                            // animation file & all recs occupied:
                            //   append the animation as a new record
                            viewHandler.setNumRecords(numRecords + 1);
                            molLoaded(mols, numRecords);
                        }
                    } else {
                        // Otherwise one molecule fills each free record in order, and leftovers
                        // become new records when the handler can grow. With 3 records where only
                        // record 1 is occupied and 4 molecules, records 0 and 2 get the first two,
                        // and records 3 and 4 are appended for the rest.
                        int molF = 0;
                        for (int i = 0; i < numRecords; i++) {
                            if (storage.getCachedDoc(i, null)
                                    != null) {
                                continue;// do not overwrite the molecules in grids
                            }
                            if (molF < mols.length) {
                                molLoaded(new Molecule[]{
                                    mols[molF++]
                                }, i);
                            } else {
                                molLoaded(null, i);
                            }
                        }
                        if (molF < mols.length && viewHandler.isIncrementable()) {
                            // every rec occupied:
                            //   append the molecules as new records
                            viewHandler.setNumRecords(
                                    numRecords + mols.length - molF);
                            int recIdx = numRecords;
                            while (molF < mols.length) {
                                molLoaded(new Molecule[]{
                                    mols[molF++]
                                }, recIdx);
                                recIdx++;
                            }
                        }
                    }
                } else {
                    molLoaded(mols, cellIndex);
                }
            } else {
                // A loader with no molecules clears the target record.
                molLoaded(null, cellIndex);
            }
        }

        loader.clear();
        return false;
    }

    /**
     * Small command set used by script modules through "rasmol_" callbacks and by cleanMols. "zap"
     * clears the record, "getM" returns the primary molecule, and "setCenter" stores a copy of the
     * point. Only "getM" returns a value.
     */
    Object molCommand(String label, int cellIndex, Object value) {
        if (label.equals("zap")) {
            updateRecord(cellIndex, viewHandler.
                    getStorage().getCachedDoc(cellIndex, null),
                    null);
        } else if (label.equals("repaint")) {
            viewHandler.repaintMolComponent(cellIndex);
        } else if (label.equals("getM")) {
            MDocument adoc = getDocument(cellIndex);
            return adoc != null ? adoc.getPrimaryMolecule() : null;
        } else if (label.equals("getCenter")) {
            getCenter(cellIndex, (DPoint3)value);
        } else if (label.equals("setCenter")) {
            DPoint3 np = new DPoint3((DPoint3)value);
            viewHandler.setMolCenter(cellIndex, np);
        } else if (label.equals("load")) {
            molLoaded((Molecule[])value, cellIndex);
        }
        return null;
    }

    //----CALLBACK INTERFACE----

    public Object callback(String label, Object arg) {
        Object ret = super.callback(label, arg);
        if (ret != null) {
            return ret;
        }

        if (label.equals("setMol")) {
            Object[] oa = (Object[])arg;
            removeSketchCell(oa);
            setSketchMolecule(oa);
        } else if (label.equals("removeSketch")) {
            removeSketchCell((Object[])arg);
        } else if (label.equals("setSketchMol")) {
            // args: document, cell index, alive flag
            setSketchMolecule((Object[])arg);
        } else if (label.equals("getMol")) {
            // An Integer argument picks the cell; null or a negative index falls back to the
            // visible selected cell. The molecule is returned as a cloned main graph with GUI
            // contraction turned off.
            int n = -1;
            if (arg != null) {
                n = ((Integer)arg).intValue();
            }
            if (n < 0) {
                n = getVisibleSelectedCellIndex();
            }
            if (n < 0) {
                showNoMoleculeMessage();
                return null;
            }
            if (getDocument(n) == null) {
                return null;
            }
            Molecule amol = (Molecule)getDocument(n).
                cloneDocument().getMainMoleculeGraph();
            amol.setGUIContracted(false);
            return amol;
        } else if (label.startsWith("rasmol_")) {
            // The seven-character prefix is cut off, so "rasmol_repaint" becomes the molCommand
            // "repaint"; the argument holds the cell index and the value.
            Object[] oa = (Object[])arg;
            int n = ((Integer)oa[0]).intValue();
            return molCommand(label.substring(7), n, oa[1]);
        } else if (label.equals("isImportEnabled")) {
            return Boolean.valueOf(isImportEnabled());
        } else if (label.equals("saveAll") || label.equals("saveMore")) {
            saveWithCallback(label, (Object[])arg);
        } else if (label.equals("savePerformed")) {
            // The recent-file menu is rebuilt later on the event dispatch thread, because saving
            // may call back from a worker.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });
        }
        return null;
    }

    /** Puts the canvas back into the cell and removes the sketcher of the cell. */
    private void removeSketchCell(Object[] args) {
        int cellIndex = ((Integer)args[1]).intValue();
        int ncol = viewHandler.getNumMoleculesInRecord();
        int n = cellIndex / ncol;
        viewHandler.addCanvasAgain(n, cellIndex - n * ncol);
        if (sketcher != null) {
            sketcher.callback("remove", new Integer(cellIndex));
        }
    }

    /**
     * Expects {document, cell index, alive flag}. A live sketch supplies its document; otherwise
     * the cached document is used again, and an empty molecule is used when there is none.
     */
    private void setSketchMolecule(Object[] args) {
        int cellIndex = ((Integer)args[1]).intValue();
        int ncol = viewHandler.getNumMoleculesInRecord();
        int recIdx = cellIndex / ncol;
        int colIdx = cellIndex - recIdx * ncol;
        boolean isAlive = ((Boolean)args[2]).booleanValue();
        MDocument aDocSketch = null;
        if (isAlive) {
            aDocSketch = (MDocument)args[0];
        } else {
            aDocSketch = viewHandler.getCachedDocument(recIdx, colIdx);
        }

        Molecule[] aLoaded = new Molecule[1];
        if (aDocSketch != null) {
            aLoaded[0] = (Molecule)aDocSketch.getMainMoleculeGraph();
        } else {
            aLoaded[0] = new Molecule();
        }

        String rk = viewHandler.fieldKeyFromMolCellIndex(colIdx);
        // When the cell maps to a field key, the molecule is written into that field of the record
        // and the record is refreshed; otherwise it replaces the whole record.
        if (rk != null) {
            MDocument aDocOld = viewHandler.getStorage().getCachedDoc(recIdx, null);

            Molecule molOld = null;
            if (aDocOld != null) {
                molOld = (Molecule)aDocOld.getMainMoleculeGraph();
            }

            viewHandler.getStorage().getFieldAccessor().setField(
                recIdx, molOld, rk, new MMoleculeProp(aLoaded[0]));

            MDocument aDoc = aLoaded[0].getDocument();
            if (aDoc == null) {
                aDoc = new MDocument(aLoaded[0]);
            }
            viewHandler.setValueAt(aDoc, recIdx, rk);

            updateRecord(recIdx, aDocOld, aDocOld);
            updateSaveActions();
        } else {
            molLoaded(aLoaded, recIdx);
        }
    }

    /**
     * A save job without indices writes every document of the storage.
     */
    private void scheduleSave(File saveFile, MolExportModule saveModule, CallbackIface saveIf, String type)
            throws MolExportException {
        SequentialScheduler sched = viewHandler.getScheduler();
        sched.invokeLater(new SaveThread(saveFile, saveModule, saveIf, type, sched, null), 0, "saveAll");
    }

    /**
     * Records without a molecule are skipped. Without R-group display, a non-empty R-group
     * molecule is saved as its root structure, and the converted text is appended to the file.
     */
    private void saveDocument(File file, MDocument aDoc,
                              MolExportModule exporter, CallbackIface cb)
        throws MolExportException {
        Molecule mol = aDoc != null ?
            aDoc.getPrimaryMolecule() : null;

        boolean molEdit = isEnableRgroups();

        // without R-group editing, save the root molecule
        if (mol != null && !mol.isEmpty() &&
            !molEdit && mol instanceof RgMoleculeGraphIface) {
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }

        if (mol != null) {
            cb.callback("simpleWrite", new Object[] {
                file,
                exporter.convert(mol),
                Boolean.TRUE, /*append*/
            });
        }
    }

    /**
     * Writes the exporter's closing text and reports "savePerformed". An IOException is shown on
     * the event queue, and the load/save file state is reset.
     */
    private void finishSave(final File file, final MolExportModule exporter, final CallbackIface cb, final String type) {
        try {
            cb.callback("simpleWrite", new Object[] {
                file,
                exporter.close(),
                Boolean.TRUE, /*append*/
            });
            callback("savePerformed", cb);
        } catch (IOException ex) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getErrorDisplay().error("Cannot convert molecule(s) to `" + type + "' format", ex);
                    callback("setFileFromLoadSave", ViewPanel.this);
                }
            });
        }
    }

    /**
     * Expects {file, format, callback, ..., int[] indices}. The exporter's opening text is written
     * without append, so an existing file is overwritten. "saveMore" writes only the listed
     * indices; any other command writes all documents. All work runs later on the handler's
     * scheduler.
     */
    private void saveWithCallback(String command, Object[] args) {
        File file = (File)args[0];
        String type = (String)args[1];
        CallbackIface cb = (CallbackIface)args[2];
        int[] ndxs = (int[])args[4];

        beginHourglass();
        try {
            MolExportModule exporter = MFileFormatUtil.createExportModule(type);
            if (exporter == null) {
                throw new Exception("Cannot load export module for `" + type + "'");
            }
            // Global GUI properties go into the file only for the "mrv" type with an MrvExport and
            // only when the user settings ask for it.
            if (exporter instanceof MrvExport && "mrv".equals(type) && getUserSettings().getSaveGUIPropertiesInMRV()) {
                ((MrvExport)exporter).setGlobalGUIProperties(getGlobalGUIProperties());
            }

            cb.callback("simpleWrite", new Object[] {
                file,
                (String)exporter.open(type),
                Boolean.FALSE, /*append*/
            });

            if (command.equals("saveMore")) {
                SequentialScheduler sched = viewHandler.getScheduler();
                IntArrayIterator idxIterator = new IntArrayIterator(ndxs);
                sched.invokeLater(new SaveThread(file, exporter, cb, type, sched, idxIterator), 0, "saveMore");
            } else {
                scheduleSave(file, exporter, cb, type);
            }
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
        } catch (Throwable ex) {
            getErrorDisplay().error("Cannot convert molecule(s) to `" + type + "' format", ex);
            callback("setFileFromLoadSave", this);
        } finally {
            endHourglass();
        }
    }

    /**
     * Fills unset set palettes against the current background, then stores the document for record
     * (int) id and rebuilds the record. One molecule keeps its own document or gets a new one,
     * several share a new document, and null or an empty array clears the record.
     */
    public void molLoaded(Molecule[] mols, long id) {
        if (getDebug() > 1) {
            System.err.println("ViewPanel.molLoaded(" + mols + ", #" + Long.toHexString(id) + ")");
        }
        super.molLoaded(mols, id);
        ViewHandler vhRef = viewHandler;
        Color newbg = getMolbg();

        // fill sets
        if (mols != null) {
            for (int i = 0; i < mols.length; ++i) {
                Molecule amol = mols[i];
                if (amol != null) {
                    painterCommon.fillUnsetSetPaletteInDoc(amol, newbg);
                }
            }
        }
        int recIdx = (int)id;

        // Without a handler, only the superclass and the palettes are updated.
        if (vhRef == null) {
            return;
        }

        MDocument aDocOld = vhRef.getStorage().getCachedDoc(recIdx, null);

        MDocument aDoc = null;
        if (mols != null && mols.length != 0) {
             if (mols.length == 1) {
                aDoc = mols[0].getDocument();
                if (aDoc == null) {
                    aDoc = new MDocument(mols[0]);
                }
            } else {
                aDoc = new MDocument(mols);
            }
        }
        vhRef.setValueAt(aDoc, recIdx, null);

        updateRecord(recIdx, aDocOld, aDoc);
        updateSaveActions();
    }

    public void updateMol(int cellIndex, Molecule m) {
        molLoaded(new Molecule[] { m }, cellIndex);
    }

    public ViewActions getViewActions() {
        return viewActions;
    }

    public Action getFindAction() {
        return findAction;
    }

    public Action getFindAgainAction() {
        return findAgainAction;
    }

    /**
     * Builds the edit menu in a fixed order: clipboard actions, find, structure editing and
     * source, then preferences. Popups get the POPUP flag.
     */
    public void makeEditMenu(Container menu, boolean isPopup, Object vi) {
        CommonActions ca = getCommonActions();
        int flags = isPopup ? MAction.POPUP : 0;
        ca.getCopyAction().addTo(menu, flags, vi);
        ca.getCopyAsAction().addTo(menu, flags, vi);
        ca.getCopySMILES().addTo(menu, flags, vi);
        ca.getPasteAction().addTo(menu, flags, vi);
        menu.add(new JSeparator());
        menu.add(new JMenuItem(getFindAction()));
        menu.add(new JMenuItem(getFindAgainAction()));
        menu.add(new JSeparator());
        viewActions.getEditStructure().addTo(menu, flags, vi);
        ca.getSource().addTo(menu, flags, vi);
        menu.add(new JSeparator());
        ca.getPreferences().addTo(menu, flags, vi);
    }

    public void makeStructureMenu(Container menu, boolean isPopup, Object vi) {
        addEditCleanMenu(menu, isPopup);
        menu.add(new JSeparator());
        addEditAddMenu(menu, isPopup, vi);
        addEditRemoveMenu(menu, isPopup, vi);
        menu.add(new JSeparator());
        addAromatizationMenu(menu, isPopup);
        addEditSgroupMenu(menu, isPopup, vi);
        menu.add(new JSeparator());
        getCommonActions().getRegenBondsAction().
                addTo(menu, isPopup ? MAction.POPUP : 0);
    }

    /**
     * Play and pause share one action, whose label and command follow the running state. Play
     * needs at least one frame, rewind more than one, and quantized spin and drag-to-spin need a
     * running animation. For one frame that is not running, play is enabled and rewind disabled.
     */
    public void setAnimMenuItems(boolean value, int numFrames) {
        MAction p = viewActions.getAnimPlay();
        p.setNameAndMnemonic(ViewActions.resources.getString(
                value ? "animPause" : "animPlay"));
        p.setActionCommand(value ? "stoprot" : "startrot");
        p.setEnabled(numFrames > 0);
        viewActions.getAnimRewind().setEnabled(numFrames > 1);
        viewActions.getAnimQuantSpin().setEnabled(value && numFrames > 0);
        viewActions.getDragToSpin().setEnabled(value && numFrames > 0);
    }

    /**
     * Builds animation menu.
     * @param menu the container menu.
     * @param isPopup whether or not the menu is a popup menu.
     * @param cellIndex the cell index.
     * @param mp the molecule display panel.
     */
    public void addAnimationMenu(Container menu, boolean isPopup,
                                 int cellIndex, Object mp) {
        int flags = isPopup ? MAction.POPUP : 0;
        JMenu anim = SwingUtil.createMenu(
                resourceBundle, "animationMenuLabel", !isPopup);
        menu.add(anim);
        viewActions.getAnimPlay().addTo(anim, flags, mp);
        viewActions.getAnimRewind().addTo(anim, flags, mp);
        viewActions.getAnimQuantSpin().addTo(anim, flags, mp);
        viewActions.getDragToSpin().addTo(anim, flags, mp);
        setAnimMenuItems(isAnimated(cellIndex), getAnimLength(cellIndex));
    }

    public void addPrintMenu(Container menu, boolean isPopup, Object mp) {
        int flags = isPopup ? MAction.POPUP : 0;
        JMenu pris = SwingUtil.createMenu(
                resourceBundle, "printMenuLabel", !isPopup);
        menu.add(pris);
        viewActions.getPrintAll().addTo(pris, flags, mp);
        viewActions.getPrintVisible().addTo(pris, flags, mp);
        viewActions.getPrintCell().addTo(pris, flags, mp);
    }

    /**
     * Save actions are refreshed after being added, so "save selected" starts disabled for a
     * single molecule.
     */
    public void makeSaveAsMenu(Container menu, boolean isPopup, Object mp) {
        int flags = isPopup ? MAction.POPUP : 0;

        viewActions.getSaveSelected().addTo(menu, flags, mp);
        viewActions.getSaveAll().addTo(menu, flags, mp);
        updateSaveActions();
    }

    /**
     * Outside applets, the recent files are added as a submenu, built fresh from the settings.
     */
    public void makeRecentFileListMenu(Container menu) {
        Action[] recentFileListActions = new ViewRecentFileActions(this).getActions();
        if (!Environment.APPLET) {
            JMenu cloneMenu = BasicActions.createRecentFileListMenu();
            for (int i = 0; i < recentFileListActions.length; i++) {
                cloneMenu.add(new JMenuItem(recentFileListActions[i]));
            }
            menu.add(cloneMenu);
        }
    }
    
    /**
     * Saving is disabled in an untrusted environment, and "save selected" also needs more than one
     * molecule.
     */
    private void updateSaveActions() {
        viewActions.getSaveAll().setEnabled(!Environment.UNTRUSTED);
        viewActions.getSaveSelected().setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
    }

    /**
     * Conformer selection needs a selected cell, while find is enabled only without one.
     */
    private void updateConformerActions() {
        getCommonActions().getClean3dSelectConformerAction().setEnabled(
            selectedCell != -1);
        findAction.setEnabled(selectedCell == -1);
    }

    /**
     * Finds the menu named "file" (case ignored) and its "recentfiles" submenu, then rebuilds the
     * entries from the settings. Returns quietly when either menu or its popup is missing.
     */
    public void updateRecentFileListMenu() {
        Container menuBar = getMarvinMenuBar(getRootPane());
        if (menuBar == null) {
            return;
        }
        // look for the "file" menu
        Component[] fa = menuBar.getComponents();
        int i = 0;
        while (i < fa.length) {
            if (fa[i].getName() != null &&
                fa[i].getName().equalsIgnoreCase("file")) {
                break;
            }
            i++;
        }

        if (i < fa.length) {
            JPopupMenu filePopup = ((JMenu)fa[i]).getPopupMenu();
            if (filePopup == null) {
                return;
            }
            // look for the "recentfiles" submenu
            fa = filePopup.getComponents();
            i = 0;
            while (i < fa.length) {
                if (fa[i].getName() != null &&
                    fa[i].getName().equalsIgnoreCase("recentfiles")) {
                    break;
                }
                i++;
            }

            if (i < fa.length) {
                JPopupMenu recentPopup = ((JMenu)fa[i]).getPopupMenu();

                if (recentPopup == null) {
                    return;
                }

                recentPopup.removeAll();
                Action[] recentFileListActions = new ViewRecentFileActions(this).getActions();

                for (int fi = 0; fi < recentFileListActions.length; fi++) {
                    recentPopup.add(new JMenuItem(recentFileListActions[fi]));
                }

                updateMarvinMenuBar(getRootPane(), (JMenuBar)menuBar);
            }
        }
    }

    //----PRIVATE----

    void openSketch(int row) {
        if (sketcher == null) {
            try {
                sketcher =
                    (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
            } catch (SecurityException ex) {
                getErrorDisplay().firewallError(ex, null);
            }
            if (sketcher == null) {
                return;
            }
            sketcher.callback("init", this);
            sketcher.callback("setProvider", getSketchMoleculeProvider());
        }
        sketcher.callback("show", new Integer(row));

        viewHandler.removeCellFromPanel(row);
    }

    /**
     * Sets the molecule provider that will provide the molecule for the sketcher.
     * If not set then {@link DefaultSketchMoleculeProvider} is used.
     *
     * @param msp the new molecule provider
     * @see MoleculeProvider
     */
    public void setSketchMoleculeProvider(MoleculeProvider msp) {
        sketchMoleculeProvider = msp;
    }

    /**
     * @return the molecule provider that provides the molecule for the sketcher
     * @see MoleculeProvider
     */
    public MoleculeProvider getSketchMoleculeProvider() {
        // Falls back to a DefaultSketchMoleculeProvider created for this panel and kept for later
        // calls.
        if (sketchMoleculeProvider == null) {
            sketchMoleculeProvider = new DefaultSketchMoleculeProvider(this);
        }
        return sketchMoleculeProvider;
    }
    
    /**
     * @throws Exception the exception returned by the add molecule callback
     */
    private void openMSpace() throws Exception {
        CallbackIface mspace = loadMSpaceViewer();
        getMSpaceDialog(mspace).setVisible(true);
        int cellIdx = getVisibleSelectedCellIndex();
        if (cellIdx >= 0) {
           if (getDocument(cellIdx) != null) {
                Molecule mol =
                           (Molecule)getDocument(cellIdx).
                           cloneDocument().getMainMoleculeGraph();
                mol.setGUIContracted(false);
                Object exception = mspace.callback("addMoleculeToEmptyCell", mol);
                if ((exception != null) &&
                    (exception instanceof Exception)) {
                    throw (Exception) exception;
                }
            }
        } else {
           int[] layout =
                new int[]{getVisibleRows(), getVisibleCols()};
           mspace.callback("setLayout", layout);
           for (int caIdx = 0;
                (caIdx < layout[0] * layout[1]) && (getDocument(caIdx) != null); caIdx++) {
                Molecule mol =
                           (Molecule)getDocument(caIdx).
                           cloneDocument().getMainMoleculeGraph();
                mol.setGUIContracted(false);
                mspace.callback("addMoleculeToEmptyCell", mol);
           }
        }
    }

    /**
     * A double-click opens the sketcher when editable is 2, and otherwise a detached viewer when
     * detachable.
     */
    public void doubleClick(int row) {
        if (!openSketcher(row)) {
            openViewer(row);
        }
    }

    /**
     * The sketcher's answer is read through its string form; no sketcher or a null answer means
     * not opened.
     */
    public boolean isSketchOpened(int row) {
        if (sketcher != null) {
            Object ret =
                (Boolean)sketcher.callback("isOpened", new Integer(row));
            if (ret != null) {
                return Boolean.valueOf(ret.toString()).booleanValue();
            }
        }
        return false;
    }

    public boolean openSketcher(int row) {
        boolean status = false;

        if (getEditable() == 2) {
            beginHourglass();
            try {
                openSketch(row);
                status = true;
            } finally {
                endHourglass();
            }
        }
        return status;
    }

    /**
     * Detaches the row into its own window (window mode 1) only when the panel is detachable.
     */
    public boolean openViewer(int row) {
        boolean status = false;

        if (isDetachable()) {
            beginHourglass();
            try {
                setWinmode(1, row);
                status = true;
            } finally {
                endHourglass();
            }
        }
        return status;
    }

    public void closeSketcher(int row) {
        if (sketcher != null) {
            sketcher.callback("close", new Integer(row));
        }
    }

    public void destroySketcher() {
        if (sketcher != null) {
            sketcher.callback("destroy", null);
            sketcher = null;
        }
    }

    /**
     * Always cleans in the current dimension and shows a progress monitor.
     */
    protected void clean(int cellIndex) {
        cleanMols(cellIndex, getCleanDim(), true);
    }

    /**
     * Same pattern as aromatizeMols: -1 changes all documents and repaints all molecules on
     * success. A single cell is refreshed only when visible, and errors come back through rerr.
     */
    private void hydrogenizeMols(String op, int cellIndex) {
        String[] rerr = new String[1];
        boolean hret;
        MDocStorage storage = viewHandler.getStorage();
        boolean ishydrogenize = op.equals("hydrogenize");

        if (cellIndex == -1) {
            hret = storage.hydrogenizeAll(ishydrogenize, rerr);
            if (hret) {
                viewHandler.visibleCells(true);
            }
            if (hret) {
                viewHandler.repaintMols();
            }
        } else {
            hret = storage.hydrogenize(
                    viewHandler.recordIndexFromMolCellIndex(cellIndex),
                    viewHandler.fieldKeyFromMolCellIndex(cellIndex),
                    ishydrogenize, rerr);
            if (hret) {
                if (getVisibleCellIndex(cellIndex) != -1) {
                    viewHandler.setVisibleCell(cellIndex);
                }
            }
            if (hret) {
                viewHandler.repaintMolComponent(cellIndex);
            }
        }

        if (rerr[0] != null) {
            JOptionPane.showMessageDialog(
                    this, rerr[0],
                    "Cannot perform operation",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Refreshes the animation menus when lastCellIndex is the selected cell or negative, or when
     * the only molecule is unselected. The frame count is taken from lastCellIndex.
     */
    public void setAnimatedIfNeeded(int lastCellIndex) {
        int cellIndex = getSelectedCellIndex();
        if ((cellIndex >= 0 &&
             (cellIndex == lastCellIndex || lastCellIndex < 0)) ||
            (cellIndex < 0 && getMolCount() == 1)) {
            setAnimated(cellIndex, getAnimLength(lastCellIndex));
        }
    }

    public String getAnimated() {
        MarvinModule mviewanim = animator;
        return mviewanim != null ?
            (String)mviewanim.getSomething("getAnimated") : null;
    }

    /**
     * Without a loaded animator, or for a negative index, a cell is never reported as animated.
     */
    public boolean isAnimated(int cellIndex) {
        MarvinModule mviewanim = animator;
        if (mviewanim != null && cellIndex >= 0) {
            return ((Boolean)mviewanim.getSomething(new Integer(cellIndex))).
                booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Without a selection, cell 0 is consulted only when there is exactly one molecule.
     */
    public void setAnimated(int cellIndex, int numFrames) {
        boolean value = false;
        if (cellIndex >= 0) {
            value = isAnimated(cellIndex);
        } else if (getMolCount() == 1) {
            value = isAnimated(0);
        }
        setAnimMenuItems(value, numFrames);
    }

    public boolean isAnimSync() {
        return animSync;
    }

    public void setAnimSync(boolean sync) {
        Boolean oldval = Boolean.valueOf(animSync),
            newval = Boolean.valueOf(sync);
        animSync = sync;
        changeListeners.firePropertyChange(
            "animSync", oldval, newval);
    }

    /**
     * Loads the animator if needed and sends "animate " followed by the command.
     */
    public void animate(String animCommand) {
        getAnimator().modfunc("animate ".concat(animCommand));
    }

    /**
     * Sends {cell index, spin} to the animator; index -1 comes from the general "spin" parameter.
     */
    public void setSpin(int cellIndex, double[] spinf) {
        Object[] spina = new Object[2];
        spina[0] = new Integer(cellIndex);
        spina[1] = spinf;

        MarvinModule mac = getAnimator();
        if (mac != null) {
            mac.modfunc(spina);
        }
    }

    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
    }

    public double getWinScale() {
        return winScale;
    }

    /**
     * Applies the scale to the handler, persists it as "imageScale" and fires "winScale".
     */
    public void setWinScale(double ws) {
        Double oldval = Double.valueOf(winScale);
        winScale = ws;
        viewHandler.setWinScale(winScale);
        Double newval = Double.valueOf(ws);
        userSettings.setProperty("imageScale", String.valueOf(winScale), false);
        changeListeners.firePropertyChange("winScale", oldval, newval);
    }

    /**
     * Called by setTabScale so that every painter recomputes its zoom from the new scale.
     */
    private void resetZoom() {
        int numRecords = viewHandler.getNumRecords();
        for (int i = 0; i < numRecords; i++) {
            int numCols = viewHandler.getNumMoleculesInRecord();
            for (int j = 0; j < numCols; j++) {
                MolPainter mp = viewHandler.getMolPainter(i * numCols + j);
                if (mp != null) {
                    mp.initZoom();
                }
            }
        }
    }

    /**
     * Returns tabScale if it is valid.  Otherwise it will calculate
     * tabScale if necessary.
     */
    public double getTabScale(boolean valid) {
        double ts;
        if (valid && bestTabScaleNesting != 0) {
            return tabScale;
        }
        synchronized (transientLock) {
            if (tabScaleDirty) {
                tabScaleDirty = false;
                setTabScale(getBestTabScale(null));
            }
            ts = tabScale;
        }
        return ts;
    }

    /**
     * Returns the current tabScale without recalculating it.
     */
    public double getTabScaleSimple() {
        synchronized (transientLock) {
            return tabScale;
        }
    }

    /**
     * Sets tabScale and redraws the molecules.
     */
    public void setTabScale(double ts) {
        synchronized (transientLock) {
            Double oldval = Double.valueOf(tabScale);
            tabScale = ts;

            Double newval = Double.valueOf(ts);
            resetZoom();
            changeListeners.firePropertyChange("tabScale", oldval, newval);
            repaint();
        }
    }

    /**
     * A positive fixed scale applies to every cell; otherwise the cell's own best scale is used.
     */
    public double getTabScale(int cellIndex) {
        synchronized (transientLock) {
            return tabScale > 0 ? tabScale : getBestTabScale(cellIndex);
        }
    }

    /**
     * Returns the best tabScale value for the molecule in the given cell.
     */
    public double getBestTabScale(int cellIndex) {
        synchronized (transientLock) {
            int ncol = viewHandler.getNumMoleculesInRecord();
            int n = cellIndex / ncol;
            return viewHandler.getBestTabScale(n, cellIndex - n * ncol);
        }
    }

    /**
     * Returns the smallest positive best scale over all cells, or -1 if none is positive; for
     * scales {0, 2.5, 1.8} the result is 1.8. A growing record count raises the monitor's maximum,
     * and cancelling stops early with the minimum found so far. The nesting counter is undone in
     * finally.
     */
    public double getBestTabScale(MProgressMonitor pm) {
        bestTabScaleNesting++;
        try {
            synchronized (transientLock) {
                double ts, minscale = -1;
                int numRecords = viewHandler.getNumRecords();
                if (pm != null) {
                    pm.initProgressMonitor(
                            null, 0, numRecords);
                }
                for (int i = 0; i < numRecords; i++) {
                    int numCols = viewHandler.getNumMoleculesInRecord();
                    for (int j = 0; j < numCols; j++) {
                        ts = getBestTabScale(i * numCols + j);
                        if ((minscale < 0 && ts > 0) || (minscale > 0 && ts > 0 && ts < minscale)) {
                            minscale = ts;
                        }
                    }
                    int newNumRecords =
                        viewHandler.getNumRecords();
                    if (newNumRecords != numRecords) {
                        numRecords = newNumRecords;
                        if (pm != null) {
                            pm.setMaximum(numRecords);
                        }
                    }
                    if (pm != null) {
                        pm.setProgressValue(i);
                        if (pm.isCanceled()) {
                            break;
                        }
                    }
                }
                if (pm != null) {
                    pm.setProgressValue(numRecords);
                }
                return minscale;
            }
        } finally {
            bestTabScaleNesting--;
        }
    }

    public boolean getAutoTabScale() {
        return autoTabScale;
    }

    public void setAutoTabScale(boolean ats) {
        synchronized (transientLock) {
            Boolean oldval = Boolean.valueOf(autoTabScale),
                newval = Boolean.valueOf(ats);
            autoTabScale = ats;
            changeListeners.firePropertyChange("autoTabScale", oldval, newval);
        }
    }

    /**
     * Options 0, 1 and 2 print all cells, the visible cells, and the current cell; closing the
     * dialog prints nothing.
     */
    public void print() {
        String title = "Print Mode";
        String[] options = {
            "All",
            "All Visible",
            "This Molecule"
        };
        int result = MessagePanel.showOptionDialog(this, title, title, options, options[0]);
        if (result == 0) {
            doPrintAll();
        } else if (result == 1) {
            doPrintVisible();
        } else if (result == 2) {
            doPrintCell();
        }
    }

    /**
     * Visible cells are rebuilt here only when the storage has no document source.
     */
    private void updateVisibleCells(boolean resetScale) {
        MDocStorage storage = viewHandler.getStorage();
        if (storage.getDocSource() == null) {
            viewHandler.visibleCells(resetScale);
        }
    }

    /**
     * The handler only learns whether debugging is on, not the level.
     */
    public void setDebug(int dbgLev) {
        super.setDebug(dbgLev);
        if (viewHandler != null) {
            viewHandler.setDebug(dbgLev != 0);
        }
    }

    /**
     * The animator is loaded if needed so that it can be destroyed. The handler and sketcher are
     * released and nulled before the superclass cleanup.
     */
    public void destroy() {
        MarvinModule mviewanim = getAnimator();
        if (mviewanim != null) {
            mviewanim.modfunc(new String("destroy"));
        }

        if (viewHandler != null) {
            viewHandler.destruct();
            viewHandler = null;
        }
        if (sketcher != null) {
            sketcher.callback("destroy", null);
            sketcher = null;
        }

        this.removeMouseListener(this);

        super.destroy();
    }

    /**
     * Persists the background of the current dimension and the implicit hydrogen mode. The color
     * scheme is persisted only when it was changed through the interface, and any preread is
     * cancelled before the superclass exits.
     */
    public void exit() {
        UserSettings us = getUserSettings();
        if (getCleanDim() == 3) {
            us.setViewMolbg3d(getMolbg());
        } else {
            us.setViewMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            us.setViewColorScheme(getColorScheme());
        }
        us.setViewImplicitH(getImplicitH());

        ViewHandler vh = viewHandler;
        if (vh != null) {
            RecordFetcher rf = vh.getRecordFetcher();
            if (rf != null) {
                rf.cancelPreread();
            }
        }
        super.exit();
    }

/**
 * Listeners also receive the key actions' events, so arrow-key commands reach them as well.
 */
public void addActionListener(ActionListener al) {
    super.addActionListener(al);
    addToKeyActions(al);
}

private void addToKeyActions(ActionListener al) {
    for (int i = 0; i < keyActions.length; i++) {
        keyActions[i].addActionListener(al);
    }
}

/**
 * Removes the listener from the key actions as well as from the superclass.
 */
public void removeActionListener(ActionListener al) {
    super.removeActionListener(al);
    for (int i = 0; i < keyActions.length; i++) {
        keyActions[i].removeActionListener(al);
    }
}

/**
 * A null or "DEFAULT" format is replaced by the input format of the selected document. Without a
 * selection, the first cached document with an input format is used, and records that cannot be
 * read are skipped. If nothing is found, "DEFAULT" is returned.
 */
public String getFormat() {
    String fmt = super.getFormat();
    if (fmt == null) {
        fmt = "DEFAULT";
    }
    if (fmt.equals("DEFAULT")) {
        MDocument adoc = getSelectedDocument();
        if (adoc != null) {
            String inputFormat = adoc.getInputFormat();
            return inputFormat != null ? inputFormat : fmt;
        } else {
            MDocStorage storage = viewHandler.getStorage();
            int[] ndxs = storage.getCachedDocIndices();
            for (int i = 0; i < ndxs.length; ++i) {
                // loop through indexes until a non-null doc is found
                try {
                    int ndx = ndxs[i];
                    adoc = storage.getMainDoc(ndx);
                    if (adoc == null) {
                        continue;
                    }
                    String inputFormat = adoc.getInputFormat();
                    if (inputFormat != null) {
                        return inputFormat;
                    }
                } catch (MDocStorage.RecordUnavailableException rue) {
                    // try the next record
                } catch (IOException ioe) {
                    // try the next record
                }
            }
        }
    }
    return fmt;
}

/**
 * Returns null when no animator has been loaded.
 */
MarvinModule cloneForSaving(int cellIndex) {
    MarvinModule mac = animator;
    return mac != null ?
        (MarvinModule)mac.modfunc("cloneForSaving" + cellIndex) : null;
}

private void showNoMoleculeMessage() {
    JOptionPane.showMessageDialog(
            this,
            "Select a molecule first.",
            "No molecule selected",
            JOptionPane.ERROR_MESSAGE);
}

/**
 * Before a view handler exists, cursor requests are ignored.
 */
protected void setMarvinCursor(Cursor mc) {
    if (viewHandler != null) {
        viewHandler.setMarvinCursor();
    }
}

/**
 * Action groups are synced with the painter's display options and the saved clean and aromatize
 * settings before ViewActions is built. Drag-to-spin starts selected, and find gets the platform's
 * command-F shortcut while find-again gets F3.
 */
private void initActions() {
    getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
    getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
    updateImplicitHActions();
    setClean2dOpts(userSettings.getClean2dOpts());
    setClean3dOpts(userSettings.getClean3dOpts());
    setAromatizeMethod(userSettings.getAromatizeMethod());

    viewActions = new ViewActions(this);
    viewActions.getDragToSpin().setSelected(true);
    getCommonActions().initAccelerators(this);

    keyActions = new MAction[9];
    keyActions[0] = createAction("vkDown", "vkDown",
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
    keyActions[1] = createAction("vkEnd", "vkEnd",
            KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
    keyActions[2] = createAction("vkEnter", "vkEnter",
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    keyActions[3] = createAction("vkHome", "vkHome",
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
    keyActions[4] = createAction("vkLeft", "vkLeft",
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
    keyActions[5] = createAction("vkPageDown", "vkPageDown",
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
    keyActions[6] = createAction("vkPageUp", "vkPageUp",
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
    keyActions[7] = createAction("vkRight", "vkRight",
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
    keyActions[8] = createAction("vkUp", "vkUp",
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

    SwingUtil.initAction(findAction, resourceBundle, "find",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));

    SwingUtil.initAction(findAgainAction, resourceBundle, "findAgain",
                             KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    findAgainAction.setEnabled(false);
}

/**
 * The lock is transient, so it is created again here after deserialization as well as in the
 * constructor.
 */
private void initTransient() {
    transientLock = new Object();

    if (viewHandler != null) {
        viewHandler.initTransientC();
    }
}

/**
 * Restores the transient lock and the display-option menu state after the default fields are read.
 */
private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException {
    ois.defaultReadObject();
    initTransient();
    setDispoptsMenuItems();
}

public static long getTotalInstanceNumber() {
    return totalInstanceCount;
}

public static long getLiveInstanceNumber() {
    return liveInstanceCount;
}

/**
 * Decrements the live count under the class lock, matching the increment in the constructor.
 */
protected void finalize() throws Throwable {
    synchronized (ViewPanel.class) {
        liveInstanceCount--;
    }
    if (getDebug() != 0) {
        System.err.println("ViewPanel#" + hashCode() + " died");
    }
    super.finalize();
}

/**
 * The pages menu is created by the shared page actions and added to the given container.
 */
public JMenu addPagesMenu(Container menu, boolean isPopup) {
    JMenu pageMenu =
        getCommonActions().getPagesActions().createMenu(isPopup);
    menu.add(pageMenu);
    return pageMenu;
}

public MPropertyContainer getGlobalGUIProperties() {
    return super.getGlobalGUIProperties();
}

/**
 * When properties are present, the current background and rendering are stored for the current
 * dimension, the stored navigation mode is applied, and the any-bond, implicit hydrogen and color
 * scheme settings are saved.
 */
public void setGlobalGUIProperties(MPropertyContainer props) {
    super.setGlobalGUIProperties(props);
    if (globalGUIProperties != null) {
        UserSettings us = getUserSettings();
        if (getCleanDim() == 2) {
            us.setViewMolbg2d(getMolbg());
            us.setViewRendering2d(getRendering());
            setNavmode(us.getViewNavmode2d());
        } else {
            us.setViewMolbg3d(getMolbg());
            us.setViewRendering3d(getRendering());
            setNavmode(us.getViewNavmode3d());
        }

        us.setViewAnyBond(getAnyBond());
        us.setViewImplicitH(getImplicitH());

        us.setViewColorScheme(getColorScheme());
    }
}

/**
 * Child components follow the panel's enabled state.
 */
public void setEnabled(boolean nEnabled) {
    super.setEnabled(nEnabled);
    // enable or disable the child components too
    Component[] mvpcs = getComponents();
    for (int i = 0; i < mvpcs.length; i++) {
        mvpcs[i].setEnabled(nEnabled);
    }
}


    //----ENABLEDRAG----

    public boolean isDraggable() {
        return draggable;
    }


    /**
     * If false the drag and drop will be disabled.
     */
    public void setDraggable(boolean draggable) {
        if (this.draggable == draggable) {
            return;
        }
        Boolean oldval = Boolean.valueOf(this.draggable),
            newval = Boolean.valueOf(draggable);
        this.draggable = draggable;
        changeListeners.firePropertyChange("draggable", oldval, newval);
    }

    /**
     * Both the shared painter settings and the superclass change under the panel lock.
     */
    public void setValenceErrorVisibleInView(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisibleInView(v);
            super.setValenceErrorVisibleInView(v);
        }
    }


    // R-groups are enabled by the display options.
    public boolean isEnableRgroups() {
        return (painterCommon.getDispopts() & RGROUPS_VISIBLE) != 0;
    }

    /**
     * Builds the add menu.
     * @param menu the container menu.
     * @param isPopup whether or not the menu is a popup menu.
     * @param me the molecule display panel.
     * @return the add menu.
     */
    public JMenu addEditAddMenu(Container menu,
                                boolean isPopup, Object me) {
        int flags = isPopup ? MAction.POPUP : 0;

        JMenu sbs = SwingUtil.createMenu(
                resourceBundle, "editAddMenuLabel", !isPopup);
        menu.add(sbs);

        getCommonActions().getHydrogenizeAction().addTo(sbs, flags, me);

        return sbs;
    }

    //----Aromatization----
    public void addAromatizationMenu(Container menu, boolean isPopup) {
        int flags = isPopup ? MAction.POPUP : 0;

        JMenu smenu = SwingUtil.createMenu(
                resourceBundle, "aromatization", !isPopup);
        menu.add(smenu);

        getCommonActions().getAromatize().addTo(smenu, flags);

        JMenu m = SwingUtil.createMenu(
                resourceBundle, "conversionMethod", !isPopup);
        getCommonActions().getAromatizeMethodActions().addTo(m, 0, flags);
        smenu.add(m);

        getCommonActions().getDearomatize().addTo(smenu, flags);
    }

    //----CLEAN----
    public JMenu addClean2DMenu(Container menu, boolean isPopup) {
        int flags = isPopup ? MAction.POPUP : 0;
        JMenu cmenu = SwingUtil.createMenu(
                resourceBundle, "clean2d", !isPopup);
        getCommonActions().getClean2dAction().addTo(cmenu, flags);
        JMenu om = SwingUtil.createMenu(resourceBundle, "clean2dOpts", !isPopup);
        getCommonActions().getClean2dOptActions().addTo(om, 0, flags);
        cmenu.add(om);
        cmenu.addSeparator();
        getCommonActions().getClean2dWedgeBondsAction().addTo(cmenu, flags);
        menu.add(cmenu);
        return cmenu;
    }

    /**
     * Adds the 3D clean action, its options and, after a separator, the conformer selection, whose
     * enabled state updateConformerActions tracks.
     */
    public JMenu addClean3DMenu(Container menu, boolean isPopup) {
        int flags = isPopup ? MAction.POPUP : 0;

        JMenu cmenu = SwingUtil.createMenu(
                resourceBundle, "clean3d", !isPopup);
        getCommonActions().getClean3dAction().addTo(cmenu, flags);

        JMenu om = SwingUtil.createMenu(
                resourceBundle, "clean3dOpts", !isPopup);
        getCommonActions().getClean3dOptActions().addTo(om, 0, flags);
        cmenu.add(om);

        // conformer selection
        cmenu.addSeparator();
        getCommonActions().getClean3dSelectConformerAction().addTo(cmenu, flags);

        menu.add(cmenu);
        return cmenu;
    }

    /**
     * createVecs runs before the menus are added.
     */
    public void addEditCleanMenu(Container menu, boolean isPopup) {
        createVecs();
        addClean2DMenu(menu, isPopup);
        addClean3DMenu(menu, isPopup);
    }


    /**
     * The remove menu holds only the dehydrogenize action.
     */
    public JMenu addEditRemoveMenu(Container menu, boolean isPopup, Object mme) {
        int flags = isPopup ? MAction.POPUP : 0;
        JMenu sbs = SwingUtil.createMenu(
                resourceBundle, "editRemoveMenuLabel", !isPopup);
        menu.add(sbs);

        getCommonActions().getDehydrogenizeAction().addTo(sbs, flags, mme);
        return sbs;
    }

    public JMenu addEditSgroupMenu(Container menu, boolean isPopup, Object mme) {
        int flags = isPopup ? MAction.POPUP : 0;
        JMenu sbs = createMenuG("groups", !isPopup);
        menu.add(sbs);

        getCommonActions().getContractSgroupAction().addTo(sbs, flags, mme);
        getCommonActions().getExpandSgroupAction().addTo(sbs, flags, mme);

        return sbs;
    }
    
 
    /**
     * After the navigation-mode group is added, the display-option menu state is synced, followed
     * by a separator and reset-view.
     */
    public void addTransformViewMenuItems(JMenu m,
                                          boolean isPopup, Object mpref) {
        DispOptsActions doa = getCommonActions().getDispOptsActions();
        int flags = isPopup ? MAction.POPUP : 0;
        doa.getNavmodeActions().addTo(m, 0, flags, mpref);

        setDispoptsMenuItems();

        m.addSeparator();
        getCommonActions().getResetViewAction().addTo(m, flags, mpref);
    }


    public void addOpenMSpaceMenuItem(Container menu) {
        getCommonActions().getOpenMSpaceAction().addTo(menu);
    }

    public JMenu createTransformMenu(boolean gt) {
        return SwingUtil.createMenu(
                resourceBundle, "transformMenuLabel", !gt);
    }

    /**
     * The display and colors submenus are given the names "display.view" and "colors.view" so that
     * they can be found later by name. The menu state is synced at the end.
     */
    public void addViewSubmenus(Container menu, boolean isPopup) {
        int flags = isPopup ? MAction.POPUP : 0;
        DispOptsActions doa = getCommonActions().getDispOptsActions();
        createVecs();

        JMenu display = createMenuG("display", !isPopup);
        menu.add(display);
        display.setName("display.view");
        doa.getAtomSymbolsVisibleAction().addTo(display, flags);
        display.addSeparator();
        doa.getRenderingActions().addTo(display, 0, flags);
        display.addSeparator();
        JMenu quality = SwingUtil.createMenu(
                resourceBundle, "viewDisplayQualityMenuLabel", !isPopup);
        display.add(quality);
        doa.getDispQualityActions().addTo(quality, 0, flags);

        JMenu colors = createMenuG("colors", !isPopup);
        menu.add(colors);
        colors.setName("colors.view");
        doa.getColorSchemeActions().addTo(colors, 0, flags);
        doa.getSetColoringEnabledAction().addTo(colors, flags);
        colors.addSeparator();
        getCommonActions().getChoosebg().addTo(colors, flags);
        getCommonActions().getWhitebg().addTo(colors, flags);
        getCommonActions().getBlackbg().addTo(colors, flags);

        menu.add(doa.createStereoMenu(isPopup));
        menu.add(doa.createHydrogenMenu(isPopup));
        menu.add(doa.createPeptideMenu(isPopup));
        menu.add(doa.createMiscMenu(isPopup));
        setDispoptsMenuItems();
    }

    /**
     * Help contents appear only when a help URL exists.
     */
    public void makeHelpMenu(Container menu, boolean isPopup, Object mp) {
        int flags = isPopup ? MAction.POPUP : 0;
        if (getHelpURL() != null) {
            getCommonActions().getHelpContents().addTo(menu, flags, mp);
        }
        getCommonActions().getQuickHelp().addTo(menu, flags, mp);
        menu.add(new JSeparator());
        getCommonActions().getLicenses().addTo(menu, flags, mp);
        menu.add(new JSeparator());
        getCommonActions().getAboutJVM().addTo(menu, flags, mp);
    }

    /**
     * This setter and the ones below call the superclass and then select the matching menu action,
     * so the menus stay in step however a value changes.
     */
    public void setAromatizeMethod(int method) {
        super.setAromatizeMethod(method);
        getCommonActions().getAromatizeMethodActions().setValue(Integer.valueOf(method));
    }

    public void doSetRendering(int rendering) {
        super.doSetRendering(rendering);
        updateImplicitHActions();
    }

    public void setAtomMappingVisible(boolean v) {
        super.setAtomMappingVisible(v);
        getCommonActions().getDispOptsActions().getAtomMappingVisibleAction().setSelected(v);
    }

    public void setAtomNumbersVisible(boolean v) {
        super.setAtomNumbersVisible(v);
        getCommonActions().getDispOptsActions().getAtomNumbersVisibleAction().setSelected(v);
    }

    public void setClean2dOpts(String opts) {
        super.setClean2dOpts(opts);
        setToggleValue(opts, getCommonActions().getClean2dOptActions());
    }

    public void setClean3dOpts(String opts) {
        super.setClean3dOpts(opts);
        setToggleValue(opts, getCommonActions().getClean3dOptActions());
    }

    public void setDispQuality(int quality) {
        super.setDispQuality(quality);
        getCommonActions().getDispOptsActions().getDispQualityActions().setValue(Integer.valueOf(quality));
    }

    public void setGrinvVisible(boolean v) {
        super.setGrinvVisible(v);
        getCommonActions().getDispOptsActions().getGrinvVisibleAction().setSelected(v);
    }

    public void setLonePairsAutoCalc(boolean v) {
        super.setLonePairsAutoCalc(v);
        getCommonActions().getDispOptsActions().getLonePairsAutoCalcAction().setSelected(v);
    }

    public void setLonePairsVisible(boolean v) {
        super.setLonePairsVisible(v);
        getCommonActions().getDispOptsActions().getLonePairsVisibleAction().setSelected(v);
    }

    public void setValencePropertyVisible(boolean v) {
        super.setValencePropertyVisible(v);
        getCommonActions().getDispOptsActions().getValencePropertiesVisibleAction().setSelected(v);
    }

    public void setLigandErrorVisible(boolean v) {
        super.setLigandErrorVisible(v);
        getCommonActions().getDispOptsActions().getLigandErrorVisibleAction().setSelected(v);
    }

    public void setRendering(String rendering) {
        super.setRendering(rendering);
        getCommonActions().getDispOptsActions().getRenderingActions().setValue(rendering);
    }

    public void setSetColoringEnabled(boolean v) {
        super.setSetColoringEnabled(v);
        getCommonActions().getDispOptsActions().getSetColoringEnabledAction().setSelected(v);
    }

    /** Selects the value in the group, or nothing if the value is unknown. */
    private void setToggleValue(String value, ToggleButtonActionGroup group) {
        try {
            group.setValue(value);
        } catch (IllegalArgumentException ex) {
            group.setSelectedIndex(-1);
        }
    }

    /**
     * Menus are synced only when the caller asks for it.
     */
    public void setDispopts(int opts, boolean fire, boolean updateMenu) {
        super.setDispopts(opts, fire, updateMenu);
        if (updateMenu) {
            setDispoptsMenuItems();
        }
    }

    public void cleanupActionGroups() {
        getCommonActions().cleanupActionGroups();
    }

    /**
     * The chirality selection is mirrored as 2 minus its index: index 0 becomes 2, 2 becomes 0,
     * and 1 stays.
     */
    protected void setDispoptsMenuItems() {
        createVecs();
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
        updateImplicitHActions();
        ToggleButtonActionGroup chiralitySupportActions =
            getCommonActions().getDispOptsActions().getChiralitySupportActions();
        chiralitySupportActions.setSelectedIndex(2 - chiralitySupportActions.getSelectedIndex());
    }

    /**
     * When implicit hydrogens are on but not shown on carbons, only choices 2 and 3 stay enabled,
     * and a selection at 0 or 1 moves to 2. Otherwise the group follows the enabled flag and
     * selects (3 - dispopts) & 3, so low bits 0, 1, 2 and 3 select 3, 2, 1 and 0.
     */
    private void updateImplicitHActions() {
        int dispopts = painterCommon.getDispopts();
        ToggleButtonActionGroup implicitHActions =
            getCommonActions().getDispOptsActions().getImplicitHActions();
        if (painterCommon.isImplicitHEnabled() && !painterCommon.isImplicitHEnabledWhenCarbon()) {
            int selectedIndex = implicitHActions.getSelectedIndex();
            implicitHActions.setEnabled(3, true);
            implicitHActions.setEnabled(2, true);
            implicitHActions.setEnabled(1, false);
            implicitHActions.setEnabled(0, false);
            if (selectedIndex <= 1) {
                implicitHActions.setSelectedIndex(2);
            }
        } else {
            implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
            implicitHActions.setSelectedIndex((3 - dispopts) & 3);
        }
    }

    /**
     * Created on first use with navigationModes and then reused.
     */
    public CommonActions getCommonActions() {
        if (commonActions == null) {
            commonActions = new CommonActions(this, navigationModes, null);
        }
        return commonActions;
    }

    /**
     * The key stroke is registered as the action's accelerator when one is given.
     */
    protected final MAction createAction(String name, String command, KeyStroke ks) {
        MAction action = new MAction(name, command, ks);
        initAccelerators(action, ks != null ? new KeyStroke[]{ks} : null);
        return action;
    }

    /**
     * Children are removed from last to first so that removal does not shift items still to be
     * visited. Submenus are emptied recursively, and action components are detached from their
     * actions before removal.
     */
    public static void removeFromActionsRecursively(Container menu) {
        if (menu == null) {
            return;
        }
        int count = menu.getComponentCount();
        if (menu instanceof JMenu) {
            count = ((JMenu)menu).getItemCount();
        }
        for (int i = count - 1; i >= 0; i--) {
            Component c = menu instanceof JMenu ? ((JMenu)menu).getItem(i)
                    : menu.getComponent(i);
            if (c instanceof JMenu) {
                removeFromActionsRecursively((Container)c);
            }
            if (c instanceof MActionComponent) {
                ((MActionComponent)c).removeFromAction();
            }
            menu.remove(i);
        }
    }

    /**
     * All three print actions follow the superclass's print setting.
     */
    public void setPrintEnabled(boolean enabled) {
        super.setPrintEnabled(enabled);
        getViewActions().getPrintAll().setEnabled(enabled);
        getViewActions().getPrintCell().setEnabled(enabled);
        getViewActions().getPrintVisible().setEnabled(enabled);
    }

    /**
     * Uses the selected cell's canvas, or cell 0's. When R-group definitions are hidden, the
     * bounds come from the root structure, and the page is then fitted to them.
     */
    public void updateBounds() {
        int cellIndex = getSelectedCellIndex();
        ViewCanvas canvas;
        if (cellIndex >= 0) {
            canvas = getCanvas(cellIndex);
        } else {
            canvas = getCanvas(0);
        }
        if (canvas != null) {
            MoleculeGraph graph = canvas.getDocument().getMainMoleculeGraph();
            Molecule mol = null;
            if (!painterCommon.isRgDefinitionVisible() && graph instanceof RgMoleculeGraphIface) {
                mol = (Molecule)((RgMoleculeGraphIface)graph).getRootG();
            } else if (graph instanceof Molecule) {
                mol = (Molecule)graph;
            }
            if (mol != null) {
                canvas.getPainter().setBoundsFor(mol, false, false);
                canvas.fitPage();
            }
        }
    }

    /**
     * The event carries "cell,atom" strings; the first mark at cell 2, atom 5 goes from "-1,-1" to
     * "2,5". It passes through propertyChange, which forwards "atomMarked" events, and then the
     * new location becomes the old one.
     */
    public void doFireAtomMarkLocationChange(int cellIndex, int atomIndex) {
        propertyChange(new PropertyChangeEvent(this, "atomMarked",
                getOldMarkedCell() + "," + getOldMarkedAtom(),
                cellIndex + "," + atomIndex));
        setOldMarkedAtom(atomIndex);
        setOldMarkedCell(cellIndex);
    }

    public int getOldMarkedCell() {
        return oldMarkedCell;
    }

    private void setOldMarkedCell(int cellIndex) {
        oldMarkedCell = cellIndex;
    }

    public int getOldMarkedAtom() {
        return oldMarkedAtom;
    }

    private void setOldMarkedAtom(int atomIndex) {
        oldMarkedAtom = atomIndex;
    }

    public boolean isAtomMarkAndHighlightEnabled() {
        return atomMarkAndHighlightEnabled;
    }

    /**
     * Disabling removes an existing mark, with notification, before the flag changes.
     */
    public void setAtomMarkAndHighlightEnabled(boolean enabled) {
        if (!enabled && oldMarkedAtom != -1 && oldMarkedCell != -1 && getCanvas(oldMarkedCell) != null) {
            getCanvas(oldMarkedCell).removeAtomMark(true);
        }
        atomMarkAndHighlightEnabled = enabled;
    }

    /**
     * Each settings key re-applies its value, read from the user settings; only the rendering keys
     * take the event's new value and repaint. Unknown keys, and "viewLayout" and
     * "viewLoadWorkingDir", are ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        String prop = evt.getPropertyName();
        if (prop.equals("animDelay")) {
            setAnimDelay(Double.parseDouble(userSettings.getProperty("animDelay")));
        } else if (prop.equals("animFPS")) {
            setAnimFPS(Double.parseDouble(userSettings.getProperty("animFPS")));
        } else if (prop.equals("atomMarked")) {
            forwardPropertyChangeEvent(evt);
        } else if (prop.equals("viewAnyBond")) {
            setViewAnyBond(userSettings.getProperty("viewAnyBond"));
        } else if (prop.equals("viewCarbonVisibility")) {
            setCarbonVisibility(userSettings.getProperty("viewCarbonVisibility"));
        } else if (prop.equals("viewLigandOrderVisibility")) {
            setLigandOrderVisibility(userSettings.getProperty("viewLigandOrderVisibility"));
        } else if (prop.equals("viewAtomMarkEnabled")) {
            setAtomMarkAndHighlightEnabled(
                    Boolean.parseBoolean(userSettings.getProperty("viewAtomMarkEnabled")));
        } else if (prop.equals("viewColorScheme")) {
            setColorScheme(userSettings.getProperty("viewColorScheme"));
        } else if (prop.equals("viewImplicitH")) {
            setImplicitH(userSettings.getProperty("viewImplicitH"));
        } else if (prop.equals("viewLayout") || prop.equals("viewLoadWorkingDir")) {
            // ignored
        } else if (prop.equals("viewMolbg2d")) {
            String value = userSettings.getProperty("viewMolbg2d");
            if (value != null) {
                setViewMolbg2d(ColorParser.parseColor(value));
            }
        } else if (prop.equals("viewMolbg3d")) {
            String value = userSettings.getProperty("viewMolbg3d");
            if (value != null) {
                setViewMolbg3d(ColorParser.parseColor(value));
            }
        } else if (prop.equals("viewNavmode2d")) {
            setViewNavmode2d(userSettings.getProperty("viewNavmode2d"));
        } else if (prop.equals("viewNavmode3d")) {
            setViewNavmode3d(userSettings.getProperty("viewNavmode3d"));
        } else if (prop.equals("viewRendering2d")) {
            setViewRendering2d(evt.getNewValue().toString());
            repaintMols();
        } else if (prop.equals("viewRendering3d")) {
            setViewRendering3d(evt.getNewValue().toString());
            repaintMols();
        }
    }

    /** Iterates over the elements of an int array. */
    private class IntArrayIterator implements Iterator {
        private int[] values;
        private int position = 0;

        public IntArrayIterator(int[] values) {
            this.values = values;
        }

        public boolean hasNext() {
            return position < values.length;
        }

        public Object next() {
            if (hasNext()) {
                return values[position++];
            }
            throw new NoSuchElementException("No more element");
        }

        public void remove() {
            throw new UnsupportedOperationException("Unsupported operation");
        }
    }

    /**
     * Writes the documents of the storage, or only those at the given
     * indices, and reschedules itself if the storage grew meanwhile.
     */
    private class SaveThread implements Runnable {
        private File file;
        private final MolExportModule exporter;
        private final CallbackIface cb;
        private final String type;
        private final SequentialScheduler sched;
        private final Iterator indices;
        private int next = 0;
        private boolean started = false;

        private SaveThread(File file, MolExportModule exporter, CallbackIface cb, String type,
                           SequentialScheduler sched, Iterator indices) {
            this.file = file;
            this.exporter = exporter;
            this.cb = cb;
            this.type = type;
            this.sched = sched;
            this.indices = indices;
            if (this.indices != null) {
                next = (Integer)this.indices.next();
            }
        }

        private void finish() {
            try {
                finishSave(file, exporter, cb, type);
            } finally {
                endHourglass();
            }
        }

        /**
         * The hourglass starts on the first run only; finish ends it.
         */
        public void run() {
            MDocStorage storage = viewHandler.getStorage();
            int size = storage.getSize();
            if (!started) {
                beginHourglass();
                started = true;
            }
            try {
                if (indices != null) {
                    try {
                        int idx;
                        // The loop stops at the first index not below the current size and keeps
                        // it in next for a rescheduled run. For indices [1, 4, 9] and size 5,
                        // records 1 and 4 are written and next becomes 9. Running out of indices
                        // finishes the save.
                        for (idx = next; idx < size; idx = (Integer)indices.next()) {
                            MDocument doc = storage.getMainDoc(idx);
                            saveDocument(file, doc, exporter, cb);
                        }
                        next = idx;
                    } catch (NoSuchElementException ex) {
                        finish();
                        return;
                    }
                } else {
                    // Without indices, records next to size - 1 are written, and the next run
                    // starts at the old size.
                    int idx = next;
                    while (idx < size) {
                        MDocument doc = storage.getMainDoc(idx++);
                        saveDocument(file, doc, exporter, cb);
                    }
                    next = size;
                }
            } catch (LicenseException ex) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getErrorDisplay().error(ex.getMessage(), ex);
                    }
                });
            } catch (IOException ex) {
                finish();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        getErrorDisplay().error("Cannot convert molecule(s) to `" + type + "' format", ex);
                        callback("setFileFromLoadSave", ViewPanel.this);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException ex) {
                finish();
                return;
            }
            // If the storage did not grow during the run, the save finishes. Otherwise the job
            // runs again from the old size.
            if (storage.getSize() == size) {
                finish();
            } else {
                String name = indices != null ? "saveAll(" + size + "-" : "saveMore(" + size + "-";
                sched.invokeLater(this, size, name);
            }
        }
    }
}
