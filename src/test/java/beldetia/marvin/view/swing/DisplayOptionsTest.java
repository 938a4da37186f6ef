/*
 * Tests the View menu's display options by painting cell 0 of a one-cell panel into images and
 * comparing pixels: whole images for changed or unchanged views, and counts of exact palette
 * colors for labels, errors, highlights and set colors. Helpers open a molecule and build the View
 * menu on the event thread, click items by their text path, paint at a given size, and count or
 * compare pixels. Some tests also check the stored user settings and the menu actions' selected
 * states after setDispopts.
 */
package beldetia.marvin.view.swing;

import static beldetia.marvin.view.swing.ViewPanelEditTest.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The View menu's display options, each seen in the painted cell. */
class DisplayOptionsTest implements DispOptConsts {
    @TempDir
    Path tmp;

    /**
     * Set by open and used by every helper; JUnit makes a new test instance for each test.
     */
    private ViewPanel vp;
    private JMenu view;

    /** A panel of one cell showing mol (a file name or molecule text), with the View menu built. */
    private void open(String mol) throws Exception {
        Properties p = new Properties();
        p.setProperty("mol", mol);
        UserSettings us = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        edt(() -> {
            vp = new ViewPanel(null, 2, us);
            vp.setProperties(p);
            vp.startstop(false);
            view = new JMenu("View");
            vp.addViewSubmenus(view, false);
        });
        MDocument[] doc = new MDocument[1];
        // Polls for up to 10 seconds until cell 0 has a document, reading it on the event thread
        // each time.
        long end = System.currentTimeMillis() + 10000;
        while (doc[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            edt(() -> doc[0] = vp.getDocument(0));
        }
        assertTrue(doc[0] != null, "molecule loaded");
    }

    private String resource(String name) throws Exception {
        // Test resources are looked up next to this class and turned into file paths, which needs
        // them to be files on disk.
        return new File(getClass().getResource(name).toURI()).getPath();
    }

    /** Clicks the menu item found by its path of texts under the View menu. */
    private void click(String... path) throws Exception {
        edt(() -> {
            JMenu m = view;
            // Each text names a child of the current menu; if texts repeat the last match wins, a
            // missing text fails with that text, and every item before the last must be a submenu.
            for (int i = 0; i < path.length; i++) {
                JMenuItem found = null;
                for (Component c : m.getMenuComponents()) {
                    if (c instanceof JMenuItem && path[i].equals(((JMenuItem) c).getText())) {
                        found = (JMenuItem) c;
                    }
                }
                if (found == null) {
                    throw new AssertionError("no menu item " + path[i]);
                }
                if (i == path.length - 1) {
                    // doClick(0) presses the item without a delay.
                    found.doClick(0);
                } else {
                    m = (JMenu) found;
                }
            }
        });
    }

    /** The cell painted into an image. */
    private BufferedImage paint() throws Exception {
        return paint(400, 300);
    }

    /**
     * Paints through paintGraphics at w x h with scale 1.0 on the event thread and frees the
     * graphics afterwards.
     */
    private BufferedImage paint(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        edt(() -> {
            Graphics2D g = img.createGraphics();
            vp.getCanvas(0).paintGraphics(g, new Dimension(w, h), false, 1.0, 0);
            g.dispose();
        });
        return img;
    }

    /**
     * Counts exact matches; getRGB of a TYPE_INT_RGB image reports opaque pixels, which match an
     * opaque color's getRGB.
     */
    private static int count(BufferedImage img, Color c) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                n += img.getRGB(x, y) == c.getRGB() ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Both images must be the same size; the result is true only when every pixel matches.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    private DispOptsActions actions() {
        return vp.getCommonActions().getDispOptsActions();
    }

    @Test
    void renderingAndQualityChangeTheCellAndSetDispoptsSetsTheMenu() throws Exception {
        open("CC(=O)NC1=CC=C(O)C=C1");
        BufferedImage wire = paint();
        click("Display", "Spacefill");
        BufferedImage fill = paint();
        assertFalse(same(wire, fill));
        assertEquals("spacefill", vp.getUserSettings().getViewRendering2d());
        click("Display", "Ball and Stick");
        BufferedImage balls = paint();
        assertFalse(same(fill, balls));
        click("Display", "Quality", "Low");
        // Choosing Low quality sets the display quality to 0.
        assertEquals(0, vp.painterCommon.getDispQuality());
        assertFalse(same(balls, paint())); // no antialiasing, flat balls

        // opts packs rendering 3 at RENDERING_SHIFT, the atom number and E/Z flags, 2 at RS_SHIFT
        // and 1 in the low bits; the asserts below show how each part lands in the menu actions.
        int opts = (3 << RENDERING_SHIFT) | ATOM_NUMBERS_VISIBLE | EZ_VISIBLE | (2 << RS_SHIFT) | 1;
        edt(() -> vp.setDispopts(opts, true, true));
        assertEquals(3, actions().getRenderingActions().getSelectedIndex());
        assertEquals(0, actions().getColorSchemeActions().getSelectedIndex());
        assertEquals(2, actions().getImplicitHActions().getSelectedIndex()); // level 1, listed in reverse
        assertEquals(0, actions().getChiralitySupportActions().getSelectedIndex()); // "all", listed first
        assertTrue(actions().getAtomNumbersVisibleAction().isSelected());
        // opts carries no set-coloring flag, so that toggle ends up off.
        assertFalse(actions().getSetColoringEnabledAction().isSelected());
        // Rendering index 3 is spacefill.
        assertEquals("spacefill", vp.getRendering());
    }

    @Test
    void colorSchemeSetColorsAndBackgroundPersist() throws Exception {
        open("OC(=O)C1=CC=CC=C1");
        click("Colors", "Monochrome");
        // CPK color of element 8, oxygen, which Monochrome never paints and CPK does.
        Color red = new ColorCollection("cpk", Color.white).getCpkColor(8);
        assertEquals(0, count(paint(), red));
        click("Colors", "CPK");
        assertTrue(count(paint(), red) > 0);

        MDocument doc = vp.getDocument(0);
        // Atom 1 joins set 1, colored pure green; green pixels show at first, and the menu item
        // turns set coloring off so they vanish.
        doc.getPrimaryMolecule().getAtom(1).setSetSeq(1);
        doc.setAtomSetRGB(1, 0x00ff00);
        BufferedImage sets = paint();
        assertTrue(count(sets, new Color(0x00ff00)) > 0);
        click("Colors", "Color Atom and Bond Sets");
        assertEquals(0, count(paint(), new Color(0x00ff00)));

        click("Colors", "Black Background");
        // The black background reaches the pixel at (2, 2).
        assertEquals(Color.black.getRGB(), paint().getRGB(2, 2));
        // Monochrome again, so the scheme stored last is mono.
        click("Colors", "Monochrome");
        // a restart: a new panel on the same settings file
        UserSettings again = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        // Both choices were written to the settings file as they were made.
        assertEquals(Color.black, again.getViewMolbg2d());
        assertEquals("mono", again.getViewColorScheme());
        edt(() -> {
            // A new panel on the reread settings starts with the black background and the mono
            // scheme.
            ViewPanel vp2 = new ViewPanel(null, 2, again);
            assertEquals(Color.black, vp2.getMolbg());
            assertEquals("mono", vp2.getColorScheme());
        });
    }

    @Test
    void implicitHydrogensCarbonsAndAtomSymbols() throws Exception {
        open("CC(O)CN");
        click("Implicit Hydrogens", "Off");
        BufferedImage off = paint();
        // Off is stored as the implicit H setting, and each change of level alters the picture.
        assertEquals("off", vp.getUserSettings().getViewImplicitH());
        click("Implicit Hydrogens", "Hetero");
        BufferedImage hetero = paint();
        assertFalse(same(off, hetero));
        click("Implicit Hydrogens", "All");
        assertFalse(same(hetero, paint()));
        // setCarbonVisibility runs on the event thread like every other panel call.
        edt(() -> vp.setCarbonVisibility("off"));
        // carbons hidden: their hydrogens go too, and the menu leaves the carbon levels out
        assertFalse(actions().getImplicitHActions().isEnabled(0));
        // With All still chosen, the picture equals the Hetero one.
        assertTrue(same(hetero, paint()));
        click("Display", "Atom Symbols");
        assertFalse(same(hetero, paint()));
    }

    @Test
    void labelsEachShowAndGo() throws Exception {
        // Charges, explicit hydrogen counts and map numbers give each Misc label something to
        // show.
        open("[NH3+:1][CH2:2]C(=O)[O-]");
        BufferedImage base = paint();
        // Each item is clicked twice: the first click must change the picture and the second must
        // restore the base exactly.
        for (String item : new String[] {"Atom Numbers", "Atom Properties", "Atom Mapping", "Graph Invariants",
            "Bond Lengths", "Lone Pairs", "Valence Properties"}) {
            click("Misc", item);
            assertFalse(same(base, paint()), item);
            click("Misc", item);
            assertTrue(same(base, paint()), item);
        }
        // Calculate Lone Pairs is a toggle that was on, since the loop showed lone pairs; turned
        // off, it leaves Lone Pairs nothing to draw.
        click("Misc", "Calculate Lone Pairs");
        click("Misc", "Lone Pairs");
        assertTrue(same(base, paint()), "no lone pairs unless calculated");
        click("Misc", "Lone Pairs");
        // Showing valence errors changes nothing while every valence is fine.
        edt(() -> vp.setValenceErrorVisibleInView(true));
        assertTrue(same(base, paint()));
        MolAtom c = vp.getDocument(0).getPrimaryMolecule().getAtom(2);
        c.setImplicitHcount(2); // five bonds on a carbon
        Color err = new ColorCollection("cpk", Color.white).getErrorColor();
        // Low quality drops antialiasing, so pixels of the exact error color can be counted.
        click("Display", "Quality", "Low");
        assertTrue(count(paint(), err) > 0);
    }

    @Test
    void stereoLabelsShowWhenOnAndNoneWhenOff() throws Exception {
        open(resource("stereo.mol"));
        // Low quality lets pixels of the exact stereo color be counted.
        click("Display", "Quality", "Low");
        Color stereo = new ColorCollection("cpk", Color.white).getStereoColor();
        assertEquals(0, count(paint(), stereo));
        click("Stereo", "R/S Labels", "All");
        int rs = count(paint(), stereo);
        assertTrue(rs > 0);
        // E/Z labels add to the R/S labels, so the count rises above rs.
        click("Stereo", "E/Z Labels");
        assertTrue(count(paint(), stereo) > rs);
        click("Stereo", "R/S Labels", "Off");
        click("Stereo", "E/Z Labels");
        assertEquals(0, count(paint(), stereo));
        vp.selectAtom(0, 1, true); // the stereo centre
        // With both label kinds off, selecting the stereo centre and showing graph invariants
        // still paints no stereo-colored pixel.
        click("Misc", "Graph Invariants");
        assertEquals(0, count(paint(), stereo));
        assertTrue(vp.getDocument(0).getPrimaryMolecule().isAbsStereo());
        // The molecule carries the absolute flag, and Absolute Label brings stereo-colored pixels
        // back.
        click("Stereo", "Absolute Label");
        assertTrue(count(paint(), stereo) > 0);
    }

    @Test
    void invariantsAndStereoLabelsBesideAContractedGroup() throws Exception {
        open(resource("glyala.mol"));
        click("Display", "Quality", "Low");
        click("Misc", "Graph Invariants");
        click("Stereo", "R/S Labels", "All");
        BufferedImage img = paint();
        // With graph invariants and R/S labels on, pixels of both the map color and the stereo
        // color must appear.
        assertTrue(count(img, new ColorCollection("cpk", Color.white).getMapColor()) > 0);
        assertTrue(count(img, new ColorCollection("cpk", Color.white).getStereoColor()) > 0);
    }

    @Test
    void labelsLieInsideTheCell() throws Exception {
        // Atom properties drawn on this ion must stay inside the cell: every pixel on the four
        // edges of a 200 x 280 picture stays white.
        open("[NH3+:1]CCC(=O)[O-]");
        click("Misc", "Atom Properties");
        BufferedImage img = paint(200, 280);
        for (int x = 0; x < 200; x++) {
            assertEquals(Color.white.getRGB(), img.getRGB(x, 0));
            assertEquals(Color.white.getRGB(), img.getRGB(x, 279));
        }
        for (int y = 0; y < 280; y++) {
            assertEquals(Color.white.getRGB(), img.getRGB(0, y));
            assertEquals(Color.white.getRGB(), img.getRGB(199, y));
        }
    }

    @Test
    void highlightShowsOnALabelledAtomAsOnACarbon() throws Exception {
        open("CCO");
        click("Display", "Quality", "Low");
        Color hl = ViewCanvas.ATOM_HIGHLIGHT_COLOR;
        paint();
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                // Highlighting goes through the canvas on the event thread, and the highlight
                // pixels of carbon 1 set the baseline.
                vp.getCanvas(0).highlightAtom(1);
            }
        });
        int carbon = count(paint(), hl);
        edt(new ViewPanelEditTest.Step() {
            public void run() {
                vp.getCanvas(0).highlightAtom(2); // the O
            }
        });
        // The oxygen carries a label, yet its highlight must paint more than half as many pixels
        // as the carbon's.
        assertTrue(count(paint(), hl) > carbon / 2);
    }

    @Test
    void rgfileShowsDefinitionsAndLogicOnlyWithRgroupsVisible() throws Exception {
        // An R-group file whose root molecule has two R-group definitions.
        open(resource("query.rgf"));
        Molecule m = vp.getDocument(0).getPrimaryMolecule();
        assertTrue(m instanceof RgMolecule);
        assertEquals(2, ((RgMolecule) m).getDefinitions().size());
        BufferedImage all = paint();
        // R-logic changes the picture; R-groups then clears RGROUPS_VISIBLE from dispopts, after
        // which R-logic changes nothing.
        click("Misc", "R-logic");
        BufferedImage logic = paint();
        assertFalse(same(all, logic));
        click("Misc", "R-groups");
        assertEquals(0, vp.getDispopts() & RGROUPS_VISIBLE);
        BufferedImage root = paint();
        assertFalse(same(logic, root));
        click("Misc", "R-logic");
        assertTrue(same(root, paint()), "no logic without the definitions");
        // The whole molecule's atom count differs from its root group's.
        assertNotEquals(m.getAtomCount(), ((RgMolecule) m).getRootG().getAtomCount());
    }
}
