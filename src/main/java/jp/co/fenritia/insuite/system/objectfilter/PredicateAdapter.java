/*
 * Wraps a Commons Collections Predicate so that it serves as a condition with a Boolean result and
 * also as a Predicate or Transformer; every method here funnels into the wrapped predicate's
 * evaluate.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * OFCインターフェースとCCのPredicate/Transformerとの橋渡し
 */
public class PredicateAdapter<T> extends ObjectFilterCondition.AbstractFilterCondition<T, Boolean> implements Predicate, Transformer {

    private final Predicate predicate;

    public PredicateAdapter(Predicate predicate) {
        this.predicate = predicate;
    }

    public boolean evaluate(Object input) {
        return predicate.evaluate(input);
    }

    public T transform(Object input) {
        // Returns the input itself, cast to T, when the predicate accepts it, and null otherwise.
        if (evaluate(input)) return (T)input;
        return null;
    }

    @Override
    public Boolean filter(T in) {
        return evaluate(in);
    }

}
