/*
 * Builds a Lucene boolean filter from required terms, excluded term sets and allowed term sets
 * supplied by subclasses, and holds result-size limits read from the system configuration when the
 * class loads. getBooleanClauses combines the three groups into one cached BooleanQuery whose
 * every clause must match, while subclasses implement processInto to turn matching documents into
 * results.
 */
package jp.co.fenritia.insuite.common.search;

import java.util.Collection;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;

public abstract class AbstractFilter<T> {
	private static final Log log = LogFactory.getLog(AbstractFilter.class);

  private BooleanQuery booleanQuery;

	/**
	 * Starts at 1000 and is replaced by the configured value in the static block; getLimit and
	 * limit both read it.
	 */
	private static int LIMIT = 1000;

  public static int getLimit() { return LIMIT; }

	private static final int DEFAULT_LUCENE_MAX = 100000;

	/**
	 * ルーセンMAX値.
	 */
	public static int luceneMaxResults;

	/**
	 * ルーセンLIMIT値.
	 */
	private static int luceneLimitResults;

	/**
	 * Configuration key for the filter limit value.
	 */
	private static final String CONF_LIMIT = "cab.filter.max-filtered";

	private static final String CONF_LUCENE_MAX = "system.lucene.max-results";

	private static final String CONF_LUCENE_LIMIT = "system.lucene.limit-results";

	static {
		try {
			Configuration config = Application.getHibikiApplication().getSystemDefault();
			LIMIT = config.getInt(CONF_LIMIT, LIMIT);
			luceneMaxResults = config.getInt(CONF_LUCENE_MAX,
					DEFAULT_LUCENE_MAX);
			luceneLimitResults = config.getInt(CONF_LUCENE_LIMIT, Integer.MAX_VALUE);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// The limit is normalised first so the max can fall back to a positive number: with
		// limit-results 5000 and max-results 0, max becomes 5000; with both 0, both become
		// Integer.MAX_VALUE.
		if (luceneLimitResults <= 0) {
			luceneLimitResults = Integer.MAX_VALUE;
		}
		if (luceneMaxResults <= 0) {
			luceneMaxResults = luceneLimitResults;
		}
	}

  /**
   * Each value's toString becomes a term on the same field, and the subclass's makeClause picks
   * how that term must occur.
   */
  private abstract class OneKeyManyValuesQuery extends BooleanQuery {
    private static final long serialVersionUID = 898666553267546792L;
    public OneKeyManyValuesQuery(String key, Collection<?> values) {
      for (Object o : values) {
        String value = o.toString();
        super.add(makeClause(new TermQuery(new Term(key, value))));
      }
    }
    protected abstract BooleanClause makeClause(TermQuery query);
  }

  public class Prohibit extends OneKeyManyValuesQuery {
    private static final long serialVersionUID = -4611446290176128492L;
    public Prohibit(String key, Collection<?> values) {
      super(key, values);
      // A query made only of MUST_NOT clauses matches nothing in Lucene, so matching all documents
      // gives the exclusions a set to subtract from.
      super.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
    }
    @Override
    protected BooleanClause makeClause(TermQuery query) {
      return new BooleanClause(query, BooleanClause.Occur.MUST_NOT);
    }
  }

  public class WhereIn extends OneKeyManyValuesQuery {
    private static final long serialVersionUID = -3202407044982629037L;
    public WhereIn(String key, Collection<?> values) {
      super(key, values);
    }
    @Override
    protected BooleanClause makeClause(TermQuery query) {
      // With only SHOULD clauses, a document matches when at least one value matches, giving IN
      // semantics.
      return new BooleanClause(query, BooleanClause.Occur.SHOULD);
    }
  }

  public static class Require extends BooleanQuery {
    private static final long serialVersionUID = -3247235086126782650L;
    public Require(String key, String value) {
      TermQuery tq = new TermQuery(new Term(key, value));
      super.add(tq, BooleanClause.Occur.MUST);
    }
  }

  /**
   * Built on the first call and cached, so later calls return the same clauses even if the
   * subclass getters would now return something else; a null array from any getter adds nothing.
   */
  BooleanClause[] getBooleanClauses() {
    if (booleanQuery != null) return booleanQuery.getClauses();
    booleanQuery = new BooleanQuery();
    Prohibit[] prohibits = getProhibits();
    Require[] requires = getRequires();
    WhereIn[] whereins = getWhereIns();
    for (int i=0; requires != null && i < requires.length; i++) {
      booleanQuery.add(requires[i], BooleanClause.Occur.MUST);
    }
    for (int i=0; prohibits != null && i < prohibits.length; i++) {
      booleanQuery.add(prohibits[i], BooleanClause.Occur.MUST);
    }
    for (int i=0; whereins != null && i < whereins.length; i++) {
      booleanQuery.add(whereins[i], BooleanClause.Occur.MUST);
    }
    return booleanQuery.getClauses();
  }
  // if return null, require nothing.
  protected abstract Require[] getRequires();
  // if return null, prohibit nothing.
  protected abstract Prohibit[] getProhibits();
  // if return null, restrict nothing.
  protected abstract WhereIn[] getWhereIns();
  public abstract boolean processInto(Collection<? super T> into, Document doc);

  /**
   * Package-private route to the same configured limit that getLimit returns.
   */
  int limit() { return getLimit(); }

	/**
	 * ルーセンMax値.
	 */
	protected int luceneMax() { return luceneMaxResults; }

	/**
	 * ルーセンLimit値.
	 */
	protected int luceneLimit() { return luceneLimitResults; }


}
