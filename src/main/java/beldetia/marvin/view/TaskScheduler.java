package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs tasks in the order of their priority.
 */
public interface TaskScheduler {
    void invokeLater(Runnable task, int priority);

    void invokeLater(Runnable task, int priority, String name);

    void invokeAndWait(Runnable task) throws InterruptedException, InvocationTargetException;
}
