/*
 * Turns the header and each record row from ExportTask into one CSV line, with cells joined by
 * commas and the line ended by CRLF. Only cells that contain a comma, double quote, CR or LF are
 * quoted. It writes no footer and takes every format and unit setting from the base class.
 */
package cz.ixvofen.babyfeed.exportdata;

import android.content.Context;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/** The export as comma-separated values: a header line, then a line a record. */
public class CsvExportTask extends ExportTask {

    public CsvExportTask(Context context, HashMap<Long, Person> persons, String dateFormat, String timeFormat,
                         int volumeUnit, int weightUnit, int lengthUnit, String temperatureUnitName,
                         String durationFormat, ExportListener listener) {
        super(context, persons, dateFormat, timeFormat, volumeUnit, weightUnit, lengthUnit, temperatureUnitName,
                durationFormat, listener);
    }

    @Override
    protected String getExtension() {
        return "csv";
    }

    @Override
    protected void writeHeader(Writer out, String[] columns) throws IOException {
        writeLine(out, columns);
    }

    @Override
    protected void writeRow(Writer out, Person person, String[] cells) throws IOException {
        writeLine(out, cells);
    }

    @Override
    protected void writeFooter(Writer out) {
    }

    /**
     * Cells are written as given; writeRow ignores its person argument, so a missing person shows
     * only as the empty first cell.
     */
    private static void writeLine(Writer out, String[] cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) out.write(',');
            out.write(quote(cells[i]));
        }
        out.write("\r\n");
    }

    /** A cell with a comma, quote or line break is quoted, its quotes doubled. */
    private static String quote(String cell) {
        // A cell must not be null, as indexOf would throw; e.g. say "hi" becomes "say ""hi"""
        // wrapped in quotes.
        if (cell.indexOf(',') < 0 && cell.indexOf('"') < 0 && cell.indexOf('\n') < 0 && cell.indexOf('\r') < 0)
            return cell;
        return '"' + cell.replace("\"", "\"\"") + '"';
    }
}
