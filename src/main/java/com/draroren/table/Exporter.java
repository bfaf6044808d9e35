package com.draroren.table;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Instances of this class export a list of table models to a file.
 */
interface Exporter {
    
    /**
     * Export the <code>tables</code> to the <code>destination</code> file.
     * @param tableList The list of TableModel objects to export.
     * @param tables a list of tables that should be exported (1..n) or null to export all tables.
     * @param destination The destination file.
     * @throws IOException I/O Error.
     */
    void export(List<TableModel> tableList, int[] tables, File destination) throws IOException;
        
}
