package beldetia.marvin.io;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.sgroup.SgroupKey;
import org.openscience.cdk.sgroup.SgroupType;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;

/**
 * Converts molecules between the program's model and CDK's
 * <code>IAtomContainer</code>: elements, coordinates, charges, atom maps,
 * implicit hydrogen counts, radicals, bond orders, aromaticity and wedges.
 * Also fills implicit hydrogen counts from a valence table for molecules that
 * were read without them.
 */
public final class CdkConverter {
    /** Labels of R-group atoms: R, R#, R1, R12, ... */
    private static final Pattern RGROUP_LABEL = Pattern.compile("R#?(\\d*)");

    /** Allowed valences of the elements that get implicit hydrogens, by atomic number. */
    private static final Map<Integer, int[]> VALENCES = new java.util.HashMap<>();

    static {
        int[][] table = {
            {1, 1}, {2, 0}, {5, 3}, {6, 4}, {7, 3, 5}, {8, 2}, {9, 1}, {10, 0},
            {14, 4}, {15, 3, 5}, {16, 2, 4, 6}, {17, 1, 3, 5, 7}, {18, 0},
            {32, 4}, {33, 3, 5}, {34, 2, 4, 6}, {35, 1, 3, 5, 7}, {36, 0},
            {52, 2, 4, 6}, {53, 1, 3, 5, 7}, {54, 0},
        };
        for (int[] row : table) {
            VALENCES.put(row[0], java.util.Arrays.copyOfRange(row, 1, row.length));
        }
    }

    /** The builder used for every CDK object made here. */
    public static IChemObjectBuilder builder() {
        return SilentChemObjectBuilder.getInstance();
    }

