package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
* <code>MAction</code> that is used to contract substructural groups of atoms in the mol panel.
*/
public class ContractSgroupAction extends MAction {

    // The mol panel to operate on.
    private MolPanel panel;

    /**
     * Constructs the <code>ContractSgroupAction</code> and initializes its
     * local strings from the resource bundle and sets its mol panel.
     *
     * @param res the resource bundle
     * @param panel the mol panel to contract S-groups in
     */
    public ContractSgroupAction(ResourceBundle res, MolPanel panel) {
        super("contractSgroup", res.getString("contractSgroup"));
        this.panel = panel;
    }

    /**
     * Contracts the current substructural groups in the mol panel.
     */
    protected void doAction(ActionEvent ae) {
        panel.doContractSgroup(getCurrentTarget());
    }

}
