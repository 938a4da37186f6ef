package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;

/**
 * An abstract class responsible for the <code>ViewCellHandler</code>- and
 * <code>ViewListHandler</code>-specific tasks. Could be regarded as an
 * internal class providing most functions of an <code>MDocumentView</code>
 * for internal use.
 *
 */

public abstract class ViewHandler implements Serializable {
    
    private boolean debug=false;
    private VisibleDocuments visibleDocs;
    
    
    /**
     * Returns a string containig the name of the
     * <code>ViewHandler</code> implementation class and the arguments of its
     * constructor. This enables the exact recreation of the ViewHandler
     * by applying the <code>createViewHandler()</code> method.
     */
    public abstract String getNameAndArgs();

    /**
     * Disables further loading from the molfile or SMILES. This prevents a view to load data
     * from the molfile or SMILES if the data source has changed. This method is
     * called automatically if the <code>MDocumentView</code> content is set by
     * setting the molecular document objects directly.
     */
    protected abstract void destruct();

    /**
     * initializes the <code>ViewHandler</code>.
     */
    protected abstract void init(ViewPanel viewPanel, Window w);

    /**
     * Sets the "Marvin" cursor of <code>ViewCanvas</code>es.
     */
    protected abstract void setMarvinCursor();

    /**
     * Reinitializes (re-creates) all transient objects.
     */
    protected abstract void initTransientC();

    /**
     * Returns <code>true</code> if the incremental data is loaded fully.
     */
    public abstract boolean isIncrementable();
    
    
    protected boolean getDebug() {
        return debug;
    }
    
