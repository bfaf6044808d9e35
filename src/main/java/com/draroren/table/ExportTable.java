package com.draroren.table;

import com.draroren.robot.preferences.Preference;
import com.draroren.robot.scripting.DefaultJavaTestScript;
import com.draroren.robot.scripting.ParametrizedTestScript;
import com.draroren.robot.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * This script exports tables previously recognized through the {@link GetTables} script to a target
 * file. The file format will be judged from the file name extension.
 * 
 *  Supported formats:
 *  <ul>
 *  <li>Plain text (files with extension .txt)</li>
 *  <li>CSV (files with extension .csv)</li>
 *  <li>MS Excel (files with extension .xls or .xlsx)</li>
 *  </ul>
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
 *  <td valign="top">file<br/><br/><i>MANDATORY</i></td>
 *  <td valign="top"><code>{@value #PARAM_FILE}</code></td>
 *  <td valign="top">String</td>
 *  <td>The target file to save the tables to (<i>mandatory</i>). The format will be judged from the extension (.txt, .csv,
 *   .xls or .xlsx). If the file has no recognized extension the script will default to the <b>Microsoft Excel 97/2000/XP</b>
 *   (.xls) format and it will append the .xls extension to the file name.
 *   <br/><br/>
 *   The specified file may be absolute or relative. Relative paths will be resolved against the user home folder.</td>
 *  </tr>
 *  <tr>
 *  <td valign="top">tables</td>
 *  <td valign="top"><code>{@value #PARAM_TABLES}</code></td>
 *  <td valign="top">String</td>
 *  <td>The table number or a semicolon or comma separated list of table numbers (optional). When omitted the script exports all
 *  tables recognized by the most recent GetTables call.
 *  </td>
 *  </tr>
 *  </table>
 *
 */
public class ExportTable extends DefaultJavaTestScript implements ParametrizedTestScript {
    
    /** A semicolon or comma separated list of tables (1..n) to export. 
     * Default: all tables. */
    public static final String PARAM_TABLES = "tables";
    /** The target file to save the tables to. 
     * The format will be judged from the extension (.txt, .csv or .xls). 
     * If the file has no recognized extension the script will default to the Microsoft Excel 97/2000/XP (.xls) 
     * format and it will append the .xls extension to the file name. */
    public static final String PARAM_FILE = "file";
    
    /**
     * Exports the table to a file.
     */
    @Override
    public void test() {
        // The exit code starts at 1 so that every early return and any exception leaves 1 in
        // _EXIT_CODE. Only a completed export sets it to 0.
        int exitCode = 1;
        try {
            String value = getContext().getVariableAsString(PARAM_FILE);
            // The file is the only mandatory parameter. Without it the script fails here, before
            // the table list is even looked at.
            if (value == null) throw new IllegalArgumentException("No target file specified!");
            
            File out = new File(value);
            // If the target file is not absolute resolve it against the user's home directory
            if (!out.isAbsolute())
                out = new File(System.getProperty("user.home"), value);
            
            int[] tables = null;
            value = getContext().getVariableAsString(PARAM_TABLES);
            if (value != null) {
                // A run of separators, such as ", ", counts as one
                String[] parts = value.split("[,; ]+");
                tables = new int[parts.length];
                for (int i=0; i<parts.length; i++)
                    tables[i] = Integer.parseInt(parts[i]);
            }
            
            List<TableModel> tableList = (List<TableModel>) getContext().get(GetTables.CONTEXT_RECOGNIZED_TABLES);
            // A missing list and an empty list are treated alike: the error is logged and
            // _EXIT_CODE stays 1.
            if (tableList == null || tableList.isEmpty()) {
                log("No tables were previously recognized through the "+GetTables.class.getSimpleName()+" script!", Level.SEVERE);
                return;
            }
            // Check the values of the tables parameter against the list of detected tables
            if (tables != null) {
                // Table numbers are 1-based. With 3 recognized tables "1;3" passes, while "0" or
                // "4" logs an error and returns with exit code 1 before any file is written.
                for (int table: tables)
                    if (table < 1 || table > tableList.size()) {
                        log("Table No. "+table+" specified for export but there are only "+tableList.size()+" tables!", Level.SEVERE);
                        return;
                    }
            }
            
            // Export the tables
            export(tableList, tables, out);
            exitCode = 0;
        } catch (IOException ioe) {
            exitCode = 1;
            // log() itself declares IOException, so reporting the I/O failure needs its own try
            // block.
            try {
                log("I/O Error: "+ioe.getMessage(), Level.SEVERE);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            // Set the exit code variable in all cases
            getContext().setVariable("_EXIT_CODE", Integer.toString(exitCode));
        }
    }
    
    /**
     * Export the <code>tables</code> to the <code>out</code> file in the format suggested by the file extension.
     * @param tableList The list of TableModel objects to export.
     * @param tables a list of tables that should be exported (1..n) or null to export all tables.
     * @param out The destination file.
     * 
     * @throws IOException I/O Error.
     */
    public static void export(List<TableModel> tableList, int[] tables, File out) throws IOException {
        String exporterClass = null;
        
        // Decide which exporter will be used
        String ext = Utils.getExtension(out);
        // The comparison is case-insensitive, so "Report.CSV" selects the text exporter. A file
        // without an extension yields no match and goes to the Excel exporter.
        if (ext != null)
            ext = ext.toLowerCase();
        
        if ("txt".equals(ext) || "csv".equals(ext))
            exporterClass = "TextExporter";
        else
            exporterClass = "ExcelExporter";
        // The exporter is named relative to this class's package. A renamed or moved exporter
        // class is therefore only noticed at run time, in the catch below.
        exporterClass = ExportTable.class.getPackage().getName()+"."+exporterClass;
        
        // Instantiate an exporter
        Exporter exporter;
        try {
            // The exporter class is resolved by name only here. A missing library behind it shows
            // up as an IOException with a class path hint rather than as an error escaping the
            // script. The class needs a public no-argument constructor and must implement
            // Exporter.
            Class cls = Class.forName(exporterClass);
            exporter = (Exporter) cls.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Failed to instantiate exporter ("+exporterClass+")! Make sure to have all Robot libraries on the class path.");
        }
        
        // Run the export
        exporter.export(tableList, tables, out);
    }
    
    @Override
    public List<String> getParameters() {
        return Arrays.asList(PARAM_TABLES, PARAM_FILE);
    }

    /**
     * No predefined value lists are offered for any parameter.
     */
    @Override
    public List getParameterValues(String parameterName) {
        return null;
    }

    /**
     * Parameters are not stored here; test() reads them from the context variables.
     */
    @Override
    public void setParameters(Map<String, String> paramsAndValues) {
    }

    @Override
    public String getLongDescription() {
        return getShortDescription();
    }

    @Override
    public String getShortDescription() {
        return "Export table(s) recognized through GetTables to a MS Excel file.";
    }

    @Override
    public List<Preference> getVisualParameters() {
        List<Preference> params = new ArrayList<Preference>();
        String title = "Export Table(s) To File";
        String desc = "<html><body>"
                + "Export table(s) previously recognized through GetTables to a text, CSV or"+
                "<br/>MS Excel file. The format will be decided from the file extension ("+
                "<code>.txt</code>, <code>.csv</code>"+
                "<br/>or <code>.xls/.xlsx</code>). For details see the "+
                "<a href=\"http://docs.example/plugins/tablekit.html#exporttable\">ExportTable</a> documentation."+
                "</body></html>";
        Preference pref = new Preference(PARAM_FILE, 8, "Target file", desc);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(true);
        desc = "<html><body>"
                + "<p>The target file to save the tables to (mandatory). The format will "
                + "be judged from the extension (.txt, .csv, .xls or .xlsx). If the file "
                + "has no recognized extension the script will default to the <b>Microsoft Excel 97/2000/XP</b> (.xls) format and "
                + "it will append the .xls extension to the file name.</p>"
                + "<p>The specified file may be absolute or relative. "
                + "Relative paths will be resolved against the user home folder.</p>"
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        pref = new Preference(PARAM_TABLES, 0, "Table number(s) (defaults to all tables)", null);
        pref.setPreferredContainerName(title);
        pref.setAcceptEmptyValue(false);
        pref.setMandatory(false);
        desc = "<html><body>The table number or a semicolon or comma separated list of table numbers (optional). "
                + "When omitted the script exports all tables recognized by the most recent GetTables call."
                + "</body></html>";
        pref.setHint(pref.getLabel(), desc);
        params.add(pref);
        
        return params;
    }
}
