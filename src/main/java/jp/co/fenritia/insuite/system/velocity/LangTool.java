package jp.co.fenritia.insuite.system.velocity;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.velocity.tools.generic.ListTool;
import org.apache.velocity.tools.view.tools.ViewTool;

/**
 * Velocityテンプレートで使われる各種関数です。
 */
public class LangTool implements ViewTool {

    private static final ListTool listTool = new ListTool();

    public void init(Object initData) {
    }

    /**
     * 二つのオブジェクトが等しいかどうかを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しい場合はtrue,等しくない場合はfalse
     * 
     */
    public boolean isEqual(Object o1, Object o2) {
        // Null-safe: two nulls are equal, and arrays are compared element by element. Boxed
        // Integer 1 and Long 1 are not equal; the primitive overloads compare numerically.
        return new EqualsBuilder().append(o1, o2).isEquals();
    }

    /**
     * 二つのオブジェクトが等しくないことを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しくない場合はtrue,等しい場合はfalse
     * 
     */
    public boolean isNotEqual(Object o1, Object o2) {
        return !isEqual(o1, o2);
    }

    /**
     * 二つの整数が等しくないことを判定します。
     * 
     * @param n1 整数1
     * @param n2 整数2
     * @return 等しくない場合はtrue,等しい場合はfalse
     * 
     */
    public boolean isNotEqual(long n1, long n2) {
        return n1 != n2;
    }

    /**
     * 二つの整数が等しくないことを判定します。
     * 
     * @param n1 整数1
     * @param n2 整数2
     * @return 等しくない場合はtrue,等しい場合はfalse
     * 
     */
    public boolean isNotEqual(long n1, int n2) {
        // Widened to long so mixed int and long arguments compare by value.
        return isNotEqual(n1, (long) n2);
    }

    /**
     * 二つの整数が等しくないことを判定します。
     * 
     * @param n1 整数1
     * @param n2 整数2
     * @return 等しくない場合はtrue,等しい場合はfalse
     * 
     */
    public boolean isNotEqual(int n1, long n2) {
        return isNotEqual((long) n1, n2);
    }

    /**
     * 二つの整数が等しくないことを判定します。
     * 
     * @param n1 整数1
     * @param n2 整数2
     * @return 等しくない場合はtrue,等しい場合はfalse
     * 
     */
    public boolean isNotEqual(int n1, int n2) {
        return isNotEqual((long) n1, (long) n2);
    }

    /**
     * オブジェクトがNullの場合、空文字列を返します。
     * 
     * @param obj 入力オブジェクト
     * @return オブジェクトがnullの場合は空文字列、それ以外は該オブジェクト
     * 
     */
    public Object notNullObject(Object obj) {
        if (obj == null) {
            // Velocity prints a null reference as its source text, so null is rendered as an empty
            // string.
            return "";
        }
        return obj;
    }

    /**
     * オブジェクトがNullの場合、Booleanfalseを返します。
     * 
     * @param obj 入力オブジェクト
     * @return オブジェクトがnullの場合はBoolean.FALSE、それ以外は該オブジェクト
     */
    public Object notNull(Object obj) {
        if (obj == null) {
            // Lets #if treat null as false. Non-null values are returned unchanged even if they
            // are not Boolean.
            return Boolean.FALSE;
        }
        return obj;
    }

    /**
     * オブジェクトがNullの場合、0を返します。
     * 
     * @param obj 入力オブジェクト
     * @return オブジェクトがnullの場合は0、それ以外は該オブジェクト
     */
    public Number notNullNumber(Number obj) {
        if (obj == null) {
            return 0;
        }
        return obj;
    }

    /**
     * オブジェクトの型を判定します。
     * 
     * @param o1 オブジェクト
     * @param className オブジェクト型の名前
     * @return 入力オブジェクトが指定型の場合はtrue, それ以外の場合はfalse
     */
    public boolean isInstanceOf(Object o1, String className) {
        // Compares the exact runtime class name, so subclasses and interfaces do not match; pass a
        // fully qualified name such as "java.lang.String". o1 must not be null.
        return o1.getClass().getName().equals(className);
    }

    /**
     * 二つの整数が等しいかどうかを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しい場合はtrue,等しくない場合はfalse
     * 
     */
    public boolean isEqual(long o1, long o2) {
        return o1 == o2;
    }

    /**
     * 二つの整数が等しいかどうかを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しい場合はtrue,等しくない場合はfalse
     */
    public boolean isEqual(long o1, int o2) {
        return o1 == o2;
    }

