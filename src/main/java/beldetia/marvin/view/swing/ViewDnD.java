package beldetia.marvin.view.swing;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

/**
 * Drag and drop of a viewer cell (module <code>view.swing.ViewDnD</code>, run by
 * {@link beldetia.marvin.common.swing.DnD}): a drag from the cell in translate
 * mode exports its molecule as MRV text, when the panel is draggable (the
 * cell's view goes back to where the drag began); a
 * dropped file or molecule text is loaded into the cell, when the panel's
 * import is enabled.
 */
public class ViewDnD extends MarvinModule {
    /** The format of dragged molecules. */
    private static final String FORMAT = "mrv";

    private ViewCanvas canvas;
    private ViewPanel panel;

    /** Takes {canvas, panel}, or imports a Transferable (returns Boolean). */
    public Object modfunc(Object arg) {
        if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            canvas = (ViewCanvas) a[0];
            panel = (ViewPanel) a[1];
            return null;
        }
        return Boolean.valueOf(importData((Transferable) arg));
    }

    /** "drag": the Transferable of the cell's molecule or null; "canImport": Boolean. */
    public Object getSomething(Object what) {
        if ("canImport".equals(what)) {
            return Boolean.valueOf(panel.isImportEnabled());
        } else if ("drag".equals(what)) {
            MDocument doc = canvas.getDocument();
            if (!panel.isDraggable() || doc == null || doc.isEmpty()
                    || !Boolean.TRUE.equals(canvas.callback("canbeDnDdrag", null))) {
                return null;
            }
            Object t = canvas.callback("getSavedTransform", null);
            if (t != null) {
                canvas.callback("setTransform", t); // undo the translation of the drag in the cell
            }
            return new StringSelection(doc.getPrimaryMolecule().toFormat(FORMAT));
        }
        return null;
    }

    /**
     * Loads the first dropped file, or the dropped text, into the canvas's
     * record; false if the panel's import is disabled or there is nothing to load.
     */
    private boolean importData(Transferable t) {
        if (!panel.isImportEnabled()) {
            return false;
        }
        String mol = null;
        try {
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                mol = files.isEmpty() ? null : ((File) files.get(0)).getPath();
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                mol = ((String) t.getTransferData(DataFlavor.stringFlavor)).trim();
            }
        } catch (Exception ex) {
            panel.getErrorDisplay().error("Cannot take the dropped data: " + ex.getMessage(), ex);
            return false;
        }
        if (mol == null || mol.isEmpty()) {
            return false;
        }
        int rec = canvas.getCellIndex() / panel.getViewHandler().getNumMoleculesInRecord();
        panel.setM(rec, mol, null);
        return true;
    }
}
