/*
 * For a string that starts with the configured prefix, returns the remainder after the prefix, and
 * null otherwise; e.g. with prefix "a:", "a:b" becomes "b" and "a:" becomes an empty string, which
 * still counts as a match.
 */
package jp.co.fenritia.insuite.system.objectfilter;

import org.apache.commons.collections.Predicate;

/**
 * prefixで始まる文字列について、prefix以降の部分を切り出すOFC
 */
public class StringPrefixFilterCondition extends ObjectFilterCondition.AbstractFilterCondition<String, String> implements Predicate {
    private String prefix;

    public StringPrefixFilterCondition(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String filter(String in) {
        if (in != null && in.startsWith(prefix)) {
            return in.substring(prefix.length());
        }
        return null;
    }

    @Override
    public boolean evaluate(Object in) {
        // As a Predicate it rejects every input that is not a String, including null.
        if (in instanceof String) {
            return matches((String) in);
        }
        return false;
    }


}
