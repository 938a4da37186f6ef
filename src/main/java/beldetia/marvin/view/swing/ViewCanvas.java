/*
 * Paints one molecule document cell of a view panel and turns mouse input into view changes:
 * dragging moves, zooms or rotates the painter's transform, hovering highlights the topmost atom
 * and clicking marks it or toggles cell selection. Documents passed to setDocument with a painter
 * are queued and only applied at the next paint, under the canvas lock. The painter is the shared
 * state: it holds the scale, screen size and rotation transform read by painting, page fitting,
 * preferred-size computation and image export. Outside window mode, setReqSize must run before
 * getPreferredSize unless a fixed tab scale applies to a single-cell panel, otherwise
 * getPreferredSize throws.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolCanvas;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.util.ImageExportUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * module view sub-viewer widget frame
 * provides a movable molecule in a sub-window
 */
public class ViewCanvas extends MolCanvas implements CallbackIface, ActionListener, MouseListener, MouseMotionListener,
                                                     PropertyChangeListener {

    private static final long serialVersionUID = 3979819797881974530L;
    /**
     * Edge in pixels of the square size that computeMultipageSize returns for every multipage
     * document.
     */
    private static final int PREVIEW_SIZE = 200;
    /**
     * In window mode, getPreferredSize raises each bounds dimension below this value up to it.
     */
    private static final int MIN_SIZE = 200;
    /**
     * In window mode, bounds wider or taller than this shrink reqScale and clamp the preferred
     * size to 600 by 600.
     */
    private static final int MAX_WIDTH = 600;
    private static final int MAX_HEIGHT = 600;
    /**
     * Offered in the popup only when not in window mode; actionPerformed reacts to its "window"
     * command by detaching this cell.
     */
    private MAction windowAction;
    private MDocument document;
    /**
     * Set by setWinmode for any nonzero mode; it selects the window scaling path in paintGraphics,
     * the size limits in getPreferredSize and whether page fitting reserves room for the info bar.
     */
    private boolean inWin = false;
    /**
     * Popup currently shown, kept so the next mouse press can close it instead of opening another;
     * transient, so it is null after deserialization.
     */
    private transient JPopupMenu popupMenu;
    /**
     * Index into the main molecule graph's atom array of the atom marked by a click, or -1 when
     * none is marked.
     */
    private int markedAtom = -1;
    /**
     * Index of the atom under the pointer as found by findAtomAt, or -1; a click turns it into the
     * marked atom.
     */
    private int highlightedAtom = -1;
    protected ViewPanel viewPanel;
    /**
     * The viewframe which contains this MolCanvas
     */
    private MViewFrame viewFrame;
    /**
     * Rebuilt by initTransient and getDnD, never serialized.
     */
    private transient DnD dnD;
    /**
     * Position of this cell in the view panel, compared with the panel's selected index and passed
     * with every panel callback; the single-panel constructor uses -2.
     */
    private int cellIndex;

    public static final Color ATOM_HIGHLIGHT_COLOR = new Color(200, 200, 255);
    public static final Color ATOM_MARK_COLOR = new Color(150, 150, 255);

    /**
     * paintGraphics multiplies it by the fit ratio of the actual size to the preferred size, and
     * getPreferredSize and computeMultipageSize can overwrite it when they shrink the view.
     */
    double reqScale; // preferred scale: set it in setSubwinLayout and used in getPreferredSize
    /**
     * Rotation and zoom center, filled lazily by getCenter from the document and then kept until
     * setCenter replaces it.
     */
    private DPoint3 center = null;

    /**
     * Result of the window or fixed-tab-scale branch of getPreferredSize; setWinmode, setReqScale,
     * setReqSize, resetView and a tabScale property change null it so the next call recomputes.
     */
    private Dimension cachedPreferredSize = null;
    /**
     * Size given by the layout through setReqSize; the non-window branch of getPreferredSize
     * returns it and requires it to be non-null.
     */
    private Dimension reqSize = null;
    /**
     * When true, paintGraphics prints an error message instead of drawing the document.
     */
    boolean readError;
    /**
     * Written by fitPage, fitPageWidth and fitPageHeight, and replayed by setReqSize after it
     * refits the page to a new size.
     */
    private int pageFit; // the fit a resize applies again to the selected page: 0 page, 1 width, 2 height

    // painter
    private MolPainter painter;

    // molecule background
    private Color molBackground = null;


    /**
     * Queue of {document, painter} pairs filled by setDocument and drained by paintGraphics; it is
     * locked on itself because setDocument does not hold the canvas lock.
     */
    private Vector pendingDocs = new Vector(); // 2nd: painter
    /**
     * used for transformation save
     */
    private transient CTransform3D savedTransform;


    /**
     * Initilal 3d transformation
     */
    private transient CTransform3D initialTransform = null;

    /**
     * Toogle the restoring of the painting quality parameter of the common. With this the spinning
     * mode can use LOW and the when one stops the spinning, it restores the high quality value.
     * Used in mouseDragged
     */
    private boolean restoreDispQuality = false;


    /**
     * no arguments
     */
    public ViewCanvas() {
        // With no panel set, initTransient registers nothing and creates no DnD helper, and with
        // no painter paintGraphics only fills the background.
        initTransient();
    }


    public ViewCanvas(ViewPanel panel) {
        // Starts without a document, with a new painter on the panel's shared painter settings and
        // cell index -2.
        this(panel, null, new MolPainter(panel.painterCommon), -2);
    }


    public ViewCanvas(ViewPanel vPane, MDocument doc, MolPainter painter, int cellIndex) {
        super();
        // Created before the panel is stored because its label comes from the static resource
        // bundle and it must exist before any popup is built.
        windowAction = new MAction("window", ViewPanel.resourceBundle.getString("windowMenuLabel"));
        windowAction.addActionListener(this);

        this.viewPanel = vPane;
        // Goes through assignDocument so the abbreviation fix runs on the first document as well.
        assignDocument(doc);
        this.painter = painter;
        this.cellIndex = cellIndex;
        addMouseListener(this);
        addMouseMotionListener(this);
        // Must follow the viewPanel assignment, otherwise no property listener is registered and
        // no DnD helper is built.
        initTransient();

        // Starts embedded in the panel, which also clears any cached preferred size.
        setWinmode(0);
    }


    public boolean isSelected() {
        // Read once into a local so the null check and the call use the same reference.
        ViewPanel vp = viewPanel;
        return vp != null && vp.getSelectedCellIndex() == cellIndex;
    }


    /**
     * Listeners are added or removed only when the enabled state actually flips, so the canvas is
     * never registered twice; each handler also checks isEnabled.
     */
    public void setEnabled(boolean enabled) {
        boolean wasEnabled = isEnabled();
        super.setEnabled(enabled);

        if (wasEnabled && !enabled) {
            removeMouseListener(this);
            removeMouseMotionListener(this);
        } else if (!wasEnabled && enabled) {
            addMouseListener(this);
            addMouseMotionListener(this);
        }
    }


    public boolean isInWin() {
        return inWin;
    }


    public synchronized void setWinmode(int mode) {
        // Any nonzero mode counts as window mode; the cache is dropped because getPreferredSize
        // takes a different branch in each mode.
        inWin = mode != 0;

        cachedPreferredSize = null;
    }


    public MAction getWindowAction() {
        return windowAction;
    }


    public MolPainter getPainter() {
        return painter;
    }


    // set molecule background
    public void setMolbg(Color molbg) {
        molBackground = molbg;
    }


    public MDocument getDocument() {
        return document;
    }


    /**
     * With a painter the pair is queued and applied at the next paint, where only the newest pair
     * wins; with a null painter the document is dropped at once, so painting shows the no-molecule
     * text until a new cell arrives.
     */
    public void setDocument(MDocument doc, MolPainter painter, int cellIndex) {
        clearMarkedAtom();  // marked atom becomes invalid!
        if (painter != null) {  // it is not windowed display cell; painter is determinate
            synchronized (pendingDocs) {
                pendingDocs.addElement(new Object[] {doc, painter});
            }
        } else {
            document = null;  // repaint will wait for new cell
            highlightedAtom = -1;
        }

        // The index changes immediately in both cases, even though a queued document is applied
        // later.
        this.cellIndex = cellIndex;
    }


    /**
     * Notifies the panel with -1, -1 only when a mark existed, so listeners get no redundant clear
     * events.
     */
    private void clearMarkedAtom() {
        if (markedAtom != -1) {
            viewPanel.doFireAtomMarkLocationChange(-1, -1);
            markedAtom = -1;
        }

    }


    /**
     * resets document and clears the marked atom
     */
    void resetDocument(MDocument doc) {
        // Unlike setDocument this takes effect immediately and keeps the current painter, scale
        // and transform.
        assignDocument(doc);
        clearMarkedAtom();
    }


    public void paint(Graphics g) {
        // Both paint and update draw the whole area at the document's current movie frame, or
        // frame 0 without a movie; paintGraphics fills the background itself.
        MDocument doc = getDocument();
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;

        paintGraphics(g, getSize(), false, 1.0, movie != null ? movie.getCurrentFrameIndex() : 0);
    }


    public void update(Graphics g) {
        MDocument doc = getDocument();
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;

        paintGraphics(g, getSize(), false, 1.0, movie != null ? movie.getCurrentFrameIndex() : 0);
    }


    /**
     * Draws into g at the given size; intoBuffer is true for image export, which skips the
     * background fill and the selection corners. animIndex only matters when a queued document is
     * applied here.
     */
    synchronized public void paintGraphics(Graphics g, Dimension size, boolean intoBuffer, double pixScale,
                                           int animIndex) {
        synchronized (pendingDocs) {
            // Only the last queued pair is applied and the rest are discarded, since each newer
            // document would replace the older one anyway.
            int lastIndex = pendingDocs.size() - 1;
            if (lastIndex >= 0) {
                Object[] docAndPainter =
                    (Object[]) pendingDocs.
                    elementAt(lastIndex);
                applyDocument((MDocument) docAndPainter[0],
                              (MolPainter) docAndPainter[1], animIndex);
                pendingDocs.removeAllElements();
            }
        }

        // getting pointer to shared painter instance
        MolPainter xPainter = painter;

        // Without a usable size, painter or panel only the component background is painted, so
        // nothing below needs null checks on these.
        if (size.width <= 0 || size.height <= 0 || xPainter == null || viewPanel == null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, size.width, size.height);

            return;
        }

        int dim = getDim();

        // get molecule background
        Color molbg = molBackground != null ? molBackground : viewPanel.getMolbg(dim, cellIndex);

        // set painter's background
        xPainter.setBackground(molbg);
        // A rendering style set on the painter itself overrides the panel's style for this
        // dimension.
        String rendering = viewPanel.getRendering(dim);
        if (xPainter.getRendering() != null) {
            rendering = xPainter.getRendering();
        }

        // Exported images keep whatever background the export target prepared, which allows
        // transparent output.
        if (!intoBuffer) {
            // fill the whole subwindow with a color
            g.setColor(molbg);
            g.fillRect(0, 0, size.width, size.height);
        }

        if (getDocument() != null && !readError) {
            double scale;
            
            
            // Example: actual size 400 by 300, preferred 200 by 200 and reqScale 1.5 give min(2,
            // 1.5) times 1.5, a scale of 2.25, which is also reported to the view handler.
            if (inWin) {
                xPainter.setScreen(size);

                Dimension psize = getPreferredSize();
                scale = Math.min((double) size.width / (double) psize.width, (double) size.height / (double) psize.height) * reqScale;
                
                viewPanel.getViewHandler().setWinScale(cellIndex, scale);
            } else {
                // Multipage mode keeps the scale the page-fit methods left on the painter;
                // otherwise the tab scale is used, and a nonpositive tab scale means fit the
                // document to the screen.
                if ( isMultipageEnabled() ) {
                    scale = xPainter.getScale();
                }
                else {
                    scale = viewPanel.getTabScale(true);
    
                    if (scale <= 0) {
                        scale = xPainter.maxScale(size);
                    }
                }
            }


                xPainter.setScreen(size);
                xPainter.setScale(scale);

                // The shared rendering setting is overridden only for this paint and restored in
                // the finally block, even when painting throws.
                String rendering_save = xPainter.getCommon().getRendering();

                try {

                    Graphics2D g2 = (Graphics2D) g;

                    
                    xPainter.getCommon().setRendering(rendering);
                    // Without a clip the background fill of paintDocument would have no bounded
                    // area, so the clip is set to the canvas size.
                    if ( g2.getClip() == null ) {
                        // draws background with a rectangle with this dimension
                        // background will be filled only with this area
                        g2.setClip( 0, 0, size.width, size.height);
                    }
                    xPainter.paintDocument(g2, getDocument(), null);
                    
                    // Page grid, header and, outside window mode, the page info bar are drawn over
                    // the document.
                    if ( isMultipageEnabled() ) {
                        xPainter.paintMultipage(g2, getDocument());
                        xPainter.paintMultipageHeader(g2, getDocument());
                        // don't paint the info bar when the view widget is in window state
                        if (!inWin) {
                            xPainter.paintMultipageInfo(g2, getSize(), ViewPanel.resourceBundle.getString("multipageInfo"));
                        }
                    }

                } catch (SecurityException ex) {
                    // Security failures while painting are reported through the panel's firewall
                    // error display instead of propagating.
                    viewPanel.getErrorDisplay().firewallError(ex, null);
                } finally {
                    xPainter.getCommon().setRendering(rendering_save);
                }

        } else {
            // Text is black on light backgrounds and white on dark ones so the message stays
            // readable.
            g.setColor(ColorCollection.isLight(molbg) ? Color.black : Color.white);
            FontMetrics fm = g.getFontMetrics();
            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            if (readError) {
                // A missing document means the molecule could not be read; a present one means the
                // parameters failed.
                String mssg = getDocument() == null ? "cannot read molecule; invalid format" : "cannot read applet parameters";
                g.drawString(mssg, 0, ascent);

                g.drawString("see Java Console", 0, 2 * ascent + descent);
            } else {
                g.drawString("no molecule found", 0, ascent);
            }
        }

        // Corner marks appear only on the selected cell of a selectable panel, not in exported
        // images, and not when the panel holds a single molecule outside an applet.
        if (viewPanel.isSelectable() && isSelected() && !intoBuffer
            // if there is only one document, no selection is marked, unless in applet
            && (viewPanel.getMolCount() != 1 || Environment.APPLET)) {
            g.setColor(ColorCollection.isLight(molbg) ? Color.blue : Color.orange);

            int x1 = 1;
            int y1 = 1;
            // Each corner mark is a tenth of the canvas long; a 200 by 100 canvas gives horizontal
            // strokes of 20 and vertical strokes of 10 pixels.
            int x2 = x1 + size.width / 10;
            int y2 = y1 + size.height / 10;

            // draw the four corner marks of the selected cell
            for (int i = 0; i < 4; ++i) {
                // Odd passes mirror x and pass 2 mirrors y, so the loop visits top-left,
                // top-right, bottom-right and bottom-left, drawing two strokes from each corner
                // inward.
                if ((i & 0x1) == 0x1) {
                    x1 = size.width - 1 - x1;
                    x2 = size.width - 1 - x2;
                }

                if (i == 2) {
                    y1 = size.height - 1 - y1;
                    y2 = size.height - 1 - y2;
                }

                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x1, y1, x1, y2);
            }
        }

        if (restoreDispQuality) {
            // The dragged frame was drawn at low quality; switching back here makes the next still
            // paint high quality again.
            xPainter.getCommon().setDispQuality(1); // high quality
            restoreDispQuality = false;
        }

        // cover with a translucent layer when disabled
        if (!isEnabled()) {
            // Alpha 180 of 255 dims the drawing toward the background color while leaving it
            // faintly visible.
            g.setColor(new Color(molbg.getRed(), molbg.getGreen(), molbg.getBlue(), 180));
            g.fillRect(0, 0, size.width, size.height);
        }
    }


    private void applyDocument(MDocument document, MolPainter painter, int animIndex) {
        // Any mark refers to the old document's atoms, so it is cleared before the switch.
        clearMarkedAtom();
        Dimension size = getSize();
        assignDocument(document);
        // A null document is still stored as null, but the painter is sized against an empty
        // molecule so bounds and scale stay defined.
        MDocument doc = document != null ? document :  new MDocument(new Molecule());
        MMoleculeMovie movie = doc.getMoleculeMovie();
        if ( movie != null ) {
            movie.setCurrentFrameIndex( animIndex);
        }
        this.painter = painter;

        painter.setBoundsFor(doc);
        painter.setScreen(size);
        // New documents always start fitted to the current canvas size.
        painter.setScale(painter.maxScale(size));
        if ( initialTransform == null ) {
            initialTransform = new CTransform3D();
        }
        // The starting orientation is copied into the reused snapshot object so rewind and export
        // can return to it.
        this.painter.getRTransform( initialTransform );
        if (doc.getPageSettings().isMultiPageEnabled()) {
            // Multipage documents are fitted to the selected page instead of the whole document.
            fitPage();
        }
    }


    int getDim() {
        // 0 stands for no document; otherwise the primary molecule's dimension picks background
        // and rendering.
        return getDocument() != null ? getDocument().getPrimaryMolecule().getDim() : 0;
    }


    // MouseListener methods

    public void mouseEntered(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        // Focus is only grabbed on hover when the panel runs as an applet.
        if (viewPanel.getApplet() != null) {
            requestFocusInWindow();
        }

        try {
            // showStatus can throw NullPointerException when no applet is present; the message is
            // simply dropped then.
            viewPanel.showStatus("Right click for menu");
        } catch (NullPointerException e) {
            // there may be no applet
        }
    }


    public void mouseExited(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        // clearCheckerMarks removes the mark along with the highlight, so a marked atom is added
        // back in the mark color.
        if (highlightedAtom != -1) {
            getDocument().clearCheckerMarks();
            highlightedAtom = -1;
            // remark the marked atom, if exists
            if (markedAtom != -1) {
                getDocument().addCheckerMark(new MDocument.CheckerMark(new MolAtom[]{getDocument().
                                                                       getMainMoleculeGraph().getAtomArray()[markedAtom]},
                                                                       null, ATOM_MARK_COLOR));
            }
            repaint();
        }
        try {
            viewPanel.showStatus("");
        } catch (NullPointerException e) {
            // there may be no applet
        }
    }


    public void mouseClicked(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        // Only plain left clicks act: any other button or a held modifier key leaves the click
        // ignored.
        int mod = evt.getModifiers();
        requestFocusInWindow();

        int clicks = evt.getClickCount();

        if ((mod & ~InputEvent.BUTTON1_MASK) == 0) {
            if (clicks == 2) {
                // Double clicks go to the panel; single clicks update the mark and selection under
                // the panel lock.
                viewPanel.doubleClick(cellIndex);
            } else if (clicks == 1) {
                synchronized (viewPanel.getMolPanelLock()) {
                    if (viewPanel.isAtomMarkAndHighlightEnabled()) {
                        // Runs before the selection logic so markedAtom already reflects this
                        // click when it is tested below.
                        updateAtomMark();
                    }

                    int s = cellIndex;
                    // clicking the selected cell without a marked atom deselects it
                    if (viewPanel.getSelectedCellIndex() == s &&
                        markedAtom == -1) {
                        s = -1;
                    }
                    viewPanel.setSelectedCellIndex(s);
                }
            }
        }
    }


    public void mouseReleased(MouseEvent evt) {
        if ( !isEnabled()) {
            return;
        }
        // Popup triggers are checked on both press and release because platforms report them on
        // either event.
        if ( evt.isPopupTrigger() && viewPanel.arePopupMenusEnabled()) {
            viewPanel.setSelectedCellIndex(cellIndex);
            showPopupMenu(evt);
        }

        // An animated cell is left to its animation instead of being repainted here.
        if (!viewPanel.isAnimated(cellIndex)) {
            repaint();
        }
    }


    public synchronized void mousePressed(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        // initDrag records the press point that mouseDragged measures its first step from.
        viewPanel.updateCleanDim(this);
        initDrag(evt);

        boolean isPopupTrigger = evt.isPopupTrigger() && viewPanel.arePopupMenusEnabled();

        // A press while a popup is open only closes it and forgets it; no new popup is opened by
        // that press.
        if (isPopupVisible()) {
            popupMenu.setVisible(false);
            popupMenu = null;
        } else if (isPopupTrigger) {
            viewPanel.setSelectedCellIndex(cellIndex);
            showPopupMenu(evt);
        }

        if (!isPopupTrigger) {
            // The transform before the drag starts is kept for the "getSavedTransform" callback.
            savedTransform = painter.getRTransform();
        }
    }


    // check whether the popup menu is visible (or not)
    private boolean isPopupVisible() {
        return popupMenu != null && popupMenu.isVisible();
    }


    private void showPopupMenu(MouseEvent evt) {
        // A fresh menu is built on every trigger so items reflect the current document, animation
        // and mode.
        JPopupMenu popup = new JPopupMenu();
        JMenu transformMenu;
        popup.add(transformMenu = viewPanel.createTransformMenu(true));
        viewPanel.addTransformViewMenuItems(transformMenu, true, null);
        viewPanel.addAnimationMenu(popup, true, cellIndex, null);
        popup.addSeparator();

        viewPanel.addViewSubmenus(popup, true);
        popup.addSeparator();
        JMenu editMenu;
        popup.add(editMenu = BasicActions.createEditMenu(false));
        viewPanel.makeEditMenu(editMenu, true, null);
        JMenu structureMenu;
        popup.add(structureMenu = BasicActions.createStructureMenu(false));
        viewPanel.makeStructureMenu(structureMenu, true, null);
        popup.addSeparator();

        // Save-as is offered only for a document without a molecule movie.
        if (getDocument() != null && getDocument().getMoleculeMovie() == null) {
            viewPanel.makeSaveAsMenu(popup, true, null);
        }

        viewPanel.addPrintMenu(popup, true, null);

        // Window detaching and page navigation are offered only while the cell is embedded in the
        // panel.
        if (!inWin) {
            popup.addSeparator();
            windowAction.addTo(popup, KeyEvent.VK_COMMA);
            windowAction.setEnabled(viewPanel.isDetachable());
            if (isMultipageEnabled()) {
                viewPanel.addPagesMenu( popup, true);
            }
            popup.addSeparator();
        }

        viewPanel.addHelpMenu(popup, true, null);

        // A heavyweight popup is used so the menu can be shown above the canvas.
        MolPanel.setPopupHeavyWeight(popup);

        // set the state of the animation menus
        viewPanel.setAnimMenuItems(viewPanel.isAnimated(cellIndex),
                viewPanel.getAnimLength(cellIndex));
        // Animation items are synced with this cell's state right before showing.
        popup.show(evt.getComponent(), evt.getX(), evt.getY());
        popupMenu = popup;

    }


    private void scaleView(double factor) {
        // The factor is applied as a multiplicative scale on top of the current painter transform.
        CTransform3D tr = new CTransform3D();
        tr.setIdentity();
        tr.setScale(factor);
        transform(tr);
    }


    /**
     * @param x
     *            distance on X axis
     * @param y
     *            distance on Y axis
     */
    private void translateView(double x, double y) {
        // Distances are in model units, not pixels; callers divide pixel offsets by scale over
        // BOND_LENGTH first.
        CTransform3D trans = new CTransform3D();
        trans.setIdentity();
        trans.setTranslation(x, y, 0.0);
        transform(trans);
    }


    /**
     * makes the painter painte the currently selected page in the window center
     */
    public void centralize(PageSettings pageSettings) {
        final Dimension size = getSize();
        DPoint3 pageCenter = painter.getSelectedMultipageCell(pageSettings);
        Dimension realPageSize = painter.getMultipageCellBounds(pageSettings);
        // Pixels per model unit; dividing a pixel offset by it gives the model distance
        // translateView expects.
        final double multiCoordMult = painter.getScale() / MolPainter.BOND_LENGTH;

        // Example with integer division: width 500, page width 300 and page x 50 give (500 - 300)
        // / 2 - 50 = 50 pixels of shift; y is subtracted the other way since screen y grows
        // downward.
        double offsetX = ( size.width - realPageSize.width )/2 - pageCenter.x;
        double offsetY = pageCenter.y - ( size.height - realPageSize.height )/2;
        translateView( offsetX / multiCoordMult, offsetY / multiCoordMult );
        
    }
    
    /**
     * Modifies the current transformation of the 
     * curently painted document to make the 
     * current selected page fit into the window 
     * horizontally.
     *
     */
     public void fitPageWidth() {
         // Scales by the width-fit factor, moves the page's left edge to x = 2 pixels and keeps
         // its vertical position from before scaling.
         if ( !isMultipageEnabled() ) {
             return;
         }
         // Recorded so setReqSize can reapply a width fit after a resize.
         pageFit = 1;
         PageSettings pageSettings = getDocument().getPageSettings();
         DPoint3 oldPageCenter = painter.getSelectedMultipageCell(pageSettings); 
         scaleView( painter.getWidthFitScale( getSize(), getDocument() ) );
         DPoint3 newPageCenter = painter.getSelectedMultipageCell(pageSettings); 
         
         final double multiCoordMult = painter.getScale() / MolPainter.BOND_LENGTH;

         double destinationX = 2;
         double offsetX = destinationX - newPageCenter.x;
         double offsetY = newPageCenter.y - oldPageCenter.y;
         translateView( offsetX / multiCoordMult, offsetY / multiCoordMult );
     }
     
     /**
      * Modifies the current transformation of the 
      * curently painted document to make the 
      * current selected page fit into the window 
      * vertically.
      *
      */
     public void fitPageHeight() {
         if ( !isMultipageEnabled() ) {
             return;
         }
         pageFit = 2;
         Dimension size = getSize();
         if ( !inWin ) {
             // Outside window mode the info bar takes 1.5 font heights at the bottom; a 12 point
             // font reserves 18 pixels, truncated to int by the compound assignment.
             size.height -= painter.getCommon().getBaseFont().getSize() * 1.5; 
         }
         PageSettings pageSettings = getDocument().getPageSettings();
         DPoint3 oldPageCenter = painter.getSelectedMultipageCell(pageSettings); 
         // Page height drives the scale; the page moves to y = 2 pixels and keeps its horizontal
         // position.
         scaleView( painter.getHeightFitScale( size, getDocument() ) );
         DPoint3 newPageCenter = painter.getSelectedMultipageCell(pageSettings);
         final double multiCoordMult = painter.getScale() / MolPainter.BOND_LENGTH;

         double destinationY = 2;
         double offsetX = oldPageCenter.x - newPageCenter.x;
         double offsetY = newPageCenter.y - destinationY;
         translateView( offsetX / multiCoordMult, offsetY / multiCoordMult );
     }
     
     /**
      * scales and centers the document so a whole page will fit 
      * into the window 
      * 
      */
      public void fitPage() {
          // Chooses the smaller of the height and width fit factors so the whole page shows, then
          // centers along the axis with spare room.
          if ( !isMultipageEnabled() ) {
              return;
          }
          pageFit = 0;
          Dimension size = getSize();
          
          if ( !inWin ) {
              size.height -= painter.getCommon().getBaseFont().getSize() * 1.5; 
          }
          
          PageSettings pageSettings = getDocument().getPageSettings();
          final double heightScale = painter.getHeightFitScale( size, getDocument() );
          final double scale = Math.min( heightScale, 
                                         painter.getWidthFitScale( size, getDocument() ) );

          scaleView( scale );
          // must be recentered
          DPoint3 newPageCenter = painter.getSelectedMultipageCell(pageSettings);
          final double multiCoordMult = painter.getScale() / MolPainter.BOND_LENGTH;

          Dimension realPageDim = painter.getMultipageCellBounds(pageSettings);
          // When height limits, the page sits 2 pixels from the top and is centered horizontally;
          // otherwise it sits 2 pixels from the left and is centered vertically. Equal factors
          // take the first branch.
          if ( scale == heightScale ) {
              // center horizontally
              double offsetX = ( size.width - realPageDim.width )/2 - newPageCenter.x;
              double offsetY = newPageCenter.y - 2;
              translateView( offsetX / multiCoordMult, offsetY / multiCoordMult );
          } else {
              // center vertically
              double offsetX = 2 - newPageCenter.x;
              double offsetY = newPageCenter.y - ( size.height - realPageDim.height )/2;  
              translateView( offsetX / multiCoordMult, offsetY / multiCoordMult );
          }
      }


    // MouseMotionListener methods

    public void mouseMoved(MouseEvent evt) {
        if (viewPanel.isAtomMarkAndHighlightEnabled() && getDocument() != null) {
            // The hit box half-width is the atom size converted to pixels by the rotation scale
            // and painter scale; if that product over BOND_LENGTH is 5.6, hw is 6 and a 12 by 12
            // box centered on the pointer is searched.
            int hw = (int) Math.round(getPainter().getAtomSize() * getPainter().getRTransform().getScale() * getPainter().getScale() / MolPainter.BOND_LENGTH);
            highlightAtom(findAtomAt(new Rectangle(evt.getX() - hw, evt.getY() - hw, hw * 2, hw * 2)));
        }
    }


    /**
     * Finds the atom for the event point position, which is appearing on the top if a position contains more atoms.
     * @param evtPosSg the surrounding rectangle of the event point
     * @return atom index
     */
    private int findAtomAt(Rectangle evtPosSg) {
        // Tests each atom's screen position against the box and, among hits, keeps the one nearest
        // the viewer, the largest transformed z; equal z keeps the lower index, and no hit returns
        // -1.
        int rv = -1;
        boolean found = false;
        double maxZ = Double.MIN_VALUE;  // the atom at the top has the tallest z coordinate
        for (int i = 0; i < getDocument().getMainMoleculeGraph().getAtomArray().length; i++) {
            MolAtom atom = getDocument().getMainMoleculeGraph().getAtomArray()[i];
            DPoint3 atomPosR = new DPoint3(atom.getX(), atom.getY(), atom.getZ());
            if (evtPosSg.contains(getPainter().calcGP(atomPosR.x, atomPosR.y, atomPosR.z))) {
                // The depth transform runs only after the hit test, which already used the
                // untransformed coordinates.
                getPainter().getTransformMatrix().transform(atomPosR);

                if (!found) {
                    found = true;
                    maxZ = atomPosR.z;
                    rv = i;
                } else if (atomPosR.z > maxZ) {
                    maxZ = atomPosR.z;
                    rv = i;
                }
            }
        }

        return rv;
    }


    public void mouseDragged(MouseEvent evt) {
        if (!isEnabled()) {
            return;
        }
        if (!viewPanel.isDraggable()){
            return;
        }
        boolean isAnimated = viewPanel.isAnimated(cellIndex);
        int mod = evt.getModifiers();
        // Stays null unless the drag ends as a spin, which then replaces the transform below.
        double[] initSpin = null;
        synchronized (this) {
            MDocument doc = getDocument();
            if (doc != null && !doc.isEmpty() && !isPopupVisible()) {
                // switch to low quality while dragging
                if ( painter.getCommon().getDispQuality() == 1 ) {
                    restoreDispQuality = true;
                    painter.getCommon().setDispQuality( 0 );
                }
                double scale = painter.getScale();
                int navmode = getNavMode();
                DPoint3 rotCenter = calcTransformCenter(navmode);
                int x = evt.getX(), y = evt.getY();
                CTransform3D trans = new CTransform3D();
                trans.setIdentity();

                // Ctrl or navigation mode 0 translates: pixel deltas times BOND_LENGTH over scale
                // become model units, with y inverted for screen coordinates.
                if ((mod & (InputEvent.CTRL_MASK)) != 0 || navmode == 0) {
                    trans.setTranslation((x - draggedPointerX) * MolPainter.BOND_LENGTH / scale, (draggedPointerY - y) * MolPainter.BOND_LENGTH / scale, 0.0);
                } else {
                    // Shift or mode 32 zooms with the flag true, mode 8 zooms with it false, 16
                    // rotates around z and 24 rotates in 3D, each around the transformed center.
                    if ((mod & InputEvent.SHIFT_MASK) != 0 || navmode == 32) {
                        zoomRotate(evt, trans, true);
                        trans.setRotationCenter(rotCenter);
                    } else {
                        if (navmode == 8) {
                            zoomRotate(evt, trans, false);
                            trans.setRotationCenter(rotCenter);
                        } else {
                            if (navmode == 16) {
                                rotZ(evt, trans);
                                trans.setRotationCenter(rotCenter);
                            } else {
                                if (navmode == 24) {
                                    rot3D(evt, trans);
                                    trans.setRotationCenter(rotCenter);
                                    if (isAnimated) {
                                        if (viewPanel.getDragToSpin()) {
                                            // convert the end of rotation drag into initial spin
                                            long endTime = Math.max(getDragTime(evt), 1);
                                            final double TIME_SCALE = 500;
                                            initSpin = new double[4];
                                            initSpin[0] = TIME_SCALE * dragPhi / endTime;
                                            initSpin[1] = dragPhiX;
                                            initSpin[2] = dragPhiY;
                                            initSpin[3] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            
                // A converted spin is handed to the panel instead of being applied as a one-off
                // drag step.
                if (initSpin == null) {
                    transform(trans);
                    if ( initialTransform == null) {
                        initialTransform = new CTransform3D();
                    }
                    // The snapshot follows every applied drag, so rewind returns to the latest
                    // dragged orientation.
                    painter.getRTransform( initialTransform );
                }
            }
        }
        // start the spin outside of the synchronized block
        if (initSpin != null) {
            viewPanel.setSpin(cellIndex, initSpin);
        }

        // fit the canvas to the mol in multipage settings
        if ( getDocument() != null && getDocument().getPageSettings().isMultiPageEnabled() ) {
            // Page layout and the frame's status bar are refreshed after each drag in multipage
            // mode.
            PageSettings pageSettings = getDocument().getPageSettings();
            Dimension size = getSize(); 
            painter.updateMultipage( pageSettings, size);
            if ( viewFrame != null ) {
                viewFrame.updateStatusBarSettings();
            }
        }
 
        repaint();
        // The base class's last pointer position moves here so the next drag step measures only
        // its own delta.
        draggedPointerX = evt.getX();
        draggedPointerY = evt.getY();
    }


    public DPoint3 calcTransformCenter() {
        // Works on a copy so the cached center is not changed by the transform.
        DPoint3 c = new DPoint3(getCenter());
        getPainter().getRTransform().transform(c);
        return c;
    }


    protected DPoint3 getCenter() {
        // Computed once from the document and cached; without a document the origin is used so
        // callers never get null.
        if (center == null && getDocument() != null) {
            setCenter(getDocument().calcCenter());
        } else if ( center == null){
            // if document is null transform will throw an exception for the null center
            setCenter( new DPoint3());
        }
        
        return center;
    }


    public void setCenter(DPoint3 pt) {
        center = pt;
    }


    /**
     * Writes the transformed center into dest in place, under the canvas lock.
     */
    synchronized public void calcTransformedCenter(DPoint3 dest) {
        DPoint3 c = getCenter();

        if (c != null) {
            dest.x = c.x;
            dest.y = c.y;
            dest.z = c.z;
            
            painter.getRTransform().transform(dest);
        }
    }


    synchronized public void transform(CTransform3D trans) {
        transform(trans, false);
    }


    synchronized public void transform(CTransform3D trans, boolean preferRotate) {
        // Every view change in this class ends here, so the painter's transform is the single
        // record of orientation and zoom.
        painter.transform(trans, preferRotate);
    }


    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();

        if (cmd != null && cmd.equals("window")) {
            // we set the lock such that hourglass cursor will be shown
            viewPanel.beginHourglass();
            try {
                viewPanel.setWinmode(1, cellIndex); // window mode
            } finally {
                viewPanel.endHourglass();
            }
        }

    }


    // setSubwinLayout called it. if want set Dimension, use setReqSize function
    public synchronized void setReqScale(double reqScale) {
        // Dropping the cache makes the next getPreferredSize use the new scale.
        this.reqScale = reqScale;
        cachedPreferredSize = null;
    }


    public Dimension getReqSize() {
        return reqSize;
    }


    /**
     * To calc the preferredSize.
     * setReqSize should be called always before getPreferredSize
     */
    public synchronized void setReqSize(Dimension reqSize) {

        // With auto tab scale or no painter, fitting is left to getPreferredSize; multipage
        // documents refit the page; others fit the whole document to the new size.
        boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
        this.reqSize = reqSize;

        // set painter
        if (painter == null || autoTabScale) {
            // Painter will be set with getPreferredSize
        } else if (isMultipageEnabled()) {
            // the selected page is fitted again as it was, not the whole document
            int fit = pageFit;
            // fitPage resets pageFit to 0, so the earlier fit is saved first and reapplied; a
            // saved 1 runs fitPage then fitPageWidth.
            painter.setScreen(reqSize);
            fitPage();
            if (fit == 1) {
                fitPageWidth();
            } else if (fit == 2) {
                fitPageHeight();
            }
        } else {
            painter.setBoundsFor(getDocument());

            painter.setScreen(reqSize);
            painter.setScale(painter.maxScale(reqSize));
        }

        cachedPreferredSize = null; // so getPreferredSize will be specific to panel
    }


    /**
     * Computes the appropriate size of the document in multi page mode. The preferred size is the
     * preview size and the screen is scaled down until the whole page is visible.
     * Field {@link #reqScale} is modified.
     */
    private Dimension computeMultipageSize( MDocument doc) {
        // Scales the page so its larger side fits 196 pixels; page bounds 392 by 196 at painter
        // scale 20 give min(0.5, 1.0) * 20 = 10.
        Dimension rv = new Dimension();

        Dimension realPageDim = painter.getMultipageCellBounds( doc.getPageSettings());
        reqScale = Math.min( 196.0 / ( double ) realPageDim.width, 196.0 / ( double ) realPageDim.height)
                * painter.getScale();
        realPageDim.width *= reqScale;
        realPageDim.height *= reqScale;
        rv.width = PREVIEW_SIZE;
        rv.height = PREVIEW_SIZE;
        // The page is refitted and the returned size is always PREVIEW_SIZE square, whatever the
        // page proportions.
        fitPage();
        
        return rv;
    }
    
    /**
     *
     * must set reqSize to WinDimFrame.getInnerSize() or ViewFramePane getCellSize after this.
     */
    public Dimension getPreferredSize() {
        // Window mode, or a fixed positive tab scale on a single-cell panel, derives the size from
        // the document bounds and caches it; every other case returns the size set by setReqSize.
        double ts = viewPanel != null ? viewPanel.getTabScale(true) : -1;
        boolean autoTabScale = viewPanel != null && viewPanel.getAutoTabScale();
        boolean panelIsSinglePanel = viewPanel != null && viewPanel.getCellCount() == 1;
        boolean win = inWin;

        if (win || (ts > 0 && !autoTabScale && panelIsSinglePanel)) {
            // Prepare scaleFactor : painter or reqScale
            final double scaleFactor = win ? reqScale : ts;

            Dimension rv;

            if (cachedPreferredSize == null) {

                // get document
                MDocument doc = getDocument();

                if (doc == null) {
                    rv = reqSize;
                } else {
                    // Set the painter
                    painter.setScale(scaleFactor);
                    painter.setBoundsFor(doc);

                    // get bound dimension
                    Rectangle bounds = painter.getBounds();

                    rv = new Dimension(win && bounds.width < MIN_SIZE ? MIN_SIZE : bounds.width, 
                                       win && bounds.height < MIN_SIZE ? MIN_SIZE : bounds.height);

                    // Example in window mode: bounds 150 by 900 give width 200 from MIN_SIZE, then
                    // s = min(600 / 150, 600 / 900) = 0.667, reqScale becomes scale times 0.667
                    // and the size 600 by 600.
                    if (win && (bounds.width > MAX_WIDTH || bounds.height > MAX_HEIGHT)) {
                        // necesary to scale down the document screen
                        final double reqx = MAX_WIDTH, reqy = MAX_HEIGHT;
                        double s = reqx / bounds.width;
                        s = Math.min(reqy / bounds.height, s);

                        reqScale =  painter.getScale() * s;
                        
                        rv.width = MAX_WIDTH;
                        rv.height = MAX_HEIGHT;
                    }
                    
                    // Multipage documents replace any size computed above with the square preview
                    // size.
                    if (doc.getPageSettings().isMultiPageEnabled()) {
                        rv = computeMultipageSize( doc);
                    }
                }

                cachedPreferredSize = rv;
            } else {

                rv = cachedPreferredSize;
            }

            return rv;

        } else {

            if (reqSize == null) {
                // Reached when the layout asks for a size before setReqSize ran in this branch.
                throw new RuntimeException("ViewCanvas.getPreferredSize() " + "returns null because setReqSize had not been called");
            } else {
                
                if (getDocument() == null) {
                    return reqSize;
                }
                // Multipage documents overwrite reqSize with the preview size on every call.
                if ( getDocument().getPageSettings().isMultiPageEnabled() ) {
                    cachedPreferredSize = computeMultipageSize( getDocument() );
                    reqSize = cachedPreferredSize;
                }
                
                return reqSize;
            }
        }
    }


    public Dimension getMinimumSize() {
        // Equal to the preferred size, so layouts do not shrink the cell below it.
        return getPreferredSize();
    }


    void runCleanModule(int dim) {
        try {
            // Any Throwable from cleaning is reported with the module name, such as Clean2D,
            // instead of propagating.
            viewPanel.cleanMols(cellIndex, dim, true);
            repaint();
        } catch (SecurityException e) {
            viewPanel.getErrorDisplay().firewallError(e, null);
        } catch (Throwable t) {
            viewPanel.getErrorDisplay().error("Error in module " + "Clean" + dim + "D", t);
        }
    }


    public int getCellIndex() {
        return cellIndex;
    }


    public int getAnimLength() {
        MDocument doc = getDocument();
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
        // A document without a movie counts as one frame.
        return movie != null ? movie.getMoleculeCount(): 1 ;
    }


    // MarvinModule support methods

    public void rewind() {
        synchronized (this) {
            // Requires a document; frame 0 and the initial orientation are restored under the
            // lock, then repainted outside it.
            MMoleculeMovie m  = getDocument().getMoleculeMovie();
            if ( m != null ) {
                m.setCurrentFrameIndex(0);
            }
            // applying to 3D stereo rotation
            if (initialTransform != null) {
                painter.setRTransform(initialTransform);
            }
        }
        repaint();
    }


    public void setAnimIndex(int index) {
        synchronized (this) {
            MMoleculeMovie m  = getDocument().getMoleculeMovie();
            if ( m != null ) {
                m.setCurrentFrameIndex(index);
            }
            // Reaching frame 0 takes the current orientation as the new initial one for rewind and
            // export.
            if (index == 0) {
                if (initialTransform == null) {
                    initialTransform = new CTransform3D();
                    
                }
                painter.getRTransform( initialTransform );
            }
        }
        repaint();
    }


    public int getAnimIndex() {
        MDocument doc = getDocument();
        // 0 when there is no document or no movie.
        if ( doc == null ) {
            return 0;
        }
        MMoleculeMovie m  = doc.getMoleculeMovie();
        return m != null ? m.getCurrentFrameIndex() : 0;
    }


    public Object callback(String what, Object param) {
        if (what.equals("setTransform")) {
            painter.setRTransform((CTransform3D) param);
            repaint();
        } else if (what.equals("canbeDnDdrag")) {

            // Extracts the navigation bits; dragging for drag and drop is allowed only in mode 0,
            // with a document and no open popup.
            int navmode = (viewPanel.getDispopts() & DispOptConsts.NAVMODE_MASK) >> 3; // navigation mode bits

            if (getDocument() != null && !isPopupVisible() && navmode == 0) {
                return new Boolean(true);
            }
        } else if (what.equals("startrot")) {
            // Rotation start and stop update the cell's animation state, then go on to the cell's
            // window frame when it has one.
            CallbackIface cv = (CallbackIface) viewPanel.getViewHandler().getFrame(cellIndex);
            viewPanel.setAnimatedIfNeeded( cellIndex);
            if (cv != null) {
                cv.callback(what, param);
            }
        } else if (what.equals("stoprot")) {
            CallbackIface cv = (CallbackIface) viewPanel.getViewHandler().getFrame(cellIndex);
            viewPanel.setAnimatedIfNeeded( cellIndex);
            if (cv != null) {
                cv.callback(what, param);
            }
        } else if (what.equals("getSavedTransform")) {
            return savedTransform;
        } else if (what.equals("getIndex")) {
            return new Integer(cellIndex);
        } else if (what.equals("debug")) {
            int debug = viewPanel.getDebug();
            DnD d = dnD;
            if (d != null) {
                d.setDebug(debug);
            }
        }

        // Commands not handled above, and a refused drag check, return null.
        return null;
    }


    /**
     * Saves the image.
     */
    void saveImage() {
        try {
            final Dimension size = getSize();
            int animFrameCount = getAnimLength();

            // Non-animated cells export only the current view; an animated cell without a movie
            // uses the panel's spin length as frame count.
            if ( viewPanel.isAnimated( cellIndex ) ) {
                if ( animFrameCount == 1 ) {
                    animFrameCount = viewPanel.getSpinAnimLength(cellIndex);
                }
            } else animFrameCount = 1; // only current view is exported
            SaveImageTool saveImageTool = viewPanel.getSaveImageTool();

            Object[] dest = saveImageTool.createInitialImages(size, viewPanel.getMolbg(), painter.getScale(), animFrameCount);

            // On Windows, EMF output is produced from the primary molecule by the image export
            // utility rather than by painting the canvas.
            if (saveImageTool.getFormat() != null && 
                saveImageTool.getFormat().equals("emf") && 
                Environment.MSWINDOWS
            ) {
                int count = 0; //This variable contains the number of converted mol frames. >0 if successful.
                // only the primaryMolecule is saved which is shown with this cell
                Molecule m = viewPanel.getDocument(cellIndex).getPrimaryMolecule();

                // take over marvin draw settings and save them
                boolean saveGlobalGUIProperties = viewPanel.getSaveGlobalGUIProperties();
                // Forced to true while the settings are merged and restored right after, so the
                // merge sees the global settings.
                viewPanel.setSaveGlobalGUIProperties(true);

                Properties aProperties = ImageExportUtil.mergeProperties(
                    viewPanel.getUserSettings(),
                    viewPanel.getGlobalGUIProperties(),
                    new Rectangle(saveImageTool.getImageSize()));

                // add the transparent parameter which is not part of the settings
                aProperties.setProperty("transbg", Boolean.toString(saveImageTool.isTransparent()));

                // set old value
                viewPanel.setSaveGlobalGUIProperties(saveGlobalGUIProperties);

                String aMrvSettings = ImageExportUtil.createImageExporterParameter(aProperties, "emf", m.getDocument());
                // content to convert
                String aMrvContent = m.toFormat("mrv");
                if  (ImageExportUtil.generateEMFToFile(aMrvContent, aMrvSettings, saveImageTool.getImageFile().getAbsolutePath() )) {
                    count = 1; // emf saved
                    viewPanel.setSaveCwdToUserSettings( saveImageTool.getImageFile() );
                }
                // Only a successful EMF write returns; a failure falls through to the painted
                // export below.
                if (count > 0) {
                    return;  // EMF saved, else fall through to standard save
                }
            }

            if (dest != null) {
                double imageScale = saveImageTool.getMagnification();
                // The cloned module gets "next" before each frame so spin animations advance in
                // the copy, not the live cell.
                MarvinModule mod = viewPanel.cloneForSaving(cellIndex);
                Graphics2D g;

                synchronized (this) {
                    // Exports start from the initial orientation under the canvas lock so
                    // concurrent drags cannot change it between frames.
                    if (initialTransform != null) {
                        painter.setRTransform(initialTransform);
                    }

                    for (int i = 0; i < animFrameCount; ++i) {
                        // The type of the first target decides how each frame's Graphics2D is
                        // obtained for all frames.
                        if (dest[0] instanceof Graphics2D) {
                            g = (Graphics2D) dest[i];
                        } else if (dest[0] instanceof ExportGraphics) {
                            g = ((ExportGraphics) dest[i]).getGraphics2D((CallbackIface) saveImageTool.getExportModule());
                        } else {
                            g = (Graphics2D) ((Image) dest[i]).getGraphics();
                        }

                        // A single frame exports the current movie frame; multiple frames export
                        // frames 0 to count - 1.
                        int index = animFrameCount == 1 ? getAnimIndex() : i;
                        if (mod != null) {
                            mod.modfunc("next");
                        }
                    
                        // The export's transparency setting is used only while painting each
                        // frame, then the painter's own value is restored.
                        boolean transparentBackup = getPainter().isTransparent();
                        getPainter().setTransparent(saveImageTool.isTransparent());
                        paintGraphics(g, size, true, imageScale, index);
                        getPainter().setTransparent(transparentBackup);
                    }
                }

                saveImageTool.exportImage(dest);
            }
        }

        catch (OutOfMemoryError t) {
            // A too large image runs out of memory and is reported with a hint to reduce the
            // scale.
            viewPanel.getErrorDisplay().error("Image size error.\nReduce the scale parameter's value.", t);
        }
        catch (UncheckedIOException ex) {
            // The message of the wrapped I/O failure is shown to the user.
            viewPanel.getErrorDisplay().error(ex.getCause().getMessage(), ex);
        }
    }


    synchronized public DnD getDnD() {
        // Built lazily only with a panel and a Java version string not starting with 1.1.
        if (dnD == null && viewPanel != null && !System.getProperty("java.version").startsWith("1.1")) {
            dnD = new DnD("view.swing.ViewDnD", this, viewPanel, viewPanel, DnDConstants.ACTION_COPY_OR_MOVE, "ACTION_COPY", viewPanel.getDebug());
        }

        return dnD;
    }


    /**
     * Reacts to changes of the two listened properties: navmode and tabScale.
     *
     * navmode: change cursor
     * tabScale: reset cached preferred size.
     *
     * @param evt PropertyChangeEvent
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
	// A wait cursor from the panel is replaced by the default one so the canvas does not show it.
	if ( property.equals("navmode") ) {
            Cursor c = viewPanel.getCurrentCursor();
            if ( c.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)) ) {
                c = Cursor.getDefaultCursor() ;
            }
            setCursor ( c );
        } else if ( property.equals( "tabScale" ) ) {
            // A new tab scale invalidates the preferred size computed with the old one.
            cachedPreferredSize = null;

        }
    }


    /**
     * Reinitializes the transient fields.
     */
    public void initCellRendering() {
        // The next document apply or drag captures a new initial transform.
        initialTransform = null;
        savedTransform = null;
    }


    /**
     * Initializes the attributes declared as transient.
     */
    public void initTransient() {
        // Called from the constructors and after serialization to re-register with the panel and
        // rebuild the DnD helper.
        if (viewPanel != null) {
            viewPanel.addPropertyChangeListener(this);
        }

        dnD = null;

        if (viewPanel != null) {
            getDnD();
        }
    }


    protected void removeFromListeners() {
        // Requires a panel; after this the canvas no longer reacts to panel properties or its
        // window action.
        viewPanel.removePropertyChangeListener(this);
        windowAction.removeActionListener(this);
    }


    /**
     * Setter for the menuPopup field. Need to be called after
     * deserialization
     */
    public void removePopupMenu() {
        popupMenu = null;
    }


    private synchronized void writeObject(ObjectOutputStream stream) throws IOException {
        // The canvas detaches from the panel and drops its DnD helper only while the default
        // fields are written, then initTransient restores both.
        if (viewPanel != null) {
            viewPanel.removePropertyChangeListener(this);
        }

        dnD = null;

        stream.defaultWriteObject();

        initTransient();
    }


    /**
     * @param viewFrame the view frame which contains this canvas
     */
    public void setViewFrame( MViewFrame viewFrame) {
        this.viewFrame = viewFrame;
    }


    /**
     * Resets the painter to the original 2D view. Means no scaling, and no transformations. Also 
     * updates the plain view widgets accordingly.
     *
     */
    public void resetView() {
        // Clearing the cache lets the preferred size follow the reset scale; multipage documents
        // are refitted to the selected page.
        painter.resetMolPainter();
        cachedPreferredSize = null;
        if (isMultipageEnabled()) {
            fitPage(); 
        } else {
            painter.setBoundsFor(getDocument());
        }
        this.repaint();
    }


    /**
     * @return true if the document has pageSettings and multipage is enabled
     */
    public boolean isMultipageEnabled() {
        // False without a document; otherwise the document's page settings decide.
        if (getDocument() == null) {
            return false;
        }
        PageSettings pageSettings = getDocument().getPageSettings();
        return pageSettings.isMultiPageEnabled();
    }

    
    public void previousPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        // Clamped at the first page, so paging back from page 0 stays on 0; the view then
        // recenters on the page.
        int prev = ps.getSelectedPage() - 1;
        if ( prev >= 0 ) {
            ps.setSelectedPage( prev );
        } else {
            ps.setSelectedPage( 0 );
        }
        centralize( ps );
        this.repaint();
    }
    
    public void nextPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        int next = ps.getSelectedPage() + 1;
        // Pages are numbered row by row from 0; 2 columns and 3 rows make 5 the last page, and
        // paging past it stays there.
        int last = ps.getColumnCount()*ps.getRowCount() - 1;
        if ( next <= last ) {
            ps.setSelectedPage( next );
        } else {
            ps.setSelectedPage( last );
        }
        centralize( ps );
        this.repaint();
    }
    
    public void firstPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        ps.setSelectedPage( 0 );
        centralize( ps );
        this.repaint();
    }
    
    public void lastPage() {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = getDocument().getPageSettings();
        int last = ps.getColumnCount()*ps.getRowCount() - 1;
        ps.setSelectedPage( last );
        centralize( ps );
        this.repaint();
    }
    private void updateAtomMark() {
        if (getDocument() != null) {
            // Clicking the already marked atom keeps everything as it is.
            if (highlightedAtom == markedAtom && highlightedAtom != -1) {
                return;
            }

            // Removes highlight and mark together; the branches below add back only what remains.
            getDocument().clearCheckerMarks();

            // Clicking empty space unmarks this cell's atom and tells the panel no atom is marked.
            if (highlightedAtom == -1 && markedAtom != -1) {
                viewPanel.doFireAtomMarkLocationChange(-1, -1);
                markedAtom = -1;
            } else if (highlightedAtom != -1) {
                markedAtom = highlightedAtom;
                getDocument().addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {getDocument().getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
                viewPanel.doFireAtomMarkLocationChange(cellIndex, markedAtom);
            } else if (highlightedAtom == -1 &&
                       viewPanel.getOldMarkedCell() != -1 && viewPanel.getOldMarkedAtom() != -1 // must managed it with OldMarkedAtom, not with markedAtom
                ) {
                // an atom is marked in another cell
                viewPanel.doFireAtomMarkLocationChange(-1, -1);
            }

            repaint();
        }
    }


    /**
     * Marks the given atom. This function is being called when
     * the atom in a cell has been cleaned
     */
    public void markAtom(int index) {
        // Does nothing while marking is disabled; otherwise the atom is marked as if the pointer
        // were on it and it was clicked.
        if (!viewPanel.isAtomMarkAndHighlightEnabled()) {
            return;
        }
        highlightAtom(index);
        updateAtomMark();
    }


    /**
     * Remove any atom mark in this cell.
     * The function is called when the markedAtom of this cell is not valid anymore
     * After a mutation the selected atom might become invalid so there is no reason to keep it there
     * @param isUICall true if this call is from a mutating action, and the oldMarkedAtom should be also modified
     */
    public void removeAtomMark(boolean isUICall){
        // isUICall decides whether the panel is also told the mark is gone; the local mark and
        // highlight are cleared either way.
        if (getDocument() == null){
            return;
        }
        if (markedAtom == -1){
            return;
        }
        if  (isUICall){
            viewPanel.doFireAtomMarkLocationChange(-1,-1);
        }
        markedAtom = -1;
        highlightedAtom = -1;
        // cleancheckermarks removes every mark from all of the canvas
        getDocument().clearCheckerMarks();
        repaint();
    }


    /**
     * Highlight an atom. Function is called when the mouse is moved over the atom
     */
    public void highlightAtom(int atomIndex) {
        // Repeated calls for the same atom return early; any change clears the document's checker
        // marks before redrawing.
        if (atomIndex == highlightedAtom) {
            return;
        } else if (highlightedAtom != -1 || highlightedAtom != atomIndex) {
            getDocument().clearCheckerMarks();
        }
        // With marking disabled the marks stay cleared and highlightedAtom is left unchanged.
        if (!viewPanel.isAtomMarkAndHighlightEnabled()) {
            return;
        }
        if (atomIndex != -1) {
            getDocument().addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {getDocument().getMainMoleculeGraph().getAtomArray()[atomIndex]}, null, ATOM_HIGHLIGHT_COLOR));
        }
        highlightedAtom = atomIndex;
        if (markedAtom != -1) {
            // The mark is added after the highlight, since clearing removed it too.
            getDocument().addCheckerMark(new MDocument.CheckerMark(new MolAtom[] {getDocument().getMainMoleculeGraph().getAtomArray()[markedAtom]}, null, ATOM_MARK_COLOR));
        }
        repaint();
    }


    /**
     * @return Returns the markedAtom.
     */
    public int getMarkedAtom() {
        return markedAtom;
    }


    /**
     * @return Returns the highlightedAtom.
     */
    public int getHighlightedAtom() {
        return highlightedAtom;
    }


    private void assignDocument(MDocument doc) {
        // Each assigned document gets its abbreviations fixed before it is drawn.
        document = doc;
        fixAbbreviations(doc);
    }


    private void fixAbbreviations(MDocument doc) {
        // A null document or a null molecule array is skipped; each molecule is fixed in place.
        if (doc != null && doc.getAllMolecules() != null) {
            Molecule[] mols = doc.getAllMolecules();
            for (Molecule mol : mols) {
                ImportUtil.fixAbbreviation(mol);
            }
        }
    }


}
