package beldetia.marvin.swing;

/**
 * A menu item that belongs to an action.
 */
public interface MActionComponent {
    /** The object the action is performed on, or null. */
    Object getCurrentTarget();

    /** Detaches the item from its action. */
    void removeFromAction();
}
