package beldetia.marvin.swing;

import javax.swing.JMenu;

/**
 * Cleans up the radio button items of a toggle button action group when the
 * menu holding them is detached.
 */
class ToggleButtonActionGroupCleanUp {
    public ToggleButtonActionGroupCleanUp(JMenu menu, ActionRadioButtonMenuItem[] items) {
        for (int i = 0; i < items.length; i++) {
            new ActionMenuItemCleanUp(menu, items[i]);
        }
    }
}
