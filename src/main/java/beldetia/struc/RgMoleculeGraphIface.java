package beldetia.struc;

/**
 * A molecule with R-group definitions: a root structure and the groups that
 * its R-atoms stand for.
 */
public interface RgMoleculeGraphIface {
    /** The root structure. */
    MoleculeGraph getRootG();
}
