/*
 * Defines a filter contract in which one method, filter, turns an input into a result and a null
 * result means no match; AbstractFilterCondition builds every other operation from filter alone.
 * The grep, findFirst, removeFromCollection and retainInCollection methods test each element by
 * whether filter returns non-null, and they keep or drop the original element. The map and iterate
 * methods instead keep every result, nulls included, and putIntoMap keys each element by its
 * non-null result. The decorator overloads first convert each element with decorator.filter, test
 * the converted value and return the unconverted element. The Collection and Iterable overloads
 * mostly guard against null and delegate to the Iterator forms, while grepIterate and iterate stay
 * lazy and call filter only as their iterator is advanced.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * オブジェクトフィルタ条件インターフェースです。
 * 条件に一致したオブジェクトが返る場合、条件に一致しなかったオブジェクトが返る場合、条件に一致したかどうかを返す場合といろいろ条件があるので
 * OUTを指定出来るようにしました。
 *
 * @param <IN> フィルタ対象の型
 * @param <OUT> フィルタ結果の型
 */
public interface ObjectFilterCondition<IN, OUT> {

    /**
     * filterを実装するだけで残りのメソッドが使える基底クラス
     */
    public static abstract class AbstractFilterCondition<IN, OUT> implements ObjectFilterCondition<IN, OUT> {

        /**
         * A condition matches exactly when filter returns a non-null value; the grep, findFirst,
         * remove and retain methods below apply this same test by calling filter directly rather
         * than going through matches.
         */
        @Override
        public boolean matches(IN in) {
            return filter(in) != null;
        }

        /**
         * The Collection and Iterable overloads only turn a null input into null and hand the
         * iterator to grep(Iterator), so the actual collecting happens in grepInto.
         */
        @Override
        public <X extends IN> List<X> grep(Collection<X> in) {
            if (in == null) return null;
            return grep(in.iterator());
        }

        @Override
        public <X extends IN> List<X> grep(Iterable<X> in) {
            if (in == null) return null;
            return grep(in.iterator());
        }

        /**
         * The array form walks the varargs itself instead of delegating, and elements keep their
         * array order; e.g. a prefix condition for "a" over ("ab", "c", "ax") returns ["ab",
         * "ax"].
         */
        @Override
        public <X extends IN> List<X> grep(X... in) {
            if (in == null) return null;
            List<X> r = new ArrayList<X>();
            for (X element : in) {
                if (filter(element) != null) {
                    r.add(element);
                }
            }
            return r;
        }

        /**
         * Always returns a new list: if the iterator is null, grepInto returns null without
         * touching r, so the caller gets an empty list rather than null.
         */
        @Override
        public <X extends IN> List<X> grep(Iterator<X> in) {
            List<X> r = new ArrayList<X>();
            grepInto(in, r);
            return r;
        }

        @Override
        public <X extends IN> Iterator<X> grepIterate(Iterator<X> in) {
            return new GrepIterator<X>(in);
        }

        /**
         * Drains the iterator in order and appends each element with a non-null filter result to
         * target, then returns that same target; target is only dereferenced when some element
         * matches.
         */
        @Override
        public <X extends IN> Collection<? super X> grepInto(Iterator<X> in,
                Collection<? super X> target) {
            if (in == null) return null;
            while (in.hasNext()) {
                X element = in.next();
                if (filter(element) != null) {
                    target.add(element);
                }
            }
            return target;
        }

        /**
         * A lazy filter over source: hasNext pulls and tests source elements until one passes and
         * buffers it in next, so filter runs only as far as the caller iterates.
         */
        private class GrepIterator<X> implements Iterator<X> {
            private Iterator<? extends X> source;
            /**
             * Holds the matching element that is waiting for next(); null means nothing is
             * buffered, so hasNext keeps pulling until it holds a non-null match or the source
             * ends.
             */
            private X next;
            /**
             * An optional converter; when it is set, filter is applied to
             * decorator.filter(element) instead of the element, but the buffered and returned
             * value is still the unconverted element.
             */
            private ObjectFilterCondition<X, IN> decorator;
            private GrepIterator(Iterator<? extends X> in) {
                source = in;
            }
            private GrepIterator(Iterator<? extends X> in, ObjectFilterCondition<X, IN> decorator) {
                source = in;
                this.decorator = decorator;
            }

