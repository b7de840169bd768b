package jp.co.fenritia.insuite.system.objectfilter;

/**
 * 同じ型だけしか受け付けないフィルタ機構
 */
public abstract class ObjectFilterPredicate<IN> extends AbstractPredicate<IN, IN> {

}
