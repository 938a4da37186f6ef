/*
 * Holds the documents of a run of consecutive records, starting at recordIndex and as long as the
 * array; stores outside that run are dropped and reads outside it return null.
 */
package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

public class VisibleDocuments {
    private int recordIndex;
    private MDocument[] documents;
    
    public VisibleDocuments(int recordIndex, MDocument[] documents) {
        this.recordIndex = recordIndex;
        this.documents = documents;
    }
    
    public int getRecordIndex() {
        return recordIndex;
    }
    
    public int getNumDocuments() {
        return documents.length;
    }
    
    public boolean isVisibleRecord(int i) {
        // The range is half-open: with recordIndex 10 and three documents, records 10, 11 and 12
        // are visible and 13 is not.
        return i >= recordIndex && i < recordIndex + documents.length;
    }
    
    public void store(int i, MDocument doc) {
        if (i >= recordIndex && i < recordIndex + documents.length) {
            documents[i - recordIndex] = doc;
        }
    }
    
    public MDocument getMainDocument(int i) {
        if (isVisibleRecord(i)) {
            return documents[i - recordIndex];
        }
        return null;
    }
    
    public String toString() {
        String s = super.toString();
        int lastDot = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer((lastDot >= 0) ? s.substring(lastDot + 1) : s);
        sb.append('[');
        sb.append(recordIndex);
        sb.append('-');
        // The printed end is inclusive, so an empty array starting at 10 prints [10-9].
        sb.append(recordIndex + documents.length - 1);
        sb.append(']');
        return sb.toString();
    }
}
