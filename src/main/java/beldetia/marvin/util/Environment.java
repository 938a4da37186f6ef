package beldetia.marvin.util;

/**
 * Facts about the running environment.
 */
public class Environment {
    /** The program runs as an applet in a browser: never here. */
    public static final boolean APPLET = false;

    /** Code without file access: never here. */
    public static final boolean UNTRUSTED = false;

    public static final boolean MSWINDOWS =
        System.getProperty("os.name", "").toLowerCase().startsWith("windows");

    private static final String MSPACE_CLASS = "beldetia.marvin.space.MSpaceViewer";

    /** Whether the 3D space viewer can be loaded. */
    public static boolean isMSpaceEnabled() {
        try {
            Class.forName(MSPACE_CLASS);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    public static String getMSpaceClassName() {
        return MSPACE_CLASS;
    }
}
