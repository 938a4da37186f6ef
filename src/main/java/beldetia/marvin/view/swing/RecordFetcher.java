/*
 * Runs every read of one MDocStorage through a single SequentialScheduler: visible-range fetches,
 * caller-supplied access tasks, and a background preread that counts records. Each queued access
 * cancels the preread through the shared progress monitor's flag and then runs while holding
 * prereadLock. When the access finishes, a new preread is queued if the document source still has
 * records to read. Fetched documents go to the ViewHandler as a VisibleDocuments set, listeners
 * are notified on the scheduler thread, and the cell repaint is posted to the AWT event thread.
 * setProgressBar must be called before a preread runs, because it creates the monitor that the
 * preread task uses without a null check.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Performs record fetch operations by delegating the specific methods to the given MDocStorage.
 * All tasks are run through a SequentialScheduler.
 */
public class RecordFetcher {
    protected MDocStorage docStorage;
    
    /** optional progress display for progressive fetch progress such as overall count/file size reads */
    protected JProgressBar progressBar = null;
    /** may be null */
    protected ErrorDisplay errorDisplay = null;
    /** all the queued tasks are submitted to this scheduler */
    protected SequentialScheduler scheduler;
    
    /**
     * Passed to countRecords, and run once more after counting completes.
     */
    protected Runnable scrollBarUpdater;
    /**
     * Run on the event thread after every scheduled cell update, whether or not the cells were
     * actually refreshed.
     */
    protected Runnable guiUpdater;
    /**
     * Holds the shared cancel flag: cancelPreread sets it and the preread task clears it when it
     * starts. It is null until setProgressBar is called.
     */
    protected SpreadsheetProgressMonitor prereadProgressMonitor;
    /**
     * Used to synchronize doc source access.
     */
    protected Object prereadLock = new Object();
    /**
     * Built once in the constructor and queued again each time startPrereadIfNeeded finds unread
     * input.
     */
    private Runnable prereadTask;
    /**
     * Row range of the latest fetch request. An identical request is dropped, and a queued fetch
     * whose start row no longer matches is skipped as outdated.
     */
    private int lastStartRow = -1;
    private int lastEndRow = -1;
    
    private Runnable onPrereadStart = null;
    private Runnable onPrereadEnd = null;
    
    /**
     * Read by the preread task when it runs, so setEndRecordIndex takes effect from the next
     * preread.
     */
    private int endRecordIndex = Integer.MAX_VALUE;
    
    public interface Listener {
        /**
         * Called inside the synchronized block where records are read,
         * after the document storage listeners have been restored.<br><br>
         *
         * WARNING!!! If there are multiple document storages fetching the records
         * in parallel, this method should be thread-safe!
         */
        public void recordsRetrieved(MDocStorage storage, VisibleDocuments old_docs, VisibleDocuments new_docs);
    }
    
    
    private List listeners; // Listener objects
    
    
    /**
     * Creates a RecordFetcher operating on the given document storage.
     */
    public RecordFetcher(MDocStorage doc_storage, Runnable tentative_scrollbar_updater, Runnable gui_updater,
                         SequentialScheduler scheduler, int end_record)
    {
        docStorage = doc_storage;
        this.scheduler = (scheduler != null) ? scheduler : new SequentialScheduler();
        endRecordIndex = end_record;
        scrollBarUpdater = tentative_scrollbar_updater;
        guiUpdater = gui_updater;
        prereadTask = new Runnable() { public void run() {
            // Each listener field is read once into a local, so a concurrent setPrereadListeners
            // cannot change it between the null check and the call.
            Runnable on_start = onPrereadStart;
            if (on_start != null) EventQueue.invokeLater(on_start);
            // Clears the cancel left by the access that preceded this run, so it does not carry
            // over.
            prereadProgressMonitor.setCanceled(false);
            try {
                docStorage.countRecords(prereadProgressMonitor, 500, scrollBarUpdater, endRecordIndex);
            }
            catch (IOException ex) {
                if (errorDisplay != null)
                    errorDisplay.error("Read error after molecule " + docStorage.getSize() + ":\n" + ex.getMessage(), ex);
                // On a read error the scrollbar updater and onPrereadEnd are not run.
                return;
            }
            // Setting the value to the maximum makes setProgressValue clear the bar's value and
            // text.
            prereadProgressMonitor.setProgressValue(prereadProgressMonitor.getMaximum());
            if (scrollBarUpdater != null) scrollBarUpdater.run();
            Runnable on_end = onPrereadEnd;
            if (on_end != null) EventQueue.invokeLater(on_end);
        } };
    }
    
    
    
    public void setPrereadListeners(Runnable onStart, Runnable onEnd) {
        onPrereadStart = onStart;
        onPrereadEnd = onEnd;
    }
    
    public void addListener(Listener l) {
        // The list is created lazily, and a listener already present is not added twice.
        if (listeners == null) listeners = new ArrayList();
        if ( ! listeners.contains(l)) listeners.add(l);
    }
    
    public void removeListener(Listener l) {
        if (listeners != null) listeners.remove(l);
    }
    
    
    public void setEndRecordIndex(int end_record) {
        endRecordIndex = end_record;
    }
    
    public int getEndRecordIndex() {
        return endRecordIndex;
    }
    
    
    
    public void setProgressBar(JProgressBar bar) {
        progressBar = bar;
        // Each call replaces both the monitor and the lock object.
        prereadProgressMonitor = new SpreadsheetProgressMonitor(progressBar);
        prereadLock = new Object();
    }
    
    public void setErrorDisplay(ErrorDisplay ed) {
        errorDisplay = ed;
    }
    
    
    
