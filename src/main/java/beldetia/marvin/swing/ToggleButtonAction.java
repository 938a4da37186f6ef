/*
 * An action with a boolean selected state that is mirrored into its "selected" property, so
 * listeners see each change. When it is added to a menu, it appears as a check-box item.
 * setActionState works out the new state from the button that fired the event. addTo and insertTo
 * build the menu item and, when the style asks for it, attach cleanup.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

public class ToggleButtonAction extends MAction {
	private boolean selected;

	public ToggleButtonAction(String command, String name,
			KeyStroke accelerator) {
		super(command, name, accelerator);
	}

	public ToggleButtonAction(String command, String name) {
		super(command, name, (KeyStroke) null);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		// Only a real change updates the property, so listeners never get a no-op "selected"
		// event; ToggleButtonActionGroup's listener relies on this to avoid re-entering itself.
		if (this.selected != selected) {
			this.selected = selected;
			putValue("selected", selected ? Boolean.TRUE
					: Boolean.FALSE);
		}
	}

	public Component addTo(Container menu, int style, Object host) {
		ActionCheckBoxMenuItem item = new ActionCheckBoxMenuItem(this, host);
		setMenuItem(item, style);
		menu.add(item);
		// style bit 4 requests automatic cleanup of the menu item
		if ((style & AUTORM) != 0) {
			new ActionMenuItemCleanUp(menu, item);
		}
		return item;
	}

	/**
	 * Unlike addTo, this passes no host and does not call setMenuItem; only JMenu and JPopupMenu
	 * containers are accepted.
	 */
	public void insertTo(Container menu, int index, int style) {
		ActionCheckBoxMenuItem item = new ActionCheckBoxMenuItem(this);
		if (menu instanceof JMenu)
			((JMenu) menu).insert(item, index);
		else if (menu instanceof JPopupMenu)
			((JPopupMenu) menu).insert(item, index);
		else
			throw new ClassCastException(
					"ActionCheckBoxMenuItem cannot be inserted into " + menu);
		if ((style & AUTORM) != 0) {
			new ActionMenuItemCleanUp(menu, item);
		}
	}

	protected void setActionState(ActionEvent e) {
		Object m = e.getSource();
		if (m instanceof AbstractButton) {
			AbstractButton btn = (AbstractButton) m;
			// A plain menu item has no selection state of its own, so activating it always
			// selects; check-box and radio items, and other buttons, pass on their own state.
			if (btn instanceof JMenuItem
					&& !((btn instanceof JCheckBoxMenuItem) || (btn instanceof JRadioButtonMenuItem)))
				setSelected(true);
			else
				setSelected(btn.isSelected());
		}
	}

	private static final long serialVersionUID = 3577603063753471241L;
}