            @Override
            public void remove() {
                // Removal is refused because hasNext may already have advanced source past the
                // element that was last returned.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext() {
                if (decorator == null) {
                    // Calling hasNext repeatedly consumes nothing extra, because once next is
                    // filled the loop condition is false and no further source elements are read.
                    while (next == null && source.hasNext()) {
                        X n = source.next();
                        // The cast is unchecked; the undecorated constructor is only reached from
                        // grepIterate(Iterator), where X extends IN.
                        next = AbstractFilterCondition.this.filter((IN) n) != null ? n : null;
                    }
                } else {
                    while (next == null && source.hasNext()) {
                        X n = source.next();
                        next = AbstractFilterCondition.this.filter(decorator.filter(n)) != null ? n : null;
                    }
                }
                return next != null;
            }

            @Override
            public X next() {
                // next() goes through hasNext, so it works without a prior hasNext call, and it
                // clears the buffer so the following call fetches a fresh match; an exhausted
                // source gives NoSuchElementException.
                if (hasNext()) {
                    X r = next;
                    next = null;
                    return r;
                }
                throw new NoSuchElementException();
            }

        }

        /**
         * The decorator overloads test filter(decorator.filter(element)) but collect the element
         * itself; e.g. with a decorator that maps a record to one of its fields, the result holds
         * the records whose field passes.
         */
        @Override
        public <X> List<X> grep(Collection<X> in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null) return null;
            return grep(in.iterator(), decorator);
        }

