package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.List;

/**
 * Buffers the state of a document view.
 */
class StoredRecord {
    
    private int state;
    private boolean dirty;

    private MDocument document;
    private MDocument documents[];
    private String labels[];
    private MolPainter painters[];
    private DPoint3 points[];
    private int imatrix1[][], imatrix2[][];
    private List[] lists;

    private String[] names;
    private String[] titles;
    private boolean[] flags;

    /**
     * Constructor.
     * @param d the Document to store
     */
    public StoredRecord( MDocument d ){
        state = 0;
        dirty = false;

        document = d;

        documents = null;
        labels = null;
        points = null;
        imatrix1 = imatrix2 = null;
        lists = null;
    }

    /**
     * Tells if the data storage is empty.
     * @return true if the data storage is empty, false if not
     */
    public boolean isEmpty(){
        return (state == 0) && (!dirty) &&
            (document == null) && (documents == null) &&
            (labels == null) && (painters == null) &&
            (points == null) &&
            (imatrix1 == null) && (imatrix2 == null) &&
            (lists == null);
    }

    /**
     * Empties the storage
     */
    public void clear(){
        document = null;
        documents = null;
        labels = null;
        painters = null;
        points = null;
        imatrix1 = imatrix2 = null;
        lists = null;

        state = 0;
        dirty = false;
    }

    /**
     * Returns the stored state
     * @return the state value
     */
    public int getState(){
        return state;
    }

    /**
     * Sets the stored state
     * @param state the state value
     */
    public void setState( int state ){
        this.state = state;
    }

    
    /**
     * Tells if this record is dirty
     * @return true if this record is dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks this record as dirty
     */
    public void markDirty() {
        dirty = true;
    }


    /**
     * Returns the saved document, or null if it's empty
     * @return the saved document
     */
    public MDocument getDocument(){
        return document;
    }

    /**
     * Sets the document to save.
     * @param d the document to save
     */
    public void setDocument( MDocument d ){
        document = d;
    }

    /**
     * Returns the saved documents, or null if it's empty
     * @return the saved documents
     */
    public MDocument[] getDocuments(){
        return documents;
    }

    /**
     * Sets the documents to save.
     * @param docs the documents to save
     */
    public void setDocuments( MDocument[] docs ){
        documents = docs;
    }

    /**
     * Returns the saved labels, or null if it's empty
     * @return the saved labels
     */
    public String[] getLabels(){
        return labels;
    }

    /**
     * Sets the labels to save.
     * @param labels the labels to save
     */
    public void setLabels( String[] labels ){
        this.labels = labels;
    }

    /**
     * Returns the saved molecule painters, or null if it's empty
     * @return the saved molecule painters
     */
    public MolPainter[] getPainters(){
        return painters;
    }

    /**
     * Sets the molecule painters to save.
     * @param painters the molecule painters to save
     */
    public void setPainters( MolPainter[] painters ){
        this.painters = painters;
    }
    
    
    /**
     * Returns the saved points, or null if it's empty
     * @return the saved points
     */
    public DPoint3[] getPoints(){
        return points;
    }

    /**
     * Sets the points to save.
     * @param points the points to save
     */
    public void setPoints( DPoint3[] points ){
        this.points = points;
    }
    
    /**
     * Returns the first saved int matrix, or null if it's empty
     * @return the first saved int matrix
     */
    public int[][] getIntMatrix1(){
        return imatrix1;
    }

    /**
     * Sets the first int matrix to save.
     * @param imatrix the matrix to save
     */
    public void setIntMatrix1( int[][] imatrix ){
        this.imatrix1 = imatrix;
    }

    /**
     * Returns the second saved int matrix, or null if it's empty
     * @return the second saved int matrix
     */
    public int[][] getIntMatrix2(){
        return imatrix2;
    }

    /**
     * Sets the second int matrix to save.
     * @param imatrix the matrix to save
     */
    public void setIntMatrix2( int[][] imatrix ){
        this.imatrix2 = imatrix;
    }

    /**
     * Returns the saved array of Lists, or null if it's empty
     * @return the saved lists
     */
    public List[] getLists(){
        return lists;
    }
    
    /**
     * Sets the lists to save.
     * @param lists the lists to save
     */
    public void setLists( List[] lists ){
        this.lists = lists;
    }
    
    
    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public String[] getTitles() {
        return titles;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }
    
    public boolean[] getFlags() {
        return flags;
    }
    
    public void setFlags(boolean[] flags) {
        this.flags = flags;
    }
}
