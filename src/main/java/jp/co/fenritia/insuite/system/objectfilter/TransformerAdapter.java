/*
 * Wraps a Commons Collections Transformer so that its output becomes this condition's filter
 * result; a null transform result means no match, which evaluate reports as false through matches.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * OFCインターフェースとCCのPredicate/Transformerとの橋渡し
 */
public class TransformerAdapter<IN, OUT> extends ObjectFilterCondition.AbstractFilterCondition<IN, OUT> implements Predicate, Transformer {

    private final Transformer transformer;

    public TransformerAdapter(Transformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public boolean evaluate(Object input) {
        return matches((IN) input);
    }

    @Override
    public OUT transform(Object input) {
        // The cast to OUT is unchecked, so a transformer that returns another type fails only
        // where the result is used.
        return (OUT) transformer.transform(input);
    }

    @Override
    public OUT filter(IN in) {
        return transform(in);
    }
}
