/*
 * Writes the export as an HTML document. writeHeader opens the page, writes the title and starts
 * the table with its header row, each writeRow call adds one table row, and writeFooter closes the
 * table, body and html. The page is well-formed only when the header comes first, the rows next
 * and the footer last.
 */
package cz.ixvofen.babyfeed.exportdata;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

import cz.ixvofen.babyfeed.R;

/** The export as an HTML page with one table; each child's name is marked with its colour. */
public class HtmlExportTask extends ExportTask {

    public HtmlExportTask(Context context, HashMap<Long, Person> persons, String dateFormat, String timeFormat,
                          int volumeUnit, int weightUnit, int lengthUnit, String temperatureUnitName,
                          String durationFormat, ExportListener listener) {
        super(context, persons, dateFormat, timeFormat, volumeUnit, weightUnit, lengthUnit, temperatureUnitName,
                durationFormat, listener);
    }

    @Override
    protected String getExtension() {
        return "html";
    }

    @Override
    protected void writeHeader(Writer out, String[] columns) throws IOException {
        // The app name is encoded once and fills both the title and the page heading.
        String title = TextUtils.htmlEncode(context.getString(R.string.app_name));
        out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n"
                + "<style>table{border-collapse:collapse}th,td{border:1px solid #999;padding:4px 8px;"
                + "text-align:left;vertical-align:top}th{background:#eee}</style>\n</head>\n<body>\n<h1>"
                + title + "</h1>\n<table>\n<tr>");
        for (String column : columns)
            out.write("<th>" + TextUtils.htmlEncode(column) + "</th>");
        out.write("</tr>\n");
    }

    @Override
    protected void writeRow(Writer out, Person person, String[] cells) throws IOException {
        out.write("<tr>");
        for (int i = 0; i < cells.length; i++) {
            // Only the first cell of a row with a person gets a coloured left border. Masking
            // drops the alpha byte, so colour 0xFF3366CC becomes #3366CC, and %06X keeps leading
            // zeros, so 0x0000FF gives #0000FF.
            String style = (i == 0 && person != null)
                    ? String.format(" style=\"border-left:8px solid #%06X\"", person.color & 0xFFFFFF) : "";
            // Text is escaped before newlines become <br>, so the inserted tags survive while any
            // markup inside a cell shows as plain text.
            out.write("<td" + style + ">" + TextUtils.htmlEncode(cells[i]).replace("\n", "<br>") + "</td>");
        }
        out.write("</tr>\n");
    }

    @Override
    protected void writeFooter(Writer out) throws IOException {
        out.write("</table>\n</body>\n</html>\n");
    }
}
