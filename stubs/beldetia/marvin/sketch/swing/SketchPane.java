/*
 * Stand-in for the maker's structure editor (the sketcher program that the
 * viewer's MViewSketch module embeds in its window): a plain text editor of
 * the molecule's MOL text, read back through the project's MolImporter.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.io.MolImporter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Edits a molecule as MOL text.
 */
public class SketchPane extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JTextArea text = new JTextArea(24, 70);
    private String original = "";

    public SketchPane() {
        super(new BorderLayout());
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JLabel("Structure editor (stand-in): edit the MOL text"), BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    /** Shows the molecule's MOL text; null shows an empty text. */
    public void setMol(Molecule mol) {
        original = mol != null ? mol.toFormat("mol") : "";
        text.setText(original);
        text.setCaretPosition(0);
    }

    /** Whether the text was edited. */
    public boolean isChanged() {
        return !text.getText().equals(original);
    }

    /** The molecule of the text. */
    public Molecule getMol() throws IOException {
        Molecule[] mols = MolImporter.importMols(text.getText(), "mol");
        if (mols == null || mols.length == 0) {
            throw new IOException("The text holds no molecule.");
        }
        return mols[0];
    }
}
