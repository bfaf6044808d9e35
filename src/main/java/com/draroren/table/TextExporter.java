package com.draroren.table;

import com.draroren.robot.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * An exporter supporting plain text and CSV export.
 * 
 */
class TextExporter implements Exporter {
    
    /** The column separator, by default tabulator. */
    protected String columnSeparator = "\t";
    
    /** The row separator, by default newline. */
    protected String rowSeparator = "\n";
    
    /** The table separator, 3 times the row separator. */
    protected String tableSeparator = "\n\n\n";

    /**
     * Exports the data represented by the input <tt>TableModel</tt> list to the file.
     * @param tableList the list of <tt>TableModel</tt> instances to be exported.
     * @param tables the array of 1-based table numbers to be exported, or null to export all tables.
     * @param out the target file
     * @throws java.io.IOException if anything goes wrong.
     */
    public void export(List<TableModel> tableList, int[] tables, File out) throws IOException {
        // A null selection means every table, numbered 1..n; for three tables this builds {1, 2,
        // 3}.
        if (tables == null) {
            tables = new int[tableList.size()];
            for (int i = 1; i <= tables.length; i++) {
                tables[i-1] = i;
            }
        }
        
        // Determine whether we need to change the column separator in case of CSV export
        String ext = Utils.getExtension(out);
        // The extension match ignores case, so "CSV" counts too. CSV export always uses a comma
        // and ignores the columnSeparator field.
        boolean csv = (ext != null && ext.equalsIgnoreCase("csv"));
        String cs = csv ? "," : columnSeparator;
        
        FileOutputStream outStream = new FileOutputStream(out);
        BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(outStream));
        try {
            for (int i = 0; i < tables.length; i++) {
                // Table numbers are 1-based; a 0 or a number above the list size throws
                // IndexOutOfBoundsException.
                TableModel tm = tableList.get(tables[i]-1);
                // The table separator goes only between tables, never before the first or after
                // the last.
                if (i > 0) {
                    wr.append(tableSeparator);
                }
                wr.append(getText(tm, cs, rowSeparator, csv));
            }
            wr.flush();
        } finally {
            // The file is closed on an error too
            wr.close();
        }
    }

    /**
     * Returns the String representation of the given table.
     * @param tm The TableModel providing the data.
     * @param columnSeparator the column separator
     * @param rowSeparator the row separator
     * @param csv whether the table is to be exported for the CSV file
     * @return the String containing the table in a plain text format.
     */
    static String getText(TableModel tm, String columnSeparator, String rowSeparator, boolean csv) {
        Cell[][] cells = tm.getCellArray();
        StringBuilder b = new StringBuilder();
        List<Cell> cache = new ArrayList<Cell>(); // Cells already written; a cell may occupy several positions
        for (int ri = 0; ri < cells.length; ri++) {
            Cell[] row = cells[ri];
            for (int ci = 0; ci < row.length; ci++) {
                Cell c = row[ci];
                // A spanning cell's text is written only at its first position in row order. Its
                // other positions become empty fields but still get separators, so every row keeps
                // its column count.
                if (c != null && !cache.contains(c)) {
                    cache.add(c);
                    String text = c.getText();
                    if (csv && text != null) {
                        text = getCSVCompliantText(text, columnSeparator);
                    }
                    // Null or whitespace-only text leaves the field empty.
                    if (text != null && !text.trim().isEmpty()) {
                        b.append(text);
                    }
                }
                // Separators go only between fields, so a row of n cells gets n-1 separators and
                // no trailing row separator is written.
                if (ci < row.length - 1) {
                    b.append(columnSeparator);
                }
            }
            if (ri < cells.length - 1) {
                b.append(rowSeparator);
            }
        }
        return b.toString();
    }
    
    /**
     * Returns the CSV-compliant text for the given text input and separator, 
     * considering newlines or the given separator to be inside of text the text
     * must be enclosed in quotes. In case there is a quote inside of the String,
     * the text must be enclosed in quotes, as well as in order to escape the
     * quote it must be replaced by a double-quotation.
     * 
     * @param text the text to be escaped
     * @param separator the CSV separator
     * @return the CSV escaped text
     */
    static String getCSVCompliantText(String text, String separator) {
        // Text is quoted if it holds the separator, a line break or a quote. For example, a"b
        // becomes "a""b" and a,b becomes "a,b".
        boolean mustQuote = text.contains(separator) || text.contains("\n") || text.contains("\r");
        // Quote must be doubled
        if (text.contains ("\"")) {
            mustQuote = true;
            text = text.replace("\"", "\"\"");
        }
        if (mustQuote) {
            text = "\"" + text + "\"";
        }
        return text;
    }
}
