/*
 * Adds two Lucene documents to a result list whose buffer holds one, so the hits spill to disk.
 * Iterating then must return the stored fields and null for an absent field.
 */
package jp.co.fenritia.insuite.common.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.Test;

public class ContentMapResultDataListTest {

	@Test
	public void hitsSpilledToDiskKeepTheirFieldsAndTheMissingOnes() throws Exception {
		ContentMapResultDataList hits = new ContentMapResultDataList(new String[] { "title", "body" });
		hits.setBufferSize(1);
		Document titled = new Document();
		titled.add(new Field("title", "apple", Field.Store.YES, Field.Index.ANALYZED));
		hits.addDocument(titled);
		titled.add(new Field("body", "banana", Field.Store.YES, Field.Index.ANALYZED));
		// The same Document, now with a body field, is added as the second hit, and the first hit
		// must not pick up that body.
		hits.addDocument(titled);
		List<String> fields = new ArrayList<String>();
		for (ContentMapResultDocument hit : hits) {
			fields.add(hit.getCustomField("title") + "/" + hit.getCustomField("body"));
		}
		hits.close();
		assertEquals("[apple/null, apple/banana]", fields.toString());
	}
}
