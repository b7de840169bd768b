/*
 * Writes comma-separated records to a PrintWriter one field at a time, quoting any value that
 * holds a quote, comma or newline and doubling its embedded quotes. column counts the fields
 * written on the current line, so every field but the first gets a leading comma, and finishLine
 * ends the line only when something was written. count is a separate tally that callers raise with
 * increaseCount; writing never changes it.
 */
package jp.co.fenritia.insuite.common.csv;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A simple CSV Writer.
 * Usage:
 * <pre>
 * CSVWriter csv = new CSVWriter(new PrintWriter(System.out));
 * csv.writeField("value 1");
 * csv.writeField("value 2");
 * csv.finishLine();
 * </pre>
 * You should explicitly call close to release resources.
 */
public class CSVWriter implements Flushable, Closeable {
    PrintWriter out;
    private int column;
    private int count;
    
    public CSVWriter(Writer out) {
    	this.out = out instanceof PrintWriter ?
    			(PrintWriter)out : new PrintWriter(out);
    }
    
    public void writeLine(Object... line) {
    	// Closing any half-written line first makes the list start a fresh record, and an empty
    	// list writes nothing.
    	finishLine();
    	for (Object element : line) {
    		writeField(element);
    	}
    	finishLine();
    }
    
    public void writeLine(List<?> line) {
    	finishLine();
    	for (Object element : line) {
    		writeField(element);
    	}
    	finishLine();
    }
    
    public void writeField(Object field) {
    	if (column++ > 0) {
    		out.print(',');
    	}
    	String s = (field != null ? field.toString() : "");
    	// For example, a"b is written as "a""b" and x,y as "x,y".
    	if (s.indexOf('"') > -1 || s.indexOf('\n') > -1 || s.indexOf(',') > -1) {
    		s = StringUtils.replace(s, "\"", "\"\"");
    		s = '\"' + s + '\"';
    	}
    	out.print(s);
    }
    
    public void finishLine() {
    	// Without this guard, a second finishLine call would emit an empty line.
    	if (column == 0) return;
    	column = 0;
    	out.println();
    }
    
    @Override
    public void flush() {
    	out.flush();
    }
    
    @Override
    public void close() throws IOException {
    	out.close();
    }
    
    /**
     * カウントを1増やす
     */
    public void increaseCount() {
        count++;
    }
    
    public int getCount() {
        return count;
    }
}
