/*
 * Tests multipage navigation on an MRV document whose page settings lay out two rows and two
 * columns of 20 x 28 Angstrom pages, with one atom centred on each page. Both tests open an
 * MViewFrame on the event thread and poll until canvas 0 shows a loaded document. The first moves
 * through pages with the status bar button, the first and last page actions and the go-to-page
 * dialog, and fits the zoom to a page; the second checks that a width fit follows a window resize.
 * Each checks the selected page, the status text or the painter's transform.
 */
package beldetia.marvin.common.swing;

import static beldetia.marvin.view.swing.ViewCanvasNavigationTest.matrix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A 2x2-page MRV document moved through with the Pages actions and the status bar. */
class MultipageTest {
    @TempDir
    Path tmp;

    /** An MRV document of 2x2 pages of 20 x 28 Angstroms with an atom in the middle of each. */
    private static String mrv() {
        // Atom i goes to column i % 2 and row i / 2 at x = 10 + 20 * column and y = 42 - 28 * row,
        // so atom 0 sits at (10, 42), the middle of a page spanning x 0 to 20 and y 28 to 56, and
        // atom 3 at (30, 14).
        StringBuilder sb = new StringBuilder("<cml><MDocument><MChemicalStruct><molecule><atomArray>");
        for (int i = 0; i < 4; i++) {
            sb.append("<atom id=\"a").append(i).append("\" elementType=\"C\" x2=\"").append(10 + 20 * (i % 2))
                .append("\" y2=\"").append(42 - 28 * (i / 2)).append("\"/>");
        }
        // selectedPage 0 makes the first page current once loaded.
        return sb.append("</atomArray></molecule></MChemicalStruct><MPageSettings enabled=\"true\" rows=\"2\""
            + " columns=\"2\" width=\"20\" height=\"28\" selectedPage=\"0\"/></MDocument></cml>").toString();
    }

    /**
     * Searches the component tree depth first for the first JButton with exactly this text,
     * returning null when there is none.
     */
    private static JButton button(Component c, String text) {
        if (c instanceof JButton && text.equals(((JButton) c).getText())) {
            return (JButton) c;
        }
        if (c instanceof java.awt.Container) {
            for (Component k : ((java.awt.Container) c).getComponents()) {
                JButton b = button(k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    void pagesMoveTheView() throws Exception {
        Properties p = new Properties();
        p.setProperty("mol", mrv());
        // Settings live in the test's temporary directory, so each run starts with a fresh file.
        UserSettings us = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        MViewFrame[] f = new MViewFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            f[0] = new MViewFrame(p, us);
            f[0].setSize(400, 400);
            f[0].setVisible(true);
        });
        ViewPanel vp = f[0].getViewPanel();
        boolean[] loaded = new boolean[1];
        // Polls up to 200 times 50 ms (10 s) until canvas 0 exists, has a document and is showing;
        // the one-element array lets the lambda hand back its result.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> loaded[0] = vp.getCanvas(0) != null
                && vp.getCanvas(0).getDocument() != null && vp.getCanvas(0).isShowing());
        }
        assertTrue(loaded[0]);
        SwingUtilities.invokeAndWait(() -> {
            vp.setSelectedCellIndex(0);
            ViewCanvas c = vp.getCanvas(0);
            PageSettings ps = c.getDocument().getPageSettings();
            // Two rows by two columns give 4 pages; the status bar counts from 1, so page index 0
            // shows as 1 / 4.
            assertEquals(4, ps.getPageCount());
            assertEquals("1 / 4", f[0].getStatusBar().getPageText());

            // The transform before any move, later compared through the shared matrix helper.
            CTransform3D t0 = c.getPainter().getRTransform();
            // The > button moves to page index 1 and must change the view transform.
            button(f[0].getStatusBar(), ">").doClick();
            assertEquals(1, ps.getSelectedPage());
            assertEquals("2 / 4", f[0].getStatusBar().getPageText());
            CTransform3D t1 = c.getPainter().getRTransform();
            assertFalse(Arrays.equals(matrix(t0), matrix(t1)));
            // The last page is index 3 of 4, and moving there must change the transform again.
            vp.doLastPage();
            assertEquals(3, ps.getSelectedPage());
            assertFalse(Arrays.equals(matrix(t1), matrix(c.getPainter().getRTransform())));
            vp.doFirstPage();
            assertEquals(0, ps.getSelectedPage());
            // Back on page 0, only matrix element 3 is compared with the first transform, within
            // 1e-6.
            assertEquals(matrix(t0)[3], matrix(c.getPainter().getRTransform())[3], 1e-6);

            // The dialog is loaded by module name and given its document, panel and canvas through
            // callbacks before goToPage is used; goToPage takes a 1-based number, so 3 selects
            // index 2.
            CallbackIface d = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", vp);
            d.callback("setDocument", c.getDocument());
            d.callback("setViewPanel", vp);
            d.callback("setViewCanvas", c);
            assertTrue(((IntegerDialog) d).goToPage("3"));
            assertEquals(2, ps.getSelectedPage());
            // 5 is beyond the 4 pages and x is not a number, so both return false and the page
            // stays at index 2.
            assertFalse(((IntegerDialog) d).goToPage("5"));
            assertFalse(((IntegerDialog) d).goToPage("x"));
            assertEquals(2, ps.getSelectedPage());

            // Fitting the page width must change the scale, and fitting the whole page must bring
            // it back to s0 within 1e-3 of s0, so the opening view equals the whole-page fit.
            double s0 = c.getPainter().getRTransform().getScale();
            vp.doFitPageWidth();
            double s1 = c.getPainter().getRTransform().getScale();
            assertNotEquals(s0, s1, 1e-3);
            vp.doFitPage();
            assertEquals(s0, c.getPainter().getRTransform().getScale(), 1e-3 * s0);
            // The panel is destroyed and the frame disposed in the same event-thread task as the
            // checks.
            vp.destroy();
            f[0].dispose();
        });
    }

