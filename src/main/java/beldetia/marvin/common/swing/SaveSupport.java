/*
 * Runs the save dialogs of a MolPanel and writes the molecule files. saveMolfile asks for a file
 * and format through chooseFormat, or infers the format from the extension, confirms overwrite or
 * append, and calls write. write either builds the whole text for one molecule from an export
 * module, or passes the panel's records to the panel callback along with a SaveHelper that writes
 * the text it receives. Both paths update the recent files and the save directory only after
 * success. showSaveImageFileChooser adds size and transparency options to a chooser, confirms
 * overwrite, and hands a configured SaveImageTool to the panel.
 */
package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The save dialogs of a molecule panel (molecules, images) and the writing
 * of molecule files below them.
 */
class SaveSupport {
    /** The molecule file formats and their file name extensions. */
    static final String[] MOL_FORMATS = {"mrv", "mol", "sdf", "smiles", "xyz"};
    /**
     * Runs in parallel with MOL_FORMATS by index. The first extension is the one shown in the
     * filter label and the one appended to names that have none.
     */
    private static final String[][] MOL_EXTS = {{"mrv"}, {"mol", "mdl"}, {"sdf", "sd"}, {"smi", "smiles"}, {"xyz"}};
    /** Formats whose files can take more records at their end. */
    private static final String[] APPENDABLE = {"sdf", "smiles", "xyz"};

    private final MolPanel panel;

    SaveSupport(MolPanel panel) {
        this.panel = panel;
    }

