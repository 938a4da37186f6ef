package beldetia.marvin.util;

/**
 * A print device: set up for a print mode (0 the selected cell, 1 the visible
 * cells, 2 all records), then print.
 */
public interface PrintControl {
    void initSettings(int printMode) throws CancelPrintException;

    void doPrint();
}
