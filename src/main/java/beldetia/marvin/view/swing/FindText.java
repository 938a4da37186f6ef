package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Find dialog of a view panel (module <code>view.swing.FindText</code>):
 * looks for a word, ignoring case, in the data fields of the records from
 * the selected record (or the last match) on, scrolls to the next record
 * that holds it without selecting it, and fires the property change "word"
 * (the fields mark the word). Callbacks:
 * <code>setViewHandler</code>, <code>addPropertyChangeListener</code>,
 * <code>show</code> (the owner window) and <code>findAgain</code>.
 */
public class FindText implements CallbackIface {
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private ViewHandler viewHandler;
    private JDialog dialog;
    private final JTextField wordField = new JTextField(20);
    private final JLabel status = new JLabel(" ");
    private String word = "";
    private int lastMatch = -1;

    public Object callback(String name, Object arg) {
        if (name.equals("setViewHandler")) {
            viewHandler = (ViewHandler) arg;
        } else if (name.equals("addPropertyChangeListener")) {
            changes.addPropertyChangeListener((PropertyChangeListener) arg);
        } else if (name.equals("show")) {
            show((Window) arg);
        } else if (name.equals("findAgain")) {
            find(true);
        }
        return null;
    }

    private void show(Window owner) {
        if (dialog == null) {
            dialog = new JDialog(owner, "Find");
            dialog.setName("findText");
            JButton find = new JButton("Find");
            find.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean again = word.equals(wordField.getText());
                    word = wordField.getText();
                    find(again);
                }
            });
            JButton close = new JButton("Close");
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            top.add(new JLabel("Find in the data fields:"));
            top.add(wordField);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(find);
            buttons.add(close);
            dialog.add(top, BorderLayout.NORTH);
            dialog.add(status, BorderLayout.CENTER);
            dialog.add(buttons, BorderLayout.SOUTH);
            dialog.getRootPane().setDefaultButton(find);
            dialog.pack();
            dialog.setLocationRelativeTo(owner);
        }
        wordField.selectAll();
        dialog.setVisible(true);
    }

    /**
     * Shows the next record holding the word: from the selected record (or the
     * last match) on, or after it (again), round to the start; says so if
     * there is none.
     */
    private void find(boolean again) {
        if (word.isEmpty()) {
            return;
        }
        ViewPanel panel = viewHandler.getCanvas(viewHandler.getAbsoluteCellIndex(0)).viewPanel;
        int sel = panel.getSelectedCellIndex();
        int base = sel >= 0 ? viewHandler.recordIndexFromCellIndex(sel) : lastMatch;
        int start = again ? base + 1 : Math.max(base, 0);
        int n = viewHandler.getNumRecords();
        for (int k = 0; k < n; k++) {
            int rec = (start + k) % n;
            if (matches(rec)) {
                lastMatch = rec;
                int cell = rec * viewHandler.getNumMoleculesInRecord();
                if (viewHandler.getVisibleCellIndex(cell) < 0) {
                    viewHandler.setScrollBarsValue(viewHandler.rowFromRecordIndex(rec), 0);
                }
                status.setText(" ");
                changes.firePropertyChange("word", null, word);
                return;
            }
        }
        Toolkit.getDefaultToolkit().beep();
        status.setText("\"" + word + "\" is not found.");
        changes.firePropertyChange("word", null, word);
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }

    private boolean matches(int rec) {
        MDocStorage storage = viewHandler.getStorage();
        MDocument doc;
        try {
            doc = storage.getMainDoc(rec);
        } catch (MDocStorage.RecordUnavailableException | IOException ex) {
            return false;
        }
        if (doc == null) {
            return false;
        }
        Pattern p = pattern(word);
        for (String key : doc.getProperties().getKeys()) {
            String v = storage.getFieldAccessor().getField(rec, key);
            if (v != null && p.matcher(v).find()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern pattern(String w) {
        return Pattern.compile(Pattern.quote(w), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * The text of a field label with the matches of the find module's word
     * marked (as HTML), or the text itself when it holds none.
     * @param findText the panel's find module, or null
     */
    public static String mark(String text, Object findText) {
        String w = findText instanceof FindText ? ((FindText) findText).word : "";
        Matcher m = pattern(w).matcher(text);
        if (w.isEmpty() || !m.find()) {
            return text;
        }
        StringBuilder sb = new StringBuilder("<html>");
        int i = 0;
        do {
            sb.append(escape(text.substring(i, m.start())))
              .append("<span style=\"background-color:#ffff00\">")
              .append(escape(m.group())).append("</span>");
            i = m.end();
        } while (m.find());
        return sb.append(escape(text.substring(i))).append("</html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
