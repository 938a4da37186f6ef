package beldetia.marvin.view;

/**
 * Runs tasks in the order of their priority.
 */
public interface TaskScheduler {
}
