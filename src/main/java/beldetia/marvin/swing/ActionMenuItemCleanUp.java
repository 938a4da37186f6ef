/*
 * Waits until an item's menu structure goes away and then calls removeFromAction on that item. The
 * constructor climbs upward from the container, going from a popup to its JMenu invoker and from a
 * menu to its parent. If it reaches a menu bar, it listens for removals on the bar and on the
 * container's parent, and cleans up when the tracked top menu is removed. Otherwise it listens on
 * the last popup it found and cleans up the first time that popup hides. Each path then detaches
 * its own listeners.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * <code>ActionMenuItemCleanUp</code> cleans up an
 * {@link beldetia.marvin.swing.ActionMenuItem}
 * when it gets detached from its JMenuBar or PopupMenu.
 * 
 * @see beldetia.marvin.swing.ActionMenuItem
 */
class ActionMenuItemCleanUp implements ContainerListener, PopupMenuListener {
    
    private JPopupMenu popupMenu = null;
    private JMenu menu = null;
    private Container parentContainer = null;
    private Container menuBar = null;
    
    private MActionComponent amic;
    
    public ActionMenuItemCleanUp(Container container, MActionComponent amic) {
        this.amic = amic;
        Component comp = container;
        Component parentMenu = null;
        // Example: a submenu inside a popup under a bar menu. The submenu leads to its parent
        // popup, the popup to its invoker (the top menu), and that menu to the bar, where menu is
        // set to the top menu.
        while (comp != null) {
            if (comp instanceof JPopupMenu) {
                popupMenu = (JPopupMenu) comp;
                // An invoker that is not a JMenu sends the next pass to the else branch; a null
                // invoker ends the loop with comp null.
                if ((comp = popupMenu.getInvoker()) instanceof JMenu) {
                    parentMenu = comp;
                }
                continue;
            } else if (comp instanceof JMenu) {
                parentMenu = comp;
                popupMenu = ((JMenu) parentMenu).getPopupMenu();
                comp = comp.getParent();
                continue;
            } else if (comp instanceof JMenuBar) {
                menuBar = (JMenuBar) comp;
                // Null when the bar was reached without passing through a JMenu.
                menu = (JMenu) parentMenu;
                if ((parentContainer = container.getParent()) != null) {
                    parentContainer.addContainerListener(this);
                }
                menuBar.addContainerListener(this);
                break;
            } else { // neither a menu nor a menu bar
                comp = null;
                break;
            }
        }
        // Taken only when no menu bar was reached; popupMenu then holds the last popup seen.
        if (comp == null) popupMenu.addPopupMenuListener(this);
    }
    
    public void componentAdded(ContainerEvent ev) {}
    
    public void componentRemoved(ContainerEvent ev) {
        // Only the removal of the tracked menu triggers cleanup; other children coming and going
        // are ignored.
        if (ev.getChild() == menu) {
            cleanUp();
            if (parentContainer != null) {
                parentContainer.removeContainerListener(this);
            }
            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }
    
    public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {}
    
    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
        cleanUp();
        // The listener is removed right away, so a popup shown again later does not call
        // removeFromAction a second time.
        popupMenu.removePopupMenuListener(this);
    }
    
    public void popupMenuCanceled(PopupMenuEvent ev) {}
    
    /**
     * Clean up the {@link ActionMenuItem}
     */
    private void cleanUp() {
        amic.removeFromAction();
    }
    
}