    @Test
    void resizeKeepsThePageFitted() throws Exception {
        final Properties p = new Properties();
        p.setProperty("mol", mrv());
        final UserSettings us = new UserSettings(new File(tmp.toFile(), "settings.properties"));
        final MViewFrame[] f = new MViewFrame[1];
        final boolean[] ok = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                f[0] = new MViewFrame(p, us);
                f[0].setSize(400, 400);
                f[0].setVisible(true);
            }
        });
        final ViewPanel vp = f[0].getViewPanel();
        // Run repeatedly on the event thread: until the canvas is ready it does nothing, while the
        // canvas is narrower than 500 it fits the page width and resizes the frame to 700 x 500,
        // and after that it checks the fit.
        Runnable check = new Runnable() {
            public void run() {
                ViewCanvas c = vp.getCanvas(0);
                if (c == null || c.getDocument() == null || !c.isShowing()) {
                    return;
                }
                if (c.getWidth() < 500) {
                    // fit the page's width, then widen the window
                    vp.setSelectedCellIndex(0);
                    vp.doFitPageWidth();
                    f[0].setSize(700, 500);
                    return;
                }
                PageSettings ps = c.getDocument().getPageSettings();
                // Passes when the page cell's width equals the canvas width less 4 and its left
                // edge sits at x 2, each within 1 pixel, so after the resize the fitted page
                // follows the new canvas width with a 2 pixel margin on each side.
                ok[0] = Math.abs(c.getPainter().getMultipageCellBounds(ps).width - (c.getWidth() - 4)) <= 1
                    && Math.abs(c.getPainter().getSelectedMultipageCell(ps).x - 2) <= 1;
            }
        };
        // Up to 200 checks 50 ms apart; the frame is closed before the assert so a failure does
        // not leave the window open.
        for (int i = 0; i < 200 && !ok[0]; i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(check);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                vp.destroy();
                f[0].dispose();
            }
        });
        assertTrue(ok[0]);
    }
}
