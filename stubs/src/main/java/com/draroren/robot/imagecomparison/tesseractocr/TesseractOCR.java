/*
 * Stand-in for the Robot host, which can't be had: the host's Tesseract OCR comparison method,
 * handed on to the tesseract command.
 */
package com.draroren.robot.imagecomparison.tesseractocr;

import com.draroren.robot.scripting.ScriptingContext;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads the text of an image area with Tesseract OCR (the <code>tesseract</code> command). The
 * text is set to the <code>_TOCR_TEXT</code> variable, a failure to <code>_TOCR_ERROR</code>.
 */
public class TesseractOCR {

    /** The parameters the method takes. */
    private static final List<String> PARAMETERS = Arrays.asList("language", "scale", "mode", "imgdump");

    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Sets the parameters: <code>language</code> (default "eng"), <code>scale</code> (factors
     * separated by ";" tried in order until one gives text, default 1), <code>mode</code> (the page
     * segmentation mode) and <code>imgdump</code> (a file to write the scaled image to).
     * @throws IllegalArgumentException if a parameter is not one of these.
     */
    public void setParameters(Map<String, String> params) {
        for (String name : params.keySet()) {
            if (!PARAMETERS.contains(name))
                throw new IllegalArgumentException("Unknown Tesseract OCR parameter \"" + name + "\"");
        }
        this.params.clear();
        this.params.putAll(params);
    }

    /**
     * Reads the text of an area of the image.
     * @param image the image, such as the desktop.
     * @param area the area of the image to read.
     * @param base the image to compare with, which OCR doesn't use.
     * @param ctx the context to set the variables in.
     * @param passRate the pass rate, which OCR doesn't use.
     */
    public void compareToBaseImage(Image image, Rectangle area, Image base, ScriptingContext ctx, float passRate) {
        ctx.getVariables().remove("_TOCR_TEXT");
        ctx.getVariables().remove("_TOCR_ERROR");
        String language = params.containsKey("language") ? params.get("language") : "eng";
        String[] scales = params.containsKey("scale") ? params.get("scale").split(";") : new String[] { "1" };
        try {
            for (int i = 0; i < scales.length; i++) {
                float scale = Float.parseFloat(scales[i].trim());
                BufferedImage scaled = new BufferedImage(Math.max(1, Math.round(area.width * scale)),
                        Math.max(1, Math.round(area.height * scale)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(),
                        area.x, area.y, area.x + area.width, area.y + area.height, null);
                g.dispose();
                if (params.get("imgdump") != null)
                    ImageIO.write(scaled, "png", new File(params.get("imgdump")));
                String text = tesseract(scaled, language, params.get("mode"));
                // An empty text tries the next scale
                if (!text.isEmpty() || i == scales.length - 1) {
                    ctx.setVariable("_TOCR_TEXT", text);
                    return;
                }
            }
        } catch (IOException | RuntimeException ex) {
            ctx.setVariable("_TOCR_ERROR", ex.getMessage());
        }
    }

    /**
     * Runs tesseract on the image.
     * @return the trimmed text.
     * @throws IOException with tesseract's message if it fails.
     */
    private static String tesseract(BufferedImage image, String language, String mode) throws IOException {
        File png = File.createTempFile("tocr", ".png");
        File err = File.createTempFile("tocr", ".err");
        try {
            ImageIO.write(image, "png", png);
            ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language);
            if (mode != null)
                pb.command().addAll(Arrays.asList("--psm", mode));
            Process p = pb.redirectError(err).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0)
                throw new IOException(new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            return text.trim();
        } catch (InterruptedException ex) {
            throw new IOException("Tesseract OCR was interrupted", ex);
        } finally {
            png.delete();
            err.delete();
        }
    }
}
