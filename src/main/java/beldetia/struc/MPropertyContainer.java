/*
 * Stores arbitrary values under string keys in a LinkedHashMap, so getKeys returns keys in
 * first-insertion order; because set removes a key on null, no stored value is ever null and
 * getString's null means the key is absent.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties in the order they were set, such as the data fields of an SDF record.
 */
public class MPropertyContainer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> props = new LinkedHashMap<>();

    public String[] getKeys() {
        return props.keySet().toArray(new String[0]);
    }

    public Object get(String key) {
        return props.get(key);
    }

    public String getString(String key) {
        Object v = props.get(key);
        return v != null ? v.toString() : null;
    }

    /**
     * Setting an existing key again replaces its value but keeps its original position, since
     * LinkedHashMap orders by first insertion.
     */
    public void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    public int size() {
        return props.size();
    }

    public MPropertyContainer cloneContainer() {
        MPropertyContainer c = new MPropertyContainer();
        // The copy gets its own map but holds the same value objects.
        c.props.putAll(props);
        return c;
    }
}
