package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * <code>ToggleButtonActionGroup</code> that
 * sets the aromaticity detection method used for aromatization
 * in the mol panel.
 */
public class AromatizeMethodActions extends ToggleButtonActionGroup 
implements ActionListener {

    private static final Integer[] values;

    private static final int[] methods = new int[] {1, 2, 3};
    static {
        values = new Integer[] {new Integer(1),
                                new Integer(2),
								new Integer(3)};
    }


    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>AromatizeMethodActions</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to set the aromatization method in
     */
    public AromatizeMethodActions(ResourceBundle res, MolPanel panel) {
        super("aromatize", values,
              MStringTokenizer.getStringArrayRC("aromatizeMethodLabels", res));
        this.panel = panel;
        addActionListener(this);
    }

    /**
     * Sets the aromatization method in the molpanel,
     * according to its selection state.
     */
    public void actionPerformed(ActionEvent ae) {
        panel.doAromatizeMethod(methods[getSelectedIndex()]);
    }
}