    public SequentialScheduler getScheduler() {
        return scheduler;
    }
    
    
    /////////
    //
    // MDOCSOURCE PREREAD CONTROL
    //
    ///////
    
    
    public void startPrereadIfNeeded() {
        MDocSource source = docStorage.getDocSource();
        // Nothing is queued when there is no source or the source has been read to its end.
        boolean is_aborted = (source == null) || (source.isEndReached());
        if (is_aborted) {
            return;
        } else {
            scheduler.invokeLater(prereadTask, Integer.MAX_VALUE, "preread");
        }
    }
    
    
    
    
    public void enqueueAccess(Runnable mover, int priority, String debug_info, ViewHandler h) {
        cancelPreread();
        scheduler.invokeLater(withPrereadGuard(mover), priority, debug_info);
    }
    
    public void enqueueAccessAndWait(Runnable mover, ViewHandler h) throws InterruptedException, InvocationTargetException {
        cancelPreread();
        scheduler.invokeAndWait(withPrereadGuard(mover));
    }
    
    
    /**
     * Cancels once before waiting for the lock and again after taking it. Every lock holder ends
     * by calling startPrereadIfNeeded, so a preread may have been queued while this task waited.
     */
    private Runnable withPrereadGuard(final Runnable delegate_task) {
        return new Runnable() { public void run() {
            cancelPreread();
            synchronized (prereadLock) {
                cancelPreread();
                try {
                    delegate_task.run();
                } catch (Exception ex) {
                    // The exception is printed and not rethrown, so the finally block still
                    // requeues the preread and the task returns normally.
                    ex.printStackTrace();
                } finally {
                    startPrereadIfNeeded();
                }
            } //end sync
        } };
    }
    
    
    public void enqueueFetching(ViewHandler handler, int first_record, int last_record) {
        final int start_row = handler.rowFromRecordIndex(first_record);
        final int end_row = handler.rowFromRecordIndex(last_record);
        // Repeated requests for the same rows, for example from several scroll events, are
        // ignored.
        if (start_row == lastStartRow && end_row == lastEndRow) return;
        lastStartRow = start_row;
        lastEndRow = end_row;
        
        cancelPreread();
        // first_record serves as the task's priority, as the index checked against the record
        // count, and as the key that scheduleCellUpdate matches.
        this.scheduler.invokeLater(new Runnable() { public void run() {
            MDocSource source = docStorage.getDocSource();
            // Example: getRecordCountMax 1000 with offset 200 gives 800. A request starting at
            // record 850 is then dropped once the source reports its end.
            int record_count = (source != null) ? source.getRecordCountMax() - docStorage.getOffset() : docStorage.getSize();
            boolean read_past_reached = first_record >= record_count && ((source == null) || source.isEndReached());
            // lastStartRow changes when a newer request arrives before this task runs.
            if (read_past_reached || start_row != lastStartRow) {
                return; // request outdated
            }
            cancelPreread();
            
            synchronized (prereadLock) {
                cancelPreread();
                
                if (first_record < record_count) {
                    // Example: records 10 to 19 give a 10-slot array indexed from zero.
                    MDocument[] docs = new MDocument[last_record - first_record + 1];
                    // Listeners are captured before reading and restored in finally on every path.
                    // The Listener contract promises that recordsRetrieved runs after this
                    // restore.
                    MDocStorage.Listener[] old_ls = docStorage.getListeners();
                    try {
                        for (int i = first_record; i <= last_record; i++) docs[i - first_record] = docStorage.getMainDoc(i);
                    }
                    catch (MDocStorage.RecordUnavailableException ignored) {
                        // the remaining documents stay unset
                    }
                    catch (IOException ex) {
                        if (errorDisplay != null) errorDisplay.error("Read error after molecule " + docStorage.getSize() + ":\n" + ex.getMessage(), ex);
                        // Returns while still inside the lock, without requeueing the preread.
                        return;
                    }
                    finally {
                        docStorage.setListeners(old_ls);
                    }
                    VisibleDocuments old_vd = handler.getVisibleDocs();
                    VisibleDocuments vd = new VisibleDocuments(first_record, docs);
                    handler.setVisibleDocs(vd);
                    if (listeners != null) for (int i = 0; i < listeners.size(); i++) ((Listener) listeners.get(i)).recordsRetrieved(docStorage, old_vd, vd);
                    scheduleCellUpdate(handler, first_record);
                }
                // Also runs when the requested range lies beyond the current record count.
                startPrereadIfNeeded();
            }
        } }, first_record, "update visible cells");
    }
    
    
    public void cancelPreread() {
        // Only raises the flag; nothing waits here for a running preread to stop.
        if (prereadProgressMonitor != null) prereadProgressMonitor.setCanceled(true);
    }
    
    
    private void scheduleCellUpdate(final ViewHandler handler, final int first_record) {
        // Posted to the event thread because the handler updates Swing components.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                VisibleDocuments vd = handler.getVisibleDocs();
                // Skipped when a newer fetch has replaced the visible documents since this update
                // was scheduled.
                if ((vd != null) && (vd.getRecordIndex() == first_record)) {
                    int begin = handler.rowFromRecordIndex(first_record);
                    handler.updateVisibleCells(begin);
                }
                if (guiUpdater != null) guiUpdater.run();
            }
        });
    }
    
    
    /**
     * Follows getCause to the end of the chain. For a chain A caused by B caused by C it returns
     * C, and it returns null for null input.
     */
    protected static Throwable originalThrowable(Throwable ex) {
        for (Throwable root = ex; root != null; root = root.getCause()) {
            ex = root;
        }
        return ex;
    }
    
}
