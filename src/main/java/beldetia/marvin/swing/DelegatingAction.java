/*
 * Forwards each performed action to all action listeners registered with it, so one Swing action
 * can drive handlers that are added and removed at run time. With no listeners, performing it does
 * nothing.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.event.EventListenerList;

/**
 * An action that passes actionPerformed on to its action listeners.
 */
public class DelegatingAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private final EventListenerList listeners = new EventListenerList();

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    public void actionPerformed(ActionEvent ev) {
        ActionListener[] ls = listeners.getListeners(ActionListener.class);
        // Loops over a snapshot array, newest listener first.
        for (int i = ls.length - 1; i >= 0; i--) {
            ls[i].actionPerformed(ev);
        }
    }
}
