package beldetia.marvin.view;

import beldetia.license.LicenseThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *  A TaskScheduler which executes tasks sequentially.
 *
 */
public class SequentialScheduler implements TaskScheduler {
    private Thread taskThread = null;
    private SortedSet tasks = null;
    private Object lock = new Object();
    private boolean debug = false;

    // ----- public -----
    
    /**
     * Return the number of the enqueued tasks.
     * @return task count
     */
    public int getTaskCount() {
        Set tmp = tasks;
        return (tmp != null)? tmp.size(): 0;
    }

    /**
     * True if caller is running in the task thread
     * @return true if caller is running in the scheduler's task thread
     */
    public boolean isTaskThread() {
        synchronized (lock) {
            return Thread.currentThread() == taskThread;
        }
    }

    /**
     * Schedule a task for later execution.
     * @param task task to execute
     * @param priority task execution priority (lower values are executed earlier)
     */
    public void invokeLater(Runnable task, int priority) {
        invokeLater(task, priority, "user task");
    }

    /**
     * Schedule a task for later execution.
     * @param task task to execute
     * @param priority task execution priority (lower values are executed earlier)
     * @param name task name, used only for debugging
     */
    public void invokeLater(Runnable task, int priority, String name) {
        synchronized (lock) {
            if (tasks == null) {
                tasks = new TreeSet();
            }
            if (isEnqueued(task)) return;

            CmpRunnable r = new CmpRunnable(task, priority, name);
            tasks.add(r);
            startTaskThread();
        }
    }

    /**
     * Execute a task and wait until it finishes.
     * @param task task to execute
     * Warning: calling {@link #invokeAndWait} from within another task will result in a deadlock
     * @throws InterruptedException waiting for the task's completion was interrupted
     * @throws InvocationTargetException there was an uncaught exception or error in the task's run() method.
     */
    public void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException {
        CmpRunnable r = null;
        synchronized (lock) {
            if (tasks == null) {
                tasks = new TreeSet();
            }
            r = queued(tasks, task);
            if (r == null) {
                r = new CmpRunnable(task, 0, "urgent");
                tasks.add(r);
                startTaskThread();
            }

            waitFor(r);
        }

        if (r.error != null) throw new InvocationTargetException(r.error);
    }

    /**
     * Start a thread to pick up tasks.
     * Must be invoked from within a synchronized (lock) {...} block.
     */
    private void startTaskThread() {
        if (taskThread != null) return;

        taskThread = new LicenseThread() {
            public void run() {
                if (debug) System.err.println(SequentialScheduler.this.toString() + ": taskThread.run");

                synchronized (lock) {
                    lock.notify();
                }

                CmpRunnable r;
                for (;;) {
                    String tos = SequentialScheduler.this.toString();
                    while ((r = pollTask()) != null) {
                        if (debug) {
                            System.err.println(tos + ": " + r.toString());
                        }

                        r.run();
                        if (debug) System.err.println(tos + ": ...end task@" + Integer.toHexString(r.task.hashCode()));
                        synchronized (lock) {
                            lock.notify();
                        }

                        tos = SequentialScheduler.this.toString();
                    }
                    if (debug) System.err.println(SequentialScheduler.this.toString() + ": no more tasks");

                    boolean done = false;
                    synchronized (lock) {
                        if (getTaskCount() == 0) {
                            taskThread = null;
                            tasks = null;
                            done = true;
                        }
                    }
                    if (done) break;
                }
                if (debug) System.err.println(SequentialScheduler.this.toString() + ": taskThread.run ended");
            }
        };
        taskThread.start();

        try {
            lock.wait();
        }
        catch (InterruptedException iex) {
            iex.printStackTrace();
        }
    }

    /**
     * Return the lock object
     * @return lock
     */
    public Object getLock() {
        return lock;
    }

    /**
     * Set debug mode
     * @param argd debug mode
     */
    public void setDebug(boolean argd) {
        debug = argd;
    }

