package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that set the background color in the mol panel.
*/
public class BgAction extends MAction {

    // Color index, white.
    public static final int WHITE = 0;
    // Color index, black.
    public static final int BLACK = 1;

    // The background colors.
    private static Color[] colors = new Color[2];
    
    static {
        colors[WHITE] = Color.white;
        colors[BLACK] = Color.black;
    }
  
    private static final String[] names = new String[colors.length];
    private static final String[] labelKeys = new String[colors.length];
    
    static {
        int i = 0;

        names[i++] = "whitebg";
        names[i++] = "blackbg";
        
        i = 0;
        labelKeys[i++] = "whitebg";
        labelKeys[i++] = "blackbg";
    }

    // The mol panel to operate on.
    private MolPanel panel;
    // Color index.
    private int index;

    /**
     * Constructs the <code>BgAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to operate on
     * @param index white background or black background
     */
    public BgAction(ResourceBundle res, MolPanel panel, int index) {
        super(names[index], res.getString(labelKeys[index]));
        this.panel = panel;
        this.index = index;
    }

    /**
     * Sets the background color in mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doBg(colors[index]);
    }

}
