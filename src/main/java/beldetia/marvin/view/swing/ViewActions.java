/*
 * Builds the viewer's actions for one ViewPanel: printing, saving, opening the structure editor,
 * and animation controls. Each action is created from the class's shared resource bundle and the
 * panel, registered with add, and kept in a field so its getter can return it.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.DragToSpinAction;
import beldetia.marvin.view.swing.action.MsketchAction;
import beldetia.marvin.view.swing.action.PrintAllAction;
import beldetia.marvin.view.swing.action.PrintCellAction;
import beldetia.marvin.view.swing.action.PrintVisibleAction;
import beldetia.marvin.view.swing.action.QuantSpinAction;
import beldetia.marvin.view.swing.action.RewindAction;
import beldetia.marvin.view.swing.action.SaveAllAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;
import beldetia.marvin.view.swing.action.StartrotAction;

import java.util.ResourceBundle;

public class ViewActions extends BasicActions{
    
    /**
     * Loaded once per class from the bundle named after this class, and shared by every action.
     */
    static final ResourceBundle resources = getResourceBundle(ViewActions.class.getName());
    
    private MAction printAll;
    private MAction printVisible;
    private MAction printCell;
    private MAction saveAll;
    private MAction saveSelected;
    private MAction editStructure;
    private MAction animPlay;
    private MAction animRewind;
    private MAction animQuantSpin;
    /**
     * Drag-to-spin is a toggle, unlike the other plain actions.
     */
    private ToggleButtonAction dragToSpin;
    
    public ViewActions(ViewPanel viewPanel){
        
        add(printAll = new PrintAllAction(resources, viewPanel));
        
        add(printVisible = new PrintVisibleAction(resources, viewPanel));
        
        add(printCell = new PrintCellAction(resources, viewPanel));
        
        add(saveAll = new SaveAllAction(resources, viewPanel));
        
        add(saveSelected = new SaveSelectedAction(resources, viewPanel));
        
        add(editStructure = new MsketchAction(resources, viewPanel));
        
        add(animPlay = new StartrotAction(resources, viewPanel));
        
        add(animRewind = new RewindAction(resources, viewPanel));
        
        add(animQuantSpin = new QuantSpinAction(resources, viewPanel));
        
        add(dragToSpin = new DragToSpinAction(resources, viewPanel));
        
        // The edit-structure action is enabled only when getEditable returns a positive value;
        // zero or a negative value disables it.
        if (viewPanel.getEditable() > 0) {
            editStructure.setEnabled(true);
        } else {
            editStructure.setEnabled(false);
        }
    }
    
    public MAction getPrintAll(){
        return printAll;
    }
    
    public MAction getPrintVisible(){
        return printVisible;
    }
    
    public MAction getPrintCell(){
        return printCell;
    }
    
    public MAction getSaveAll(){
        return saveAll;
    }
    
    public MAction getSaveSelected(){
        return saveSelected;
    }
    
    public MAction getEditStructure(){
        return editStructure;
    }
    
    public MAction getAnimPlay(){
        return animPlay;
    }
    
    public MAction getAnimRewind(){
        return animRewind;
    }
    
    public MAction getAnimQuantSpin(){
        return animQuantSpin;
    }
    
    public ToggleButtonAction getDragToSpin(){
        return dragToSpin;
    }
    
}
