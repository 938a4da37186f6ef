package beldetia.marvin.util;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolImporter;
import beldetia.struc.Molecule;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A thread that reads molecules from a file name, a URL or molecule text and
 * hands them to the panel's <code>molLoaderFinished</code> on the event
 * thread. In script mode the text (or the file or URL holding it) is a RasMol
 * script: its <code>load</code> command names the molecule file, and the
 * other commands are kept for the panel to run. Loaders read at the same
 * time, but each hands its result over after the loader started before it.
 */
public class MolLoader extends Thread {
    private final MolPanel panel;
    private final String source;
    private final String format;
    private final long id;
    private final boolean scriptMode;
    private Molecule[] mols;
    private Vector script;
    private Throwable error;
    private boolean animated;
    private boolean secondRun;
    private Thread previous;

    /** @param previous the loader started before this one, or null */
    public MolLoader(MolPanel panel, String source, String format, long id, boolean scriptMode, Thread previous) {
        super("MolLoader#" + id);
        setDaemon(true);
        this.panel = panel;
        this.source = source;
        this.format = format;
        this.id = id;
        this.scriptMode = scriptMode;
        this.previous = previous;
    }

    public void run() {
        try {
            String text = readSource(source);
            String name = isLocation(source) ? source : null;
            if (scriptMode) {
                script = new Vector();
                String molFile = parseScript(text);
                if (molFile != null) {
                    text = readSource(molFile);
                    name = molFile;
                } else {
                    text = null;
                }
            }
            if (text != null) {
                String fmt = format != null ? format : MolImporter.detectFormat(text, name);
                try {
                    mols = MolImporter.importMols(text, fmt);
                } catch (IOException e) {
                    throw name != null ? new IOException(name + ": " + e.getMessage(), e) : e;
                }
                animated = "xyz".equals(fmt) && mols.length > 1;
            }
        } catch (Throwable t) {
            error = t;
        }
        try {
            if (previous != null) {
                previous.join();
            }
        } catch (InterruptedException e) {
            // hand the result over now
        }
        previous = null;
        secondRun = true;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                panel.molLoaderFinished(MolLoader.this);
            }
        });
    }

    private static boolean isLocation(String s) {
        return s.indexOf('\n') < 0 && (s.contains("://") || new File(s.trim()).isFile());
    }

    /** The text of a file or URL, or the string itself if it is molecule text. */
    private static String readSource(String s) throws IOException {
        if (s.indexOf('\n') < 0) {
            String t = s.trim();
            if (t.contains("://")) {
                try (InputStream in = new URL(t).openStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            File f = new File(t);
            if (f.isFile()) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        return s;
    }

    /**
     * Splits the script into commands (lines or ';'), keeps all but the
     * <code>load</code> command, and returns the file that one names.
     */
    private String parseScript(String text) {
        String file = null;
        StringTokenizer st = new StringTokenizer(text, "\n;");
        while (st.hasMoreTokens()) {
            String cmd = st.nextToken().trim();
            if (cmd.length() == 0 || cmd.startsWith("#")) {
                continue;
            }
            String[] w = cmd.split("\\s+", 2);
            if (w[0].equalsIgnoreCase("load") && w.length > 1) {
                file = w[1].trim();
            } else {
                script.add(cmd);
            }
        }
        return file;
    }

    public Molecule[] getMols() {
        return mols;
    }

    public long getId() {
        return id;
    }

    /** Whether the molecules are the frames of a movie. */
    public boolean isAnimated() {
        return animated;
    }

    /** Whether the loader has finished reading, its format fallbacks included. */
    public boolean isSecondRun() {
        return secondRun;
    }

    /** The script commands, in script mode; else null. */
    public Vector getScript() {
        return script;
    }

    public Throwable getError() {
        return error;
    }

    /** Drops the loaded molecules. */
    public void clear() {
        mols = null;
        script = null;
    }
}
