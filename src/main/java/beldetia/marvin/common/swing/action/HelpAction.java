/*
 * Wraps one help-menu entry as an action: the constructor uses the help type as an index to pick
 * both the action name and the bundle key for its label, and firing the action hands that same
 * index to the panel's help handler.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HelpAction extends MAction {
    private static final String[] ACTION_NAMES = new String[5];
    private static final String[] BUNDLE_KEYS = new String[ACTION_NAMES.length];
    private MolPanel panel;
    private int helpType;

    static {
        // index 3 has no action
        ACTION_NAMES[0] = "help";
        ACTION_NAMES[1] = "quickHelp";
        ACTION_NAMES[2] = "licenses";
        ACTION_NAMES[4] = "aboutJVM";

        BUNDLE_KEYS[0] = "helpContents";
        BUNDLE_KEYS[1] = "helpQuick";
        BUNDLE_KEYS[2] = "licenses";
        BUNDLE_KEYS[4] = "aboutJVM";
    }


    public HelpAction(final ResourceBundle bundle, final MolPanel panel,
            final int helpType) {
        // The help type must be 0, 1, 2 or 4: index 3 holds a null key, and 5 or above is outside
        // both arrays.
        super(ACTION_NAMES[helpType], bundle.getString(BUNDLE_KEYS[helpType]));
        this.panel = panel;
        this.helpType = helpType;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doHelp(helpType);
    }
}
