package jp.co.fenritia.insuite.common.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * ページング処理に用いるJavaBean
 *
 * @param <T> Beanの格納コレクションの要素型
 */
public class PageBean<T> implements Serializable {
  private static final long serialVersionUID = -4977685539441210685L;
  private static final int DEFAULT_NUMBER_PER_PAGE = 20;
  /** ページ番号 */
  private int number = 1;
  /** 1ページに表示する項目数 */
  private int numberPerPage = DEFAULT_NUMBER_PER_PAGE;
  /** 格納対照となるコレクション */
  private transient Collection<T> collection;

  /**
   * @return 選択されているページ番号
   */
  public int getNumber() {
    return number;
  }

  /**
   * @param number ページ番号
   */
  public void setNumber(int number) {
    // Only a lower bound of 1 is applied here. setCollection is what lowers number to fit the
    // collection.
    this.number = Math.max(1, number);
  }

  /**
   * @return ページ番号の最大
   */
  public int getMaxNumber() {
    // A null collection counts as one page.
    if (collection == null) {
      return 1;
    }
    // For example, 45 items at 20 per page gives ceil(2.25) = 3. An empty collection gives 0, and
    // setCollection then keeps number at 1.
    return (int) Math.ceil((double) collection.size() / (double) numberPerPage);
  }

  /**
   * @return 表示に使われているインデックス（1からスタート）の最初のもの
   */
  public int getFirstIndex() {
    // 1-based. Page 3 at 20 per page gives 41.
    return (number - 1) * numberPerPage + 1;
  }

  /**
   * @return 選択されたページに対応する部分コレクション
   */
  public List<T> getSubCollection() {
    return getSubCollection(getFirstIndex(), numberPerPage);
  }

  /**
   * @param from 取得するリストの開始インデックス
   * @param count 取得するレコード数
   * @return コレクションの部分コレクション
   */
  public List<T> getSubCollection(int from, int count) {
    List<T> result = new ArrayList<T>();

    if (collection == null) {
      return result;
    }
    int index = 0;
    int firstIndex = from;
    // from is 1-based and inclusive, and limit is exclusive. from=41 with count=20 yields items 41
    // to 60. Iteration always starts at the first item.
    int limit = firstIndex + count;
    for (Iterator<T> i = collection.iterator(); i.hasNext();) {
      T o = i.next();
      index++;
      if (limit <= index) {
        break;
      }
      if (firstIndex <= index) {
        result.add(o);
      }
    }

    return result;
  }

  /**
   * @return 格納対象コレクション
   */
  public Collection<T> getCollection() {
    return collection;
  }

  /**
   * @param collection 格納対象コレクション
   */
  public void setCollection(Collection<T> collection) {
    // collection is transient, so a deserialized bean has none until this is called again. number
    // is only ever lowered here, never raised.
    this.collection = collection;

    // コレクションの規模の変更に対応する
    if (number > getMaxNumber()) {
      number = Math.max(1, getMaxNumber());
    }
  }

  /**
   * @return 1ページに表示する項目数
   */
  public int getNumberPerPage() {
    return numberPerPage;
  }

  /**
   * @param numberPerPage 1ページに表示する項目数
   */
  public void setNumberPerPage(int numberPerPage) {
    this.numberPerPage = numberPerPage;
    // Values below 1 fall back to 20, which keeps getMaxNumber from dividing by zero or a
    // negative.
    if (this.numberPerPage < 1) {
      this.numberPerPage = DEFAULT_NUMBER_PER_PAGE;
    }
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Built only from number and numberPerPage. The collection does not affect the hash.
    return new HashCodeBuilder(17, 37).append(number).append(numberPerPage).toHashCode();
  }

  /**
   * @return 表示に使われているインデックス（1からスタート）の最後のもの
   */
  public int getEndIndex() {
    int idx = getFirstIndex() + numberPerPage - 1;
    // collection must be non-null here. For example, 45 items on page 3 gives 60, clamped to 45.
    if (idx > collection.size()) {
      idx = collection.size();
    }
    return idx;
  }
}
