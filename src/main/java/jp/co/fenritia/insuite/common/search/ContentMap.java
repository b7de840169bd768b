/*
 * Keeps a full-text index spread over one or more Lucene index directories. It adds, searches,
 * deletes and clears documents keyed by an id field. Documents are built from Indexable.IndexInfo,
 * with text in one tokenized contents field that the CJKAnalyzer-backed query parser searches by
 * default. A search parses the keyword, adds the filter's extra clauses and walks each directory
 * in turn, handing hits to an AbstractFilter that decides what is kept and when to stop. Static
 * init loads system properties and the optional cap on concurrent searches; until it runs,
 * searches are uncapped, and writes and deletes retry while an index is locked.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class ContentMap {
	private static final Log log = LogFactory.getLog(ContentMap.class);

	/**
	 * Name of the tokenized field that holds all searchable text; the keyword parser uses it as
	 * its default field.
	 */
	static final String key_content = "contents";
	/**
	 * Name of the untokenized field holding each document's key, so deletes by key match it
	 * exactly.
	 */
	static final String key_key = "id";

	/**
	 * Index directories, searched and written in order; each entry is replaced in place by
	 * FileUtil.getSafeFile before most uses.
	 */
	private final File[] index;
	private final Analyzer analyzer;

	/**
	 * Writer opens and deletes retry up to MAX_RETRY times, WAIT_LOCK_MILLIS apart, so a locked
	 * index is waited on for about 20 seconds before giving up.
	 */
	static final long WAIT_LOCK_MILLIS = 1000;
	static final int MAX_RETRY = 20;
	/**
	 * Searches retry a failing directory up to MAX_IO_RETRY times, DELAY_IO_RETRY_MILLS apart.
	 */
	static final int DELAY_IO_RETRY_MILLS = 100;
	static final int MAX_IO_RETRY = 3;

	private final QueryParser keywordParser;

	/**
	 * Caps concurrent searches across all instances; null means no cap.
	 */
	private static Semaphore semaphore;
	/**
	 * Lazily cached setting; null until first read.
	 */
	private static Boolean useCompoundFile;

	/**
	 * Reads system.lucene.max-access; a value in 1..10000 creates the semaphore, while a missing
	 * value, one out of range or a read failure only logs and leaves the field as it was.
	 */
	private static void initConcurrentAccessSemaphore() {
		try {
			Integer max = Application.getHibikiApplication().getSystemDefault()
					.getInteger("system.lucene.max-access");
			if (max != null) {
				if (max >= 1 && max <= 10000) {
					semaphore = new Semaphore(max);
					log.info("system.lucene.max-access has been set to " + max);
				} else {
					log.warn("system.lucene.max-access=" + max + " is out of valid range [1..10000], ignored.");
				}
			}
		} catch (Exception e) {
			log.warn("error on system.lucene.max-access in default.xml, ignored.");
		}
	}

	/**
	 * Copies every key of the properties stream into the JVM system properties, then sets up the
	 * search cap and DhktfConverter; a read failure becomes a ContentMapException of type
	 * IOException.
	 */
	public static void init(InputStream prop) {
		try{
			ResourceBundle rb = new PropertyResourceBundle(prop);
			Enumeration kEnum = rb.getKeys();
			while (kEnum.hasMoreElements()) {
				String tempKey = (String) kEnum.nextElement();
				System.setProperty(tempKey ,rb.getString(tempKey));
			}
			initConcurrentAccessSemaphore();
			DhktfConverter.init();
		}catch(IOException e){
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}
	
	protected Analyzer getAnalyzer() {
		return analyzer;
	}

	public ContentMap(File index) {
		this(new File[] { index });
	}

	/**
	 * The analyzer and parser are shared by every search and write on this instance, so indexing
	 * and querying tokenize the same way.
	 */
	public ContentMap(File[] index) {
		this.index = index;
		this.analyzer = new CJKAnalyzer();
		this.keywordParser = new QueryParser(key_content, analyzer);
	}

	/**
	 * Sums maxDoc over existing directories, so documents deleted but not yet merged away are
	 * still counted; a missing directory adds nothing.
	 */
	public int size() {
		try {
			int size = 0;
			for (int i = 0; i < index.length; i++) {
				IndexReader reader = null;
				try {
					index[i] = FileUtil.getSafeFile(index[i]);
					boolean indexExists = IndexReader.indexExists(index[i]);
					if (indexExists) {
						reader = IndexReader.open(index[i]);
						size += reader.maxDoc();
					}
				} finally {
					if (reader != null) reader.close();
				}
			}
			return size;
		} catch (IOException e) {
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}

	/**
	 * The first call reads system.lucene.compoundFileFormat; a failed read falls back to false,
	 * and that value is cached too, so the setting is not read again.
	 */
	static boolean useCompoundFile() {
		if (useCompoundFile != null) return useCompoundFile;
		try {
			useCompoundFile =
					Application.getHibikiApplication().getSystemDefault()
							.getBoolean("system.lucene.compoundFileFormat", false);
		} catch (Exception e) {
			log.error("failed to check system.lucene.compoundFileFormat, using false", e);
		}
		if (useCompoundFile == null) useCompoundFile = false;
		return useCompoundFile;
	}

	/**
	 * Opens a writer on each directory, creating an empty index where none exists, and merges its
	 * segments; the writer is closed even when optimizing fails.
	 */
	public void optimize() {
		try {
			for (int i = 0; i < index.length; i++) {
				IndexWriter writer = null;
				try {
					index[i] = FileUtil.getSafeFile(index[i]);
					boolean create = !IndexReader.indexExists(index[i]);
					writer = new IndexWriter(index[i], analyzer, create);
					writer.setUseCompoundFile(useCompoundFile());
					writer.optimize();
				} finally {
					if (writer != null) writer.close();
				}
			}
		} catch (IOException e) {
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}

	/**
	 * Opens every directory to count, so it costs as much as size().
	 */
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Runs the search once and copies every hit into a buffered result list restricted to
	 * columnsToSelect.
	 */
	private <T> ContentMapResultDataList _get(String key,
	                                          final AbstractFilter<T> filter,
	                                          final boolean usingAND,
	                                          final String[] columnsToSelect) {
		Query query = makeQuery(key, usingAND, filter.getBooleanClauses());

		final ContentMapResultDataList realResult = new ContentMapResultDataList(columnsToSelect);
		{
			try {
				// Buffer size comes from system.lucene.buffer-size-of-hits, and is 5000 when that
				// setting is missing or unreadable.
				int bufferSize =
						Application.getHibikiApplication().getSystemDefault()
								.getInt("system.lucene.buffer-size-of-hits", 5000);
				realResult.setBufferSize(bufferSize);
			} catch (Exception e) {
				realResult.setBufferSize(5000);
				log.warn("Cannot get setting of system.lucene.buffer-size-of-hits, use default 5000.");
			}
		}

		long start = System.currentTimeMillis();

		// The wrapper's processInto adds each document and returns false, so processInto's own
		// limit check never fires and its returned set stays empty; all hits are copied, while the
		// TooManyHits check still uses the caller's luceneLimit and luceneMax.
		processInto(query, key, new AbstractFilter<Object>() {

			protected Prohibit[] getProhibits() {
				return null;
			}

			protected Require[] getRequires() {
				return null;
			}

			protected WhereIn[] getWhereIns() {
				return null;
			}

			BooleanClause[] getBooleanClauses() {
				return filter.getBooleanClauses();
			}

			public boolean processInto(Collection<? super Object> results, Document doc) {
				realResult.addDocument(doc);
				return false;
			}

			public int luceneLimit() {
				return filter.luceneLimit();
			}

			public int luceneMax() {
				return filter.luceneMax();
			}

		});

		long allDone = System.currentTimeMillis();
		if (log.isTraceEnabled()) log.trace("copy to memory took " + (allDone - start) + " ms (includes search time)");
		return realResult;
	}

	/**
	 * Filters the buffered hits in score order into an insertion-ordered set; each hit the filter
	 * accepts counts toward limit(), where 0 means unlimited.
	 */
	private  <T> Set<T> get(String key,  AbstractFilter<T> filter,  boolean usingAND,  String[] columnsToSelect) {
			ContentMapResultDataList hits = _get(key, filter, usingAND, columnsToSelect);
			if (hits.isEmpty()) return Collections.emptySet();

			LinkedHashSet<T> ret = new LinkedHashSet<T>();

			long start = System.currentTimeMillis();

			try{
				if (filter instanceof ContentMapResultDocumentSupport) {
					ContentMapResultDocumentSupport<T> f = (ContentMapResultDocumentSupport<T>) filter;
					int j = 0;
					for (ContentMapResultDocument doc : hits) {
						j++;
						// j is 1-based, so j < hits.size() means hits remain unseen: with limit 10
						// and 50 hits, reaching 10 kept at j = 20 flags the request with
						// fullTextSearch_over_max-filtered.
						if (f.processInto(ret, doc)) {
							if (filter.limit() == 0 || ret.size() < filter.limit()) continue;
							else {
								if (j < hits.size()) {
									HttpServletRequest req = SessionValidator.getRequestContext();
									if (req != null) req.setAttribute("fullTextSearch_over_max-filtered", true);
								}
								break;
							}
						}
					}
				} else {
					int j = 0;
					for (ContentMapResultDocument doc: hits) {
						j++;
						Document limitedDoc = new Document();
						// Rebuilds a Document holding only the selected columns, matched by
						// position i, for filters that read Lucene documents.
						for (int i = 0; i < columnsToSelect.length; i++) {
							limitedDoc.add(new Field(columnsToSelect[i], doc.getCustomField(i), Field.Store.YES, Field.Index.TOKENIZED));
						}
						if (filter.processInto(ret, limitedDoc)) {
							if (filter.limit() == 0 || ret.size() < filter.limit()) continue;
							else {
								if (j < hits.size()) {
									HttpServletRequest req = SessionValidator.getRequestContext();
									if (req != null) req.setAttribute("fullTextSearch_over_max-filtered", true);
								}
								break;
							}
						}
					}
				}
			}finally{
				// The buffered list is closed even when a filter throws.
				hits.close();
			}

			long allDone = System.currentTimeMillis();
			if (log.isTraceEnabled()) log.trace("filtering took " + (allDone - start) + " ms, keeping " + ret.size());

			return ret;
	}

	/**
	 * Returns null for a null or empty key, which processInto turns into an empty set; otherwise
	 * the keyword part is required and the filter's clauses are appended unchanged.
	 */
	private Query makeQuery(String key, boolean usingAND, final BooleanClause[] filterBooleanClauses) {
		BooleanQuery query = new BooleanQuery();
		if (key == null || key.length() == 0) return null;

		key = sanitizeKeyWord(key);

		// The shared parser is mutated per call, so it is locked while the AND/OR choice is set
		// and the key is parsed.
		try {
			Query kquery;
			synchronized (keywordParser) {
				keywordParser.setDefaultOperator(usingAND ? QueryParser.AND_OPERATOR : QueryParser.OR_OPERATOR);
				kquery = keywordParser.parse(key);
			}
			query.add(kquery, BooleanClause.Occur.MUST);
		} catch (org.apache.lucene.queryParser.ParseException e) {
			log.warn("Lucene parse exception for keyword " + key);
			// A malformed keyword is logged and rethrown as type ParseException.
			throw new ContentMapException(e, ContentMapException.ParseException);
		}
		setAdditionalBooleanClauses(query, filterBooleanClauses);

		if (log.isDebugEnabled()) log.debug("query = " + query.toString(key_content));
		return query;
	}

	/**
	 * Searches each directory in turn into one shared set, so limit() counts results across all
	 * directories; a directory whose attempts keep failing with IOException is given up after
	 * MAX_IO_RETRY tries while the rest are still searched.
	 */
	private <T> Set<T> processInto(Query query, String key,
	                               AbstractFilter<T> f) {
		if (query == null) return Collections.emptySet();

		LinkedHashSet<T> ret = new LinkedHashSet<T>();

		for (int i = 0; i < index.length; i++) {
			int retry = 0;
			while (retry < MAX_IO_RETRY) {
				IndexReader reader = null;
				IndexSearcher searcher = null;
				boolean acquired = false;
				try {
					if (retry > 0) {
						// Only retries re-resolve the directory path.
						index[i] = FileUtil.getSafeFile(index[i]);
						if (log.isInfoEnabled()) log.info(String.format("Lucene retry on keyword \"%s\", %d time(s).", key, retry));
					}
					boolean indexExists = IndexReader.indexExists(index[i]);
					if (indexExists) {
						long started = System.currentTimeMillis();

						if (semaphore != null) {
							// tryAcquire does not wait: when all permits are taken the search
							// fails at once with TooManyAccessException, which is not an
							// IOException and so is not retried.
							acquired = semaphore.tryAcquire();
							if (!acquired) {
								String reason = "too many full text search at the same time, ignored.";
								if (log.isInfoEnabled()) log.info(reason);
								throw new ContentMapException(reason, ContentMapException.TooManyAccessException);
							}
						}

						reader = IndexReader.open(index[i]);

						searcher = new IndexSearcher(reader);

						// Lucene returns at most luceneMax() top hits, while totalHits still
						// counts all matches.
						TopDocs topDocs = searcher.search(query, null, f.luceneMax());
						ScoreDoc[] scoreDocs = topDocs.scoreDocs;

						long searchDone = System.currentTimeMillis();
						if (log.isTraceEnabled())
							log.trace("Search for " + key + " took " + (searchDone - started) + " ms, total " +
									topDocs.totalHits + " hits, returned " + scoreDocs.length + " hits");

						// More returned hits than luceneLimit aborts the whole search rather than
						// truncating it.
						if (scoreDocs.length > f.luceneLimit())
							throw new ContentMapException("more than the allowable " + f.luceneLimit() + " hits for " + query + " : " + scoreDocs.length,
									ContentMapException.TooManyHitsException);
						// Flags the request when matches were cut off at luceneMax.
						if (topDocs.totalHits > f.luceneMax()) {
							HttpServletRequest req = SessionValidator.getRequestContext();
							if (req != null) req.setAttribute("fullTextSearch_over_max-results", true);
						}
						for (int j = 0; j < scoreDocs.length; j++) {
							Document doc = searcher.doc(scoreDocs[j].doc);
							if (f.processInto(ret, doc)) {
								if (f.limit() == 0 || ret.size() < f.limit()) continue;
								else {
									// Unlike the buffered path, j is 0-based here, hence the
									// length - 1 bound.
									if (j < scoreDocs.length - 1) {
										HttpServletRequest req = SessionValidator.getRequestContext();
										if (req != null) req.setAttribute("fullTextSearch_over_max-filtered", true);
									}
									// The break leaves only this directory's loop; the next
									// directory is still searched, and its first accepted hit
									// stops it again because ret is already at the limit.
									break;
								}
							}
						}
					}
					// Success, or a directory with no index, ends the retry loop.
					break;
				} catch (IOException ioe) {
					if (log.isInfoEnabled()) log.info(String.format("Lucene IO error on keyword \"%s\"", key), ioe);
					retry++;
					try {
						Thread.sleep(DELAY_IO_RETRY_MILLS);
					} catch (InterruptedException e) {
						// interruption does not stop the retries
						Thread.currentThread().interrupt();
					}
				} finally {
					if (searcher != null)
						try {
							searcher.close();
						} catch (Exception e) {
							log.warn("failed to close Lucene searcher", e);
						}
					if (reader != null)
						try {
							reader.close();
						} catch (Exception e) {
							log.warn("failed to close Lucene reader", e);
						}
					// The permit is released only if this attempt took one, so a failed tryAcquire
					// does not over-release.
					if (semaphore != null && acquired) {
						semaphore.release();
					}
				}
			}
			if (retry == MAX_IO_RETRY && log.isInfoEnabled())
				log.warn(String.format("Lucene max retried %d times on keyword \"%s\" and all failure, abandon.", MAX_IO_RETRY, key));
		}

		return ret;
	}

	/**
	 * A null or empty key returns an empty set without touching the index; filters supporting
	 * ContentMapResultDocument go through the buffered path with their required custom fields,
	 * others get Lucene documents straight from the searcher.
	 */
	public <T> Set<T> get(String key,
	                      AbstractFilter<T> f,
	                      boolean usingAND) {

		if (key == null || key.length() == 0) return Collections.emptySet();

		if (f instanceof ContentMapResultDocumentSupport) {
			return get(key, f, usingAND,
					((ContentMapResultDocumentSupport) f).getRequiredCustomFields());
		}
		else {
			Query query = makeQuery(key, usingAND, f.getBooleanClauses());
			return processInto(query, key, f);
		}
	}

	/**
	 * Escapes + and - so the parser reads them as literal characters rather than required or
	 * prohibited markers, trims via StringUtil.wtrim, and turns ideographic spaces into ASCII
	 * spaces so they separate terms.
	 */
	private String sanitizeKeyWord(String key) {
		if (key == null) return null;
		if (key.length() == 0) return key;
		key = StringUtils.replace(key, "+", "\\+");
		key = StringUtils.replace(key, "-", "\\-");
		key = StringUtil.wtrim(key);
		key = key.replace((char) 0x20, (char) 0x20);  //半角スペース 全角スペース
		key = key.replace((char) 0x3000, (char) 0x20);
		return key;
	}

	private void setAdditionalBooleanClauses(BooleanQuery query, BooleanClause[] booleanClauses) {
		// Null clauses or a null query add nothing.
		if (booleanClauses == null || query == null) return;
		for (BooleanClause booleanClause : booleanClauses) {
			query.add(booleanClause);
		}
	}

	/**
	 * Adds the key untokenized, then the custom fields, then each non-null string value and the
	 * extracted text of each repository file under the contents field; a RuntimeException stops
	 * building and is logged, and the partly built document is still returned and indexed.
	 */
	protected static Document getDocumentForIndexable(String key, Indexable.IndexInfo info) {
		Document doc = new Document();
		long started = System.currentTimeMillis();
		try {
			doc.add(new Field(key_key, key, Field.Store.YES, Field.Index.UN_TOKENIZED));

			Field[] fields = info.getCustomFields();
			for (int i = 0; fields != null && i < fields.length; i++) {
				doc.add(fields[i]);
			}

			String[] values = info.getStringIndexArray();
			if (values != null)
				for (String value : values) {
					if (value != null)
						doc.add(new Field(key_content, value, Field.Store.YES, Field.Index.TOKENIZED));
				}

			String[] repositoryFileIds = info.getRepositoryFileIdIndexArray();
			if (repositoryFileIds != null) {
				for (String fileId : repositoryFileIds) {
					try {
						// Reader-based fields are tokenized but not stored, so file text is
						// searchable but not readable from hits; a failed extraction skips only
						// that file.
						Reader reader = getFenteroReader(fileId);
						if (reader != null) doc.add(new Field(key_content, reader));
					} catch (ClassNotFoundException e) {
						log.error(String.format("Failed to extract fentero plain text for %s, ignored.", fileId), e);
					} catch (NoSuchMethodException e) {
						log.error(String.format("Failed to extract fentero plain text for %s, ignored.", fileId), e);
					} catch (IllegalAccessException e) {
						log.error(String.format("Failed to extract fentero plain text for %s, ignored.", fileId), e);
					} catch (InvocationTargetException e) {
						log.error(String.format("Failed to extract fentero plain text for %s, ignored.", fileId), e);
					}
				}
			}
		} catch (RuntimeException e) {
			log.fatal("RuntimeException has occurred during the indexing of " + key, e);
		}
		if (log.isTraceEnabled()) log.trace("took " + (System.currentTimeMillis() - started) + " ms to index " + key);
		return doc;
	}

	/**
	 * Builds the document once and adds it to every directory; a null info adds nothing.
	 */
	public void put(String key, Indexable.IndexInfo info) {
		if (info == null) return;

		Document doc = getDocumentForIndexable(key, info);
		try {
			log.trace("ContentMap::put start for " + key);
			for (int i = 0; i < index.length; i++) {
				IndexWriter writer = null;
				try {
					int r;
					// On IOException, such as a held write lock, waits WAIT_LOCK_MILLIS and
					// retries; r reaches 0 only when all MAX_RETRY opens failed.
					for (r = MAX_RETRY; r > 0; r--) {

						try {
							index[i] = FileUtil.getSafeFile(index[i]);
							boolean create = !IndexReader.indexExists(index[i]);
							writer = new IndexWriter(index[i], analyzer, create);
							break;
						} catch (IOException e) {
							log.error("Lucene trouble!", e);
							Thread.sleep(WAIT_LOCK_MILLIS);
							log.trace("wait write.lock : " + index[i]);
						}
					}

					if (0 < r) {
						writer.setUseCompoundFile(useCompoundFile());
						writer.addDocument(doc);
						log.trace("added indexable " + key + " to index " + index[i].getAbsolutePath());

						// occasionally optimize the index after adding
						if (RandomUtils.nextInt(1000) == 237) {
							if (IndexWatcher.FailOverConfig.isOptimizeEnabled()) {
								try {
									log.info("Starting optimize Lucene index " + index[i].getAbsolutePath());
									writer.optimize();
									log.info("Finished optimize Lucene index " + index[i].getAbsolutePath());
								} catch (Exception e) {
									log.error("Failed optimize Lucene index " + index[i].getAbsolutePath(), e);
								}
							} else {
								log.info("Lucene optimize disabled.");
							}
						}
					} else {
						throw new ContentMapException("Too many lucene troubles, abort after" + MAX_RETRY + " attempts");
					}
				} catch (InterruptedException e) {
					log.error("write.lock interrupted", e);
					throw new ContentMapException(e, ContentMapException.InterruptedException);
				} finally {
					// Closing the writer commits the added document; a close failure surfaces as
					// type IOException.
					if (writer != null) writer.close();
				}
			}
		} catch (IOException e) {
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}

	/**
	 * Loads the helper class by name and calls its static extractFenteroText through reflection;
	 * null text yields a null reader, which the caller skips.
	 */
	public static Reader getFenteroReader(String repositoryFileId)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class cls = ClassUtils.getClass("jp.co.fenritia.insuite.smartcab.helper.CABHelper");
		char[] data = (char[]) MethodUtils.invokeStaticMethod(cls, "extractFenteroText", repositoryFileId);
		if (data != null) {
			return new CharArrayReader(data);
		}
		else return null;
	}

	public void remove(MarkedForDelete marked) {
		remove(new MarkedDeleter(marked));
	}

	public void remove(String key) {
		remove(new KeyDeleter(key));
	}

	public void remove(Collection<String> keys) {
		remove(new MultipleKeyDeleter(keys));
	}

	/**
	 * Opens a reader per existing directory and runs the deleter through it, retrying the whole
	 * deleter on IOException; deletions are written when the reader closes in finally, and
	 * exhausted retries throw a ContentMapException with type 0.
	 */
	private void remove(Deleter deleter) {

		try {
			for (int i = 0; i < index.length; i++) {
				IndexReader reader = null;
				try {
					index[i] = FileUtil.getSafeFile(index[i]);
					boolean indexExists = IndexReader.indexExists(index[i]);
					if (indexExists) {
						reader = IndexReader.open(index[i]);
						int r;
						for (r = MAX_RETRY; r > 0; r--) {
							try {
								deleter.runUsing(reader);
								break;
							} catch (IOException e) {
								Thread.sleep(WAIT_LOCK_MILLIS);
								log.debug("wait write.lock : " + index[i]);
							}
						}

						if (0 == r) throw new ContentMapException();
					}
				} catch (InterruptedException e) {
					log.error("write.lock interrupted", e);
					throw new ContentMapException(e, ContentMapException.InterruptedException);
				} finally {
					if (reader != null) reader.close();
				}
			}
		} catch (IOException e) {
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}

	private interface Deleter {
		void runUsing(IndexReader reader) throws IOException;
	}

	/**
	 * Deletes every document hit by any of the marked queries; a single failed delete is logged
	 * and the rest continue.
	 */
	private final class MarkedDeleter implements Deleter {
		private final MarkedForDelete filter;

		public MarkedDeleter(MarkedForDelete filter) {
			this.filter = filter;
		}

		public void runUsing(final IndexReader reader) throws IOException {
			IndexSearcher searcher = new IndexSearcher(reader);
			BooleanQuery[] bqueries = filter.getBooleanQueries();
			for (BooleanQuery bquerie : bqueries) {
				searcher.search(bquerie, new HitCollector() {
					public void collect(int d, float s) {
						try {
							reader.deleteDocument(d);
						} catch (IOException e) {
							log.error("failed to delete Lucene document " + d, e);
						}
					}
				});
				if (log.isTraceEnabled()) log.trace("deleted for query " + bquerie.toString());
			}
		}
	}

	private final class KeyDeleter implements Deleter {
		private final String key;

		private KeyDeleter(String key) {
			this.key = key;
		}

		public void runUsing(IndexReader reader) throws IOException {
			Term term = new Term(key_key, key);
			reader.deleteDocuments(term);
			log.trace("deleted key " + key);
		}
	}

	private static final class MultipleKeyDeleter implements Deleter {
		Collection<String> keys;

		private MultipleKeyDeleter(Collection<String> keys) {
			this.keys = keys;
		}

		/**
		 * A retry after IOException starts again from the first key.
		 */
		public void runUsing(IndexReader reader) throws IOException {
			for (String key : keys) {
				reader.deleteDocuments(new Term(key_key, key));
				log.trace("deleted key " + key);
			}
		}
	}

	/**
	 * Marks every live document number from 0 to maxDoc - 1 deleted in each existing directory,
	 * leaving the directories in place; retries and reader closing work as in remove.
	 */
	public void clear() {

		try {
			for (int i = 0; i < index.length; i++) {
				IndexReader reader = null;
				try {
					index[i] = FileUtil.getSafeFile(index[i]);
					boolean indexExists = IndexReader.indexExists(index[i]);
					if (indexExists) {
						reader = IndexReader.open(index[i]);
						int r;
						for (r = MAX_RETRY; r > 0; r--) {
							try {
								for (int j = 0; j < reader.maxDoc(); j++) {
									if (!reader.isDeleted(j)) reader.deleteDocument(j);
								}
								break;
							} catch (IOException e) {
								Thread.sleep(WAIT_LOCK_MILLIS);
								log.debug("wait write.lock : " + index[i]);
							}
						}

						if (0 == r) throw new ContentMapException();
					}
				} catch (InterruptedException e) {
					log.error("write.lock interrupted", e);
					throw new ContentMapException(e, ContentMapException.InterruptedException);
				} finally {
					if (reader != null) reader.close();

				}
			}
		} catch (IOException e) {
			throw new ContentMapException(e, ContentMapException.IOException);
		}
	}


}
