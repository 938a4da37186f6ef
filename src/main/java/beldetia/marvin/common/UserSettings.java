/*
 * Holds the user's settings as string properties: the built-in defaults are set first, then the
 * settings file's entries overwrite them. Each single-setting change rewrites the whole file and,
 * unless told not to, fires a property change named by the key with the old and new strings. Typed
 * getters parse the stored strings, and colors pass through ColorParser as "#rrggbb". Recent-file
 * lists are stored as numbered keys (prefix0, prefix1, …). Read and write failures are printed to
 * standard error and never thrown.
 */
package beldetia.marvin.common;

import beldetia.common.util.ColorParser;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The user's settings, kept in a properties file under the user's home
 * (the system property <code>mview.settings</code> may name another file).
 * Every change is written to the file at once and fired as a property change
 * named after the setting.
 */
public class UserSettings {
    public static final String FILE_PROPERTY = "mview.settings";

    /**
     * Cap on each recent-file list, so its keys run from prefix0 to prefix9.
     */
    private static final int RECENT_FILES = 10;

    /**
     * Any key missing from the file keeps the value given here, because these are set before the
     * file is loaded.
     */
    private static final String[][] DEFAULTS = {
        {"viewMolbg2d", "#ffffff"},
        {"viewMolbg3d", "#000000"},
        {"viewRendering2d", "wireframe"},
        {"viewRendering3d", "ballstick"},
        {"viewNavmode2d", "translate"},
        {"viewNavmode3d", "rot3d"},
        {"viewColorScheme", "cpk"},
        {"viewImplicitH", "heteroterm"},
        {"viewAnyBond", "auto"},
        {"viewCarbonVisibility", "auto"},
        {"viewLigandOrderVisibility", "off"},
        {"viewAtomMarkEnabled", "true"},
        {"animFPS", "10"},
        {"animDelay", "0"},
        {"clean2dOpts", "templates"},
        {"clean3dOpts", "mm2"},
        {"aromatizeMethod", "1"},
        {"saveGUIPropertiesInMRV", "false"},
        {"atomSize", "0.4"},
    };

    private final Properties props = new Properties();
    private final File file;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    /** The settings of the file named by the system property, or of the default file. */
    public UserSettings() {
        // With the system property unset, the file is ".mview.properties" in the user's home
        // directory.
        this(new File(System.getProperty(FILE_PROPERTY,
                new File(System.getProperty("user.home"), ".mview.properties").getPath())));
    }

    public UserSettings(File file) {
        this.file = file;
        // Defaults must go in before load(), so that values read from the file replace them rather
        // than the other way round.
        for (String[] d : DEFAULTS) {
            props.setProperty(d[0], d[1]);
        }
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                // A read failure leaves the defaults and any entries loaded before the error;
                // construction still succeeds.
                System.err.println("Cannot read settings from " + file + ": " + ex.getMessage());
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * Sets a setting and writes the file.
     * @param fire whether listeners are told of the change
     */
    public void setProperty(String key, String value, boolean fire) {
        // The old value is taken before the change so the event can carry it.
        // PropertyChangeSupport sends no event when old and new are equal and non-null.
        String old = props.getProperty(key);
        if (value == null) {
            // Removing a key does not restore its default: the getter then returns null, and a
            // parsing getter such as getAtomSize would throw.
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        // The file is rewritten on every call, even when fire is false.
        save();
        if (fire) {
            changes.firePropertyChange(key, old, value);
        }
    }

    private void save() {
        // The absolute file is used so a bare relative name still has a parent; creating the
        // parent directories lets the first save into a new directory succeed.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Molecule viewer settings");
        } catch (IOException ex) {
            // After a failed write the new value stays in memory only.
            System.err.println("Cannot write settings to " + file + ": " + ex.getMessage());
        }
    }

    private Color getColor(String key) {
        String s = getProperty(key);
        // Color.decode throws NumberFormatException for text that is neither a java.awt.Color
        // field name nor a number.
        return s != null ? ColorParser.parseColor(s) : null;
    }

    private void setColor(String key, Color c) {
        // A null color is ignored rather than removing the setting. The alpha is dropped, so
        // Color(255, 128, 0) is stored as "#ff8000".
        if (c != null) {
            setProperty(key, ColorParser.toString(c));
        }
    }

    public Color getViewMolbg2d() {
        return getColor("viewMolbg2d");
    }

    public void setViewMolbg2d(Color c) {
        setColor("viewMolbg2d", c);
    }

    public Color getViewMolbg3d() {
        return getColor("viewMolbg3d");
    }

    public void setViewMolbg3d(Color c) {
        setColor("viewMolbg3d", c);
    }

    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }

