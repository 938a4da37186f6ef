package beldetia.marvin.common.swing.spi;

import beldetia.marvin.common.UserSettings;

import java.awt.Component;

/**
 * Shows a preferences dialog over the user settings.
 */
public interface PreferencesDialogProvider {
    /**
     * @param owner the panel the dialog belongs to
     * @param settings the settings to edit, or null for the owner's
     * @param title the dialog title, or null for the default
     */
    void show(Component owner, UserSettings settings, String title);
}
