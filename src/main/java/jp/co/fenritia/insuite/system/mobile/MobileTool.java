/*
 * Velocity view tool with two template helpers that share only static lookup tables. escapeXml
 * runs a string through fixGaGiGu, then _escapeXml, then KanaConverter.convert with flag 277. It
 * then replaces each KATAKANA_ZEN character with the character at the same index of KATAKANA_HAN.
 * url reads the request's Session and rebuilds a link with the session's id, owner and key added
 * as the query parameters s, a and k.
 */
package jp.co.fenritia.insuite.system.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.KanaConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.view.tools.ViewTool;

public class MobileTool implements ViewTool {

    private static Log log = LogFactory.getLog(MobileTool.class);

    public void init(Object data) {
    }

    /**
     * Parallel to escapeXmlNewStr: a match equal to entry i is replaced by entry i there, so both
     * arrays must stay in step.
     */
    static final String[] escapeXmlOrgStr = { "&", "\"", "<", ">", "\n" };

    static final String[] escapeXmlNewStr = { "&amp;", "&quot;", "&lt;", "&gt;", "<br>" };

    static final Pattern pattermEscapeXml = Pattern.compile("\n|[&\"<>]");

    /**
     * Null in, null out. Example: "a\"b\n" becomes "a&quot;b<br>".
     */
    private static String _escapeXml(String src) {
        if (src == null) {
            return null;
        }
        Matcher m = pattermEscapeXml.matcher(src);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String matchStr = m.group();
            // None of the replacements contains '$' or a backslash, which appendReplacement would
            // read as a group reference or an escape.
            for (int i = 0; i < escapeXmlOrgStr.length; i++) {
                if (matchStr.equals(escapeXmlOrgStr[i])) {
                    m.appendReplacement(sb, escapeXmlNewStr[i]);
                }
            }
        }
        m.appendTail(sb);

        return sb.toString();
    }

    private static final String KATAKANA_ZEN = "アイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワヰヱヲンーャュョァィェォヵヶ";

    private static final String KATAKANA_HAN = KanaConverter
            .convert(KATAKANA_ZEN, 262144);

    // 全角の濁音・半濁音カタカナ
    private static final String GA_GI_GU_ZEN = "ガギグゲゴザジズゼゾダヂヅデドバビブベボパピプペポ";

    /**
     * Needed because the voiced characters in GA_GI_GU_ZEN are absent from KATAKANA_ZEN, so the
     * final replaceChars in escapeXml would skip them. Each one is converted on its own, and all
     * other text is copied unchanged. Example: "aガb" appends "a" and the converted ガ, then finds
     * no match in "b" and appends it.
     */
    private String fixGaGiGu(String in) {
        int idx = StringUtils.indexOfAny(in, GA_GI_GU_ZEN);

        if(idx < 0) {
            return in;
        }

        StringBuilder sb = new StringBuilder(in.length() * 2);

        KanaConverter kana = KanaConverter.getInstance(262144);

        while(idx >= 0) {
            sb.append(in.substring(0, idx));
            sb.append(kana.convert(in.substring(idx, idx+1)));

            if((idx+1) == in.length()) {
                in = "";
                break;
            }
            in = in.substring(idx+1);
            idx = StringUtils.indexOfAny(in,  GA_GI_GU_ZEN);
        }
        sb.append(in);

        return sb.toString();
    }

    public String escapeXml(String str) {
        if (str == null) {
            return null;
        }

        return StringUtils.replaceChars(
                KanaConverter.convert( _escapeXml(fixGaGiGu(str)), 277 ),
                KATAKANA_ZEN, KATAKANA_HAN);
    }

    /**
     * Returns null when no session is bound to the request; url itself must not be null.
     */
    public String url(String url) {
        Session session = SessionValidator.getRequestSession();

        // session check
        if (session == null) {
            if (log.isTraceEnabled()) {
                log.trace("session is null.");
            }
            return null;
        }

        int idx = url.lastIndexOf('?');

        Map<String, String> queryMap = new HashMap<String, String>(10);

        String path = null;
        // Requires idx > 0, so a '?' at position 0 leaves the whole string as the path.
        if (idx > 0) {
            path = url.substring(0, idx);
            String orgQuery = url.substring(idx + 1);

            if (orgQuery != null) {
                String[] toks = orgQuery.split("&");
                String[] kv = null;
                String key = null;
                String val = null;

                for (int i = 0; i < toks.length; i++) {
                    // A token without '=', such as "flag", keeps a null value and is written back
                    // as "flag=".
                    kv = toks[i].split("=");

                    if (kv != null) {
                        key = kv[0].trim();
                        val = null;

                        if (kv.length > 1) {
                            val = kv[1].trim();
                        }

                        queryMap.put(key, val);
                    }
                }
            }
        } else {
            path = url;
        }

        // Put after parsing, so an s, a or k already in the query is replaced by the session's
        // value.
        queryMap.put("s", String.valueOf(session.getSessionId()));
        queryMap.put("a", String.valueOf(session.getOwner()));
        queryMap.put("k", session.getSessionKey());

        StringBuilder buf = new StringBuilder();

        buf.append(path);
        buf.append("?");
        int queryStart = buf.length();
        // Iterates in HashMap order, so parameters may not keep their input order; queryStart puts
        // '&' only between entries. Example: "/m/list?p=2" gives "/m/list?" followed by p=2, s, a
        // and k joined by '&'.
        for (Map.Entry<String, String> entry : queryMap.entrySet()) {
            if (buf.length() > queryStart) {
                buf.append("&");
            }

            buf.append(entry.getKey());
            buf.append("=");

            if (entry.getValue() != null) {
                buf.append(entry.getValue());
            }
        }

        return buf.toString();
    }
}
