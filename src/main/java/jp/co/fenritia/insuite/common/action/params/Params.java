/*
 * Collects request parameters under names and writes them out again, either as a URL-encoded query
 * string or as hidden form inputs, so a screen can pass its state to the next one. Both outputs
 * walk the same map in the order names were first set, one pair or input per value.
 */
package jp.co.fenritia.insuite.common.action.params;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 画面間で引き回すリクエストパラメータ
 * 名前ごとに値の配列を設定順に保持し、クエリ文字列または hidden 要素として出力する。
 */
public class Params implements Serializable {
    private static final long serialVersionUID = -4719640573362071955L;

    private static final String ENCODING = "UTF-8";

    /**
     * LinkedHashMap keeps first-insertion order; setting an existing name again swaps its values
     * but keeps its place.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    public Params() {
    }

    /**
     * パラメータを設定する。同じ名前の値は置き換える。
     *
     * @param name パラメータ名
     * @param values 値
     */
    public void setParameter(String name, String[] values) {
        parameters.put(name, values);
    }

    /**
     * 名前と値を UTF-8 で URL エンコードしたクエリ文字列を返す。
     * 各 "名前=値" の区切りには escape を使う (HTML 中なら "&amp;amp;"、そのまま使うなら "&amp;")。
     * パラメータがなければ空文字列。
     *
     * @param escape 区切り文字列
     * @return クエリ文字列
     */
    public String getQueryString(String escape) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String name = encode(entry.getKey());
            // A null values array throws NullPointerException here; an empty one writes nothing
            // for that name.
            for (String value : entry.getValue()) {
                // The separator goes only between pairs: a=[1,2] and b=[x y] with "&" give
                // "a=1&a=2&b=x+y".
                if (sb.length() > 0) {
                    sb.append(escape);
                }
                sb.append(name).append('=').append(encode(value));
            }
        }
        return sb.toString();
    }

    /**
     * 値ごとに &lt;input type="hidden"&gt; 要素を返す (名前と値は HTML エスケープ)。
     *
     * @return hidden 要素の HTML
     */
    public String getHiddenHtml() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String name = StringEscapeUtils.escapeHtml(entry.getKey());
            for (String value : entry.getValue()) {
                sb.append("<input type=\"hidden\" name=\"").append(name)
                        .append("\" value=\"").append(StringEscapeUtils.escapeHtml(value))
                        .append("\">");
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        // A null name or value encodes as empty, giving a pair such as "a=".
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
