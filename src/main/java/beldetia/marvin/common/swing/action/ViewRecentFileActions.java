/*
 * Variant of the recent-file actions that reads the view list and its size from the user settings
 * instead of the sketch ones, reusing the inherited delegate type and pool field.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;

import java.util.List;

import javax.swing.Action;

public class ViewRecentFileActions extends RecentFileActions {
    public ViewRecentFileActions(final MolPanel panel) {
        super(panel);
    }

    /**
     * The parent's helpers are private, so this override needs its own copies for the view list to
     * be used; the lazily built pool still lives in the inherited field.
     */
    public Action[] getActions() {
        if (this.delegates == null) {
            this.delegates = createDelegates();
        }
        return buildActions();
    }

    private Action[] buildActions() {
        final List l = panel.getUserSettings().getViewRecentFileList();
        final Action[] actions = new Action[Math.min(l.size(), delegates.length)];
        for (int i = 0; i < actions.length; i++) {
            final Delegate delegate = delegates[i];
            delegate.setFileName(l.get(i).toString());
            actions[i] = delegate;
        }
        return actions;
    }

    private Delegate[] createDelegates() {
        final Delegate[] delegates = new Delegate[panel.getUserSettings().getViewRecentFileListSize()];
        for (int i = 0; i < delegates.length; i++) {
            delegates[i] = new Delegate(this.panel, i + 1);
        }
        return delegates;
    }
}
