package beldetia.marvin.view;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.io.CdkConverter;
import beldetia.marvin.io.XyzImport;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.PathTools;
import org.openscience.cdk.graph.matrix.AdjacencyMatrix;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.modeling.builder3d.TemplateHandler3D;
import org.openscience.cdk.stereo.StereoTool;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The operations of the Structure menu on a molecule, done with CDK through
 * {@link CdkConverter}: clean in 2D or 3D, clean wedge bonds, conformers,
 * aromatize and dearomatize, add and remove explicit hydrogens, regenerate
 * bonds. Each one works on the molecule with its abbreviated groups expanded
 * and contracts them again after. A failure is thrown as an exception whose
 * message tells the user why.
 */
public final class StructureOps {
    /** The 2D clean option that leaves out the ring templates. */
    public static final String NO_TEMPLATES = "notemplates";

    /**
     * New 2D coordinates (CDK's structure diagram generator; opts
     * "notemplates" leaves out its ring templates) or 3D coordinates (CDK's
     * model builder with the force field opts, "mm2" or "mmff94").
     * @param pm a monitor whose dialog shows while the coordinates are
     *           computed and whose Cancel drops the result, or null
     * @return false if the clean was canceled
     */
    public static boolean clean(Molecule mol, int dim, String opts, MProgressMonitor pm) throws Exception {
        return expanded(mol, new Op<Boolean>() {
            public Boolean run() throws Exception {
                IAtomContainer ac = CdkConverter.toCdk(mol);
                if (withProgress(new Callable<IAtomContainer>() {
                    public IAtomContainer call() throws Exception {
                        return dim == 3 ? build3d(ac, opts) : layout2d(ac, opts);
                    }
                }, pm) == null) {
                    return false;
                }
                for (int i = 0; i < mol.getAtomCount(); i++) {
                    IAtom a = ac.getAtom(i);
                    if (dim == 3) {
                        mol.getAtom(i).setXYZ(a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z);
                    } else {
                        mol.getAtom(i).setXYZ(a.getPoint2d().x, a.getPoint2d().y, 0);
                    }
                }
                mol.setDim(dim);
                copyWedges(ac, mol);
                return true;
            }
        });
    }

    /** An operation on a molecule. */
    private interface Op<T> {
        T run() throws Exception;
    }

    /**
     * Runs an operation holding the molecule's lock, its abbreviated groups
     * expanded, and contracts them again after.
     */
    private static <T> T expanded(Molecule mol, Op<T> op) throws Exception {
        synchronized (mol.getLock()) {
            for (Sgroup g : mol.getSgroups()) {
                g.expand(mol);
            }
            try {
                return op.run();
            } finally {
                ImportUtil.fixAbbreviation(mol);
            }
        }
    }

    private static IAtomContainer layout2d(IAtomContainer ac, String opts) throws CDKException {
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        sdg.setUseIdentityTemplates(!NO_TEMPLATES.equals(opts));
        sdg.generateCoordinates(ac);
        return ac;
    }

