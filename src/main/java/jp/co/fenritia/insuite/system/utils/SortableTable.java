package jp.co.fenritia.insuite.system.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class SortableTable<T> {
  private boolean ascending;
  private final Collection<T> collection;
  private Method sortMethod = null;
  private Class<?> elementType;
  private SortableTablePage page;
  private Comparator<T> comparator;

  private Locale locale = null;

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(final Locale locale) {
    this.locale = locale;
  }

  private int currentPageNumber = 0;
  private int limit = 10;

  public SortableTablePage getPage() {
    return getPage(1);
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(final int limit) {
    this.limit = limit;
  }

  /**
   * Pages are 1-based and numbers below 1 become 1; a page past the end comes back empty. The copy
   * is re-sorted on every call, and the collection itself is never reordered.
   */
  public SortableTablePage getPage(int pageNumber) {
    if (pageNumber < 1)
      pageNumber = 1;
    // The page's hasNext, hasPrev, getNext and getPrev read this field, so they reflect the most
    // recent getPage call on this table.
    currentPageNumber = pageNumber;

    page = new SortableTablePage();
    Object[] items = collection.toArray();
    ArrayList<T> titems = new ArrayList<T>(collection);

    if (sortMethod != null)
      Collections.sort(titems, comparator);

    for (int i = (pageNumber - 1) * limit; i < pageNumber * limit && i < items.length; ++i)
      page.add(titems.get(i));

    return page;
  }

  /**
   * limit must be positive or this divides by zero; 25 records with limit 10 give 3 pages.
   */
  public int noOfPages() {
    int total = collection.size();
    if (total == 0)
      return 0;
    else
      return total / limit + (total % limit > 0 ? 1 : 0);
  }

  public int noOfRecords() {
    return collection.size();
  }

  /**
   * ソートが昇順か降順かを取得します。
   *
   * @return true the sorting is ascending / false the sorting is descending
   */
  public boolean isAscending() {
    return ascending;
  }

  /**
   * ソートを昇順にセットします。
   */
  public void setAscending() {
    this.ascending = true;
  }

  /**
   * ソートが降順か昇順かを取得します。
   *
   * @return true the sorting is descending / false the sorting is ascending
   */
  public boolean isDescending() {
    return !ascending;
  }

  /**
   * ソートを降順にセットします。
   */
  public void setDescending() {
    this.ascending = false;
  }

  /**
   * Returns the getter name, such as "getName", not the key that was passed in; it fails if no
   * sort key is set.
   */
  public String getSortKey() {
    return sortMethod.getName();
  }

  /**
   * ソートする属性を指定します。
   *
   * @param sortKey ソートのキー
   */
  public void setSortKey(final String sortKey) {
    // With no elements there is no elementType to look up, so the key is ignored.
    if (collection.size() < 1)
      return;

    // If sortKey is null, sorting is disabled
    if (sortKey == null) {
      sortMethod = null;
      comparator = null;
      return;
    }

    // Belirtilen adta bir property varsa ona sıralama yap
    try {
      // Only methods declared directly on the first element's runtime class are found, not
      // inherited ones.
      sortMethod = elementType.getDeclaredMethod("get"
          + Character.toUpperCase(sortKey.charAt(0))
          + sortKey.substring(1));
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      // A key with no matching getter leaves the previous sortMethod and comparator in place.
      return; // assuming the property does not exist, nothing to do here
    }

    comparator = new FieldComparator();
  }

  public SortableTable(Collection<T> collection) throws SortableTableException {
    this.collection = collection;
    if (collection.size() > 0)
      elementType = collection.iterator().next().getClass();
  }

  public class SortableTablePage extends ArrayList<T> {
    private static final long serialVersionUID = 1L;


    public boolean hasNext() {
      if (currentPageNumber < noOfPages())
        return true;
      return false;
    }


    public boolean hasPrev() {
      if (currentPageNumber <= 1)
        return false;
      return true;
    }


    public int getNext() {
      if (currentPageNumber < noOfPages())
        return currentPageNumber + 1;
      else
        return currentPageNumber;
    }


    public int getPrev() {
      if (currentPageNumber > 1)
        return currentPageNumber - 1;
      else
        return currentPageNumber;
    }
  }

  /* This comparator is used to sort the elements by the value of the sort key's getter.
    * Strings are compared with a Collator for the configured locale.
    */
  private class FieldComparator implements Comparator<T> {
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(T first, T second) {
      int result = 0;

      /* if the sorting is descending then we reverse these,
        * so original array is always sorted ascending
        */
      if (!ascending) {
        // Swapping the arguments turns an ascending comparison into a descending one.
        T swap = first;
        first = second;
        second = swap;
      }

      final Class<?> eType = sortMethod.getReturnType();
      final Class<String> string = String.class;
      final Class<Date> date = Date.class;

      try {
        if (eType.isPrimitive()) {
          Long la = null, lb = null;
          // Boxed integral values are compared as long and floating values as double, with null
          // counted as 0.
          Object oa = sortMethod.invoke(first);
          Object ob = sortMethod.invoke(second);
          if (oa instanceof Boolean)
            return ((Boolean) oa).compareTo((Boolean) ob);
          if (oa instanceof Character)
            return ((Character) oa).compareTo((Character) ob);
          Number na = (Number) oa;
          Number nb = (Number) ob;
          if (eType == double.class || eType == float.class)
            return Double.compare(na == null ? 0d : na.doubleValue(),
                nb == null ? 0d : nb.doubleValue());
          la = na == null ? 0L : na.longValue();
          lb = nb == null ? 0L : nb.longValue();
          return la.compareTo(lb);
        } else if (eType == string) {
          // Null strings compare as "", and order follows the locale's collation, or the default
          // locale if none is set.
          Collator coll = locale == null ? Collator.getInstance() : Collator.getInstance(locale);
          Object sa, sb;
          sa = (sa = sortMethod.invoke(first)) == null ? "" : sa;
          sb = (sb = sortMethod.invoke(second)) == null ? "" : sb;
          result = coll.compare(sa, sb);
        } else if (eType == date) {
          Date da, db;
          // Null dates compare as the epoch, so they sort first in ascending order.
          da = (da = (Date) sortMethod.invoke(first)) == null ? new Date(0) : da;
          db = (db = (Date) sortMethod.invoke(second)) == null ? new Date(0) : db;
          result = da.compareTo(db);
        } else
          result = 0;
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
      // A reflection failure or an unsupported return type leaves 0, so those elements count as
      // equal.
      return result;
    }
  }

  /**
   * This exception is a wrapper for any underlying exception that gets captured in the
   * underlying code.
   */
  public static class SortableTableException extends Exception {
    private static final long serialVersionUID = 1L;
    private final Exception hidden;

    /**
     * Create a new SortableTableException
     *
     * @param message the error message that will be shown to user (if at all)
     * @param e       the exception that has been captured
     */
    public SortableTableException(String message, Exception e) {
      super(message);
      hidden = e;
    }

    /**
     * Get the underlying hidden exception (the exception that caused the problem)
     *
     * @return the hidden exception
     */
    public Exception getHiddenException() {
      return hidden;
    }
  }
}