    public void setViewRendering2d(String s) {
        setProperty("viewRendering2d", s);
    }

    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }

    public void setViewRendering3d(String s) {
        setProperty("viewRendering3d", s);
    }

    public String getViewNavmode2d() {
        return getProperty("viewNavmode2d");
    }

    public void setViewNavmode2d(String s) {
        setProperty("viewNavmode2d", s);
    }

    public String getViewNavmode3d() {
        return getProperty("viewNavmode3d");
    }

    public void setViewNavmode3d(String s) {
        setProperty("viewNavmode3d", s);
    }

    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    public void setViewColorScheme(String s) {
        setProperty("viewColorScheme", s);
    }

    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    public void setViewImplicitH(String s) {
        setProperty("viewImplicitH", s);
    }

    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    public void setViewAnyBond(String s) {
        setProperty("viewAnyBond", s);
    }

    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    public void setViewCarbonVisibility(String s) {
        setProperty("viewCarbonVisibility", s);
    }

    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    public void setViewLigandOrderVisibility(String s) {
        setProperty("viewLigandOrderVisibility", s);
    }

    public String getClean2dOpts() {
        return getProperty("clean2dOpts");
    }

    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }

    public int getAromatizeMethod() {
        // Throws NumberFormatException if the stored text is not an integer.
        return Integer.parseInt(getProperty("aromatizeMethod"));
    }

    public boolean getSaveGUIPropertiesInMRV() {
        return Boolean.parseBoolean(getProperty("saveGUIPropertiesInMRV"));
    }

    public double getAtomSize() {
        return Double.parseDouble(getProperty("atomSize"));
    }

    public File getViewLoadWorkingDir() {
        String s = getProperty("viewLoadWorkingDir");
        // Returns null when the directory was never set, since there is no default for this key.
        return s != null ? new File(s) : null;
    }

    public void setViewLoadWorkingDir(String dir) {
        setProperty("viewLoadWorkingDir", dir);
    }

    public File getViewSaveWorkingDir() {
        String s = getProperty("viewSaveWorkingDir");
        return s != null ? new File(s) : null;
    }

    public void setViewSaveWorkingDir(String dir) {
        setProperty("viewSaveWorkingDir", dir);
    }

    private List<String> getFileList(String prefix) {
        List<String> l = new ArrayList<>();
        // Empty slots are skipped, so the list comes back compacted: entries at prefix0 and
        // prefix3 give a list of two.
        for (int i = 0; i < RECENT_FILES; i++) {
            String s = getProperty(prefix + i);
            if (s != null) {
                l.add(s);
            }
        }
        return l;
    }

    private void setFileList(String prefix, List<String> l) {
        // Every old slot is cleared before rewriting from index 0, so no stale entries remain.
        // Entries past the tenth are dropped. No property change is fired for list updates.
        for (int i = 0; i < RECENT_FILES; i++) {
            props.remove(prefix + i);
        }
        for (int i = 0; i < l.size() && i < RECENT_FILES; i++) {
            props.setProperty(prefix + i, l.get(i));
        }
        save();
    }

    /** The recently opened files, newest first. */
    public List getViewRecentFileList() {
        return getFileList("viewRecentFile");
    }

    public int getViewRecentFileListSize() {
        return RECENT_FILES;
    }

    public void addToViewRecentFileList(File f) {
        List<String> l = getFileList("viewRecentFile");
        String path = f.getAbsolutePath();
        // Removing the path before inserting it at the front moves a reopened file to the top: [a,
        // b] with b added becomes [b, a]. Adding an eleventh path pushes the oldest one out when
        // the list is saved.
        l.remove(path);
        l.add(0, path);
        setFileList("viewRecentFile", l);
    }

    public void removeViewRecentFile(File f) {
        List<String> l = getFileList("viewRecentFile");
        // Matching is by the exact absolute path string.
        l.remove(f.getAbsolutePath());
        setFileList("viewRecentFile", l);
    }

    public List getSketchRecentFileList() {
        return getFileList("sketchRecentFile");
    }

    public int getSketchRecentFileListSize() {
        return RECENT_FILES;
    }
}
