package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * The view handler that shows the records in a grid of cells, rows x cols
 * at a time (rows 0: as many rows as fit), with a vertical scrollbar when
 * there are more records. The arguments (after "GridBagView:") name the data
 * fields shown under each molecule, separated by commas. A cell may also
 * carry a title (on its border), a label above the molecule, and a button and
 * a check box under it whose action commands go to the panel's action
 * listeners. The records of a multi-record SDF file are read through an
 * {@link MDocSource}: the first screen at once, the others when they come
 * into view, while the preread of the {@link RecordFetcher} counts them.
 */
public class GridBagView extends ViewHandler implements MDocStorage.Listener, MouseWheelListener {
    private static final long serialVersionUID = 1L;

    /** Cell size when the panel has no size yet. */
    private static final int DEFAULT_CELL_SIZE = 200;

    /** Height of a line of data field text. */
    private static final int FIELD_HEIGHT = 18;

    private final String args;
    private final String[] fieldKeys;
    private final MDocStorage storage;
    private final RecordFetcher recordFetcher;

    private transient ViewPanel viewPanel;
    private transient JPanel cellPanel;
    private transient JScrollBar scrollBar;
    private transient JProgressBar progressBar;
    private transient ViewCanvas[] canvases = new ViewCanvas[0];
    private transient JPanel[] cells = new JPanel[0];
    private transient JLabel[] topLabels;
    private transient JLabel[][] fieldLabels = new JLabel[0][];
    private transient MolButton[] buttonsB;
    private transient JCheckBox[] buttonsC;
    private transient JPanel[] bars;
    /** Windows of the detached cells. */
    private transient Map<Integer, CellWindow> windows = new HashMap<>();
    private final transient ComponentAdapter resizer = new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
            visibleCells(viewPanel.getAutoTabScale());
        }
    };

    private final Map<Integer, MolPainter> painters = new HashMap<>();
    private final Map<Integer, DPoint3> centers = new HashMap<>();
    /** Per record: label, title, button action, check box action and state. */
    private final Map<Integer, String> labelsL = new HashMap<>();
    private final Map<Integer, String> titlesT = new HashMap<>();
    private final Map<Integer, String> actionsB = new HashMap<>();
    private final Map<Integer, String> actionsC = new HashMap<>();
    private final Map<Integer, Boolean> checksC = new HashMap<>();
    /** The scale each detached cell was last shown at. */
    private final Map<Integer, Double> winScales = new HashMap<>();
    /** Records whose cell is in a sketcher window: their cell shows no molecule. */
    private final Set<Integer> sketched = new HashSet<>();
    /** The record range last read while the grid had no scrollbar. */
    private String lastRead;
    private int topLeft = 0;
    private int visibleRows = 1;
    private int visibleCols = 1;
    private int selectedCell = -1;
    private boolean detachable = true;

    public GridBagView(String args, MDocStorage storage, SequentialScheduler sched, int endRecord) {
        this.args = args;
        this.fieldKeys = (args == null || args.trim().length() == 0) ? new String[0] : args.split(",");
        for (int i = 0; i < fieldKeys.length; i++) {
            fieldKeys[i] = fieldKeys[i].trim();
        }
        this.storage = storage;
        this.recordFetcher = new RecordFetcher(storage, new Runnable() {
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateScrollBar();
                    }
                });
            }
        }, null, sched, endRecord);
        storage.addListener(this);
    }

    public String getNameAndArgs() {
        return args != null ? "GridBagView:" + args : "GridBagView";
    }

    protected void destruct() {
        storage.removeListener(this);
        if (viewPanel != null) {
            viewPanel.removeMouseWheelListener(this);
            viewPanel.removeComponentListener(resizer);
        }
        recordFetcher.cancelPreread();
        for (ViewCanvas c : canvases) {
            destroyViewCanvas(c);
        }
        for (CellWindow w : new ArrayList<>(windows.values())) {
            destroyViewCanvas(w.getCanvas());
            w.dispose();
        }
        windows.clear();
    }

    protected void init(ViewPanel panel, Window w) {
        this.viewPanel = panel;
        panel.setLayout(new BorderLayout());
        cellPanel = new JPanel(new GridBagLayout());
        cellPanel.setOpaque(false);
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                setTopLeft(e.getValue() * visibleCols);
            }
        });
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        recordFetcher.setProgressBar(progressBar);
        recordFetcher.setErrorDisplay(panel.getErrorDisplay());
        recordFetcher.setPrereadListeners(new Runnable() {
            public void run() {
                progressBar.setVisible(true);
            }
        }, new Runnable() {
            public void run() {
                progressBar.setVisible(false);
            }
        });
        panel.add(cellPanel, BorderLayout.CENTER);
        panel.add(scrollBar, BorderLayout.EAST);
        panel.add(progressBar, BorderLayout.SOUTH);
        panel.addMouseWheelListener(this);
        panel.addComponentListener(resizer);
        int rows = panel.getRowCount0(), cols = Math.max(1, panel.getColumnCount());
        int n = rows > 0 ? rows * cols : 0;
        if (n == 0 && panel.getParameter("script") != null) {
            n = 1;
        }
        if (storage.getSize() < n) {
            storage.setSize(n);
        }
        panel.initMolArrays(storage.getSize(), storage.getSize());
        visibleCells(true);
        // molInit reads selectedIndex before the first view handler exists
        String s = panel.getParameter("selectedIndex");
        if (s != null) {
            panel.setSelectedCellIndex(Integer.parseInt(s.trim()));
        }
    }

    protected void setMarvinCursor() {
        for (ViewCanvas c : canvases) {
            c.setCursor(viewPanel.getCurrentCursor());
        }
        for (CellWindow w : windows.values()) {
            w.getCanvas().setCursor(viewPanel.getCurrentCursor());
        }
    }

    protected void initTransientC() {
    }

    /** Records are appended when all are occupied. */
    public boolean isIncrementable() {
        return storage.getDocSource() == null;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    public CellFiller getCellFiller() {
        return null;
    }

    public RecordFetcher getRecordFetcher() {
        return recordFetcher;
    }

    //----LARGE FILES----

    /**
     * Opens a file: an SDF file with more records than the grid shows at once
     * becomes the document source of the records (the view shows only its
     * records from now on); any other file ends the current source and is
     * left to the loader.
     * @param format the format, or null to detect it
     * @return whether the file is read through a document source
     */
    public boolean openFile(File f, String format) {
        MDocSource src = null;
        try {
            String fmt = format != null ? format : MolImporter.detectFormat(head(f), f.getName());
            int screen = screenCells();
            if ("sdf".equalsIgnoreCase(fmt)) {
                src = new MDocSource(f, "sdf");
                if (src.countMore(screen + 1) <= screen) {
                    src = null; // it fits a screen: the loader reads it at once
                }
            }
        } catch (IOException ex) {
            src = null; // the loader reports it
        }
        if (src != null || storage.getDocSource() != null) {
            setDocSource(src);
        }
        return src != null;
    }

    private static String head(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(in.readNBytes(65536), StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Shows the records of the source (null: no records) in place of the
     * current ones: the first screen is read at once, the preread counts the
     * others in the background.
     */
    public void setDocSource(final MDocSource src) {
        for (CellWindow w : new ArrayList<>(windows.values())) {
            destroyViewCanvas(w.getCanvas());
            w.dispose();
        }
        windows.clear();
        painters.clear();
        centers.clear();
        winScales.clear();
        setVisibleDocs(null);
        lastRead = null;
        viewPanel.setSelectedCellIndex(-1);
        topLeft = 0;
        final int screen = screenCells();
        try {
            recordFetcher.enqueueAccessAndWait(new Runnable() {
                public void run() {
                    storage.setDocSource(src);
                    if (src != null) {
                        try {
                            src.countMore(screen);
                            storage.setSize(src.getRecordCountMax() - storage.getOffset());
                            for (int i = 0; i < Math.min(screen, storage.getSize()); i++) {
                                storage.getMainDoc(i);
                            }
                        } catch (IOException | MDocStorage.RecordUnavailableException ex) {
                            viewPanel.getErrorDisplay().error("Read error: " + ex.getMessage(), ex);
                        }
                    }
                }
            }, this);
        } catch (Exception ex) {
            viewPanel.getErrorDisplay().error("Read error: " + ex.getMessage(), ex);
        }
        if (src != null) {
            // the fetcher takes the first screen (read already) as the rows it fetched last
            recordFetcher.enqueueFetching(this, 0, screen - 1);
        }
        visibleCells(true);
    }

    /** Reads the visible records that are not read yet, through the record fetcher. */
    private void fetchVisible() {
        int last = Math.min(getNumRecords(), topLeft + canvases.length) - 1;
        if (storage.getDocSource() == null || last < topLeft) {
            return;
        }
        for (int i = topLeft; i <= last; i++) {
            if (getCachedDocument(i, 0) == null) {
                if (hasVerticalScrollbar()) {
                    recordFetcher.enqueueFetching(this, topLeft, last);
                } else if (!(topLeft + "-" + last).equals(lastRead)) {
                    // the fetcher skips rows it fetched last, and an unscrolled grid keeps its rows as records arrive
                    lastRead = topLeft + "-" + last;
                    final int first = topLeft, end = last;
                    recordFetcher.enqueueAccess(new Runnable() {
                        public void run() {
                            try {
                                for (int r = first; r <= end; r++) {
                                    storage.getMainDoc(r);
                                }
                            } catch (IOException | MDocStorage.RecordUnavailableException ex) {
                                viewPanel.getErrorDisplay().error("Read error: " + ex.getMessage(), ex);
                            }
                            EventQueue.invokeLater(new Runnable() {
                                public void run() {
                                    updateVisibleCells(0);
                                }
                            });
                        }
                    }, first, "read visible", this);
                }
                return;
            }
        }
    }

    //----RECORDS----

    public int getColumnCount() {
        return visibleCols;
    }

    public int getNumRecordsInARow() {
        return visibleCols;
    }

    protected void setNumRecords(int n) {
        storage.setSize(n);
    }

    public void storageSizeChanged(int storageSize, int oldSize) {
        if (viewPanel != null) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    visibleCells(false);
                }
            });
        }
    }

    public void storageSizeFinalized(int storageSize) {
        if (viewPanel != null) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    updateScrollBar();
                }
            });
        }
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    public String[] readTextFieldValues(int recordIndex, String[] keys) {
        MDocument doc = getCachedDocument(recordIndex, 0);
        String[] v = new String[keys.length];
        for (int i = 0; doc != null && i < keys.length; i++) {
            v[i] = doc.getProperties().getString(keys[i]);
        }
        return v;
    }

    protected void setMainDocumentInRecord(int row, MDocument doc) {
        storage.setMainDoc(row, doc);
        if (doc == null) {
            painters.remove(row);
            centers.remove(row);
        }
    }

    protected void initMainDocumentInRecord(int row, boolean scaleIt) {
        ViewCanvas c = getCanvas(row);
        if (c != null) {
            c.initCellRendering();
        }
    }

    protected void setDocument(int row, int num, MDocument doc) {
        storage.setMainDoc(row, doc);
        updateRecord(row);
    }

    protected MDocument getCachedDocument(int row, int num) {
        VisibleDocuments vd = getVisibleDocs();
        MDocument doc = storage.getCachedDoc(row, null);
        if (doc == null && vd != null) {
            doc = vd.getMainDocument(row);
        }
        return doc;
    }

    public MolPainter getMolPainter(int i) {
        return painters.get(i);
    }

    protected void setMolPainter(int row, int num, MolPainter mp) {
        painters.put(row, mp);
    }

    private MolPainter painterOf(int rec, MDocument doc) {
        MolPainter mp = painters.get(rec);
        if (mp == null) {
            mp = viewPanel.createMolPainter(doc);
            painters.put(rec, mp);
        }
        return mp;
    }

    public void setMolCenter(int cellIndex, DPoint3 dp) {
        centers.put(cellIndex, dp);
        ViewCanvas c = getCanvas(cellIndex);
        if (c != null) {
            c.setCenter(dp);
        }
    }

    public DPoint3 getMolCenter(int cellIndex) {
        return centers.get(cellIndex);
    }

    protected void molLoaded(MDocument doc, int cellIndex) {
        setDocument(cellIndex, 0, doc);
    }

    protected void setValueAt(Object doc, int row, String key) {
        if (key == null) {
            storage.setMainDoc(row, (MDocument) doc);
        }
    }

    public void setAtomSetSeq(int row, int molNum, int seq) {
        repaintMolComponent(row);
    }

    public void setBondSetSeq(int row, int molNum, int seq, int bondnum) {
        repaintMolComponent(row);
    }

    public void setBondSetSeqAll(int row, int molNum) {
        repaintMolComponent(row);
    }

    /** The best scale of the record's molecule in a cell of the grid; -1 if it is not read. */
    public double getBestTabScale(int row, int col) {
        MDocument doc = getCachedDocument(row, col);
        if (doc == null || doc.isEmpty()) {
            return -1;
        }
        MolPainter mp = new MolPainter(viewPanel.painterCommon);
        mp.setBoundsFor(doc);
        return mp.maxScale(cellSize());
    }

    //----DETACHED CELLS----

    /** Shows the detached cells at the given scale. */
    protected void setWinScale(double scale) {
        winScales.clear();
        for (CellWindow w : windows.values()) {
            w.setScale(scale);
        }
    }

    /** Notes the scale a detached cell is shown at, for the next time it is detached. */
    protected void setWinScale(int molNum, double scale) {
        winScales.put(molNum, scale);
    }

    protected void setDetachable(boolean f) {
        detachable = f;
    }

    /**
     * Detaches the cell into a window of its own (mode 1) or puts it back
     * (mode 0). An empty cell is not detached.
     */
    protected void setWinmode(int mode, int cellIndex) {
        CellWindow w = windows.get(cellIndex);
        if (mode == 0) {
            if (w != null) {
                unsetWinmode(cellIndex, w.getCanvas().getPainter(), -1);
            }
            return;
        }
        if (w == null) {
            MDocument doc = getCachedDocument(cellIndex, 0);
            if (doc == null || doc.isEmpty()) {
                return;
            }
            String title = titlesT.get(cellIndex);
            String name = doc.getPrimaryMolecule().getName();
            if (title == null) {
                title = name != null && name.length() > 0 ? name : "#" + (cellIndex + 1);
            }
            Double s = winScales.get(cellIndex);
            w = new CellWindow(viewPanel, this, cellIndex, doc, painterOf(cellIndex, doc),
                    s != null ? s : viewPanel.getWinScale(), title);
            windows.put(cellIndex, w);
            updateRecord(cellIndex);
        }
        w.setVisible(true);
        w.toFront();
    }

    /** The window of a detached cell, or null. */
    public Window getFrame(int molNum) {
        return windows.get(molNum);
    }

    /** Closes the cell's window and shows the cell again with the window's painter. */
    public void unsetWinmode(int row, MolPainter painter, double scale) {
        CellWindow w = windows.remove(row);
        if (w != null) {
            destroyViewCanvas(w.getCanvas());
            w.dispose();
        }
        if (painter != null) {
            painters.put(row, painter);
        }
        if (scale > 0) {
            winScales.put(row, scale);
        }
        updateRecord(row);
    }

    //----CELLS----

    /** Shows the record's current document in its cell, if the cell is visible. */
    protected void updateRecord(int row) {
        fillCell(row - topLeft, row, true);
    }

    protected void repaintMolComponent(int num) {
        ViewCanvas c = num >= 0 ? getCanvas(num) : null;
        if (c != null) {
            c.repaint();
        } else if (num < 0) {
            repaintMols();
        }
    }

    protected void repaintMols() {
        for (ViewCanvas c : canvases) {
            c.repaint();
        }
        for (CellWindow w : windows.values()) {
            w.getCanvas().repaint();
        }
    }

    protected void repaintText() {
        for (int k = 0; k < canvases.length; k++) {
            updateDecorations(k, topLeft + k);
        }
    }

    protected void setVisibleSize(int rows, int cols) {
        visibleRows = rows;
        visibleCols = cols;
        visibleCells(false);
    }

    public void setAnimated(int num, boolean f) {
        repaintMolComponent(num);
    }

    /** The cell's canvas: its window's if the cell is detached, null if it is not visible. */
    public ViewCanvas getCanvas(int cellIndex) {
        CellWindow w = windows.get(cellIndex);
        if (w != null) {
            return w.getCanvas();
        }
        int k = cellIndex - topLeft;
        return (k >= 0 && k < canvases.length) ? canvases[k] : null;
    }

    public void updateVisibleCells(int fromRow) {
        refresh(false);
    }

    private void refresh(boolean force) {
        for (int k = 0; k < canvases.length; k++) {
            fillCell(k, topLeft + k, force);
        }
        fetchVisible();
    }

    /** Empties the record's cell while the record is in a sketcher window. */
    protected void removeCellFromPanel(int num) {
        sketched.add(num);
        updateRecord(num);
    }

    /** Shows the record's current document in its cell again. */
    protected void addCanvasAgain(int i, int dir) {
        sketched.remove(i);
        updateRecord(i);
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public int getVisibleCols() {
        return visibleCols;
    }

    public int getVisibleCellIndex(int absoluteCellIndex) {
        int k = absoluteCellIndex - topLeft;
        return (k >= 0 && k < canvases.length) ? k : -1;
    }

    public int getAbsoluteCellIndex(int visibleCellIndex) {
        return topLeft + visibleCellIndex;
    }

    public int getCellCount() {
        return canvases.length;
    }

    protected void setVisibleCell(int cellIndex) {
        updateRecord(cellIndex);
    }

    public void setBorderWidth(int w) {
        visibleCells(false);
    }

    /**
     * Lays out the grid for the panel's rows and columns and fills the cells.
     * @param resetScale whether the one scale of all cells (autoTabScale) is computed again
     */
    protected void visibleCells(boolean resetScale) {
        if (viewPanel == null) {
            return;
        }
        int n = getNumRecords();
        int cols = Math.max(1, viewPanel.getColumnCount());
        int rows = viewPanel.getRowCount0();
        if (rows <= 0) {
            rows = Math.min(screenCells() / cols, Math.max(1, (n + cols - 1) / cols));
        }
        if (canvases.length != rows * cols || cols != visibleCols) {
            visibleCols = cols;
            buildCells(rows * cols);
        }
        visibleRows = rows;
        topLeft = Math.max(0, Math.min(topLeft, ((n + cols - 1) / cols - rows) * cols));
        updateScrollBar();
        if (resetScale && viewPanel.getAutoTabScale()) {
            viewPanel.setTabScale(viewPanel.getBestTabScale(null));
        }
        refresh(resetScale);
    }

    /** The number of cells of a full screen: rows 0 means as many rows of square cells as fit. */
    private int screenCells() {
        int cols = Math.max(1, viewPanel.getColumnCount()), rows = viewPanel.getRowCount0();
        if (rows <= 0) {
            int w = viewPanel.getWidth() - scrollBar.getPreferredSize().width, h = viewPanel.getHeight();
            rows = w > 0 && h > 0 ? Math.max(1, h / (w / cols + fieldKeys.length * FIELD_HEIGHT)) : 1;
        }
        return rows * cols;
    }

    private void buildCells(int count) {
        for (ViewCanvas c : canvases) {
            destroyViewCanvas(c);
        }
        cellPanel.removeAll();
        canvases = new ViewCanvas[count];
        cells = new JPanel[count];
        topLabels = new JLabel[count];
        fieldLabels = new JLabel[count][];
        buttonsB = new MolButton[count];
        buttonsC = new JCheckBox[count];
        bars = new JPanel[count];
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = gc.weighty = 1;
        for (int k = 0; k < count; k++) {
            ViewCanvas c = new ViewCanvas(viewPanel, null, new MolPainter(viewPanel.painterCommon), topLeft + k);
            c.setCursor(viewPanel.getCurrentCursor());
            c.setReqSize(new Dimension(DEFAULT_CELL_SIZE, DEFAULT_CELL_SIZE));
            canvases[k] = c;
            JPanel cell = new JPanel(new BorderLayout());
            cell.setOpaque(false);
            // every cell the same size, whatever its contents
            cell.setPreferredSize(new Dimension(1, 1));
            cell.setMinimumSize(new Dimension(1, 1));
            topLabels[k] = centered(new JLabel(" ", SwingConstants.CENTER));
            cell.add(topLabels[k], BorderLayout.NORTH);
            cell.add(c, BorderLayout.CENTER);
            JPanel south = new JPanel();
            south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
            south.setOpaque(false);
            fieldLabels[k] = new JLabel[fieldKeys.length];
            for (int f = 0; f < fieldKeys.length; f++) {
                fieldLabels[k][f] = centered(new JLabel(" ", SwingConstants.CENTER));
                south.add(fieldLabels[k][f]);
            }
            final JCheckBox cb = buttonsC[k] = new JCheckBox();
            cb.setOpaque(false);
            cb.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int rec = indexOfButtonC(cb);
                    checksC.put(rec, cb.isSelected());
                    if (actionsC.get(rec) != null) {
                        viewPanel.fireActionEvent(e);
                    }
                }
            });
            MolButton b = buttonsB[k] = new MolButton(" ");
            b.addMouseListener(viewPanel);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    viewPanel.fireActionEvent(e);
                }
            });
            bars[k] = centered(new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0)));
            bars[k].setOpaque(false);
            bars[k].add(cb);
            bars[k].add(b);
            south.add(bars[k]);
            cell.add(south, BorderLayout.SOUTH);
            cells[k] = cell;
            gc.gridx = k % visibleCols;
            gc.gridy = k / visibleCols;
            cellPanel.add(cell, gc);
        }
        cellPanel.revalidate();
        cellPanel.repaint();
    }

    private static <T extends JComponent> T centered(T c) {
        c.setAlignmentX(Component.CENTER_ALIGNMENT);
        return c;
    }

    private Dimension cellSize() {
        if (canvases.length > 0 && canvases[0].getWidth() > 0) {
            return canvases[0].getSize();
        }
        int w = cellPanel.getWidth(), h = cellPanel.getHeight();
        if (w <= 0 || h <= 0) {
            return new Dimension(DEFAULT_CELL_SIZE, DEFAULT_CELL_SIZE);
        }
        int fh = fieldKeys.length * FIELD_HEIGHT;
        return new Dimension(Math.max(1, w / visibleCols), Math.max(1, h / visibleRows - fh));
    }

    /**
     * Shows record rec in visible cell k; force: even if it shows that
     * document already (its molecule changed).
     */
    private void fillCell(int k, int rec, boolean force) {
        if (k < 0 || k >= canvases.length) {
            return;
        }
        ViewCanvas c = canvases[k];
        boolean exists = rec < getNumRecords();
        boolean away = windows.containsKey(rec) || sketched.contains(rec);
        MDocument doc = exists && !away ? getCachedDocument(rec, 0) : null;
        c.readError = doc == null && viewPanel.isReadError(rec);
        if (force || doc != c.getDocument() || rec != c.getCellIndex()) {
            c.setMolbg(null);
            c.setDocument(doc, doc != null ? painterOf(rec, doc) : new MolPainter(viewPanel.painterCommon), rec);
            c.setCenter(centers.get(rec));
        }
        Dimension size = c.getWidth() > 0 ? c.getSize() : cellSize();
        if (force || !size.equals(c.getReqSize())) {
            c.setReqSize(size);
        }
        c.setEnabled(exists);
        // not read yet, in a window or in a sketcher: an empty cell
        c.setVisible(!away && (doc != null || !exists || storage.getDocSource() == null));
        updateDecorations(k, rec);
        c.repaint();
    }

    /** Shows the record's title, label, fields, button and check box in visible cell k. */
    private void updateDecorations(int k, int rec) {
        if (k < 0 || k >= cells.length) {
            return;
        }
        boolean exists = rec < getNumRecords();
        int bw = viewPanel.getBorderWidth();
        Border border = bw > 0 ? BorderFactory.createLineBorder(viewPanel.getBorderColor(), bw) : null;
        String t = exists ? titlesT.get(rec) : null;
        if (t != null) {
            border = BorderFactory.createTitledBorder(border != null ? border : BorderFactory.createEmptyBorder(), t);
        }
        cells[k].setBorder(border);
        String l = exists ? labelsL.get(rec) : null;
        topLabels[k].setText(l);
        topLabels[k].setVisible(l != null);
        String ab = exists ? actionsB.get(rec) : null;
        buttonsB[k].setText(ab);
        buttonsB[k].setActionCommand(ab);
        buttonsB[k].setVisible(ab != null);
        Boolean checked = checksC.get(rec);
        buttonsC[k].setActionCommand(actionsC.get(rec));
        buttonsC[k].setSelected(checked != null && checked);
        buttonsC[k].setVisible(exists && (checked != null || actionsC.get(rec) != null));
        bars[k].setVisible(buttonsB[k].isVisible() || buttonsC[k].isVisible());
        String[] v = exists ? readTextFieldValues(rec, fieldKeys) : new String[fieldKeys.length];
        for (int f = 0; f < fieldKeys.length; f++) {
            Font font = viewPanel.getFieldFont(fieldKeys[f]);
            font = font != null ? font : viewPanel.getFieldFont(null);
            if (font != null) {
                fieldLabels[k][f].setFont(font);
            }
            fieldLabels[k][f].setText(v[f] != null ? FindText.mark(v[f], viewPanel.getFindTextAsObject()) : " ");
        }
    }

    //----LABELS, TITLES, BUTTONS, CHECK BOXES----

    public String getL(int recordIndex) {
        return labelsL.get(recordIndex);
    }

    /** Sets the label above the record's molecule; null removes it. */
    public void setL(int recordIndex, String label) {
        put(labelsL, recordIndex, label);
    }

    public String getT(int index) {
        return titlesT.get(index);
    }

    /** Sets the title of the record's cell, on its border; null removes it. */
    public void setT(int index, String s) {
        put(titlesT, index, s);
    }

    /** Gives the record's cell a button firing the action command; null removes it. */
    public void setActionB(int recordIndex, String action) {
        put(actionsB, recordIndex, action);
    }

    /** Gives the record's cell a check box firing the action command; null: no command. */
    public void setActionC(int recordIndex, String actionC) {
        put(actionsC, recordIndex, actionC);
    }

    public boolean getC(int recordIndex) {
        Boolean b = checksC.get(recordIndex);
        return b != null && b;
    }

    /** Checks or unchecks the check box of the record's cell, showing it. */
    public void setC(int recordIndex, boolean checked) {
        put(checksC, recordIndex, checked);
    }

    private <V> void put(Map<Integer, V> m, int rec, V value) {
        if (value != null) {
            m.put(rec, value);
        } else {
            m.remove(rec);
        }
        updateDecorations(rec - topLeft, rec);
    }

    /** The button of the cell if the cell is visible and has one, else null. */
    public AbstractButton getVisibleButtonB(int mlcIndex) {
        int k = getVisibleCellIndex(mlcIndex);
        return k >= 0 && buttonsB[k].isVisible() ? buttonsB[k] : null;
    }

    /** The check box of the cell if the cell is visible and has one, else null. */
    public AbstractButton getVisibleButtonC(int mlcIndex) {
        int k = getVisibleCellIndex(mlcIndex);
        return k >= 0 && buttonsC[k].isVisible() ? buttonsC[k] : null;
    }

    public int indexOfButtonB(AbstractButton b) {
        return indexOf(buttonsB, b);
    }

    public int indexOfButtonC(AbstractButton b) {
        return indexOf(buttonsC, b);
    }

    private int indexOf(AbstractButton[] a, AbstractButton b) {
        for (int k = 0; a != null && k < a.length; k++) {
            if (a[k] == b) {
                return topLeft + k;
            }
        }
        return -1;
    }

    /** A released button selects its cell. */
    protected void mouseReleasedOver(MolButton mc) {
        int i = indexOfButtonB(mc);
        if (i >= 0) {
            viewPanel.setSelectedCellIndex(i);
        }
    }

    //----SCROLLING AND KEYS----

    private void updateScrollBar() {
        if (scrollBar == null) {
            return;
        }
        int totalRows = (getNumRecords() + visibleCols - 1) / visibleCols;
        scrollBar.setValues(topLeft / visibleCols, visibleRows, 0, Math.max(totalRows, visibleRows));
        scrollBar.setVisible(totalRows > visibleRows);
        scrollBar.setUnitIncrement(1);
        scrollBar.setBlockIncrement(visibleRows);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        int row = topLeft / visibleCols + e.getWheelRotation() * getScrollBarRowIncrement();
        setScrollBarsValue(row, 0);
    }

    /** Moves the selected cell by the key, scrolling as needed; Enter opens it. */
    protected void keyPressed(int keyCode) {
        int n = getNumRecords();
        if (n == 0) {
            return;
        }
        int sel = selectedCell;
        if (keyCode == KeyEvent.VK_ENTER) {
            if (sel >= 0) {
                viewPanel.doubleClick(sel);
            }
            return;
        }
        int page = visibleRows * visibleCols;
        switch (keyCode) {
            case KeyEvent.VK_UP: sel = sel < 0 ? 0 : sel - visibleCols; break;
            case KeyEvent.VK_DOWN: sel = sel < 0 ? 0 : sel + visibleCols; break;
            case KeyEvent.VK_LEFT: sel = sel < 0 ? 0 : sel - 1; break;
            case KeyEvent.VK_RIGHT: sel = sel < 0 ? 0 : sel + 1; break;
            case KeyEvent.VK_HOME: sel = 0; break;
            case KeyEvent.VK_END: sel = n - 1; break;
            case KeyEvent.VK_PAGE_UP: sel = sel < 0 ? 0 : sel - page; break;
            case KeyEvent.VK_PAGE_DOWN: sel = sel < 0 ? 0 : sel + page; break;
            default: return;
        }
        sel = Math.max(0, Math.min(n - 1, sel));
        int row = sel / visibleCols, top = topLeft / visibleCols;
        if (row < top) {
            setScrollBarsValue(row, 0);
        } else if (row >= top + visibleRows) {
            setScrollBarsValue(row - visibleRows + 1, 0);
        }
        viewPanel.setSelectedCellIndex(sel);
    }

    public int getTopLeft() {
        return topLeft;
    }

    /** Shows the records from the given one on. */
    public void setTopLeft(int cellIndex) {
        cellIndex = Math.max(0, cellIndex - cellIndex % Math.max(1, visibleCols));
        if (cellIndex == topLeft) {
            return;
        }
        topLeft = cellIndex;
        updateVisibleCells(0);
        // the range too, as the record count may have grown since the bar was last set
        updateScrollBar();
    }

    public void setScrollBarsValue(int row, int col) {
        int totalRows = (getNumRecords() + visibleCols - 1) / visibleCols;
        row = Math.max(0, Math.min(row, totalRows - visibleRows));
        setTopLeft(row * visibleCols);
    }

    public int getScrollBarRowIncrement() {
        return 1;
    }

    public int[] getScrollBarsMax() {
        return new int[] {scrollBar != null ? scrollBar.getMaximum() : 0, 0};
    }

    public void setScrollBarsMax(int row, int col) {
        if (scrollBar != null) {
            scrollBar.setMaximum(row);
        }
    }

    public int[] getScrollBarsValue() {
        return new int[] {topLeft / visibleCols, 0};
    }

    public int[] getScrollBarsMin() {
        return new int[] {0, 0};
    }

    public boolean setSelectedCellIndex(int num) {
        if (viewPanel == null || !viewPanel.isSelectable()) {
            return false;
        }
        int old = selectedCell;
        selectedCell = num;
        repaintMolComponent(old);
        repaintMolComponent(num);
        return true;
    }

    public void unselectMoleculeCell(int cellIndex) {
        repaintMolComponent(cellIndex);
    }

    public int molCellIndexFromCellIndex(int num) {
        return num;
    }

    public int recordIndexFromCellIndex(int num) {
        return num;
    }

    public int recordIndexFromMolCellIndex(int num) {
        return num;
    }

    /** The cells show the main documents of the records, no field's molecule: null. */
    public String fieldKeyFromMolCellIndex(int i) {
        return null;
    }

    public int rowFromRecordIndex(int recIndex) {
        return recIndex / Math.max(1, visibleCols);
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return null;
    }

    public boolean hasVerticalScrollbar() {
        return scrollBar != null && scrollBar.isVisible();
    }
}
