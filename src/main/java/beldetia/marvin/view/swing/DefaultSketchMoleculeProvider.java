/*
 * Connects a ViewPanel to a structure sketcher. getMolecule hands out the first primary molecule
 * of a cloned record document, or of a new empty document when the panel has none for that record,
 * and setMolecule reports the edited molecule's document back through the panel's "setSketchMol"
 * callback.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * 'Default' MoleculeProvider implementation that creates empty molecule
 * when it is called with a non-existing record, and sends the
 * ViewPanel.Callback "setSketchMol" message when the molecule should be set.
 * "setSketchMol" callback has three parameters: (MDocument doc, int rec,
 * boolean struc_changed)
 */
class DefaultSketchMoleculeProvider implements MoleculeProvider {
    private ViewPanel panel;

    public DefaultSketchMoleculeProvider(ViewPanel panel) {
        this.panel = panel;
    }

    public Molecule getMolecule(int rec) {
        MDocument doc = panel.getDocument(rec);
        MDocument clone = ((doc != null) ? doc.cloneDocument() : new MDocument(new Molecule()));
        Molecule[] mols = clone.getPrimaryMolecules();
        // Returns null when the cloned document holds no primary molecules.
        return ((mols != null) && (mols.length > 0)) ? mols[0] : null;
    }

    public void setMolecule(int rec, Molecule mol, boolean struc_changed) {
        panel.callback("setSketchMol", new Object[] { ((mol != null) ? mol.getDocument() : null), rec, 
                                                      struc_changed });
    }
}