    /**
     * 二つの整数が等しいかどうかを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しい場合はtrue,等しくない場合はfalse
     * 
     */
    public boolean isEqual(int o1, long o2) {
        return o1 == o2;
    }

    /**
     * 二つの整数が等しいかどうかを判定します。
     * 
     * @param o1 オブジェクト1
     * @param o2 オブジェクト2
     * @return 等しい場合はtrue,等しくない場合はfalse
     * 
     */
    public boolean isEqual(int o1, int o2) {
        return o1 == o2;
    }

    /**
     * オブジェクトがnullまたは空文字であるか否かを判定します。
     * 
     * @param o オブジェクト
     * @return オブジェクトがnullまたは文字列の長さがゼロの場合はtrue, それ以外の場合はfalse
     * 
     */
    public boolean isEmpty(Object o) {
        // Tests the toString length only. Whitespace counts as non-empty, and an empty collection
        // prints "[]" so it is not empty; use isEmptyCollection for collections.
        return (o == null) ? true : ((o != null) && (o.toString().length() == 0));
    }

    /**
     * コレクションオブジェクトが空であるか否かを判定します。
     * 
     * @param o オブジェクト
     * @return 空の場合はtrue, それ以外の場合はfalse
     */
    public boolean isEmptyCollection(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        // A non-null object that is not a collection, map or array is never treated as empty.
        return false;
    }

    /**
     * オブジェクトがnullか否かを判定します。
     * 
     * @param o オブジェクト
     * @return オブジェクトがnullの場合はtrue,それ以外は false
     * 
     */
    public boolean isNull(Object o) {
        return (o == null);
    }

    /**
     * オブジェクトがnullでないか否かを判定します。
     * 
     * @param o オブジェクト
     * @return オブジェクトがnullの場合はfalse,それ以外はtrue
     */
    public boolean isNotNull(Object o) {
        return (o != null);
    }

