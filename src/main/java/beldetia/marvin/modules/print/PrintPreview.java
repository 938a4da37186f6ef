/*
 * Previews a print. initSettings builds the PrintPages for the mode and keeps the mode. doPrint
 * counts the pages, then opens a dialog on the Swing event thread that paints each page as white
 * paper on gray, stacked with gaps. Its Print button starts a new printer print of the same mode
 * through Print2Device: the printer dialog comes first, then the printing runs on a new thread.
 * The pages use the page format that PrintPages holds when the dialog opens.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Shows the pages of a print in a window, with a button that prints them
 * through {@link Print2Device}.
 */
public class PrintPreview implements PrintControl {
    /**
     * Gap in pixels around and between pages, also used as the scroll step.
     */
    private static final int GAP = 16;

    private final MolPanel panel;
    private PrintPages pages;
    private int printMode;

    public PrintPreview(MolPanel panel) {
        this.panel = panel;
    }

    public void initSettings(int printMode) throws CancelPrintException {
        pages = new PrintPages(panel, printMode);
        // The mode is kept for the Print button, which builds its own pages.
        this.printMode = printMode;
    }

    public void doPrint() {
        final PrintPages p = pages;
        pages = null;
        if (p == null) {
            return;
        }
        // Counted on the calling thread, so the records are loaded before the dialog is built.
        final int n = p.getPageCount();
        // Swing components are created and shown on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show(p, n, printMode);
            }
        });
    }

    private void show(final PrintPages p, final int n, final int mode) {
        final PageFormat pf = PrintPages.getPageFormat();
        final int pw = (int) pf.getWidth(), ph = (int) pf.getHeight();
        JComponent view = new JComponent() {
            private static final long serialVersionUID = 1L;

            protected void paintComponent(Graphics g) {
                g.setColor(Color.gray);
                g.fillRect(0, 0, getWidth(), getHeight());
                for (int i = 0; i < n; i++) {
                    // Page i starts at y = GAP + i * (ph + GAP); with ph 842, the second page
                    // starts at 16 + 858 = 874.
                    Graphics2D pg = (Graphics2D) g.create(GAP, GAP + i * (ph + GAP), pw, ph);
                    p.paintPaper(pg, pf, i);
                    pg.dispose();
                }
            }
        };
        // The height fits n pages with a gap above each and one below the last: n * (ph + GAP) +
        // GAP.
        view.setPreferredSize(new Dimension(pw + 2 * GAP, n * (ph + GAP) + GAP));
        final JDialog d = new JDialog(SwingUtilities.getWindowAncestor(panel), "Print Preview (" + n + " pages)");
        JButton print = new JButton("Print");
        print.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The new device builds a fresh PrintPages for the same mode, so the preview's
                // pages are not reused.
                Print2Device dev = new Print2Device(panel, panel.getUserSettings());
                try {
                    // The printer dialog runs here on the event thread; only the print itself
                    // moves to a new thread, so a long print does not block the event thread.
                    dev.initSettings(mode);
                    new Thread(new Runnable() {
                        public void run() {
                            dev.doPrint();
                        }
                    }).start();
                } catch (CancelPrintException ex) {
                    // the user closed the print dialog
                }
            }
        });
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(print);
        buttons.add(close);
        JScrollPane sp = new JScrollPane(view);
        sp.getVerticalScrollBar().setUnitIncrement(GAP);
        d.getContentPane().add(sp, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // One page width plus gaps and 40 pixels, and one page height plus gaps and 80 pixels,
        // capped at 900.
        d.setSize(pw + 2 * GAP + 40, Math.min(ph + 2 * GAP + 80, 900));
        d.setLocationRelativeTo(panel);
        d.setVisible(true);
    }
}
