/*
 * Collects result documents in memory and, once bufferSize of them pile up, appends them to a
 * temporary file, so a large result set need not sit in the heap all at once. add and addDocument
 * fill the list, and flush drains it to disk while counting spilled documents in storedSize.
 * iterator either hands back the in-memory list directly or finishes the file and streams it back
 * one chunk at a time through populate and readObject. writeObject and readObject both walk the
 * same schema array, so the file can only be read back through this instance. setBufferSize must
 * be called before adding, because at its default of 0 each add spills at once.
 */
package jp.co.fenritia.insuite.common.search;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.document.Document;

/**
 * Keeps documents in memory until bufferSize is reached, then writes them to a temp file. Each is
 * stored as one flag and UTF string per schema field, in schema order. Reading back goes in
 * chunks of bufferSize.
 */
class ContentMapResultDataList implements Iterable<ContentMapResultDocument> {
	/**
	 * Stream buffer size for both the writer and the reader of the temp file: 256*256 = 65,536
	 * bytes.
	 */
	private static final int BUFFER_SIZE = 256 * 256;

	/**
	 * Documents not yet spilled; cleared after every flush.
	 */
	private final List<ContentMapResultDocument> list = Lists.newArrayList();
	/**
	 * Number of documents already written to the temp file; size() adds the in-memory list to it.
	 */
	private int storedSize;
	/**
	 * Created lazily by the first flush; stays null while nothing has spilled.
	 */
	private File tempFile;
	private DataOutputStream writer;
	private DataInputStream reader;

	private int bufferSize;
	private final String[] schema;

	/**
	 * Create new instance of memory data list
	 */
	ContentMapResultDataList(String[] schema) {
		this.schema = schema;
	}