    /**
     * 3D coordinates, with explicit hydrogens, from CDK's model builder with
     * the force field; each fragment is moved to the centre of its 2D layout,
     * which keeps the fragments apart, and mirrored if most of its
     * stereocentres came out inverted. Its ring templates can leave rings
     * distorted: if a ring bond is off its length after the covalent radii,
     * the structure is relaxed to those lengths and to angles of 109.5, 120
     * or 180 degrees.
     */
    private static IAtomContainer build3d(IAtomContainer ac, String ff) throws Exception {
        CdkConverter.kekulize(ac);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        IAtomContainer flat = ac.clone();
        new StructureDiagramGenerator().generateCoordinates(flat);
        ModelBuilder3D mb = ModelBuilder3D.getInstance(TemplateHandler3D.getInstance(),
                ff != null ? ff : "mm2", CdkConverter.builder());
        for (IAtomContainer frag : ConnectivityChecker.partitionIntoMolecules(ac).atomContainers()) {
            if (frag.getAtomCount() > 1) {
                mb.generate3DCoordinates(frag, false);
            }
            int inverted = 0;
            for (IStereoElement<?, ?> se : ac.stereoElements()) {
                ITetrahedralChirality tc = se instanceof ITetrahedralChirality ? (ITetrahedralChirality) se : null;
                if (tc != null && frag.contains(tc.getChiralAtom())) {
                    IAtom[] l = tc.getLigands();
                    inverted += StereoTool.getStereo(l[0], l[1], l[2], l[3]) != tc.getStereo() ? 1 : -1;
                }
            }
            Point3d shift = new Point3d();
            for (IAtom a : frag.atoms()) {
                Point2d q = flat.getAtom(ac.indexOf(a)).getPoint2d();
                Point3d p = a.getPoint3d() != null ? a.getPoint3d() : new Point3d();
                p.z = inverted > 0 ? -p.z : p.z;
                shift.add(new Point3d(q.x - p.x, q.y - p.y, -p.z));
                a.setPoint3d(p);
            }
            shift.scale(1.0 / frag.getAtomCount());
            for (IAtom a : frag.atoms()) {
                a.getPoint3d().add(shift);
            }
        }
        Cycles.markRingAtomsAndBonds(ac);
        List<double[]> terms = new ArrayList<>();
        boolean distorted = false;
        for (IBond b : ac.bonds()) {
            double d = b.getBegin().getPoint3d().distance(b.getEnd().getPoint3d());
            double length = b.isInRing() ? idealLength(b) : d;
            terms.add(new double[] {ac.indexOf(b.getBegin()), ac.indexOf(b.getEnd()), length});
            distorted |= Math.abs(d - length) > 0.1;
        }
        if (distorted) {
            relax(ac, terms);
        }
        return ac;
    }

    /**
     * Moves the atoms until the distances of the terms {atom, atom, length}
     * and those of the atoms around each atom are met: the angles 109.5, 120
     * or 180 degrees after the atom's bonds.
     */
    private static void relax(IAtomContainer ac, List<double[]> terms) {
        for (IAtom c : ac.atoms()) {
            List<IBond> bs = ac.getConnectedBondsList(c);
            int doubles = 0;
            boolean triple = false;
            for (IBond b : bs) {
                doubles += b.getOrder() == IBond.Order.DOUBLE || b.getOrder() == IBond.Order.UNSET ? 1 : 0;
                triple |= b.getOrder() == IBond.Order.TRIPLE;
            }
            double cos = bs.size() <= 2 && (triple || doubles > 1) ? -1 : bs.size() <= 3 && doubles > 0 ? -0.5 : -1.0 / 3;
            for (int x = 0; x < bs.size(); x++) {
                for (int y = x + 1; y < bs.size(); y++) {
                    if (ac.getBond(bs.get(x).getOther(c), bs.get(y).getOther(c)) != null) {
                        continue; // a three-membered ring
                    }
                    double a = terms.get(ac.indexOf(bs.get(x)))[2], b = terms.get(ac.indexOf(bs.get(y)))[2];
                    terms.add(new double[] {ac.indexOf(bs.get(x).getOther(c)), ac.indexOf(bs.get(y).getOther(c)),
                        Math.sqrt(a * a + b * b - 2 * a * b * cos)});
                }
            }
        }
        for (int iter = 0; iter < 1000; iter++) {
            for (double[] t : terms) {
                Point3d p = ac.getAtom((int) t[0]).getPoint3d(), q = ac.getAtom((int) t[1]).getPoint3d();
                double d = Math.max(p.distance(q), 1e-6), f = 0.25 * (d - t[2]) / d;
                double dx = (q.x - p.x) * f, dy = (q.y - p.y) * f, dz = (q.z - p.z) * f;
                p.set(p.x + dx, p.y + dy, p.z + dz);
                q.set(q.x - dx, q.y - dy, q.z - dz);
            }
        }
    }

    /** A bond's length from the covalent radii, shortened for multiple and aromatic bonds. */
    private static double idealLength(IBond b) {
        Double r1 = Elements.ofNumber(b.getBegin().getAtomicNumber()).covalentRadius();
        Double r2 = Elements.ofNumber(b.getEnd().getAtomicNumber()).covalentRadius();
        double d = (r1 != null ? r1 : 0.77) + (r2 != null ? r2 : 0.77);
        return d * (b.isAromatic() ? 0.91 : b.getOrder() == IBond.Order.DOUBLE ? 0.87
                : b.getOrder() == IBond.Order.TRIPLE ? 0.78 : 1);
    }

