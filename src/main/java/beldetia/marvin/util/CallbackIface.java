package beldetia.marvin.util;

/**
 * A component that answers named callbacks.
 */
public interface CallbackIface {
    Object callback(String name, Object arg);
}
