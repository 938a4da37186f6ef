package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

/**
 * The view handler that shows the records in a grid of cells, rows x cols
 * at a time, with a vertical scrollbar when there are more records. The
 * arguments (after "GridBagView:") name the data fields shown under each
 * molecule, separated by commas.
 */
public class GridBagView extends ViewHandler implements MDocStorage.Listener, MouseWheelListener {
    private static final long serialVersionUID = 1L;

    /** Cell size when the panel has no size yet. */
    private static final int DEFAULT_CELL_SIZE = 200;

    private final String args;
    private final String[] fieldKeys;
    private final MDocStorage storage;
    private final RecordFetcher recordFetcher;

    private transient ViewPanel viewPanel;
    private transient JPanel cellPanel;
    private transient JScrollBar scrollBar;
    private transient JProgressBar progressBar;
    private transient ViewCanvas[] canvases = new ViewCanvas[0];
    private transient JLabel[][] fieldLabels = new JLabel[0][];

    private final Map<Integer, MolPainter> painters = new HashMap<>();
    private final Map<Integer, DPoint3> centers = new HashMap<>();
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
                updateScrollBar();
            }
        }, null, sched, endRecord);
        storage.addListener(this);
    }

    public String getNameAndArgs() {
        return args != null ? "GridBagView:" + args : "GridBagView";
    }

    protected void destruct() {
        storage.removeListener(this);
        recordFetcher.cancelPreread();
        for (ViewCanvas c : canvases) {
            destroyViewCanvas(c);
        }
    }

    protected void init(ViewPanel panel, Window w) {
        this.viewPanel = panel;
        panel.setLayout(new BorderLayout());
        cellPanel = new JPanel(new GridBagLayout());
        cellPanel.setOpaque(false);
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollBar.addAdjustmentListener(e -> setTopLeft(e.getValue() * visibleCols));
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        recordFetcher.setProgressBar(progressBar);
        recordFetcher.setErrorDisplay(panel.getErrorDisplay());
        panel.add(cellPanel, BorderLayout.CENTER);
        panel.add(scrollBar, BorderLayout.EAST);
        panel.add(progressBar, BorderLayout.SOUTH);
        panel.addMouseWheelListener(this);
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                visibleCells(false);
            }
        });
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
    }

    protected void setMarvinCursor() {
        for (ViewCanvas c : canvases) {
            c.setCursor(viewPanel.getCurrentCursor());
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
            java.awt.EventQueue.invokeLater(() -> visibleCells(false));
        }
    }

    public void storageSizeFinalized(int storageSize) {
        if (viewPanel != null) {
            java.awt.EventQueue.invokeLater(this::updateScrollBar);
        }
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    public String[] readTextFieldValues(int recordIndex, String[] keys) {
        String[] v = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            v[i] = storage.getFieldAccessor().getField(recordIndex, keys[i]);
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

    protected void setWinScale(double scale) {
        throw new UnsupportedOperationException("placeholder: Navigate a cell, mark atoms, reset the view, detach a cell into a window (J5, J18)");
    }

    protected void setWinScale(int molNum, double scale) {
        throw new UnsupportedOperationException("placeholder: Navigate a cell, mark atoms, reset the view, detach a cell into a window (J5, J18)");
    }

    protected void setDetachable(boolean f) {
        detachable = f;
    }

    protected void setWinmode(int mode, int cellIndex) {
        throw new UnsupportedOperationException("placeholder: Navigate a cell, mark atoms, reset the view, detach a cell into a window (J5, J18)");
    }

    public Window getFrame(int molNum) {
        return null;
    }

    /** Shows the record's current document in its cell, if the cell is visible. */
    protected void updateRecord(int row) {
        ViewCanvas c = getCanvas(row);
        if (c != null) {
            fillCell(topLeftIndex(row), row);
        }
    }

    private int topLeftIndex(int row) {
        return row - topLeft;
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
    }

    protected void repaintText() {
        for (int k = 0; k < canvases.length; k++) {
            updateFieldLabels(k, topLeft + k);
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

    public ViewCanvas getCanvas(int cellIndex) {
        int k = cellIndex - topLeft;
        return (k >= 0 && k < canvases.length) ? canvases[k] : null;
    }

    public void updateVisibleCells(int fromRow) {
        for (int k = 0; k < canvases.length; k++) {
            fillCell(k, topLeft + k);
        }
    }

    protected void removeCellFromPanel(int num) {
        throw new UnsupportedOperationException("placeholder: Edit structure in a sketcher and get it back into the cell (J11)");
    }

    protected void addCanvasAgain(int i, int dir) {
        throw new UnsupportedOperationException("placeholder: Edit structure in a sketcher and get it back into the cell (J11)");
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

    /** Lays out the grid for the panel's rows and columns and fills the cells. */
    protected void visibleCells(boolean resetScale) {
        if (viewPanel == null) {
            return;
        }
        int n = getNumRecords();
        int cols = Math.max(1, viewPanel.getColumnCount());
        int rows = viewPanel.getRowCount0();
        if (rows <= 0) {
            int needed = Math.max(1, (n + cols - 1) / cols);
            int h = cellPanel.getHeight() > 0 ? cellPanel.getHeight() : viewPanel.getHeight();
            int fit = h > 0 ? Math.max(1, h / DEFAULT_CELL_SIZE) : needed;
            rows = Math.min(needed, fit);
        }
        visibleRows = rows;
        visibleCols = cols;
        int count = rows * cols;
        if (canvases.length != count) {
            buildCells(count);
        }
        setTopLeft(Math.min(topLeft, Math.max(0, ((n + cols - 1) / cols - rows) * cols)));
        updateScrollBar();
        updateVisibleCells(0);
    }

    private void buildCells(int count) {
        for (ViewCanvas c : canvases) {
            destroyViewCanvas(c);
        }
        cellPanel.removeAll();
        canvases = new ViewCanvas[count];
        fieldLabels = new JLabel[count][];
        int border = viewPanel.getBorderWidth();
        Color bc = viewPanel.getBorderColor();
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = gc.weighty = 1;
        for (int k = 0; k < count; k++) {
            ViewCanvas c = new ViewCanvas(viewPanel, null, new MolPainter(viewPanel.painterCommon), topLeft + k);
            c.setCursor(viewPanel.getCurrentCursor());
            canvases[k] = c;
            JPanel cell = new JPanel(new BorderLayout());
            cell.setOpaque(false);
            if (border > 0) {
                cell.setBorder(BorderFactory.createLineBorder(bc, border));
            }
            cell.add(c, BorderLayout.CENTER);
            if (fieldKeys.length > 0) {
                JPanel fields = new JPanel(new java.awt.GridLayout(fieldKeys.length, 1));
                fields.setOpaque(false);
                fieldLabels[k] = new JLabel[fieldKeys.length];
                for (int f = 0; f < fieldKeys.length; f++) {
                    JLabel l = new JLabel(" ", SwingConstants.CENTER);
                    Font font = viewPanel.getFieldFont(fieldKeys[f]);
                    if (font == null) {
                        font = viewPanel.getFieldFont(null);
                    }
                    if (font != null) {
                        l.setFont(font);
                    }
                    fieldLabels[k][f] = l;
                    fields.add(l);
                }
                cell.add(fields, BorderLayout.SOUTH);
            }
            gc.gridx = k % visibleCols;
            gc.gridy = k / visibleCols;
            cellPanel.add(cell, gc);
        }
        cellPanel.revalidate();
    }

    private Dimension cellSize() {
        int w = cellPanel.getWidth(), h = cellPanel.getHeight();
        if (w <= 0 || h <= 0) {
            return new Dimension(DEFAULT_CELL_SIZE, DEFAULT_CELL_SIZE);
        }
        int fh = fieldKeys.length * 16;
        return new Dimension(Math.max(1, w / visibleCols), Math.max(1, h / visibleRows - fh));
    }

    /** Shows record rec in visible cell k. */
    private void fillCell(int k, int rec) {
        if (k < 0 || k >= canvases.length) {
            return;
        }
        ViewCanvas c = canvases[k];
        MDocument doc = rec < getNumRecords() ? getCachedDocument(rec, 0) : null;
        MolPainter mp = painters.get(rec);
        if (doc != null && mp == null) {
            mp = viewPanel.createMolPainter(doc);
            painters.put(rec, mp);
        }
        c.readError = doc == null && viewPanel.isReadError(rec);
        c.setMolbg(null);
        c.setDocument(doc, doc != null ? mp : null, rec);
        c.setCenter(centers.get(rec));
        c.setReqSize(cellSize());
        c.setEnabled(rec < getNumRecords());
        updateFieldLabels(k, rec);
        c.repaint();
    }

    private void updateFieldLabels(int k, int rec) {
        if (k >= fieldLabels.length || fieldLabels[k] == null) {
            return;
        }
        String[] v = rec < getNumRecords() ? readTextFieldValues(rec, fieldKeys) : new String[fieldKeys.length];
        for (int f = 0; f < fieldKeys.length; f++) {
            fieldLabels[k][f].setText(v[f] != null ? v[f] : " ");
        }
    }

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
        if (scrollBar != null && scrollBar.getValue() != topLeft / visibleCols) {
            scrollBar.setValue(topLeft / visibleCols);
        }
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
