package beldetia.marvin.swing;

import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;
import beldetia.marvin.swing.action.SelectAllAction;
import beldetia.marvin.swing.action.WindowCloseAction;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.LocaleUtil;

import java.awt.Window;
import java.awt.event.WindowListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * BasicActions is the default collection for the most frequently used actions:
 * copy, cut, paste, select all and window close.
 * The actions are created only when the corresponding {@code add...} method
 * is called.
 * <p>{@code FILE_MENU_NAME="file"} and {@code RECENT_FILE_MENU_NAME="recentfiles"} are used for the identification of the file
 * and recent file menu.
 */
public class BasicActions extends Collaction {
    
    public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());
    
    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;
    private MAction selectAllAction;
    private MAction windowCloseAction;
    
    /**
     * "file"
     */
    public static final String FILE_MENU_NAME = "file";
    /**
     * "recentfiles"
     */
    public static final String RECENT_FILE_MENU_NAME = "recentfiles";

    /**
     * The interface to be implemented by a listener, which handles the
     * CCCP (copy, cut and paste) events.
     */
    public interface CCCPListener {
        
        void doCopy();
        
        void doCut();
        
        void doPaste();
        
    }
    
    /**
     * The interface to be implemented by a listener, which handles the
     * SelectAll event.
     */
    public interface SelectAllListener {
        
        void doSelectAll();
        
    }
    
    /**
     * Adds the copy, cut and paste actions with their corresponding listener.
     */
    public void addCCCPActions(CCCPListener l) {
        add(copyAction = new CopyAction(RESOURCES, l));
        add(cutAction = new CutAction(RESOURCES, l));
        add(pasteAction = new PasteAction(RESOURCES, l));
    }
    
    /**
     * Adds the selectAll action with its corresponding listener.
     */
    public void addSelectAllAction(SelectAllListener l) {
        add(selectAllAction = new SelectAllAction(RESOURCES, l));
    }

    /**
     * Adds the windowClose action with its corresponding listeners.
     */
    public void addWindowCloseAction(Window w, WindowListener l) {
        add(windowCloseAction = new WindowCloseAction(RESOURCES, w,l));
    }
    /**
     * Gets the {@code copyAction} {@link beldetia.marvin.swing.MAction}.
     * @return MAction
     */
    public MAction getCopyAction() {
        return copyAction;
    }
    /**
     * Gets the {@code cutAction} {@link beldetia.marvin.swing.MAction}.
     * @return MAction
     */
    public MAction getCutAction() {
        return cutAction;
    }
    /**
     * Gets the {@code pasteAction} {@link beldetia.marvin.swing.MAction}.
     * @return MAction
     */
    public MAction getPasteAction() {
        return pasteAction;
    }
    /**
     * Gets the {@code selectAllAction} {@link beldetia.marvin.swing.MAction}.
     * @return MAction
     */
    public MAction getSelectAllAction() {
        return selectAllAction;
    }
    
    public MAction getWindowCloseAction() {
        return windowCloseAction;
    }
    
    /**
     * Creates the File menu.
     * It has the predefined name {@code FILE_MENU_NAME}.
     */
    public static JMenu createFileMenu() {
        JMenu m = SwingUtil.createMenu(RESOURCES, FILE_MENU_NAME);
        m.setName(FILE_MENU_NAME);
        return m;
    }

    /**
     * Creates the Edit menu.
     */
    public static JMenu createEditMenu(boolean addCutCopy) {
        return SwingUtil.createMenu(RESOURCES, "edit", addCutCopy);
    }

    /**
     * Creates the View menu.
     */
    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     * Creates the Structure menu.
     */
    public static JMenu createStructureMenu(boolean addChemStructServices) {
        return SwingUtil.createMenu(RESOURCES, "structure", addChemStructServices);
    }

    /**
     * Creates the New menu.
     */
    public static JMenu createNewMenu() {
        return SwingUtil.createMenu(RESOURCES, "new");
    }

    /**
     * Creates the RecentFileList menu.
     * It has the predefined name {@code RECENT_FILE_MENU_NAME}.
     */    
    public static JMenu createRecentFileListMenu() {
        JMenu recentfiles = SwingUtil.createMenu(RESOURCES, RECENT_FILE_MENU_NAME);
        recentfiles.setName(RECENT_FILE_MENU_NAME);
        return recentfiles;
    }

    /**
     * Gets the resource bundle with the given name, using the locales
     * listed under the "LOCALES" key of {@code RESOURCES} if available.
     */
    public static ResourceBundle getResourceBundle(String name) {
        String locales = null;
        if (RESOURCES != null) {
            try {
                locales = RESOURCES.getString("LOCALES");
            } catch (MissingResourceException e) {}
        }
        return LocaleUtil.getResourceBundle(name, locales);
    }
    
}
