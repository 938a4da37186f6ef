package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

/**
 * Select All action
 *
 */
public class SelectAllAction extends MAction {

    
    private BasicActions.SelectAllListener listener;

    /**
     * Constructor
     *
     * @param bundle the resources
     * @param listener a select all event listener
     */
    public SelectAllAction(ResourceBundle bundle, BasicActions.SelectAllListener listener) {
        super("selectAll", bundle.getString("selectAll"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        this.listener = listener;
    }

    /**
     * Select All action performed
     * @param ev action event
     */
    protected void doAction(ActionEvent ev) {
        listener.doSelectAll();
    }
}
