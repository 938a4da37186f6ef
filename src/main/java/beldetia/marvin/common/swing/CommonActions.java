/*
 * Builds and holds the Swing actions a MolPanel offers: image and clipboard export, help entries,
 * background colour, aromatization, hydrogen and S-group editing, 2D and 3D cleaning, view reset,
 * plus nested display-option and page-navigation collections. The constructor creates each action
 * against one owner panel and a shared resource bundle. It keeps each action in a field for the
 * public getters and also registers it through the inherited add. Which optional parts exist
 * depends on the interfaces the owner implements, so getPagesActions may return null.
 * initAccelerators and cleanupActionGroups run the inherited work first and then pass on to the
 * nested collections, and the two menu helpers append the clean actions to a menu the caller
 * supplies.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AromatizeAction;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean2dWedgeBondsAction;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.CleanAction;
import beldetia.marvin.common.swing.action.ContractSgroupAction;
import beldetia.marvin.common.swing.action.CopyAsAction;
import beldetia.marvin.common.swing.action.CopySMILESAction;
import beldetia.marvin.common.swing.action.ExpandSgroupAction;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.common.swing.action.HydrogenizeAction;
import beldetia.marvin.common.swing.action.OpenMSpaceAction;
import beldetia.marvin.common.swing.action.PreferencesAction;
import beldetia.marvin.common.swing.action.RegenBondsAction;
import beldetia.marvin.common.swing.action.ResetViewAction;
import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class CommonActions extends BasicActions {
    /**
     * One bundle, looked up by this class's name, is passed to every action constructor below.
     */
    private static final ResourceBundle resources = getResourceBundle(CommonActions.class.getName());
    /**
     * Never null after construction; it is built from the same owner, navigation modes and help
     * file whatever interfaces the owner implements.
     */
    private DispOptsActions dispOptsActions;
    /**
     * Stays null unless the owner implements PagesActions.Listener, so every use of it must check
     * for null first.
     */
    private PagesActions pagesActions;
    private MAction saveImageAction;
    private MAction copyAsAction;
    private MAction copySMILESAction;
    private MAction sourceAction;
    private MAction preferencesAction;
    private MAction helpContentsAction;
    private MAction quickHelpAction;
    private MAction licensesAction;
    private MAction aboutJVMAction;
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction aromatizeAction;
    private MAction dearomatizeAction;
    private ToggleButtonActionGroup aromatizeMethodActions;
    private MAction regenBondsAction;
    private MAction hydrogenizeAction;
    private MAction dehydrogenizeAction;
    private MAction contractSgroupAction;
    private MAction expandSgroupAction;
    private MAction clean2dAction;
    private MAction clean3dAction;
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private MAction clean2dWedgeBondsAction;
    private MAction clean3dSelectConformerAction;
    private MAction resetViewAction;
    private MAction openMSpaceAction;

    /**
     * owner is cast to CCCPListener or PagesActions.Listener only when it implements that
     * interface, so an owner that implements neither still gets every other action;
     * navigationModes and helpFile go only to DispOptsActions.
     */
    public CommonActions(MolPanel owner, int[] navigationModes, String helpFile) {
        if (owner instanceof CCCPListener) {
            addCCCPActions((CCCPListener) owner);
        }

        this.dispOptsActions = new DispOptsActions(owner, navigationModes, helpFile);
        if (owner instanceof PagesActions.Listener) {
            this.pagesActions = new PagesActions((PagesActions.Listener) owner);
        }

        // Each assignment stores the new action in its field, and the value of that assignment,
        // the same object, is what add registers, so the getters and the inherited collection hold
        // one shared instance.
        add(this.saveImageAction = new SaveImageAction(resources, owner));
        add(this.copyAsAction = new CopyAsAction(resources, owner));
        add(this.copySMILESAction = new CopySMILESAction(resources, owner));
        add(this.sourceAction = new SourceAction(resources, owner));
        add(this.preferencesAction = new PreferencesAction(resources, owner));
        // These four HelpAction instances differ only by the integer passed, and each getter
        // returns the one built with a particular value, so changing a number here changes which
        // action that getter yields.
        add(this.helpContentsAction = new HelpAction(resources, owner, 0));
        add(this.quickHelpAction = new HelpAction(resources, owner, 1));
        add(this.licensesAction = new HelpAction(resources, owner, 2));
        add(this.aboutJVMAction = new HelpAction(resources, owner, 4));
        add(this.choosebgAction = new ChoosebgAction(resources, owner));
        add(this.whitebgAction = new BgAction(resources, owner, BgAction.WHITE));
        add(this.blackbgAction = new BgAction(resources, owner, BgAction.BLACK));
        // The boolean argument separates two actions built from one class: true for the field
        // named aromatizeAction and false for dearomatizeAction; hydrogenize and dehydrogenize
        // below follow the same pattern.
        add(this.aromatizeAction = new AromatizeAction(resources, owner, true));
        add(this.dearomatizeAction = new AromatizeAction(resources, owner, false));
        add(this.aromatizeMethodActions = new AromatizeMethodActions(resources, owner));
        add(this.regenBondsAction = new RegenBondsAction(resources, owner));
        add(this.hydrogenizeAction = new HydrogenizeAction(resources, owner, true));
        add(this.dehydrogenizeAction = new HydrogenizeAction(resources, owner, false));
        add(this.contractSgroupAction = new ContractSgroupAction(resources, owner));
        add(this.expandSgroupAction = new ExpandSgroupAction(resources, owner));
        // CleanAction gets 2 for the field named clean2dAction and 3 for clean3dAction; the menu
        // helpers at the end of the class read these two fields, so the numbers must stay paired
        // with them.
        add(this.clean2dAction = new CleanAction(resources, owner, 2));
        add(this.clean2dWedgeBondsAction = new Clean2dWedgeBondsAction(resources, owner));
        add(this.clean3dAction = new CleanAction(resources, owner, 3));
        add(this.clean3dSelectConformerAction = new Clean3dSelConfAction(resources, owner));
        add(this.clean2dOptActions = new Clean2dOptsActions(resources, owner));
        add(this.clean3dOptActions = new Clean3dOptsActions(resources, owner));
        add(this.resetViewAction = new ResetViewAction(resources, owner));
        add(this.openMSpaceAction = new OpenMSpaceAction(resources, owner));
    }

    /**
     * Runs the inherited accelerator setup, then the display-option one, and touches the page
     * actions only when they exist, since pagesActions is null for an owner without
     * PagesActions.Listener.
     */
    public void initAccelerators(JComponent owner) {
        super.initAccelerators(owner);
        this.dispOptsActions.initAccelerators(owner);
        if (this.pagesActions != null) {
            this.pagesActions.initAccelerators(owner);
        }

    }

    /**
     * Runs the inherited cleanup first and then the cleanup of the display-option collection.
     */
    public void cleanupActionGroups() {
        super.cleanupActionGroups();
        this.dispOptsActions.cleanupActionGroups();
    }

    public DispOptsActions getDispOptsActions() {
        return this.dispOptsActions;
    }

    /**
     * Returns null when the owner given to the constructor did not implement
     * PagesActions.Listener.
     */
    public PagesActions getPagesActions() {
        return this.pagesActions;
    }

    public MAction getSaveImageAction() {
        return this.saveImageAction;
    }

    public MAction getCopyAsAction() {
        return this.copyAsAction;
    }

    public MAction getCopySMILES() {
        return this.copySMILESAction;
    }

    public MAction getSource() {
        return this.sourceAction;
    }

    public MAction getPreferences() {
        return this.preferencesAction;
    }

    public MAction getHelpContents() {
        return this.helpContentsAction;
    }

    public MAction getQuickHelp() {
        return this.quickHelpAction;
    }

    public MAction getLicenses() {
        return this.licensesAction;
    }

    public MAction getAboutJVM() {
        return this.aboutJVMAction;
    }

    public MAction getChoosebg() {
        return this.choosebgAction;
    }

    public MAction getWhitebg() {
        return this.whitebgAction;
    }

    public MAction getBlackbg() {
        return this.blackbgAction;
    }

    public MAction getAromatize() {
        return this.aromatizeAction;
    }

    public MAction getDearomatize() {
        return this.dearomatizeAction;
    }

    public ToggleButtonActionGroup getAromatizeMethodActions() {
        return this.aromatizeMethodActions;
    }

    public MAction getRegenBondsAction() {
        return this.regenBondsAction;
    }

    public MAction getHydrogenizeAction() {
        return this.hydrogenizeAction;
    }

    public MAction getDehydrogenizeAction() {
        return this.dehydrogenizeAction;
    }

    public MAction getContractSgroupAction() {
        return this.contractSgroupAction;
    }

    public MAction getExpandSgroupAction() {
        return this.expandSgroupAction;
    }

    public MAction getClean2dAction() {
        return this.clean2dAction;
    }

    public MAction getClean3dAction() {
        return this.clean3dAction;
    }

    public ToggleButtonActionGroup getClean2dOptActions() {
        return this.clean2dOptActions;
    }

    public ToggleButtonActionGroup getClean3dOptActions() {
        return this.clean3dOptActions;
    }

    public MAction getClean2dWedgeBondsAction() {
        return this.clean2dWedgeBondsAction;
    }

    public MAction getClean3dSelectConformerAction() {
        return this.clean3dSelectConformerAction;
    }

    public MAction getResetViewAction() {
        return this.resetViewAction;
    }

    public MAction getOpenMSpaceAction() {
        return this.openMSpaceAction;
    }

    /**
     * When small is true each item gets MAction.POPUP as its flag, otherwise 0. The items go after
     * whatever menu already holds: the 2D clean action, a separator, then the wedge-bond clean
     * action.
     */
    public void addClean2DMenuItems(JMenu menu, boolean small) {
        int flags = small ? MAction.POPUP : 0;
        this.clean2dAction.addTo(menu, flags);
        menu.addSeparator();
        this.clean2dWedgeBondsAction.addTo(menu, flags);
    }

    public void addClean3DMenuItems(JMenu menu, boolean small) {
        int flags = small ? MAction.POPUP : 0;
        this.clean3dAction.addTo(menu, flags);

        // The 3D option group goes into its own nested menu. That menu is added right after the
        // main 3D clean action and before the separator and the conformer selection item.
        JMenu submenu = new JMenu();
        this.clean3dOptActions.addTo(submenu, 0, flags);
        menu.add(submenu);
        menu.addSeparator();

        this.clean3dSelectConformerAction.addTo(menu, flags);
    }
}
