package com.draroren.table;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.ScriptManager;
import com.draroren.robot.scripting.ScriptingContext;
import com.draroren.robot.scripting.StopRequestException;
import com.draroren.robot.scripting.SyntaxErrorException;
import com.draroren.robot.scripting.TokenParserImpl;
import com.draroren.robot.scripting.interpret.TestScriptInterpret;
import com.draroren.robot.util.Utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This test script recognizes tables on the remote desktop (either on the whole
 * screen or in the area defined with the <code>cmparea</code> parameter).
 * The number of recognized tables is set to the "<code>_TABLE_COUNT</code>"
 * variable. A list containing all recognized tables is stored to the context
 * under the name {@link #CONTEXT_RECOGNIZED_TABLES}.
 * For each table a set of variables prefixed with <code>_TABLE&lt;n&gt;</code>
 * is created:
 * <br>{@link #VAR_POSTFIX_ROWS} - the number of rows
 * <br>{@link #VAR_POSTFIX_COLUMNS} - the number of columns
 * <br>{@link #VAR_POSTFIX_CELLS} - the number of cells
 * <br>{@link #VAR_POSTFIX_X} - the X coordinate of the table's top left corner
 * <br>{@link #VAR_POSTFIX_Y} - the Y coordinate of the table's top left corner
 * <br>{@link #VAR_POSTFIX_WIDTH} - the table's width
 * <br>{@link #VAR_POSTFIX_HEIGHT} - the table's height
 * <br>{@link #VAR_POSTFIX_TEXT} - the table text (only with <code>tocr=true</code>)
 * <p>
 * The text of each cell can be recognized using Tesseract OCR if the script
 * is executed with <code>tocr=true</code>.
 */
@SuppressWarnings(value={"rawtypes", "unchecked"})
public class GetTables extends DefaultJavaTestScript 
    implements ParametrizedTestScript, ImageObserver {

    /** Maximum spacing (grid thickness/distance) between two neighboring cells in pixels.
     * The default value is {@link #DEFAULT_SPACING 4} pixels. */
    public static final String PARAM_CELL_SPACING = "spacing";

    /** Minimum cell width in pixels. The default value is {@link #DEFAULT_MIN_CELL_WIDTH 15} pixels. */
    public static final String PARAM_CELL_WIDTH = "cw";

    /** Minimum cell height in pixels. The default value is {@link #DEFAULT_MIN_CELL_HEIGHT 10} pixels. */
    public static final String PARAM_CELL_HEIGHT = "ch";

    /** Minimum number of table rows. Tables with less rows are omitted.
     * The default value is {@link #DEFAULT_MIN_ROWS 2}.*/
    public static final String PARAM_MIN_ROWS = "minrows";

    /** Minimum number of table columns. Tables with less columns are omitted.
     * The default value is {@link #DEFAULT_MIN_COLS 2}. */
    public static final String PARAM_MIN_COLS = "mincols";

    /** Whether to read all cell texts using Tesseract OCR. */
    public static final String PARAM_OCR = "tocr";
    
    /** The area of the remote desktop to limit the table recognition to. */
    public static final String PARAM_CMPAREA = "cmparea";

    /** Whether to attempt to fix some well known Tesseract OCR accuracy errors.
     * Valid parameter value is boolean ("true" / "false"). Defaults to true.
     */
    public static final String PARAM_FIXOCR = "fixocr";
    
    /** The scale factor passed to the Tesseract OCR of cells. */
    public static final String PARAM_SCALE = "scale";

    /** The language code passed to the Tesseract OCR of cells. */
    public static final String PARAM_LANGUAGE = "language";

    /** The prefix of all table variables. */
    static final String VAR_PREFIX = "_TABLE";
    /** Variable name for the number of recognized tables */
    public static final String VAR_TABLE_COUNT = VAR_PREFIX+"_COUNT";
    /** Table variable postfix for the number of rows */
    public static final String VAR_POSTFIX_ROWS = "_ROWS";
    /** Table variable postfix for the number of columns */
    public static final String VAR_POSTFIX_COLUMNS = "_COLUMNS";
    /** Table variable postfix for the number of cells */
    public static final String VAR_POSTFIX_CELLS = "_CELLS";
    /** Table variable postfix for the X coordinate of the table's top left corner */
    public static final String VAR_POSTFIX_X = "_X";
    /** Table variable postfix for the Y coordinate of the table's top left corner */
    public static final String VAR_POSTFIX_Y = "_Y";
    /** Table variable postfix for the table's width */
    public static final String VAR_POSTFIX_WIDTH = "_W";
    /** Table variable postfix for the table's height */
    public static final String VAR_POSTFIX_HEIGHT = "_H";
    /** Table variable postfix for the table text. Applicable to tables 
     * recognized with the <code>tocr</code> option on. */
    public static final String VAR_POSTFIX_TEXT = "_TEXT";
    
    /** The default maximum cell spacing in pixels */
    static final int DEFAULT_SPACING = 4;
    /** The default minimum cell width in pixels */
    static final int DEFAULT_MIN_CELL_WIDTH = 15;
    /** The default minimum cell height in pixels */
    static final int DEFAULT_MIN_CELL_HEIGHT = 10;
    /** The default minimum rows */
    static final int DEFAULT_MIN_ROWS = 2;
    /** The default minimum columns */
    static final int DEFAULT_MIN_COLS = 2;
    /** The absolute minimum cell height in pixels */
    private static final int MIN_CELL_HEIGHT = 5;
    /** The absolute minimum cell width in pixels */
    private static final int MIN_CELL_WIDTH = 5;
    /** The absolute minimum cell spacing in pixels */
    private static final int MIN_SPACING = 1;
        
    /** Context's attribute name for the list of recognized tables. The list contains {@link TableModel} objects. */
    static final String CONTEXT_RECOGNIZED_TABLES = "TABLE_SCRIPT_TABLES";

    /** URL link to the table recognition procedure documentation */
    static final String HELP_URL = "http://docs.example/robot/docs/plugins/tablekit.html";
    
    /** Cached result of the Robot release date check. */
    private static Boolean versionCheck;

    // Runs table recognition and publishes the results. _EXIT_CODE ends as 0 when at least one
    // table was found, 2 when OCR failed, and 1 otherwise (no connection, no tables, a stop during
    // analysis, or an unexpected exception).
    @Override
    public void test() {
        int exitCode = 1;
        try {
            RemoteDesktopClient client = getContext().getClient();
            if (client == null || !client.isConnected()) {
                log("Failed to execute the " + getClass().getName() + " script because there's no connection!", Level.SEVERE);
                return;
            }

            // Check if there are already results from another GetTable stored
            // in the Context and remove them. We can use the same settings and the
            // same context to detect tables in various parts of the screen.
            Map<String, Object> vars = getContext().getVariables();
            // Copying the names into a list first means removing variables does not change the key
            // set being iterated.
            List<String> names = new ArrayList<String>(vars.keySet());
            for (String var : names) {
                // This clears _TABLE_COUNT and every _TABLE<n>_ variable from an earlier run, so a
                // run finding fewer tables leaves no stale ones. Any other variable starting with
                // _TABLE goes too.
                if (var.startsWith(VAR_PREFIX))
                    vars.remove(var);
            }
            // This is cleared up front, so a run that is stopped or finds nothing leaves no table
            // list behind.
            getContext().remove(CONTEXT_RECOGNIZED_TABLES);
            
            // Fetch the current screenshot
            BufferedImage bi = (BufferedImage) client.getImage();
            
            // Consider if any scope was specified
            String sarea = getContext().getVariableAsString(PARAM_CMPAREA);
            // Without a usable cmparea the whole screenshot, anchored at 0,0, is analysed.
            Rectangle cmparea = new Rectangle(bi.getWidth(), bi.getHeight());
            if (sarea!=null) {
                Rectangle r = getContext().getParser().parseRectangle(sarea, cmparea, "", getContext());
                // An empty parsed rectangle is treated as no area at all.
                if (!r.isEmpty()) {
                    cmparea = r;
                }
            }
            // The area is copied into its own image, drawn at a negative offset so its top-left
            // corner lands at 0,0. With cmparea x=100,y=50 the desktop pixel (100,50) becomes
            // (0,0) of the copy. The offset is passed to the analysis separately because the copy
            // has lost it.
            BufferedImage cmpImage = new BufferedImage(cmparea.width, cmparea.height, bi.getType());
            Graphics2D g = cmpImage.createGraphics();
            g.drawImage(bi, null, -cmparea.x, -cmparea.y);
            g.dispose();
            
            // Determine desired grid spacing
            int spacing = DEFAULT_SPACING;
            Integer param = getContext().getVariableAsInt(PARAM_CELL_SPACING);
            if (param!=null) {
                // Spacing is never below MIN_SPACING, so 0 or a negative value becomes 1.
                spacing = Math.max(MIN_SPACING, param);
            }

            // Determine desired cell width/height
            Dimension cellLimits = new Dimension(DEFAULT_MIN_CELL_WIDTH, DEFAULT_MIN_CELL_HEIGHT);
            param = getContext().getVariableAsInt(PARAM_CELL_WIDTH);
            if (param!=null) cellLimits.width = Math.max(MIN_CELL_WIDTH, param);
            param = getContext().getVariableAsInt(PARAM_CELL_HEIGHT);
            if (param!=null) cellLimits.height = Math.max(MIN_CELL_HEIGHT, param);
            
            // Minimum table limits
            Dimension tableLimits = new Dimension(DEFAULT_MIN_COLS, DEFAULT_MIN_ROWS);
            param = getContext().getVariableAsInt(PARAM_MIN_COLS);
            // Zero or negative minimums become 1, so a table needs at least one column and one
            // row.
            if (param!=null) tableLimits.width = Math.max(1, param);
            param = getContext().getVariableAsInt(PARAM_MIN_ROWS);
            if (param!=null) tableLimits.height = Math.max(1, param);
            
            // Check if cell text detection using OCR is requested
            Boolean flag = getContext().getVariableAsBoolean(PARAM_OCR);
            // OCR is off unless the variable is explicitly true.
            boolean ocr = flag!=null && flag;
            
            // Check if the text recognition fixes were requested
            flag = getContext().getVariableAsBoolean(PARAM_FIXOCR);
            // The OCR fixes are on unless the variable is explicitly false.
            boolean fixOCR = flag==null || flag;
            
            // Run the analysis in a separate thread so that a stop request can be honoured while waiting
            TableAnalysis analysis = new TableAnalysis(cmpImage, cmparea.getLocation(), cellLimits, tableLimits, spacing, 0);
                            
            // The analysis runs on its own thread so this thread can keep checking for a stop
            // request while it works.
            Thread thread = new Thread(analysis, "Table Recognition");
            thread.start();

            TestScriptInterpret ti = getContext().getInterpret();
            // Polls without sleeping until the analysis thread ends. A stop request ends the loop
            // without waiting for the thread or publishing anything.
            do {
                if (!thread.isAlive()) {

                    // The analysis has finished
                    List<TableModel> tables = analysis.getTables();

                    // Create the number of tables
                    int cnt = tables==null ? 0 : tables.size();
                    Map<String, Object> tableVars = new HashMap<String, Object>();
                    tableVars.put(VAR_TABLE_COUNT, Integer.toString(cnt));

                    // Create all table variables and perform OCR of cell texts if requested
                    if (cnt>0 && (ti==null || !ti.isStop())) {
                        
                        // Get OCR options
                        Float scale = getContext().getVariableAsFloat(PARAM_SCALE);                            
                        String language = getContext().getVariableAsString(PARAM_LANGUAGE);
                        // A blank language is passed to OCR as null, the same as an omitted one.
                        if (language!=null && language.trim().isEmpty())
                            language = null;
                        // Success is set only once at least one table exists. An OCR failure below
                        // can still lower it to 2.
                        exitCode = 0;
                        
                        // Store the table list to the context
                        getContext().put(CONTEXT_RECOGNIZED_TABLES, new ArrayList<TableModel>(tables));

                        // Now create individual table vars and perform OCR of each cell if requested
                        for (int i=0; i<tables.size(); i++) {
                            TableModel tm = tables.get(i);
                            // Table variables are numbered from 1, so the first table's row count
                            // is _TABLE1_ROWS.
                            String prefix = VAR_PREFIX + Integer.toString(i+1);
                            tableVars.put(prefix + VAR_POSTFIX_CELLS, Integer.toString(tm.getCellCount()));
                            tableVars.put(prefix + VAR_POSTFIX_ROWS, Integer.toString(tm.getRowCount()));
                            tableVars.put(prefix + VAR_POSTFIX_COLUMNS, Integer.toString(tm.getColumnCount()));
                            Rectangle bounds = tm.getBounds();
                            tableVars.put(prefix + VAR_POSTFIX_X, Integer.toString(bounds.x));
                            tableVars.put(prefix + VAR_POSTFIX_Y, Integer.toString(bounds.y));
                            tableVars.put(prefix + VAR_POSTFIX_WIDTH, Integer.toString(bounds.width));
                            tableVars.put(prefix + VAR_POSTFIX_HEIGHT, Integer.toString(bounds.height));

                            if (ocr) {
                                // This logs the version warning at most once per context.
                                checkVersion(getContext());
                                try {
                                    performOcr(bi, tm, getContext().getScriptManager(), language, scale, ti, fixOCR);
                                }
                                catch (IllegalStateException ile) {
                                    // After the first OCR failure, the remaining tables skip OCR
                                    // and get no _TEXT variable. The failing table still gets
                                    // _TEXT built from whatever cells were read before the
                                    // failure.
                                    exitCode = 2;
                                    ocr = false;
                                    log("Failed to perform Tesseract OCR: "+ile.getMessage(), Level.WARNING);
                                }
                                tableVars.put(prefix + VAR_POSTFIX_TEXT, TextExporter.getText(tm, "\t", "\n", false));
                            }
                        }
                    }

                    // A stop during OCR discards all prepared variables, including the count.
                    if (ti!=null && ti.isStop())
                        return;
                    
                    // Add the variables to globals
                    vars.putAll(tableVars);
                    break;
                }
            } while (ti==null || !ti.isStop());
        }
        catch (StopRequestException ex) {
            // This catch must come before the generic one, which would otherwise swallow the stop
            // request.
            throw ex; // Let the stop request propagate
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The exit code is written on every path, including the early return for no
            // connection.
            getContext().setVariable("_EXIT_CODE", exitCode);
        }
    }
    
    /**
     * Returns true if the Robot release date is on or after 2 June 2014.
     */
    static boolean canVerifyParameters() {
        Date date = Utils.getReleaseDate();
        // The cutoff is local midnight of that day, so a release on that day passes.
        GregorianCalendar cal = new GregorianCalendar(2014, Calendar.JUNE, 2);
        return date.getTime()>=cal.getTimeInMillis();
    }
    
    /**
     * Performs OCR of every distinct cell of the table. Returns early on a stop request.
     */
    static void performOcr(BufferedImage bi, TableModel tm, ScriptManager scriptManager, String language, 
        Float scale, TestScriptInterpret ti, boolean filterResults) throws IllegalStateException {
        // One Cell can occupy several array slots, for example a merged cell. The cache makes sure
        // each distinct cell is read only once. Lookup uses equals and is linear in the number of
        // cells already read.
        Cell[][] cells = tm.getCellArray();
        List<Cell> cache = new ArrayList<Cell>();
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                
                if (cell!=null && !cache.contains(cell)) {
                    // Each cell gets a fresh default context from the script manager.
                    cell.performOcr(bi, scriptManager.createDefaultContext(), 
                            language, scale, false, null, filterResults);
                    cache.add(cell);
                }
                
                // The stop request is checked after every array slot, so OCR can end partway
                // through a table.
                if (ti!=null && ti.isStop())
                    return;
            }
        }
        
    }

    @Override
    public List<String> getParameters() {
        return Arrays.asList(PARAM_CELL_WIDTH, PARAM_CELL_HEIGHT, PARAM_CELL_SPACING, PARAM_OCR, 
                PARAM_LANGUAGE, PARAM_SCALE, PARAM_FIXOCR, PARAM_MIN_COLS, PARAM_MIN_ROWS, PARAM_CMPAREA);
    }

    @Override
    public List getParameterValues(String parameterName) {
        // No parameter offers a predefined list of values.
        return null;
    }

    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        // This mutates the caller's map. An empty cmparea is dropped so the whole screen is used,
        // which matches the empty-area fallback in test().
        if (paramsAndValues.containsKey(PARAM_CMPAREA)) {
            try {
                Rectangle r = TokenParserImpl.getParser().parseRectangle(
                        paramsAndValues.get(PARAM_CMPAREA), PARAM_CMPAREA);
                if (r.isEmpty())
                    paramsAndValues.remove(PARAM_CMPAREA);
            }
            catch (SyntaxErrorException ex) {
                // A malformed area is reported as an IllegalArgumentException, with the syntax
                // error kept as the cause.
                throw new IllegalArgumentException(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    @Override
    public String getShortDescription() {
        return "Recognize a table on the screen";
    }
    
    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> prefs = new ArrayList<Preference>();
        String title = "Table Recognition Options";

        // Minimum table rows
        String desc = "<html><body>"+
                "Recognize a table or tables on the screen.<br/>" +
                "For details see the <a href=\""+HELP_URL+"#gettables\">GetTables</a> documentation."+
                "</body></html>";
        // The first option carries the script overview as its description. Its own hint is set
        // separately below.
        Preference pref = new Preference(PARAM_MIN_ROWS, 1, "Minimum rows", desc);
        pref.setPreferredContainerName(title);
        pref.setMinValue(1);
        pref.setAcceptEmptyValue(false);
        pref.setDefaultValue(DEFAULT_MIN_ROWS);
        pref.setMandatory(false);
        desc = "<html><body>"+
                "Minimum required number of table rows. Tables that don't meet this criteria will be omitted. "+
                "Defaults to "+DEFAULT_MIN_ROWS+" rows."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Minimum table columns
        pref = new Preference(PARAM_MIN_COLS, 1, "Minimum columns", null);
        pref.setPreferredContainerName(title);
        pref.setMinValue(1);
        pref.setAcceptEmptyValue(false);
        pref.setDefaultValue(DEFAULT_MIN_COLS);
        pref.setMandatory(false);
        desc = "<html><body>"+
                "Minimum required number of table columns. Tables that don't meet this criteria will be omitted. "+
                "Defaults to "+DEFAULT_MIN_COLS+" columns."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Maximum spacing
        pref = new Preference(PARAM_CELL_SPACING, 1, "Maximum cell spacing (pixels)", null);
        pref.setPreferredContainerName(title);
        pref.setMinValue(MIN_SPACING);
        pref.setAcceptEmptyValue(false);
        pref.setDefaultValue(DEFAULT_SPACING);
        pref.setMandatory(false);
        desc = "<html><body>"+
                "Maximum spacing (grid thickness/distance) between two neighboring cells. "+
                "Defaults to "+DEFAULT_SPACING+" pixels."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Minimum cell width
        pref = new Preference(PARAM_CELL_WIDTH, 1, "Minimum cell width", null);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(DEFAULT_MIN_CELL_WIDTH);
        pref.setMinValue(MIN_CELL_WIDTH);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        desc = "<html><body>"+
                "Minimum cell width in pixels. "+
                "Defaults to "+DEFAULT_MIN_CELL_WIDTH+"."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Minimum cell height
        pref = new Preference(PARAM_CELL_HEIGHT, 1, "Minimum cell height", null);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(DEFAULT_MIN_CELL_HEIGHT);
        pref.setMinValue(MIN_CELL_HEIGHT);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        desc = "<html><body>"+
                "Minimum cell height in pixels. "+
                "Defaults to "+DEFAULT_MIN_CELL_HEIGHT+"."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Comparison area checkbox
        pref = new Preference("dummy."+PARAM_CMPAREA, 3, null, null);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(false);
        pref.setJoinWith(PARAM_CMPAREA);
        prefs.add(pref);
        
        // Comparison area
        pref = new Preference(PARAM_CMPAREA, 19, "Comparison area", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        // An empty default rectangle means no area, matching the handling in setParameters and
        // test().
        pref.setDefaultValue(new Rectangle());
        // The area field is enabled only while the checkbox is checked.
        pref.setDependentOption("dummy."+PARAM_CMPAREA, true);
        desc = "<html><body>"+
                "The rectangular area of the desktop to limit the table recognition to. " + 
                "The syntax and functionality is equal to the cmparea parameter of " +
                "the <a href=\"http://localdoc/scripting/commref.html#compareto\">CompareTo</a> command. " +
                "If you omit this parameter the whole remote desktop will be processed. " + 
                "The area coordinates have format of 'x:<x>,y:<y>,w:<width>,h:<height>', " + 
                "where each coordinate can be specified in pixels (for example. \"x:225\") or as a percentage (\"x:23%\"). " + 
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        
        // Show the actual analysis
        pref = new Preference("dummy", 22, "", null);
        pref.setComponentManager(new ScreenAnalysisViewer());
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);        
        prefs.add(pref);

        
        // OCR options
        title = "Tesseract OCR Options";
        
        // Perform OCR on cell texts
        desc = "<html><body>"+
                "Read all cell texts using Tesseract OCR.<br/>" +
                "<b>WARNING:</b>This may take very long, especially on large tables.<br/>" +
                "To recognize text of a single cell use <a href=\""+HELP_URL+"#getcell\">GetCell</a> instead."+
                "</body></html>";
        pref = new Preference(PARAM_OCR, 3, "Read all cell texts using Tesseract OCR", desc);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(false);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        desc = "<html><body><p>"+
                "The value of <code>true</code> will perform Tesseract OCR for each recognized cell to retrieve" +
                " its text. The text may be then obtained through a call of the GetCell script." +
                " The parameter defaults to <code>false</code> (do not perform OCR).</p>" +
                "<p><b>WARNING:</b> This OCR mode may take long, especially for large tables. " +
                "It is suitable only if you plan on iterating over texts of all cells or export the " +
                "table to a file. Should you need to retrieve text of a single cell or a few cells " + 
                "it is more efficient to skip the OCR in GetTables and perform single cell OCR using " +
                "the tocr parameter of GetCell.</p>" +
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);

        // Language parameter
        pref = new Preference(PARAM_LANGUAGE, 0, "Language", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setDefaultValue("");
        // The language field depends on the OCR checkbox.
        pref.setDependentOption(PARAM_OCR);
        desc = "<html><body>"+
                "A valid 3-character language code of a properly installed Tesseract language data file. " +
                "The parameter is used only if OCR is on (<code>"+PARAM_OCR+"=true</code>). " +
                "If the parameter is omitted it defaults to \"eng\" (English). " +
                "See the <a href=\"http://localdoc/scripting/commref.html#compareto_tocr\">Tesseract OCR</a> comparison method for details. " +
                " </body></html>";
        pref.setHint(pref.getLabel(), desc);
        prefs.add(pref);
        
        // Fix known accuracy errors
        pref = new Preference(PARAM_FIXOCR, 3, "Fix known OCR accuracy errors", null);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(true);
        // This is added before its hint and dependency are set. The list holds the same object, so
        // the later changes still apply.
        prefs.add(pref);
        desc = "<html><body>"+ 
                "The value of <code>true</code> will make an attempt to fix some well known Tesseract OCR accuracy errors such as:" +
                "<ul>" +
                "<li>Abundant spaces in numbers (\"3.  14\" instead of \"3.14\")</li>" +
                "<li>Digits confused for characters where the cell value appears to be a number, such as recognition of capital 'O' instead of the zero digit '0' (\"2.O5\" instead of \"2.05\")</li>" +
                "<li>Slash confused for another character in date values (\"29|10|2013\" instead of \"29/10/2013\")</li>" +
                "</ul>"+
                "The default value is <code>true</code> (do fix). Set it off if the command fixes texts that are not supposed to be fixed, such as strings similar to numbers or dates (product codes, special char and digit sequences...)."+
                "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        pref.setDependentOption(PARAM_LANGUAGE);
        
        return prefs;
    }

    
    /**
     * Image observer callback. Always returns true.
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning true asks AWT to keep sending updates for the image.
        return true;
    }
    
    /**
     * Returns a boolean value indicating whether the current Robot build was released after 16 June 2014.
     * @return true if the release date is after 16 June 2014 or if there is no release date
     */
    static boolean isRequiredRobotVersion() {
        // The result is cached in a static field, so the first call decides it for the lifetime of
        // the class.
        if (versionCheck==null) {
            Date relDate = Utils.getReleaseDate();
            if (relDate!=null) {
                // The calendar starts at the current moment, and only the year, month and day are
                // replaced. The comparison is strict, so the release must fall after that instant.
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(2014, Calendar.JUNE, 16);
                versionCheck = cal.getTime().getTime() < relDate.getTime();
            }
            // Without a release date the build is considered recent enough
            else
                versionCheck = Boolean.TRUE;
        }
        return versionCheck;
    }
    
    /**
     * Creates a warning in the execution log in case the current Robot version 
     * wasn't optimized to work with GetTables script. The check is done once per context.
     * @param ctx the Scripting context to log the warning to.
     */
    static void checkVersion(ScriptingContext ctx) {
        // The flag is stored before the check, so the warning appears at most once per context
        // however many tables or runs use OCR.
        String key = "TableKit_RobotVersionVerifiedFlag";
        if (!ctx.containsKey(key)) {
            ctx.put(key, true);
        
            if (!isRequiredRobotVersion()) {
                ctx.getExecutionLog().logWarning("The Table Kit OCR was optimized for Robot versions 3.5.2 or 4 or higher released after 16 June 2014 while the current one is older. To improve the OCR accuracy please upgrade.");
            }
        }
    }
}