    /**
     * Asks for the file and format if needed (and before overwriting or
     * appending to an existing file), then saves.
     */
    void saveMolfile(File file, String format, String command, Molecule mol, boolean chooser, boolean checkAppend) {
        // The command picks the path: saveAs writes the given molecule, while any other command
        // writes the panel's records. Only saveAs needs a non-empty molecule.
        boolean saveAs = "saveAs".equals(command);
        if (saveAs && (mol == null || mol.isEmpty())) {
            panel.getErrorDisplay().error("No molecule to save", null);
            return;
        }
        if (chooser || file == null) {
            JFileChooser fc = new JFileChooser(panel.getSaveCwdFromUserSettings());
            fc.setDialogTitle(saveAs ? "Save Selected" : "Save All");
            // The default filter is the given format, or else mol for a single molecule and sdf
            // for multi-record saves.
            int idx = chooseFormat(fc, MOL_FORMATS, MOL_EXTS, format != null ? format : saveAs ? "mol" : "sdf", file);
            if (idx < 0) {
                return;
            }
            format = MOL_FORMATS[idx];
            // For example, "out" saved as SDF becomes "out.sdf", while "out.v2" is kept as typed.
            file = withExtension(fc.getSelectedFile(), MOL_EXTS[idx]);
        } else if (format == null) {
            format = formatOf(file);
        }
        boolean append = false;
        if (checkAppend && file.exists()) {
            // Append is offered only for formats whose files can take more records at the end; mrv
            // and mol can only be overwritten.
            String[] opts = Arrays.asList(APPENDABLE).contains(format)
                    ? new String[] {"Overwrite", "Append", "Cancel"} : new String[] {"Overwrite", "Cancel"};
            int r = MessagePanel.showOptionDialog(panel, file.getName() + " already exists.", "Save", opts, opts[0]);
            // -1 means the dialog was closed, which counts as Cancel.
            if (r < 0 || opts[r].equals("Cancel")) {
                return;
            }
            append = opts[r].equals("Append");
        }
        try {
            // Write failures are reported on the panel's error display, not passed to the caller.
            write(file, format, command, mol, append);
        } catch (IOException ex) {
            panel.getErrorDisplay().error("Cannot save " + file + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes the molecule (saveAs), or has the panel write its records
     * (saveAll, saveMore: the selected record, or all if none is selected)
     * through a helper answering "simpleWrite".
     * @throws MolExportException for an unknown format or a molecule it cannot write
     */
    void write(File file, String type, String command, Molecule mol, boolean append) throws IOException {
        MolExportModule ex = MFileFormatUtil.createExportModule(type);
        if (ex == null) {
            throw new MolExportException("Unknown format: " + type);
        }
        // A new helper for each write, so its failure flag covers just this save.
        SaveHelper helper = new SaveHelper(append);
        if ("saveAs".equals(command)) {
            // MRV output carries the panel's display settings only when the user setting asks for
            // it.
            if (ex instanceof MrvExport && panel.getUserSettings().getSaveGUIPropertiesInMRV()) {
                ((MrvExport) ex).setGlobalGUIProperties(panel.getGlobalGUIProperties());
            }
            // Header, molecule and footer are joined, with null parts as empty text, and written
            // in one go.
            writeText(file, text(ex.open(type)) + text(ex.convert(mol)) + text(ex.close()), append);
        } else {
            int sel = panel.getSelectedCellIndex();
            // With cell 3 selected this gives [3]; with no selection and 5 molecules it gives [0,
            // 1, 2, 3, 4].
            int[] indices = new int[sel >= 0 ? 1 : panel.getMolCount()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = sel >= 0 ? sel : i;
            }
            panel.callback(command, new Object[] {file, type, helper, mol, indices});
            // The helper has already shown the error, so a failed save skips the recent-file and
            // directory updates.
            if (helper.failed) {
                return;
            }
        }
        panel.addRecentFileToUserSettings(file);
        panel.setSaveCwdToUserSettings(file.getAbsoluteFile().getParentFile());
    }

    private static String text(Object o) {
        return o != null ? o.toString() : "";
    }

    private static void writeText(File f, String text, boolean append) throws IOException {
        // Text is written as UTF-8. append=false truncates the file, and the stream is closed even
        // when writing fails.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, append), StandardCharsets.UTF_8)) {
            w.write(text);
        }
    }

    /** Writes the text the panel's save thread gives: "simpleWrite" with file, text, append. */
    private final class SaveHelper implements CallbackIface {
        private final boolean append;
        /**
         * Set at the first write error; after that, later chunks are ignored.
         */
        private boolean failed;

        SaveHelper(boolean append) {
            this.append = append;
        }

        public Object callback(String name, Object arg) {
            if ("simpleWrite".equals(name) && !failed) {
                Object[] a = (Object[]) arg;
                try {
                    // A user's choice to append makes every chunk append. Otherwise the caller's
                    // flag decides, for example false for the first chunk to overwrite and true
                    // for the following ones.
                    writeText((File) a[0], text(a[1]), append || (Boolean) a[2]);
                } catch (IOException ex) {
                    failed = true;
                    panel.getErrorDisplay().error("Cannot save " + a[0] + ": " + ex.getMessage(), ex);
                }
            }
            return null;
        }
    }

    /** The format of a file by its extension, mol if unknown. */
    private static String formatOf(File f) {
        // Lowercased so that "A.SDF" matches "sdf". The first format whose extension matches wins,
        // and mol is the fallback.
        String n = f.getName().toLowerCase();
        for (int i = 0; i < MOL_EXTS.length; i++) {
            for (String e : MOL_EXTS[i]) {
                if (n.endsWith("." + e)) {
                    return MOL_FORMATS[i];
                }
            }
        }
        return "mol";
    }

    private static File withExtension(File f, String[] exts) {
        // Only the file name is checked for a dot, so a dot in a directory name does not count.
        return f.getName().indexOf('.') < 0 ? new File(f.getPath() + "." + exts[0]) : f;
    }

    /**
     * Offers the formats as file filters and shows the save dialog.
     * @return the index of the chosen format, or -1 if cancelled
     */
    private int chooseFormat(JFileChooser fc, String[] formats, String[][] exts, String def, File file) {
        // Without the All Files filter, the current filter is normally one of those added here.
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter[] filters = new FileNameExtensionFilter[formats.length];
        for (int i = 0; i < formats.length; i++) {
            // Produces labels such as "SDF (*.sdf)", while the filter accepts every extension of
            // the format.
            filters[i] = new FileNameExtensionFilter(formats[i].toUpperCase() + " (*." + exts[i][0] + ")", exts[i]);
            fc.addChoosableFileFilter(filters[i]);
            if (formats[i].equals(def)) {
                fc.setFileFilter(filters[i]);
            }
        }
        if (file != null) {
            fc.setSelectedFile(file);
        }
        if (fc.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null) {
            return -1;
        }
        // Filters were added in the order of the formats, so the filter's index is the format's
        // index.
        return Arrays.asList(filters).indexOf(fc.getFileFilter());
    }

    /**
     * The image file chooser: format, size or magnification (mode bit 1) and
     * transparent background (mode bit 2). Sets the panel's save image tool.
     * @return false if cancelled
     */
    boolean showSaveImageFileChooser(int mode) {
        JFileChooser fc = new JFileChooser(panel.getSaveCwdFromUserSettings());
        fc.setDialogTitle("Save Image");
        JRadioButton magB = new JRadioButton("Magnification", true);
        JRadioButton sizeB = new JRadioButton("Size (width, height)");
        ButtonGroup bg = new ButtonGroup();
        bg.add(magB);
        bg.add(sizeB);
        JSpinner mag = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 20.0, 0.5));
        JSpinner w = new JSpinner(new SpinnerNumberModel(400, 1, 10000, 10));
        JSpinner h = new JSpinner(new SpinnerNumberModel(400, 1, 10000, 10));
        JCheckBox transparent = new JCheckBox("Transparent background");
        JPanel acc = new JPanel(new GridLayout(0, 1));
        // Mode bit 1 adds the magnification or size choice, and bit 2 the transparency box.
        if ((mode & 1) != 0) {
            acc.add(magB);
            acc.add(mag);
            acc.add(sizeB);
            acc.add(w);
            acc.add(h);
        }
        if ((mode & 2) != 0) {
            acc.add(transparent);
        }
        JPanel top = new JPanel();
        top.add(acc);
        fc.setAccessory(top);
        String[] formats = SaveImageTool.FORMATS;
        String[][] exts = new String[formats.length][];
        for (int i = 0; i < formats.length; i++) {
            // jpeg lists jpg first, so a name without an extension gets ".jpg".
            exts[i] = formats[i].equals("jpeg") ? new String[] {"jpg", "jpeg"} : new String[] {formats[i]};
        }
        int idx = chooseFormat(fc, formats, exts, "png", null);
        if (idx < 0) {
            return false;
        }
        File file = withExtension(fc.getSelectedFile(), exts[idx]);
        // Any answer other than Overwrite, including closing the dialog, cancels.
        if (file.exists() && MessagePanel.showOptionDialog(panel, file.getName() + " already exists.", "Save Image",
                new String[] {"Overwrite", "Cancel"}, "Overwrite") != 0) {
            return false;
        }
        // A null size means the magnification is used. The magnification is passed in either case.
        Dimension size = sizeB.isSelected() ? new Dimension((Integer) w.getValue(), (Integer) h.getValue()) : null;
        SaveImageTool tool = new SaveImageTool(file, formats[idx], size, (Double) mag.getValue(),
                transparent.isSelected(), panel.getErrorDisplay());
        // The frame delay in milliseconds is 1000/FPS: 10 fps gives 100 ms. The 0.1 floor avoids
        // division by zero, so 0 fps gives 10000 ms.
        tool.setFrameDelay((int) Math.round(1000 / Math.max(panel.getAnimFPS(), 0.1)));
        panel.setSaveImageTool(tool);
        // The directory is remembered as soon as the image save is set up.
        panel.setSaveCwdToUserSettings(file.getAbsoluteFile().getParentFile());
        return true;
    }
}