    /**
     * Runs a task; with a monitor on the event thread, runs it in a worker
     * thread while events go on being dispatched and the monitor shows.
     * @return the task's result, or null if the monitor was canceled
     */
    private static <T> T withProgress(Callable<T> task, MProgressMonitor pm) throws Exception {
        if (pm == null || !EventQueue.isDispatchThread()) {
            return task.call();
        }
        FutureTask<T> f = new FutureTask<>(task);
        Thread t = new Thread(f, "StructureOps");
        t.setDaemon(true);
        t.start();
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        pm.initProgressMonitor(null, 0, 100);
        int[] tick = {0};
        Timer timer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (f.isDone() || !pm.setProgressValue(1 + tick[0]++ % 98)) {
                    loop.exit();
                }
            }
        });
        timer.start();
        loop.enter();
        timer.stop();
        pm.setProgressValue(100);
        if (!f.isDone()) {
            t.interrupt();
            return null;
        }
        try {
            return f.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Recomputes the wedge bonds of a 2D molecule from its stereo, keeping the coordinates. */
    public static void cleanWedges(Molecule mol) throws Exception {
        if (mol.getDim() != 2) {
            throw new CDKException("Wedge bonds can be cleaned in 2D molecules only");
        }
        expanded(mol, new Op<Void>() {
            public Void run() throws Exception {
                IAtomContainer ac = CdkConverter.toCdk(mol);
                Set<IAtom> atoms = new HashSet<>();
                Set<IBond> bonds = new HashSet<>();
                for (IAtom a : ac.atoms()) {
                    atoms.add(a);
                }
                for (IBond b : ac.bonds()) {
                    b.setStereo(IBond.Stereo.NONE);
                    bonds.add(b);
                }
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.setMolecule(ac, false, atoms, bonds);
                sdg.generateCoordinates(); // every atom fixed: only the wedges are assigned
                copyWedges(ac, mol);
                return null;
            }
        });
    }

    /** Gives the bonds of the molecule the wedges of the container's bonds (in the same order). */
    private static void copyWedges(IAtomContainer ac, Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            IBond cb = ac.getBond(i);
            MolBond b = mol.getBond(i);
            IBond.Stereo st = cb.getStereo();
            boolean rev = mol.getAtom(ac.indexOf(cb.getBegin())) != b.getAtom1()
                    ^ (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED);
            int w = st == IBond.Stereo.UP || st == IBond.Stereo.UP_INVERTED ? MolBond.UP
                    : st == IBond.Stereo.DOWN || st == IBond.Stereo.DOWN_INVERTED ? MolBond.DOWN : 0;
            b.setStereo(mol.getDim() == 2 ? w : 0);
            if (rev && w != 0 && mol.getDim() == 2) {
                b.swap();
            }
        }
    }

    /**
     * Aromatizes with one of CDK's electron donation models (1 Daylight,
     * 2 CDK, 3 pi bonds only) after giving the molecule a Kekule form, or
     * dearomatizes: alternating single and double bonds.
     * @return whether some bond changed
     */
    public static boolean aromatize(Molecule mol, boolean aromatize, int method) throws Exception {
        return expanded(mol, new Op<Boolean>() {
            public Boolean run() throws Exception {
                IAtomContainer ac = CdkConverter.toCdk(mol);
                if (!CdkConverter.kekulize(ac)) {
                    throw new CDKException("No alternating single and double bonds fit the aromatic rings");
                }
                for (IBond b : ac.bonds()) {
                    b.setIsAromatic(false);
                }
                if (aromatize) {
                    if (method == 2) {
                        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
                    }
                    new Aromaticity(method == 2 ? ElectronDonation.cdk() : method == 3 ? ElectronDonation.piBonds()
                            : ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
                }
                boolean changed = false;
                for (int i = 0; i < mol.getBondCount(); i++) {
                    IBond cb = ac.getBond(i);
                    int t = cb.isAromatic() ? MolBond.AROMATIC : cb.getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE
                            : cb.getOrder() == IBond.Order.TRIPLE ? MolBond.TRIPLE : MolBond.SINGLE;
                    changed |= t != mol.getBond(i).getType();
                    mol.getBond(i).setType(t);
                }
                return changed;
            }
        });
    }

    /**
     * Makes the implicit hydrogens explicit atoms, placed beside their atom
     * in the plane (2D) or in space (3D), each joining its atom's group; or
     * turns the explicit hydrogens held by one single bond, not charged and
     * not wedged, back into implicit ones.
     * @return whether atoms were added or removed
     */
    public static boolean hydrogenize(Molecule mol, boolean add) throws Exception {
        return expanded(mol, new Op<Boolean>() {
            public Boolean run() {
                return add ? addHydrogens(mol) : removeHydrogens(mol);
            }
        });
    }

    private static boolean addHydrogens(Molecule mol) {
        Map<MolAtom, Sgroup> groupOf = new IdentityHashMap<>();
        for (Sgroup g : mol.getSgroups()) {
            for (MolAtom a : g.getAtoms()) {
                groupOf.put(a, g);
            }
        }
        double len = mol.getDim() == 3 ? 1.09 : averageBondLength(mol);
        boolean changed = false;
        for (MolAtom a : mol.getAtomArray()) {
            int n = a.getImplicitHcount();
            if (n <= 0) {
                continue;
            }
            List<MolAtom> hs = new ArrayList<>();
            for (int k = 0; k < n; k++) {
                MolAtom h = new MolAtom(1);
                hs.add(h);
                mol.add(h);
                mol.add(new MolBond(a, h, MolBond.SINGLE));
                if (groupOf.get(a) != null) {
                    groupOf.get(a).getAtoms().add(h);
                }
            }
            a.setImplicitHcount(0);
            placeHydrogens(a, hs, mol.getDim() == 3, len);
            changed = true;
        }
        return changed;
    }

    private static double averageBondLength(MoleculeGraph mol) {
        double s = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            s += mol.getBond(i).getLength();
        }
        return mol.getBondCount() > 0 && s > 0 ? s / mol.getBondCount() : 1.54;
    }

    /**
     * Places new hydrogens of an atom at the given distance from it, as far
     * from its other ligands (and, in 3D, from the lone pairs of a saturated
     * N, O, P or S) and from each other as they can be: points on a sphere or
     * a circle pushed apart.
     */
    private static void placeHydrogens(MolAtom a, List<MolAtom> hs, boolean space, double len) {
        DPoint3 c = a.getLocation();
        List<double[]> fixed = new ArrayList<>();
        double[] base = {0, 0, 0};
        boolean saturated = true;
        for (MolBond b : a.getBonds()) {
            MolAtom o = b.getOther(a);
            saturated &= b.getType() == MolBond.SINGLE;
            if (!hs.contains(o)) {
                double[] d = unit(o.getX() - c.x, o.getY() - c.y, space ? o.getZ() - c.z : 0);
                fixed.add(d);
                for (int i = 0; i < 3; i++) {
                    base[i] -= d[i];
                }
            }
        }
        int atno = a.getAtno();
        int lonePairs = space && saturated && (atno == 7 || atno == 8 || atno == 15 || atno == 16)
                ? Math.max(0, 4 - fixed.size() - hs.size()) : 0;
        if (Math.abs(base[0]) + Math.abs(base[1]) + Math.abs(base[2]) < 1e-6) {
            base = fixed.isEmpty() ? new double[] {1, 0, 0} : new double[] {-fixed.get(0)[1], fixed.get(0)[0], 0};
        }
        base = unit(base[0], base[1], base[2]);
        int n = hs.size() + lonePairs;
        double[][] d = new double[n][];
        for (int k = 0; k < n; k++) {
            double t = 2 * Math.PI * k / n;
            d[k] = unit(base[0] + 0.8 * Math.cos(t), base[1] + 0.8 * Math.sin(t), space ? 0.5 * ((k % 2) * 2 - 1) : 0);
        }
        for (int iter = 0; iter < 200; iter++) {
            for (int k = 0; k < n; k++) {
                double[] f = {0, 0, 0};
                List<double[]> others = new ArrayList<>(fixed);
                for (int j = 0; j < n; j++) {
                    if (j != k) {
                        others.add(d[j]);
                    }
                }
                for (double[] o : others) {
                    double dx = d[k][0] - o[0], dy = d[k][1] - o[1], dz = d[k][2] - o[2];
                    double r = Math.max(Math.sqrt(dx * dx + dy * dy + dz * dz), 1e-3);
                    f[0] += dx / (r * r * r);
                    f[1] += dy / (r * r * r);
                    f[2] += dz / (r * r * r);
                }
                d[k] = unit(d[k][0] + 0.05 * f[0], d[k][1] + 0.05 * f[1], space ? d[k][2] + 0.05 * f[2] : 0);
            }
        }
        for (int k = 0; k < hs.size(); k++) {
            hs.get(k).setXYZ(c.x + len * d[k][0], c.y + len * d[k][1], c.z + len * d[k][2]);
        }
    }

    private static double[] unit(double x, double y, double z) {
        double r = Math.sqrt(x * x + y * y + z * z);
        return r < 1e-9 ? new double[] {1, 0, 0} : new double[] {x / r, y / r, z / r};
    }

    private static boolean removeHydrogens(Molecule mol) {
        boolean changed = false;
        for (MolAtom h : mol.getAtomArray()) {
            MolBond[] bs = h.getBonds();
            if (h.getAtno() != 1 || h.getCharge() != 0 || bs.length != 1 || bs[0].getType() != MolBond.SINGLE
                    || bs[0].getStereo() != 0 || bs[0].getOther(h).getAtno() == 1) {
                continue;
            }
            MolAtom a = bs[0].getOther(h);
            a.setImplicitHcount(a.getImplicitHcount() + 1);
            mol.removeAtom(h);
            changed = true;
        }
        return changed;
    }

    /**
     * Recomputes the bonds from the coordinates: two atoms are bonded when
     * they are closer than the sum of their covalent radii and a tolerance.
     * Bonds that stay keep their type; new ones are single.
     */
    public static void regenBonds(Molecule mol) throws Exception {
        expanded(mol, new Op<Void>() {
            public Void run() throws Exception {
                MolBond[] old = mol.getBondArray();
                mol.removeAllBonds();
                XyzImport.addBonds(mol);
                for (MolBond b : old) {
                    MolBond nb = mol.getBondTo(b.getAtom1(), b.getAtom2());
                    if (nb != null) {
                        mol.removeBond(nb);
                        mol.add(b);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Several conformers of the molecule (its own 3D structure first, built
     * with the force field if it is not 3D): torsions of its rotatable bonds
     * (single, not in a ring, not amide) turned by multiples of 60 degrees, keeping the ones where no two atoms
     * more than three bonds apart come closer than 0.7 times the sum of their
     * van der Waals radii and that differ from each other.
     * @param pm shows the 3D build and can cancel it, or null
     * @return copies of the molecule with its groups expanded; none if canceled
     */
    public static List<Molecule> conformers(Molecule mol, int max, String ff, MProgressMonitor pm) throws Exception {
        Molecule m = mol.cloneMolecule();
        m.setGUIContracted(false);
        if (m.getDim() != 3 && !clean(m, 3, ff, pm)) {
            return new ArrayList<>();
        }
        int n = m.getAtomCount();
        IAtomContainer ac = CdkConverter.toCdk(m);
        Cycles.markRingAtomsAndBonds(ac);
        List<int[]> rot = new ArrayList<>();
        List<BitSet> sides = new ArrayList<>();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int a1 = ac.indexOf(ac.getBond(i).getBegin()), a2 = ac.indexOf(ac.getBond(i).getEnd());
            if (b.getType() == MolBond.SINGLE && !ac.getBond(i).isInRing() && !isAmide(b)
                    && b.getAtom1().getBonds().length > 1 && b.getAtom2().getBonds().length > 1) {
                BitSet side = reach(ac, a2, a1);
                rot.add(side.cardinality() * 2 <= n ? new int[] {a1, a2} : new int[] {a2, a1});
                sides.add(side.cardinality() * 2 <= n ? side : reach(ac, a1, a2));
            }
        }
        int[][] path = PathTools.computeFloydAPSP(AdjacencyMatrix.getMatrix(ac));
        double[] vdw = new double[n];
        for (int i = 0; i < n; i++) {
            int z = m.getAtom(i).getAtno();
            Double v = z > 0 && z <= 118 ? Elements.ofNumber(z).vdwRadius() : null;
            vdw[i] = v != null ? v : 1.7;
        }
        double[][] start = new double[n][];
        for (int i = 0; i < n; i++) {
            start[i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
        }
        List<double[][]> found = new ArrayList<>();
        found.add(start);
        Random rnd = new Random(1);
        for (int attempt = 0; attempt < 400 && found.size() < max && !rot.isEmpty(); attempt++) {
            double[][] p = new double[n][];
            for (int i = 0; i < n; i++) {
                p[i] = start[i].clone();
            }
            for (int k = 0; k < rot.size(); k++) {
                rotate(p, rot.get(k)[0], rot.get(k)[1], sides.get(k), Math.PI / 3 * rnd.nextInt(6));
            }
            if (!clashes(p, path, vdw) && differs(p, found)) {
                found.add(p);
            }
        }
        List<Molecule> res = new ArrayList<>();
        for (double[][] p : found) {
            Molecule c = m.cloneMolecule();
            for (int i = 0; i < n; i++) {
                c.getAtom(i).setXYZ(p[i][0], p[i][1], p[i][2]);
            }
            res.add(c);
        }
        return res;
    }

    /** Whether the bond joins an N to a C with a double bond to an O: a planar amide bond. */
    private static boolean isAmide(MolBond b) {
        for (MolAtom[] nc : new MolAtom[][] {{b.getAtom1(), b.getAtom2()}, {b.getAtom2(), b.getAtom1()}}) {
            for (MolBond o : nc[0].getAtno() == 7 && nc[1].getAtno() == 6 ? nc[1].getBonds() : new MolBond[0]) {
                if (o.getType() == MolBond.DOUBLE && o.getOther(nc[1]).getAtno() == 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The atoms reachable from atom from without passing atom not. */
    private static BitSet reach(IAtomContainer ac, int from, int not) {
        BitSet seen = new BitSet();
        seen.set(from);
        List<Integer> todo = new ArrayList<>(List.of(from));
        while (!todo.isEmpty()) {
            IAtom a = ac.getAtom(todo.remove(todo.size() - 1));
            for (IAtom o : ac.getConnectedAtomsList(a)) {
                int k = ac.indexOf(o);
                if (k != not && !seen.get(k)) {
                    seen.set(k);
                    todo.add(k);
                }
            }
        }
        return seen;
    }

    /** Turns the atoms of side around the axis from atom a to atom b by the angle. */
    private static void rotate(double[][] p, int a, int b, BitSet side, double angle) {
        double[] k = unit(p[b][0] - p[a][0], p[b][1] - p[a][1], p[b][2] - p[a][2]);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = side.nextSetBit(0); i >= 0; i = side.nextSetBit(i + 1)) {
            double[] v = {p[i][0] - p[b][0], p[i][1] - p[b][1], p[i][2] - p[b][2]};
            double dot = k[0] * v[0] + k[1] * v[1] + k[2] * v[2];
            double[] x = {k[1] * v[2] - k[2] * v[1], k[2] * v[0] - k[0] * v[2], k[0] * v[1] - k[1] * v[0]};
            for (int j = 0; j < 3; j++) {
                p[i][j] = p[b][j] + v[j] * cos + x[j] * sin + k[j] * dot * (1 - cos);
            }
        }
    }

    private static boolean clashes(double[][] p, int[][] path, double[] vdw) {
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                if (path[i][j] > 3 && dist(p[i], p[j]) < 0.7 * (vdw[i] + vdw[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the conformer's root mean square distance to each found one is at least 0.3 Angstrom. */
    private static boolean differs(double[][] p, List<double[][]> found) {
        for (double[][] q : found) {
            double s = 0;
            for (int i = 0; i < p.length; i++) {
                s += Math.pow(dist(p[i], q[i]), 2);
            }
            if (Math.sqrt(s / p.length) < 0.3) {
                return false;
            }
        }
        return true;
    }

    private static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }

    /**
     * Shows the abbreviated groups as their labels (contract true) or as
     * their atoms, from now on.
     * @return whether the molecule has abbreviated groups
     */
    public static boolean contractOrExpand(Molecule m, boolean contract) {
        synchronized (m.getLock()) {
            m.setGUIContracted(true);
            for (Sgroup g : m.getSgroups()) {
                g.setExpanded(!contract);
            }
        }
        return ImportUtil.fixAbbreviation(m);
    }
}
