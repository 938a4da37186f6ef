package beldetia.marvin.util;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu and key stroke helpers. Labels in the bundles may start with a
 * mnemonic in quotes, as in "'F'File".
 */
public class SwingUtil {
    private static final boolean MAC =
        System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    public static JMenu createMenu(ResourceBundle bundle, String key) {
        return createMenu(bundle, key, true);
    }

    /**
     * Creates a menu labelled by the bundle's value for the key.
     * @param withMnemonic whether the label's mnemonic is used
     */
    public static JMenu createMenu(ResourceBundle bundle, String key, boolean withMnemonic) {
        JMenu menu = new JMenu();
        int mnemonic = setText(menu, bundle.getString(key));
        if (withMnemonic && mnemonic != 0) {
            menu.setMnemonic(mnemonic);
        }
        return menu;
    }

    /** Sets the text of the item and returns the label's mnemonic, or 0. */
    private static int setText(JMenuItem item, String label) {
        int mnemonic = 0;
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            mnemonic = Character.toUpperCase(label.charAt(1));
            label = label.substring(3);
        }
        item.setText(label);
        return mnemonic;
    }

    /** A key stroke with the platform's menu shortcut modifier (Ctrl, or Command on Mac). */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        int mask = GraphicsEnvironment.isHeadless() ? InputEvent.CTRL_DOWN_MASK
            : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return KeyStroke.getKeyStroke(keyCode, mask);
    }

    /** Names an action from the bundle and sets its accelerator. */
    public static void initAction(Action a, ResourceBundle bundle, String key, KeyStroke ks) {
        String label = bundle.getString(key);
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            a.putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(label.charAt(1))));
            label = label.substring(3);
        }
        a.putValue(Action.NAME, label);
        a.putValue(Action.ACTION_COMMAND_KEY, key);
        if (ks != null) {
            a.putValue(Action.ACCELERATOR_KEY, ks);
        }
    }

    /**
     * On a Mac, Ctrl shortcuts are shown with the Command key; elsewhere the
     * item is left as it is.
     */
    public static void initCtrlShortcutForMac(JMenuItem mi) {
        KeyStroke k = mi.getAccelerator();
        if (MAC && k != null && (k.getModifiers() & InputEvent.CTRL_DOWN_MASK) != 0) {
            int mods = (k.getModifiers() & ~InputEvent.CTRL_DOWN_MASK) | InputEvent.META_DOWN_MASK;
            mi.setAccelerator(KeyStroke.getKeyStroke(k.getKeyCode(), mods));
        }
    }
}
