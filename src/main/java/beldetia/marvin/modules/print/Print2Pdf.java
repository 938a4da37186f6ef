/*
 * Prints to a PDF file in two steps. initSettings builds the PrintPages for the print mode, which
 * throws if there is nothing to print, and then asks for the target file. doPrint writes the pages
 * once and reports IO failures on the panel's error display. The PDF uses the page format that
 * PrintPages holds from the last printer dialog, or the default page. doPrint does nothing unless
 * a successful initSettings came before it.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Prints the molecules of a panel into a PDF file chosen in a file chooser.
 */
public class Print2Pdf implements PrintControl {
    private final MolPanel panel;
    private PrintPages pages;
    private File file;

    public Print2Pdf(MolPanel panel) {
        this.panel = panel;
    }

    public void initSettings(int printMode) throws CancelPrintException {
        // Cleared first so that a cancelled file choice leaves nothing from an earlier call for
        // doPrint to write.
        pages = null;
        // Built before the file dialog, so a print with nothing to print fails without asking for
        // a file.
        PrintPages p = new PrintPages(panel, printMode);
        File f = chooseFile();
        if (f == null) {
            throw new CancelPrintException("Printing cancelled");
        }
        file = f;
        pages = p;
    }

    /** Asks for the PDF file; null if cancelled. */
    protected File chooseFile() {
        JFileChooser fc = new JFileChooser(panel.getSaveCwdFromUserSettings());
        fc.setDialogTitle("Print to PDF");
        fc.setFileFilter(new FileNameExtensionFilter("PDF (*.pdf)", "pdf"));
        if (fc.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
            return null;
        }
        File f = fc.getSelectedFile();
        // Appends the extension when it is missing, so "mols" becomes "mols.pdf". "A.PDF" is kept
        // because the check ignores case. The overwrite question then asks about this final name.
        if (!f.getName().toLowerCase().endsWith(".pdf")) {
            f = new File(f.getPath() + ".pdf");
        }
        if (f.exists() && JOptionPane.showConfirmDialog(panel, f.getName() + " already exists. Overwrite it?",
                "Print to PDF", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return null;
        }
        // The folder is remembered only after the file has been accepted, including any overwrite
        // confirmation.
        panel.setSaveCwdToUserSettings(f.getAbsoluteFile().getParentFile());
        return f;
    }

    public void doPrint() {
        // Taking the pages and clearing the field means each prepared print is written at most
        // once.
        PrintPages p = pages;
        pages = null;
        if (p == null) {
            return;
        }
        try {
            p.writePdf(file);
        } catch (IOException ex) {
            panel.getErrorDisplay().error("Cannot write " + file + ": " + ex.getMessage(), ex);
        }
    }
}
