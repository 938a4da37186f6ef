/*
 * Parses an MDL R-group query text with CDK's RGroupQueryReader and rebuilds it as one RgMolecule.
 * The root structure and each member of every R-group definition are converted separately, and
 * their atoms and bonds are all added into that single query object. Root attachment points become
 * a ligand order per R-atom. Member attachment points become order bits on the member atom. The
 * result takes the largest dimension among the converted parts and the root's name.
 */
package beldetia.marvin.io;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;

/**
 * Reads MDL R-group query files (RGfiles) with CDK's
 * <code>RGroupQueryReader</code> into an {@link RgMolecule}: the root
 * structure first, then the members of each R-group definition.
 */
public final class RgfileReader {
    /** Whether the text is an RGfile: it starts with a "$MDL" line. */
    public static boolean isRgfile(String text) {
        // A null text gives false, and leading whitespace before the marker is ignored.
        return text != null && text.stripLeading().startsWith("$MDL");
    }

    /** Reads an RGfile. */
    public static RgMolecule read(String text) throws IOException {
        RGroupQuery q;
        // Try-with-resources closes the reader even on failure; CDK and runtime errors are
        // rethrown as IOException with the cause kept.
        try (RGroupQueryReader r = new RGroupQueryReader(new StringReader(text))) {
            q = r.read(new RGroupQuery(CdkConverter.builder()));
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot read the RGfile: " + e.getMessage(), e);
        }
        IAtomContainer rootAc = q.getRootStructure();
        if (rootAc == null) {
            throw new IOException("The RGfile has no root structure");
        }
        RgMolecule rg = new RgMolecule();
        // The root is added before any member, so its atoms come first in the query.
        Molecule root = add(rg, rootAc);
        int dim = root.getDim();
        // Bonds are found through each CDK atom's index in rootAc, which assumes the converted
        // molecule keeps the container's atom order.
        for (Map.Entry<IAtom, Map<Integer, IBond>> e : q.getRootAttachmentPoints().entrySet()) {
            // The TreeMap sorts the bonds by their integer key, so the keys {2: b, 1: a} give the
            // ligand order [a, b].
            Map<Integer, IBond> order = new TreeMap<>(e.getValue());
            MolBond[] bonds = new MolBond[order.size()];
            int i = 0;
            for (IBond b : order.values()) {
                bonds[i++] = root.getBondTo(root.getAtom(rootAc.indexOf(b.getBegin())),
                        root.getAtom(rootAc.indexOf(b.getEnd())));
            }
            rg.setLigandOrder(root.getAtom(rootAc.indexOf(e.getKey())), bonds);
        }
        // The TreeMap makes definitions get added in ascending R-group number.
        for (Map.Entry<Integer, IRGroupList> e : new TreeMap<>(q.getRGroupDefinitions()).entrySet()) {
            IRGroupList l = e.getValue();
            RgMolecule.RgDef def = new RgMolecule.RgDef(e.getKey(), l.getOccurrence(), l.isRestH(),
                    l.getRequiredRGroupNumber());
            for (IRGroup g : l.getRGroups()) {
                IAtomContainer ac = g.getGroup();
                Molecule m = add(rg, ac);
                dim = Math.max(dim, m.getDim());
                // The first attachment point sets bit 1 and the second sets bit 2, so an atom
                // serving as both ends up with order 3.
                attach(rg, m, ac, g.getFirstAttachmentPoint(), 1);
                attach(rg, m, ac, g.getSecondAttachmentPoint(), 2);
                def.getMembers().add(m.getAtomArray());
            }
            rg.addDefinition(def);
        }
        rg.setDim(dim);
        rg.setName(root.getName());
        return rg;
    }

    /** Converts the container and moves its atoms and bonds into the query. */
    private static Molecule add(RgMolecule rg, IAtomContainer ac) {
        Molecule m = CdkConverter.fromCdk(ac);
        for (MolAtom a : m.getAtomArray()) {
            rg.add(a);
        }
        for (MolBond b : m.getBondArray()) {
            rg.add(b);
        }
        return m;
    }

    /** Marks an attachment point; the bond to the R-atom takes one of its hydrogens. */
    private static void attach(RgMolecule rg, Molecule m, IAtomContainer ac, IAtom ap, int order) {
        if (ap == null) {
            return;
        }
        MolAtom a = m.getAtom(ac.indexOf(ap));
        // OR keeps bits already set: a first call with 1 and a second with 2 leave 1 | 2 = 3.
        rg.setAttachmentOrder(a, rg.getAttachmentOrder(a) | order);
        // The bond to the R-atom replaces one implicit hydrogen; clamping at 0 keeps an atom with
        // no hydrogens at 0 rather than -1.
        a.setImplicitHcount(Math.max(0, a.getImplicitHcount() - 1));
    }
}
