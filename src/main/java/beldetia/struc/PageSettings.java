package beldetia.struc;

import java.io.Serializable;

/**
 * The page layout of a document: single page unless multi-page is enabled,
 * then rows x columns of pages of the given size (in Angstroms, in the
 * molecule's xy plane), one of which is selected.
 */
public class PageSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean multiPageEnabled;
    private int rowCount = 1;
    private int columnCount = 1;
    private double width = 20;
    private double height = 28;
    private int selectedPage;

    public boolean isMultiPageEnabled() {
        return multiPageEnabled;
    }

    public void setMultiPageEnabled(boolean e) {
        multiPageEnabled = e;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int n) {
        rowCount = n;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int n) {
        columnCount = n;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double w) {
        width = w;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double h) {
        height = h;
    }

    /** The number of pages: rows x columns. */
    public int getPageCount() {
        return rowCount * columnCount;
    }

    /** The selected page, 0-based, counted by rows from the top left. */
    public int getSelectedPage() {
        return selectedPage;
    }

    public void setSelectedPage(int p) {
        selectedPage = p;
    }

    public PageSettings cloneSettings() {
        PageSettings p = new PageSettings();
        p.multiPageEnabled = multiPageEnabled;
        p.rowCount = rowCount;
        p.columnCount = columnCount;
        p.width = width;
        p.height = height;
        p.selectedPage = selectedPage;
        return p;
    }
}
