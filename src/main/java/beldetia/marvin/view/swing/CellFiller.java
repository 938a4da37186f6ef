package beldetia.marvin.view.swing;

/**
 * Fills the cells of a view with its records.
 */
public interface CellFiller {
}