    /**
     * 指定されたint配列に値が含まれているかを判定します。
     * 
     * @param array 配列
     * @param val 値
     * @return 値が指定された配列に含まれる場合はtrue,それ以外の場合はfalse
     */
    public boolean contains(int[] array, int val) {
        if (array != null) {
            for (int element : array) {
                if (element == val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定されたリストに値が含まれているかを判定します。
     * 
     * @param list リスト
     * @param val 値
     * @return 指定したリストに含まれる場合はtrue,それ以外の場合はfalse
     */
    public boolean contains(List<?> list, int val) {
        if (list != null) {
            // val is boxed to Integer, so a list of Long never matches.
            return list.contains(val);
        }
        return false;
    }

    /**
     * 指定されたリストに値が含まれていないかを判定します。
     * 
     * @param list リスト
     * @param val 値
     * @return 指定したリストに含まれない場合はtrue,それ以外の場合はfalse
     */
    public boolean notContains(List<Object> list, Object val) {
        // list must not be null. Matching uses equals.
        return !list.contains(val);
    }

    /**
     * 指定されたString配列に値が含まれているかを判定します。
     * 
     * @param array 配列
     * @param val 値
     * @return 指定した配列に含まれる場合はtrue,それ以外の場合はfalse
     * 
     */
    public boolean contains(String[] array, int val) {
        if (array != null) {
            for (String element : array) {
                // Each element is parsed until a match is found. A null or non-numeric element
                // reached before a match throws NumberFormatException.
                if (Integer.parseInt(element) == val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定された整数セットに値が含まれているかを判定します。
     * 
     * @param set セット
     * @param val 値
     * @return 指定した集合に含まれる場合はtrue,それ以外の場合はfalse
     */
    public boolean contains(Set<Long> set, long val) {
        // val is boxed to Long. set must not be null.
        return set.contains(val);
    }

    /**
     * 指定されたlong配列に値が含まれているかを判定します。
     * 
     * @param array 配列
     * @param val 値
     * @return 指定した配列に含まれる場合はtrue,それ以外の場合はfalse
     */
    public boolean contains(long[] array, long val) {
        if (array != null) {
            for (long element : array) {
                if (element == val) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 指定されたリストに値が含まれているかを判定します。
     * 
     * @param list リスト
     * @param element 値
     * @return 指定したリストに含まれる場合はtrue,それ以外の場合はfalse
     */
    public boolean contains(Object list, Object element) {
        // Anything that is neither an array nor a Collection, including a Map, returns false.
        if (listTool.isArray(list)) {
            return listTool.contains(list, element);
        } else if (list instanceof Collection) {
            return ((Collection<?>) list).contains(element);
        }
        return false;
    }

    /**
     * 指定された配列に値が含まれているかを判定します。
     * 
     * @param array 配列
     * @param i 値
     * @return 指定した配列に含まれる場合はtrue,それ以外の場合はfalse
     */
    public static boolean contains(Integer[] array, Integer i) {
        if (array != null && i != null) {
            // Elements are unboxed, so the array must not contain nulls.
            for (int tmp : array) {
                if (tmp == i.intValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsIgnoreCase(String orgString, String subset) {
        if (orgString != null && subset != null) {
            // Both sides are lowercased with the default locale. An empty subset always matches.
            if (orgString.toLowerCase().indexOf(subset.toLowerCase()) != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stringの分割用関数です。
     * 
     * @param value 対象文字列
     * @return 配列
     */
    public String[] split(String value) {
        // Splits on whitespace, merging runs of it.
        return StringUtils.split(value);
    }

    /**
     * Stringの分割用関数です。
     * 
     * @param value 対象文字列
     * @param delimiter デリミッター
     * @return 配列
     */
    public String[] split(String value, String delimiter) {
        // Each character of delimiter is a separator, and adjacent separators produce no empty
        // tokens. Example: "a,,b" with "," gives ["a", "b"]. A null value gives null.
        return StringUtils.split(value, delimiter);
    }

    /**
     * Map/List/配列からキーに対応する値を取得します。
     * 
     * @param map Map/List/配列
     * @param key　キー
     * @return キーに対応する値
     */
    public Object get(Object map, int key) {
        return get(map, (long) key);
    }

    /**
     * Map/List/配列からキーに対応する値を取得します。
     * 
     * @param map Map/List/配列
     * @param key　キー
     * @return キーに対応する値
     */
    public Object get(Object map, long key) {
        // Map keys may be boxed as Long or Integer, and Long 1 never equals Integer 1, so Long is
        // tried first and Integer second. Keys outside the int range return null instead of
        // wrapping when cast.
        if (map == null)
            return null;
        if (map instanceof Map) {
            // Prefer Long
            Long lKey = key;
            Map<?, ?> m = (Map<?, ?>) map;
            Object r = m.get(lKey);
            if (r != null)
                return r;
            if (key > Integer.MAX_VALUE || key < Integer.MIN_VALUE)
                return null;
            Integer iKey = (int) key;
            return m.get(iKey);
        } else if (map instanceof List) {
            if (key > Integer.MAX_VALUE || key < Integer.MIN_VALUE)
                return null;
            List<?> l = (List<?>) map;
            try {
                // A negative or too-large index yields null rather than an exception.
                return l.get((int) key);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        } else if (map.getClass().isArray()) {
            if (key > Integer.MAX_VALUE || key < Integer.MIN_VALUE)
                return null;
            try {
                // ArrayIndexOutOfBoundsException is a subclass of the exception caught, so bad
                // indexes yield null.
                return Array.get(map, (int) key);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * マップを生成します。
     * 
     * @return マップ
     */
    public Object createMap() {
        // Keeps insertion order so templates iterate entries in the order they were added.
        return new ListOrderedMap();
    }

    /**
     * セットを生成します。
     * 
     * @return セット
     */
    public Object createSet() {
        return new ListOrderedSet();
    }

    /**
     * 最初のNull以外の値を返します。
     * 
     * @return 値1がNULLでない場合は値1,それ以外の場合は、値2
     */
    public Object coalesce(Object o1, Object o2) {
        return o1 != null ? o1 : o2;
    }

    /**
     * 入力した文字列がnullである場合のデフォルト値を取得します。
     * 
     * @return 入力した文字列がnullの場合はデフォルト値、それ以外は該文字列
     */
    public String defaultValue(String value, String defaultValue) {
        // Only null is replaced; an empty string is kept. Use defaultIfBlank for that.
        return value == null ? defaultValue : value;
    }

    /**
     * 入力した文字列が空白である場合のデフォルト値を取得します。
     * 
     * @return 入力した文字列がnull、空文字または空白のみの場合はデフォルト値、それ以外は該文字列
     */
    public String defaultIfBlank(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * 入力した数字を指定桁数まで0でパディングします。
     * 
     * @param value 数字
     * @param length 桁数
     * @return 補完後文字列
     */
    public String paddingNumber(int value, int length) {
        // Example: 7 with length 3 gives "007". Longer numbers are not truncated.
        return StringUtils.leftPad(value + "", length, "0");
    }

    public boolean isArray(Object obj) {
        return obj == null ? false : obj.getClass().isArray();
    }

    public String prototypeJsTemplate(String key) {
        // Example: "name" gives "#{name}". key is inserted unescaped.
        return String.format("#{%s}", key);
    }
}
