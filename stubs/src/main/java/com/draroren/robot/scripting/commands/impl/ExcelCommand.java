/*
 * Stand-in for the Robot host, which can't be had: the host's Excel command, of which the
 * plugin calls only the creation of .xlsx workbooks, handed on to Apache POI.
 */
package com.draroren.robot.scripting.commands.impl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The command working with Excel files.
 */
public class ExcelCommand {

    /**
     * Creates an .xlsx workbook.
     * @param template the workbook to start from or null for a new empty one.
     * @return the workbook.
     * @throws IOException if the template can't be read.
     */
    public static XSSFWorkbook createXLSXWorkbook(InputStream template) throws IOException {
        return template == null ? new XSSFWorkbook() : new XSSFWorkbook(template);
    }
}
