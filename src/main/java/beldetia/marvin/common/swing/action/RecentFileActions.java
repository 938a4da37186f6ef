/*
 * Supplies menu actions for the sketch recent-file list. A pool of delegate actions, sized by the
 * user settings, is built on the first request and reused. Each request relabels the first
 * delegates with the current file names, and firing one opens that file through the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RecentFileActions {
    protected final MolPanel panel;
    protected Delegate[] delegates;

    public RecentFileActions(final MolPanel panel) {
        this.panel = panel;
    }

    public Action[] getActions() {
        if (this.delegates == null) {
            this.delegates = createDelegates();
        }
        return buildActions();
    }

    private Action[] buildActions() {
        final List l = panel.getUserSettings().getSketchRecentFileList();
        // The result is capped by both the list and the pool: 3 stored files with a pool of 10
        // yield 3 actions.
        final Action[] actions = new Action[Math.min(l.size(), delegates.length)];
        for (int i = 0; i < actions.length; i++) {
            final Delegate delegate = delegates[i];
            delegate.setFileName(l.get(i).toString());
            actions[i] = delegate;
        }
        return actions;
    }

    private Delegate[] createDelegates() {
        final Delegate[] delegates = new Delegate[panel.getUserSettings().getSketchRecentFileListSize()];
        for (int i = 0; i < delegates.length; i++) {
            delegates[i] = new Delegate(this.panel, i + 1);
        }
        return delegates;
    }

    protected static class Delegate extends AbstractAction {
        private static final String ELLIPSIS = File.separator + "..." + File.separator;
        private static final int MAX_NAME_LENGTH = 50;
        private int index;
        private String fileName;
        private MolPanel panel;


        public Delegate(MolPanel panel, final int index) {
            this.index = index;
            this.panel = panel;
        }

        public void setFileName(final String fileName) {
            this.fileName = fileName;
            // A null name disables the delegate and is stored as an empty string.
            if (this.fileName == null) {
                setEnabled(false);
                this.fileName = "";
            }
            String s = this.fileName;
            if (s.length() > MAX_NAME_LENGTH) {
                final File f = new File(s);
                // Keeps the file name and shortens the parent: with a 20-character name, the
                // parent must fit under 50 - 20 - ELLIPSIS length characters.
                s = shortenParent(
                    f.getParentFile(), MAX_NAME_LENGTH - f.getName().length() - ELLIPSIS.length()
                ) + ELLIPSIS + f.getName();
            }
            putValue(NAME, index + " " + s);
            putValue(SHORT_DESCRIPTION, fileName);
            if (index <= 10) {
                // Index 1 to 9 gives mnemonic keys 1 to 9, index 10 gives 0, and higher indexes
                // get no mnemonic.
                putValue(MNEMONIC_KEY, new Integer('0' + (index % 10)));
            }
        }

        public void actionPerformed(final ActionEvent e) {
            final File f = new File(fileName);
            panel.openMolfile(f, null);
        }

        private static String shortenParent(final File f, final int targetLength) {
            File ff = f;
            while (ff != null) {
                // Climbs to the first ancestor whose path is shorter than the target, falling back
                // to the root path when none is.
                if (ff.getAbsolutePath().length() < targetLength) {
                    return ff.getAbsolutePath();
                }
                else if (ff.getParentFile() == null) {
                    return ff.getAbsolutePath();
                }
                ff = ff.getParentFile();
            }
            return "";
        }
    }
}