        @Override
        public <X> List<X> grep(Iterable<X> in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null) return null;
            return grep(in.iterator(), decorator);
        }

        @Override
        public <X> List<X> grep(X[] in, ObjectFilterCondition<X, IN> decorator) {
            // This array form returns null when the decorator is null, whereas the Iterator-based
            // grep returns an empty list in that case because it discards the null that grepInto
            // returns.
            if (in == null || decorator == null) return null;
            List<X> r = new ArrayList<X>();
            for (X element : in) {
                if (filter(decorator.filter(element)) != null) {
                    r.add(element);
                }
            }
            return r;
        }

        @Override
        public <X> List<X> grep(Iterator<X> in, ObjectFilterCondition<X, IN> decorator) {
            List<X> r = new ArrayList<X>();
            grepInto(in, decorator, r);
            return r;
        }

        @Override
        public <X> Iterator<X> grepIterate(Iterator<X> in, ObjectFilterCondition<X, IN> decorator) {
            return new GrepIterator<X>(in, decorator);
        }

        @Override
        public <X> Collection<X> grepInto(Iterator<X> in,
                ObjectFilterCondition<X, IN> decorator, Collection<X> target) {
            // Both in and decorator are required, and either one being null returns null without
            // touching target; a null decorator result is passed straight to filter, so filter
            // decides whether a null input matches.
            if (in == null) return null;
            if (decorator == null) return null;
            while (in.hasNext()) {
                X element = in.next();
                if (filter(decorator.filter(element)) != null) {
                    target.add(element);
                }
            }
            return target;
        }

        @Override
        public List<OUT> map(Collection<? extends IN> in) {
            if (in == null) return null;
            return map(in.iterator());
        }

        @Override
        public List<OUT> map(Iterable<? extends IN> in) {
            if (in == null) return null;
            return map(in.iterator());
        }

        /**
         * Produces one output per input, including null for each non-matching element, so
         * result.size() equals the number of elements read; e.g. a prefix "a:" condition over
         * ("a:x", "b") yields ["x", null].
         */
        @Override
        public List<OUT> map(Iterator<? extends IN> in) {
            if (in == null) return null;
            List<OUT> result = new ArrayList<OUT>();
            while (in.hasNext()) {
                result.add(filter(in.next()));
            }
            return result;
        }

        @Override
        public List<OUT> map(IN... in) {
            if (in == null) return null;
            List<OUT> result = new ArrayList<OUT>();
            for (IN element : in) {
                result.add(filter(element));
            }
            return result;
        }

        /**
         * The lazy counterpart of map: the MapIterator calls filter only when next() is called,
         * one element at a time.
         */
        @Override
        public Iterator<OUT> iterate(Iterator<? extends IN> in) {
            return new MapIterator(in);
        }

        @Override
        public Collection<? super OUT> iterateInto(Iterator<? extends IN> in,
                Collection<? super OUT> target) {
            // Fills target through the lazy iterator, appends every result including nulls, and
            // returns the same target instance.
            Iterator<OUT> iter = iterate(in);
            while (iter.hasNext()) {
                target.add(iter.next());
            }
            return target;
        }

        /**
         * Unlike GrepIterator, this iterator does no lookahead: hasNext and remove forward
         * directly to source, so remove deletes the source element whose result was last returned,
         * if source supports removal.
         */
        private class MapIterator implements Iterator<OUT> {
            private Iterator<? extends IN> source;
            private MapIterator(Iterator<? extends IN> in) {
                source = in;
            }

            @Override
            public void remove() {
                source.remove();
            }

            @Override
            public boolean hasNext() {
                return source.hasNext();
            }

            @Override
            public OUT next() {
                return filter(source.next());
            }
        }

        /**
         * Works in place through the collection's own iterator and removes each element whose
         * filter result is non-null; the collection's iterator must support remove whenever an
         * element matches.
         */
        @Override
        public <X extends IN> Collection<X> removeFromCollection(Collection<X> target) {
            if (target == null) return target;
            Iterator<X> iter = target.iterator();
            while (iter.hasNext()) {
                X element = iter.next();
                if (filter(element) != null) {
                    iter.remove();
                }
            }
            return target;
        }

        /**
         * The complement of removeFromCollection: an element is dropped when filter returns null,
         * so every remaining element matches.
         */
        @Override
        public <X extends IN> Collection<X> retainInCollection(Collection<X> target) {
            if (target == null) return target;
            Iterator<X> iter = target.iterator();
            while (iter.hasNext()) {
                X element = iter.next();
                if (filter(element) == null) {
                    iter.remove();
                }
            }
            return target;
        }

        @Override
        public <X extends IN> Map<OUT, X> putIntoMap(Collection<X> in) {
            // The cast selects the Iterable overload; without it, overload resolution would pick
            // putIntoMap(Collection) again and the method would call itself.
            return putIntoMap((Iterable<X>)in);
        }

        @Override
        public <X extends IN> Map<OUT, X> putIntoMap(Iterable<X> in) {
            if (in == null) return null;
            Map<OUT, X> target = new HashMap<>();
            for (X elem : in) {
                OUT key = filter(elem);
                if (key != null) {
                    // Keys are filter results and values are the original elements, and null
                    // results are skipped; HashMap.put lets a later element replace an earlier one
                    // with an equal key, e.g. prefix "a:" over ("a:x", "b:y", "a:x") leaves the
                    // single entry x mapped to the third element.
                    target.put(key, elem);
                }
            }
            return target;
        }

        @Override
        public <X extends IN> Map<OUT, X> putIntoMap(X... in) {
            if (in == null) return null;
            Map<OUT, X> target = new HashMap<>();
            for (X elem : in) {
                OUT key = filter(elem);
                if (key != null) {
                    target.put(key, elem);
                }
            }
            return target;
        }

        @Override
        public <X extends IN> X findFirst(Collection<X> in) {
            // An empty collection returns null right away, which is the same result the iterator
            // loop would give.
            if (in == null || in.isEmpty()) return null;
            return findFirst(in.iterator());
        }

        @Override
        public <X extends IN> X findFirst(Iterable<X> in) {
            if (in == null) return null;
            return findFirst(in.iterator());
        }

        /**
         * Returns the earliest matching element and stops, so filter is not called on any element
         * after it; the result is null when nothing matches.
         */
        @Override
        public <X extends IN> X findFirst(X... in) {
            if (in == null) return null;
            for (X elem : in) {
                if (filter(elem) != null) {
                    return elem;
                }
            }
            return null;
        }

        @Override
        public <X> X findFirst(Collection<X> in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null || in.isEmpty()) return null;
            return findFirst(in.iterator(), decorator);
        }

        @Override
        public <X> X findFirst(Iterable<X> in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null) return null;
            return findFirst(in.iterator(), decorator);
        }

        /**
         * Stops at the first element whose decorated value passes filter and leaves the iterator
         * positioned just after it; a null decorator returns null before any element is read.
         */
        @Override
        public <X> X findFirst(Iterator<X> in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null) return null;
            if (decorator == null) return null;

            while (in.hasNext()) {
                X elem = in.next();
                if (filter(decorator.filter(elem)) != null) {
                    return elem;
                }
            }
            return null;
        }

        @Override
        public <X> X findFirst(X[] in, ObjectFilterCondition<X, IN> decorator) {
            if (in == null || in.length == 0) return null;
            if (decorator == null) return null;

            for (X elem : in) {
                if (filter(decorator.filter(elem)) != null) {
                    return elem;
                }
            }
            return null;
        }

        /**
         * Consumes the iterator only up to and including the first match, so a caller can keep
         * reading the remaining elements afterwards.
         */
        @Override
        public <X extends IN> X findFirst(Iterator<X> in) {
            if (in == null) return null;

            while (in.hasNext()) {
                X elem = in.next();
                if (filter(elem) != null) {
                    return elem;
                }
            }
            return null;
        }

    }

    /**
     * フィルタ済み結果を返す。
     */
    public OUT filter(IN in);

    /**
     * 条件に合致したら(filterの結果がnullでなければ)trueを返す。
     */
    public boolean matches(IN in);


    /**
     * These overloads return the input elements themselves, not filter results, in the order they
     * are encountered.
     */
    public <X extends IN> List<X> grep(Collection<X> in);
    public <X extends IN> List<X> grep(Iterable<X> in);
    public <X extends IN> List<X> grep(X... in);
    public <X extends IN> List<X> grep(Iterator<X> in);

    /**
     * 一致したものを返す遅延ベースのIteratorを返します。
     */
    public <X extends IN> Iterator<X> grepIterate(Iterator<X> in);
    /**
     * Returns the target itself, so the call can be chained.
     */
    public <X extends IN> Collection<? super X> grepInto(Iterator<X> in, Collection<? super X> target);


    /**
     * decoratorで変換した値が条件に一致した要素を返す
     */
    public <X> List<X> grep(Collection<X> in, ObjectFilterCondition<X, IN> decorator);
    public <X> List<X> grep(Iterable<X> in, ObjectFilterCondition<X, IN> decorator);
    public <X> List<X> grep(X[] in, ObjectFilterCondition<X, IN> decorator);
    public <X> List<X> grep(Iterator<X> in, ObjectFilterCondition<X, IN> decorator);

    /**
     * 一致したものをfilter前の状態で返す遅延ベースのIteratorを返します。
     */
    public <X> Iterator<X> grepIterate(Iterator<X> in, ObjectFilterCondition<X, IN> decorator);
    public <X> Collection<X> grepInto(Iterator<X> in, ObjectFilterCondition<X, IN> decorator, Collection<X> target);

    /**
     * 最初の、マッチした条件一致要素を返す。無ければnullを返す。
     */
    public <X extends IN> X findFirst(Iterator<X> in);
    public <X extends IN> X findFirst(Collection<X> in);
    public <X extends IN> X findFirst(Iterable<X> in);
    public <X extends IN> X findFirst(X... in);

    /**
     * 最初の、マッチした条件一致要素(X側)を返す。無ければnullを返す。
     */
    public <X> X findFirst(Collection<X> in, ObjectFilterCondition<X, IN> decorator);
    public <X> X findFirst(Iterable<X> in, ObjectFilterCondition<X, IN> decorator);
    public <X> X findFirst(X[] in, ObjectFilterCondition<X, IN> decorator);
    public <X> X findFirst(Iterator<X> in, ObjectFilterCondition<X, IN> decorator);

    /**
     * 各要素を、すべて<code>OUT</code>に変換して返す。
     * 一致しないものはnullになる。
     */
    public List<OUT> map(Collection<? extends IN> in);
    public List<OUT> map(Iterable<? extends IN> in);
    public List<OUT> map(Iterator<? extends IN> in);
    public List<OUT> map(IN... in);

    /**
     * 各要素を<code>OUT</code>に変換する、遅延ベースのIteratorを返す。
     */
    public Iterator<OUT> iterate(Iterator<? extends IN> in);

    /**
     * 各要素の<code>OUT</code>を変換して、結果を<code>Collection</code>に格納して、その<code>Collection</code>を返す。
     * また、<code>Collection#add</code>に失敗した場合は、例外はそのまま上げるものとする。
     */
    public Collection<? super OUT> iterateInto(Iterator<? extends IN> in, Collection<? super OUT> target);

    /**
     * 条件に合致したものを削除する
     */
    public <X extends IN> Collection<X> removeFromCollection(Collection<X> target);

    /**
     * 条件に合致したもの以外を削除する
     */
    public <X extends IN> Collection<X> retainInCollection(Collection<X> target);


    /**
     * 各要素をフィルタして、その結果をキーとしてMapに納めて返す。
     * フィルタ結果がnullだった場合は単純に無視する。
     */
    public <X extends IN> Map<OUT, X> putIntoMap(Iterable<X> in);
    public <X extends IN> Map<OUT, X> putIntoMap(Collection<X> in);
    public <X extends IN> Map<OUT, X> putIntoMap(X... in);
}
