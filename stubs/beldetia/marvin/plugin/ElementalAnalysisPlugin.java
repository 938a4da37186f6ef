/*
 * Stand-in for the maker's calculation plugins of the Tools menu (an elemental
 * analysis plugin): the formula, masses and composition, computed with the CDK.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.io.CdkConverter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.util.Locale;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IElement;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Elemental analysis of a molecule: <code>callback("calculate", molecule)</code>
 * returns the text of its formula, average and exact mass and the mass
 * percentage of each element.
 */
public class ElementalAnalysisPlugin implements CallbackIface {
    public Object callback(String name, Object arg) {
        if (!"calculate".equals(name)) {
            return null;
        }
        IAtomContainer ac = CdkConverter.toCdk((Molecule) arg);
        IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(ac);
        double mass = MolecularFormulaManipulator.getMass(f, MolecularFormulaManipulator.MolWeight);
        StringBuilder sb = new StringBuilder();
        sb.append("Formula: ").append(MolecularFormulaManipulator.getString(f)).append('\n');
        sb.append(String.format(Locale.ROOT, "Mass: %.3f%n", mass));
        sb.append(String.format(Locale.ROOT, "Exact mass: %.4f%n",
                MolecularFormulaManipulator.getMass(f, MolecularFormulaManipulator.MonoIsotopic)));
        sb.append("Composition:");
        for (IElement e : MolecularFormulaManipulator.elements(f)) {
            IMolecularFormula one = MolecularFormulaManipulator.getMolecularFormula(e.getSymbol(), ac.getBuilder());
            double part = MolecularFormulaManipulator.getElementCount(f, e.getSymbol())
                * MolecularFormulaManipulator.getMass(one, MolecularFormulaManipulator.MolWeight);
            sb.append(String.format(Locale.ROOT, " %s %.2f%%", e.getSymbol(), 100 * part / mass));
        }
        return sb.toString();
    }
}
