package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Exports the image of a cell: the chosen file, format, size and options,
 * the images to paint into, and writing them. Raster formats are written
 * through ImageIO, vector formats through {@link ExportGraphics}. With more
 * than one frame a GIF is one animated file, other formats one numbered
 * file per frame.
 */
public class SaveImageTool {
    /** The image formats, as the file chooser offers them. */
    public static final String[] FORMATS = {"png", "jpeg", "bmp", "gif", "svg", "pdf", "emf"};
    private static final List<String> VECTOR = Arrays.asList("svg", "pdf", "emf");

    private final File file;
    private final String format;
    private final Dimension requestedSize;
    private final double magnification;
    private final boolean transparent;
    private final ErrorDisplay errorDisplay;
    private int frameDelay = 100;
    private Dimension imageSize;
    private Color background;
    private BufferedImage[] images;

    /**
     * @param size the image size, or null for the cell's size times the magnification
     * @param transparent whether the background is left transparent (png, gif, svg, pdf, emf)
     */
    public SaveImageTool(File file, String format, Dimension size, double magnification,
                         boolean transparent, ErrorDisplay errorDisplay) {
        this.file = file;
        this.format = format;
        this.requestedSize = size;
        this.magnification = magnification > 0 ? magnification : 1;
        this.transparent = transparent && !format.equals("jpeg") && !format.equals("bmp");
        this.errorDisplay = errorDisplay;
        this.imageSize = size;
    }

    /** The delay between the frames of an animated GIF, in milliseconds. */
    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    /**
     * The graphics (raster formats) or the {@link ExportGraphics} (vector
     * formats) to paint the frames into; the cell, painted at its own size,
     * is scaled to the image size.
     * @param size the size of the cell
     * @param scale the painter's scale (the image is scaled as a whole)
     * @return one per frame
     */
    public Object[] createInitialImages(Dimension size, Color bg, double scale, int frames) {
        imageSize = requestedSize != null ? requestedSize : new Dimension(
                (int) Math.round(size.width * magnification), (int) Math.round(size.height * magnification));
        background = transparent ? null : bg;
        double k = Math.min((double) imageSize.width / Math.max(1, size.width),
                (double) imageSize.height / Math.max(1, size.height));
        AffineTransform at = new AffineTransform();
        at.translate((imageSize.width - size.width * k) / 2, (imageSize.height - size.height * k) / 2);
        at.scale(k, k);
        Object[] dest;
        if (isVector()) {
            dest = new ExportGraphics[frames];
            for (int i = 0; i < frames; i++) {
                dest[i] = new ExportGraphics(frameFile(i, frames), format, imageSize, at);
            }
            return dest;
        }
        images = new BufferedImage[frames];
        dest = new Graphics2D[frames];
        for (int i = 0; i < frames; i++) {
            images[i] = new BufferedImage(imageSize.width, imageSize.height,
                    transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = images[i].createGraphics();
            if (background != null) {
                g.setColor(background);
                g.fillRect(0, 0, imageSize.width, imageSize.height);
            }
            g.transform(at);
            dest[i] = g;
        }
        return dest;
    }

    private boolean isVector() {
        return VECTOR.contains(format);
    }

    /** The file of a frame: the image file itself, or a numbered one. */
    private File frameFile(int i, int frames) {
        if (frames == 1 || format.equals("gif")) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "." + format;
        return new File(file.getParentFile(), String.format("%s%03d%s", base, i + 1, ext));
    }

    public String getFormat() {
        return format;
    }

    public File getImageFile() {
        return file;
    }

    /** The size of the image: the requested one, or after {@link #createInitialImages} the computed one. */
    public Dimension getImageSize() {
        return imageSize;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public double getMagnification() {
        return magnification;
    }

    /** What the vector graphics ask: "background" gives the color filling the image (null: transparent). */
    public Object getExportModule() {
        return new CallbackIface() {
            public Object callback(String name, Object arg) {
                return "background".equals(name) ? background : null;
            }
        };
    }

    /** Writes the painted frames to the image file (or files). */
    public void exportImage(Object[] images) {
        try {
            if (isVector()) {
                for (Object o : images) {
                    ((ExportGraphics) o).close();
                }
                return;
            }
            for (Object o : images) {
                ((Graphics2D) o).dispose();
            }
            if (transparent && format.equals("gif")) {
                for (BufferedImage im : this.images) {
                    opaqueOrTransparent(im);
                }
            }
            if (this.images.length > 1 && format.equals("gif")) {
                writeAnimatedGif();
                return;
            }
            for (int i = 0; i < this.images.length; i++) {
                File f = frameFile(i, this.images.length);
                if (!ImageIO.write(this.images[i], format, f)) {
                    throw new IOException("No writer for the " + format + " format");
                }
            }
        } catch (IOException | UncheckedIOException ex) {
            errorDisplay.error("Cannot write " + file + ": " + ex.getMessage(), ex);
        } finally {
            this.images = null;
        }
    }

    /** GIF pixels are either transparent or opaque: the half transparent edges become one or the other. */
    private static void opaqueOrTransparent(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        int[] px = im.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            px[i] = (px[i] >>> 24) >= 96 ? px[i] | 0xff000000 : 0;
        }
        im.setRGB(0, 0, w, h, px, 0, w);
    }

    /** Writes the frames as one GIF that loops them. */
    private void writeAnimatedGif() throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            w.setOutput(out);
            w.prepareWriteSequence(null);
            for (int i = 0; i < images.length; i++) {
                IIOMetadata md = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(images[i]), null);
                String fmt = md.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(fmt);
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("delayTime", String.valueOf(frameDelay / 10));
                gce.setAttribute("disposalMethod", "restoreToBackgroundColor");
                if (i == 0) {
                    IIOMetadataNode ext = new IIOMetadataNode("ApplicationExtension");
                    ext.setAttribute("applicationID", "NETSCAPE");
                    ext.setAttribute("authenticationCode", "2.0");
                    ext.setUserObject(new byte[] {1, 0, 0});
                    child(root, "ApplicationExtensions").appendChild(ext);
                }
                md.setFromTree(fmt, root);
                w.writeToSequence(new IIOImage(images[i], null, md), null);
            }
            w.endWriteSequence();
        } finally {
            w.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode n = new IIOMetadataNode(name);
        root.appendChild(n);
        return n;
    }
}
