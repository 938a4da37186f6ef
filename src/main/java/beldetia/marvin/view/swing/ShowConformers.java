/*
 * Builds up to six conformers of one cell's molecule, shows them in a modal grid dialog, and on OK
 * writes the chosen conformer's coordinates into the original cell. modfunc does the whole run: it
 * computes with a progress monitor, lays out a grid of at most three columns, blocks while the
 * dialog is open, then destroys the grid panel. choose copies the source molecule and moves each
 * atom to the conformer's location by index, so a conformer must keep the molecule's atom order.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.StructureOps;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The Select Conformer dialog: clash-free conformers of a cell's molecule
 * shown in a grid of cells; the one selected when OK is pressed goes into
 * the cell.
 */
public class ShowConformers extends MarvinModule {
    /** The most conformers shown. */
    private static final int MAX_CONFORMERS = 6;

    private final int cellIndex;
    private final Molecule mol;
    private final MolPanel panel;
    private final ErrorDisplay errorDisplay;

    /**
     * Only stores the inputs; nothing is computed until modfunc runs.
     */
    public ShowConformers(int cellIndex, Molecule mol, MolPanel panel, ErrorDisplay ed) {
        this.cellIndex = cellIndex;
        this.mol = mol;
        this.panel = panel;
        this.errorDisplay = ed;
    }

    /** Computes the conformers and shows them in a modal dialog. */
    public Object modfunc(Object arg) {
        List<Molecule> confs;
        try {
            // Clean options for dimension 3 are passed in. Any exception is reported through the
            // error display and ends the run before a dialog is built.
            confs = StructureOps.conformers(mol, MAX_CONFORMERS, panel.getCleanOpts(3),
                    new MDialogProgressMonitor(panel, "Building 3D structure..."));
        } catch (Exception e) {
            errorDisplay.error("Cannot compute conformers: " + e.getMessage(), e);
            return null;
        }
        // An empty result returns quietly, with nothing reported and nothing shown.
        if (confs.isEmpty()) {
            return null;
        }
        Window owner = SwingUtilities.getWindowAncestor(panel);
        JDialog d = new JDialog(owner, "Select Conformer", Dialog.ModalityType.APPLICATION_MODAL);
        Properties p = new Properties();
        // At most three columns, and fewer when there are fewer conformers; rows round up. For
        // example, 5 conformers give cols 3 and rows (5+2)/3 = 2, while 2 conformers give cols 2
        // and rows 1.
        int cols = Math.min(3, confs.size());
        p.setProperty("rows", String.valueOf((confs.size() + cols - 1) / cols));
        p.setProperty("cols", String.valueOf(cols));
        ViewPanel vp = new ViewPanel(d, panel, 3, p);
        vp.startstop(false);
        for (int i = 0; i < confs.size(); i++) {
            vp.setM(i, confs.get(i));
        }
        // The first conformer starts selected, so pressing OK without a click picks it.
        vp.setSelectedCellIndex(0);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A negative selected index, meaning no cell is selected, falls back to the first
                // conformer.
                choose(confs.get(Math.max(0, vp.getSelectedCellIndex())));
                d.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        d.getContentPane().add(vp, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        d.getRootPane().setDefaultButton(ok);
        // The dialog is 200 pixels per cell, plus 20 across and 80 down; 5 conformers give 620 by
        // 480.
        d.setSize(200 * cols + 20, 200 * ((confs.size() + cols - 1) / cols) + 80);
        d.setLocationRelativeTo(owner);
        // Blocks here until OK or Cancel disposes the modal dialog; only then is the grid panel
        // destroyed.
        d.setVisible(true);
        vp.destroy();
        return null;
    }

    /**
     * Sets a copy of the cell's molecule (with its document's data) that has
     * the conformer's coordinates into the cell.
     * @param conf a conformer: the molecule with its groups expanded
     */
    void choose(Molecule conf) {
        // When the molecule has a document, the copy is taken from it so the document's data comes
        // along; otherwise a bare copy of the molecule is used.
        Molecule m = mol.getDocument() != null ? mol.getDocument().cloneMainMolecule() : mol.cloneMolecule();
        // The copy is uncontracted so that its atoms line up index for index with the conformer's
        // expanded groups.
        m.setGUIContracted(false);
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setLocation(conf.getAtom(i).getLocation());
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            // Every bond's stereo flag is cleared before the molecule is marked as 3D.
            m.getBond(i).setStereo(0);
        }
        m.setDim(3);
        ((ViewPanel) panel).setM(cellIndex, m);
    }
}