    /**
     * A CDK copy of the molecule. Coordinates are 2D or 3D after the dimension
     * of the molecule (none for dimension 0); aromatic bonds (type 4) get an
     * unset order and the aromatic flag; stereo elements are perceived from
     * the coordinates and wedges. The name becomes the title.
     */
    public static IAtomContainer toCdk(MoleculeGraph mol) {
        mol = mol instanceof Molecule ? ((Molecule) mol).withGroupsExpanded() : mol;
        IAtomContainer ac = builder().newAtomContainer();
        int dim = mol.getDim();
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            index.put(a, i);
            ac.addAtom(toCdkAtom(a, dim));
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            addRadical(ac, i, mol.getAtom(i).getRadical());
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            if (i1 == null || i2 == null) {
                continue;
            }
            boolean aromatic = b.getType() == MolBond.AROMATIC;
            ac.addBond(i1, i2, aromatic ? IBond.Order.UNSET : orderOf(b.getType()));
            IBond cb = ac.getBond(ac.getBondCount() - 1);
            if (aromatic) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            if (b.getStereo() == MolBond.UP) {
                cb.setStereo(IBond.Stereo.UP);
            } else if (b.getStereo() == MolBond.DOWN) {
                cb.setStereo(IBond.Stereo.DOWN);
            }
        }
        if (mol instanceof Molecule && !((Molecule) mol).getName().isEmpty()) {
            ac.setProperty(CDKConstants.TITLE, ((Molecule) mol).getName());
        }
        perceiveStereo(ac, dim);
        writeSgroups(mol, ac);
        return ac;
    }

    private static IAtom toCdkAtom(MolAtom a, int dim) {
        IAtom ca;
        int atno = a.getAtno();
        if (atno == MolAtom.RGROUP) {
            ca = builder().newInstance(IPseudoAtom.class, a.getRgroup() > 0 ? "R" + a.getRgroup() : "R");
            ca.setImplicitHydrogenCount(0);
        } else if (atno <= 0 || atno > 118) {
            String label = a.getAlias() != null && !a.getAlias().isEmpty() ? a.getAlias() : "*";
            ca = builder().newInstance(IPseudoAtom.class, label);
            ca.setImplicitHydrogenCount(0);
        } else {
            ca = builder().newAtom();
            ca.setAtomicNumber(atno);
            ca.setSymbol(Elements.ofNumber(atno).symbol());
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
        }
        ca.setFormalCharge(a.getCharge());
        if (a.getAtomMap() > 0) {
            ca.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.getAtomMap());
        }
        if (dim == 3) {
            ca.setPoint3d(new Point3d(a.getX(), a.getY(), a.getZ()));
        } else if (dim == 2) {
            ca.setPoint2d(new Point2d(a.getX(), a.getY()));
        }
        return ca;
    }

    /** Adds the unpaired electrons of an MDL radical value (1 singlet, 2 doublet, 3 triplet). */
    private static void addRadical(IAtomContainer ac, int i, int radical) {
        if (radical <= 0) {
            return;
        }
        try {
            MDLV2000Writer.SPIN_MULTIPLICITY spin = MDLV2000Writer.SPIN_MULTIPLICITY.ofValue(radical);
            for (int k = 0; k < spin.getSingleElectrons(); k++) {
                ac.addSingleElectron(i);
            }
            ac.getAtom(i).setProperty(CDKConstants.SPIN_MULTIPLICITY, spin);
        } catch (CDKException e) {
            // not a radical value: ignored
        }
    }

    private static IBond.Order orderOf(int type) {
        switch (type) {
            case MolBond.DOUBLE:
                return IBond.Order.DOUBLE;
            case MolBond.TRIPLE:
                return IBond.Order.TRIPLE;
            default:
                return IBond.Order.SINGLE;
        }
    }

    /** Sets the stereo elements of the container from its 2D wedges or 3D coordinates. */
    private static void perceiveStereo(IAtomContainer ac, int dim) {
        if (dim != 2 && dim != 3 || ac.getAtomCount() == 0) {
            return;
        }
        try {
            StereoElementFactory f = dim == 3
                    ? StereoElementFactory.using3DCoordinates(ac)
                    : StereoElementFactory.using2DCoordinates(ac);
            ac.setStereoElements(f.createAll());
        } catch (RuntimeException e) {
            // no stereo information rather than none of the molecule
        }
    }

    /**
     * Gives aromatic bonds of unset order alternating single and double
     * orders, keeping their aromatic flags.
     * @return false if some aromatic bonds of unset order are left
     */
    public static boolean kekulize(IAtomContainer ac) {
        if (!hasUnsetOrders(ac)) {
            return true;
        }
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return false;
        }
        return !hasUnsetOrders(ac);
    }

    private static boolean hasUnsetOrders(IAtomContainer ac) {
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * A molecule made of a CDK container: the title becomes the name; the
     * dimension is 3 if some atom has a nonzero z coordinate, 2 if the atoms
     * have coordinates, 0 otherwise. Bonds flagged aromatic get type 4.
     */
    public static Molecule fromCdk(IAtomContainer ac) {
        Molecule mol = new Molecule();
        int dim = dimOf(ac);
        MolAtom[] atoms = new MolAtom[ac.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = fromCdkAtom(ac, ac.getAtom(i), dim);
            mol.add(atoms[i]);
        }
        for (IBond cb : ac.bonds()) {
            if (cb.getAtomCount() != 2) {
                continue;
            }
            MolAtom a1 = atoms[ac.indexOf(cb.getBegin())];
            MolAtom a2 = atoms[ac.indexOf(cb.getEnd())];
            int type = cb.isAromatic() ? MolBond.AROMATIC : typeOf(cb.getOrder());
            IBond.Stereo st = cb.getStereo();
            MolBond b;
            if (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED) {
                b = new MolBond(a2, a1, type);
            } else {
                b = new MolBond(a1, a2, type);
            }
            if (st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED) {
                b.setStereo(MolBond.UP);
            } else if (st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED) {
                b.setStereo(MolBond.DOWN);
            }
            mol.add(b);
        }
        mol.setDim(dim);
        Object title = ac.getProperty(CDKConstants.TITLE);
        mol.setName(title != null ? title.toString().trim() : "");
        readSgroups(ac, mol);
        return mol;
    }

    private static MolAtom fromCdkAtom(IAtomContainer ac, IAtom ca, int dim) {
        MolAtom a;
        if (ca instanceof IPseudoAtom) {
            String label = ((IPseudoAtom) ca).getLabel();
            Matcher m = RGROUP_LABEL.matcher(label != null ? label : "");
            if (m.matches()) {
                a = new MolAtom(MolAtom.RGROUP);
                a.setRgroup(m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1)));
            } else {
                a = new MolAtom(0);
                a.setAlias(label);
            }
        } else {
            Integer atno = ca.getAtomicNumber();
            a = new MolAtom(atno != null ? atno : 0);
            Integer h = ca.getImplicitHydrogenCount();
            a.setImplicitHcount(h != null ? h : 0);
        }
        if (dim == 3 && ca.getPoint3d() != null) {
            Point3d p = ca.getPoint3d();
            a.setXYZ(p.x, p.y, p.z);
        } else if (ca.getPoint2d() != null) {
            a.setXYZ(ca.getPoint2d().x, ca.getPoint2d().y, 0);
        } else if (ca.getPoint3d() != null) {
            Point3d p = ca.getPoint3d();
            a.setXYZ(p.x, p.y, p.z);
        }
        Integer q = ca.getFormalCharge();
        a.setCharge(q != null ? q : 0);
        Object map = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
        if (map instanceof Number) {
            a.setAtomMap(((Number) map).intValue());
        } else if (map != null) {
            try {
                a.setAtomMap(Integer.parseInt(map.toString().trim()));
            } catch (NumberFormatException e) {
                // not a map number
            }
        }
        a.setRadical(radicalOf(ac, ca));
        return a;
    }

    /** The MDL radical value of the atom: 2 for one unpaired electron, 1 or 3 for two. */
    private static int radicalOf(IAtomContainer ac, IAtom ca) {
        int n = ac.getConnectedSingleElectronsCount(ca);
        if (n == 1) {
            return 2;
        }
        if (n >= 2) {
            Object spin = ca.getProperty(CDKConstants.SPIN_MULTIPLICITY);
            return spin == MDLV2000Writer.SPIN_MULTIPLICITY.DivalentSinglet ? 1 : 3;
        }
        return 0;
    }

    private static int typeOf(IBond.Order order) {
        if (order == IBond.Order.DOUBLE) {
            return MolBond.DOUBLE;
        }
        if (order == IBond.Order.TRIPLE) {
            return MolBond.TRIPLE;
        }
        return MolBond.SINGLE;
    }

    /** 3 if some atom has a nonzero z coordinate, 2 if the atoms have coordinates, 0 if none has. */
    public static int dimOf(IAtomContainer ac) {
        boolean coords = false;
        for (IAtom a : ac.atoms()) {
            Point3d p = a.getPoint3d();
            if (p != null) {
                coords = true;
                if (p.z != 0) {
                    return 3;
                }
            } else if (a.getPoint2d() != null) {
                coords = true;
            }
        }
        return coords ? 2 : 0;
    }

    /**
     * The bond order sum of each atom, aromatic bonds counted as 1.5, in the
     * order of the atoms.
     */
    public static double[] bondOrderSums(MoleculeGraph mol) {
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            index.put(mol.getAtom(i), i);
        }
        double[] sums = new double[mol.getAtomCount()];
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            double o = b.getType() == MolBond.AROMATIC ? 1.5 : b.getType();
            Integer i1 = index.get(b.getAtom1());
            Integer i2 = index.get(b.getAtom2());
            if (i1 != null) {
                sums[i1] += o;
            }
            if (i2 != null) {
                sums[i2] += o;
            }
        }
        return sums;
    }

    /**
     * The implicit hydrogen count that brings the atom to its lowest allowed
     * valence not below its bonds. A charged atom takes the valences of the
     * element with the same number of valence electrons (N+ those of C, O- those
     * of F); unpaired electrons of a radical take a valence each. Atoms of
     * elements outside the table (metals, R-groups) get none.
     * @param bondOrderSum the sum of the bond orders of the atom, aromatic as 1.5
     */
    public static int implicitHydrogens(MolAtom a, double bondOrderSum) {
        int atno = a.getAtno();
        if (atno <= 0 || atno == MolAtom.RGROUP) {
            return 0;
        }
        int[] valences = VALENCES.get(atno - a.getCharge());
        if (valences == null || !VALENCES.containsKey(atno)) {
            return 0;
        }
        int unpaired = a.getRadical() == 2 ? 1 : (a.getRadical() == 1 || a.getRadical() == 3) ? 2 : 0;
        int used = (int) Math.floor(bondOrderSum + 1e-9) + unpaired;
        for (int v : valences) {
            if (v >= used) {
                return v - used;
            }
        }
        return 0;
    }

    //----SUPERATOM GROUPS----

    /** The superatom groups of the molecule as CDK abbreviation S-groups (CTAB_SGROUPS). */
    private static void writeSgroups(MoleculeGraph mol, IAtomContainer ac) {
        List<org.openscience.cdk.sgroup.Sgroup> sgs = new ArrayList<>();
        for (Sgroup g : mol instanceof Molecule ? ((Molecule) mol).getSgroups() : new ArrayList<Sgroup>()) {
            org.openscience.cdk.sgroup.Sgroup s = new org.openscience.cdk.sgroup.Sgroup();
            s.setType(SgroupType.CtabAbbreviation);
            s.setSubscript(g.getLabel());
            if (g.isExpanded()) {
                s.putValue(SgroupKey.CtabExpansion, true);
            }
            for (MolAtom a : g.getAtoms()) {
                if (mol.indexOf(a) >= 0) {
                    s.addAtom(ac.getAtom(mol.indexOf(a)));
                }
            }
            for (IBond b : ac.bonds()) {
                if (s.getAtoms().contains(b.getBegin()) != s.getAtoms().contains(b.getEnd())) {
                    s.addBond(b);
                }
            }
            if (!s.getAtoms().isEmpty()) {
                sgs.add(s);
            }
        }
        if (!sgs.isEmpty()) {
            ac.setProperty(CDKConstants.CTAB_SGROUPS, sgs);
        }
    }

    /**
     * Adds the abbreviation S-groups that CDK read (CTAB_SGROUPS) to the
     * molecule as superatom groups, expanded if the file says so; the
     * molecule is then shown with the others contracted.
     */
    private static void readSgroups(IAtomContainer ac, Molecule mol) {
        List<org.openscience.cdk.sgroup.Sgroup> sgs = ac.getProperty(CDKConstants.CTAB_SGROUPS);
        for (org.openscience.cdk.sgroup.Sgroup s : sgs != null ? sgs : new ArrayList<org.openscience.cdk.sgroup.Sgroup>()) {
            if (s.getType() != SgroupType.CtabAbbreviation) {
                continue;
            }
            Sgroup g = new Sgroup(s.getSubscript());
            g.setSgClass(s.getValue(SgroupKey.CtabClass));
            g.setExpanded(s.getValue(SgroupKey.CtabExpansion) != null);
            for (IAtom a : s.getAtoms()) {
                if (ac.indexOf(a) >= 0) {
                    g.getAtoms().add(mol.getAtom(ac.indexOf(a)));
                }
            }
            if (!g.getAtoms().isEmpty()) {
                mol.getSgroups().add(g);
                mol.setGUIContracted(true);
            }
        }
    }
}
