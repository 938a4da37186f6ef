package beldetia.marvin.view.swing;

/**
 * Creates the table support of a panel.
 */
public class TableSupportCreator {
    public static TableSupport create(ViewPanel panel) {
        return new TableSupport(panel);
    }
}
