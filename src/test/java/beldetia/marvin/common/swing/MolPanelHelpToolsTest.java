/*
 * Tests a view panel of one row and two columns: the Help items return their content, the Tools
 * menu is built from the plugin list and runs a plugin on one cell, and the 3D space viewer gets
 * the selected cell's molecule or, with no selection, each visible one. Each test builds the panel
 * on the Swing event thread and then polls until the asynchronously loaded document is present
 * before asserting.
 */
package beldetia.marvin.common.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.space.MSpaceViewer;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.help.HelpSet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Help menu's contents, the Tools menu's 3D space viewer and plugins. */
class MolPanelHelpToolsTest {
    /**
     * JUnit makes a new directory for each test, so the settings file written by UserSettings does
     * not carry over between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Shows ethanol from SMILES in a 1 x 2 grid; construction and setup run on the event thread
     * because they build Swing components.
     */
    private ViewPanel open() throws Exception {
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("cols", "2");
        p.setProperty("mol", "CCO");
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            vp[0] = new ViewPanel(null, 2, new UserSettings(tmp.resolve("s.properties").toFile()));
            vp[0].setProperties(p);
            vp[0].startstop(false);
        });
        // Waits up to about 10 seconds (100 tries of 100 ms) for cell 0's document; the empty
        // invokeAndWait lets queued event-thread work run between checks, and a timeout does not
        // fail here but in the later assertions.
        for (int i = 0; i < 100 && vp[0].getDocument(0) == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        return vp[0];
    }

    /**
     * Reads the whole resource as UTF-8 and closes the stream afterwards.
     */
    private static String read(URL u) throws Exception {
        try (InputStream in = u.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void eachHelpItemFindsItsContent() throws Exception {
        ViewPanel vp = open();
        // The help content is indexed as the test uses it: 0 is a JavaHelp HelpSet whose home page
        // lists the keys, 1 a quick-help URL, 2 and 4 text; index 3 is not checked.
        HelpSet hs = (HelpSet) vp.getHelpContent(0);
        URL home = hs.getCombinedMap().getURLFromID(hs.getHomeID());
        assertTrue(read(home).contains("<h2>Keys</h2>"));
        assertTrue(read((URL) vp.getHelpContent(1)).contains("Quick help"));
        assertTrue(((String) vp.getHelpContent(2)).contains("Chemistry Development Kit"));
        // The last text must name the running Java version, read from the java.version system
        // property.
        assertTrue(((String) vp.getHelpContent(4)).contains(System.getProperty("java.version")));
    }

    @Test
    void pluginListBuildsToolsMenuAndRunsOnTheCell() throws Exception {
        ViewPanel vp = open();
        JMenuBar mb = new JMenuBar();
        SwingUtilities.invokeAndWait(() -> vp.addToolsMenu(mb, null));
        JMenu tools = mb.getMenu(0);
        assertEquals("Tools", tools.getText());
        // The first submenu groups the plugins, and its first item's action command is plugin_
        // followed by that plugin's index 0.
        JMenu group = (JMenu) tools.getMenuComponent(0);
        assertEquals("Calculations", group.getText());
        JMenuItem item = group.getItem(0);
        assertEquals("Elemental Analysis", item.getText());
        assertEquals("plugin_0", item.getActionCommand());

        // Plugin 0 runs on cell 0, which holds ethanol; the whole result text is the failure
        // message, so a mismatch shows what was computed.
        String r = (String) vp.runPlugin(0, 0);
        assertTrue(r.contains("Formula: C2H6O"), r);
        assertTrue(r.contains("Mass: 46.06"), r);
        // The single molecule fills only cell 0, and the plugin returns null for the empty cell 1.
        assertNull(vp.runPlugin(0, 1));
    }

    @Test
    void spaceViewerGetsTheSelectedOrElseTheVisibleMolecules() throws Exception {
        // Two SMILES lines fill both cells: ethanol with 3 heavy atoms and phenol with 7, the
        // counts checked below.
        File smi = tmp.resolve("two.smi").toFile();
        Files.writeString(smi.toPath(), "CCO\nc1ccccc1O\n");
        Properties p = new Properties();
        p.setProperty("rows", "1");
        p.setProperty("cols", "2");
        p.setProperty("mol", smi.getPath());
        List<Molecule> got = new ArrayList<>();
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // The subclass swaps in a space viewer whose callback records each molecule passed
            // with addMoleculeToEmptyCell and then hands the call to the normal viewer.
            vp[0] = new ViewPanel(null, 2, new UserSettings(tmp.resolve("s.properties").toFile())) {
                public CallbackIface loadMSpaceViewer() {
                    return new MSpaceViewer() {
                        public Object callback(String name, Object arg) {
                            if (name.equals("addMoleculeToEmptyCell")) {
                                got.add((Molecule) arg);
                            }
                            return super.callback(name, arg);
                        }
                    };
                }
            };
            vp[0].setProperties(p);
            vp[0].startstop(false);
        });
        // Waits for cell 1's document, since both molecules must be loaded before the viewer is
        // opened.
        for (int i = 0; i < 100 && vp[0].getDocument(1) == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> {
            // Menu building and clicks run on the event thread; the Open item is taken as the last
            // item appended to the Tools menu.
            JMenu tools = vp[0].addToolsMenu(new JMenuBar(), null);
            vp[0].addOpenMSpaceMenuItem(tools);
            JMenuItem open = tools.getItem(tools.getItemCount() - 1);
            assertEquals("Open 3D Space Viewer...", open.getText());
            open.doClick(); // no cell selected: the visible ones
            // With no cell selected, each visible cell's molecule is sent in cell order, 3 atoms
            // and then 7.
            assertEquals(2, got.size());
            assertEquals(3, got.get(0).getAtomCount());
            assertEquals(7, got.get(1).getAtomCount());
            // Once cell 1 is selected, a click sends only its molecule, so the list grows from 2
            // to 3.
            vp[0].setSelectedCellIndex(1);
            open.doClick();
            assertEquals(3, got.size());
            assertEquals(7, got.get(2).getAtomCount());
            // Every open window, the viewer's included, is disposed inside the same event-thread
            // task.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }
}
