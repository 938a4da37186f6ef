package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * MAction is a {@link beldetia.marvin.swing.DelegatingAction} which creates
 * {@link beldetia.marvin.swing.ActionMenuItem}s. MAction also supports
 * alternative "do" and "what" labels, given in the name string after the
 * "[DO:]" and "[WHAT:]" markers.
 * 
 * @see javax.swing.Action
 */
public class MAction extends DelegatingAction {

    private static final long serialVersionUID = 7192487516820206101L;

    /**
     * Marks the {@link beldetia.marvin.swing.ActionMenuItem} -to-be-created as
     * "added to temporary menu which will be disposed and cleaned up".
     * <code>AUTORM</code> also means that the automatically added cleaning
     * up listeners have to be removed automatically.
     */
    public final static int AUTORM = 1 << 2; // = 4

    /**
     * Clears the mnemonic of the menu item.
     */
    public final static int NO_MNEMONIC = 1 << 3; // = 8

    /**
     * Marks the menu item -to-be-created as added to a popup menu.
     */
    public final static int IN_POPUP = 1 << 5; // = 32

    /**
     * Uses the "do" label. If no such label exists, the normal one is used.
     */
    public final static int USE_DO_LABEL = 1 << 4; // = 16

    /**
     * Uses the "what" label. If no such label exists, the normal one is used.
     */
    public final static int USE_WHAT_LABEL = 1 << 6; // = 64

    /**
     * Disable the keyboard accelerator binding.
     */
    public final static int DISABLE_ACCELERATOR = 1 << 7; // = 128

    /**
     * Marks the menu item as being inserted in a popup menu.
     * 
     * @see MAction#addTo(Container, int)
     */
    public final static int POPUP = IN_POPUP | NO_MNEMONIC | AUTORM; // = 44

    private String actionCommand;
    private String doLabel = null;
    private String whatLabel = null;
    private KeyStroke[] keyStrokes;
    private transient Object currentTarget = null;

    /**
     * Creates an action with the given command and name.
     * 
     * @param name
     *            the full name of the {@link MAction}.
     */
    public MAction(String command, String name) {
        this(command, name, (KeyStroke) null);
    }

    /**
     * Creates an action with the given accelerator KeyStroke.
     * 
     * @param keystroke
     *            the keyboard accelerator for the {@link MAction}.
     */
    public MAction(String command, String name, KeyStroke keystroke) {
        setNameAndMnemonic(name);
        setActionCommand(command);
        if (keystroke != null) {
            putValue(ACCELERATOR_KEY, keystroke);
        }
        this.keyStrokes = null;
    }

    /**
     * Creates an action with the given accelerator KeyStrokes.
     * 
     * @param keystrokes
     *            the KeyStrokes for keyboard accelerators for the MAction. The
     *            first will be appear on the menu item, the others will be
     *            registered to the keyboard.
     */
    public MAction(String command, String name, KeyStroke[] keystrokes) {
        setNameAndMnemonic(name);
        setActionCommand(command);
        if (keystrokes != null) {
            putValue(ACCELERATOR_KEY, keystrokes[0]);
        }
        this.keyStrokes = keystrokes;
    }

    /**
     * Sets the command name of the action.
     * 
     * @param command
     *            the action command.
     */
    public void setActionCommand(String command) {
        actionCommand = command;
        putValue(ACTION_COMMAND_KEY, command);
    }

    /**
     * Returns the command name of the action.
     * 
     * @return the action command.
     */
    public String getActionCommand() {
        return actionCommand;
    }

    /**
     * Sets the label and mnemonic. If the label begins with {@code 'c'}, then
     * {@code c} will be used as a mnemonic and the three-character prefix
     * will be removed from the label.
     * 
     * @param name
     *            the label.
     */
    public void setNameAndMnemonic(String name) {
        if (name.startsWith("'") && name.length() > 3 && name.charAt(2) == '\'') {
            putValue(MNEMONIC_KEY, new Integer(Character.toUpperCase(name.charAt(1))));
            name = name.substring(3);
        } else {
            putValue(MNEMONIC_KEY, null);
        }
        int startDO = name.indexOf("[DO:]");
        int startWHAT = name.indexOf("[WHAT:]");
        if (startDO >= 0 && startWHAT >= 0) {
            // concatenated name, do label and what label
            putValue(NAME, name.substring(0, Math.min(startDO, startWHAT)));
            doLabel = name.substring(startDO + 5, startWHAT > startDO ? startWHAT : name.length());
            whatLabel = name.substring(startWHAT + 7, startDO > startWHAT ? startDO : name.length());
        } else if (startDO >= 0) {
            // concatenated name and do label
            putValue(NAME, name.substring(0, startDO));
            doLabel = name.substring(startDO + 5);
            whatLabel = null;
        } else if (startWHAT >= 0) {
            // concatenated name and what label
            putValue(NAME, name.substring(0, startWHAT));
            doLabel = null;
            whatLabel = name.substring(startWHAT + 7);
        } else {
            // only name
            putValue(NAME, name);
            doLabel = null;
            whatLabel = null;
        }
    }

    private static void setTextAndMnemonic(JMenuItem mi, String name) {
        if (name.startsWith("'") && name.length() > 3 && name.charAt(2) == '\'') {
            mi.setMnemonic(Character.toUpperCase(name.charAt(1)));
            name = name.substring(3);
        }
        mi.setText(name);
    }

