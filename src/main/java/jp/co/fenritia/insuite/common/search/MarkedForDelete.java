/*
 * Collects delete conditions for one index directory and turns them into Lucene BooleanQueries.
 * Single field=value terms are all required. Each value list becomes OR groups, split so that
 * singles plus one group stay within TERM_LIMIT clauses. getBooleanQueries ANDs the singles with
 * each group.
 */
package jp.co.fenritia.insuite.common.search;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 *
 * 削除対象を指定し自動的にBooleanQueryを生成するファクトリクラス。
 *
 */
public class MarkedForDelete {

	/**
	 * Thrown when singles has reached TERM_LIMIT, or once a value group has filled.
	 */
	static public class NoVacancyForSingleException extends Exception {
		private static final long serialVersionUID = -450914173845735079L;
	}

	private final String indexDirname;

	/**
	 * インデクス格納ディレクトリを指定する。
	 * @param indexDirname	インデクス格納ディレクトリ
	 */
	public MarkedForDelete(String indexDirname) {
		this.indexDirname = indexDirname;
	}

	/**
	 * Half the BooleanQuery clause limit, read when the object is constructed.
	 */
	private final int TERM_LIMIT = BooleanQuery.getMaxClauseCount() / 2;

	/**
	 * Set once any value group fills its vacancy; more singles would then push singles plus a
	 * group past TERM_LIMIT.
	 */
	private boolean no_more_singles = false;

	/**
	 * 削除対象の項目を追加する。
	 * @param key フィールド名
	 * @param value 値
	 * @return 追加されたMarkedForDeleteオブジェクト
	 * @throws NoVacancyForSingleException
	 */
	public MarkedForDelete addCondition(String key, String value) throws NoVacancyForSingleException {
		if (no_more_singles || TERM_LIMIT <= singles.getClauses().length) {
			throw new NoVacancyForSingleException();
		}
		singles.add(termQuery(key, value), BooleanClause.Occur.MUST);
		return this;
	}

	private final BooleanQuery singles = new BooleanQuery();

	/**
	 * 削除対象の項目とその選択項目を追加する。
	 * @param key フィールド名
	 * @param values 選択項目
	 * @return 追加されたMarkedForDeleteオブジェクト
	 */
	public MarkedForDelete addCondition(String key, Collection<?> values) {
		if (null == values || values.isEmpty()) {
			return this;
		}

		BooleanQuery bq = addMultipleBooleanQuery();
		// Example: if TERM_LIMIT is 512 and there are 2 singles, vacancy is 510, and 1000 values
		// split into groups of 510 and 490.
		int vacancy = TERM_LIMIT - singles.getClauses().length;
		int count = 0;

		for (Object o : values) {
			String value = o.toString();

			bq.add(termQuery(key, value), BooleanClause.Occur.SHOULD);
			if (++count >= vacancy) {
				no_more_singles = true;
				bq = addMultipleBooleanQuery();
				count = 0;
			}
		}

		return this;
	}

	private final ArrayList<BooleanQuery> multiples = new ArrayList<BooleanQuery>();

	private BooleanQuery addMultipleBooleanQuery() {
		BooleanQuery bq = new BooleanQuery();
		multiples.add(bq);
		return bq;
	}

	private TermQuery termQuery(String key, String value) {
		return new TermQuery(new Term(key, value));
	}

	/**
	 * With no value groups, singles alone is returned; with no conditions at all, that is an empty
	 * BooleanQuery.
	 */
	protected BooleanQuery[] getBooleanQueries() {
		BooleanQuery[] _multiples = new BooleanQuery[multiples.size()];
		int i = 0;
		for (BooleanQuery bq : multiples) {
			BooleanQuery nbq = new BooleanQuery();
			if (singles.getClauses().length > 0) {
				nbq.add(singles, BooleanClause.Occur.MUST);
			}
			nbq.add(bq, BooleanClause.Occur.MUST);
			_multiples[i++] = nbq;
		}

		BooleanQuery[] bqs = null;
		if (multiples.size() == 0) {
			bqs = new BooleanQuery[] { singles };
		} else {
			bqs = _multiples;
		}
		return bqs;
	}

	/**
	 * 削除対象のインデックスの格納ディレクトリを返却する。
	 * @return indexDirname
	 */
	protected String getIndexDirname() {
		return indexDirname;
	}
}
