package com.draroren.table;

import com.draroren.robot.imagecomparison.tesseractocr.TesseractOCR;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.ScriptingContextImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class represents one table cell. It also contains functionality
 * for OCR of the bitmap, if required.
 */
class Cell implements ImageObserver {
    private final ColoredRectangle rectangle;
    private int rowspan = 1;
    private int colspan = 1;
    private int rowIndex, columnIndex;
    private String text;
    private TableModel table;
    /**
     * Tri-state flag: null means unknown. TRUE makes getText() return "" and performOcr() return
     * null without running OCR.
     */
    private Boolean blank;
    
    /** Whether to add border. */
    static boolean ADD_BORDER = false;
    /** Whether to normalize the cell - apply borders, eliminate unnecessary top and bottom parts etc. */
    static boolean NORMALIZE = true;
    /** Whether to use PSM6 */
    static boolean USE_PSM_6 = true;
    /** Whether to use auto-scale option - the cell font is considered and auto scale is set. */
    static boolean AUTO_SCALE = true;
    /** Whether to use enhance filter option - the cell background color is input to the OCR engine. */
    static boolean ENHANCE_FILTER = false;
    
    /**
     * Target text heights in pixels. AUTO_SCALE divides each by the measured text height to get a
     * scale, so the text is enlarged to roughly these heights.
     */
    static float [] OPTIMAL_TEXT_SIZES = new float []{70, 48, 42 };
    
    /** Whether to fix errors in numbers and dates. */
    static boolean FIX_NUMBERS = true;
    
    public Cell(ColoredRectangle r, int rowSpan, int colSpan) {
        this.rectangle = r;
        this.rowspan = rowSpan;
        this.colspan = colSpan;
    }
    
    public Cell(ColoredRectangle r) {
        this(r, 1, 1);
    }
    
