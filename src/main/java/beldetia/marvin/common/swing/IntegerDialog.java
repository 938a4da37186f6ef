package beldetia.marvin.common.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * The Go to Page dialog of multi-page documents: asks for a page number and
 * shows that page in the cell. A number out of range is refused, and asked
 * again. Callbacks: <code>setDocument</code>, <code>setViewPanel</code>,
 * <code>setViewCanvas</code>, <code>show</code>.
 */
public class IntegerDialog implements CallbackIface {
    private static final ResourceBundle resources =
        BasicActions.getResourceBundle(PagesActions.class.getName());

    private MDocument document;
    private Component owner;
    private ViewCanvas canvas;

    public Object callback(String name, Object arg) {
        if (name.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (name.equals("setViewPanel")) {
            owner = (Component) arg;
        } else if (name.equals("setViewCanvas")) {
            canvas = (ViewCanvas) arg;
        } else if (name.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        if (document == null || !document.getPageSettings().isMultiPageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        String title = resources.getString("goToPage");
        Object s = String.valueOf(ps.getSelectedPage() + 1);
        while ((s = JOptionPane.showInputDialog(owner, title + " (1 - " + ps.getPageCount() + "):", title,
                JOptionPane.QUESTION_MESSAGE, null, null, s)) != null && !goToPage(s.toString())) {
            PagesActions.showErrorMessageDialog(owner);
        }
    }

    /**
     * Shows the page of the given number (1-based).
     * @return false if the text is no page number of the document
     */
    public boolean goToPage(String text) {
        PageSettings ps = document.getPageSettings();
        int n;
        try {
            n = Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return false;
        }
        if (n < 1 || n > ps.getPageCount()) {
            return false;
        }
        ps.setSelectedPage(n - 1);
        if (canvas != null) {
            canvas.centralize(ps);
            canvas.repaint();
        }
        return true;
    }
}
