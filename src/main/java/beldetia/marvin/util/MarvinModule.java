package beldetia.marvin.util;

import java.lang.reflect.InvocationTargetException;

/**
 * A module loaded by name: <code>load("x.y.Name", ...)</code> instantiates
 * <code>beldetia.marvin.x.y.Name</code>. Modules that extend this class answer
 * {@link #modfunc} and {@link #getSomething}.
 */
public abstract class MarvinModule {
    private static final String PREFIX = "beldetia.marvin.";

    /** Carries out a command or takes a value. */
    public abstract Object modfunc(Object arg);

    /** Answers a query. */
    public Object getSomething(Object what) {
        return null;
    }

    /**
     * Loads a module with its no-argument constructor.
     * @param name the module name relative to beldetia.marvin
     * @param owner the component that loads it
     * @return the module instance
     */
    public static Object load(String name, Object owner) {
        try {
            return load(name, new Class[0], new Object[0], owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot load module " + name, ex);
        }
    }

    /**
     * Loads a module with the constructor of the given parameter types.
     */
    public static Object load(String name, Class[] types, Object[] args, Object owner)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                   IllegalAccessException, InvocationTargetException {
        return Class.forName(PREFIX + name).getConstructor(types).newInstance(args);
    }
}