	void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public Iterator<ContentMapResultDocument> iterator() {
		// Nothing spilled yet, so the in-memory list is the whole result and no file work is
		// needed.
		if (0 == storedSize) {
			return list.iterator();
		}

		// Spills the remaining documents and closes the writer so the reader below sees every byte
		// that was written.
		flush();
		closeWriter();

		if ((null != tempFile) && tempFile.exists()) {
			try {
				// A reader left by an earlier iteration is closed first, so each call to iterator
				// starts again from the beginning of the file.
				closeReader();
				reader = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile), BUFFER_SIZE));
				return new Iterator<ContentMapResultDocument>() {
					// Loaded lazily in hasNext, so callers must call hasNext before next; with
					// bufferSize 100 and 250 documents stored it loads chunks of 100, 100 and 50,
					// and the fourth load comes back empty and marks the file as exhausted.
					Iterator<ContentMapResultDocument> it = null;
					boolean fileExausted = false;

					@Override
					public boolean hasNext() {
						if ((null == it) || (!it.hasNext() && !fileExausted)) {
							List<ContentMapResultDocument> localList;
							try {
								localList = populate();
							} catch (IOException e) {
								throw new RuntimeException("read object file " + tempFile.getAbsolutePath() + " error: ", e);
							} catch (ClassNotFoundException e) {
								throw new RuntimeException("read object file " + tempFile.getAbsolutePath() + " error: ", e);
							}
							if ((localList == null) || localList.isEmpty()) {
								fileExausted = true;
								return false;
							}
							it = localList.iterator();
						}
						return it.hasNext();
					}

					@Override
					public ContentMapResultDocument next() {
						return it.next();
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException("remove() method is not implemented for " + getClass().getName());
					}
				};
			} catch (IOException e) {
				throw new RuntimeException("open temporary file " + tempFile.getAbsolutePath() + " error", e);
			}
		}
		// Reached only when documents were counted as spilled but the temp file no longer exists;
		// the caller then gets null instead of an iterator.
		return null;
	}

	boolean add(ContentMapResultDocument obj) {
		boolean ret = list.add(obj);
		// With bufferSize 500 the 500th add triggers a spill and leaves the list empty again.
		if (list.size() >= bufferSize) {
			flush();
		}
		return ret;
	}

	private void closeReader() {
		IOUtils.closeQuietly(reader);
		reader = null;
	}

	void closeWriter() {
		IOUtils.closeQuietly(writer);
		writer = null;
	}

	void close() {
		closeReader();
		closeWriter();
		// Streams are closed before the file is deleted; the counters are reset so size() reports
		// 0 afterwards.
		FileUtils.deleteQuietly(tempFile);
		tempFile = null;
		storedSize = 0;
		list.clear();
	}

	private void flush() {
		if (list.isEmpty()) {
			return;
		}

		// The first spill creates the file and writer; later spills append through the same open
		// writer.
		if (0 == storedSize) {
			try {
				tempFile = File.createTempFile("memory-", ".dat");
				writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile), BUFFER_SIZE));
			} catch (IOException e) {
				throw new RuntimeException("temporary file " + String.valueOf(tempFile) + " not writable", e);
			}
		}

		for (ContentMapResultDocument d : list) {
			try {
				writeObject(d);
			} catch (IOException e) {
				throw new RuntimeException("failed to write temporary file " + tempFile.getAbsolutePath(), e);
			}
		}

		try {
			// Pushes the buffered bytes to disk before the counters change, so the file holds
			// every document counted in storedSize.
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException("failed to write temporary file " + tempFile.getAbsolutePath(), e);
		}

		storedSize += list.size();
		list.clear();
	}

	private List<ContentMapResultDocument> populate() throws IOException, ClassNotFoundException {
		// A null here is treated by hasNext the same as an empty chunk: end of data.
		if ((null == tempFile) || !tempFile.exists() || (0 == storedSize)) {
			return null;
		}

		List<ContentMapResultDocument> localList = Lists.newArrayList();
		// Reads at most bufferSize documents, which bounds memory per chunk the same way add
		// bounds it while writing.
		for (int index = 0; index < bufferSize; index++) {
			try {
				// readObject never returns null; the end of the data shows up as an EOFException
				// from readBoolean.
				ContentMapResultDocument obj = readObject();
				if (obj != null) {
					localList.add(obj);
				} else {
					break;
				}
			} catch (EOFException eofException) {
				break;
			}
		}

		return localList;
	}

	private ContentMapResultDocument readObject() throws IOException {
		ContentMapResultDocument d = new ContentMapResultDocument(schema);
		for (int i = 0, l = schema.length; i < l; i++) {
			// Per field, a presence flag and then, only when it is true, the UTF string; this must
			// mirror writeObject exactly, or every later field is misread.
			d.setCustomField(i, reader.readBoolean() ? reader.readUTF() : null);
		}
		return d;
	}

	/**
	 * Each field is a flag telling whether it is present, then its value. writeUTF throws on
	 * strings over 65535 encoded bytes, so spilled fields must be within that size.
	 */
	private void writeObject(ContentMapResultDocument d) throws IOException {
		for (int i = 0, l = schema.length; i < l; i++) {
			// An absent field costs one boolean byte, and readObject restores it as null.
			writer.writeBoolean(d.getCustomField(i) != null);
			if (d.getCustomField(i) != null) {
				writer.writeUTF(d.getCustomField(i));
			}
		}
	}

	/**
	 * Counts spilled and in-memory documents together, so the total is right before and after a
	 * flush.
	 */
	int size() {
		return storedSize + list.size();
	}

	boolean isEmpty() {
		return 0 == size();
	}

	File getTempFile() {
		return tempFile;
	}

	public void addDocument(Document doc) {
		ContentMapResultDocument d = new ContentMapResultDocument(schema);
		// Copies each schema field by name from the Lucene document; a field the document lacks
		// stays null.
		for (int i = 0, l = schema.length; i < l; i++) {
			d.setCustomField(i, doc.get(schema[i]));
		}
		// Goes through add, so converting a document may trigger a spill to disk.
		add(d);
	}
}
