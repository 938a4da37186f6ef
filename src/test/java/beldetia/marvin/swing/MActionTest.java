/*
 * Checks three action behaviours: an MAction's current target is the group object it was added
 * with when fired from its menu item and null when fired directly; a ToggleButtonActionGroup's
 * value starts null and takes a value or null; and WindowCloseAction sends a WINDOW_CLOSING event
 * to its listener, also after its window has been set to null.
 */
package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.marvin.swing.action.WindowCloseAction;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The menu actions' targets, groups with no choice, and the Close action's event. */
class MActionTest {
    @Test
    void actionsTellTheirTargetAndCloseTellsItsListener() throws Exception {
        List<Object> targets = new ArrayList<>();
        MAction a = new MAction("expand", "Expand") {
            protected void doAction(ActionEvent ev) {
                targets.add(getCurrentTarget());
            }
        };
        Object group = new Object();
        // The click goes through the menu item that addTo created with group, so the target is
        // group; the direct actionPerformed call has no item behind it, so its target is null.
        SwingUtilities.invokeAndWait(() -> {
            ((JMenuItem) a.addTo(new JMenu(), 0, group)).doClick();
            a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "expand")); // e.g. a key
        });
        assertSame(group, targets.get(0));
        assertNull(targets.get(1));

        ToggleButtonActionGroup modes = new ToggleButtonActionGroup("mode", new Object[] {"a", "b"},
                new String[] {"A", "B"});
        // The value is null until set, and setting null clears it again.
        assertNull(modes.getValue());
        modes.setValue("b");
        assertEquals("b", modes.getValue());
        modes.setValue(null);
        assertNull(modes.getValue());

        List<WindowEvent> closing = new ArrayList<>();
        WindowAdapter l = new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closing.add(e);
            }
        };
        JFrame f = new JFrame();
        WindowCloseAction close = new WindowCloseAction(BasicActions.RESOURCES, f, l);
        close.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
        assertEquals(WindowEvent.WINDOW_CLOSING, closing.get(0).getID());
        // With the window cleared the listener still gets a second event, so the count reaches 2.
        close.setWindow(null);
        close.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "close"));
        assertEquals(2, closing.size());
        f.dispose();
    }
}
