package beldetia.marvin.swing;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * Collaction manages a collection of actions.
 * This class support creation of accelerators, registration of objects as
 * ActionListener to the actions and cleanup of the ActionGroups.
 * 
 */
public class Collaction {

    private ArrayList actions = new ArrayList();
    private ArrayList actionGroups = new ArrayList();
    
    /**
     * @param action the MAction to add to this
     */
    protected void add(MAction action) {
        actions.add(action);
    }
    
    /**
     * @param ag the ToggleButtonActionGroup to add to this
     */
    protected void add(ToggleButtonActionGroup ag) {
        actionGroups.add(ag);
    }
    
    /**
     * @param c the JComponent
     */
    public void initAccelerators(JComponent c) {
        for (int i = 0; i < actions.size(); i++) {
            ((MAction) actions.get(i)).initAccelerators(c);
        }
    }
    
    /**
     * @param l the ActionListener to register
     */
    public void addActionListener(ActionListener l) {
        for (int i = 0; i < actions.size(); i++) {
            ((MAction) actions.get(i)).addActionListener(l);
        }
        for (int i = 0; i < actionGroups.size(); i++) {
            ((ToggleButtonActionGroup) actionGroups.get(i)).addActionListener(l);
        }
    }
    
    /**
     * @param l the ActionListener to remove
     */
    public void removeActionListener(ActionListener l) {
        for (int i = 0; i < actions.size(); i++) {
            ((MAction) actions.get(i)).removeActionListener(l);
        }
        for (int i = 0; i < actionGroups.size(); i++) {
            ((ToggleButtonActionGroup) actionGroups.get(i)).removeActionListener(l);
        }
    }
    
    /**
     * Cleans up the ActionGroups
     * @see ToggleButtonActionGroup#cleanup()
     */
    public void cleanupActionGroups() {
        for (int i = 0; i < actionGroups.size(); i++) {
            ((ToggleButtonActionGroup) actionGroups.get(i)).cleanup();
        }
    }
    
}