    protected void setMenuItem(JMenuItem mi, int flags) {
        if ((flags & NO_MNEMONIC) != 0) {
            mi.setMnemonic(0);
        }
        if ((flags & USE_DO_LABEL) != 0 && doLabel != null) {
            setTextAndMnemonic(mi, doLabel);
        }
        if ((flags & USE_WHAT_LABEL) != 0 && whatLabel != null) {
            setTextAndMnemonic(mi, whatLabel);
        }
        if ((flags & DISABLE_ACCELERATOR) != 0) {
            SwingUtilities.replaceUIInputMap(mi, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        }
    }

    public int getMnemonic() {
        Integer mkey = (Integer) getValue(MNEMONIC_KEY);
        return mkey != null ? mkey.intValue() : 0;
    }

    public Object getCurrentTarget() {
        return currentTarget;
    }

    public void actionPerformed(ActionEvent ev) {
        setActionState(ev);
        Object source = ev.getSource();
        currentTarget = source instanceof MActionComponent
            ? ((MActionComponent) source).getCurrentTarget() : null;
        doAction(ev);
        super.actionPerformed(ev);
    }

    /**
     * Updates the state of the action. Invoked first in
     * {@link #actionPerformed(ActionEvent)}.
     * 
     * @param ev
     *            the original event.
     * @see DelegatingAction#actionPerformed
     * @see javax.swing.Action
     */
    protected void setActionState(ActionEvent ev) {
    }

    /**
     * Performs the action. Invoked before {@code super.actionPerformed}.
     * 
     * @param ev
     *            the original event.
     * @see DelegatingAction#actionPerformed
     * @see javax.swing.Action
     */
    protected void doAction(ActionEvent ev) {
    }

    /**
     * Creates a new ActionMenuItem.
     * 
     * @param c
     *            the container to which it should be added (a JMenu or
     *            JPopupMenu).
     * @return the newly created ActionMenuItem.
     */
    public final Component addTo(Container c) {
        return addTo(c, 0, null);
    }

    /**
     * Creates a new ActionMenuItem.
     * 
     * @param c
     *            the container to which it should be added (a JMenu or
     *            JPopupMenu).
     * @param flags
     *            {@link #AUTORM AUTORM},{@link #NO_MNEMONIC NO_MNEMONIC},
     *            {@link #USE_DO_LABEL USE_DO_LABEL},
     *            {@link #USE_WHAT_LABEL USE_WHAT_LABEL}, {@link #POPUP POPUP}.
     * @return the newly created ActionMenuItem.
     */
    public final Component addTo(Container c, int flags) {
        return addTo(c, flags, null);
    }

    /**
     * Creates a new ActionMenuItem.
     * 
     * @param container
     *            the container to which it should be added (a JMenu or
     *            JPopupMenu).
     * @param flags
     *            {@link #AUTORM AUTORM}, {@link #NO_MNEMONIC NO_MNEMONIC},
     *            {@link #USE_DO_LABEL USE_DO_LABEL},
     *            {@link #USE_WHAT_LABEL USE_WHAT_LABEL}, {@link #POPUP POPUP}.
     * @param currentTarget
     *            the target stored by the newly created ActionMenuItem.
     * @return the newly created ActionMenuItem.
     */
    public Component addTo(Container container, int flags, Object currentTarget) {
        ActionMenuItem mi = new ActionMenuItem(this, currentTarget);
        setMenuItem(mi, flags);
        container.add(mi);
        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(container, mi);
        }
        return mi;
    }

    /**
     * Inserts a new ActionMenuItem to the menu.
     * 
     * @param container
     *            container the menu into which it should be inserted
     * @param pos
     *            pos the position of insertion
     * @param flags
     *            {@link #AUTORM AUTORM},{@link #NO_MNEMONIC NO_MNEMONIC},
     *            {@link #USE_DO_LABEL USE_DO_LABEL},
     *            {@link #USE_WHAT_LABEL USE_WHAT_LABEL}, {@link #POPUP POPUP}.
     */
    public void insertTo(Container container, int pos, int flags) {
        ActionMenuItem mi = new ActionMenuItem(this);
        setMenuItem(mi, flags);
        if (container instanceof JMenu) {
            ((JMenu) container).insert(mi, pos);
        } else if (container instanceof JPopupMenu) {
            ((JPopupMenu) container).insert(mi, pos);
        } else {
            throw new ClassCastException("ActionMenuItem cannot be inserted into " + container);
        }
        if ((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(container, mi);
        }
    }

    /**
     * Registers the action's additional keystrokes to the given component's
     * InputMaps and ActionMap.
     * 
     * @param component
     *            the component.
     */
    public void initAccelerators(JComponent component) {
        if (keyStrokes != null) {
            initAccelerators(keyStrokes, component);
        }
    }

    /**
     * Returns the string representation of the Action.
     * 
     * @return String
     */
    public String toString() {
        String s = super.toString();
        int pos = s.lastIndexOf('.');
        StringBuffer buff = new StringBuffer(pos >= 0 ? s.substring(pos + 1) : s);
        buff.append('[').append(actionCommand).append(']');
        return buff.toString();
    }

    /**
     * Registers the keystrokes to the given component for WHEN_FOCUSED and
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT. All the keystrokes are bound to
     * this action under its action command.
     * 
     * @param ks
     *            an array of KeyStrokes that will be used for the registration.
     * @param component
     *            the component for which the specified KeyStrokes are to be
     *            registered.
     * @see #initAccelerators(JComponent)
     */
    protected void initAccelerators(KeyStroke[] ks, JComponent component) {
        Object key = getValue(ACTION_COMMAND_KEY);
        for (int i = 0; i < ks.length; i++) {
            KeyStroke keyStroke = ks[i];
            // in focused component
            component.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
            // in container of focused component
            component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, key);
        }
        component.getActionMap().put(key, this);
    }

}
