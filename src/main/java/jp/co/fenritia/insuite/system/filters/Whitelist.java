package jp.co.fenritia.insuite.system.filters;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Class which manages white list.
 * white list entries are specified by <tt>'/webapp/path'</tt> or <tt>'/webapp/path?query=value'</tt>.
 * you can also use <tt>'*'</tt> for everything, but only when allowWildCard option is true.
 */
public class Whitelist {
    private final boolean allowWildCard;
    /**
     * Maps servlet path to parameter requirements. An empty array lets any parameters through. A
     * non-empty array needs at least one key=value pair to match.
     */
    private final Map<String,TwoScalars<String,String>[]> whitelist;

    public Whitelist(boolean allowWildCard) {
        this.allowWildCard = allowWildCard;
        this.whitelist = new HashMap<String,TwoScalars<String,String>[]>();
    }

    @SuppressWarnings("unchecked")
    public void add(String[] urls) {
        TwoScalars<String,String>[] noParamCheck = new TwoScalars[0];
        for (String white : urls) {
            // "*" clears earlier entries and ends the loop, so later entries in this call are
            // ignored. Without allowWildCard it throws, and entries already added stay.
            if ("*".equals(white)) {
                if (!allowWildCard) {
                    throw new IllegalArgumentException("cannot use wildcard " + white + " here");
                }
                whitelist.clear();
                whitelist.put("*", noParamCheck);
                break; // by definition, all URL's are white listed so we don't have to check further URL's.
            }
            // "api/x" becomes "/api/x".
            if (!white.startsWith("/")) white = "/" + white;
            // Splits at the first "?" only, and empty parts are dropped, so "/a?" is stored as a
            // plain path.
            String[] pathAndQuery = StringUtils.split(white, "?", 2); // separate the query section, if any.
            if (pathAndQuery.length == 1) {
                // no param check. just 'path'.
                whitelist.put(pathAndQuery[0], noParamCheck);
            } else {
                TwoScalars<String,String>[] oldParams = whitelist.get(pathAndQuery[0]);
                if (oldParams == null || oldParams.length != 0) { // if the path already needs no param check, there is nothing to add.
                    // store additional param requirements.
                    String key = StringUtils.substringBefore(pathAndQuery[1], "=");
                    String value = StringUtils.substringAfter(pathAndQuery[1], "=");
                    whitelist.put(pathAndQuery[0],
                            (TwoScalars<String,String>[])ArrayUtils.add(oldParams, new TwoScalars<String,String>(key, value)));
                }
            }
        }
    }


    public boolean allowsEverything() {
        // A "*" entry counts only when wildcards are allowed.
        return allowWildCard && whitelist.containsKey("*");
    }

    public boolean contains(HttpServletRequest request) {
        // all pass!
        if (allowsEverything()) {
            return true;
        }
        //get request URL.
        String requestURL = request.getServletPath();
        // search white entry.
        TwoScalars<String, String>[] checkParams = whitelist.get(requestURL);
        // not white entry. not allowed.
        if (checkParams == null) {
            return false;
        }
        // white, and no additional param check. allowed.
        if (checkParams.length == 0) {
            return true;

        }
        //  white, additional param check.
        //    if any additional param matches, allowed.
        for (TwoScalars<String, String> check : checkParams){
            String value = check.getScalar2();
            String key = check.getScalar1();
            // A missing parameter counts as "", so an entry "k=" also matches requests without k.
            if (StringUtils.equals(value, StringUtils.defaultString(request.getParameter(key)))) {
                // requested value match the white entry. allowed.
                return true;
            }
        }
        //    if no parameter matches, not allowed.
        return false;
    }


}
