package beldetia.marvin.common.swing;

import java.awt.Component;

/**
 * Drag and drop of molecules for a component, carried out by a module.
 */
public class DnD {
    private final String moduleName;
    private final Component component;
    private int debug;

    /**
     * @param moduleName the module that does the work, e.g. "view.swing.ViewDnD"
     * @param component the component molecules are dragged from and dropped on
     * @param panel the panel the component belongs to
     * @param owner the component that owns the transfer
     * @param actions the drag actions (DnDConstants)
     * @param action the name of the default action
     * @param debug debug level
     */
    public DnD(String moduleName, Component component, MolPanel panel, Component owner,
               int actions, String action, int debug) {
        this.moduleName = moduleName;
        this.component = component;
        this.debug = debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }
}
