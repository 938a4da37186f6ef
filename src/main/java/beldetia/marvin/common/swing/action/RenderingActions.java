/*
 * Radio group over the shared rendering style names, with labels from the bundle; each selection
 * passes the selected index, not the style name, to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class RenderingActions extends ToggleButtonActionGroup implements
        DispOptConsts, ActionListener {
    private MolPanel panel;

    public RenderingActions(final ResourceBundle bundle, final MolPanel panel) {
        super("rendering", RENDERING_STYLES, MStringTokenizer.getStringArrayRC("renderingLabels", bundle));
        this.panel = panel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ae) {
        // The index is the position in RENDERING_STYLES, so the bundle labels must follow that
        // order.
        panel.doSetRendering(getSelectedIndex());
    }
}
