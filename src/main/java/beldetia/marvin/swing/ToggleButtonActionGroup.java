/*
 * Keeps mutually exclusive toggle actions, one per value, and exposes the chosen value as a bound
 * property named by propertyName. A click on an action goes through setSelectedIndex, then is
 * re-fired as an ActionEvent to the group's own listeners. A shared property listener catches
 * actions selected by other means and keeps selectedIndex in step. A hidden empty action stands
 * for no selection (index -1). addTo builds radio menu items, optionally in a grid, and
 * initInputMap binds the stored accelerators.
 */
package beldetia.marvin.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

public class ToggleButtonActionGroup implements Serializable {
	public ToggleButtonActionGroup(String propertyName, Object[] values,
			String[] descriptions) {
		this.propertyName = propertyName;
		this.values = values;
		actions = new ToggleButtonAction[values.length];
		accelerators = new KeyStroke[values.length][];
		// Runs after the field initializers, so enabled is true and selectedIndex is -1: every
		// action starts unselected and the empty action starts selected.
		initActions(propertyName, descriptions, values, enabled);
		changeSupport = new PropertyChangeSupport(this);
		menuItems = new Vector();
	}

	private void initActions(String propertyName, String descriptions[],
			Object values[], boolean enabled) {
		for (int i = 0; i < actions.length; i++) {
			// Copied into a local so the anonymous listener keeps the fixed index of its own
			// action.
			int index = i;
			actions[i] = new ToggleButtonAction(propertyName + "-" + values[i],
					descriptions[i]);
			actions[i].setSelected(i == selectedIndex);
			actions[i].setEnabled(enabled);
			actions[i].addPropertyChangeListener(new MyPropertyChangeListener());
			actions[i].addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					String cmd = e.getActionCommand();
					// The guard skips a redundant property event when the chosen item is clicked
					// again; action listeners are still notified.
					if (index != getSelectedIndex())
						setSelectedIndex(index);
					fireActionEvent(cmd, this, e.getModifiers());
				}
			});
		}

		emptyAction = new ToggleButtonAction("empty", "");
		emptyAction.setSelected(selectedIndex < 0
				|| selectedIndex >= actions.length);
		emptyAction.addPropertyChangeListener(new MyPropertyChangeListener());
	}

	private void fireActionEvent(String actioncmd, Object owner, int modifiers) {
		Object l[] = listenerList.getListenerList();
		ActionEvent e = null;
		// The listener list holds class/listener pairs, so it steps by two from the end, calling
		// the most recently added first; one event is built lazily and shared.
		for (int i = l.length - 2; i >= 0; i -= 2) {
			if (l[i] == java.awt.event.ActionListener.class) {
				if (e == null)
					e = new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, actioncmd, modifiers);
				((ActionListener) l[i + 1]).actionPerformed(e);
			}
		}

	}

	public Object getValue() {
		return selectedIndex >= 0 ? values[selectedIndex] : null;
	}

	public void setValue(Object value) {
		// A null value selects the first null entry if there is one, otherwise it clears the
		// selection to -1; a non-null value is matched by equals, and an unmatched one throws.
		if (value == null) {
			for (int i = 0; i < values.length; i++)
				if (values[i] == null) {
					setSelectedIndex(i);
					return;
				}

			setSelectedIndex(-1);
			return;
		}
		for (int i = 0; i < values.length; i++)
			if (values[i] != null && values[i].equals(value)) {
				setSelectedIndex(i);
				return;
			}

		throw new IllegalArgumentException("Invalid value \"" + value.toString()
				+ "\"");
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		int n = selectedIndex;
		if (n != index) {
			// selectedIndex is updated before the actions are toggled so that, when their
			// "selected" events reach MyPropertyChangeListener, it finds the index already set and
			// does nothing. Index must be below values.length; any negative index means none.
			selectedIndex = index;
			if (n >= 0)
				actions[n].setSelected(false);
			else
				emptyAction.setSelected(false);
			if (index >= 0)
				actions[index].setSelected(true);
			else
				emptyAction.setSelected(true);
			changeSupport.firePropertyChange(propertyName,
					n < 0 ? null : values[n],
					index >= 0 ? values[index] : null);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setAccelerator(int index, KeyStroke accelerator) {
		// Only this stroke shows in menus; initInputMap binds every stroke stored in accelerators.
		actions[index].putValue(Action.ACCELERATOR_KEY, accelerator);
		accelerators[index] = new KeyStroke[] { accelerator };
	}

	public void setAccelerators(int index, KeyStroke accelerators[]) {
		// Element 0 is read, so an empty array throws.
		actions[index].putValue(Action.ACCELERATOR_KEY, accelerators[0]);
		this.accelerators[index] = accelerators;
	}

	public void initInputMap(JComponent comp, int condition) {
		InputMap im = comp.getInputMap(condition);
		for (int i = 0; i < actions.length; i++) {
			ToggleButtonAction action = actions[i];
			Object id = values[i];
			KeyStroke strokes[] = accelerators[i];
			// Indices with no accelerator set are skipped; each stroke maps to the value as key,
			// and the action map binds that key to the value's action.
			if (action != null && strokes != null) {
				for (int j = 0; j < strokes.length; j++)
					im.put(strokes[j], id);

				comp.getActionMap().put(id, action);
			}
		}

	}

	public boolean isEnabled(int i) {
		return actions[i].isEnabled();
	}

	public void setEnabled(int i, boolean enabled) {
		actions[i].setEnabled(enabled);
	}

	public void setEnabled(boolean enabled) {
		// Overrides any per-index state set earlier through setEnabled(int, boolean).
		this.enabled = enabled;
		for (int i = 0; i < actions.length; i++)
			actions[i].setEnabled(enabled);

	}

	public ActionRadioButtonMenuItem[] addTo(JMenu menu) {
		return addTo(menu, 0, 0, null);
	}

	public ActionRadioButtonMenuItem[] addTo(JMenu menu, int columns, int mode) {
		return addTo(menu, columns, mode, null);
	}

	public ActionRadioButtonMenuItem[] addTo(JMenu menu, int columns, int mode,
			Object host) {
		ButtonGroup g = new ButtonGroup();
		ActionRadioButtonMenuItem items[] = add(actions, g, menu, columns, mode,
				host);
		// The empty item joins the button group but is not added to the menu; it is kept in
		// menuItems for cleanup.
		ActionRadioButtonMenuItem emptyItem = new ActionRadioButtonMenuItem(
				emptyAction, host);
		g.add(emptyItem);
		menuItems.addElement(emptyItem);
		// mode bit 4 requests automatic cleanup of the menu items
		if ((mode & MAction.AUTORM) != 0) {
			ActionRadioButtonMenuItem allItems[] = new ActionRadioButtonMenuItem[actions.length + 1];
			// Slot 0 holds the empty item and the visible items follow from slot 1.
			System.arraycopy(items, 0, allItems, 1, actions.length);
			allItems[0] = emptyItem;
			new ToggleButtonActionGroupCleanUp(menu, allItems);
		}
		return items;
	}

	protected static ActionRadioButtonMenuItem[] add(
			ToggleButtonAction actions[], ButtonGroup g, JMenu menu, int columns,
			int mode, Object host) {
		ActionRadioButtonMenuItem items[] = new ActionRadioButtonMenuItem[actions.length];
		for (int i = 0; i < actions.length; i++) {
			menu.add(items[i] = new ActionRadioButtonMenuItem(actions[i], host));
			actions[i].setMenuItem(items[i], mode);
			g.add(items[i]);
		}

		// arrange the items column by column in a grid of noMax rows
		if (columns > 0) {
			// Example: 10 items with columns 3 gives nrow (10+2)/3 = 4 and noMax (10+3)/4 = 3, so
			// the default branch puts item 7 at gridx 2, gridy 1.
			int nrow = (items.length + columns - 1) / columns;
			int noMax = (items.length + nrow - 1) / nrow;
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			menu.getPopupMenu().setLayout(gbl);
			for (int i = 0; i < items.length; i++) {
				if ((mode & NO_1ST_ROW_IN_2ND_COLUMN) != 0) {
					if (i < noMax) {
						gbc.gridx = 0;
						gbc.gridy = i;
					} else {
						// The first noMax items fill column 0; later columns start at row 1 and
						// hold noMax-1 items each, e.g. noMax 3 and i 5 give gridx 2, gridy 1.
						gbc.gridx = 1 + (i - noMax) / (noMax - 1);
						gbc.gridy = 1 + (i - noMax) % (noMax - 1);
					}
				} else if ((mode & NO_1ST_ROW_IN_3RD_COLUMN) != 0) {
					// Columns 0 and 1 are filled completely; from column 2 on, items start at row
					// 1.
					if (i < noMax * 2) {
						gbc.gridx = i / noMax;
						gbc.gridy = i % noMax;
					} else {
						gbc.gridx = 2 + (i - noMax * 2) / (noMax - 1);
						gbc.gridy = 1 + (i - noMax * 2) % (noMax - 1);
					}
				} else {
					gbc.gridx = i / noMax;
					gbc.gridy = i % noMax;
				}
				gbl.setConstraints(items[i], gbc);
			}

		}
		// A menu that holds no items at all, as with an empty values array and nothing added
		// before, is disabled.
		if (menu.getItemCount() < 1)
			menu.setEnabled(false);
		return items;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(java.awt.event.ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(java.awt.event.ActionListener.class, l);
	}

	public void cleanup() {
		// Each stored element is removed from emptyAction's property listeners, then the record is
		// emptied.
		for (int i = 0; i < menuItems.size(); i++) {
			PropertyChangeListener listener = (PropertyChangeListener) menuItems.elementAt(i);
			emptyAction.removePropertyChangeListener(listener);
		}

		menuItems.removeAllElements();
	}

	private boolean enabled = true;
	private int selectedIndex = -1;
	private Object values[];
	private ToggleButtonAction emptyAction;
	private ToggleButtonAction actions[];
	private PropertyChangeSupport changeSupport;
	private EventListenerList listenerList = new EventListenerList();
	private String propertyName;
	private Vector menuItems;
	private KeyStroke accelerators[][];
	public static final int NO_1ST_ROW_IN_2ND_COLUMN = 1;
	public static final int NO_1ST_ROW_IN_3RD_COLUMN = 2;

	/**
	 * Attached to every action and to the empty action; it reacts only to selected becoming true,
	 * since deselection comes from the group itself.
	 */
	private class MyPropertyChangeListener
			implements PropertyChangeListener, Serializable {

		public void propertyChange(PropertyChangeEvent e) {
			if (actions == null)
				return;
			Object source = e.getSource();
			String propertyName = e.getPropertyName();
			Object value = e.getNewValue();
			if (propertyName.equals("selected") && source instanceof ToggleButtonAction
					&& value.equals(Boolean.TRUE)) {
				// An action selected by another path, such as its own menu item, becomes the
				// group's choice: the old one is deselected and the group property fires. The
				// following setSelected(true) has no effect, because the state is already true.
				for (int k = 0; k < actions.length; k++)
					if (actions[k] == source) {
						int n = selectedIndex;
						if (n != k) {
							selectedIndex = k;
							if (n >= 0)
								actions[n].setSelected(false);
							else
								emptyAction.setSelected(false);
							actions[k].setSelected(true);
							changeSupport.firePropertyChange(
									ToggleButtonActionGroup.this.propertyName,
									n < 0 ? null
											: values[n],
									k >= 0 ? values[k] : null);
						}
						break;
					}

				int n = selectedIndex;
				// Selecting the empty action while an item is chosen clears the selection to -1
				// and reports the old value changing to null.
				if (emptyAction == source && n >= 0) {
					selectedIndex = -1;
					actions[n].setSelected(false);
					emptyAction.setSelected(true);
					changeSupport.firePropertyChange(
							ToggleButtonActionGroup.this.propertyName, values[n], null);
				}
			}
		}
	}

	private static final long serialVersionUID = 5722808204737522586L;

}
