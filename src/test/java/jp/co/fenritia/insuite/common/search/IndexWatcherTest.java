/*
 * Registers an index worker for the type sample with the container's Indexer, queues two keys,
 * flushes the queue and searches the index with TaskTextFinder. Both keys' text contains apple and
 * only key 1002 adds cherry, so the searches show that each row was indexed with its own text.
 */
package jp.co.fenritia.insuite.common.search;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TreeSet;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.junit.Test;
import org.seasar.framework.container.S2Container;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/** The index queue (TBL_HBK_INDEXER_QUEUE) is drained through the worker registered for its type. */
public class IndexWatcherTest {

	@Test(timeout = 60000)
	public void indexesQueuedRowsThroughTheRegisteredWorker() throws Exception {
		TestServer.start();
		// Index files go under the data directory, in a folder named for the sample type.
		final String dir = Application.getHibikiApplication().getDataDirectory() + "/pcm/index/sample";
		S2Container container = SingletonS2ContainerFactory.getContainer();
		((Indexer) container.getComponent(Indexer.class)).registerIndexWorker(new Indexer.IndexWorker() {
			public Indexable getNextIndexable(DatabaseSession session, final String key, long qdate) {
				return new Indexable() {
					public IndexInfo getIndexInfo() {
						IndexInfo info = new IndexInfo();
						// Key 1002 gets apple cherry, and any other key gets apple banana.
						info.addString("apple " + (key.equals("1002") ? "cherry" : "banana"));
						return info;
					}
					public String getIndexDirname() { return dir; }
					public String getIndexKey() { return key; }
					public Locale getLocale() { return Locale.JAPAN; }
					public String getIndexableType() { return "sample"; }
				};
			}
			public String getIndexType() { return "sample"; }
		});
		IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(), "sample", "1001", 1L);
		IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(), "sample", "1002", 2L);
		((IndexWatcher) container.getComponent(IndexWatcher.class)).flushIndexQueue();
		// TreeSet sorts the keys, so the result does not depend on hit order.
		assertEquals("[1001, 1002]", new TreeSet<Object>(new TaskTextFinder().find("apple")).toString());
		assertEquals("[1002]", new TaskTextFinder().find("cherry").toString());
	}
}
