package com.draroren.table;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.remoteclient.RemoteDesktopClient;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.scripting.TokenParserImpl;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This script analyzes the screenshot and uses Tesseract OCR (optional) to analyze a cell of a table previously recognized 
 * through the {@link GetTables} script.
 *  
 *  <a name="parameters"/>
 *  This is a parametrized script, accepting the following parameters:
 *  <br/><br/>
 *  <table border="1" cellpadding="2" cellspacing="0" cols="4" width="80%">
 *  <tr bgcolor="#c0c0c0" align="center">
 *  <th><b>Parameter</b></th>
 *  <th><b>Variable</b></th>
 *  <th><b>Type</b></th>
 *  <th><b>Description</b></th>
 *  </tr>
 *  <tr>
 *  <td valign="top">row</td>
 *  <td valign="top"><code>{@value #PARAM_ROW}</code></td>
 *  <td valign="top">Integer</td>
 *  <td>The cell row number. When omitted it defaults to the first row (1).
 *  </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">column</td>
 *  <td valign="top"><code>{@value #PARAM_COLUMN}</code></td>
 *  <td valign="top">Integer</td>
 *  <td>The cell column number. When omitted it defaults to the first column (1).
 *  </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">table</td>
 *  <td valign="top"><code>{@value #PARAM_TABLE}</code></td>
 *  <td valign="top">Integer</td>
 *  <td>The table number. It makes sense only if GetTables recognizes more than one table. When omitted it defaults
 *  to the first table (1).
 *  </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">tocr</td>
 *  <td valign="top"><code>{@value #PARAM_OCR}</code></td>
 *  <td valign="top">Boolean</td>
 *  <td>The value of <code>true</code> will perform Tesseract OCR to retrieve the cell text unless it has been already done.
 *  The parameter defaults to <code>false</code> (do not perform OCR).
 *  </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">language</td>
 *  <td valign="top"><code>{@value #PARAM_LANGUAGE}</code></td>
 *  <td valign="top">String</td>
 *  <td>A valid 3-character language code of a properly installed Tesseract language data file. The parameter is used only 
 *  if OCR is on (<code>tocr=true</code>). If the parameter is omitted it defaults to "eng" (English). See the 
 *  <a href="http://localdoc/scripting/commref.html#compareto_tocr">Tesseract OCR</a> 
 *  comparison method for details.
 *  </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">scale</td>
 *  <td valign="top"><code>{@value #PARAM_SCALE}</code></td>
 *  <td valign="top">Float</td>
 *  <td>The optional scale passed to the OCR.
 *   </td>
 *  </tr>
 *  <tr>
 *  <td valign="top">fixocr</td>
 *  <td valign="top"><code>fixocr</code></td>
 *  <td valign="top">Boolean</td>
 *  <td>The value of <code>true</code> will make an attempt to fix some well known Tesseract OCR accuracy errors 
 *   such as:
 *  <ul>
 *  <li>Abundant spaces in numbers ("3.  14" instead of "3.14")</li>
 *  <li>Digits confused for characters where the cell value appears to be a number, such as recognition of capital 'O' instead of 
 *      the zero digit '0' ("2.O5" instead of "2.05")</li>
 *  <li>Slash confused for another character in date values ("29|10|2013" instead of "29/10/2013")</li>
 *  </ul>
 *  The default value is <code>true</code> (do fix). Set it off if the command fixes texts that are not supposed to be fixed,
 *  such as strings similar to numbers or dates (product codes, special char and digit sequences...).
 *  </td>
 *  </tr>
 *  </table>
 *
 */
public class GetCell extends DefaultJavaTestScript implements ParametrizedTestScript {
    
    // Parameter names
    
    /** The cell row number. When omitted it defaults to the first row (1). */
    public static final String PARAM_ROW = "row";
    /** The cell column number. When omitted it defaults to the first column (1). */
    public static final String PARAM_COLUMN = "column";
    /** The table number. It makes sense only if multiple tables were detected.
     * When omitted it defaults to the first table (1). */
    public static final String PARAM_TABLE = "table";
    /** The value of <code>true</code> will perform Tesseract OCR to retrieve the cell text unless it has been already done.
     * The parameter defaults to <code>false</code> (do not perform OCR). */
    public static final String PARAM_OCR = "tocr";
    /** The optional scale. */
    public static final String PARAM_SCALE = "scale";
    /** A valid 3-character language code of a properly installed 
     * Tesseract language data file. The parameter is used only if OCR is on (tocr=true). 
     * If the parameter is omitted it defaults to "eng" (English). 
     * See the <a href="http://localdoc/scripting/commref.html#compareto_tocr">Tesseract OCR</a> 
     * comparison method for details. */
    public static final String PARAM_LANGUAGE = "language";
    
    // Output variables
    
    /** The cell x coordinate. */
    public static final String VAR_X = "_TABLE_CELL_X";
    /** The cell y coordinate. */
    public static final String VAR_Y = "_TABLE_CELL_Y";
    /** The cell width. */
    public static final String VAR_W = "_TABLE_CELL_W";
    /** The cell height. */
    public static final String VAR_H = "_TABLE_CELL_H";
    /** The cell text. */
    public static final String VAR_TEXT = "_TABLE_CELL_TEXT";
    /** The cell color. */
    public static final String VAR_COLOR = "_TABLE_CELL_COLOR";
    /** The cell blank property (may not have been determined and be null). */
    public static final String VAR_BLANK = "_TABLE_CELL_BLANK";
    /** The cell rowspan value. */
    public static final String VAR_ROWSPAN = "_TABLE_CELL_ROWSPAN";
    /** The cell colspan value. */
    public static final String VAR_COLSPAN = "_TABLE_CELL_COLSPAN";
    
    /**
     * Exit codes: 0 means the cell details were set, 1 means a failure or an early return, and 2
     * means the geometry and color were set but OCR failed.
     */
    @Override
    public void test() {
        int exitCode = 1;
        
        try {
            
            // Remove all output variables prior to the analysis. Otherwise the user could confuse non-empty variable with an empty cell.
            Map<String, Object> vars = getContext().getVariables();
            vars.remove(VAR_X);
            vars.remove(VAR_Y);
            vars.remove(VAR_W);
            vars.remove(VAR_H);
            vars.remove(VAR_TEXT);
            vars.remove(VAR_COLOR);
            vars.remove(VAR_BLANK);
            vars.remove(VAR_ROWSPAN);
            vars.remove(VAR_COLSPAN);
            
            // Retrieve the table number
            Integer table = getContext().getVariableAsInt(PARAM_TABLE);
            // An unset table number defaults to the first table. Row and column below default the
            // same way.
            if (table == null)
                table = 1;
            
            // Retrieve the cell row and column numbers
            Integer row = getContext().getVariableAsInt(PARAM_ROW);
            if (row == null)
                row = 1;
            Integer column = getContext().getVariableAsInt(PARAM_COLUMN);
            if (column == null)
                column = 1;
            // Both numbers are 1-based. Rejecting values below 1 here keeps the row-1 and column-1
            // indexes below non-negative.
            if (row < 1 || column < 1) {
                log("Failed to retrieve cell at ["+row+","+column+"] of table "+table+": "+
                        "row and column must be equal to or greater than one!", Level.SEVERE);
                return;
            }
            
            // Try to retrieve recognized tables from the context
            List<TableModel> tables = (List<TableModel>)getContext().get(GetTables.CONTEXT_RECOGNIZED_TABLES);
            // Without a prior GetTables run there is nothing to read. The script returns with exit
            // code 1 and the output variables stay removed.
            if (tables == null) {
                log("Failed to retrieve cell at ["+row+","+column+"] of table "+table+
                        " because no tables were previously recognized through the "+GetTables.class.getSimpleName()+" script!", 
                        Level.SEVERE);
                return;
            }

            // The table number is 1-based. With 2 recognized tables, 1 and 2 are accepted, and 0
            // and 3 are rejected.
            if (table < 1 || tables.size() < table) {
                log("Failed to retrieve cell at ["+row+","+column+"] of table "+table+
                        " the "+GetTables.class.getSimpleName()+" script recognized "+tables.size()+" tables!", 
                        Level.SEVERE);
                return;
            }

            TableModel tableModel = tables.get(table-1);
            // These upper-bound checks must come before the array access below, or an out-of-range
            // number would throw instead of being logged.
            if (row > tableModel.getRowCount()) {
                log("Failed to retrieve cell at ["+row+","+column+"] of table "+table+
                        " the table has just "+tableModel.getRowCount()+" rows!", Level.SEVERE);
                return;
            }
            if (column > tableModel.getColumnCount()) {
                log("Failed to retrieve cell at ["+row+","+column+"] of table "+table+
                        " the table has just "+tableModel.getColumnCount()+" columns!", Level.SEVERE);
                return;
            }

            // Retrieve model for the particular cell (must not be null)
            Cell cell = tableModel.getCellArray()[row-1][column-1];
            // The cell array may hold null entries. Such a cell logs an error and returns with
            // exit code 1.
            if (cell == null) {
                log("Failed to retrieve cell details at ["+row+","+column+"] of table "+table+": the cell is null!", Level.SEVERE);
                return;
            }
            
            // Set values to variables
            ColoredRectangle r = cell.getRectangle();
            // Script variables are stored as strings, so the geometry is written as decimal text.
            vars.put(VAR_X, Integer.toString(r.x));
            vars.put(VAR_Y, Integer.toString(r.y));
            vars.put(VAR_W, Integer.toString(r.width));
            vars.put(VAR_H, Integer.toString(r.height));
            
            vars.put(VAR_ROWSPAN, Integer.toString(cell.getRowspan()));
            vars.put(VAR_COLSPAN, Integer.toString(cell.getColspan()));
            // Blankness may be undetermined (null). In that case VAR_BLANK stays unset, and the
            // removal at the top ensures no older value remains.
            Boolean blank = cell.isBlank();
            if (blank != null)
                vars.put(VAR_BLANK, Boolean.toString(blank));
            // Color(int) takes the low 24 bits as RGB, so any alpha bits in r.color are dropped.
            vars.put(VAR_COLOR, TokenParserImpl.getParser().colorToString(new Color(r.color)));
            
            String text = null;
            Boolean ocr = getContext().getVariableAsBoolean(PARAM_OCR);
            // OCR runs only when tocr is explicitly true. An unset value counts as false, and
            // VAR_TEXT then stays absent.
            if (ocr != null && ocr) {

                // Check if the OCR fixation should be done
                Boolean fix = getContext().getVariableAsBoolean(GetTables.PARAM_FIXOCR);
                // An unset fixocr means true, matching the GUI default.
                boolean fixOCR = fix == null || fix;
                
                // Check if the table API is available
                GetTables.checkVersion(getContext());

                RemoteDesktopClient client = getContext().getClient();
                // The geometry, spans and color are already set at this point. A missing
                // connection still returns with exit code 1, so callers must check _EXIT_CODE
                // before trusting those variables.
                if (client == null || !client.isConnected()) {
                    log("Failed to execute OCR in the "+getClass().getName()+" script because there's no connection!", Level.SEVERE);
                    return;
                }

                // Read the language and scale
                String language = getContext().getVariableAsString(PARAM_LANGUAGE);
                // A blank language is passed on as null. The GUI default for this field is the
                // empty string, so leaving it untouched also ends up here.
                if (language != null && language.trim().isEmpty())
                    language = null;
                // The scale stays null when the parameter is not set.
                Float scale = getContext().getVariableAsFloat(PARAM_SCALE);
                
                try {
                    text = cell.performOcr(client.getImage(), getContext(), language, scale, false, null, fixOCR);
                    
                } catch (IllegalStateException ile) {
                    // An OCR failure is not fatal. The code becomes 2, text stays null, and
                    // VAR_TEXT is therefore not written.
                    exitCode = 2;
                    log("Failed to perform Tesseract OCR: "+ile.getMessage(), Level.WARNING);
                }
            }
            
            // VAR_TEXT is set only when OCR returned text, so an absent variable means no OCR
            // result.
            if (text != null)
                vars.put(VAR_TEXT, text);
            
            // Keep the OCR failure code
            if (exitCode != 2)
                exitCode = 0;
        } catch (IOException ioe) {
            // The return inside try still runs the finally block. _EXIT_CODE then keeps its
            // current value, 1 or 2, never 0.
            ioe.printStackTrace();
            return;
        } finally {
            // Set the exit code variable in all cases
            getContext().setVariable("_EXIT_CODE", Integer.toString(exitCode));
        }
    }
    
    @Override
    public List<String> getParameters() {
        return Arrays.asList(PARAM_ROW, PARAM_COLUMN, PARAM_OCR, PARAM_LANGUAGE, PARAM_SCALE, PARAM_TABLE, GetTables.PARAM_FIXOCR);
    }

    @Override
    public List getParameterValues(String parameterName) {
        return null;
    }

    /**
     * Parameters are taken from context variables in test(), not stored here.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
        // We do not set any parameters here
    }

    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    @Override
    public String getShortDescription() {
        return "Retrieve cell properties to script variables, such as the coordinates, text and color.";
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> params = new ArrayList<Preference>();
        
        // Visible parameters of this command
        String title = "Retrieve Cell Details";
        String desc = "<html><body>"
                + "Retrieve details of a cell of a table recognized through GetTables."+
                "</br>For details see the "+
                "<a href=\"http://docs.example/plugins/tablekit.html#getcell\">GetCell</a> documentation."+
                "</body></html>";
        Preference pref = new Preference(GetCell.PARAM_ROW, 1, "Row number", desc);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        // The minimum of 1 mirrors the runtime check in test(). Values typed outside the GUI are
        // still validated there.
        pref.setMinValue(1);
        pref.setDefaultValue(1);
        pref.setMandatory(false);
        desc = "<html><body>"
                + "The cell row number. When omitted it defaults to the first row (1)."
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        pref = new Preference(GetCell.PARAM_COLUMN, 1, "Column number", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        pref.setMinValue(1);
        pref.setDefaultValue(1);
        desc = "<html><body>"
                + "The cell column number. When omitted it defaults to the first column (1)."
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        pref = new Preference(GetCell.PARAM_TABLE, 1, "Table number (defaults to first)", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        pref.setMinValue(1);
        pref.setDefaultValue(1);
        desc = "<html><body>"
                + "The table number. It makes sense only if GetTables recognizes more than one table. When omitted it defaults "
                + "to the first table (1)."
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        // Tesseract OCR parameters of this command
        title = "Tesseract OCR Options";
        desc = "<html><body>"
                + "Read the cell text using Tesseract OCR unless it has been done already."
                + "</body></html>";
        // The default false matches test(), where an unset tocr skips OCR.
        pref = new Preference(PARAM_OCR, 3, "Read cell text using Tesseract OCR if needed", desc);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(false);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        desc = "<html><body>"
                + "<p>The value of <code>true</code> will perform Tesseract OCR to retrieve the cell text unless it has been already done. "
                + "The parameter defaults to <code>false</code> (do not perform OCR).</p>"
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        pref = new Preference(PARAM_LANGUAGE, 0, "Language", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        // The empty default is turned into null in test() before it reaches the OCR call.
        pref.setDefaultValue("");
        // The language field depends on the tocr option, since the language is used only when OCR
        // runs.
        pref.setDependentOption(PARAM_OCR);
        desc = "<html><body>"
                + "A valid 3-character language code of a properly installed "
                + "Tesseract language data file. The parameter is used only if OCR is on (<code>tocr=true</code>). "
                + "If the parameter is omitted it defaults to \"eng\" (English). "
                + "See the "
                + "<a href=\"http://localdoc/scripting/commref.html#compareto_tocr\">Tesseract OCR</a> "
                + "comparison method for details. "
                + " </body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        pref = new Preference(GetTables.PARAM_FIXOCR, 3, "Fix known OCR accuracy errors", null);
        pref.setPreferredContainerName(title);
        pref.setDefaultValue(true);
        // The preference is added before its hint is set. The list holds the same object, so the
        // later setters still take effect.
        params.add(pref);
        pref.setDependentOption(PARAM_LANGUAGE);
        desc = "<html><body>"
             + "The value of <code>true</code> will make an attempt to fix some well known Tesseract OCR accuracy errors "
             + "such as:"
             + "<ul>"
             + "<li>Abundant spaces in numbers (\"3.  14\" instead of \"3.14\")</li>"
             + "<li>Digits confused for characters where the cell value appears to be a number, such as recognition of capital 'O' instead of "
             + "the zero digit '0' (\"2.O5\" instead of \"2.05\")</li>"
             + "<li>Slash confused for another character in date values (\"29|10|2013\" instead of \"29/10/2013\")</li>"
             + "</ul>"
             + "The default value is <code>true</code> (do fix). Set it off if the command fixes texts that are not supposed to be fixed, "
             + "such as strings similar to numbers or dates (product codes, special char and digit sequences...)."
             + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        
        return params;
    }
}
