/*
 * Creates the page-navigation and fit-to-page actions for an owner that implements the nested
 * Listener, exposes five of them as plain Swing Actions, and lays them out in a page menu. Each
 * action is built from this class's resource bundle and the same owner. A static helper shows an
 * error dialog with texts from that same bundle.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class PagesActions extends Collaction implements CommonStatusBar.PageActionProvider {
    private static final ResourceBundle resources = BasicActions.getResourceBundle(PagesActions.class.getName());
    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;

    /**
     * The owner is handed to all nine actions, and the Listener below declares nine callbacks, one
     * named after each of them.
     */
    public PagesActions(Listener owner) {
        this.add(this.fitPageAction = new FitPageAction(resources, owner));
        this.add(this.fitPageWidthAction = new FitPageWidthAction(resources, owner));
        this.add(this.fitPageHeightAction = new FitPageHeightAction(resources, owner));
        this.add(this.nextPageAction = new NextPageAction(resources, owner));
        this.add(this.previousPageAction = new PreviousPageAction(resources, owner));
        this.add(this.firstPageAction = new FirstPageAction(resources, owner));
        this.add(this.lastPageAction = new LastPageAction(resources, owner));
        this.add(this.goToPageFromMenuAction = new GoToPageFromMenuAction(resources, owner));
        this.add(this.goToPageAction = new GoToPageAction(resources, owner));
    }

    public Action getPreviousPageAction() {
        return this.previousPageAction;
    }

    public Action getNextPageAction() {
        return this.nextPageAction;
    }

    public Action getFirstPageAction() {
        return this.firstPageAction;
    }

    public Action getLastPageAction() {
        return this.lastPageAction;
    }

    /**
     * Returns the plain go-to-page action, while createMenu uses the separate from-menu variant
     * instead.
     */
    public Action getGoToPageAction() {
        return this.goToPageAction;
    }

    public JMenu createMenu() {
        return this.createMenu(false);
    }

    /**
     * Item order: the three fit actions, a separator, then next, previous, first, last and the
     * from-menu go-to-page action. small selects MAction.POPUP for each item and passes false as
     * the last createMenu argument.
     */
    public JMenu createMenu(boolean small) {
        JMenu menu = SwingUtil.createMenu(resources, "pages", !small);
        int flags = small ? MAction.POPUP : 0;
        this.fitPageHeightAction.addTo(menu, flags, null);
        this.fitPageWidthAction.addTo(menu, flags, null);
        this.fitPageAction.addTo(menu, flags, null);
        menu.addSeparator();
        this.nextPageAction.addTo(menu, flags, null);
        this.previousPageAction.addTo(menu, flags, null);
        this.firstPageAction.addTo(menu, flags, null);
        this.lastPageAction.addTo(menu, flags, null);
        this.goToPageFromMenuAction.addTo(menu, flags, null);
        return menu;
    }

    /**
     * Static, so no instance is needed; shows a modal error dialog over owner with the
     * errorMessage and errorTitle texts. A missing key makes getString throw
     * MissingResourceException.
     */
    public static void showErrorMessageDialog(Component owner) {
        JOptionPane.showMessageDialog(owner, resources.getString("errorMessage"), resources.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Callbacks the owner supplies; CommonActions builds a PagesActions only when its owner
     * implements this interface.
     */
    public interface Listener {
        void doFitPageWidth();

        void doFitPageHeight();

        void doFitPage();

        void doNextPage();

        void doPreviousPage();

        void doFirstPage();

        void doLastPage();

        void doGoToPageFromMenu();

        void doGoToPage();
    }
}
