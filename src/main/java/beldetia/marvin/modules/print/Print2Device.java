/*
 * Runs a printer print in two steps. initSettings builds a PrinterJob whose Printable is a
 * PrintPages for the mode, shows the platform dialog with this object's attribute set, and passes
 * the chosen page format to PrintPages so that PDF output and the preview lay out pages the same
 * way. doPrint then prints the prepared job once. The attribute set lives as long as the object,
 * so a later initSettings reopens the dialog with the earlier choices. doPrint does nothing unless
 * a successful initSettings came before it.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Prints the molecules of a panel on a printer chosen in the platform's
 * print dialog; the dialog's settings are kept for the next prints.
 */
public class Print2Device implements PrintControl {
    private final MolPanel panel;
    /**
     * Filled in by the print dialog and passed again to getPageFormat and print, so the job prints
     * with the settings chosen in the dialog.
     */
    private final PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
    private PrinterJob job;

    public Print2Device(MolPanel panel, UserSettings settings) {
        this.panel = panel;
    }

    public void initSettings(int printMode) throws CancelPrintException {
        // Cleared first so that a cancelled or failed setup leaves no earlier job for doPrint to
        // run.
        job = null;
        PrinterJob j = PrinterJob.getPrinterJob();
        j.setJobName("Molecules");
        // PrintPages may throw CancelPrintException here, for example in cell mode with no
        // selected cell, before any dialog opens.
        j.setPrintable(new PrintPages(panel, printMode));
        if (!showPrintDialog(j)) {
            throw new CancelPrintException("Printing cancelled");
        }
        // Stored statically, this page format is what PrintPages.getPageFormat returns to the PDF
        // writer and the preview.
        PrintPages.setPageFormat(j.getPageFormat(attributes));
        job = j;
    }

    /** Shows the platform's print dialog; false if cancelled. */
    protected boolean showPrintDialog(PrinterJob j) {
        return j.printDialog(attributes);
    }

    public void doPrint() {
        // Taking the job and clearing the field means each prepared job prints at most once.
        PrinterJob j = job;
        job = null;
        if (j == null) {
            return;
        }
        try {
            j.print(attributes);
        } catch (PrinterException ex) {
            // A PrinterException may wrap the real failure, so the cause's message is reported
            // when there is one.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            panel.getErrorDisplay().error("Cannot print: " + cause.getMessage(), ex);
        }
    }
}
