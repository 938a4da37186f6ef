package beldetia.marvin.common.swing;

import beldetia.marvin.swing.Collaction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status bar of a viewer window: the page of a multi-page document,
 * with buttons that move through the pages.
 */
public class CommonStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /** The actions of the page buttons. */
    public interface PageActionProvider {
        Action getPreviousPageAction();

        Action getNextPageAction();

        Action getFirstPageAction();

        Action getLastPageAction();

        Action getGoToPageAction();
    }

    private final JLabel pageLabel = new JLabel();
    private final JPanel pagePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    private Runnable pageUpdater;

    public CommonStatusBar(PageActionProvider provider) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        if (provider != null) {
            pagePanel.add(button(provider.getFirstPageAction(), "|<"));
            pagePanel.add(button(provider.getPreviousPageAction(), "<"));
            pagePanel.add(pageLabel);
            pagePanel.add(button(provider.getNextPageAction(), ">"));
            pagePanel.add(button(provider.getLastPageAction(), ">|"));
            if (provider instanceof Collaction) {
                // the page actions of menus and buttons alike refresh the page shown
                ((Collaction) provider).addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (pageUpdater != null) {
                            pageUpdater.run();
                        }
                    }
                });
            }
        }
        pagePanel.setVisible(false);
        add(pagePanel, BorderLayout.EAST);
    }

    private static JButton button(Action a, String text) {
        JButton b = new JButton(a);
        b.setText(text);
        b.setToolTipText((String) a.getValue(Action.NAME));
        b.setMargin(new java.awt.Insets(0, 4, 0, 4));
        return b;
    }

    /** Sets what refreshes the page shown after a page action. */
    public void setPageUpdater(Runnable r) {
        pageUpdater = r;
    }

    /**
     * Shows the selected page (0-based) of the page count, or hides the page
     * buttons if the count is 0.
     */
    public void setPage(int page, int count) {
        pagePanel.setVisible(count > 0);
        pageLabel.setText((page + 1) + " / " + count);
    }

    public String getPageText() {
        return pagePanel.isVisible() ? pageLabel.getText() : null;
    }
}
