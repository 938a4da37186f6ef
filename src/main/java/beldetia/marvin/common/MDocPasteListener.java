package beldetia.marvin.common;

import beldetia.struc.MDocument;

/**
 * Told when documents are pasted into a cell.
 */
public interface MDocPasteListener {
    void mdocsPasted(MDocument[] docs, int cellIndex);
}