    public ColoredRectangle getRectangle() {
        return rectangle;
    }    

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }
    
    public String getText() {
        // An explicit blank flag overrides any stored text.
        return blank != null && blank ? "" : text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public TableModel getTable() {
        return table;
    }
    
    public void setRowAndColumn(int rowIndex, int columnIndex) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }
    
    public int getRowIndex() {
        return rowIndex;
    }
    
    public int getColumnIndex() {
        return columnIndex;
    }
    
    /** 
     * This method performs OCR on the cell image and saves the resulting 
     * string.
     * 
     * @param screen the screenshot as the source image.
     * @param ctx the scripting context in which the OCR will be executed.
     * @param scale the scale factor to help OCR. If non-<code>null</code>, this
     * value will be used as the scaling; if {@code null}, then the cell
     * height will be considered.
     * @param force ignored; the OCR is always performed.
     * @throws IllegalStateException if the scripting fails
     */
    public String performOcr(Image screen, ScriptingContext ctx, String language, Float scale, boolean force) throws IllegalStateException {
        // This overload always re-runs OCR, applies result filtering and returns no processed
        // image.
        return performOcr(screen, ctx, language, scale, true, null, true);
    }
    
    /** 
     * This method performs OCR on the cell image and saves the resulting 
     * string.
     * 
     * @param screen the screenshot as the source image.
     * @param ctx the scripting context in which the OCR will be executed.
     * @param language the language to be used during the OCR.
     * @param scale the scale factor to help OCR. If non-<code>null</code>, this
     * value will be used as the scaling; if {@code null}, then the cell
     * height will be considered.
     * @param force If false, the OCR will not be performed again if there 
     * is a correct value stored.
     * @param image If non-<code>null</code>, the provided array is filled with
     *              the modified cell image just before it is passed to OCR.
     * @param filterResults Whether to perform a post-OCR filtering to fix issues
     *                      such as date format.
     * @throws IllegalStateException if the scripting fails
     */
    public String performOcr(Image screen, ScriptingContext ctx, String language, Float scale, 
            boolean force, BufferedImage [] image, boolean filterResults) throws IllegalStateException {
        // Cells flagged blank return null here, not "".
        if (blank != null && blank) return null;
        // Stored text is reused only when force is false.
        if (text == null || force) {
            Rectangle r  = new Rectangle(rectangle);
            Rectangle textBounds = new Rectangle();
            // Drawing the screen at the negated cell origin copies just the cell area to (0,0) of
            // a private RGB image.
            BufferedImage bi = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(screen, -rectangle.x, -rectangle.y, this);
            g.dispose();
            if (TableAnalysis.debug) {
                TableAnalysis.drawToImage(bi, (List)null, Color.RED, System.getProperty("java.io.tmpdir") + File.separator + "cell_original.png");
            }
            if (NORMALIZE) {
                // normalize fills textBounds in place when it is empty, so the later AUTO_SCALE
                // and filtering steps skip a second scan.
                bi = normalize(bi, new Color(rectangle.color), textBounds);
                if (TableAnalysis.debug) {
                    TableAnalysis.drawToImage(bi, (List)null, Color.RED, System.getProperty("java.io.tmpdir") + File.separator + "cell_normalized.png");
                }
            }
            if (ADD_BORDER) {
                int LEFT = 1;
                int RIGHT = 1;
                int TOP = 1;
                int BOTTOM = 1;
                bi = addBorder(bi, TOP, RIGHT, BOTTOM, LEFT, new Color(rectangle.color));
                if (TableAnalysis.debug) {
                    TableAnalysis.drawToImage(bi, (List)null, Color.RED, System.getProperty("java.io.tmpdir") + File.separator + "cell_with_border.png");
                }
            }

            // Without an explicit scale, 2.0 is used.
            float [] scales = new float [] { scale == null ? 2.0f : scale };
            if (AUTO_SCALE) {
                if (textBounds.isEmpty()) getTextBounds(bi, textBounds);
                int h = textBounds.height;
                // Only text 5 to 22 px high is auto-scaled. For h=12 the candidates are
                // 70/12=5.83, 48/12=4.0, 42/12=3.5, followed by the 2.0 fallback; the first
                // becomes the active scale.
                if (h >= 5 && h <= 22) {
                    scales = new float [OPTIMAL_TEXT_SIZES.length + 1];
                    for (int i=0; i<OPTIMAL_TEXT_SIZES.length; i++) {
                        scales[i] = OPTIMAL_TEXT_SIZES[i] / h;
                    }
                    scales[scales.length - 1] = 2.0f;
                    scale = scales[0];
                }
            }
            // OCR now reads from the processed image, so the region must cover all of it rather
            // than the cell's screen position.
            r.setBounds(0, 0, bi.getWidth(), bi.getHeight());
            screen = bi;
            if (image != null && image.length > 0) {
                image[0] = bi;
            }
            // A context is always needed, because results come back as context variables.
            if (ctx == null) ctx = new ScriptingContextImpl();
            TesseractOCR ocr = new TesseractOCR();
            Map<String, String> params = new HashMap<String, String>();
            if (language != null) params.put("language", language);
            // Scale candidates and the page segmentation mode are passed only when the required
            // robot version is present; otherwise only a plain scale is sent.
            if (AUTO_SCALE && GetTables.isRequiredRobotVersion()) {
                StringBuilder b = new StringBuilder();
                b.append(scales[0]);
                for (int i=1; i<scales.length; i++) {
                    b.append(";").append(scales[i]);
                }
                params.put("scale", b.toString());
            } else if (scale != null) {
                params.put("scale", Double.toString(scale));
            }
            if (USE_PSM_6 && GetTables.isRequiredRobotVersion()) {
                // Tesseract page segmentation mode 6 treats the image as one uniform block of
                // text.
                params.put("mode", "6");
            }
            if (TableAnalysis.debug) {
                params.put("imgdump", System.getProperty("java.io.tmpdir") + File.separator + "cell_final.png");
            }
            if (ENHANCE_FILTER) {
                params.put("bgc", Integer.toString(rectangle.color));
            }
            // If the engine rejects a parameter, it is retried with only language and scale, so
            // OCR still runs.
            try {
                ocr.setParameters(params);
            } catch (IllegalArgumentException ile) {
                params.remove("mode");
                params.remove("imgdump");
                params.remove("bgc");
                ocr.setParameters(params);
            }
            ocr.compareToBaseImage(screen, r, null, ctx, 1.0f);
            // Engine failures are reported through _TOCR_ERROR; any non-blank value aborts with
            // IllegalStateException.
            String err = ctx.getVariableAsString("_TOCR_ERROR");
            if (err != null && !err.trim().isEmpty()) {
                throw new IllegalStateException(err);
            }
            String text = ctx.getVariableAsString("_TOCR_TEXT");
            // Empty results are retried in Tesseract modes 8 (single word) and then 10 (single
            // character). A rejected mode 10 is ignored and keeps the previous result.
            if (text == null || text.trim().isEmpty()) {
                params.put("mode", "8");
                ocr.setParameters(params);
                ocr.compareToBaseImage(screen, r, null, ctx, 1.0f);
                text = ctx.getVariableAsString("_TOCR_TEXT");
                if (text == null || text.trim().isEmpty()) {
                    params.put("mode", "10");
                    try {
                        ocr.setParameters(params);
                        ocr.compareToBaseImage(screen, r, null, ctx, 1.0f);
                        text = ctx.getVariableAsString("_TOCR_TEXT");
                    } catch (IllegalArgumentException ia) { }
                }
                // Null becomes "", so after OCR isBlank() reports true for a cell in which nothing
                // was read.
                if (text == null) text = "";
            }
            if (filterResults && text != null && !text.isEmpty()) {
                if (textBounds.isEmpty()) getTextBounds(bi, textBounds);
                text = fixErrors(text, language, isRightAlignedOrCentered(bi, textBounds));
            }
            setText(text);
        }
        // This is the field, so it returns either the freshly stored text or the cached value.
        return text;        
    }
    
    private static String fixErrors(String text, String language, boolean rightAligned) {
        // A null language counts as English. Ligature replacement is done only for English.
        boolean english = language == null || "eng".equals(language);
        if (english) {
            if (text.contains("\uFB01")) text = text.replace("\uFB01", "fi");
            if (text.contains("\uFB02")) text = text.replace("\uFB02", "fl");
        }
        // Date repair has priority; number repair is tried only when the whole text matches
        // NUMBER_PATTERN.
        String fixed = fixDate(text, language);
        if (fixed == null && NUMBER_PATTERN.matcher(text).matches()) {
            fixed = fixNumber(text, english);
        }
        return fixed == null ? text : fixed;
    }
    
    /**
     * Tries to fix errors in a date string.
     * @param text the text to check
     * @param language the found language
     * @return the fixed string or {@code null} if it's not a date or fixing failed. 
     */
    private static String fixDate(String text, String language) {
        // Fields sit at fixed positions: 0-1, 3-4, then the year from 6 up to the first space. For
        // example, "O5|12/2O21" becomes "05/12/2021".
        boolean english = language == null || "eng".equals(language);
        boolean dateTime = DATE_TIME_PATTERN.matcher(text).matches();
        boolean dateOnly = DATE_PATTERN.matcher(text).matches();
        if (dateOnly || dateTime) {
            StringBuilder b = new StringBuilder();
            try {
                // fixNumber returns unrepairable text unchanged, so parsing throws and the catch
                // returns null.
                int field1 = Integer.parseInt(fixNumber(text.substring(0, 2), english));
                int field2 = Integer.parseInt(fixNumber(text.substring(3, 5), english));
                StringBuilder field3 = new StringBuilder();
                for (int i = 6, c; i<text.length(); i++) {
                    c = text.charAt(i);
                    if (c == ' ') break;
                    field3.append((char)c);
                }
                // Only 2- or 4-character years are accepted.
                if (field3.length() != 2 && field3.length() != 4) return null;
                int year = Integer.parseInt(fixNumber(field3.toString(), english));
                if (!canBeDate(field1, field2, year)) return null;
                if (field1 < 10) b.append('0');
                b.append(field1).append('/');
                if (field2 < 10) b.append('0');
                b.append(field2).append('/');
                // Restores the leading zero that parsing drops, e.g. year "07" parsed as 7 is
                // written back as "07".
                if (year < 10) b.append('0');
                // Anything after the year, such as a time, is appended as read.
                b.append(year).append(text.substring(6+field3.length()));
                return b.toString();
            } catch (Exception ex) { 
                return null; 
            }
        }
        return null;
    }
    
    // Characters that may appear instead of slashes within a date.
    private static final String SLASH_MISFITS = "/|lI1f";
    // Characters that may appear instead of digits 0.
    private static final String ZERO_MISFITS = "OD";
    // Characters that may appear instead of digits 5.
    private static final String FIVE_MISFITS = "S";
    /**
     * Optional "$", optional sign, one digit or misread digit, then digits, misreads, spaces,
     * commas or dots. For example, "$-1 2S0.OO" matches.
     */
    private static final String NUMBER_REGEXP = "[$]?[+-]?[0-9"+ZERO_MISFITS+FIVE_MISFITS+"]+[0-9 ,."+ZERO_MISFITS+FIVE_MISFITS+"]*";
    /**
     * Checks number validity and amends errors such as O instead of 0.
     * 
     * @param english whether the text is English; spaces are dropped then.
     * @return the fixed string or the original text if it can't be fixed. 
     */
    private static String fixNumber(String text, boolean english) {
        // O and D map to 0 and S maps to 5. Any other unexpected character returns the text
        // unchanged.
        StringBuilder b = new StringBuilder();
        char [] chars = text.toCharArray();
        int digitCnt = 0;
        int otherCnt = 0;
        boolean hasDot = false;
        for (int i=0; i<chars.length; i++) {
            char c = chars[i];
            switch (c) {
                case '0': case '1': case '2':
                case '3': case '4': case '5':
                case '6': case '7': case '8':
                case '9':
                    digitCnt++;
                    b.append(c);
                    break;
                    
                case ' ':
                    // Spaces are dropped for English; otherwise this falls through and keeps them.
                    if (english) break;
                case '+':  case '-': case '$':
                    b.append(c);
                    break;
                    
                case '.': case ',':
                    hasDot = true;
                    b.append(c);
                    break;
                    
                default:
                    if (ZERO_MISFITS.indexOf(c) >= 0) b.append('0');
                    else if (FIVE_MISFITS.indexOf(c) >= 0) b.append('5');
                    else return text;
                    otherCnt++;
            }
        }
        // More misreads than real digits is treated as not a number, e.g. "SO".
        if (otherCnt > digitCnt) {
            return text;
        }
        
        // Text containing "." or ",", or with fewer than 4 kept characters, is returned cleaned.
        if (hasDot || b.length() < 4) return b.toString();
        
        String s = b.toString();
        char [] cs = text.toCharArray();
        int maxIndex = cs.length - 1;
        // Keeps the original text only when spaces sit exactly every fourth position from the
        // right, as thousand separators. "1 234" and "1 234 567" are kept; "12 34" becomes "1234"
        // for English.
        for (int i=maxIndex; i>=0; i--) {
            if ((i == maxIndex || (maxIndex - i) % 4 != 3) && cs[i] == ' ') return s;
            if ((i != maxIndex && (maxIndex - i) % 4 == 3) && cs[i] != ' ') return s;
        }
        return text;
    }
    
    private static boolean canBeDate(int f1, int f2, int year) {
        // Tries both day/month orders. Two-digit years are tried as 20xx before 19xx. Months are
        // passed zero-based, and the first option the strict calendar accepts wins.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setLenient(false);
        int [][] options;
        if (year >= 1000) {
            options = new int [][] {{ f1, f2-1, year}, { f2, f1-1, year }};
        } else {
            options = new int [][] {
                { f1, f2-1, 2000+year}, { f2, f1-1, 2000+year }, 
                { f1, f2-1, 1900+year}, { f2, f1-1, 1900+year }
            };
        }
        for (int [] option : options) {
            try {
                cal.set(option[2], option[1], option[0]);
                // A strict calendar rejects an impossible day or month when the time is computed
                cal.getTimeInMillis();
                return true;
            } catch (IllegalArgumentException ae) { }
        }
        return false;
    }
    
    private final static Pattern NUMBER_PATTERN = Pattern.compile(NUMBER_REGEXP);
    private static final String DATE_REGEXP = "[0-9"+ZERO_MISFITS+FIVE_MISFITS+"]{2}["+SLASH_MISFITS+"][0-9"+ZERO_MISFITS+FIVE_MISFITS+"]{2}["+SLASH_MISFITS+"][0-9"+ZERO_MISFITS+FIVE_MISFITS+"]{2,4}";
    private final static Pattern DATE_PATTERN = Pattern.compile(DATE_REGEXP);
    /**
     * The time part follows optional spaces: HH:MM with the first hour digit 0-2 and the first
     * minute digit 0-5, misreads allowed.
     */
    private final static Pattern DATE_TIME_PATTERN = Pattern.compile(DATE_REGEXP+"[ ]*[012"+ZERO_MISFITS+FIVE_MISFITS+"][0-9"+ZERO_MISFITS+FIVE_MISFITS+"]:[0-5"+ZERO_MISFITS+FIVE_MISFITS+"][0-9"+ZERO_MISFITS+FIVE_MISFITS+"]");
            
    private boolean isRightAlignedOrCentered(BufferedImage bi, Rectangle textBounds) {
        // True when the left margin exceeds the right one. For width 100 and text at x=60 with
        // width 30, the margins are 60 and 10, so it returns true. Equal margins give false.
        return textBounds.x > bi.getWidth() - (textBounds.x + textBounds.width); 
    }
    
    /**
     * Normalizes the cell image before the OCR is called - eliminates 
     * possible unnecessary borders left and right from the text.
     */
    private BufferedImage normalize(BufferedImage bi, Color bg, Rectangle r) {
        Rectangle orig = new Rectangle(bi.getWidth(), bi.getHeight());
        if (r == null || r.isEmpty()) {
            r = getTextBounds(bi, r);
        }
        // A copy is made so the padding below doesn't alter the caller's text bounds.
        r = new Rectangle(r);
        final int border;
        // Right-aligned text keeps everything from the left edge to the text end; other text keeps
        // everything from the text start to the right edge. Rows are cut to the text height plus
        // the border.
        if (isRightAlignedOrCentered(bi, r)) {
            r.width += r.x;
            r.x = 0;
            // The border is min(10, text height), or for other alignments min(10, height/3); e.g.
            // height 12 gives 10 or 4.
            border = Math.min(10, r.height);
        } else {
            r.width = bi.getWidth() - r.x;
            border = Math.min(10, r.height / 3);
        }
        r.x -= border;
        r.y -= border;
        r.width += 2 * border;
        r.height += 2 * border;
        // A subimage shares pixels with the source; when the padding runs outside the image, a new
        // image is filled with the cell background instead.
        if (orig.contains(r)) return bi.getSubimage(r.x, r.y, r.width, r.height);
                
        // Draw the cell with the border
        BufferedImage img = new BufferedImage(r.width, r.height, bi.getType());
        Graphics2D g = null;
        try {
            g = img.createGraphics();
            g.setColor(bg);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(bi, null, -r.x, -r.y);
        } finally { 
            if (g != null) {
                g.dispose();
            }
        }
        return img;
    }
    
    /**
     * Tries to determine the text position within the image.
     * 
     * @param bi the image
     * @param r the rectangle to fill the bounds to; may be {@code null} in which
     * case the parameter will be created and returned.
     * @return the rectangle in which the text is located. If the text could not
     * be found (e.g. the cell is empty), then the whole rectangle is returned.
     */
    private Rectangle getTextBounds(BufferedImage bi, Rectangle r) {
        // The given rectangle is reset and filled in place.
        if (r == null) r = new Rectangle(bi.getWidth(), bi.getHeight());
        else r.setBounds(0, 0, bi.getWidth(), bi.getHeight());
        boolean ok = true;
        int x, y;
        
        // Find out the right border
        for (x=r.width - 1; x>=0 && ok; x--) {
            // A column counts as background when every pixel equals its top pixel. A uniform image
            // has no text, so the whole image is returned.
            int color = bi.getRGB(x, 0);
            for (y=1; y<r.height; y++) {
                if (bi.getRGB(x, y) != color) {
                    ok = false;
                    break;
                }
            }
        }
        if (ok) return r;
        // The loop stepped once past the found column
        r.width = Math.min(r.width, x+2);
        
        // Find out the left border
        ok = true;
        for (x=0; x<r.width && ok; x++) {
            int color = bi.getRGB(x, 0);
            for (y=1; y<r.height; y++) {
                if (bi.getRGB(x, y) != color) {
                    ok = false;
                    break;
                }
            }
        }
        r.x = Math.max(0, x-1);
        r.width -= r.x;
        
        // Find out the bottom border
        ok = true;
        for (y=r.height - 1; y>=0 && ok; y--) {
            // Rows are tested only within the horizontal bounds already found, against the pixel
            // at r.x.
            int color = bi.getRGB(r.x, y);
            for (x=r.x; x<r.x + r.width; x++) {
                if (bi.getRGB(x, y) != color) {
                    ok = false;
                    break;
                }
            }
        }
        r.height = Math.min(r.height, y+2);
        
        // Find out the top border
        ok = true;
        for (y=0; y<r.height && ok; y++) {
            int color = bi.getRGB(r.x, y);
            for (x=r.x; x<r.x + r.width; x++) {
                if (bi.getRGB(x, y) != color) {
                    ok = false;
                    break;
                }
            }
        }
        r.y = Math.max(0, y-1);
        r.height -= r.y;
        return r;
    }
    
    /**
     * Adds a border with the given color.
     */
    private BufferedImage addBorder(BufferedImage img, 
            int top, int right, int bottom, int left, Color color) 
    {
        // The source is drawn at (left, top) on a canvas filled with the given color.
        BufferedImage bi = new BufferedImage(
                img.getWidth() + right + left, 
                img.getHeight() + top + bottom, img.getType());
        Graphics2D g = bi.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.drawImage(img, left, top, this);
        g.dispose();
        return bi;
    }
    
    /** 
     * Returns {@code true} if the cell is empty, {@code false} if not or {@code null} if 
     * the OCR was not performed yet. 
     */
    public Boolean isBlank() {
        // Once text is stored, blankness follows its emptiness; before that, the explicit flag is
        // returned.
        if (text != null) return text.isEmpty();
        return blank;
    }
    
    void setBlank(Boolean blank) {
        this.blank = blank;
    }

    public void setTable(TableModel table) {
        this.table = table;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        b.append(this.rowIndex).append(",").append(this.columnIndex).append("]");
        // Spans are shown only when larger than 1.
        if (rowspan > 1) b.append(" rowspan=").append(this.rowspan);
        if (colspan > 1) b.append(" colspan=").append(this.colspan);
        return b.toString();
    }

    /** Just a dummy implementation. */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return true;
    }
    
    public static void main(String [] args) {
        System.out.println(Integer.toHexString(0xFB02));
        System.out.println(NUMBER_PATTERN);
        System.out.println(DATE_PATTERN);
        System.out.println(DATE_TIME_PATTERN);
    }
}