    /**
     * Wait until there are no more tasks to execute.
     * Should not be executed from within the scheduler's task thread (would cause a deadlock).
     * @throws InterruptedException if the waiting has been interrupted
     */
    public void waitForAll() throws InterruptedException {
        synchronized (lock) {
            waitFor(null);
        }
    }

    /**
     * Wait until the given task runnable is completed,
     * or, if it is null, until the task queue is depleted.
     * Must be started from within a lock block.
     * @param argr runnable
     * @throws InterruptedException if the wait is interrupted
     */
    private void waitFor(CmpRunnable argr) throws InterruptedException {
        while (tasks != null && (argr == null || tasks.contains(argr) || !argr.done)) {
            lock.wait(250);
            if (tasks != null && (argr == null || tasks.contains(argr) || !argr.done)) {
                // signal to the scheduler that it has been awaken but it needs to wait more
                // just in case the scheduler issued notify() before (task done) and noone were waiting
                lock.notify();
            }
        }
    }

    /**
     * Check whether the task is enqueued.
     * @param task to check
     * @return true if the given task is enqueued
     */
    public boolean isEnqueued(Runnable task) {
        Set tmp = tasks;
        if (tmp == null) return false;

        synchronized (lock) {
            return queued(tmp, task) != null;
        }
    }

    /** The entry of the task in the queue, or null; called holding the lock. */
    private static CmpRunnable queued(Set queue, Runnable task) {
        for (Iterator iter = queue.iterator(); iter.hasNext();) {
            CmpRunnable r = (CmpRunnable) iter.next();
            if (r.getTask() == task) return r;
        }
        return null;
    }

    /**
     * Return a task to run, or null if there are no more tasks.
     * @return task to run
     */
    private CmpRunnable pollTask() {
        // TreeSet is not synchronized, but we know better
        synchronized (lock) {
            if (tasks.size() == 0) return null;

            CmpRunnable task = (CmpRunnable) tasks.first();
            tasks.remove(task);

            return task;
        }
    }

    /**
     * @return descriptive string
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("SequentialScheduler@");
        sb.append(Integer.toHexString(hashCode()));
        sb.append("[").append(getTaskCount()).append("]");

        return sb.toString();
    }

    /**
     *  A runnable with a priority, comparable to other runnables.
     *  Task with lower priority value will be executed before higher ones.
     */
    private class CmpRunnable implements Comparable, Runnable {
        private Runnable task;
        private int priority;
        private String name;
        private boolean done;
        private Throwable error;

        /**
         * Constructor
         * @param argt task to run
         * @param argp priority
         * @param argn name
         */
        public CmpRunnable(Runnable argt, int argp, String argn) {
            task = argt;
            priority = argp;
            name = argn;
            done = false;
            error = null;
        }

        /**
         * Run the runnable.
         */
        public void run() {
            try {
                task.run();
            }
            catch (Throwable err) {
                error = err;
            }

            synchronized (lock) {
                done = true;
                lock.notify();
            }
        }

        /**
         * Compare two runnables.
         * @param argo other runnable to compare to
         * @return comparison result
         */
        public int compareTo(Object argo) {
            CmpRunnable other = (CmpRunnable) argo;
            if (other == this) return 0;

            if (priority < other.priority) return -1;
            else if (priority > other.priority) return 1;
            else {
                if (this.hashCode() < other.hashCode()) return -1;
                else return 1;
            }
        }

        /**
         * Return the contained task runnable.
         * @return task runnable
         */
        public Runnable getTask() {
            return task;
        }

        /**
         * @return human readable description
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("task@");
            sb.append(Integer.toHexString(task.hashCode()));
            sb.append("[");
            if (priority == Integer.MAX_VALUE) sb.append("MAX");
            else sb.append(priority);
            if (name != null && name.length() != 0) sb.append(",").append(name);
            sb.append(']');

            return sb.toString();
        }
    }
}
