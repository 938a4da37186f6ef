/*
 * Builds an MViewFrame on the Swing event thread from properties asking for two rows and three
 * columns, with a settings file in a temporary directory. The test then checks that named items
 * sit under the View, Edit, Structure, Tools and File menus, that the view panel holds six cells
 * and that it can be detached. The helpers find a top-level menu by its text, then search it and
 * its submenus depth-first. The frame is disposed on the event thread at the end.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MViewFrameTest {
    @TempDir
    Path tmp;

    /**
     * Returns the first top-level menu with this text, or null; find would then throw on the null
     * menu, so the test errors out.
     */
    static JMenu menu(JMenuBar mb, String text) {
        for (int i = 0; i < mb.getMenuCount(); i++) {
            if (mb.getMenu(i).getText().equals(text)) {
                return mb.getMenu(i);
            }
        }
        return null;
    }

    /** Depth-first search for a menu item with the given text. */
    static JMenuItem find(JMenu m, String text) {
        for (Component c : m.getMenuComponents()) {
            // A JMenu is also a JMenuItem, so a submenu whose text matches is returned itself
            // before its contents are searched.
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
            if (c instanceof JMenu) {
                JMenuItem r = find((JMenu) c, text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    void menusHoldThePanelsActions() throws Exception {
        Properties p = new Properties();
        p.setProperty("rows", "2");
        p.setProperty("cols", "3");
        UserSettings us = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        // The one-element array lets the lambda run by invokeAndWait hand the frame back, since a
        // lambda may only capture effectively final locals.
        MViewFrame[] f = new MViewFrame[1];
        SwingUtilities.invokeAndWait(() -> f[0] = new MViewFrame(p, us));
        JMenuBar mb = f[0].getJMenuBar();
        assertNotNull(find(menu(mb, "View"), "Wireframe"));
        assertNotNull(find(menu(mb, "View"), "Spacefill"));
        assertNotNull(find(menu(mb, "Edit"), "Copy"));
        assertNotNull(find(menu(mb, "Structure"), "Clean in 2D"));
        assertNotNull(find(menu(mb, "Tools"), "Open 3D Space Viewer..."));
        assertNotNull(find(menu(mb, "File"), "Recent Files"));
        // Two rows times three columns gives six cells.
        assertEquals(6, f[0].getViewPanel().getCellCount());
        assertTrue(f[0].getViewPanel().isDetachable());
        SwingUtilities.invokeAndWait(() -> f[0].dispose());
    }
}
