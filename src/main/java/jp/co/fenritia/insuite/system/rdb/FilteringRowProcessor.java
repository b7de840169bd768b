/*
 * Filters result-set rows by conditions on single columns before handing them to a wrapped
 * RowProcessor, which does the actual conversion. addSingleColumnFilter builds a map of conditions
 * keyed by column name, and each conversion method checks the current row against that map first.
 * The single-row methods return null for a rejected row, while toBeanList leaves rejected rows
 * out.
 */
package jp.co.fenritia.insuite.system.rdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.system.objectfilter.ConjunctionFilterCondition;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.RowProcessor;

/**
 * A RowProcessor that wraps another RowProcessor and filters the rows that are returned, using filters on single columns.
 * It can be used in cases where the database doesn't offer all functionality to filter the result set through a SQL statement.
 */
public class FilteringRowProcessor extends BasicRowProcessor
{
  private final RowProcessor rowpro;

  /**
   * Holds one condition per column name; a second condition for the same column is combined with
   * the first rather than replacing it.
   */
  private final Map<String, ObjectFilterCondition<Object, Object>> singleColumnFilters = new HashMap<String, ObjectFilterCondition<Object, Object>>();

  public FilteringRowProcessor(final RowProcessor wrapped)
  {
    this.rowpro = wrapped;
  }

  /**
   * Reads each filtered column by name from the current row; a row is rejected as soon as any
   * condition returns null, and with no filters every row passes.
   */
  private boolean filter(final ResultSet rs) throws SQLException
  {
    for (final Map.Entry<String, ObjectFilterCondition<Object, Object>> element : this.singleColumnFilters.entrySet())
    {
      final Object data = rs.getObject(element.getKey());
      final ObjectFilterCondition<Object, Object> filter = element.getValue();
      if (filter.filter(data) == null)
      {
        return false;
      }
    }
    return true;
  }

  public void addSingleColumnFilter(final String columnName,
      @SuppressWarnings("rawtypes") final ObjectFilterCondition filter)
  {
    final ObjectFilterCondition<Object, Object> old = this.singleColumnFilters
        .get(columnName);
    if (old == null)
    {
      this.singleColumnFilters.put(columnName, filter);
      return;
    }
    // Adding conditions A, B and C to column "x" stores A, then Conjunction(A,B), then adds C to
    // that same conjunction, so conditions are never nested.
    if (old instanceof ConjunctionFilterCondition)
    {
      ((ConjunctionFilterCondition<Object>) old).addCondition(filter);
      return;
    }
    this.singleColumnFilters.put(columnName,
        new ConjunctionFilterCondition<Object>(old, filter));
  }

  @Override
  public <T> T toBean(final ResultSet rs, @SuppressWarnings("unchecked") final Class<T> type)
      throws SQLException
  {
    // A rejected row yields null, so callers must check for null instead of expecting a bean.
    if (!this.filter(rs))
    {
      return null;
    }
    else
    {
      return this.rowpro.toBean(rs, type);
    }
  }

  @Override
  public Object[] toArray(final ResultSet rs) throws SQLException
  {
    if (!this.filter(rs))
    {
      return null;
    }
    else
    {
      return this.rowpro.toArray(rs);
    }
  }

  @Override
  public <T> List<T> toBeanList(final ResultSet rs, @SuppressWarnings("unchecked") final Class<T> type)
      throws SQLException
  {
    final List<T> list = new ArrayList<T>();
    // Advances the cursor itself and passes each accepted row to the wrapped toBean, so the list
    // can be shorter than the result set.
    while (rs.next())
    {
      if (!this.filter(rs))
      {
        continue;
      }
      else
      {
        list.add(this.rowpro.toBean(rs, type));
      }
    }
    return list;
  }

  @Override
  public Map<String, Object> toMap(final ResultSet rs) throws SQLException
  {
    if (!this.filter(rs))
    {
      return null;
    }
    else
    {
      return this.rowpro.toMap(rs);
    }
  }
}
