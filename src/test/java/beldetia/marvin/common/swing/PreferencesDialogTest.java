/*
 * Checks that storing the preferences dialog changes an open view panel at once and writes the
 * settings file: after sticks rendering and mono colors are chosen, the panel reports both, and a
 * new UserSettings on the same file reads them back with animFPS as 10.
 */
package beldetia.marvin.common.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesDialogTest {
    @TempDir
    Path tmp;

    /**
     * Looks only at the dialog's direct children, matching the component name; a missing name
     * fails the test with the key as message.
     */
    private static JComboBox<?> combo(PreferencesDialog d, String key) {
        for (Component c : d.getComponents()) {
            if (key.equals(c.getName())) {
                return (JComboBox<?>) c;
            }
        }
        throw new AssertionError(key);
    }

    @Test
    void preferenceChangesThePanelAndPersists() throws Exception {
        File file = new File(tmp.toFile(), "settings.properties");
        UserSettings us = new UserSettings(file);
        ViewPanel[] vp = new ViewPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            // The panel exists before the dialog stores, so the change has to reach a panel
            // already running.
            vp[0] = new ViewPanel(null, 2, us);
            vp[0].setProperties(new Properties());
            vp[0].startstop(false);
            PreferencesDialog d = new PreferencesDialog();
            d.load(us);
            combo(d, "viewRendering2d").setSelectedItem("sticks");
            combo(d, "viewColorScheme").setSelectedItem("mono");
            d.store(us);
        });
        assertEquals("sticks", vp[0].getRendering());
        assertEquals("mono", vp[0].getColorScheme());
        // A second UserSettings on the same file shows that store wrote the values to disk, not
        // only to the open panel.
        UserSettings again = new UserSettings(file);
        assertEquals("sticks", again.getViewRendering2d());
        assertEquals("mono", again.getViewColorScheme());
        assertEquals("10", again.getProperty("animFPS"));
    }
}
