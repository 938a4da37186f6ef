package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;

/**
 * Prints the molecules of a panel.
 */
public class PrintPreview implements PrintControl {
    private final MolPanel panel;

    public PrintPreview(MolPanel panel) {
        this.panel = panel;
    }

    public void initSettings(int printMode) throws CancelPrintException {
        throw new UnsupportedOperationException("placeholder: Print to a printer, to PDF, and to a preview (J15)");
    }

    public void doPrint() {
        throw new UnsupportedOperationException("placeholder: Print to a printer, to PDF, and to a preview (J15)");
    }
}
