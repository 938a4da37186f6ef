package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles in the default locale, if it is among the supported
 * ones, else in English.
 */
public class LocaleUtil {
    /**
     * @param name the bundle's base name
     * @param locales supported locales separated by commas, or null
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        Locale loc = Locale.ENGLISH;
        if (locales != null) {
            String lang = Locale.getDefault().getLanguage();
            for (String l : locales.split(",")) {
                if (l.trim().equals(lang)) {
                    loc = Locale.getDefault();
                }
            }
        }
        return ResourceBundle.getBundle(name, loc);
    }
}
