/*
 * Builds a menu item whose command, accelerator, mnemonic, icon, enabled and selected state are
 * copied from an Action, and keeps it in step with later property changes. The Action does not get
 * the item as its property listener. It gets an inner listener that holds the item through a weak
 * reference queued on a shared ReferenceQueue, so an item held nowhere else can be collected. The
 * next inner listener to be created drains that queue and unregisters the stale listeners.
 * initFromAction and updateFromEvent are static, and the other menu-item classes in the package
 * call them.
 */
package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * ActionMenuItem is a {@link JMenuItem} implementing
 * {@link beldetia.marvin.swing.MActionComponent}.
 * Both {@link javax.swing.Action} and {@link beldetia.marvin.swing.MAction}
 * can be used to create instances.
 * See {@link Action} and {@link MAction} for details.
 * 
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {

    private static final long serialVersionUID = 2939865755214258229L;
    /**
     * Shared by all instances: incremented per construction and decremented per removeFromAction
     * call.
     */
    private static int instanceCount = 0;

    /**
     * Transient, so it comes back false from default deserialization; readObject sets it to true
     * again.
     */
    private transient boolean listening = true;
    /**
     * Transient but written by hand after the default fields in writeObject and read back in the
     * same order.
     */
    private transient Action action = null;
    private transient Object currentTarget;
    /**
     * Kept so that removeFromAction unregisters the same listener instance that the constructor
     * added.
     */
    private PropertyChangeListener l;

    /**
     * Creates a menu item with properties from the <code>Action</code> supplied.
     * The <code>Name</code> property determines the item's text;
     * <code>MnemonicKey</code> its mnemonic;
     * <code>ActionCommand</code> its command string;
     * <code>AcceleratorKey</code> its keyboard accelerator;
     * <code>SmallIcon</code> its icon image.
     * 
     */
    public ActionMenuItem(Action a) {
        this(a, null);
    }

    ActionMenuItem(Action a, Object currentTarget) {
        // A NAME value that is not a String throws ClassCastException here; a null name gives an
        // item with no text.
        super((String) a.getValue(Action.NAME));
        initFromAction(this, a);
        // Registered after initFromAction, so the initial values are copied once and only later
        // changes arrive through this listener.
        l = new ActionPropertyChangeListener(this, a);
        a.addPropertyChangeListener(l);
        ++instanceCount;
        action = a;
        this.currentTarget = currentTarget;
    }

    @Override
    public Object getCurrentTarget() {
        return currentTarget;
    }
    
    @Override
    public void removeFromAction() {
        // After this the Action's property changes no longer reach this item.
        --instanceCount;
        action.removePropertyChangeListener(l);
    }

    public void propertyChange(PropertyChangeEvent ev) {
        // Applies the event only while listening is true.
        if (listening) updateFromEvent(this, ev);
    }
    
    /**
     * Every value lookup is cast, so a wrongly typed entry throws ClassCastException. Accelerator,
     * mnemonic and icon are set only when present. The last step adds the Action as the item's
     * ActionListener, so clicking the item invokes it.
     */
    static void initFromAction(JMenuItem mi, Action a) {
        mi.setActionCommand((String) a.getValue(Action.ACTION_COMMAND_KEY));
        KeyStroke k = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
        if (k != null) {
            mi.setAccelerator(k);
            // Runs only when an accelerator exists.
            SwingUtil.initCtrlShortcutForMac(mi);
        }
        Integer key = (Integer) a.getValue(Action.MNEMONIC_KEY);
        if (key != null) mi.setMnemonic(key.intValue());
        Icon icon = (Icon) a.getValue(Action.SMALL_ICON);
        if (icon != null) mi.setIcon(icon);
        mi.setEnabled(a.isEnabled());
        Object obj = a.getValue("selected");
        // Only a Boolean true selects the item; a missing key or a String "true" leaves it
        // unselected.
        mi.setSelected(obj != null && obj instanceof Boolean && ((Boolean) obj).booleanValue());
        mi.addActionListener(a);
    }
    
    /**
     * Handles NAME, "selected", "enabled" and MNEMONIC_KEY and ignores every other property, so
     * icon or accelerator changes are not carried over. A NullPointerException from setText or
     * setMnemonic is logged instead of propagated.
     */
    static void updateFromEvent(JMenuItem mi, PropertyChangeEvent ev) {
        String prop = ev.getPropertyName();
        Object val = ev.getNewValue();
        if (prop.equals(Action.NAME)) {
            // The cast is outside the try, so a ClassCastException is not caught.
            String s = (String) val;
            try {
                mi.setText(s);
            } catch (NullPointerException exc) {
                logNullPointer(mi, "setText('" + s + "')");
            }
        } else if (prop.equals("selected")) {
            // A null or non-Boolean value deselects the item.
            mi.setSelected(val instanceof Boolean && ((Boolean) val).booleanValue());
        } else if (prop.equals("enabled")) {
            mi.setEnabled(val instanceof Boolean && ((Boolean) val).booleanValue());
        } else if (prop.equals(Action.MNEMONIC_KEY)) {
            try {
                mi.setMnemonic(((Integer) val).intValue());
            } catch (NullPointerException exc) {
                // A null value caused the exception itself and is shown as null; otherwise the
                // code is shown as a character, so 70 prints 'F'.
                String key = val != null ? "'" + (char) ((Integer) val).intValue() + "'" : "null";
                logNullPointer(mi, "setMnemonic(" + key + ")");
            }
        }
    }
    
    private static void logNullPointer(Object obj, String method) {
        String cname = obj.getClass().getName();
        int pos = cname.lastIndexOf('.');
        if (pos >= 0) cname = cname.substring(pos + 1);
        System.err.println("ActionMenuItem.propertyChange: NullPointerException catched at "
                + cname + "@" + Integer.toString(obj.hashCode(), 16) + "." + method);
    }
    
    /**
     * Holds the Action strongly and the menu item only weakly.
     */
    private static class ActionPropertyChangeListener
        implements PropertyChangeListener, Serializable {
        
        /** The reference queue of OwnedWeakReferences holding the JMenuItems. */
        private static ReferenceQueue referenceQueue;
        /** The WeakReference holding the JMenuItem. */
        private transient OwnedWeakReference reference;
        /** The Action the ActionPropertyChangeListener is registered to. */
        private Action action;
        
        private static ReferenceQueue getReferenceQueue() {
            // Class lock, so concurrent first calls create one shared queue.
            synchronized (ActionPropertyChangeListener.class) {
                if (referenceQueue == null) {
                    referenceQueue = new ReferenceQueue();
                }
            }
            return referenceQueue;
        }
        
        public ActionPropertyChangeListener(JMenuItem item, Action action) {
            // Registers before the action field is set. The drain inside register only touches
            // older listeners, so it does not depend on this field.
            register(item);
            this.action = action;
        }
        
        public final void propertyChange(PropertyChangeEvent ev) {
            JMenuItem item = getItem();
            // When the item has been collected, the first event after that removes this listener
            // from its action, even if the queue was never drained.
            if (item == null) getAction().removePropertyChangeListener(this);
            else handlePropertyChange(item, getAction(), ev);
        }
        
        /**
         * Overridable hook; the default ignores the action and copies the event onto the item.
         */
        protected void handlePropertyChange(JMenuItem item, Action action,
                                            PropertyChangeEvent ev) {
            updateFromEvent(item, ev);
        }
        
        /**
         * Registers this listener for tracking the JMenuItem.
         * Before that, the listeners whose JMenuItem has been garbage
         * collected are removed from their Action.
         */
        private void register(JMenuItem item) {
            ReferenceQueue refQueue = getReferenceQueue();
            // poll does not block, so the loop stops as soon as no collected item is waiting; each
            // queued reference leads back to its owning listener.
            for (OwnedWeakReference oldref; (oldref = (OwnedWeakReference) refQueue.poll()) != null;) {
                ActionPropertyChangeListener oldlistener = oldref.getListener();
                Action action = oldlistener.getAction();
                // Skips listeners that have no action to unregister from.
                if (action != null) {
                    action.removePropertyChangeListener(oldlistener);
                }
            }
            // Passing this lets a later drain find the owning listener from the queued reference.
            this.reference = new OwnedWeakReference(item, refQueue, this);
        }
        
        public JMenuItem getItem() {
            // Null when no reference was registered, as after deserializing with a null item, or
            // when the item has been collected.
            return reference == null ? null
                : (JMenuItem) reference.get();
        }
        
        public Action getAction() {
            return action;
        }
        
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            // The reference field is transient, so the item itself is written after the default
            // fields.
            s.writeObject(getItem());
        }
        
        private void readObject(ObjectInputStream s)
                throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            JMenuItem item = (JMenuItem) s.readObject();
            // A null item leaves reference null, so the first event makes propertyChange remove
            // this listener.
            if (item != null) {
                register(item);
            }
        }
        
    }
    
    /**
     * The WeakReference holding the JMenuItem belongs to a ActionPropertyChangeListener.
     */
    private static class OwnedWeakReference extends WeakReference {
        
        /**
         * Strong link from the reference to its owner, needed because the item is already gone
         * when the reference is polled.
         */
        private ActionPropertyChangeListener listener;
        
        OwnedWeakReference(Object referent, ReferenceQueue q, ActionPropertyChangeListener l) {
            super(referent, q);
            listener = l;
        }
        
        public ActionPropertyChangeListener getListener() {
            return listener;
        }
        
    }
    
    // Serialization
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Version byte goes first; readObject rejects any value above 0, so writing 1 here would
        // make every read fail.
        s.writeByte(0); // serialization version
        s.defaultWriteObject();
        s.writeObject(action);
    }
    
    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        byte version = s.readByte(); // serialization version
        if (version > 0) {
            throw new IOException("Cannot deserialize menu item with future version (" + version + ")");
        }
        s.defaultReadObject();
        action = (Action) s.readObject();
        SwingUtil.initCtrlShortcutForMac(this);
        // Restores listening, which default deserialization leaves false because it is transient.
        listening = true;
    }
    
}
