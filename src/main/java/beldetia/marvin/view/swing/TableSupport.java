package beldetia.marvin.view.swing;

/**
 * The table view support of a panel.
 */
public class TableSupport {
    private final ViewPanel panel;

    TableSupport(ViewPanel panel) {
        this.panel = panel;
    }

    public ViewPanel getPanel() {
        return panel;
    }
}
