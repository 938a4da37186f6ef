package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * ActionCheckBoxMenuItem is a {@link javax.swing.JCheckBoxMenuItem} implementing
 * {@link beldetia.marvin.swing.MActionComponent}.
 * Both {@link javax.swing.Action} and {@link beldetia.marvin.swing.MAction}
 * can be used to create instances.
 * See {@link Action} and {@link MAction} for details.
 * 
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem
    implements MActionComponent, PropertyChangeListener {
    
    private static final long serialVersionUID = 7947549730058920376L;
    private static int instanceCount = 0;
    
    private transient Action action = null;
    private transient Object currentTarget;

    /**
     * Creates a menu item with properties from the <code>Action</code> supplied.
     * The <code>Name</code> property determines the item's text;
     * <code>MnemonicKey</code> its mnemonic;
     * <code>ActionCommand</code> its command string;
     * <code>AcceleratorKey</code> its keyboard accelerator;
     * <code>SmallIcon</code> its icon image.
     * 
     */
    public ActionCheckBoxMenuItem(Action a) {
        this(a, null);
    }

    ActionCheckBoxMenuItem(Action a, Object currentTarget) {
        super((String) a.getValue(Action.NAME));
        ActionMenuItem.initFromAction(this, a);
        a.addPropertyChangeListener(this);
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
        --instanceCount;
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent ev) {
        ActionMenuItem.updateFromEvent(this, ev);
    }
    
    // Serialization
    
    private void writeObject(ObjectOutputStream s) throws IOException {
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
    }
}
