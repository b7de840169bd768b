/*
 * Wraps a BulkLoader so it can be fed CSV text: a header line of item IDs is parsed into the int
 * array that starts the load, and every later line goes to loadRecord as a String array. Each
 * input line can be echoed to an "okay" or an "error" writer depending on whether its load
 * succeeded, so callers can rebuild the accepted and rejected rows. When built with a maximum
 * error count, the loader is first wrapped in ErrorLimitedBulkLoader, which hasAborted then
 * consults.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVReader;

public class CSVLoader extends BulkLoader.AbstractDecorator {

	/**
	 * When true, the first line read by loadRecordsFromReader is discarded as a header and copied
	 * to both writers, so each output keeps the header.
	 */
	private boolean skipFirstLine;
	private PrintWriter errorOut;
	private PrintWriter okayOut;

	public CSVLoader(BulkLoader loader) {
		super(loader);
	}

	public CSVLoader(BulkLoader loader, int maxErrors) {
		super(new ErrorLimitedBulkLoader(loader, maxErrors));
	}

	/**
	 * Always false for a loader built without an error limit, because wrapped is then the loader
	 * passed in.
	 */
	public boolean hasAborted() {
		return (wrapped instanceof ErrorLimitedBulkLoader &&
				((ErrorLimitedBulkLoader) wrapped).hasAborted());
	}

	public void setErrorWriter(Writer err) {
		errorOut = (err instanceof PrintWriter) ? (PrintWriter) err : new PrintWriter(err);
	}

	public void setOkayWriter(Writer ok) {
		okayOut = (ok instanceof PrintWriter) ? (PrintWriter) ok : new PrintWriter(ok);
	}

	/**
	 * A header such as "3,7,12" becomes item IDs {3, 7, 12}; a non-numeric cell throws
	 * NumberFormatException before the wrapped load begins.
	 */
	public void beginLoad(Account updateAccount, String firstLine, int expectedNumberOfRows)
			throws Exception {
		CSVReader csv = new CSVReader(firstLine);
		String[] data = csv.readLine();
		csv.close();
		int[] itemIds = new int[data.length];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = Integer.parseInt(data[i]);
		}
		beginLoad(updateAccount, itemIds, expectedNumberOfRows);
	}

	public void beginLoadTest(Account updateAccount, String firstLine) throws Exception {
		CSVReader csv = new CSVReader(firstLine);
		String[] data = csv.readLine();
		csv.close();
		int[] itemIds = new int[data.length];
		for (int i = 0; i < itemIds.length; i++) {
			itemIds[i] = Integer.parseInt(data[i]);
		}
		beginLoadTest(updateAccount, itemIds);
	}

	public boolean loadRecordsFromReader(Reader in) throws IOException {
		CSVReader reader = new CSVReader(in);
		return loadRecordsFromReader(reader);
	}

	public boolean loadRecordsFromReader(CSVReader reader) throws IOException {
		String[] line;
		boolean okay = true;
		if (skipFirstLine) {
			reader.readLine(); // when necessary, skip headerline(itemIds)
			if (okayOut != null) { okayOut.println(reader.getOriginalLine()); }
			if (errorOut != null) { errorOut.println(reader.getOriginalLine()); }
		}
		// getOriginalLine echoes the raw text of the line just parsed, not the split fields; the
		// loop carries on after a failed line, so the result is false if any line failed.
		while ((line = reader.readLine()) != null) {
			if (loadRecord(line)) {
				if (okayOut != null) { okayOut.println(reader.getOriginalLine()); }
			} else {
				okay = false;
				if (errorOut != null) { errorOut.println(reader.getOriginalLine()); }
			}
		}
		// Flushing is needed because the writers may be PrintWriters created here around the
		// caller's Writer; the writers stay open while the reader is closed.
		if (errorOut != null) { errorOut.flush(); }
		if (okayOut != null) { okayOut.flush(); }
		reader.close();
		return okay;
	}

	/**
	 * The header line is consumed here before the records are read, so with skipFirstLine set the
	 * first data line would also be discarded.
	 */
	public boolean loadHeaderAndRecordsFromReader(Account updateAccount, Reader in) throws Exception {
		LineNumberReader reader = new LineNumberReader(in);
		String line = reader.readLine();
		beginLoad(updateAccount, line, 0);
		return loadRecordsFromReader(reader);
	}

	public boolean loadRecordsFromMemory(String lines) throws IOException {
		return loadRecordsFromReader(new StringReader(lines));
	}

	public boolean loadHeaderAndRecordsFromMemory(Account updateAccount, String lines) throws Exception {
		return loadHeaderAndRecordsFromReader(updateAccount, new StringReader(lines));
	}

	public void setSkipFirstLine(boolean skipFirstLine) {
		this.skipFirstLine =skipFirstLine;
	}
}