    protected void setDebug(boolean debug) {
        this.debug = debug;
        SequentialScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.setDebug(debug);
        }
    }
    
    /**
     * Returns the storage, which contains the data.
     */
    public abstract MDocStorage getStorage();
    
    
    public abstract CellFiller getCellFiller();
    
    /**
     * Returns the scheduler executing and scheduling the loading tasks.
     * <code>null</code> if no sequential loading is used.
     */
    public SequentialScheduler getScheduler() {
        return getRecordFetcher().getScheduler();
    }
    
    
    public abstract RecordFetcher getRecordFetcher();
    
    /**
     * Returns the number of columns in the view cells.
     */
    public abstract int getColumnCount();

    /**
     * Returns the number of records that are displayed in a row.
     */
    public abstract int getNumRecordsInARow();

    public int getNumRecords() {
        MDocStorage storage = getStorage();
        if (storage != null) {
            MDocSource source = storage.getDocSource();
            int offset = storage.getOffset();
            int d = storage.getSize();
            int s = (source != null) ? (source.getRecordCountMax() - offset) : d;
            return Math.min(getRecordFetcher().getEndRecordIndex() - offset, s);
        }
        return 0;
    }
    
    /**
     * Sets the number of records displayed by the view.
     */
    protected abstract void setNumRecords(int n);
    
    
    protected abstract void storageSizeChanged(int storageSize, int oldSize);


    protected abstract void storageSizeFinalized(int storageSize);
    
    /**
     * Gets the total number of the displayed molecules in all records in this view.
     */
    public abstract int getNumMoleculesInRecord();


    /**
     * Returns an array containing the values of the selected fields from a
     * record.
     *
     * @param recordIndex  the index of the record.
     *
     * @param keys the keys of the fields.
     * @return     an array containing the values of the fields.
     */
    public abstract String[] readTextFieldValues(int recordIndex,
            String[] keys);


    /**
     * Sets the <code>MDocument</code> showed on the view in the <code>row</code>-th
     * row. This method marks the given row to be edited.
     *
     * @param  row  the index of the row. Starts with 0 up to
     * <code>getNumRecordsInARow()</code>-1.
     */
    protected abstract void setMainDocumentInRecord(int row,
            MDocument doc);


    /**
     * Sets an "empty" <code>MDocument</code> to the given <code>row</code>-th
     * row on the view.
     *
     * @param  row  the index of the row. Starts with 0 up to
     * <code>getNumRecordsInARow()</code>-1.
     */
    protected abstract void initMainDocumentInRecord(int row,
            boolean scaleIt);


    /**
     * Sets the <code>MDocument</code> in the <code>row</code>-th row of the view and
     * numbered <code>num</code> in this row. If this is a highlighted cell then starts
     * editing the new <code>MDocument</code>. Prefer to use the
     * <code>setMainDocumentInRecord</code> method if possible.
     *
     * @param  row  the index of the row. Starts with 0 up to
     * <code>getNumRecordsInARow()</code>-1.
     *
     * @param  num  the number of the cell in the row. Starts with 0 up to
     * <code>getNumMolsInSet()</code>-1.
     */
    protected abstract void setDocument(int row, int num,
            MDocument doc);


    /**
     * Returns the <code>MDocument</code> from the <code> row</code>-th row and
     * numbered <code>num</code> in the row. If this molecule does not exist
     * it returns null.
     *
     * @param  row  the index of the row. Starts with 0 and ends
     * in <code>getNumRecordsInARow()</code>-1
     *
     * @param  num  the index of the molucule in the row. Starts with 0 and ends
     * in <code>getNumMolsInSet()</code>-1
     */
    protected abstract MDocument getCachedDocument(int row, int num);


    /**
     * Returns the <code>MolPainter</code> showed in the i-th molecular cell.
     */
    public abstract MolPainter getMolPainter(int i);


    /**
     * Sets the <code>MolPainter</code> showed in the <code>row</code>-th
     * row and in the <code>num</code>-th cell in the row. The
     * <code>molPainter</code> parameter should be the result of the
     * <code>MolPainterFactory. getMolPainter()</code> object.
     *
     * @param  row  the index of the row. Starts with 0 ends
     * on <code>getNumRecordsInARow()</code>-1.
     *
     * @param  num  the index of the cell in the row. Starts with 0 ends
     * on <code>getNumMolsInSet()</code>-1.
     */
    protected abstract void setMolPainter(int row, int num,
            MolPainter molPainter);


    /**
     * Sets the <code>MolPainter</code> showed in the i-th cell.
     */
    public final void setMolPainter(int i, MolPainter molPainter) {
        int row = recordIndexFromMolCellIndex(i);
        int num = i - row * getNumMoleculesInRecord();
        setMolPainter(row, num, molPainter);
    }


    /**
     * Sets the center of the molecule displayed in the selected molecular
     * cell of the view. The coordinates of the molecule are translated to the
     * center of this point.
     *
     * @param  dp    the point in the selected cell of the view,
     * where the center of the molecule should be translated to.
     * @param cellIndex the molecular cell index.
     */
    public abstract void setMolCenter(int cellIndex, DPoint3 dp);


    /**
     * Returns the center of the molecule displayed in the selected molecular
     * cell of the view.
     *
     * @param  cellIndex the molecular cell index.
     * @return the center of the molecule displayed in the selected label.
     */
    public abstract DPoint3 getMolCenter(int cellIndex);


    /**
     * Runs the <code>molLoaded</code> method of the mark handled by the
     * <code>ViewMolHandler</code>.
     */
    protected abstract void molLoaded(MDocument doc,
            int cellIndex);


    protected abstract void setValueAt(Object value, int row, String key);


    /**
     * Sets the scaling factor showed for the atoms set in an atom set as string.
     *
     * @param  row  the index of the row.
     * @param  molNum  the index of the label in the row.
     */
    public abstract void setAtomSetSeq(int row, int molNum,
            int seq);


    /**
     * Sets the scaling factor showed for the bond <code>bondnum</code> in the
     * bond set in the <code>molNum</code> cell of the <code>row</code> row.
     * @param  row  the index of the row.
     * @param  molNum  the index of the label in the row.
     * @param  bondnum  the number of the bond.
     */
    public abstract void setBondSetSeq(int row, int molNum,
            int seq, int bondnum);


    public abstract void setBondSetSeqAll(int row, int molNum);


    /**
     * Sets the scaling factor of the whole <code>MolComponent</code>s in all
     * cells in the <code>Jsetcanvas</code>.
     */
    protected abstract void setWinScale(double scale);


    /**
     * Sets the scaling factor of the whole <code>MolComponent</code> in the selected
     * label of the <code>Jsetcanvas</code>.
     *
     * @param  molNum  the index of the molecular cell.
     * @param  scale  the new scaling factor.
     */
    protected abstract void setWinScale(int molNum, double scale);


    protected abstract void setDetachable(boolean f);


    protected abstract void setWinmode(int row,
            int molNum);


    /**
     * Returns the frame where the <code>MolComponent</code> displayed
     * in detachable mode. If the frame does not exist, it creates.
     *
     * @param  molNum  the index of the molecular cell.
     * @return  the frame displaying the enlarged molecule.
     */
    public abstract Window getFrame(int molNum);


    /**
     * This method must be called after
     * doing any modification of the structure/fields of the record given via
     * <code>row</code>. Updates (repaints)
     * the canvas with positive rowNum
     * after setting the atomlabel of one
     * atom from specified set
     */
    protected abstract void updateRecord(int row);


    /**
     * Updates only one cell. Faster then  the <code>repaint()</code>.
     */
    protected abstract void repaintMolComponent(int num);
    
    /**
     * Updates the screen according to changes in the bond or atom set of
     * record
     */
    protected abstract void repaintMols();


    /**
     * Updates all labels with positive rowNum
     * (repaints all strings/labels on the canvas)
     * --
     * This is a heavyweight activity that,
     * may update all cells
     * --
     */
    protected abstract void repaintText();


    protected abstract void setVisibleSize(int x, int y);


    public abstract void setAnimated(int num, boolean f);


    /**
     * Returns the ViewCanvas existing for the specified cell
     * or return null if the cell is off the margins or if
     * the ViewCanvas is not yet existin (again
     * the off-the-screen position)
     */
    public abstract ViewCanvas getCanvas(int cellIndex);


    protected void setTableContentsEnabled(boolean f) {}


    public VisibleDocuments getVisibleDocs() {
        return visibleDocs;
    }
    
    public void setVisibleDocs(VisibleDocuments visibleDocs) {
        this.visibleDocs = visibleDocs;
    }
    
    
    public abstract void updateVisibleCells(int fromX);


    protected abstract void removeCellFromPanel(int num);


    protected abstract void addCanvasAgain(int i,int dir);


    /**
     * Returns the number of the visible record rows in the view.
     */
    public abstract int getVisibleRows();


    public abstract int getVisibleCols();
    

    /**
     * Returns the index of the cell displayed at the given absolute position in
     * the view. Currently not implemented for a given instance of a ViewHandler,
     * but for future possible enhancements.
     *
     * @param absoluteCellIndex the absolute position of the cell in the view
     *
     * @return the position of the cell in the current view
     */
    public int getVisibleCellIndex(int absoluteCellIndex) {
        return -1;
    }
    

    /**
     * Returns the absolute cell index for a visible one. Currently not
     * implemented for a given instance of a ViewHandler,
     * but for future possible enhancements. 
     *
     * @param visibleCellIndex the position of the visible cell in the current
     * view
     *
     * @return the absolute position of the cell in the view
     */
    public int getAbsoluteCellIndex(int visibleCellIndex) {
        return -1;
    }


    public void setBorderWidth(int borderWidth) {}


    public String getL(int recordIndex) {
        return null;
    }
    
    
    public void setL(int recordIndex, String label) {}


    public void setActionB(int recordIndex, String action) {}


    public void setActionC(int recordIndex, String actionC) {}


    public boolean getC(int recordIndexFromCellIndex) {
        return false;
    }
    

    public void setC(int recordIndexFromCellIndex, boolean checked) {}
    

    public String getT(int index) {
        return null;
    }
    

    public void setT(int index, String s) {}
    

    public AbstractButton getVisibleButtonB(int mlcIndex) {
        return null;
    }


    public AbstractButton getVisibleButtonC(int mlcIndex) {
        return null;
    }


    public int indexOfButtonC(AbstractButton bC) {
        return -1;
    }


    public int indexOfButtonB(AbstractButton b) {
        return -1;
    }
    

    public void unsetWinmode(int row, MolPainter painter, double scale) {}


    /**
     * Marks the number of the record of the <code>visibleCell</code>-th visible cell
     * whose data is displayed. In this case the cell can display the data of
     * the next record as well. Marks the whole cell (all records) if
     * <code>curentCollection</code> is -1.
     * @param visibleCell  the index of the visible Cell starting from 0.
     */
    protected void setVisibleCell(int visibleCell) {}
    

    public void setVisibleCanvas(MolPainterCommon mpc, int num, int dir) {}
    

    protected abstract void visibleCells(boolean f);
    

    /**
     * A vizsgált viewHandlernek nyilatkozni kell, hogy
     * menetközben melyik cella kiütésével foglalkozna...
     */
    protected void mouseReleasedOver(MolButton mc) {}

    /**
     * Selects (or unselects) the cell when the Ctrl key is pressed.
     * If the Ctrl key is pressed and the pointer is over a cell, then
     * the <code>notifyOnSelection()</code> method of this cell is called.
     */
    protected abstract void keyPressed(int keyCode);


    /**
     * Returns the index of the visible molecule displayed in the top-left 
     * corner of the canvas.
     */
    public abstract int getTopLeft();
    
    /**
     * Sets the index of the visible molecule displayed in the top-left 
     * corner of the canvas.
     */
    public abstract void setTopLeft(int cellIndex);
    
    
    /**
     * Sets the maximum value of the vertical scrollbar the view
     * has. Typically called in the <code>ViewHandler</code> if
     * the layout of the canvas is modified.
     */
    public void setVerticalScrollBarMaximum(int maximum) {}
    
    /**
     * Sets the values of the scrollbars the view has.
     */
    public abstract void setScrollBarsValue(int row, int col);

    /**
     * Returns the scroll increment used as the mouse wheel row increment
     */
    public abstract int getScrollBarRowIncrement();

    /**
     * Returns current maximum values of scrollbars the view has.
     */
    public abstract int[] getScrollBarsMax();

    /**
     * Sets maximum values of the scrollbars the view has.
     */
    public abstract void setScrollBarsMax(int row, int col);

    public int[] getScrollBarsMin() {
        return new int[] {-1, -1};
    }
    
    public int[] getScrollBarsValue() {
        return new int[] {-1, -1};
    }


    public abstract boolean setSelectedCellIndex(int num);


    /**
     * Notifies the <code>ViewCellHandler</code> that the <code>cellIndex</code>-th cell
     * has been unselected within the <code>ViewList</code> -- e.g. the owner
     * of the <code>MDocument</code> is deleted from the <code>MDocStorage</code>.
     * @param cellIndex the cell index starting from 0.
     */
    public abstract void unselectMoleculeCell(int cellIndex);


    /**
     * Gets the molecular cell index the view should display using the index
     * the view cell internally. Overridden in the <code>ViewListHandler</code>.
     */
    public abstract int molCellIndexFromCellIndex(int num);


    public abstract int recordIndexFromCellIndex(int num);


    public abstract int recordIndexFromMolCellIndex(int num);


    public abstract String fieldKeyFromMolCellIndex(int i);


    public abstract int rowFromRecordIndex(int recIndex);


    public int getCellCount() {
        return 0;
    }
    
    public double getBestTabScale(int mlcIndex,int windowSize) {
        return -1.0;
    }
    
    protected static void destroyViewCanvas(ViewCanvas vc) {
        vc.removeFromListeners();
    }
    
    protected void handlePropertyChange(PropertyChangeEvent evt, Component source) {
        String name = evt.getPropertyName();
        Object v = evt.getNewValue();
        if (evt.getSource() == source) {
            if (name.equals("windowClosing")) {
                String s = v.toString();
                try {
                    int i = -1;
                    if (s.startsWith("sketchInView")) {
                        String numstr = s.substring(12);
                        i = Integer.parseInt(numstr);
                    } else if (s.startsWith("EditMolfileFrame-import")) {
                        String numstr = s.substring(23);
                        i = Integer.parseInt(numstr);
                    }

                    if (i >= 0) {
                        getStorage().setFixed(i);
                    }
                } catch (NumberFormatException ex) {
                    ;
                }
            }
        }
    }
    
    public abstract String getMultiPageSupportedPrintProviderClassName();

    public abstract boolean hasVerticalScrollbar();
}
