/*
 * Static factories that build filters and predicates from JavaBean properties and class checks.
 * getter looks up a public no-argument method once by reflection and returns a filter that calls
 * it. getterResultEquals chains that filter to an EqualsFilterCondition through
 * filterResultEquals, so the result is the property value when it equals the given value and null
 * otherwise. beanPropertyEquals reads a named property through BeanUtils on every call.
 * isInstanceOf and not give AbstractPredicate filters that pass the input through or give null.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import java.lang.reflect.Method;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * JavaBeansの条件を使った{@link ObjectFilterCondition}を作成する一部のfactoryメソッドを収めたクラスです。
 *
 *
 */
public class BeanFilter {

	/**
	 * Beanの特定のProperty(getter)から値を取り出すフィルタを作成します。
	 * フィルタへの入力値がnullの場合、nullを返します。
	 *
	 * @param beanClass
	 * @param getterName
	 * @param propertyType
	 * @return
	 * @throws SecurityException getterが呼び出せない場合、スローされる
	 * @throws NoSuchMethodException 対象のgetterが存在しない場合、スローされる
	 */
	public static <A, B> ObjectFilterCondition<A, B> getter(final Class<A> beanClass, String getterName, final Class<B> propertyType)
	throws SecurityException, NoSuchMethodException {
		// getMethod finds only public methods with no parameters, including inherited ones; the
		// lookup runs once, when the filter is created.
		final Method getter = beanClass.getMethod(getterName);

		return new ObjectFilterCondition.AbstractFilterCondition<A, B>(){

			@SuppressWarnings("unchecked")
			public B filter(A in) {
				if ( in == null ) {
					return null;
				}

				try {
					// The cast is unchecked and propertyType is not consulted, so a value of
					// another type surfaces only where it is used as B.
					return (B)getter.invoke(in);
				} catch ( Exception e ) {
					// Every reflection failure, including an exception thrown by the getter
					// itself, is wrapped in IllegalArgumentException.
					throw new IllegalArgumentException(e);
				}
			}

		};
	}

	public static <A, B> ObjectFilterCondition<A, B> getterResultEquals(Class<A> beanClass, String getterName, B equalTo) {
		try {
			// The result type comes from equalTo's runtime class, so a null equalTo throws
			// NullPointerException here; that, like a missing getter, is rethrown as
			// RuntimeException.
			return filterResultEquals(getter(beanClass, getterName, (Class<B>) equalTo.getClass()), equalTo);
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}

	public static <A, B> ObjectFilterCondition<A, B> filterResultEquals(final ObjectFilterCondition<A, B> filter, B equalTo) {
		final EqualsFilterCondition<B> equals = new EqualsFilterCondition<B>(equalTo);
		return new ObjectFilterCondition.AbstractFilterCondition<A, B>() {

			public B filter(A in) {
				// A null from the inner filter gives null; with equalTo "A", a value of "A" gives
				// "A" and a value of "B" gives null.
				return equals.filter(filter.filter(in));
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <A> ObjectFilterPredicate<A> beanPropertyEquals(final String property, final Object equalTo) {
		return new ObjectFilterPredicate<A>() {
			public boolean matches(A in) {
				try {
					// ObjectUtils.equals treats two nulls as equal, so a null property matches a
					// null equalTo; a null bean or a missing property is rethrown as
					// RuntimeException.
					return ObjectUtils.equals(PropertyUtils.getProperty(in, property), equalTo);
				} catch ( Exception e ) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Deprecated
	public static <T> InstanceOfFilterCondition<T> instanceOf(Class<T> classOrParentClass) {
		// Delegates with subclasses allowed.
		return instanceOf(classOrParentClass, true);
	}

	@Deprecated
	public static <T> InstanceOfFilterCondition<T> instanceOf(Class<T> wantedClass, boolean allowSubclasses) {
		return new InstanceOfFilterCondition<T>(wantedClass, allowSubclasses);
	}

	/**
	 * 最下層の子クラス {@code WANTED} のインスタンスをそのまま返すフィルタ。<br>
	 * {@code instanceof} 記法による判定がTrueとなるクラスの場合、受け取ったオブジェクトをそのまま返す。
	 *
	 * @param <WANTED> 探索するクラス
	 * @param wantedClass 探索するクラス
	 * @return 型推論可能なフィルタ
	 */
	public static <IN, WANTED> AbstractPredicate<IN, WANTED> isInstanceOf(final Class<WANTED> wantedClass) {
		return isInstanceOf(wantedClass, true);
	}

	public static <IN, WANTED> AbstractPredicate<IN, WANTED> isInstanceOf(final Class<WANTED> wantedClass, final boolean allowSubclasses) {
		return new AbstractPredicate<IN, WANTED>() {

			public boolean matches(IN in) {
				// isInstance is false for null, so null input never matches.
				if ( wantedClass.isInstance(in) ) {
					// With allowSubclasses false only the exact class passes, so
					// isInstanceOf(Number.class, false) rejects an Integer.
					if ( allowSubclasses || in.getClass() == wantedClass ) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * 入力が対象クラス {@code T} のインスタンスであれば、そのインスタンスを返す。<br>
	 * 引数フィルターに null が返る場合、フィルターの入力値をそのまま返す。一方、引数フィルターの返り値が null 以外の場合、対象クラス {@code T} のインスタンスは null を返す。
	 *
	 * @param <O> 引数の条件フィルターの返す型
	 * @param <T> フィルタの作成対象となるクラス
	 * @param originalFilter フィルタ
	 * @return 型推論可能なフィルタ
	 */
	public static <O, T extends O> AbstractPredicate<T, T> not(final ObjectFilterCondition<O, ?> originalFilter) {
		return new AbstractPredicate<T, T>() {
			public boolean matches(T in) {
				// Matches only when the original filter gives null; for example,
				// not(isInstanceOf(String.class)) passes 5 and rejects "x".
				return originalFilter.filter(in) == null;
			}
		};
	}

}
