package beldetia.marvin.util.text;

import java.util.ResourceBundle;

/**
 * Reads string arrays from resource bundles: the value of the key is a list
 * separated by commas.
 */
public class MStringTokenizer {
    public static String[] getStringArrayRC(String key, ResourceBundle bundle) {
        String[] a = bundle.getString(key).split(",");
        for (int i = 0; i < a.length; i++) {
            a[i] = a[i].trim();
        }
        return a;
    }
}
