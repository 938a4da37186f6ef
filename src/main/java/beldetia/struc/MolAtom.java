/*
 * Holds one atom's element number, coordinates and plain attribute fields, converting between
 * symbols and numbers through CDK's Elements table with RGROUP as a special case. The
 * package-private parent field is set by MoleculeGraph.add and cleared by removeAtom; getBonds and
 * getBondOrderSum go through it to ask the owning graph for incident bonds.
 */
package beldetia.struc;

import java.io.Serializable;

import org.openscience.cdk.config.Elements;

/**
 * An atom of a molecule graph: element, coordinates, charge and labels.
 */
public class MolAtom implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Atomic number of an R-group reference atom. */
    public static final int RGROUP = 128;

    private int atno;
    private double x, y, z;
    private int charge;
    private int map;
    private int implicitH;
    private int radical;
    private int rgroup;
    private int setSeq;
    private boolean selected;
    private String alias;
    /**
     * Left null by cloneAtom, so a clone reports no bonds until a graph adds it.
     */
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    /** Copies every attribute but the parent. */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.map = map;
        a.implicitH = implicitH;
        a.radical = radical;
        a.rgroup = rgroup;
        a.setSeq = setSeq;
        a.selected = selected;
        a.alias = alias;
        return a;
    }

    public int getAtno() {
        return atno;
    }

    /** Element symbol; "R" for an R-group reference. */
    public String getSymbol() {
        // RGROUP is tested before the element table is consulted, so R-atoms never reach
        // Elements.ofNumber.
        if (atno == RGROUP) {
            return "R";
        }
        return Elements.ofNumber(atno).symbol();
    }

    public static int numOf(String symbol) {
        // Because && binds tighter than ||, this matches "R" followed by a digit (such as "R1" or
        // "R12"), or exactly "R#" or "R"; "Rb" or "Ru" fail the digit test and fall through to the
        // element table.
        if (symbol.startsWith("R") && symbol.length() > 1 && Character.isDigit(symbol.charAt(1))
                || symbol.equals("R#") || symbol.equals("R")) {
            return RGROUP;
        }
        // The group number in a symbol such as "R2" is not read here; it has to be stored
        // separately with setRgroup.
        return Elements.ofString(symbol).number();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3 getLocation() {
        // A fresh point on each call, so changing the returned point does not move the atom; use
        // setLocation or setXYZ for that.
        return new DPoint3(x, y, z);
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int getAtomMap() {
        return map;
    }

    public void setAtomMap(int map) {
        this.map = map;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    public void setImplicitHcount(int h) {
        this.implicitH = h;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        this.radical = radical;
    }

    /** The R-group number of an R-atom, 0 otherwise. */
    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int rgroup) {
        this.rgroup = rgroup;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int setSeq) {
        this.setSeq = setSeq;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    /** The bonds of this atom in its parent graph. */
    public MolBond[] getBonds() {
        // A detached atom yields an empty array, and thus a bond order sum of 0; an attached one
        // costs a scan of the parent's whole bond list.
        return parent != null ? parent.getBondsOf(this) : new MolBond[0];
    }

    /** The sum of the bond orders, aromatic bonds counted as 1.5. */
    public double getBondOrderSum() {
        double s = 0;
        for (MolBond b : getBonds()) {
            // SINGLE, DOUBLE and TRIPLE count as their values 1 to 3, while AROMATIC (stored as 4)
            // counts as 1.5; for example, a ring carbon with two aromatic bonds and one single
            // bond sums to 1.5 + 1.5 + 1 = 4.0.
            s += b.getType() == MolBond.AROMATIC ? 1.5 : b.getType();
        }
        return s;
    }
}
