/*
 * Turns a boolean into one of two panel commands: the flag selects index 1 or 0 for the action
 * name and label key, and the same flag goes unchanged to the panel when the action fires.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * An action to handle hydrogenization/dehydrogenization according to
 * the argument passed in the constructor.
 */
public class HydrogenizeAction extends MAction {
    private static final String[] ACTION_NAMES = new String[2];
    private static final String[] BUNDLE_KEYS = new String[ACTION_NAMES.length];
    private MolPanel panel;
    private boolean hydrogenize;

    static {
        ACTION_NAMES[0] = "dehydrogenize";
        ACTION_NAMES[1] = "hydrogenize";

        // Both directions share one label key, so their menu text is the same and only the action
        // name tells them apart.
        BUNDLE_KEYS[0] = "hAtomsLabel";
        BUNDLE_KEYS[1] = "hAtomsLabel";

    }


    public HydrogenizeAction(final ResourceBundle bundle, final MolPanel panel, final boolean hydrogenize) {
        super(ACTION_NAMES[hydrogenize ? 1 : 0], bundle.getString(BUNDLE_KEYS[hydrogenize ? 1 : 0]));
        this.panel = panel;
        this.hydrogenize = hydrogenize;
    }

    protected void doAction(final ActionEvent ae) {
        panel.doHydrogenize(hydrogenize);
    }
}
