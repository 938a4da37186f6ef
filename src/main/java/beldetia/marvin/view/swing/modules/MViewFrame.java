/*
 * A standalone viewer window built around one ViewPanel, with a status bar for pages. main splits
 * the command-line arguments into panel parameters and files, then on the Swing event thread
 * builds the frame, shows it and opens each file. In the constructor, the panel gets its
 * parameters before the menus are built, and the program exits with status 1 if the panel then has
 * no view handler. The status bar's page display is refreshed from the selected cell whenever the
 * selection changes or the bar asks for it, and closing the window stops the panel and ends the
 * process.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import beldetia.marvin.util.SwingUtil;

/**
 * The viewer window: a panel of molecule cells with its menus and a status
 * bar. Started with molecule files and name=value parameters as arguments.
 */
public class MViewFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    private final ViewPanel viewPanel;
    private final CommonStatusBar statusBar;

    /**
     * @param params the panel's parameters
     * @param settings the user settings
     */
    public MViewFrame(Properties params, UserSettings settings) {
        super(BasicActions.RESOURCES.getString("viewerTitle"));
        // Default disposing is off; the closer listener below handles the close box instead.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        viewPanel = new ViewPanel(this, 2, settings);
        getContentPane().add(viewPanel, BorderLayout.CENTER);
        // The status bar drives the panel's page actions.
        statusBar = new CommonStatusBar(viewPanel.getCommonActions().getPagesActions());
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        WindowAdapter closer = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        };
        addWindowListener(closer);
        // The same listener goes to the panel's common actions, whose close action the File menu
        // adds, so the menu entry and the close box end the program the same way.
        viewPanel.getCommonActions().addWindowCloseAction(this, closer);
        viewPanel.setProperties(params);
        // A null view handler after setProperties ends the process at once with status 1.
        if (viewPanel.getViewHandler() == null) {
            System.exit(1); // the panel could not be initialized and has said why
        }
        setJMenuBar(createMenuBar());
        // Any change of the selected cell refreshes the page shown in the status bar.
        viewPanel.addPropertyChangeListener("selectedIndex", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                updateStatusBarSettings();
            }
        });
        statusBar.setPageUpdater(new Runnable() {
            public void run() {
                updateStatusBarSettings();
            }
        });
        viewPanel.startstop(false);
        // The window gets a fixed starting size of 800 by 600 instead of being packed to its
        // content.
        setSize(new Dimension(800, 600));
    }

    public ViewPanel getViewPanel() {
        return viewPanel;
    }

    public CommonStatusBar getStatusBar() {
        return statusBar;
    }

    /** The menu bar, built from the panel's own menu methods. */
    private JMenuBar createMenuBar() {
        JMenuBar mb = new JMenuBar();
        CommonActions ca = viewPanel.getCommonActions();

        // File menu order: open, recent files, then save as and save image, then print, then
        // close, with separators between the groups.
        JMenu file = BasicActions.createFileMenu();
        MAction open = new MAction("open", BasicActions.RESOURCES.getString("open"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_O)) {
            private static final long serialVersionUID = 1L;

            protected void doAction(ActionEvent ev) {
                viewPanel.openMolfile(null, null);
            }
        };
        open.addTo(file);
        viewPanel.makeRecentFileListMenu(file);
        file.add(new JSeparator());
        viewPanel.makeSaveAsMenu(file, false, null);
        ca.getSaveImageAction().addTo(file);
        file.add(new JSeparator());
        viewPanel.addPrintMenu(file, false, null);
        file.add(new JSeparator());
        ca.getWindowCloseAction().addTo(file);
        mb.add(file);

        JMenu edit = BasicActions.createEditMenu(true);
        viewPanel.makeEditMenu(edit, false, null);
        mb.add(edit);

        JMenu view = BasicActions.createViewMenu();
        viewPanel.addViewSubmenus(view, false);
        view.add(new JSeparator());
        JMenu transform = viewPanel.createTransformMenu(false);
        viewPanel.addTransformViewMenuItems(transform, false, null);
        view.add(transform);
        // The animation menu is tied to the cell that is selected when the menus are built.
        viewPanel.addAnimationMenu(view, false, viewPanel.getSelectedCellIndex(), null);
        mb.add(view);

        JMenu structure = BasicActions.createStructureMenu(true);
        viewPanel.makeStructureMenu(structure, false, null);
        mb.add(structure);

        // The open-MSpace item goes into the Tools menu that addToolsMenu returns.
        viewPanel.addOpenMSpaceMenuItem(viewPanel.addToolsMenu(mb, null));
        viewPanel.addHelpMenu(mb, false, null);
        return mb;
    }

    /**
     * Shows the selected page of the selected cell's document in the status
     * bar, and makes page actions and page drags in that cell refresh it.
     */
    public void updateStatusBarSettings() {
        // A negative index means no cell is selected, which leaves canvas null and shows no page.
        int cell = viewPanel.getSelectedCellIndex();
        ViewCanvas canvas = cell >= 0 ? viewPanel.getCanvas(cell) : null;
        if (canvas != null) {
            // The selected canvas is pointed at this frame on every refresh, whichever cell that
            // is.
            canvas.setViewFrame(this);
        }
        MDocument doc = canvas != null ? canvas.getDocument() : null;
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        // Documents without multipage mode, and the case with no selection, show page 0 of 0.
        if (ps != null && ps.isMultiPageEnabled()) {
            statusBar.setPage(ps.getSelectedPage(), ps.getPageCount());
        } else {
            statusBar.setPage(0, 0);
        }
    }

    /** Stops the panel and ends the program. */
    private void close() {
        // The panel is exited and destroyed before the frame is disposed; System.exit(0) then ends
        // the process even if other windows are still open.
        viewPanel.exit();
        viewPanel.destroy();
        dispose();
        System.exit(0);
    }

    /**
     * Opens the viewer. Arguments of the form name=value are the panel's
     * parameters (rows=2, cols=3, spin=...); every other one is a molecule
     * file to open.
     */
    public static void main(String[] args) {
        final Properties params = new Properties();
        final List<File> files = new ArrayList<>();
        for (String a : args) {
            // An argument is a parameter only when it has a name before '=' and is not an existing
            // path. "rows=2" is a parameter, but "=x", or a file actually named "a=b.mol", is
            // opened as a file.
            int eq = a.indexOf('=');
            if (eq > 0 && !new File(a).exists()) {
                // The value is everything after the first '=', so "spin=a=b" sets spin to "a=b".
                params.setProperty(a.substring(0, eq), a.substring(eq + 1));
            } else {
                files.add(new File(a));
            }
        }
        // The frame is built and the files are opened on the Swing event thread, in argument
        // order, after the frame is visible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MViewFrame f = new MViewFrame(params, new UserSettings());
                f.setVisible(true);
                for (File file : files) {
                    f.viewPanel.openMolfile(file, null);
                }
            }
        });
    }
}
